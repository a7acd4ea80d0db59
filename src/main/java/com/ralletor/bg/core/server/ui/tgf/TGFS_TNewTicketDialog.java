/*
 * Wraps a TGFS_TNewTicketPanel and its TGFS_TNewTicketModel in a modal option dialog. Save is
 * bound to the model's "SC" action, and window closing runs the model's "QD" action. If the dialog
 * is shown while the model has no ticket spec, the model's "+" action is triggered later on the
 * event dispatch thread. dispose frees the content pane and the model and drops both references.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TGFS_TNewTicketDialog extends BG_TOptionDialog {
	private TGFS_TNewTicketModel iModel;
	private TGFS_TNewTicketPanel iMainPanel;

	/**
	 * Constructors given no context use sCtxHF. DO_NOTHING_ON_CLOSE leaves closing entirely to
	 * WindowHandler and the "QD" action.
	 */
	public TGFS_TNewTicketDialog(Dialog owner, PL_TProxyProvider pppp) {
		super(owner);
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		build(TGFS_TNewTicketModel.sCtxHF, pppp);
	}

	public TGFS_TNewTicketDialog(Frame owner, PL_TProxyProvider pppp) {
		super(owner);
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		build(TGFS_TNewTicketModel.sCtxHF, pppp);
	}

	/**
	 * Always throws; callers must use a constructor that takes a PL_TProxyProvider.
	 */
	@Deprecated
	public TGFS_TNewTicketDialog(Frame owner, Byte ctx) {
		throw new UnsupportedOperationException("Deprecated: use new Constructors");
	}

	public TGFS_TNewTicketDialog(Frame owner, Byte ctx, PL_TProxyProvider pppp) {
		super(owner);
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		build(ctx, pppp);
	}

	public void SetFileTypes(String fto[]) {
		iModel.SetFileTypes(fto);
	}

	/**
	 * The busy indicator is cleared in finally, so it is switched off even if the model's Set
	 * throws.
	 */
	public void Set(BG_TJFRef ref, AT_TTicket tic) {
		BGUtilities.setGlobalBusyOn(getContentPane());
		try {
			iModel.Set(ref, tic);
		} finally {
			BGUtilities.setGlobalBusyOff(getContentPane());
		}
	}

	public void setVisible(boolean vis) {
		// Only fires on a change from hidden to visible with no ticket spec. The deferral is
		// needed because setVisible(true) on a modal dialog blocks until the dialog closes. The
		// queued "+" action then runs through the modal event loop while the dialog is showing.
		// The thread is a daemon so it cannot keep the JVM alive.
		if (vis && !isVisible() && iModel.GetTicSpec() == null) {
			Thread thread = new Thread(new DeferredNewAction(false));
			thread.setDaemon(true);
			thread.start();
		}
		super.setVisible(vis);
	}

	@Override
	public void dispose() {
		// After this, GetResult and the other model-delegating methods throw NullPointerException
		// because iModel is null.
		super.dispose();
		System.out.println("NewTicketDialog->BGFree");
		BG_TFree.BGFree(getContentPane());
		if (iModel != null) {
			iModel.BGFree();
		}
		iMainPanel = null;
		iModel = null;
	}

	public AT_TTicket GetResult() {
		return iModel.GetResult();
	}

	public void yes() {
	}

	public void AddPropertyChangeListner(PropertyChangeListener pcl) {
		iModel.addPropertyChangeListener(pcl);
	}

	private void build(Byte ctx, PL_TProxyProvider pppp) {
		// Localization
		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");
		setHeightForWidth(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// The model must exist before the actions it provides can be wrapped. The "+" and "i"
		// actions are wrapped in ResizeActionAdapter instances bound to this dialog, and each
		// wrapper is registered back with the model.
		iModel = new TGFS_TNewTicketModel(ctx, true, pppp);

		Action a1 = iModel.GetAction("+");
		Action a1x = new TGFS_TNewTicketFrame.ResizeActionAdapter(a1, this);
		iModel.RegAction(a1x);
                
		Action a2 = iModel.GetAction("i");
		Action a2x = new TGFS_TNewTicketFrame.ResizeActionAdapter(a2, this);
		iModel.RegAction(a2x);
		iMainPanel = new TGFS_TNewTicketPanel(iModel);
		iMainPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
		JPanel temp = new JPanel();
		temp.setOpaque(false);
		temp.setLayout(new BorderLayout());
		temp.add(BorderLayout.CENTER, iMainPanel);

		Action save = iModel.GetAction("SC");
		// The Yes button carries the "SC" action's own command string, so the action sees the same
		// command as when it is fired elsewhere.
		getYesButton().setActionCommand((String) save.getValue(Action.ACTION_COMMAND_KEY));
		getYesButton().addActionListener(save);
		getYesButton().setText(Loc.translate("applications.caption.SAVE"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		Action help = iModel.iMain.getHelpAction();
		// The Help button is shown only when the main object supplies a help action.
		if (help != null) {
			getHelpButton().setVisible(true);
			getHelpButton().addActionListener(help);
		}
		addActionButton(new BG_TButton(iMainPanel.getToggleStepsAction()));
		setContent(temp);
		setContentInsets(new Insets(0, 0, 0, 0));

		if (BG_TSystem.MAC_OS_X) {
			getRootPane().setBorder(new EmptyBorder(6, 0, 0, 0));
		}
		// The minimum size of 600x480 is set before pack. PostInitialization runs after pack, once
		// the panel has been laid out.
		setMinimumSize(new Dimension(600, 480));
		pack();
		iMainPanel.PostInitialization();
		addWindowListener(new WindowHandler());
	}

	// Triggers the "+" action on the event dispatch thread once the dialog is shown.
	private class DeferredNewAction implements Runnable {
		private boolean iDeferred;

		DeferredNewAction(boolean deferred) {
			iDeferred = deferred;
		}

		/**
		 * Runs twice: first on the background thread, where it yields and then posts a second
		 * instance to the event queue; then on the event dispatch thread, where it fires the
		 * model's "+" action.
		 */
		public void run() {
			if (!iDeferred) {
				Thread.yield();
				SwingUtilities.invokeLater(new DeferredNewAction(true));
			} else {
				iModel.GetAction("+").actionPerformed(
						new ActionEvent(TGFS_TNewTicketDialog.this, ActionEvent.ACTION_PERFORMED, "+"));
			}
		}
	}

	private class WindowHandler extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			// Turns every close request into the model's "QD" action, passing that action's own
			// command string.
			Action qd = iModel.GetAction("QD");
			qd.actionPerformed(new ActionEvent(evt.getSource(), evt.getID(), (String) qd
					.getValue(Action.ACTION_COMMAND_KEY)));
		}
	}
}
