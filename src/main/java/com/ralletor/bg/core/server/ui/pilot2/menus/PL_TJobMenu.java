/*
 * Builds the Job menu of a pilot2 frame and turns its commands into calls on the frame context,
 * the tool handler or the cloud proxy. The constructor creates one JobAction per command and adds
 * each through CreateItem, with separators between groups that are not empty; some groups depend
 * on license or flex flags, so their action fields can stay null. Each JobAction's actionPerformed
 * works out an owner window and the context's current job selection, then branches on its action
 * command. UpdateMenu and the filter-model listener enable actions and refresh the Archive and
 * Reprint submenus from the selection. BGFree detaches the listener and releases the menus.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.PL_IJobSelection;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterManagerDialog;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.plugins.joboverview.PL_TJobOverviewFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.tasks.PL_TTaskLink;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class PL_TJobMenu extends PL_TMenu
{
	/**
	 * License flags cached across all instances; null means the flag has not been queried yet, and
	 * once set the value is reused without asking BG_TPerm again.
	 */
	private static Boolean sViewerLic = null;
	private static Boolean sArchLic = Boolean.FALSE;
	private static Boolean sReprintLic = null;
	
	/**
	 * Archive and Reprint submenus; each is created only when its license check passes, so code
	 * that touches them must apply the same check first.
	 */
	private JMenu iArchMenu;
	private JMenu iReprintMenu;
	
	/**
	 * Ticket actions last fetched for each submenu, kept so they can be rebuilt into the submenu.
	 */
	private Action[] iArchAcs;
	private Action[] iReprintAcs;

	private JobAction iNewAc;
	private JobAction iOpenAc;
	private JobAction iPropAc;
	private JobAction iFindAc;
	private JobAction iRestoreAc;
	private JobAction iRemoveAc;
	private JobAction iFilterAc;
	private JobAction iExportAc;
	private JobAction iShareAc;
	private JobAction iSynchronizeAc;
	private JobAction iSynchronizeAllAc;
	private JobAction iUnshareAc;
	private JobAction iCleanViewFilesAc;
	
	/**
	 * Filter-model listener; registered only when the archive or reprint license is present, and
	 * removed again in BGFree.
	 */
	private PropertyChangeHandler iPPCL = null;

	/**
	 * Frame context that provides the current selection, the clipboard elements, the proxy
	 * provider and the job operations.
	 */
	private PL_TFrameContext iContext;

	/**
	 * Returns the cached archive flag and queries the "flgretriever" flex feature only while the
	 * cache is null; a failed query is logged and cached as false, so it is not retried.
	 */
	public static boolean HasArchLic() {
		if (sArchLic == null) {
			try {
				sArchLic = BG_TPerm.FlexInfo("flgretriever") ? Boolean.TRUE : Boolean.FALSE;
			} catch (Exception ex) {
				ex.printStackTrace();
				sArchLic = Boolean.FALSE;
			}
		}
		return sArchLic;
	}

	/**
	 * Same lazy cache as the other license checks, for the "flreprint" feature: the first call
	 * queries BG_TPerm and stores the result, and an exception stores false.
	 */
	public static boolean HasReprintLic() {
		if (sReprintLic == null) {
			try {
				sReprintLic = BG_TPerm.FlexInfo("flreprint") ? Boolean.TRUE : Boolean.FALSE;
			} catch (Exception ex) {
				ex.printStackTrace();
				sReprintLic = Boolean.FALSE;
			}
		}
		return sReprintLic;
	}

	/**
	 * Lazy cache for the "flbstviewer" feature; the result decides whether the clean-view-files
	 * action exists at all.
	 */
	public static boolean HasViewerLic() {
		if (sViewerLic == null) {
			try {
				sViewerLic = BG_TPerm.FlexInfo("flbstviewer") ? Boolean.TRUE : Boolean.FALSE;
			} catch (Exception ex) {
				ex.printStackTrace();
				sViewerLic = Boolean.FALSE;
			}
		}
		return sViewerLic;
	}
	
	/**
	 * Maps an action command string to its action field, or returns null for an unknown command. A
	 * known command can still return null when its feature was not licensed or enabled at
	 * construction, or after BGFree has cleared the field.
	 */
	public Action GetAction(String aActionCommand)
	{
		if("newjob".equals(aActionCommand))
		{
			return iNewAc;
		}
		else if("propertiesjob".equals(aActionCommand))
		{
			return iPropAc;
		}
		else if("findjob".equals(aActionCommand))
		{
			return iFindAc;
		}
		else if("jobfilters".equals(aActionCommand))
			return iFilterAc;
		else if("removejob".equals(aActionCommand))
		{
			return iRemoveAc;
		}
		else if("restorejob".equals(aActionCommand))
		{
			return iRestoreAc;
		}
		else if("openjob".equals(aActionCommand))
		{
			return iOpenAc;
		}
		else if("exportjob".equals(aActionCommand))
		{
			return iExportAc;
		}
		else if("sharejob".equals(aActionCommand))
		{
			return iShareAc;
		}
		else if("synchronizejob".equals(aActionCommand))
		{
			return iSynchronizeAc;
		}
		else if("synchronizealljobs".equals(aActionCommand))
		{
			return iSynchronizeAllAc;
		}
		else if("unsharejob".equals(aActionCommand))
		{
			return iUnshareAc;
		}
		else if("cleanviewfiles".equals(aActionCommand))
		{
			return iCleanViewFilesAc;
		}
		else
			return null;
	}

	/**
	 * When the context already has a job open and no selection is passed, the current enabled
	 * states are left as they are. Otherwise exactly one selected job enables export, share,
	 * unshare, synchronize, remove and properties. Two or more keep only export and remove
	 * enabled, and an empty or null selection disables all six. Null checks skip actions that were
	 * never created. The Archive and Reprint submenus are refreshed in every case that does not
	 * return early.
	 */
	public void UpdateMenu(PL_IJobSelection aSelection)
	{
		//update based on job selection
		if(iContext.GetJob() != null && aSelection == null)
			return;
		
		if(aSelection != null && aSelection.getSelectedCount() > 0)
		{	
			if(aSelection.getSelectedCount() == 1)
			{
				if(iExportAc != null) iExportAc.setEnabled(true);
				if(iShareAc != null) iShareAc.setEnabled(true);
				if(iUnshareAc != null) iUnshareAc.setEnabled(true);
				if(iSynchronizeAc != null) iSynchronizeAc.setEnabled(true);
				if(iRemoveAc != null) iRemoveAc.setEnabled(true);
				if(iPropAc != null) iPropAc.setEnabled(true);
			}
			else
			{
				if(iExportAc != null) iExportAc.setEnabled(true);
				if(iShareAc != null) iShareAc.setEnabled(false);
				if(iSynchronizeAc != null) iSynchronizeAc.setEnabled(false);
				if(iUnshareAc != null) iUnshareAc.setEnabled(false);
				if(iRemoveAc != null) iRemoveAc.setEnabled(true);
				if(iPropAc != null) iPropAc.setEnabled(false);
			}
		}	
		else
		{
			if(iExportAc != null) iExportAc.setEnabled(false);
			if(iShareAc != null) iShareAc.setEnabled(false);
			if(iSynchronizeAc != null) iSynchronizeAc.setEnabled(false);
			if(iUnshareAc != null) iUnshareAc.setEnabled(false);
			if(iRemoveAc != null) iRemoveAc.setEnabled(false);
			if(iPropAc != null) iPropAc.setEnabled(false);
		}
		
		// Runs even when the selection is empty, so the submenus are disabled along with the
		// actions.
		updateArchiveMenu(aSelection);
		updateReprintMenu(aSelection);
	}

    /**
     * Passes the restore request to the restore tool through context clipboard elements. The job
     * folder URL is stored only when known, the "Restore_Job" flag is always set, and both keys
     * are cleared once toolselected returns, so they do not remain in the context for later tool
     * launches.
     */
    public void RestoreJob(Window aParent, BG_TURL aJobURL) {
        if (aJobURL != null) {
            iContext.addClipboardElement("Archive_Restore", aJobURL);
        }
        iContext.addClipboardElement("Restore_Job", Boolean.TRUE);
        PL_TToolHandler.GetInstance().toolselected(aParent, Loc.translate("p.m.JRESTORE"), "com.ralletor.bg.print.gr.server.goldenretriever.PL_TGoldenRetrieverPlugin", "golden_retriever_16x16", null, iContext);
        iContext.clearClipboardElement("Archive_Restore");
        iContext.clearClipboardElement("Restore_Job");
	}

	public PL_TJobMenu(PL_TFrameContext aContext, boolean aDefaultMenuBar)
	{
		// Groups are built in a fixed order: new/open/properties, find, archive/reprint submenus,
		// restore, remove, cloud actions, clean view files and filters. count holds how many items
		// CreateItem reported as added since the last separator. A separator is added only when
		// that count is non-zero, so a group with no items adds no separator.
		super(aContext, Loc.translate("p.m.JOB"), aDefaultMenuBar);

		iContext = aContext;

		int count = 0;
		
		if (HasArchLic() || HasReprintLic()) {
			// The handler is registered only when at least one of the two submenus it refreshes
			// will exist.
			iPPCL = new PropertyChangeHandler();
			TGFS_TTicketFilterModel.GetInstance().addPropertyChangeListener(iPPCL);
		}

		// Accelerator is Alt plus the platform menu shortcut key plus N; open and properties use O
		// and J the same way, and find adds Shift to the O combination.
		iNewAc = new JobAction(Loc.translate("p.m.JNEW"), KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "newjob");
		iNewAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JNEW"));
		iNewAc.putValue(AbstractAction.SMALL_ICON, BG_TImageIcon.LoadImageFor("job_new_menu"));
		if (CreateItem(iNewAc, "newjob"))
			++count;
		

		iOpenAc = new JobAction(Loc.translate("p.m.JOPEN"), KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "openjob");
		iOpenAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JOPEN"));
		if (CreateItem(iOpenAc, "openjob"))
			++count;

		iPropAc = new JobAction(Loc.translate("p.m.JPROP"), KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.ALT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "propertiesjob");
		iPropAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JPROP"));
		if (CreateItem(iPropAc, "propertiesjob"))
			++count;
		
		if (count != 0) {
			addSeparator();
			count = 0;
		}

		
		iFindAc = new JobAction(Loc.translate("p.m.JFIND"), KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "findjob");
		iFindAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JFIND"));
		if (CreateItem(iFindAc, "findjob"))
			++count;

		if (count != 0) {
			addSeparator();
			count = 0;
		}

		if (HasArchLic()) {
			iArchMenu = new JMenu(Loc.translate("p.m.ARCH"));
		    add(iArchMenu);
		}

		if (HasReprintLic()) {
			// The Reprint submenu fills its items lazily when it opens; it starts disabled on the
			// default menu bar and enabled otherwise.
			iReprintMenu = new ReprintMenu();
			iReprintMenu.setEnabled(!isDefaultMenuBar());
		    add(iReprintMenu);
		}
		
		if (HasArchLic()) {
			// Restore has no shortcut and is created only with the archive license, matching the
			// check on the Archive submenu.
			iRestoreAc = new JobAction(Loc.translate("p.m.JRESTORE"), null, "restorejob");
			iRestoreAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JRESTORE"));
			if (CreateItem(iRestoreAc, "restorejob"))
				++count;
			
			if (count != 0) {
				addSeparator();
				count = 0;
			}
		}
			
		if (count != 0) {
			addSeparator();
			count = 0;
		}

		iRemoveAc = new JobAction(Loc.translate("p.m.JREMOVE"), null, "removejob");
		iRemoveAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JREMOVE"));
		if (CreateItem(iRemoveAc, "removejob"))
			++count;
		
		// The four cloud actions exist only when the "aecloudenable" flex flag is set; otherwise
		// their fields stay null, and UpdateMenu and GetAction allow for that.
		if (BG_TPerm.FlexInfo("aecloudenable")) 
		{
			if (count != 0) {
				addSeparator();
				count = 0;
			}
			
			iShareAc = new JobAction(Loc.translate("p.m.JSHARE"), null, "sharejob");
			iShareAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JSHARE"));
			if (CreateItem(iShareAc, "sharejob"))
				++count;
			
			iSynchronizeAc = new JobAction(Loc.translate("p.m.JSYNCHRONIZE"), null, "synchronizejob");
			iSynchronizeAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JSYNCHRONIZE"));
			if (CreateItem(iSynchronizeAc, "synchronizejob"))
				++count;
			
			iSynchronizeAllAc = new JobAction(Loc.translate("p.m.JSYNCHRONIZEALL"), null, "synchronizealljobs");
			iSynchronizeAllAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JSYNCHRONIZEALL"));
			if (CreateItem(iSynchronizeAllAc, "synchronizealljobs"))
				++count;
			
			iUnshareAc = new JobAction(Loc.translate("p.m.JUNSHARE"), null, "unsharejob");
			iUnshareAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JUNSHARE"));
			if (CreateItem(iUnshareAc, "unsharejob"))
				++count;
		}

		if (count != 0) {
			addSeparator();
			count = 0;
		}

		if (HasViewerLic())
		{
			iCleanViewFilesAc = new JobAction(Loc.translate("appl.fs.popup.cleanviewfiles"), null, "cleanviewfiles");
			iCleanViewFilesAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JCVF"));
			if (CreateItem(iCleanViewFilesAc, "cleanviewfiles"))
				++count;

			if (count != 0) {
				addSeparator();
				count = 0;
			}
		}
		
		// Filters is the last item, so no separator follows it.
		iFilterAc = new JobAction(Loc.translate("p.m.JFILTERS"), null, "jobfilters");
		iFilterAc.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.JFILTERS"));
		if (CreateItem(iFilterAc, "jobfilters"))
			++count;

	}

	@Override
	public void BGFree() {
		if (iPPCL != null) {
			TGFS_TTicketFilterModel.GetInstance().removePropertyChangeListener(iPPCL);
		}
		
		if (iArchMenu != null) {
			iArchMenu.removeAll();
		}	

		if (iReprintMenu != null) {
			iReprintMenu.removeAll();
		}	
		
		iNewAc = null;
	    iOpenAc = null;
	    iPropAc = null;
	    iFindAc = null;
	    iRestoreAc = null;
	    iRemoveAc = null;
	    iFilterAc = null;
	    iArchMenu = null;
	    iReprintMenu = null;
	}


	/**
	 * Rebuilds the Archive submenu from the "Archive" tickets for a non-empty selection. For
	 * example, if GetTickets returns three actions for two selected jobs, the menu gets three
	 * items and is enabled. A null or empty result, or no selection, leaves the menu disabled.
	 * iArchMenu is non-null here because the constructor created it under the same cached license
	 * check.
	 */
	private void updateArchiveMenu(PL_IJobSelection aSelection) {
		if (HasArchLic()) {
			if (aSelection != null && aSelection.getSelectedCount() > 0) {
				iArchAcs = PL_TTaskLink.GetTickets(aSelection, "Archive", iContext.GetProxyProvider());
				iArchMenu.removeAll();
				if (iArchAcs != null && iArchAcs.length != 0) {
					for (int i = 0; i < iArchAcs.length; i++) {
						iArchMenu.add(iArchAcs[i]);
					}
					iArchMenu.setEnabled(true);
				}
				else
					iArchMenu.setEnabled(false);
			}
			else
				iArchMenu.setEnabled(false);
		}
	}
	
	/**
	 * Only sets the enabled state and empties the Reprint submenu; its items are fetched each time
	 * the menu opens, in MenuHandler.menuSelected.
	 */
	private void updateReprintMenu(PL_IJobSelection aSelection) {
		if (HasReprintLic()) {
			if (aSelection != null && aSelection.getSelectedCount() > 0) {
				iReprintMenu.setEnabled(true);
				iReprintMenu.removeAll();
			}
			else
				iReprintMenu.setEnabled(false);
		}
	}
	
	/**
	 * Menu action that stores its action command and optional accelerator; all JobActions share
	 * one actionPerformed that branches on the command.
	 */
	private class JobAction extends AbstractAction
	{
		public JobAction(String aName, KeyStroke aShortCut, String aActionCommand)
		{
			super(aName);
			
			if (aShortCut != null) putValue(AbstractAction.ACCELERATOR_KEY, aShortCut);
			putValue(AbstractAction.ACTION_COMMAND_KEY, aActionCommand);
		}
		
		/**
		 * The owner frame comes from the event source's component tree, falling back to
		 * getLastWindow when none is found. Branches that cast owner to JFrame need the resolved
		 * owner to be a JFrame. The selection is read from the context at the moment of the click,
		 * not from the last UpdateMenu call.
		 */
		public void actionPerformed(ActionEvent aEvent) {
			
			String action = aEvent.getActionCommand();
			System.out.println("Action Performed in Job Menu: " + action);
			
			Frame owner = BGUtilities.FrameForComponent(((Component)aEvent.getSource()));
			if (owner == null)
				owner = getLastWindow();
			
			PL_IJobSelection select = iContext.GetSelectedJobs();

            // Restore uses the selected job's folder when there is one, and otherwise starts the
            // restore tool without a URL.
            if ("restorejob".equals(action)) {
                BG_TURL inFolder = null;
                if (select != null) {
                    PL_TJobElement job = select.getSelectedJob();
                    if (job != null) {
                        inFolder = job.GetJobFolder();
                    }
                }
                RestoreJob(owner, inFolder);
            }
			else if ("exportjob".equals(action)) {
				// Copies the selected URLs into a list and puts it under the same
				// "Archive_Restore" key that RestoreJob uses for a single URL. The key is cleared
				// after the export tool returns.
				if (select != null && select.getSelectedCount() > 0) {
					BG_TURL[] urls = select.getSelectedURLs();
					ArrayList<BG_TURL> urlList = new ArrayList<>(urls.length + 1);
					for (BG_TURL url : urls) {
						urlList.add(url);
					}
					//add the urls to the application
					iContext.addClipboardElement("Archive_Restore", urlList);
					PL_TToolHandler.GetInstance().toolselected((Component)aEvent.getSource(), Loc.translate("p.m.JEXPORT"), "com.ralletor.bg.print.gr.server.export.PL_TExport", "Job_export_16x16", null, iContext); 
					iContext.clearClipboardElement("Archive_Restore");
				}
			}
			else if("sharejob".equals(action))
			{
				// Share, unshare and synchronize act only on exactly one selected job, matching
				// the states set in UpdateMenu. Share and unshare failures are only printed, while
				// synchronize failures also show an error dialog.
				if (select != null && select.getSelectedCount() == 1) 
					try
					{
						PL_TJobElement job = select.getSelectedJob();
						iContext.ShareJob(owner, job);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
			}
			else if("unsharejob".equals(action))
			{
				if (select != null && select.getSelectedCount() == 1) 
					try
					{
						PL_TJobElement job = select.getSelectedJob();
						iContext.UnshareJobs(iContext.getFrame(), Collections.singletonList(job));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
			}
			else if("synchronizejob".equals(action))
			{
				if (select != null && select.getSelectedCount() == 1)
				{
					PL_TJobElement job = select.getSelectedJob();
					try
					{
						iContext.SynchronizeJob(iContext.getFrame(), job);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.exerr(iContext.getFrame(), Loc.translate("pilot2.error.synchronizejob"), ex.getLocalizedMessage(), ex);
					}
				}
			}
			else if("synchronizealljobs".equals(action))
			{
				try
				{
					// Synchronizing all jobs runs only after the user answers YES to the
					// confirmation; the cloud proxy receives the current user's identity string.
					if (Msg.yesc(iContext.getFrame(), Loc.translate("pilot2.message.synchronizejobs"), Loc.translate("pilot2.info.synchronizejobs")) == Msg.YES)
					{
						getCloudProxy().SynchronizeAllJobs(UserInfo.Who().toString2());
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.exerr(iContext.getFrame(), Loc.translate("pilot2.error.synchronizealljobs"), ex.getLocalizedMessage(), ex);
				}
			}
			else if("importjob".equals(action))
			{
				PL_TToolHandler.GetInstance().toolselected((Component)aEvent.getSource(), Loc.translate("p.m.JIMPORT"), "com.ralletor.bg.print.gr.server.export.PL_TImport", "Job_import_16x16", null, iContext);
			}
			else if(action.equals("openjob"))
			{
				// The busy state is set on the content pane before the call and cleared in
				// finally, so an exception that is reported by Msg.error still ends the busy
				// state.
				BGUtilities.setGlobalBusyOn(((JFrame)owner).getContentPane());
				
				try {
					iContext.SelectJob(owner);
				}
				catch (Exception e) {
					e.printStackTrace();
					Msg.error(owner, Loc.translate("p.err.JOPEN", e.getMessage()), e);
				}
				finally  {
					BGUtilities.setGlobalBusyOff(((JFrame)owner).getContentPane());
				}
			}
			else if(action.equals("propertiesjob"))
			{    	
				BGUtilities.setGlobalBusyOn(((JFrame)owner).getContentPane());

				try 
				{
					// The job comes from the selection, and properties are opened only when a
					// single selected job is available.
					PL_TJobElement job = select.getSelectedJob();
					
					if(job != null)
					{	
						try
						{
							iContext.PropertiesJob(owner, job);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Msg.error(owner, Loc.translate("p.err.JPROP", job.getName(), e.getMessage()), e);
						}
					}
				}	
				finally 
				{
					BGUtilities.setGlobalBusyOff(((JFrame)owner).getContentPane());
				}
			}
			else if(action.equals("removejob"))
			{	
				// Remove and clean view files set the busy state on the owner frame itself rather
				// than on its content pane, and they act only on a non-empty selection.
				BGUtilities.setGlobalBusyOn(owner);

				try {
					if (select != null && select.getSelectedCount() > 0)
						iContext.DeleteJobs(owner, select);
				} catch (Exception e) {
					e.printStackTrace();
					Msg.error(owner, Loc.translate("p.err.JDELETE", e.getMessage()), e);
				}
				finally  {
					BGUtilities.setGlobalBusyOff(owner);
				}
			}
			else if(action.equals("cleanviewfiles"))
			{	
				BGUtilities.setGlobalBusyOn(owner);

				try {
					if (select != null && select.getSelectedCount() > 0)
						iContext.CleanViewFilesForJobs(owner, select);
				} catch (Exception e) {
					e.printStackTrace();
					Msg.error(owner, Loc.translate("p.err.JCVF", e.getMessage()), e);
				}
				finally  {
					BGUtilities.setGlobalBusyOff(owner);
				}
			}
			else if(action.equals("newjob"))
			{	
				BGUtilities.setGlobalBusyOn(((JFrame)owner).getContentPane());

				try {
					// New job passes the selected job, or null when there is no selection, to the
					// context.
					PL_TJobElement job = null;
					if (select != null)
						job = select.getSelectedJob();
					
					iContext.NewJob(owner, job);
				}
				catch (Exception e) {
					e.printStackTrace();
					Msg.error(owner, Loc.translate("p.err.JNEW", e.getMessage()), e);
				}
				finally  {
					BGUtilities.setGlobalBusyOff(((JFrame)owner).getContentPane());
				}
			}
			else if(action.equals("findjob"))
			{    	
				BGUtilities.setGlobalBusyOn(((JFrame)owner).getContentPane());
				
				try {
					iContext.FindAndOpenJob(owner);
				}
				catch (Exception e) {
					e.printStackTrace();
					Msg.error(owner, Loc.translate("p.err.JFIND", e.getMessage()), e);
				}
				finally  {
					BGUtilities.setGlobalBusyOff(((JFrame)owner).getContentPane());
				}
			}
			else if("jobfilters".equals(action))
			{
				BGUtilities.setGlobalBusyOn(((JFrame)owner).getContentPane());
				
				try {
					// The filter provider is bound to this frame context before the filter manager
					// dialog is built on it.
					PL_TJobOverviewFilterProvider lFiltProvider = new PL_TJobOverviewFilterProvider();
					lFiltProvider.init(iContext);
					PL_TFilterManagerDialog lDlg = new PL_TFilterManagerDialog(owner, lFiltProvider);
					lDlg.setVisible(true);
				}
				catch (Exception e) {
					e.printStackTrace();
					Msg.error(owner, Loc.translate("p.err.JFILTERS", e.getMessage()), e);
				}
				finally {
					BGUtilities.setGlobalBusyOff(((JFrame)owner).getContentPane());
				}
			}
		}
		
	}

	///////////////////////////////////////////////////////////////////	
	// 
	// Reprint menu management 
	//
	///////////////////////////////////////////////////////////////////
	private class ReprintMenu extends JMenu {
		
		/**
		 * Entries are rebuilt by the menu listener each time the menu is opened.
		 */
		public ReprintMenu () {
			super(Loc.translate("p.m.REPRINT"));
			
			addMenuListener(new MenuHandler());
		}
		
		private class MenuHandler implements MenuListener {

			@Override
			public void menuCanceled(MenuEvent e) {
				
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuSelected(MenuEvent e) {
				//build the menu
				ReprintMenu.this.removeAll();
				
				PL_IJobSelection select = iContext.GetSelectedJobs();
				iReprintAcs = PL_TTaskLink.GetTickets(select, "Reprint", iContext.GetProxyProvider());
				
				if (iReprintAcs != null) {
					for (int i = 0; i < iReprintAcs.length; i++) {
						iReprintMenu.add(iReprintAcs[i]);
					}
				}				
			}
		}
	}
	
	/**
	 * Listens to the ticket filter model and refreshes both submenus only for the "TF" property;
	 * other property names are ignored.
	 */
	private class PropertyChangeHandler implements PropertyChangeListener  {

		@Override
		public void propertyChange(PropertyChangeEvent aEvent) {
			String name = aEvent.getPropertyName();

			if (name.equals("TF")) {
				PL_IJobSelection select = iContext.GetSelectedJobs();
				updateArchiveMenu(select);
				updateReprintMenu(select);
			}
		}
	}
	
	/**
	 * Gets the cloud proxy stored in the context's resource container under the CM_TProxy class
	 * name. On the first call nothing is stored, so a proxy is created for the container's host
	 * and registered; later calls on the same container return that instance.
	 */
	private CM_TProxy getCloudProxy()
	{
		BG_IResourceContainer resourceProvider = iContext.GetProxyProvider();
		
		CM_TProxy proxy = (CM_TProxy)resourceProvider.GetResource(CM_TProxy.class.getName());
		
		if (proxy == null)
		{
			proxy = new CM_TProxy(resourceProvider.GetHost());
			resourceProvider.RegisterResource(CM_TProxy.class.getName(), proxy);
		}
		
		return proxy;
	}
	
}
