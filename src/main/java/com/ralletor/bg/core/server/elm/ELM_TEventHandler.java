/*
 * Relays events in both directions between the event broker and the ELM framework object. Events
 * passed to Broadcast are queued, and a daemon sender thread takes each queued entry in turn and
 * hands it to the broker listener. Incoming events arrive through HandleEvent, which the listener
 * calls as its handler, and are forwarded to the framework. The listener is created on first need
 * by AddFilter or by the sender thread. SetFW must be called before incoming events arrive, and
 * Start must be called before queued events can be sent.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.Hashtable;

import org.apache.log4j.Logger;

final class ELM_TEventHandler implements EB_IHandler {
    
    private static Logger sLogger = Logger.getLogger(ELM_TEventHandler.class);
    private static final String sShutDowning = "BGM_EShutdownInProgress";

    private EB_TListener iEBListener;
    private ELM_TFW iFW;
    
    private TEventSender iEventSender;
    private SimpleQueue iEventsToSendQueue;
    
    /**
     * When false, HandleEvent drops incoming events. PrepareStop and UndoPrepareStop toggle it, so
     * incoming traffic can be paused ahead of a full Stop without affecting outgoing sending.
     */
    private boolean iHandlingIncomingEvents;
    
    ELM_TEventHandler() {
        iEventsToSendQueue = new SimpleQueue(100, 20);
        iEventSender = new TEventSender("EventSender");
    }
    
    void SetFW(ELM_TFW inFW) {
        iFW = inFW;
    }

    void Start() throws Exception {
        iHandlingIncomingEvents = true;
        iEventsToSendQueue.StartWorking();
        iEventSender.Start();
    }

    /**
     * Stops the listener if one was created, then stops the queue. The sender loop ends once the
     * queue reports inactive or raises SimpleQueueNotActiveException.
     */
    void Stop() {
        if (iEBListener != null)
            iEBListener.Stop();
        
        iEventsToSendQueue.StopWorking();
    }
    
    void PrepareStop() {
        iHandlingIncomingEvents = false;
    }
    
    void UndoPrepareStop() {
        iHandlingIncomingEvents = true;
    }

    /**
     * Registers this object as the listener's handler, so the listener that sends outgoing events
     * also delivers incoming ones to HandleEvent.
     */
    private void ConfigureEBListener() throws Exception {
        if (iEBListener == null) {
            synchronized (this) {
        	iEBListener = new EB_TListener();
        	iEBListener.SetHandler(this);
            }
        }
    }

    void Broadcast(Hashtable inEvent) {
        iEventsToSendQueue.AddQueueEntry(new SimpleQueueEntry(inEvent));
    }   

    void AddFilter(Hashtable inFilter) throws Exception {
        ConfigureEBListener();
        
        if (iEBListener != null)
            iEBListener.AddFilter(inFilter);
    }

    public void HandleEvent(Hashtable inEvent) {
        
        if (!iHandlingIncomingEvents)
            return;
        
        // An event is kept only if it has a non-null "Type" value or carries a "FILEEVENT" or
        // "PlateHandling" key. For example, an event holding only "PlateHandling" passes, while
        // one with none of these is dropped.
        if ( ((String) inEvent.get("Type")) == null && !inEvent.containsKey("FILEEVENT") && !inEvent.containsKey("PlateHandling") )
            return;
        // Framework failures are logged here so they do not propagate back into the listener that
        // delivered the event.
        try {
            iFW.BroadcastInternalEvent(inEvent);
        } catch (Throwable e) {
            sLogger.error("",e);
        }
    }
    
    private class TEventSender implements Runnable {
        private String iName;
        
        private Thread iThread;
        
        TEventSender(String inName) {
            iName = inName;
        }
        
        void Start() {
            if (iThread == null) {
                iThread = new Thread(this, iName);
                iThread.setDaemon(true);
                iThread.start();
            }
        }

        public void run() {
            boolean goOn = true;
            // Turns false once the broker reports a shutdown in progress. After that, entries are
            // still taken off the queue but are no longer broadcast.
            boolean lSendEvents = true;
            
            while (goOn && iEventsToSendQueue.IsActive() ) {
                try {
                    SimpleQueueEntry aEventEntry = null;
                    Hashtable ebevent = (Hashtable) iEventsToSendQueue.GetHeadEntry().GetTaskDescription();
                    Hashtable extendedEvent = null; 
                    ConfigureEBListener();
                    if (lSendEvents)
                        iEBListener.Broadcast(ebevent);
                } catch (BG_EException bgex) {
                    String subClass = bgex.GetSubClassName();
                    if (sShutDowning.equalsIgnoreCase(subClass)) {
                        lSendEvents = false;
                    }
                } catch (SimpleQueueNotActiveException e) {
                    goOn = false;
                } catch (Throwable e) {
                    sLogger.error("",e);
                }
            }
            sLogger.info("TEventSender:stopped");
            iThread = null;
        }
    }
}
