/*
 * Asks for confirmation, then deletes the files in dat/custom beside the classes directory found
 * from the clientconfig.jar class path entry, and shows any failure before exiting.
 */
package com.ralletor.bg.core.server.ui.clientconfig;

import javax.swing.JOptionPane;

public class CLT_TPrepareUnInstall {

  public static void main(String args[]) {
    int result = JOptionPane.showConfirmDialog(null, "Are you sure ?", "Prepare Uninstallation", JOptionPane.YES_NO_OPTION);
    if(JOptionPane.YES_OPTION != result)                    // canceled
      System.exit(0); 
    
    try {
      CLT_TUtl.DeleteCustomFiles(CLT_TUtl.LocateClassesDir("clientconfig.jar"));
      }
    catch(Exception wrt) {
      JOptionPane.showMessageDialog(null,wrt.getMessage(), "Prepare Uninstallation Failed", JOptionPane.ERROR_MESSAGE);
      }

    System.exit(0);          
    }
  }
