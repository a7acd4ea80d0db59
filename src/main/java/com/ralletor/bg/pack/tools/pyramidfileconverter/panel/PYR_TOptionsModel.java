package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Collection;

/**
 *
 * Model (MVC) class : holds the options edited by the options panel
 * (PYR_TOptionsPanel) of the pyramid file converter.
 *
 */
public class PYR_TOptionsModel extends TGF_TAbstractOptionsModel {
    /**
     * Key names under which the options are stored; PYR_TOptionsPanel binds its combo boxes and
     * ticket boxes to these same keys.
     */
    final static String sPDFGRAPHICENGINE = "PDFGRAPHICENGINE";//tgcomponent
                                                               //parameter name
    final static String sPDFSCGRAPHICENGINE = "PDFSCGRAPHICENGINE"; //tgcomponent
                                                                    //parameter
                                                                    //name
    final static String sAPGRAPHICENGINE = "APGRAPHICENGINE"; //tgcomponent
                                                              //parameter name
    final static String sNORMALIZETICKETNAME = "NormalizeTicketName";
    final static String sARTPROIMPORTTICKETNAME = "ArtProImportTicketName";

    // overiden methods from superclasses
    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel#TicketsToLaunch(com.ralletor.bg.core.server.bgtypes.BG_TFileInfo[], com.ralletor.bg.core.server.ticket.AT_TTicket, com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel)
     */
    @Override
    
    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aInputs, AT_TTicket aRef, TGFS_ITaskLaunchOptionsModel aModel) {
        //
        // Force the ticket to have all inputs of the TfileInfo array
        //
        if ((aInputs == null) || (aInputs.length < 1)) return null;
        //create a local object copy to avoid to modify the input argument aRef
        AT_TTicket[] lTickets = new AT_TTicket[1];
        // Null or empty aInputs yields null, not an empty array. Otherwise one ticket carries
        // every input, and aRef itself is left unchanged.
        final AT_TTicket lTicket = (AT_TTicket)UTL_TObjectCopier.Copy(aRef);
        lTickets[0] = lTicket;
        Collection lInputs = lTicket.Inputs();
        // The copied inputs are cleared first so none of aRef's own inputs remain; the URLs follow
        // the order of aInputs.
        lInputs.clear();
        for(BG_TFileInfo file : aInputs)
            lInputs.add(file.GetURL());
        return lTickets;
    }

    /**
     * Only missing keys are filled in; values already set are kept.
     */
    @Override
    public void update() {
        //check that all keys exist in the options table. If not, assign a default value
        if (((String)getOptions().get(sPDFGRAPHICENGINE)) == null)
                getOptions().put(sPDFGRAPHICENGINE, "PACKEDGE");

        // Default ticket paths name the task first; the panel's ticket combos filter on that same
        // task name.
        if (((String)getOptions().get(sNORMALIZETICKETNAME)) == null)
                getOptions().put(sNORMALIZETICKETNAME, "/batchbrix.psin/WebCenter");
        // Must run after the PDF default above: an unset PDFSC engine copies the PDF engine value,
        // e.g. "PACKEDGE" on a fresh table.
        if (((String)getOptions().get(sPDFSCGRAPHICENGINE)) == null)
                getOptions().put(sPDFSCGRAPHICENGINE, getOptions().get(sPDFGRAPHICENGINE));
        if (((String)getOptions().get(sAPGRAPHICENGINE)) == null)
                getOptions().put(sAPGRAPHICENGINE, "PACKEDGE");
        if (((String)getOptions().get(sARTPROIMPORTTICKETNAME)) == null)
                getOptions().put(sARTPROIMPORTTICKETNAME, "/ARTPROTOPDFTASK/WebCenter");

    }
    /**
     * Fires a property change with the previous value, which makes the panel re-check its
     * parameter lockers.
     */
    public Object setOption(String aKey, Object aObject) {
        Object lReturn = getOptions().put(aKey, aObject);
        firePropertyChange(aKey, lReturn, aObject);
        return lReturn;
    }

    public Object getOption(String aKey)
    {
        return getOptions().get(aKey);
    }

}
