package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.Hashtable;

/**
 * TaskWorker.  Gets an entry from the Queue and executes it. <br>
 * In Corba mode the entry is an RPC, and the worker replies to the client.
 *
 */

class TW_TTaskWorker implements Runnable
{
    private TW_TTaskController iController;
    /**
     * RPC being executed, kept so ThrowAsyncOnCurrent can answer it; null between RPCs.
     */
    private Hashtable iCurrRPC;

    TW_TTaskWorker(
        TW_TTaskController aController)
    {
        iController = aController;
        iCurrRPC = null;
    }

    /**
     * Start executing task(s). The loop ends when the queue has been shut
     * down. If the TaskController is not thread safe, not Corba and not a
     * server, the loop also ends when the queue gets empty.
     */
    public void run()
    {
        TW_TDBG.TypeC( 2, this, iController.iServerName + ":Run started.");
        // Runs until the queue is shut down; only a controller that is neither thread safe, Corba
        // nor server also stops once the queue is empty, checked before each entry.
        boolean cont = true;
        SimpleQueue taskQueue = iController.GetTaskQueue();
        /* When task controller is not threadsafe,
         * exit worker when queue gets empty, but not if we are server */
        while (cont
               && (   iController.ThreadSafe()
                   || iController.Corba()
                   || !taskQueue.IsEmpty()
                   || iController.IsServer()))
        {
            try
            {
                SimpleQueueEntry entry = taskQueue.GetHeadEntry();
                // No entry: the loop condition is checked again.
                if (entry == null)
                    continue;
                Object taskInput       = entry.GetTaskDescription();
                if (iController.Corba())
                {
                    BGM_TServer aBGMServer = iController.GetBGMServer();
                    // In Corba mode each entry must be an RPC parameter table; anything else is
                    // printed by the outer catch and skipped.
                    if (!(taskInput instanceof Hashtable))
                        throw new Exception(
                            taskInput.getClass().getName() + ":invalid queue entry.");
                    Hashtable currRPC = (Hashtable)taskInput;
                    try
                    {
                        iCurrRPC = currRPC;
                        // The ticket sits under sP1, where TW_TBGMProxy.Execute puts it.
                        AT_TTicket ticket = (AT_TTicket)currRPC.get(TW_IIF.sP1);
                        aBGMServer.ReplyAsync(currRPC, iController.Execute(ticket));
                    }
                    catch (Throwable th)
                    {
                        // Every failure, Errors included, is wrapped into a BG_EException and sent
                        // back, so the client gets an answer for this RPC.
                        BG_EException exc;
                        if (th instanceof BG_EException)
                            exc = (BG_EException) th;
                        else if (th instanceof Exception)
                            exc = BG_EException.ThrowExc((Exception)th);
                        else
                            exc = BG_EException.ThrowExc(new Exception(th.toString()));
                        aBGMServer.ThrowAsync(currRPC, exc);
                    }
                    finally
                    {
                        // Cleared after the reply or error was sent, whatever the outcome.
                        iCurrRPC = null;
                    }
                }
                else /* noCorba*/
                {
                    if (!(taskInput instanceof TW_TTask))
                        throw new Exception(
                            taskInput.getClass().getName() + ":invalid queue entry.");
                    TW_TTask task = (TW_TTask)taskInput;
                    // Outside Corba mode an entry is a task executed on this thread.
                    task.DoExecuteNoCorba();
                }
            }
            catch (SimpleQueueNotActiveException e)
            {
                /* End-> Queue has been shut down */
                if(iController.ThreadSafe() && TW_TDBG.OnLevel(2))
                {
                    TW_TDBG.Type(2, iController.iServerName +"Queue not active.");
                    e.printStackTrace();
                }
                // Only a queue shutdown ends the loop; other failures are printed and the next
                // entry is taken.
                cont = false;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        TW_TDBG.TypeC( 2, this, iController.iServerName + ":Run stopped.");
    }

    /**
     * Answers the RPC in progress with its own ticket, status set to 5, rather than an error; does
     * nothing between RPCs, and all failures are swallowed.
     */
    void ThrowAsyncOnCurrent()
    {
        try
        {
            if (iCurrRPC != null)
            {
                BGM_TServer aBGMServer = iController.GetBGMServer();
                AT_TTicket t = (AT_TTicket)iCurrRPC.get(TW_IIF.sP1);
                t.SetExecutionStatus(5);
                aBGMServer.ReplyAsync(iCurrRPC, t);
            }
        }
        catch (Throwable th)
        {}
    }
}
