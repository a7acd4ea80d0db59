/*
 * Shows a banner warning that the application behind the current ticket, or the selected ticket
 * step, is outdated or soon outdated, with a link to matching context help. One Handler listens to
 * both the options model and the ticket step model. The setters move it from the old model to the
 * new one, and dispose detaches it from both. On each change the banner updates its message and
 * severity, then shows or hides itself, growing or shrinking its window by its own height.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TBanner;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class TGFS_TOutdatedBanner extends BG_TBanner {
	/**
	 * A single listener instance is registered on both models, so it can be removed from either by
	 * reference.
	 */
	private Handler	iHandler;

	private TGFS_TOptionsModel			iOptionsModel;
	private TGFS_TTicketStepModel		iTicketStepModel;

	public TGFS_TOutdatedBanner(){
		super(Type.WARNING, Loc.translate("tgf.msg.SOON_OUTDATED"));
		JButton button = new JButton(Loc.translate("tgf.link.MORE_INFO"));
		button.setUI(new BG_TBanner.HyperlinkButtonUI());
		button.addActionListener(new MoreInfoActionHandler());
		addActionButton(button);
		iHandler = new Handler();
	}

	public void setOptionsModel(TGFS_TOptionsModel pOptionsModel){
		// The handler is removed from the previous model first, so replacing the model never
		// leaves it listening twice.
		if (iOptionsModel != null)
			iOptionsModel.removeTicketChangeListener(iHandler);

		iOptionsModel = pOptionsModel;

		if (iOptionsModel != null)
			iOptionsModel.addTicketChangeListener(iHandler);
	}

	public void setTicketStepModel(TGFS_TTicketStepModel pTicketStepModel){
		if (iTicketStepModel != null)
			iTicketStepModel.removeTicketStepListener(iHandler);

		iTicketStepModel = pTicketStepModel;

		if (iTicketStepModel != null)
			iTicketStepModel.addTicketStepListener(iHandler);
	}

	public void dispose(){
		if (iOptionsModel != null){
			iOptionsModel.removeTicketChangeListener(iHandler);
			iOptionsModel = null;
		}
		if (iTicketStepModel != null){
			iTicketStepModel.removeTicketStepListener(iHandler);
			iTicketStepModel = null;
		}
	}

	private class Handler implements TGFS_ITicketChangeListener, TGFS_ITicketStepListener {

		@Override
		public void TicketChanged(AT_TTicket pTicket, TGF_TApplication pApp, String pActName) throws Exception{
			update(pApp);
		}

		@Override
		public void TicketStepSelectionChanged(String pTaskName) {
			update(TGFS_TActions.GetApplication(pTaskName));
		}

		private void update(TGF_TApplication pApp) {
			// A null application leaves the banner exactly as it was.
			if (pApp == null) return;

			// Outdated takes precedence over soon outdated. When neither applies, the message is
			// left unchanged and only visibility changes.
			if (pApp.IsOutdated()){
				setMessage(Loc.translate("tgf.msg.OUTDATED"));
				setType(Type.ERROR);
			}
			else if (pApp.IsSoonOutdated()){
				setMessage(Loc.translate("tgf.msg.SOON_OUTDATED"));
				setType(Type.WARNING);
			}

			boolean isVisible = pApp.IsOutdated() || pApp.IsSoonOutdated();
			// If visibility would not change, nothing is done, so repeated events do not grow the
			// window again.
			if (isVisible() == isVisible)
				return;

			Window w = SwingUtilities.getWindowAncestor(TGFS_TOutdatedBanner.this);
			Dimension d = w.getSize();
			setVisible(isVisible);

			// For example, a 600 pixel window with a 40 pixel banner becomes 640 when the banner
			// appears and returns to 600 when it hides.
			if (isVisible())
				d.height += getPreferredSize().height;
			else
				d.height -= getPreferredSize().height;
			w.setSize(d);
		}
	}

	private class MoreInfoActionHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			String taskName = iTicketStepModel.getCurrentTaskName();
			TGF_TApplication app = TGFS_TActions.GetApplication(taskName);
			if (app == null) return;

			// The help context is the current task name plus a suffix, such as "Export_outdated".
			// A current application that is neither outdated nor soon outdated opens no help.
			String helpContext = null;
			if (app.IsOutdated())
				helpContext = taskName+"_outdated";
			else if (app.IsSoonOutdated())
				helpContext = taskName+"_soonoutdated";
			else
				return;

			BG_THelpManager.getInstance().openContextHelp(helpContext);
		}
	}
}
