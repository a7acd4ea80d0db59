/*
 * Acts as the hub of a task panel. It builds and holds the sub-models, wires the task submitter
 * back to itself, and can add a ticket table that follows available-action changes. File and
 * ticket selection changes pass through data input, then actions, then options, with the named
 * ticket fetched from the server when an application is current. Saving collects launch options
 * from the current flow into the options model's ticket before storing it. BGFree unsubscribes the
 * listeners and releases the sub-models.
 */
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

/**
 *<p>Description</p>
 * 		<blockquote>
 *			The Main model class. Is a container for sub models and manages their update on new JobFolder/File Selection. It also contains the Task Submitter
 *		</blockquote>.
 * 
 */
public class TGFS_TMain implements TGFS_IFileSelectionChangeListener,TGFS_ITaskLaunchListener,TGFS_ITicketCanceler,BG_IFreeable
{
	protected TGFS_TDataInputModel iDataInputModel;
	protected TGFS_TActions iActionsModel;
	protected TGFS_TTicketProvider iTicketProvider;
	protected TGFS_TTicketModel iTicketModel;
	protected TGFS_TTicketSelectionModel iTicketTableModel;
	protected TGFS_TTicketFilterModel iTicketFilterModel;
	protected TGFS_TOptionsModel iOptionsModel;
	protected TGFS_TTaskSubmitter iTaskSubmitter;
	protected TGFS_TDebugModel iDebugModel;
	protected TGFS_TDebugListener iDebugListener;
	protected TGFS_TNotificationModel iNotificationModel;
	protected TGFS_TNotificationListener iNotificationListener;
	protected TGFS_TAnnotation iAnnotationListener;
	protected TGFS_TPublicParametersAction iPublicParametersAction;
	protected TGFS_TOutputParameterMappingAction iOutputParameterMappingAction;
	protected TGFS_TNewTicketModel iNewTicketModel;
	protected TGFS_TTicketStepModel iTicketStepModel;
	protected TGFS_ITaskLauncher iTaskLauncher;
	protected TGFS_TTicketJPModel iTicketJPModel;
	/**
	 * Must be set before GetDefaultOutputResourceMgr or GetJobParameters is called; otherwise
	 * those calls print the failure and return null.
	 */
	private PL_TProxyProvider iProxyProvider;
	private IResourceMgr iDefaultOutputResourceMgr;
	/**
	 * Created once and updated in place by SetRef, so the reference returned by GetCurrJobFolder
	 * reflects later job folder changes.
	 */
	private BG_TJFRef iCurrJF;
	/**
	 * When true, FileSelectionChanged updates only the data input model and leaves the actions
	 * model untouched.
	 */
	private boolean iOnlyInputCanChange = false;
	private boolean iIncludeDefaultTickets = true;
	private TGF_TAbstractOptionsModel iSWFTModel = null;
	private TGFS_TViewOptionsModel iViewOptionsModel = null;

	/**
	 * Whether the task panel works in shuttle mode.
	 */
	private final boolean iShuttleMode;

	private String[] iProductPartIDs = null; // Use getProductPartIDs
	private String[] iProductIDs = null;     // Use getProductIDs
	
	/**
	 * Listeners are notified in registration order each time a task is launched.
	 */
	protected Vector<TGFS_IFileSelectionProcessListener> iFileSelectionProcessListeners;
	
	/**
	 * Builds a panel with a ticket table and with shuttle mode off.
	 */
	TGFS_TMain()
	{
		this(false);
	}

	TGFS_TMain(boolean aWithoutTicketTable)
	{
		this(aWithoutTicketTable, false);
	}

