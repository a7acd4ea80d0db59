package com.ralletor.bg.core.server.ui.cfsedt;

/**
 * A minimal common interface for several panels using the same tree and option panel
 */
interface CFS_IMainPanel
{
    /**
     * Force refresh at the panel
     */
    void refresh();

    /**
     * Show a plug-in in the given panel
     * 
     * @param aPlugIn plug-in to be shown in the panel
     */
    void showPlugin( final CFS_IPlugIn aPlugIn );

    /**
     * Update the proper plug-in in the panel and refresh the tree accordingly
     * 
     * @param aPlugIn plug-in to be refreshed
     */
    void refreshPlugin( final CFS_IPlugIn aPlugIn );

}
