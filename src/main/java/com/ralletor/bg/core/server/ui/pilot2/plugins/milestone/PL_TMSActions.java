/*
 * Builds and drives the Swing actions for the milestone and job commands of a planning view: new,
 * open, confirm and delete milestone, and open and remove job. Callers set the frame context first
 * and then push the current job and milestone selection through setJobContext, setMSContext or
 * setContext. Those methods store the selection and switch each action on or off. Every action is
 * created lazily and starts disabled. All six share MilestoneAction, which finds the owning Frame
 * from the event, routes by action command to a private handler, and reports proxy failures
 * through Msg.error.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobSelection;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

class PL_TMSActions
{
	/**
	 * Must be set before any handler runs, because every proxy call and job operation goes through
	 * it.
	 */
	private PL_IFrameContext iContext;
	/**
	 * Current milestone selection; null or empty means nothing is selected.
	 */
	private MS_TWrapper [] iMS;
	private MS_TNameWrapper [] iMSDef;
	/**
	 * Current job; null disables the new-milestone, open-job and remove-job actions.
	 */
	private PL_TJobElement iJob;
	private Action iConfirmMSAction;
	private Action iNewMSAction;
	private Action iDeleteMSAction;
	private Action iOpenMSAction;
	private Action iOpenJobAction;
	private Action iRemoveJobAction;
	
	
	void setFrameContext(PL_IFrameContext aContext)
	{
		iContext = aContext;
	}
	
	private MS_TProxy getMilestoneProxy() {
		return iContext.GetProxyProvider().getMilestoneProxy();
	}
	
	private FS_TProxy getFileServerProxy() {
		return iContext.GetProxyProvider().GetFileServerProxy();
	}
	
	void setJobContext(PL_TJobElement aJob)
	{
		// Passing null milestone arrays clears the milestone selection whenever the job changes.
		setContext(aJob, null, null);
	}
	
	void setMSContext(MS_TWrapper[] aMSu, MS_TNameWrapper[] aMSInfou)
	{
		// Keeps the current job and replaces only the milestone selection.
		setContext(iJob, aMSu, aMSInfou);
	}
	
	Action getNewMilestoneAction()
	{
		// Created disabled on first request; after that, only setContext changes its enabled
		// state.
		if (iNewMSAction == null)
			createNewMilestoneAction();
	
		return iNewMSAction;
	}
	
	Action getOpenMilestoneAction()
	{
		if (iOpenMSAction == null)
			createOpenMilestoneAction();
	
		return iOpenMSAction;
	}
	
	Action getConfirmMilestoneAction()
	{
		if (iConfirmMSAction == null)
			createConfirmMSAction();
	
		return iConfirmMSAction;
	}
	
	Action getDeleteMilestoneAction()
	{
		if (iDeleteMSAction == null)
			createDeleteMSAction();
	
		return iDeleteMSAction;
	}
	
	Action getOpenJobAction()
	{
		if (iOpenJobAction == null)
			createOpenJobAction();
			
		return iOpenJobAction;
	}
	
	Action getRemoveJobAction()
	{
		if (iRemoveJobAction == null)
			createRemoveJobAction();
			
		return iRemoveJobAction;
	}

	/**
	 * Enabling rules for milestones: none selected turns open, confirm and delete off; exactly one
	 * turns open and delete on, with confirm following CanBeConfirmed; two or more turn on delete
	 * alone. For example, selecting three milestones leaves only delete enabled.
	 */
	void setContext(PL_TJobElement aJob, MS_TWrapper[] aMSu, MS_TNameWrapper[] aMSInfou)
	{
		iJob = aJob;
		iMS = aMSu;
		iMSDef = aMSInfou;
		
		if (iJob == null)
		{
			getNewMilestoneAction().setEnabled(false);
			getOpenJobAction().setEnabled(false);
			getRemoveJobAction().setEnabled(false);
		}
		else
		{
			getNewMilestoneAction().setEnabled(true);
			getOpenJobAction().setEnabled(true);
			getRemoveJobAction().setEnabled(true);
		}
		
		if (iMS == null || iMS.length == 0)
		{
			getOpenMilestoneAction().setEnabled(false);
			getConfirmMilestoneAction().setEnabled(false);
			getDeleteMilestoneAction().setEnabled(false);
		}
		else if (iMS.length == 1)
		{
			getOpenMilestoneAction().setEnabled(true);
			getDeleteMilestoneAction().setEnabled(true);
			
			if (iMS[0].CanBeConfirmed())
				getConfirmMilestoneAction().setEnabled(true);
			else
				getConfirmMilestoneAction().setEnabled(false);
		}
		else if (iMS.length > 1)
		{
			getOpenMilestoneAction().setEnabled(false);
			getDeleteMilestoneAction().setEnabled(true);
			getConfirmMilestoneAction().setEnabled(false);
		}
	}
		
	private void createNewMilestoneAction()
	{
		// The command string "new" must match the one tested in actionPerformed; this is the only
		// action given an icon.
		iNewMSAction = new MilestoneAction("new", Loc.translate("ms.ac.NEWMS"), Loc.translate("ms.tt.NEWMS"), "milestone_new_button");
		
		iNewMSAction.setEnabled(false);
	}
	
	private void createOpenMilestoneAction()
	{
		iOpenMSAction = new MilestoneAction("open", Loc.translate("ms.ac.OPENMS"), Loc.translate("ms.tt.OPENMS"), null);
		
		iOpenMSAction.setEnabled(false);
	}

	private void createConfirmMSAction()
	{
		iConfirmMSAction = new MilestoneAction("confirm", Loc.translate("ms.ac.CONFIRMMS"), Loc.translate("ms.tt.CONFIRMMS"), null);
	
		iConfirmMSAction.setEnabled(false);
	}

	private void createDeleteMSAction()
	{
		iDeleteMSAction = new MilestoneAction("delete", Loc.translate("ms.ac.DEL"), Loc.translate("ms.tt.DEL"), null);
		
		iDeleteMSAction.setEnabled(false);
	}
	
	private void createOpenJobAction()
	{
		iOpenJobAction = new MilestoneAction("openjob", Loc.translate("ms.ac.JOPEN"), Loc.translate("ms.tt.JOPEN"), null);
		
		iOpenJobAction.setEnabled(false);
	}
	
	private void createRemoveJobAction()
	{
		iRemoveJobAction = new MilestoneAction("removejob", Loc.translate("p.m.JREMOVE"), Loc.translate("p.tt.JREMOVE"), null);
		
		iRemoveJobAction.setEnabled(false);
	}
	
	/**
	 * Does nothing without a job; a null result from the dialog means it was cancelled, and
	 * nothing is sent.
	 */
	private void createMilestone(Frame aParent)
	{
		if (iJob == null) return;
		
		PL_TMSDialog dialog = new PL_TMSDialog(aParent, Loc.translate("ms.new"), iContext.GetProxyProvider());
	
		dialog.showDialog();
		MS_TWrapper ms = dialog.getMilestone();
	
		if (ms == null) return;
	
		// The busy indicator goes on only after the modal dialog returns, and the finally block
		// always clears it.
		BGUtilities.setGlobalBusyOn(aParent);
		try
		{
			// Links the new milestone to the current job's JID and name before it is created on
			// the server.
			ms.setJID(iJob.GetWrapper().getJID());
			ms.setJobName(iJob.getName());
	
			try
			{
				getMilestoneProxy().CreateMilestone(ms);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.error(aParent, Loc.translate("ms.err.CREATE", ms.getName(), e.toString()), e);
			}
		}
		finally
		{
			BGUtilities.setGlobalBusyOff(aParent);
		}
	}
	
	/**
	 * Runs only when exactly one milestone is selected.
	 */
	private void editMilestone(Frame aParent)
	{
		if ((iMS == null) || iMS.length != 1)
			return;
	
		BGUtilities.setGlobalBusyOn(aParent);
		try
		{
			// When no name wrapper was supplied, builds one from the milestone's name so the title
			// has a display name; the built wrapper stays in iMSDef for later calls.
			if (iMSDef == null || iMSDef.length < 1 || iMSDef[0] == null)
			{
				iMSDef = new MS_TNameWrapper[1];
				iMSDef[0] = new MS_TNameWrapper();
				iMSDef[0].setName(iMS[0].getName());
			}
			
			String lTitle = Loc.translate("ms.title.editms", iMSDef[0].getDisplayName());
			
			PL_TMSDialog dialog = new PL_TMSDialog(aParent, lTitle, true, iMS[0].CanBeConfirmed(), iContext.GetProxyProvider());
	
			dialog.showDialog(iMS[0]);
			MS_TWrapper ms = dialog.getMilestone();
	
			// A null milestone means the user cancelled, so no update is sent.
			if (ms != null)
			{
	 			try
	 			{
					getMilestoneProxy().UpdateMilestone(ms);
	 			}
	 			catch (Exception e)
	 			{
	 				e.printStackTrace();
	 				Msg.error(aParent, Loc.translate("ms.err.UPDATE_MS", ms.getName(), e.toString()), e);
	 			}
			}
		}
		finally
		{
			BGUtilities.setGlobalBusyOff(aParent);
		}
	}
	
	/**
	 * Needs exactly one selected milestone; this method does not recheck CanBeConfirmed and relies
	 * on the action's enabled state for that.
	 */
	private void confirmMilestone(Frame aParent)
	{
			if ((iMS == null) || iMS.length != 1)
				return;
		
			BGUtilities.setGlobalBusyOn(aParent);
			
			try
			{
				// state 2 marks the milestone as confirmed
				iMS[0].setState((short) 2);
	
	 			try
	 			{
					getMilestoneProxy().UpdateMilestone(iMS[0]);
				}
	 			catch (Exception e)
	 			{
	 				e.printStackTrace();
	 				Msg.error(aParent, Loc.translate("ms.err.UPDATE_MS", iMS[0].getName(), e.toString()), e);
	 			}
			}
			finally
			{
				BGUtilities.setGlobalBusyOff(aParent);
			}
	}
	
	/**
	 * Works on one or more milestones and asks the user first; unlike the other handlers, it shows
	 * no busy indicator.
	 */
	private void deleteMilestone(Frame aParent)
	{
		if ((iMS == null) || iMS.length == 0)
			return;
		
		if (Msg.yesno(aParent, Loc.translate("ms.err.confirm")) == Msg.NO) return;
		
		try
		{
			MS_TProxy ms = getMilestoneProxy();
	
			// Collects every ID before any delete is issued.
			String [] lList = new String[iMS.length];
			
			for (int i = 0; i < iMS.length; i++)
			{
				lList[i] = iMS[i].getMSID();	
			}
			
			// With a null proxy nothing is deleted and no message is shown.
			if (ms != null)
			{
				// Deletes one by one; the first exception ends the loop, so later milestones stay
				// in place and a single error is shown.
				for (int i = 0; i < lList.length; i++)
				{
					ms.DeleteMilestone(lList[i], true);
				}
			}
		}
	 	catch (Exception e)
		{
	 		e.printStackTrace();
	 		Msg.error(aParent, Loc.translate("ms.err.DELETE", e.toString()), e);
	 	}
		
	}
	
	
	private class MilestoneAction extends AbstractAction
	{

		/**
		 * A null image or tooltip leaves that property unset; the command string is what
		 * actionPerformed routes on.
		 */
		MilestoneAction(String aAction, String aText, String aTT, String aImage)
		{
			super(aText);
	
			if (aImage != null)
				putValue(SMALL_ICON, BG_TImageIcon.LoadImageFor(aImage));
	
			if (aTT != null)
				putValue(SHORT_DESCRIPTION, aTT);
	
			putValue(ACTION_COMMAND_KEY, aAction);
		}
	
		public void actionPerformed(ActionEvent aEvent)
		{
			String cmd = aEvent.getActionCommand();
			Object o = aEvent.getSource();
			
			// When the action is fired from a popup menu item, this steps from the item to the
			// popup and then to the component the popup was shown on, so the Frame lookup finds
			// the right window.
			if (o instanceof JMenuItem)
				o = ((JMenuItem)o).getParent();
	
			if (o instanceof JPopupMenu)
				o = ((JPopupMenu)o).getInvoker();
	
			// Casts the source to Component, so the event source must be a Swing component.
			Frame lFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, (Component) o);
	
			if ("new".equals(cmd))
			{
				createMilestone(lFrame);
			}
			else if ("open".equals(cmd))
			{
				editMilestone(lFrame);
			}
			else if ("confirm".equals(cmd))
			{
				confirmMilestone(lFrame);
			}
	
			// Starts a second if-chain, but each command string matches only one branch, so
			// exactly one handler runs per event.
			if ("delete".equals(cmd))
			{
				deleteMilestone(lFrame);
			}
			else if ("openjob".equals(cmd))
			{		
				if (iJob == null)
				{
					Msg.error(lFrame, Loc.translate("p.warn.SELECTJOB"));
					return;
				}
					
				try
				{
		        	Hashtable xProps = null;
		        	// Holding the platform's menu shortcut key (Ctrl, or Command on macOS) passes
		        	// OpenIn=NewTab; otherwise the properties are null.
		        	if ((aEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
					{
	        			xProps = new Hashtable();
	        			xProps.put("OpenIn", "NewTab"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					((PL_TFrameContext)iContext).OpenJob(iJob, xProps);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.error(lFrame, Loc.translate("p.err.JPROP", iJob.getName(), e.getMessage()), e);
				}		
			}
			else if ("removejob".equals(cmd))
			{
				if (iJob == null) return;
				
				// Wraps the single current job in a selection that carries the file server proxy,
				// which DeleteJobs receives with the owning frame.
				PL_TJobSelection sel = new PL_TJobSelection(iJob);
				sel.SetFSProxy(getFileServerProxy());
		
				PL_IFrameContext lContext = iContext;
				try
				{
					((PL_TFrameContext)lContext).DeleteJobs(lFrame, sel);
				}
			 	catch (Exception e)
				{
			 		e.printStackTrace();
			 		Msg.error(lFrame, Loc.translate("p.err.JDELETES", e.getMessage()), e);
			 	}		
			}
		}
	}
	
}