	TGFS_TMain(boolean aWithoutTicketTable, boolean aShuttleMode)
	{
		iCurrJF = new BG_TJFRef();
		iFileSelectionProcessListeners = new Vector<TGFS_IFileSelectionProcessListener>(5);
		iDataInputModel = new TGFS_TDataInputModel();
		iDebugModel = new TGFS_TDebugModel();
		iNotificationModel = new TGFS_TNotificationModel(this);
		iActionsModel = new TGFS_TActions();
		iTicketProvider = new TGFS_TTicketProvider();
		iTicketModel = new TGFS_TTicketModel();
		iTicketFilterModel = new TGFS_TTicketFilterModel();
		iTicketStepModel = new TGFS_TTicketStepModel();
		// The options model, the ticket JP model and the submitter receive this before the
		// constructor finishes, so fields assigned later, such as iShuttleMode and
		// iTicketTableModel, are still unset if they read them during their own construction.
		iOptionsModel = new TGFS_TOptionsModel(this);
		iTicketJPModel = new TGFS_TTicketJPModel(this);
		iTaskSubmitter = new TGFS_TTaskSubmitter(this);
		iDefaultOutputResourceMgr = null;
		iViewOptionsModel = new TGFS_TViewOptionsModel();
		iShuttleMode = aShuttleMode;
		// Without a ticket table, iTicketTableModel stays null; getTicketTableModel then returns
		// null and BGFree skips it.
		if(!aWithoutTicketTable)
		{
			iTicketTableModel = new TGFS_TTicketSelectionModel(true, true);
			iActionsModel.addAvailableActionsChangeListener(iTicketTableModel);
		}
		// The submitter reports each launch back through TaskLaunched, which notifies the file
		// selection process listeners.
		iTaskSubmitter.addTaskLaunchListener(this);
		TGFS_TCFSListener.GetInstance(); // Note that we are not removing it
	}

	/**
	 * Returns the iShuttleMode variable.
	 *
	 * @return boolean shuttle mode
	 */
	boolean isShuttleMode()
	{
		return iShuttleMode;
	}

	TGFS_TTaskSubmitter GetTaskSubmitter()
	{
		return iTaskSubmitter;
	}
	
	TGFS_TDataInputModel getDataInput()
	{
		return iDataInputModel;
	}
	
	public TGFS_TActions getActions()
	{
		return iActionsModel;
	}
	
	void setTicketProvider(TGFS_TTicketProvider aTicketProvider)
	{
		iTicketProvider = aTicketProvider;
	}
	
	TGFS_TTicketProvider getTicketProvider()
	{
		return iTicketProvider;
	}
	
	TGFS_TTicketModel getTicketModel()
	{
		return iTicketModel;
	}
	
	TGFS_TTicketFilterModel getTicketFilterModel()
	{
		return iTicketFilterModel;
	}

	/**
	 * Null until SetNewTicketModel is called.
	 */
	TGFS_TNewTicketModel getNewTicketModel()
	{
		return iNewTicketModel;
	}

	TGFS_TTicketStepModel getTicketStepModel()
	{
		return iTicketStepModel;
	}

	TGFS_TTicketSelectionModel getTicketTableModel()
	{
		return iTicketTableModel;
	}
	
	TGFS_TOptionsModel getOptionsModel()
	{
		return iOptionsModel;
	}
	
	TGFS_TTicketJPModel getTicketJPModel()
	{
		return iTicketJPModel;
	}
	
	TGFS_TDebugModel getDebugModel()
	{
		return iDebugModel;
	}
	
	TGFS_TNotificationModel getNotificationModel()
	{
		return iNotificationModel;
	}

	/**
	 * Null until SetTaskLauncher is called.
	 */
	TGFS_ITaskLauncher getTaskLauncher()
	{
		return iTaskLauncher;
	}

	void SetNewTicketModel(TGFS_TNewTicketModel aNewTicketModel)
	{
		iNewTicketModel = aNewTicketModel;
	}

	void SetTaskLauncher(TGFS_ITaskLauncher aTaskLauncher)
	{
		iTaskLauncher = aTaskLauncher;
	}

	void SetTicketFilterModel(TGFS_TTicketFilterModel aTicketFilterModel)
	{
		iTicketFilterModel = aTicketFilterModel;
	}

	PL_TProxyProvider GetProxyProvider()
	{
		return iProxyProvider;
	}

