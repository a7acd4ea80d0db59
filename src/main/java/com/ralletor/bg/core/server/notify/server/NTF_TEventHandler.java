/*
 * Receives events from the event broker and routes them. Alerts go to the connected GUIs and to
 * the system administrator's mail, internal events always go to the worker, and other events go to
 * the worker only when licensed. The constructor starts the worker thread. Start hands listener
 * setup to a retrying background thread, so broker filters and the handler are registered later.
 * Events to broadcast go through SimpleQueue and are sent by the TEventSender thread. ReconfigAH
 * reloads the configured alert filters that AlertForward2GUIs applies, in order, to each GUI
 * alert.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Eventhandler of new events from the eventbroker
 */
final class NTF_TEventHandler implements EB_IHandler {

    private static Logger sLogger = Logger.getLogger(NTF_TEventHandler.class);
    /**
     * Used both as the broker filter value for alerts and as the dispatch key in HandleEvent.
     */
    private static final String sAlert = "Alert";
    /**
     * Events of this Type go to the worker whether or not the handler is licensed.
     */
    final static String sInternal = "Internal";

    /**
     * Stays null until ConfigureEBListener runs; the provider loop retries while it is null, and
     * failures reset it to null.
     */
    private EB_TListener iEBListener;

    private SimpleQueue iEventsToSendQueue;
    private TEventSender iEventSender;

    private NTF_TWorker iWorker;
    private Thread iWorkerThread;
    private String iName;
    private boolean iLicensed;
    
    /**
     * Holds filters in the order of the configuration node's children; AlertForward2GUIs applies
     * them in that order.
     */
    private ArrayList<NTF_IAlertFilter> iAlertFilters;
    
    NTF_TEventHandler(
        NTF_TWorker aWorker,
        String aName,
        boolean aLicensed)
    {
        iName = aName;
        iLicensed = aLicensed;
        
        // create list of AlertFilters
        iAlertFilters = new ArrayList<NTF_IAlertFilter>(5);
        
        iEventsToSendQueue = new SimpleQueue(100, 20);
        iEventSender = new TEventSender("EventSender");

        iWorker = aWorker;
        // A daemon thread, so it does not keep the JVM alive.
        iWorkerThread = new Thread(iWorker, "WorkerThread");
        iWorkerThread.setDaemon(true);
        iWorkerThread.start();
    }

    NTF_TWorker GetWorker()
    {
        return iWorker;
    }

    /**
     * Clears the filters, then builds one instance per child name of the config node, using its
     * no-argument constructor. The first failure stops loading, and filters added before it stay
     * in the list. Returns TRUE even when loading fails.
     */
    Boolean ReconfigAH() {

        // first, make the list of AlertFilters empty.
		CFS_TProxy cfsProxy = null;
        synchronized (iAlertFilters) {
        	iAlertFilters.clear();
        	try {
			    String cserver = System.getProperty("bg.server", "localhost");
		    	//create ConfigServer (CFS) proxy
			    	cfsProxy = new CFS_TProxy(cserver);
			    	// get node
				    BG_TTree node = (BG_TTree)cfsProxy.Get("Servers/JNotify/AlertFilters");
				    // get name of AlertFilter classes
					String[] classnames = node.GetChildrenList();
					// instantiate AlertFilters and save them in the list.
					if (classnames.length > 0) {
						for (int i = 0; i < classnames.length; i++) {
							// A class without a no-argument constructor, or one that does not
							// implement NTF_IAlertFilter, throws here; the catch below logs it.
							NTF_IAlertFilter af = (NTF_IAlertFilter)Class.forName(classnames[i]).newInstance();
							af.SetCFSProxy(cfsProxy);
							af.SetELMProxy(iWorker.getJobProxy());
							af.Initialize();
							// The CFS proxy is cancelled in the finally block, so filters get it
							// only during Initialize.
							af.SetCFSProxy(null);
							this.AddAlertFilter(af);
						}
					}
		    	} catch (Throwable t) {
		    		final Logger logger = Logger.getLogger("com.ralletor.bg.core.server.notify");
		    		if (logger != null)
		    			logger.error("Problem while loading AlertFilters...", t);
		    	} finally {
			    	if (cfsProxy != null) {
	            		cfsProxy.CancelConnection();
	        		}
		    	}
		    }
        // Errors are only logged, so callers cannot tell success from failure.
        return Boolean.TRUE;
    }

