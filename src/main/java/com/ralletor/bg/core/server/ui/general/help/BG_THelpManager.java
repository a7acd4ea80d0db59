package com.ralletor.bg.core.server.ui.general.help;

/**
 * Simple static wrapper class for {@link BG_IHelpManager} to easily request a help in a static context.
 *
 */
public class BG_THelpManager
{

    /** A singleton instance for the current help manager. */
    private static BG_IHelpManager mCurrentHelpManager;

    /**
     * Constructor.
     */
    private BG_THelpManager()
    {
    }

    /**
     * Registers a {@link BG_IHelpManager} which is used for all help requests in the current VM.
     *
     * @param pHelpManager The current active instance or null to clear all set information.
     */
    public static void setInstance(BG_IHelpManager pHelpManager)
    {
        // Replaces any earlier instance. Until one is set, or after setting null, getInstance
        // returns null and callers must check for it before requesting help.
        mCurrentHelpManager = pHelpManager;
    }

    /**
     * Returns the currently used {@link BG_IHelpManager}.
     *
     * @return The current help manager or null.
     */
    public static BG_IHelpManager getInstance()
    {
        return mCurrentHelpManager;
    }
}
