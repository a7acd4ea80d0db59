/*
 * Options model in which merge options are read and written by name, plus a public parameters
 * model for merging.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

public interface TGC_IMergeOptionsModel {
        public Object getMergeOption(String aName);
        public Object setMergeOption(String aName, Object aValue);
        public TGFS_TPublicParametersModel getMergePublicParametersModel();
}
