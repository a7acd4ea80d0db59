package com.ralletor.bg.pack.mark2k.panel;

// A good place to handle special options
public interface DesignWizard_IOptionNames
{
    // Default Station options
    public static String sTemplate  = "Template";
    
    // Some private options
    public static String sXML = "XML";
    /**
     * Same key string as SmartMark_IOptionNames.sMarkSet.
     */
    public static String sMarkSet = "GMF";
}
