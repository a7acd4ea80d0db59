/*
 * Builds a static table from short dot-shape codes to descriptions once, at class load. From its
 * keys it also builds a case-insensitively sorted list headed by a catch-all entry. getShortDots
 * feeds that list to combo boxes, getFullDotName turns a code into its display label, and
 * getShortDotName maps typed text back to a known code whatever its case. All state is static and
 * is filled by the static initializer before any method can run, so every lookup sees the finished
 * table.
 */
package com.ralletor.bg.core.dgc.editor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ICPro_TDotshapeList
{
	/**
	 * getShortDots returns this same instance, so every combo box built from it shares it, and a
	 * change made by one caller is seen by all. It grows past its initial capacity as needed.
	 */
	private static Vector<String> sShortDots = new Vector<String>(250); 
	private static Hashtable<String, String> sDotDescriptions = new Hashtable<String, String>();
	/**
	 * Catch-all label that goes first in the list and maps to an empty description, so
	 * getFullDotName shows it without parentheses.
	 */
	private static String sOtherDotShapes = "Other Dotshapes";

	public static Vector<String> getShortDots()
	{
		return sShortDots;
	}
	
	/**
	 * Appends the description in parentheses, e.g. "C" gives "C (Circular(Euclidean))". Unknown
	 * codes and codes with an empty description come back unchanged. A null argument throws, since
	 * Hashtable rejects null keys; the renderer only passes Strings.
	 */
	public static String getFullDotName(String shortName)
	{
		if (sDotDescriptions.containsKey(shortName))
		{
			String descr = sDotDescriptions.get(shortName);
			if (descr.equals("")) return shortName;
			return shortName + " (" + descr + ")";
		}
		return shortName;
	}
	
	/**
	 * Linear scan over every key comparing without case, so "crs05" yields "CRS05". When no key
	 * matches, the input is returned exactly as typed.
	 */
	public static String getShortDotName(String name)
	{
		String shortName;
		
		Enumeration e = sDotDescriptions.keys();
		
		while (e.hasMoreElements())
		{
			shortName = (String)e.nextElement();
			if (shortName.compareToIgnoreCase(name) == 0) return shortName;
		}
		
		return name;
	}
	
	static
	{
		sDotDescriptions = new Hashtable<String, String>();
		sDotDescriptions.put("B", "Biangular Rosette");
		sDotDescriptions.put("C", "Circular(Euclidean)");
	       
	        sDotDescriptions.put("CD0", "Twinbeam");

	       
	        sDotDescriptions.put("CD1", "CDI Multibeam Optimized");
		sDotDescriptions.put("CO", "Endless");
		
	        // Generates CRS01 through CRS99. Single-digit numbers get a leading zero so every code
	        // has two digits, e.g. i=7 gives "CRS07" and i=42 gives "CRS42".
	        for(int i = 1; i <= 99; i++) {
	            
	            String iStr =Integer.toString(i);
	            if (iStr.length() == 1) iStr = "CRS0" + iStr;
	            else iStr = "CRS" + iStr;
	            sDotDescriptions.put(iStr, "Crystal");
	        }
	        
		sDotDescriptions.put("CS", "Circular Samba");
		sDotDescriptions.put("CS14", "SambaFlex 14");
		sDotDescriptions.put("CS14H", "SambaFlex Highlight 14");
		sDotDescriptions.put("CS19", "SambaFlex 19");
		sDotDescriptions.put("CS19H", "SambaFlex Highlight 19");
		sDotDescriptions.put("CS25", "SambaFlex 25");
		sDotDescriptions.put("CS25H", "SambaFlex Highlight 25");
		sDotDescriptions.put("CS36", "SambaFlex 36");
		sDotDescriptions.put("CS36H", "SambaFlex Highlight 36");
		sDotDescriptions.put("CS4", "SambaFlex 4");
		sDotDescriptions.put("CS4H", "SambaFlex Highlight 4");
		sDotDescriptions.put("CS45", "SambaFlex 45");
		sDotDescriptions.put("CS45H", "SambaFlex Highlight 45");
		sDotDescriptions.put("CS9", "SambaFlex 9");
		sDotDescriptions.put("CS9H", "SambaFlex Highlight 9");
	        sDotDescriptions.put("CY", "Circular Ymoire");
	        sDotDescriptions.put("D", "Rugby");
	        sDotDescriptions.put("E", "Elliptical");
	        sDotDescriptions.put("F", "Double Circular");
	        sDotDescriptions.put("FM", "Stochastic");
	        sDotDescriptions.put("G", "Helio concave");
		sDotDescriptions.put("GVY1", "Groovy 1");
		sDotDescriptions.put("GVY2", "Groovy 2");
		sDotDescriptions.put("GVY3", "Groovy 3");
		sDotDescriptions.put("GVY4", "Groovy 4");
		sDotDescriptions.put("GVY5", "Groovy 5");
	        sDotDescriptions.put("H", "Helio");
		
                // Same two-digit padding for the HD01 to HD99 range.
                for(int i = 1; i <= 99; i++) {
                    
                    String iStr =Integer.toString(i);
	            if (iStr.length() == 1) iStr = "HD0" + iStr;
	            else iStr = "HD" + iStr;
                    sDotDescriptions.put(iStr, "HDFlexo");
                }
                sDotDescriptions.put("K", "EskoCal dot");
	        sDotDescriptions.put("L", "Line");
		sDotDescriptions.put("M", "Monet (Stochastic)");
		sDotDescriptions.put("MF", "Monet for Flexo (Stochastic)");
		sDotDescriptions.put("MFOLD", "Monet for Flexo (Stochastic)- with perimeter info for FlexRip");
		sDotDescriptions.put("O", "Organic (Stochastic)");
		sDotDescriptions.put("PARDIA35", "Paragon Diamond35"); 
		sDotDescriptions.put("PARELL35", "Paragon Elliptical35"); 
		sDotDescriptions.put("PAREUC", "Paragon Euclidean"); 
		sDotDescriptions.put("PARROUND", "Paragon Round"); 
		sDotDescriptions.put("Q", "Contone Screens");
		sDotDescriptions.put("R", "Round Fogra");
		sDotDescriptions.put("RY", "Round Fogra Ymoire");
	        
		sDotDescriptions.put("S", "Square");
                // Same two-digit padding for the SCR01 to SCR99 range.
                for(int i = 1; i <= 99; i++) {
                    
                    String iStr =Integer.toString(i);
	            if (iStr.length() == 1) iStr = "SCR0" + iStr;
	            else iStr = "SCR" + iStr;
                    sDotDescriptions.put(iStr, "Created by ScreenManager");
                }
		
		sDotDescriptions.put("SY", "Square Ymoire");
		sDotDescriptions.put("T", "Triangular Rosette");
		
		sDotDescriptions.put("U0", "User defined");
		sDotDescriptions.put("U1", "User defined");
		sDotDescriptions.put("U2", "User defined");
		sDotDescriptions.put("U3", "User defined");
		sDotDescriptions.put("U4", "User defined");
		sDotDescriptions.put("U5", "User defined");
		sDotDescriptions.put("U6", "User defined");
		sDotDescriptions.put("U7", "User defined");
		sDotDescriptions.put("U8", "User defined");
		sDotDescriptions.put("U9", "User defined");
		sDotDescriptions.put("X0", "eccentric 0");
		sDotDescriptions.put("X1", "eccentric 1");
		sDotDescriptions.put("X2", "eccentric 2");
		sDotDescriptions.put("X3", "eccentric 3");
		sDotDescriptions.put("X4", "eccentric 4");
		
		// Copies every key into the list; Hashtable enumeration order is unspecified, which is why
		// the sort below is needed.
		Enumeration e = sDotDescriptions.keys();
		
		while (e.hasMoreElements())
			sShortDots.addElement((String)e.nextElement());
			
		// The sort ignores case. The catch-all is inserted only after sorting, so it stays at
		// index 0 instead of landing among the codes.
		Collections.sort(sShortDots, String.CASE_INSENSITIVE_ORDER);
		sShortDots.insertElementAt(sOtherDotShapes, 0);
		// Added to the table only after the keys were copied, so it appears in the list once. The
		// entry lets getFullDotName and getShortDotName recognise it.
		sDotDescriptions.put(sOtherDotShapes, "");
	}	
}
