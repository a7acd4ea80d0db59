/*
 * Options model that finds folder-watcher profiles by listing the entries of an input folder. The
 * folder's URL comes from the configuration server. The lookup runs at most once, lazily, on the
 * first call to isConfigured, isProfilePresent, getDefaultProfile or getProfiles, and its results
 * are cached in fields. update() copies the "Profile" option into iProfile and falls back to the
 * first listed entry when no option is set.
 */
package com.ralletor.bg.core.server.workflowtasks.folderwatcher.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.io.File;

class
        WF_FolderWatcherTaskOptionsModel
        extends TGF_TDefaultOptionsModel {
    /**
     * Public, and also written by update() and setProfile. It may be null when neither an option
     * nor a default profile exists.
     */
    public String iProfile;
    private String iDefaultProfile = null;
    private String[] iAllProfiles = null;
    /**
     * Once true, no new lookup is made, even after a failed lookup.
     */
    private boolean iIsConfigurationFetched = false;
    private boolean iIsConfigured = false;
    private boolean iIsProfilePresent = false;

    /**
     * Returns false: the output section of the options panel stays enabled.
     */
    public boolean IsOutputSectionDisabled() {
        return false;
    }

    /**
     * Update the iProfile field that the current profile selected within the current instance of FolderWatcher.
     * If no profile is defined for the current instance, then the default profile is used.
     */
    @Override
    public void update() {
        // The cast expects the stored option to be a String.
        iProfile = (String) getOption("Profile");
        if (iProfile == null) {
            // The default is null when no profiles were found or the lookup failed.
            iProfile = getDefaultProfile();
        }
    }

    /**
     * Allow to delete a specific option from the current instance.
     */
    protected void removeOption(String iOption) {
        getOptions().remove(iOption);
    }

    protected boolean containsOption(String iOption) {
        return getOptions().containsKey(iOption);
    }

    public boolean isConfigured() {

        // Not synchronized itself, but getConfiguration is synchronized and checks the flag again.
        if (!iIsConfigurationFetched) {
            getConfiguration();
        }

        return iIsConfigured;
    }

    public boolean isProfilePresent() {

        if (!iIsConfigurationFetched) {
            getConfiguration();
        }

        return iIsProfilePresent;
    }

    public String getProfile() {
        return iProfile;
    }

    public void setProfile(String iProfile) {
        this.iProfile = iProfile;
    }

    public synchronized String getDefaultProfile() {

        if (!iIsConfigurationFetched) {
            getConfiguration();
        }

        return iDefaultProfile;
    }

    public synchronized String[] getProfiles() {

        if (!iIsConfigurationFetched) {
            getConfiguration();
        }

        return iAllProfiles;
    }

    private synchronized void getConfiguration() {
        // Second check under the lock, so concurrent callers do only one lookup.
        if (!iIsConfigurationFetched) {
            try {
                // Set before the lookup, so a failure is not retried. Every failing path leaves
                // iIsConfigured false.
                iIsConfigurationFetched = true;

                CFS_TProxy tConfigurationServerProxy = this.GetProxyProvider().GetConfigServerProxy();
                BG_TURL tInputFolderURL;
                File tInputFolder = null;

                try {
                    tInputFolderURL = (BG_TURL) tConfigurationServerProxy.Get("Resources/Tasks/Alwan/InputFolder");
                    // LocalName() gives the local path of the configured URL.
                    tInputFolder = new File(tInputFolderURL.LocalName());

                    if (tInputFolder.exists()) {

                        // Get all profiles in the current configuration.
                        iAllProfiles = tInputFolder.list();

                        // File.list returns null for a non-directory or an I/O error. Reading
                        // length then throws, the catch below runs, and iIsConfigured stays false.
                        if (iAllProfiles.length > 0) {
                            // The first entry in File.list order becomes the default: for the list
                            // {"A","B"}, the default is "A" and iIsProfilePresent is true.
                            iDefaultProfile = iAllProfiles[0];
                            iIsProfilePresent = true;
                        }

                        // Set even when the folder is empty, which the panel shows as "no
                        // profiles" rather than "not configured".
                        iIsConfigured = true;
                    } else {
                        iIsConfigured = false;
                    }
                } catch (Exception e) {
                    iIsConfigured = false;
                }
            } catch (Exception e) {
                // The outer catch covers a failure to get the configuration server proxy.
                iIsConfigured = false;
            }
        }
    }
}
