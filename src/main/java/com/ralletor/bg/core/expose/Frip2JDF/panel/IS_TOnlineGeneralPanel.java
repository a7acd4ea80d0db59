/*
 * Online form: a destination group with a web address field for the WebAddr option sits above the
 * base plan and plate groups, and update refreshes that field after all base controls.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

class IS_TOnlineGeneralPanel extends IS_TBaseGeneralPanel
{
	private TGC_TTextField iWebAddr;

	IS_TOnlineGeneralPanel(IS_TOnlineOptionsModel model)
	{
		super(model);

		TGC_TLabel capWebAddr = new TGC_TLabel(Loc.translate("is.cap.webaddr"));

		// destination properties
		iWebAddr = new TGC_TTextField(iModel,"WebAddr");
		capWebAddr.setLabelFor(iWebAddr);
		
		// Caption in column 0, with a 10-pixel left inset; the address field stretches across the
		// remaining width.
		BG_TGroup dgroup=new BG_TGroup("is.grp.dest");
		GridBagLayout gbl2=new GridBagLayout();
		GridBagConstraints gbc2=new GridBagConstraints();
		dgroup.setLayout(gbl2);
		gbc2.insets.left+=10;
		gbc2.gridx=0;
		dgroup.add(capWebAddr,gbc2);
		gbc2.fill=GridBagConstraints.HORIZONTAL;
		gbc2.weightx=1.0;
		gbc2.gridx=1;
		dgroup.add(iWebAddr,gbc2);

		// Reuses the base constructor's GridBagLayout; the 15-pixel top inset applies to every row
		// after the destination group, and the weighted empty panel keeps all groups at the top.
		GridBagLayout gbl=(GridBagLayout)getLayout();
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.weightx=1.0;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridy=0;
		add(dgroup,gbc);
		gbc.insets.top+=15;
		gbc.gridy=1;
		add(iPrGrp,gbc);
		gbc.gridy=2;
		add(iPlGrp,gbc);
		gbc.weighty=1.0;
		gbc.fill=GridBagConstraints.BOTH;
		gbc.gridy=3;
		add(new JPanel(),gbc);					
	}
	
	void update()
	{
		
		super.update();
    iWebAddr.update();
	}

	private class PL1 implements PropertyChangeListener
	{

		public void propertyChange(PropertyChangeEvent evt)
		{
			if(evt.getPropertyName().equals("OnLine"))
			{
			}
		}
	}
}
