package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Hashtable;

/**    

    FRIP CDI options model. 

 */
public class FRPCDI_TExpOptionsModel extends FRPGen_TExpOptionsModel implements FRPCDI_IOptionsModel {
    private Hashtable <?, ?>    iChameleonTable;
    private static final String sCDI_Spark = "CDI Spark";
    private static final String sMerge = "Merge";
    
    // Constructor.
    public  FRPCDI_TExpOptionsModel () {
        super();
        // These options feed the actual resolution. The output panel listens for Resolution
        // changes.
        setFireEvent("PixelClock", true );
        setFireEvent("Resolution", true );
        setFireEvent("Perimeter", true );
        setFireEvent("ResolutionUnit", true );
        setFireEvent("PerimeterUnit", true );
        TGFS_TDBG.Type(2, " FRPCDI_TExpOptionsModel: Construction done.");
    }
    
    public boolean getAllowPublicParameters(){
        return true;            
    }
    
    // Override of update to get the Chameleon dictionary from FRIP.
    public void update () {
        TGFS_TDBG.Type(2, " FRPCDI_TExpOptionsModel: Update started.");
        super.update();
        
        try
        {
            TGC_IFripInfo tfrip = TGFS_TFripInfo.getInstance( getDevice() );
            // Reloaded on every update and read by isCDI_Spark and mergingEnabled. If the FRIP
            // info fails, the table is cleared.
            iChameleonTable = tfrip.getChameleonDict();
        }
        catch (TGC_EFripInfoException e) 
        {
            iChameleonTable = null;
            e.printStackTrace();
        }

        TGFS_TDBG.Type(2, " FRPCDI_TExpOptionsModel: Update done.");
    }
    
    // Override Virtual function to check options when launching.
    public boolean OKToLaunch () throws Exception {
        if ( super.OKToLaunch() == false ) {
            return false;
        }
        
        // Is there a valid perimeter.
        double  perimeter = ((Double) getOption("Perimeter")).doubleValue();
        int    clock = ((Integer) getOption("PixelClock")).intValue();
        
        
        // A zero perimeter is rejected only when a pixel clock is set. With clock 0 the launch
        // passes.
        if (perimeter == 0 && (clock != 0)) {
            // Perimeter not valid.
            throw new Exception("Perimeter has no valid value.");
        }
        
        // Check the plate size, but only when merging is enabled.
        double [] platesize = getFilmSizesFromTicket();
        
        // Plate sizes are read always but checked only when merging. Width and height must both be
        // non-zero.
        if (mergingEnabled())
        {
            if ( (platesize[0] == 0) || (platesize[1] == 0) ) {
                throw new Exception("PlateSize has no valid value.");
            }
        }
            
        
        
        return true;
    }
    
    // Ask FRIP for default perimeter for CDI.
    public double getPerimeterForCDI(String iFrip) throws TGC_EFripInfoException {
        TGC_IFripInfo tfrip = TGFS_TFripInfo.getInstance(getDevice());
        double  perim =  tfrip.getPerimeter(iFrip);
        // A zero perimeter is still returned to the caller. Only the PerimeterFromDisp flag
        // differs.
        if (perim == 0.0f){
            // Perimeter not valid.
            setOption("PerimeterFromDisp", Boolean.valueOf(false) );
        } else {
            // set perimeter and disable field on panel.
            setOption("PerimeterFromDisp", Boolean.valueOf(true) );
        }
        return perim;
    }
    
    public boolean isCDI_Spark()
    {
        return ( ((Boolean)iChameleonTable.get(sCDI_Spark)).booleanValue() );
    }
    
    // A simple check in the dictionary is enough: if the option is there, we will return it
    public boolean mergingEnabled()
    {
        try
        {
            // A missing Merge key means merging is off. Any exception, including a table not yet
            // loaded by update, also gives false.
            if (iChameleonTable.get(sMerge) == null)
                return false;
            else
                return ((Boolean)iChameleonTable.get(sMerge)).booleanValue();
        }
        catch (Exception e) { return false; }
    }

}
