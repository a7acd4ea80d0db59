/*
 * Swing panel that adds a CDI tab to the device editor, holding a read-only pixel clock label and
 * a perimeter field with a unit combo. Tree2GUI and onActionPerformed fill these controls from the
 * device tree or from the configuration server, and GUI2Tree writes them back under CDI/Perimeter
 * and CDI/PixelClock. The perimeter is kept in millimetres in iPerInMM, while iPerValue and
 * iPerFormat hold it in the unit currently picked; the two private listeners keep these in step.
 * The perimeter controls are shown only when a nonzero pixel clock is set.
 */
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CFS_TCDIPanel extends CFS_TFripPanel
{
	/*******************
	 * attributes
	 *******************/
	  private String iPerUnitValue;
	  /**
	   * Perimeter in the unit held by iPerUnitValue, as last parsed or converted for display.
	   */
	  private double iPerValue;
	  /**
	   * Perimeter in millimetres; unit changes convert from this value, so the displayed number
	   * follows the chosen unit.
	   */
	  private double  iPerInMM;
	  /**
	   * Stays null until Tree2GUI or a unit change sets it; until then parsing in
	   * onValueListenerStateChanged throws and the value falls back to 0.
	   */
	  private DecimalFormat iPerFormat;
	  private JLabel iPeriLab;
	  private TGC_TUnitsComboBox iPerUnit;
       
	/*******************************************
		constructor : must provide a unique String selection name
			String tab name is optional
		@param pValue the panel name
	*******************************************/
	public CFS_TCDIPanel(String pValue, CFS_TFripModel pModel)
	{
	    // Both constructors start in millimetres with a zero perimeter before CDIcontrols wires
	    // the listeners that read these fields.
	    super(pValue,true,true, pModel);
	    iPerUnitValue = "mm";
	    iPerValue = 0.0;
	    iPerInMM = 0.0;
	    CDIcontrols();
	}
    	/*******************************************
		constructor : must provide a jPanel with gui data preset + unique String
					// user object 
		@param pPanel the panel with gui data
		@param pModel the model with information
	*******************************************/
	public CFS_TCDIPanel(JPanel pPanel, CFS_TFripModel pModel)
	{
		super(pPanel,true,true, pModel);
	    iPerUnitValue = "mm";
	    iPerValue = 0.0;
	    iPerInMM = 0.0;
	    CDIcontrols();
	}
	
	/*******************************************
		destructor : called at controlled end of program
	*******************************************/
	public void BGFree()
	{
		super.BGFree();
		// Detaches every action listener from the unit combo, including the PerUnitsListener added
		// in CDIcontrols.
		ActionListener[] lListeners = iPerUnit.getActionListeners(); 
		for(int i = 0; i < lListeners.length; i++)
		  iPerUnit.removeActionListener(lListeners[i]);
	}
    
	public void CDIcontrols()
	{
		// CDIcontrols casts iGUIFields[10] and places iGUIFields[11], which this class creates in
		// Build, so those fields must already exist when it runs.
		BG_TGridPanel lCDIPanel = new BG_TGridPanel(3);
		lCDIPanel.setBorder(new EmptyBorder(5,5,5,5));
		//--- unit combo
	    String[] lUnits = new String[] { "mm", "mil", "inch", };
		iPerUnit = new TGC_TUnitsComboBox(lUnits);
		// A unit change rescales the shown perimeter; an edit of the number updates the millimetre
		// value through the change listener below.
		iPerUnit.addActionListener(new PerUnitsListener());

		((BG_TNumericTextField)iGUIFields[10]).addChangeListener(new PerValueListener());
		// Pixel clock caption and value share one position of the grid, the perimeter caption,
		// field and unit combo the other, and the whole grid becomes the CDI tab.
		lCDIPanel.add(0,0,new JLabel(Loc.translate("cfsfrip.caption.PixelClock")),BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.NONE_FILL);
		iPeriLab = new JLabel((Loc.translate("cfsfrip.caption.Perimeter")));
		lCDIPanel.add(1,0,iPeriLab,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.NONE_FILL);
		lCDIPanel.add(0,1,iGUIFields[11],BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.NONE_FILL);
		lCDIPanel.add(1,1,iGUIFields[10],BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.NONE_FILL);
		lCDIPanel.add(1,2,iPerUnit,BG_TGridPanel.EAST_ANCHOR,BG_TGridPanel.NONE_FILL);  
		getTabPane().add(Loc.translate("cfsfrip.caption.CDI"), lCDIPanel);
		
	}
	/********************************************
		panel building
		adds the CDI specific GUI fields
		@param pPanel the panel on which the fields must be drawn
	*********************************************/
	protected void Build(JPanel pPanel)
	{
		super.Build(pPanel);
		
		DecimalFormat lFormat = new DecimalFormat();
		// The pattern allows no decimal digits, so a perimeter shown in mm is a whole number until
		// a unit change installs the format for that unit.
		lFormat.applyPattern("########0"); //$NON-NLS-1$
		iGUIFields[10] = new BG_TNumericTextField(lFormat);
		((BG_TNumericTextField)iGUIFields[10]).setColumns(12);
		// The pixel clock is shown as a label, not a field, so the user cannot type it; GUI2Tree
		// parses this label text back.
		iGUIFields[11] =  new JLabel(Integer.valueOf(0).toString());
		// Fixing minimum and maximum to the preferred size keeps the grid from stretching or
		// squeezing the 12-column field.
		iGUIFields[10].setMaximumSize(iGUIFields[10].getPreferredSize());
		iGUIFields[10].setMinimumSize(iGUIFields[10].getPreferredSize());
		((BG_TNumericTextField)iGUIFields[10]).setMax(Double.MAX_VALUE);
		
	}    
    
    /********************************************
		panel data handling
		@param pTree the tree with data for the panel
	*********************************************/

	public void Tree2GUI(BG_TTree pTree)
	{
	    super.Tree2GUI(pTree);
	    // Dispatcher types containing Spark get no perimeter controls; the pixel clock check below
	    // then sets the final visibility.
	    String ltype = (String)pTree.GetChild("Rip/Dispatcher/Type", 47).GetData(); //$NON-NLS-1$
	      if (!(ltype.indexOf("Spark") >= 0)) //$NON-NLS-1$
	    {
	      iPeriLab.setVisible(true);
	      iPerUnit.setVisible(true);
	      iGUIFields[10].setVisible(true);
	    }
	    else
	      {
	        iPeriLab.setVisible(false);
	      iPerUnit.setVisible(false);
	      iGUIFields[10].setVisible(false);
	      }
	      
	      // pixel clock
		    BG_TTree lTree_PixelClock = pTree.GetChild("CDI/PixelClock", 47); //$NON-NLS-1$
		    JLabel iLabel_PixelClock = (JLabel) iGUIFields[11];
		    // A stored clock of 0 means Automatic: the label shows the translated text and the
		    // perimeter controls are hidden whatever the type check decided.
		    if (lTree_PixelClock.GetData().toString().equals("0")) //$NON-NLS-1$
		    {
		      //Automatic
		      iLabel_PixelClock.setText(Loc.translate("cfsfrip.caption.Automatic"));
		      BG_TNumericTextField lNPerim = (BG_TNumericTextField)iGUIFields[10];
		      iPeriLab.setVisible(false);
		      lNPerim.setVisible(false);
		      iPerUnit.setVisible(false);
		        
		    }
		    else
		    {
		      iLabel_PixelClock.setText(((Integer)lTree_PixelClock.GetData()).toString());
		      BG_TNumericTextField lNPerim = (BG_TNumericTextField)iGUIFields[10];
		      iPeriLab.setVisible(true);
		      iPerUnit.setVisible(true);
		      lNPerim.setVisible(true);
		      //Gets the perimeter from the tree
		      BG_TTree lTree_Perimeter = pTree.GetChild("CDI/Perimeter", 47); //$NON-NLS-1$
				  // The tree holds the perimeter in mm, so it is shown with the mm format and the
				  // unit combo is reset to mm below.
				  iPerInMM = ((Double)lTree_Perimeter.GetData()).doubleValue();
				  iPerFormat = UTL_TUnitFormats.formatForUnit("mm"); //$NON-NLS-1$
		          lNPerim.setFormat(iPerFormat);
		          lNPerim.setValue((Double)lTree_Perimeter.GetData());
		          String lDev=(String)iCurrentNode.getUserObject();
		          Double lPerimConf;
		          
		          // Editable only when the server perimeter is zero; if GetPerimeter returns null,
		          // doubleValue throws and the catch locks the field.
		          try{
		        	  lPerimConf=GetPerimeter(lDev);
		        	  if (lPerimConf.doubleValue() == 0.0)
		        		  lNPerim.setEditable(true);
		        	  else 
		        		  lNPerim.setEditable(false);
		          }
		          catch(Exception e){
		        	  lNPerim.setEditable(false);
		          }
		          iPerUnit.setUnit("mm");  //$NON-NLS-1$
		    }
	}

	/********************************************
		panel data handling
		@param pTree the tree to save data to
		@return a string with information about problems or null if everything is ok
	*********************************************/
	
	public String GUI2Tree(BG_TTree pTree)
	{
		String result = null;
		String validate = null;
		double lNewValue;
		result = super.GUI2Tree(pTree); 

		// perimeter
		BG_TNumericTextField lNPerim = (BG_TNumericTextField)iGUIFields[10];
		BG_TTree lTree_Perimeter = pTree.GetChild("CDI/Perimeter", 47);

		validate = lNPerim.getText();
		try
		{
		  // Text that does not yield a number becomes 0 and is written back, so the field and the
		  // tree never keep an unparsable value.
		  iPerValue = ((Number) lNPerim.getValue()).doubleValue();
		}
		catch (Exception e) { iPerValue = 0; }
		lNPerim.setValue(iPerValue);
		// Converts from the unit picked in the combo to mm, the unit the tree stores.
		lNewValue = UTL_TUnits.convertUnitValue(iPerValue, iPerUnit.getUnit(), "mm"); //$NON-NLS-1$
		    
		// A changed perimeter clears any message returned by the superclass, so the method then
		// reports no problem.
		if (!((Double)lTree_Perimeter.GetData()).equals(Double.valueOf(lNewValue)))
		 {
		   lTree_Perimeter.SetData(Double.valueOf(lNewValue));
		    result = null;
		 }
		// pixel clock 
		JLabel iLabel_PixelClock = (JLabel) iGUIFields[11];
		BG_TTree lTree_PixelClock = pTree.GetChild("CDI/PixelClock", 47); //$NON-NLS-1$

	    // An unchanged pixel clock returns the superclass result untouched; otherwise the method
	    // stores the clock and returns null.
	    if(lTree_PixelClock.GetData().toString().equals(iLabel_PixelClock.getText()))
	    {
	      return result;
	    }
		
	   	// The Automatic caption maps back to 0, the value Tree2GUI reads as automatic.
	   	if(iLabel_PixelClock.getText().toString().equals(Loc.translate("cfsfrip.caption.Automatic"))) //$NON-NLS-1$
	    {
	   		lTree_PixelClock.SetData(0);
	    }
	    else
	    {
	      // Any other label text must be an integer, as set by Tree2GUI or onActionPerformed, or
	      // Integer.valueOf throws.
	      lTree_PixelClock.SetData(Integer.valueOf(iLabel_PixelClock.getText()));
	    }
	    return null;
	}
///////////////////////////////////////////////////////////////    
    public Double GetPerimeter(String pDeviceName)
    {
    	Double lPerimeter;
    	CFS_TProxy lConfProxy=null;
    	String lPath;
    	
    	lConfProxy = Finder.getConfigServer();
    	lPerimeter=0.0;

        // Reads the recorder perimeter from the configuration server; a BG_EException yields null,
        // any other failure is printed and yields 0.0.
        lPath = "Devices/Instances/" //$NON-NLS-1$
            + pDeviceName + "/Rip/Config/Recorder/Perimeter"; //$NON-NLS-1$

        try{
        	lPerimeter= (Double) lConfProxy.Get(lPath);}
        catch (BG_EException e){ return null;}
        catch (Exception e) {e.printStackTrace();}
        return lPerimeter ;
    }
    
    public Integer GetPixelClock(String pDeviceName)
    {   Integer lPixelClock;
    	CFS_TProxy lConfProxy=null;
    	String lPath;
    	
    	lConfProxy = Finder.getConfigServer();
    	lPixelClock=0;

        lPath = "Devices/Instances/" //$NON-NLS-1$
            + pDeviceName + "/Rip/Config/Recorder/PixelClock"; //$NON-NLS-1$
        // Any failure, including a non-Integer value, is printed and leaves the default 0, which
        // callers treat as Automatic.
        try{
        	lPixelClock= (Integer) lConfProxy.Get(lPath);}
        catch (Exception e) {e.printStackTrace();}
        return lPixelClock ;
        
    }
    
    protected void onActionPerformed() {
        super.onActionPerformed();
    	CFS_TProxy lConfProxy=null;
    	String lValue,lPath,lType,devname;
    	
    	lConfProxy = Finder.getConfigServer();
    	devname = (String)iCurrentNode.getUserObject();
    	lValue=iCurrentNode.GetDeviceClass();
        lPath = "Devices/Instances/" //$NON-NLS-1$
            + devname + "/Rip/Dispatcher/Type"; //$NON-NLS-1$
        // If the type cannot be read it stays empty, so it matches neither the unknown marker nor
        // Spark or Compact.
        lType="";
		try {
			lType= (String) lConfProxy.Get(lPath);
		} catch (Exception e1) {
				e1.printStackTrace();
		}
		// A device already marked unknown is left as it is.
		if (lType.equals(Loc.translate("cfsfrip.message.unknownplsyn")))
			return;
        
    	// A Spark node whose type lacks Spark, or a Compact node whose type lacks Compact, gets
    	// its type set to the unknown marker in the field and on the server, then a warning.
    	if(((iCurrentNode.GetDeviceClass().equals(Loc.translate("cfsfrip.caption.CDI_Sparks"))) && !(lType.indexOf("Spark") >= 0)) //$NON-NLS-1$ //$NON-NLS-2$
  		    || (iCurrentNode.GetDeviceClass().equals(Loc.translate("cfsfrip.caption.CDI_Compacts"))) && !(lType.indexOf("Compact") >= 0))   //$NON-NLS-1$ //$NON-NLS-2$
    	{
    		((JTextField)iGUIFields[3]).setText(Loc.translate("cfsfrip.message.unknownplsyn"));
    		try {
				lConfProxy.SetAt("Devices/Instances/" + devname + "/Rip/Dispatcher/Type",Loc.translate("cfsfrip.message.unknownplsyn"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
    		Msg.warning(this, "cfsedt.message.CLASSCHECK_ERROR");
    		return;
    	}      	
    	Integer lPixClock=0; 
    	
    	lPixClock=GetPixelClock(devname);
    	JLabel iLabel_PixelClock = (JLabel) iGUIFields[11];
    	iLabel_PixelClock.setText(lPixClock.toString());
    	// Perimeter controls appear only for a nonzero pixel clock on a type without Spark;
    	// otherwise the label shows Automatic and they are hidden.
    	if ((!lPixClock.equals(0))&& !(lType.indexOf("Spark") >= 0) ){
    	    iPeriLab.setVisible(true);
    	    iPerUnit.setVisible(true);
    	    iGUIFields[10].setVisible(true);
    	    
    		Double lPerimeter;
    		lPerimeter = GetPerimeter(devname);
    			BG_TNumericTextField lNPerim = (BG_TNumericTextField)iGUIFields[10];
    	        // A null perimeter locks the field, a nonzero one is shown in mm and locked, and
    	        // zero leaves it open for entry.
    	        if (lPerimeter == null)
    	          lNPerim.setEditable(false);
    	        else if (lPerimeter!= 0.0){
    	          lNPerim.setValue(lPerimeter);
    	          iPerInMM=lPerimeter;
    	          iPerUnitValue="mm";
    	          iPerUnit.setUnit("mm");
    	          lNPerim.setEditable(false);}
    	        else
    	          lNPerim.setEditable(true); 
    	}
    	else
    	{
    		iLabel_PixelClock.setText(Loc.translate("cfsfrip.caption.Automatic"));
    		BG_TNumericTextField lNPerim = (BG_TNumericTextField)iGUIFields[10];
    	    iPeriLab.setVisible(false);
    	    lNPerim.setVisible(false);
    	    iPerUnit.setVisible(false);
    	}
      	
        // Consolidate failures are printed and not passed on, so the action always completes.
        try {iCurrentNode.Consolidate();} 
	    catch(RuntimeException e) {e.printStackTrace();} 
 	    catch(Exception e) {e.printStackTrace();}
 

	}

    //////////////////////////////////////////////////////////////
    // private listeners
    ////////////////////////////////////////////////////////////////
  private class PerUnitsListener implements ActionListener
  {
    @Override
	public void actionPerformed(ActionEvent pE)
    {    
      onUnitsListenerActionPerformed();
    }
  }
  
  private class PerValueListener implements ChangeListener
  {
    @Override
	public void stateChanged(ChangeEvent pEvent)
    {
      onValueListenerStateChanged();
    }
  }
  
  	/**
	 *  Stores the new unit and converts the perimeter from mm to it
	 */
	private void onUnitsListenerActionPerformed()
	{
	  iPerUnitValue = iPerUnit.getUnit();
	  // Example: after switching from mm to inch, iPerInMM is unchanged and only the shown value
	  // and its format change.
	  iPerValue = UTL_TUnits.convertUnitValue(iPerInMM, "mm", iPerUnitValue); //$NON-NLS-1$
	  BG_TNumericTextField lNPerim = (BG_TNumericTextField)iGUIFields[10];
	  iPerFormat = UTL_TUnitFormats.formatForUnit(iPerUnitValue);
          lNPerim.setFormat(iPerFormat);
          lNPerim.setValue(iPerValue);
	}

	/**
	 *  Parses the entered perimeter and keeps its value in mm
	 */
	private void onValueListenerStateChanged()
	{
	  BG_TNumericTextField lNPerim = (BG_TNumericTextField)iGUIFields[10];
          String lValue = lNPerim.getText();

          // The text is parsed with the current unit's format and then converted to mm, so
          // iPerInMM always follows what the user typed.
          try { iPerValue = iPerFormat.parse(lValue).doubleValue(); }
          catch (Exception e) { iPerValue = 0; }
	  iPerInMM = UTL_TUnits.convertUnitValue(iPerValue, iPerUnitValue, "mm"); //$NON-NLS-1$
          lNPerim.setFormat(iPerFormat);
          lNPerim.setValue(iPerValue);
	}  
}
