/*
 * Holds the exposure options specific to this device family, on top of the generic options model:
 * the optics type, a merge flag read from a dictionary, the beam count and an auto-rotation flag.
 * update() refreshes the generic options first, then pulls the dictionary and optics from the
 * device's info object. mergingEnabled() and getBeamsVector() read that state, so they report
 * defaults until update() has run. updateBeams() separately asks the same info object for the beam
 * count that matches the current Conf and Resolution options.
 */
package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Hashtable;
import java.util.Vector;

public class FRPB_TExpOptionsModel extends FRPGen_TExpOptionsModel implements FRPB_IOptionsModel
{
	/**
	 * Dictionary filled by update(). It is null before the first successful update, which makes
	 * mergingEnabled() report false.
	 */
	private Hashtable iChameleonTable;
	private static final String sMerge ="Merge";
    private String iOptics = new String();
    /**
     * Beam count. It stays 4 until updateBeams() succeeds, and getBeamsVector() compares it with
     * 24.
     */
    private Integer iBeams = new Integer(4);
    private boolean iAutoRotationAllowed =true; 
    public boolean getAllowPublicParameters() { return true; }
	public FRPB_TExpOptionsModel() 
	{
		super();
		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsModel: Construction done.");
	}
	public boolean mergingEnabled()
	{
		// A missing table, a missing "Merge" key or a non-Boolean value all throw here and fall
		// through to false.
		try
		{
			return ((Boolean)iChameleonTable.get(sMerge)).booleanValue();
		}
		catch(Exception exception)
		{
			return false;
		}
	}
    public String getOptics()
    {
        return iOptics;
    }
    public Integer getBeams()
    {
        return iBeams;
    }
    void SetAutoRotationAllowed(boolean allowed)
    {
    	iAutoRotationAllowed = allowed;
    }
    boolean GetAutoRotationAllowed()
    {
    	return iAutoRotationAllowed;
    }
	public void updateBeams()
	{		
		try
		{																																										
				// On any failure the previous beam count is kept.
				iBeams = TGFS_TFripInfo.getInstance(getDevice()).getBeams(
					getOption("Conf").toString(), 
					(Double)getOption("Resolution"));
		}
		catch (Exception ex)
        {
            System.out.println("Error while updating beams");
        }
	}
	

	public Vector getBeamsVector()
	{
		Vector beamsVector = new Vector();
		// Choices are text, with "Default" first and then counts in descending order. Empty or
		// "100" optics give Default, 4, 2, 1. "300" gives Default then 12 down to 1 (13 entries).
		// An unrecognised optics value gives an empty vector.
		if (getOptics().equals("") || getOptics().equals("100"))
		{
			beamsVector.addElement("Default");
			beamsVector.addElement("4");
			beamsVector.addElement("2");
			beamsVector.addElement("1");
		}
		else if (getOptics().equals("300"))
		{
			beamsVector.addElement("Default");
			for (int i = 12; i > 0; i--)
				beamsVector.addElement(new Integer (i).toString());
		}
		else if (getOptics().equals("600s") || getOptics().equals("600q"))
		{
			beamsVector.addElement("Default");
			for (int i = 24; i > 0; i--)
				beamsVector.addElement(new Integer (i).toString());
		}
		else if (getOptics().equals("litho"))
		{
			beamsVector.addElement("Default");
		}
		if(getOptics().equals("300")&&(getBeams().toString().equals("24"))) // The rare case when 300micro exposesetting of 24beams is loaded , remove all elements and add 24 beams again
		{
			
			beamsVector.removeAllElements();
			beamsVector.addElement("Default");
			for (int i = 24; i > 0; i--)
				beamsVector.addElement(new Integer (i).toString());		
		}
		return beamsVector;
	}

	public void update()
	{ 
		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsModel: Update started.");
	    // Generic options are refreshed before the device-specific dictionary and optics. If the
	    // info lookup fails, both keep their previous values.
	    super.update();
	    try
	    {
	        TGC_IFripInfo fripInfo = TGFS_TFripInfo.getInstance(getDevice());
			iChameleonTable = fripInfo.getChameleonDict();
			iOptics = fripInfo.getOptics();
			
	    }
		catch (TGC_EFripInfoException ex) { ex.printStackTrace(); } 
	    catch (Exception ex)
	    {System.out.println("Error in filling optics-type in the model" +
	    		" or getting the number of beams");	    }
		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsModel: Update done.");
	}
}
