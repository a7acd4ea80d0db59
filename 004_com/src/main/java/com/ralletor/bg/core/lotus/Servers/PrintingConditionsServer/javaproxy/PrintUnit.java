/*
 * Holds one print unit as an immutable value with an ink name, screen name, screen angle and
 * screen ruling. All four are set in the constructor and only read back.
 * PrintingConditionParameters.getPrintUnits builds these from server replies.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy;

public class PrintUnit {
	private String	iInkName;
	private String	iScreenName;
	private float	iScreenAngle;
	private int		iScreenRuling;
	
	public PrintUnit(String aInkName, String aScreenName, float aScreenAngle, int aScreenRuling) {
		iInkName = aInkName;
		iScreenName = aScreenName;
		iScreenAngle = aScreenAngle;
		iScreenRuling = aScreenRuling;
	}
	
	public String getInkName(){
		return iInkName;
	}
	public String getScreenName(){
		return iScreenName;
	}
	public float getScreenAngle(){
		return iScreenAngle;
	}
	public int getScreenRuling(){
		return iScreenRuling;
	}

}
