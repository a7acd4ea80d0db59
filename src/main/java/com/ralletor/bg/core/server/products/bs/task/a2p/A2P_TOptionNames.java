/*
 * Defines the string keys under which the task's options are stored, plus enums that list the
 * allowed rule choices. The options model in the panel package uses these keys to look up and
 * default its values.
 */
package com.ralletor.bg.core.server.products.bs.task.a2p;

public final class A2P_TOptionNames {
	/**
	 * Names the task itself rather than one of its options.
	 */
	public final static String sA2PTask = "AddToProductsTask";

	public final static String sProductName = "ProductName";
	public final static String sProductID = "ProductID";
	public final static String sCusName = "CusName";
	public final static String sCusID = "CusID";
	public final static String sCusProdRef = "CusProdRef";
	public final static String sOrderMaterial = "OrderMaterial";
	public final static String sProductCat1 = "ProductCat1";
	public final static String sProductCat2 = "ProductCat2";
	public final static String sProductCat3 = "ProductCat3";
	public final static String sProductDesc = "ProductDesc";

	public final static String sProductLocationCategory = "ProductLocationCat";

	public final static String sPartName = "PartName";
	public final static String sDataZone = "DataZone";
	public final static String sPartCat1 = "PartCat1";
	public final static String sPartCat2 = "PartCat2";
	public final static String sPartCat3 = "PartCat3";

	/**
	 * These three keys take values from the matching enums below. The Create keys are flags
	 * instead: the model defaults sCreateCustomer to Boolean false.
	 */
	public final static String sProductRule = "ProductRule";
	public final static String sPartRule = "PartRule";
	public final static String sFileRule = "FileRule";
	public final static String sLinkGlobal = "LinkGlobal";
	public final static String sCreateCustomer = "CreateCustomer";
	public final static String sCreateOrderMaterial = "CreateOrderMaterial";

	/**
	 * Keys for parameter lists. Each entry uses the short keys sParameterName and sParameterValue,
	 * which are not task-specific.
	 */
	public static final String sPartParameters = "PartParameters";
	public static final String sProductParameters = "ProductParameters";
	public static final String sParameterName = "Name";
	public static final String sParameterValue = "Value";

	public enum ProductRule {
		Update,
		DoNotUpdate,
		GenerateWarning,
		GenerateError,
	}

	public enum PartRule {
		Update,
		DoNotUpdate,
		GenerateWarning,
		GenerateError,
	}

	/**
	 * Unlike ProductRule and PartRule, FileRule has only three constants and no GenerateError.
	 */
	public enum FileRule {
		Update,
		DoNotUpdate,
		GenerateWarning,
	}

	/**
	 * The private constructor keeps this a constants-only holder that code outside it cannot
	 * instantiate.
	 */
	private  A2P_TOptionNames() {

	}

}
