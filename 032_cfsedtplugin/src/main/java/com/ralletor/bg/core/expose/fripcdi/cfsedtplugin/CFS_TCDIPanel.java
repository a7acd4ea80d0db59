package com.ralletor.bg.core.expose.fripcdi.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripModel;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TUnitsComboBox;
import com.ralletor.bg.core.server.utl.UTL_TUnitFormats;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Adds a CDI tab with the pixel clock label (iGUIFields[11]) and the perimeter field
 * (iGUIFields[10]) with its unit combo. The tree always holds the perimeter in mm, and the field
 * shows it in the unit chosen in the combo.
 */
public class CFS_TCDIPanel extends CFS_TFripPanel {
	private String iPerUnitValue = "mm";
	/**
	 * Perimeter in the unit shown in the field.
	 */
	private double iPerValue;
	/**
	 * The same perimeter in mm. Unit changes convert from this value.
	 */
	private double iPerInMM;
	private DecimalFormat iPerFormat ;
	private JLabel iPeriLab;
	private TGC_TUnitsComboBox iPerUnit;
	
	public CFS_TCDIPanel (String theImageName, CFS_TFripModel theModel) {
		super(theImageName,true,true,theModel);
		CDIcontrols();
	}
	
	public CFS_TCDIPanel(JPanel pan,CFS_TFripModel theModel) {
		super(pan,true,true,theModel);
		CDIcontrols();
	}
	
	/** free all elements */
	public void BGFree() {
		super.BGFree();
		// Unregister all Listeners for the perimeter units
		ActionListener[] PerUnitList  = iPerUnit.getActionListeners();
		for (int i=0; i<PerUnitList.length; i++){
			iPerUnit.removeActionListener(PerUnitList[i]);
		}
	}
	
	/**
	 * Needs iGUIFields[10] and [11] to exist already, since Build creates them. Only the combo has
	 * a listener of its own. The perimeter field reports its edits through PerValueListener.
	 */
	public void CDIcontrols(){
		///////////////// Perimeter tab ///////////////////////
		BG_TGridPanel lGP = new BG_TGridPanel(3);
		lGP.setBorder(new EmptyBorder(5,5,5,5));
		String[] unittypes = {"mm","mil","inch"};
		iPerUnit = new TGC_TUnitsComboBox(unittypes);
		PerUnitsListener PerUnitListener = new PerUnitsListener();
		iPerUnit.addActionListener(PerUnitListener);
		PerValueListener PerValueListener = new PerValueListener();
		((BG_TNumericTextField)iGUIFields[10]).addChangeListener(PerValueListener);
		lGP.add(0,0,new JLabel(Loc.translate("cfsfrip.caption.PixelClock")),
				GridBagConstraints.WEST,GridBagConstraints.NONE);
		iPeriLab = new JLabel(Loc.translate("cfsfrip.caption.Perimeter"));
		lGP.add(1,0,iPeriLab,GridBagConstraints.WEST,GridBagConstraints.NONE);
		lGP.add(0,1,iGUIFields[11],
				GridBagConstraints.WEST,GridBagConstraints.NONE);
		lGP.add(1,1,iGUIFields[10],
				GridBagConstraints.WEST,GridBagConstraints.NONE);
		lGP.add(1,2,iPerUnit,GridBagConstraints.EAST,GridBagConstraints.NONE);
		// Add panels in the tab pane
		getTabPane().add(Loc.translate("cfsfrip.caption.CDI"),
				lGP);
	}
	
