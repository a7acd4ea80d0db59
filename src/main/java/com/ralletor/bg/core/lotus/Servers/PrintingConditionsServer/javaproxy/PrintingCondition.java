/*
 * Names one printing condition on a server client and reads its parameters on demand.
 * getParameters sends one GetPrintingCondition RPC for a fixed list of keys, normalizes both curve
 * set names to an icpro or prsync extension, and decides whether the condition is old-style. It
 * returns a PrintingConditionParameters that shares the same client so print units can be fetched
 * later.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class PrintingCondition {
	private BGM_TClient iPrintingConditionsServer;
	private String iName;
	
	public PrintingCondition(BGM_TClient aPrintingConditionsServer,String aName) {
		iPrintingConditionsServer = aPrintingConditionsServer;
		iName = aName;
	}
	
	public String getName() {
		return iName;
    }
	
	public PrintingConditionParameters getParameters() throws Exception {
		Hashtable<String,Object> lParameters = null;
		String[] lRequestString = {"Curve_Set_Name","Curve_Set_Name_Spot","Ink_Set_Name","PlateMaking_Resolution","Default_InkName","Default_BookNam","Default_InkName-S","Default_BookNam-S",
									"White_InkName","White_BookNam","Storage_Type"};
		
		// The requested key names go as a Vector; the reply is treated as a Hashtable keyed by
		// those same names.
		lParameters = (Hashtable<String,Object>)iPrintingConditionsServer.RPC("GetPrintingCondition",new Object[] { iName,new Vector<String>(Arrays.asList(lRequestString)) });
		
		String curveSetName = "";
		// Starts false, becomes true when the curve set name has no extension, and may be
		// overridden by Storage_Type below.
		Boolean lIsOldPrintingCondition = false;
		try{		
			curveSetName = (String)lParameters.get("Curve_Set_Name");
			String fileExtRef = "";
			int pos = curveSetName.lastIndexOf('.');
			// pos > 0 means a name that only starts with a dot counts as having no extension. For
			// example, "Flexo" gives pos -1, so it is flagged old and becomes "Flexo.prsync";
			// "Flexo.icpro" stays as is; "Flexo.v2" becomes "Flexo.v2.prsync".
			if (pos > 0) {
				fileExtRef = curveSetName.substring(pos+1);
			}
			else {
				lIsOldPrintingCondition = true;
			}
			if (!fileExtRef.equalsIgnoreCase("icpro") && !fileExtRef.equalsIgnoreCase("prsync")) {
				curveSetName = curveSetName + ".prsync";
			}
		}
		catch(Exception e) {
		}
							
		String curveSetSpotName = "";
		// Same extension handling as above, except that the spot curve set never affects the
		// old-style flag.
		try{
			curveSetSpotName = (String)lParameters.get("Curve_Set_Name_Spot");
			String fileExtRef = "";
			int pos = curveSetSpotName.lastIndexOf('.');
			if (pos > 0) {
				fileExtRef = curveSetSpotName.substring(pos+1);
			}
			if (!fileExtRef.equalsIgnoreCase("icpro") && !fileExtRef.equalsIgnoreCase("prsync")) {
				curveSetSpotName = curveSetSpotName + ".prsync";
			}
		}
		catch(Exception e) {
		}
		
		String inkSetName = "";
		try{
			inkSetName = (String)lParameters.get("Ink_Set_Name");
		}
		catch(Exception e) {
		}
		
		String defaultInkName = "";
		// These plain reads can only fail on a non-String value; a missing key yields null, which
		// PrintingConditionParameters turns into "" for ink and book names.
		try{
			defaultInkName = (String)lParameters.get("Default_InkName");		
		}
		catch(Exception e) {
		}	

		String defaultBookName = "";
		try{
			defaultBookName = (String)lParameters.get("Default_BookNam");		
		}
		catch(Exception e) {
		}	
		
		String defaultInkNameSpot = "";
		try{
			defaultInkNameSpot = (String)lParameters.get("Default_InkName-S");		
		}
		catch(Exception e) {
		}	

		String defaultBookNameSpot = "";
		try{
			defaultBookNameSpot = (String)lParameters.get("Default_BookNam-S");		
		}
		catch(Exception e) {
		}		
		
		String whiteInkName = "";
		try{
			whiteInkName = (String)lParameters.get("White_InkName");		
		}
		catch(Exception e) {
		}	

		String whiteBookName = "";
		try{
			whiteBookName = (String)lParameters.get("White_BookNam");		
		}
		catch(Exception e) {
		}	

		// Not guarded: a missing or non-Integer resolution throws out of getParameters.
		int resolution = (Integer)lParameters.get("PlateMaking_Resolution");		
		
		// A String Storage_Type overrides the extension guess: "Json" in any case means not old,
		// and any other text means old. If the key is absent or not a String, the guess stands.
		if (lParameters.get("Storage_Type") instanceof String) {
			String lString = (String)lParameters.get("Storage_Type");
			if (lString.equalsIgnoreCase("Json")) {
				lIsOldPrintingCondition = false;
			}
			else {
				lIsOldPrintingCondition = true;
			}
		}
		
		return new PrintingConditionParameters(iPrintingConditionsServer,iName,curveSetName,curveSetSpotName,inkSetName,defaultInkName,defaultBookName,defaultInkNameSpot,defaultBookNameSpot,whiteInkName,whiteBookName,resolution,lIsOldPrintingCondition);
	}
}
