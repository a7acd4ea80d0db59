/*
 * Builds a Swing panel for the options of one flow step. A top row holds a flow-block icon with a
 * notification button, a 30 px gap and the options header; an optional step title sits above that
 * row, and a pile of per-task option panels fills the centre. Recall and RecallHeader both look up
 * the pile's panel for a task name, cast its model's main to TGFS_TMainForFlowStep and link that
 * object's data output model to the header. RecallHeader also re-runs the owner's recall and
 * refreshes the icon and title. The other methods dereference the fields that BGFree nulls, so
 * they must run before it.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

class TGFS_TTicketOptionsPanelSimple2 extends JPanel implements BG_IFreeable {

	private TGFS_TOptionsPanelHeader iTicketOptionsHeader;
	private TGFS_TOptionsPanelPile iTicketOptionsPile;
	private FlowPanel iFlowPanel;
	/**
	 * Stays null when showStepTitle is false; updateStepTitleText returns early in that case.
	 */
	private JLabel iStepTitle;

	/* package */ TGFS_TTicketOptionsPanelSimple2(final TGFS_TMain aMain, boolean showStepTitle) {
		iTicketOptionsHeader = new TGFS_TOptionsPanelHeader(aMain);
		iTicketOptionsPile = new TGFS_TOptionsPanelPile(aMain);
		iFlowPanel = new FlowPanel(aMain);
		if (showStepTitle) {
			iStepTitle = new JLabel(Loc.translate("tgf.cap.stepsettings"));
		}

		// The bottom border leaves 5 px between this row and the option pile below it.
		JPanel stepNDataOutput = new JPanel();
		stepNDataOutput.setBorder(new EmptyBorder(0, 0, 5, 0));
		stepNDataOutput.setLayout(new BoxLayout(stepNDataOutput, BoxLayout.LINE_AXIS));
		stepNDataOutput.add(iFlowPanel);
		stepNDataOutput.add(Box.createHorizontalStrut(30));
		stepNDataOutput.add(iTicketOptionsHeader);

		// Without a title, the row itself becomes the north component. With one, a BorderLayout
		// wrapper puts the title above the row.
		JPanel stepHeader = stepNDataOutput;
		if (iStepTitle != null) {
			stepHeader = new JPanel();
			stepHeader.setLayout(new BorderLayout());
			stepHeader.add(iStepTitle, BorderLayout.NORTH);
			stepHeader.add(stepNDataOutput, BorderLayout.CENTER);
		}

		setLayout(new BorderLayout());
		add(stepHeader, BorderLayout.NORTH);
		add(iTicketOptionsPile, BorderLayout.CENTER);
	}

	/**
	 * Frees the header first, then the pile. The flow panel is only dropped, not freed, and
	 * iStepTitle is kept. Exceptions are printed rather than thrown, so a failure leaves the
	 * remaining fields set.
	 */
	public void BGFree() {
		try {
			iTicketOptionsHeader.BGFree();
			iTicketOptionsHeader = null;

			iTicketOptionsPile.BGFree();
			iTicketOptionsPile = null;

			iFlowPanel = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* package */ TGFS_TMain GetMain() {
		return (iTicketOptionsHeader.GetMain());
	}

	/* package */ TGF_TAbstractOptionsModel LoadPanelForTicket(final AT_TTicket aTicket) {
		return (iTicketOptionsPile.LoadPanelForTicket(aTicket));
	}

	/* package */ TGF_TAbstractOptionsModel[] LoadPanelsForTicket(final AT_TTicket aTicket) {
		return (iTicketOptionsPile.LoadPanelsForTicket(aTicket));
	}

	/* package */ void RecallHeader(final String aTaskName) {
		iTicketOptionsHeader.PPPP();

		// hook up data output panel to the 'owner'
		TGF_TAbstractOptionsPanel panel = iTicketOptionsPile.GetPanelForTask(aTaskName);
		TGF_TAbstractOptionsModel model = panel.getModel();
		// The model's main must be a TGFS_TMainForFlowStep. A ClassCastException here is not
		// caught, unlike in Recall.
		TGFS_TMainForFlowStep main = (TGFS_TMainForFlowStep)model.getMain();
		iTicketOptionsHeader.SetDataOutputLink(main);
		// The step's task name goes through RealTaskName before the application lookup, and the
		// result may be null.
		TGF_TApplication app = TGFS_TActions.GetApplication(TGFS_TTicketStepModel.RealTaskName(aTaskName));
		iTicketOptionsHeader.PrepareRecall(main.GetDataOutputModel(), model, app);

		// performing recall of 'owner' data output panel
		main.Recall();

		// The icon stays null when no application is found or GetIcon throws. Throwable is caught,
		// so the flow block is still recalled with its names.
		BG_TImageIcon icon = null;
		String taskName1 = aTaskName;
		String taskName2;
		if (app != null) {
			taskName2 = app.getLocalizedTaskName();
			try {
				icon = app.GetIcon();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			taskName2 = TGFS_TTicket.translateTaskName(aTaskName);
		}
		// The localized name is passed as the title and the raw task name second.
		iFlowPanel.RecallIcon(taskName2, taskName1, icon);
		updateStepTitleText(aTaskName);
	}

	/* package */ TGFS_TMainForFlowStep Recall(final String aTaskName) {
		// Unlike RecallHeader, this neither calls PPPP nor triggers the owner's Recall. Any
		// failure in the model chain is printed, and null is returned while the title is still
		// updated.
		TGF_TAbstractOptionsPanel panel = iTicketOptionsPile.ShowPanel(aTaskName);
		TGFS_TMainForFlowStep mainStep = null;
		try {
			TGF_TAbstractOptionsModel model = panel.getModel();
			mainStep = (TGFS_TMainForFlowStep)model.getMain();	// reuse the already created data output panel
			TGFS_TDataOutput model2 = mainStep.GetDataOutputModel();
			iTicketOptionsHeader.Recall(model2, model);
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateStepTitleText(aTaskName);
		return (mainStep);
	}

	/**
	 * For example, a localized name "Sort" with tooltip "by date" gives "Sort - by date" to the
	 * stepset caption, and a blank tooltip adds nothing. A null task name shows the generic
	 * caption. An unknown application leaves the title null, so setText clears the label.
	 */
	private void updateStepTitleText(String aTaskName) {
		if (iStepTitle == null) {
			return;
		}

		String title = null;
		if (aTaskName != null) {
			TGF_TApplication app = TGFS_TActions.GetApplication(TGFS_TTicketStepModel.RealTaskName(aTaskName));
			if (app != null) {
				String name = app.getLocalizedTaskName();
				String descr = app.getToolTip();
				if (descr != null && descr.trim().length() > 0) {
					name = name + " - " + descr;
				}
				title = Loc.translate("tgf.cap.stepset", name);
			}
		} else {
			title = Loc.translate("tgf.cap.stepsettings");
		}
		iStepTitle.setText(title);
	}

	private class FlowPanel extends JPanel {
		private TGFS_TFlowBlock iIcon;
		private JButton iNtf;

		public FlowPanel(final TGFS_TMain aMain) {
			// An empty, selected flow block is filled later by RecallIcon. Its preferred size at
			// this point fixes its minimum size and the notification button's width.
			iIcon = new TGFS_TFlowBlock("", "", null, false);
			iIcon.SetSelected(true);

			Dimension iSize = iIcon.getPreferredSize();
			iIcon.setMinimumSize(iSize);
			// Notification listener
			iNtf = new JButton(aMain.GetNotificationListener());
			if (BG_TSystem.MAC_OS_X) {
				iNtf.setUI(new NotificationButtonUI());
			} else {
				iNtf.setFocusPainted(false);
				iNtf.setBorderPainted(false);
				iNtf.setContentAreaFilled(false);
				// Requires the notification action to supply an icon; the height is that icon's
				// height plus 5.
				iNtf.setPreferredSize(new Dimension(iSize.width, iNtf.getIcon().getIconHeight() + 5));
				iNtf.setMinimumSize(new Dimension(iSize.width, iNtf.getIcon().getIconHeight() + 5));
			}
			iNtf.addMouseListener(new NotificationButtonMouseHandler());
			JComponent component = iNtf;
			// When the license value is 1, the button is hidden. An empty panel with the button's
			// preferred and minimum sizes takes its grid cell, so the layout is unchanged. The
			// hidden button still gets the tooltip and mouse handler.
			if (TGFS_TNotificationModel.GetLicense() == 1) {
				// When the Notification is not available the Icon should not be visible to prevent it from taking extra space
				iNtf.setVisible(false);

				// Return a panel with the dimension of the button so lay out looks the same
				JPanel ntf = new JPanel();
				ntf.setPreferredSize(iNtf.getPreferredSize());
				ntf.setMinimumSize(iNtf.getMinimumSize());
				component = ntf;
			} else {
				iNtf.putClientProperty("ORG", Boolean.TRUE);
			}
			iNtf.setToolTipText((String)aMain.GetNotificationListener().getValue(Action.SHORT_DESCRIPTION));

			// Layout
			GridBagConstraints g = new GridBagConstraints();
			setLayout(new BG_TPackedGridBagLayout(true, false));
			g.gridx = 0;
			g.anchor = GridBagConstraints.NORTHWEST;
			g.fill = GridBagConstraints.NONE;
			// With fill NONE, weightx only spreads the spare width; the anchor keeps the block at
			// the top left and the button centred below it.
			g.weightx = 1.0;
			g.gridy = 0;
			add(iIcon, g);
			g.gridy = 1;
			g.anchor = GridBagConstraints.CENTER;
			add(component, g);	// Notification icon
		}

		public void RecallIcon(final String aTitle, final String aTaskName, final BG_TImageIcon aIcon) {
			if (iIcon != null) {
				iIcon.Recall(aTitle, aTaskName, aIcon);
			}
		}

		/**
		 * Shows the border and content area only while the pointer is over the button and removes
		 * them on exit. It is attached on every platform.
		 */
		private class NotificationButtonMouseHandler extends MouseAdapter {
			public void mouseEntered(final MouseEvent aEvent) {
				update(aEvent, true);
			}

			public void mouseExited(final MouseEvent aEvent) {
				update(aEvent, false);
			}

			private void update(final MouseEvent aEvent, final boolean aPainted) {
				JButton but = (JButton)aEvent.getSource();
				but.setBorderPainted(aPainted);
				but.setContentAreaFilled(aPainted);
			}
		}
	}

	/**
	 * Installed only on Mac OS X; draws its own rounded rollover and pressed backgrounds.
	 */
	private class NotificationButtonUI extends BasicButtonUI {
		protected void installDefaults(final AbstractButton aButton) {
			super.installDefaults(aButton);
			aButton.setFocusable(false);
			aButton.setRolloverEnabled(true);
			aButton.setMargin(new Insets(0, 0, 0, 0));
			aButton.setBorder(new EmptyBorder(3, 4, 3, 4));
		}

		public void paint(final Graphics aGraphics, final JComponent aComponent) {
			AbstractButton button = (AbstractButton)aComponent;
			Graphics2D g = (Graphics2D)aGraphics.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Zero insets make both shapes span the whole button.
			Insets i =  new Insets(0, 0, 0, 0);	// top left bottom right
			float width = button.getWidth() - (i.left + i.right);
			float height = button.getHeight() - (i.top + i.bottom);
			float c = 4;
			float d = 1;

			// Under Quartz rendering the shapes shift half a pixel up and left.
			if (BG_TSystem.QUARTZ_RENDERING) {
				g.translate(-0.5, -0.5);
			}

			// Two shapes are filled: an outer one with arc 4, and an inner one inset by 1 with arc
			// 1, leaving a 1 px rim. For a 30x20 button, the outer shape is 30x20 at 0,0 and the
			// inner is 28x18 at 1,1. The armed state uses darker greys than rollover, and a button
			// in neither state gets no background.
			if (button.getModel().isArmed()) {
				g.setColor(new Color(166, 166, 166));
				g.fill(new RoundRectangle2D.Float(i.left, i.top, width, height, c, c));

				g.setColor(new Color(190, 190, 190));
				g.fill(new RoundRectangle2D.Float(i.left + d, i.top + d, width - (2 * d), height - (2 * d), d, d));
			} else if (button.getModel().isRollover()) {
				g.setColor(new Color(186, 186, 186));
				g.fill(new RoundRectangle2D.Float(i.left, i.top, width, height, c, c));

				g.setColor(new Color(212, 212, 212));
				g.fill(new RoundRectangle2D.Float(i.left + d, i.top + d, width - (2 * d), height - (2 * d), d, d));
			}
			// The copy is disposed so its antialiasing and translation do not carry into
			// super.paint, which draws on the original Graphics.
			g.dispose();
			super.paint(aGraphics, aComponent);
		}
	}
}