	/** extend the Build method to create new controls */
	protected void Build(JPanel thePanel) {
		super.Build(thePanel);
		
		// Build a formatter with no fraction
		DecimalFormat lFormat =  new DecimalFormat();
		// Whole numbers only: 12.7 shows as 13. Tree2GUI and unit changes later replace this
		// format with the format for the unit.
		lFormat.applyPattern("########0");
		
		iGUIFields[10] = new BG_TNumericTextField(lFormat);
		((BG_TNumericTextField)iGUIFields[10]).setColumns(12);

		// Create the label that can print "Automatic" as well
		iGUIFields[11] = new JLabel((new Integer(0)).toString());
				
		//  Do not allow the resize
		iGUIFields[10].setMaximumSize(iGUIFields[10].getPreferredSize());
		// Minimum and maximum both equal the preferred size, so the layout never stretches or
		// shrinks the field.
		iGUIFields[10].setMinimumSize(iGUIFields[10].getPreferredSize());
        ((BG_TNumericTextField)iGUIFields[10]).setMax(Double.MAX_VALUE);
        
	}
	
	/** extend the Tree2GUI method to copy the additional controls from the tree */
	public void Tree2GUI(BG_TTree theTree) {
		super.Tree2GUI(theTree); // parent sets all values into the controls

		// Matches the substring "Spark", case-sensitive. The pixel clock check below runs
		// afterwards and sets the visibility again, so that check decides the final state.
		String defType = (String) theTree.GetChild("Rip/Dispatcher/Type",47).GetData();
		if (defType.indexOf("Spark") >=0 ){
			iPeriLab.setVisible(false);
			iPerUnit.setVisible(false);
			iGUIFields[10].setVisible(false);
		} else {
			iPeriLab.setVisible(true);
			iPerUnit.setVisible(true);	
			iGUIFields[10].setVisible(true);
		}
		// Check the value of the Pixel clock. If it is 0, then we are in the automatic mode
		BG_TTree lNode = theTree.GetChild("CDI/PixelClock",47); 
		// Set the label
		JLabel CDIclock = (JLabel)iGUIFields[11];

		// The comparison uses the data's string form, so an Integer 0 counts as automatic mode.
		if (lNode.GetData().toString().equals("0")) {
			CDIclock.setText(Loc.translate("cfsfrip.caption.Automatic"));
			BG_TNumericTextField CDIperimeter = (BG_TNumericTextField)iGUIFields[10];
			iPeriLab.setVisible(false);
			CDIperimeter.setVisible(false);
			iPerUnit.setVisible(false);
		} else {
			// Copy the clock value into the label
			CDIclock.setText(((Integer)lNode.GetData()).toString());
			BG_TNumericTextField CDIperimeter = (BG_TNumericTextField)iGUIFields[10];
			iPeriLab.setVisible(true);
			iPerUnit.setVisible(true);
			CDIperimeter.setVisible(true);
			// Get the perimeter from the CDI subtree
			lNode = theTree.GetChild("CDI/Perimeter",47); 
			// The tree value is in mm, so the field format and the combo (set below) are both
			// reset to mm.
			iPerInMM = ((Double)lNode.GetData()).doubleValue();
			iPerFormat = UTL_TUnitFormats.formatForUnit("mm");
			CDIperimeter.setFormat(iPerFormat);
			CDIperimeter.setValue((Double)lNode.GetData());
			// Get the name of the device to recover the config tree for this device
			String DevName = (String)iCurrentNode.getUserObject();
			// The perimeter can only be edited when the configured value is 0
			try {
				// Editable only while the recorder perimeter in the config server is 0. If
				// GetPerimeter returns null, the exception is caught and the field stays
				// read-only.
				if ((GetPerimeter(DevName)).doubleValue() == 0.0) {
					CDIperimeter.setEditable(true);
				} else {
					CDIperimeter.setEditable(false);
				}
			} catch (Exception e){
				// If we don't find a Perimeter node we can't edit it!
				CDIperimeter.setEditable(false);
			}
			// Initial setting of the units in the control
			iPerUnit.setUnit("mm");
		}
	}
	
