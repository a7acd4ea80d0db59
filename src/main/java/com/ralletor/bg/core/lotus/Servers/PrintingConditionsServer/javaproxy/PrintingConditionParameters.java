/*
 * Holds one printing condition's parameters as read by PrintingCondition.getParameters, with
 * paired spot and non-spot values chosen by a Boolean flag. The client and name are kept so that
 * print units can be fetched lazily with a second GetPrintingCondition RPC on the first
 * getPrintUnits call, then cached. usingAngles goes through getPrintUnits, so it may trigger that
 * RPC.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class PrintingConditionParameters {
	private BGM_TClient iPrintingConditionsServer;
	private String iName;
	private String iCurveSet;
	private String iCurveSetSpot;
	private String iInkSet;
	private String iDefaultInkname;
	private String iDefaultBookname;
	private String iDefaultInknameS;
	private String iDefaultBooknameS;
	private String iWhiteInkname;
	private String iWhiteBookname;
	private int iResolution;
	/**
	 * Null until the first getPrintUnits call; after that it is never rebuilt, even if that fetch
	 * failed and left it empty or partial.
	 */
	private Vector<PrintUnit> iPrintUnits;
	private Boolean iIsOldPrintingCondition = false;
	
	public PrintingConditionParameters(BGM_TClient aPrintingConditionsServer,String aName, String aCurveSet, String aCurveSetSpot, String aInkSet, String aDefaultInkname, String aDefaultBookname, String aDefaultInknameS, String aDefaultBooknameS, String aWhiteInkname,String aWhiteBookname, int aResolution, Boolean aIsOldPrintingCondition) {
		iPrintingConditionsServer = aPrintingConditionsServer;
		iName = aName;
		iCurveSet = aCurveSet;
		iCurveSetSpot = aCurveSetSpot;
		iInkSet = aInkSet;
		// Only ink and book names are defaulted to ""; curve set and ink set names are stored as
		// given and may be null.
		iDefaultInkname = (aDefaultInkname==null) ? "" : aDefaultInkname;
		iDefaultBookname = (aDefaultBookname==null) ? "" : aDefaultBookname;
		iDefaultInknameS = (aDefaultInknameS==null) ? "" : aDefaultInknameS;
		iDefaultBooknameS = (aDefaultBooknameS==null) ? "" : aDefaultBooknameS;
		iWhiteInkname = (aWhiteInkname==null) ? "" : aWhiteInkname;
		iWhiteBookname = (aWhiteBookname==null) ? "" : aWhiteBookname;
		iResolution = aResolution;
		iIsOldPrintingCondition = aIsOldPrintingCondition;
	}
	
	public String getCurveSet() {
		return getCurveSet(false);
    }
	
	/**
	 * aIsSpot is unboxed, so it must not be null.
	 */
	public String getCurveSet(Boolean aIsSpot) {
		return (aIsSpot)? iCurveSetSpot : iCurveSet;
    }
	
	public String getInkSet() {
		return iInkSet;
    }

	public String getDefaultInkname(Boolean aIsSpot) {
		return (aIsSpot)? iDefaultInknameS : iDefaultInkname;
    }

	public String getDefaultBookname(Boolean aIsSpot) {
		return (aIsSpot)? iDefaultBooknameS : iDefaultBookname;
    }
	
	public String getWhiteInkname() {
		return iWhiteInkname;
	}

	public String getWhiteBookname() {
		return iWhiteBookname;
	}

	public int getResolution() {
		return iResolution;
    }

	public Vector<PrintUnit> getPrintUnits() {
		if (iPrintUnits==null) {
			// parse the printing units if the vector is null
			iPrintUnits = new Vector<PrintUnit>();

			@SuppressWarnings("unchecked")
			Hashtable<String,Object> lParameters = null;
			String[] lRequestString = {"Print_Unit"};
			
			try {					
				// Only the Print_Unit key is requested. Any exception here is printed and
				// swallowed, and the vector keeps whatever units were added before the failure.
				lParameters = (Hashtable<String,Object>)iPrintingConditionsServer.RPC("GetPrintingCondition",new Object[] { iName,new Vector<String>(Arrays.asList(lRequestString)) });

				Object lUnits = lParameters.get("Print_Unit");
				// A non-Vector value yields an empty list, and entries that are not Hashtables are
				// skipped.
				if (lUnits instanceof Vector<?>) {
					// Carries the last positive ruling forward and is used when a unit's ruling
					// cannot be read. For rulings 133, missing, 120, the second unit gets 133; if
					// the first is missing, it gets 150. A ruling read as 0 stays 0 and does not
					// update this default.
					int lDefaultScreenRuling = 150; // try to store a default valid screenruling to be used in case we have an empty one
					@SuppressWarnings("unchecked")
					Vector<Object> lUnitsVector = (Vector<Object>)lUnits;
					
					for (Object lUnit : lUnitsVector){
						if (lUnit instanceof Hashtable<?,?>) {
							@SuppressWarnings("unchecked")
							Hashtable<String, Object> lPrintUnitParameters = (Hashtable<String, Object>)lUnit;
							
							PrintUnit.Type lType = PrintUnit.Type.Process;
							
							// Codes other than 0 to 2 leave Process. A non-Integer Type throws to
							// the outer catch, which ends parsing of all remaining units.
							Integer lTypeInteger = (Integer)lPrintUnitParameters.get("Type");
							if (lTypeInteger!=null) {
								switch (lTypeInteger) {
								case 0:	lType = PrintUnit.Type.Process; break;
								case 1:	lType = PrintUnit.Type.White;   break;
								case 2:	lType = PrintUnit.Type.Spot;    break;
								}
							}
							
							String  lInkName = (String)lPrintUnitParameters.get("Ink_Name");
							String  lBookName = (String)lPrintUnitParameters.get("Book_Name");
							int     lScreenRuling = 0;
							String  lScreenName = null;
							// Angles and distances are read as Double and narrowed to float when
							// the PrintUnit is built.
							double  lScreenAngle = 0.0;
							double  lLargestMindotDistance = 0.0;
							String  lHFScreenName = null;
							int     lHFScreenRuling = 0;
							double  lHFLargestMindotDistance = 0.0;
							try {
								// If Screen_Name is not a String, the screen name stays null
								// (later "") and the ruling also falls back to the carried
								// default.
								lScreenName = (String)lPrintUnitParameters.get("Screen_Name");
								lScreenRuling = (Integer)lPrintUnitParameters.get("Screen_Ruling");
								if (lScreenRuling>0) {
									lDefaultScreenRuling = lScreenRuling;
								}
							}
							catch (Exception eEx) {
								lScreenRuling = lDefaultScreenRuling;
							}
							// Both values share one try, so a missing or non-Double angle also
							// leaves the mindot distance at 0.0.
							try {
								lScreenAngle = (Double)lPrintUnitParameters.get("Screen_Angle");
								lLargestMindotDistance = (Double)lPrintUnitParameters.get("Largest Mindot Distance");
							}
							catch (Exception eEx) {
							}
							// Same chaining: a failed HF ruling read leaves the HF distance at
							// 0.0, and a missing HF name becomes "" in PrintUnit.
							try {
								lHFScreenName = (String)lPrintUnitParameters.get("HFScreen_Name");
								lHFScreenRuling = (Integer)lPrintUnitParameters.get("HFScreen_Ruling");
								lHFLargestMindotDistance = (Double)lPrintUnitParameters.get("HFLargest Mindot Distance");
							}
							catch (Exception eEx) {
							}
							
							PrintUnit lPrintUnit = new PrintUnit(lType,lInkName,lBookName,lScreenName,(float)lScreenAngle,lScreenRuling,(float)lLargestMindotDistance,lHFScreenName,lHFScreenRuling,(float)lHFLargestMindotDistance);
							iPrintUnits.add(lPrintUnit);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return iPrintUnits;
	}
	
	public Boolean isOldPrintingCondition() {
		return iIsOldPrintingCondition;
	}
	
	public boolean usingAngles() {
		for (PrintUnit lUnit : this.getPrintUnits()) {
			// The 0.1 tolerance treats near-zero angles such as 0.05 as unset; an empty unit list
			// yields false.
			if (Math.abs(lUnit.getScreenAngle())>0.1) {
				return true;
			}
		}
		return false;
	}

}
