/*
 * Acts as the shared context behind one Pilot frame. It holds the opened job and the job
 * selection, a clipboard for plugins, cached configuration-server flags and the event bus that
 * carries operation tables to registered handlers. Job opening, switching and closing mark jobs
 * used or unused through the job proxy and then broadcast a JobSelected event. The showIn methods
 * move the frame to a named plugin and hand it a request table. The remaining methods run job
 * dialogs for create, delete, share, move and sync, after permission checks. SetFrame must run
 * before any method that reads the frame.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_ENoPermException;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugIn;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugInFactory;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.monitor.application.table.TM_ITaskBrowser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFolderEventProvider;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceDlg;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_TCESender;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_TListener;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TFolderEventProvider;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_THFActivityDialog;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJSelectorModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobDeleteDialog;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobDialog;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobSelection;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobStorageMonitor;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TNewJobStartDialog;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TShareJobDialog;
import com.ralletor.bg.core.server.ui.pilot2.menus.PL_TJobMenu;
import com.ralletor.bg.core.server.ui.pilot2.tasks.PL_TTaskLink;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TTaskBrowser;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PL_TFrameContext implements PL_IFrameContext 
{
	
	/**
	 * Static, so every context in the process shares one user; SetUser also pushes it into the
	 * preference model, and the job proxy calls pass its toString2 value as the user.
	 */
	private static BG_TUserInfo sUser;

	/**
	 * Base configuration-server folder; GetCFSPath appends the pilot mode to it, and the Enabled
	 * and ExcludedMenuItems keys are read below that.
	 */
	private final static String sCFSPath = "Tools/PilotPlus";
	private final static String sJobCFSKey = "JobEnabled";
	private final static String sTodoCFSKey = "TodoEnabled";
	private final static String sCFSKeyExcludedMenuItems = "ExcludedMenuItems";
	
	/**
	 * Permission names passed to BG_TPerm.UAR: the job one gates new, delete and move, and the
	 * files one only adds the delete-contents checkbox in DeleteJobs.
	 */
	private final static String sJobUAR = "jobs.manage";
	private final static String sFilesUAR = "files.manage";
	
	/**
	 * Key under which the optional extra data of an open request travels in JobSelected and
	 * CreateTabs events.
	 */
	public final static String sOpenJobExtraData = "openjob.extrdata";
	private PL_TCESender iSender;
	private PL_TListener iListener;
	private PL_TFrame iFrame;
	private PL_TJSelectorModel iSelectorModel;
	/**
	 * Free-form name-to-object store for plugins; a Hashtable allows no null keys or values, which
	 * is why addClipboardElement turns a null value into a removal.
	 */
	private Hashtable<String, Object> iClipboard = new Hashtable<String, Object>();
	private PL_TFolderEventProvider iFolderEventProvider;
	private PL_TProxyProvider iProxyProvider;
	private TaskMonitorEventConsumer iTMEventConsumer;
	
	/**
	 * Tri-state cache: null means not yet read from the configuration server, and IsJobEnabled
	 * fills it on first call; the open methods read it directly.
	 */
	private Boolean iJobEnabled;
	private Vector<String> iExcludedMenuItems;
	private Vector<String> iEnabledDefaultMenuItems;
	private Vector<String> iDefaultMenuItemsThatNeedFrame;
	/**
	 * Sets the configuration path below Tools/PilotPlus, so the default mode reads its keys under
	 * Tools/PilotPlus/Default.
	 */
	private String iPilotMode = "Default";
	/**
	 * One of CM, OM or JM; SetViewMode closes the opened job when it is set to CM or OM.
	 */
	private String iViewMode = "CM";
	// this is the one and only open job
	private PL_TJobElement iOpenedJob;
	/**
	 * Once set, SetCurrentJobUnUsed makes no job proxy call and returns false.
	 */
	private boolean iServersUnreachable = false;
	/**
	 * Selection used when no job is opened; GetSelectedJobs ignores it while iOpenedJob is set.
	 */
	private PL_IJobSelection iSelectedJobs;
	private String iCFSPath;
	private PreferenceHandler iPFL;
    private PL_IPluginHandler iPluginHandler;
    private ClassLoader iClassLoader;
    private ArrayList<TM_IColActionPlugInFactory> iTMColActionPlugInFactories;
    private Boolean iTodoEnabled;
	
	/**
	 * Order matters: the pilot mode must be stored before GetCFSPath caches its path, and
	 * iListener must exist before AddListener registers the folder event handler. The task monitor
	 * consumer and task browser are registered with the proxy provider under their interface
	 * canonical names so other code can look them up.
	 */
	PL_TFrameContext(String pilotMode, PL_TProxyProvider proxyProvider, PL_IPluginHandler pluginHandler, ClassLoader classloader) throws Exception
	{
		super();
		iPilotMode = pilotMode;
		iProxyProvider = proxyProvider;
		iClassLoader = classloader;
		iListener  = new PL_TListener(proxyProvider.GetHost()); 
		iSender = new PL_TCESender();
		// The sender delivers every SendEvent table to this listener, which passes it on to the
		// handlers added through AddListener.
		iSender.SetHandler(iListener);
		iPFL = new PreferenceHandler();
		// The preference model is a singleton, so this listener stays registered until close
		// removes it.
		PL_TPreferenceModel.getInstance().addPreferenceListener(iPFL);
		PL_TJobPanel.SetCFSPath(GetCFSPath());
		iSelectorModel = new PL_TJSelectorModel();      
		iFolderEventProvider = new PL_TFolderEventProvider();
		AddListener(iFolderEventProvider.getEventHandler());
		iTMEventConsumer = new TaskMonitorEventConsumer();
		iProxyProvider.RegisterResource(TM_IEventConsumer.class.getCanonicalName(), iTMEventConsumer);
		iProxyProvider.RegisterResource(TM_ITaskBrowser.class.getCanonicalName(), new TaskBrowser());
		iPluginHandler = pluginHandler;
		// Column action factories are added later through addTMColActionPlugInFactory;
		// GetTMColActionPlugIn asks each of them in turn.
		iTMColActionPlugInFactories = new ArrayList<TM_IColActionPlugInFactory>(5);
	}
	
    public ClassLoader getClassLoader() {
        return iClassLoader;
    }
	
	/**
	 * Only ever set to true; no method here resets it.
	 */
	void SetServersUnreachable()
	{
		iServersUnreachable = true;
	}

    boolean IsServersUnreachable()
    {
		return iServersUnreachable;
	}
    
    public PL_TJSelectorModel GetJobSelectorModel()
    {
    	return iSelectorModel;
    }
    
    public Action GetViewTasksAction()
    {
    	// Delegates to the frame, so this fails if SetFrame has not run yet.
    	return iFrame.GetViewTasksAction();
    }
    
	/**
	 * Fetches the job by ID, wraps it in a one-job selection that carries the file server proxy,
	 * and builds the menus from that; a null ID or a failed lookup gives null instead of an
	 * exception.
	 */
	public JMenu[] GetJobTaskMenus(String inJID)
	{
		if (inJID == null) return null;
		PL_TJobElement elt = null;
		try
		{
			elt = GetJob(inJID);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (elt == null) return null;
		PL_TJobSelection sel  = new PL_TJobSelection(elt);
		sel.SetFSProxy(iProxyProvider.GetFileServerProxy());
		return GetJobTaskMenus(sel);
	}
	
	/**
	 * Only a Reprint submenu is built, filled from the ticket actions PL_TTaskLink finds for the
	 * selection. The result is null when there are no such actions or when the lookup throws,
	 * never an empty array; otherwise it is a one-element array.
	 */
	public JMenu[] GetJobTaskMenus(PL_IJobSelection inJobSelection)
	{
		JMenu ret[] = null;
		JMenu reprint = null;
		int cnt = 0;
		try
		{
			Action actions[] = PL_TTaskLink.GetTickets(inJobSelection,"Reprint",iProxyProvider); 
			if (actions != null && actions.length != 0)
			{
				reprint = new JMenu(Loc.translate("p.m.REPRINT"));
				cnt++;
				for (int i = 0; i < actions.length; i++)
				{
					reprint.add(actions[i]);
				}
			}				
			// cnt counts the submenus built, which sizes the result array.
			if(cnt != 0)
			{
				ret = new JMenu[cnt];
				int idx = 0;
				if (reprint != null) ret[idx++] = reprint;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public void RestoreJob(Window inParent, BG_TURL inURL)
	{
		// The frame may have no job menu, in which case nothing is restored.
		PL_TJobMenu jobmenu = iFrame.GetJobMenu();
		if (jobmenu != null) jobmenu.RestoreJob(inParent, inURL);
	}
	
    /**
     * provides the task monitor frame menu
     *
     *  @return the menu
     */ 
     
    public JMenu GetTaskMonitorMenu()
    {
    	return iFrame.GetMonitorPanelMenu();
    }
    
    /**
     * Gets a task monitor action
     * 
     * @param name the action name
     * @return the task monitor action or null if not found
     */
    public Action GetTaskMonitorAction(String name)
    {
    	return iFrame.GetTaskMonitorAction(name);
    }
    
	/**
	 * Get an action
	 *
	 * @param inName the name of the action
	 *
	 * @return the action
	 */
	public Action GetAction(String inName)
	{
    	return iFrame.GetAction(inName);
	}
	
	
	
	/**
	 * Get the job 
	 * <p>
	 * @return the job
	 */
	public Object GetJob()
	{
		// May return null when no job is open; callers cast the result back to PL_TJobElement.
		return (Object)iOpenedJob;
	}
	
	
	/**
	 * Open a job by jid, if null close the job
	 */
	public void OpenJob(String inJID) throws Exception
	{
		// A null ID closes the job; errors are shown to the user because inShowError is true.
		OpenJob2(inJID, true, null);    
	}
	
	/**
	 * Returns true when the requested job ends up open, or when a null ID closes the job, and
	 * false when jobs are disabled or the job could not be fetched. Reopening the job that is
	 * already open with no extra data returns true and sends no event; with extra data the event
	 * is sent again so handlers receive it.
	 */
	public boolean OpenJob2(String inJID, boolean inShowError, Object openJobExtraData) throws Exception
	{
		// A non-null ID reads iJobEnabled unboxed, so IsJobEnabled must already have cached the
		// flag; a null ID never reads it because of the short-circuit.
		if (inJID != null  && !iJobEnabled) return false;
		if (iOpenedJob != null && iOpenedJob.GetWrapper().getJID().equals(inJID) && openJobExtraData == null) return true;
		if (inJID != null)
		{
			// SwitchJob releases the old job and claims the new one in one proxy call. JobChanged
			// runs before the null check, so a vanished job still broadcasts a JobSelected event
			// without a Job entry and the menus are cleared.
			iOpenedJob = SwitchJob(inJID);
			JobChanged(openJobExtraData);
			if (iOpenedJob == null)
			{
				if (inShowError) Msg.warning(iFrame, Loc.translate("p.err.JOPEN",Loc.translate("p.err.jobgone")));
				return false;
			}
		}
		else
		{
			// The cast picks the element overload, which releases the current job and broadcasts
			// that none is selected.
			OpenJob((PL_TJobElement)null, openJobExtraData);
		}
		return true;

	}
	
	/**
	 * Set the job 
	 *
	 * @param inJob the job
	 */
	
	public synchronized void OpenJob(PL_TJobElement inJob)
	{
		OpenJob(inJob, null);
	}
			
    /**
     * The first job becomes the opened job in this frame; the others travel in a CreateTabs event
     * so a handler can open them elsewhere. For three jobs, jobs[0] is opened and a two-element
     * array holds jobs[1] and jobs[2]. An empty array does nothing.
     */
    public synchronized void OpenJobs(PL_TJobElement[] jobs, Object openJobExtraData) 
    {
        if (jobs.length == 0) {
            return;
        }

        OpenJob(jobs[0], openJobExtraData);

        if (jobs.length > 1) {
            try 
            {
                PL_TJobElement[] morejobs = Arrays.copyOfRange(jobs, 1, jobs.length);
                Hashtable<String, Object> evt = new Hashtable<>(2);
                evt.put("Operation", "CreateTabs");
                evt.put("Jobs", morejobs);
                
                // Extra data goes with the CreateTabs event too, so each extra tab gets the same
                // data as the first job.
                if (openJobExtraData != null)
                    evt.put(sOpenJobExtraData, openJobExtraData);
                
                SendEvent(evt);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.error(iFrame, Loc.translate("p.err.JOPEN", e.getMessage()), e);
            }
        }
    }
			
	
	 /**
	  * Closing with null always goes through; a non-null job is ignored while jobs are disabled.
	  * The old job is released before the field is replaced and the new one is claimed after,
	  * because both helpers read the job through GetJob.
	  */
	 public synchronized void OpenJob(PL_TJobElement inJob, Object openJobExtraData)
      {
          if (!(inJob == null || iJobEnabled)) return;
          SetCurrentJobUnUsed();
          iOpenedJob = inJob;
          SetCurrentJobUsed();
          JobChanged(openJobExtraData);
                	   	     
      }
	 
	/**
	 * Rebuilds the job menu from the opened job and then tells all handlers through a JobSelected
	 * event. A missing Job key means no job is open; a send failure is shown as an open-job error.
	 */
	private synchronized void JobChanged(Object openJobExtraData)
	{
		 
	      InitJobActions(iOpenedJob);
	      try 
	      {
	    	  Hashtable<String,Object> evt = new Hashtable<String,Object>(2);
	    	  evt.put("Operation", "JobSelected");
	    	  if (iOpenedJob != null) evt.put("Job", iOpenedJob);
	    	  if (openJobExtraData != null) evt.put(sOpenJobExtraData, openJobExtraData);
	    	  SendEvent(evt);
	      }
	      catch (Exception e)
	      {
	    	  e.printStackTrace();
	    	  Msg.error(iFrame, Loc.translate("p.err.JOPEN",e.getMessage()),e);
	      }

	}
	
	/**
	 * Which job or jobs are selected
	 */
	 public PL_IJobSelection GetSelectedJobs()
	 {
		// A fresh one-job selection is built on each call while a job is open, so callers always
		// get the current opened job with the file server proxy set.
		if (iOpenedJob != null) 
		{
			PL_TJobSelection sel = new PL_TJobSelection(iOpenedJob);
			sel.SetFSProxy(iProxyProvider.GetFileServerProxy());
			return sel;
		}
		else return iSelectedJobs;
			
	 }
	 
	 
	 
	 
	 /**
	 * Init the job actions
	 */
	 public void InitJobActions(PL_TJobElement inJob)
	 {
		 
		 // Replaces the stored selection and refreshes the frame job menu; a null job clears both.
		 if (inJob != null)
		 {
			iSelectedJobs = new PL_TJobSelection(inJob);
			((PL_TJobSelection)iSelectedJobs).SetFSProxy(iProxyProvider.GetFileServerProxy());
			iFrame.UpdateJobMenu(iSelectedJobs);
		 }
		 else 
		 {
			iSelectedJobs = null;
			iFrame.UpdateJobMenu(null);
		 }
	 }
	 
	 /**
	 * Update the job actions
	 */
	 public void InitJobActions(PL_IJobSelection inJobSelection)
	 {
		// Used for multi-job selections, which bypass the opened-job path and do not touch
		// iOpenedJob.
		iSelectedJobs = inJobSelection;
		iFrame.UpdateJobMenu(inJobSelection);
	 }
	 
	 /**
	 * Add a listener for ce/ui events
	 */
	 public void AddListener(PL_IHandler inHandler)
	 {
		// The handler also gets the listener as its filter update listener, so it can report
		// filter changes back to the same listener that feeds it.
		iListener.AddHandler(inHandler);
		inHandler.SetFilterUpdateListener(iListener);
	 }
	 
	 /**
	 * Remove a listener for ce/ui events
	 */
	 public void RemoveListener(PL_IHandler inHandler) throws Exception
	 {
		// Guarded because close sets iListener to null.
		if (iListener != null) iListener.RemoveHandler(inHandler);
	 }
	
	 /**
	 * Send a message to the ui/ce framework
	 */
	 public void SendEvent(Hashtable<?,?> inTable) throws Exception
	 {
		// Throws once close has set the sender to null.
		iSender.Send(inTable);
	 }
      
    /**
    * Puts an element into the context
    *
    * <br>The usage is enduser which develop plugins and uses
    * the context in order to exchange data.
    *
    * @param inName the name 
    * @param inAny any information, null removes the element
    */
    public void addClipboardElement(String inName, Object inAny)
    {
    	// A null value removes the entry, since the Hashtable rejects null values.
    	if (inAny == null) clearClipboardElement(inName);
    	else iClipboard.put(inName, inAny);
    }
    
    /**
    * Get an element from the context
    *
    * @param inName the name 
    */
    public Object getClipboardElement(String inName)
    {
    	return iClipboard.get(inName);
    }
    
  /**
    * clear an element from the context
    *
    * @param inName the name 
    */
    public void clearClipboardElement(String inName)
    {
    	// The containsKey test guards nothing more than remove would; an absent name is simply
    	// left alone.
    	if (iClipboard.containsKey(inName)) iClipboard.remove(inName);
    }
   	
	/*
	 *Load Preference
	 */
	public Object LoadUserPreference(String inName)
	{
		// Reads through the shared static user, so every context asks for the same user's
		// preference.
		return PL_TPreferenceModel.getInstance().GetPreference(GetUser(), inName);
	}
	
	/**
	 * Get the configuration server path of this pilot mode
	 * 
	 * @return the configuration path
	 */
	public String GetConfigurationPath()
	{
		return GetCFSPath();
		
	}
	
	public boolean IsMenuItemAllowed(String menuItem)
	{
		// The excluded list is loaded once and cached; a missing or unreadable configuration key
		// leaves an empty list, so every item is then allowed.
		if ( iExcludedMenuItems == null ) LoadExcludedMenuItemsFromCFS();
		if ( iExcludedMenuItems.contains(menuItem) ) return false;
		return true;
	}
	
	/**
	 * Creates a default menu action which delegates to an other action
	 * <p>
	 * The othere action is the action which is executed
	 * when the default menu action is executed.
	 * </p>
	 * @param inDelegate the delegate action
	 * 
	 * @return the menu action
	 */
	public Action createDefaultMenuAction(Action inDelegate)
	{
		// by default menu is diabled and no parent frame is needed 
		return createDefaultMenuAction(inDelegate, false, false);
	}
	
	/**
	 * Creates a default menu action which delegates to an other action
	 * <p>
	 * The othere action is the action which is executed
	 * when the default menu action is executed.
	 * </p>
	 * @param inDelegate the delegate action
	 * @param menuItem the action name
	 * 
	 * @return the menu action
	 */
	public Action createDefaultMenuAction(Action inDelegate, String menuItem)
	{
		// Enablement and the need for a parent frame are looked up by item name in the two fixed
		// lists below. For example, shortcuts is enabled and gets the frame, explorer is enabled
		// without the frame, and a name in neither list is disabled with no frame.
		return createDefaultMenuAction(inDelegate, isEnabledDefaultMenuItem(menuItem), isFrameNeededForMenuItem(menuItem));
	}
	
	/**
	 * Creates a default menu action which delegates to an other action
	 * <p>
	 * The othere action is the action which is executed
	 * when the default menu action is executed.
	 * </p>
	 * @param inDelegate the delegate action
	 * @param inEnable enable menu default menu action if true
	 * @param inFrame give the parent window as parent
	 * 
	 * @return the default menu action
	 */
	public Action createDefaultMenuAction(Action inDelegate, boolean inEnable, boolean inFrame)
	{
		// The frame is passed to the adapter only when requested, so SetFrame must have run before
		// such an action is created.
		PL_TActionAdapter ret = new PL_TActionAdapter(inDelegate, inEnable, inFrame);
		if (inFrame)
		{
			ret.setFrame(iFrame);
		}
		return ret;
	}
	
	private boolean isEnabledDefaultMenuItem(String menuItem)
	{
		// Built lazily on first use; the 14 names are fixed in code and not read from
		// configuration.
		if (iEnabledDefaultMenuItems == null)
		{
			iEnabledDefaultMenuItems = new Vector<String>();
			iEnabledDefaultMenuItems.add("newwindow");
			iEnabledDefaultMenuItems.add("todolist");
			iEnabledDefaultMenuItems.add("explorer");
			iEnabledDefaultMenuItems.add("taskhistory");
			iEnabledDefaultMenuItems.add("mergermonitor");
			iEnabledDefaultMenuItems.add("queuemonitor");
			iEnabledDefaultMenuItems.add("shlaunch");
			iEnabledDefaultMenuItems.add("configure");
			iEnabledDefaultMenuItems.add("configure2");
			iEnabledDefaultMenuItems.add("configure3");
			iEnabledDefaultMenuItems.add("containers");
			iEnabledDefaultMenuItems.add("customers");
			iEnabledDefaultMenuItems.add("onlinehelp");
			iEnabledDefaultMenuItems.add("shortcuts");
		}
		return iEnabledDefaultMenuItems.contains(menuItem);
	}
	
	private boolean isFrameNeededForMenuItem(String menuItem)
	{
		if (iDefaultMenuItemsThatNeedFrame == null)
		{
			// Only shortcuts gets the parent frame.
			iDefaultMenuItemsThatNeedFrame = new Vector<>();
			iDefaultMenuItemsThatNeedFrame.add("shortcuts");
		}
		return iDefaultMenuItemsThatNeedFrame.contains(menuItem);
	}
	
	/**
	 * Set the view mode CM/OM/JM
	 */
	public void SetViewMode(String inMode) 
	{
		// JM keeps the opened job; CM and OM go through OpenJob with null, which releases it and
		// sends a JobSelected event without a job. The mode string must not be null.
		iViewMode = inMode;
		if (iViewMode.equals("OM") || iViewMode.equals("CM"))
		{		
			OpenJob((PL_TJobElement)null);
		}
	}
	
	/**
	 * Get the view mode CM/OM/JM
	 */
	
	@Override
	public String GetViewMode() 
	{
		return iViewMode;
	}
	
	
	public void showInFilesView(BG_TURL fileUrl) {
	    // begin and endNavigation are paired in a finally block so a failing plugin request still
	    // closes the navigation.
	    iFrame.beginNavigation();
	    try {
	        Hashtable<String, Object> request = new Hashtable<>();
	        request.put("Action", "SelectFile");
	        request.put("File", fileUrl);
	        
	        // In OM the selector is first switched to container mode; CM and JM leave it as it is.
	        if (GetViewMode().equals("OM")) {
	            GetJobSelectorModel().SelectContainerMode();
	        }
	        
	        // The request is only performed after SelectPlugin, so getSelectedPlugin returns the
	        // files plugin that should handle SelectFile.
	        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.tgf.TGFS_TPilotPlugIn");
	        iFrame.getSelectedPlugin().performRequest(request);
	        
	        iFrame.toFront();
	    } finally {
	        iFrame.endNavigation();
	    }
	}

	public void showInTodoView(String todoId) {
	    Hashtable<String, Object> request = new Hashtable<>();
	    request.put("Action", "SelectTodo");
	    request.put("TodoID", todoId);
        
        // Unlike showInFilesView, both OM and JM switch to container mode here.
        if (GetViewMode().equals("OM") || GetViewMode().equals("JM")) {
            GetJobSelectorModel().SelectContainerMode();
        }
        iFrame.SelectPlugin("com.ralletor.bg.core.server.todo.todolist.TD_TPilotPlugin");
        iFrame.getSelectedPlugin().performRequest(request);
	}

	/**
	 * Each showIn method selects a plugin by class name and then runs the request on whatever
	 * plugin is selected afterwards, so the Action key and its companion keys must match what that
	 * plugin reads.
	 */
	public void showInFlexoPlatesView(String plateId) {	
	    Hashtable<String, Object> request = new Hashtable<>();
	    request.put("Action", "SelectPlate");
	    request.put("PlateID", plateId);
        
	    iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TJobPlatesPlugIn");
	    iFrame.getSelectedPlugin().performRequest(request);
	}

	/**
	 * Multi-plate variant: the whole ID list travels under PlateIDs with the action SelectPlates.
	 */
	public void showInFlexoPlatesView(List<String> plateIds) {
        Hashtable<String, Object> request = new Hashtable<>();
        request.put("Action", "SelectPlates");
        request.put("PlateIDs", plateIds);
        
        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TJobPlatesPlugIn");
        iFrame.getSelectedPlugin().performRequest(request);
	}
	
	public void showInMergedPlatesView(String mergedPlateId, String plateId) {	
	    Hashtable<String, Object> request = new Hashtable<>();
	    request.put("Action", "SelectPressPlate");
	    request.put("MergedPlateID", mergedPlateId);
	    request.put("PlateID", plateId);
        
	    iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history.D_TCDIHistoryPlugin");
	    iFrame.getSelectedPlugin().performRequest(request);
	}

	/**
	 * Multi-plate variant for merged plates, sent as SelectMergedPlates with the ID list under
	 * MergedPlateIDs.
	 */
	public void showInMergedPlatesView(List<String> mergedPlateIds) {
        Hashtable<String, Object> request = new Hashtable<>();
        request.put("Action", "SelectMergedPlates");
        request.put("MergedPlateIDs", mergedPlateIds);
        
        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history.D_TCDIHistoryPlugin");
        iFrame.getSelectedPlugin().performRequest(request);
	}
	
	public void showInExposerQueue(String deviceName, String mergedPlateId) {	
	    Hashtable<String, Object> request = new Hashtable<>();
	    request.put("Action", "SelectMergedPlate");
	    request.put("DeviceName", deviceName);
        request.put("MergedPlateID", mergedPlateId);
	    
	    iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.timeline.D_TCDITimelinePlugin");
	    iFrame.getSelectedPlugin().performRequest(request);
	}

	/**
	 * The table maps a device name to its merged plate IDs and goes under MergedPlateIds, spelled
	 * differently from the MergedPlateID key of the single-plate overload.
	 */
	public void showInExposerQueue(Hashtable<String, List<String>> deviceAndMergedPlateIds) {
        Hashtable<String, Object> request = new Hashtable<>();
        request.put("Action", "SelectMergedPlates");
        request.put("MergedPlateIds", deviceAndMergedPlateIds);
        
        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.timeline.D_TCDITimelinePlugin");
        iFrame.getSelectedPlugin().performRequest(request);
	}
	
	/**
	 * This and showInPlateMerger hand the request to SelectPlugin itself instead of calling
	 * performRequest afterwards.
	 */
	public void showInGangRun(String queue, List<String> queueEntryIds) {
        Hashtable<String, Object> request = new Hashtable<>();
        request.put("Action", "SelectQueueEntries");
        request.put("QueueName", queue);
        request.put("QueueIds", queueEntryIds);
        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns.PL_TGRPlugin", null, request);
	}

	public void showInPlateMerger(String queue, List<String> queueEntryIds) {
        Hashtable<String, Object> request = new Hashtable<>();
        request.put("Action", "SelectQueueEntries");
        request.put("QueueName", queue);
        request.put("QueueIds", queueEntryIds);
        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.PL_TMQPlugin", null, request);
	}
	
	/**
	 * The containers flag is not used; the IDs go to the tasks plugin as a FocusOnTaskIds request.
	 */
	public void showInTasksView(List<String> ids, boolean containers) 
	{
	    Hashtable<String,Object> request = new Hashtable<String, Object>();
	    request.put("Action", "FocusOnTaskIds");
	    request.put("TaskIds", ids);
	    iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksPlugin");
	    iFrame.getSelectedPlugin().performRequest(request);
	}
	
	/**
	 * Same tasks plugin, but it is given a whole filter set to focus on instead of a list of IDs.
	 */
	public void showInTasksView(DB_TFilterSet fs) 
	{
	    Hashtable<String,Object> request = new Hashtable<String, Object>();
	    request.put("Action", "FocusOnFilterSet");
	    request.put("FilterSet", fs);
	    
        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksPlugin");
        iFrame.getSelectedPlugin().performRequest(request);
	}
	
	public void showInTicketsView(List<String> ids) {
	    Hashtable<String, Object> request = new Hashtable<>();
	    request.put("Action", "Select");
	    request.put("Ids", ids);

	    iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.tgf.TGFS_TPilotPlugInTE");
	    iFrame.getSelectedPlugin().performRequest(request);
    }

    public void showInSmartNamesView(List<String> ids) {
        Hashtable<String, Object> request = new Hashtable<>();
        request.put("Action", "Select");
        request.put("Ids", ids);
        
        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNPlugin");
        iFrame.getSelectedPlugin().performRequest(request);
    }

    /**
     * The table maps queue names to entry IDs and is sent to the timeline plugin as one
     * SelectQueueEntries request.
     */
    public void showInTableQueueView(Hashtable<String, List<String>> queueEntryIds) {
        Hashtable<String, Object> request = new Hashtable<>();
        request.put("Action", "SelectQueueEntries");
        request.put("QueueEntryIds", queueEntryIds);
        
        iFrame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.timeline.D_TKongsbergTimelinePlugin");
        iFrame.getSelectedPlugin().performRequest(request);
    }
	
	/**
	 * Only in JM with the deleted job opened is the user warned and the job closed; in every case
	 * the job is removed from the selector model. The removal comes before the close so the model
	 * no longer lists the job when the JobSelected event goes out.
	 */
	protected synchronized void JobDeleted(String inUID )
	{
		PL_TJobElement openJob  = (PL_TJobElement)GetJob();
		if (GetJobSelectorModel().GetMode().equals("JM") && openJob != null && openJob.GetWrapper().getJID().equals(inUID))
		{
			Msg.error(iFrame, Loc.translate("pilot2.warning.jobdeleted"));
			GetJobSelectorModel().RemoveJob(inUID);
			OpenJob((PL_TJobElement)null);
		}
		else
		{
			GetJobSelectorModel().RemoveJob(inUID);
		}
	}
	
	/**
	 * These three forward folder changes to the provider whose handler the constructor registered,
	 * so handlers hear about them through the same event bus.
	 */
	void FolderChanged(BG_TURL inURL, String dir)
	{
		iFolderEventProvider.fireFolderUpdated(inURL, dir);
	}

	void FolderRemoved(BG_TURL inURL) {
		iFolderEventProvider.fireFolderRemoved(inURL);
	}

	void FolderAdded(BG_TURL inURL, String dir)
	{
		iFolderEventProvider.fireFolderAdded(inURL, dir);
		
	}
	
	public FS_TFolderEventProvider GetFolderEventProvider()
	{
		return iFolderEventProvider;
	}
	
	public PL_TProxyProvider GetProxyProvider()
	{
		return iProxyProvider;
	}
	
	public PL_TViewerHandler GetViewerHandler()
	{
		try
		{
			// Looked up by class from the proxy provider; a failed lookup is printed and gives
			// null, so callers must check it.
			return iProxyProvider.getResource(PL_TViewerHandler.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public TM_IEventConsumer GetTaskMonitorEventConsumer()
	{
		return iTMEventConsumer;
	}
	
	void addTMColActionPlugInFactory(TM_IColActionPlugInFactory inActionPlugInFactory)
	{
		iTMColActionPlugInFactories.add(inActionPlugInFactory);
	}
	
	/**
	 * Asks each registered factory for a plugin for the given column and gathers the non-null
	 * answers in factory order. If three factories are registered and only the second answers, the
	 * result has one element; if none answer, null is returned, never an empty array.
	 */
	public TM_IColActionPlugIn[] GetTMColActionPlugIn(int inCol)
	{
		ArrayList<TM_IColActionPlugIn> list = null;
		for (int i = 0; i < iTMColActionPlugInFactories.size(); i++)
		{
			TM_IColActionPlugIn plugin = iTMColActionPlugInFactories.get(i).GetColActionPlugIn(inCol);
			if (plugin != null)
			{
				if (list == null) list = new ArrayList<TM_IColActionPlugIn>(5);
				list.add(plugin);
			}
		}
		TM_IColActionPlugIn ret[] = null;
		if (list != null) 
		{
			ret = new TM_IColActionPlugIn[list.size()];
			list.toArray(ret);
		}
		return ret;
	}
	// marks the opened job as no longer used by the current user
	boolean SetCurrentJobUnUsed()
	{
		// Returns true only after a successful UnUseElem call; unreachable servers, no open job,
		// no job proxy, a missing JID and a failed call all give false. Errors are shown to the
		// user, not thrown.
		if (IsServersUnreachable()) return false;
		PL_TJobElement opened = (PL_TJobElement)GetJob();
		if (opened != null)
		{
			J_TProxy jproxy = iProxyProvider.GetJobProxy();
			if (jproxy != null) 
			{
				try
				{
					J_TJobWrapper wrapper = opened.GetWrapper();
					String jid = wrapper == null ? null : wrapper.getJID();
					if (jid == null) return false;
					jproxy.UnUseElem("job", jid, GetUser().toString2());
				}
				catch (ELM_ENoPermException e)
				{
					e.printStackTrace();
					Msg.error(iFrame, Loc.translate("p.err.NOPERM", e.getMessage()),e);
					return false;
				}
				catch (Exception e)
				{	
			        e.printStackTrace();
			        Msg.error(iFrame, Loc.translate("p.err.SET_UNUSE", e.getMessage()),e);
					return false;
				}
			}
			else return false;
		}
		else return false;
		return true;
	}
	
	// marks the opened job as used by the current user
	private void SetCurrentJobUsed()
	{
		// Silently does nothing when no job is open, the wrapper or JID is missing or there is no
		// job proxy; proxy failures are shown to the user but not thrown.
		PL_TJobElement opened = (PL_TJobElement)GetJob();
		if (opened == null)  return;
		J_TJobWrapper wrapper = opened.GetWrapper();
		String jid = wrapper == null ? null : wrapper.getJID();
		J_TProxy jproxy = iProxyProvider.GetJobProxy();
		if (jid != null && jproxy != null)
		{
			try
			{
				jproxy.UseElem("job", jid, GetUser().toString2());
			}
			catch (ELM_ENoPermException e)
			{
				e.printStackTrace();
				Msg.error(iFrame, Loc.translate("p.err.NOPERM", e.getMessage()),e);
			}
			catch (Exception e)
			{	
	            e.printStackTrace();
		        Msg.error(iFrame, Loc.translate("p.err.SET_USE", e.getMessage()),e);
		
			}
		}
	}
	
	private String GetCFSPath()
	{
		// Built once and cached, for example Tools/PilotPlus/Default for the default mode; close
		// resets it to null.
		if (iCFSPath == null) 
		{
			StringBuffer path = new StringBuffer(sCFSPath);
			path.append("/");
			path.append(iPilotMode);
			iCFSPath = path.toString();
		}
		return iCFSPath;
	}
	
	public boolean IsJobEnabled()
	{
		// Read once from the JobEnabled key, for example Tools/PilotPlus/Default/JobEnabled. A
		// failed read counts as enabled, and a true value is still turned to false when the
		// fljobenabled feature flag is off, so the key can only disable jobs.
		if (iJobEnabled == null) 
		{
			StringBuffer path = new StringBuffer(GetCFSPath());
			path.append("/");
			path.append(sJobCFSKey);
	
			CFS_TProxy cfsproxy = iProxyProvider.GetConfigServerProxy();
			try
			{
				// config key overrules fl feature enabled key only when its false
				iJobEnabled = (Boolean)cfsproxy.Get(path.toString());
			}
			catch	(Exception e)
			{
				iJobEnabled = Boolean.TRUE;
			}
			if (Boolean.TRUE.equals(iJobEnabled) && !BG_TPerm.FlexInfo("fljobenabled")) iJobEnabled = Boolean.FALSE;
			System.out.println("FLJOBENABLED " + iJobEnabled);
		}
		
		return iJobEnabled;
	}
	
	public boolean IsTodoEnabled()
	{
		if (iTodoEnabled == null) 
		{
			StringBuffer path = new StringBuffer(GetCFSPath());
			path.append("/");
			path.append(sTodoCFSKey);
	
			CFS_TProxy cfsproxy = iProxyProvider.GetConfigServerProxy();
			try
			{
				iTodoEnabled = (Boolean)cfsproxy.Get(path.toString());
			}
			catch	(Exception e)
			{
				iTodoEnabled = Boolean.TRUE;
			}
		}
		return iTodoEnabled;
	}	
	
	private void LoadExcludedMenuItemsFromCFS()
	{
		// Expects a Vector of item names under the ExcludedMenuItems key; the cast is unchecked,
		// so the stored value must really be a Vector.
		StringBuffer path = new StringBuffer(GetCFSPath());
		path.append("/");
		path.append(sCFSKeyExcludedMenuItems);

		CFS_TProxy cfsproxy = iProxyProvider.GetConfigServerProxy();
		try
		{
			iExcludedMenuItems = (Vector<String>)cfsproxy.Get(path.toString());
		}
		catch	(Exception e)
		{
			// by default all menu items allowed
			iExcludedMenuItems = new Vector<String>(0);
		}
	}	
	
	protected String GetPilotMode()
	{
		return iPilotMode;
	}
	
	public void SetFrame (PL_TFrame inFrame)
	{
		iFrame = inFrame;
	}
	
	/**
	 * Get the frame 
	 *
	 * @return the frame
	 */
	public  PL_TFrame getFrame()
	{
		return iFrame;
	}

	/**
	 * Get a job
	 */
	public PL_TJobElement GetJob(String inJID) throws Exception
	{
		// Goes straight to the job proxy without marking the job used; used for lookups and as the
		// fallback of SwitchJob.
		J_TJobWrapper wrapper = iProxyProvider.GetJobProxy().GetJob(inJID);
		return new PL_TJobElement(wrapper);
		
	}
	
	/**
	 * Switches a job using the elm proxy.
	 *  
	 * <br>It sets a job as unused and another job as used.
	 * 
	 * @return the new job, if an exception occurs the job fetched directly
	 */
	private PL_TJobElement SwitchJob(String inNewJID) throws Exception
	{
		// Passes the old JID, or null when nothing is open, together with the new one so the proxy
		// releases and claims in one step. A null wrapper from the proxy means the job is gone and
		// gives null. On any proxy error the message is shown and the job is fetched directly, so
		// it can still open without being marked used; that fallback throws when the fetch fails.
		String oldjob = null;
		if (iOpenedJob != null && iOpenedJob.GetWrapper() != null) oldjob = iOpenedJob.GetWrapper().getJID();
		J_TProxy jproxy = iProxyProvider.GetJobProxy();
		try
		{
			 J_TJobWrapper wrapper = jproxy.SwitchJob(oldjob, inNewJID, GetUser().toString2());
			 if (wrapper == null) return null;
			 return new PL_TJobElement(wrapper);
		}
		catch (ELM_ENoPermException e)
		{
			e.printStackTrace();
			Msg.error(iFrame, Loc.translate("p.err.NOPERM", e.getMessage()),e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(iFrame, Loc.translate("p.err.SWITCH_JOB", e.getMessage()),e);
		}
		return GetJob(inNewJID);
	}

	public synchronized void RefreshJob(String inJID)
	{
		try 
		{
			// Only the opened job is refreshed; any other JID is ignored. The element is replaced
			// by a freshly fetched one and handlers get a ContextJobUpdated event, and failures
			// are only printed.
			if (iOpenedJob  == null || !iOpenedJob.GetWrapper().getJID().equals(inJID)) return;
			iOpenedJob = GetJob(inJID);
			Hashtable<String,Object> evt = new Hashtable<String, Object>(1);
       		evt.put("Operation", "ContextJobUpdated");
			evt.put("Job", iOpenedJob);
			SendEvent(evt);
		}	   
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	public static BG_TUserInfo GetUser()
	{
		return sUser;
	}
	/*
	 * Set the user for all preferences
	 */
	static void SetUser(BG_TUserInfo inUser)
	{
		sUser = inUser;
		PL_TPreferenceModel.getInstance().SetUser(sUser);
	}
	
	/**
	 * Start the new job dialog to create a new job
	 * 
	 * @param inParent the parent frame
	 * @param jobTemplate a template that should be cloned
	 */
	public void NewJob( Frame inParent, PL_TJobElement jobTemplate) throws Exception
	{
		// The permission check comes first; without it an explanation is shown and no dialog
		// opens.
		if (!BG_TPerm.UAR(sJobUAR)) 
		{
			BG_EUARException.Msg(inParent, new BG_EUARException(sJobUAR));
			return;
		}
		PL_TNewJobStartDialog dlg = new PL_TNewJobStartDialog(inParent, GetProxyProvider(), jobTemplate);
		dlg.setVisible(true);
		// The new ID is read after setVisible returns; a null ID, for example when the dialog is
		// cancelled, opens nothing.
		String jid = dlg.GetNewJobID();
		dlg.dispose();
		if (jid != null) OpenJob(jid);
		
	}
	
	/**
	 * Open a existing job
	 * @param inParent the parent window
	 */
	public void SelectJob( Window inParent) throws Exception
	{
			
		Object dlgParent = null;
		Frame fParent = null;
		// The selection dialog needs a Frame, so for another window type the nearest Frame
		// ancestor is used.
		if (inParent instanceof Frame) fParent = (Frame)inParent; 
		else fParent = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, inParent);
		PL_TSelectionDialog dlg = new PL_TSelectionDialog(fParent, Loc.translate("pilot2.title.open"));
		dlg.showDialog();
		PL_TJobElement job = dlg.GetSelectedJob();  
		if (job != null) 
		{
			OpenJob(job);
		}
	}
	
	/**
	 * Activate Hot folders
	 * @param inParent the parent window
	 */
	public void ActivateHF(Frame inParent)
	{
		PL_THFActivityDialog dlg = new PL_THFActivityDialog(inParent, true); 					
		dlg.setVisible(true);	
	}
	
	/**
	 * Deactivate Hot folders
	 * @param inParent the parent window
	 */
	public void DeActivateHF(Frame inParent)
	{
		PL_THFActivityDialog dlg = new PL_THFActivityDialog(inParent, false); 					
		dlg.setVisible(true);	
	}
	
	/**
	 * Show preferences
	 * @param inParent the parent window
	 */
	public void ShowPreferences(Frame inParent)
	{
		PL_TPreferenceDlg dlg = new PL_TPreferenceDlg(inParent,  GetUser()); 					
		dlg.setVisible(true);	
	}
	
	
	/**
	 * Deletes the selected jobs after confirmation
	 */
	public boolean DeleteJobs(Frame inParent, PL_IJobSelection inSelection)
	{
		// Returns true once the user confirms and the delete dialog has been started, and false on
		// a missing permission or any other answer. The message and info text differ for one job
		// and several jobs.
		if (!BG_TPerm.UAR(sJobUAR)) 
		{
			BG_EUARException.Msg(inParent, new BG_EUARException(sJobUAR));
			return false;
		}
		BG_TAlertDialog dlg = new BG_TAlertDialog(inParent);
		dlg.setTitle(Loc.translate("pilot2.tit.removejob"));
		dlg.getYesButton().setText(Loc.translate("applications.caption.REMOVE"));
		if (inSelection.getSelectedCount() == 1)	
		{
			dlg.setMessage(Loc.translate("pilot2.info.areyousuredelete", inSelection.getSelectedJob().getName()));
			dlg.setInfo (Loc.translate("pilot2.warning.hotfoldersinjoblost"));
		}
		else
		{
			dlg.setMessage(Loc.translate("pilot2.info.areyousuredeletes"));
			dlg.setInfo (Loc.translate("pilot2.warning.hotfoldersinjobslost"));
		}
		BG_TCheckBox deletecontents = null; 
		// Users with the files permission get a checkbox to delete the job contents too; without
		// it the deletion always keeps the contents.
		if ( BG_TPerm.UAR(sFilesUAR))
		{
			deletecontents  = new BG_TCheckBox(Loc.translate("pilot2.check.deletecontents"));
			BG_TLineBox lineBox = new BG_TLineBox();
			lineBox.add(deletecontents);
			dlg.setOptionalContent(lineBox);
		}
		dlg.getYesButton().setVisible(true);
		dlg.getCancelButton().setVisible(true);
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
		if (dlg.getOption().equals(BG_TOptionPane.Option.YES)) 
		{
			boolean deleteCont = false;
			if (deletecontents != null) deleteCont = deletecontents.isSelected();
			PL_TJobDeleteDialog deleteDlg = new PL_TJobDeleteDialog(inParent,inSelection, this, deleteCont); 					
			deleteDlg.StartAction();
			deleteDlg = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Requests the deletion of the view files
	 * of the folders of the selected jobs
	 */
	public void CleanViewFilesForJobs(Frame inParent, PL_IJobSelection inSelection) throws Exception
	{
		try
		{
			// Nothing is requested when the selection has no folders; errors are printed rather
			// than passed on, so the declared exception is never raised from here.
			BG_TURL[] folders = inSelection.getSelectedURLs();
			if (folders != null && folders.length > 0)
				GetViewerHandler().GetFolderHFVHandler().RequestViewFilesDeletion(inParent,folders);
		}
		catch (Exception erh)
		{
			erh.printStackTrace();
		}
	} 
	
	/**
	 * Select a job in a dialog and open it
	 */
	public void FindAndOpenJob(Frame inParent)
	{		
		PL_TSelectionDialog dlg = new PL_TSelectionDialog(inParent, Loc.translate("pilot2.title.open"));
		dlg.showDialog();
		PL_TJobElement job = dlg.GetSelectedJob();
		if (job != null) 
		{
			OpenJob(job);
		}
	}
	
 
	/**
	 * Close the opened job
	 */
	 public void CloseJob() throws Exception
	 {
	 		OpenJob((PL_TJobElement)null);
	 }
	 
	 
	 /**
	  * Set the job properties 
	  */
	public void PropertiesJob(Window inParent, PL_TJobElement inJob) throws Exception
	{
	    PL_TJobDialog dialog = new PL_TJobDialog(inParent, inJob, GetProxyProvider());
	    dialog.setVisible(true);
	}
	
	/**
	 * Share jobs
	 * <p>
	 * @param inSharedJobs the jobs to share
	 * @param inParent the parent window
	 */
	/**
	 * Shares one job, as ShareJobs does for several.
	 */
	public void ShareJob(Window inParent, PL_TJobElement inJob)
	{
		// Wraps the one job in an immutable single-element list.
		ShareJobs(inParent, java.util.Collections.singletonList(inJob));
	}

	public void ShareJobs(Window inParent, List<PL_TJobElement> inSharedJobs)
	{	
	    PL_TShareJobDialog.shareJobs(inParent, inSharedJobs, GetProxyProvider());
	}
	
	/**
	 * Unshare jobs
	 * 
	 * @param unSharedJobs the jobs to unshare
	 * @param inParent the parent window
	 * @throws Exception 
	 */
	public void UnshareJobs(Window inParent, List<PL_TJobElement> unSharedJobs) throws Exception
	{	    
	    // Only jobs with a non-empty cloud ID whose master location is this one are unshared. For
	    // the first other job the name of its cloud master location is kept for the error text. If
	    // nothing qualifies, one job gets a message naming its master, or a not-shared message
	    // when no master name was found, and several jobs get a general message. An answer of 0 to
	    // the confirmation goes ahead.
	    String localName = getCloudProxy().getLocationName();
	    List<String> jobs2Unshare = new ArrayList<>(unSharedJobs.size());
	    String masterMLName = null;
	    for (PL_TJobElement job: unSharedJobs )
	    {
	        String id = job.GetWrapper().getCloudId();
	        if  (id != null && !id.isEmpty() && job.GetWrapper().isMasterLocation(localName))
	        {
	            jobs2Unshare.add(id);
	        }
	        else if  (masterMLName == null)
        	{
        		masterMLName  = job.GetWrapper().getCloudML();
        	}
	    }
	    if  (jobs2Unshare.isEmpty())
	    {
	    	if (unSharedJobs.size() == 1) 
        	{
	    		if (masterMLName != null)
	    		{          
	    			Msg.err(inParent, Loc.translate("pilot2.message.mastershouldunshare"), Loc.translate("pilot2.info.mastershouldunsharejob", masterMLName));
	    		}
	    		else
	    		{
	    			Msg.err(inParent, Loc.translate("pilot2.message.unsharenonsharedjob"), Loc.translate("pilot2.info.unsharenonsharedjob"));
	    		}
	    	
        	}
	    	else

	    	{
	    		Msg.err(inParent, Loc.translate("pilot2.message.mastershouldunshare"), Loc.translate("pilot2.info.mastershouldunsharejobs"));
	    	}
	    	return;
	    }
	    int	answer = Msg.yesc(inParent, Loc.translate("pilot2.message.unsharejobs"), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"));
	    if (answer == 0)
	    {
	        getCloudProxy().UnshareJobs(jobs2Unshare, UserInfo.Who().toString2());
	    }
	}
	
	/**
     * Synchronize a cloud job
     * 
     * @param inParent the parent window
     * @param inCloudJob a cloud job, if not a cloud job an error is shown
     * @throws Exception
     */
   public void SynchronizeJob(Window inParent,  PL_TJobElement inCloudJob) throws Exception
   {
       // A job without a cloud ID gets an error message and no request; a confirmed sync is sent
       // with the current user. Failures are shown in the frame, not thrown.
       String id = inCloudJob.GetWrapper().getCloudId();
       try
       {
           if (id != null)
           {
               int answer = Msg.yesc(inParent, Loc.translate("pilot2.message.synchronizejob", inCloudJob.getName()), Loc.translate("pilot2.info.synchronizejob"));
               if (answer != 0) return; 
               getCloudProxy().SynchronizeJob(UserInfo.Who().toString2(), id);
           }
           else
           {
               Msg.err(inParent, Loc.translate("pilot2.message.synchronizenoncloudjob"), Loc.translate("pilot2.info.synchronizenoncloudjob"));
           }
       }
       catch (Exception e)
       {
           e.printStackTrace();
           Msg.exerr(iFrame, Loc.translate("pilot2.error.synchronizejob"), e.getLocalizedMessage(), e);
       }
   }

    public void MoveJobs(Window inParent, List<PL_TJobElement> inJobList) throws Exception {

        // Stops before any dialog when the job permission is missing or job storage is not
        // enabled.
        if (!BG_TPerm.UAR(sJobUAR)) {
            BG_EUARException.Msg(inParent, new BG_EUARException(sJobUAR));
            return;
        }

        if (!PL_TJobStorageMonitor.getInstance().isJobStorageEnabled()) {
            Msg.err(inParent, Loc.translate("pilot2.message.jobstoragenotenabled.movejob"),
                    Loc.translate("pilot2.info.jobstoragenotenabled.movejob"));
            return;
        }

        // Works on a copy because refreshed job elements are written back into the list while it
        // is walked.
        List<PL_TJobElement> jobList = new ArrayList<>(inJobList);
        List<PL_TJobElement> validSelection = new ArrayList<>(jobList.size());
        for (int i = 0; i < jobList.size(); i++) {
            // verify if jobs are valid
            boolean skip = false;
            PL_TJobElement currentJob = jobList.get(i);
            // Loops until the job has a customer. The dialog offers try again, cancel, skip (only
            // for several jobs) and a job setup button that opens the properties dialog. Cancel
            // ends the whole move, skip drops this job, and try again fetches the job anew and
            // checks again.
            while (currentJob.GetCustomerWrapper() == null) {
                // currentJob has no customer
                final BG_TAlertDialog customerDlg = new BG_TAlertDialog(inParent);
                customerDlg.setTitle(Loc.translate("applications.title.ERROR"));
                customerDlg.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
                customerDlg.setMessage(Loc.translate("pilot2.message.nocustomer", currentJob.getName()));
                customerDlg.setInfo(Loc.translate("pilot2.info.movejobnocustomer"));
                customerDlg.getYesButton().setText(Loc.translate("applications.caption.TRY_AGAIN"));
                customerDlg.getYesButton().setVisible(true);
                customerDlg.getCancelButton().setVisible(true);
                if (jobList.size() > 1) {
                    customerDlg.getNoButton().setText(Loc.translate("applications.caption.SKIP"));
                    customerDlg.getNoButton().setVisible(true);
                }
                final PL_TJobElement finalCurrentJob = currentJob;
                customerDlg.addActionButton(
                        new BG_TButton(new AbstractAction(Loc.translate("pilot2.button.jobsetup")) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                try {
                                    new PL_TJobDialog(customerDlg, finalCurrentJob, GetProxyProvider()).setVisible(true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Msg.error(inParent,
                                            Loc.translate("p.err.JPROP", finalCurrentJob.getName(), ex.getMessage()),
                                            ex);
                                }
                            }
                        }));
                customerDlg.pack();
                customerDlg.setLocationRelativeTo(null);
                customerDlg.setVisible(true);
                if (BG_TOptionPane.Option.CANCEL.equals(customerDlg.getOption())) {
                    return;
                }
                if (BG_TOptionPane.Option.NO.equals(customerDlg.getOption())) {
                    skip = true;
                    break;
                }
                try {
                    // dlg was opened because customer not set
                    // try to refresh job and restart validation.
                    J_TJobWrapper job = GetProxyProvider().getResource(J_TProxy.class).GetJob((String) currentJob.GetUniqueID());
                    currentJob = new PL_TJobElement(job);
                    jobList.set(i,currentJob);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (!skip) {
                // verify if the jobs are shared and allowed to move
                try {
                    // A job with a cloud master location cannot be moved. With one job the dialog
                    // only has a yes button, which ends the move; with several it has cancel,
                    // which ends the move, and skip, which drops this job.
                    String cloudML = currentJob.GetWrapper().getCloudML();
                    if (cloudML != null) {
                        BG_TAlertDialog dlg = new BG_TAlertDialog(inParent);
                        dlg.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
                        dlg.setTitle(Loc.translate("applications.title.ERROR"));
                        dlg.setMessage(Loc.translate("pilot2.message.sharedjobscannotbemoved"));
                        dlg.setInfo(
                                Loc.translate("pilot2.info.sharedjobscannotbemoved", currentJob.getName(), cloudML));
                        if (jobList.size() > 1) {
                            dlg.getCancelButton().setVisible(true);
                        } else {
                            dlg.getYesButton().setVisible(true);
                        }
                        if (jobList.size() > 1) {
                            dlg.getNoButton().setText(Loc.translate("applications.caption.SKIP"));
                            dlg.getNoButton().setVisible(true);
                        }
                        dlg.pack();
                        dlg.setLocationRelativeTo(null);
                        dlg.setVisible(true);
                        if (BG_TOptionPane.Option.CANCEL.equals(dlg.getOption())) {
                            return;
                        }
                        if (BG_TOptionPane.Option.YES.equals(dlg.getOption())) {
                            return;
                        }
                        if (BG_TOptionPane.Option.NO.equals(dlg.getOption())) {
                            skip = true;
                        }
                    }
                    if (!skip) {
                        validSelection.add(currentJob);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Msg.error(inParent, Loc.translate("pilot2.message.failedtomovejob", currentJob.getName(),
                            ex.getMessage()), ex);
                    // Any error while checking a job stops the whole move after showing it.
                    return;
                }
            }
        }

        if (validSelection.isEmpty()) {
            return;
        }

        // Selects the jobs by exact name match joined with OR; for jobs named A and B the filter
        // is Name IS A OR Name IS B, with each name escaped for the IS rule.
        List<BG_IPredicate> predicateList = new ArrayList<>();
        for (PL_TJobElement job : validSelection) {
            if (job != null) {
                String s = BG_TStringRule.escape(job.getName(), BG_TStringRule.Operator.IS);
                BG_TStringRule r = new BG_TStringRule(BG_TStringRule.Operator.IS, s);
                predicateList.add(new BG_TComparisonPredicate("Name", r));
            }
        }
        BG_IPredicate[] predicates = new BG_IPredicate[predicateList.size()];
        predicateList.toArray(predicates);
        BG_TCompoundPredicate predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, predicates);

        String message;
        String info;
        if (validSelection.size() == 1) {
            message = Loc.translate("pilot2.message.movejob", validSelection.get(0).getName());
            info = Loc.translate("pilot2.info.movejob");
        } else {
            message = Loc.translate("pilot2.message.movejobs");
            info = Loc.translate("pilot2.info.movejobs");
        }

        // An answer of 0 confirms; the cloud proxy then moves every job that matches the filter,
        // and a failure is shown, not thrown.
        int answer = Msg.yesc(inParent, message, info);
        if (0 == answer) {
            try {
                getCloudProxy().NearlineJobToCloud(predicate, UserInfo.Who().toString2());
            } catch (Exception ex) {
                ex.printStackTrace();
                Msg.err(inParent, Loc.translate("pilot2.message.movejobsfailed"), ex.getLocalizedMessage());
            }
        }


    }
	
	/**
	 * Set the job properties 
	 */
	public void PropertiesJob(Frame inParent, String JID) throws Exception
	{
		// A null JID does nothing; a fetched job without a wrapper is reported as gone instead of
		// opening the dialog.
		if (JID != null)
		{
			PL_TJobElement job = GetJob(JID);
			if (job.GetWrapper() != null) PropertiesJob(inParent, job);
			else Msg.warning(iFrame, Loc.translate("p.err.JOPEN",Loc.translate("p.err.jobgone")));
		}
	
	}
	
	/**
	* Free all Resources
	*/
	public void close()
	{
		// Unhooks the listener from the sender before closing it and drops the cached flags and
		// paths. After this the context cannot send events, and IsJobEnabled and GetCFSPath would
		// read configuration again.
		if ( iSender != null )
		{
			iSender.RemoveHandler(iListener);
			iSender = null;
		}
		if (iListener != null)
		{
			iListener.close();
			iListener = null;
		}
		iClipboard.clear();
		iClipboard = null;
		iFrame = null;
		iJobEnabled = null;
		iTodoEnabled = null;
		iPilotMode = null;
		iCFSPath = null;
		if (iPFL != null)
		{
			PL_TPreferenceModel.getInstance().removePreferenceListener(iPFL);
		}
		iPFL = null;
	}

    @Override
    public PL_IPluginHandler getPluginHandler()
    {
        return iPluginHandler;
    }
    
    /**
     * Turns every preference change into a PreferenceChanged event; null old or new values are
     * left out because the Hashtable cannot hold them.
     */
    private class PreferenceHandler implements PL_IPreferenceListener
    {

		@Override
		public void preferenceChanged(String inKey, Object newVal,
				Object oldVal) 
		{
			 try 
		       {
		       	Hashtable<String,Object> evt = new Hashtable<String,Object>(4);
		       	evt.put("Operation", "PreferenceChanged");
		       	evt.put("Key", inKey);
		       	if (newVal != null) evt.put("NewVal", newVal);
		       	if (oldVal != null) evt.put("OldVal", oldVal);
				SendEvent(evt);
		    	 
		       }
		       catch (Exception e)
		       {
		    	   e.printStackTrace();
		       }
				
		}
    }
    
    /**
     * Static, so it has no link to this context; each call finds the first visible Pilot frame
     * among all open frames and uses that frame's context. With no such frame or context it prints
     * a note and does nothing.
     */
    private static class TaskMonitorEventConsumer implements TM_IEventConsumer
    {
        
        public void GoToFile(BG_TURL inFile)
        {
            PL_TFrame frame = getFrame();
            if (frame == null) 
            {
                System.out.println("PL_TTaskMonitorEventConsumer: No PL_TFrame found, set so the files cannot be opened");
                return;
            }
            PL_TFrameContext frameContext = frame.GetFrameContext();
            if (frameContext == null)
            {
                System.out.println("PL_TTaskMonitorEventConsumer: No PL_TFrameContext found, set so the files cannot be opened");
                return;
            }
            frameContext.showInFilesView(inFile);
        }
        
        public void GoToTask(String inTaskUID)
        {
            GoToTask(inTaskUID, false);
        }

        public void GoToTask(String inTaskUID, boolean inNewWindow)
        {
            PL_TFrame frame = getFrame();
            if (frame == null) 
            {
                System.out.println("PL_TTaskMonitorEventConsumer: No PL_TFrame found, set so the task cannot be opened");
                return;
            }
            PL_TFrameContext frameContext = frame.GetFrameContext();
            if (frameContext == null)
            {
                System.out.println("PL_TTaskMonitorEventConsumer: No PL_TFrameContext found, set so the files cannot be opened");
                return;
            }
            // When the tasks plugin is already selected, the task ID goes through the clipboard
            // under Task and the plugin is shown again, in a new tab if asked.
            if ("com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksPlugin".equals(frame.getSelectedPlugin().getClass().getName()))
            {
                frameContext.addClipboardElement("Task", inTaskUID);
                if (inNewWindow)
                {
                    frame.newTab();
                }
                frame.getSelectedPlugin().show();
            }
            else
            {
                // On macOS a frame marked inactive is marked active again, either on its root pane
                // or on the plugin panel, depending on what ShowMonitor returns.
                if (BG_TSystem.MAC_OS_X)
                {
                    // read whether the frame is marked as active
                    Boolean active =
                            (Boolean) frame.getRootPane().getClientProperty("Frame.active");
    
                    // mark it active again if it is marked inactive
                    if (active == Boolean.FALSE)
                    {
                        if (frame.getSelectedPlugin().ShowMonitor())
                        {
                            BGUtilities.putClientPropertyRecursive(frame.getRootPane(),
                                    "Frame.active", Boolean.TRUE);
                        }
                        else
                        {
                            BGUtilities.putClientPropertyRecursive(
                                    frame.getSelectedPlugin().getPanel(), "Frame.active", Boolean.TRUE);
                        }
                    }
                }
    
                if (inNewWindow)
                {
                    frame.newTab();
                }
                frameContext.addClipboardElement("Task", inTaskUID);
                frame.SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksPlugin");
            }
            frame.toFront();
        }

        private PL_TFrame getFrame()
        {
            // Frame.getFrames lists every frame of the application, so with several Pilot windows
            // the first visible one in that list is chosen.
            Frame frames[] = Frame.getFrames();
            for (int i = 0; i < frames.length; i++)
            {
                if (frames[i].isVisible() && frames[i] instanceof PL_TFrame)
                {
                    return (PL_TFrame)frames[i];
                }
            }
            return null;
        }
        
    } // end of TaskMonitorEventConsumer
    
    /**
     * Inner, not static, so the picker is given this context.
     */
    private class TaskBrowser implements TM_ITaskBrowser
    {

        @Override
        public TM_TTask pick(Window inParentWindow, BG_TCompoundPredicate inFilter)
        {
            
           return PL_TTaskBrowser.pick(inParentWindow, PL_TFrameContext.this, inFilter);
            
        }
        
    }// end of TaskBrowser
    
    private CM_TProxy getCloudProxy() throws Exception
    {
        // Goes through the frame's own context, so SetFrame must have run; the result is the cloud
        // proxy resource from that context's provider.
        return iFrame.GetFrameContext().GetProxyProvider().getResource(CM_TProxy.class);
    }
}
