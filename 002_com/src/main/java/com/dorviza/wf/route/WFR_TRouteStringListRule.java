/*
 * Applies the inherited string rule to each entry of a Vector of strings and combines the
 * per-entry results by the selector: any entry matches, all entries match, or no entry matches.
 * The selector is stored as a "list" child of a "stringlistrule" element, and the parent class
 * handles the rest of the XML.
 */
package com.dorviza.wf.route;

import java.util.Vector;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteStringListRule extends WFR_TRouteStringRule
{
    public enum Selectors
    {
        RS_ANY,
        RS_ALL,
        RS_NONE,
    }

    /**
     * Defaults to RS_ANY, and fromXML resets it to RS_ANY when the XML has no "list" child.
     */
    private Selectors  mSelector = Selectors.RS_ANY;

    public WFR_TRouteStringListRule(WFR_TRouteAttribute attrib)
    {
        super(attrib);
        initAfterConstruction();
    }

    public void setSelector(Selectors val)
    {
        mSelector = val;
    }

    public Selectors getSelector()
    {
        return mSelector;
    }

    /**
     * The passed element is ignored; a new "stringlistrule" element holding the selector name is
     * passed to the parent's toXML, and its result is returned.
     */
    public Element toXML(Element element)
    {
        Element me = new Element("stringlistrule");

        Element list = new Element("list");
        String listval = mSelector.name();
        list.setText(listval);
        me.addContent(list);

        return super.toXML(me);
    }

    public void fromXML(Element element) throws DataConversionException
    {
        super.fromXML(element);

        // Resetting before the lookup means an element without a "list" child yields RS_ANY rather
        // than keeping the previous selector.
        mSelector = Selectors.RS_ANY; 
        Element list = element.getChild("list");
        if (list != null)
        {
            // Enum valueOf throws IllegalArgumentException unless the normalized text is exactly
            // one of the constant names, such as "RS_ALL".
            Selectors newval = Selectors.valueOf(list.getTextNormalize());
            mSelector = newval;
        }
    }

    /**
     * Returns false for null or non-Vector input. Otherwise RS_ANY stops at the first match,
     * RS_NONE fails on the first match, and RS_ALL fails on the first miss. For example, ["a","b"]
     * with only "a" matching gives true for RS_ANY and false for both RS_ALL and RS_NONE.
     */
    public boolean valueComplies(Object valueo)
    {
        boolean retval;

        Vector<String> subject = null;
        try
        {
            // The cast checks only that the value is a Vector, so a non-Vector value lands in the
            // catch below.
            subject = (Vector<String>) valueo;
            if (subject == null)
            {
                return false;
            }
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
            return false;
        }

        retval = false;
        for (String subvalue : subject)
        {
            if (super.valueComplies(subvalue))
            {
                if (mSelector == Selectors.RS_NONE)
                {
                    return false;
                }

                if (mSelector == Selectors.RS_ANY)
                {
                    retval = true;
                    break;
                }

                // if RS_ALL then carry on and see if we get false
            }
            else
            {
                if (mSelector == Selectors.RS_ALL)
                {
                    return false;
                }

                // if RS_ANY or RS_NONE then carry on and see if we get true
            }
        } // end for subvalue

        // if we get this far and we have RS_ALL or RS_NONE then assume we should
        // return true
        if (mSelector != Selectors.RS_ANY)
        {
            retval = true;
        }

        // For an empty vector the loop never runs, so RS_ANY returns false while RS_ALL and
        // RS_NONE return true.
        return retval;
    }
}
