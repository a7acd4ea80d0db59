package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.util.Hashtable;

/**
 * Base for panels that configure what a point does with incoming files. Subclasses supply every
 * destination, naming, automatic-action and timing value the point needs.
 */
public abstract class UPLC_TAbstractPointActionPanel extends UPLC_TAbstractPointPanel {
    public UPLC_TAbstractPointActionPanel(PL_TProxyProvider iProxyProvider) {
        super(iProxyProvider);
    }
    public abstract void setPointType(UPLC_TPointType iPointType);
    public abstract void setCustomerUploadFolder(String iCustomerUploadFolder);
    public abstract String getDestinationFolderType();
    public abstract String getDestinationFolder();

    /**
     * No-op by default. Subclasses that use an agent override it.
     */
    public void setAgent(String iAgent){

    }

    public abstract String getNewFileName();

    public abstract String getAutomaticActionType();
    public abstract String getAutomaticActionDestination();
    public abstract Hashtable<String,Object> getAutomaticActionOptions();

    public abstract String getSynchronousMode();
    public abstract int getTimeout();

    /**
     * Tests whether the action is valid or not, i.e. whether the
     * current configuration of the panel results in a valid set of
     * fields for used point action (either an automatic action, or
     * an action send to a checkpoint).
     */
    public abstract boolean isValidAction();
}
