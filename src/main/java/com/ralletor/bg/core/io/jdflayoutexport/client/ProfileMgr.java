/*
 * Lists file resources from the roots found by the base manager, with an optional default
 * directory inserted as the first root; the constructor stores that directory and name, then calls
 * refresh.
 */
package com.ralletor.bg.core.io.jdflayoutexport.client;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;

/** Class used to access files in repository */
class ProfileMgr extends FileResourceMgr
{
	private BG_TURL defDir;
	private String  defName;

	ProfileMgr(BG_TURL defDir, String defName) throws Exception
	{
		this.defDir  = defDir;
		this.defName = defName;
		
		refresh();
	}
	
	
	
	
	protected void findRoots() throws Exception
	{
		// Failures from either step are printed and swallowed, so the manager keeps whatever roots
		// were set.
		try
		{
			super.findRoots();
			addDirAsRoot();
		}
		catch(Exception x)
		{
			System.out.println("Error setting roots in manager");
			x.printStackTrace();
		}
	}
	
	/** Puts the default directory first among the roots */
	protected BG_TURL addDirAsRoot() throws Exception
	{
		// With no default directory the roots stay unchanged and null is returned.
		if(defDir == null) return null;

		FileResource dir = new FileResource(defName,defDir,"ACC");
		iRoots .insertElementAt(dir,0);

		return defDir;
	}


}
