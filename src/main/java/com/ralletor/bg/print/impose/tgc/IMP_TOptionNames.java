/*
 * Holds the option names used for imposition settings: the template, finished page width and
 * height, the add-blanks and incremental flags, and the template format of the template combo box.
 */
package com.ralletor.bg.print.impose.tgc;

/**
 * Interface containing all the option names and their values
 * 
 *
 */

public interface IMP_TOptionNames {
    ///////////////////////// CONSTANTS //////////////////////////////
    public static final String sIMPTemplate = "Template";
    

    public static final String sFinishedPageWidth ="FinishedPageWidth";
    public static final String sFinishedPageHeight ="FinishedPageHeight";
    public static final String sAddBlanks = "AddBlanks";
    public static final String sIncremental = "Incremental";

    //TEMPLATECOMBOBOX
    public static final String sTemplateFormat = "TemplateFormat";
    
}
