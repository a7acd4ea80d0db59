package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/** Main class of the this library.<br>
 * All submodels of the UI are accessible through this class.<br>
 */
class TGFS_TMain implements TGFS_IFileSelectionChangeListener, TGFS_ITaskLaunchListener, TGFS_ITicketCanceler, BG_IFreeable {
	// --------------------- Other classes ------------------------------------------
    // Runnable class used to encapsulate call for CancelCurrentAction
    private class CancelCurrentActionRunnable implements Runnable {
        /**
         * This runs on the event dispatch thread once Cancel has queued it.
         */
        public void run() {
        	TGFS_TMain.this.CancelCurrentAction();
        }
    }
    
	//~ Protected class def instance vars ----------------------------------------------------------------------------
    // Model for data input
    protected TGFS_TDataInputModel iDataInputModel;

    // Model handling the available actions
    protected TGFS_TActions iActionsModel;
    
    // Model for the available actions on a given ticket
    protected TGFS_TTicketModel iTicketModel;
    
    // Model for the list of tickets original associated with input data
    protected TGFS_TTicketSelectionModel iTicketTableModel;

    // Model holding a list of UI filters
    protected TGFS_TTicketFilterModel iTicketFilterModel;
    
    // Model holding all configurable options
    protected TGFS_TOptionsModel iOptionsModel;

    // Model holding information required to launch a Task
    protected TGFS_TTaskSubmitter iTaskSubmitter;
    
    // Used to display Debug info
    protected TGFS_TDebugModel iDebugModel;
    protected TGFS_TDebugListener iDebugListener;
    
    // Used to notify the user that a Task has completed
    protected TGFS_TNotificationModel iNotificationModel;
    protected TGFS_TNotificationListener iNotificationListener;
    
    // Used to add annotations to a BGContainer
    protected TGFS_TAnnotation iAnnotationListener;
    
    // Used to handle public parameters
    protected TGFS_TPublicParametersAction iPublicParametersAction;
    
    // Used to handle output parameter mappings
    protected TGFS_TOutputParameterMappingAction iOutputParameterMappingAction;
    
    // Used to handle new tickets 
    protected TGFS_TNewTicketModel iNewTicketModel;
    
    // Used to display ticketing information along with the step name.exec information
    protected TGFS_TTicketStepModel iTicketStepModel;

    // Object that will handle the various GUI options to execute a ticket action.
    protected TGFS_ITaskLauncher iTaskLauncher;
    
    // Used for TicketJP, TicketBG support
    protected TGFS_TTicketJPModel iTicketJPModel;

    //~ Private class def instance vars ------------------------------------------------------------------------------
    private PL_TProxyProvider iProxyProvider;
    private IResourceMgr iDefaultOutputResourceMgr;
    private BG_TJFRef iCurrJF;
    private boolean iOnlyInputCanChange = false;
    private boolean iIncludeDefaultTickets = true;
    
    private TGF_TAbstractOptionsModel iSWFTModel = null;
    
    // View options; decides whether reference tickets are copied when the current ticket is saved
    private TGFS_TViewOptionsModel iViewOptionsModel = null;

    private final boolean iShuttleMode;
    private String[] iProductPartIDs = null;
    private String[] iProductIDs = null;

