/*
 * Lays out the basic output settings: a resolution row, a separator and a number-of-beams combo
 * box, all driven by the options model passed in. update() refreshes the resolution panel, refills
 * the combo from the model's beam choices and selects the entry matching the model's Speed option.
 * The inner listener records each item change, and launch() writes that choice back as Speed.
 * update() is expected before launch(), because the combo is empty until its first fill.
 */
package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JSeparator;

public class FRPB_TBasicGroup extends BG_TGroup
{
	private static final long						serialVersionUID		= 1L;
	private FRPB_IOptionsModel						iOptionsModel;
	private TGC_TOptionSource						iDispatcherIcon;
	private TGC_TResolutionPanel					iResolutionPanel;
	private TGC_TLabelFieldCardLayout				iResPanel;
	private TGC_TLabel								iResolutionLabel;
	private JComboBox								iNrOfBeamsCombo;
	private TGC_TLabel								iNrOfBeamsLabel;
	private JSeparator								iSep;
	/**
	 * Last combo item reported by the listener; it starts as "Default".
	 */
	private String									iBeams = new String("Default"); 
	
	
	public FRPB_TBasicGroup(FRPB_IOptionsModel iOptionsModel)
	{
		super("frpb.output.caption.Basic");
		this.iOptionsModel = iOptionsModel;
		
		// The resolution panel is built on the model's merge model. iResPanel wraps it together
		// with the source icon and text set in update().
		iResolutionPanel = new TGC_TResolutionPanel (iOptionsModel.getMergeModel());
		iResPanel = new TGC_TLabelFieldCardLayout(iResolutionPanel);

		iResolutionLabel = new TGC_TLabel(Loc.translate("frpb.output.caption.Resolution"));
		iResolutionLabel.setLabelFor(iResolutionPanel);
		
		iNrOfBeamsCombo = new JComboBox();
		iNrOfBeamsCombo.addItemListener(new FRPB_TBasicGroup.BeamsListener());
		iNrOfBeamsLabel = new TGC_TLabel(Loc.translate("frpb.output.caption.NrOfBeams"));
		iSep = new JSeparator();
		
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();
		
		// Resolution:
		c.gridx = 0;	c.gridy = 0;	c.fill = GridBagConstraints.NONE;	c.anchor = GridBagConstraints.NORTHWEST;	c.insets = new Insets(0, 4, 0, 10);
		layout.addLayoutComponent(iResolutionLabel, c);		add(iResolutionLabel);
		
		// Column 1 gets weightx 3.0 so that the fields, not the labels, take the spare width.
		c.gridx = 1;	c.fill = GridBagConstraints.HORIZONTAL;	 c.weightx = 3.0;	c.insets = new Insets(3, 0, 0, 4);
		layout.addLayoutComponent(iResPanel, c);		add(iResPanel);
		
		// The constraints object is reused, so each row resets gridwidth, fill and insets as
		// needed. The separator spans both columns.
		c.gridx = 0;	c.gridy = 1;	c.gridwidth = 2;	 c.fill = GridBagConstraints.HORIZONTAL;
		layout.addLayoutComponent(iSep, c);				add(iSep);
		
		// NrOfBeams
		c.gridx = 0;	c.gridy = 2;	c.gridwidth = 1;	c.fill = GridBagConstraints.NONE;	c.insets = new Insets(3, 4, 0, 10);
		layout.addLayoutComponent(iNrOfBeamsLabel, c);		add(iNrOfBeamsLabel);
		
		c.gridx = 1;	c.fill = GridBagConstraints.HORIZONTAL;	 c.weightx = 3.0;	c.insets = new Insets(3, 0, 0, 4);
		layout.addLayoutComponent(iNrOfBeamsCombo, c);	add (iNrOfBeamsCombo);	
	}		

	private void fillCombo()
	{
		// Replaces all combo items with the model's list. If adding fails part-way, "Default" is
		// appended after whatever was already added.
		Vector beamsVector = iOptionsModel.getBeamsVector();
		
		int i;
		iNrOfBeamsCombo.removeAllItems();
		
		try
		{						
			for (i = 0; i < beamsVector.size(); i++)
			{
					iNrOfBeamsCombo.addItem(beamsVector.elementAt(i));
			}			
		}
		catch(Exception e)
		{
			iNrOfBeamsCombo.addItem("Default");
		}
	}
	
