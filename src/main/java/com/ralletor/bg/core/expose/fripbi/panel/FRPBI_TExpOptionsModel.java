/*
 * Extends the generic FRP options model with FRPBI data from FripInfo: the chameleon table, which
 * supplies the Merge flag, and the optics type. update refreshes the base model and then loads
 * both for the current device, so mergingEnabled and getBeamsVector reflect the last successful
 * update. getBeamsVector turns the optics type and the beams count into the strings shown in the
 * Basic group's beams combo.
 */
package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains options that can be set for a FRPBI task.
 */
public class FRPBI_TExpOptionsModel extends FRPGen_TExpOptionsModel implements FRPBI_IOptionsModel
{
    /**
     * Null until update succeeds; mergingEnabled reads its Merge entry as a Boolean.
     */
    private Hashtable   iChameleonTable; //!< FripInfo ChameleonTable info.
    private static final String sMerge = "Merge";
    /**
     * Empty until update; getBeamsVector treats the empty string like optics "100".
     */
    private String iOptics = new String();
    private Integer iBeams = 4;

	/**
	 * Constructor of TExpOptionsModel class
	 */
	public FRPBI_TExpOptionsModel()
	{
		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsModel: Construction done.");
	}

	public boolean getAllowPublicParameters()
	{
	    return true; 
	}
	
	public boolean mergingEnabled()
	{
	    System.out.println("Merging? " + ((Boolean)iChameleonTable.get(sMerge)).toString());
        return(((Boolean)iChameleonTable.get(sMerge)).booleanValue());
    }

    public String getOptics() {
        return iOptics;
    }
    
    public Integer getBeams() {
        return iBeams;
    }
    
    public Vector getBeamsVector(){
        Vector beams = new Vector(); // beams is used to store the number of possible beams for the current printer
        
        // Example: optics "300" with iBeams 4 gives Default, 12, 11 down to 1 (13 entries); "600s"
        // or "600q" gives Default and 24 down to 1 (25 entries); an unrecognised optics type gives
        // an empty vector.
        if(iBeams.intValue() == -1) {
            beams.addElement("Default");
            return beams;
        }
        
        if (getOptics().equals("") || getOptics().equals("100")) {
            beams.addElement("Default");
        } else if (getOptics().equals("300")) {
            beams.addElement("Default");
            
            for (int i = 12; i > 0; i--) 
            {
                beams.addElement(Integer.valueOf(i).toString());
            }
        } else if (getOptics().equals("600s") || getOptics().equals("600q")) {
            beams.addElement("Default");
            
            for (int i = 24; i > 0; i--) 
            {
                beams.addElement(Integer.valueOf(i).toString());
            }
        }
        
        // Optics "300" with 24 beams replaces the 12-beam list with Default and 24 down to 1.
        if(getOptics().equals("300") && getBeams().toString().equals("24"))
        {
            beams.removeAllElements();
            beams.addElement("Default");
            
            for (int i = 24; i > 0; i--) 
            {
                beams.addElement(Integer.valueOf(i).toString());
            }
            
        }
        
        return beams;
    }
	/**
	 * Update the model with the FripInfo of the current device.
	 */
	public void update()
	{
		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsModel: Update started.");

		// Base update runs first, and getDevice then names the device whose FripInfo is fetched.
		super.update();

		// On failure the error is printed and not rethrown; fields not yet assigned keep their
		// previous values.
		try 
		{
			TGC_IFripInfo aFripInfo = TGFS_TFripInfo.getInstance(getDevice());
			// Update the chameleon table
			iChameleonTable      = aFripInfo.getChameleonDict();
            iOptics = aFripInfo.getOptics();
            
		}
		catch (TGC_EFripInfoException aFripInfoException)
		{
			aFripInfoException.printStackTrace(); 
		}
		catch (Exception e)
		{
		    System.out.println("Error in filling optics-type in the model or getting the number of beams");
		}
		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsModel: Update done.");	
	}
}
