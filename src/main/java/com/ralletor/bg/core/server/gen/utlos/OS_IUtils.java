package com.ralletor.bg.core.server.gen.utlos;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.Window;
import java.io.IOException;
import java.util.Hashtable;

/**
 * General OS specific utility's interface.<br> 
 * Methods declared in this interface are synchronized across all OS handler implementations.
 */
public interface OS_IUtils
{
  /**
   * Calulates the local filename corresponding with the provided <code>urlTarget</code>.
   * 
   * @param urlTarget the specified target
   * @return the calculated local filename, this might be null if it could not be locally resolved
   * @throws Exception when an error occurred during calculation of the filename
   */
  public String CalcLocalFileSpec(BG_TURL urlTarget) throws Exception;

  /**
   * Opens the <code>url</code> in the associated application or the associated file browser.
   * 
   * @param url the specified url
   * @return true if OK
   * @throws Exception 
   */
  public boolean OpenURL(BG_TURL url) throws Exception;

  /**
   * Opens the <code>urlString</code> in the associated application or the associated file browser.
   * 
   * @param urlString the specified url
   * @return true if OK
   * @throws IOException
   */
  public boolean OpenURL(String urlString) throws IOException;

  /**
   * Used to open a specified file with the associated application.
   * 
   * @param application the application to be used to open the file
   * @param fileName the specified file to be opened
   * @return true if OK
   */
  public boolean OpenFileWith(String application, BG_TURL fileName) throws Exception;

  /**
   * Used to open the specified files with the associated application.
   * 
   * @param application the application to be used to open the files
   * @param fileNames the specified provided files to be opened
   * @return true if OK
   */
  public boolean OpenFilesWith(String application, BG_TURL[] fileNames) throws Exception;

  /**
   * Asks the user to select an application to use as locating application
   * 
   * @param watching the parent window of the dialog
   * @return the application name, can be null
   */
  public String SelectApplication(Window watching);

  /**
   * Used to start the delivered BG application <code>applName</code>.
   * 
   * @param applName the specified BG application to be started
   * @throws Exception if application could not be started
   */
  public void StartBGAppl(String applName) throws Exception;


  /**
   * Set specific object attributes
   * @param attrs 
   */
  public void SetProperties(Hashtable<String, Object> attrs);
}
