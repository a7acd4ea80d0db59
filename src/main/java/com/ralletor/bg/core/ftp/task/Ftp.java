/*
 * Uploads every input file of a ticket to one or more FTP or FTPS servers, one session for each
 * entry in the ticket's parameter table. main stores timeouts and buffer sizes in static fields,
 * then hands control to TW_TTask.Init. Execute records each input as a TTodo and calls
 * HandleFTPSession for each session; that method connects with up to three tries, changes to or
 * creates the target directory, and sends each file through UploadFile, StoreFileStream or
 * AppendFileStream, and copyStream. All of these share the single iFTPClient field:
 * GiveUpCommunication sets it to null, and TryConnecting later rebuilds it, replaying the recorded
 * directory changes. iReturnStatus gathers the outcome across all sessions, and ProgressHandler
 * turns copied bytes into percentage reports.
 */
package com.ralletor.bg.core.ftp.task;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.utl.ftp.TrustAllManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamException;

public class Ftp extends TW_TTask
{
	/**
	 * Default server name; it builds the configuration path in main and is passed to Init as the
	 * task server name.
	 */
	private final static String 
		sFtpTaskServerName = "Ftp";

	/**
	 * Index handed to GetDebugFlag; when that flag is on, every FTP command and reply is printed
	 * to stdout.
	 */
	private final static byte 
		sFlgDbgFtp = 0;
	/**
	 * Set once in main from system properties. A timeout of 0 leaves the client's own default,
	 * because every use is guarded by a check for a value above 0.
	 */
	private static int
		  sTimeoutConn
		, sTimeoutSo
		, sTimeoutData
		, sFileBufSize
		, sCopyBufSize;
	
	
	/**
	 * iDebugLevel comes from the ticket and decides where MyLog output goes.
	 */
	private long
		  iDebugLevel
		, iTotalNumOfBytes = 0
	;
	
	/**
	 * iReturnStatus is 0 on success, 1 after an "SW" overwrite, and 2 after any error; once it is
	 * 2, nothing lowers it. iRetries is counted by Retry and reset for each file.
	 */
	private int 
		  iReturnStatus         = 0
		, iRetries              = 0
	;

	/**
	 * Host part of the HOST parameter, without any ":port" suffix.
	 */
	private String 
		  iCurrentHost
	;
	
	/**
	 * Port from HOST, or -1 to let connectAndLogin use the default port.
	 */
	private int 
		  iCurrentPort  		= -1
	;
	
	/**
	 * Session settings are kept in fields because InitializeCommunication reads them again on
	 * every reconnect.
	 */
	private String 
		  iCurrentUserName
		, iCurrentPassw
		, iCurrentTransferMode
		, iCurrentConnMode
	;

	/**
	 * TIMEOUT parameter of the session, or sTimeoutConn when that parameter is absent.
	 */
	private int
		  iCurrentTimeoutConnection
		;
	
	private boolean
		iCurrentSecureFTP
	;
	
	/**
	 * STORE parameter; GetTargetName handles "E", "SW", "S" and "SU" and treats any other value as
	 * a plain store.
	 */
	private String iWhenExists;

	private boolean iUTF8On;

	private boolean iDbgFtp;

	/**
	 * Counts the files overwritten in the current session; reset at the start of each session and
	 * reported in its finally block.
	 */
	private int iOverwrittenCnt = 0;

	private ProgressHandler iProgressHandler;
	
	/**
	 * Null means no usable connection; TryConnecting creates a new client on demand.
	 */
	private FTPClient iFTPClient;

	/**
	 * Directory changes made since the last absolute change, replayed in order after a reconnect.
	 */
	private ArrayList<String> iCWDCmds;
	
	
	public static void main( String[] args )
	{
		args = PropertyCatcher.CatchProperties(args);
		
		String lServerName = System.getProperty("bgm.servername", sFtpTaskServerName);

		boolean lMT = false;
		boolean lOffline = false;
		// "--offline" disables the task timeout (-1) and "MT" is passed on to Init; other
		// arguments are ignored here.
		for (int lIdx=0;lIdx<args.length;lIdx++)
		{
			String token = args[lIdx];
			if( token.compareTo("--offline") == 0 )
				lOffline = true;
			else if(token.compareTo("MT") == 0)
				lMT = true;
			
		}
		
		TW_TTask.SetCancelHandler(new FtpTaskCancelHandler());
		
		// Runs before the Integer.getInteger reads below, which take system properties and fall
		// back to the given default when a property is absent or not a number.
		BGM_TServer.IniConfigParameters(
			"Servers/"+lServerName+"/Properties"
			,TW_TTask.BGServerHost());

		sTimeoutConn = Integer.getInteger("ftptsk.timeout.conn", 0);
		sTimeoutSo = Integer.getInteger("ftptsk.timeout.so", 0);
		sTimeoutData = Integer.getInteger("ftptsk.timeout.data", 0);
		sFileBufSize = Integer.getInteger("ftptsk.file.bufsize", 128*1024);
		sCopyBufSize = Integer.getInteger("ftptsk.copy.bufsize", 128*1024);
		
		// 4000 is the default unless the task.timeout property sets another value; offline mode
		// forces -1.
		int lTaskExeTimeout= lOffline ? -1 : Integer.getInteger( "task.timeout"
			, 4000 );
		
		if(lTaskExeTimeout<=0)
			System.out.println("Ftp starting (timeout="+lTaskExeTimeout+")");

		TW_TTask.Init(args, Ftp.class.getName(), sFtpTaskServerName, lMT, lTaskExeTimeout);

		System.out.println("TW_TTask.Init (Ftp) returned");
		
		// Waits five seconds after Init returns before main ends.
		try{Thread.sleep(5000);}catch(Throwable t){}
		
		System.out.println("Ftp.main returned");
	}


