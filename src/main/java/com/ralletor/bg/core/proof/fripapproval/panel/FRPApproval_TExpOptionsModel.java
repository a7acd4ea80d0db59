/*
 * Extends the general export options model for approval output. update runs the base update and
 * then fetches the device's chameleon dictionary, which mergingEnabled reads later. It also resets
 * the optics code to "DEF" and fills defaults for unset unit options and for Conf. getBeamsVector
 * turns the optics code, and for "300" the beam count, into the list of beam choices shown to the
 * user. updateBeams refreshes that count from the device for the current Conf and Resolution.
 */
package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Approval expose options model. Holds the chameleon dictionary, the optics code and the beam
 * count used by the beams list. The output panel's colour management panel takes it as a proof
 * options model.
 */
public class FRPApproval_TExpOptionsModel extends FRPGen_TExpOptionsModel implements FRPApproval_IOptionsModel, FRPProof_IOptionsModel
{

	/**
	 * Null until update succeeds. mergingEnabled needs it set and needs a Boolean under "Merge".
	 */
	private Hashtable  iChameleonTable;
	private static final String sMerge = "Merge";	
	/**
	 * Empty at first, which getBeamsVector treats the same as "DEF".
	 */
	private String iOptics = new String();
	/**
	 * Default of 4 beams, kept whenever updateBeams fails.
	 */
	private Integer iBeams = new Integer(4);
	private boolean iAutoRotationAllowed;
	private static final String sJobSizeUnit = "JobSizeUnit";
	private static final String sTransformedJobSizeUnit = "TransformedJobSizeUnit";
	private static final String sConfigurationUnit = "ConfigurationUnit";
	private static final String sLeft = "Left";
	private static final String sReverse = "Reverse";    
	private static final String sForeign = "Foreign";	
	private static final String sCopyDot = "CopyDot";	
	private static final String sDistFromFile = "DistFromFile";	
    private static final String sResolutionUnit = "ResolutionUnit";    
    /**
     * Scratch holder reused for each default written in update. Only the last default assigned
     * remains in it.
     */
    private String iUnitValue = "mm";
    private Double iDValue;
    
   
	public FRPApproval_TExpOptionsModel()
    {
        super();
        this.setFireEvent("ColorManagement", true);
        this.setFireEvent("BlackAndWhite", true);
        this.setFireEvent("DestinationProfile", true);
        iAutoRotationAllowed = true;    
        TGFS_TDBG.Type(2, " FRPApproval_TExpOptionsModel: Construction done.");
    }
	
    public boolean mergingEnabled(){
		
        // Unboxes the "Merge" entry. A missing entry or a non-Boolean one makes this throw instead
        // of returning false.
        return ((Boolean)iChameleonTable.get(sMerge)).booleanValue();
	}
    public String getOptics( ){
    	return iOptics;
    }
    public Integer getBeams(){
    	return iBeams;
    }
    
    void SetAutoRotationAllowed(boolean pValue){
        iAutoRotationAllowed = pValue;
    }
    boolean GetAutoRotationAllowed(){
        return iAutoRotationAllowed;
    }
    
    public void updateBeams(){
    	try{
    		// Asks the device's frip info for the beam count, using the Conf option as text and
    		// the Resolution option cast to Double. Any failure leaves iBeams unchanged.
    		iBeams = 	TGFS_TFripInfo.getInstance(getDevice()).getBeams(
    				this.getOption("Conf").toString(),
    				(Double)this.getOption("Resolution"));
    	}catch(Exception iExc){
    		System.out.println("Error while updating beams");
    	}    	
    }
    
    public Vector getBeamsVector(){
    	
    	Vector iVector = new Vector();
    	
    	// "", "DEF" and "100" give "Default", "4", "2", "1". "300" gives "Default" followed by
    	// "12" down to "1" (13 entries). "600s" and "600q" give "Default" followed by "24" down to
    	// "1" (25 entries). Any other code gives an empty list.
    	if(getOptics().equals("") || getOptics().equals("DEF") || getOptics().equals("100")){
    		
        	iVector.addElement("Default");
    		iVector.addElement("4");
    		iVector.addElement("2");
    		iVector.addElement("1");    		
    		
    	}else if (getOptics().equals("300")){
    		
    	     	iVector.addElement("Default");
           	for (int i=12; i>0; i--){    	           	    
           	    iVector.addElement( (new Integer(i)).toString());    		
           	}
       	}else if	(getOptics().equals("600s") || getOptics().equals("600q")){
    		
	     	iVector.addElement("Default");
        	for (int i=24; i>0; i--){    		    	        
        	    iVector.addElement( (new Integer(i)).toString());    		
        	}
	}

        // For optics "300" with 24 beams, the 12-beam list is replaced by the 24-beam list, the
        // same as for the 600 optics.
        if (getOptics().equals("300") && getBeams().toString().equals("24")){
           	iVector.removeAllElements();
           	iVector.addElement("Default");
        	for (int i=24; i>0; i--){    	           	    
        	    iVector.addElement( (new Integer(i)).toString());    		
		}
    	    	    	
    	}    	   	   
       	return iVector;    	    	    			
    }
    /**
     * Updates the model.
     * Gets the chameleon table and fills in defaults for unset units.
     */
    public void update()
    {
        TGFS_TDBG.Type(2, " FRPApproval_TExpOptionsModel: Update started.");
        super.update();

        try{            
        	// If this throws, the optics reset and every unit default below are skipped.
        	iChameleonTable =  TGFS_TFripInfo.getInstance(getDevice()).getChameleonDict();                        
        	// Reset on every update, so getBeamsVector yields the four default choices until
        	// something else changes the optics.
        	iOptics = "DEF";
            // Default the units and configuration when they are not set yet
            if ( (String)(getOption(sJobSizeUnit)) == null)
        	{
                iUnitValue = "mm";    
                setOption(sJobSizeUnit,iUnitValue);  
        	}
            if ( (String)(getOption(sTransformedJobSizeUnit)) == null)
        	{
                iUnitValue = "mm";    
                setOption(sTransformedJobSizeUnit,iUnitValue);  
        	}
            if ( (String)(getOption(sConfigurationUnit)) == null)
        	{
                iUnitValue = "mm";    
                setOption(sConfigurationUnit,iUnitValue);  
        	}
            if ( (String)(getOption("Conf")) == null)
        	{
                // Conf defaults to "(none)" instead of a unit, so later readers such as
                // updateBeams always get a text value.
                iUnitValue = "(none)";    
                setOption("Conf",iUnitValue);  
        	}
            if ( (String)(getOption(sResolutionUnit)) == null)
        	{
                iUnitValue = "ppi";    
                setOption(sResolutionUnit,iUnitValue);  
        	}
        }
        catch (TGC_EFripInfoException ex)
         {
            ex.printStackTrace();
        }
        catch(Exception e){
        	System.out.println("Error in setting some default unitis");
        }
        TGFS_TDBG.Type(2, " FRPApproval_TExpOptionsModel: Update done.");
    }
    
    /**
     * Not supported by this model.
     * @return always null
     */
    public Hashtable getInfoForConfig() throws TGC_EFripInfoException{
    
        return null;
    }
                   
    /**
     * Returns null for any configuration name, like the overload without arguments.
     */
    public Hashtable getInfoForConfig(String str) throws TGC_EFripInfoException{
    
        return null;
    }
        
    /**
     * Both proof name getters return null here.
     */
    public String getProofNodeName() throws Exception{
        return null;
    }
    
    public String getProofDeviceName() throws Exception{
        return null;
    }
}
