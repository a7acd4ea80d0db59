/*
 * Carries nine screening parameters for a screen effect, all passed in a single constructor call
 * and read back through plain getters. There are no setters, so the values are fixed once the
 * object is built.
 */
package com.ralletor.bg.core.scr.screenserver.javaproxy;

public class ScreenEffectInfo
{
	/**
	 * Seven of the nine parameters are int or double and sit side by side, so the compiler cannot
	 * catch two of them swapped at a call site. Callers must follow this exact order.
	 */
	public ScreenEffectInfo(int inFMDotPixels, int inFMDotSurface, double inFMTransitionGrayLevel, 
	boolean inUsesSurfaceScreening, int inPixelPlusMode, int inSupportDotType, int inSupportDotSize, 
	int inTransitionalMindot, double inRulingAtTransition)
	
	{
		iFMDotPixels = inFMDotPixels;
		iFMDotSurface = inFMDotSurface;
		iFMTransitionGrayLevel = inFMTransitionGrayLevel;
		iUsesSurfaceScreening = inUsesSurfaceScreening;
		iPixelPlusMode = inPixelPlusMode;
		iSupportDotType = inSupportDotType;
		iSupportDotSize = inSupportDotSize;
		iTransitionalMindot = inTransitionalMindot;
		iRulingAtTransition = inRulingAtTransition;
	}
	
	public int getFMDotPixels() {return iFMDotPixels;}
	public int getFMDotSurface() {return iFMDotSurface;}
	public double getFMTransitionGrayLevel() {return iFMTransitionGrayLevel;}
	public boolean isUsesSurfaceScreening() {return iUsesSurfaceScreening;}
	public int getPixelPlusMode() {return iPixelPlusMode;}
	public int getSupportDotType() {return iSupportDotType;}
	public int getSupportDotSize() {return iSupportDotSize;}
	public int getTransitionalMindot() {return iTransitionalMindot;}
	public double getRulingAtTransition() {return iRulingAtTransition;}
	
	
	/**
	 * These zero initializers run before the constructor body, which always overwrites them. This
	 * is the only constructor, so the defaults are never what a getter returns.
	 */
	private int iFMDotPixels = 0;
	private int iFMDotSurface = 0;
	private double iFMTransitionGrayLevel = 0;
	private boolean iUsesSurfaceScreening = false;
	private int iPixelPlusMode = 0;
	private int iSupportDotType = 0;
	private int iSupportDotSize = 0;
	private int iTransitionalMindot = 0;
	private double iRulingAtTransition = 0;
	
}
// EOC
