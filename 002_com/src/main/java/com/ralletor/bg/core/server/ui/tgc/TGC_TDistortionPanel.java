/*
 * Shows a Swing panel where the user chooses whether the vertical and horizontal distortion
 * (shrink) come from the input file or are typed in by hand, and keeps those choices in step with
 * a shared options model. The constructor registers a listener on the "DistFromFile" option, so
 * every change of that option reruns update(). update() reconciles the checkbox, the two numeric
 * fields and the VDistortion, HDistortion, HTopDistortion and HDownDistortion options, depending
 * on how many chain inputs the model holds. It then marks each row whose value is overridden by a
 * job parameter. loadDistortion() reads the values of the first input through the model's plug-in
 * and can switch the panel into forced custom values when the file values are out of range.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;

/**
 *  Panel with distortion  options for the ticket General Contectab.
 *  It consists of an layout from a checkbox and two editfields <BR><BR>
 *
 */
public class TGC_TDistortionPanel extends JPanel
{

   private static final long                              serialVersionUID  = 1L;

   /** Instance with output settings **/
   protected TGC_TDeviceOutputOptionsModel                 iOptionsModel;

   /**
    * Group handed to each of the three row containers that layoutOnPanel() builds.
    */
   protected TGC_TParameterGroup                          iOutputGroupLayout;

   /**
    * Working distortion factors, where 1.0 means 100 percent; a pair of 0.0 values is treated
    * everywhere as "nothing read" and shown as 1.
    */
   protected Double                                       iVDist;
   private Double                                         iHDist;

   protected TGC_TCheckBox                                 iDistFromFile;
   protected TGC_TLabelFieldCardLayout                     iDistFromFilePanel;

   protected TGC_NumericUnitEditField                       iVDistEdit;
   protected TGC_TLabelFieldCardLayout                     iVDistPanel;
   protected Icon                                         iVDistIcon;
   protected Icon                                         iHDistIcon;

   private TGC_NumericUnitEditField                         iHDistEdit;
   protected String                                       iShrinklabel;
   private TGC_TLabelFieldCardLayout                       iHDistPanel;

   /**
    * Limits given to both edit fields; loadDistortion() tests against the literals 0.9 and 1.1,
    * not these fields, so changing these alone does not move its range check.
    */
   protected static double                                minDist           = 0.9;
   protected static double                                maxDist           = 1.1;

   protected boolean											iEnlargePanel							= false;
   /**
    * Set to true by loadDistortion() when file values are out of range; from then on update()
    * keeps the checkbox off and its row disabled. The class shown only ever sets it to true.
    */
   protected boolean											forceCustomValues					= false;

   public TGC_TDistortionPanel(TGC_TDeviceOutputOptionsModel options, TGC_TParameterGroup portGroupLayout)
   {
      super();
      iOptionsModel = options;
      // Turns on events for "DistFromFile" before the listener is added, so each later change of
      // that option calls update().
      iOptionsModel.setFireEvent("DistFromFile", true);
      iOptionsModel.addPropertyChangeListener("DistFromFile", new DistFromFilePropertyChangeListener());

      iOutputGroupLayout = portGroupLayout;

      iVDist = new Double(1);
      iHDist = new Double(1);

      // Unit keys passed to both edit fields.
      String units[] = new String[2];
      units[0] = "percent_one";
      units[1] = "percent";

     
      iShrinklabel = Loc.translate("tgc.caption.Sh")+":";

      iDistFromFile = new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc.translate("tgc.caption.ShReq"), "DistFromFile", false);

      // Bound to the "VDistortion" key of the merge model; with the limits below it accepts
      // factors from 0.9 to 1.1, that is 90 to 110 percent.
      iVDistEdit = new TGC_NumericUnitEditField(iOptionsModel.getMergeModel(),"VDistortion",null,units);
   
      iVDistEdit.setMin(minDist);
      iVDistEdit.setMax(maxDist);
      iVDistEdit.setValue(iVDist);

      iVDistIcon = new BG_TImageIcon("shrink_vertical");

