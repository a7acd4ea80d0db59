package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;

/**
 * Helper class to streamline some common checks for TGF tickets tools
 */
public class TGFS_TUtl
{
    
    /**
     * Class cannot be instantiated;
     */
    private TGFS_TUtl()
    {
        
    }
    
    
    /**
     * Check if ALL tickets created are filtered on public or not
     * 
     * If all ticket creation should use public tickets only, we don't list all elements, only the public elements
     * 
     * @return true if only public elements should be used, or false if all elements may be used
     */
    static boolean canListPublicTicketsOnly()
	{
		// Same check as isShuttleModeEnforced: without the "tgf.usecomplexpanels" permission only
		// public tickets are listed.
		return !BG_TPerm.UAR("tgf.usecomplexpanels");
	}    
    public static boolean isShuttleModeEnforced()
	{
		return !BG_TPerm.UAR("tgf.usecomplexpanels");
	}
    
    public static boolean isShuttleModePreferred()
	{
    	// An unset preference counts as false.
    	Boolean b = (Boolean) PL_TPreferenceModel.getInstance().GetPreference("UseSimpleTickets");
		return (b==null) ? Boolean.FALSE : b;
	}

	public static boolean isShuttleMode()
	{
		// Enforcement wins; the preference only matters for users holding the permission.
		return (isShuttleModeEnforced() ? true : isShuttleModePreferred());
	}

    
    
}