	@Override
	public int Execute( AT_TTicket pTicket ) throws Exception
	{
		// The license is checked before any input is touched; without it the task throws
		// TW_ENoLic.
		if(!CheckLicense("flftp"))
			throw new TW_ENoLic("flftp");
		
		iDbgFtp=GetDebugFlag(sFlgDbgFtp);
		
		iDebugLevel = pTicket.DebugLevel();
		MyLog (0L, "DebugLevel : "+iDebugLevel+"/"+iDbgFtp );
		
		Hashtable lList = pTicket.Parameters();

		long lTotalSize=0;
		int lNrFiles=0;
		ArrayList<TTodo> lTodo = new ArrayList<TTodo>( NumberTaskInputs() + 1 );
		// Every input must exist locally. One missing file aborts the whole task before any
		// session starts, and the sizes are summed for progress.
		for(int lInpCtxNr=0;lInpCtxNr<NumberTaskInputs(); lInpCtxNr++)
		{
			BG_TURL lUrl = GetTaskInputContext(lInpCtxNr).InputFile();
			File lFile = new File(lUrl.LocalName());
			if( !lFile.exists() )
				throw new Exception ("Problem handling url "+lUrl.toString2()
					+" : file not found "+lFile);
			//FIXX:could be a directory
			long lFileSize = lFile.length();
			lTotalSize+=lFileSize;
			
			lTodo.add( new TTodo(lUrl, lFile, lInpCtxNr, lFileSize) );
		}

		MyLog (0L, "TotalSize for "+NumberTaskInputs()+" files = "+lTotalSize+" bytes");		
				
		// Every file goes to every session, so the progress total is the size sum times the
		// session count: 3 files of 10,000 bytes in total and 2 sessions give 20,000.
		iProgressHandler = new ProgressHandler( lTotalSize * lList.size() );

		ArrayList<BG_TURL> lUploadedFiles = new ArrayList<BG_TURL>( NumberTaskInputs() + 1);
    
		int lSessionNr=0;
		for(Enumeration e = lList.elements();e.hasMoreElements();)
		{
			if(Canceled())
				WhenCanceled();
			
			// States are reset so that, after HandleFTPSession, they describe only this session.
			for(TTodo t : lTodo)
				t.setState(TTodo.sStateTodo);
			
			try
			{
				Hashtable pList = (Hashtable)(e.nextElement());
				
				long lStartTime = System.currentTimeMillis();
				HandleFTPSession(pList, lSessionNr, lTodo);
				
				long lDuration = System.currentTimeMillis() - lStartTime;
				long lFtpedBytes = 0;
				// Bytes of files uploaded in this session are summed. Only files still kept
				// locally (state 'f') become task outputs, and contains() stops a file sent to
				// several hosts from being listed twice.
				for( TTodo t : lTodo )
					if( t.iState==TTodo.sStateFtped
					|   t.iState==TTodo.sStateFtped_del)
					{
						lFtpedBytes += t.iSize;
						if( t.iState==TTodo.sStateFtped
						&& !lUploadedFiles.contains(t.iUrl) )
							lUploadedFiles.add( t.iUrl );
					} // should do it better, doesn't take into account already ftp'ed
				if(lFtpedBytes>0)
				{
					// Bytes per millisecond is roughly KB/s: 5,000,000 bytes in 2,500 ms gives
					// 2000.
					long lAverageTransferSpeed = lFtpedBytes/lDuration; // bytes per ms == K/s
					MyLog ( 0L, "Average (Container-dependent) low-priority "
						+ "Transfer-speed (including task-overhead) towards "
						+pList.get("HOST")
						+" : "
						+lAverageTransferSpeed+" K/s");
				}
				
			}
			catch (TW_ETaskCanceled lCanceled) // specific cancel-exception
			{ // "forward" cancel-exception
				// Cancellation must end the whole task, so it is rethrown. Any other failure only
				// marks this session as failed (status 2), and the next session still runs.
				throw lCanceled;
			}
			catch (Throwable t)
			{
				MyLog(t);
				AddMessage("ERROR","ftp.err.session", Integer.toString(lSessionNr));
				iReturnStatus = 2;
			}
			lSessionNr++;
		}

		// An output context is added only when at least one file was uploaded and not deleted.
		if( lUploadedFiles.size()>0 )
		{
			TW_TTask.TW_TTaskOutput lOutput = new TW_TTask.TW_TTaskOutput();
			for(BG_TURL lUrl : lUploadedFiles)
				lOutput.AddOutputFile(lUrl);
			this.AddTaskOutputContext(lOutput);
			// todo: there should be a link between the above code and the progress
		}
		return iReturnStatus;
	}
	
	/**
	 * One input file with its size and its state in the current session: 't' pending, 'f'
	 * uploaded, 'd' uploaded and deleted locally, 'e' failed.
	 */
	private static final class TTodo
	{
		static final char
			  sStateTodo = 't'
			, sStateFtped = 'f'
			, sStateFtped_del = 'd'
			, sStateError = 'e';
		private BG_TURL iUrl;
		private File iFile;
		private int iInpCtxNr;
		private long iSize;
		
		private char iState;
		
