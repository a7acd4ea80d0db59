/*
 * Holds one print unit's ink, book and screening settings, with a second high-frequency screen set
 * that getters pick with a boolean flag. The constructor replaces a null type with Process and
 * null book or screen names with empty strings, but stores the ink name as given.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy;

public class PrintUnit {

	/**
	 * PrintingConditionParameters maps the server's integer codes 0, 1 and 2 to these constants in
	 * this order.
	 */
	public enum Type{
		Process,
		White,
		Spot;
	}
	
	private Type     iType;
	private String   iInkName;
	private String   iBookName;
	private String   iScreenName;
	private float    iScreenAngle;
	private int      iScreenRuling;
	private float    iLargestMindotDistance;
	private String   iHFScreenName;
	private int      iHFScreenRuling;
	private float    iHFLargestMindotDistance;
	
	public PrintUnit(Type aType,String aInkName,String aBookName,String aScreenName,float aScreenAngle,int aScreenRuling,
						float aLargestMindotDistance,String aHFScreenName,int aHFScreenRuling,float aHFLargestMindotDistance)
	{
		iType = (aType==null) ? PrintUnit.Type.Process : aType;
		iInkName = aInkName;
		iBookName = (aBookName==null) ? "" : aBookName;
		iScreenName = (aScreenName==null) ? "" : aScreenName;
		iScreenAngle = aScreenAngle;
		iScreenRuling = aScreenRuling;
		iLargestMindotDistance = aLargestMindotDistance;
		// Because a null HF screen name becomes "", getScreenName can test isEmpty without a null
		// check.
		iHFScreenName = (aHFScreenName==null) ? "" : aHFScreenName;
		iHFScreenRuling = aHFScreenRuling;
		iHFLargestMindotDistance = aHFLargestMindotDistance;
	}
	
	public Type   getType    () { return iType; }
	public String getInkName () { return iInkName; }
	public String getBookName() { return iBookName; }
	/**
	 * An empty HF screen name falls back to the normal one: with aHighFrequency true and
	 * iHFScreenName "", iScreenName is returned.
	 */
	public String getScreenName(boolean aHighFrequency) { return ((aHighFrequency) && (!iHFScreenName.isEmpty())) ? iHFScreenName : iScreenName; }
	public float  getScreenAngle() { return iScreenAngle; }
	/**
	 * Unlike the screen name, ruling and mindot distance have no fallback, so an HF ruling left at
	 * 0 is returned as 0 when the flag is true.
	 */
	public int    getScreenRuling(boolean aHighFrequency) { return (aHighFrequency) ? iHFScreenRuling : iScreenRuling; }
	public float  getLargestMindotDistance(boolean aHighFrequency) { return (aHighFrequency) ? iHFLargestMindotDistance : iLargestMindotDistance; }
	
	
}
