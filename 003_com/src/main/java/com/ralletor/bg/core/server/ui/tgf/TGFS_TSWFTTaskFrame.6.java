package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Task frame with one or more workflow panels, a side bar whose single right slot holds the tasks,
 * validate, resources or search panel, and actions to hold, release, cancel or relaunch the task.
 */
public class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable
{
	/**
	 * Hold, Release and Cancel do nothing while this is null.
	 */
	private String mTaskID;
	private TGFS_TNewTaskModel mModel;
	private TGFS_TSWFTPanel mWorkflowPanel;

	/** The workflow panels. */
	private List< TGFS_TSWFTPanel >		mWorkflowPanels					= new ArrayList< TGFS_TSWFTPanel >();
	
	private TGFS_TTicketBrowserPanel mTicketsPanel;
	private TGFS_TSWFTValidatePanel mValidatePanel;
	private TGFS_TSWFTResourcesPanel mResourcesPanel;
	private TGFS_TSWFTSearchPanel mSearchPanel;

	private BG_TSplitPane mSideBarSplitter;

	/** The ticket browser dialog. */
	private TGFS_TTicketBrowserDialog mTicketBrowserDialog;
	
	/**
	 * True by default; in this class only Submit-and-monitor clears it.
	 */
	private boolean	mDisposeWindowOnLaunch	= true;

	private ToggleTasksPanelAction mToggleTasksPanelAction;
	private ToggleValidatePanelAction mToggleValidatePanelAction;
	private ToggleResourcesPanelAction mToggleResourcesPanelAction;
	private ToggleSearchPanelAction mToggleSearchPanelAction;
	
	/**
	 * Launches the current task, then opens a new task frame seeded with the current data, ticket
	 * and job folder so the submission can be followed.
	 */
	private class SubmitAndMonitorAction extends AbstractAction
	{
		public SubmitAndMonitorAction()
		{
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.submitandmonitor"));
		}
		
		@Override
		public void actionPerformed( ActionEvent e )
		{
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove( "Audit" );
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove( "Audit-URI" );
			
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove( "RelaunchReport" );
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove( "RelaunchTokens" );
			
			// Cleared before doLaunch runs, so the launch sees false. Nothing in this action sets
			// it back to true.
			mDisposeWindowOnLaunch = false;
			doLaunch();
			mWorkflowPanel.launch();

			
			// The input data must be a BG_TFileInfo array, or this cast throws ClassCastException.
			BG_TFileInfo[] _data = (BG_TFileInfo[]) mModel.iMain.getDataInput().getInputDataCopy();
			// The copy is taken after the removals above, so the ticket handed to the new task
			// frame no longer carries the audit results or relaunch parameters.
			AT_TTicket _ticket = mModel.iMain.getOptionsModel().getTicketCopy();
			String _ticketName = mModel.iMain.getTicketModel().getCurrentNamedTicket();
			
			TGFS_TNewTaskFrame _newTaskFrame = new TGFS_TNewTaskFrame( TGFS_TSWFTTaskFrame.this, mModel.IsJobEnabled(), mModel.iMain.GetProxyProvider(), true );
			_newTaskFrame.setProductIDs( mModel.iMain.getProductIDs() );
			_newTaskFrame.setProductPartIDs( mModel.iMain.getProductPartIDs() );
			_newTaskFrame.Set( mModel.iMain.GetCurrJobFolder(), _data, _ticketName, _ticket );
			
			
			_newTaskFrame.getMain().GetTaskSubmitter().addTaskLaunchListener( new TaskQueuedHandler() );
			_newTaskFrame.getMain().GetTaskSubmitter().TakeOverLaunchOptions( mModel.iMain.GetTaskSubmitter() );
			// Set after TakeOverLaunchOptions so this value replaces any "tmdf" option copied from
			// the current submitter.
			_newTaskFrame.getMain().GetTaskSubmitter().SetLaunchOption( "tmdf", Boolean.TRUE );
			
			_newTaskFrame.pack();
			// A null argument centres the frame on the screen.
			_newTaskFrame.setLocationRelativeTo( null );
			_newTaskFrame.setVisible( true );
		}
		
	}


