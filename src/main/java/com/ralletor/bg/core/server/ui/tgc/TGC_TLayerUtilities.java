/*
 * Defines the fixed processing step names and step groups. It also gives their localized forms.
 * Every localized method maps a raw name to the key "tgc.processingstep." plus the lower-cased
 * name. For example, "ColdFoilStamping" becomes "tgc.processingstep.coldfoilstamping". Each call
 * builds new arrays and tables, so callers may change what they get back.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Common layer utilities.
 */
public class TGC_TLayerUtilities
{
    /**
     * Registers the "tgc" localization database once, when the class loads. If this fails, the
     * error is only printed, and translate is still called with the same keys.
     */
    static
    {
        try { Loc.addDatabase("tgc"); }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    // Choices that should NOT be localized.
    public static String[] getProcessingSteps()
    {
        return new String[] { 
            "Structural", "Bleed", "ColdFoilStamping", "Creasing",
            "Cutting", "CuttingCreasing", "Debossing", "Drilling",
            "Embossing", "FoilStamping", "Folding", "Gluing",
            "InkFree", "InkVarnishFree", "PartialCutting",
            "PartialCuttingCreasing", "Perforating", "Punching",
            "ReverseCreasing", "ReverseCuttingCreasing",
            "ReversePartialCutting", "ReversePartialCuttingCreasing",
            "Stapling", "VarnishFree",

            // Step groups.
            "Dimensions", "Braille", "White", "Varnish", "Positions",

            "Barcode", "CodingMarking", "ContentArea",
            "Hologram", "Imprinting", "Legend"
        };
    }
    /**
     * Keeps the order and length of getProcessingSteps, so index i here is the localized label of
     * raw step i. The flat list also holds every group name, so groups get labels too.
     */
    public static String[] getLocalizedProcessingSteps()
    {    	
    	String[] sRet;
    	String[] sSteps;
    	int i;

    	sSteps = getProcessingSteps();
    	sRet = new String[sSteps.length];
    	
    	for (i = 0; i < sSteps.length; i = i + 1)
    		sRet[i] = Loc.translate("tgc.processingstep." + sSteps[i].toLowerCase());

    	return sRet;
    }

    public static String[] getProcessingStepGroups()
    {
        return new String[] { "Structural", "Dimensions", "Braille", "White", "Varnish", "Positions", "Legend" };
    }
    public static String[] getLocalizedProcessingStepGroups()
    {
    	String[] sRet;
    	String[] sGroups;
    	int i;
    	
    	sGroups = getProcessingStepGroups();
    	sRet = new String[sGroups.length];
    	
    	for (i = 0; i < sGroups.length; i = i + 1)
    		sRet[i] = Loc.translate("tgc.processingstep." + sGroups[i].toLowerCase());

    	return sRet;
    }

    // Maps each step group to the processing steps it contains.
    public static Hashtable<String, String[]> getProcessingStepTypes()
    {
        // Only "Structural" and "Positions" are keys. The other groups, such as "Legend" or
        // "White", return null from get.
        Hashtable<String, String[]> hRet;
        String[] sGroup;
        
        hRet = new Hashtable<String, String[]>();
        
        sGroup = new String[] { 
            "Bleed", "ColdFoilStamping", "Creasing",
            "Cutting", "CuttingCreasing", "Debossing", "Drilling",
            "Embossing", "FoilStamping", "Folding", "Gluing",
            "InkFree", "InkVarnishFree", "PartialCutting",
            "PartialCuttingCreasing", "Perforating", "Punching",
            "ReverseCreasing", "ReverseCuttingCreasing",
            "ReversePartialCutting", "ReversePartialCuttingCreasing",
            "Stapling", "VarnishFree"
        };
        // The structural members are the flat list's entries from "Bleed" through "VarnishFree",
        // listed without the group name itself.
        hRet.put("Structural", sGroup);

        sGroup = new String[]{ "Barcode", "CodingMarking", "ContentArea", "Hologram", "Imprinting" };
        hRet.put("Positions", sGroup);
        
        return hRet;
    }
    /**
     * The keys stay raw group names and only the member arrays are translated, so lookups by raw
     * group name still work. Enumeration order of the Hashtable is not fixed, but each key is
     * handled on its own.
     */
    public static Hashtable<String, String[]> getLocalizedProcessingStepTypes()
    {
    	Hashtable<String, String[]> hRet;
    	Hashtable<String, String[]> hSteps;
    	Enumeration eGroups;
    	String sGroup;
    	String[] sGroupSteps;
    	String[] sLocalizedSteps;
    	int i;
    	
    	hSteps = getProcessingStepTypes();
    	hRet = new Hashtable<String, String[]>();
    	
    	for (eGroups = hSteps.keys(); eGroups.hasMoreElements(); ) 
    	{
    		sGroup = (String)eGroups.nextElement();
    		
    		sGroupSteps = hSteps.get(sGroup);
    		sLocalizedSteps = new String[sGroupSteps.length];
    		
    		for (i = 0; i < sGroupSteps.length; i = i + 1)
    			sLocalizedSteps[i] = Loc.translate("tgc.processingstep." + sGroupSteps[i].toLowerCase());
    		hRet.put(sGroup, sLocalizedSteps);
    	}
    	return hRet;
    }
    
    // Custom processingsteps.
    public static String[] getCustomProcessingSteps()
    {
        // These are not part of getProcessingSteps and have no localized variant here.
        return new String[] { "Esko_PlateCutting", "Esko_PlateID" };
    }
}
