/*
 * Carries a ticket name to a ticket editor and, when run, has that editor load the ticket, so the
 * load can be handed to whatever executes this Runnable.
 */
package com.ralletor.bg.pack.trapkernel.panel;

class T2K_TTicketEditorEvent implements Runnable {
	
    private T2K_TTicketEditor iEditor;
    private String iTicketName;
    private String iOutputName;
    private boolean iSetOutputName;

    public T2K_TTicketEditorEvent(T2K_TTicketEditor aEditor, String aTicket) {
        iEditor      = aEditor;
        iTicketName  = aTicket;
        iSetOutputName = false;
    }
    
    public T2K_TTicketEditorEvent(T2K_TTicketEditor aEditor, String aTicket, String aOutputName) {
        iEditor      = aEditor;
        iTicketName  = aTicket;
        iOutputName  = aOutputName;
        iSetOutputName = true;
    }
    
    public void run() { 
		// LoadTicket prefixes the name with the editor's ticket folder path, and it shows an error
		// box rather than throwing if loading fails.
		iEditor.LoadTicket(iTicketName);
    }
}
