/*
 * Builds an options panel with one labelled text field for an FRM file path, tied to a new
 * XXX_TModel through the key "Path". The constructor creates the model, the label and the field,
 * then places them on a two-column grid, and update passes a refresh on to the field.
 */
package com.ralletor.bg.core.expose.XXXfile_task.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class FRM_TOptionsPanel extends TGF_TAbstractOptionsPanel {
	
	JLabel iPathLabel;
	TGC_TTextField iPathField;
	XXX_TModel iModel;
	
	/**
	 * Creates a new panel that can be used by task options dialog
	 */
	public FRM_TOptionsPanel() {
		super(new XXX_TModel());
		// The cast gives the field the typed model and succeeds only while getModel returns the
		// XXX_TModel handed to super.
		iModel = (XXX_TModel)getModel();
		iPathLabel = new JLabel("Path for FRM-file");
		iPathField = new TGC_TTextField(iModel, "Path");
		// Runs last, since the layout adds the label and field, which must exist by then.
		layoutonPanel();
	}

	private void layoutonPanel() {
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		gbl.setConstraints(iPathLabel, gridBagConstraints);
		add(iPathLabel);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 10;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		gbl.setConstraints(iPathField, gridBagConstraints);
		add(iPathField);
		// An empty label in the second row, still in column 1, takes weighty 10 so spare height
		// goes below the first row and keeps it at the top.
		JLabel fill = new JLabel();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weighty = 10;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gbl.setConstraints(fill, gridBagConstraints);
		add(fill);
	}
	
	public void update() {
		iPathField.update();
	}
}
