package com.ralletor.bg.core.io.pitstoptask.client;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;

class ProfileMgr extends FileResourceMgr
{
  private BG_TURL   defDir;
  private String    defName;
  
  ProfileMgr(BG_TURL aDefDir, String aDefName) throws Exception
  { defDir=aDefDir; defName=aDefName;
    // defDir and defName are assigned before refresh(), so they are already set if the refresh
    // rebuilds the roots through addDirAsRoot().
    refresh();
  }

  /** setup the <b>Roots</b> (the initial resources).
  *
  *  Redefined from the generic <code>FileResourceMgr.findRoots()</code>
  *  method first to populate the manager with all 'normal' roots by calling
  *  <code>super.findRoots()</code> and then adds an additional root for the
  *  default directory, placed on top of the others.
  *  Errors are printed and otherwise ignored.
  */
  protected void findRoots() throws Exception
  {
    // A failure in super.findRoots() also skips the default root; neither error reaches the
    // caller.
    try 
    {
        super.findRoots();
        addDirAsRoot();
    } 
    catch (Exception e) 
    {
        System.out.println("Error setting roots in manager");
        e.printStackTrace();
    }
  }

  /** adds the default directory as the first root.
  *  @return The default directory, or null if none is set.
  *  @exception Exception If anything goes wrong.
  */
  protected BG_TURL addDirAsRoot() throws Exception 
  {
      // With no default directory, the root list is left as the superclass built it.
      if (defDir==null) return null;
      FileResource theRes=new FileResource(defName, defDir,"ACC");
      // Index 0 puts the default directory before all other roots.
      iRoots.insertElementAt(theRes,0);
      return defDir;
  }
}
