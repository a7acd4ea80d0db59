/*
 * Groups four option sub-panels: three are stacked in a west column and the workaround panel fills
 * the center. update and launch forward to all four in a fixed order.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PSIn_TOtherPanel extends JPanel
{
	private psin_toptionsmodel iModel;

	private PSIn_TMissingFontsPanel	iMissingFontsPanel;
	private PSIn_TimagesPanel		iImagesPanel;
	private PSIn_TMiscellaneousPanel	iMiscellaneousPanel;
	private PSIn_TWorkaroundPanel	iWorkAroundPanel;


	public PSIn_TOtherPanel(TGF_TAbstractOptionsModel pModel)
	{   super(new BorderLayout());

		// The cast throws if the model is not a psin_toptionsmodel.
		iModel = (psin_toptionsmodel)pModel;

		iMissingFontsPanel = new PSIn_TMissingFontsPanel(iModel);
		iImagesPanel = new PSIn_TimagesPanel(iModel);
		iMiscellaneousPanel = new PSIn_TMiscellaneousPanel(iModel);
		iWorkAroundPanel = new PSIn_TWorkaroundPanel(iModel);

		layoutonpanel();
	}


	private void layoutonpanel()
	{
		setBorder(new EmptyBorder(8, 2, 0, 4));

		JPanel lColumn1 = new JPanel(new GridBagLayout());
			   lColumn1.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
						   gbc.gridx  = 0;
						   gbc.gridy  = 0;
						   gbc.fill   = GridBagConstraints.BOTH;

		lColumn1.add(iMissingFontsPanel, gbc);

		// Because gbc is reused, the 4-pixel top inset applies to both the images row and the
		// miscellaneous row.
		gbc.gridy++;
		gbc.insets = new Insets(4, 0, 0, 0);

		lColumn1.add(iImagesPanel, gbc);

		gbc.gridy++;
		// The last row takes all leftover height, so the column's upper panels stay at their
		// preferred size.
		gbc.weighty = 1;

		lColumn1.add(iMiscellaneousPanel, gbc);

		add(lColumn1, BorderLayout.WEST);

		add(iWorkAroundPanel, BorderLayout.CENTER);
	}


	/**
	 * An exception from any sub-panel skips the remaining refreshes and is silently dropped.
	 */
	public void update()
	{   try
		{	iMissingFontsPanel.update();
			iImagesPanel.update();
			iMiscellaneousPanel.update();
			iWorkAroundPanel.update();
        } catch(Exception e){}
    }

	public void launch()
	{   iMissingFontsPanel.launch();
		iImagesPanel.launch();
		iMiscellaneousPanel.launch();
		iWorkAroundPanel.launch();
    }
	
	public void        print()
    {
    }

}
