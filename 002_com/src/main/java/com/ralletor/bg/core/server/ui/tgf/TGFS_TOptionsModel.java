/*
 * Holds the ticket and task currently selected in the editor and keeps a flow options model and a
 * public parameters model in step with them. A selection change (TicketSelectionChanged2) resets
 * the flow model, stores the task and ticket, and notifies ticket-change listeners. Installing
 * options models (SetCurrentOptionsModels) binds public parameters into each model, pushes the job
 * folder and fires the immediate-launching property. It then applies job parameters to the ticket
 * through NewOptions. DeviceChanged writes a new device name into the current ticket or into one
 * step of a chain, reloading the named ticket from the server when the step's model asks for it.
 * After BGFree the main, the flow model, the listener list and the property support are all null.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to keep the ticket described 
 * by the current Options and its optional chain
 */
class TGFS_TOptionsModel implements BG_IFreeable
{
    //----------------------------------------------------------------------------------------------------------------|
    // constants
    //----------------------------------------------------------------------------------------------------------------|
    static final String sNeedImmediateLaunchingProperty = "A";
    
    //----------------------------------------------------------------------------------------------------------------|
    // variables
    //----------------------------------------------------------------------------------------------------------------|
    private TGFS_TMain iMain;

    /**
     * The current ticket alone or with its chain if there is any
     */
    private AT_TTicket iCurrentTicket = null;

    /**
     * The task which supports the current ticket
     * (corresponds to the current selected edit option)
     */
    private TGF_TApplication iCurrentTask = null;
    
    /**
     * Flow control model
     */
    private TGFS_TFlowOptionsModel iCurrentFlowModel;

    /**
     * Public parameter model.
     */
    private TGFS_TTicketPublicParametersModel iPublicParametersModel;
    
    /**
     * Ticket-change listeners, called in insertion order by fireTicketChange; a listener added
     * twice is called twice, and removeElement drops only its first occurrence.
     */
    private Vector iTicketChangeListeners = new Vector(10);

    /**
     * Carries only the immediate-launching property to PropertyChangeListeners.
     */
    private PropertyChangeSupport iPropertyChangeSupport;

    //----------------------------------------------------------------------------------------------------------------|
    // implementation
    //----------------------------------------------------------------------------------------------------------------|
    TGFS_TOptionsModel(TGFS_TMain main)
    {
        iMain = main;
        // The flow and public parameters models are created once here and kept for the object's
        // whole lifetime.
        iCurrentFlowModel = new TGFS_TFlowOptionsModel();
        iPublicParametersModel = new TGFS_TTicketPublicParametersModel();
        iPropertyChangeSupport = new PropertyChangeSupport(this);
        iPropertyChangeSupport.firePropertyChange(sNeedImmediateLaunchingProperty, Boolean.FALSE, Boolean.TRUE);
        iPropertyChangeSupport.firePropertyChange(sNeedImmediateLaunchingProperty, Boolean.TRUE, Boolean.FALSE);
    }
    
    /**
     * Return the current ticket.
     */
    AT_TTicket getCurrentTicket()
    {
        return iCurrentTicket;
    }

    /**
     * Set the current ticket.
     */
    private final void setCurrentTicket(AT_TTicket ticket)
    {
        iCurrentTicket = ticket;
        // The public parameters model always receives the same ticket as iCurrentTicket, which is
        // assigned only here and in BGFree.
        iPublicParametersModel.setTicket(ticket);
    }

    /**
     * Return the current task.
     */
    TGF_TApplication getCurrentTask()
    {
        return iCurrentTask;
    }

    /**
     * Return the name of the current task.
     */
    String getCurrentTaskName()
    {
        // Stays null when no task is selected.
        String taskName = null;
        if(iCurrentTask != null)
        {
            taskName = iCurrentTask.getTaskName();
        }
        return taskName;
    }
    
    /**
     * Returns the FlowOptions model
     */
    TGFS_TFlowOptionsModel getCurrentFlowOptionsModel()
    {
        return iCurrentFlowModel;
    }
    
    /**
     * Returns the public parameters model this model manages.
     */
    TGFS_TTicketPublicParametersModel getPublicParametersModel()
    {
        return iPublicParametersModel;
    }

    /**
     * Set the current options model, or none if null.
     */
    void SetCurrentOptionsModel(TGF_TAbstractOptionsModel om)
    {
        // A single model becomes a one-element array, which SetCurrentOptionsModels treats as a
        // plain task without a chain.
        if(om == null)
        {
            SetCurrentOptionsModels(null);
        }
        else
        {
            TGF_TAbstractOptionsModel[] oms = new TGF_TAbstractOptionsModel[1];
            oms[0] = om;
            SetCurrentOptionsModels(oms);
        }
    }

