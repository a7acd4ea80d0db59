/*
 * Computes the actual output resolution for a CDI job and shows it as a value label and a unit
 * label in one row. update reads perimeter, resolution, unit and pixel clock from the options
 * model. Dispatcher queue settings can override those values. It then either keeps the resolution
 * or passes it through CDICalcResolution. It rounds the result to PPI format precision and writes
 * it back to the model as "ActualResolution" in ppi. Only then does it convert the value to the
 * chosen unit for display. The number format is a static field, so every instance shares the one
 * set by the latest update.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.utl.UTL_TUnitFormats;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  Subpanel with needed functionality to handle the displaying of the actual resolution.
 *  This subpanel displays the actual resolution for use in the ResolutionGroup panel.
 */
class FRPCDI_TActualResolutionSubPanel extends JPanel 
{
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Places the value label at column 0 and the unit label at column 1 of a single grid row. The
     * panel is made non-opaque so its parent's background shows through.
     */
    FRPCDI_TActualResolutionSubPanel (FRPCDI_IOptionsModel iModel)
    {
        super();
        iOptionsModel = iModel;
        
        iActualResValueLab = new JLabel();
        iActualResUnitLab = new JLabel();
        
        JPanel topPane = this;
        topPane.setOpaque( false );
        topPane.setLayout( new GridBagLayout() );
        
        GridBagLayout gbl    = (GridBagLayout) topPane.getLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        
        c.gridx = 0;
        gbl.setConstraints( iActualResValueLab, c);
        topPane.add( iActualResValueLab );
        
        c.gridx = 1;
        gbl.setConstraints( iActualResUnitLab, c);
        topPane.add( iActualResUnitLab );
        
        TGFS_TDBG.Type(2, " FRPCDI_TActualResolutionSubPanel: Construction done.");
    }

    /*
     * Function updating the contents of this panel.
     */
    public void update(boolean resolutionOnly)
    {
        TGFS_TDBG.Type(2, " FRPCDI_TActualResolutionSubPanel: Update started.");
        // "Perimeter", "Resolution" and "PixelClock" must hold a Double, a Double and an Integer.
        // A missing value fails when it is unboxed.
        double perimeter        =  (Double)iOptionsModel.getOption("Perimeter");
        double resolution       = ( (Double)iOptionsModel.getOption("Resolution")).doubleValue();         
        String resolutionUnit   = iOptionsModel.getUnit("ResolutionUnit");
        iResFormat              = UTL_TUnitFormats.formatForUnit(resolutionUnit);
        
        Hashtable h = null;
        try
        {
            h = iOptionsModel.getDispatcherQueueSettings();
        } 
        catch (Exception e) 
        {
            // Dispatcher settings unavailable: keep the model values.
        }
        
        // A dispatcher "Resolution" string replaces the model value in both branches below. A text
        // that does not parse as a double throws out of update, because no handler surrounds this
        // line.
        if (h != null && h.containsKey("Resolution"))
        {
            resolution = ( Double.valueOf( (String)h.get("Resolution")) ).doubleValue();
        }
        
        double actualResolution;
        
        if (resolutionOnly)
            actualResolution = resolution;
        else
        {
            // The CDI inputs start from the model perimeter and the resolution chosen above.
            // Dispatcher "cdi_perimeter" and "cdi_resolution" entries replace them; they are read
            // through toString, so any value whose text parses is accepted.
            double cdiperimeter = perimeter;
            double cdires = resolution;
            if (h != null)
            {
                if (h.containsKey("cdi_perimeter"))
                    cdiperimeter = Double.valueOf( h.get("cdi_perimeter").toString() ).doubleValue();

                if (h.containsKey("cdi_resolution"))
                    cdires = Double.valueOf(h.get("cdi_resolution").toString()).doubleValue();
            }
            // The perimeter is converted from mm to inch because CDICalcResolution divides the
            // pixel clock by inches to yield ppi.
            actualResolution = CDICalcResolution(cdires, UTL_TUnits.convertUnitValue(cdiperimeter,"mm","inch"), ( ((Integer) iOptionsModel.getOption("PixelClock")).intValue() ));
        }
        System.out.println("De waarde van de actual resolution voor formatting: " + actualResolution);
        try
        {
            // Formatting and parsing back rounds the value to the precision the PPI format shows.
            // If that fails, the unrounded value is kept.
            actualResolution = UTL_TUnitFormats.PPIFormat.parse(UTL_TUnitFormats.PPIFormat.format(actualResolution)).doubleValue();
        } 
        catch (Exception e) 
        {
        }
        
          
        // The model stores ppi. The unit conversion below only affects the label.
        iOptionsModel.setOption("ActualResolution",new Double(actualResolution));
        System.out.println("De waarde van de actual resolution na formatting: " + actualResolution);
       
        Double actualResInUnit = UTL_TUnits.convertPixelValue(actualResolution, "ppi", resolutionUnit);
        iActualResValueLab.setText( iResFormat.format(actualResInUnit) );
        iActualResUnitLab.setText( "  " + resolutionUnit + "  " );
        TGFS_TDBG.Type(2, " FRPCDI_TActualResolutionSubPanel: Update done.");
    }
    
    //
    // This is the resolution changing algorithm to determine the actual pixelsize CDI Spark will use
    //
    private double  CDICalcResolution (double userresolution,   // Resolution in ppi
            double perimeter,                // Perimeter in inch
            int    pixelclock)
    {
        double val0;
        // A non-positive perimeter gives no limit, so the requested resolution is returned
        // unchanged.
        if (perimeter <= 0)
        {
            val0 = userresolution;
        }
        else
        {
            double val1;
            val1 = pixelclock / perimeter; // Sparsmax in PPI
            // A request above this maximum is capped to it.
            if (val1 < userresolution)
            {
                val0 = val1;
            }
            else
            {
                val0 = Math.floor (pixelclock / (perimeter * userresolution) + 0.5);    // rounded number of samples
                // When the pixel clock is not a multiple of the rounded number of samples,
                // take the floor or ceiling count instead, or one more when both equal it.
                if ( (pixelclock%(int)val0) != 0)
                {
                    double val2, val3;
                    val2 = Math.floor (pixelclock / (perimeter * userresolution) );
                    val3 = Math.ceil (pixelclock / (perimeter * userresolution) );
                    
                    // Example: clock 1001, perimeter 2, request 100 gives 1001/200 = 5.005, which
                    // rounds to 5. 1001 % 5 is 1, the floor is 5 and so equal, and the ceiling is
                    // 6, so 6 is used.
                    if ((int)val2 != (int)val0)
                        val0 = val2;
                    else if ((int)val3 != (int)val0)
                        val0 = val3;
                    else
                        val0 += 1.0;
                }
                // The result is the resolution the chosen sample count yields. Continuing the
                // example, 1001 / (2 * 6) is about 83.4 ppi; with clock 1000 the count stays 5 and
                // the result is exactly 100.
                val0 = pixelclock / (perimeter * val0);
            }
        }
        return val0;
    }
    

    
    //
    // Members
    //
    FRPCDI_IOptionsModel   iOptionsModel;    // The underlying data model.
    private     JLabel          iActualResValueLab;
    private     JLabel          iActualResUnitLab;
    /**
     * Static and reassigned on every update, so the last instance to update decides the format
     * used by all of them.
     */
    private     static DecimalFormat   iResFormat         = null;    
    
}