    //~ Constructors -------------------------------------------------------------------------------------------------
    TGFS_TMain(){
    	this(false);
    }
    TGFS_TMain(boolean withoutTicketTable){
    	this(withoutTicketTable,false);
    }
    // constructing the model (after the view)
    // if withoutTicketTable is true, no ticket table model is created
	TGFS_TMain(boolean withoutTicketTable, boolean shuttleMode){
		iCurrJF=new BG_TJFRef();
		iShuttleMode = shuttleMode;
		
		// The Vector must exist before any listener is added or fired. BGFree sets it to null, so
		// this object must not be used after freeing.
		iFileSelectionProcessListeners = new Vector<TGFS_IFileSelectionProcessListener> (5);
		
		// initialisation of the sub objects
		iDataInputModel = new TGFS_TDataInputModel();
		iDebugModel = new TGFS_TDebugModel();
		// These models get a reference to this object while it is still being built. Fields
		// assigned further down, such as iTicketTableModel and iViewOptionsModel, are still null
		// when their constructors run.
		iNotificationModel = new TGFS_TNotificationModel(this);
		iActionsModel = new TGFS_TActions();
		iTicketModel = new TGFS_TTicketModel();
		iTicketFilterModel = new TGFS_TTicketFilterModel();
		iTicketStepModel = new TGFS_TTicketStepModel();
		iOptionsModel = new TGFS_TOptionsModel(this);
		iTicketJPModel = new TGFS_TTicketJPModel(this);
		iTaskSubmitter = new TGFS_TTaskSubmitter(this);
		iDefaultOutputResourceMgr = null;
		iViewOptionsModel = new TGFS_TViewOptionsModel();
	
		// wiring
		if(!withoutTicketTable){
			iTicketTableModel = new TGFS_TTicketSelectionModel(true, true);
			iActionsModel.addAvailableActionsChangeListener(iTicketTableModel);
		}
		// BGFree removes this registration. Without it, launched tasks would not reach
		// fireFileSelectionProcessed.
		iTaskSubmitter.addTaskLaunchListener(this); //this will call back fireFileSelectionProcessed everytime a job is launched
		
		// init singletons
		TGFS_TCFSListener.GetInstance();
	}
	
	//~ Methods ------------------------------------------------------------------------------------------------------
	boolean isShuttleMode() {
		return iShuttleMode;
	}
	
	TGFS_TTaskSubmitter GetTaskSubmitter(){
		return iTaskSubmitter;
	}
	
	//****************************************************************************
	// Return interesting classes
	//****************************************************************************	
	// returns the Objects encapsulating data available to the UI
	TGFS_TDataInputModel getDataInput(){
		return iDataInputModel;
	}

	// returns the actions available to the UI
	TGFS_TActions getActions(){
		return iActionsModel;
	}
	
	// returns all tickets available to the user
	TGFS_TTicketModel getTicketModel(){
		return iTicketModel;
	}
	
	// returns the ticket filter model
	TGFS_TTicketFilterModel getTicketFilterModel(){
		return iTicketFilterModel;
	}
    
	// returns the new ticket model
	TGFS_TNewTicketModel getNewTicketModel(){
		return iNewTicketModel;
	}

	TGFS_TTicketStepModel getTicketStepModel(){
		return iTicketStepModel;
	}

	TGFS_TTicketSelectionModel getTicketTableModel(){
		return iTicketTableModel;
	}
	
	// returns the options available to a ticket
	TGFS_TOptionsModel getOptionsModel(){
		return iOptionsModel;
	}
	
	//Used by TicketBG to support JP jobs 
	TGFS_TTicketJPModel getTicketJPModel(){
	    return iTicketJPModel;
	}
	
	TGFS_TDebugModel getDebugModel(){
		return iDebugModel;
	}
    
	TGFS_TNotificationModel getNotificationModel(){
		return iNotificationModel;
	}
	
	TGFS_ITaskLauncher getTaskLauncher(){
		return iTaskLauncher;
	}

	//****************************************************************************
	// Set interesting classes
	//****************************************************************************	
	void SetNewTicketModel(TGFS_TNewTicketModel aModel){
		iNewTicketModel=aModel;
	}
	
	void SetTaskLauncher(TGFS_ITaskLauncher aTaskLauncher){
		iTaskLauncher=aTaskLauncher;
	}
	
	void SetTicketFilterModel(TGFS_TTicketFilterModel aModel){
		iTicketFilterModel=aModel;
	}
	
	PL_TProxyProvider GetProxyProvider(){
	    return iProxyProvider;
	}
	void SetProxyProvider(PL_TProxyProvider aProvider){
	    iProxyProvider=aProvider;
	}
	
	// Get the SWF Task Options model
	void setSWFTModel(TGF_TAbstractOptionsModel iSWFTModel) {
		this.iSWFTModel = iSWFTModel;
	}
	TGF_TAbstractOptionsModel getSWFTModel() {
		return iSWFTModel;
	}
	
