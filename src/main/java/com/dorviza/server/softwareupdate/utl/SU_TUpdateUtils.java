package com.dorviza.server.softwareupdate.utl;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

public final class SU_TUpdateUtils
{

    /**
    * Method getLocalFolders
    * @param inDebug - set to true for structuring the folders for debugging, and false for release.
    * @return the local folders to update
    */
    public static String[] getLocalFolders(boolean inDebug)
    {
        // Built once and cached, so the inDebug of the first call decides the result for all later
        // calls. This is not synchronized, and all callers get the same array, so changing it
        // affects everyone.
        if (sLocalFolders==null)
        {
            if (BG_TSystem.MAC_OS_X)
            {
                // no separate debug folders on MacOS X
                sLocalFolders = new String[4];
                sLocalFolders[0] = ".prog/classes";
                sLocalFolders[1] = ".prog/bin";
                sLocalFolders[2] = ".prog/dat";
                // On macOS the fourth local entry is the empty string.
                sLocalFolders[3] = "";
            }
            else
            {
                sLocalFolders = new String[4];
                sLocalFolders[0] = inDebug?"classes_dbg":"classes";
                sLocalFolders[1] = inDebug?"bin_x64dbg":"bin";
                sLocalFolders[2] = "com_win";
                sLocalFolders[3] = "dat";
            }
        }
        return sLocalFolders;
    }


    public static String[] getServerFolders()
    {
        // Cached like the local folders. Both platforms give four entries, chosen by
        // BG_TSystem.MAC_OS_X.
        if (sServerFolders==null)
        {
            if (BG_TSystem.MAC_OS_X)
            {
                // on MacOS X folders do not have debug/release target
                sServerFolders = new String[4];
                sServerFolders[0] = "mac/classes";
                sServerFolders[1] = "mac/bin";
                sServerFolders[2] = "mac/dat";
                sServerFolders[3] = "mac/apps";
            }
            else
            {
                sServerFolders = new String[4];
                sServerFolders[0] = "win/classes";
                sServerFolders[1] = "win/bin";
                sServerFolders[2] = "win/com_win";
                sServerFolders[3] = "win/dat";
            }
        }
        return sServerFolders;
    }


    private SU_TUpdateUtils()
    {
        super();
    }


    /** Static data of TUpdateUtils */
    private static String[] sLocalFolders;
    private static String[] sServerFolders;


}
