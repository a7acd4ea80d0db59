/*
 * Builds a three-tab options view over one T2K_TScanOptionsModel, which is handed to the expert,
 * scan and rules panels so every tab edits the same options. The constructor stores the desk-pack
 * flag and the model before calling Build, which creates the sub-panels and wraps each one in a
 * padded tab. update and launch then forward to those sub-panels.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Options panel with tabs for the expert, scan and rules settings.
 */
public class T2K_TScanOptionsPanel extends TGF_TAbstractOptionsPanel {

    /**
     * The constructor's model, read back from getModel() and cast so Build can pass it to the
     * sub-panels.
     */
    protected T2K_TScanOptionsModel iModel;

    protected JTabbedPane iTabGroup;

    private T2K_TExpertPanel iExpertPanel;
    private T2K_TScanPanel iScanPanel;
    private T2K_TRulesPanel iRulesPanel;

	/**
	 * Only the expert and scan panels receive this flag; the rules panel is built without it.
	 */
	private boolean iDeskPackMode = false;

	public T2K_TScanOptionsPanel(T2K_TScanOptionsModel aModel,boolean aDeskPackMode) {
		super(aModel);
		// This assignment must come before Build, because Build reads the flag when it creates the
		// sub-panels.
		iDeskPackMode = aDeskPackMode;
		iModel = (T2K_TScanOptionsModel)getModel();

		Build();
	}

	public T2K_TScanOptionsPanel(T2K_TScanOptionsModel aModel) {
		this(aModel,false);
	}

	public T2K_TScanOptionsPanel() {
		this(new T2K_TScanOptionsModel(),false);
	}

	public T2K_TScanOptionsPanel(boolean aDeskPackMode) {
		this(new T2K_TScanOptionsModel(),aDeskPackMode);
	}


	public void update() {
			// All three refreshes share one try block, so an exception in the expert panel skips
			// the scan and rules refreshes; the exception is printed and not rethrown.
			try {
				iExpertPanel.update();
				iScanPanel.update();
				iRulesPanel.update();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	public void forceFocusTransfer() {
		iTabGroup.transferFocus();
	}

	public void launch() {
		try {
			// Only the rules panel is launched.
			iRulesPanel.launch();
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}

	public void Build() {
		iTabGroup = new JTabbedPane();

		iExpertPanel = new T2K_TExpertPanel(iModel,iDeskPackMode);
		iScanPanel   = new T2K_TScanPanel(iModel,iDeskPackMode);
		iRulesPanel = new T2K_TRulesPanel(iModel);

		JPanel expertPanel = new JPanel(new BorderLayout());
		// Each holder adds 8 pixels of empty space above its panel and 4 on the other sides.
		expertPanel.setBorder(new EmptyBorder(8,4,4,4));
		expertPanel.add(iExpertPanel, BorderLayout.CENTER);
		iTabGroup.addTab(T2K_TExpertPanel.TabCaption(), expertPanel);

		JPanel scanPanel = new JPanel(new BorderLayout());
		scanPanel.setBorder(new EmptyBorder(8,4,4,4));
		scanPanel.add(iScanPanel, BorderLayout.CENTER);
		iTabGroup.addTab(T2K_TScanPanel.TabCaption(), scanPanel);

		JPanel rulesPanel = new JPanel(new BorderLayout());
		rulesPanel.setBorder(new EmptyBorder(8,4,4,4));
		rulesPanel.add(iRulesPanel, BorderLayout.CENTER);
		iTabGroup.addTab(T2K_TRulesPanel.TabCaption(), rulesPanel);

		setLayout(new BorderLayout());
		add(iTabGroup, BorderLayout.CENTER);
	}

}
