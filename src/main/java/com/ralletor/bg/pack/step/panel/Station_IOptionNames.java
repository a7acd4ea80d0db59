/*
 * Option key strings for station creation settings; fields of an interface are implicitly public
 * static final, so any class can read these keys as constants.
 */
package com.ralletor.bg.pack.step.panel;

public interface
  Station_IOptionNames
{
	String  sMarkSet        = "GMF";
	String  sStaOut         = "CreateStation";
	String  sDie            = "CreateDie";
	String  sBleed          = "CreateMask";
	String  sBleedDist      = "Bleed";
	String  sVerso          = "CreateVerso";
	String  sVersoFile      = "VersoFile";
	String  sDieInk         = "DieSep";
	String  sLoadCAD        = "LoadCAD";
	String  sTuneFile       = "TuneFile";
	String  sStyleFile      = "StyleFile";
	String  sCADFile        = "CADFile";
	String  sFlip           = "FlipCAD";
  String  sReplaceMarkSet = "ReplaceGMF";
}
