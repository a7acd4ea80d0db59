/*
 * Defines the string keys under which PSFix options are stored in and read from an options model.
 * The general panel binds its widgets to the model through these keys. It also compares incoming
 * property-change names against them to decide which dependent fields to enable.
 */
package com.ralletor.bg.core.psfix.panel;

public interface PSFix_IOptionNames 
{
	public static final String	sSpurious			= "RemoveSpurious";
	public static final String	sRemoveDouble		= "RemoveDouble";
	public static final String	sGClip				= "GrossClip";
	public static final String	sUClip				= "RemoveUselessClip";
	public static final String	sOutsideMargins		= "RemoveObjectsOutsideMargins";
	/**
	 * This one key backs both a checkbox and a numeric width field in the panel, so its value may
	 * be a Boolean flag or a number.
	 */
	public static final String	sLine				= "MinimumLineWidth";
	public static final String	sObjects			= "RemoveHiddenObjects";
	/**
	 * The panel stores a BG_TUInt32 here when stroke regeneration is on, with 10 for complex and 0
	 * otherwise. It stores BG_TAnyNull when regeneration is off.
	 */
	public static final String	sStrokes			= "RegenerateStrokes";

	public static final String	sBlend				= "BlendToCT";
	
	public static final String	sDouble				= "Double";
	public static final String	sEven				= "Even";
	public static final String	sOdd				= "Odd";
	
	public static final String	sAdjustBorders		= "AdjustBorders";
	public static final String	sFitBorders			= "FitBorders";
	public static final String	sAutoFitBorders		= "AutoFitBorders";
	public static final String	sMoveBorders		= "MoveBorders";
	public static final String	sAutoMargins		= "AutoFitMargins";
	public static final String	sFitMode			= "FitTo";
	
	public static final String	sFixBleed			= "FixBleed";
	public static final String	sBleedDistance		= "BleedDistance";
	public static final String	sBleedGap			= "BleedGap";
	public static final String	sBleedImageScale	= "BleedImageScale";
	
	public static final String	sFitMargins			= "FitMargins";
	public static final String	sFixedMargins		= "FixedMargins";
	public static final String	sMarginSize			= "MarginSize";
	
	// option names
	public static final String	sCleanupInks			= "CleanupInks";
	public static final String	sCleanupInksAndPaints	= "CleanupInksAndPaints";
	
	public static final String	sBlend2CtResolution	= "BlendResolution";
	/**
	 * This holds the contour-count threshold, and the panel enforces a minimum of 2 for it. The
	 * separate DoSimplifyMask key is the on/off flag.
	 */
	public static final String	sSimplifyMask		= "SimplifyMask";
	public static final String	sDoSimplifyMask		= "DoSimplifyMask";
	public static final String	sCorrectTechnicalInks	= "CorrectTechnicalInks";
	
	public static final String	sDefaultFitMode		= "$ALL_OBJECTS";
}
