/*
 * String keys and method names that P_TProxy puts into its RPC request tables: the element type,
 * the interface, parameter and bean-id keys, and the server-side function names.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

public final class Constants {

    private Constants() {

        super();
    }

    // global constants
    final static String sElemTyp = "product";
    final static String sInterface = "Interface";
    final static String sCppInterface = "cpp";
    final static String sParameters = "Parameters";
    final static String sParameterTypes = "ParameterTypes";
    final static String sBeanID = "BeanID";

    // BGM attributes
    final static String sCreateBean = "$createBean";
    final static String sRemoveBean = "$removeBean";

    // Built-in functions/attributes
    final static String sGetProductPartURL = "ScopeSNGetProductPartURL";
    final static String sGetProductPartDataZone = "ScopeSNGetProductPartDataZone";
    final static String sDropProductTables = "DropProductTables";
    final static String sEnableStatistics = "EnableStatistics";
    final static String sDisableStatistics = "DisableStatistics";
    final static String sLogStatistics = "LogStatistics";
    final static String sDebugInsideJob = "DebugInsideJob";
    final static String sContainerRelocated = "ContainerRelocated";
    final static String sHasLicense = "HasLicense";
    final static String sIsEnabled = "IsEnabled";
    /**
     * P_TProxy.isEnabledAndHasLicense sends this as its method name.
     */
    final static String sIsEnabledAndHasLicense = "IsEnabledAndHasLicense";
}
