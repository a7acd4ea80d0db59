/*
 * Holds the fixed, ordered set of route attributes a filter can be built on, and tracks which one
 * is active. The constructor fills the list once, and the index lookups, the ID lookups and the
 * count all read that same list, so its order is the order callers see. Serialization goes only
 * through the active attribute: toXML writes just that one, and fromXML picks the active attribute
 * from the saved filter class before letting it read its own settings.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.ArrayList;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteManager
{
    private ArrayList<WFR_TRouteAttribute> mAttributes = new ArrayList<>();
    private WFR_TRouteAttribute mActiveAttribute;

    /**
     * Registers the "route" localization database once per class load.
     */
    static
    {
        Loc.addDatabase("route"); //$NON-NLS-1$
    }

    public WFR_TRouteManager(FS_TProxy aProxy)
    {
        mAttributes.add(new WFR_TRouteJobParamAttribute());
        mAttributes.add(new WFR_TRouteJobFieldAttribute());
        mAttributes.add(new WFR_TRouteNbrOfFilesAttribute());
        mAttributes.add(new WFR_TRouteMilestoneAttribute());
        mAttributes.add(new WFR_TRouteSeparator());
        mAttributes.add(new WFR_TRouteFileNameAttribute());
        mAttributes.add(new WFR_TRouteFileTypeAttribute(aProxy));
        mAttributes.add(new WFR_TRouteFileSizeAttribute());
        mAttributes.add(new WFR_TRouteSeparator());
        mAttributes.add(new WFR_TRouteNbrOfPagesAttribute());
        mAttributes.add(new WFR_TRoutePageOrientationAttribute());
        mAttributes.add(new WFR_TRoutePageSizeAttribute());
        mAttributes.add(new WFR_TRouteNbrOfSeparationsAttribute());
        mAttributes.add(new WFR_TRouteSeparationNameAttribute());
        mAttributes.add(new WFR_TRouteLayerNameAttribute());
        mAttributes.add(new WFR_TRouteSeparator());
        mAttributes.add(new WFR_TRouteSmartNameAttribute());
        // The first entry starts out active, so getActiveAttribute and toXML have an attribute to
        // work with right after construction.
        mActiveAttribute = mAttributes.get(0);
    }

    public WFR_TRouteAttribute getAttribute(String aID)
    {
        for (WFR_TRouteAttribute lAttribute : mAttributes)
        {
            // Linear search that returns the first match in list order, or null when no attribute
            // has that ID.
            if (lAttribute.getID().equals(aID))
                return lAttribute;
        }
        return null;
    }

    public WFR_TRouteAttribute getAttribute(int aIndex)
    {
        return mAttributes.get(aIndex);
    }

    public int getAttributeCount()
    {
        return mAttributes.size();
    }

    public WFR_TRouteAttribute getActiveAttribute()
    {
        return mActiveAttribute;
    }

    public void setActiveAttribute(WFR_TRouteAttribute aRouteAttribute)
    {
        if (aRouteAttribute == null)
            return;
        // An attribute whose ID is "SEP" is never made active, so a separator can't become the
        // filter that gets written. A null argument is ignored the same way, and the previous
        // choice stays.
        if (aRouteAttribute.getID().equals("SEP")) //$NON-NLS-1$
            return;
        mActiveAttribute = aRouteAttribute;
    }

    public Element toXML(Element aParent)
    {
        mActiveAttribute.toXML(aParent);
        return aParent;
    }

    public void fromXML(Element aParent) throws DataConversionException
    {
        Element lFilter = aParent.getChild("filter"); //$NON-NLS-1$
        if (lFilter != null)
        {
            String lID = lFilter.getAttribute("class").getValue(); //$NON-NLS-1$

            // Pre-select the default filter as active
            mActiveAttribute = mAttributes.get(0);

            // If the saved class is "BS_TMilestoneRouter", for example, the loop stops at the
            // milestone attribute. An unknown class leaves the first entry active.
            for (int i = 0; i < mAttributes.size(); i++)
            {
                if (mAttributes.get(i) != null && mAttributes.get(i).getID().equals(lID))
                {
                    mActiveAttribute = mAttributes.get(i);
                    break;
                }
            }

            // Only a real match loads its settings, so a fallback default never reads data saved
            // for another attribute class.
            if (mActiveAttribute.getID().equals(lID))
            {
                mActiveAttribute.fromXML(aParent);
            }
        }
    }
}
