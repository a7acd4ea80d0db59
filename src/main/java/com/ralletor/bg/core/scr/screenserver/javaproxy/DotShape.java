/*
 * Holds the description of one dot shape of a screen device: a mnemonic, a long name and seven
 * boolean capability flags. The constructor sets every field and nothing changes them afterwards,
 * so each instance is read-only through its getters. getGUIName joins the name fields into one
 * display label.
 */
package com.ralletor.bg.core.scr.screenserver.javaproxy;

/**
 * @brief helper class for the screenshapes of a screen device
 */

public class DotShape
{
	
	public DotShape(String iMnemonic, 
					String iLongName, 
					boolean iIsHdDot, 
					boolean iSupportsSeamless,
					boolean iHasYMBuiltIn,
					boolean iHasCCWSupport,
					boolean iIsCrystalDot,
					boolean iIsCrystalStochDot,
					boolean iUsesQCells)
	{ 
		// The mnemonic is stored in lowercase, so getMnemonic returns "abc" for an input of "ABC"
		// or "Abc". A null mnemonic throws NullPointerException here.
		this.iMnemonic = iMnemonic.toLowerCase(); 
		this.iLongName = iLongName;
		this.iIsHDDot = iIsHdDot;
		this.iSupportsSeamless = iSupportsSeamless;
		this.iHasYMBuiltIn = iHasYMBuiltIn;
		this.iHasCCWSupport = iHasCCWSupport;
		this.iIsCrystalDot = iIsCrystalDot;
		this.iIsCrystalStochDot = iIsCrystalStochDot;
		this.iUsesQCells = iUsesQCells;
	}
		
	public String getMnemonic() { return iMnemonic; }
	
	public String getLongName() { return iLongName; }
	
	public boolean isHDDot()	{ return iIsHDDot; }
	
	public boolean isCrystalDot() { return iIsCrystalDot; }
	
	public boolean isCrystalStochDot() { return iIsCrystalStochDot; }
	
	public boolean usesQCells() { return iUsesQCells; }
	
	public boolean supportSeamless() { return iSupportsSeamless; }
	
	public boolean hasYellowMoireBuiltIn() { return iHasYMBuiltIn; }
	
	public boolean hasCCWSupport() { return iHasCCWSupport; }
	
	/**
	 * @return String using Mnemonic in uppercase, an arrow and the long name
	 */
	public String getGUIName() 
	{ 
		
		// The stored lowercase mnemonic is uppercased again for display, followed by a right arrow
		// (U+2192) and the long name. For example, mnemonic "abc" with long name "Round" gives
		// "ABC → Round".
		return iMnemonic.toUpperCase() + " \u2192 " + iLongName;
	}
	
	private String iMnemonic;
	private String iLongName;
	private boolean iIsHDDot;
	private boolean iSupportsSeamless;
	private boolean iHasYMBuiltIn;
	private boolean iHasCCWSupport;
	private boolean iIsCrystalDot;
	private boolean iIsCrystalStochDot;
	private boolean iUsesQCells;
}
// EOC