		private TTodo(BG_TURL pUrl, File pFile, int pInpCtxNr, long pSize)
		{
			iUrl = pUrl;
			iFile = pFile;
			iInpCtxNr = pInpCtxNr;
			iSize = pSize;
		}
		void setState(char pState)
		{
			iState = pState;
		}
	}
	private void HandleFTPSession(Hashtable pList, int hostid, ArrayList<TTodo> pTodo)
	throws Exception
	{
		iOverwrittenCnt = 0;
		// keep the password out of the log
		Hashtable lLogList = (Hashtable) pList.clone();
		if( lLogList.containsKey("PASSWORD") )
			lLogList.put("PASSWORD", "***");
		MyLog( 5, "FtpTask: HandleFTPSession with parameters  = "+lLogList.toString()) ;

		iCurrentTimeoutConnection = sTimeoutConn;

		// TIMEOUT must hold a Long; its int value in milliseconds replaces the default.
		if ( pList.containsKey( "TIMEOUT" ) )
			iCurrentTimeoutConnection = ( (Long)pList.get("TIMEOUT")).intValue();

		String wHost = (String) pList.get("HOST");
		// The last ':' splits off the port, so "srv:2121" gives host "srv" and port 2121. A port
		// that is not a number throws, and Execute counts the whole session as failed.
		int portNr = wHost.lastIndexOf(":");
		if(portNr<0)
		{
			iCurrentHost = wHost;
			iCurrentPort = -1;
		}
		else
		{
			iCurrentHost = wHost.substring(0, portNr);
			iCurrentPort = Integer.parseInt(wHost.substring(portNr+1));
		}

		SetStage(iCurrentHost);
		
		iCurrentUserName = (String) pList.get("USERNAME");
		// A username that is not fully resolved goes through ResolveSmartNames. If it still is not
		// resolved, only an error message is added, and the session goes on with the partly
		// resolved name.
		if( iCurrentUserName!=null && !iCurrentUserName.equals("")
		&& !T_TName.IsFullyResolved(iCurrentUserName))
		{
			String lOrig = iCurrentUserName;
			iCurrentUserName = ResolveSmartNames( iCurrentUserName );
			if( !WasFullyResolved(iCurrentUserName, lOrig) )
				AddMessage("ERROR","ftp.username_unresolved", iCurrentUserName);
		}

		// Same resolution for the password, with its value masked in the error message.
		iCurrentPassw = (String) pList.get("PASSWORD");
		if( iCurrentPassw!=null && !iCurrentPassw.equals("")
		&& !T_TName.IsFullyResolved(iCurrentPassw))
		{
			String lOrig = iCurrentPassw;
			iCurrentPassw = ResolveSmartNames( iCurrentPassw );
			if( !WasFullyResolved(iCurrentPassw, lOrig) )
				AddMessage("ERROR","ftp.passw_unresolved", "***");
		}

		iCurrentConnMode = (String) pList.get("MODE");
		iCurrentTransferMode = (String) pList.get("TYPE");
		// SECURE and UTF8ON count only when they hold Boolean.TRUE, and DEL only when it is the
		// string "1".
		iCurrentSecureFTP = Boolean.TRUE.equals(pList.get("SECURE"));
		
		boolean lDel = "1".equals(pList.get("DEL"));
		
		iWhenExists = (String) pList.get("STORE");

		iUTF8On = Boolean.TRUE.equals(pList.get("UTF8ON"));
		
		
		String lLongHost = iCurrentHost;
		if( iCurrentPort>0 )
			lLongHost += " port:" + iCurrentPort;

		AddMessage("INFO","\n--------------------------------------------");
		AddMessage("INFO","ftp.session", Integer.toString(hostid));
		AddMessage("INFO","ftp.session.host",lLongHost);
		AddMessage("INFO","ftp.session.username",iCurrentUserName);
		AddMessage("INFO","ftp.timeouts",Long.toString(iCurrentTimeoutConnection));
		
		// Each session starts with an empty directory history, so a reconnect never replays
		// directories from an earlier host.
		iCWDCmds = new ArrayList<String>(10);
		
		// Up to three connection attempts; only the third asks TryConnecting to report the
		// server's error. If all three fail, the session ends with status 2 and every file stays
		// in state 't'.
		if( !TryConnecting(false)	)
		{
			AddMessage("WARNING","ftp.warn.conretry");
			if( !TryConnecting(false) )
			{
				AddMessage("WARNING","ftp.warn.conretry");
				
				if( !TryConnecting(true) )
				{
					AddMessage("ERROR","ftp.err.connectthree");
					iReturnStatus = 2;
					return;
				}
			}
		}

		// Resolve TARGET
		String lDirOrUrl; //either url or dir
		// A missing or empty DIR sends files to the login directory without any directory change.
		Object lObjDirOrUrl = pList.get("DIR");
		if(lObjDirOrUrl==null)
		{
			// no dir present in the parameters is allowed
			lDirOrUrl=null;
		}
		else
		{
			lDirOrUrl = (String) lObjDirOrUrl;
		}
		

		if("".equals(lDirOrUrl))
			lDirOrUrl=null;

		String lPreviousDir=null;
		
		try
		{
			for( TTodo lCurrentTodo : pTodo )
			{				
				if(Canceled())
					WhenCanceled();
				
				GetTaskInputContext(lCurrentTodo.iInpCtxNr);

				AddMessage("INFO","ftp.handlingfile", lCurrentTodo.iUrl);

				String lCurrentDir = lDirOrUrl;
				
				// DIR is resolved again for every file. If it still is not resolved, that file is
				// skipped and left in state 't'.
				if( lCurrentDir!=null && lCurrentDir.length()>0
				&& !T_TName.IsFullyResolved(lCurrentDir))
				{
					String lOrig = lCurrentDir;
					lCurrentDir = ResolveSmartNames( lCurrentDir );
					if( !WasFullyResolved(lCurrentDir, lOrig) )
					{
						AddMessage("ERROR","ftp.dir_unresolved", lCurrentDir);
						continue;
					}
				}
				if(lCurrentDir!=null)
					lCurrentDir = lCurrentDir.replace('\\','/');

				// The first directory is used as given, relative to the login directory. A later,
				// different one is made absolute by prefixing "/" unless it starts with "/" or
				// "~", and the client first goes to the root: after "out/a", the value "out/b"
				// becomes "/out/b". The same directory as before causes no change.
				if(lPreviousDir!=null)
				{
					//lPreviousDir is a non yet '/' prefied target folder
					if(lCurrentDir != null && !lCurrentDir.equals(lPreviousDir))
					{
						String lNewDir = lCurrentDir;
						
						if(!lNewDir.startsWith("/") && !lNewDir.startsWith("~"))
							lNewDir = "/"+lNewDir;
						
						AddMessage("INFO","ftp.dir",lNewDir);
						if(!lNewDir.startsWith("~"))
							ChangeWorkingDir("/");
						boolean lOK = ChangeWorkingDir(lNewDir);

						// If the directory cannot be entered or created, the file is skipped in
						// state 't', and lPreviousDir keeps its old value.
						if(!lOK)
							continue;
					}
				}
				else
				{
					if(lCurrentDir!=null)
					{
						String lNewDir = lCurrentDir;
						
						//TODO if lNewDir starts without ~, prefix with /
						AddMessage("INFO","ftp.dir",lNewDir);
						
						boolean lOK = ChangeWorkingDir(lNewDir);

						if(!lOK)
							continue;
					}
				}
				lPreviousDir = lCurrentDir;

				
				// Null makes UploadFile derive the remote name from the local file and the STORE
				// setting.
				String lSnd = null;

				
				// The retry budget applies to each file, including all of its recursive retries.
				ResetRetries ();
				if(Canceled())
					WhenCanceled();
				String lFtpErrorMsg = UploadFile(lCurrentTodo.iFile,lSnd);
				if(Canceled())
					WhenCanceled();
				if (lFtpErrorMsg == null)
				{
					// With DEL, the local file is removed after a successful upload. The state
					// becomes 'd' even if the delete fails, so the file is never reported as a
					// task output.
					if(lDel)
					{
						// DELETE LOCAL FILE
						boolean lDeleted;
						if ( lDeleted = lCurrentTodo.iFile.delete() )
						{
							MyLog ( 0 ,"FtpTask: Source File deleted");
						}
						else
						{
							MyLog ( 0 ,"FtpTask: Source File delete failed");
						}
						lCurrentTodo.setState(TTodo.sStateFtped_del);
					}
					else
						lCurrentTodo.setState(TTodo.sStateFtped);
				}
				else
				{
					lCurrentTodo.setState(TTodo.sStateError);
					AddMessage("ERROR","ftp.err.upload", lFtpErrorMsg);
					iReturnStatus = 2;
				}
			}

		}
		catch ( IOException lEx )
		{
			if(Canceled())
				WhenCanceled();
			
			//probably socket timeout
			//or file already exist
			MyLog (0L, "Error in HandleFTPSession: "+lEx.toString());
			MyLog (lEx);
			AddMessage("ERROR","ftp.err.ioexception");
			iReturnStatus = 2;
		}
		finally
		{
			// Logs out and hands the disconnect to GiveUpCommunication, so the next session always
			// starts with a new client.
			if(iFTPClient!=null)
			{
				try
				{
					//logout and disconnect before continueing with next host
					iFTPClient.logout();
					GiveUpCommunication();
				}
				catch(Throwable lIgnore){} //protect finally block
			}
			// The overwrite count is reported only for sessions that were not canceled.
			if(!Canceled() && iOverwrittenCnt!=0)
			{
				try
				{
					AddMessage("INFO","ftp.info.overwrittenfiles", Integer.toString(iOverwrittenCnt));
				}
				catch(Throwable lIgnore){} //protect finally block
			}
		}
	}

