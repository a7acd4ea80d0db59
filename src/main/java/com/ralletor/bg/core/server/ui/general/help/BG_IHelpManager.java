package com.ralletor.bg.core.server.ui.general.help;

/**
 * Interface which can be implemented for showing context helps in an application.
 * <p>
 * If this interface is implemented a mapping between widgets and help IDs is required.
 * This interface is only responsible to open the real context help after it has been
 * requested.
 *
 */
public interface BG_IHelpManager
{

    /**
     * Opens the context help for an existing help identifier.
     *
     * @param pHelpId The help ID to open. Never null.
     */
    void openContextHelp(String pHelpId);
}
