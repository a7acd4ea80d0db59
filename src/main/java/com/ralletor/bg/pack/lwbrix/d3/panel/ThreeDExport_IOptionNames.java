/*
 * Defines the string keys under which the 3D export options are stored in the options model's
 * Hashtable and bound to the panel's controls. sResolution and sTiffResolution both hold
 * "Resolution", so they address one option entry.
 */
package com.ralletor.bg.pack.lwbrix.d3.panel;

public interface ThreeDExport_IOptionNames 
{
	String				sOutputToSingleFile = "OutputToSingleFile";
	String				sSceneFilespec		= "SceneFilespec";
	String				sFormat             = "Format";
	String				sCamera				= "UseCameraPositionFromFile";
	String				sResolution			= "Resolution";
	String  				sNod   				= "NodAngle";
	String   			sTurn				= "WalkAroundAngle";
	String   			sPerspective		= "FieldOfView";
	String				sTiffSize			= "Height";
	String				sTiffResolution		= "Resolution";
	String				sWidth				= "PDFWidth";
	String				sHeight				= "PDFHeight";
	String				sShowFooter			= "ShowFooter";
	String 				sFooter				= "FooterText";				
	String				sBckgrnd			= "Background";
	String 				sR					= "R";
	String				sG					= "G";
	String				sB					= "B";
	String				sPrintableParts		= "PrintableParts";
}
