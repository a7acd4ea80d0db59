package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class contains all Options for
 * merging of expose-data with the frip.
 */
public class FRPB_TExpOptionsModel extends FRPGen_TExpOptionsModel implements FRPB_IOptionsModel
{

	// *************************************************************************************************************
	// CONSTANTS
	// *************************************************************************************************************

	private Hashtable iChameleonTable;	// this table contains the keys+values that are defined
										// for the FRIP

	// template keys
	private static final String sMerge="Merge";

	/**
	 * Empty until update() reads the optics from the frip; getBeamsVector() treats empty like
	 * "100".
	 */
	private String iOptics = new String();

	/**
	 * Defaults to 4 beams until updateBeams() succeeds.
	 */
	private Integer iBeams = new Integer(4);
	private boolean iAutoRotationAllowed = true;
	// **************************************************************************************
	// constructor
	// **************************************************************************************
	public FRPB_TExpOptionsModel( )
    {
        super();
        TGFS_TDBG.Type(2,
        		        " FRPBI_TExpOptionsModel: Construction done.");
     } // FRPB_TExpOptionsModel.Constructor

    /**
     * Is it allowed to ask for public parameters or not.
     *
     * <p>This value is overridden here.
     *
     * @return  always true.
     */
    public boolean getAllowPublicParameters() {
        return true;
    }
     public boolean mergingEnabled()
    {
    	try {
    		// Before update() the table is null. A null table, a missing key or a non-Boolean
    		// value all give false.
    		return ((Boolean)(iChameleonTable.get(sMerge))).booleanValue();
     	} catch (Exception ex) {
    		return false;
     	}

    } // mergingEnabled

	/**
	 * Function to show the current
	 * optics-type.
	 *
	 * @return	the current optics-type (e.g. 100, 300 ...)
	 */
	public String getOptics()	{

		return iOptics;
	}

	/**
	 * Function to show the current
	 * number of beams.
	 *
	 * @return	the number of beams
	 */
	public Integer getBeams()	{

		return iBeams;
	}

	/**
	 * Function to set if Automatic Rotation is allowed or not
	 * @param aRotationAllowed what to set.
	 */
	void SetAutoRotationAllowed(boolean aRotationAllowed)	{

		iAutoRotationAllowed = aRotationAllowed;
	}

	/**
	 * Function to get if Automatic Rotation is allowed or not
	 * @return iAutoRotationAllowed
	 */
	boolean GetAutoRotationAllowed()	{
		return iAutoRotationAllowed;
	}

	public void updateBeams() {

		try {
			// Beams depend on the Conf and Resolution options. On any failure, including a missing
			// option, the previous value is kept.
			iBeams = TGFS_TFripInfo.getInstance(getDevice()).getBeams(getOption("Conf").toString(), (Double)getOption("Resolution"));
		}
		catch (Exception e) {
			System.out.println("Error while updating beams");
		}


	}

	public Vector getBeamsVector() {

		Vector beamsVector = new Vector();
		// Each list starts with "Default" and then gives counts from high to low. For example, 300
		// optics give Default, 12 ... 1 (13 entries). Unknown optics give an empty list.
		if (getOptics().equals("") || getOptics().equals("100")) {
			beamsVector.addElement("Default");
			beamsVector.addElement("4");
			beamsVector.addElement("2");
			beamsVector.addElement("1");
		}
		else if (getOptics().equals("300")) {
			beamsVector.addElement("Default");
			for (int i = 12; i > 0; i--)
				beamsVector.addElement(new Integer(i).toString());
		}
		else if (getOptics().equals("600s") || getOptics().equals("600q")) {
			beamsVector.addElement("Default");
			for (int i = 24; i > 0; i--)
				beamsVector.addElement(new Integer(i).toString());
		}
		else if (getOptics().equals("litho")) {
			beamsVector.addElement("Default");
		}

		// A 300 device that reports 24 beams gets the full 24-to-1 list instead of 12-to-1.
		if (getOptics().equals("300")) {
			if (getBeams().toString().equals("24")) {
				beamsVector.removeAllElements();
				beamsVector.addElement("Default");
				for (int i = 24; i > 0; i--)
					beamsVector.addElement(new Integer(i).toString());
			}
		}
		return(beamsVector);

	}

    public void update()
    {
    	TGFS_TDBG.Type(2,
	        " FRPBI_TExpOptionsModel: Update started.");
    	// Base options refresh first. If reading the frip info fails, the chameleon table and
    	// optics keep their earlier values, and a null table still reads as merging disabled.
    	super.update();
    	try {
    		TGC_IFripInfo info = TGFS_TFripInfo.getInstance(getDevice());
        	iChameleonTable = info.getChameleonDict();
        	iOptics = info.getOptics();
    	} catch (TGC_EFripInfoException ex) {
   			ex.printStackTrace();
    	} catch (Exception e) {
			System.out.println("Error in filling optics-type in the model or getting the number of beams");
    	}
    	TGFS_TDBG.Type(2,
	        			" FRPBI_TExpOptionsModel: Update done.");

     } // update

} // FRPB_TExpOptionsModel
