/*
 * Keeps the report maker options in the Hashtable returned by getOptions and fills in missing
 * defaults. update() must run first, since getOption, setOption and removeOption use iOptions
 * directly. Every setOption fires a property change, which the panel's listener uses to enable the
 * PDF ticket row. The class also supplies a lazily created GRX plug-in and stores the page
 * selection for the pages group.
 */
package com.ralletor.bg.pack.mark2k.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_IPagesModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TGrxPlugIn;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;

class ReportMaker_TOptionsModel extends TGF_TDefaultOptionsModel implements TGC_IPagesModel
{
    /**
     * Set by update() to the table from getOptions; the accessors below read and write this table.
     */
    private Hashtable iOptions;
    /**
     * Created on the first getGRXPlugIn() call and reused afterwards.
     */
    private TGC_TGrxPlugIn  iGRXPlugIn;

    public ReportMaker_TOptionsModel()
    {
        super();
    }

    public void print()
    {
        Hashtable options = getOptions();
        System.out.println(options);
    }

    public void update()
    {
        try
        {
            iOptions = getOptions();
            if (iOptions == null)
            {
                System.out.println("PSFix : ReportMaker_TOptionsModel : An error occurred while loading ticket");
                return;
            }
            // Let's initialize the options
            // Derive the template directory and name from the template when no directory is set
            BG_TURL lTemplateURL = (BG_TURL)getOption(ReportMaker_IOptionNames.sTemplateDir);
            // With no TemplateDir stored, the directory and name are split out of Template. For
            // example, a template URL with parent folder P and file name F gives TemplateDir = P
            // and TemplateName_TE = F.
            if (lTemplateURL == null)
            {
                // Try to split Template
                Object template = getOption(ReportMaker_IOptionNames.sTemplate);
                if (template != null )
                {
                    // Exact class match, so a subclass of BG_TURL or a plain string in Template is
                    // left unsplit.
                    if (template.getClass() == BG_TURL.class)
                    {
                        BG_TURL parent = ((BG_TURL)template).Parent(); // Get the Parent URL
                        String filename = ((BG_TURL)template).FileName(); // Get the filename
                        setOption(ReportMaker_IOptionNames.sTemplateDir, parent);
                        setOption(ReportMaker_IOptionNames.sTemplateName, filename);
                    }
                }
            }
        
            // Template is set to an empty string only when it is absent, so an existing value is
            // kept.
            Object lTemplateName = getOption(ReportMaker_IOptionNames.sTemplate);
            if (lTemplateName == null)
            {
                setOption(ReportMaker_IOptionNames.sTemplate, "");
            }

    
            // A stored value that is not a String throws ClassCastException here; the catch below
            // then skips the remaining defaults.
            String lUnit = (String)getOption(ReportMaker_IOptionNames.sUnit);
            if (lUnit == null)
            {
                setOption(ReportMaker_IOptionNames.sUnit, "mm");
            }
            
            if ( getOption(ReportMaker_IOptionNames.sExportPDF) == null)
            {
                // Autoboxed to Boolean.FALSE; export is off unless the ticket already says
                // otherwise.
                setOption(ReportMaker_IOptionNames.sExportPDF, false);
            }
            
            if ( getOption(ReportMaker_IOptionNames.sPDFTicket) == null)
            {
                setOption(ReportMaker_IOptionNames.sPDFTicket, "/batchbrix.pdfout/Default");
            }
            
        }
        catch (Exception e)
        {
            // Any failure ends update() after printing the trace; options set before it stay in
            // place.
            e.printStackTrace();
        }
    }
    
    public void launch()
    {
    }

    public Object setOption(String pOption, Object pValue)
    {
        // Unlike the other option models, every key fires a property change on each set, including
        // while update() is filling in defaults.
        Object old = iOptions.put(pOption, pValue);
        firePropertyChange(pOption, old, pValue);
        return old;
    }

    public Object getOption(String pOption)
    {
        // Returns null for an absent key, which update() uses to decide which defaults to fill in.
        return iOptions.get(pOption);
    }
    
    public Object removeOption(String pOption)
    {
        return iOptions.remove(pOption);
    }

    public TGC_TGrxPlugIn getGRXPlugIn()
    {
        if (iGRXPlugIn == null)
        {
            // The second null check inside the lock keeps two racing callers from creating two
            // plug-ins.
            synchronized(this)
            {
                if (iGRXPlugIn == null)
                    iGRXPlugIn = new TGC_TGrxPlugIn();
            }
        }
        return iGRXPlugIn;
    }

    /**********************************************************************************************************************
     * TGC_IPagesModel implementation
     **********************************************************************************************************************/
    public Object getPageSelection()
    {
        // Stored under "PageSelection", a key that is not among the ReportMaker_IOptionNames
        // constants.
        return getOption("PageSelection");
    }

    public Object setPageSelection(Object pPageRange)
    {
        return setOption("PageSelection", pPageRange);
    }

}
