package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.dorviza.core.measure.Unit;

import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Measure format for values that may also be smart names: a value is kept in the internal unit
 * and shown in the external (preferred) unit, as BG_TMeasureFormatAdapter does, but a text with
 * smart names is shown and parsed as it is, since its value is only known when the smart names
 * are resolved. A value given as a text holding a number is formatted as that number.
 */
public class SN_TMeasureFormat extends BG_TMeasureFormatAdapter
{
    private static final long serialVersionUID = 1L;

    /**
     * @param aInternalUnit the unit of the values (as stored, e.g. in a ticket)
     * @param aExternalUnit the unit in which they are shown and typed
     */
    public SN_TMeasureFormat(Unit aInternalUnit, Unit aExternalUnit)
    {
        super(aInternalUnit, aExternalUnit);
    }

    @Override
    public StringBuffer format(Object aValue, StringBuffer aTarget, FieldPosition aPos)
    {
        if (aValue instanceof String)
        {
            String text = (String) aValue;
            if (!SmartName.ContainsTemplates(text))
            {
                try
                {
                    return super.format(Double.valueOf(text.trim()), aTarget, aPos);
                }
                catch (NumberFormatException e)
                {
                    // not a number: shown as it is
                }
            }
            return aTarget.append(text);
        }
        return super.format(aValue, aTarget, aPos);
    }

    /**
     * @return the value in the internal unit (Double, or Long when parsing integers only), or
     *         the source itself when it holds smart names; null when it cannot be parsed
     */
    @Override
    public Object parseObject(String aSource, ParsePosition aPos)
    {
        if (aSource != null && SmartName.ContainsTemplates(aSource.substring(aPos.getIndex())))
        {
            String text = aSource.substring(aPos.getIndex());
            aPos.setIndex(aSource.length());
            return text;
        }
        return super.parseObject(aSource, aPos);
    }
}
