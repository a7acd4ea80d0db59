/*
 * Shows the device resolution and memory limit fields, a text-to-contour checkbox and an info
 * label, all bound to an options model. The constructor builds the widgets, lays them out in one
 * column, then computes which of them are enabled. update() copies the ConvertTextToContour and
 * Compatible options into int fields and refreshes the checkbox. The checkbox listener writes
 * choices back to the model as BG_TUInt32 values. Every path ends in setOptionsEnabled, which
 * re-reads the model to decide what stays enabled.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class PSIn_TMiscellaneousPanel extends JPanel {
   
    private psin_toptionsmodel iModel;

    TGC_NumericUnitEditField iDeviceResolution;
    TGC_NumericUnitEditField iVMSize;
    JCheckBox                iCB_ConvertTextToContour;
    JCheckBox                iCB_SaveAs94Compatible;
    CheckBoxListener         iCB_listener;
    JLabel                   iL_IconContours;
    
    /**
     * Cached copies of the ConvertTextToContour (0 or 1) and Compatible options; a Compatible
     * value of 200 is what locks the contour checkbox.
     */
    int     iOther_ConvertTextToContour;
    int     iOther_SaveAs94Compatible;
    
    /**
     * Refreshed by setOptionsEnabled and used only to decide whether the info label is enabled.
     */
    boolean iPDFScopeMode;
    
    Logon_TProxy liccheck;


    public PSIn_TMiscellaneousPanel(TGF_TAbstractOptionsModel model) {
	
        // Any model that is not a psin_toptionsmodel throws ClassCastException here, before any
        // widget exists.
        iModel = (psin_toptionsmodel)model;
        iModel.addPropertyChangeListener(new ModelListener());

	// iModel must already be set, or isPDFScopeMode returns true for a null model.
	iPDFScopeMode = isPDFScopeMode();

	/*
	  Create the Listeners
	*/

        iCB_listener = new CheckBoxListener();

	/*
	  Create the checkboxes 
	*/
        iCB_ConvertTextToContour = new JCheckBox(Loc.translate("psin.other.caption.CB_ConvertTextToContour"));
        // One listener serves both checkboxes and tells them apart by comparing the event source.
        iCB_ConvertTextToContour.addItemListener(iCB_listener);

        iCB_SaveAs94Compatible = new JCheckBox(Loc.translate("psin.other.caption.CB_SaveAs94Compatible"));
        iCB_SaveAs94Compatible.addItemListener(iCB_listener);

	/*
	  Create the textfields for the Device Resolution and the VM Size
	*/

	iDeviceResolution = new TGC_NumericUnitEditField(iModel,
							"DeviceResolution",
							Loc.translate("psin.other.caption.L_DeviceResolution"),
							TGC_NumericUnitEditField.UNITSET_RESOLUTION);
        iDeviceResolution.setMin(72);
        iDeviceResolution.setMax(10000);

	iVMSize = new TGC_NumericUnitEditField(iModel, "VMSize",
					    Loc.translate("psin.other.caption.L_VMLimit"),
					    TGC_NumericUnitEditField.UNITSET_MEMORY);

	iVMSize.setMin(0);
	iVMSize.setMax(1024);
	
	iL_IconContours = new JLabel(Loc.translate("psin.other.caption.ActivatingTextAsText"),
				     new BG_TImageIcon("get_info_small"),
				     JLabel.LEFT);

	liccheck = Finder.getLogonServer(); 
        // Must run after every widget exists; setOptionsEnabled then needs iVMSize, the checkbox
        // and the label to be non-null, so it comes last.
        layoutonpanel();
        setOptionsEnabled();

    }

    private void layoutonpanel() {

	setBorder(new TitledBorder(Loc.translate("psin.other.caption.Miscelaneous")));

        setLayout(new GridBagLayout());

	GridBagConstraints c;

	int n = 0;


	/* Draw the Device Resolution */

	c = new GridBagConstraints();
	c.insets = new Insets(0, 4, 0, 4); 
	c.gridx = 0; c.gridy = n;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	add(iDeviceResolution, c); n++;

	/* Draw the VM Size */

	c = new GridBagConstraints();
	c.insets = new Insets(0, 4, 0, 4); 
	c.gridx = 0; c.gridy = n;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	add(iVMSize, c); n++;

	/* Draw the Convert Text To Contour checkbox */

	c = new GridBagConstraints();
	c.insets = new Insets(0, 2, 0, 4); 
	c.gridx = 0; c.gridy = n;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	add(iCB_ConvertTextToContour, c); n++;

	c = new GridBagConstraints();
	// The left inset of 20 indents the info label under the checkbox above it.
	c.insets = new Insets(0, 20, 0, 4); 
	c.gridx = 0; c.gridy = n;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	add(iL_IconContours, c); n++;
		

	/* Add some "glue" underneath everything so that it gets pushed right up */


	c = new GridBagConstraints();
	c.gridx = 0; c.gridy = n; 
	c.weighty = 1.0;
	add(Box.createVerticalGlue(),c);
	
	/*
	  Have the labels of the textfields the same length
	 */
	
	int len = Math.max(iDeviceResolution.getUnitWidth(), iVMSize.getUnitWidth());
    
	// Both fields get the larger unit width, e.g. widths 40 and 55 both become 55, so their labels
	// line up.
	iDeviceResolution.setPreferredUnitWidth(len);
	iVMSize.setPreferredUnitWidth(len);

    }


    /**
     * Returns true for a null model or a null mode and false if the model throws; the match is
     * case-sensitive, so "PDF" gives true and "pdf" gives false.
     */
    public boolean isPDFScopeMode() {
	if (iModel == null)
	    return true;
	try {
	    String strJobScopeMode = iModel.GetJobScopeMode ();
	    if (strJobScopeMode == null)
		return true;
	    
	    return ( strJobScopeMode.compareTo("PDF") == 0);
	}
	catch (Exception ex) { return false; }
    }

    /**
     * If a lookup throws or returns a non-BG_TUInt32, the rest of the try block is skipped, but
     * setOptionsEnabled still runs because it is outside the try.
     */
    public void update() {
	try {
	    iOther_ConvertTextToContour = ((BG_TUInt32) iModel.getOption("ConvertTextToContour")).intValue();
	    iOther_SaveAs94Compatible = ((BG_TUInt32) iModel.getOption("Compatible")).intValue();

	    iDeviceResolution.update();
	    iVMSize.update();
	    // Compatible 200 with contour 0 still shows the box selected; a change in selection fires
	    // CheckBoxListener, which then writes ConvertTextToContour back to the model.
	    iCB_ConvertTextToContour.setSelected( iOther_SaveAs94Compatible == 200  ||  iOther_ConvertTextToContour == 1 );

	} catch (Exception e) { }
	setOptionsEnabled();
    }
   
    /**
     * If any model read fails, the fallbacks are file type 4, no flatten, no contour conversion
     * and PDF scope mode on.
     */
    public void setOptionsEnabled() {
	// Enable / Disable VM if Force Flatten

	int inputfiletype;
	int forceflatten;
	int convertToOutlines;
	boolean enablevm;

	try {
	    if (iModel == null)
		return;
	    inputfiletype = iModel.getInputFileType();
	    forceflatten = ((BG_TUInt32) iModel.getOption("ForceFlatten")).intValue();
	    // Collapses any non-zero ForceFlatten value to 1.
	    forceflatten = (forceflatten != 0) ? 1 : 0;
	    iOther_SaveAs94Compatible = ((BG_TUInt32) iModel.getOption("Compatible")).intValue();
	    convertToOutlines = ((BG_TUInt32) iModel.getOption("ConvertTextToContour")).intValue();
	    iPDFScopeMode = isPDFScopeMode();	
	} catch (Exception e2) { 
	    inputfiletype = 4;
	    forceflatten = 0;
	    convertToOutlines = 0;
	    iPDFScopeMode = true ;
	}

	// input file type 5 is PDF
	enablevm = (forceflatten != 0) || (inputfiletype != 5);  
	// E.g. file type 5 with flatten 0 disables the field; type 5 with flatten 1, or any other
	// type, enables it.
	iVMSize.setEnabled(enablevm);

	// Deactivate contour conversion for the FastFormat and PressTige products
	try
	{
		// Returning here also skips the Compatible and icon steps that follow.
		if(iModel == null)
			return;
		Hashtable htOptions = (Hashtable)iModel.getOptions();
		if(htOptions==null)
			return;

		if(htOptions.containsKey("Product"))
		{
			// A Product value that is not a String throws ClassCastException, which the empty
			// catch below absorbs.
			if(((String)htOptions.get("Product")).equals("FastFormat"))
				iCB_ConvertTextToContour.setEnabled(false);
			else if(((String)htOptions.get("Product")).equals("PressTige"))
				iCB_ConvertTextToContour.setEnabled(false);
		}
	}

	catch(Exception e1)
	{
	}
	
	if (iOther_SaveAs94Compatible == 200)
	{
	   /* when save compatible is checked, desactivate the
	      convert text to outlines */
	   	iCB_ConvertTextToContour.setEnabled (false);
	    
	}
	else
	{
	   	iCB_ConvertTextToContour.setEnabled (true);
	    
	}   

	/* Enable the icon if there is a pdf scope mode and convert text to outlines*/

	if (iPDFScopeMode == false || convertToOutlines <= 0)
	    iL_IconContours.setEnabled (false);
	else
	    iL_IconContours.setEnabled (true);
	    
    }

    /**
     * Reacts only to ForceFlatten; every other property change is ignored.
     */
    public class ModelListener implements PropertyChangeListener {
	public void propertyChange(PropertyChangeEvent event) {

	    String name = event.getPropertyName();

	    try {
		if (name.equals("ForceFlatten")) {
		    setOptionsEnabled();
		}

	    } catch (Exception e) { e.printStackTrace(); }
	}
    }

    class CheckBoxListener implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    try {
		// Does nothing while the model has no options table.
		if (iModel.getOptions() == null) return;

		ItemSelectable it = e.getItemSelectable();
		if (it == iCB_ConvertTextToContour) {
		    if (iCB_ConvertTextToContour.isSelected()) {
			iOther_ConvertTextToContour = 1;
		    } else {
			iOther_ConvertTextToContour = 0;
		    }
		    iModel.setOption("ConvertTextToContour", new BG_TUInt32(iOther_ConvertTextToContour));
		    setOptionsEnabled();
		}
		else if (it == iCB_SaveAs94Compatible) {
		    if (iCB_SaveAs94Compatible.isSelected()) {
			iOther_SaveAs94Compatible = 200;
			// Both branches select the contour box; if its state changes, this listener runs again
			// for that box and stores ConvertTextToContour as 1.
			iCB_ConvertTextToContour.setEnabled(false);
			iCB_ConvertTextToContour.setSelected(true);
		    } else {
			iOther_SaveAs94Compatible = 0;
			iCB_ConvertTextToContour.setEnabled(true);
			iCB_ConvertTextToContour.setSelected(true);
		    }

		    iModel.setOption("Compatible", new BG_TUInt32(iOther_SaveAs94Compatible));
		    setOptionsEnabled();
		}
	    } catch (Exception ex) { }
	}
    }
    
    public void launch() {
    }

 
    public void print() {
    }
}
