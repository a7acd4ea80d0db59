/*
 * Builds a titled group with rows for resolution, perimeter, pixel clock and actual resolution,
 * and keeps those rows in step with a shared options model. The constructor creates the sub panels
 * and sizes the pixel clock combo to match the resolution panel. It then registers one listener
 * for six model property names and lays everything out in a grid. update first refreshes the
 * dispatcher-queue hints. Once a device is selected, it shows or hides the pixel clock rows and
 * passes a pixel-clock-is-zero flag to each sub panel. The listener reacts to a single property
 * change with a narrower refresh, and a null property name refreshes every sub panel.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * This panel provides an interface for the Resolution. This is used by
 * FRPCDI_TRipOutputPanel
 */
public class FRPCDI_TResolutionGroup extends BG_TGroup
{
  private static final long serialVersionUID = 1L;
  /**
   * Shared with every sub panel built in the constructor; its PixelClock option is read as an
   * Integer to decide the zero-clock mode.
   */
  private FRPCDI_IOptionsModel iOptionsModel;

  /**
   * Chosen in update from the ticket's Name and shown beside any row whose value comes from the
   * dispatcher queue settings.
   */
  private TGC_TOptionSource iDispatcherIcon;

  private FRPCDI_TPixelClockComboBox iPixelClockCombo;
  private FRPCDI_TResSubPanel iResPanel;
  /**
   * In update it receives either the dispatcher icon with a ppi value, or TGC_TOptionSource.TICKET
   * with an empty string.
   */
  private TGC_TLabelFieldCardLayout iResolutionPanel;
  private FRPCDI_TPerSubPanel iPerPanel;
  private TGC_TLabelFieldCardLayout iPerimeterPanel;
  private FRPCDI_TActualResolutionSubPanel iActualResPanel;
  
  private TGC_TLabel iResLab;
  private TGC_TLabel iPerLab;
  private TGC_TLabel iPixelClockLab;
  private TGC_TLabel iActResLab;
  
  /**
   * One listener instance, registered on the options model for six property names in the
   * constructor.
   */
  public ExpPropertyChangeListener iListener;

  /**
   * Constructor
   */
  public FRPCDI_TResolutionGroup(FRPCDI_IOptionsModel _iOptionsModel)
  {
    super("frpcdi.output.caption.Resolution");

    iOptionsModel = _iOptionsModel;
    
    iResPanel = new FRPCDI_TResSubPanel(iOptionsModel);
    iResolutionPanel = new TGC_TLabelFieldCardLayout(iResPanel);
    
    iPerPanel = new FRPCDI_TPerSubPanel(iOptionsModel);
    iPerimeterPanel = new TGC_TLabelFieldCardLayout(iPerPanel);

    iPixelClockCombo = new FRPCDI_TPixelClockComboBox("PixelClock", iOptionsModel.getMergeModel());
    iActualResPanel = new FRPCDI_TActualResolutionSubPanel(iOptionsModel);
    
    // The combo takes the resolution panel's preferred size as its size and as its preferred,
    // minimum and maximum size, so both controls line up at the same width in column 1.
    Dimension sizeRes =  iResPanel.getPreferredSize();
    System.out.println(sizeRes.toString());
    iPixelClockCombo.setSize(sizeRes);
    iPixelClockCombo.setPreferredSize(sizeRes);
    iPixelClockCombo.setMinimumSize(sizeRes);
    iPixelClockCombo.setMaximumSize(sizeRes);

    // register some property change listeners
    iListener = new ExpPropertyChangeListener();
    // All sub panels already exist at this point, which the listener relies on when it updates
    // them.
    iOptionsModel.addPropertyChangeListener("PixelClock", iListener);
    iOptionsModel.addPropertyChangeListener("Resolution", iListener);
    iOptionsModel.addPropertyChangeListener("Perimeter", iListener);
    iOptionsModel.addPropertyChangeListener("ResolutionUnit", iListener);
    iOptionsModel.addPropertyChangeListener("PerimeterUnit", iListener);
    iOptionsModel.addPropertyChangeListener("Conf", iListener);

    /*
     * Layout the frame
     */

    BG_TImageIcon icon = new BG_TImageIcon("get_info_small");

    // Each label gets the same trailing 4 and is linked with setLabelFor to the control it names,
    // except the actual resolution label, which carries the info icon instead.
    iResLab = new TGC_TLabel(Loc.translate("frpcdi.output.caption.Resolution"), 4);
    iResLab.setLabelFor(iResPanel.getResolutionComboBox());
    iPerLab = new TGC_TLabel(Loc.translate("frpcdi.output.caption.Perimeter"), 4);
    iPerLab.setLabelFor(iPerPanel.getPerimeterEditField());
    iPixelClockLab = new TGC_TLabel(Loc.translate("frpcdi.output.caption.PixelClock"), 4);
    iPixelClockLab.setLabelFor(iPixelClockCombo);
    iActResLab = new TGC_TLabel(Loc.translate("frpcdi.output.caption.ActualResolution"), icon, 4);
    
    // Runs last because layoutOnPanel adds all of the labels and panels created above to the grid.
    layoutOnPanel();

    TGFS_TDBG.Type(2,  " FRPCDI_TResolutionGroup: Construction done.");
  }
  
