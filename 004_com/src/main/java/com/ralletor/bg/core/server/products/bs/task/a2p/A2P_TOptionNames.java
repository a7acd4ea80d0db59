package com.ralletor.bg.core.server.products.bs.task.a2p;

/**
 * This class contains all the CONSTANT names used by the AddToProducts
 * task
 *
 */
public final class A2P_TOptionNames
{
	
	// Task names and top level option names
	
   public static final String sA2PTask = "AddToProductsTask";

   /**
    * The string values are the lookup keys for the task options. Changing a value changes which
    * option is read, while renaming a constant does not.
    */
   public static final String sProductName = "ProductName";

   public static final String sProductID = "ProductID";
   
   public static final String sCusName = "CusName";

   public static final String sCusID = "CusID";
   
   public static final String sCusProdRef = "CusProdRef";
   
   public static final String sOrderMaterial = "OrderMaterial";
   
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
   
   /**
    * FileRule accepts only Update, DoNotUpdate and GenerateWarning. Unlike ProductRule and
    * PartRule, it has no GenerateError value.
    */
   public static final String sFileRule = "FileRule";
   
   /**
    * Enum with valid options for {@link #sProductRule}
    */
   public enum ProductRule {
   	/** Update available but not found product */
   	Update,
   	/** Check and use available but not found product */
   	DoNotUpdate,
   	/** Check and stop interpreting options if product already exists */
      GenerateWarning,
      /** Check and generate error if product already exists */
      GenerateError		
   }
   
   /**
    * Enum with valid options for {@link #sPartRule}
    */
   public enum PartRule {
   	/** Update available but not found part */
   	Update,
   	/** Check and use available but not found part */
   	DoNotUpdate,
   	/** Check and stop interpreting options if part already exists */
      GenerateWarning,
      /** Check and generate error if part already exists */
      GenerateError
   }
   
   /**
    * Enum with valid options for {@link #sFileRule}
    */
   public enum FileRule {

   	/** Update the (md5) checksum to latest version*/
   	Update,
   	
   	/** Check and use available but not found product               */
   	DoNotUpdate,
   	
   	/** Check and do not reuse even if (md5) checkings missmatch and*/
   	/**                                it will add a new DocumentID */
      GenerateWarning
   }      
   
   public static final String sLinkGlobal = "LinkGlobal";
   
   public static final String sCreateCustomer = "CreateCustomer";
   
   public static final String sCreateOrderMaterial = "CreateOrderMaterial";
   
   /**
    * PartParameters and ProductParameters hold entries that are keyed by the Name and Value
    * subnames below.
    */
   public static final String sPartParameters = "PartParameters";
   
   public static final String sProductParameters = "ProductParameters";
   
   // Parameter name and value subnames
   
   public static final String sParameterName = "Name";
   public static final String sParameterValue = "Value";
   
   /** private constructor*/
   private A2P_TOptionNames()
   {
   	// no implementation
   }
}
