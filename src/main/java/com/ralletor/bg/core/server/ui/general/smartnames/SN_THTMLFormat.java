package com.ralletor.bg.core.server.ui.general.smartnames;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a text with smart names as HTML for Swing labels and renderers (combo boxes): each
 * smart name is replaced by its GUI string in the template colour, the rest is escaped, and the
 * result starts with "&lt;html&gt;". A text without smart names, or any text while there is no
 * model, is returned unchanged. Parsing is not supported.
 */
public class SN_THTMLFormat extends Format
{
    private static final long serialVersionUID = 1L;

    private transient SN_TAttributedStringProvider iProvider;

    public SN_THTMLFormat()
    {
        this(null);
    }

    public SN_THTMLFormat(SN_TModel aModel)
    {
        iProvider = new SN_TAttributedStringProvider(aModel);
    }

    public void setModel(SN_TModel aModel)
    {
        iProvider.setModel(aModel);
    }

    /**
     * @param aColor the colour of resolved smart names; null for the default
     */
    public void setTemplateForeground(Color aColor)
    {
        iProvider.setTemplateForeground(aColor);
    }

    /**
     * @param aColor the colour of unknown smart names; null for the normal text colour
     */
    public void setBrokenTemplateForeground(Color aColor)
    {
        iProvider.setBrokenTemplateForeground(aColor);
    }

    @Override
    public StringBuffer format(Object aObj, StringBuffer aTo, FieldPosition aPos)
    {
        if (!(aObj instanceof String))
        {
            if (aObj != null)
            {
                aTo.append(aObj.toString());
            }
            return aTo;
        }
        String text = (String) aObj;
        if (!SmartName.ContainsTemplates(text))
        {
            return aTo.append(text);
        }
        AttributedString attributed = iProvider.getAttributedString(text);
        if (attributed == null)
        {
            return aTo.append(text);
        }
        aTo.append("<html>");
        AttributedCharacterIterator it = attributed.getIterator();
        while (it.getIndex() < it.getEndIndex())
        {
            int runEnd = it.getRunLimit(TextAttribute.FOREGROUND);
            Object color = it.getAttribute(TextAttribute.FOREGROUND);
            if (color instanceof Color)
            {
                aTo.append("<font color=\"").append(toHex((Color) color)).append("\">");
            }
            for (char c = it.current(); c != CharacterIterator.DONE && it.getIndex() < runEnd; c = it.next())
            {
                escape(c, aTo);
            }
            if (color instanceof Color)
            {
                aTo.append("</font>");
            }
        }
        aTo.append("</html>");
        return aTo;
    }

    private static void escape(char aChar, StringBuffer aTo)
    {
        switch (aChar)
        {
            case '<':
                aTo.append("&lt;");
                break;
            case '>':
                aTo.append("&gt;");
                break;
            case '&':
                aTo.append("&amp;");
                break;
            case '"':
                aTo.append("&quot;");
                break;
            case ' ':
                // keeps runs of spaces as they are
                aTo.append("&nbsp;");
                break;
            default:
                aTo.append(aChar);
        }
    }

    private static String toHex(Color aColor)
    {
        return String.format("#%02x%02x%02x", aColor.getRed(), aColor.getGreen(), aColor.getBlue());
    }

    @Override
    public Object parseObject(String aSource, ParsePosition aPos)
    {
        throw new UnsupportedOperationException();
    }
}
