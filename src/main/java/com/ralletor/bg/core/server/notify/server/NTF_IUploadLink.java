/*
 * Moves files between local files or streams and BG_TURL locations: the PushFile methods send data
 * out, and the PullFile methods write a remote file into a local File or an OutputStream. Progress
 * goes to the Observer returned by GetMonitor. Status codes are positive and error codes negative.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observer;

public interface NTF_IUploadLink 
{
  /**
   * Autoboxed from int literals, and all values lie within -128..127, where Integer.valueOf hands
   * back shared instances; equals is still the dependable comparison.
   */
  public static final Integer sStateConnected = 1;
  public static final Integer sStateUploaded = 2;
  public static final Integer sStateUploading = 3;
  public static final Integer sStateDirUploading = 4;
  public static final Integer sStateDirUploaded = 5;   
  public static final Integer sStateMkdired = 6;   
  public static final Integer sStateCompleted = 11;   
  public static final Integer sStateDownloading = 23;         
  public static final Integer sStateDownloaded = 24;         
  public static final Integer sStateClosing = 35;         
  public static final Integer sStateClosed = 36;         
  
//error codes
  public static final Integer sErrSourceUnAccessible = -5;         
  public static final Integer sErrUploading = -6;         
  public static final Integer sErrDownloading = -26;         
  public static final Integer sErrClosing = -7;         
  public static final Integer sErrIsClosed = -8;         
  public static final Integer sErrUplNoLock = -9;         
  public static final Integer sErrUplSrvExc = -10;         
  public static final Integer sErrUnConnectable = -11;         


	public int PushFile(File file, BG_TURL dest);
	public int Push1File(File file, BG_TURL dest, String filename);
	/**
	 * An InputStream cannot report its total size, so the caller passes the byte count in length.
	 */
	public int PushFile(InputStream is, long length, BG_TURL dest);
	public int PullFile(BG_TURL turl, File localfile);
	public int PullFile(BG_TURL turl, OutputStream out);
	public void Close();
	public Observer GetMonitor();
	public void Cancel();
	public void SetUserId(String szUid);

	
}
