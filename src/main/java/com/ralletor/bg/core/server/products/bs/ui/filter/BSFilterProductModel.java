package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.products.bs.entity.Product;

/**
 * The filter model for the filter BSFilterProduct.
 */
public class BSFilterProductModel extends BSFilterModel {

    /**
     * Passed to the base constructor as the name of this model.
     */
    public static final String FILTER_NAME = "BSFilterProduct";
    
    /**
     * Keys under which each string filter value is stored. A setter, its getter and the matching
     * check in IsValueFiltered must all use the same key, or a value set through one is never seen
     * by the others.
     */
    public static final String FILTER_PRODUCT_ID = "ProdId";
    public static final String FILTER_PRODUCT_NAME = "ProdName";
    public static final String FILTER_PRODUCT_DESCRIPTION = "ProdDesc";
    public static final String FILTER_PRODUCT_CATEGORY_1 = "ProdCategory1";
    public static final String FILTER_PRODUCT_CATEGORY_2 = "ProdCategory2";
    public static final String FILTER_PRODUCT_CATEGORY_3 = "ProdCategory3";

    /**
     * Constructor.
     */
    public BSFilterProductModel() {
        super(FILTER_NAME);
    }

    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel#IsValueFiltered(Object)
     */
    public boolean IsValueFiltered(Object aValue) {
        // The value must be a product here
        Product product = (Product) aValue;
        
        // Check every string filter value against the matching product value.
        boolean flag = true;
        // aValue must be a Product, otherwise the cast above throws ClassCastException. A product
        // passes only when every check returns true. Each check runs only while flag is still
        // true, so the first mismatch ends the evaluation and the remaining getters are not
        // called. To filter on a new field, add a key above, a setter and getter, and another
        // guarded check in this chain.
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCT_ID, product.getProdid());
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCT_NAME, product.getName());
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCT_DESCRIPTION, product.getDescr());
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCT_CATEGORY_1, product.getCategory1());
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCT_CATEGORY_2, product.getCategory2());
        if (flag)
            flag = checkFilterStringValue(FILTER_PRODUCT_CATEGORY_3, product.getCategory3());
        return flag;
    }
    
    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductId(String aValue) {
        // Each setter below stores under exactly one key, and the getter with the same field name
        // reads that same key back.
        setFilterStringValue(FILTER_PRODUCT_ID, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductName(String aValue) {
        setFilterStringValue(FILTER_PRODUCT_NAME, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductDescription(String aValue) {
        setFilterStringValue(FILTER_PRODUCT_DESCRIPTION, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductCategory1(String aValue) {
        setFilterStringValue(FILTER_PRODUCT_CATEGORY_1, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductCategory2(String aValue) {
        setFilterStringValue(FILTER_PRODUCT_CATEGORY_2, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setProductCategory3(String aValue) {
        setFilterStringValue(FILTER_PRODUCT_CATEGORY_3, aValue);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductId() {
        return getFilterStringValue(FILTER_PRODUCT_ID);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductName() {
        return getFilterStringValue(FILTER_PRODUCT_NAME);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductDescription() {
        return getFilterStringValue(FILTER_PRODUCT_DESCRIPTION);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductCategory1() {
        return getFilterStringValue(FILTER_PRODUCT_CATEGORY_1);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductCategory2() {
        return getFilterStringValue(FILTER_PRODUCT_CATEGORY_2);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getProductCategory3() {
        return getFilterStringValue(FILTER_PRODUCT_CATEGORY_3);
    }
}
