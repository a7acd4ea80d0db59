/*
 * Holds the mutable screening settings that the context panel edits: dot shape, lines per inch,
 * angle, CT/LW type and ink book and name. By default these are dot "R", 120 lpi, 7.5 degrees, CT
 * and process cyan. clone makes a field-by-field copy, which serves as the before-value when a
 * setting changes.
 */
package com.ralletor.bg.core.dgc.editor;

/**
 * Holds the screening context: dot shape, ruling, angle, CT/LW type and ink.
 */

public class ICPro_TContext implements Cloneable {
	/**
	 * iCT_LW holds one of these two values; the setter does not check them, and callers compare
	 * against sCT.
	 */
	public static int sCT = 1;
	public static int sLW = 2;
	
	protected String iShortDot;
	protected double iLpi;
	protected double iAngle;
	protected int iCT_LW;

	protected String iBGInkBook;
	protected String iBGInkName;
	
	// Construction

	public ICPro_TContext() {
		iShortDot = "R";
		iLpi = 120.0;
		iAngle = 7.5;
		iCT_LW = sCT;
		
		iBGInkBook = "process";
		iBGInkName = "cyan";
	}

	public ICPro_TContext(String theShortDot, double theLpi, double theAngle,
			int theCT_LW, String theBGInkBook, String theBGInkName) {
		super();
		iShortDot = theShortDot;
		iLpi = theLpi;
		iAngle = theAngle;
		iCT_LW = theCT_LW;
		iBGInkBook = theBGInkBook;
		iBGInkName = theBGInkName;
	}
	
	// Cloning

	public Object clone() {
		// The fields are primitives or immutable Strings, so this shallow copy is an independent
		// snapshot. Because the class implements Cloneable, Object.clone does not throw here and
		// the null branch is not reached.
		try {
			return super.clone();
		} 
		catch (CloneNotSupportedException e) {
			return null;
		}
	}

	// Attributes
	
	public String getShortDot() {
		return iShortDot;
	}

	public void setShortDot(String theShortDot) {
		iShortDot = theShortDot;
	}

	public int getCT_LW() {
		return iCT_LW;
	}

	public void setCT_LW(int theCT_LW) {
		iCT_LW = theCT_LW;
	}

	public double getLpi() {
		return iLpi;
	}

	public void setLpi(double theLpi) {
		iLpi = theLpi;
	}

	public double getAngle() {
		return iAngle;
	}

	public void setAngle(double theAngle) {
		iAngle = theAngle;
	}

	public String getInkBook() {
		return iBGInkBook;
	}

	public void setInkBook(String theInkBookName) {
		iBGInkBook = theInkBookName;
	}

	public String getInkName() {
		return iBGInkName;
	}

	public void setInkName(String theInkName) {
		iBGInkName = theInkName;
	}
	
}