	/**
	 * Returns true when a client exists and creates one only if iFTPClient is null; an existing
	 * client is used as it is. InitializeCommunication can also leave the field null without
	 * throwing, after a failed login, which likewise gives false.
	 */
	private boolean TryConnecting( boolean pErrorOnFail )
	throws TW_ETaskCanceled
	{
		//giveup Communication on catching exceptions (runtime and other)
		try
		{
			if( iFTPClient==null )			// Try to connect
				InitializeCommunication();
		}
		catch ( TW_ETaskCanceled lEx )
		{
			throw lEx;
		}
		catch( Throwable lEx )
		{
			// iFTPClient must end up null so that false is returned
			if(Canceled())
				WhenCanceled();
			
			
			MyLog (0L, "TryConnecting: "+lEx.toString());
			// Only a final attempt reports an error message, using the server's negative reply
			// text when there is one and a general hint otherwise.
			if( pErrorOnFail )
			{
				MyLog (lEx);
				try
				{
					String replyError = null;
					{
						if(iFTPClient!=null)
						{
							int replyCode = iFTPClient.getReplyCode();
							if (FTPReply.isNegativePermanent(replyCode) || FTPReply.isNegativeTransient(replyCode))
								replyError = iFTPClient.getReplyString();
						}
					}
					if(replyError==null)
						replyError = "check (security) settings on the FTP Server.";
					AddMessage("ERROR","ftp.err.connect", replyError);
				}
				catch(Throwable lTh) { } // protect catch block
			}
			// Setting the field to null makes the method return false and lets the next attempt
			// start from scratch.
			iFTPClient = null;
		}
		
		return iFTPClient!=null;
	}
	
	
	private void InitializeCommunication() throws Exception
	{
		// Any earlier client is disconnected and dropped first; a failure there is only logged,
		// unless the task was canceled.
		if( iFTPClient!=null )
		{
			try
			{
				if(iFTPClient.isConnected())
					iFTPClient.disconnect();
			}
			catch(Throwable t)
			{
				if(Canceled())
					WhenCanceled();
				MyLog (0L, "ERROR IN DISCONNECTING BEFORE INITIALIZING AGAIN");
			}
			iFTPClient=null;
		}

		AddMessage("INFO"	, iCurrentSecureFTP
			? "ftp.iniseccomm" : "ftp.initializecomm");
		
		
		if(iCurrentSecureFTP)
		{
			// false selects explicit FTPS, where TLS is negotiated on the normal control
			// connection.
			FTPSClient lSecureClient = new FTPSClient(false);
			// When the system property host.<host>.trust is "1", the client gets a TrustAllManager
			// in place of its default certificate check.
			String lDoNotTrust = System.getProperty("host."+iCurrentHost+".trust", "0");
			if("1".equals(lDoNotTrust))
			{
				MyLog(0, "Skipping server certificate validation");
				lSecureClient.setTrustManager(new TrustAllManager());
			}
			iFTPClient = lSecureClient;
		}
		else
			iFTPClient = new FTPClient();


		if(iDbgFtp)
		{
			iFTPClient.addProtocolCommandListener
				(new PrintCommandListener(System.out, true));
		}

		// The default timeout and the control encoding are set before connecting so that they
		// apply to the connection itself; the socket and data timeouts, the mode and the file type
		// are set after login.
		if(iCurrentTimeoutConnection>0)
		{
			MyLog(0, "Setting the connection timeout(in millisecs) to "
				+iCurrentTimeoutConnection);
			iFTPClient.setDefaultTimeout(iCurrentTimeoutConnection);
		}

		if(iUTF8On)
		{
			MyLog(0, "setControlEncoding to UTF-8");
			iFTPClient.setControlEncoding("UTF-8");
		}

		if( !connectAndLogin(iFTPClient, iCurrentHost, iCurrentPort, iCurrentUserName, iCurrentPassw) )
		{
			AddMessage("ERROR","ftp.err.couldnotlogin",iFTPClient.getReplyString());
			iReturnStatus = 2;
			iFTPClient = null;
			return;
		}
		if(iUTF8On)
		{
			if(!iFTPClient.doCommand("OPTS", "UTF8 ON"))
				MyLog(0L, "OPTS UTF8 ON failed:"+iFTPClient.getReplyString());
		}
		if(sTimeoutSo>0)
		{
			MyLog(0, "Setting the socket timeout(in millisecs) to "
				+sTimeoutSo);
			iFTPClient.setSoTimeout(sTimeoutSo);
		}
		if(sTimeoutData>0)
		{
			MyLog(0, "Setting the data timeout(in millisecs) to "
				+sTimeoutData);
			iFTPClient.setDataTimeout(sTimeoutData);
		}

		// MODE "PASSIVE" selects passive mode and any other value active mode; TYPE "I" selects
		// binary and any other value ASCII.
		if(iCurrentConnMode.equals("PASSIVE"))
		{
			MyLog(0, "Set to passive mode...");
			iFTPClient.enterLocalPassiveMode();
		}
		else
		{
			MyLog(0, "Set to active mode...");
			iFTPClient.enterLocalActiveMode();
		}


		if (iCurrentTransferMode.equals("I"))
		{
			iFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
			MyLog(0, "Set the transfermode to binary");
		}
		else
		{
			iFTPClient.setFileType(FTP.ASCII_FILE_TYPE);
			MyLog(0, "Set the transfermode to ascii");
		}

		// replay the directory changes of the previous connection
		if(iCWDCmds!=null && iCWDCmds.size()>0)
		{
			// Replays the recorded directory changes in order and stops at the first one that
			// fails.
			for(String lCWD : iCWDCmds)
				if(!iFTPClient.changeWorkingDirectory(lCWD))
					break;
		}
		
		AddMessage("INFO"	,"ftp.connectok");
	}

