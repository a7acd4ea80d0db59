/*
 * Runs the smart-names server process. main reads properties, sets up logging, asks the local BGM
 * proxy for the master server name, then builds, initializes and binds the server and enters its
 * event loop. The constructor wires a T_TServerHandler with the configuration-server wrapper, a
 * usage report manager and the outgoing EventSender. initialize then gives the wrapper its proxy
 * and starts the sender. Events passed to EventSender.HandleEvent are queued and broadcast to the
 * event broker by a daemon thread, and Shutdown stops that sender before the base shutdown.
 */
package com.ralletor.bg.core.server.templatenames.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.concurrent.Executors;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 *
 * The SmartNames-server
 * 
 */
public class T_TServer
    extends BGM_TServer
{
    /**
     * Assigned only in main, and the EventSender logs through it as well.
     */
    private static Logger sLogger;
    
    private String mMaster;

    private T_TCFS mCFS;

    private T_TServerHandler mServerHandler;

    private EventSender mEventSender;
    
    private IncomingEventHandler mIncomingEventHandler;

    public static void main(java.lang.String[] args)
    {
        BGM_TClient.SetClientIdentification("SmartNamesServer");

        PropertyCatcher.CatchProperties(args);

        // Falls back to log4j's basic console setup only when no configuration file is named by
        // that property.
        if (System.getProperty("log4j.configuration") == null)
        {
            BasicConfigurator.configure();
        }
        sLogger = Logger.getLogger(T_TServer.class);

        //retrieve master from bgms
        String lMaster;
        try
        {
            // The master name is looked up through the BGM proxy on the local host. If that fails,
            // main returns before any server is built.
            lMaster = new BGM_TProxy(InetAddress.getLocalHost().getHostName()).MasterServerName();
        }
        catch (Exception e)
        {
            sLogger.error("Failed to connect to the master server", e);
            // no use to continue without master
            return;
        }
        sLogger.info("Started");

        try
        {
            T_TServer lServer = new T_TServer(lMaster,
                                              "SmartNamesServer",
                                              new BG_TUInt32(BG_TUtils.ProcessID()));
            // initialize runs before Bind, so the configuration proxy and the event sender are
            // ready before the server is registered under its name and PID.
            lServer.initialize();
            lServer.Bind(lServer.GetName(), lServer.GetPID());
            lServer.SetTimeOut(-1);
            lServer.EventLoop();
        }
        catch (Exception e)
        {
            sLogger.error(e);
        }
        finally
        {
            sLogger.info("Stopped");
        }
    }

    public T_TServer(String pMaster,
                     String pName,
                     BG_TUInt32 pPID)
    {
        SetName(pName);
        SetPID(pPID);

        // Created first because the sender needs it before its listener is started.
        mIncomingEventHandler = new IncomingEventHandler();
        
        mEventSender = new EventSender("SmartNames-OutgoingEventsSender",
                                       pMaster);
        mEventSender.setIncomingEventHandler(mIncomingEventHandler);
        
        mMaster = pMaster;
        mCFS = new T_TCFS();

        mServerHandler = new T_TServerHandler();
        mServerHandler.setCFS(mCFS);
        // Each server gets its own cached thread pool for the usage report manager.
        mServerHandler.setUsageReportManager(new T_TUsageReportManager(pMaster, 
                                                                       Executors.newCachedThreadPool()));
        mServerHandler.setEventSender(mEventSender);
        SetHandler(mServerHandler);
    }


    /**
     * initialize the contexts for the handlers
     */
    public void initialize()
        throws Exception
    {
        mCFS.setProxy(new CFS_TProxy(mMaster, false));
        
        mEventSender.start();
    }

    
    @Override
    public BGM_TServer Shutdown()
    {
        // The outgoing sender is stopped before the base class shuts down.
        stop();
        return super.Shutdown();
    }

    
    // stop the outgoing event sender
    private void stop()
    {
        mEventSender.stop();
    }


    /**
     * 
     * outgoing Event Broker events
     *
     */
    private static class EventSender implements Runnable, EB_IHandler
    {
        private String    iName;
        private String    iMaster;
        private Thread    iThread;
        private SimpleQueue iEventsToSendQueue;
        
        private EB_TListener iEBSender;
        /**
         * Must be set before start, which installs it as the handler of the broker listener.
         */
        private EB_IHandler iIncomingEventHandler;
        
        
        public EventSender(String pName, String pMaster)
        {
            iName = pName;
            iMaster = pMaster;
            iEventsToSendQueue = new SimpleQueue(100, 20);
        }


        public void setIncomingEventHandler(EB_IHandler pIncomingEventHandler)
        {
            iIncomingEventHandler = pIncomingEventHandler;
        }
        
        
        /**
         * A failure to create the broker listener is only logged, and the queue and thread still
         * start. The thread is created only when none is running.
         */
        public void start()
        {
            try
            {
                iEBSender = new EB_TListener(iMaster);
                iEBSender.SetHandler(iIncomingEventHandler);
            }
            catch (Throwable e)
            {
                sLogger.error("Problem connecting to EventBroker on " + iMaster, e);
            }
            
            iEventsToSendQueue.StartWorking();
            
            if (iThread == null)
            {
                iThread = new Thread(this, iName);
                iThread.setDaemon(true);
                iThread.start();
            }
        }
        
        
        public void stop()
        {
            // Deactivating the queue is what ends the run loop, through IsActive or
            // SimpleQueueNotActiveException.
            iEventsToSendQueue.StopWorking();
            
            if (iEBSender != null)
            {
                iEBSender.Stop();
            }
        }
        
        
        /**
         * Only enqueues the event, so the caller never waits on the broker; broadcasting happens
         * on the sender thread.
         */
        public void HandleEvent(Hashtable<?, ?> pEvent)
        {
            iEventsToSendQueue.AddQueueEntry(new SimpleQueueEntry(pEvent));
        }

        
        /**
         * Main method of the thread
         */
        public void run()
        {
            boolean lKeepGoing = true;
            
            boolean lSendEvent = true;
            
            while (lKeepGoing && iEventsToSendQueue.IsActive()) 
            {
                try
                {
                    Object lTaskDescription = null;
                    SimpleQueueEntry lEntry;
                    
                    // A null entry just goes round the loop again.
                    lEntry = iEventsToSendQueue.GetHeadEntry();
                    if (lEntry != null)
                    {
                        lTaskDescription = lEntry.GetTaskDescription();
                        lEntry = null;
                        
                        if (lSendEvent && (lTaskDescription!=null))
                        {
                            iEBSender.Broadcast((Hashtable)lTaskDescription);
                        }
                        lTaskDescription = null;
                    }
                }
                catch (BG_EException e)
                {
                    // Once the broker reports a shutdown in progress, sending is switched off for
                    // good. Later entries are still taken from the queue but are dropped.
                    if ("BGM_EShutdownInProgress".equalsIgnoreCase(e.GetSubClassName()))
                    {
                        lSendEvent = false;
                    }
                }
                catch (SimpleQueueNotActiveException e)
                {
                    lKeepGoing = false;
                }
                catch (Throwable e) 
                {
                    sLogger.error("", e);
                }
            }
            sLogger.info("EventSender:stopped");
            
            // Cleared so that a later start creates a new thread.
            iThread = null;
        }
    }
    
    
    /**
     * handler to receive all events from the event broker
     *
     */
    private static class IncomingEventHandler implements EB_IHandler
    {
        /**
         * Events arriving on the sender's broker listener are delivered here and discarded.
         */
        public void HandleEvent(Hashtable<?, ?> pEvent)
        {
        }
    }    
    
}
