/*
 * Adapts a ticket and optional input and output models to TGF_IMain, so that each options model in
 * a flow can query its step's inputs, output location, options and ticket data. LinkModels gives
 * one instance to each model while following the ticket chain from the root ticket. It then points
 * each instance at the previous model's instance, so getChainInputs climbs back to the first
 * step's inputs. Only the first model receives the input model, and later steps get a null one.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

class TGFS_TMainForFlowStep implements TGF_IMain
{
    /**
     * Shared empty array that getInputs returns when there is no input model, so callers get an
     * empty array instead of null.
     */
    private static BG_TFileInfo[] sDummyInputs = new BG_TFileInfo[0];
    private AT_TTicket iTicket;
    private TGFS_TDataInputModel iDataInputModel;
    private TGFS_TDataOutput iDataOutputModel;
    private TGFS_TMainForFlowStep iParent;
    //
    private TGFS_TMainForFlowStep (AT_TTicket aTicket, TGFS_TDataInputModel aDataInput, TGFS_TDataOutput aDataOutput)
    {
        iTicket = aTicket;
        iDataInputModel=aDataInput;
        iDataOutputModel=aDataOutput;
    }
    AT_TTicket GetTicket() {return iTicket;}
    TGFS_TDataOutput GetDataOutputModel() {return iDataOutputModel;}
    void SetTicket(AT_TTicket aTicket) {iTicket=aTicket;}
    private void setParent(TGFS_TMainForFlowStep aParentMain) { iParent=aParentMain;}
    public BG_TURL getOutputDir()
    {
        BG_TURL dir = null;
        if(iDataOutputModel!=null)
            dir = iDataOutputModel.getDataOutputDir();
        // Falls back to the directory of the first non-null input, for example inputs {null,
        // a/b/c.txt} give a/b.
        if(dir==null && iDataInputModel != null)
        {
            // Get the input dir and make it parent
            BG_TFileInfo inputs[] = (BG_TFileInfo[])iDataInputModel.getData();
            if(inputs!=null)
            {
                // Take the first non-null input file
                BG_TFileInfo file = null;
                try
                {
                    // The loop has an empty body and assigns in its update step, stopping at the
                    // first non-null entry or at the end of the array.
                    for(int i=0; file==null && i < inputs.length; file=inputs[i++]);
                    if(file!=null)
                        dir = file.GetURL().Parent();
                }
                catch(Throwable t)
                {
                    // If taking the parent fails, the file's own URL is used as the directory.
                    if(file!=null)
                        dir = file.GetURL();
                }
            }
        }
        return dir;
    }
    public String getOutputName()
    {
        if(iDataOutputModel!=null)
            return iDataOutputModel.getDataOutputName();
        return "";
    }
    public BG_TFileInfo[] getInputs()
    {
        BG_TFileInfo[] data = null;
        if(iDataInputModel!=null)
        {
            data = (BG_TFileInfo[])iDataInputModel.getData();
        }
        else 
            data = sDummyInputs;
        return data;
    }
    /**
     * Recurses through the parent links up to the first step, whose own inputs are returned.
     */
    public BG_TFileInfo[] getChainInputs()
    {
        BG_TFileInfo[] chainIn = null;
        if(iParent!=null)
            chainIn = iParent.getChainInputs();
        else chainIn = getInputs();
        return chainIn;
    }
    public Hashtable getOptions()
    {
        // The ticket must be set, since it is dereferenced without a check here and in the next
        // two methods.
        return iTicket.Parameters();
    }
    public Hashtable getTicketInfo()
    {
        return iTicket.TicketInfo();
    }
    public Vector getSequenceTickets()
    {
        if(iTicket.IsSequence())
            return iTicket.SequenceTickets();
        return null;
    }
    void SaveOutputInTicket()
    {
        if(iDataOutputModel!=null)
            iDataOutputModel.SaveOutputInTicket(iTicket);
    }
    void Recall()
    {
        if(iDataOutputModel!=null)
            iDataOutputModel.Recall(iTicket);
    }
    static void LinkModel(final AT_TTicket aTicket, final TGF_TAbstractOptionsModel aModel, final TGFS_TDataInputModel aInput)
    {
        if(aModel == null) return;
        aModel.setMain(new TGFS_TMainForFlowStep(aTicket, aInput, new TGFS_TDataOutput()));
    }
    static void LinkModels(final AT_TTicket aRootTicket, final TGF_TAbstractOptionsModel aModels[], final TGFS_TDataInputModel aInput)
    {
        if(aModels!=null)
        {
            // The array must hold at least one model, because index 0 is read without a length
            // check.
            LinkModel(aRootTicket, aModels[0], aInput);
        }
        AT_TTicket currTicket = aRootTicket;
        int mi = 0;
        while(currTicket!=null)
        {
            Hashtable chain = currTicket.TicketChain();
            mi++;
            // mi counts the models reached so far, and the walk stops when the chain is empty or
            // no model is left for the next ticket.
            if(chain==null || chain.size()<=0 || aModels==null || mi>=aModels.length)
                currTicket = null;
            else
            {
                // Only one element of the chain table is followed, and the order of a Hashtable's
                // elements is not defined.
                currTicket = (AT_TTicket)chain.elements().nextElement();
                if(mi==aModels.length-1)
                {
                }
                aModels[mi].setMain(new TGFS_TMainForFlowStep(currTicket, null, new TGFS_TDataOutput()));
            }
        }//End Of While For All Chain Elements
        //Link them to their parents
        if(aModels!=null)
        {
            // Each model's main is linked to its predecessor's main, and the cast expects that
            // predecessor's main to be this class or null.
            for(int i=aModels.length-1; i > 0; i--)
            {
                TGF_IMain main = aModels[i].getMain();
                if(main!=null && main instanceof TGFS_TMainForFlowStep)
                {
                    ((TGFS_TMainForFlowStep)main).setParent((TGFS_TMainForFlowStep)aModels[i-1].getMain());
                }
            }
        }
    }
}//End Of Class