      iHDistEdit = new TGC_NumericUnitEditField(iOptionsModel.getMergeModel(),"HDistortion",null,units);

      iHDistEdit.setMin(minDist);
      iHDistEdit.setMax(maxDist);
      iHDistEdit.setValue(iHDist);

      iHDistIcon = new BG_TImageIcon("shrink_horizontal");

      // Card-layout wrappers around each control, which update() switches to show job-parameter
      // text instead of the control.
      iDistFromFilePanel = new TGC_TLabelFieldCardLayout(iDistFromFile);
      iVDistPanel = new TGC_TLabelFieldCardLayout(iVDistEdit);
      iHDistPanel = new TGC_TLabelFieldCardLayout(iHDistEdit);

      layoutOnPanel();
   }

   protected TGC_TParameterContainer iShrinkContainer; 

   protected void layoutOnPanel()
   {
      // Clears existing children so that a repeated call rebuilds the three rows instead of adding
      // them a second time.
      removeAll();
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));// lay out the rows along the page axis

      iShrinkContainer = new TGC_TParameterContainer(iOutputGroupLayout, iDistFromFilePanel, iShrinklabel);
      iShrinkContainer.getLabel().setLabelFor(iDistFromFile);

      // The distortion rows carry an empty caption and identify themselves only by the icon set on
      // their label.
      TGC_TParameterContainer vDist = new TGC_TParameterContainer(iOutputGroupLayout, iVDistPanel, "");
      vDist.getLabel().setIcon(iVDistIcon);
      vDist.getLabel().setLabelFor(iVDistEdit);
      
      TGC_TParameterContainer hDist = new TGC_TParameterContainer(iOutputGroupLayout, iHDistPanel, "");
      hDist.getLabel().setIcon(iHDistIcon);
      hDist.getLabel().setLabelFor(iHDistEdit);

      add(iShrinkContainer);
      add(vDist);
      add(hDist);

   }
   
   /**
    * Overloads rather than overrides Container.setLayout(LayoutManager); it pins both edit fields
    * to one fixed size by setting preferred, minimum and maximum together.
    */
   public void setLayout(Dimension dimension)
   {
      iVDistEdit.setPreferredSize(dimension);
      iVDistEdit.setMinimumSize(dimension);
      iVDistEdit.setMaximumSize(dimension);
      iHDistEdit.setPreferredSize(dimension);
      iHDistEdit.setMinimumSize(dimension);
      iHDistEdit.setMaximumSize(dimension);
   }

	public double getWidthOfPanel()
	{
		// a small margin
		double margin = 30;
		
		// it slightly differs for OSX
		if (BG_TUtils.RunningOnMacX())
			margin = 50;
			
		// Sums the minimum width of the caption label and of the checkbox row, plus the margin;
		// for example 80 + 120 + 30 gives 230, or 250 on macOS.
		return iShrinkContainer.getLabel().getMinimumSize().getWidth()+
					 iDistFromFilePanel.getMinimumSize().getWidth()+
					 margin;	
	}

   public void update()
   {
      // enables vertical and horizontal distortion fields depending on value of DistFromFile option
      Object distortion = iOptionsModel.getOption("DistFromFile");
      // A missing option defaults to true (read from the file) unless custom values are forced, in
      // which case it is stored as false.
      if ( distortion == null )
      {
			if ( forceCustomValues )
			{
				iOptionsModel.setOption("DistFromFile", new Boolean(false));
				iDistFromFile.setSelected(false);
			}
			else
			{	
	        	iOptionsModel.setOption("DistFromFile", new Boolean(true));
	        	iDistFromFile.setSelected(true);
			}
      }
      else
      {
			if ( forceCustomValues )
			{	
				iDistFromFile.setSelected(false);
			}
			else
			{	
	        	// Assumes any value stored under "DistFromFile" is a Boolean.
	        	iDistFromFile.setSelected((Boolean) distortion);
			}
      }

      // Re-enables every row first, so the branches below only need to disable what applies to the
      // current state.
      Component[] components = getComponents(); 
      for(int i=0;i<components.length;i++)
         components[i].setEnabled(true);
      if ( forceCustomValues )
         iDistFromFilePanel.setEnabled(false);
      
      // Requires getChainInputs() to be non-null. With no input or with several inputs there is no
      // single file to read, so reading from the file is represented by the "*" placeholder.
      if (iOptionsModel.getChainInputs().length != 1) // if not exactly one input file
      {
         if ((Boolean) iOptionsModel.getOption("DistFromFile") && ! forceCustomValues) // if DistFromFile option is ON
         {
            iOptionsModel.setOption("VDistortion", new String("*")); // enter "*" to both Vertical and Horizontal distortion options
            iOptionsModel.setOption("HDistortion", new String("*"));
            
            iVDistEdit.setEnabled(false);
            iHDistEdit.setEnabled(false);
         }
         else // if DistFromFile option is not selected
         {
            Object vDistortion = iOptionsModel.getOption("VDistortion");
            Object hDistortion = iOptionsModel.getOption("HDistortion");  
            // "*" in either option means there are no numeric values, so both fall back to 1; any
            // other value is assumed to be a Double.
            if ( ! vDistortion.toString().equals("*") && ! hDistortion.toString().equals("*") )
            {
               iVDist = (Double) iOptionsModel.getOption("VDistortion");
               iHDist = (Double) iOptionsModel.getOption("HDistortion");
            }
            else
            {
               iVDist = new Double(1);
               iHDist = new Double(1);
            }

            displayDistortion();

            // store new value in options
            iOptionsModel.setOption("VDistortion", iVDist);
            iOptionsModel.setOption("HDistortion", iHDist);
            // The top and bottom horizontal options always mirror the horizontal value.
            iOptionsModel.setOption("HTopDistortion", iHDist);
            iOptionsModel.setOption("HDownDistortion", iHDist);
         }         
      }
      else // if exactly one input file
      {
         if ((Boolean) iOptionsModel.getOption("DistFromFile") && ! forceCustomValues) // if DistFromFile option is ON
         {
            // Fills iVDist and iHDist from the first input file and may set forceCustomValues. The
            // options get "*" unless custom values were just forced.
            loadDistortion();
      
            // loadDistortion() has just rejected the file values and set iVDist and iHDist to 1,
            // so those defaults are stored as real numbers instead of "*".
            if ( forceCustomValues )
            {
               iOptionsModel.setOption("VDistortion", iVDist);
               iOptionsModel.setOption("HDistortion", iHDist);
               iOptionsModel.setOption("HTopDistortion", iHDist);
               iOptionsModel.setOption("HDownDistortion", iHDist);
            }
            else
            {
               iOptionsModel.setOption("VDistortion", new String("*"));
               iOptionsModel.setOption("HDistortion", new String("*"));         
            }
         }
         else // if DistFromFile option is not selected
         {
            Object vDistortion = iOptionsModel.getOption("VDistortion");
            Object hDistortion = iOptionsModel.getOption("HDistortion");
            if ( ! vDistortion.toString().equals("*") && ! hDistortion.toString().equals("*") )
            {
               iVDist = (Double) vDistortion;
               iHDist = (Double) hDistortion;
            }
            else
            {
               iVDist = new Double(1);
               iHDist = new Double(1);
            }

            // A pair of 0.0 values is stored as 1. iVDist and iHDist stay at 0 here, and
            // displayDistortion() below also shows 1 for that pair.
            if ( iVDist.doubleValue() == 0.0 && iHDist.doubleValue() == 0.0 )
            {
               iOptionsModel.setOption("VDistortion", new Double(1));
               iOptionsModel.setOption("HDistortion", new Double(1));
               iOptionsModel.setOption("HTopDistortion", new Double(1));
               iOptionsModel.setOption("HDownDistortion", new Double(1));
            }
            else
            {
               // store new value in options
               iOptionsModel.setOption("VDistortion", iVDist);
               iOptionsModel.setOption("HDistortion", iHDist);
               iOptionsModel.setOption("HTopDistortion", iHDist);
               iOptionsModel.setOption("HDownDistortion", iHDist);
            }
         }
         // Runs after either branch for a single input, so the fields show the file values, the
         // forced defaults or the manual values.
         displayDistortion();
      }
       
      // Job parameters
      Hashtable parameters = iOptionsModel.getJobParameters();
      if ( parameters.containsKey("DistFromFile") )
      {
         if ( ((Boolean) (parameters.get("DistFromFile"))).booleanValue() )
         {
            // Assumes a job parameter stored under "DistFromFile" is a Boolean.
            iDistFromFilePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("tgc.caption.ShReq"));
         } 
         else
         {
            iDistFromFilePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("tgc.caption.ShReqNot"));
         }
      }
      else
      {
         iDistFromFilePanel.update(TGC_TOptionSource.TICKET, "");
      }
      	
		DecimalFormat decimalFormat = new DecimalFormat();
		// Prints at least one decimal and drops trailing zeros. For example, 0.95 × 100 gives
		// "95.0" and 1.0125 × 100 gives "101.25"; grouping and the decimal sign follow the default
		// locale.
		decimalFormat.applyPattern("##0.0#####");
				
      if ( parameters.containsKey("VDistortion") )
      {
         // Job parameter values are fractions like the options, so they are scaled by 100 for
         // display.
         double vertical = ((Double) (parameters.get("VDistortion"))).doubleValue() * 100;
			Double value = new Double(vertical);
			String stringValue = decimalFormat.format(value);
			
         iVDistPanel.update(TGC_TOptionSource.JOBPARAMETER, stringValue);
      }
      else
      {
         iVDistPanel.update(TGC_TOptionSource.TICKET, "");
      }		

      if ( parameters.containsKey("HDistortion") )
      {
         double horizontal = ((Double) (parameters.get("HDistortion"))).doubleValue() * 100;
			Double value = new Double(horizontal);
			String stringValue = decimalFormat.format(value);

         iHDistPanel.update(TGC_TOptionSource.JOBPARAMETER, stringValue);
      }
      else
      {
         iHDistPanel.update(TGC_TOptionSource.TICKET, "");
      }		
   }


   
   /**
    * Enable or disable the distortion-from-file checkbox
    *
    * @param enable
    */
   public void enableDistFromFile(boolean enable)
   {
      // Touches only the checkbox itself, not its card-layout row.
      iDistFromFile.setEnabled(enable);
   }


   /**
   * Load distortion values
   */
   protected void loadDistortion()
   {
      // The {0, 0} default stands for "nothing read". It remains when there is no input or when
      // reading throws, and that exception is only printed.
      Double[] distortions = {new Double(0), new Double(0)};
      BG_TFileInfo[] fileInfos = iOptionsModel.getChainInputs(); // get inputs for option model
      Component[] components = getComponents(); 
      for(int i=0;i<components.length;i++)
         components[i].setEnabled(true);
      if ( forceCustomValues )
         iDistFromFilePanel.setEnabled(false);

      try 
      {   
         if ( fileInfos != null && fileInfos.length > 0 )
            distortions = getDistortions(fileInfos[0]);
      }
      catch (Exception e) 
      {
         e.printStackTrace();
      }

      // Zero on an axis counts as no value and passes. Any other value outside 0.9 to 1.1 rejects
      // the file: for example, 0.85 produces a warning showing 85.0, turns the option off, forces
      // custom values and resets both axes to 1.
      if ( (distortions[0].doubleValue() != 0 && (distortions[0].doubleValue() < 0.9 || distortions[0].doubleValue() > 1.1)) ||
         (distortions[1].doubleValue() != 0 && (distortions[1].doubleValue() < 0.9 || distortions[1].doubleValue() > 1.1)) )
      {
         iOptionsModel.setOption("DistFromFile", new Boolean(false)); // set DistFromFile option to OFF
         iDistFromFile.setSelected(false);
         iDistFromFilePanel.setEnabled(false);
         Msg.warning(this, "tgc.warning.DistortionWarning2", new Object[]{new Double(distortions[0].doubleValue() * 100),
            new Double(distortions[1].doubleValue() * 100.0)});
         forceCustomValues = true;
         distortions[0] = new Double(1); // fill in default values
         distortions[1] = new Double(1);
      }      

      iVDist = distortions[0];
      iHDist = distortions[1];
		
      // Values taken from the file cannot be edited; forced custom values must be.
      iVDistEdit.setEnabled(forceCustomValues);
      iHDistEdit.setEnabled(forceCustomValues);
   }   


   /**
   * Display distortion values
   */
   protected void displayDistortion()
   {
      // The 0/0 pair means nothing was read and is shown as 1 on both axes without touching iVDist
      // or iHDist.
      if ( iVDist.doubleValue() == 0.0 && iHDist.doubleValue() == 0.0 )
      {
         iVDistEdit.setValue(new Double(1));
         iHDistEdit.setValue(new Double(1));
      }
      else if ( ((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue() )
      {   
         // The Rotate option may be missing. A turn of 90 or 270 degrees swaps which file value
         // goes to the vertical field and which to the horizontal field.
         String rotate = (String) iOptionsModel.getOption("Rotate"); // get value of Rotate option
         if ( rotate != null && (rotate.equals("90") || rotate.equals("270")) )
         {
            iVDistEdit.setValue(new Double(iHDist.doubleValue()));
            iHDistEdit.setValue(new Double(iVDist.doubleValue()));
         }
         else
         {
            iVDistEdit.setValue(new Double(iVDist.doubleValue())); // fill in vertical edit field
            iHDistEdit.setValue(new Double(iHDist.doubleValue())); // fill in horizontal edit field
         }
      }
      else
      {
         iVDistEdit.setValue(new Double(iVDist.doubleValue()));
         iHDistEdit.setValue(new Double(iHDist.doubleValue()));
      }
   }   


   /**
   * Reads from the file the horizontal and vertical shrink
   * @param info
   * @return the vertical and horizontal distortion
   * @throws Exception
   */
   protected Double[] getDistortions(BG_TFileInfo info) throws Exception
   {
      // Reads the values through the model's plug-in using the file's URL; callers treat index 0
      // as vertical and index 1 as horizontal.
      return iOptionsModel.GetGrxPlugIn().getDistortions(info.GetURL());
   }
   /**
   * Check input files of ticket for rotation
   */
   public void checkRotation()
   {
   	// Defaults a missing option to reading from the file, as update() does when custom values are
   	// not forced.
   	if(iOptionsModel.getOption("DistFromFile") == null)
   		iOptionsModel.setOption("DistFromFile", new Boolean(true));
   		
      if ( ((Boolean)iOptionsModel.getOption("DistFromFile")).booleanValue() )
      {
         loadDistortion();
         
         // Both axes 0 means the file gave nothing; both are reset to 1, and this happens here
         // rather than only in displayDistortion().
         if(iVDist.doubleValue() == 0 && iHDist.doubleValue() == 0)
            iVDist = iHDist = new Double(1);

         displayDistortion();
      }
      else
      {
         String rotate = (String) iOptionsModel.getOption("Rotate"); // get value of Rotate option
         // With manual values and a turn of 90 or 270 degrees, the user is warned when the two
         // fields differ; equal values such as 1.0 and 1.0 give no warning.
         if ( rotate != null && (rotate.equals("90") || rotate.equals("270")) )
         {  
            Number vDist = iVDistEdit.getValue(); // value of vertical edit field
            Number hDist = iHDistEdit.getValue(); // value of horizontal edit field
            // Compares through Double.equals, so values must match exactly; for example 0.95 and
            // 0.950001 count as different.
            if ( !new Double(vDist.doubleValue()).equals(new Double(hDist.doubleValue())) ) // if vertical and horizontal values are different
            {
               Msg.warning(this, "tgc.warning.DistortionWarning", new Object[0]);
            }
         }
      }
   }   


   /**
   * Updates the panel when the DistFromFile option changes
   */
   private class DistFromFilePropertyChangeListener implements PropertyChangeListener
   {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
         // Any exception from update() is printed and swallowed, so it does not propagate back to
         // whoever fired the property change.
         try
         {
            TGC_TDistortionPanel.this.update();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }
}