	/**
	 * Hold action.<br>
	 * Holds the task when it is in state "2", otherwise pauses its workflow.
	 */
	private class HoldAction extends AbstractAction
	{
		/** Default serial version ID. */
		private static final long	serialVersionUID	= 1L;

		/**
		 * Constructor.
		 */
		public HoldAction()
		{
			super();
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.hold"));
			this.setEnabled(false);
		}

		/**
		 * Enables the action according to the actual task state.
		 * 
		 * @param status
		 *           The actual task status which is used to decide whether
		 *           to enable the action.
		 */
		public void setStatus(TGFS_TTaskStatus status)
		{
			if(status == null)
			{
				setEnabled(false);
			}
			else
			{				
				// Expects the task info to hold a String under "State". Any state other than "2",
				// "3" or "4" leaves Hold disabled.
				String	state	= (String)status.getTaskInfo().get("State");
				boolean enabled = false; 
				if (state.equals("2"))
				{
					enabled = true;
				}
				else if (state.equals("3") || state.equals("4"))
				{						
					// In states "3" and "4" Hold and Release are complementary: exactly one of
					// them is enabled, depending on whether the workflow is paused.
					enabled = !status.isWFPaused(); // hold applies only while the workflow is not paused
				}
				setEnabled(enabled);
			}
		}

		/**
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent src)
		{
			try
			{
				if(mTaskID != null)
				{
					// The status is read again at click time, so the choice between holding and
					// pausing follows the current state, not the state from when the action was
					// enabled.
					TGFS_TTaskStatus status = mWorkflowPanel.getHandler().getTaskStatus( mTaskID );
					if(status != null)
					{				
						String			state			    = (String)status.getTaskInfo().get("State");							
						if (state.equals("2"))
						{
							mWorkflowPanel.getHandler().getTMProxy().HoldTask( mTaskID );	
						}
						else
						{ // any other state: pause the workflow				
							mWorkflowPanel.getHandler().getWMProxy().PauseWF(mTaskID, true);	
						}
					}					
				}				
			}
			catch(Exception e)
			{
				// Failures are printed and dropped; the user gets no message and the action stays
				// enabled.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Release action.<br>
	 * Releases the task when it is in state "0" or "1", otherwise resumes its workflow.
	 */
	private class ReleaseAction extends AbstractAction
	{
		/**
		 * Constructor.
		 */
		public ReleaseAction()
		{
			super();
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.release"));
			this.setEnabled(false);
		}

		/**
		 * Enables the action according to the actual task state.
		 * 
		 * @param status
		 *           The actual task status which is used to decide whether
		 *           to enable the action.
		 */
		public void setStatus(TGFS_TTaskStatus status)
		{
			if(status == null)
			{
				setEnabled(false);
			}
			else
			{				
				// Any state other than "0", "1", "3" or "4" leaves Release disabled, so state "2"
				// enables only Hold.
				String	state	= (String)status.getTaskInfo().get("State");
				boolean enabled = false; 
				if (state.equals("0") || state.equals("1"))
				{
					enabled = true;
				}
				else if (state.equals("3") || state.equals("4"))
				{						
					// Mirrors HoldAction.setStatus: state "3" with a paused workflow enables
					// Release and disables Hold.
					enabled = status.isWFPaused(); // release applies only while the workflow is paused
				}
				setEnabled(enabled);
			}
		}

