/*
 * A database configuration group node whose children are plug-ins listed under
 * "Tools/CFGDBPlugIns" in the config server tree. The children are filled lazily: the first
 * getChildCount call loads each listed class and inserts it if its license is null or accepted by
 * BG_TPerm.FlexInfo. The static block registers the translation databases before the constructor
 * translates its caption.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultGroupPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import javax.swing.JPanel;

public class DB_TCFGRoot extends CFS_TDefaultGroupPlugIn {
	
	private boolean iInitialized = false;

  // Register the translation databases used by this plug-in
  static {
    try {
      Loc.addDatabase("cfshis");
      Loc.addDatabase("servertests");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  // Public Methods
  public DB_TCFGRoot() {
    super(Loc.translate("cfshis.cap.DBConfig"), new BG_TImageIcon ("Config_AE-Database"));
  }
  
  @Override
  public int getChildCount() {
	  // The flag is set before createNodes runs, so nodes are created at most once, even if
	  // loading fails partway.
	  if ( ! iInitialized ) {
	    iInitialized = true;
	    createNodes();
	  }
	  
	  return super.getChildCount();
  }
  
  public String GetLicense() {
    // createNodes inserts any plug-in whose license is null without checking it.
    return null;
  }
  
  public JPanel GetConfigPanel() {
    BG_TPageBox panel = new BG_TPageBox();
    return panel;
  }
  
  public void BGFree() {
  }


  private void createNodes() {
  	
	 String[] classNames = null;
	 try {
		 // If this lookup fails, classNames stays null and the loop below does nothing, leaving
		 // the node without children.
		 classNames = ((BG_TTree)Finder.getConfigServer().Get("Tools/CFGDBPlugIns")).GetChildrenList();
	 } catch (Exception e) {
		 e.printStackTrace();
	}
  	
    // Counts only inserted plug-ins, so accepted ones take consecutive positions in list order.
    int ix = 0;
    for ( int i = 0; classNames != null && i < classNames.length; i++ ) {
      try {
        // Each class needs a no-argument constructor and must implement CFS_IPlugIn; a failing
        // class is printed and skipped, and the others still load.
        CFS_IPlugIn wPlugIn = (CFS_IPlugIn)getClass().getClassLoader().
             loadClass( classNames[ i ] ).newInstance( );
        String license = wPlugIn.GetLicense();
        if ( license == null || BG_TPerm.FlexInfo(license)) {
              insert(wPlugIn, ix++);
        }
      } catch ( Exception e ) {
    	e.printStackTrace();
      }
    }
  }
  

}
