/*
 * Builds the options panel for zip tasks on a WF_TZipOptionsModel, so launching from it goes
 * through that model's ticket logic. A two-choice radio group on the model's "EXISTING" key picks
 * whether an existing target makes the task fail or gets replaced. The static block loads the
 * "zip" localization database before the constructor translates captions, and update() passes the
 * update on to the radio group.
 */
package com.ralletor.bg.core.server.workflowtasks.zip.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class WF_TZipOptionsPanel extends TGF_TAbstractOptionsPanel
{
	TGC_TRadioGroup2 iRadios;
	
	static
	{
		Loc.addDatabase("zip");
	}
	
	public WF_TZipOptionsPanel()
	{
		super(new WF_TZipOptionsModel());
		
		WF_TZipOptionsModel model = (WF_TZipOptionsModel)getModel();
		
		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
		
		// PANEL I
		iRadios = new TGC_TRadioGroup2(
			model,
			"EXISTING", 
			new Object[]{"FAIL", "REPLACE"}, 
			new String[]{Loc.translate("zip.cap.fail"), Loc.translate("zip.cap.replace")});

		//PANEL -> LAYOUT
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		
		// EXISTING
		constraints.gridx = 0; constraints.gridy = 0;
		// A fresh Insets gives the heading 4 pixels above it and none elsewhere.
		constraints.insets = new Insets(4, 0, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		add(new JLabel(Loc.translate("zip.tit.existing")), constraints);
		
		// The 23-pixel left inset indents the buttons under the heading.
		constraints.insets.left = 23;
		constraints.gridy++;
		for(JRadioButton r : iRadios.GetRadioButtons())
		{
			add(r, constraints);
			constraints.gridy++;

			// After the first button the top inset drops to 0, so only the first row is spaced
			// from the heading.
			if(r==iRadios.GetRadioButtons()[0])
			{
				constraints.insets.top = 0;
			}
		}
		
		constraints.gridy++;
		constraints.weightx = 1.0;
		// Glue below the buttons takes all spare space, keeping the group at the top left.
		constraints.weighty = 1.0;
		add(Box.createGlue(), constraints);
	}
	
	public void update()
	{
		iRadios.update();
	}
	
	public void launch(){}
}
