/*
 * Serves FTP requests from a link peer, and each instance holds at most one FTP session. An
 * "ftpcon" command opens the session, and "ftpdir" listings and "ftpget" downloads then use it.
 * Both of those fail with "Not connected to FTP site" when no connected client exists. Listings
 * come from a helper client that splits the server listing into directories and files, retrying
 * for FTPS data protection and for unparsable replies. Downloads walk directories recursively; for
 * each file they report to the peer and read back a Boolean that can cancel the rest. A failed
 * listing drops the session, so another "ftpcon" is needed before further commands.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.dorviza.utl.ftp.ApacheFtpClient;
import com.dorviza.utl.ftp.F_TSrvInfo;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.log4j.Logger;

final class NTF_TUploadFtpServer extends NTF_TLinkServer
{
	/**
	 * The one session shared by all commands; it is replaced by each "ftpcon" and set to null on
	 * stop or after a listing failure.
	 */
	private  TFTPClient iFTPClient;	    	    	

	NTF_TUploadFtpServer (String anAppl, int aServerPort, 
			     Logger aLogger)
	{
		super (anAppl, aServerPort, aLogger);
		
	}
	    
	NTF_TUploadFtpServer (Socket aSocket, Logger aLogger)
    {
        super (aSocket, aLogger);
    }

   
	protected void WhenStopped ()
	{
		// Logs out only while still connected but always disconnects, logging any error at debug;
		// "ftpcon" also calls this to close the previous session before opening a new one.
		if (iFTPClient != null)
		{
			iLogger.info ("Freeing FTP client to " + iFTPClient.GetHost ());
			try
			{
				if (iFTPClient.iApacheFTPClient.isConnected ())
				{
					iFTPClient.iApacheFTPClient.logout ();
				}
				iFTPClient.iApacheFTPClient.disconnect ();
			}
			catch (Throwable e) 
			{
				iLogger.debug ("Freeing FTP client failed.", e);
			}
			iFTPClient = null;
		}
	}
	
	public void Handle (Hashtable aOperation) throws Exception
	{                
		String aCmd = (String) aOperation.get ("cmd");		
		if ("ftpcon".equals (aCmd))
		{					
			if (this.iFTPClient != null)
			{
				WhenStopped ();
			}
			iFTPClient = FtpConnect (aOperation);
			// The "ftpcon" reply is the client's root directory, TRUE when connected without one,
			// or FALSE when connect or login failed.
			Object aConn = Boolean.FALSE;
			if (iFTPClient != null)
			{
				aConn = iFTPClient.GetRootDir ();
				if (aConn == null)
				{
					aConn = Boolean.TRUE;
				}
			}			
			WriteObj (aConn);		
		}
		else if ("ftpget".equals (aCmd))
		{
			FtpGet (aOperation, new TDownLoadFeedBacker ());
		}
		else if ("ftpdir".equals (aCmd))
		{				
			NTF_TFTPFile aDirListing = FtpDir (aOperation);
			WriteObj (aDirListing);
		}
		else
		{
			throw new Exception ("not implemented yet");
		}		
	}  
	/**
	 * Holds the cancel state of one download: each report is written to the peer and, except for
	 * "DOWNLOAD_DONE", a Boolean answer is read back, where TRUE cancels the remaining files.
	 */
	private class TDownLoadFeedBacker 
	{
		
		
		boolean IsCanceled ()
		{
			return iCanceled;
		}
		private void SetCanceled (boolean aCanceled)
		{
			// Cancellation is sticky: once true, a later FALSE answer cannot reset it.
			if (iCanceled == false)
			{
				iCanceled = aCanceled;
			}
		}
		public void update (Object aObj, Object anArg) throws IOException 
		{
			RuntimeException aUnexpected = null;
			try					
			{	
				WriteObj (anArg);
				if (! "DOWNLOAD_DONE".equals (anArg))
				{
					// Anything but a Boolean, including null, ends in the Throwable handler below
					// and cancels the download.
					Object aConf = ReadObj ();
					if (!(aConf instanceof Boolean))
					{
						throw new Exception ("Unexpected response:" +
								aConf.getClass ().getName ());
					}
					Boolean aCancel = (Boolean) aConf;
					SetCanceled (aCancel);
				}				
			}
			catch (IOException anIOE)
			{
				// A link I/O error cancels and propagates, while any other problem cancels but is
				// only logged, so the caller carries on and sees the flag.
				SetCanceled (true);
				throw anIOE;
			}
			catch (Throwable anE)
			{
				SetCanceled (true);
				iLogger.error ("unexpected, trying to continue...", anE);
			}
			
		}
		void SendFileEvent (BG_TURL aUrl, boolean aTransferState)
		{
			NTF_TUploadFtpServer.this.SendFileEvent (null, aUrl, "NEW", 
						   aTransferState);
		}
		private boolean iCanceled = false;
	}

	private static class TFTPClient extends ApacheFtpClient
	{
		
		public TFTPClient (boolean aSecure, String aHost, String aUserName, String aPassword, long aTimeout, Logger aLogger)
				throws Exception
		{
			super(aSecure, aHost, aUserName, aPassword, aTimeout, aLogger);
		}
		
		
		/**
		 * Lists the current working directory and returns directories plus symbolic links at index
		 * 0 and plain files at index 1; null entries, "." and "..", and entries of any other type
		 * are left out.
		 */
		NTF_TFTPFile [] [] listFilesAndDirs () throws IOException, FTPConnectionClosedException
		{
			RuntimeException ex = null;
			FTPFile [] theFiles = null;
		    try
		    {
		    	theFiles =  this.iApacheFTPClient.listFiles();
		    	int aReplyCode = iApacheFTPClient.getReplyCode ();
		    	
		    	// On a 5xx reply over FTPS, PBSZ 0 and PROT P (private data channel) are sent and
		    	// the listing is retried once; over plain FTP the reply code is only logged.
		    	if (FTPReply.isNegativePermanent (aReplyCode))
		    	{
		    		if (iApacheFTPClient instanceof FTPSClient)
		    		{
			    		iLogger.info ("Setting FTP.PROTP on " + GetHost ());
		    			FTPSClient aClnt = ((FTPSClient) iApacheFTPClient);
			    		aClnt.execPBSZ(0);	
			    		aClnt.execPROT("P");
			    		theFiles =   iApacheFTPClient.listFiles ();
		    		}
		    		else
		    		{
		    			iLogger.error ("Received " + aReplyCode + " on FTP.listFiles on " + GetHost ());
		    		}
		    	}
		    }
		    catch (ParserInitializationException e) 
		    {
		    	// If no listing parser can be set up for the server, the listing is parsed again
		    	// with the UNIX parser on the current directory.
		    	iLogger.warn ("Unexpected answer from " + GetHost (), e);
		    	iLogger.warn ("retrying listFiles (with UNIX parser) on " + GetHost () + "..." );
			      
		    	FTPListParseEngine parser = iApacheFTPClient.initiateListParsing("UNIX",".");
		        
		       theFiles =  parser.getFiles ();		     		       
		    }
		    
		    ArrayList dirArray = new ArrayList (theFiles.length);
			ArrayList fileArray = new ArrayList (theFiles.length);
			
			for (int i = 0 ; i < theFiles.length; i++)
			{
				if (null != theFiles[i])
				{
					// Entries without a parsed timestamp get the current time, so the getTime
					// calls below never see null.
					if (theFiles [i].getTimestamp () == null)
					{
						theFiles [i].setTimestamp (Calendar.getInstance ());
					}
					if (theFiles [i].isDirectory())
					{

						String dirName = theFiles [i].getName ();
						if (dirName != null)
						{
							if (!dirName.equals (".") && !dirName.equals ("..")) 
							{
								
								dirArray.add (NTF_TFTPFile.CreateDir (theFiles[i].getName(),
										theFiles [i].getSize (), theFiles [i].getTimestamp ().getTime ()));
							}
						}
						
					}

					else
					{
						if (theFiles [i].isFile ())
						{
							
							fileArray.add (NTF_TFTPFile.CreateFile (theFiles[i].getName(),
									theFiles [i].getSize (), theFiles [i].getTimestamp ().getTime ()));
						}
						else
						{
						
							if (theFiles [i].isSymbolicLink ())
							{
								theFiles [i].getLink ();
								dirArray.add (NTF_TFTPFile.CreateDir (theFiles[i].getName(),
										theFiles [i].getSize (), theFiles [i].getTimestamp ().getTime ()));
							}	
						}
					}
				}
			}
			NTF_TFTPFile [][] listings = new NTF_TFTPFile[2][];
			listings [0]  = new NTF_TFTPFile [dirArray.size()];
			dirArray.toArray (listings [0]);
			listings [1]  = new NTF_TFTPFile [fileArray.size()];			
			fileArray.toArray (listings [1]);
			return listings;
				
		
		}
	
	}
	/**
		Create link to remote server
		
	 */
	 private TFTPClient FtpConnect (Hashtable anOperation) throws Exception
	 {		    					    		
 		// Connection details come from the "dest" Hashtable. A failed connect or login returns
 		// null instead of throwing, and passive mode and the ASCII or binary type are set only
 		// after a successful login.
 		F_TSrvInfo aDest = new F_TSrvInfo ((Hashtable) anOperation.get ("dest"));
 		long aTimeout = aDest.getTimeout ();
		iLogger.info ("FTP connecting to " + aDest.getHost (false));
		TFTPClient aClnt = new TFTPClient (aDest.isSecure (), aDest.getHost (false), aDest.getUser (false),
											 aDest.getPassWord (false), aTimeout, iLogger);
		if (aClnt.connectAndLogin ())
		{
			aClnt.setPassiveMode (aDest.isPassive ());
			if (aDest.isAscii ())
			{
				aClnt.ascii ();
			}
			else
			{
				aClnt.binary ();
			}
		}
		else
		{
			aClnt = null;
		}
		return aClnt;		
	 }  
	 
	private  NTF_TFTPFile FtpDir (Hashtable anOperation) throws Exception
	{    
		NTF_TFTPFile aListing = null;
		if ((iFTPClient == null) || !iFTPClient.iApacheFTPClient.isConnected ())
		{
			throw new Exception ("Not connected to FTP site");
		}		
		String aDir = (String) anOperation.get ("file");
		// Files are included unless "inclf" is present and false.
		boolean inclf = true;
		Boolean aFlag = (Boolean) anOperation.get ("inclf"); 
		if (null != aFlag)
		{
			inclf = aFlag.booleanValue ();
		}
		// The path is given a trailing slash, and a bare "/" is replaced by the client's root
		// directory.
		if (! aDir.endsWith ("/"))
		{
			aDir += "/";
		}
		if (aDir.equals ("/"))
		{
			aDir = iFTPClient.GetRootDir ();
		}
		iLogger.debug ("FTP: command DIR for " + aDir);
		// Lists exactly one level: aPiggyBackLevels is 0 here, and FillDirList decrements it to -1
		// before its test, so no subdirectory is entered.
		int aLevels = 1;
		aListing = NTF_TFTPFile.CreateDir (aDir, 0, new Date ());
		aListing.setFullPath (aDir);
		int aPiggyBackLevels = aLevels - 1;
		boolean doSubLevels = aLevels > 0; 
		if (inclf || doSubLevels) //We always fetch the first level                      
		{
			FillDirList (aListing, inclf, aPiggyBackLevels)	;
		}
		return aListing;
	}
	private boolean FillDirList (NTF_TFTPFile aHandle, boolean aFillF, int aPiggyBackLevels) throws Exception
	{		
		//Two cases, could be directory handle without subfiles
		//or incomplete file handle with only path
		boolean aListed = false;
		// Changes into the handle's full path and fills its directories, plus its files when
		// aFillF is set. It recurses only when aPiggyBackLevels is at least 2 on entry, since the
		// value is decremented before the test. It returns false and clears the handle when CWD
		// fails.
		String aPath = aHandle.getFullPath ();
		if (iFTPClient.changeWD (aPath))
		{	
			NTF_TFTPFile [][] aListings = null;
			try
			{
				aListings = iFTPClient.listFilesAndDirs ();
				aListed = true;
			}
			catch (Exception anE)
			{
				// The connection is disconnected and the session dropped before rethrowing, so
				// later commands fail with "Not connected" until a new "ftpcon".
				iLogger.error ("Unexpected answer from ftp-server " + iFTPClient.GetHost (), anE);
				try
				{
					iFTPClient.iApacheFTPClient.disconnect ();
				}
				catch (Throwable anExc) 
				{
				}
				finally
				{
					iFTPClient = null;
				}
				aHandle.SetFilesAndDirs (null);
				throw anE;
			}
			if (aListings != null)
			{
				NTF_TFTPFile [] aDirs = aListings [0];
				aHandle.SetDirs (aDirs);		
				if (aFillF)
				{
					aHandle.SetFiles (aListings [1]);
				}
				//Descent all lower levels (dirs with handle NTF_TFTPFile)
				if (--aPiggyBackLevels > 0)
				{
					for (int i = 0; i < aDirs.length; i++)
					{
						FillDirList (aDirs [i], aFillF,  aPiggyBackLevels);
					}
				}	
			}
		}
		else
		{
			aHandle.SetFilesAndDirs (null);
			iLogger.error ("Problem CWD to " + aPath);
		}
		return aListed;		
	}
	//FTP  support
	private  void FtpGet (Hashtable anOperation, TDownLoadFeedBacker aFeedBacker)
				throws Exception
	{       
		if ((iFTPClient == null) || !iFTPClient.iApacheFTPClient.isConnected ())
		{
			throw new Exception ("Not connected to FTP site");
		}		
		// Expects "dest" as the local target URL, "file" as the remote entry and a "delfil"
		// Boolean that must be present; "bu" is optional and names an intermediate location
		// combined with the client's reference string.
		BG_TURL aTgtUrl = (BG_TURL) anOperation.get ("dest");					   			                						
		NTF_TFTPFile aFile = (NTF_TFTPFile) anOperation.get ("file");
		Boolean aFlag = (Boolean) anOperation.get ("delfil"); 
		boolean aDelFilAfter = aFlag.booleanValue ();
		BG_TURL aBuTgtUrl = (BG_TURL) anOperation.get ("bu"); 
		iLogger.debug ("FTP: command GET for " + aFile.getFullPath ());
		if (aBuTgtUrl != null)
		{
			aBuTgtUrl = new BG_TURL (aBuTgtUrl, iFTPClient.AsStrRef ());
		}
		DoFtpGet (aTgtUrl, aBuTgtUrl, aFile, aDelFilAfter, aFeedBacker);
		// The final "DOWNLOAD_DONE" report tells the peer the download has ended, and no reply is
		// read for it.
		aFeedBacker.update (null, "DOWNLOAD_DONE");
	}
	  
	private  void DoFtpGet (BG_TURL aTgtUrl, BG_TURL anIntermUrl, NTF_TFTPFile aFile,
							  boolean aDelFilAfter, TDownLoadFeedBacker aFeedBacker)
							 	throws Exception
	{
		
		// A full path ending in "/" marks a directory, which is handled by recursion below.
		String aPath = aFile.getFullPath ();
		BG_TURL aFinalUrl = null;
		// With an intermediate URL, the file is fetched into a transit file that keeps the remote
		// parent path and is then copied to the final target. Without one, CalcTgt returns null
		// and the transfer goes straight to the final file.
		File aFinalTgt =  CalcTgt (aTgtUrl, aPath, false);
		File aTransTgt = CalcTgt (anIntermUrl, aPath, true);
		boolean aCopy = false;
		if (aTransTgt != null)
		{
			aCopy = true;
		}
		else
		{
			aTransTgt = aFinalTgt;
		}		
		if (!aPath.endsWith ("/")) //Its not a directory
		{
            String aTxt = "DoFtpGet:" + aPath;
            iLogger.debug (aTxt);
			String aNativePath = null;
			
			try
			{
				// The URL reported to the peer is built from the canonical local path, falling
				// back to the plain path.
				aNativePath = aFinalTgt.getCanonicalPath ();
			}
			catch (Throwable e)
			{
				iLogger.debug ("getCanonicalPath failed for " + aFinalTgt, e); 				
			}
			finally
			{
				if (aNativePath == null)
				{
					aNativePath = aFinalTgt.toString ();
				}
			}
			try
			{
				aFinalUrl = BG_TURL.LocalToBG_TURL (aNativePath);
			}
			catch (Throwable aT)
			{
				iLogger.debug ("Problem url resolving for " + aNativePath, aT);
			}
			if (aFinalUrl != null)
			{
				aFile.SetDownLoadedURL (aFinalUrl);
			}
			else
			{
				// Without a URL, flag 4 is set and the entry is still reported but not downloaded.
				aFile.SetFlag (4);
			}
			// Reporting also reads the peer's cancel answer, which is checked before the transfer
			// starts.
			aFeedBacker.update (null, aFile);
			if (aFinalUrl != null)
			{
				boolean aCancel = aFeedBacker.IsCanceled ();
				if (!aCancel)
				{
					// After a successful transfer, a "NEW" file event is sent and the remote file
					// is deleted if requested. A transfer returning false skips both without an
					// exception, while a failed copy throws its message.
					if (iFTPClient.downloadFile (aPath, aTransTgt))
					{	
						if (!aCopy)
						{
							aTransTgt = aFinalTgt;
						}
						else
						{	
							String aMsg = BG_TUtils.CopyFile
									(aTransTgt, aFinalTgt, false);
							if (aMsg != null)
							{
								throw new Exception (aMsg);
							}
						}
						aFeedBacker.SendFileEvent (aFinalUrl, true);	
						if (aDelFilAfter)
						{
							iFTPClient.iApacheFTPClient.deleteFile (aPath);
						}
					}
				}
			}
            
		}
		else //Get all files and subdirs
		{
            String aTxt = "DoFtpGet: fetching directory listing for " + aPath;
            if (iLogger.isDebugEnabled ())
            {
                iLogger.debug (aTxt);
            }
			// Takes the last path segment: for "/a/b/" the search starts before the trailing
			// slash, finds index 2 and yields "b".
			int aLastBackSlashNo = aPath.lastIndexOf
										 ("/", aPath.length () - 2);  
			if (aLastBackSlashNo < 0)
			{
				aLastBackSlashNo = 0;
			}
			String aName = aPath.substring (aLastBackSlashNo + 1, aPath.length () - 1);
			NTF_TFTPFile aListings = NTF_TFTPFile.CreateDir (aName, 0, new Date ());
			aListings.setFullPath (aPath);
			// One level is listed with files, and the local target moves one directory deeper
			// under that name.
			FillDirList (aListings, true, 1);
			NTF_TFTPFile [] aFiles = aListings.GetFiles ();
			NTF_TFTPFile [] aDirs = aListings.GetDirs ();
			//Calculate relative target
			BG_TURL aRelTgt = new BG_TURL (aTgtUrl, aListings.getNam ());
			boolean aCancel = aFeedBacker.IsCanceled ();
			// Files go before subdirectories, and the cancel flag is read again after each entry,
			// so a cancel skips all remaining ones.
			for (int i = 0; !aCancel && (i < aFiles.length); i++)
			{
				DoFtpGet (aRelTgt, anIntermUrl,
						  aFiles [i], aDelFilAfter, aFeedBacker);
				aCancel = aFeedBacker.IsCanceled ();
			}
			for (int i = 0; !aCancel && (i < aDirs.length); i++)
			{
				DoFtpGet (aRelTgt, anIntermUrl,
						  aDirs [i], aDelFilAfter, aFeedBacker);
				aCancel = aFeedBacker.IsCanceled ();
			}
		}
	}
	
	/**
	 * Maps a remote path to a local File under the URL's local directory, creating directories on
	 * the way; it returns null for a null URL or when the base directory cannot be created.
	 */
	private static File CalcTgt (BG_TURL anUrl, String aPath,
								 boolean aTransReceived) throws Exception
	{
		File aResult = null;
		if (anUrl != null)
		{		
			File aBase = new File
						  (anUrl.LocalName ());	
			aBase.mkdirs ();
			if (aBase.exists ())
			{	
											
				String aRest = aPath;
				int aSlash = aPath.lastIndexOf ('/');
				// Transit targets keep the remote parent path: base /tmp/bu with "/x/y.txt" gives
				// /tmp/bu/x/y.txt.
				if (aTransReceived)
				{
					if (aSlash > 0)
					{
						if (aSlash + 1 < aPath.length ())
						{
							aRest = aPath.substring (aSlash + 1);	
						}
						else
						{
							aRest = "";
						}
						String aParentPath = aPath.substring (0, aSlash);
						aBase = new File (aBase, aParentPath);	
						aBase.mkdirs ();
					}
					if (aRest.length () > 0)
					{
						aResult = new File (aBase, aRest);
					}
					else
					{
						aResult = aBase;
					}
				}
				else
				{
					// Final targets keep only the last name: "/x/y.txt" gives base/y.txt, a
					// directory path "/x/d/" gives base/d (created here), and "/d/" maps to the
					// base itself.
					if (aSlash > 0)
					{
						if (aSlash + 1 < aPath.length ())
						{
							aResult = new File (aBase,
											  aPath.substring (aSlash + 1));
						}
						else	// path ended with slash, take parent dir
						{
							int aSlashSlash = aPath.lastIndexOf('/', aSlash - 1);
							if (aSlashSlash > 0)
							{
								aResult = new File (aBase, 
									aPath.substring (aSlashSlash + 1, aSlash));
	
								aResult.mkdirs ();
							}
							else
							{
								aResult = aBase;
							}
						}
					}
					else
					{
						// With no slash after index 0, as in "y.txt" or "/y.txt", the whole path
						// is appended to the base.
						aResult = new File (aBase, aRest);
					}
				}			    
			}	    
		}
		return aResult;
	}
}