  /**
   * Puts the labels in column 0, rows 0 to 3, and the controls in column 1, rows 0 to 2, with the
   * actual resolution panel in column 2 of row 3. One GridBagConstraints is reused, so each value
   * set for one component carries over to the next until it is reset.
   */
  private void layoutOnPanel()
  {
    JPanel p = this;
    
	GridBagLayout gbl = new GridBagLayout();
	p.setLayout(gbl);
	GridBagConstraints gridBagConst = new GridBagConstraints();
	
	gridBagConst.gridy = 0;
    gridBagConst.gridx = 0;
    gridBagConst.insets = new Insets(0, 7, 3, 5);
    gridBagConst.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(iResLab, gridBagConst);
	p.add(iResLab);
	
	gridBagConst.gridy = 1;
	gbl.setConstraints(iPerLab, gridBagConst);
    p.add(iPerLab);
    
	gridBagConst.gridy = 2;
	gbl.setConstraints(iPixelClockLab, gridBagConst);
    p.add(iPixelClockLab);
    
    gridBagConst.gridy = 3;
	// The actual resolution label spans columns 0 and 1, because its row has no control in column
	// 1.
	gridBagConst.gridwidth = 2;
	gridBagConst.insets = new Insets(0, 7, 3, 0);
	gbl.setConstraints(iActResLab, gridBagConst);
    p.add(iActResLab);
     
    // gridwidth still holds 2 from the label row, so the three controls placed next each span
    // columns 1 and 2.
    gridBagConst.gridx = 1;
    gridBagConst.gridy = 0;
    gridBagConst.anchor = GridBagConstraints.WEST;
    gridBagConst.insets = new Insets(0, 3, 3, 0);
	gbl.setConstraints(iResolutionPanel, gridBagConst);
	p.add(iResolutionPanel);
	gridBagConst.gridy = 1;
	gbl.setConstraints(iPerimeterPanel, gridBagConst);
    p.add(iPerimeterPanel);
    gridBagConst.gridy = 2;
    gridBagConst.insets = new Insets(0, 3, 3, 0);
	gbl.setConstraints(iPixelClockCombo, gridBagConst);
    p.add(iPixelClockCombo);
    
    gridBagConst.gridx = 2;
    gridBagConst.gridy = 3;
    // gridwidth goes back to 1 so that the actual resolution panel occupies only column 2.
    gridBagConst.gridwidth = 1;
    gridBagConst.insets = new Insets(0, 4, 3, 0);
	gbl.setConstraints(iActualResPanel, gridBagConst);
    p.add(iActualResPanel);
  }