    private void AddAlertFilter(NTF_IAlertFilter af) {
        synchronized (iAlertFilters) {
            iAlertFilters.add(af);
        }
    }
    
    /**
     * Returns at once; the listener is configured later on the EventProvider thread.
     */
    void Start() throws Exception
    {
        TEventProvider eventProvider = new TEventProvider();

        Thread eventProviderThread =
            new Thread(eventProvider, "EventProvider");
        eventProviderThread.setDaemon(true);
        eventProviderThread.start();
    }

    private class TEventProvider implements Runnable
    {
        TEventProvider()
        {
        }

        public void run()
        {
            // Retries every 3 seconds until the listener, the queue and the sender are all set up, so
            // Start returns at once even when the event broker cannot be reached.
            while (iEBListener == null)
            {
                // outermost try/catch to prevent errors from bubbling.
                try
                {
                    // Configure the EB Listener, which are filters
                    ConfigureEBListener();

                    // Config Sender.
                    iEventsToSendQueue.StartWorking();
                    iEventSender.Start();
                }
                catch (Throwable e)
                {
                    sLogger.error("", e);
                    // Any failure, including one in the queue or sender after the listener exists,
                    // stops and nulls the listener so the while condition retries the whole setup.
                    if (iEBListener != null)
                    {
                        try
                        {
                            iEBListener.Stop();
                        }
                        catch (Throwable e3)
                        {
                        }
                        iEBListener = null;
                    }
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (Throwable e2)
                    {
                    }
                }
            }
            sLogger.info("EventBroker Listener in place.");
        }
    }

    /**
     * Stops the listener first so no new events arrive. It then stops the worker and waits up to
     * 10 s for its thread. Stopping the queue last ends the TEventSender loop.
     */
    void Stop()
    {
        if (iEBListener != null)
            iEBListener.Stop();
        iWorker.StopWorking();
        try
        {
            if (iWorkerThread != null)
                iWorkerThread.join(10000);
        }
        catch (Throwable t)
        {
            sLogger.error("", t);
        }
        iEventsToSendQueue.StopWorking();
    }

    private void ConfigureEBListener() throws Exception
    {
        // A new listener is created on each retry.
        iEBListener = new EB_TListener();

        iWorker.SetEventHandler(this);

        // we want to be notified of the EndedForNotify, EndedForNotifyEarly
        // and TaskManager SetStage events, and of all alerts.
        Hashtable filterEvent = new Hashtable(4);
        // One map is refilled for each AddFilter call. Since put replaces Operation, the second
        // filter holds only EndedForNotifyEarly, and the third holds Type=TaskManager plus
        // Operation=SetStage.
        filterEvent.put(
            "Operation",
            "EndedForNotify");
        iEBListener.AddFilter(filterEvent);
        filterEvent.put(
            "Operation",
            "EndedForNotifyEarly");
        iEBListener.AddFilter(filterEvent);
        filterEvent.put(
            "Type",
            "TaskManager");
        filterEvent.put(
            "Operation",
            "SetStage");
        iEBListener.AddFilter(filterEvent);
        filterEvent.clear();

        // After clear, this last filter matches on Type=Alert alone.
        filterEvent.put("Type", sAlert);
        iEBListener.AddFilter(filterEvent);

        // The handler is registered only after all filters are added.
        iEBListener.SetHandler(this);
    }

    /**
     * Throws NullPointerException until the provider thread has created iEBListener.
     */
    void AddFilter(Hashtable aFilter) throws Exception
    {
        iEBListener.AddFilter(aFilter);
    }

    /**
     * Only queues the event; TEventSender broadcasts it on its own thread.
     */
    void SendEvent(Hashtable aEvent)
    {
        iEventsToSendQueue.AddQueueEntry(new SimpleQueueEntry(aEvent));
    }

    /**
     * Exceptions are logged and swallowed. When unlicensed, events that are neither alerts nor
     * internal are dropped.
     */
    public void HandleEvent(Hashtable aEvent)
    {
        String type = (String) aEvent.get("Type");
        try
        {
            if (sAlert.equals(type))
            {
                HandleAlert(aEvent);
            }
            else if (sInternal.equals(type))
            {
                HandleInternal(aEvent);
            }
            else if (iLicensed)
            {
                iWorker.Submit(aEvent);
            }
        }
        catch (Exception e)
        {
            sLogger.error(this, e);
        }
    }

