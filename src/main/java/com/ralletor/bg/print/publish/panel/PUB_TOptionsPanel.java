/*
 * Shows the publish options as three tabs (Delivery, Publish and Approval) built around one shared
 * PUB_TOptionsModel. The tabs are built on the first update, and every update refreshes each
 * sub-panel. The panel listens to the model so that a change of Engine updates the
 * remote-deployment flag on the Publish tab. For a page-list task the Publish tab is removed and
 * the Approval tab's reports panel is hidden.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PUB_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener {

	/**
	 * The Tabgroup.
	 */
	private BG_TTabbedPane iTabGroup;

	/**
	 * The model.
	 */
	private PUB_TOptionsModel iModel = (PUB_TOptionsModel)this.getModel();

	/**
	 * The Delivery panel.
	 */
	private PUB_TDeliveryPanel iDeliveryPanel;

	/**
	 * The Publish panel.
	 */
	private PUB_TPublishPanel iPublishPanel;

	/**
	 * The Approval panel.
	 */
	private PUB_TApprovalPanel iApprovalPanel;

	/**
	 * The smartName model for this site.
	 */
	private SN_TModel iSNModel;


	public PUB_TOptionsPanel() {
		super(new PUB_TOptionsModel());

		// Registered in the constructor so that Engine changes reach checkOptions from the start.
		iModel.addPropertyChangeListener(this);
		Loc.addDatabase("pyr");
		Loc.addDatabase("pub");
		Loc.addDatabase("cfsviewer");
	}


	public void update() {
		// iSNModel marks whether the tabs exist, so the sub-panels and tabs are built only once
		// and later calls only refresh them.
		if (iSNModel == null) {
			iSNModel = new SN_TModel(this.getModel().getTemplateNames());
			iDeliveryPanel = new PUB_TDeliveryPanel(iModel, iSNModel);
			iPublishPanel = new PUB_TPublishPanel(iModel);
			iApprovalPanel = new PUB_TApprovalPanel(iModel);

			iTabGroup = new BG_TTabbedPane();

			JPanel lPanel = new JPanel (new BorderLayout());
			lPanel.setOpaque(false);
			lPanel.setBorder(new EmptyBorder(5,5,5,5));
			lPanel.add("Center", iDeliveryPanel);

			iTabGroup.addTab(Loc.translate("pub.tab.delivery"), lPanel);

			lPanel = new JPanel (new BorderLayout());
			lPanel.setOpaque(false);
			lPanel.setBorder(new EmptyBorder(5,5,5,5));
			lPanel.add("Center", iPublishPanel);

			iTabGroup.addTab(Loc.translate("pub.tab.publish"), lPanel);

			lPanel = new JPanel (new BorderLayout());
			lPanel.setOpaque(false);
			lPanel.setBorder(new EmptyBorder(5,5,5,5));
			lPanel.add("Center", iApprovalPanel);

			iTabGroup.addTab(Loc.translate("pub.tab.approval"), lPanel);

			this.setLayout(new BorderLayout());
			this.add("Center", iTabGroup);
		}

		iDeliveryPanel.update();
		iPublishPanel.update();
		iApprovalPanel.update();
		this.checkOptions();
	}


	public void launch() {
		iPublishPanel.launch();
		iApprovalPanel.launch();
	}


	public boolean isPackable() {
		return true;
	}

	private void removePublish() {
		// The tab is found by its translated title; if it is already gone, nothing happens, so
		// checkOptions can run again safely.
		final int i = iTabGroup.indexOfTab(Loc.translate("pub.tab.publish"));
		if (i >= 0)
			iTabGroup.removeTabAt(i);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent pEvent) {
		final String lEventName = pEvent.getPropertyName();
		try {
			// Only Engine changes matter here; any exception is printed and not passed to the
			// model that fires the event.
			if (lEventName.equals("Engine")){
				checkOptions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isPageList() {
		final Boolean lRet = (Boolean)iModel.getOption(PUB_TOptionsModel.sPageListTaskName);
		// A missing PublishPagelist option counts as false.
		return (lRet == null ? Boolean.FALSE : lRet).booleanValue();
	}

	private void checkOptions() {
		iPublishPanel.setIsRemoteDeployment(iModel.isRemoteEngine());

		if (isPageList()) {
			removePublish();

			// a page list does not show the reports panel
			iApprovalPanel.setVisibleReportsPanel(false);
		}
	}


}
