package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Links the job-parameter state of the current step's ticket to that step's options model. Reads
 * and changes take effect only when job parameters are supported and a job folder is selected.
 */
class TGFS_TTicketJPModel
{                                                  
    //
    // data members 
    //
    private TGFS_TMain iMain;

    /**
     * Indicates whether job parameters are enabled in this application.
     */    
    private boolean iIsJPSupported = false;
    
    //
    // methods
    //

    TGFS_TTicketJPModel(TGFS_TMain iMain)
    {
        this.iMain = iMain;
    }

    /**
     * Indicates whether you can use job parameters in this application.
     */
    boolean IsJPSupported()
    {
        return iIsJPSupported;
    }
    
    /**
     * Sets whether you can use job parameters in this application.
     */    
    void SetJPSupported(boolean isuse)
    {
        iIsJPSupported = isuse;
    }

    /**
     * Indicates whether source ticket uses job parameters or not.
     * <p>
     * Test: if (IsJPSupported && <job selected>)
     */
    boolean IsUseJP()
    {
        boolean retVal = false;
        if (IsJPSupported()==true) {
            // A null JID means no job folder is selected, so the result stays false.
            String jid = iMain.GetCurrJobFolder().GetJID();
            if (jid != null) {
                AT_TTicket ticket = GetTicketForCurrentStep();
                retVal = ticket!=null?ticket.IsUseJP():false;
            }
        }
        return retVal;
    }    
    
    /**
     * Indicates source ticket will use job parameters or not.
     * <p>
     * Set: if (IsJPSupported && <job selected>)
     */    
    void SetUseJP(boolean select)
    {
        if (IsJPSupported()==true) {
            String jid = iMain.GetCurrJobFolder().GetJID();
            if (jid != null) {
                // get a reference to the ticket and options model
                AT_TTicket ticket = null;
                ArrayList params = null;
                TGF_TAbstractOptionsModel model =
                    iMain.GetModelForCurrentStep();     
                if (model != null) {
                    TGFS_TMainForFlowStep main = (TGFS_TMainForFlowStep)
                        model.getMain();
                    if (main != null) {
                        ticket = main.GetTicket();
                    }
                }

                if (ticket!=null) {

                    // get a reference to currently active parameters
                    J_TJobParamWrapper paramsold[];
                    // The old parameter count is taken before the ticket changes so that it can be
                    // compared with the new list afterwards. The model is non-null here because a
                    // ticket is only found through a non-null model.
                    paramsold = model.GetAppliedJobParameters();
                    int psize = paramsold!=null?paramsold.length:0;

                    // get new parameters list for ticket
                    ticket.SetUseJP(select);
                    // When the ticket is deselected, params stays null. That clears the applied
                    // parameters and makes newsize 0.
                    if (select==true) {
                        Hashtable params2 =
                            JP_TSys.ApplyJobParameters(
                                ticket,iMain.GetJobParameters(),false);
                        if (params2 != null) {
                            // The result is keyed by task name, and only the entry for this
                            // ticket's task is applied.
                            params = (ArrayList)params2.get(ticket.TaskName());
                        }
                    }
                    int newsize = params!=null?params.size():0;   // new length

                    // apply new parameters list to ticket
                    model.SetAppliedJobParams(params);
                    // A reload happens only when the count changes. For example, 3 old and 0 new
                    // parameters reload, but a list of the same size with different contents does
                    // not.
                    if (psize!=newsize) {
                        model.$newOptions(); // force reload
                    }
                }
            }
        }
    }
    
    /**
     * Returns all job parameters available for current ticket
     * selection.
     */    
    ArrayList GetCurrJobParameters()
    {
        // Null when the current step has no ticket or the ticket's task has no job parameter
        // names.
        ArrayList retVal = null;
        AT_TTicket ticket = GetTicketForCurrentStep();
        if (ticket!=null) {
            ArrayList action =
                JP_TSys.GetJobParamNamesForAction(ticket.TaskName());
            if (action!=null) {
                retVal = JP_TSys.GetJobParametersToApply(
                    action,iMain.GetJobParameters());
            }
        }
        return retVal;
    }
    
    //
    // methods private
    //
    private AT_TTicket GetTicketForCurrentStep()
    {
        // get a reference to the ticket
        AT_TTicket ticket = null;
        TGF_TAbstractOptionsModel model =
            iMain.GetModelForCurrentStep();     
        if (model != null) {
            TGFS_TMainForFlowStep main = (TGFS_TMainForFlowStep)
                model.getMain();
            if (main != null) {
                ticket = main.GetTicket();
            }
        }
        return ticket;
    }
}
