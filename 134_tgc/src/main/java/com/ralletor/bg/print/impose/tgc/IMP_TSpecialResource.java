/*
 * A template choice that is not a file, such as Master or Auto. It is always a leaf, never a
 * directory, has empty paths, cannot be written and always reports that it exists. Its display
 * name is looked up once, when it is constructed, from the key "imptgc.template." plus the name.
 * Master and Auto each have one shared instance created on first request, and equality compares
 * name and type.
 */
package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;

public class IMP_TSpecialResource
	implements IResource 
	{
	protected String iName;
	protected String iType;
	protected String iLocalizedName;

	private static final String sMasterName = "Master";

	private static final String sAutoName = "Auto";

	/**
	 * Each is created on the first call to its getter and returned on every later call, so callers
	 * share one object per special name.
	 */
	private static IMP_TSpecialResource sMasterResource = null;
	private static IMP_TSpecialResource sAutoResource = null;
	
	private static final String sLocPrefix = "imptgc.template.";
	
	public static String 
		getMasterName()
			{
			return sMasterName;
			}
	
	public static String 
		getAutoName()
			{
			return sAutoName;
			}
		
	public static IMP_TSpecialResource
		getMasterResource()
			{
			if(sMasterResource == null) {
				sMasterResource 
					= new IMP_TSpecialResource(getMasterName());
			}
			return sMasterResource;
			}
		
	public static IMP_TSpecialResource
		getAutoResource()
			{
			if(sAutoResource == null) {
				sAutoResource
					= new IMP_TSpecialResource(getAutoName());
			}
			return sAutoResource;
			}
		
	/**
	 * Both shared instances are built with this constructor, so each has the type "Unknown".
	 */
	public IMP_TSpecialResource(String pName)
		{
		this(pName, "Unknown");	
		}
		
	public IMP_TSpecialResource(
		String pName, 
		String pType)
			{
			iName = pName;
			iType = pType;
			// For example, the name "Auto" produces the lookup key "imptgc.template.Auto".
			iLocalizedName 
				= Loc.translate(sLocPrefix + iName);  
			}
	
	public boolean isLeaf()
		{
		return true;
		}
	
	public String getType() 
		{
		return iType;
		}	
		
	public String getName() 
		{
		return iName;	
		}

	public String getLocalizedName()
		{
		return iLocalizedName;		
		}
		
	public String getNameForSorting()
		{
		// Sorting uses the raw name, so the order does not change with the display language.
		return iName;
		}

	public boolean isDirectory() {
		return false;
	}

	public boolean isAbsolute() {
		return false;
	}

	public String getPath()
		{
		return "";
		}
	
	public String getLocalizedPath()
		{
		return "";
		}
	
	public boolean canWrite(){
		return false;
	}

	public boolean exists(){
		return true;
	}

	/**
	 * Overridden for proper comparison.
	 * @param o the other object to compare.
	 * @return true  if the objects are the same; 
	 * 		   false otherwise.
	 */
	public boolean equals(Object o) 
		{
		// The identity check comes first, so an instance equals itself without comparing its
		// fields.
		if (super.equals(o) == true) 
			{
			return true;
			}
		if (!(o instanceof IMP_TSpecialResource)) 
			{
			return false;
			}
			  
		IMP_TSpecialResource fr = (IMP_TSpecialResource) o;
			
		// Name and type must not be null, because compareTo is called on both. Two instances are
		// equal only when both strings match exactly.
		if (getName().compareTo(fr.getName()) != 0) 
			{
			return false; 
			}
			  
		if (getType().compareTo(fr.getType()) 
				!= 0) 
			{
			return false;
			}
	  	  
		return true;
		}			
}