    /**
     * Set the current options models, or none if null.
     */
    void SetCurrentOptionsModels(TGF_TAbstractOptionsModel[] oms)
    {
        // The flag is read before and after the swap so the property event carries both values;
        // PropertyChangeSupport sends nothing when they are equal.
        boolean immediateLaunching = iCurrentFlowModel.NeedImmediateLaunching();
        iCurrentFlowModel.SetAbstractOptionsModel(oms);
        boolean newImmediateLaunching = iCurrentFlowModel.NeedImmediateLaunching();
        
        // With null, the public parameters are left installed as they are; the job folder, the
        // property event and NewOptions still run.
        if(oms != null)
        {
            // deinstall public parameters from existing models
            if(iPublicParametersModel.isInstalled())
            {
                // Unbinds the previous models first so that only the new ones stay attached to the
                // shared public parameters model.
                iPublicParametersModel.uninstall();
            }

            // set the chained feature
            boolean isChainEnabled = oms.length > 1;
            
            // set the public parameters model
            for(int i = 0; i < oms.length; i++)
            {
                TGF_TAbstractOptionsModel mom = oms[i];
                
                // Boolean.getBoolean reads a system property; when ForcePubParamSupport is set to
                // true, every model gets public parameters whatever its own setting.
                if(Boolean.getBoolean("ForcePubParamSupport") || mom.getAllowPublicParameters())
                {
                    // Chain steps get an adapter with an indexed prefix, e.g. the model at index 2
                    // uses "TicketChain[1]" with the group name and icon for index 2.
                    if(i > 0)
                    {
                        // second task is in the chain
                        TGFS_TPublicParametersModelAdapter ppt = new TGFS_TPublicParametersModelAdapter(
                                iPublicParametersModel, "TicketChain[" + (i - 1) + "]",
                                iPublicParametersModel.getChainGroupName(i),
                                iPublicParametersModel.getDefaultGroupIcon(i));
                        mom.installPublicParametersModel(ppt);
                    }
                    else if(isChainEnabled)
                    {
                        // first task is the base task of the chain
                        TGFS_TPublicParametersModelAdapter ppt = new TGFS_TPublicParametersModelAdapter(
                                iPublicParametersModel, "", iPublicParametersModel.getChainGroupName(i),
                                iPublicParametersModel.getDefaultGroupIcon(i));
                        // The base task of a chain gets an empty prefix but still goes through an
                        // adapter, so it gets its own group name and icon.
                        mom.installPublicParametersModel(ppt);
                    }
                    else
                    {
                        // only one task and no chain
                        mom.installPublicParametersModel(iPublicParametersModel);
                    }
                }
                else
                {
                    // Models that refuse public parameters are given null, which replaces whatever
                    // they held before.
                    mom.installPublicParametersModel(null);
                }
            }
            
        }            
        
        // Re-pushes the current job folder because the flow model now holds different options
        // models.
        SetJobFolder(iMain.GetCurrJobFolder());

        Boolean oldSINL = immediateLaunching ? Boolean.TRUE : Boolean.FALSE;
        Boolean newSINL = newImmediateLaunching ? Boolean.TRUE : Boolean.FALSE;
        // Listeners learn whether the new set of models needs immediate launching.
        iPropertyChangeSupport.firePropertyChange(sNeedImmediateLaunchingProperty, oldSINL, newSINL);
        
        // Runs last so that job parameters are applied after the new models are in place.
        NewOptions();
    }

    /**
     * Set the job folder in the option models
     */
    void SetJobFolder(BG_TJFRef jfr)
    {
        // The null check covers calls made after BGFree.
        if(iCurrentFlowModel != null)
        {
            iCurrentFlowModel.SetJobFolder(jfr);
        }
    }

    /**
     * change the current ticket name
     */
    void NamedTicketSavedAs(String newName)
    {
        // Does nothing when no ticket is selected.
        if (iCurrentTicket != null)
            TGFS_TTicket.ChangeTicketName(iCurrentTicket, newName);
    }
    