	/**
	 * The disconnect runs on a daemon thread so that a slow close cannot block the task. The field
	 * is cleared at once, so the next TryConnecting builds a new client.
	 */
	private void GiveUpCommunication()
	{
		try
		{
			final FTPClient lFtp = iFTPClient;
			if(lFtp!=null)
			{
				Thread lDisconnect = new Thread(new TFTPClientDisconnect(lFtp));
				lDisconnect.setDaemon(true);
				lDisconnect.start();
			}
		}
		catch(Throwable lIgnore)
		{}  
		iFTPClient = null;
	}
	
	private static class TFTPClientDisconnect implements Runnable
	{
		private FTPClient iFtp;
		TFTPClientDisconnect(FTPClient pFtp)
		{
			iFtp=pFtp;
		}
		public void run()
		{
			try
			{
				if(iFtp!=null)
				{
					iFtp.disconnect();
				}
			}
			catch(Throwable t){}
		}
	}

	/**
	 * Connects to the default port when pPort is 0 or less. After a positive greeting, an FTPS
	 * client sends PBSZ 0 and PROT P to protect the data channel before logging in. On a bad
	 * greeting or a failed login, it disconnects and returns false; connect errors are thrown to
	 * the caller.
	 */
	private static boolean connectAndLogin(FTPClient pFtp, String pHost, int pPort, String pUser, String pPassw)
	throws IOException, UnknownHostException, FTPConnectionClosedException
	{
		boolean lReply = false;
		if(pPort<=0)
			pFtp.connect(pHost);
		else
			pFtp.connect(pHost, pPort);

		if (FTPReply.isPositiveCompletion(pFtp.getReplyCode()))
		{
			if(pFtp instanceof FTPSClient)
			{
				FTPSClient lSFtp = (FTPSClient)pFtp;
				// Set protection buffer size 
				lSFtp.execPBSZ(0); 
				// Set data channel protection to private (P) 
				lSFtp.execPROT("P");
			}
			lReply = pFtp.login(pUser, pPassw);
		}
		if(!lReply)
		{
			pFtp.disconnect();
		}

		return lReply;
	}


	//
	// THE FTP METHODS
	//

	/**
	  * Resets the number of retries to 0
	  */
	private void ResetRetries ()
	{
		iRetries = 0;
	}

	/**
	  * Returns TRUE if it's possible to retry
	  */
	private boolean Retry()
	{
		// Allows three retries: true while iRetries was 0, 1 or 2 before the increment, then
		// false. The counter is shared by the nested UploadFile calls.
		int cMAX_RETRIES = 3;
		if ( iRetries++ < cMAX_RETRIES )
			return true;
		else
			return false;
	}


	/**
	  * Tries to upload a file to the current working directory of the FTP server.
	  * Will retry cMAX_RETRIES times if transmission is interrupted.
	  * @param pFile : file to upload to FTP server
	  * @param pTargetDefinedOnServer : remote name, or null to derive it from the file name
	  * @return null on success, otherwise an error description
	  */
	private String UploadFile(File pFile, String pTargetDefinedOnServer)
	throws Exception
	{
		MyLog (0L, "UploadFile started for "+pFile);
		// Adds the previous file's bytes to the running total before this file starts.
		iProgressHandler.NewFileStarted();
		
		String lFtpResult = "error";

		try
		{
			// The remote name is worked out once and passed to every retry, so GetTargetName does
			// not list the directory again for a retried attempt.
			if(pTargetDefinedOnServer==null)
			{
				pTargetDefinedOnServer = GetTargetName(pFile, iWhenExists);
				if(pTargetDefinedOnServer==null)
				{
					//skip this one
					iReturnStatus = 2;
					return "Undetermined target";
				}
				MyLog ( 0 ," remote target name: " + pTargetDefinedOnServer);
			}
			if(Canceled())
				WhenCanceled();

			BufferedInputStream lISt = null;
			try
			{
				lISt = new BufferedInputStream
					(new FileInputStream(pFile), sFileBufSize);
				lFtpResult = StoreFileStream(lISt, pTargetDefinedOnServer);
			}
			finally
			{
				if(lISt!=null)
					try
					{lISt.close();}
					catch(Throwable t){}
				lISt = null;
			}       
		}
		catch ( TW_ETaskCanceled lEx )
		{
			throw lEx;
		}
		catch (FTPConnectionClosedException lEx)
		{
			MyLog (0L, "Error in uploadfile: "+lEx.toString());
			MyLog (lEx);
			GiveUpCommunication();

			if (!Retry())
			{
				AddMessage("ERROR","ftp.err.upload", pFile.toString());
				throw lEx;
			}

			AddMessage("INFO","ftp.connectionlostretry");
			// After a closed connection, the file is sent again from its first byte on a new
			// connection.
			lFtpResult = UploadFile(pFile, pTargetDefinedOnServer,0);
		}
		catch (CopyStreamException lEx)
		{
			// Here the connection is kept, and the retry appends from the byte count reached: a
			// break after 40,000 bytes skips those and appends the rest.
			long lPosition = lEx.getTotalBytesTransferred();
			MyLog (0L, "Error in uploadfile: "+lEx.toString());
			MyLog (lEx);

			if (! Retry())
			{
				AddMessage("ERROR","ftp.err.upload", pFile.toString());
				throw lEx;
			}

			AddMessage("INFO","ftp.connectionlostrestart", Long.toString(lPosition));
			lFtpResult = UploadFile(pFile,pTargetDefinedOnServer, lPosition);
		}
		catch (IOException lEx)
		{
			if(Canceled())
				WhenCanceled();
			
			MyLog (0L, "Error in uploadfile: "+lEx.toString());
			MyLog (lEx);
			GiveUpCommunication();
			
			if (!Retry())
			{
				AddMessage("ERROR","ftp.err.upload", pFile.toString());
				throw lEx;
			}

			AddMessage("INFO","ftp.connectionlostretry");
			lFtpResult = UploadFile(pFile,pTargetDefinedOnServer, 0);
		}
		if(Canceled())
			WhenCanceled();
		
		if( lFtpResult == null )
			AddMessage("INFO","ftp.inf.fileuploaded", pTargetDefinedOnServer);

		return lFtpResult;
	}


