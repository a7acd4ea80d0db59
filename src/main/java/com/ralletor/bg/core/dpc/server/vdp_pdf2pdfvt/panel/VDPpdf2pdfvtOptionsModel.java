/*
 * Validates options before launch. A "virtual" database needs only a record count. Any other type
 * needs the data file, encoding, empty-lines and use-header options, plus a header file name when
 * headers are used. The first empty field throws a TGFS_ELaunchException carrying its localized
 * message, and only when every check passes is the superclass's verdict returned.
 */
package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.Localization.Loc;

public class VDPpdf2pdfvtOptionsModel extends VDPOptionsModel
{
    @Override
    public boolean OKToLaunch() throws Exception
    {
        boolean result = false;
        // The comparison is case-sensitive, so a null or differently cased type takes the
        // file-based branch.
        if ("virtual".equals(getOption("Database/DatabaseType")))
        {
        	checkEmptyValue("Database/NumberOfRecords", Loc.translate("VDPpdf2pdfvtOptionsModel.error.NrOfRecordsEmpty"));
        }
        else
        {
	        // check all fields
	        checkEmptyValue("Database/DataFileName", Loc.translate("VDPpdf2pdfvtOptionsModel.error.DatabaseFileEmpty"));
	        checkEmptyValue("Database/Encoding", Loc.translate("VDPpdf2pdfvtOptionsModel.error.EncodingEmpty"));
	        checkEmptyValue("Database/EmptyLines", Loc.translate("VDPpdf2pdfvtOptionsModel.error.EmptyLinesEmpty"));
	        checkEmptyValue("Database/UseHeaderFile", Loc.translate("VDPpdf2pdfvtOptionsModel.error.UseHeaderEmpty"));
	        // The header file name is required only when the flag is "TRUE" in any case.
	        if ("TRUE".equalsIgnoreCase((String)getOption("Database/UseHeaderFile")))
	        	checkEmptyValue("Database/HeaderFileName", Loc.translate("VDPpdf2pdfvtOptionsModel.error.HeaderFileEmpty"));
        }
        // The local checks either throw or pass, so the result comes entirely from the superclass.
        result = super.OKToLaunch();
        return result;
    }
}
