package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;

import java.text.Format;
import java.text.ParsePosition;

/**
 * A smart name text field that edits a value through a Format, e.g. a distance kept in mm and
 * shown in the user's unit (SN_TUnitFormat), or a date. The value is set with setValue and read
 * with getValue; the field shows it formatted. commitEdit (called when the field loses the focus)
 * parses the text into the value:
 * <ul>
 * <li>a text with smart names becomes the value as it is, as its value is only known when the
 * smart names are resolved;
 * <li>an empty text becomes "" when empty values are allowed (the default), else the previous
 * value is shown again;
 * <li>any other text is parsed with the format; when it cannot be parsed the previous value is
 * shown again.
 * </ul>
 * A value that was given as a String (as in tickets) stays a String: the parsed value is stored
 * by its toString. A change of the value fires a property change "value".
 */
public class SN_TFormattedTextField extends SN_TTextField
{
    /**
     * The scroll pane that holds the field, for subclasses that are used as editors.
     */
    protected BG_TTextPaneScrollPane iScroll;

    private Format iFormat;
    private Object iValue;
    private boolean iAllowEmpty = true;
    private boolean iCommitting = false;

    public SN_TFormattedTextField(SN_TModel aModel, Format aFormat, int aColumns)
    {
        this(aModel, true, true, aFormat, aColumns, 0);
    }

    public SN_TFormattedTextField(SN_TModel aModel, boolean aSingleLine, Format aFormat)
    {
        this(aModel, aSingleLine, true, aFormat, 0, 0);
    }

    /**
     * @param aModel      the smart names
     * @param aSingleLine one line or more
     * @param aFormatFlag whether smart names are shown formatted (see SN_TTextField)
     * @param aFormat     the format of the value; null shows the value's toString
     * @param aColumns    the width in columns, 0 for the default
     * @param aRows       the height in rows, 0 for the default
     */
    public SN_TFormattedTextField(SN_TModel aModel, boolean aSingleLine, boolean aFormatFlag, Format aFormat, int aColumns, int aRows)
    {
        super(aModel, aSingleLine, aFormatFlag, aColumns, aRows);
        iFormat = aFormat;
        iScroll = getScrollPane();
    }

    public void setFormat(Format aFormat)
    {
        iFormat = aFormat;
        setText(valueToText(iValue));
    }

    public Format getFormat()
    {
        return iFormat;
    }

    public void setAllowEmpty(boolean aAllowEmpty)
    {
        iAllowEmpty = aAllowEmpty;
    }

    public boolean getAllowEmpty()
    {
        return iAllowEmpty;
    }

    /**
     * Shows aValue formatted and makes it the value of the field.
     */
    public void setValue(Object aValue)
    {
        Object lOld = iValue;
        iValue = aValue;
        setText(valueToText(aValue));
        if (lOld == null ? aValue != null : !lOld.equals(aValue))
        {
            firePropertyChange("value", lOld, aValue);
        }
    }

    /**
     * @return the value as last set or committed; the text being typed counts only after
     *         commitEdit
     */
    public Object getValue()
    {
        return iValue;
    }

    /**
     * Parses the text into the value (see the class comment), then tells the change listeners.
     */
    @Override
    public void commitEdit()
    {
        if (iCommitting)
        {
            return;
        }
        iCommitting = true;
        try
        {
            String lText = getModelString();
            if (lText == null)
            {
                lText = "";
            }
            if (!sameText(lText, valueToText(iValue)))
            {
                Object lNewValue = textToValue(lText);
                if (lNewValue == null)
                {
                    // not valid: back to the previous value
                    setText(valueToText(iValue));
                }
                else
                {
                    setValue(lNewValue);
                }
            }
            // the change listeners may commit again (a ticket field saves through commitEdit)
            super.commitEdit();
        }
        finally
        {
            iCommitting = false;
        }
    }

    private static boolean sameText(String aText, String aOther)
    {
        return T_TName.OmitMarker(aText).equals(T_TName.OmitMarker(aOther));
    }

    /**
     * @return the new value for the text, null when the text is not valid
     */
    private Object textToValue(String aText)
    {
        String lPlain = T_TName.OmitMarker(aText);
        if (lPlain.trim().isEmpty())
        {
            return iAllowEmpty ? "" : null;
        }
        if (SmartName.ContainsTemplates(aText))
        {
            return aText;
        }
        if (iFormat == null)
        {
            return lPlain;
        }
        String lSource = lPlain.trim();
        ParsePosition lPos = new ParsePosition(0);
        Object lParsed;
        try
        {
            lParsed = iFormat.parseObject(lSource, lPos);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        if (lParsed == null || lPos.getErrorIndex() >= 0 || lPos.getIndex() < lSource.length())
        {
            return null;
        }
        // a value given as text stays text
        if ((iValue == null || iValue instanceof String) && !(lParsed instanceof String))
        {
            return lParsed.toString();
        }
        return lParsed;
    }

    /**
     * @return the text that shows aValue
     */
    private String valueToText(Object aValue)
    {
        if (aValue == null)
        {
            return "";
        }
        if (aValue instanceof String && (((String) aValue).isEmpty() || SmartName.ContainsTemplates((String) aValue)))
        {
            return (String) aValue;
        }
        if (iFormat == null)
        {
            return aValue.toString();
        }
        String lText = null;
        try
        {
            lText = iFormat.format(aValue);
        }
        catch (IllegalArgumentException e)
        {
            // the format does not take this kind of value
        }
        if ((lText == null || lText.isEmpty()) && aValue instanceof String)
        {
            // formats of numbers do not take text: a number given as text is formatted as number
            try
            {
                lText = iFormat.format(Double.valueOf(((String) aValue).trim()));
            }
            catch (IllegalArgumentException e)
            {
                // not a number either
            }
        }
        if (lText == null || (lText.isEmpty() && !aValue.toString().isEmpty()))
        {
            lText = aValue.toString();
        }
        return lText;
    }
}