  /**
   * Update the GUI so that it shows the current values:
   * 1) Update Icons
   * 2) Update Values shown
   * 3) Update Appearance - this is an options model based decision
   * @throws TGC_EFripInfoException 
   */
  void update() throws TGC_EFripInfoException
  {
    // Runs before the device check, so the dispatcher hints are refreshed even when no device is
    // selected.
    iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String)iOptionsModel.getTicketInfo().get("Name"));    
    
    DecimalFormat df = new DecimalFormat();
    // Keeps at least one and at most five decimals, for example "12" shows as 12.0 and 3.1234567
    // as 3.12346 under DecimalFormat's default half-even rounding.
    df.applyPattern("###0.0####");
    
    Hashtable dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
    String resolutionDispatcherString;
    // A dispatcher Resolution value is shown unchanged with a ppi suffix; without that key the row
    // falls back to the TICKET source with an empty value.
    if(dispatcherQueueSettings.containsKey("Resolution"))
    {
      resolutionDispatcherString = (String)dispatcherQueueSettings.get("Resolution");
      iResolutionPanel.update(iDispatcherIcon, resolutionDispatcherString + " ppi");
    }
    else
    {
      resolutionDispatcherString = "";
      iResolutionPanel.update(TGC_TOptionSource.TICKET, resolutionDispatcherString);
    }
    String perimeterDispatcherString;
    if(dispatcherQueueSettings.containsKey("cdi_perimeter"))
    {
      // The value is parsed with Double.valueOf, so a non-numeric cdi_perimeter throws
      // NumberFormatException out of update; for example "10" shows as "10.0 inch".
      perimeterDispatcherString = df.format(Double.valueOf((String)dispatcherQueueSettings.get("cdi_perimeter")));
      iPerimeterPanel.update(iDispatcherIcon, perimeterDispatcherString + " inch");
    }
    else
    {
      perimeterDispatcherString = "";
      iPerimeterPanel.update(TGC_TOptionSource.TICKET, perimeterDispatcherString);
    }
        
    
    TGFS_TDBG.Type(2,  " FRPCDI_TResolutionGroup: Update started.");
    
    String deviceName = iOptionsModel.getDevice();
    // quit the update while no device is selected
    if (deviceName == null)
      return;
    
    // For a CDI Spark device the pixel clock is set to 0, and the pixel clock row and actual
    // resolution row are hidden.
    boolean CDi_Spark = iOptionsModel.isCDI_Spark();
    if(CDi_Spark){
		iOptionsModel.setOption("PixelClock", 0);
	}
    
    iActualResPanel.setVisible(!CDi_Spark);
    iPixelClockCombo.setVisible(!CDi_Spark);
    iPixelClockLab.setVisible(!CDi_Spark);
    iActResLab.setVisible(!CDi_Spark);
    // The combo is updated with the device name even when it is hidden.
    iPixelClockCombo.update(deviceName);

    // Read after the Spark branch, so the value set there is the one tested; the option must hold
    // an Integer or the cast throws ClassCastException.
    boolean pixelClockZero = (((Integer)iOptionsModel.getOption("PixelClock")).intValue() == 0);
    iResPanel.update(pixelClockZero);
    iPerPanel.update(pixelClockZero);
    iActualResPanel.update(pixelClockZero);

    TGFS_TDBG.Type(2,  " FRPCDI_TResolutionGroup: Update done.");
  }

  /**
   * The pixel clock flag is read once per event, before any branch runs. A null name runs every
   * branch, while a named event runs only its single matching branch, because matchFound becomes
   * true after the first match. Any exception is printed and not passed on.
   */
  private class ExpPropertyChangeListener implements PropertyChangeListener
  {

    public void propertyChange(PropertyChangeEvent _evt)
    {
    	TGFS_TDBG.Type(2,  " FRPCDI_TResolutionGroup: PropertyChange.");

      String deviceName = iOptionsModel.getDevice();
      // quit the update while no device is selected
      if (deviceName == null)
        return;
      
      boolean matchFound = false;
      boolean pixelClockZero = (((Integer)iOptionsModel.getOption("PixelClock")).intValue() == 0);

      try
      {
        String name = _evt.getPropertyName();

        /*
         * If name == null all panels are updated
         */
        if( (name == null) || (!matchFound && (name.equals("PixelClock"))) )
        {
        	TGFS_TDBG.Type(2,  "          Pixelclock has changed.");
        	iResPanel.update(pixelClockZero);
        	iActualResPanel.update(pixelClockZero);
        	matchFound = true;
        }

        if( (name == null) || (!matchFound && (name.equals("Resolution"))) )
        {
        	TGFS_TDBG.Type(2,  "          Resolution has changed.");
        	iActualResPanel.update(pixelClockZero);
        	matchFound = true;
        }

        if( (name == null) || (!matchFound && (name.equals("Perimeter"))) )
        {
        	TGFS_TDBG.Type(2,  "          Perimeter has changed.");
        	iActualResPanel.update(pixelClockZero);
        	matchFound = true;
        }

        if( (name == null) || (!matchFound && (name.equals("ResolutionUnit"))) )
        {
        	TGFS_TDBG.Type(2,  "          ResolutionUnit has changed.");
        	iResPanel.update(pixelClockZero);
        	iActualResPanel.update(pixelClockZero);
        	matchFound = true;
        }

        // A PerimeterUnit change is only logged; no panel is refreshed.
        if( (name == null) || (!matchFound && (name.equals("PerimeterUnit"))) )
        {
        	TGFS_TDBG.Type(2,  "          PerimeterUnit has changed.");
        	matchFound = true;
        }

        // Looks up the perimeter for the new configuration. A result of 0.0 leaves Perimeter as it
        // is, and any other value is written back, which can in turn raise a Perimeter event on
        // this listener.
        if( (name == null) || (!matchFound && (name.equals("Conf"))) )
        {
        	TGFS_TDBG.Type(2,  "          Configuration has changed.");
        	String configuration = (String)iOptionsModel.getOption("Conf");
        	System.out.println(" Configuration is: " + configuration);
        	double perimeter = iOptionsModel.getPerimeterForCDI(configuration);
        	if(perimeter != 0.0)
        	  iOptionsModel.setOption("Perimeter", perimeter);
        }
        
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Passes the resubmit restriction only to the perimeter and resolution sub panels; the pixel
   * clock combo and the actual resolution panel are not changed.
   */
  public void disableForResubmitPanel()
  {
    iPerPanel.disableForResubmitPanel();
    iResPanel.disableForResubmitPanel();
  }
}