    private void HandleInternal(Hashtable aEvent)
    {
        iWorker.Submit(aEvent);
    }

    /**
     * The "2GUI" and "Mail" entries default to true when absent or not Boolean, so both paths can
     * run. For example, {2GUI=false} sends mail only.
     */
    void HandleAlert(Hashtable aEvent)
    {
        Object temp = aEvent.get("2GUI");
        boolean only2GUI = true;
        if ((temp != null) && (temp instanceof Boolean))
            only2GUI = ((Boolean) temp).booleanValue();
        if (only2GUI)
            AlertForward2GUIs(aEvent);

        temp = aEvent.get("Mail");
        boolean only2Mail = true;
        if ((temp != null) && (temp instanceof Boolean))
            only2Mail = ((Boolean) temp).booleanValue();
        if (only2Mail)
            AlertMail(aEvent);
    }

    private void AlertMail(Hashtable aEvent)
    {
        try
        {
            M_TMsg xMsg = new M_TMsg();
            
            // The subject is the translated alert prefix followed by the translated Subject with
            // SubjectArgs.
            xMsg.SetSubject(Loc.translate("ntf.mail.alert.subj")+ Tr((String)aEvent.get("Subject"), (Vector)aEvent.get("SubjectArgs")));

            String msg = Tr((String)aEvent.get("Msg"), (Vector)aEvent.get("MsgArgs"));

            // The host name comes from bg.server, else the local host name, else an empty string
            // when lookup fails.
            String cServer = System.getProperty("bg.server");
            if ((cServer == null) || (cServer.length() <= 0))
                try {
                    cServer = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                	cServer = "";
                }
            
            String supp = Loc.translate("ntf.al.sentby", cServer);

            String fullMsg = msg + "\n\r" + supp;
            xMsg.SetBody(fullMsg);
            // The mail goes to the system administrator address from NTF_TMain.
            xMsg.SetTos(NTF_TMain.GetInstance().GetSysAdmin());
            iWorker.SendMail(xMsg);
        }
        catch (Exception t)
        {
            sLogger.error(this, t);
        }
    }
    
    /**
     * A null args vector selects the no-argument translation; otherwise the vector is copied into
     * an array for the translation arguments.
     */
    private String Tr(String key, Vector args) {
    	String ret = null;
    	Object[] a = null;
    	if (args == null)
            ret = Loc.translate(key);
        else {
        	a = new Object[args.size()];
        	args.copyInto(a);
            ret = Loc.translate(key, a);
        }
    	return ret;
    }

