/*
 * Reads operator commands from standard input and passes each one to the monitor kernel, or to the
 * merger server or task proxy that the kernel hands out. run alternates between FetchInput and
 * ProcessInput. FetchInput blocks until a recognised line sets the shared iCmd and iCmdArgs
 * fields, and ProcessInput dispatches on those fields. TimeToQuit clears iCont and notifies, so
 * the loops stop at their next check and a thread blocked in WaitUntilTimeToQuit wakes. The static
 * Show helpers walk the merge database device by device, then pool by pool, then entry by entry,
 * and print it.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.merger.MRG_IMergeDB;
import com.ralletor.bg.core.server.merger.MRG_TBGMProxy;
import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.merger.MRG_TDevice;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.merger.MRG_TMergePosition;
import com.ralletor.bg.core.server.merger.MRG_TMergerResult;
import com.ralletor.bg.core.server.merger.MRG_TPool;
import com.ralletor.bg.core.server.merger.MRG_TTimeLimit;
import com.ralletor.bg.core.server.merger.MRG_TUtlMethods;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_ITimeToQuitListener;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;
import com.ralletor.bg.core.server.taskwrapper.TW_TBGMProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * this class processes the user input and gives the corresponding order to the
 * kernel.
 */
class MRGM_TCommandPrompt implements Runnable, MRGM_ITimeToQuitListener {

	/**
	 * Command codes that FetchInput stores in iCmd and ProcessInput dispatches on. sUnknown is the
	 * reset value for each line. sDoNothing marks a blank line, which never leaves FetchInput
	 * because that branch does not break.
	 */
	public static final int sQuit					= 0;
	public static final int sShutDownServer		  	= 1;
	public static final int sCancelTask				= 2;
	public static final int sSendTicket				= 3;
	public static final int sList					= 4;
	public static final int sHoldEntry				= 5;
	public static final int sReleaseEntry			= 6;
	public static final int sForceOutEntry			= 7;
	public static final int sDoNothing				= 8;
	public static final int sShowThreads			= 9;
	public static final int sRefresh				= 10;
	public static final int sTestException			= 11;
	public static final int sDebug					= 12;
	public static final int sLockPool				= 13;
	public static final int sUnLockPool				= 14;
	public static final int sGenerateRipReq			= 15;
	public static final int sLogFile				= 16;
	public static final int sLogSize				= 17;
	public static final int sLogBlock				= 18;
	public static final int sUnknown				= 19;

	public static final String sCMDPromptThreadName	= "CMDPrompt";

	/**
	 * Set to null once standard input reaches its end, which also stops the run loop.
	 */
	private BufferedReader iInputSource;
	/**
	 * Written by FetchInput and read by ProcessInput on the same thread, so each command is
	 * handled before the next line is read.
	 */
	private int		   iCmd;
	private String	   iCmdArgs;

	/**
	 * Cleared only by TimeToQuit. It is checked by run, by the FetchInput loop and by
	 * WaitUntilTimeToQuit.
	 */
	public boolean iCont = true;

	/**
	 * Constructor
	 */
	public MRGM_TCommandPrompt () {
		iInputSource = new BufferedReader(new InputStreamReader(System.in));
	}

	/**
	 * Get the issued command
	 * @return an int indicating the command
	 */
	public int GetCommand() {
		return iCmd;
	}

	/**
	 * Get the arguments of the command
	 * @return the arguments
	 */
	public String GetCommandArgs() {
		return iCmdArgs;
	}

	/*
	 * Stops the prompt loop and wakes up WaitUntilTimeToQuit
	 * @param iShutDown
	 */
	@Override
	public synchronized void TimeToQuit(boolean iShutDown) {
		if( MRG_TDBG.OnLevel(4) ){
			MRG_TDBG.TypeC( 2, this, "TimeToQuit" );
			Thread.dumpStack();
		}

		// iCont is cleared while the monitor is held, before notifying. If TimeToQuit runs first,
		// WaitUntilTimeToQuit sees false under the same lock and skips the wait, so no wake-up is
		// lost.
		iCont = false;
	    notify();
	}

	synchronized void WaitUntilTimeToQuit() {
	    // Returns at once if quitting has already been signalled. Otherwise it waits for one
	    // notify, and an interrupt also ends the wait.
	    if (iCont) {
			try { wait(); }
			catch(InterruptedException e) { }
		}
	}

