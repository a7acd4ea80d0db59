/*
 * Holds the string keys of the report maker's options; ReportMaker_TOptionsModel and
 * ReportMaker_TOptionsPanel store and read values under these keys.
 */
package com.ralletor.bg.pack.mark2k.panel;

// Place to handle special options
public interface ReportMaker_IOptionNames
{
    public static final String sTemplate = "Template";
    public static final String sTemplateDir = "TemplateDir";
    public static final String sTemplateName = "TemplateName_TE";
    public static final String sPage = "DifferentPages";
    public static final String sPDFTicket = "PDFTicket";
    public static final String sExportPDF = "ExportPDF";
    public static final String sUnit ="Unit";
}
