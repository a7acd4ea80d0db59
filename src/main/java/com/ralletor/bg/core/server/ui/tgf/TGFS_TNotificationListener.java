/*
 * Serves as the Action behind the notification button. When triggered, it opens a modal rules
 * dialog filled from TGFS_TNotificationModel, and writes the edited rules back only if the user
 * confirmed with Yes. As a property listener it follows "A" to enable or disable itself and "S" to
 * switch between the with-rules and without-rules icons.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.notify.rules.NE_TRulesPanel;
import com.ralletor.bg.core.server.templatenames.T_ITNameFac;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

class TGFS_TNotificationListener extends AbstractAction implements BG_IFreeable, PropertyChangeListener {

	/* ==== #NotificationDialog
	 */

	private static class NotificationDialog extends BG_TOptionDialog implements BG_IFreeable {

		/* ==== #Construction
		 */

		public NotificationDialog(final Window aParentWinodw) {
			super(aParentWinodw);
			initialize();
			return;
		}

		/* ==== #Operations
		 */

		public BG_TList<Hashtable<String, Object>> getNotificationInfo() {
			final BG_TList<Hashtable<String, Object>> result;
			// Returns null unless yes() ran after the last setNotificationInfo. Otherwise the
			// panel's rules are copied into a new list.
			if (iCanceled) {
				result = null;
			} else {
				result = new BG_TList(iRulesPanel.getRules());
			}
			return result;
		}

		public void setNotificationInfo(final BG_TList<Hashtable<String, Object>> aRules) {
			// Sets the dialog to cancelled until yes() clears it, so closing the window any other
			// way reads as cancelled.
			iCanceled = true;
			Vector lRules = null;
			if (aRules != null) {
				final int lSize = aRules.size();
				// For example, 3 rules give a Vector with capacity 4 holding 3 elements. A null
				// list gives an empty Vector, so the panel is never given null.
				lRules = new Vector(lSize + 1);
				for (Enumeration lEnum = aRules.elements(); lEnum.hasMoreElements();) {
					lRules.addElement(lEnum.nextElement());
				}
			} else {
				lRules = new Vector(1);
			}

			TGFS_TDBG.TypeC(1, this, "SetNotificationInfo:rules ", String.valueOf(lRules.size()));
			iRulesPanel.setRules(lRules);
			return;
		}

		/* ==== #Notify
		 */

		public void setJID(final String aSpecification) {
			iRulesPanel.SetJID(aSpecification);
			return;
		}

		/* ==== #Notify
		 */

		public void setTNameFac(final T_ITNameFac aFactory) {
			iRulesPanel.SetTNameFac(aFactory);
			return;
		}

		/* ==== BG_TOptionDialog
		 */

		public void yes() {
			// The flag is cleared before the base class handles Yes, so it already reads as
			// confirmed when that handling runs.
			iCanceled = false;
			super.yes();
			return;
		}

		public void dispose() {
			super.dispose();
			// Disposing also frees the rules panel. Any failure there is ignored by BGFree.
			BGFree();
			return;
		}

		public void BGFree() {
			try {
				if (iRulesPanel != null)
					BG_TFree.BGFree(iRulesPanel);
				iRulesPanel = null;
			} catch (Throwable lIgnore) {
			}
			return;
		}

		/* ==== #Inquiries
		 */

		public Dimension getPreferredSize() {
			Dimension result = super.getPreferredSize();
			// Keeps the width at least 600: a packed width of 450 becomes 600, while 720 stays
			// 720.
			result.width = Math.max(600, result.width);
			return result;
		}

		/* ==== #Helpers
		 */

		private void initialize() {
			// Being modal makes setVisible(true) in actionPerformed block until the dialog closes.
			this.setModal(true);

			final String sTitle = Loc.translate("tgf.notification.title");
			setTitle(sTitle);
			// dispose the dialog when it is closed
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

			this.iRulesPanel = new NE_TRulesPanel();
			setContent(iRulesPanel);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			return;
		}

		/* ==== #Members
		 */

		private NE_TRulesPanel iRulesPanel;
		private boolean iCanceled;

	}

	/* ==== #Construction
	 */

	TGFS_TNotificationListener(TGFS_TNotificationModel aModel) {
		// Starts without a name and with the without-rules icon (index 0).
		super(null, getIcon(0));
		this.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tgf.tooltip.AddNotif"));
		iModel = aModel;
		return;
	}

	/* ==== #Operations
	 */

	/**
	 * show the notification rules dialog and store the edited rules in the model
	 */
	public void actionPerformed(final ActionEvent aEvent) {
		final Window lWindow = BGUtilities.WindowForComponent((JComponent) aEvent.getSource());

		final NotificationDialog lDialog = new NotificationDialog(lWindow);
		// A null parent centers the dialog on the screen.
		lDialog.setLocationRelativeTo(null);

		JComponent lButton = (JComponent) aEvent.getSource();
		boolean lOrg = false;
		// lOrg becomes true only when the source button has no "ORG" client property. With a null
		// source it stays false. The value is passed as SetList's second argument.
		if (lButton != null) {
			Object oORG = lButton.getClientProperty("ORG");
			if (oORG == null)
				lOrg = true;
		}

		lDialog.setNotificationInfo(iModel.GetList());
		lDialog.setJID(iModel.GetJID());
		lDialog.setTNameFac(iModel.GetTNameFac());
		// Blocks here until the dialog is closed, because the dialog is modal.
		lDialog.setVisible(true);

		BG_TList lRules = lDialog.getNotificationInfo();
		// A null result means the dialog was not confirmed, and the model is left unchanged. If
		// the window was closed instead, dispose-on-close may already have freed the rules panel,
		// but the cancelled flag makes getNotificationInfo return null without touching it.
		if (lRules != null) {
			iModel.SetList(lRules, lOrg, true);
		}
		lDialog.dispose();
		return;
	}

	public void propertyChange(PropertyChangeEvent aEvent) {
		final String lPName = aEvent.getPropertyName(); // name of property
		if ("A".equals(lPName)) {
			final boolean lEnabled = ((Boolean) aEvent.getNewValue()).booleanValue();
			this.setEnabled(lEnabled);
			// Disabling also resets the icon to the without-rules image, whatever count was last
			// shown.
			if (!lEnabled) {
				this.putValue(Action.SMALL_ICON, getIcon(0));
			}
		} else if ("S".equals(lPName)) {
			final int lSize = ((Integer) aEvent.getNewValue()).intValue();
			// The new "S" value is used directly as the icon index.
			this.putValue(Action.SMALL_ICON, getIcon(lSize));
		}
		return;
	}

	public void BGFree() {
		try {
			iModel = null;
		} catch (Throwable lIgnore) {
		}
		return;
	}

	/* ==== #Workers
	 */

	/*
	 * get the icons depending on if you have rules or not
	 */
	private static BG_TImageIcon getIcon(int lSize) {
		// Both icons are created on the first call and then shared by all instances.
		if (sIcons == null) {
			sIcons = new BG_TImageIcon[2];
			sIcons[0] = new BG_TImageIcon("notification_without_rules");
			sIcons[1] = new BG_TImageIcon("notification_with_rules");
		}
		// Only 0 and 1 select their own icon. Any other value, for example 2 or -1, falls back to
		// index 0.
		return ((lSize >= 0) && (lSize <= 1)) ? sIcons[lSize] : sIcons[0];
	}

	/*
	 * ==== #Members
	 */

	private TGFS_TNotificationModel iModel;
	private static BG_TImageIcon[] sIcons;

}