	/** extend the GUI2Tree method to copy the additional controls in the tree */
	public String GUI2Tree(BG_TTree theTree) {	
		// Returns the base reply unless this method writes a changed perimeter or pixel clock, in
		// which case it returns null.
		String reply = super.GUI2Tree(theTree);
		
		// Perimeter	
		BG_TNumericTextField CDIperimeter = (BG_TNumericTextField)iGUIFields[10];
		// Copy the value from the edit box
		BG_TTree lNode = theTree.GetChild("CDI/Perimeter",47);
		CDIperimeter.getText();
		try {
			// Text that cannot be read as a number is stored as 0.0.
			iPerValue = ((Number)(CDIperimeter.getValue())).doubleValue();
		} catch (Exception e) {
			iPerValue = 0.0;
		}
		CDIperimeter.setValue(iPerValue);
		// Use the units from the combo box
		double a = UTL_TUnits.convertUnitValue(iPerValue, iPerUnit.getUnit(), "mm");
		if (!( (Double)lNode.GetData()).equals(new Double(a))) {
			lNode.SetData(new Double (a));
			reply = null;
		}
		
		// Pixelclock
		// Convert the label back to the tree node; "Automatic" is stored as 0
		JLabel CDIclock = (JLabel)iGUIFields[11];
		lNode = theTree.GetChild("CDI/PixelClock",47); 
		// Copy a value from the label
		if ( (lNode.GetData()).toString().equals (CDIclock.getText())) {
			return reply;
		};
		if (CDIclock.getText().toString().equals(Loc.translate("cfsfrip.caption.Automatic"))) {
			lNode.SetData (new Integer(0));
		} else {
			String ssclock = (CDIclock.getText());
			// Any text other than "Automatic" must parse as an integer, or this throws
			// NumberFormatException.
			lNode.SetData(new Integer(ssclock));
		}
		return null;
	}

