/*
 * Builds a tabbed options panel from one masters model. The constructor creates a select panel and
 * a layout panel over that model and wraps each in a padded tab. update refreshes the layout panel
 * before the select panel. launch runs them in the opposite order. Any failure is caught and
 * printed.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMasterLayoutPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMastersModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMastersSelectPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Main panel of the flex rip proof service. 
 */
public class FRPProof_TRipOptionsPanel extends TGF_TAbstractOptionsPanel {

	private static final long serialVersionUID = 1L;

	protected TGC_TMastersSelectPanel iSelectPanel;
	protected TGC_TMasterLayoutPanel iLayoutPanel;
	protected JTabbedPane iTabGroup;

	public FRPProof_TRipOptionsPanel() {
		super(new TGC_TMastersModel());

		// localize text output
		Loc.addDatabase("tgc");

		iTabGroup = new JTabbedPane();
		// The cast throws ClassCastException if getModel returns anything other than a
		// TGC_TMastersModel.
		TGC_TMastersModel model = (TGC_TMastersModel) getModel();
		// iTabGroup must exist before this line, because the select panel receives it.
		iSelectPanel = new TGC_TMastersSelectPanel(model, iTabGroup);

		iLayoutPanel = new TGC_TMasterLayoutPanel(model);
		// Must run after both sub-panels are created, since it places them in tabs.
		layoutOnPanel();

		TGFS_TDBG.Type(2,
				" FRPProof_TRipOptionsPanel: Construction done.");
	}

	private void layoutOnPanel() {

		// add settings panel as a tab
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.setOpaque(false);
		panel.add(BorderLayout.CENTER, iSelectPanel);
		iTabGroup
				.addTab(TGC_TMastersSelectPanel.CaptionForTab(0), panel);

		// add layout panel as a tab
		panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.setOpaque(false);
		panel.add(BorderLayout.CENTER, iLayoutPanel);
		iTabGroup
				.addTab(TGC_TMasterLayoutPanel.CaptionForTab(), panel);

		// show up in screen
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, iTabGroup);
	}

	/**
	 * Option panel updating.
	 */
	public void update() {
		TGFS_TDBG.Type(2,
				" FRPProof_TRipOptionsPanel: Update started.");

		// Catching Throwable keeps the closing debug line running. A failure in the layout panel's
		// update skips the select panel's update.
		try {

			iLayoutPanel.update();
			iSelectPanel.update();

		} catch (Throwable t) {
			t.printStackTrace();
			Msg.error(this, "FRPProof_TRipOptionsPanel.update:"
					+ t.toString());
		}

		TGFS_TDBG.Type(2,
				" FRPProof_TRipOptionsPanel: Update done.");
	}

	/**
	 * Remember values.
	 */
	public void launch() {
		// If the select panel's launch throws, the layout panel's launch is skipped and the error
		// is only printed.
		try {
			iSelectPanel.launch();
			iLayoutPanel.launch();

		} catch (Exception e) {
			e.printStackTrace(); // log it
		}
	}
}