	/**
	  * Tries to upload a file again after an interrupted transfer.
	  * @param pFile : file to upload to FTP server
	  * Will retry cMAX_RETRIES times if transmission is interrupted.
	  * @param pStartAt number of skipped bytes in transfer.
	  *        This is useful when a transfer stops for some reason in
	  *        the middle of the file, and you want to contiunue at the
	  *        last portion of the file.
	  *        0 means upload the entire file.
	  */
	private String UploadFile (File pFile, String pTargetDefinedOnServer, long pStartAt)
	throws Exception
	{
		String lFtpResult = "error";

		try
		{
			if(!TryConnecting(true))
				return "Unable to re-connect";
			
			BufferedInputStream lISt = new BufferedInputStream(new FileInputStream(pFile), sFileBufSize);
			try
			{
				if( pStartAt != 0 )
				{
					lISt.skip(pStartAt);
					lFtpResult = AppendFileStream(lISt, pTargetDefinedOnServer);
				}
				else
				{
					iProgressHandler.FileRestarted();
					lFtpResult = StoreFileStream(lISt, pTargetDefinedOnServer);
				}
			}
			finally
			{
				if(lISt!=null)
				{
					try
					{
						lISt.close();
					}
					catch(Throwable t){}
				}
				lISt=null;
			}
		}
		catch ( TW_ETaskCanceled lEx )
		{
			throw lEx;
		}
		catch ( FTPConnectionClosedException lEx)
		{
			MyLog (0L, "Error in uploadfile: "+lEx.toString());
			GiveUpCommunication();
			MyLog (lEx);
			if (!Retry())
			{
				AddMessage("ERROR","ftp.err.upload", pFile.toString());
				throw lEx;
			}

			AddMessage("INFO","ftp.connectionlostrestart",Long.toString(pStartAt));
			// A retry after a lost connection reuses the same offset, not a new position.
			lFtpResult = UploadFile(pFile, pTargetDefinedOnServer, pStartAt);
		}
		catch (CopyStreamException lEx)
		{
			MyLog (0L, "Error in uploadfile: "+lEx.toString());
			long lPosition = lEx.getTotalBytesTransferred();
			MyLog (lEx);
			if (!Retry())
			{
				AddMessage("ERROR","ftp.err.upload", pFile.toString());
				throw lEx;
			}

			AddMessage("INFO","ftp.connectionlostrestart",Long.toString(lPosition));
			lFtpResult = UploadFile(pFile, pTargetDefinedOnServer, lPosition);
		}
		catch (IOException lEx)
		{
			if(Canceled())
				WhenCanceled();
			MyLog (0L, "Error in uploadfile:  "+lEx.toString());
			MyLog (lEx);
			GiveUpCommunication();
			if (!Retry())
			{
				AddMessage("ERROR","ftp.err.upload", pFile.toString());
				throw lEx;
			}
			AddMessage("INFO","ftp.connectionlostrestart",Long.toString(pStartAt));
			lFtpResult = UploadFile(pFile, pTargetDefinedOnServer, pStartAt);
		}

		return lFtpResult;
	}



	/**
	  * Remembers a successful directory change so it can be replayed after a reconnect.
	  * An absolute directory discards the earlier changes.
	  */
	private void workingDirectoryChanged(String pDirectory)
	{
		// An absolute path starts a new history: "/a" then "b" records ["/a", "b"], and a later
		// "/c" leaves ["/c"].
		if(pDirectory.startsWith("/"))
			iCWDCmds.clear();
		iCWDCmds.add(pDirectory);
	}

	/**
	  * Tries to chhange working dir to the folder with given relative name
	  * If the folder does not exist, it is created.
	  * @param pDirectory : relative working directory to move to
	  */
	private boolean ChangeWorkingDir (String pDirectory)
	{
		boolean lChanged = true;
		try
		{
			if ( pDirectory.equals("") )
				return true;
			MyLog ( 0 ,"Changing working dir to " + pDirectory);
			// If the change fails or throws, the path is created and entered one part at a time.
			if ( ! iFTPClient.changeWorkingDirectory(pDirectory) )
			{
				lChanged = CreateDirectory ( pDirectory );
			}
			else
			{
				workingDirectoryChanged(pDirectory);
			}
		}
		catch (Throwable t)
		{
			lChanged = CreateDirectory ( pDirectory );
		}
		return lChanged;
	}

