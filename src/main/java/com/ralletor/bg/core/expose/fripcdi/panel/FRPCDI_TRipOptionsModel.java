package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Hashtable;

/**
 * Used to control the GUI Panel, the options and the binding
 *
 */
public class FRPCDI_TRipOptionsModel extends FRPGen_TRipOptionsModel
  implements FRPCDI_IOptionsModel
{
  /**
   * Filled in update; until then, or if the last lookup failed, isCDI_Spark and mergingEnabled
   * throw NullPointerException, as they also do when a key is absent.
   */
  private Hashtable iChameleonTable;

  private static final String sCDI_Spark = "CDI Spark";
  private static final String sMerge = "Merge";
  
  /**
   * Creates a new options model.
   */
  public FRPCDI_TRipOptionsModel()
  {
    super();
    // The resolution group listens to these three properties.
    setFireEvent("PixelClock", true);
    setFireEvent("Resolution", true);
    setFireEvent("Perimeter", true);
    
    TGFS_TDBG.Type(2, " FRPCDI_TRipOptionsModel: Construction done.");
  }

  /**
   * updates the option model to reflect the currently selected master, device
   * and ticket.
   */
  public void update()
  {
    TGFS_TDBG.Type(2, " FRPCDI_TRipOptionsModel: Update started.");

    super.update();

    // On failure the table is cleared, so the flags never belong to an earlier device.
    try
    {
      iChameleonTable = (TGFS_TFripInfo.getInstance(getDevice())).getChameleonDict();
    }
    catch (TGC_EFripInfoException e)
    {
      iChameleonTable = null;
      e.printStackTrace();
    }

    TGFS_TDBG.Type(2, " FRPCDI_TRipOptionsModel: Update done.");
  }
  
  public boolean OKToLaunch() throws Exception
  {
    if( !super.OKToLaunch())
      return false;  
    
    // Perimeter must hold a Double and PixelClock an Integer. A zero perimeter is only accepted
    // when the pixel clock is 0.
    double perimeter = ((Double)getOption("Perimeter")).doubleValue();
    int pixelClock = ((Integer)getOption("PixelClock")).intValue();
    if(perimeter == 0.0 && pixelClock != 0){
      throw new Exception ("Perimeter has no valid value.");
    }
   
    return true;
  }
  
	/**
	 * Device info is fetched on every call.
	 */
	public double getPerimeterForCDI(String conf) throws TGC_EFripInfoException {
		TGC_IFripInfo info = TGFS_TFripInfo.getInstance(getDevice());
		return info.getPerimeter(conf);
	}

	@Override
	public boolean isCDI_Spark() {
		  return  ((Boolean)iChameleonTable.get(sCDI_Spark)).booleanValue();
	}

	@Override
	public boolean mergingEnabled() {
		return  ((Boolean)iChameleonTable.get(sMerge)).booleanValue();
	}
}