	// Get the view option model
    void setViewOptionsModel(TGFS_TViewOptionsModel iViewOptionsModel) {
        this.iViewOptionsModel = iViewOptionsModel;
    }
    TGFS_TViewOptionsModel getViewOptionsModel() {
        return iViewOptionsModel;
    }

	// returns a listener to listen to the JVM
	// the listener adds Debug messages to the Debug object
	TGFS_TDebugListener GetDebugListener(){
		// The listener is created once and then reused on every later call.
		if(iDebugListener==null) {
			 iDebugListener=new TGFS_TDebugListener(iDebugModel);
		}
		return iDebugListener;
	}

	// returns a listener to listen to notification messages
	// the listener adds Notification messages to the iNotificationModel object
	TGFS_TNotificationListener GetNotificationListener(){
		if(iNotificationListener==null){
			iNotificationListener=new TGFS_TNotificationListener(iNotificationModel);
			// The listener is added before BootPropChanges is called, so any events that call
			// raises reach it. This happens only once, when the listener is first created.
			iNotificationModel.addPropertyChangeListener(iNotificationListener);
			iNotificationModel.BootPropChanges();
		}
		return iNotificationListener;
	}
	
	// returns a listener that listens to Annotation request
	// the listener handles adding comments to a BGContainer
	TGFS_TAnnotation GetAnnotationListener(){
		// The listener is created once, bound to the task submitter present at that time.
		if(iAnnotationListener==null)iAnnotationListener=new TGFS_TAnnotation(GetTaskSubmitter());
		return iAnnotationListener;
	}
	
	Action getHelpAction() {
	        // A new action is returned on each call.
	        return new HelpAction();
	}
	
	TGFS_TPublicParametersAction GetPublicParametersAction(){
		if(iPublicParametersAction==null)iPublicParametersAction=new TGFS_TPublicParametersAction(this);
		return iPublicParametersAction;
	}
	
	TGFS_TOutputParameterMappingAction GetOutputParameterMappingAction(){
		if(iOutputParameterMappingAction==null)iOutputParameterMappingAction=new TGFS_TOutputParameterMappingAction();
		return iOutputParameterMappingAction;
	}
	
