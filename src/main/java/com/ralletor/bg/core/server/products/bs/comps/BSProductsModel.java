/*
 * Builds the table model for a product list: each product becomes one row array indexed by the
 * column constants below, and the initialize overrides fill matching per-column arrays for class,
 * title, tooltip, width, alignment, sorting, resizing, selection, hiding and visibility. Slot
 * PRODUCT holds the product object itself, and getDataOffset reports that one leading slot.
 * Sorting is kept in step with a ProductFilter through two maps between table column indices and
 * filter column ordinals, which setOrder, getSortedBy and setSortedBy use. Three nested helpers
 * turn a product usage into a job name or a formatted amount and order usages by job name for the
 * jobs and amounts columns.
 */
package com.ralletor.bg.core.server.products.bs.comps;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.Laziness;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter.ProductColumn;
import com.ralletor.bg.core.server.products.comps.ProductsModel;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.products.productsetup.ProductSetupCFSEdit;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class BSProductsModel extends ProductsModel {

	/**
	 * Count of leading row slots before displayed data; isSupportedSort adds it to an incoming
	 * column to reach the model constant, for example 0 becomes 1, which is NAME.
	 */
	private static final int DATA_OFFSET = 1;

	// Columns
	public static final int PRODUCT = 0;
	
	public static final int NAME = 1;
	public static final int NR_PARTS = 2;
	public static final int ID = 3;
	public static final int STATUS = 4;
	public static final int CUSTOMER = 5;
	public static final int REFERENCE = 6;
	public static final int DESCRIPTION = 7;
	
	/**
	 * The category columns take three consecutive slots, 8, 9 and 10, which is why JOBS starts at
	 * 11; every loop below walks from CATEGORY up to, but not including, CATEGORY + NR_CATEGORIES.
	 */
	public static final int CATEGORY = 8;
	public static final int JOBS = 11;
	public static final int AMOUNTS = 12;
	public static final int ORDER_MATERIAL = 13;
	public static final int CREATION_DATE = 14;
	public static final int LOCATION_CATEGORY = 15;
	
	public static final int NR_CATEGORIES = 3;
	/**
	 * Together with NR_CATEGORIES this gives 13 + 3 = 16 slots, indices 0 to 15, so
	 * LOCATION_CATEGORY is the last one; a new column constant past 15 needs this count raised, or
	 * each array write at that index throws ArrayIndexOutOfBoundsException.
	 */
	private static final int NR_NON_CATEGORIES = 13;
	public static final int NR_VALUES = NR_NON_CATEGORIES + NR_CATEGORIES;
	
	/**
	 * productToArray picks between these two icons according to whether the product has a parent.
	 */
	public static final BG_TImageIcon PRODUCT_GLOBAL = new BG_TImageIcon("product_global_4title");
	public static final BG_TImageIcon PRODUCT_LOCAL = new BG_TImageIcon("product_job_4title");
	
	/**
	 * Holds only the seven columns put in the constructor; the convert helpers turn any other
	 * lookup into -1.
	 */
	private Map<Integer, Integer> iColumnIndexToFilterIndex;
	private Map<Integer, Integer> iFilterIndexToColumnIndex;
	
	private BG_IFormatter<ProductUsage> iJobNameFormatter;
	private Comparator<ProductUsage> iJobNameComparator;
	private BG_IFormatter<ProductUsage> iAmountFormatter;
	
	/**
	 * The trimming in productToArray removes exactly this many characters (two) from the end of
	 * each joined string.
	 */
	private static final String sSep = "; ";
	private static final char sSpace = ' ';
	
	static {
        // Runs once when the class loads, before any instance calls Loc.translate in the
        // initialize methods.
        Loc.addDatabase("bsproducts");
	}
	
    public BSProductsModel(IProducts aProducts, IProductFilter aPrFilter) {
		super(aProducts, aPrFilter);
		
		iAmountFormatter = new AmountFormatter();
		iJobNameFormatter = new JobNameFormatter();
		// The comparator wraps the same job name formatter, so usages are ordered by exactly the
		// text the JOBS column shows.
		iJobNameComparator = new JobNameComparator(iJobNameFormatter);
		
		// Map the sortable columns to their filter columns
		iColumnIndexToFilterIndex = new HashMap<Integer, Integer>();
		iColumnIndexToFilterIndex.put(NAME, ProductColumn.PRODUCT_NAME.ordinal());
		iColumnIndexToFilterIndex.put(CUSTOMER, ProductColumn.PRODUCT_CUSTOMER_NAME.ordinal());
		iColumnIndexToFilterIndex.put(REFERENCE, ProductColumn.PRODUCT_CUSREF.ordinal());
		iColumnIndexToFilterIndex.put(DESCRIPTION, ProductColumn.PRODUCT_DESC.ordinal());
		iColumnIndexToFilterIndex.put(ORDER_MATERIAL, ProductColumn.PRODUCT_ORDERMATERIAL_NAME.ordinal());
		iColumnIndexToFilterIndex.put(CREATION_DATE, ProductColumn.PRODUCT_CREATED.ordinal());
		iColumnIndexToFilterIndex.put(LOCATION_CATEGORY, ProductColumn.PRODUCT_LOCATION_CATEGORY.ordinal());
		// Setup reverse mapping
        iFilterIndexToColumnIndex = new HashMap<Integer, Integer>();
        // Each value is the ordinal of a different enum constant, so the values are distinct and
        // inverting the map drops no entry.
        for (Entry<Integer, Integer> vOneEntry : iColumnIndexToFilterIndex.entrySet()) {
            iFilterIndexToColumnIndex.put(vOneEntry.getValue(), vOneEntry.getKey());
        }
	}
    
	@Override
    protected void initializeClasses() {
        // Slot PRODUCT stays null because that slot carries the product object rather than a
        // displayed value.
        Class<?>[] vClasses = new Class<?>[NR_VALUES];
    
        vClasses[NAME] = JLabel.class;
        vClasses[NR_PARTS] = Integer.class;
        vClasses[ID] = String.class;
        vClasses[STATUS] = MS_TNameWrapper.class;
        vClasses[CUSTOMER] = String.class;
        vClasses[REFERENCE] = String.class;
        vClasses[DESCRIPTION] = String.class;
        
        vClasses[JOBS] = String.class;
        vClasses[AMOUNTS] = Integer.class;
        vClasses[ORDER_MATERIAL] = String.class;
        vClasses[CREATION_DATE] = Date.class;
        vClasses[LOCATION_CATEGORY] = String.class;
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vClasses[vIndex] = String.class;
        }
        setColumnClass(vClasses);
    }
    
    @Override
    protected void initializeNames() {
    	// The returned array must hold at least NR_CATEGORIES entries, since the loop below reads
    	// its indices 0 to 2.
    	String[] vCatNames = ProductSetupCFSEdit.getProductCustFields();
    	
        String[] vAllColumnNames = new String[NR_VALUES];
        
        vAllColumnNames[NAME] = Loc.translate("BSProducts.Dialog.Product.Table.Name");
        vAllColumnNames[NR_PARTS] = Loc.translate("BSProducts.Dialog.Product.Table.NrParts");
        vAllColumnNames[ID] = Loc.translate("BSProducts.Dialog.Product.Table.Id");
        vAllColumnNames[STATUS] = Loc.translate("BSProducts.Dialog.Product.Table.Status");
        vAllColumnNames[CUSTOMER] = Loc.translate("BSProducts.Dialog.Product.Table.Customer");
        vAllColumnNames[REFERENCE] = Loc.translate("BSProducts.Dialog.Product.Table.Reference");
        vAllColumnNames[DESCRIPTION] = Loc.translate("BSProducts.Dialog.Product.Table.Description");
        
        vAllColumnNames[JOBS] = Loc.translate("BSProducts.Dialog.Product.Table.Jobs");
        vAllColumnNames[AMOUNTS] = Loc.translate("BSProducts.Dialog.Product.Table.Amounts");
        vAllColumnNames[ORDER_MATERIAL] = Loc.translate("BSProducts.Dialog.Product.Table.OrderMaterial");
        vAllColumnNames[CREATION_DATE] = Loc.translate("BSProducts.Dialog.Product.Table.CreationDate");
        vAllColumnNames[LOCATION_CATEGORY] = Loc.translate("BSProducts.Dialog.Product.Table.LocationCategory");
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vAllColumnNames[vIndex] = vCatNames[vIndex - CATEGORY];
        }
        setColumnNames(vAllColumnNames);
    }
    
    @Override
    protected void initializeToolTip() {
        String[] vAllToolTips = new String[NR_VALUES];
        
        vAllToolTips[NAME] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Name");
        vAllToolTips[NR_PARTS] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.NrParts");
        vAllToolTips[ID] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Id");
        vAllToolTips[STATUS] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Status");
        vAllToolTips[CUSTOMER] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Customer");
        vAllToolTips[REFERENCE] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Reference");
        vAllToolTips[DESCRIPTION] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Description");
        vAllToolTips[JOBS] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Jobs");
        vAllToolTips[AMOUNTS] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Amounts");
        vAllToolTips[ORDER_MATERIAL] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.OrderMaterial");
        vAllToolTips[CREATION_DATE] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.CreationDate");
        vAllToolTips[LOCATION_CATEGORY] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.LocationCategory");
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            // The key suffix is the offset within the category block, so slot 9 gets the key
            // ending in Category.1.
            vAllToolTips[vIndex] = Loc.translate("BSProducts.Dialog.Product.Table.Tooltip.Category." + (vIndex - CATEGORY));
        }
        setColumnToolTip(vAllToolTips);
    }

    @Override
    protected void initializeSizes() {
        int[] vAllSizes = new int[NR_VALUES];
        
        vAllSizes[NAME] = 50;
        vAllSizes[NR_PARTS] = 50;
        vAllSizes[ID] = 200;
        vAllSizes[STATUS] = 100;
        vAllSizes[CUSTOMER] = 200;
        vAllSizes[REFERENCE] = 200;
        vAllSizes[DESCRIPTION] = 200;
        vAllSizes[JOBS] = 50;
        vAllSizes[AMOUNTS] = 50;
        vAllSizes[ORDER_MATERIAL] = 50;
        vAllSizes[CREATION_DATE] = 50;
        vAllSizes[LOCATION_CATEGORY] = 50;
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vAllSizes[vIndex] = 50;
        }
        setColumnSizes(vAllSizes);
    }
        
    @Override
    protected void initializeAlignment() {
        int[] vAllAlignments = new int[NR_VALUES];
        
        vAllAlignments[NAME] = SwingConstants.LEFT;
        vAllAlignments[NR_PARTS] = SwingConstants.RIGHT;
        vAllAlignments[ID] = SwingConstants.LEFT;
        vAllAlignments[STATUS] = SwingConstants.LEFT;
        vAllAlignments[CUSTOMER] = SwingConstants.LEFT;
        vAllAlignments[REFERENCE] = SwingConstants.LEFT;
        vAllAlignments[DESCRIPTION] = SwingConstants.LEFT;
        vAllAlignments[JOBS] = SwingConstants.LEFT;
        vAllAlignments[AMOUNTS] = SwingConstants.RIGHT;
        vAllAlignments[ORDER_MATERIAL] = SwingConstants.LEFT;
        vAllAlignments[CREATION_DATE] = SwingConstants.LEFT;
        vAllAlignments[LOCATION_CATEGORY] = SwingConstants.LEFT;
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vAllAlignments[vIndex] = SwingConstants.LEFT;
        }
        setColumnAlignment(vAllAlignments);
    }
        
    @Override
    protected void initializeSortAllowed() {
        boolean[] vAllAllowed = new boolean[NR_VALUES];
        
        // Each column enabled here also has an entry in iColumnIndexToFilterIndex, so setOrder can
        // translate it into a filter order; REFERENCE, DESCRIPTION and ORDER_MATERIAL are mapped
        // but stay disabled here.
        vAllAllowed[NAME] = true;
        vAllAllowed[NR_PARTS] = false;
        vAllAllowed[ID] = false;
        vAllAllowed[STATUS] = false;
        vAllAllowed[CUSTOMER] = true;
        vAllAllowed[REFERENCE] = false;
        vAllAllowed[DESCRIPTION] = false;
        vAllAllowed[JOBS] = false;
        vAllAllowed[AMOUNTS] = false;
        vAllAllowed[ORDER_MATERIAL] = false;
        vAllAllowed[CREATION_DATE] = true;
        vAllAllowed[LOCATION_CATEGORY] = true;
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vAllAllowed[vIndex] = false;
        }
        setColumnSortAllowed(vAllAllowed);
    }
    
    @Override
    protected void initializeResizable() {
        boolean[] vAllResizable = new boolean[NR_VALUES];
        
        vAllResizable[NAME] = true;
        vAllResizable[NR_PARTS] = true;
        vAllResizable[ID] = true;
        vAllResizable[STATUS] = true;
        vAllResizable[CUSTOMER] = true;
        vAllResizable[REFERENCE] = true;
        vAllResizable[DESCRIPTION] = true;
        vAllResizable[JOBS] = true;
        vAllResizable[AMOUNTS] = true;
        vAllResizable[ORDER_MATERIAL] = true;
        vAllResizable[CREATION_DATE] = true;
        vAllResizable[LOCATION_CATEGORY] = true;
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vAllResizable[vIndex] = true;
        }
        setColumnResizable(vAllResizable);
    }

    @Override
    protected void initializeSelectable() {
        boolean[] vAllSelectable = new boolean[NR_VALUES];
        
        // NAME is the only column marked selectable.
        vAllSelectable[NAME] = true;
        vAllSelectable[NR_PARTS] = false;
        vAllSelectable[ID] = false;
        vAllSelectable[STATUS] = false;
        vAllSelectable[CUSTOMER] = false;
        vAllSelectable[REFERENCE] = false;
        vAllSelectable[DESCRIPTION] = false;
        vAllSelectable[JOBS] = false;
        vAllSelectable[AMOUNTS] = false;
        vAllSelectable[ORDER_MATERIAL] = false;
        vAllSelectable[CREATION_DATE] = false;
        vAllSelectable[LOCATION_CATEGORY] = false;
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vAllSelectable[vIndex] = false;
        }
        setColumnSelectable(vAllSelectable);
    }
    
    @Override
    protected void initializeCanHide() {
        boolean[] vAllCanHide = new boolean[NR_VALUES];
        
        // NAME is the only column that cannot be hidden, so a row always keeps its icon and name.
        vAllCanHide[NAME] = false;
        vAllCanHide[NR_PARTS] = true;
        vAllCanHide[ID] = true;
        vAllCanHide[STATUS] = true;
        vAllCanHide[CUSTOMER] = true;
        vAllCanHide[REFERENCE] = true;
        vAllCanHide[DESCRIPTION] = true;
        vAllCanHide[JOBS] = true;
        vAllCanHide[AMOUNTS] = true;
        vAllCanHide[ORDER_MATERIAL] = true;
        vAllCanHide[CREATION_DATE] = true;
        vAllCanHide[LOCATION_CATEGORY] = true;
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vAllCanHide[vIndex] = true;
        }
        setColumnCanHide(vAllCanHide);
    }
    
	@Override
	protected void initializeVisible() {
        boolean[] vAllVisible = new boolean[NR_VALUES];
        
        // By default only NAME, ID, STATUS, CUSTOMER and REFERENCE are shown among the named
        // columns.
        vAllVisible[NAME] = true;
        vAllVisible[NR_PARTS] = false;
        vAllVisible[ID] = true;
        vAllVisible[STATUS] = true;
        vAllVisible[CUSTOMER] = true;
        vAllVisible[REFERENCE] = true;
        vAllVisible[DESCRIPTION] = false;
        vAllVisible[JOBS] = false;
        vAllVisible[AMOUNTS] = false;
        vAllVisible[ORDER_MATERIAL] = false;
        vAllVisible[CREATION_DATE] = false;
        vAllVisible[LOCATION_CATEGORY] = false;
        for (int vIndex = CATEGORY; vIndex < CATEGORY + NR_CATEGORIES; ++vIndex) {
            vAllVisible[vIndex] = vIndex == 0 ? true : false;
        }
        setColumnVisible(vAllVisible);
	}
	
	@Override
	public int getDataOffset() {
		return DATA_OFFSET;
	}

	@Override
	protected Object[] productToArray(IProduct aProduct) {
        
        // A null product yields this array with every slot null.
        Object[] vResult = new Object[NR_VALUES];
        
        if (aProduct != null) {
            // Only Product instances are accepted; any other IProduct fails this cast with
            // ClassCastException.
            Product vProduct = (Product) aProduct;
            
            JLabel vName = new JLabel();
            // A product with a parent gets the local icon, one without gets the global icon.
            vName.setIcon(vProduct.getParent() != null ? PRODUCT_LOCAL : PRODUCT_GLOBAL);
            vName.setText(vProduct.getName());
            
            String vStatus = StatusDefinitions.getProductStatus(vProduct);
            
            String vCustomer = null;
            Customer vCustomerObject = vProduct.getCustomer();
            // A customer that is a Laziness instance leaves the cell null, so getName is only
            // called on other customers; the same rule applies to the order material below.
            if (vCustomerObject != null && !(vCustomerObject instanceof Laziness)) {
            	vCustomer = vCustomerObject.getName();
            }
            
            // Jobs and amounts columns, each joined into one separated string
            String vJobs;
            String vAmounts;
            Set<ProductUsage> vProductUsages;
            // Sorting by job name is done only when there are two or more usages; a TreeSet keeps
            // just one of any usages the comparator reports as equal.
            if (vProduct.getProductUsage().size() > 1) {
                SortedSet<ProductUsage> vNewSortedSet = new TreeSet<ProductUsage>(iJobNameComparator);
                vNewSortedSet.addAll(vProduct.getProductUsage());
                vProductUsages = vNewSortedSet;
            } else {
                vProductUsages = vProduct.getProductUsage();
            }
            // Both strings receive one entry and one separator per usage, so the nth job and the
            // nth amount sit at the same position in their cells.
            StringBuilder vJobAndAmount = new StringBuilder(50);
            StringBuilder vAmountStringBuilder = new StringBuilder(50);
            boolean vAmountEmpty = true;
            for (ProductUsage vOneProductUsage : vProductUsages) {
            	vJobAndAmount.append(iJobNameFormatter.getString(vOneProductUsage));
            	vJobAndAmount.append(sSep);
            	
            	String vValue = iAmountFormatter.getString(vOneProductUsage);
            	// A missing amount becomes a single space placeholder to keep positions aligned;
            	// amounts 5, none and 12 build "5;  ; 12; " before trimming.
            	if (vValue == null || vValue.length() == 0) {
                	vAmountStringBuilder.append(sSpace);
            	} else {
            	    vAmountEmpty = false;
            	    vAmountStringBuilder.append(vValue);
            	}
            	vAmountStringBuilder.append(sSep);
            }
            // The trailing separator is cut only when the text is longer than the separator
            // itself, so "5;  ; 12; " becomes "5;  ; 12" and an empty builder stays empty.
            if (vJobAndAmount.length() > sSep.length()) {
                vJobAndAmount.setLength(vJobAndAmount.length() - sSep.length());
            } 
            if (vAmountStringBuilder.length() > sSep.length()) {
                vAmountStringBuilder.setLength(vAmountStringBuilder.length() - sSep.length());
            }
            vJobs = vJobAndAmount.toString();
            // When no usage had an amount the cell is empty rather than a run of spaces and
            // separators.
            vAmounts = vAmountEmpty ? "" : vAmountStringBuilder.toString();
            
            String vOrderMaterial = null;
            OrderMaterial vOrderMaterialObject = vProduct.getOrderMaterial();
            if (vOrderMaterialObject != null && !(vOrderMaterialObject instanceof Laziness)) {
            	vOrderMaterial = vOrderMaterialObject.getName();
            }
            	
            vResult[PRODUCT] = vProduct;
            
            vResult[NAME] = vName;
            // The cell holds the number of parts, matching the Integer class set for NR_PARTS.
            vResult[NR_PARTS] = vProduct.getParts().size();
            vResult[ID] = vProduct.getProdid();
            // The status string is turned into the wrapper object that initializeClasses declares
            // for STATUS.
            vResult[STATUS] = StatusDefinitions.getInstance().getMSStatus(vStatus);
            vResult[CUSTOMER] = vCustomer;
            vResult[REFERENCE] = vProduct.getCusref();
            vResult[DESCRIPTION] = vProduct.getDescr();
            // The three category getters fill the consecutive slots 8, 9 and 10.
            vResult[CATEGORY] = vProduct.getCategory1();
            vResult[CATEGORY + 1] = vProduct.getCategory2();
            vResult[CATEGORY + 2] = vProduct.getCategory3();
            
            vResult[JOBS] = vJobs;
            vResult[AMOUNTS] = vAmounts;
            vResult[ORDER_MATERIAL] = vOrderMaterial;
            vResult[CREATION_DATE] = vProduct.getCreated();
            vResult[LOCATION_CATEGORY] = vProduct.getLocationCategory();
        }
	    return vResult;
	}

	@Override
	protected int getBasicSortColumn() {
		// NAME is the default sort column.
		return NAME;
	}

    @Override
    protected boolean isSupportedSort(int aColumn) {
        // Shifts the incoming index by the data offset before comparing with the column constants,
        // so an incoming 4 is checked as CUSTOMER.
        aColumn += getDataOffset();
        return aColumn == NAME || aColumn == CUSTOMER || aColumn == REFERENCE ||
               aColumn == DESCRIPTION || aColumn == ORDER_MATERIAL || aColumn == CREATION_DATE ||
               aColumn == LOCATION_CATEGORY;
    }
    
    @Override
    public int getSortedBy() {
        // Returns a filter ordinal for the cached sort column; when that column has no filter
        // mapping it falls back to getBasicSortColumn, which returns the NAME column constant.
        int vCol = convertColumnIndexToFilterIndex(getCachedSortedColumn());
        if (vCol == -1) {
            vCol = getBasicSortColumn();
        }
        return vCol;
    }

    @Override
    public void setSortedBy(int aColumn, boolean aAscent) {
        // Takes a filter ordinal and sorts by the matching table column; an ordinal with no
        // mapping leaves the current sort unchanged.
        int vCol = convertFilterIndexToColumnIndex(aColumn);
        if (vCol >= 0) {
            super.sortByColumn(vCol, aAscent);
        }
    }
    
	/**
	 * Returns -1 for any column not put in the constructor, such as ID or JOBS.
	 */
	private int convertColumnIndexToFilterIndex(int aColumn) {
	    Integer vCol = iColumnIndexToFilterIndex.get(aColumn);
	    return vCol == null ? -1 : vCol;
	}
	
	/**
	 * Returns -1 for a filter ordinal that no table column maps to.
	 */
	private int convertFilterIndexToColumnIndex(int aFilterIndex) {
	    Integer vCol = iFilterIndexToColumnIndex.get(aFilterIndex);
	    return vCol == null ? -1 : vCol;
	}
	
    @Override
    protected IProductFilter setOrder(IProductFilter aProductFilter) {
        ProductFilter vFilter = (ProductFilter) aProductFilter;
        // Clearing first means the filter carries at most one order, the current table sort, and
        // none at all when that column has no filter mapping.
        vFilter.clearOrder();
        
        int vIndex = getCachedSortedColumn();
        boolean vAscent = getCachedSortedAscent();
        int vColumn = convertColumnIndexToFilterIndex(vIndex);
        if (vColumn >= 0) {
            vFilter.addOrder(vColumn, vAscent);
        }
        
        return vFilter;
    }
    
    /////////////////////
    // INTERNAL CLASSES
    /////////////////////

    private static class JobNameFormatter implements BG_IFormatter<ProductUsage> {
        
        @Override
        public String getString(ProductUsage aProductUsage) {
            // A null usage formats to an empty string.
            if (aProductUsage == null) {
                return "";
            }
            Job vJob = aProductUsage.getJob();
            // A job that is a Laziness instance shows its id instead of its name, and a missing
            // job gives null.
            if (vJob == null || (vJob instanceof Laziness)) {
                return vJob == null ? null :vJob.getId();
            }
            return vJob.getName();
        }
    }

    private static class JobNameComparator implements Comparator<ProductUsage>
    {
        private BG_TTextComparator<ProductUsage> iTextComparator;
        
        public JobNameComparator(BG_IFormatter<ProductUsage> aProductUsageFormatter) {
            // All ordering is delegated to the text comparator built on the job name formatter.
            iTextComparator = new BG_TTextComparator<ProductUsage>(aProductUsageFormatter);
        }
        
        public int compare(ProductUsage aFirst, ProductUsage aSecond) {
            return iTextComparator.compare(aFirst, aSecond);
        }
    }
    
    private static class AmountFormatter implements BG_IFormatter<ProductUsage> {
        
        private NumberFormat iFormatter;
        
        public AmountFormatter() {
            // Uses the default locale's integer format, so grouping follows that locale, for
            // example 1234 becomes "1,234" in an English locale.
            iFormatter = NumberFormat.getIntegerInstance();
        }
        
        @Override
        public String getString(ProductUsage aProductUsage) {
            if (aProductUsage == null) {
                return "";
            }
            Integer vAmount = aProductUsage.getAmount();
            // A null amount formats to an empty string, which productToArray replaces with a space
            // placeholder.
            return vAmount == null ? "" : iFormatter.format(vAmount);
        }
    }

}
