/*
 * Option names shared by the 3D export options model and panel, each used as the Hashtable key for
 * one option. sTiffResolution and sResolution hold the same string, so both name one entry.
 */
package com.ralletor.bg.pack.lwbrix.d3.panel;

public interface ThreeDExport_IOptionNames {
	
	static final String sFormat="Format";
	
	static final String sCamera="UseCameraPositionFromFile";
	
	static final String sResolution="Resolution"; 
	
	static final String sNod="NodAngle";
	
	static final String sTurn="WalkAroundAngle";
	
	static final String sPerspective="FieldOfView";
	
	static final String sTiffSize="Height";
	static final String sTiffResolution="Resolution";
	static final String sWidth="PDFWidth";
	
	static final String sHeight="PDFHeight";
	static final String sShowFooter="ShowFooter";

	static final String sFooter="FooterText";  
	
	static final String sBckgrnd="Background";

    static final String sR="R";  
    static final String sG="G";
    static final String sB="B";
}
