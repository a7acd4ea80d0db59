/*
 * File resource manager that inserts the given default folder as the first root, ahead of the
 * roots found by the base class.
 */
package com.ralletor.bg.print.preflight.client.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;

class ProfileMgr extends FileResourceMgr
{

    private BG_TURL defDir;
    private String defName;

    ProfileMgr(BG_TURL defaultDir, String defaultName)
            throws Exception
    {
        defDir = defaultDir;
        defName = defaultName;
    	System.out.println("ProfileMgr(dir=" + defDir + ", name=" + defName + ")");
        refresh();
    }

    /**
     * Errors while finding roots are printed and do not propagate, so construction still
     * completes.
     */
    protected void findRoots() throws Exception
    {
    	try
    	{
            super.findRoots();
        	addDirAsRoot();	
    	}
    	catch (Exception e)
    	{
			System.out.println("Errror setting roots in manager");
			e.printStackTrace();
    	}
    }

    protected BG_TURL addDirAsRoot() throws Exception
    {
        // A null default folder adds no extra root.
        if(defDir == null)
            return null;
        FileResource fr = new FileResource(defName, defDir, "ACC");
        iRoots.insertElementAt(fr, 0);
        return defDir;
    }
}