	void SetProxyProvider(PL_TProxyProvider aProxyProvider)
	{
		iProxyProvider = aProxyProvider;
	}

	void setSWFTModel(TGF_TAbstractOptionsModel apModel)
	{
		iSWFTModel = apModel;
	}

	TGF_TAbstractOptionsModel getSWFTModel()
	{
		return iSWFTModel;
	}

	void setViewOptionsModel(TGFS_TViewOptionsModel apModel)
	{
		iViewOptionsModel = apModel;
	}

	TGFS_TViewOptionsModel getViewOptionsModel()
	{
		return iViewOptionsModel;
	}

	TGFS_TDebugListener GetDebugListener()
	{
		// Created on first request and reused afterwards; BGFree frees only the listeners that
		// were actually created.
		if(iDebugListener == null)
			iDebugListener = new TGFS_TDebugListener(iDebugModel);
		return iDebugListener;
	}

	TGFS_TNotificationListener GetNotificationListener()
	{
		if(iNotificationListener == null)
		{
			iNotificationListener = new TGFS_TNotificationListener(iNotificationModel);
			// The listener is attached before BootPropChanges runs, so it is already registered
			// when BootPropChanges runs.
			iNotificationModel.addPropertyChangeListener(iNotificationListener);
			iNotificationModel.BootPropChanges();
		}
		return iNotificationListener;
	}

	TGFS_TAnnotation GetAnnotationListener()
	{
		if(iAnnotationListener == null)
			iAnnotationListener = new TGFS_TAnnotation(GetTaskSubmitter());
		return iAnnotationListener;
	}

	Action getHelpAction()
	{
		// Returns a new action on each call.
		return new HelpAction();
	}

	TGFS_TPublicParametersAction GetPublicParametersAction()
	{
		if(iPublicParametersAction == null)
			iPublicParametersAction = new TGFS_TPublicParametersAction(this);
		return iPublicParametersAction;
	}

	TGFS_TOutputParameterMappingAction GetOutputParameterMappingAction()
	{
		if(iOutputParameterMappingAction == null)
			iOutputParameterMappingAction = new TGFS_TOutputParameterMappingAction();
		return iOutputParameterMappingAction;
	}

	void SetDefaultOutputResourceMgr(IResourceMgr apDefaultOutputResourceMgr)
	{
		iDefaultOutputResourceMgr = apDefaultOutputResourceMgr;
	}

