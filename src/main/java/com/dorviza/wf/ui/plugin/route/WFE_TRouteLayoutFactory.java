/*
 * Builds and caches the Swing layout objects that show route attributes and their rules.
 * getAttributeLayout chooses a concrete layout class from the attribute's runtime type and caches
 * it by attribute ID. getRuleLayout caches only the unmatched-rule layout, keyed by rule class
 * name. For every other rule it asks the attribute's layout for its rule layout. Each layout gets
 * this factory as a back-reference, so it can reach the proxy provider and the options model
 * through the package-private getters. reset empties both caches, so later calls build fresh
 * layouts and fresh panels.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteFileNameAttribute;
import com.dorviza.wf.route.WFR_TRouteFileSizeAttribute;
import com.dorviza.wf.route.WFR_TRouteFileTypeAttribute;
import com.dorviza.wf.route.WFR_TRouteJobFieldAttribute;
import com.dorviza.wf.route.WFR_TRouteJobParamAttribute;
import com.dorviza.wf.route.WFR_TRouteLayerNameAttribute;
import com.dorviza.wf.route.WFR_TRouteMilestoneAttribute;
import com.dorviza.wf.route.WFR_TRouteNbrOfFilesAttribute;
import com.dorviza.wf.route.WFR_TRouteNbrOfPagesAttribute;
import com.dorviza.wf.route.WFR_TRouteNbrOfSeparationsAttribute;
import com.dorviza.wf.route.WFR_TRoutePageOrientationAttribute;
import com.dorviza.wf.route.WFR_TRoutePageSizeAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteSeparationNameAttribute;
import com.dorviza.wf.route.WFR_TRouteSmartNameAttribute;
import com.dorviza.wf.route.WFR_TRouteUnmatchedRule;

import java.util.HashMap;

public class WFE_TRouteLayoutFactory {
    private PL_TProxyProvider mProxyProvider;
    /**
     * Keyed by attribute ID, not by attribute object. Two attribute instances with the same ID
     * share one layout, and that layout stays bound to whichever attribute was seen first.
     */
    private HashMap<String, WFE_IRouteAttributeLayout> mCachedAttributeLayouts = new HashMap<>();
    /**
     * Keyed by the rule's class name, and only the unmatched-rule path stores entries here. Rule
     * layouts for other rules are cached inside their attribute layouts.
     */
    private HashMap<String, WFE_IRouteRuleLayout> mCachedRuleLayouts = new HashMap<>();
    private TGF_TAbstractOptionsModel mAbstractOptionsModel;
    private T_TName mTemplate;


    /**
     * Runs once per factory instance, so creating a new factory registers both localization
     * databases again.
     */
    public WFE_TRouteLayoutFactory(PL_TProxyProvider theProxyProvider) {
        mProxyProvider = theProxyProvider;
        // Registers the database that holds the wfui.route.panel.* keys, which the attribute
        // layouts translate when they draw.
        Loc.addDatabase("wfui");
        Loc.addDatabase("templates");
    }

    public void setSWFTModel(TGF_TAbstractOptionsModel theSWFTModel) {
        mAbstractOptionsModel = theSWFTModel;
    }


    /**
     * Package-private so that attribute layouts in this package can fetch server proxies, for
     * example the milestone proxy.
     */
    PL_TProxyProvider getProxyProvider() {
        return mProxyProvider;
    }

    TGF_TAbstractOptionsModel getSWFTModel() {
        return mAbstractOptionsModel;
    }


    /**
     * Only stored and returned here; none of the shown layouts read it.
     */
    public T_TName getTemplate() {
        return mTemplate;
    }

    public void setTemplate(T_TName newTemplate) {
        mTemplate = newTemplate;
    }

    /**
     * Returns null for a null attribute and for an attribute type with no matching branch. A hit
     * on the attribute ID returns the cached layout without checking the attribute's current type.
     */
    public WFE_IRouteAttributeLayout getAttributeLayout(WFR_TRouteAttribute theAttribute) {
        WFE_IRouteAttributeLayout attributeLayout = null;

        if (theAttribute == null) {
            return null;
        }

        String attributeID = theAttribute.getID();
        if (mCachedAttributeLayouts.containsKey(attributeID)) {
            attributeLayout = mCachedAttributeLayouts.get(attributeID);
        } else {
            // The chain of instanceof tests maps each attribute class to its own layout class. A
            // new attribute type needs a branch here, or it falls through to the message below.
            if (theAttribute instanceof WFR_TRouteFileNameAttribute) {
                attributeLayout = new WFE_TRouteFileNameAttributeLayout(
                        (WFR_TRouteFileNameAttribute) theAttribute, this);
            } else if (theAttribute instanceof WFR_TRouteFileTypeAttribute) {
                attributeLayout = new WFE_TRouteFileTypeAttributeLayout(
                        (WFR_TRouteFileTypeAttribute) theAttribute, this);
            } else if (theAttribute instanceof WFR_TRouteFileSizeAttribute) {
                attributeLayout = new WFE_TRouteFileSizeAttributeLayout(
                        (WFR_TRouteFileSizeAttribute) theAttribute, this);
            } else if (theAttribute instanceof WFR_TRouteNbrOfFilesAttribute) {
                attributeLayout = new WFE_TRouteNbrOfFilesAttributeLayout(
                        (WFR_TRouteNbrOfFilesAttribute) theAttribute, this);
            } else if (theAttribute instanceof WFR_TRouteNbrOfPagesAttribute) {
                attributeLayout = new WFE_TRouteNbrOfPagesAttributeLayout(
                        (WFR_TRouteNbrOfPagesAttribute) theAttribute,
                        this);
            } else if (theAttribute instanceof WFR_TRouteNbrOfSeparationsAttribute) {
                attributeLayout = new WFE_TRouteNbrOfSeparationsAttributeLayout(
                        (WFR_TRouteNbrOfSeparationsAttribute) theAttribute,
                        this);
            } else if (theAttribute instanceof WFR_TRouteJobParamAttribute) {
                attributeLayout = new WFE_TRouteJobParamAttributeLayout(
                        (WFR_TRouteJobParamAttribute) theAttribute, this);
            } else if (theAttribute instanceof WFR_TRouteJobFieldAttribute) {
                attributeLayout = new WFE_TRouteJobFieldAttributeLayout(
                        (WFR_TRouteJobFieldAttribute) theAttribute,
                        this);
            } else if (theAttribute instanceof WFR_TRouteSeparationNameAttribute) {
                attributeLayout = new WFE_TRouteSeparationNameAttributeLayout(
                        (WFR_TRouteSeparationNameAttribute) theAttribute,
                        this);
            } else if (theAttribute instanceof WFR_TRouteLayerNameAttribute) {
                attributeLayout = new WFE_TRouteLayerNameAttributeLayout(
                        (WFR_TRouteLayerNameAttribute) theAttribute,
                        this);
            } else if (theAttribute instanceof WFR_TRoutePageOrientationAttribute) {
                attributeLayout = new WFE_TRoutePageOrientationAttributeLayout(
                        (WFR_TRoutePageOrientationAttribute) theAttribute, this);
            } else if (theAttribute instanceof WFR_TRoutePageSizeAttribute) {
                attributeLayout = new WFE_TRoutePageSizeAttributeLayout(
                        (WFR_TRoutePageSizeAttribute) theAttribute, this);
            } else if (theAttribute instanceof WFR_TRouteSmartNameAttribute) {
                attributeLayout = new WFE_TRouteSmartNameAttributeLayout(
                        (WFR_TRouteSmartNameAttribute) theAttribute,
                        this);
            } else if (theAttribute instanceof WFR_TRouteMilestoneAttribute) {
                attributeLayout = new WFE_TRouteMilestoneAttributeLayout(
                        (WFR_TRouteMilestoneAttribute) theAttribute,
                        this);
            } else {
                // An unknown type is only reported on standard output. Nothing is cached for it,
                // so each later call for the same ID tests the types again and prints again.
                System.out.println(String.format("[ROUTE PANEL] Can't find layouter for %s",
                        theAttribute.getID()));
            }
            // Only successful lookups are cached, which keeps a null result from hiding a type
            // that may be handled later.
            if (attributeLayout != null) {
                mCachedAttributeLayouts.put(attributeID, attributeLayout);
            }
        }
        return attributeLayout;
    }

    /**
     * theRule must be non-null because its class name is the cache key. For any rule other than
     * the unmatched rule, theAttribute must resolve to a layout in getAttributeLayout, because the
     * returned layout is dereferenced directly.
     */
    public WFE_IRouteRuleLayout getRuleLayout(WFR_TRouteRule theRule,
                                                           WFR_TRouteAttribute theAttribute) {
        String key = theRule.getClass().getName();
        WFE_IRouteRuleLayout ruleLayout = null;
        if (mCachedRuleLayouts.containsKey(key)) {
            ruleLayout = mCachedRuleLayouts.get(key);
        } else {
            if (theRule instanceof WFR_TRouteUnmatchedRule) {
                // The unmatched rule needs no attribute, so it gets a single shared layout for its
                // class.
                ruleLayout = new WFE_TRouteUnmatchedRuleLayout();
                if (ruleLayout != null) {
                    mCachedRuleLayouts.put(key, ruleLayout);
                }
            } else {

                WFE_IRouteAttributeLayout attributeLayout = getAttributeLayout(
                        theAttribute);
                // Not cached here. Repeat calls still return the same object because the attribute
                // layout is cached by ID and each attribute layout creates its rule layout only
                // once.
                ruleLayout = attributeLayout.getRuleLayout();
            }
        }
        return ruleLayout;
    }

    /**
     * Needed whenever the underlying attributes change. Without it, cached layouts keep their old
     * attribute objects and their already-built panels.
     */
    public void reset() {
        mCachedAttributeLayouts.clear();
        mCachedRuleLayouts.clear();
    }

}
