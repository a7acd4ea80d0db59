package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

/**
 * Manages the current ticket for the step it is defined for.
 */
class TGFS_TTicketModel implements BG_IFreeable {
	//
    // constants
    //  
     
    static final String sUntitled = "untitled";
    
    //
    // fields 
    //
    
    private String iCurrFullTicName = null;  // current full source name

    //
    // methods
    //

    //
    // ticket selection
    //

    /**
     * Returns the current full source ticket name.
     */
    String getCurrentNamedTicket()
    {
        return iCurrFullTicName;
    }

    String getCurrentShortTicketName() {
    	String name = null;
    	if (iCurrFullTicName != null) {
    		// Null when no ticket is selected.
    		name = TGFS_TTicket.ShortTicketName(iCurrFullTicName);
    	}
    	
    	return name;
    }
    
    /**
     * Signals the selection of a source ticket.
     */
    void NamedTicketSelected(final String tn)
    {
    	SetCurrentNamedTicket(tn);
    }
    
    /**
     * Changes the task name of the current source ticket.
     */
    void ChangeTaskName(String task)
    {
        if (iCurrFullTicName != null) {
        	String folder = TGFS_TTicket.JobFolderFromTicketName(iCurrFullTicName);
        	String name = TGFS_TTicket.ShortTicketName(iCurrFullTicName);
            iCurrFullTicName = TGFS_TTicket.MakeFullTicketName(folder, task, name);
        } else {
            // Without a current ticket, a name is built with a null folder and sUntitled as its
            // short name.
            iCurrFullTicName = 
                TGFS_TTicket.MakeFullTicketName(null, task, sUntitled);
        }
    }
    
    /**
     * Changes the short name of the current source ticket.
     */
    void ChangeTicketName(String tn)
    {
        // Unlike ChangeTaskName, this call does nothing when no ticket is selected.
        if (iCurrFullTicName != null) {
        	String folder = TGFS_TTicket.JobFolderFromTicketName(iCurrFullTicName);
        	String task = TGFS_TTicket.TaskNameFromTicketName(iCurrFullTicName);
            iCurrFullTicName = TGFS_TTicket.MakeFullTicketName(folder, task, tn);
        } 
    }

    private void SetCurrentNamedTicket(String fullTicName)
    {
    	iCurrFullTicName = fullTicName;
    }
    

    /**
     * Frees the object.
     */
	public void BGFree() {
		try { 
			// After freeing, the getters return null until a ticket is selected again.
			iCurrFullTicName = null;
		} catch (Throwable t) { 
		}
	}
}