	/**
	 * Reads the recorder perimeter from the config server, not the CDI subtree. Returns null on
	 * BG_EException and 0.0 on any other exception.
	 */
	public Double GetPerimeter(String theName){
		CFS_TProxy cq = Finder.getConfigServer();
		// Add the explicit path to the node
		String nodePath = "Devices/Instances/"+theName+"/Rip/Config/Recorder/Perimeter";
		Double nodeData = new Double(0.0);
		try {
			nodeData = (Double)cq.Get(nodePath);
		} catch (BG_EException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nodeData;
	}
	
	/**
	 * On any failure this returns 0, which callers treat as automatic mode.
	 */
	public Integer GetPixelClock(String theName){
		CFS_TProxy cq = Finder.getConfigServer();
		// Add the explicit path to the node
		String nodePath = "Devices/Instances/"+theName+"/Rip/Config/Recorder/PixelClock";
		Integer nodeData = new Integer(0);
		try {
			nodeData = (Integer)cq.Get(nodePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nodeData;
	}
	
	/**
	 * If the dispatcher type does not match this class, the type is replaced with the
	 * unknown-plugin text in field 3 and in the config server. A warning is then shown and the
	 * clock and perimeter are left unchanged.
	 */
	protected void onActionPerformed() {
		// This method is executed when some action is done on the GUI controls.
		super.onActionPerformed();
		// Check that the dispatcher type fits the CDI class (Compact or Spark)
		CFS_TProxy cq = Finder.getConfigServer();
		String DevName = (String)iCurrentNode.getUserObject();
		iCurrentNode.GetDeviceClass();
		String nodePath = "Devices/Instances/"+DevName+"/Rip/Dispatcher/Type";
		// If the read fails, this stays empty. An empty type contains neither "Spark" nor
		// "Compact", so the Spark and Compact classes then fail the cross test.
		String nodeData = "";
		try {
			nodeData = (String)cq.Get(nodePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nothing to check for an unknown plugin
		if (nodeData.equals(Loc.translate("cfsfrip.message.unknownplsyn"))) {return;}
		// cross test of device class and dispatch subtree node.
		if ((iCurrentNode.GetDeviceClass().equals(Loc.translate(
				"cfsfrip.caption.CDI_Sparks"))) && ((nodeData.indexOf("Spark")) < 0) 
		||(iCurrentNode.GetDeviceClass().equals(Loc.translate(
				"cfsfrip.caption.CDI_Compacts"))) && ((nodeData.indexOf("Compact")) < 0) ) {
			((JTextField)iGUIFields[3]).setText(Loc.translate(
					"cfsfrip.message.unknownplsyn"));
			// Save to config server the modification
			try {
				cq.SetAt( "Devices/Instances/"+DevName+"/Rip/Dispatcher/Type", Loc.translate(
						"cfsfrip.message.unknownplsyn"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Msg.warning(this, "cfsedt.message.CLASSCHECK_ERROR");
			return;
		}
		// If the pixel clock is 0 or the dispatcher is a Spark, show "Automatic" and hide the perimeter controls.
		// Otherwise show the pixel clock and the perimeter; the perimeter box is only editable
		// when the configured perimeter is 0.
		
		Integer btw = GetPixelClock(DevName);
		
		// Put the pixel clock in the label
		JLabel CDIclock = (JLabel)iGUIFields[11];
		CDIclock.setText(btw.toString());
		
		// A zero clock or a Spark dispatcher overrides the number just shown with "Automatic".
		if (btw.equals(new Integer(0)) || ((nodeData.indexOf("Spark")) >= 0) ) {
			
			// Hide the perimeter edit box and unit combobox
			// and put the label text to automatic to indicate the automatic mode.
			CDIclock.setText(Loc.translate("cfsfrip.caption.Automatic"));
			iPeriLab.setVisible(false);
			iPerUnit.setVisible(false);
			iGUIFields[10].setVisible(false);
		
		} else {
			iPeriLab.setVisible(true);
			iPerUnit.setVisible(true);
			iGUIFields[10].setVisible(true);
			Double btw2 = GetPerimeter(DevName);
			BG_TNumericTextField CDIperimeter = (BG_TNumericTextField)iGUIFields[10];
			// A configured perimeter other than 0 is shown in mm and locked. A zero perimeter
			// leaves the field editable with its current value.
			if (btw2 == null) {
				// If we don't find a Perimeter node we can't edit it!
				CDIperimeter.setEditable(false);
			} else if (btw2.doubleValue() != 0.0) {
				CDIperimeter.setValue(btw2);
				iPerInMM = btw2.doubleValue();
				iPerUnitValue = "mm";
				iPerUnit.setUnit("mm");
				CDIperimeter.setEditable(false);
			} else {
				CDIperimeter.setEditable(true);
			}
		}
		try {
			// Failures here are printed only and do not interrupt the panel.
			iCurrentNode.Consolidate();
		} catch (java.lang.RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
private class PerUnitsListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e){
			onUnitsListenerActionPerformed();
		}
	}    
	private void onUnitsListenerActionPerformed() {
		iPerUnitValue = iPerUnit.getUnit();   
		// Convert value to new units
		iPerValue = UTL_TUnits.convertUnitValue(iPerInMM, "mm", iPerUnitValue);
		// Update the value in the tab
		BG_TNumericTextField Perimeter = (BG_TNumericTextField)iGUIFields[10];
		iPerFormat = UTL_TUnitFormats.formatForUnit(iPerUnitValue);
		Perimeter.setFormat(iPerFormat);
		Perimeter.setValue(iPerValue);
	}
	
	private void onValueListenerStateChanged() {
		BG_TNumericTextField Perimeter = (BG_TNumericTextField)iGUIFields[10];
		String ssperi = Perimeter.getText();
		try {
			// Parsed with the current unit's format. Unreadable text becomes 0.0.
			iPerValue = (iPerFormat.parse(ssperi)).doubleValue();
		} catch (Exception e) {
			iPerValue = 0.0;
		}
		// Store the value in mm
		iPerInMM = UTL_TUnits.convertUnitValue(iPerValue, iPerUnitValue, "mm");
		// Keep the format
		Perimeter.setFormat(iPerFormat);
		Perimeter.setValue(iPerValue);
	}
	
private class PerValueListener implements ChangeListener{	
		
		public void stateChanged(ChangeEvent e){
			onValueListenerStateChanged(); 
		}	
		
	}
	
}
