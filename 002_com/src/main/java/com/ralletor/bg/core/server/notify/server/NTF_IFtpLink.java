package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Observer;

/**
 * FTP side of a link: connect with ConnectFtp, then List or GetFile, and finish with Close. Status
 * codes are positive and error codes negative.
 */
public interface NTF_IFtpLink
{
  // Status codes.
  public static final Integer sStateFtpConnected = new Integer(51);
  public static final Integer sStateFtpConnecting = new Integer(52);
  public static final Integer sStateFtpGetting = new Integer(63);   
  public static final Integer sStateFtpGetted = new Integer(64);   
  public static final Integer sStateFtpDiring = new Integer(65);   
  public static final Integer sStateFtpDired = new Integer(66);   

  // Error codes.
  public static final Integer sErrConnSrvExc = new Integer(-50);
  /**
   * Each code is a distinct Integer made with new Integer, so compare codes with equals. Using ==
   * against another Integer holding the same number gives false.
   */
  public static final Integer sErrFtpGetSrvExc = new Integer(-81);
  public static final Integer sErrFtpGetting = new Integer(-82);
  public static final Integer sErrFtpDirSrvExc = new Integer(-83);
  public static final Integer sErrFtpDiring = new Integer(-84);

  /**
   * If already connected, it disconnects first.
   * Called by the NTF_IUploadLink.
   * @param	FtpSettings	Settings for the connection.
   * @return 	Error string if problems. Null otherwise.
   */
  public String ConnectFtp(Hashtable<String,Object> FtpSettings);


  /**
   * This method transfers a blocking file from the remote (FTP server) to 
   * the local filesystem (Bizgate turl)
   * @param ftpFile MUST be an ftp url part (NTF_TFTPFile like).
   * @param szOptions file conversion options
   */
  public BG_TURL[] GetFile(NTF_TFTPFile ftpFile, BG_TURL bgTurl, boolean bFlatten, BG_TURL szOptions);

 /**
   * Cancels the active ftp listing or upload. 
   */
  public void Cancel();

  /**
   * Returns a reference to the Observer of this class.
   * @return the observer.
   */
  public Observer GetMonitor();

  /**
   * Sets the TMonitor for tracking this class actions.
   */
  public void SetMonitor(Observer monitor);

  /**
   * Terminates the connection to remote. 
   * This method MUST be called after the last call to
   * the ConnectFtp method.
   */
  public void Close();

  
  
  /**
   * Lists the files on the remote.
   */
  public NTF_TFTPFile[][] List(String serClientId, boolean bIncludeExt);


  
  
}