	/*
	 * Runnable interface member
	 */
	@Override
	public void run() {
		// Each pass blocks in FetchInput until a command or end of input arrives. ProcessInput
		// still runs after end of input, but iCmd is then sUnknown, which matches no branch.
		while(iCont && iInputSource != null) {
			FetchInput();
			ProcessInput();
		}

		MRG_TDBG.TypeC( 2, this, "run finished" );
	}

	/**
	 * read input
	 */
	public void FetchInput() {
		// Commands with a trailing space, cancel and ticket, only match when an argument separator
		// follows. The other prefixed commands match on the bare word.
		String lQuit		  = new String("stop");
		String lShutDownC	  = new String("shutdown");
		String lCancelTaskC   = new String("cancel ");
		String lSendTicketC   = new String("ticket ");
		String lHelp		  = new String("help");
		String lShowThreads   = new String("threads");
		String lList		  = new String("list");
		String lHold		  = new String("hold");
		String lRelease		  = new String("release");
		String lForceOut	  = new String("forceout");
		String lLogFile		  = new String("logfile");
		String lLogSize		  = new String("logsize");
		String lLogBlock	  = new String("logblock");
		String lRefresh		  = new String("refresh");
		String lDbg			  = new String("debug");
		String lLockPool	   = new String("lockpool");
		String lUnLockPool	   = new String("unlockpool");
		String lGenerateReq    = new String("generateriprequest");
		String lTestException = new String("exceptiontest");

		// The help text is printed on every call, so it appears again after each executed command.
		ShowHelp();
		System.out.print( Thread.currentThread().getName() + ">>>" );

		while(iCont) {
			try {
				// Reset for each line, so a line that matches nothing does not inherit the
				// previous command or arguments.
				iCmdArgs = "";
				iCmd = sUnknown;

				String lLine = iInputSource.readLine();
				// At end of input readLine returns null: the reader is dropped, which also ends
				// the run loop; the monitor goes on until TimeToQuit.
				if(lLine == null) {
					iInputSource = null;
					break;
				}

				// The exact matches are tested first, then the prefix matches with startsWith, and
				// the text after the prefix is trimmed into iCmdArgs. For example, "hold E17"
				// gives sHoldEntry with args "E17". "unlockpool P1" does not start with
				// "lockpool", so the two pool commands do not collide.
				if(lLine.compareTo(lHelp) == 0) {
					ShowHelp();
				} else if(lLine.compareTo(lShowThreads) == 0) {
					iCmd = sShowThreads;
					break;
				} else if(lLine.compareTo(lRefresh) == 0) {
					iCmd = sRefresh;
					break;
				} else if(lLine.compareTo(lQuit) == 0) {
				    iCmd = sQuit;
					break;
				} else if(lLine.compareTo(lShutDownC) == 0) {
				    iCmd = sShutDownServer;
					break;
				} else if(lLine.compareTo(lList) == 0) {
					iCmd = sList;
					break;
				} else if(lLine.compareTo(lLogFile) == 0) {
					iCmd = sLogFile;
					break;
				} else if(lLine.compareTo(lLogSize) == 0) {
					iCmd = sLogSize;
					break;
				} else if(lLine.startsWith(lLogBlock)) {
					iCmd = sLogBlock;
					iCmdArgs = lLine.substring(lLogBlock.length()).trim();
					break;
				} else if( lLine.startsWith( lCancelTaskC )) {
					iCmd = sCancelTask;
					iCmdArgs = lLine.substring( lCancelTaskC.length()).trim();
					break;
				} else if( lLine.startsWith( lHold )) {
					iCmd = sHoldEntry;
					iCmdArgs = lLine.substring( lHold.length()).trim();
					break;
				} else if( lLine.startsWith( lRelease )) {
					iCmd = sReleaseEntry;
					iCmdArgs = lLine.substring( lRelease.length()).trim();
					break;
				} else if( lLine.startsWith( lForceOut )) {
					iCmd = sForceOutEntry;
					iCmdArgs = lLine.substring( lForceOut.length()).trim();
					break;
				} else if( lLine.startsWith( lLockPool )) {
					iCmd = sLockPool;
					iCmdArgs = lLine.substring( lLockPool.length()).trim();
					break;
				} else if( lLine.startsWith( lUnLockPool )) {
					iCmd = sUnLockPool;
					iCmdArgs = lLine.substring( lUnLockPool.length()).trim();
					break;
				} else if( lLine.startsWith( lGenerateReq )) {
					iCmd = sGenerateRipReq;
					iCmdArgs = lLine.substring( lGenerateReq.length()).trim();
					break;
				} else if( lLine.startsWith( lDbg )) {
					iCmd = sDebug;
					iCmdArgs = lLine.substring( lDbg.length()).trim();
					break;
				} else if( lLine.startsWith( lTestException )) {
					iCmd = sTestException;
					iCmdArgs = "";
					break;
				} else if( lLine.startsWith( lSendTicketC )) {
					iCmd = sSendTicket;
					iCmdArgs = lLine.substring( lSendTicketC.length()).trim();
					break;
				}
				else {
					// A blank line only re-prompts. Any other unmatched text prints a complaint,
					// then the loop reads again without returning.
					if( lLine.trim().compareTo("") == 0 ) { iCmd = sDoNothing; }
					if( sUnknown == iCmd ) { System.out.println( "what are you talking about ? " ); }
					System.out.print( Thread.currentThread().getName() + ">>>" );
				}
			} catch(IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * process the input
	 */
	public void ProcessInput(){
		try {
			// The kernel singleton is asked for its proxies on every command. Any exception thrown
			// by a command is printed at the bottom, and the prompt carries on.
			MRGM_TMonitorKernel lMonitorKernel = MRGM_TMonitorKernel.GetInstance();
			TW_TBGMProxy lTW = lMonitorKernel.GetTW();
			MRG_IMergeDB lMergeDB = lMonitorKernel.GetMergeDB();
			MRG_TBGMProxy lMergerServer = lMonitorKernel.GetMergerServerProxy();
			AT_TTicket lTicket;
			int lCmd = GetCommand();
			// TimeToQuit does not read its argument here. Both stop and shutdown end the prompt,
			// and only shutdown also asks the kernel to shut the server down first.
			if( lCmd == sQuit ) {
				TimeToQuit( true );
			} else if( lCmd == sShutDownServer ) {
				System.out.println( "Shutting down Merger Server" );
				lMonitorKernel.ShutDownServer();
				TimeToQuit( false );
			} else if( lCmd == sCancelTask ) {
				System.out.println( "Trying to cancel task " + GetCommandArgs() );
				lTW.Cancel( GetCommandArgs() );
			} else if( lCmd == sSendTicket ) {
				lTicket = null;
				try {
				// If reading the file fails, the trace is printed, the ticket stays null and
				// nothing is executed.
				lTicket = TW_TBGMProxy.ReadTicketFromFile( GetCommandArgs() );
				} catch( Exception e ) {
					e.printStackTrace();
				}
				if (lTicket != null ) {
					// The task id is the current milliseconds modulo 100000, so it is always
					// between 0 and 99999. For example, a clock ending in 1234567 gives "34567",
					// and MainTaskId becomes "34568".
					String lTaskID = String.valueOf( (int) ( System.currentTimeMillis() % 100000 ) );
					lTicket.SetTaskID( lTaskID );
					lTicket.Parameters().put( "MainTaskId", String.valueOf( ( Integer.parseInt( lTaskID ) + 1 ) ) );
					lTW.Execute( lTicket );
				}
			} else if( lCmd == sShowThreads ) {
				ShowRunningThreads();
			} else if( lCmd == sRefresh ) {
			 	lMonitorKernel.ResetDB();
			} else if( lCmd == sList ) {
				ShowDBContents( lMergeDB );
			}
			else if( lCmd == sHoldEntry ) {
				// The proxy takes a list of entry ids, so the single argument is wrapped in a
				// one-element vector.
				Vector lEntryIDs = new Vector( 1 );
				lEntryIDs.addElement( GetCommandArgs() );
				lMergerServer.HoldEntries( lEntryIDs );
			}
			else if( lCmd == sReleaseEntry ) {
				Vector lEntryIDs = new Vector( 1 );
				lEntryIDs.addElement( GetCommandArgs() );
				lMergerServer.ReleaseEntries( lEntryIDs );
			}
			else if( lCmd == sForceOutEntry ) {
				Vector lEntryIDs = new Vector( 1 );
				lEntryIDs.addElement( GetCommandArgs() );
				lMergerServer.ForceOutEntries( lEntryIDs );
			}
			else if( lCmd == sLockPool ) {
				lMergerServer.LockPool( GetCommandArgs());
			}
			else if( lCmd == sUnLockPool ) {
				lMergerServer.UnLockPool( GetCommandArgs() );
			}
			else if( lCmd == sGenerateRipReq ) {
				GenerateReq( lMergerServer, lMergeDB, GetCommandArgs() );
			}
			else if( lCmd == sLogFile ) {
				BG_TURL lURL = lMergerServer.GetLogFileURL();
				System.out.println( lURL.toString());
			}
			else if( lCmd == sLogSize ) {
				Integer lSize = lMergerServer.LogSize();
				System.out.println( "Size:" + lSize );
			}
			else if( lCmd == sLogBlock ) {
				// Exactly two space-separated integers are expected. A missing token or
				// non-numeric text throws, and the exception is printed by the catch below. "0
				// 100" calls LogBlock(0, 100).
				String lBegEndString = GetCommandArgs();
				StringTokenizer lST = new StringTokenizer( lBegEndString," ",false);
				BG_TDataBlock lBlock = lMergerServer.LogBlock(
					new Integer(Integer.parseInt( lST.nextToken() )),
					new Integer(Integer.parseInt( lST.nextToken() )) );
				System.out.println( lBlock );
			}
			else if( lCmd == sDebug ) {
				// The whole debug argument text travels to the server under the key "CMD".
				Hashtable lParams = new Hashtable( 5 );
				lParams.put( "CMD", GetCommandArgs() );
				lMergerServer.Debug( lParams );
			}
			else if( lCmd == sTestException ) {
				// This command only prints a message; the table is never used.
				Hashtable lLockerTable = new Hashtable( 1 );
				System.out.println("not implemented");
			}

		}
		catch( Exception e )
		{ e.printStackTrace(); }
	}

	private static void ShowHelp(){
			System.out.println( "Supported commands:" );
			System.out.println( "list" );
			System.out.println( "hold     <entryid>" );
			System.out.println( "release  <entryid>" );
			System.out.println( "forceout <entryid>" );
			System.out.println( "-------" );
			System.out.println( "logfile " );
			System.out.println( "logsize "  );
			System.out.println( "logblock beg end " );
			System.out.println( "-------" );
			System.out.println( "stop" );
			System.out.println( "refresh" );
			System.out.println( "help" );
			System.out.println( "-------" );
			System.out.println( "shutdown" );
			System.out.println( "cancel <taskid>" );
			System.out.println( "ticket <ticketfile>" );
			System.out.println( "-------" );
			System.out.println( "lockpool   <poolid>" );
			System.out.println( "unlockpool <poolid>" );
			System.out.println( "generateriprequest <entryid> [<mastername>]" );
			System.out.println( "-------" );
			System.out.println( "threads" );
			System.out.println( "debug <task.dbglevel|task.loglevel>" );
			System.out.println( "debug <dumpdb|releaseall|forceoutall>" );
			System.out.println( "exceptiontest" );
	}

	/**
	 * Prints every device with its pools and entries, then one line per time limit, such as "Entry
	 * : E1 Deadline : <millis> Date: <date>". The deadline section is left empty when the database
	 * returns no time-limit table.
	 */
	static void ShowDBContents( MRG_IMergeDB   aDB ){
		System.out.println ( "Database contents:" );

		String[] lDevices = aDB.GetDevices();
		for( int i = 0; i < lDevices.length; i++ ){
			ShowDBDevice( aDB, aDB.GetDevice( lDevices[i] ));
		}

		System.out.println( "DeadLines:" );
		Hashtable lTL = aDB.GetTimeLimits();
		if( lTL != null ){
			// One argument array is reused for every time limit, because each row overwrites all
			// three slots.
			Object[] lArgs = new Object[3];

			for(Enumeration t = lTL.elements(); t.hasMoreElements();) {
				MRG_TTimeLimit lLimit = (MRG_TTimeLimit) t.nextElement();
				lArgs[0] = lLimit.GetEntryId();
				lArgs[1] = new Long( lLimit.GetDeadLine());
				lArgs[2] = new Date( ((Long)lArgs[1]).longValue());

				String lMessage = MessageFormat.format( "Entry : {0} Deadline : {1} Date: {2}", lArgs);
				System.out.println( lMessage );
			}
		}

		System.out.println( "++++++++++++++++++++++++++++++++" );
	}

	static void ShowDBDevice(
		MRG_IMergeDB aDBs,
		MRG_TDevice  aDevice
	) {
		System.out.println( "  Device :" + aDevice.GetId());
		// The device's pool table is walked by key, and each key is a pool id that is looked up
		// again in the database.
		for(Enumeration p = aDevice.GetPooles().keys(); p.hasMoreElements();) {
			String lPoolId = (String) p.nextElement();
			ShowDBPool( aDBs, aDBs.GetPool( lPoolId ) );
		}
		System.out.println( "  end device--------" );
	}

	static void ShowDBPool(
		MRG_IMergeDB aDBs,
		MRG_TPool  aPool
	) {
		System.out.println( "    Pool :" + aPool.GetId() + ( aPool.IsLocked() ? "Locked" : "Not Locked" ));

		// The pool's entry container holds entry id strings, and each one is resolved through the
		// database before printing.
		for(Enumeration e = aPool.GetEntries().elements(); e.hasMoreElements();) {
			String lEntryId = (String) e.nextElement();
			ShowDBEntry( aDBs.GetEntry( lEntryId ));
		}
		System.out.println( "    end pool--------" );
	}

	static void ShowDBEntry(
		MRG_TEntry  aEntry
	) {
		// The row shows id, job name, page, ink formatted by MRG_TUtlMethods and main task id, in
		// that order.
		Object[] lArgs = new Object[5];

		lArgs[0] = aEntry.GetId();
		lArgs[1] = aEntry.GetJobName();
		lArgs[2] = new Integer( aEntry.GetPage());
		lArgs[3] = MRG_TUtlMethods.InkAsString( aEntry.GetInk());
		lArgs[4] = aEntry.GetMainTaskId();

		String lMessage = MessageFormat.format( "      Entry : {0} {1} {2} {3} task:{4}", lArgs);

		System.out.println( lMessage );
	}

	public static void ShowRunningThreads() {
		// The array is sized from activeCount, which is only an estimate of the live thread count.
		Thread lThreads[] = new Thread[Thread.activeCount()];
		// enumerate may fill fewer slots than activeCount estimated
		int lCount = Thread.enumerate( lThreads );

		System.out.println( "-Threads:--------" );
		for( int i = 0; i < lCount; i++ ){
			System.out.println( lThreads[i].toString() + "deamon:" + lThreads[i].isDaemon() + " alive:" + lThreads[i].isAlive() );

		}
		System.out.println( "-----------------" );
	}

	/**
	 * Builds a merge result holding one entry and asks the merger server to generate a rip request
	 * from it for the entry's pool. Any error surfaces as an exception, which ProcessInput prints.
	 */
	private static void GenerateReq(
		MRG_TBGMProxy aMergerServer,
		MRG_IMergeDB  aMergeDB,
		String 		  aArgs
	) throws Exception {
		MRG_TDBG.Type(2,"GenerateReq started." );

		String lEntryId = null;
		String lMasterDescription = null;

		// The first token is the entry id, and each later token overwrites the master description.
		// "E5 M1 M2" gives entry E5 and description M2.
		int i = 0;
		StringTokenizer lST = new StringTokenizer( aArgs );
		while( lST.hasMoreTokens()){
			String lToken = lST.nextToken();
			if( i <= 0 ){
				lEntryId = lToken;
			}
			else {
				lMasterDescription = lToken;
			}
			++i;
		}

		// With no arguments at all, the help text is shown and nothing is sent.
		if( lEntryId == null ){
			ShowHelp();
			return;
		}

		MRG_TEntry lEntry = aMergeDB.GetEntry( lEntryId );

		// An unknown entry id is reported by throwing, so no request is built.
		if( lEntry == null ){
			throw new Exception( "Entry does not exist :" + lEntryId );
		}

		MRG_TPool lPool = aMergeDB.GetPool( lEntry.GetPoolId());
		// The result takes its sizes from the entry's pool, vertical size first and then
		// horizontal.
		MRG_TMergerResult lRipRequest =
			new MRG_TMergerResult(
                1,
				lPool.GetVSize(),
				lPool.GetHSize());

	      	// The single entry is placed at the sPos00Rot0 position.
	      	lRipRequest.AddEntry( lEntry, MRG_TMergePosition.sPos00Rot0 );

		if(  lMasterDescription != null ) {
			System.out.println( "Setting master description to " + lMasterDescription );
			lRipRequest.SetDescription( lMasterDescription );
		}

		// The proxy expects an array of results, so the one request is wrapped in a one-element
		// array.
		MRG_TMergerResult[] lRipRequests = new MRG_TMergerResult[1];
		lRipRequests[0] = lRipRequest;

		MRG_TDBG.Type(2,"GenerateReq:calling GenerateRipRequest on proxy." );
		aMergerServer.GenerateRipRequest(
			lEntry.GetPoolId(),
			lRipRequests );

		MRG_TDBG.Type(2,"GenerateReq stopped." );
	}
}