    /**
     * Fetches the connections per IP from the logon server and picks one application per IP. It
     * sends a copy of the alert with Type Alert_GUI, Recipients and Recipients_Usrs through the
     * filters and queues the result. Nothing is sent when the lookup fails or finds no
     * connections.
     */
    private void AlertForward2GUIs(Hashtable aEvent)
    {
        Logon_TProxy logonProxy = null;
        Hashtable usrs = null;
        try
        {
            logonProxy =
                new Logon_TProxy(
                    System.getProperty("bg.server", "localhost"));

            usrs = logonProxy.connectionsAsIP();
        }
        catch (Throwable t)
        {
            sLogger.error("Problem processing RedAlert:", t);
            usrs = null;
        }
        finally
        {
            if (logonProxy != null)
            {
                // The proxy is cancelled before processing; the connection table has already been
                // fetched.
                logonProxy.CancelConnection();
            }
        }
        if ((usrs != null) && (usrs.size() > 0))
            try
            {
                // An Alert to be sent to the GUI needs :
                // 1. to change its Type to "Alert_GUI"
                // 2. have a Recipients Hashtable, specifying the recipients
                // per address, together with the application name.
                // A TM_TMain connection takes precedence over a Pilot,
                // a Pilot over any other application.

                Hashtable alert = new Hashtable(5);
                // A shallow copy, so changing Type here leaves the caller's event unchanged.
                alert.putAll(aEvent);

                alert.put(
                    "Type",
                    "Alert_GUI");

                Hashtable recipients = new Hashtable(usrs.size() + 1);
                Hashtable slaods = new Hashtable(usrs.size() + 1);

                Hashtable conn;
                for (Enumeration e = usrs.keys(); e.hasMoreElements();)
                {
                    String exIP = (String) e.nextElement();
                    Hashtable usrsConn = (Hashtable) usrs.get(exIP);

                    boolean isTManager = false;
                    boolean taken = false;
                    // Lower-casing makes differently cased keys for the same IP map to one
                    // recipient.
                    exIP = exIP.toLowerCase();
                    for (Enumeration e2 = usrsConn.elements();
                        e2.hasMoreElements();
                        )
                    {
                        conn = (Hashtable) e2.nextElement();
                        String appName =
                            (String) conn.get("ApplicationName");						
                        boolean current = false;
                        // Requires "TM_TMain" after position 0: "a.TM_TMain" gives 2 and matches,
                        // while "TM_TMain" alone gives 0 and does not.
                        int appnamRet = appName.lastIndexOf("TM_TMain");
                        if (appnamRet > 0)
                        {
                            // we don t do Pilot now
                            recipients.remove(exIP);
                            isTManager = true;
						    recipients.put(exIP, appName);
                            break;
                        }
                        else
                        {
                            // A Pilot match anywhere wins over other applications, and a later
                            // Pilot overwrites an earlier one. For connections [Editor, Pilot,
                            // Viewer], Editor is stored, Pilot replaces it, and Viewer is skipped;
                            // user IDs follow the same choice.
                            appnamRet = appName.lastIndexOf("Pilot");
                            if (appnamRet >= 0)
                            {
                                taken = true;
                                current = true;
                                recipients.put(exIP, appName);
                            }
                            else if (taken == false)
                            {
                                current = true;
                                recipients.put(exIP, appName);
                            }
                            if (current)
                            {
                                Object u = conn.get("UserID");
                                // A connection without UserID leaves any earlier user ID for this
                                // IP.
                                if (u != null)
                                    slaods.put(exIP, u);
                            }
                        }
                    }
                }

                // No eligible connection means no alert is sent.
                if (recipients.size() <= 0)
                    return;

                alert.put("Recipients", recipients);
                alert.put("Recipients_Usrs", slaods);
                // When was it re-created ?
                alert.put("ReCreated", new Date());
                // Who sent it ?
                alert.put("ReSender", iName);

                // Each filter is re-initialized before every Filter call. A null result stops the
                // chain and drops the alert.
                Hashtable alertf = alert;
                // apply the configured alert filters.
                if (iAlertFilters.size() > 0)
                {
                    for (Iterator iter = iAlertFilters.iterator();
                        iter.hasNext() && (alertf != null);
                        )
                    {
                        NTF_IAlertFilter af = (NTF_IAlertFilter) iter.next();
                        af.Initialize();
                        alertf = af.Filter(alertf);
                    }
                }

                if ((alertf != null) && (recipients.size() > 0))
                    SendEvent(alertf);
            }
            catch (Throwable t)
            {
                sLogger.error("Problem processing RedAlert:", t);
            }
    }

    /**
     * Drains iEventsToSendQueue and broadcasts each queued Hashtable through the listener.
     */
    private class TEventSender implements Runnable
    {
        private String iName;
        private Thread iThread;

        TEventSender(String aName)
        {
            iName = aName;
        }

        void Start()
        {
            // Repeated calls from provider retries start only one thread.
            if (iThread == null)
            {
                iThread = new Thread(this, iName);
                iThread.setDaemon(true);
                iThread.start();
            }
        }

        public void run()
        {
            boolean goOn = true;
            while (goOn && iEventsToSendQueue.IsActive())
            {
                try
                {
                    Object hs = null;
                    hs =
                        iEventsToSendQueue
                            .GetHeadEntry()
                            .GetTaskDescription();

                    // The payload is the Hashtable queued by SendEvent.
                    iEBListener.Broadcast((Hashtable) hs);
                }
                catch (SimpleQueueNotActiveException sqnae)
                {
                    // A stopped queue ends the loop; other errors are logged and the loop
                    // continues.
                    goOn = false;
                }
                catch (Exception e)
                {
                    sLogger.error(this, e);
                }
                catch (Throwable t)
                {
                    sLogger.error(this, t);
                }
            }
            sLogger.info("TEventSender:stopped");
            // Cleared so a later Start can launch a new thread.
            iThread = null;
        }
    }
}
