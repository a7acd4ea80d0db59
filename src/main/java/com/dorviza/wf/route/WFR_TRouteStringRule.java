/*
 * Checks one string value against a configured operator and comparison value, optionally ignoring
 * case, and saves that configuration to and loads it from a JDOM element. Setters hold the
 * operator, value and case flag, and valueComplies reads them on each call. For the plain text
 * operators it folds both strings to upper case when the rule is case-insensitive; for the match
 * operators it compiles the value as a regular expression. toXML and fromXML use the same "op",
 * "casesensitive" and "value" children, and both hand the element to the parent class as well.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.Vector;
import java.util.regex.Pattern;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * This class represents a rule for a single string attribute.
 * It supports several operators: is empty, equals, not equal, contains, does not contain, begins with, ends with,
 * optionally case sensitive. It also supports regular expression operators. It can also hold a list
 * of values (mValuesList).
 *
 */
public class WFR_TRouteStringRule extends WFR_TRouteRule {
    /**
     * Constants are stored in XML by name() and read back with valueOf, so renaming one changes
     * the stored text and makes older "op" text throw IllegalArgumentException on load.
     */
    public enum Operators {
        RS_IS_EMPTY, RS_IS_EQUAL, RS_IS_NOT_EQUAL, RS_CONTAINS, RS_DOES_NOT_CONTAIN, RS_MATCHES, RS_DOES_NOT_MATCH, RS_BEGINS_WITH, RS_ENDS_WITH
    }

    protected Operators mOperator = Operators.RS_CONTAINS;
    protected String mValue = "";
    protected boolean mIsCaseSensitive = false;
    protected Vector<String> mValuesList = null;
    protected String[] mLocalizedValuesList = null;

    public WFR_TRouteStringRule(WFR_TRouteAttribute iAttribute) {
        super(iAttribute);
        this.initAfterConstruction();
    }


    public void setOperator(Operators iOperator) {
        mOperator = iOperator;
    }

    public Operators getOperator() {
        return mOperator;
    }

    public Vector<String> getValuesList() {
        return mValuesList;
    }

    public void setValuesList(Vector<String> iList) {
        mValuesList = iList;
    }

    public String[] getLocalizedValuesList() {
        return mLocalizedValuesList;
    }

    public void setLocalizedValuesList(String[] iList) {
        mLocalizedValuesList = iList;
    }

    public void setValue(String iValue) {
        mValue = iValue;
    }

    public String getValue() {
        return mValue;
    }

    public void setCaseSensitive(boolean iValue) {
        mIsCaseSensitive = iValue;
    }

    public boolean getCaseSensitive() {
        return mIsCaseSensitive;
    }


    @Override
    public String getDefaultOutputName() {
        // Positive operators use the value itself as the label, so RS_CONTAINS with "abc" gives
        // "abc"; negative operators put the value into the "route.outputs.not" format; an empty
        // value falls back to the generic match or no-match text.
        switch (mOperator) {
            case RS_IS_EMPTY:
                return Loc.translate("route.outputs.empty");
            case RS_IS_EQUAL:
            case RS_CONTAINS:
            case RS_MATCHES:
            case RS_BEGINS_WITH:
            case RS_ENDS_WITH:
                if (mValue.length() == 0)
                    return Loc.translate("route.outputs.match");
                else
                    return mValue;

            case RS_IS_NOT_EQUAL:
            case RS_DOES_NOT_CONTAIN:
            case RS_DOES_NOT_MATCH:
                if (mValue.length() == 0)
                    return Loc.translate("route.outputs.nomatch");
                else
                    return String.format(Loc.translate("route.outputs.not"), mValue);

        }
        // Every current constant returns in the switch above, so only an operator added without a
        // case reaches this fallback.
        return super.getDefaultOutputName();
    }

