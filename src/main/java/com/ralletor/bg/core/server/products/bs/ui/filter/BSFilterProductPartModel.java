package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;

/**
 * The filter model for the filter BSFilterProductPart.
 */
public class BSFilterProductPartModel extends BSFilterModel {

    /**
     * Passed to the base constructor as the name of this model.
     */
    public static final String FILTER_NAME = "BSFilterProductPart";

    /**
     * Keys under which each string filter value is stored. BSFilterProductPart.hashToProductFilter
     * reads the stored values by these same keys, so renaming one changes which value it finds.
     */
    public static final String FILTER_PRODUCTPART_NAME = "ProdPartName";
    public static final String FILTER_PRODUCTPART_FILE = "ProdPartFile";
    public static final String FILTER_PRODUCTPART_CATEGORY_1 = "ProdPartCategory1";
    public static final String FILTER_PRODUCTPART_CATEGORY_2 = "ProdPartCategory2";
    public static final String FILTER_PRODUCTPART_CATEGORY_3 = "ProdPartCategory3";
    
    /**
     * Constructor.
     */
    public BSFilterProductPartModel() {
        super(FILTER_NAME);
    }

    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel#IsValueFiltered(Object)
     */
    public boolean IsValueFiltered(Object aValue) {
        // The value must be a product part here
        Part part = ((ProductPart) aValue).getPart();
        
        // Check every string filter value against the matching part value.
        boolean flag = true;
        // aValue must be a ProductPart. Matching runs against the Part it holds, not against the
        // ProductPart itself. Each check runs only while flag is still true, so the first mismatch
        // ends the evaluation.
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCTPART_NAME, part.getName());
        // getURL() is dereferenced directly. Every part that reaches this check therefore needs a
        // non-null URL, whether or not a file filter value is set.
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCTPART_FILE, part.getURL().toString());
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCTPART_CATEGORY_1, part.getCategory1());
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCTPART_CATEGORY_2, part.getCategory2());
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCTPART_CATEGORY_3, part.getCategory3());
        return flag;
    }
    
    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductPartName(String aValue) {
        setFilterStringValue(FILTER_PRODUCTPART_NAME, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductPartFile(String aValue) {
        setFilterStringValue(FILTER_PRODUCTPART_FILE, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductPartCategory1(String aValue) {
        setFilterStringValue(FILTER_PRODUCTPART_CATEGORY_1, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductPartCategory2(String aValue) {
        setFilterStringValue(FILTER_PRODUCTPART_CATEGORY_2, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductPartCategory3(String aValue) {
        setFilterStringValue(FILTER_PRODUCTPART_CATEGORY_3, aValue);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductPartName() {
        return getFilterStringValue(FILTER_PRODUCTPART_NAME);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductPartFile() {
        return getFilterStringValue(FILTER_PRODUCTPART_FILE);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductPartCategory1() {
        return getFilterStringValue(FILTER_PRODUCTPART_CATEGORY_1);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductPartCategory2() {
        return getFilterStringValue(FILTER_PRODUCTPART_CATEGORY_2);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductPartCategory3() {
        return getFilterStringValue(FILTER_PRODUCTPART_CATEGORY_3);
    }
}
