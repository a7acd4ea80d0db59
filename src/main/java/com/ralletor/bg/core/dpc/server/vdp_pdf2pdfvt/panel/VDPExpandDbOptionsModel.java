package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * 
 * Checks that required options are set, before starting.
 * 
 *
 */
public class VDPExpandDbOptionsModel extends VDPOptionsModel
{
	
     /**
     * Before start of job evaluation, check if there is no limitation which
     * makes it impossible to launch the Job.
     * 
     * Ensures that all required fields are there.
     * @throws Exception 
     */
    @Override
    public boolean OKToLaunch() throws Exception
    {

        checkEmptyValue("Template",
                Loc.translate("VDPpdf2pdfvtOptionsModel.error.TemplateEmpty"));  //$NON-NLS-1$
        checkEmptyValue("Database/Encoding",
                Loc.translate("VDPpdf2pdfvtOptionsModel.error.EncodingEmpty"));  //$NON-NLS-1$
        checkEmptyValue("Database/EmptyLines",
                Loc.translate("VDPpdf2pdfvtOptionsModel.error.EmptyLinesEmpty"));  //$NON-NLS-1$
        checkEmptyValue("Database/UseHeaderFile",
                Loc.translate("VDPpdf2pdfvtOptionsModel.error.UseHeaderEmpty"));  //$NON-NLS-1$
        // check that if user wants header from file, that this file is specified
        if ( "TRUE".equalsIgnoreCase((String) getOption("Database/UseHeaderFile"))) {
        	// Required only when UseHeaderFile is "TRUE" in any letter case. Any other value, null
        	// included, skips this check, and a non-String option value fails the cast.
        	checkEmptyValue("Database/HeaderFileName",
                    Loc.translate("VDPpdf2pdfvtOptionsModel.error.HeaderFileEmpty"));  //$NON-NLS-1$
        }
        
        
        // The base class checks run only after every check above.
        return super.OKToLaunch();
    }
    
	
}