	/**
	  * Tries to create the folder with given relative name
	  * @param pDirectory : relative working directory to create
	  */
	private boolean CreateDirectory ( String pDirectory )
	{
		boolean lSuccess = true;
		MyLog ( 0 ,"Creating the directory " + pDirectory + " ..." );

		try
		{
			// An absolute path starts from the server root before its parts are walked.
			if ( pDirectory.startsWith("/") && iFTPClient.changeWorkingDirectory("/") )
				workingDirectoryChanged("/");
		}
		catch (Throwable lEx)
		{
			MyLog (lEx);
		}

		// The path is split on both "/" and "\". Each part is entered if it exists, otherwise
		// created and then entered, and every successful change is recorded for replay.
		StringTokenizer lStTok = new StringTokenizer ( pDirectory, "/\\");
		while ( lStTok.hasMoreTokens() )
		{
			String lDirName = lStTok.nextToken();
			try
			{
				if ( iFTPClient.changeWorkingDirectory(lDirName) )
				{
					workingDirectoryChanged(lDirName);
					// If this directory already exists ignore it
					continue;
				}
				if ( iFTPClient.makeDirectory(lDirName) )
				{
					AddMessage("INFO","ftp.dircreated",lDirName);
					if ( iFTPClient.changeWorkingDirectory(lDirName) )
					{
						workingDirectoryChanged(lDirName);
					}
				}
				else
				{
					// A part that cannot be created ends the walk with status 2 and drops the
					// connection, so the next TryConnecting reconnects and replays the recorded
					// changes.
					AddMessage("ERROR","ftp.err.createdir", lDirName, iFTPClient.getReplyString());
					iReturnStatus = 2;
					GiveUpCommunication();
					lSuccess = false;
					break;
				}
			}
			catch (Throwable lEx)
			{
				MyLog (lEx);
				try
				{
					AddMessage("ERROR","ftp.err.createdir", lDirName, iFTPClient.getReplyString());
				}
				catch(Throwable lIgnore) {}
				
				iReturnStatus = 2;
				GiveUpCommunication();
				lSuccess = false;
				break;
			}
		}

		return lSuccess;
	}

	private String AppendFileStream(InputStream pFileStream, String pTargetDefinedOnServer)
	throws Exception
	{
		String lFtpResult;
		if(!TryConnecting(true))
			return "Unable to re-connect(2)";
		// A null stream means the server refused the command, and its reply text becomes the error
		// result.
		java.io.OutputStream lApp = iFTPClient.appendFileStream(pTargetDefinedOnServer);
		if(lApp==null)
		{
			try
			{
				lFtpResult = iFTPClient.getReplyString();
			}
			catch(Throwable t){lFtpResult = "error on getReply(21)";}
			return lFtpResult;
		}
		try
		{
			copyStream( pFileStream, lApp );
		}
		catch(Exception lEx)
		{
			try
			{
				if(lApp!=null)
					lApp.close();
			}
			catch(IOException lIgnore){}
			lApp=null;
			throw lEx;
		}

		// The data stream must be closed before completePendingCommand, which reads the server's
		// final reply for the transfer; null is returned only when that reply is positive.
		if(lApp!=null)
		{
			try
			{
				lApp.close();
			}
			catch(Throwable lIgnore){}
		}
		lApp=null;
		
		if (! iFTPClient.completePendingCommand())
		{
			try
			{
				lFtpResult = iFTPClient.getReplyString();
			}
			catch(Throwable t){lFtpResult = "error on getReply(2)";}
		}
		else
			lFtpResult=null;
			
		
		return lFtpResult;
	}


	private String StoreFileStream(InputStream pFileStream, String pTargetDefinedOnServer)
	throws Exception
	{
		String lFtpResult;
		if(!TryConnecting(true))
			return "Unable to re-connect(1)";
		// Same sequence as AppendFileStream but with a store, which replaces any remote file of
		// that name.
		java.io.OutputStream lApp = iFTPClient.storeFileStream(pTargetDefinedOnServer);
		if(lApp!=null)
		{
			try
			{
				copyStream(pFileStream,lApp);
			}
			catch(Exception lEx)
			{
				try
				{
					if(lApp!=null)
						lApp.close();
				}
				catch(IOException lIgnore){}
				lApp=null;
				throw lEx;
			}
			if(lApp!=null)
			{
				try
				{
					lApp.close();
				}
				catch(Throwable lIgnore){}
			}
			lApp=null;
			if (iFTPClient.completePendingCommand())
			{
				//everything is fine
				lFtpResult=null;
			}
			else
			{
				try
				{
					lFtpResult = iFTPClient.getReplyString();
				}
				catch(Throwable t){lFtpResult = "error on getReply(1)";}
			}
		}
		else
		{
			try
			{
				lFtpResult = iFTPClient.getReplyString();
			}
			catch(Throwable t){lFtpResult = "error on getReply(11)";}
		}
		return lFtpResult;
	}

	// Copies the stream while reporting progress and honouring cancellation.
	private long copyStream(InputStream pIn, OutputStream pOut)
	throws Exception
	{
		long lFtpResult = 0;
		if (pOut!=null)
		{
			byte []	lBuf = new byte[sCopyBufSize];
			int lNum, lIb;
			// Cancellation is checked once per buffer. A read of 0 bytes is followed by a
			// single-byte read, so the loop keeps moving and ends on end of stream. Progress is
			// reported for every chunk written.
			while ((lNum = pIn.read(lBuf)) >= 0)
			{
				if(Canceled())
					WhenCanceled();
				
				if (lNum == 0)
				{
					if ((lIb = pIn.read()) < 0)
						break;
					pOut.write(lIb);
					lFtpResult++;
					iProgressHandler.BytesTransferred(1);
				}
				else
				{
					pOut.write(lBuf, 0, lNum);
					lFtpResult += lNum;
					iProgressHandler.BytesTransferred(lNum);
				}       
			}
		}
		return lFtpResult;
	}


