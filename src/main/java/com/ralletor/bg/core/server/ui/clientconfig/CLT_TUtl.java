/*
 * Static helpers for the client configuration tools: locate install directories from the class
 * path, parse key=value text, load and save properties, prompt for input, delete custom files and
 * print threads. Paths hang off the parent of the directory holding clientconfig.jar, for example
 * /opt/bg/lib gives /opt/bg/dat/custom.
 */
package com.ralletor.bg.core.server.ui.clientconfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

abstract class CLT_TUtl {

  /**
   * Re-prompts while the answer is empty; returns null when the user cancels or types the literal
   * text "null".
   */
  static String GetInputString(String caption, String prompt, String initVal) {
    int answerIsEmpty = 1;
    String answer = null;
    String cancel = "null"; 

    while(answerIsEmpty != 0) {
      answer = 
        (String)JOptionPane.showInputDialog(
          null,                                                                                // parent
          prompt,                                                                              // prompt message
          caption,                                                                             // caption
          JOptionPane.QUESTION_MESSAGE,                                                        // message-type 
          null,                                                                                // icon
          null,                                                                                // options array
          initVal );                                                                           // initial value
    
      if(answer == null)
        return(null);                                               
      if(cancel.compareTo(answer) == 0)
        return(null);                                               

      if(answer.length() > 0)
        answerIsEmpty = 0;
      }
    return(answer);
    }
                    
  // Parse string as property 
  //   object = [ws] property_name [ws] = [ws] property_value
  static String[] ParseProperty(String str) throws Exception {
    // Rejects both a missing '=' (-1) and a leading '=' (0, empty key). Only the first '=' splits,
    // so " a = b=c " gives ["a", "b=c"].
    int equal = str.indexOf('=');
    if(equal <= 0)
      throw new Exception("Parse property: missing =");
    
    // split and trim
    String result[] = new String[2];
    result[0] = str.substring(0, equal).trim();
    result[1] = str.substring(equal+1).trim();
    
    return(result);
    }

  
  // -------------------------------------------------------------------------
  // Read Properties
  // -------------------------------------------------------------------------
  static void LoadPropertiesFromFile(Properties props, File propFile)  {
    // A missing file leaves props unchanged; read errors are swallowed, so props may be only
    // partly loaded, and the stream is closed in every case.
    if( !propFile.exists() )
      return;
    FileInputStream is = null;
    try {
      is = new FileInputStream(propFile);
      props.load(is);
      }
    catch(Exception e) {
      }
    finally {
      try {
        if( is != null )
          is.close();
        }
      catch(Exception ce) {
        }
      }
    }        
        
  // -------------------------------------------------------------------------
  // Save Properties
  // -------------------------------------------------------------------------
  static void SavePropertiesToFile(Properties props, File propFile, String comment) throws IOException  {
    // Checking first lets the error message show the canonical path of a read-only file; a file
    // that does not exist yet is simply created.
    if( propFile.exists() && !propFile.canWrite() )
      throw new IOException("Could not overwrite:"+ propFile.getCanonicalPath());
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(propFile);
      props.save(os, comment);
      }
    finally {
      if( os != null )
        os.close();
      }
    }  
    

  // Determine Properties File
  static File LocatePropertiesFile(File classesDir) throws Exception {
    // Requires dat and dat/custom to exist and custom to be writable; bg.properties itself need
    // not exist yet.
    String parentDir = classesDir.getParent();
    if( parentDir == null )
      throw new Exception("No Parent Directory");

    File dirParent = new File(parentDir);
    File dirDat = new File(dirParent, "dat");                                 // Determine Directories
    if( !dirDat.exists() )
      throw new Exception("Non Existing Directory:"+ dirDat.getCanonicalPath());
    File dirCustom = new File(dirDat, "custom");
     if( !dirCustom.exists() )
      throw new Exception("Non Existing Directory:"+ dirCustom.getCanonicalPath());
    if( !dirCustom.canWrite() )
      throw new Exception("Non Writable Directory:"+ dirCustom.getCanonicalPath());
    
    return new File( dirCustom, "bg.properties");
    }

    
  // Delete Custom Files
  static void DeleteCustomFiles(File classesDir) throws Exception {
    // Runs the same directory checks as LocatePropertiesFile, then deletes each entry in custom.
    // It stops at the first entry that cannot be deleted, such as a non-empty subdirectory, and
    // keeps the deletions already made.
    String parentDir = classesDir.getParent();
    if( parentDir == null )
      throw new Exception("No Parent Directory");

    File dirParent = new File(parentDir);
    File dirDat = new File(dirParent, "dat");                                 // Determine Directories
    if( !dirDat.exists() )
      throw new Exception("Non Existing Directory:"+ dirDat.getCanonicalPath());
    File dirCustom = new File(dirDat, "custom");
     if( !dirCustom.exists() )
      throw new Exception("Non Existing Directory:"+ dirCustom.getCanonicalPath());
    if( !dirCustom.canWrite() )
      throw new Exception("Non Writable Directory:"+ dirCustom.getCanonicalPath());
    
    String files[] = dirCustom.list();
    for(int i=0; i<files.length; i++) {
      File aTmpFile = new File(dirCustom, files[i]);
      if( !aTmpFile.delete() )
        throw new Exception("Could not delete "+ aTmpFile.getCanonicalPath());
      }    
    }
    

    
  // -------------------------------------------------------------------------
  // Find the class path entry containing the given name and return its directory
  static File LocateClassesDir(String sep) throws Exception {
    // Takes the first class path entry whose text contains sep anywhere. For example,
    // "/opt/bg/lib/clientconfig.jar:/x" gives /opt/bg/lib.
    String paths = System.getProperty("java.class.path");
    String separator = System.getProperty("path.separator");
    StringTokenizer tokens = new StringTokenizer(paths, separator);
    
    String token = null;
    boolean found = false;
    
    while( !found && tokens.hasMoreTokens() ) {
      token = tokens.nextToken();
      if( token.lastIndexOf(sep) != -1 )
        found = true;
      }
    
    if( !found ) 
      throw new Exception("Classes Directory not found."); 
    
    File file = new File(token);
    // A bare relative entry like "clientconfig.jar" has no parent, so it is made absolute against
    // the working directory first.
    if( file.getParent() == null )
      file = file.getAbsoluteFile();
    return new File(file.getParent());        
    }

  public static void ShowRunningThreads() {
     Thread[] threads = new Thread[Thread.activeCount()];
     // activeCount is only an estimate, so the loop uses the count enumerate actually filled.
     int count = Thread.enumerate(threads);
     System.out.println("-Threads:--------");
     for (int i = 0; i < count; i++) {
        System.out.println(threads[i].toString()+"deamon:"+threads[i].isDaemon()+" alive: "+threads[i].isAlive());
     }
     System.out.println("-----------------");
  }    
}