		/**
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent src)
		{
			try
			{
				if(mTaskID != null)
				{
					// Read again at click time, like HoldAction, so releasing or resuming follows
					// the current state.
					TGFS_TTaskStatus status = mWorkflowPanel.getHandler().getTaskStatus( mTaskID );
					if(status != null)
					{				
						String			state			    = (String)status.getTaskInfo().get("State");							
						if (state.equals("0") || state.equals("1"))
						{
							mWorkflowPanel.getHandler().getTMProxy().ReleaseTask( mTaskID );		
						}
						else
						{ // any other state: resume the workflow				
							mWorkflowPanel.getHandler().getWMProxy().PauseWF(mTaskID, false);	
						}
					}					
				}				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Cancel action.<br>
	 * Cancels the current task.
	 */
	private class CancelAction extends AbstractAction
	{
		/**
		 * Constructor.
		 */
		public CancelAction()
		{
			super();
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.cancel"));
			this.setEnabled(false);
		}

		
		/**
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent src)
		{
			try
			{
				if(mTaskID != null)
				{
					// No state check is made; the cancel request is sent for any current task.
					mWorkflowPanel.getHandler().getTMProxy().CancelTask( mTaskID );
				}				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private class EditTicketAction extends AbstractAction
	{
		/** Default serial version ID. */
		private static final long	serialVersionUID	= 1L;

		/**
		 * Constructor.
		 */
		public EditTicketAction()
		{
			super();
			putValue( Action.NAME, Loc.translate("tgf.menu.editticket"));
			this.setEnabled(false);
		}

		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed( ActionEvent e ) 
		{
			editTicket();
		}
		
		
	}

	private class ToggleTicketBrowserAction extends AbstractAction {
		ToggleTicketBrowserAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.tb.tics"));
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Created on first use and kept; later clicks only flip its visibility.
			if (mTicketBrowserDialog == null) {
				// create it
				mTicketBrowserDialog =
						new TGFS_TTicketBrowserDialog(
								TGFS_TSWFTTaskFrame.this,
								TGFS_TTicketMonitor.getRegisteredInstance(mModel.iMain.GetProxyProvider()));

				Vector _action = new Vector();
				TGFS_TActions.FillWithAllActions(_action, false);
				mTicketBrowserDialog.SetTasks(_action, mModel.iMain.GetCurrJobFolder());
			}

			mTicketBrowserDialog.setVisible(!mTicketBrowserDialog.isVisible());
		}
	}

	//toggling the side panels
	private class ToggleTasksPanelAction extends AbstractAction {
		ToggleTasksPanelAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.menu.hidetasks" ));
		}
		
