package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;

/**
 * Filter in charge of filtering the plugin categories.
 */
public class PL_TPluginFilter implements BG_IFilter<PL_IPluginProxy> {

    private int mMode;
    private PL_IPluginHandler mPluginHandler;
    private boolean mIsAdministrator;

    /**
     * Constructor.
     *
     * @param aHandler The creating plugin handler.
     * @param aMode The mode (Job-Manager, Container Manager, etc) for which this filter is made.
     */
    public PL_TPluginFilter(PL_IPluginHandler aHandler, String aMode) {
        mPluginHandler = aHandler;

        // A mode other than "CM", "JM" or "OM" leaves the index at -1, and that value is passed on
        // to isPluginVisible. A null mode throws a NullPointerException.
        int index = -1;
        if (aMode.equals("CM")) {
            index = PL_IPluginHandler.sModeContainerIdx;
        } else if (aMode.equals("JM")) {
            index = PL_IPluginHandler.sModeJobIdx;
        } else if (aMode.equals("OM")) {
            index = PL_IPluginHandler.sModeOverviewIdx;
        }

        mMode = index;
        // Admin status is captured once when the filter is built. A later change of user or role
        // is not seen by this filter.
        mIsAdministrator = UserInfo.getCurrentUser().isAdmin();
    }

    /**
     * The filter method returns whether the plugin may be present or not.
     *
     * @param aObject The plugin proxy for which we will check the visibility.
     * @return A flag indicating if the {@code aObject} must be visible in current mode or not.
     */
    public boolean include(PL_IPluginProxy aObject) {
        // Properly handle the plugin visibility here.
        String className = aObject.getClassName();

        // The admin restriction is checked before visibility. A non-admin never sees an admin
        // plugin, whatever the visibility settings say.
        if (!mIsAdministrator) { // If we are NOT an administrator.
            boolean isAdminPlugin = mPluginHandler.isAdministratorPlugin(className);
            if (isAdminPlugin) { // And this IS an administrator plugin...
                return false;
            }
        }

        // Visibility check.
        String userId = PL_TFrameContext.GetUser().GetUserId();
        boolean isVisible = mPluginHandler.isPluginVisible(userId, className, mMode);
        if (!isVisible) {
            return false;
        }

        return true;
    }
}
