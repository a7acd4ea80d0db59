/*
 * Holds the ticket options panel inside a vertical page box and passes post-initialization and the
 * steps/groups toggle actions through to it. It also listens to the model's "tn" property and
 * updates the enclosing frame's title and icon when the name changes.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JFrame;

class TGFS_TNewTicketPanel extends BG_TPageBox implements BG_IFreeable {
	
	private class TicketNameChangedHandler implements PropertyChangeListener {

		TicketNameChangedHandler() {
			super();
		}

		public void propertyChange(PropertyChangeEvent aEvt) {
			final String sPropName = aEvt.getPropertyName();
			try {
				// Only the "tn" property is handled, and nothing happens in sCtxHF mode.
				if ("tn".equals(sPropName)) {
					if (!TGFS_TNewTicketModel.sCtxHF.equals(iModel.GetMode())) {
						final JFrame lFrame = (JFrame) BGUtilities.FrameForComponent(TGFS_TNewTicketPanel.this);
						// The panel may not be inside a frame yet, in which case the name change
						// is ignored.
						if (lFrame != null) {
							lFrame.setTitle((String) aEvt.getNewValue());
							final String lTicketSpec = iModel.GetTicSpec();
							final Image lIcon;
							// The job-ticket icon is used when a spec exists and a job folder can
							// be derived from it. Otherwise the icon falls back to the same
							// new-ticket icon the frame starts with.
							if (lTicketSpec != null && TGFS_TTicket.JobFolderFromTicketName(lTicketSpec) != null) {
								lIcon = BG_TImageIcon.LoadImageFor("f_jtick").getImage();
							} else {
								lIcon = BG_TImageIcon.LoadImageFor("ticket_new_16x16").getImage();
							}
							lFrame.setIconImage(lIcon);
						}
					}
				}
			} catch (Exception e) {
				// Exceptions are printed and swallowed, so a failed title update does not
				// propagate into the model's listener notification.
				e.printStackTrace();
			}
		}
	}

	TGFS_TNewTicketPanel(TGFS_TNewTicketModel aModel) {
		super();
		iModel = aModel;
		// Field initializers run before this body, so iTicketNameChangedHandler is already set
		// when it is registered.
		iModel.addPropertyChangeListener(iTicketNameChangedHandler);
		iOptionsPanel = new TGFS_TTicketOptionsPanel2(iModel.iMain, (byte) 2);
		iOptionsPanel.setBorder(null);
		this.add(iOptionsPanel, "Vertical");
		return;
	}

	/* ==== #Operations
	 */

	public void PostInitialization() {
		iOptionsPanel.PostInitialization();
		return;
	}

	public Action getToggleStepsAction() {
		return iOptionsPanel.getToggleStepsAction();
	}

	public Action getToggleGroupsAction() {
		return iOptionsPanel.getToggleGroupsAction();
	}

	public void BGFree() {
		if (iModel != null) {
			// Unregistering stops the model from updating a frame that is being freed. The iModel
			// check makes a second call harmless.
			iModel.removePropertyChangeListener(iTicketNameChangedHandler);
		}
		iModel = null;
		iOptionsPanel = null;
		return;
	}

	private TGFS_TNewTicketModel iModel;
	private TGFS_TTicketOptionsPanel2 iOptionsPanel;
	private TicketNameChangedHandler iTicketNameChangedHandler = new TicketNameChangedHandler();

}
