package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoManager;

public class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable
{

	private TGFS_TNewTaskModel mModel;	
	private TGFS_TSWFTPanel mWorkflowPanel;
	
	/**
	 * Parallel stacks, one entry per open workflow level: the last entry is the level being shown
	 * and index 0 is the outermost. All three must grow and shrink together, because every action
	 * indexes them with size() - 1.
	 */
	private List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
	private List<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
	/**
	 * Undo index at which each level was last saved. A negative value means no undo state matches
	 * the saved document, so that level cannot become clean again through undo or redo.
	 */
	private List<Integer> mSavedAtIndices = new ArrayList<Integer>();	
	
	private TGFS_TTicketFavoritesBar 		mFavoritesBar;
	private TGFS_TSWFTPathBar 				mPathBar;
	private TGFS_TSWFTValidatePanel 		mValidatePanel;
	
	private ToggleStickyNotesAction 		mToggleStickyNotesAction;
	private ToggleGridAction 				mToggleGridAction;
	private SnapToGridAction 				mSnapToGridAction;
	private HoldAction 						mHoldAction;
	private ReleaseAction 					mReleaseAction;
	private CancelAction 					mCancelAction;	
	private BG_TCommandAction				mDeleteAction;	
	

	private UndoAction mUndoAction = new UndoAction();
	private RedoAction mRedoAction = new RedoAction();
	
	private boolean mLaunchSeparateWFs = false;
	private LaunchAndMonitorAction mLaunchAndMonitorAction;
		
	private class RedoAction extends AbstractAction
	{
		public RedoAction()
		{
			super(UIManager.getString("AbstractUndoableEdit.redoText"));
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			
			// Redo always acts on the innermost level's history, never on mWorkflowPanel's.
			UndoManager manager = mUndoManagers.get(mUndoManagers.size() - 1);
			
			try
			{
				manager.redo();
			}
			catch(CannotRedoException e1)
			{
				e1.printStackTrace();
			}
			
			updateRedoState();
			mUndoAction.updateUndoState();
			
			Integer savedIndice = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			// The document is clean only if the redo brought the history back to the exact
			// position recorded at save.
			if(savedIndice.intValue() >= 0 && savedIndice.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd()))
			{
				//document is as it was when it was saved
				mWorkflowPanel.getHandler().setDirty(false);
			}
			else
			{
				// While monitoring, redo never marks the document dirty.
				if(!isMonitoring())
				{
					//document was dirty before again
					mWorkflowPanel.getHandler().setDirty(true);
				}
			}
			
			
			// Update the SWFT parameters dialog
			TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog
					.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
			if (swftParametersDialog != null && swftParametersDialog.isVisible()) {
				swftParametersDialog.refresh();
			}


			// Update the SWFT parameter values dialog
			TGFS_TSWFTParameterValuesDialog swftParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this);
			if (swftParameterValuesDialog != null && swftParameterValuesDialog.isVisible()) {
				swftParameterValuesDialog.refresh();
			}
			