    @Override
    public Element toXML(Element iElement) {
        // A subclass can pass its own root, and these children are then appended to it; the list
        // rule passes a "stringlistrule" element this way.
        Element lRule = iElement;
        if (lRule == null)
            lRule = new Element("stringrule");

        Element lOperator = new Element("op");
        lOperator.setText(mOperator.name());
        lRule.addContent(lOperator);

        Element lCaseSensitive = new Element("casesensitive");
        lCaseSensitive.setText((mIsCaseSensitive) ? "TRUE" : "FALSE");
        lRule.addContent(lCaseSensitive);

        // RS_IS_EMPTY needs no comparison value, so none is written; on load a missing "value"
        // child leaves mValue as "".
        if (mOperator != Operators.RS_IS_EMPTY) {
            Element lValue = new Element("value");
            lValue.setText(mValue);
            lRule.addContent(lValue);
        }

        return super.toXML(lRule);
    }

    @Override
    public void fromXML(Element iElement) throws DataConversionException {
        super.fromXML(iElement);

        // A missing "op" child gives RS_IS_EMPTY, not the RS_CONTAINS default the field starts
        // with; unknown text makes valueOf throw.
        mOperator = Operators.RS_IS_EMPTY;
        Element lOperatorElement = iElement.getChild("op");
        if (lOperatorElement != null)
            mOperator = Operators.valueOf(lOperatorElement.getTextNormalize());

        mValue = "";
        Element lValueElement = iElement.getChild("value");
        // getText keeps surrounding whitespace, unlike the normalized reads of "op" and
        // "casesensitive", so spaces in a stored value still count in comparisons.
        if (lValueElement != null)
            mValue = lValueElement.getText();

        mIsCaseSensitive = false;
        Element lCaseSensitiveElement = iElement.getChild("casesensitive");
        if (lCaseSensitiveElement != null) {
            String lValue = lCaseSensitiveElement.getTextNormalize();
            // Only exactly "TRUE" after whitespace normalization turns case sensitivity on; "true"
            // leaves it false.
            if (lValue.equals("TRUE"))
                mIsCaseSensitive = true;
        }
    }

    @Override
    public boolean valueComplies(Object iValue) {
        // A null value fails every operator, including RS_IS_EMPTY and the negative ones.
        if (iValue == null)
            return false;

        String lValue = "";
        try {
            lValue = (String) iValue;
        } catch (ClassCastException ex) {
            return false;
        }

        String lTestValue = mValue;

        // Regex operators are not upper-cased because that would change the pattern, e.g. "\w"
        // would become "\W"; they ignore case through compile flags instead.
        if (!mIsCaseSensitive) {
            switch (mOperator) {
                case RS_IS_EMPTY:
                case RS_MATCHES:
                case RS_DOES_NOT_MATCH:
                    break;
                default:
                    lTestValue = lTestValue.toUpperCase();
                    lValue = lValue.toUpperCase();
                    break;
            }
        }

        switch (mOperator) {
            case RS_IS_EMPTY:
                return (lValue.isEmpty());

            case RS_IS_EQUAL:
                return lValue.equals(lTestValue);
            case RS_IS_NOT_EQUAL:
                return !lValue.equals(lTestValue);
            case RS_CONTAINS:
                // An empty comparison value is found at index 0, so RS_CONTAINS passes for every
                // string and RS_DOES_NOT_CONTAIN fails for every string.
                return (lValue.indexOf(lTestValue) >= 0);
            case RS_DOES_NOT_CONTAIN:
                return (lValue.indexOf(lTestValue) < 0);
            case RS_MATCHES:
                // The pattern is compiled on each call and matches() needs the whole string, so
                // "ab" does not match "abc"; an invalid pattern throws PatternSyntaxException out
                // of this method.
                Pattern lRegEx = Pattern.compile(lTestValue, (mIsCaseSensitive) ? 0 : Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                return lRegEx.matcher(lValue).matches();
            case RS_DOES_NOT_MATCH:
                Pattern lNotRegEx = Pattern.compile(lTestValue, (mIsCaseSensitive) ? 0 : Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                return !lNotRegEx.matcher(lValue).matches();
            case RS_BEGINS_WITH:
                return lValue.startsWith(lTestValue);
            case RS_ENDS_WITH:
                return lValue.endsWith(lTestValue);
        }

        return false;
    }


}
