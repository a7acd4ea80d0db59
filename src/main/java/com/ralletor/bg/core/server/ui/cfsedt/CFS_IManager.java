package com.ralletor.bg.core.server.ui.cfsedt;

import java.awt.Window;

/**
 * This interface must be implemented by applications wishing to open the configuration window for any individual component.
 */
public interface CFS_IManager
{
    /**
     * Opens the configuration window for the given component
     *
     * @param parent the parent Frame that should be used
     * @param componentId the id of the component to configure
     */
    public default void openConfig( Window parent, String componentId )
    {
        // Passes null as the option child name, so no particular option child is matched.
        openConfig( parent, componentId, null );

    }

    /**
     * Opens the configuration window for the given component
     *
     * @param parent          The parent that should be used
     * @param componentId     The id of the component to configure
     * @param optionChildName The value of the plug-in option COL_VALUE that should be matched
     */
    public default void openConfig( Window parent, String componentId, String optionChildName )
    {
        // Every default overload ends up here with nulls filled in, so an implementation only has
        // to provide the four-argument method.
        openConfig( parent, componentId, optionChildName, null );

    }

    /**
     * Opens the configuration window for the given component
     *
     * @param parent          The parent that should be used
     * @param componentId     The id of the component to configure
     * @param optionChildName The child name
     * @param subComponentId  The sub-component
     */
    public void openConfig( Window parent, String componentId, String optionChildName, Object subComponentId );

}
