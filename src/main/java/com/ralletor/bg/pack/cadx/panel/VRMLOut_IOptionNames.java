/*
 * String keys under which the VRML export options panel binds its widgets to the options model.
 * Each constant names one stored option, such as the quality level, the resolution, the crease
 * mode or one background colour channel.
 */
package com.ralletor.bg.pack.cadx.panel;

public interface VRMLOut_IOptionNames
{
	static final String sComp = "Quality";
	static final String sInk = "InkBased";
	static final String sRes = "Resolution";
	static final String sImage = "JPEGImage";
	static final String sCrease = "Creases";
	static final String sUnit = "Units";
	static final String sAnimation = "Animation";
	static final String sGraphics = "Graphics";
	static final String sCorrugations = "Corrugations";
	static final String sCompress = "Compress";
	static final String sZoom = "Zoom";
	static final String sBckgrd = "NoBackground";
	static final String sRed = "Red";
	static final String sGreen = "Green";
	static final String sBlue = "Blue";
}