			// Relaunch and refresh only while the validate panel is on screen, so validation
			// results follow the redone state.
			if (mValidatePanel != null && mValidatePanel.isDisplayable())
			{
				doLaunch();
				mValidatePanel.refresh();
			}
		}
		

		protected void updateRedoState()
		{
			// Recomputed after every undo or redo. The name carries the manager's presentation
			// text so the menu shows what will be redone.
			UndoManager manager = mUndoManagers.get(mUndoManagers.size() - 1);
			
			if (manager.canRedo())
			{
				setEnabled(true);
				putValue(Action.NAME, manager.getRedoPresentationName());
			}
			else
			{
				setEnabled(false);
				putValue(Action.NAME, "Redo");
			}
		}
	}		

	private class ManagePPAction extends AbstractAction
	{
		/**
		 * The label is read from mWorkflowPanel's handler, but the command runs on the innermost
		 * level's handler. mWorkflowPanel must be set before this is constructed.
		 */
		public ManagePPAction()
		{
			putValue(Action.NAME, mWorkflowPanel.getHandler().getAction(
					"SWFTHandler/ManagePP").getValue(Action.NAME));
			
		}

		public void actionPerformed(ActionEvent e)
		{
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction(
					"SWFTHandler/ManagePP").actionPerformed(e);
		}
	}
	
	private class ModifyPPValuesAction extends AbstractAction
	{
		public ModifyPPValuesAction()
		{
			putValue(Action.NAME, mWorkflowPanel.getHandler().getAction(
					"SWFTHandler/ModifyPPValues").getValue(Action.NAME));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().
					getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent e)
		{
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction(
					"SWFTHandler/ModifyPPValues").actionPerformed(e);
		}
	}
	
	private class OpenParentAction extends AbstractAction
	{
		public OpenParentAction()
		{
			// Alt+Up elsewhere, menu-shortcut+Up on macOS.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, BG_TSystem.MAC_OS_X ?
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : KeyEvent.ALT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent e)
		{
			// No-op at the outermost level. Otherwise it steps back exactly one level.
			if(mWorkflowPanels.size() > 1)
			{
				setLevelIndex(mWorkflowPanels.size() - 2);
			}
		}
	}
	
	private class ManageWorkflowParametersAction extends AbstractAction
	{
		
		public ManageWorkflowParametersAction()
		{
			putValue(Action.NAME, Loc.translate("tgf.wfp.caption.manageworkflowparameters"));
		}

		public void actionPerformed(ActionEvent e)
		{
			TGFS_TSWFTParametersDialog.showSWFTParametersDialog(TGFS_TSWFTTaskFrame.this,
					mWorkflowPanel.getHandler(), "swft",
					getTicket().ShortName(),
					mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), 
					getWorkflowPath(), getWorkflowName());
			
			TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog
					.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
			// The dialog is looked up again after being shown so its root pane can take the
			// frame's undo and redo. Ctrl/Cmd+Z and Shift+Ctrl/Cmd+Z then still work while the
			// dialog has focus.
			swftParametersDialog.setSWFTContext(new WorkflowContext());
			swftParametersDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"undo");
			swftParametersDialog.getRootPane().getActionMap().put("undo", mUndoAction);
			swftParametersDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().
						getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK),
				"redo");
			swftParametersDialog.getRootPane().getActionMap().put("redo", mRedoAction);			
		}
	}

	private class WorkflowParameterValuesAction extends AbstractAction
	{
		
		public WorkflowParameterValuesAction()
		{
			putValue(Action.NAME, Loc.translate("tgf.wfp.caption.workflowparametervalues"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().
					getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent e)
		{
			TGFS_TSWFTParameterValuesDialog.showSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this,
					mWorkflowPanel.getHandler(), "swft",
					getTicket().ShortName(),
					mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), 
					getWorkflowPath(), getWorkflowName());
		}
	}
	
	private class SWFTHandlerProvider implements TGFS_ISWFTHandlerProvider
	{

		@Override
		public TGFS_TSWFTHandler getSWFTHandler() 
		{
			return mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler();
		}
		
	}
	
	
	
	
	private class ActionMenu extends JPopupMenu
	{
		private static final long serialVersionUID = 1L;

		public ActionMenu()
		{
			addPopupMenuListener(new PopupMenuListener()
			{

				@Override
				public void popupMenuCanceled(PopupMenuEvent e)
				{	
					
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
				{	
					
				}

				// The menu is rebuilt on every opening, so the monitoring-only items and the
				// notification item follow the current state. Actions are created anew so their
				// labels are read fresh.
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e)
				{
					removeAll();
					add(mModel.GetAction("SAT"));
					add(mModel.GetAction("SATAS"));
					add(new JPopupMenu.Separator());
					add(mDeleteAction);
					
					if (isMonitoring())
					{
						add(new JPopupMenu.Separator());
						add(mHoldAction);
						add(mReleaseAction);
						add(mCancelAction);						
					}
					
					add(new JPopupMenu.Separator());
					add(mModel.GetAction("TO"));
					
					if(TGFS_TNotificationModel.GetLicense() != 1)
					{
						JMenuItem menuItem = add(mModel.iMain.GetNotificationListener());
						menuItem.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
						menuItem.setIcon(null);
					}
					
					add(new JPopupMenu.Separator());	
					add(new ManageWorkflowParametersAction());
					add(new WorkflowParameterValuesAction());
					add(new JPopupMenu.Separator());		
					add(new ManagePPAction());
					add(new ModifyPPValuesAction());

				}});
		}
	}
	
	private class FavoritesChangedHandler implements ChangeListener
	{

		@Override
		public void stateChanged(ChangeEvent e)
		{
			// The favorites bar and the preferences are kept in step both ways.
			// PreferencesChangedHandler below carries changes the other way.
			mWorkflowPanel.getHandler().getPreferences().setFavorites(mFavoritesBar.getTickets());
		}
		
	}
	
	private class PreferencesChangedHandler implements PropertyChangeListener 
	{

		@SuppressWarnings("unchecked")
		@Override
		public void propertyChange(PropertyChangeEvent evt) 
		{
			if(evt.getPropertyName().equals("Favorites"))
			{
				// The new value of "Favorites" must be a Vector of tickets.
				mFavoritesBar.setTickets((Vector<AT_TTicket>)evt.getNewValue());
			}
		}
		
	}
	
	private class StickyNotesVisibilityChangedHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if("stickyNotesVisible".equals(evt.getPropertyName()))
			{
				if(mWorkflowPanels.size() > 1)
				{
					// Pushes the change to every level except the innermost, so all levels show
					// the same setting. The new value must be a Boolean.
					for(int i = 0; i < mWorkflowPanels.size() - 1; i++)
					{
						mWorkflowPanels.get(i).getHandler().setStickyNotesVisible((Boolean)evt.getNewValue());
					}
				}
				mToggleStickyNotesAction.update();
			}
		}
	}
	
	private class GridVisibilityChangedHandler implements PropertyChangeListener
	{

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{	
			if("gridVisible".equals(evt.getPropertyName()))
			{
				if(mWorkflowPanels.size() > 1)
				{
					// Same propagation as for sticky notes: all levels but the innermost get the
					// new grid visibility.
					for(int i = 0; i < mWorkflowPanels.size() - 1; i++)
					{
						mWorkflowPanels.get(i).getHandler().setGridVisible((Boolean)evt.getNewValue());
					}
				}
				mToggleGridAction.update();
			}
		}
	}
	
	private class SnapToGridEnabledChangedHandler implements PropertyChangeListener
	{

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if("snapToGridEnabled".equals(evt.getPropertyName()))
			{
				if(mWorkflowPanels.size() > 1)
				{
					// Same propagation again, for snap-to-grid.
					for(int i = 0; i < mWorkflowPanels.size() - 1; i++)
					{
						mWorkflowPanels.get(i).getHandler().setSnapToGridEnabled((Boolean)evt.getNewValue());
					}
				}
				mSnapToGridAction.update();
			}
		}
	}
	
	private class TicketChangedHandler implements TGFS_ITicketChangeListener
	{
		public TicketChangedHandler()
		{		
			mModel.iMain.GetNotificationListener();			
		}

		@Override
		public void TicketChanged(AT_TTicket ticket, TGF_TApplication sender, String context) 
		{
			// A null ticket only clears the notification and debug models. Title and path bar keep
			// their last values.
			if(ticket == null)
			{
				mModel.iMain.getNotificationModel().SetCurrentTicket(ticket);
			}
			else
			{
				// Only "swft" tickets are linked to the workflow's options model. Any non-null
				// ticket still updates the title and the outermost path-bar entry.
				if (ticket.TaskName().equals("swft"))
				{
					TGF_TAbstractOptionsModel swftOptModel = mWorkflowPanel.getModel();
					TGFS_TMainForFlowStep.LinkModel(ticket, swftOptModel, mModel.iMain.getDataInput());
					
					mModel.iMain.getOptionsModel().setCurrentOptionsModel(swftOptModel);
					mModel.iMain.getNotificationModel().SetCurrentTicket(ticket);				
					mModel.iMain.getTicketStepModel().SetCurrentTaskName(ticket.TaskName());
					
					TGFS_TTicketPublicParametersModel publishablesModel = mModel.iMain.getOptionsModel().getPublicParametersModel();
					if(publishablesModel != null)
						publishablesModel.setShowPublishableGroupPolicy(TGFS_TTicketPublicParametersModel.ShowPublishableGroupPolicy.Always);
				}
				
				setTitle(ticket.ShortName());
				mPathBar.setLevelName(0, ticket.ShortName());
			}
			
			mModel.iMain.getDebugModel().SetCurrentTicket(ticket);
			
			TGFS_TPublicParametersModel pModel = mModel.iMain.getOptionsModel().getPublicParametersModel();
			// Enabled only when a public-parameters model exists and has at least one registered
			// publishable.
			mModel.iMain.GetPublicParametersAction().setEnabled(pModel != null && !pModel.getRegisteredPublishables().isEmpty());
		}
	}
	
	private class TKeyBAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		TKeyBAction(String actionCommand)
		{
			putValue(ACTION_COMMAND_KEY, actionCommand);
		}
		
		public void actionPerformed(ActionEvent e)
		{

			// Only the "DBG1" command is handled; any other command is ignored.
			if ("DBG1".equals(e.getActionCommand()))
			{
				TGFS_TDebugListener debugListener = mModel.iMain.GetDebugListener();	
				TGFS_TSWFTHelperFactory factory = new TGFS_TSWFTHelperFactory(mModel.iMain.GetProxyProvider());
				// The debug listener gets a factory that wraps the proxy-based one together with
				// mWorkflowPanel's handler.
				TGFS_TMemorySWFTHelperFactory memFactory = new TGFS_TMemorySWFTHelperFactory(factory , mWorkflowPanel.getHandler());
				debugListener.setSWFTFactory(memFactory);
				debugListener.actionPerformed(e);
				
			}
		}
	}	
	
	private class LaunchSeparateWFsListener implements TGFS_ITaskLaunchOptionsListener
	{
		@Override
		public void TaskLaunchOptionsChanged(TGFS_ITaskLaunchOptionsModel model, String key)
		{
			if("launchOneTaskPerFile".equals(key))
			{
				Boolean bLaunchSeparateWFs = (Boolean) model.GetLaunchOption(key);
				// A missing option counts as false.
				if(bLaunchSeparateWFs != null)
				{
					mLaunchSeparateWFs = bLaunchSeparateWFs;
				} 
				else
				{
					mLaunchSeparateWFs = false;
				}
				
				// Launch-and-monitor is unavailable while one task is launched per file.
				mLaunchAndMonitorAction.setEnabled(!mLaunchSeparateWFs);
			}
		}
		
	}
	
}
