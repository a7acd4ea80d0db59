/*
 * Builds the options panel for unzip tasks: it pairs a private options model with a Swing form
 * whose controls take that model, and lays them out with GridBagLayout. A three-choice radio group
 * on the model's "EXISTING" key picks what happens to existing files, and a text field on the
 * "CharSet" key holds the character set. The static block loads the "zip" localization database,
 * which the constructor needs before it calls Loc.translate. Calling update() passes the update on
 * to both controls.
 */
package com.ralletor.bg.core.server.workflowtasks.zip.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class WF_TUnzipOptionsPanel extends TGF_TAbstractOptionsPanel
{
	private TGC_TRadioGroup2 iRadios;
	private TGC_TTextField iCharSet;
	
	static
	{
		Loc.addDatabase("zip");                
	}
	
	public WF_TUnzipOptionsPanel()
	{
		// The model is made here and read back through getModel(), so the controls below share the
		// same instance the superclass holds.
		super(new WF_TUnzipOptionsModel());
		
		WF_TUnzipOptionsModel model = (WF_TUnzipOptionsModel)getModel();
		
		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
		
		// PANEL I
		iRadios = new TGC_TRadioGroup2(
			model, 
			"EXISTING", 
			new Object[]{"ERROR", "OVERWRITEWARN", "OVERWRITE"}, 
			new String[]{Loc.translate("unzip.cap.error"), Loc.translate("unzip.cap.overwriteandwarning"), Loc.translate("unzip.cap.overwrite")});

		iCharSet = new TGC_TTextField(model, "CharSet");
		iCharSet.setToolTipText(Loc.translate("unzip.tt.charset"));
		iCharSet.setDisplayName(Loc.translate("unzip.cap.charset"));

		//PANEL -> LAYOUT
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		
		// EXISTING
		constraints.gridx = 0; constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets.top = 4;
		constraints.insets.right = 4;
		constraints.gridwidth = 2;
		add(new JLabel(Loc.translate("unzip.tit.existing")), constraints);

		// Indents the radio buttons 23 pixels under the heading; the heading's own left inset
		// stays 0.
		constraints.insets.left = 23;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridy++;
		for(JRadioButton r : iRadios.GetRadioButtons())
		{
			add(r, constraints);
			constraints.gridy++;

			// Only the first button keeps the 4-pixel top inset, so later buttons sit tight under
			// it and the gap falls only between the heading and the group.
			if(r==iRadios.GetRadioButtons()[0])
			{
				constraints.insets.top = 0;
			}
		}
		
		constraints.gridy+=1;
		constraints.insets.top = 4;
		// A 23-pixel strut keeps the radio group apart from the charset row.
		add(Box.createVerticalStrut(23), constraints);
		
		//Charset
		constraints.gridy++;
		constraints.gridwidth = 1;
		// Resets the indent so the charset label lines up with the heading in column 0.
		constraints.insets.left = 0;
		add(new JLabel(Loc.translate("unzip.cap.charset")), constraints);
		constraints.gridx++;
		// The text field in column 1 takes all extra width, so it stretches when the panel widens.
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 1;
		add(iCharSet, constraints);

		constraints.gridy++;
		// Glue with weighty 1.0 in the last row soaks up spare height and keeps every control
		// pinned to the top.
		constraints.weighty = 1.0;
		add(Box.createGlue(), constraints);

	}

	public void update()
	{
		iRadios.update();
		iCharSet.update();
	}

	private static class WF_TUnzipOptionsModel extends TGF_TDefaultOptionsModel
	{
		/**
		 * Answers true, so this model reports that only an output directory applies.
		 */
		public boolean IsOutputDirOnly()
		{
			return true;
		}
	}
}
