/*
 * Swing editor panel for the product-part filter. initialize lays out two text fields and one
 * category pane for each entry of ProductCategoryPane.PRODUCTPART_CATEGORIES in a GridBag form.
 * Refresh copies the values of a BSFilterProductPartModel into those widgets, and Save writes the
 * widget contents back into the model; both reach the model through the inherited iModel field and
 * cast it, so it must be a BSFilterProductPartModel. hashToProductFilter is static and works apart
 * from the panel: it copies a stored value table, keyed by the model's FILTER_PRODUCTPART_* names,
 * into a ProductFilter.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.ui.ProductCategoryPane;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Filter panel for the product part filter.
 */
public class BSFilterProductPart extends BSFilter {
    
    /**
     * Save stores this field's text under the model's file key, and the model compares that value
     * with the string form of the part's URL.
     */
    private JTextField iPartFile;
    private JTextField iPartName;
    /**
     * Built in initialize with one pane per entry of ProductCategoryPane.PRODUCTPART_CATEGORIES.
     * Save and Refresh read indexes 0 to 2 directly, so that array needs at least three entries or
     * they throw ArrayIndexOutOfBoundsException.
     */
    private ProductCategoryPane[] iCategories;
    
    public BSFilterProductPart(FE_TFilterModel aModel, String aName) {
        super(aModel);
    }
    
    /**
     * This method initializes GUI components.
     */
    @Override
	protected void initialize() {
        
        // Set layout to gridbaglayout
        setLayout(new GridBagLayout());
        
        // Add the components
        int y = 0; GridBagConstraints gridBagConstraints;
        
        // Add Part URL
        {
            JLabel label = new JLabel();
            label.setText(Loc.translate("BSProducts.Dialog.Filters.ProductPart.File"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(label, gridBagConstraints);
            iPartFile = new JTextField();
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = y;
            // The field spans columns 1 and 2 and takes all extra width (weightx 1), so the label
            // column keeps its preferred width.
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.weightx = 1.0D;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iPartFile, gridBagConstraints);
            y++;
        }
        
        // Add Part Name
        {
            JLabel label = new JLabel();
            label.setText(Loc.translate("BSProducts.Dialog.Filters.ProductPart.Name"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(label, gridBagConstraints);
            iPartName = new JTextField();
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = y;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.weightx = 1.0D;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iPartName, gridBagConstraints);
            y++;
        }
        
        // Separator
        {
            // This block does not advance y itself; the category loop increments y before each row
            // instead. With the text rows at 0 and 1, the separator sits on row 2, and three
            // categories would fill rows 3 to 5.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            // A width of 3 covers the label column and both field columns, so the separator runs
            // the full width of the form.
            gridBagConstraints.gridwidth = 3;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(new JSeparator(), gridBagConstraints);
        }
        
        // Add the categories
        iCategories = new ProductCategoryPane[ProductCategoryPane.PRODUCTPART_CATEGORIES.length];
        for ( int i=0; i<iCategories.length; i++) {
            
            // Progress the y counter
            y++;
            
            JLabel label = new JLabel();
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(label, gridBagConstraints);
            // The pane is created before the label text is set because the label shows the pane's
            // category name followed by a colon.
            iCategories[i] = new ProductCategoryPane(null, ProductCategoryPane.PRODUCTPART_CATEGORIES[i]);
            label.setText(iCategories[i].getCategoryName() + ':');
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = y;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.weightx = 1.0D;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iCategories[i], gridBagConstraints);
        }
        
        // Progress the y counter
        y++;
        
        // Panel to eat vertical space
        gridBagConstraints = new GridBagConstraints();
        // An empty panel on the last row takes all extra height through weighty 1, which keeps the
        // rows above packed at the top; with three categories it lands on row 6.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weighty = 1.0D;
        add(new JPanel(), gridBagConstraints);
    }
    
    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilter#Save()
     */
    public void Save() throws FE_ECouldNotSave {
        // With no model there is nothing to write into, so Save reports failure, while Refresh
        // simply returns.
        if (iModel == null)
            throw new FE_ECouldNotSave("The filter model is not set.", "ProductPart");
        
        // Save
        BSFilterProductPartModel modelProductTypeFilter = (BSFilterProductPartModel) iModel;
        // Text is stored exactly as typed, empty strings included. Categories come from the panes
        // in array order: pane 0 goes to category 1, pane 1 to category 2 and pane 2 to category
        // 3.
        modelProductTypeFilter.setProductPartFile(iPartFile.getText());
        modelProductTypeFilter.setProductPartName(iPartName.getText());
        modelProductTypeFilter.setProductPartCategory1(iCategories[0].getCategory());
        modelProductTypeFilter.setProductPartCategory2(iCategories[1].getCategory());
        modelProductTypeFilter.setProductPartCategory3(iCategories[2].getCategory());
    }
    
    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilter#Refresh()
     */
    public void Refresh() {
        // Without a model the widgets keep whatever they currently show.
        if (iModel == null)
            return;
        
        // Show
        BSFilterProductPartModel modelProductTypeFilter = (BSFilterProductPartModel) iModel;
        iPartFile.setText(modelProductTypeFilter.getProductPartFile());
        iPartName.setText(modelProductTypeFilter.getProductPartName());
        // Pane i shows category i+1, the same mapping that Save uses.
        iCategories[0].setCategory(modelProductTypeFilter.getProductPartCategory1());
        iCategories[1].setCategory(modelProductTypeFilter.getProductPartCategory2());
        iCategories[2].setCategory(modelProductTypeFilter.getProductPartCategory3());
    }
    
    /**
     * Copies the values of the given hashtable into the given product filter.
     *
     * @param aPartFilter The values of the part filter.
     * @param aPartFilterToFill The filter to fill in.
     */
    public static void hashToProductFilter(Hashtable aPartFilter, ProductFilter aPartFilterToFill) {
        // A null table leaves the target untouched. Otherwise aPartFilterToFill must be non-null
        // as soon as any key below is present.
        if ( aPartFilter == null )
            return;
            
        // Take the values from the hashtable
        String tmp = null;

        // Each key is read separately and only non-null values are copied, so keys missing from
        // the table keep what the ProductFilter already held. A stored value that is not a String
        // fails the cast with ClassCastException.
        tmp = (String) aPartFilter.get(BSFilterProductPartModel.FILTER_PRODUCTPART_NAME);
        if ( tmp != null )
            aPartFilterToFill.setPartName(tmp);
        
        // The file entry is written to the filter's part URL, matching the way the model compares
        // it with the part's URL.
        tmp = (String) aPartFilter.get(BSFilterProductPartModel.FILTER_PRODUCTPART_FILE);
        if ( tmp != null )
            aPartFilterToFill.setPartUrl(tmp);

        tmp = (String) aPartFilter.get(BSFilterProductPartModel.FILTER_PRODUCTPART_CATEGORY_1);
        if ( tmp != null )
            aPartFilterToFill.setPartCategory1(tmp);

        tmp = (String) aPartFilter.get(BSFilterProductPartModel.FILTER_PRODUCTPART_CATEGORY_2);
        if ( tmp != null )
            aPartFilterToFill.setPartCategory2(tmp);

        tmp = (String) aPartFilter.get(BSFilterProductPartModel.FILTER_PRODUCTPART_CATEGORY_3);
        if ( tmp != null )
            aPartFilterToFill.setPartCategory3(tmp);
    }
}
