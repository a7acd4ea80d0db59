/*
 * Wraps another public-parameters model so that a component can use it under its own name space.
 * Every parameter name passed in gets a prefix before it reaches the delegate. Installation,
 * publishable registration and property-change listeners go straight through to that same
 * delegate. Default group ID, name and icon given at construction replace the delegate's values,
 * and any left null fall back to the delegate's.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;

// @formatter:off
public class TGFS_TPublicParametersModelAdapter extends TGFS_TPublicParametersModel {
    /**
     * Separator added after the prefix, and also used to check whether the prefix already ends
     * with one.
     */
    private static String SLASH = "/";               

    private TGFS_TPublicParametersModel iDelegate;
    private String iPrefix;
    private String iDefaultGroupID = null;
    private String iDefaultGroupName = null;
    private Icon iDefaultGroupIcon = null;
        
    
    /**
     * The shorter constructors pass null for the defaults they leave out, so those values come
     * from the delegate.
     */
    public TGFS_TPublicParametersModelAdapter(TGFS_TPublicParametersModel aDelegate, String aPrefix) {
        this(aDelegate, aPrefix, null);
    }

    public TGFS_TPublicParametersModelAdapter(TGFS_TPublicParametersModel aDelegate, String aPrefix, String aDefaultGroupName) {
        this(aDelegate, aPrefix, aDefaultGroupName, null);
    }

    public TGFS_TPublicParametersModelAdapter(TGFS_TPublicParametersModel aDelegate, String aPrefix, String aDefaultGroupName, Icon aDefaultGroupIcon) {
        this(aDelegate, aPrefix, aDefaultGroupName, aDefaultGroupIcon, null);
    }

    public TGFS_TPublicParametersModelAdapter(TGFS_TPublicParametersModel aDelegate, String aPrefix, String aDefaultGroupName, Icon aDefaultGroupIcon, String aDefaultGroupID) {
        iDelegate = aDelegate;
        // Normalises the prefix. Null or "" gives no prefix, "grp" becomes "grp/", and "grp/" is
        // kept as it is, so "speed" maps to "grp/speed" in both of the last cases.
        iPrefix = aPrefix == null || aPrefix.length() == 0 ? "" : aPrefix.endsWith(SLASH) ? aPrefix : aPrefix + SLASH;
        iDefaultGroupID = aDefaultGroupID;
        iDefaultGroupName = aDefaultGroupName;
        iDefaultGroupIcon = aDefaultGroupIcon;
    }
    
    
    // @formatter:off
    // ----------------------------------------------------------------------------
    // override TGFS_TPublicParametersModel
    // ----------------------------------------------------------------------------
    // @formatter:on

    protected String getPrefixedOptionName(String aOptionName) {
        // This is the only name mapping, and it is applied on the way in and never undone. Names
        // the delegate returns, such as those from getUniqueParameterName, therefore carry the
        // prefix.
        return iPrefix + aOptionName;
    }


    @Override
    void install() {
        iDelegate.install();
    }

    @Override
    void uninstall() {
        iDelegate.uninstall();
    }

    @Override
    boolean isInstalled() {
        return iDelegate.isInstalled();
    }

    @Override
    TGFS_TTicketPublicParametersModel getTicketPublicParametersModel() {
        return iDelegate.getTicketPublicParametersModel();
    }

    @Override
    public String getUniqueParameterName(String aName) {
        return iDelegate.getUniqueParameterName(getPrefixedOptionName(aName));
    }

    @Override
    public String getDefaultGroupID() {
        return iDefaultGroupID == null ? iDelegate.getDefaultGroupID() : iDefaultGroupID;
    }

    @Override
    public String getDefaultGroupName() {
        return iDefaultGroupName == null ? iDelegate.getDefaultGroupName() : iDefaultGroupName;
    }

    @Override
    public Icon getDefaultGroupIcon() {
        return iDefaultGroupIcon == null ? iDelegate.getDefaultGroupIcon() : iDefaultGroupIcon;
    }

    @Override
    public AT_TPublicParameter createPublicParameter(String aPublicName, String aOptionName) {
        // Only the public name is prefixed; the option name reaches the delegate unchanged.
        return iDelegate.createPublicParameter(getPrefixedOptionName(aPublicName), aOptionName);
    }

    @Override
    public AT_TPublicParameter getPublicParameter(String aName) {
        // Parameters stored through this adapter live in the delegate under "prefix/name", so a
        // lookup of the bare name on the delegate finds a different slot.
        return iDelegate.getPublicParameter(getPrefixedOptionName(aName));
    }

    @Override
    public AT_TPublicParameter setPublicParameter(String aName, AT_TPublicParameter aParameter) {
        return iDelegate.setPublicParameter(getPrefixedOptionName(aName), aParameter);
    }

    @Override
    public List<TGFS_IPublishable> getRegisteredPublishables() {
        // Registered publishables and listeners are not split by prefix: this is the delegate's
        // list, shared with every other adapter over it.
        return iDelegate.getRegisteredPublishables();
    }

    @Override
    protected List<PropertyChangeListener> getPropertyChangeListeners() {
        return iDelegate.getPropertyChangeListeners();
    }
    
    @Override
    public void registerPublishable(TGFS_IPublishable aPublishable) {
        iDelegate.registerPublishable(aPublishable);
    }

    @Override
    public void unregisterPublishable(TGFS_IPublishable aPublishable) {
        iDelegate.unregisterPublishable(aPublishable);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener aListener) {
        iDelegate.addPropertyChangeListener(aListener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener aListener) {
        iDelegate.removePropertyChangeListener(aListener);
    }

    
}
// @formatter:off
