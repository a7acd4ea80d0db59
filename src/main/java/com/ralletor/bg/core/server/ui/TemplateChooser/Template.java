/*
 * Holds one insertable template: its name, category, type code, format, description and localized
 * label. It renders the template in two forms: a model form such as "<name format=f/>" for the
 * stored text, and a bracketed display form of the label for the UI. The type code is mapped once
 * to a localized type label. TemplateCompare orders templates by label, ignoring case.
 */
package com.ralletor.bg.core.server.ui.TemplateChooser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.utl.Compare;

public class Template
{

    /**
     * Delimiters of the model form that getModelString writes.
     */
    public static final String sTemplateBegin = "<";
    public static final String sTemplateEnd   = "/>";
    /**
     * Delimiters of the display form that getGUIString writes.
     */
    public static final char sTemplateBeginGUI = '[';
    public static final char  sTemplateEndGUI = ']';

    // Registered before the type labels below are translated, so their keys resolve.
    static
    {
        Loc.addDatabase("templates");
    }

    /**
     * Translated once, at class initialization, in the locale active at that time.
     */
    public static final String sURL = Loc.translate("templates.type.url");
    public static final String sName = Loc.translate("templates.type.name");
    public static final String sTime = Loc.translate("templates.type.time");
    public static final String sAutoNumber = Loc.translate("templates.type.autonumber");
    public static final String sNumber = Loc.translate("templates.type.number");

    private String iName;
    private Byte iType;
    private String iStrType;
    private String iFormat;
    private String iLocalisation;
    private String iCategory;
    private String iDescription;

    /**
     * Only the name is set; every other field stays null.
     */
    public Template(String aName)
    {
        iName = aName;
    }

    public Template(String aName, String aCategory, Byte aType, String aLocaliztion,
                     String aFormat, String aDescription)
    {
        iName = aName;
        iCategory = aCategory;
        // A missing, empty or literal "null" localization falls back to the raw name,
        // untranslated; any other value is treated as a key and translated.
        if (aLocaliztion == null || aLocaliztion.equals("null") || aLocaliztion.equals(""))
            iLocalisation = iName; // still no loc given, take this instead
        else
            setLoc(aLocaliztion);
        if (aFormat == null)
            iFormat = "";
        else
            iFormat = aFormat;

        iType = aType;
        // The type label is fixed here because the type has no setter.
        iStrType = ConvertToString(aType);

        if (aDescription == null)
            iDescription = "";
        else
            iDescription = aDescription;
    }

    public String getStrType()
    {
        return iStrType;
    }

    public Byte getType()
    {
        return iType;
    }

    public String getCategory()
    {
        return iCategory;
    }

    public String getDescription()
    {
        return iDescription;
    }

    public String getFormat()
    {
        return iFormat;
    }

    public void setLoc(String aLoc)
    {
        iLocalisation = Loc.translate(aLoc);
    }

    public String getLoc()
    {
        return iLocalisation;
    }

    public String toString()
    {
        return iName;
    }

    private String ConvertToString(Byte aType)
    {
        // Each check uses ==, so aType must be the very object held by the T_TName constant;
        // anything else, null included, maps to an empty label.
        if (aType == T_TName.sURL)
            return sURL;
        if (aType == T_TName.sTime)
            return sTime;
        if (aType == T_TName.sName)
            return sName;
        if (aType == T_TName.sAutoNumber)
            return sAutoNumber;
        if (aType == T_TName.sNumber)
            return sNumber;
        return "";
    }

    /**
     * For a label "Date" this returns "[Date]".
     */
    public String getGUIString()
    {
        StringBuffer lBuf = new StringBuffer();
        lBuf.append(sTemplateBeginGUI);
        lBuf.append(iLocalisation);
        lBuf.append(sTemplateEndGUI);
        return lBuf.toString();
    }

    public void setFormat(String aFormat)
    {
        iFormat = aFormat;
    }

    /**
     * Two templates match when their type bytes and names agree; format, category and label are
     * ignored.
     */
    public boolean equals(Template aTemplate)
    {
        boolean lValue = false;
        if (aTemplate.getType().byteValue() == getType().byteValue() && aTemplate.toString().equals(toString()))
            lValue = true;
        return lValue;
    }

    /**
     * For name "Date" and format "dd.MM" this gives "<Date format=dd.MM/>"; with an empty or null
     * format it gives "<Date/>".
     */
    public String getModelString()
    {
        StringBuffer lBuf = new StringBuffer();
        lBuf.append(sTemplateBegin);
        lBuf.append(iName);
        if (iFormat != null && !iFormat.equals(""))
        {
            lBuf.append(" format=");
            lBuf.append(iFormat);
        }
        lBuf.append(sTemplateEnd);
        return lBuf.toString();
    }

    /**
     * just a little class to sort templates
     */
    public static class TemplateCompare implements Compare
    {
        public boolean lessThan(Object compareObject1, Object compareObject2)
        {
            // Compares the labels after uppercasing both, so "apple" versus "Banana" compares
            // "APPLE" with "BANANA" and returns true.
            if (((Template)compareObject1).getLoc().toUpperCase().
                compareTo(((Template)compareObject2).getLoc().toUpperCase()) < 0)
             return true;
            else
                return false;
        }

        public boolean lessThanOrEqual(Object compareObject1, Object compareObject2)
        {
            // Labels that differ only in case, such as "date" and "Date", count as equal here.
            if (((Template)compareObject1).getLoc().toUpperCase().
                compareTo(((Template)compareObject2).getLoc().toUpperCase()) <= 0)
             return true;
            else
                return false;
        }
    }
}
