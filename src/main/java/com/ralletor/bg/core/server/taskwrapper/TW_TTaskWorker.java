/*
 * Runs one RPC-delivered ticket on its own thread. It takes the ticket from the RPC Hashtable's
 * "P1" entry, executes it through the TW_TTaskController, and answers asynchronously over the
 * controller's BGM_TServer with either the resulting ticket or an exception. The stored RPC
 * doubles as a handled flag: once it is null, run sends no normal reply. This lets
 * ThrowAsyncOnCurrent answer a still-running task as canceled without the worker replying a second
 * time.
 */
package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TW_TTaskWorker implements Runnable
{
	/**
	 * Logger
	 */
	private static Logger sLogger = LoggerFactory.getLogger(TW_TTaskWorker.class);

	private TW_TTaskController 	iController;
	private Hashtable 			iCurrRPC;
	
	TW_TTaskWorker (final TW_TTaskController theController, final Hashtable theCurrRPC)
	{
		iController=theController;
		iCurrRPC=theCurrRPC;
	}

	private void flagAsHandled()
	{
		iCurrRPC = null;
	}

	private boolean isHandled()
	{
		return iCurrRPC == null;
	}

	@Override
	public void run()
	{
		BGM_TServer lServer=iController.GetBGMServer();
		// A local copy keeps the RPC available for replies after flagAsHandled has cleared the
		// field.
		Hashtable   lRPC=iCurrRPC;
		AT_TTicket  lTicket=(AT_TTicket) iCurrRPC.get("P1");
		
		try 
		{
			lTicket=iController.Execute(lTicket);
			if (!isHandled())
				lServer.ReplyAsync (lRPC,lTicket);
		}
		catch (Exception theException)
		{
			String lShortTaskID=lTicket!=null?(lTicket.ShortTaskID()):"?";
			sLogger.error ("Problem while task-executing ticket for task {} in {}", 
					new Object[]{lShortTaskID,lServer.GetName(),theException});

			BG_EException lExc=theException instanceof BG_EException ?
								  (BG_EException) theException :
									theException instanceof Exception ? 
									      BG_EException.ThrowExc(theException) :							
									        BG_EException.ThrowExc(new Exception(theException.toString()));
			
			lServer.ThrowAsync (lRPC,lExc);
		}
		catch (Throwable theThrowable)
		{
			// Errors that are not Exceptions still get an error reply and are then rethrown to the
			// thread.
			lServer.ThrowAsync (lRPC,BG_EException.ThrowExc(new Exception(theThrowable.toString())));
			throw theThrowable;
		}
		finally
		{
			flagAsHandled();
		}
	}
	
	/**
	 * Returns true only when this call sent the cancel reply. It returns false if the RPC was
	 * already answered or the reply failed.
	 */
	boolean ThrowAsyncOnCurrent()
	{
		boolean lThrown=false;
		try
		{
			if (!isHandled())
			{
				BGM_TServer lServer=iController.GetBGMServer();
				AT_TTicket  lTicket = (AT_TTicket) iCurrRPC.get("P1");
				// execution status 5: flagged as canceled
				lTicket.SetExecutionStatus(5);				
				lServer.ReplyAsync (iCurrRPC, lTicket);
				flagAsHandled();
				lThrown=true;
			}
		}
		catch (Exception theException)
		{
			sLogger.error ("Problem flagging task as canceled (on TaskServer shutdown)",theException);
		}

		return lThrown;
	}
}