	IResourceMgr GetDefaultOutputResourceMgr()
	{
		// If creation fails, for instance with no proxy provider, the error is printed and null is
		// returned; the field stays null, so the next call tries again.
		if(iDefaultOutputResourceMgr == null)
		{
			try
			{
				iDefaultOutputResourceMgr = new FileResourceMgr(iProxyProvider.GetHost());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		return iDefaultOutputResourceMgr;
	}

	void SetOnlyInputCanChange(boolean aOnlyInputCanChange)
	{
		iOnlyInputCanChange = aOnlyInputCanChange;
	}

	boolean IsOnlyInputCanChange()
	{
		return iOnlyInputCanChange;
	}

	boolean IsIncludeDefaultTickets()
	{
		return iIncludeDefaultTickets;
	}

	void SetIncludeDefaultTickets(boolean aIncludeDefaultTickets)
	{
		iIncludeDefaultTickets = aIncludeDefaultTickets;
	}

	boolean SetJobFolder(BG_TJFRef aBG_TJFRef)
	{
		boolean b = iCurrJF.SetRef(aBG_TJFRef);
		if(b)
			TGFS_TDBG.TypeC(1, this,"SetJobFolder:" + (iCurrJF.Name() == null ? "null" : iCurrJF.Name()));
		// The options model always receives the folder, even when SetRef reports no change; b only
		// controls the debug trace and the return value.
		iOptionsModel.setJobFolder(aBG_TJFRef);
		return b;
	}

	BG_TJFRef GetCurrJobFolder()
	{
		return iCurrJF;
	}

	String GetCurrJobFolderName()
	{
		return iCurrJF.Name();
	}

	String GetCurrJobFolderJID()
	{
		return iCurrJF.GetJID();
	}

	void setProductPartIDs(String[] aProductPartIIDs)
	{
		iProductPartIDs = aProductPartIIDs;
	}

	String[] getProductPartIDs()
	{
		return iProductPartIDs;
	}

	void setProductIDs(String[] aIDs)
	{
		iProductIDs = aIDs;
	}

	String[] getProductIDs()
	{
		return iProductIDs;
	}

	Number SaveCurrentTicket() throws Exception
	{
		// Uses the current named ticket as the save name; when that is null, options are still
		// collected into the ticket but nothing is stored and null is returned.
		return SaveCurrentTicket(iTicketModel.getCurrentNamedTicket(), false, null);
	}

	Number SaveCurrentTicket(String aName, boolean aClean, Boolean aPublic) throws Exception
	{
		return SaveCurrentTicket(aName, aClean, aPublic, null);
	}

	Number SaveCurrentTicket(String aName, boolean aClean, Boolean aPublic,
			String[] aTags) throws Exception
	{
		return SaveCurrentTicket(aName,aClean,aPublic,aTags,null,null);
	}

	/**
	 * Null wrapper or array arguments leave the matching ticket fields as they are. Cleaning runs
	 * after the flags are applied.
	 */
	Number SaveCurrentTicket(String aName, boolean aClean, Boolean aPublic,String[] aTags, Boolean aLocked, BG_TUserInfo aLockedBy) throws Exception
	{
		AT_TTicket lpTicket = prepareCurrentTicketForSave();
		if(aLocked != null)
			lpTicket.SetLocked(aLocked);
		if(aLockedBy != null)
			lpTicket.SetLockedBy(aLockedBy);
		if(aPublic != null)
			lpTicket.SetPublic(aPublic);
		if(aTags != null)
			lpTicket.setTags(aTags);
		if(aClean)
			lpTicket = TGFS_TTicket.CleanTicket(lpTicket);
		// An unlocked ticket never keeps a locker: with aLocked FALSE and a non-null aLockedBy,
		// the saved ticket has no locker.
		if(!lpTicket.Locked())
			lpTicket.SetLockedBy(null);
		return (aName == null) ? null : TGFS_TTicket.SaveTicket(lpTicket, aName);
	}
	
	@Override
	public void TaskLaunched( TGFS_TTaskLaunchRequest lpRequest)
	{
		// Allows all Consumers to Handle the Task just Launched
		// Inputs
		try
		{
			// Only the request's inputs are passed on, and a failure is printed rather than passed
			// back to the submitter.
			fireFileSelectionProcessed(lpRequest.iInputs);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void CancelCurrentAction()
	{
		// Clears the action, the named ticket and the options in that order, giving the options
		// model a null application and a null ticket.
		iActionsModel.SetCurrentAction(null);
		iTicketModel.NamedTicketSelected(null);
		iOptionsModel.ticketSelectionChanged2(null, null);
	}
	
	@Override
	public void FileSelectionChanged(BG_TFileInfo[] apFileInfos)
	{
		TGFS_TDBG.TypeC(2, this,"FileSelectionChanged started");
		try
		{
			iDataInputModel.FileSelectionChanged(apFileInfos);
			if(!iOnlyInputCanChange)
				iActionsModel.FileSelectionChanged(apFileInfos);

			AT_TTicket lpNamedTicketFromServer = null;
			// With no current application, no server fetch happens and the options model receives
			// two nulls. Any failure is printed, and the closing trace is still written.
			TGF_TApplication lpCurrentApplication = iActionsModel.getCurrentApplication();
			if(lpCurrentApplication != null)
				lpNamedTicketFromServer = TGFS_TOptionsModel.retrieveNamedTicketFromServer(getTicketModel().getCurrentNamedTicket());
			iOptionsModel.ticketSelectionChanged2(lpCurrentApplication, lpNamedTicketFromServer);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		TGFS_TDBG.TypeC(2, this,"FileSelectionChanged done");
	}
	
	/**
	 * Returns false and cancels the whole action when the options model ends up with no current
	 * ticket. A failure while fetching the named ticket propagates to the caller.
	 */
	boolean UserChangedSelectedTicket(String aTaskName, String aNamedTicketName) throws Exception
	{
		TGFS_TDBG.TypeC(2, this,"UserChangedSelectedTicket started:" + "task:" + aTaskName + "ticket:" + aNamedTicketName);
		boolean result = true;
		iActionsModel.SetCurrentAction(aTaskName);
		iTicketModel.NamedTicketSelected(aNamedTicketName);

		AT_TTicket lpNamedTicketFromServer = null;
		TGF_TApplication lpCurrentApplication = iActionsModel.getCurrentApplication();
		if(lpCurrentApplication != null)
			lpNamedTicketFromServer = TGFS_TOptionsModel.retrieveNamedTicketFromServer(getTicketModel().getCurrentNamedTicket());
		iOptionsModel.ticketSelectionChanged2(lpCurrentApplication, lpNamedTicketFromServer);

		if (iOptionsModel.getCurrentTicket() == null)
		{
			CancelCurrentAction();
			result = false;
		}
		TGFS_TDBG.TypeC(2, this,"UserChangedSelectedTicket done");

		return result;
	}

	/**
	 * Uses the given ticket directly instead of fetching a named ticket from the server. A null
	 * ticket clears the current action, and the actions model is told only the task name, not the
	 * file selection.
	 */
	void HandleTicket(AT_TTicket aTicket, String aNamedTicketName, BG_TFileInfo[] apFileInfos) throws Exception
	{
		iDataInputModel.FileSelectionChanged(apFileInfos);
		iActionsModel.SetCurrentAction(aTicket == null ? null : aTicket.TaskName());
		iTicketModel.NamedTicketSelected(aNamedTicketName);
		iOptionsModel.ticketSelectionChanged2(iActionsModel.getCurrentApplication(), aTicket);
	}

	@Override
	public void Cancel() throws Exception
	{
		// Defers the cancel to the Swing event thread, so the UI models are changed there and not
		// on the caller's thread.
		SwingUtilities.invokeLater(new CancelCurrentActionRunnable());
	}

	public void addFileSelectionProcessListener(TGFS_IFileSelectionProcessListener aFileSelectionProcessListener)
	{
		TGFS_TDBG.TypeC(1, this,"addFileSelectionProcessListener:" + aFileSelectionProcessListener.getClass().getName());
		iFileSelectionProcessListeners.addElement(aFileSelectionProcessListener);
	}

	public void removeFileSelectionProcessListener(TGFS_IFileSelectionProcessListener aFileSelectionProcessListener)
	{
		iFileSelectionProcessListeners.removeElement(aFileSelectionProcessListener);
	}
	
	protected void fireFileSelectionProcessed(Object[] apInputs)
	{
		TGFS_TDBG.TypeC(1, this,"fireFileSelectionProcessed started");
		// The try encloses the whole loop, so an exception from one listener stops the listeners
		// after it from being notified.
		try
		{
			for(int i = 0;i < iFileSelectionProcessListeners.size();++i)
			{
				TGFS_IFileSelectionProcessListener lpListener = iFileSelectionProcessListeners.elementAt(i);
				TGFS_TDBG.TypeC(1, this,"triggering listener:" + lpListener.getClass().getName());
				lpListener.FileSelectionProcessed(apInputs);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		TGFS_TDBG.TypeC(1, this,"fireFileSelectionProcessed done");
	}

	/**
	 * @return the job parameters of the current job folder, or null
	 */
	J_TJobParamWrapper[] GetJobParameters()
	{
		// Returns null when the current job folder has no JID or when the proxy call fails; a
		// failure is printed, not thrown.
		J_TJobParamWrapper[] aJobParameter = null;

		String lJobFolderID = iCurrJF.GetJID();
		if(lJobFolderID != null)
		{
			try
			{
				aJobParameter = iProxyProvider.GetJobProxy().GetJobParameters(lJobFolderID);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		return aJobParameter;
	}

	TGF_TAbstractOptionsModel GetModelForCurrentStep()
	{
		TGF_TAbstractOptionsModel lpModel = null;
		// Resolves the current step's task name to the matching model of the current flow,
		// honouring repeated task names through getModelForFlowStep.
		return getOptionsModel().getCurrentFlowOptionsModel()
				.getModelForFlowStep(getTicketStepModel().getCurrentTaskName());
	}

	@Override
	public void BGFree()
	{
		// Listeners are detached before the models they listen to are freed. Any Throwable is
		// swallowed, so a failure partway through leaves the later frees and the field clearing
		// undone.
		try
		{
			// The notification listener exists only if GetNotificationListener was called.
			if (iNotificationModel != null && iNotificationListener != null)
				iNotificationModel.removePropertyChangeListener(iNotificationListener);
			if(iTicketTableModel != null)
			{
				if(iActionsModel != null)
					iActionsModel.removeAvailableActionsChangeListener(iTicketTableModel);
				iTicketTableModel.BGFree();
			}
			if(iTaskSubmitter != null)
			{
				iTaskSubmitter.removeTaskLaunchListener(this);
				iTaskSubmitter.BGFree();
			}
			if(iOptionsModel != null)
				iOptionsModel.BGFree();
			if(iActionsModel != null)
				iActionsModel.BGFree();
			if(iTicketModel != null)
				iTicketModel.BGFree();
			
			if(iDebugListener != null)
				iDebugListener.BGFree();
			if(iNotificationListener != null)
				iNotificationListener.BGFree();
			if(iAnnotationListener != null)
				iAnnotationListener.BGFree();
			
			iDataInputModel = null;
			iActionsModel = null;
			iTicketModel = null;
			iTicketTableModel = null;
			iOptionsModel = null;
			iTaskSubmitter = null;
			iDebugModel = null;
			iDebugListener = null;
			iNotificationListener = null;
			iAnnotationListener = null;
			iFileSelectionProcessListeners = null;
			
			iTicketJPModel = null;
			
			iProxyProvider = null;
			
		}
		catch (Throwable t) {}
	}

	private AT_TTicket prepareCurrentTicketForSave()
	{
		// Order matters here: debug info is saved first, launch options are then written into the
		// options model's current ticket, creation time and user are stamped, and flow outputs are
		// saved last.
		getDebugModel().SaveDebugInfo();

		TGFS_TFlowOptionsModel lpCurrentFlowOptions = iOptionsModel.getCurrentFlowOptionsModel() ;
		boolean includeView = true;
		// includeView turns false only when an SWFT model and view options are set and
		// isReferencedTicket is explicitly FALSE; a null answer keeps it true.
		if(iSWFTModel != null && iViewOptionsModel != null
				&& iViewOptionsModel.isReferencedTicket() != null && !iViewOptionsModel.isReferencedTicket())
			includeView = false;
		lpCurrentFlowOptions.$getLaunchOptions(includeView);

		AT_TTicket lpTicket = iOptionsModel.getCurrentTicket();
		lpTicket.SetCreationTime(new Date());
		try
		{
			// A failure to get the user name is printed and the save goes ahead without it.
			lpTicket.SetUserName(UserInfo.Who());
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		lpCurrentFlowOptions.SaveOutputInTicket();
		return lpTicket;
	}

	/**
	 * Wraps CancelCurrentAction so that Cancel can run it later on the Swing event thread.
	 */
	private class CancelCurrentActionRunnable implements Runnable
	{
		@Override
		public void run()
		{
			CancelCurrentAction();
		}
	}

	private class HelpAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// Help is chosen by the current step's task name, read when the action fires rather
			// than when the action was created.
			String aActionTask = getTicketStepModel().getCurrentTaskName();
			BG_THelpManager.getInstance().openContextHelp(aActionTask);
		}

	}
}
