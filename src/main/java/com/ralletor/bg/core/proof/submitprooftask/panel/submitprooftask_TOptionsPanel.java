/*
 * Shows the options for submitting a proof task as a Swing panel backed by a
 * submitprooftask_TModel, whose options are read by key. The constructor creates every widget once
 * and lays them out. Each update() re-reads the options, rebuilds the grid and refreshes the bound
 * fields. The keepXFJob option picks the layout: a text of "0" shows only a message, and anything
 * else shows the editable workflow, copies and reading rows.
 */
package com.ralletor.bg.core.proof.submitprooftask.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TUtl;
import com.ralletor.bg.core.server.ui.tgc.TGC_THorTogglePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JSeparator;

public class submitprooftask_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Field initializers run after the super(...) call, so getModel() is read only once the model
	 * passed there has been handed to the superclass.
	 */
	private submitprooftask_TModel iModel = (submitprooftask_TModel) getModel();

	private TGC_TLabel iWorkflowLabel;

	private TGC_TLabel iWorkflowValue;

	private TGC_TLabel iNrCopiesLabel;

	private TGC_TNumericField iNrCopiesField;
	private DecimalFormat iScaleFormat;

	private TGC_TLabel iReverseLabel;

	private JPanel revReadPanel;

	private TGC_THorTogglePanel iReadingPanel;

	private TGC_TLabel iIllegalLabel;

	private JSeparator iSep1;

	private JPanel main;

	public submitprooftask_TOptionsPanel()
	{
		super(new submitprooftask_TModel());
		iWorkflowLabel = new TGC_TLabel("Workflow: ");
		iWorkflowValue = new TGC_TLabel("");
		iNrCopiesLabel = new TGC_TLabel("Number of copies: ");
		iScaleFormat = new DecimalFormat();
		iScaleFormat.applyPattern("###0.");
		// Bound to the model under the key "nrCopies", three columns wide, holding Integer values.
		iNrCopiesField = new TGC_TNumericField(iModel, "nrCopies", 3, Integer.class);
		iReverseLabel = new TGC_TLabel("Reading: ");
		revReadPanel = FRPGen_TUtl.CreateTogglePanel(iModel);
		// Only the child at index 1 of the created toggle panel is kept; adding it to the grid
		// later moves it out of revReadPanel, as Swing gives a component one parent.
		iReadingPanel = (TGC_THorTogglePanel) revReadPanel.getComponent(1);
		iIllegalLabel = new TGC_TLabel("The job can not be reprinted as the files from job were not kept");
		iSep1 = new JSeparator(JSeparator.HORIZONTAL);

		// This first layout runs before any update, so a failed keepXFJob lookup falls back to the
		// full panel.
		layoutonPanel();
	}

	/**
	 * Four rows: workflow label and value, a separator across both columns, copies, then reading;
	 * the fill set for one cell carries over to later cells until it is reset.
	 */
	private void layoutMainPanel()
	{
		main = new JPanel();
		GridBagLayout mainLayout = new GridBagLayout();
		main.setLayout(mainLayout);
		GridBagConstraints mainConstraints = new GridBagConstraints();
		mainConstraints.insets = new Insets(5, 5, 5, 5);
		mainConstraints.anchor = GridBagConstraints.NORTHWEST;
		mainConstraints.gridheight = 1;
		mainConstraints.gridwidth = 1;

		mainConstraints.anchor = GridBagConstraints.NORTHWEST;
		mainConstraints.insets = new Insets(5, 5, 5, 5);
		mainConstraints.gridheight = 1;
		mainConstraints.gridwidth = 1;

		mainConstraints.gridx = 0;
		mainConstraints.gridy = 0;
		mainLayout.setConstraints(iWorkflowLabel, mainConstraints);
		main.add(iWorkflowLabel);
		mainConstraints.gridx = 1;
		mainConstraints.fill = GridBagConstraints.HORIZONTAL;
		mainLayout.setConstraints(iWorkflowValue, mainConstraints);
		main.add(iWorkflowValue);

		mainConstraints.gridx = 0;
		mainConstraints.gridy++;
		// The separator spans both columns, and the width is set back to 1 so the next rows keep
		// two cells.
		mainConstraints.gridwidth = 2;
		mainLayout.setConstraints(iSep1, mainConstraints);
		main.add(iSep1);
		mainConstraints.gridwidth = 1;

		mainConstraints.gridx = 0;
		mainConstraints.gridy++;
		mainLayout.setConstraints(iNrCopiesLabel, mainConstraints);
		main.add(iNrCopiesLabel);
		mainConstraints.gridx = 1;
		mainConstraints.fill = GridBagConstraints.NONE;
		mainLayout.setConstraints(iNrCopiesField, mainConstraints);
		main.add(iNrCopiesField);


		mainConstraints.gridx = 0;
		mainConstraints.gridy++;
		mainLayout.setConstraints(iReverseLabel, mainConstraints);
		main.add(iReverseLabel);
		mainConstraints.gridx = 1;
		mainLayout.setConstraints(iReadingPanel, mainConstraints);
		main.add(iReadingPanel);
	}

	private void layoutMainIllegalPanel()
	{
		main = new JPanel();
		GridBagLayout mainLayout = new GridBagLayout();
		main.setLayout(mainLayout);
		GridBagConstraints mainConstraints = new GridBagConstraints();
		mainConstraints.insets = new Insets(5, 5, 5, 5);
		mainConstraints.anchor = GridBagConstraints.NORTHWEST;
		mainConstraints.gridheight = 1;
		mainConstraints.gridwidth = 1;
		mainConstraints.gridx = 0;
		mainConstraints.gridy = 0;
		mainLayout.setConstraints(iIllegalLabel, mainConstraints);
		main.add(iIllegalLabel);
	}

	private void layoutonPanel()
	{
		//cross off panel in case this is not the first time that the
		//panel is laid out
		removeAll();
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		// With the default "1", a missing option, or one whose lookup throws, gives the full
		// panel; for example an Integer 0 prints as "0" and selects the message panel.
		String keepXFJob = "1";
		try
		{
			keepXFJob = iModel.getOption("keepXFJob").toString();
		}
		catch (Exception e)
		{
		}
		if (keepXFJob.equals("0"))
			layoutMainIllegalPanel();
		else
			layoutMainPanel();

		// main panel
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(main, gbc);
		add(main);
		// With weights of 100, this filler in column 1 takes the spare space, keeping main in the
		// top-left corner.
		JPanel dummy = new JPanel();
		// dummy component
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 100;
		gbc.weighty = 100;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(dummy, gbc);
		add(dummy);

		JPanel dummy2 = new JPanel();
		// dummy2 component
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 100;
		gbc.weighty = 100;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbl.setConstraints(dummy2, gbc);
		dummy2.setBackground(Color.white);
	}

	public void update()
	{
		String tmp = "";
		try
		{
			tmp = iModel.getOption("workflow").toString();
		}
		catch (Exception e)
		{
		};

		// A new label replaces the old one, so the relayout just below is needed to put it on
		// screen; layoutMainPanel adds whatever iWorkflowValue holds.
		iWorkflowValue = new TGC_TLabel(tmp);
		Font f = iWorkflowValue.getFont();
		// XOR with BOLD flips the bold bit, so a plain font becomes bold.
		iWorkflowValue.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));

		layoutonPanel();
		// Runs after the relayout so the bound widgets show the current option values.
		iNrCopiesField.update();
		iReadingPanel.update();

		Boolean reverse;
		try
		{
			reverse = ((Boolean) (iModel.getOption("oldLeft")));
		}
		catch (Exception e)
		{
			// When reading or casting "oldLeft" throws, it is seeded from the current "Left"
			// option.
			iModel.setOption("oldLeft", ((Boolean) (iModel.getOption("Left"))));
		}
	}
}
