/*
 * Holds the string keys for the add-to-products task's options and the enums of allowed rule
 * values for products, parts and files; it holds only static members.
 */
package com.ralletor.bg.core.server.products.bs.task.a2p;

/**
 * Contains the valid option names for the Add To Product Task
 *
 */
public final class A2P_TOptionNames
{
    public static final String sA2PTask = "AddToProductsTask";
    
    /**
     * The options model stores and looks up values by these exact strings, so changing a string
     * changes which stored option it matches.
     */
    public static final String sProductName = "ProductName";
    public static final String sProductID = "ProductID";
    public static final String sCusName = "CusName";
    /**
     * The options model's update() sets this to an empty string when it is unset.
     */
    public static final String sCusID = "CusID";
    public static final String sCusProdRef = "CusProdRef";
    public static final String sProductCat1 = "ProductCat1";
    public static final String sProductCat2 = "ProductCat2";
    public static final String sProductCat3 = "ProductCat3";
    public static final String sProductDesc = "ProductDesc";
    public static final String sPartName = "PartName";
    public static final String sDataZone = "DataZone";
    public static final String sPartCat1 = "PartCat1";
    public static final String sPartCat2 = "PartCat2";
    public static final String sPartCat3 = "PartCat3";
    public static final String sProductRule = "ProductRule";
    public static final String sPartRule = "PartRule";
    public static final String sFileRule = "FileRule";
    public static final String sLinkGlobal = "LinkGlobal";
    /**
     * The options model's update() sets this to Boolean.FALSE when it is unset.
     */
    public static final String sCreateCustomer = "CreateCustomer";


    public enum ProductRule
    {
        Update,
        DoNotUpdate,
        GenerateWarning,
        GenerateError,
    }

    public enum PartRule
    {
        Update,
        DoNotUpdate,
        GenerateWarning,
        GenerateError,
    }

    /**
     * Unlike ProductRule and PartRule, has no GenerateError value.
     */
    public enum FileRule
    {
        Update,
        DoNotUpdate,
        GenerateWarning,
    }




    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private A2P_TOptionNames()
    {
    }
}
