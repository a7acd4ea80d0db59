package com.ralletor.bg.core.server.products.bs.bgmware;

/**
 * Operation and key names written into the RPC maps that P_TProxy sends. The values travel as
 * data, so changing one changes what is sent.
 */
public final class Constants {
	private Constants() {}

	static final String sElemTyp				= "product";
	static final String sInterface				= "Interface";
	static final String sCppInterface			= "cpp";

	// Remote Procedure Call elements
	static final String sParameters				= "Parameters";
	static final String sParameterTypes			= "ParameterTypes";

	// Stateful session bean elements
	static final String sBeanID					= "BeanID";

	// Stateful session bean operations
	static final String sCreateBean				= "$createBean";
	static final String sRemoveBean				= "$removeBean";

	static final String sGetProductPartURL		= "ScopeSNGetProductPartURL";
	static final String sGetProductPartDataZone	= "ScopeSNGetProductPartDataZone";

	static final String sDropProductTables		= "DropProductTables";
	static final String sEnableStatistics		= "EnableStatistics";
	static final String sDisableStatistics		= "DisableStatistics";
	static final String sLogStatistics			= "LogStatistics";

	static final String sDebugInsideJob			= "DebugInsideJob";
	static final String sContainerRelocated		= "ContainerRelocated";

	// Licensing interface operations
	static final String sHasLicense				= "HasLicense";
	static final String sIsEnabled				= "IsEnabled";
	static final String sIsEnabledAndHasLicense	= "IsEnabledAndHasLicense";

	static final String sRemoveProductParameter	= "RemoveProductParameter";
	static final String sRemovePartParameter	= "RemovePartParameter";
}
