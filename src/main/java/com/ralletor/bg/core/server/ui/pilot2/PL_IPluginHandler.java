package com.ralletor.bg.core.server.ui.pilot2;

import java.util.Map;

/**
 * Handler for Pilot2 plugins.
 *
 */
public interface PL_IPluginHandler {

    // modes
    int sModeJobIdx=0;
    /**
     * Mode indices run from 0 to sNumberOfModes - 1 and are passed as the mode or index argument
     * of the visibility methods. PL_TPluginFilter maps "JM", "CM" and "OM" onto them. Adding a
     * mode means adding an index here and raising sNumberOfModes to match.
     */
    int sModeContainerIdx=1;
    int sModeOverviewIdx=2;
    
    // String keys
    String sSIcon="icon";
    /**
     * Key names for the entries that describe a plugin, such as its icon, class, type,
     * localization, license, shortcut, name, sort name, filter and category. They are plain string
     * keys, so their values must not change.
     */
    String sSClass="class";
    String sSType="type";
    String sSLoc="loc";
    String sSLicense="license";
    String sSShortcut="shortcut";
    String sSName="name";
    String sSSortAsName="sortAsName";
    String sSFilter="filter";
    String sSCategory="category";

    // number of modes
    int sNumberOfModes=3;

    /**
     * The administrators group as returned by the local plugin manager.
     */
    String sSGroupAdmins = "admins";
    /**
     * The configuration group as returned by the local plugin manager.
     */
    String sSGroupNormalUsers = "user";

    /**
     * Possible states for the "per-user" menu items.
     */
    int sUsersPluginStateNone = -1;
    /**
     * Only the three values -1, 0 and 1 are valid for getUsersPluginState and setUsersPluginState.
     * The value -1 means no per-user plugin menu state is active.
     */
    int sUsersPluginStateUAR = 0;
    int sUsersPluginStateViewPreferences = 1;
    /**
     * Retrieves the plugin specific visibility data from the Server, as well as the stored settings from the user.
     * With this stored information, plugin (and category) visibility can be resolved during a later moment.
     * This method should be called once during the application startup.
     *
     * @param userId A String representation of the user id.
     */
    void retrieveGlobalPluginSettings(String userId);

    /**
     * Stores all the "user" specific plugin settings, including the settings for the plugin category data, for the specified user.
     *
     * @param userId The user id.
     */
    void storeGlobalPluginSettings(String userId);

    /**
     * Verify whether a plugin is visible or not, based on user id, class name and current mode.
     *
     * @param userId The user Id.
     * @param className The class name of the plugin.
     * @param index Index of the plugin in the current mode.
     * @return A flag indicating whether or not the plugin is visible.
     */
    boolean isPluginVisible(String userId, String className, int index);

    /**
     * Verify whether the specified plugin requires administrator rights.
     *
     * @param className The plugin class name.
     * @return A flag indicating whether or not the plugin should be displayed in normal user mode.
     */
    boolean isAdministratorPlugin(String className);

    /**
     * Retrieves the config server xml structure.
     * The configserver is cached after first retrieval.
     *
     * @param alwaysFetch when true, always fetch the configserver.
     * @return The map representation of the complete configuration server data.
     * @throws Exception in case of an error while retrieving the configserver data.
     */
    Map getConfigServerData(boolean alwaysFetch) throws Exception;

    /**
     * Verify whether a plugin is allowed by the given user or not, based on user id, class name and current mode.
     *
     * @param userId    The user Id.
     * @param className The class name of the plugin.
     * @param index     Index of the plugin in the current mode.
     * @return True if the user id is admin or when the plugin is not an administrator plugin.
     */
    boolean isPluginAllowedByAdmins(String userId, String className, int index);

    /**
     * Sets the new visibility for a plugin and / or plugin category.
     * <p>
     * In this method, only the user specific plugin and category visibility settings are changed.
     * If the settings should be saved, the {@link #storeGlobalPluginSettings(String)} method should be called afterwards.
     *
     * @param userId            The user id.
     * @param aClassName        The class name of the plugin.
     * @param aMode             The current mode accessed by the plugin (JMB, etc)
     * @param aPluginVisible    The new visibility mode (true, false or null if there is no change).
     * @param aCategoryVisible  The new category visibility.
     */
    void setPluginVisible(String userId, String aClassName, int aMode,
                          Boolean aPluginVisible, String aCategoryVisible);

    /**
     * Stores all the plugin specific settings, including all the settings for the plugin category data, for all users.
     */
    void storeAllGlobalPluginSettings();

    /**Add listener*/
    void addPluginSettingsListener(PL_IPluginSettingsListener aListener);
    /**Remove listener*/
    void removePluginSettingsListener(PL_IPluginSettingsListener aListener);
    /**Notify change*/
    void firePluginSettingsChanged();

    /**
     * Get the current state of the per-user plugin menu items.
     *
     * @return the state, can be one of {@link #sUsersPluginStateNone}, {@link #sUsersPluginStateUAR} or
     *      {@link #sUsersPluginStateViewPreferences}.
     */
    int getUsersPluginState();

    /**
     * Set the state of the per-user plugin menu items.
     *
     * @param aState One state out of the following values: {@link #sUsersPluginStateNone},
     *      {@link #sUsersPluginStateUAR} or {@link #sUsersPluginStateViewPreferences}
     */
    void setUsersPluginState(int aState);

    /**
     * Gets the CFSKey of the plugin which is currently active.
     *
     * @return CFS Key or null.
     */
    String getCFSKey();
}
