/*
 * Names options with PascalCase string values, unlike the mostly camelCase keys of
 * T2K_IOptionNames. Several options appear in both interfaces with different spellings, such as
 * TRAP_DISTANCE "TrapDistance" and sTrapDistance "trapDistance". As with any interface field, each
 * constant is implicitly public, static and final and is inlined into referring code at compile
 * time.
 */
package com.ralletor.bg.pack.trapkernel.panel;

public interface T2K_IPowerTrapperOptionNames
{
	
	public final static String 	TRAPPING_TYPE="TrappingType";
	public final static String 	TRAP_DISTANCE="TrapDistance";
	public final static String 	MINIMUM_INK_DIFFERENCE="MinimumInkDifference";
	public final static String 	IMAGE_TRAPPING="ImageTrapping";
	public final static String 	PULLBACK_MODE="PullbackMode";
	public final static String 	REVERSE_TRAP_DIRECTION="ReverseTrapDirection";
	public final static String 	BLACK_DISTANCE="BlackDistance";
	public final static String 	SPOT_DISTANCE="SpotDistance";
	public final static String 	IMAGE_DISTANCE="ImageDistance";
	public final static String 	PULLBACK_DISTANCE="PullbackDistance";
	/**
	 * Each _ENABLED key matches by name the distance key with the same stem above it:
	 * BLACK_DISTANCE has BLACK_DISTANCE_ENABLED, and the spot, image and pullback distances follow
	 * the same pattern, as BLACK_TRUNCATION does further down.
	 */
	public final static String 	BLACK_DISTANCE_ENABLED="BlackDistanceEnabled";
	public final static String 	SPOT_DISTANCE_ENABLED="SpotDistanceEnabled";
	public final static String 	IMAGE_DISTANCE_ENABLED="ImageDistanceEnabled";
	public final static String 	PULLBACK_DISTANCE_ENABLED="PullbackDistanceEnabled";
	public final static String 	TRAP_IMAGE_TO_IMAGE="TrapImageToImage";
	public final static String 	ALSO_PULLBACK_LIGHT_INKS="AlsoPullbackLightInks";
	public final static String 	ALSO_PULLBACK_VARIABLE="AlsoPullbackVariable";
	public final static String 	TRAP_INKS_TO_INK_SEQUENCE="TrapInksToInkSequence";
	public final static String 	NON_COMPETING_MODE="NonCompetingMode";
	public final static String 	TRAP_COLOR_INTENSITY="TrapColorIntensity";
	public final static String 	IMAGE_TRAP_COLOR="ImageTrapColor";
	public final static String 	TRUNCATE_TRAPS="TruncateTraps";
	public final static String 	END_CAPS="EndCaps";
	public final static String 	TRAP_CORNERS="TrapCorners";
	public final static String 	MITER_LIMIT="MiterLimit";
	public final static String 	BLACK_TRUNCATION="BlackTruncation";
	public final static String 	BLACK_TRUNCATION_ENABLED="BlackTruncationEnabled";
	public final static String 	COLOR_PAIR_HANDLING="ColorPairHandling";
	public final static String 	COLOR_PAIR_HANDLING_SIZE="ColorPairHandlingSize";
	public final static String 	ONLY_SELECTED_OBJECTS="OnlySelectedObjects";
	public final static String 	IGNORE_TRAP_LAYERS="IgnoreTrapLayers";
	public final static String 	IGNORE_BITMAPS="IgnoreBitmaps";
	public final static String 	CLOSE_SMALL_GAPS="CloseSmallGaps";
	public final static String 	CLOSE_SMALL_GAPS_SIZE="CloseSmallGapsSize";
	/**
	 * The value "Rules" is identical to RULES in T2K_IPowerTrapperConstants. It differs only in
	 * case from the "rules" key sRules in T2K_IOptionNames, so String.equals treats those two as
	 * different.
	 */
	public final static String 	RULES="Rules";
	public final static String 	FROM_INK="FromInk";
	public final static String 	TO_INK="ToInk";
	public final static String 	EXCEPTIONS="Exceptions";
	public final static String 	TRAPPING="Trapping";
	public final static String 	TYPE="Type";
	public final static String 	PROCESS_INK_TYPE="ProcessInkType";
	public final static String 	MINIMAL_DENSITY="MinimalDensity";
	public final static String 	PURE="Pure";
	public final static String 	NAME="Name";
	/**
	 * This matches sDeleteOriginalObjects in T2K_IOptionNames only when case is ignored:
	 * "DeleteOriginalLayers" against "deleteOriginalLayers".
	 */
	public final static String 	DELETE_ORIGINAL_LAYERS="DeleteOriginalLayers";
	public final static String 	LOAD_TRAP_COLOR_PAIRS="LoadTrapColorPairs";
	
}
