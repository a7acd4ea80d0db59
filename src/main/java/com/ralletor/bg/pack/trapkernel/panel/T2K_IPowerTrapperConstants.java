/*
 * Collects named String literals such as "Normal", "Reverse", "Round", "Mitered" and ink names.
 * Some fields are declared public and some are not, but interface fields are always public, static
 * and final, so every constant here has the same visibility.
 */
package com.ralletor.bg.pack.trapkernel.panel;

public interface T2K_IPowerTrapperConstants
{
    final static String  NORMAL="Normal";
    final static String  REVERSE="Reverse";
    final static String  AUTOMATIC="Automatic";
    final static String  ALWAYS_TO_IMAGE="AlwaysToImage";
    final static String  ALWAYS_TO_LINEWORK="AlwaysToLinework";
    final static String  RICH_BLACK_ONLY="RichBlackOnly";
    final static String  DONT_ALLOW="DontAllow";
    final static String  INTO_LIGHTEST="IntoLightest";
    final static String  INTO_DARKEST="IntoDarkest";
    final static String  INTO_BOTH="IntoBoth";
    final static String  OPAQUE_ONLY="OpaqueOnly";
    final static String  OPAQUE_AND_SPOT_INKS="OpaqueAndSpotInks";
    final static String  RULES="Rules";
	public final static String 	DARK="Dark";
	public final static String 	NONE="None";
	public final static String 	ORIGINAL="Original";
	public final static String 	EXTEND="Extend";
	public final static String 	FLAT="Flat";
	public final static String 	ON_CENTER="OnCenter";
	public final static String 	ON_EDGE="OnEdge";
    final static String  PERPENDICULAR="Perpendicular";
	public final static String 	ROUND="Round";
    final static String  TANGENTIAL="Tangential";
	public final static String  ROUNDED="Rounded";
	public final static String 	BEVELED="Beveled";
	public final static String 	MITERED="Mitered";
	public final static String 	DIFFERENT="Different";
	public final static String 	SAME="Same";
	public final static String 	SMALL="Small";
	public final static String 	ANY_COLOR="AnyColor";
	public final static String 	PROCESS_INK="ProcessInk";
	public final static String 	SPOT_INK="SpotInk";
	public final static String 	OPAQUE_INK="OpaqueInk";
	public final static String 	IMAGE="Image";
	public final static String 	GRADIENT="Gradient";
	public final static String 	EMPTY_BACKGROUND="EmptyBackground";
	public final static String 	REGISTRATION_COLOR="RegistrationColor";
	public final static String 	ANY="Any";
	/**
	 * These four values equal the display names that T2K_TColorNameTranslator returns for the
	 * process inks when it maps them (for example, "k" or "black" becomes "Black"). That class
	 * writes its own literals and does not refer to these constants.
	 */
	public final static String 	CYAN="Cyan";
	public final static String 	MAGENTA="Magenta";
	public final static String 	YELLOW="Yellow";
	public final static String 	BLACK="Black";
	/**
	 * This is the only value here that contains spaces; every other value is a single word with no
	 * separators.
	 */
	public final static String 	ANY_SPOT_INK="Any Spot Ink";

    final static String  FORCE="Force";
	public final static String 	NOT_ALLOWED="NotAllowed";
}