    /**
     * Add listener
     */
    void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Null listeners are ignored rather than handed to PropertyChangeSupport.
        if(listener != null)
        {
            iPropertyChangeSupport.addPropertyChangeListener(listener);
        }
    }

    /**
     * remove listener
     */
    void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if(listener != null)
        {
            iPropertyChangeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Called when ticket selection has changed.
     */
    void TicketSelectionChanged2(TGF_TApplication task, AT_TTicket ticket)
    {
        // The flow model is reset before the new task and ticket are stored. A null ticket also
        // clears the options models, which fires the property and runs NewOptions. Ticket-change
        // listeners are told last.
        iCurrentFlowModel.Reset();
        iCurrentTask = task;
        setCurrentTicket(ticket);
        if(iCurrentTicket == null)
        {
            SetCurrentOptionsModels(null);
        }
        fireTicketChange();
    }

    /**
     * Called when the device has changed.
     * When flowmodel is active, a FlowStep is given, here
     */
    void DeviceChanged(String devName, TGFS_TMainForFlowStep flowStep)
    {
        // With no selected task there is nothing to update.
        if(iCurrentTask == null)
            return;
        try
        {
            // Outside a chain, only F2D and Arc applications react; other task types ignore device
            // changes.
            if(!iCurrentFlowModel.IsChain())
            {
                if ((iCurrentTask instanceof TGF_TF2DApplication) || (iCurrentTask instanceof TGF_TArcApplication))
                {
                    AT_TTicket ticket;
                    // The step's model decides whether to reload the named ticket from the server
                    // or to reuse the ticket held in memory.
                    if (iCurrentFlowModel.getModelForFlowStep(iCurrentTask.getTaskName()).reloadOptionsFromServerOnDeviceChange())
                    {
                        ticket = RetrieveNamedTicketFromServer(iMain.getTicketModel().getCurrentNamedTicket());
                    }
                    else
                    {
                        ticket = iCurrentTicket;
                    }
                    ticket.SetDeviceName(devName);
                    // Repeats the selection change so that the flow model and listeners see the
                    // ticket with its new device.
                    TicketSelectionChanged2(iCurrentTask, ticket);
                }
            }
            else if (flowStep != null)
            {
                AT_TTicket ticket;
                // In a chain, the flow step's task name picks the model and, below, the step to
                // update.
                if (iCurrentFlowModel.getModelForFlowStep(flowStep.GetTicket().TaskName()).reloadOptionsFromServerOnDeviceChange())
                {
                    ticket = RetrieveNamedTicketFromServer(iMain.getTicketModel().getCurrentNamedTicket());
                }
                else
                {
                    ticket = iCurrentTicket;
                }
                
                // Looks up the step belonging to that task inside the possibly reloaded ticket.
                AT_TTicket t = TGFS_TTicket.FindStep(ticket, flowStep.GetTicket().TaskName());
                if (t != null)
                {
                    // chain
                    t.SetDeviceName(devName);
                    flowStep.SetTicket(t);
                    // When the updated step can be put into the current ticket, only the options
                    // are refreshed. Otherwise, if the loaded ticket is the base task itself, it
                    // takes over the current chain and the selection is redone.
                    boolean b = TGFS_TTicket.ReplaceStep(iCurrentTicket, t);
                    if(b)
                    {
                        NewOptions();
                    }
                    else
                    {
                        if(ticket.TaskName().equals(flowStep.GetTicket().TaskName()))
                        {
                            ticket.SetDeviceName(devName);
                            ticket.SetTicketChain(iCurrentTicket.TicketChain());
                            TicketSelectionChanged2(iCurrentTask, ticket);
                        }
                    }
                }
                else
                {
                    // When no step is found, the device is applied only if the loaded ticket's own
                    // task is the flow step's task.
                    if(ticket.TaskName().equals(flowStep.GetTicket().TaskName()))
                    {
                        ticket.SetDeviceName(devName);
                        TicketSelectionChanged2(iCurrentTask, ticket);
                    }
                }
            }
        }    
        catch(Throwable e)
        {
            // Any failure here is printed and not rethrown.
            e.printStackTrace();
        }
    }
    
    /**
     *  New options associated with new ticket
     *  Apply the job parameters if they are available
     */
    private void NewOptions()
    {
        try
        {
            // Stays null when job parameters are not supported or none are left over; the flow
            // model then receives null.
            Hashtable notUsedJobParams = null;
            if(iMain.getTicketJPModel().IsJPSupported())
            {
                notUsedJobParams = ApplyJobParams();
            }
            iCurrentFlowModel.NewOptions(notUsedJobParams);
        }    
        catch(Throwable e)
        {
            e.printStackTrace();
            Msg.error((Component) null, "tgf.message.TICKETHANDLINGFAILED", new Object[] { e.toString() });
            // since the ticket information has arrived wrong;
            // in order to not let the GUI end in a undefined state
            // cancel any action and wait for the next
            if(iMain != null)
            {
                System.out.println("TGFS_TOptionsModel:Canceling current");
                try
                {
                    // A failure while cancelling is itself only printed.
                    iMain.Cancel();
                    System.out.println("TGFS_TOptionsModel:Canceled current");
                }
                catch(Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }    
    }
    
     
    /**
     * Applies job parameters to iCurrentTicket in place and returns those that were not used. It
     * returns null when there is no ticket, nothing is applicable or the main supplies no
     * parameters.
     */
    private Hashtable ApplyJobParams()
    {
        Hashtable notUsedJobParams = null;
        // apply Job Params to the ticket
        if((iCurrentTicket != null) && JP_TSys.IsSomeJobParamApplicable(iCurrentTicket))
        {
            J_TJobParamWrapper[] jobParameters = iMain.GetJobParameters();
            if(jobParameters != null)
            {
                notUsedJobParams = JP_TSys.ApplyJobParameters(iCurrentTicket, jobParameters, true);
            }
        }
        return notUsedJobParams;
    }

    /**
     * Return a cloned ticket
     */
    AT_TTicket getTicketCopy()
    {
        if(iCurrentTicket == null)
        {
            return null;
        }
        else
        {
            // Callers get the result of UTL_TObjectCopier.Copy rather than the held ticket.
            return (AT_TTicket) UTL_TObjectCopier.Copy(iCurrentTicket);
        }
    }
    
    /**
     * Add listener
     */
    public void addTicketChangeListener(TGFS_ITicketChangeListener listener)
    {
        // A null listener throws here, before it is added, because getClass is called on it.
        TGFS_TDBG.TypeC(1, this, "addTicketChangeListener:" + listener.getClass().getName());
        iTicketChangeListeners.addElement(listener);
    }

    /**
     * remove listener
     */
    public void removeTicketChangeListener(TGFS_ITicketChangeListener listener)
    {
        iTicketChangeListeners.removeElement(listener);
    }

    /**
     * Forward ticket change to listeners
     */
    protected void fireTicketChange()
    {
        try
        {
            // The size is read on each pass. An exception from one listener ends the loop, so the
            // listeners after it are not called.
            for(int i = 0; i < iTicketChangeListeners.size(); i++)
            {
                ((TGFS_ITicketChangeListener) (iTicketChangeListeners.elementAt(i))).TicketChanged(
                        iCurrentTicket, iCurrentTask, iMain.getTicketModel().getCurrentNamedTicket());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------------------------|
    // tools
    //----------------------------------------------------------------------------------------------------------------|
    static AT_TTicket RetrieveNamedTicketFromServer(String name)
    {
        // Returns null for a null name, or when loading fails and the fallback below finds
        // nothing.
        AT_TTicket result = null;
        if(name != null)
        {
            try
            {
                result = TGFS_TTicket.LoadTicket(name);
                // Internal ticket names are not written onto the loaded ticket.
                if(TGFS_TTicket.IsInternalTicketName(name) == false)
                {
                    result.SetName(name);
                }
            }
            catch(Throwable e)
            {
                try
                {
                    String taskName;
                    String tName = TGFS_TTicket.ShortTicketName(name);
                    // Fallback for short names UNTITLED or NOTUNTITLED, matched
                    // case-insensitively: it loads the task's Default ticket, named taskName +
                    // "/Default". Errors in this fallback are swallowed.
                    if(tName.toUpperCase().equals("UNTITLED") || tName.toUpperCase().equals("NOTUNTITLED"))
                    {
                        taskName = TGFS_TTicket.TaskNameFromTicketName(name);
                        result = TGFS_TTicket.LoadTicket(taskName + "/" + "Default");
                    }
                }
                catch(Throwable t) {}
                // The user sees an error only when the fallback also produced nothing; the text
                // falls back to toString when the exception has no message.
                if(result == null)
                {
                    e.printStackTrace();
                    String message = e.getMessage();
                    if(message == null)
                    {
                        message = e.toString();
                    }
                    Msg.error((Component) null, "tgf.message.COULD_NOT_LOAD_TICKET", new Object[] { Loc.translate(TGFS_TTicket.ShortTicketName(name)), message });
                }
            }
        }
        return result;
    }

    /**
     * Builds "shortName (caption)", where the caption is the translated workflow caption for chain
     * tickets and otherwise the task's localized name. It returns an empty string when no ticket
     * is selected.
     */
    String GetDescription()
    {
        StringBuffer sb = new StringBuffer(80);
        if(iCurrentTicket != null)
        {
            sb.append(TGFS_TTicket.ShortTicketName(iCurrentTicket.Name()));
            sb.append(" (");
            if(TGFS_TTicket.IsChainTicket(iCurrentTicket))
            {
                sb.append(Loc.translate("tgf.cap.wf"));
            }
            else
            {
                sb.append(iCurrentTask.getLocalizedTaskName());
            }
            sb.append(")");
        }    
        return sb.toString();
    }

    
    //----------------------------------------------------------------------------------------------------------------|
    // BG_IFreeable implementation
    //----------------------------------------------------------------------------------------------------------------|
    public void BGFree()
    {
        if(iCurrentFlowModel != null)
        {
            // The flow model is reset before its reference is dropped.
            iCurrentFlowModel.Reset();
        }
        iCurrentTicket = null;
        iCurrentTask = null;
        iMain = null;
        iCurrentFlowModel = null;
        iTicketChangeListeners = null;
        iPropertyChangeSupport = null;
    }
}
