/*
 * Declares the contract for a link object that is first opened with ConnectFtp from a parameter
 * table, after which GetFile copies a source entry to a destination URL with an overwrite flag and
 * a backup URL, and List returns entries under a root, optionally including files. Close and
 * Cancel end or interrupt the link, and an Observer can be set and read back as its monitor.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Observer;

public interface NTF_IFtpLink
{
   /**
    * State codes are positive and error codes negative, so the sign alone tells them apart.
    */
   public static final Integer sStateFtpConnected    =      51;
   public static final Integer sStateFtpConnecting   =      52;
   public static final Integer sStateFtpGetting      =      63;
   public static final Integer sStateFtpGetted       =      64;
   public static final Integer sStateFtpDiring       =      65;
   public static final Integer sStateFtpDired        =      66;
   
   public static final Integer sErrConnSrvExc        =     -50;

   public static final Integer sErrFtpGetSrvExc        =     -81;
   public static final Integer sErrFtpGetting        =     -82;

   public static final Integer sErrFtpDirSrvExc        =     -83;
   public static final Integer sErrFtpDiring        =     -84;
   
   
   public String ConnectFtp( Hashtable<String, Object> aParams );
   public BG_TURL[] GetFile( NTF_TFTPFile aSrc, BG_TURL aDest, boolean qOverWrite, BG_TURL aBackup );
   public NTF_TFTPFile[][] List( String aRoot, boolean qInclFiles );
   
   public void Close();
   public void Cancel();
   
   public Observer GetMonitor();
   public void SetMonitor( Observer aMonitor );
   
}
