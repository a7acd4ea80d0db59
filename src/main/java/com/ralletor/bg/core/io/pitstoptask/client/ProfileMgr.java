package com.ralletor.bg.core.io.pitstoptask.client;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;

/*--------------------------------------------------------------*/
/**
 * A resource manager for browsing in the PitStop profile files which are
 * not located in a place that the default manager will find (and thus default is useless)
 */
class ProfileMgr extends com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr {

    /**
     * When this is null, findRoots adds no extra root and keeps only the inherited ones.
     */
    private BG_TURL mDefaultDirectory;
    private String mDefaultName;

    public ProfileMgr(BG_TURL aDefaultDir, String aDefaultName) throws Exception {
        super();
        
        mDefaultDirectory = aDefaultDir;
        mDefaultName = aDefaultName;

        // Runs after both fields are assigned, so the roots can use the directory and name.
        refresh();
    }

    protected void findRoots() throws Exception
    {
        try {
            // Failures in either step are printed and swallowed, so the manager keeps whatever
            // roots were set up to that point.
            super.findRoots();
            addDirAsRoot();
        }
        catch (Exception e)
        {
            // Report the problem
            System.out.println("Error setting roots in manager");
            e.printStackTrace();
        }        
    }
   
    /**
     * Setup the folder as root and navigate to it
     */
    private BG_TURL addDirAsRoot() throws Exception {
        if (mDefaultDirectory == null) {
            return (null);
        }
        
        // Insert as the first root
        FileResource root = new FileResource(mDefaultName, mDefaultDirectory, "ACC");
        // Inserting at index 0 lists the PitStop folder before the inherited roots and makes it
        // the current resource.
        iRoots.insertElementAt(root,0);
        
        // Set current resource as the root and navigate to it
        setCurrentResource(root);
        
        // Return the folder used as root
        return (mDefaultDirectory);
    }

}
