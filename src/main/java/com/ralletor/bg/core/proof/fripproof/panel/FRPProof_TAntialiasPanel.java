/*
 * Builds a Swing row for choosing an antialias level, either none or 2 through 8, with a caption
 * label, a combo box created from the options model's merge model under the "Antialias" key, and
 * an info message. The constructor builds the value and display lists, creates the components,
 * turns on event firing for "Antialias", then lays out and sizes them. update() reconciles the
 * "Antialias" and "AntialiasGUI" options before refreshing the combo box, and setEnabled switches
 * only the message and the combo box.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FRPProof_TAntialiasPanel extends JPanel
{

	private static final long serialVersionUID = 1L;
	protected FRPProof_IOptionsModel iOptionsModel;
	protected TGC_TLabel iLabel_AntiAlias;
	protected TGC_TComboBox iCB_AntiAlias;
	protected TGC_TLabelFieldCardLayout iAntiAliasPanel;
	
	private JLabel				iLabelMsg;
	private boolean			useLoc = true;
	
	/**
	 * Last "Antialias" value read by update(), where 0 means no antialiasing.
	 */
	int iValAntiAlias;

	/**
	 * Create the panel.
	 */
	public FRPProof_TAntialiasPanel(FRPProof_IOptionsModel _OptionsModel)
	{
		iOptionsModel = _OptionsModel;

		// Internal values pair by index with atExternalValues, so both must keep eight entries in
		// the same order: index 0 holds 0 shown as "No", and indices 1 to 7 hold 2 to 8, so level
		// 1 is never offered.
		Vector<BG_TUInt32> vector = new Vector<BG_TUInt32>();

		vector.addElement(new BG_TUInt32(0L));
		for(int i = 2; i <= 8; i++){
			vector.addElement(new BG_TUInt32(i));
		}

		final String[] atExternalValues = { "No", "2", "3", "4", "5", "6", "7", "8" };
				
		// Field initializers run before the constructor body, so useLoc is already true here and
		// the translated caption is chosen.
		if( useLoc == true )
		{
			String txt  = Loc.translate("frpproof.output.caption.AntiAliasInfo");			
			iLabelMsg	= new JLabel(txt, new BG_TImageIcon("get_info_small"), SwingConstants.LEFT);	
		}
		else
			iLabelMsg 	= new JLabel("A higher value results in smoother images but slows down processing", new BG_TImageIcon("get_info_small"), SwingConstants.LEFT);	
		
		iCB_AntiAlias  = new TGC_TComboBox(iOptionsModel.getMergeModel(), "Antialias", vector, atExternalValues);
		iLabel_AntiAlias =new TGC_TLabel(Loc.translate("frpproof.output.caption.AntiAlias2"));
		iLabel_AntiAlias.setLabelFor(iCB_AntiAlias);
		iAntiAliasPanel = new TGC_TLabelFieldCardLayout(iCB_AntiAlias);
	
		iOptionsModel.setFireEvent("Antialias", true);
		buildpanel();
		setSizesObjs();
	}

	/**
	 * Places the label, combo panel and message in row 0, columns 0 to 2. A filler in column 3
	 * with weightx 100 takes the spare width, and a filler in row 1 with weighty 100 takes the
	 * spare height, which keeps the row at the top left.
	 */
	private void buildpanel(){
		GridBagLayout 		localLayout 	= new GridBagLayout();
		setLayout(localLayout);
		setOpaque(false);
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		

		
		gridBagConstraints.anchor 	= GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill 	= gridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		
		gridBagConstraints.gridwidth = 1;

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(0, 5, 0, 2);
		localLayout.setConstraints(iLabel_AntiAlias,gridBagConstraints);
		add(iLabel_AntiAlias);
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(0, 7, 0, 5);
		// One constraints object is reused for every component, so this macOS padding would carry
		// into later cells unless it is reset.
		if( BG_TUtils.RunningOnMacX() )
			gridBagConstraints.ipadx = 10;
		localLayout.setConstraints(iAntiAliasPanel,gridBagConstraints);
		add(iAntiAliasPanel);
		
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		// Resets the macOS padding so the message and fillers get none.
		gridBagConstraints.ipadx = 0;
		// These insets are never reassigned afterwards, so both fillers keep them too.
		gridBagConstraints.insets = new Insets(2, 5, 0, 5);
		localLayout.setConstraints(iLabelMsg,gridBagConstraints);
		add(iLabelMsg);
		
		JPanel dummy = new JPanel();
		dummy.setOpaque(false);
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 100;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.fill  = gridBagConstraints.BOTH;
		localLayout.setConstraints(dummy,gridBagConstraints);
		add(dummy);
		
		dummy = new JPanel();
		dummy.setOpaque(false);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 100;
		gridBagConstraints.fill  = gridBagConstraints.BOTH;
		localLayout.setConstraints(dummy,gridBagConstraints);
		add(dummy);
	}
	
	
	/**
	 * Fixes the combo panel at 50 pixels wide and the label at 100 (115 on macOS), both using the
	 * preferred height of a default JComboBox so the row lines up.
	 */
	private void	setSizesObjs(){
				
		//The combo box Sizes
		Dimension d = new Dimension();
		
		JComboBox lSize = new JComboBox();
		d.height  	= lSize.getPreferredSize().height;
		d.width		= 50;
		iAntiAliasPanel.setSize(d);
		iAntiAliasPanel.setPreferredSize(d);
		iAntiAliasPanel.setMaximumSize(d);
		iAntiAliasPanel.setMinimumSize(d);
		
		d.width = 100;
		if( BG_TUtils.RunningOnMacX() ) d.width = 115;
		iLabel_AntiAlias.setSize(d);
		iLabel_AntiAlias.setPreferredSize(d);
		iLabel_AntiAlias.setMaximumSize(d);
		iLabel_AntiAlias.setMinimumSize(d);
		
	}
	
	
	/**
	 * If "Antialias" is unset, it is seeded from a positive "AntialiasGUI", otherwise with 0. Any
	 * positive result is then copied back, so "AntialiasGUI" keeps the last nonzero level.
	 * Example: Antialias 0 and AntialiasGUI 6 give iValAntiAlias 0 and leave AntialiasGUI at 6.
	 */
	public void update()
	{
		
		//- The AntiAlias:
		//  - Get the external GUI value (Antialias):
		
		if (iOptionsModel.getOption("Antialias") == null){
			//- Verify that the external value is null:
			//  - in case, Create an External value:
					
			if( ((BG_TUInt32)iOptionsModel.getOption("AntialiasGUI")) == null ){
				//- Verify if the GUI is null:
				//  - in case the GUI value is null, fill with the Zero value:
						
				iOptionsModel.setOption("Antialias",new BG_TUInt32(0L));
			}
			else{
				//- The GUI is not Null, so Get the value's GUI:
				int value = ((BG_TUInt32)iOptionsModel.getOption("AntialiasGUI")).intValue();
				// Zero or below falls through to 0, the "No" entry.
				if( value > 0 ){
					//- if value is greater the zero, so the external value will be the same as the GUI value:
					iOptionsModel.setOption("Antialias",new BG_TUInt32(value));
				}
				else
					iOptionsModel.setOption("Antialias",new BG_TUInt32(0L));
			}
		}
		
		//- Now,
		//  - Having the external and the GUI updated, Check:

		
		//Get external GUI value:
		iValAntiAlias 	= ((BG_TUInt32)iOptionsModel.getOption("Antialias")).intValue();
		
		// A value of 0 leaves "AntialiasGUI" unchanged, so the earlier nonzero level is kept.
		if( iValAntiAlias > 0 )
			iOptionsModel.setOption("AntialiasGUI",new BG_TUInt32(iValAntiAlias));

		//- update the Graphical Component:
		iCB_AntiAlias.update();
		
		// Sizes are applied again after the combo box refresh.
		setSizesObjs();
	}
	
	/**
	 * Passes the option source and text straight to the card layout panel that holds the combo
	 * box.
	 */
	public void update(TGC_TOptionSource _aos, String temp){

		iAntiAliasPanel.update(_aos,temp);
	
	}
	
	/**
	 * super.setEnabled is not called, so the label and the panel's own enabled state stay as they
	 * are.
	 */
	@Override
	public void setEnabled(boolean b){
		iLabelMsg.setEnabled(b);
		iCB_AntiAlias.setEnabled(b);
	}
	
	public void launch(){
	}
}
