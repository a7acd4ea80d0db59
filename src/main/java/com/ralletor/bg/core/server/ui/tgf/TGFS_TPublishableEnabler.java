/*
 * Decides whether a publishable can still be offered: it must exist, have a parameters model, and
 * have no public parameter yet under its option name.
 */
package com.ralletor.bg.core.server.ui.tgf;

class TGFS_TPublishableEnabler {

    public static boolean isEnabled(TGFS_IPublishable aPublishable) {
        if(aPublishable == null) {
            return false;
        }
        TGFS_TPublicParametersModel publicParametersModel = aPublishable.getPublicParametersModel();
        if( publicParametersModel == null ) {
            return false;
        }
        if(publicParametersModel.getPublicParameter(aPublishable.getOptionName())!= null) {
            return false;
        }
        return true;
	}

}
