/*
 * A Swing frame that shows one task's workflow and offers hold and release toolbar buttons whose
 * enabled state follows the workflow's pause state. Set loads the ticket into the model, asks the
 * workflow manager proxy whether the workflow is paused, and then registers the frame with an
 * event-broker listener filtered on type "WFMgr". HandleEvent flips the two actions when a pause
 * or unpause event for the current task arrives. The hold and release actions only send a pause
 * request through the same proxy, so the buttons change when the matching event comes back. BGFree
 * tears down the menu, content, model and listener, and dispose is routed into it.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class TGFS_TSWFTMonitorFrame extends JFrame implements BG_IFreeable, EB_IHandler
{
	private static final long serialVersionUID = 1L;
	private TGFS_TNewTaskModel mModel;
	private TGFS_TSWFTPanel mWorkflowPanel;
	/**
	 * Task whose unique ID is matched against the "swft" entry of incoming events. It stays null
	 * until Set runs, and while it is null the hold and release actions send nothing and
	 * HandleEvent ignores every event.
	 */
	private TM_TTask mTask = null;

	private BG_TEBListener mEBListener = null;
	/**
	 * One-entry filter table. The same instance is passed to both AddFilter and RemFilter, so the
	 * removal matches what was added.
	 */
	private Hashtable<String, String> mEBFilter = new Hashtable<String, String>(1);

	private Action mHoldWFAction = new HoldWFAction();
	private Action mReleaseWFAction = new ReleaseWFAction();

	public TGFS_TSWFTMonitorFrame(PL_TProxyProvider pProxyProvider)
	{
		// No parent frame, and the frame acts as MDI parent.
		this((Frame) null, true, pProxyProvider);
	}

	TGFS_TSWFTMonitorFrame(Frame pFrame, boolean pIsMDIParent, PL_TProxyProvider pProxyProvider)
	{
		super();

		// The check comes first, so no localization database, model or window content is set up
		// without a proxy provider.
		if (pProxyProvider == null)
			throw new UnsupportedOperationException("Missing ProxyProvider");

		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");
		this.setIconImage(BG_TImageIcon.LoadImageFor("task_new_16x16").getImage());
		this.setTitle(Loc.translate("tgf.cap.monitor"));
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The model is built first because the menu bar and the workflow panel both come from it.
		this.mModel = new TGFS_TNewTaskModel(pIsMDIParent, pProxyProvider);
		this.setJMenuBar(this.mModel.CreateMenuStructure());

		this.mWorkflowPanel = new TGFS_TSWFTPanel(this.mModel.iMain);
		this.mWorkflowPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.mWorkflowPanel.setPreferredSize(new Dimension(600, 300));

		BG_TToolbarIconButton lHoldWFButton = new BG_TToolbarIconButton(this.mHoldWFAction);
		BG_TToolbarIconButton lReleaseWFButton = new BG_TToolbarIconButton(this.mReleaseWFAction);
		lHoldWFButton.setIcon(BG_TImageIcon.LoadImageFor("circle_red"));
		lReleaseWFButton.setIcon(BG_TImageIcon.LoadImageFor("circle_green"));

		JToolBar lToolbar = new JToolBar();

		lToolbar.setLayout(new BoxLayout(lToolbar, BoxLayout.LINE_AXIS));
		lToolbar.setFloatable(false);
		lToolbar.setFocusable(false);
		lToolbar.setRollover(true);
		lToolbar.add(lHoldWFButton);
		lToolbar.add(Box.createHorizontalStrut(5));//create space
		lToolbar.add(lReleaseWFButton);
		lToolbar.add(Box.createHorizontalGlue());//this filler takes up any extra space

		JPanel menu = new JPanel();
		menu.setLayout(new BoxLayout(menu, BoxLayout.PAGE_AXIS));
		menu.add(lToolbar);
		menu.add(new BG_TSeparator());

		Container lContentPane = this.getContentPane();
		lContentPane.setLayout(new BorderLayout());
		lContentPane.add(menu, BorderLayout.NORTH);
		lContentPane.add(this.mWorkflowPanel, BorderLayout.CENTER);
		this.getRootPane().setBorder(null);

		// pack runs before centering so that centerWindow works on the size derived from the
		// 600x300 preferred panel size.
		this.pack();
		BGUtilities.centerWindow(this);

		// The listener is registered last because TicketChangedListener reads mWorkflowPanel and
		// mModel, which must already exist.
		this.mModel.iMain.getOptionsModel().addTicketChangeListener(new TicketChangedListener());
	}

	public void BGFree()
	{
		System.out.println("SWFTMonitor->BGFree");

		try
		{
			if (this.getJMenuBar() != null)
				BG_TFree.BGFree(this.getJMenuBar());
			this.setJMenuBar(null);

			BG_TFree.BGFree(this.getContentPane());
			if (this.mModel != null)
				this.mModel.BGFree();
			// After this, Set, SetTaskLauncher, SetAvailableActionsFilter and the ticket listener
			// must not be invoked, since each of them dereferences mModel.
			this.mModel = null;

			// Detaching from the event broker stops HandleEvent from reaching a frame that has
			// been torn down.
			this.stopListening();

			// super.dispose is called here because this.dispose is overridden to call BGFree and
			// would recurse.
			super.dispose();
		}
		catch (Throwable e)
		{
			// A failure prints the stack trace and skips every teardown step after the one that
			// failed.
			e.printStackTrace();
		}
	}

	@Override
	public void dispose()
	{
		// With DISPOSE_ON_CLOSE, closing the window also comes through here and frees the menu,
		// model and listener.
		this.BGFree();
	}

	/**
	 * Shows the workflow of the given task and starts listening for its pause state.
	 */
	public void Set(TM_TTask pTask, AT_TTicket pTicket)
	{
		// Busy indicator paired with setGlobalBusyOff at the end of the method.
		BGUtilities.setGlobalBusyOn(this.getContentPane());

		if (pTicket != null)
		{
			// With a ticket, the model is loaded by the ticket's task ID, and the panel starts
			// monitoring the task by its unique ID string under monitor privileges.
			this.mModel.Set(pTicket.TaskID(), pTicket);
			try
			{
				this.mWorkflowPanel.getHandler().monitorTask(pTask.GetUniqueID().toString());
				this.mWorkflowPanel.getHandler().setPrivileges(new WFE_TMonitorPrivileges());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Without a ticket, the model is reset with an empty reference and no file info.
			this.mModel.Set(new BG_TJFRef(), new BG_TFileInfo[0], null, null);
		}

		try
		{
			// Hold is enabled only while the workflow runs and release only while it is paused.
			// For example, paused = true disables hold and enables release. If the query throws,
			// both actions keep their previous state.
			boolean lIsWorkflowPaused = this.mWorkflowPanel.getHandler().getWMProxy().isWFPaused(pTask.GetUniqueID().toString());
			this.mHoldWFAction.setEnabled(!lIsWorkflowPaused);
			this.mReleaseWFAction.setEnabled(lIsWorkflowPaused);

		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}


		// The task is stored before listening starts so that events are compared with the new
		// task. Stopping first keeps a repeated Set from leaving the old filter registered.
		this.mTask = pTask;
		this.stopListening();
		this.startListening();

		BGUtilities.setGlobalBusyOff(this.getContentPane());

	}

	public void SetTaskLauncher(TGFS_ITaskLauncher pLauncher)
	{
		this.mModel.iMain.SetTaskLauncher(pLauncher);
	}

	public void HandleEvent(Hashtable pEventData)
	{
		if ("WFMgr".equals(pEventData.get("Type")))
		{
			// Events that name a different task are ignored.
			if (this.mTask != null && (this.mTask.GetUniqueID().equals(pEventData.get("swft"))))
			{
				System.out.println(pEventData);
				// Any other Op value leaves both buttons as they are.
				if ("PauseTriggered".equals(pEventData.get("Op")))
				{
					this.mHoldWFAction.setEnabled(false);
					this.mReleaseWFAction.setEnabled(true);
				}
				else if ("UnPaused".equals(pEventData.get("Op")))
				{
					this.mHoldWFAction.setEnabled(true);
					this.mReleaseWFAction.setEnabled(false);
				}
			}
		}
	}

	void SetAvailableActionsFilter(TGFS_IAvailableActionsFilter pFilter)
	{
		this.mModel.iMain.getActions().SetAvailableActionsFilter(pFilter);
	}
	
	private void startListening()
	{
		try
		{
			// The entry is added only once, so repeated Set calls reuse the same filter content.
			if (this.mEBFilter.containsKey("Type") == false)
				this.mEBFilter.put("Type", "WFMgr");
			this.mEBListener = this.mWorkflowPanel.getHandler().getEBListener();
			this.mEBListener.AddFilter(this.mEBFilter);
			this.mEBListener.SetHandler(this);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void stopListening()
	{
		try
		{
			// Does nothing when the frame is not listening, such as on the first Set or a second
			// BGFree.
			if (this.mEBListener != null)
			{
				this.mEBListener.RemFilter(this.mEBFilter);
				this.mEBListener.RemoveEBListener(this);
				this.mEBListener = null;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the notification, options, ticket-step and debug models in step with the selected
	 * ticket.
	 */
	private class TicketChangedListener implements TGFS_ITicketChangeListener
	{
		public void TicketChanged(AT_TTicket pTicket, TGF_TApplication pApplication, String pTypeName)
		{
			// A null ticket clears only the notification model here, and the debug model below is
			// still set to null.
			if (pTicket == null)
			{
				TGFS_TSWFTMonitorFrame.this.mModel.iMain.getNotificationModel().SetCurrentTicket(pTicket);
			}
			else if (pTicket.TaskName().equals("swft"))
			{
				TGF_TAbstractOptionsModel lModel = TGFS_TSWFTMonitorFrame.this.mWorkflowPanel.getModel();
				TGFS_TMainForFlowStep.LinkModel(pTicket, lModel, TGFS_TSWFTMonitorFrame.this.mModel.iMain.getDataInput());
				TGFS_TSWFTMonitorFrame.this.mModel.iMain.getOptionsModel().SetCurrentOptionsModel(lModel);
				TGFS_TSWFTMonitorFrame.this.mModel.iMain.getNotificationModel().SetCurrentTicket(pTicket);
				TGFS_TSWFTMonitorFrame.this.mModel.iMain.getTicketStepModel().SetCurrentTaskName(pTicket.TaskName());
			}

			TGFS_TSWFTMonitorFrame.this.mModel.iMain.getDebugModel().SetCurrentTicket(pTicket);
			
			TGFS_TPublicParametersModel lPublicParametersModel = TGFS_TSWFTMonitorFrame.this.mModel.iMain.getOptionsModel().getPublicParametersModel();
			// The action is enabled only when a public parameters model exists and has at least
			// one registered publishable.
			TGFS_TSWFTMonitorFrame.this.mModel.iMain.GetPublicParametersAction().setEnabled(lPublicParametersModel != null && !lPublicParametersModel.getRegisteredPublishables().isEmpty());
		}
	}

	private class HoldWFAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public HoldWFAction()
		{
			super();
			this.putValue(AbstractAction.NAME, Loc.translate("bswfedit.action.hold"));
		}

		public void actionPerformed(ActionEvent pEvent)
		{
			try
			{
				// Sends a pause request (true) but does not toggle the buttons itself. They change
				// when the PauseTriggered event arrives.
				if (TGFS_TSWFTMonitorFrame.this.mTask != null)
					TGFS_TSWFTMonitorFrame.this.mWorkflowPanel.getHandler().getWMProxy().PauseWF(TGFS_TSWFTMonitorFrame.this.mTask.GetUniqueID().toString(), true);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	private class ReleaseWFAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public ReleaseWFAction()
		{
			super();
			this.putValue(AbstractAction.NAME, Loc.translate("bswfedit.action.release"));
		}

		public void actionPerformed(ActionEvent pEvent)
		{
			try
			{
				// Sends false to release the workflow. The buttons change when the UnPaused event
				// arrives.
				if (TGFS_TSWFTMonitorFrame.this.mTask != null)
					TGFS_TSWFTMonitorFrame.this.mWorkflowPanel.getHandler().getWMProxy().PauseWF(TGFS_TSWFTMonitorFrame.this.mTask.GetUniqueID().toString(), false);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

}
