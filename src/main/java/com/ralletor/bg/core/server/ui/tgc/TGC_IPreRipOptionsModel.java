/*
 * Options model in which pre-RIP options are read and written by name. Change listeners are
 * registered per option name, and a public parameters model for pre-RIP settings is also supplied.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.beans.PropertyChangeListener;

public interface TGC_IPreRipOptionsModel {
        public Object getPreRipOption(String aName);
        public Object setPreRipOption(String aName, Object aValue);
        public void addPropertyChangeListener(String aName, PropertyChangeListener aListener);
        public TGFS_TPublicParametersModel getPreRipPublicParametersModel();        
}