	public void update(String aResolutionList) throws TGC_EFripInfoException
	{		
		// The icon is chosen from the ticket's Name entry and is shown with a resolution taken
		// from the dispatcher queue settings.
		iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel.getTicketInfo().get("Name"));		
		
		iResolutionPanel.update(aResolutionList);
		
		fillCombo();
		
		// set values in labelfieldpanels
		Hashtable dispatcherQ = iOptionsModel.getDispatcherQueueSettings();
		// A dispatcher-queue resolution such as "600" is shown as "600 ppi"; otherwise the ticket
		// source is shown with empty text.
		if (dispatcherQ.containsKey("Resolution"))
		{
			String res = (String) dispatcherQ.get("Resolution");
			iResPanel.update (iDispatcherIcon, res +" ppi");
		}
		else
			iResPanel.update(TGC_TOptionSource.TICKET, "");		
		
		Integer nrOfBeamsToSelect;
		try
		{
			// A missing, null or non-Integer Speed option is treated as 0, which stands for
			// "Default".
			nrOfBeamsToSelect = (Integer)iOptionsModel.getOption("Speed");
		} 
		catch (Exception e)
		{
			nrOfBeamsToSelect = new Integer (0);
		}
		
		if (nrOfBeamsToSelect == null)
			nrOfBeamsToSelect = new Integer (0);
				
		int i;
		
		// Speed 0 selects the "Default" item, and a nonzero value such as 8 selects the item "8".
		// The loop breaks on a match, so i equals the item count only when nothing matched.
		for (i = 0; i < iNrOfBeamsCombo.getItemCount(); i++)
		{
			if((nrOfBeamsToSelect.toString().equals("0")== false) && ((iNrOfBeamsCombo.getItemAt(i)).toString().equals(nrOfBeamsToSelect.toString())))
			{
				iNrOfBeamsCombo.setSelectedIndex(i);
				break;
			}
			else if((nrOfBeamsToSelect.toString().equals("0") )&& ((iNrOfBeamsCombo.getItemAt(i)).toString().equals("Default")))
			{
				iNrOfBeamsCombo.setSelectedIndex(i);
				break;
			}
		}
		
		// When the requested count is not among the choices, for example 24 with a 12-beam list,
		// selection falls back to "Default". If there is no "Default" item either, the selection
		// is left unchanged.
		if(i==iNrOfBeamsCombo.getItemCount())
		{
			nrOfBeamsToSelect=new Integer(0);
			for (i = 0; i < iNrOfBeamsCombo.getItemCount(); i++)
			{
				if((nrOfBeamsToSelect.toString().equals("0") )&& ((iNrOfBeamsCombo.getItemAt(i)).toString().equals("Default")))
				{
					iNrOfBeamsCombo.setSelectedIndex(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Label, combo and separator are shown or hidden together.
	 */
	public void setVisibleBeams(boolean aSet)
	{
		iNrOfBeamsCombo.setVisible(aSet);
		iNrOfBeamsLabel.setVisible(aSet);
		iSep.setVisible(aSet);
	}
	
	class BeamsListener implements ItemListener 
	{
		public void itemStateChanged(ItemEvent e) 
		{        	
        	// Records the item of every event, selections and deselections alike. JComboBox
        	// reports the deselection of the old item before the selection of the new one, so the
        	// last value normally names the new choice.
        	iBeams = e.getItem().toString();
        	System.out.println(iBeams);        	
		}
	}
	
	public void launch()
	{
		// "Default" becomes Speed 0, and any other item is parsed as an integer, e.g. "12" gives
		// 12. The item texts come from getBeamsVector().
		if(!iBeams.equals("Default"))
		{
			iOptionsModel.setOption("Speed", new Integer(iBeams));
		}
		else
			iOptionsModel.setOption("Speed", new Integer(0));
	}
}