	// Returns the resourceMgr to be used for all output objects.
	// Default is a FileResourceMgr on the host of the proxy provider.
	// Can be set using SetDefaultOutputResourceMgr.
	void SetDefaultOutputResourceMgr(IResourceMgr aResourceMgr){
		iDefaultOutputResourceMgr=aResourceMgr;
	}
	IResourceMgr GetDefaultOutputResourceMgr(){
		// The manager is created lazily from the proxy provider's host. If no provider is set or
		// creation throws, the error is printed and null is returned, and the next call tries
		// again.
		if(iDefaultOutputResourceMgr==null){
			try{
				iDefaultOutputResourceMgr=new FileResourceMgr(iProxyProvider.GetHost());
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		return iDefaultOutputResourceMgr;
	}

	void SetOnlyInputCanChange(boolean onlyInputCanChange) {
		iOnlyInputCanChange=onlyInputCanChange;
	}
	
	boolean IsOnlyInputCanChange() {
		return iOnlyInputCanChange;
	}
	
	boolean IsIncludeDefaultTickets() {
		return iIncludeDefaultTickets;
	}

	void SetIncludeDefaultTickets(boolean includeDefaultTickets) {
		iIncludeDefaultTickets=includeDefaultTickets;
	}
	
	// Sets the current job folder
	// returns true if the JF changed
	boolean SetJobFolder(BG_TJFRef jf){
		// SetRef changes the existing reference rather than replacing it, so iCurrJF is never
		// null. The options model is updated even when the job folder did not change.
		boolean changed=iCurrJF.SetRef(jf);
		if(changed){
			TGFS_TDBG.TypeC(1, this, "SetJobFolder:"+(iCurrJF.Name()==null?"null":iCurrJF.Name()));
		}
		iOptionsModel.SetJobFolder(jf);
		return changed;
	}
	BG_TJFRef GetCurrJobFolder(){
		return iCurrJF;
	}
	String GetCurrJobFolderName(){
		return iCurrJF.Name();
	}
	String GetCurrJobFolderJID(){
		return iCurrJF.GetJID();
	}
	
	void setProductPartIDs(String[] aProductPartIDs){
		iProductPartIDs=aProductPartIDs;
	}
	String[] getProductPartIDs(){
		return iProductPartIDs;
	}
	
	void setProductIDs(String[] aProductIDs){
		iProductIDs=aProductIDs;
	}
	String[] getProductIDs(){
		return iProductIDs;
	}
	
	// save the current ticket with the name of the ticket currently selected, non clean ticket
	void SaveCurrentTicket() throws Exception{
		// This saves under the currently selected name, uncleaned, with the public flag, tags and
		// lock left as they are.
		SaveCurrentTicket(iTicketModel.getCurrentNamedTicket(), false, null);
	}
	
	// save the given ticket
	void SaveCurrentTicket(String aTicketName, boolean aClean, Boolean public_) throws Exception{
		SaveCurrentTicket(aTicketName, aClean, public_, /*tags*/null);
	}

	// save the given ticket
	void SaveCurrentTicket(String aTicketName, boolean aClean, Boolean public_, String[] tags) throws Exception{
		SaveCurrentTicket(aTicketName,aClean,public_,tags,null,null);
	}
	
	// save the given ticket
	void SaveCurrentTicket(String aTicketName, boolean aClean, Boolean public_, String[] tags, Boolean locked, BG_TUserInfo lockedBy) throws Exception{
	    // Every save path ends here. The ticket is prepared first, which also saves debug info and
	    // stamps time, user and output into the current ticket, even when aTicketName turns out to
	    // be null and nothing is saved.
	    AT_TTicket ticket = prepareCurrentTicketForSave();
		if(locked!=null){ticket.SetLocked(locked.booleanValue());}
		if(lockedBy!=null){ticket.SetLockedBy(lockedBy);}
		if(public_!=null){ticket.SetPublic(public_.booleanValue());}
		if(tags!=null){ticket.setTags(tags);}
		// The lock, public and tag values are set before cleaning, so CleanTicket sees them. A
		// null Boolean or null tags leaves the ticket's own value unchanged.
		if(aClean){ticket=TGFS_TTicket.CleanTicket(ticket);}
		// This runs after cleaning, so an unlocked ticket is never saved with a lock owner, even
		// one passed in as lockedBy.
		if(!ticket.Locked()){// to avoid having not null lock value
			ticket.SetLockedBy(null);
		}
		// With no name, the prepared ticket is dropped without saving. SaveCurrentTicket() hits
		// this when no named ticket is selected.
		if(aTicketName!=null){
			TGFS_TTicket.SaveTicket(ticket,aTicketName);
		}
	}

	// Called when a Task was launched; notifies the file selection process listeners
	public void TaskLaunched(TGFS_TTaskLaunchRequest aRequest) {
		try{
			// Exceptions are printed and swallowed, so listener errors never reach the task
			// submitter.
			fireFileSelectionProcessed(aRequest.iInputs);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Resets the current action, ticket and options
	void CancelCurrentAction(){
		
		// Action, named ticket and options are all reset together, so no stale ticket remains for
		// a cleared action.
		iActionsModel.SetCurrentAction(null);
		iTicketModel.NamedTicketSelected(null);
		iOptionsModel.TicketSelectionChanged2(null,null);
		
	}
	
	// Called when a file is selected by the user.
	// Updates the data input, the available actions (unless only input can change) and the options.
	public void FileSelectionChanged(BG_TFileInfo[] aFiles) {
		TGFS_TDBG.TypeC(2, this, "FileSelectionChanged started");
		try {
			iDataInputModel.FileSelectionChanged(aFiles);
			// When only input can change, the available actions keep their current state and only
			// the data input follows the new files.
			if(!iOnlyInputCanChange)
				iActionsModel.FileSelectionChanged(aFiles);
			
			// Retrieve fresh copies from server for the current ticket, some info from TicketBG/TicketJP may have changed
			TGF_TApplication currentApplication = iActionsModel.getCurrentApplication();
            // The server is only asked for a fresh ticket when an application is current.
            // Otherwise the options model is reset with null.
            AT_TTicket fresh = currentApplication != null ? TGFS_TOptionsModel.RetrieveNamedTicketFromServer(getTicketModel().getCurrentNamedTicket()) : null;
			iOptionsModel.TicketSelectionChanged2(currentApplication, fresh);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		TGFS_TDBG.TypeC(2, this, "FileSelectionChanged done");	
	}
	
	// Triggered from the table model, when the use changes the selected ticket.
	// If aTicketName is null, then it means that the user deselected the ticket.
	boolean UserChangedSelectedTicket(String aTaskName, String aTicketName) throws Exception{
		TGFS_TDBG.TypeC(2, this, "UserChangedSelectedTicket started:task:"+aTaskName+"ticket:"+aTicketName);	
		boolean taskCanBeProcessed=true;
		iActionsModel.SetCurrentAction(aTaskName);
		iTicketModel.NamedTicketSelected(aTicketName);
        // Retrieve fresh copies from server for the current ticket, some info from TicketBG/TicketJP may have changed
		TGF_TApplication currentApplication = iActionsModel.getCurrentApplication();
        AT_TTicket fresh = currentApplication != null ? TGFS_TOptionsModel.RetrieveNamedTicketFromServer(getTicketModel().getCurrentNamedTicket()) : null;
        iOptionsModel.TicketSelectionChanged2(currentApplication, fresh);
        // If the options model has no ticket after the switch, the whole selection is rolled back
        // and false tells the caller not to process the task.
        if(iOptionsModel.getCurrentTicket()==null){
			CancelCurrentAction();
			taskCanBeProcessed=false;
		}
		TGFS_TDBG.TypeC(2, this, "UserChangedSelectedTicket done");	
		return taskCanBeProcessed;
	}
	
	void HandleTicket(
			AT_TTicket aTicket,
			String aTicketName,
			BG_TFileInfo[] aFiles
	) throws Exception
	{
		iDataInputModel.FileSelectionChanged(aFiles);
		// A null ticket clears the current action while still updating the data input and the
		// named ticket.
		iActionsModel.SetCurrentAction((aTicket!=null)?aTicket.TaskName():null);
		iTicketModel.NamedTicketSelected(aTicketName);
		iOptionsModel.TicketSelectionChanged2(iActionsModel.getCurrentApplication(), aTicket);
	}
	
	// Called when Cancel is pressed from an option panel
	public void Cancel() throws Exception{
		// the cancel is deferred to the event dispatch thread
		SwingUtilities.invokeLater(new CancelCurrentActionRunnable());

	}
	
	protected Vector<TGFS_IFileSelectionProcessListener> iFileSelectionProcessListeners;
	public void addFileSelectionProcessListener(TGFS_IFileSelectionProcessListener aListener) {
		TGFS_TDBG.TypeC(1, this, "addFileSelectionProcessListener:"+aListener.getClass().getName());
		iFileSelectionProcessListeners.addElement(aListener);
	}
	
	public void removeFileSelectionProcessListener(TGFS_IFileSelectionProcessListener aListener) {
		iFileSelectionProcessListeners.removeElement(aListener);
	}
	
	protected void fireFileSelectionProcessed(Object[] aEvent) {
		TGFS_TDBG.TypeC(1, this, "fireFileSelectionProcessed started");	
		try {
			// The try is outside the loop, so an exception from one listener ends the loop and
			// later listeners miss that event.
			for (int i = 0; i < iFileSelectionProcessListeners.size(); i++) {
				TGFS_IFileSelectionProcessListener listener = iFileSelectionProcessListeners.elementAt(i);	
				TGFS_TDBG.TypeC(1, this, "triggering listener:"+listener.getClass().getName());	
				listener.FileSelectionProcessed(aEvent);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		TGFS_TDBG.TypeC(1, this, "fireFileSelectionProcessed done");	
		
	}
	
	// returns the job parameters of the current job folder, or null
	J_TJobParamWrapper[] GetJobParameters(){
	    // This returns null when no job folder is set or when the proxy call fails; failures are
	    // only printed.
	    J_TJobParamWrapper[] rc=null;
	    String jid =iCurrJF.GetJID();
	    if(jid!=null){
	        try{
	            rc=iProxyProvider.GetJobProxy().GetJobParameters(jid);
	        }catch(Throwable t){
	            t.printStackTrace();
	        }
	    }
	    return rc;
	}
	
	//returns a model for the current TGF step
	TGF_TAbstractOptionsModel GetModelForCurrentStep(){
		TGF_TAbstractOptionsModel rc=null;
		rc=getOptionsModel().getCurrentFlowOptionsModel().getModelForFlowStep(getTicketStepModel().getCurrentTaskName());
		return rc;
	}
	
	// Free resources
	public void BGFree(){
		try{
			// Listener registrations are removed before the models are freed, and any Throwable is
			// swallowed so BGFree never throws. A failure partway through leaves the later fields
			// still set.
			if(iNotificationModel!=null && iNotificationListener!=null)iNotificationModel.removePropertyChangeListener(iNotificationListener);
			if(iTicketTableModel!=null){
				if(iActionsModel!=null)iActionsModel.removeAvailableActionsChangeListener(iTicketTableModel);
				iTicketTableModel.BGFree();
			}
			if(iTaskSubmitter!=null){
				iTaskSubmitter.removeTaskLaunchListener(this);
				iTaskSubmitter.BGFree();
			}
			if(iOptionsModel!=null)iOptionsModel.BGFree();
			if(iActionsModel!=null)iActionsModel.BGFree();
			if(iTicketModel!=null)iTicketModel.BGFree();
			if(iDebugListener!=null)iDebugListener.BGFree();
			if(iNotificationListener!=null)iNotificationListener.BGFree();
			if(iAnnotationListener!=null)iAnnotationListener.BGFree();

			iDataInputModel=null;
			iActionsModel=null;
			iTicketModel=null;
			iTicketTableModel=null;
			iOptionsModel=null;
			iTaskSubmitter=null;
			iDebugModel=null;
			iDebugListener=null;
			iNotificationListener=null;
			iAnnotationListener=null;
			iFileSelectionProcessListeners=null;
			iTicketJPModel=null;
            iProxyProvider=null;
		}catch(Throwable t){
		}
	}		
	// prepares the current ticket for saving: launch options, creation time, user name and output
	private AT_TTicket prepareCurrentTicketForSave(){
	    getDebugModel().SaveDebugInfo();
		boolean copyTicket=true;
		// copyTicket stays true unless both models are set and isReferencedTicket is exactly
		// FALSE. A null answer counts as true.
		if(iSWFTModel!=null && iViewOptionsModel != null) {
		    Boolean isReferencedTicket = iViewOptionsModel.isReferencedTicket();
		    copyTicket = isReferencedTicket == null || isReferencedTicket;
		}
		TGFS_TFlowOptionsModel fom = iOptionsModel.getCurrentFlowOptionsModel();
		// Launch options are gathered into the current ticket before that ticket is read. The
		// return value is not used.
		fom.$getLaunchOptions(copyTicket);
		AT_TTicket ticket = iOptionsModel.getCurrentTicket();
		ticket.SetCreationTime(new Date());
		// A failure to look up the user is only printed, so the save still goes ahead without a
		// user name.
		try{ticket.SetUserName(UserInfo.Who());}catch(Exception x){x.printStackTrace();}
		fom.SaveOutputInTicket();
		return ticket;
	}
	
    private class HelpAction extends AbstractAction {
        public void actionPerformed(ActionEvent anEvent) {
            // The topic is read when the action fires, so it follows the current step rather than
            // the step at creation.
            String topic = getTicketStepModel().getCurrentTaskName();
            BG_THelpManager.getInstance().openContextHelp(topic);
        }
    }
}
