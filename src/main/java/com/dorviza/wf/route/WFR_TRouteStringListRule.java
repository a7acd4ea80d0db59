package com.dorviza.wf.route;

import java.util.Iterator;
import java.util.Vector;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * This class represents a Rule for string list attributes.
 * What differentiates a string list rule from a single string rule is the selector variable; it determines how the
 * different rule operators are applied to the values in the list.
 */
public class WFR_TRouteStringListRule extends WFR_TRouteStringRule {
    public enum Selectors {
        RS_ANY, RS_ALL, RS_NONE
    }

    ;

    protected Selectors mSelector = Selectors.RS_ANY;

    public WFR_TRouteStringListRule(WFR_TRouteAttribute iAttribute) {
        super(iAttribute);
        this.initAfterConstruction();
    }

    public void setSelector(Selectors iSelector) {
        mSelector = iSelector;
    }

    public Selectors getSelector() {
        return mSelector;
    }

    @Override
    public Element toXML(Element iElement) {
        // The passed element is not used; the list rule always writes its own "stringlistrule"
        // element, and the parent adds op, casesensitive and value to it.
        Element lRule = new Element("stringlistrule");

        Element lSelector = new Element("list");
        lSelector.setText(mSelector.name());
        lRule.addContent(lSelector);

        return super.toXML(lRule);
    }

    @Override
    public void fromXML(Element iElement) throws DataConversionException {
        super.fromXML(iElement);

        // A missing "list" child means RS_ANY. An unknown selector name makes valueOf throw
        // IllegalArgumentException.
        mSelector = Selectors.RS_ANY;

        Element lElement = iElement.getChild("list");
        if (lElement != null)
            mSelector = Selectors.valueOf(lElement.getTextNormalize());
    }

    /**
     * Each list entry is tested with the single-string rule. RS_ANY stops at the first entry that
     * complies, RS_NONE fails at the first entry that complies, and RS_ALL fails at the first
     * entry that does not. An empty list gives false for RS_ANY and true for RS_ALL and RS_NONE.
     */
    @Override
    public boolean valueComplies(Object iValue) {
        // No value never complies, as with the single-string rule.
        if (iValue == null)
            return false;
        String lValue = null;
        try {
            // A value that is not a Vector ends in the catch below and never complies.
            Vector<String> lList = (Vector<String>) iValue;

            for (Iterator<String> lIt = lList.iterator(); lIt.hasNext(); ) {
                if (super.valueComplies(lIt.next())) {
                    if (mSelector == Selectors.RS_NONE) {
                        return false;
                    } else if (mSelector == Selectors.RS_ANY) {
                        return true;
                    }
                } else {
                    if (mSelector == Selectors.RS_ALL) {
                        return false;
                    }
                }
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            return false;
        }

        // The loop finished without deciding, so RS_ANY found no compliant entry, while RS_ALL and
        // RS_NONE held for every entry.
        return (mSelector != Selectors.RS_ANY);
    }


}
