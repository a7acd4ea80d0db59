/*
 * Builds a two-row form whose text fields are bound by key to a shared options model, one for a
 * script file and one for a command line, each paired with a label that names it for
 * accessibility. The owning options panel supplies the model, places this panel, and forwards its
 * update and launch calls here; update passes on to both fields in turn.
 */
package com.ralletor.bg.core.lwbrix.sdbtask.generic.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

class Generic_TMainPanel extends JPanel
{
	//-----------------------------------------------------------------------------------------------------
	//	Members
	//-----------------------------------------------------------------------------------------------------
	private TGC_TTemplateText iScriptFile;
	private TGC_TTemplateText iCmdLine;
	private Generic_TOptionsModel iModel;

	//-----------------------------------------------------------------------------------------------------
	//	Constructor
	//-----------------------------------------------------------------------------------------------------
	public Generic_TMainPanel(Generic_TOptionsModel iModel)
	{
		super();
		this.iModel = iModel;
		
		TGC_TLabel scriptFileLabel = new TGC_TLabel("Script File:");

		// The string is the key under which this field reads and writes its value in the model;
		// the command line field uses "CmdLine" on the same model.
		iScriptFile = new TGC_TTemplateText(this.iModel, "ScriptFile");
		char[] illegalCharacters = {};
		iScriptFile.setIllegalCharacterSet(illegalCharacters);
		iScriptFile.setColumns(36);
		iScriptFile.setTemplate("batchbrix.generic", true, true);
		iScriptFile.setAllowPublicParameterSupport(true);
		scriptFileLabel.setLabelFor(iScriptFile);

		TGC_TLabel cmdLineLabel = new TGC_TLabel("Command Line:");

		iCmdLine = new TGC_TTemplateText(this.iModel, "CmdLine");
		iCmdLine.setColumns(36);
		iCmdLine.setIllegalCharacterSet(illegalCharacters);
		iCmdLine.setTemplate("batchbrix.generic", true, true);
		iCmdLine.setAllowPublicParameterSupport(true);
		cmdLineLabel.setLabelFor(iCmdLine);

		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		// One constraints object is reused for all four components; this works because
		// GridBagLayout stores a copy on each addLayoutComponent call, so later edits to c do not
		// reach components already placed.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.NORTHEAST;
		c.fill = GridBagConstraints.HORIZONTAL;

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		// Constraints are registered before add, which passes null constraints to GridBagLayout; a
		// null leaves the stored ones in place, so swapping this order would place the component
		// with default constraints.
		layout.addLayoutComponent(scriptFileLabel, c);
		add(scriptFileLabel);
		c.gridx = 1;
		c.gridy = 0;
		layout.addLayoutComponent(iScriptFile, c);
		add(iScriptFile);
		// Only the second row drops the weight and fill, so extra width goes to the first column
		// and the command line field keeps its preferred 36-column width instead of stretching.
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 1;
		layout.addLayoutComponent(cmdLineLabel, c);
		add(cmdLineLabel);
		c.gridx = 1;
		c.gridy = 1;
		layout.addLayoutComponent(iCmdLine, c);
		add(iCmdLine);
	}

	//-----------------------------------------------------------------------------------------------------
	//	Methods
	//-----------------------------------------------------------------------------------------------------
	public void update()
	{
		this.iScriptFile.update();
		this.iCmdLine.update();
	}

	public void launch()
	{
	}
}