		/**
		 * The label offers "hide" only while this panel is the visible right component, and "show"
		 * otherwise.
		 */
		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mTicketsPanel) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hidetasks" ));		
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showtasks" ));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// toggle
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mTicketsPanel) {
				// hide
				mSideBarSplitter.setRightComponentVisible(false);
			} else {
				// show
				mSideBarSplitter.setRightComponent(mTicketsPanel);
				mSideBarSplitter.setRightComponentVisible(true);
			}
			// All four side panels share the one right slot of the splitter, so showing one
			// replaces another and every toggle label must be refreshed, not only this one.
			mToggleValidatePanelAction.update();
			mToggleResourcesPanelAction.update();
			mToggleSearchPanelAction.update();
			mToggleTasksPanelAction.update();
			// The scope bar belongs to the search panel, so it is hidden whenever another panel
			// takes the slot or the slot is hidden.
			mSearchPanel.getScopeBar().setVisible(false);
			
			// This records whether any side panel is visible, not only the tasks panel, because
			// the same flag is written by every toggle.
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible( mSideBarSplitter.isRightComponentVisible() );
		}
	}

	private class ToggleValidatePanelAction extends AbstractAction {
		ToggleValidatePanelAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.menu.hidewarnings" ));
		}
		
		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mValidatePanel) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hidewarnings" ));
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showwarnings" ));				
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// toggle
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mValidatePanel) {
				// hide
				mSideBarSplitter.setRightComponentVisible(false);
			} else {				
				// show
				doLaunch();
				mValidatePanel.setSWFTContext( new WorkflowContext() );
				// Needs at least one workflow panel; an empty list throws
				// IndexOutOfBoundsException here.
				mValidatePanel.setSWFTHandler( ( ( TGFS_TSWFTPanel )mWorkflowPanels.get( 0 ) ).getHandler(), "swft", getTicket().ShortName() );
				// With more than one panel the last panel's handler is added as well. With three
				// panels, panels 0 and 2 are passed and the middle one is not.
				if( mWorkflowPanels.size() > 1 )
					mValidatePanel.setSWFTHandler( ( ( TGFS_TSWFTPanel )mWorkflowPanels.get( mWorkflowPanels.size() - 1 ) ).getHandler(), getWorkflowPath(), getWorkflowName() );

				mSideBarSplitter.setRightComponent(mValidatePanel);
				mSideBarSplitter.setRightComponentVisible(true);
				// Refreshed only after it is placed in the splitter and made visible.
				mValidatePanel.refresh();
			}
			mToggleValidatePanelAction.update();
			mToggleResourcesPanelAction.update();
			mToggleSearchPanelAction.update();
			mToggleTasksPanelAction.update();
			mSearchPanel.getScopeBar().setVisible(false);
			
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible( mSideBarSplitter.isRightComponentVisible() );
		}
	}

	private class ToggleResourcesPanelAction extends AbstractAction {
		ToggleResourcesPanelAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.menu.hideresources" ));
		}
		
		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mResourcesPanel) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hideresources" ));
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showresources" ));				
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// toggle
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mResourcesPanel) {
				// hide
				mSideBarSplitter.setRightComponentVisible(false);
			} else {
				// show
				doLaunch();
				mResourcesPanel.setSWFTContext( new WorkflowContext() );
				mResourcesPanel.setSWFTHandler( ( ( TGFS_TSWFTPanel )mWorkflowPanels.get( 0 ) ).getHandler(), "swft", getTicket().ShortName() );
				if( mWorkflowPanels.size() > 1 )
					mResourcesPanel.setSWFTHandler( ( ( TGFS_TSWFTPanel )mWorkflowPanels.get( mWorkflowPanels.size() - 1 ) ).getHandler(), getWorkflowPath(), getWorkflowName() );
				
				mSideBarSplitter.setRightComponent(mResourcesPanel);
				mSideBarSplitter.setRightComponentVisible(true);
			}
			mToggleValidatePanelAction.update();
			mToggleResourcesPanelAction.update();
			mToggleSearchPanelAction.update();
			mToggleTasksPanelAction.update();
			mSearchPanel.getScopeBar().setVisible(false);
			
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible( mSideBarSplitter.isRightComponentVisible() );
		}
	}

	private class ToggleSearchPanelAction extends AbstractAction {
		ToggleSearchPanelAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.menu.hidesearch" ));
		}
		
		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mSearchPanel) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hidesearch" ));
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showsearch" ));				
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// toggle
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mSearchPanel) {
				// hide
				mSideBarSplitter.setRightComponentVisible(false);
				// Hiding the search panel also hides its scope bar, which would otherwise stay
				// visible.
				mSearchPanel.getScopeBar().setVisible(false);
			} else {
				// show
				doLaunch();
				mSearchPanel.setSWFTContext( new WorkflowContext() );
				mSearchPanel.setSWFTHandler( ( ( TGFS_TSWFTPanel )mWorkflowPanels.get( 0 ) ).getHandler(), "swft", getTicket().ShortName() );
				if( mWorkflowPanels.size() > 1 )
					mSearchPanel.setSWFTHandler( ( ( TGFS_TSWFTPanel )mWorkflowPanels.get( mWorkflowPanels.size() - 1 ) ).getHandler(), getWorkflowPath(), getWorkflowName() );

				mSideBarSplitter.setRightComponent(mSearchPanel);
				mSideBarSplitter.setRightComponentVisible(true);
				// Shown only once the search panel is placed and visible.
				mSearchPanel.getScopeBar().setVisible(true);
			}
			mToggleValidatePanelAction.update();
			mToggleResourcesPanelAction.update();
			mToggleSearchPanelAction.update();
			mToggleTasksPanelAction.update();
			
			// save the preferences
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible( mSideBarSplitter.isRightComponentVisible() );
		}
	}

}
