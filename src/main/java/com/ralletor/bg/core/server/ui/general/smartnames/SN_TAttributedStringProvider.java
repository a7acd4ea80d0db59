package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates an AttributedString out of given string where smartname ranges are
 * colored with a template color.
 */
public class SN_TAttributedStringProvider {
    /**
     * Dark green, used for valid smartnames when no other color is set.
     */
    private static final Color DEFAULT_TEMPLATE_FOREGROUND = new Color(0,128,0);

    private SN_TModel iModel;
    private Color iTemplateForeground = DEFAULT_TEMPLATE_FOREGROUND;
    /**
     * When null, unknown smartnames get no color.
     */
    private Color iBrokenTemplateForeground;
    
    /**
     * Creates a new AttributedStringProvider with no model set.  If no model
     * is set, bare (unparsed) strings are returned.
     */
    public SN_TAttributedStringProvider() {
        this(null);
    }
    
    /**
     * Creates a new AttributedStringProvider with given model.
     * 
     * @param model the model to use for the string, or <code>null</code> to
     *        avoid parsing the text
     */
    public SN_TAttributedStringProvider(SN_TModel model) {
        iModel = model;
    }
    
    /**
     * Sets the model to use for parsing the text strings.
     * 
     * @param model the model to use for parsing the text, or <code>null</code>
     *        to avoid parsing the text
     */
    public void setModel(SN_TModel model) {
        iModel = model;
    }
    
    /**
     * Sets the color to be used for the foreground of valid smartnames.  If
     * <code>null</code> is passed, the default color (dark green
     * (0,128,0)) is set.
     * 
     * @param c the color to set, can be <code>null</code>
     */
    public void setTemplateForeground(Color c) {
        if (c == null) {
            iTemplateForeground = DEFAULT_TEMPLATE_FOREGROUND;
        } else {
            iTemplateForeground = c;
        }
    }
    
    /**
     * Sets the color to be used for the foreground of invalid smartnames.  If
     * <code>null</code> is passed, no color is set for invalid smartnames.
     * 
     * @param c the color to set, can be <code>null</code>
     */
    public void setBrokenTemplateForeground(Color c) {
        iBrokenTemplateForeground = c;
    }
    
    /**
     * Returns an AttributedString that reflects the given text string.  The
     * string consists of all regular text and colored smartnames.  The regular
     * text has no default and all smartnames have the default templates
     * foreground set.
     * 
     * <p>Note: parsing with this method (consisting of reflection and
     * recursively call to the smartnames in question) can be very slow! It is
     * recommended to use this API asynchronously. To do so call this method
     * before setting the value object in your cell renderer.
     * This can be done with an invokeLater() call
     * 
     * @param text the text to parse, can be <code>null</code>
     * @return an AttributedString representing the text, <code>null</code>
     *         if the text is <code>null</code>
     */
    public AttributedString getAttributedString(Object text) {
        // Non-String input, including null, yields null.
        if (!(text instanceof String)) {
            return null;
        }

        String string = (String) text;
        if (iModel != null && SmartName.ContainsTemplates(string)) {
            // Marked strings are shown with the marker removed and are neither looked up nor
            // colored.
            if(T_TName.IsMarked(string))
            {
                String str= T_TName.OmitMarker(string);
                return new AttributedString(str);
            }
            // All parsing below relies on the "<<name .../>>" delimiter form.
            String str= T_TName.Convert2AlternateDelimiters( string );
            
            List templateRanges = new ArrayList();
            List brokenRanges = new ArrayList();
            
            StringBuilder sb = new StringBuilder();

            // get the start index of the first smartname
            int start= str.indexOf("<<", 0);
            int pos=-1;
            int oldpos=0;

            // iterate over all smartnames
            while(start>=0)
            {
                // get the end index of the smartname
                pos= str.indexOf("/>>",start);
                // Without a closing "/>>", the rest of the text is copied as plain text.
                if(pos==-1)
                    break;

                // Another "<<" before the closer means the scan moves to that inner opener. oldpos
                // does not move, so the skipped text is still copied as plain text later.
                int pos2= str.indexOf("<<", start+1);
                if(pos2==-1 || pos2>pos)
                {
                    if(oldpos<start)
                        sb.append(str.substring(oldpos, start));

                    // put the smartname together again
                    int pos3= str.indexOf(' ', start);
                    if(pos3<0)
                        pos3= pos;
                    else
                    if(pos3>pos)
                        pos3= pos;

                    String name= str.substring(start+"<<".length(), pos3);
                    SmartName sm= iModel.RetrieveSmartName(name);

                    try
                    {
                        if(sm==null)
                        {
                            // not found, so it is unknown
                            Integer[] rangeBegin = new Integer[]{-1, -1};
                            rangeBegin[0] = sb.length();
                            sb.append("<<");
                            sb.append(name);
                            sb.append("/>>");
                            rangeBegin[1] = sb.length();
                            brokenRanges.add(rangeBegin);
                            
                        } else
                        {
                            // A known smartname is replaced by its GUI string.
                            Integer[] range = new Integer[]{ -1, -1 };
                            range[0] = sb.length();
		                    // this will block the event thread as long as it takes to 
		                    // reflect the template
                            sb.append(sm.getGUIString());
                            range[1] = sb.length();
                            templateRanges.add(range);
                        }

                    } catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    // oldpos moves past "/>>" so the closer is not copied with the following text.
                    start= str.indexOf("<<", pos);
                    pos+="/>>".length();
                    oldpos=pos;

                    continue;
                } else
                    start= pos2;
            }
            // take account of non-smartname text after last smartname
            if(oldpos<str.length())
                sb.append(str.substring(oldpos, str.length()));

            // Ranges are offsets into the rebuilt text, not the input. For example, "a<<x/>>b"
            // with x shown as "X" becomes "aXb" with the range [1,2]. An unknown x stays
            // "a<<x/>>b" with the range [1,6].
            AttributedString result = new AttributedString(sb.toString());
            for (Iterator i = templateRanges.iterator(); i.hasNext();) {
                Integer[] range = (Integer[]) i.next();
                result.addAttribute(TextAttribute.FOREGROUND, iTemplateForeground,
                        range[0].intValue(), range[1].intValue());
            }
            if (iBrokenTemplateForeground != null) {
                for (Iterator i = brokenRanges.iterator(); i.hasNext();) {
                    Integer[] range = (Integer[]) i.next();
                    result.addAttribute(TextAttribute.FOREGROUND, iBrokenTemplateForeground,
                            range[0].intValue(), range[1].intValue());
                }
            }
            return result;
        } else {
	    // contains no templates/smart names. no need for parsing;-)
            return new AttributedString(string);
        }
    }
}
