/*
 * Offline form: the base plan and plate groups stacked in the base GridBagLayout with a 15-pixel
 * gap, and an empty panel below that takes the spare height so both groups stay at the top.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

class IS_TOfflineGeneralPanel extends IS_TBaseGeneralPanel
{

	private IS_TOfflineOptionsModel iModel;

	IS_TOfflineGeneralPanel(IS_TOfflineOptionsModel model)
	{
		super(model);
	
		// layout of all sections
		GridBagLayout gbl=(GridBagLayout)getLayout();
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.weightx=1.0;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridy=0;
		add(iPrGrp,gbc);
		gbc.insets.top+=15;
		gbc.gridy=1;
		add(iPlGrp,gbc);
		gbc.weighty=1.0;
		gbc.fill=GridBagConstraints.BOTH;
		gbc.gridy=2;
		add(new JPanel(),gbc);					
	}
	
	void update()
	{
		
		super.update();

	}

}
