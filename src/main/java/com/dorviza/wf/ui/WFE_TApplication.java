package com.dorviza.wf.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

/**
 * Describes one workflow construct offered by the editor. Icons and localized strings are resolved
 * on first access and then cached for the object's lifetime.
 */
public class WFE_TApplication {
	
	private String		iType;
	private String		iIconName;
	private String		iNameLocKey;
	private String		iCategory;
	private String		iWFNodeClassName;
	
	private BG_TImageIcon	iIcon			= null;
	private BG_TImageIcon	iSmallIcon		= null;
	private String			iLocalizedName	= null;
	private String			iLocalizedCategory = null;
	
	/**
	 * Create a new object.
	 * 
	 * @param inType type of the construct
	 * @param inIconName filename of the icon
	 * @param inNameLocKey localization key for the name of the construct 
	 * @param inCategory category of the construct
	 * @param inWFNodeClassName WFE_TWFNode class
	 */
	WFE_TApplication( String inType, 
					  String inIconName, 
					  String inNameLocKey, 
					  String inCategory,
					  String inWFNodeClassName ) {
		
		// The constructor is package-private, so instances can only be created from
		// com.dorviza.wf.ui, such as by the static table in WFE_TApplicationHandler.
		iType = inType;
		iIconName = inIconName;
		iNameLocKey = inNameLocKey;
		iCategory = inCategory;
		iWFNodeClassName = inWFNodeClassName;
	}
	
	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return iType;
	}
	
	/**
	 * @return Returns the icon.
	 */
	public BG_TImageIcon getIcon() {
		// Loaded on the first call only. If LoadImageFor yields null, the field stays null and the
		// load is repeated on the next call.
		if(iIcon==null)
			iIcon = BG_TImageIcon.LoadImageFor( iIconName );
		
		return iIcon;
	}
	
	/**
	 * @return Returns the small icon.
	 */
	public BG_TImageIcon getSmallIcon() {
		// The small variant's name is the icon name plus "_xs", e.g. "wf_construct_fork" becomes
		// "wf_construct_fork_xs".
		if(iSmallIcon==null)
			iSmallIcon = BG_TImageIcon.LoadImageFor( iIconName+"_xs" );
		
		return iSmallIcon;
	}
	
	/**
	 * @return Returns the localized name.
	 */
	public String getLocalizedName() {
		if(iLocalizedName==null)
			iLocalizedName = Loc.translate( iNameLocKey );
		
		return iLocalizedName;
	}
	
	
	/**
	 * @return Returns the category.
	 */
	public String getCategory() {
		return iCategory;
	}
	
	/**
	 * @return Returns the localized category.
	 */
	public String getLocalizedCategory() {
		if(iLocalizedCategory==null)
			iLocalizedCategory = Loc.translate( "taskgroups."+iCategory );
		
		return iLocalizedCategory;
	}
	
	/**
	 * @return Returns the WFE_TWFNode class.
	 */
	public String getWFNodeClassName() {
		return iWFNodeClassName;
	}
}
