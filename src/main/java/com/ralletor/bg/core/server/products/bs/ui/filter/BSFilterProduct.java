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
 * Panel which contains the Product properties fields of the configuration dialog of the product filter
 * 
 */
public class BSFilterProduct extends BSFilter
{
    /**
     * Textfield containing the product name
     */
    private JTextField iProductName;

    /**
     * Textfield containing the product id
     */
    private JTextField iProductId;

    /**
     * Panels containing the products categories
     */
    private ProductCategoryPane[] iCategories;

    /**
     * Textfield containing the product description
     */
    private JTextField iDescription;

    /**
     * Constructor
     * 
     * @param aFilterModel The filter model of the dialog
     * @param aClassName The name of the filter class
     */
    public BSFilterProduct(FE_TFilterModel aFilterModel, String aClassName)
    {
        // The class name argument is not passed on to the base class.
        super(aFilterModel);
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.products.bs.ui.filter.BSFilter#initialize()
     */
    @Override
    protected void initialize()
    {
        // Three-column grid: labels in column 0, and fields spanning columns 1 and 2.
        setLayout(new GridBagLayout());

        int row = 0;

        // Textfield that contains the product, display name
        JLabel productNameLabel = new JLabel();
        productNameLabel.setText(Loc.translate("BSProducts.Dialog.Filters.Product.Name"));
        GridBagConstraints productNameLabelConstraint = new GridBagConstraints();
        productNameLabelConstraint.insets = new Insets(4, 4, 4, 4);
        productNameLabelConstraint.gridx = 0;
        productNameLabelConstraint.gridy = row;
        productNameLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
        add(productNameLabel, productNameLabelConstraint);
        iProductName = new JTextField();
        GridBagConstraints iProductNameConstraint = new GridBagConstraints();
        iProductNameConstraint.insets = new Insets(4, 4, 4, 4);
        iProductNameConstraint.gridx = 1;
        iProductNameConstraint.gridy = row ++;
        iProductNameConstraint.gridwidth = 2;
        iProductNameConstraint.weightx = 1;
        iProductNameConstraint.fill = GridBagConstraints.HORIZONTAL;
        add(iProductName, iProductNameConstraint);

        // Textfield that contains the products id
        JLabel productIdLabel = new JLabel();
        productIdLabel.setText(Loc.translate("BSProducts.Dialog.Filters.Product.Id"));
        GridBagConstraints productIdLabelConstraint = new GridBagConstraints();
        productIdLabelConstraint.insets = new Insets(4, 4, 4, 4);
        productIdLabelConstraint.gridx = 0;
        productIdLabelConstraint.gridy = row;
        productIdLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
        add(productIdLabel, productIdLabelConstraint);
        iProductId = new JTextField();
        GridBagConstraints productIdConstraint = new GridBagConstraints();
        productIdConstraint.insets = new Insets(4, 4, 4, 4);
        productIdConstraint.gridx = 1;
        productIdConstraint.gridy = row ++;
        productIdConstraint.gridwidth = 2;
        productIdConstraint.weightx = 1;
        productIdConstraint.fill = GridBagConstraints.HORIZONTAL;
        add(iProductId, productIdConstraint);

        // Horizontal separater line
        GridBagConstraints horzontalBar = new GridBagConstraints();
        horzontalBar.insets = new Insets(4, 4, 4, 4);
        horzontalBar.gridx = 0;
        // The row is not advanced here. The category loop pre-increments, so the first category
        // lands on the row below the separator.
        horzontalBar.gridy = row;
        horzontalBar.gridwidth = 3;
        horzontalBar.fill = GridBagConstraints.HORIZONTAL;
        add(new JSeparator(), horzontalBar);

        // Display for each product category a pane that allows to select a product category value
        iCategories = new ProductCategoryPane[ProductCategoryPane.PRODUCT_CATEGORIES.length];
        for (int i = 0; i < iCategories.length; i ++)
        {
            // Label that shows the name of the product category
            JLabel jLabel = new JLabel();
            GridBagConstraints labelConstraint = new GridBagConstraints();
            labelConstraint.insets = new Insets(4, 4, 4, 4);
            labelConstraint.gridx = 0;
            // Pre-increment: with name on row 0, id on row 1 and the separator on row 2, three
            // categories occupy rows 3, 4 and 5.
            labelConstraint.gridy = ++row;
            labelConstraint.fill = GridBagConstraints.HORIZONTAL;
            this.add(jLabel, labelConstraint);
            // Pane containing the possible values for the category
            iCategories[i] = new ProductCategoryPane(null, ProductCategoryPane.PRODUCT_CATEGORIES[i]);
            jLabel.setText(iCategories[i].getCategoryName() + ':');
            GridBagConstraints iCategoryConstraint = new GridBagConstraints();
            iCategoryConstraint.insets = new Insets(4, 4, 4, 4);
            iCategoryConstraint.gridx = 1;
            iCategoryConstraint.gridy = row;
            iCategoryConstraint.gridwidth = 2;
            iCategoryConstraint.weightx = 1;
            iCategoryConstraint.fill = GridBagConstraints.HORIZONTAL;
            add(iCategories[i], iCategoryConstraint);
        }

        // Horizontal separater line
        row ++;
        // The increment above moves past the last category row. With three categories, this
        // separator lands on row 6, the description on row 7 and the filler on row 8.
        GridBagConstraints horizontalBar2 = new GridBagConstraints();
        horizontalBar2.insets = new Insets(4, 4, 4, 4);
        horizontalBar2.gridx = 0;
        horizontalBar2.gridy = row ++;
        horizontalBar2.gridwidth = 3;
        horizontalBar2.fill = GridBagConstraints.HORIZONTAL;
        add(new JSeparator(), horizontalBar2);

        // Define third textbox for the description of the product
        JLabel jLabel = new JLabel();
        jLabel.setText(Loc.translate("BSProducts.Dialog.Filters.Product.Description"));
        GridBagConstraints labelConstraint = new GridBagConstraints();
        labelConstraint.insets = new Insets(4, 4, 4, 4);
        labelConstraint.gridx = 0;
        labelConstraint.gridy = row;
        // Anchors the label to the top-left of its cell.
        labelConstraint.anchor = GridBagConstraints.NORTHWEST;
        labelConstraint.fill = GridBagConstraints.HORIZONTAL;
        add(jLabel, labelConstraint);
        iDescription = new JTextField();
        GridBagConstraints iDescriptionConstraint = new GridBagConstraints();
        iDescriptionConstraint.insets = new Insets(4, 4, 4, 4);
        iDescriptionConstraint.gridx = 1;
        iDescriptionConstraint.gridy = row ++;
        iDescriptionConstraint.gridwidth = 2;
        iDescriptionConstraint.weightx = 1;
        iDescriptionConstraint.fill = GridBagConstraints.HORIZONTAL;
        add(iDescription, iDescriptionConstraint);

        // Empty panel with a large vertical weight that takes up all remaining empty space in case the
        // dialog is bigger than required for displaying all elements
        GridBagConstraints fillerConstraint = new GridBagConstraints();
        fillerConstraint.gridx = 0;
        fillerConstraint.gridy = row;
        fillerConstraint.weighty = 1;
        add(new JPanel(), fillerConstraint);
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.products.bs.ui.filter.BSFilter#Save()
     */
    @Override
    public void Save() throws FE_ECouldNotSave
    {
        // Saving without a model is reported to the caller as a failed save.
        if (iModel == null)
        {
            throw new FE_ECouldNotSave("The filter model is not set.", "Product");
        }

        // The model given to this panel must be a BSFilterProductModel.
        final BSFilterProductModel aModel = (BSFilterProductModel) iModel;

        // Store all values from their text fields into the filter model
        aModel.setProductId(iProductId.getText());
        // Each field is written every time, including empty texts.
        aModel.setProductName(iProductName.getText());
        aModel.setProductDescription(iDescription.getText());
        // Pane index 0 to 2 maps to category 1 to 3.
        aModel.setProductCategory1(iCategories[0].getCategory());
        aModel.setProductCategory2(iCategories[1].getCategory());
        aModel.setProductCategory3(iCategories[2].getCategory());
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.products.bs.ui.filter.BSFilter#Refresh()
     */
    @Override
    public void Refresh()
    {
        // Without a model, the fields keep their current contents.
        if (iModel == null)
        {
            return;
        }

        // Get all values from the filter model and refresh the text fields with them
        final BSFilterProductModel aModel = (BSFilterProductModel) iModel;
        iProductId.setText(aModel.getProductId());
        iProductName.setText(aModel.getProductName());
        iDescription.setText(aModel.getProductDescription());
        // The pane order here must match the category order used in Save.
        iCategories[0].setCategory(aModel.getProductCategory1());
        iCategories[1].setCategory(aModel.getProductCategory2());
        iCategories[2].setCategory(aModel.getProductCategory3());
    }

    /**
     * Inserts in the specified product filter the product-related filter criteria from the specified hashtable.
     * 
     * @param aHashtable A hashtable containing product-related filter criteria.
     * @param aProductFilter The internal filterobject of the session's current product context.
     */
    public static void hashToProductFilter(Hashtable aHashtable, ProductFilter aProductFilter)
    {
        // A null table leaves the ProductFilter unchanged.
        if (aHashtable == null)
            return;

        // Read & insert name
        String value = (String) aHashtable.get("ProdName");
        if (value != null)
            aProductFilter.setName(value);

        // Read & insert product id
        value = (String) aHashtable.get("ProdId");
        if (value != null)
            aProductFilter.setProdid(value);

        // Read & insert description
        value = (String) aHashtable.get("ProdDesc");
        if (value != null)
            aProductFilter.setDescr(value);

        // Read & insert category 1
        value = (String) aHashtable.get("ProdCategory1");
        // Category keys 1 to 3 match panes 0 to 2 in Save and Refresh.
        if (value != null)
            aProductFilter.setCategory1(value);

        // Read & insert category 2
        value = (String) aHashtable.get("ProdCategory2");
        if (value != null)
            aProductFilter.setCategory2(value);

        // Read & insert category 3
        value = (String) aHashtable.get("ProdCategory3");
        if (value != null)
            aProductFilter.setCategory3(value);
    }
}