	private String GetTargetName ( File pFile, String pWhenExists ) throws Exception
	{
		String lRetVal = pFile.getName();
		// Looks the local file name up in a listing of the current remote directory. "E" skips the
		// file, which UploadFile turns into an error with status 2. "SW" and "S" overwrite it and
		// count that; only "SW" raises the status to 1, and on a server whose system name is "VMS"
		// both first delete the name with ";0". "SU" picks a unique name.
		if( checkForEquals(lRetVal) )
		{
			MyLog ( 0 , " WhenExist = " + pWhenExists );
			if ( pWhenExists.equals("E") )
			{
				AddMessage("INFO","ftp.info.alreadyexists");
				AddMessage("INFO","ftp.info.notsend",lRetVal);
				lRetVal = null;
			}
			else if ( pWhenExists.equals("SW") )
			{
				iOverwrittenCnt++;

				MyLog ( 0 ,"The name of the destination file was already used in the destination directory.");
				MyLog ( 0 ,"The file will be overwritten by the new file " + pFile );
				if ( iReturnStatus != 2 )
					iReturnStatus = 1;
				if ( iFTPClient.getSystemName().equals("VMS") )
				{
					MyLog ( 0 ,"VMS system detected --> deleting the destination file before sending it.");
					iFTPClient.deleteFile(lRetVal + ";0") ;
				}
			}
			else if ( pWhenExists.equals("S") )
			{
				iOverwrittenCnt++;

				MyLog ( 0 ,"The name of the destination file was already used in the destination directory.");
				MyLog ( 0 ,"The file will be overwritten by the new file " + pFile );
				if ( iFTPClient.getSystemName().equals("VMS") )
					iFTPClient.deleteFile(lRetVal + ";0") ;
			}
			else if ( pWhenExists.equals("SU") )
			{
				MyLog ( 0 ,"Create a unique filename...");
				lRetVal = generateUniqueName(pFile);
			}
		}
		return lRetVal;
	}

 
	private boolean checkForEquals( String pFileName)
	throws java.io.IOException
	{
		boolean lResult = false;
		Vector lVector = listFileNamesOnly(iFTPClient);
		Iterator lEnum = lVector.iterator();
		
		while ( lEnum.hasNext() )
		{
			String lString  = (String) lEnum.next();
			// Exact, case-sensitive comparison against each listed name.
			if ( pFileName.equals(lString) )
			{
				lResult = true;
				break;
			}
		}
		return lResult;
	}
	

	/**
	  * Utility method to us mainly to avoid possible null-pointer exceptions.
	  *
	  * @param client  FTPClient to get the list from
	  * @return Vector with file name elements.
	  */
	private static Vector listFileNamesOnly( FTPClient client )
		throws java.io.IOException, org.apache.commons.net.ftp.FTPConnectionClosedException
	{
		String [] lNames = client.listNames();
		
  	    // A null listing is treated as an empty directory, so no name matches.
  	    if(lNames==null)
  	    	return new Vector(1);

		Vector result = null;
		result = new Vector(1 + lNames.length);
		
		synchronized(result)
		{
			for( int i = 0; i < lNames.length; ++i )
				result.addElement(lNames[i]);
		}
		
		return result;
	}

	private String generateUniqueName(File pFile)
	{
		String lTempName = null;
		try
		{
			String lExistingName = pFile.getName();
			// Inserts TaskID() before the first dot: "report.tar.gz" becomes "report" + id +
			// ".tar.gz", and a name without a dot gets the id at its end. On failure it returns
			// null, which makes the file be skipped.
			int lDotNr=lExistingName.indexOf('.');
			if(lDotNr<0)
				lTempName = lExistingName+TaskID();
			else 
				lTempName = lExistingName.substring(0,lDotNr)
					+TaskID()
					+ lExistingName.substring(lDotNr);
		
			MyLog( 7, "Filename made unique : "+lTempName);
		}
		catch( Exception lE )
		{
			MyLog( 1, lE.toString() );
			lTempName = null;
		}
		return lTempName;
	}

	//
	// ERROR LOGGING
	//
	private void MyLog ( long pLevel, String pMsg  )
	{
		try
		{
			// With iDebugLevel 5, messages of level 0 to 5 go to stdout and level 7 is dropped.
			// With iDebugLevel 0, only level 0 messages go to the task log.
			if ( iDebugLevel > 0 && pLevel <= iDebugLevel )
				System.out.println(pMsg);
			else if(pLevel==0)
				Log(pMsg + "\n");
		}
		catch(Throwable t){}
	}

	private void MyLog(Throwable t)
	{
		try
		{
			Log(t);
		}
		catch(Throwable tt){}
	}

	
	//
	//bgm:Canceled
	//
	protected void WhenCanceled() throws TW_ETaskCanceled
	{
		// Writes the cancel time to stdout, stderr and the task log, then always throws
		// TW_ETaskCanceled. Callers use "if Canceled() WhenCanceled()" as their cancellation
		// points.
		Object lArgs[] = { new java.util.Date() };
		
		String lMsg = MessageFormat.format("I was canceled  on {0,time}", lArgs);
	
		System.out.println("stdout:"+lMsg);
		System.err.println("stderr:"+lMsg);
		
		try
		{
			Log(lMsg + "\n");
			AddMessage("WARNING", lMsg);
		}
		catch(Exception lWhyCare)
		{}
		
		throw new TW_ETaskCanceled();
	}
	

	/**
	 * Turns copied bytes into a percentage of the total for all sessions and reports it to
	 * SetProgress.
	 */
	private class ProgressHandler
	{
		private long iTotal;
		private long iCurrentTransferredFile;
		private long iCurrentTransferredTotal;
		/**
		 * Starting at -100 makes the very first update report.
		 */
		private long iPreviousReportedProgress = -100;

		ProgressHandler(long pTotal)
		{
			iCurrentTransferredFile=0;
			iCurrentTransferredTotal=0;
			iTotal = pTotal;
		}

		long GetTotalBytes()
		{
			return iTotal;
		}
		
		void BytesTransferred(long pNr)
		{
			iCurrentTransferredFile += pNr;
			UpdateProgress();
		}
		
		void NewFileStarted()
		{
			iCurrentTransferredTotal += iCurrentTransferredFile;
			iCurrentTransferredFile = 0;
		}
		
		void FileRestarted()
		{
			iCurrentTransferredFile=0;
			UpdateProgress();
		}
		
		private void UpdateProgress()
		{
			try
			{
				// Percent equals (bytes of finished files plus bytes of the current file) times
				// 100 divided by the total. It is reported only when it rises by more than 18
				// points: with a total of 1000, 150 bytes reports 15, and the next report comes at
				// 34. A total of 0 throws inside the try, so no progress is reported.
				long lProgress = ( iCurrentTransferredTotal + iCurrentTransferredFile )
								  * 100 / iTotal;

				if (  lProgress - iPreviousReportedProgress > 18 )
				{
					iPreviousReportedProgress = lProgress;
					SetProgress((int)lProgress);
				}
			}
			catch(Throwable t){}
		}
		
	}
}
