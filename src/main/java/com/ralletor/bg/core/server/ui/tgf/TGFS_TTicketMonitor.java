/*
 * Keeps client-side caches of ticket proxies and keeps them current from event broker messages.
 * There are three caches: global tickets from the ticket server, tickets per job folder from the
 * job server, and workflow controls built from the workflow application handler. The getters fill
 * each cache on first use and return copies. The static helpers turn raw attribute maps into
 * TicketProxy snapshots that share one TaskProxy per task id. Any change to a cache is announced
 * as a TicketEvent to registered TicketListeners, posted to the Swing event thread. refresh diffs
 * the global cache against the server and empties the job cache. The constructor subscribes to the
 * broker at once, so events can arrive as soon as an instance exists.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

public class TGFS_TTicketMonitor
{

    /**
     * Reads the "Public" entry as a Boolean. A null map or a missing entry counts as not public.
     */
    @SuppressWarnings("unchecked")
    private static boolean isPublic(Map attributes)
    {
	if(attributes == null)
	    return false;

	Boolean bool = (Boolean) attributes.get("Public");

	return bool == null ? false : bool.booleanValue();
    }

    /**
     * An explicit "Locked" entry always wins. Without one, a ticket named "Default" counts as
     * locked. For example, {Name=Default} gives true, {Name=Default, Locked=false} gives false,
     * and {Name=X} gives false.
     */
    @SuppressWarnings("unchecked")
    private static boolean isLocked(Map attributes)
    {
	if(attributes == null)
	    return false;

	Boolean bool = (Boolean) attributes.get("Locked");
	if(bool != null) return bool;

	return "Default".equals( (String) attributes.get("Name") );
    }

    /**
     * Returns a user only when "Locked" is explicitly TRUE and the name is not "Default". So a
     * Default ticket that isLocked reports as locked still has no locker here. A "LockedBy" value
     * that is not a BG_TUserInfo also gives null.
     */
    @SuppressWarnings("unchecked")
    private static BG_TUserInfo getLockedBy(Map attributes)
    {
	if(attributes == null)
	    return null;

	Boolean locked = (Boolean) attributes.get("Locked");
	if(!Boolean.TRUE.equals(locked))
	    return null;

	if("Default".equals( (String) attributes.get("Name") ))
	    return null;

	Object result = attributes.get("LockedBy");

	if(!(result instanceof BG_TUserInfo))
	    return null;

	return (BG_TUserInfo) result;
    }

    /**
     * Expects a non-null map. A missing "Size" gives -1, and any Number is narrowed through
     * longValue, so a Double of 12.7 becomes 12.
     */
    @SuppressWarnings("unchecked")
    private static long getSize(Map attributes)
    {
	Number result = (Number) attributes.get("Size");

	if(result == null)
	    return -1L;

	return result.longValue();
    }

    /**
     * The user description comes from "UsrDesc". The "Description" key is read separately by
     * getChain, as the semicolon-separated task list.
     */
    @SuppressWarnings("unchecked")
    private static String getDescription(Map attributes)
    {
	return (String) attributes.get("UsrDesc");
    }

    /**
     * A missing or empty Vector gives null rather than an empty array, so every consumer of
     * getTags must check for null. The Vector elements are copied into an array of exactly its
     * size, and toArray fails if they are not Strings.
     */
    @SuppressWarnings("unchecked")
    private static String[] getTags(Map attributes)
    {
	if(attributes == null)
	    return null;

	Vector tags = (Vector) attributes.get("Tags");

	if(tags == null || tags.isEmpty())
	    return null;

	String[] result = new String[tags.size()];
	tags.toArray(result);
	return result;
    }

    /**
     * The proxy's modification date is taken from the "CreationTime" entry.
     */
    @SuppressWarnings("unchecked")
    private static Date getModificationDate(Map attributes)
    {
	if(attributes == null)
	    return null;

	return (Date) attributes.get("CreationTime");
    }

    @SuppressWarnings("unchecked")
    private static BG_TUserInfo getUser(Map attributes)
    {
	if(attributes == null)
	    return null;

	return (BG_TUserInfo) attributes.get("UserName");
    }

    /**
     * This and the cloud getters below all read from the map nested under "CloudAttributes". They
     * return null when either the outer or the nested map is absent. This one returns the
     * "CloudId" entry.
     */
    @SuppressWarnings("unchecked")
    private static String getNodeId(Map attributes)
    {
	if(attributes == null)
	    return null;

	Map cloudAttributes = (Map) attributes.get("CloudAttributes");

	if(cloudAttributes == null)
	    return null;

	return (String) cloudAttributes.get("CloudId");
    }

    /**
     * Returns the "CloudML" entry of the nested cloud map, or null.
     */
    @SuppressWarnings("unchecked")
    private static String getMasterLocation(Map attributes)
    {
	if(attributes == null)
	    return null;

	Map cloudAttributes = (Map) attributes.get("CloudAttributes");

	if(cloudAttributes == null)
	    return null;

	return (String) cloudAttributes.get("CloudML");
    }

    /**
     * Returns the "CloudBy" entry of the nested cloud map, or null.
     */
    @SuppressWarnings("unchecked")
    private static String getCloudUser(Map attributes)
    {
	if(attributes == null)
	    return null;

	Map cloudAttributes = (Map) attributes.get("CloudAttributes");

	if(cloudAttributes == null)
	    return null;

	return (String) cloudAttributes.get("CloudBy");
    }

    /**
     * Returns the "CloudAt" entry of the nested cloud map, which must be a Date when present.
     */
    @SuppressWarnings("unchecked")
    private static Date getCloudCreationDate(Map attributes)
    {
	if(attributes == null)
	    return null;

	Map cloudAttributes = (Map) attributes.get("CloudAttributes");

	if(cloudAttributes == null)
	    return null;

	return (Date) cloudAttributes.get("CloudAt");
    }

    /**
     * Accepts either a Date or a Number of milliseconds since the epoch. For example, 1000L
     * becomes a Date one second after the epoch. Any other type, or no entry, gives null.
     */
    @SuppressWarnings("unchecked")
    private static Date getSynchronizationDate(Map attributes)
    {
	if(attributes == null)
	    return null;

	Map cloudAttributes = (Map) attributes.get("CloudAttributes");

	if(cloudAttributes == null)
	    return null;

	Object result = cloudAttributes.get("CloudSync");

	if(result instanceof Date)
	    return (Date) result;
	else //on transfere de long a date
	    if(result instanceof Number)
		return new Date(((Number) result).longValue());
	    else
		return null;
    }

    /**
     * Unlike getSynchronizationDate, "CloudSync2" is cast directly, so only a Date or null is
     * accepted.
     */
    @SuppressWarnings("unchecked")
    private static Date getCloudModificationDate(Map attributes)
    {
	if(attributes == null)
	    return null;

	Map cloudAttributes = (Map) attributes.get("CloudAttributes");

	if(cloudAttributes == null)
	    return null;

	Object result = cloudAttributes.get("CloudSync2");

	return (Date) result;
    }

    /**
     * Strips exactly one leading slash: "/A" becomes "A" and "//A" becomes "/A". Ticket-server
     * event ids pass through here before they are used as keys into mGlobalTickets.
     */
    private static String normalizeTicketId(String id)
    {
	if(id == null)
	    return null;

	if(id.startsWith("/"))
	    return id.substring(1);

	return id;
    }

    /**
     * Broker listener supplied at construction; startListening registers the type filters and the
     * handler on it.
     */
    private BG_TEBListener mEBListener = null;
    /**
     * A single handler instance, registered both for broker events and for connection changes.
     */
    private EventBrokerHandler mEventBrokerHandler = new EventBrokerHandler();

    /**
     * Holds the registered TicketListener entries that fireTicketEvent walks.
     */
    private EventListenerList mListeners = new EventListenerList();

    // tickets globaux : <nom complet du ticket, ticket>
    private Map<String, TGFS_ITicketProxy> mGlobalTickets;
    // tickets locaux : <folder, <nom complet du ticket, ticket>>
    private Map<String, Map<String, TGFS_ITicketProxy>> mJobTickets = Collections.synchronizedMap( new HashMap<String, Map<String, TGFS_ITicketProxy>>() );
    // liste de workflow controls
    private Map<String, TGFS_ITicketProxy> mWorkfowControls;
    // ensemble de tous les tags des tickets globaux.
    // remis a zero lorsque les tickets globaux sont modifies.
    private Set<String> mGlobalTags;

    // cache des task proxy, par identifiant de tache
    private Map<String, TaskProxy> mTaskProxies = new HashMap<String, TaskProxy>();

    /**
     * Fetches the instance registered in the resource container. Any exception from the lookup is
     * printed and turned into a null result.
     */
    public static synchronized TGFS_TTicketMonitor getRegisteredInstance(BG_IResourceContainer container)
    {
	try
	{
	    TGFS_TTicketMonitor result = container.getResource(TGFS_TTicketMonitor.class);
	    return result;
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * startListening runs before the constructor returns. Ticket-server events are ignored until
     * getGlobalTickets first loads the global cache, and job events until a folder is loaded.
     */
    public TGFS_TTicketMonitor(BG_TEBListener theEBListener)
    {
	mEBListener = theEBListener;

	startListening();
    }

    /**
     * Met a jour la liste des tickets.
     */
    public void refresh()
    {
	// Only the global cache is diffed against the server. A retrieval failure is printed and
	// leaves that cache as it was. The job cache is cleared in every case, so the next
	// getJobTickets call for any folder fetches it again.
	try
	{
	    // If the global cache was never loaded there is nothing to diff; the next getGlobalTickets
	    // call loads it fresh.
	    if(mGlobalTickets != null)
	    {
		// recuperation des tickets globaux
		HashMap<String, TGFS_ITicketProxy> newTickets = retrieveGlobalTickets();

		// retirer les tickets qui n'existent plus

		HashSet<String> deletedTickets;
		// Iterating a synchronizedMap's key set needs the map's own lock, so the keys are copied
		// under it first.
		synchronized(mGlobalTickets)
		{
		    deletedTickets = new HashSet<String>(mGlobalTickets.keySet());
		}
		// Worked example: the cache holds {A,B} and the server returns {B,C}. Then deleted is {A},
		// added is {C}, and maybeChanged is {B,C}.
		deletedTickets.removeAll(newTickets.keySet());
		for(String old : deletedTickets)
		{
		    TGFS_ITicketProxy ticket = mGlobalTickets.remove(old);
		    if(ticket != null)
		    {
			// Resetting the tag cache makes the next getGlobalTags call rebuild it from the
			// current tickets.
			mGlobalTags = null;
			TicketEvent e = new TicketEvent(this, TicketEvent.REMOVED, ticket);
			fireTicketEventLater(e);
		    }
		}

		// Computed after the removals, so this holds the server keys not yet cached.
		HashSet<String> addedTickets = new HashSet<String>(newTickets.keySet());
		synchronized(mGlobalTickets)
		{
		    addedTickets.removeAll(mGlobalTickets.keySet());
		}
		for(String added : addedTickets)
		{
		    TGFS_ITicketProxy ticket = newTickets.get(added);
		    if(ticket != null)
		    {
			mGlobalTickets.put(added, ticket);

			mGlobalTags = null;

			TicketEvent e = new TicketEvent(this, TicketEvent.ADDED, ticket);
			fireTicketEventLater(e);
		    }
		}

		// Deleted keys are already absent from the new set, so this holds every server key.
		// Tickets added just above compare equal to themselves and are skipped.
		HashSet<String> maybeChanged = new HashSet<String>(newTickets.keySet());
		maybeChanged.removeAll(deletedTickets);
		for(String changed : maybeChanged)
		{
		    TGFS_ITicketProxy oldTicket = mGlobalTickets.get(changed);
		    TGFS_ITicketProxy newTicket = newTickets.get(changed);
		    // The comparison covers only id, name, description, tags and the four flags. A change
		    // limited to lock state, size, dates or cloud fields neither replaces the cached proxy
		    // nor fires UPDATED.
		    if(oldTicket != null && newTicket != null && !equals(oldTicket, newTicket))
		    {
			mGlobalTickets.put(changed, newTicket);

			mGlobalTags = null;

			TicketEvent e = new TicketEvent(this, TicketEvent.UPDATED, newTicket, oldTicket);
			fireTicketEventLater(e);
		    }
		}
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}

	// recuperer les tickets quand on en a besoin
	mJobTickets.clear();
    }

    /**
     * The cache loads on first call. If loading fails, an empty list is returned and the cache
     * stays null, so the next call retries. The result is a copy, so callers may iterate it while
     * broker events change the cache.
     */
    public Collection<TGFS_ITicketProxy> getGlobalTickets()
    {
	if(mGlobalTickets == null)
	{
	    try
	    {
		mGlobalTickets = Collections.synchronizedMap( retrieveGlobalTickets() );
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
		return new ArrayList<TGFS_ITicketProxy>();
	    }
	}

	// The copy is made under the map's lock so that values() is not iterated while another thread
	// modifies the map.
	synchronized(mGlobalTickets)
	{
	    return new ArrayList<TGFS_ITicketProxy>(mGlobalTickets.values());
	}
    }

    /**
     * Each folder is loaded separately on first request and stored under its folder name. A failed
     * load returns an empty list and stores nothing, so the next call retries. A null folder never
     * reaches the server.
     */
    public Collection<TGFS_ITicketProxy> getJobTickets(String theJobFolder)
    {
	if(theJobFolder == null)
	    return new ArrayList<TGFS_ITicketProxy>(0);

	Map<String, TGFS_ITicketProxy> jobTickets = mJobTickets.get(theJobFolder);

	if(jobTickets == null)
	{
	    try
	    {
		jobTickets = Collections.synchronizedMap( retrieveJobTickets(theJobFolder) );
		mJobTickets.put(theJobFolder, jobTickets);
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
		return new ArrayList<TGFS_ITicketProxy>(0);
	    }
	}

	synchronized(jobTickets)
	{
	    return new ArrayList<TGFS_ITicketProxy>(jobTickets.values());
	}
    }

    /**
     * Built once from the workflow applications, keyed by application type, and not rebuilt by
     * refresh. The returned collection is the live values view of the map, not a copy.
     */
    public Collection<TGFS_ITicketProxy> getWorkflowControls()
    {
	if(mWorkfowControls == null)
	{
	    WFE_TApplication[] apps = WFE_TApplicationHandler.getApplications(false);
	    mWorkfowControls = new HashMap<String, TGFS_ITicketProxy>(apps.length);
	    for(WFE_TApplication app : apps)
		mWorkfowControls.put(app.getType(), new WorkflowControlTicketProxy(app.getType()));
	}
	return mWorkfowControls.values();
    }

    /**
     * Routing order: a name that is a workflow application type resolves to a workflow control.
     * Otherwise a name carrying a job folder is looked up in that folder's cache, and anything
     * else in the global cache. Each branch loads its cache first, and a null or empty name
     * returns null.
     */
    public TGFS_ITicketProxy getTicketProxy(String theTicketFullName)
    {
	if(theTicketFullName == null || theTicketFullName.length() == 0)
	    return null;

	// ca peut etre un workflow controle
	if(WFE_TApplicationHandler.getApplication(theTicketFullName) != null)
	{
	    getWorkflowControls(); // inits workflow controls

	    if(mWorkfowControls != null)
		return mWorkfowControls.get(theTicketFullName);
	}
	else
	{
	    String jobFolder = TGFS_TTicket.JobFolderFromTicketName(theTicketFullName);

	    if(jobFolder != null)
	    {
		// Called only to fill mJobTickets for the folder. If the load fails, no map is stored and
		// the method returns null.
		getJobTickets(jobFolder);
		// initializes the tickets if necessary
		Map<String, TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
		if(jobTickets != null)
		    return jobTickets.get(theTicketFullName);
	    }
	    else
	    {
		getGlobalTickets();
		// initializes the tickets if necessary
		if(mGlobalTickets != null)
		    return mGlobalTickets.get(theTicketFullName);
	    }
	}
	return null;
    }

    /**
     * Returns the union of the tags of all global tickets as a copy. The cache is rebuilt whenever
     * a change has reset mGlobalTags to null.
     */
    public Set<String> getGlobalTags()
    {
	Set<String> globalTags = mGlobalTags;
	if(globalTags == null)
	{
	    // The empty set is published before it is filled, so a concurrent caller can briefly see
	    // only part of the tags.
	    globalTags = Collections.synchronizedSet(new HashSet<String>());
	    mGlobalTags = globalTags;
	    for(TGFS_ITicketProxy ticket : getGlobalTickets())
	    {
		String[] tags = ticket.getTags();
		if(tags != null && tags.length != 0)
		    globalTags.addAll(Arrays.asList(tags));
	    }
	}

	synchronized(globalTags)
	{
	    return new HashSet<String>(globalTags);
	}
    }

    /**
     * Listeners are kept under the TicketListener class key, which is the key fireTicketEvent
     * matches on.
     */
    public void addTicketListener(TicketListener theListener)
    {
	mListeners.add(TicketListener.class, theListener);
    }

    public void removeTicketListener(TicketListener theListener)
    {
	mListeners.remove(TicketListener.class, theListener);
    }

    /**
     * EventListenerList stores pairs of class and listener in one flat array, so the loop steps by
     * two from the last pair. Listeners registered later are called first. An operation code other
     * than the three constants reaches no listener.
     */
    protected void fireTicketEvent(TicketEvent theEvent)
    {
	// Guaranteed to return a non-null array
	Object[] listeners = mListeners.getListenerList();

	// Process the listeners last to first, notifying
	// those that are interested in this event
	for(int i = listeners.length - 2; i >= 0; i -= 2)
	{
	    if(listeners[i] == TicketListener.class)
	    {
		switch(theEvent.getOperation())
		{
		case TicketEvent.ADDED:
		    ( (TicketListener) listeners[i + 1] ).ticketAdded(theEvent);
		    break;
		case TicketEvent.UPDATED:
		    ( (TicketListener) listeners[i + 1] ).ticketUpdated(theEvent);
		    break;
		case TicketEvent.REMOVED:
		    ( (TicketListener) listeners[i + 1] ).ticketRemoved(theEvent);
		    break;
		}
	    }
	}
    }

    @Deprecated
    void addTicket(String theJobFolder, AT_TTicket theAttributes)
    {
	// DO NOTHING
    }

    /**
     * Provoquer l'envoie d'un evenement de ticket dans l'EDT.
     */
    private void fireTicketEventLater(final TicketEvent theEvent)
    {
	// Queuing through invokeLater runs listeners on the Swing event thread, in posting order. This
	// holds even when the change was detected on a broker thread or in the background refresh
	// worker.
	SwingUtilities.invokeLater( new Runnable()
	{
	    public void run()
	    {
		fireTicketEvent(theEvent);
	    }
	} );
    }

    /**
     * Recupere tous les tickets globaux du serveur de ressources.
     */
    private HashMap<String, TGFS_ITicketProxy> retrieveGlobalTickets() throws Exception
    {
	// Collects the task names whose tickets are requested from the ticket server.
	Vector theTasks = new Vector();
	TGFS_TActions.FillWithAllActions(theTasks, true);

	HashMap<String, TGFS_ITicketProxy> result = new HashMap<String, TGFS_ITicketProxy>();

	// The server answers with one Hashtable per ticket. Each one is keyed by the full name built
	// from its task and ticket name with no job folder, and if two entries build the same key the
	// later one replaces the earlier.
	Vector ticketsinfo = Finder.getTicketServer().TicketAttributes(theTasks);

	Iterator iter = ticketsinfo.iterator();    // we explore the tasks
	while(iter.hasNext())
	{
	    Hashtable task = (Hashtable) iter.next();

	    String ticketId = TGFS_TTicket.MakeFullTicketName(null, (String) task.get("TaskName"), (String) task.get("Name"));

	    // The task proxy is looked up from the task part of the built id, so tickets of the same
	    // task share one TaskProxy.
	    TicketProxy ticket = new TicketProxy(ticketId, getDescription(task), getTags(task), getModificationDate(task), getUser(task), isPublic(task), getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(ticketId)), getChain(task), getNodeId(task), getMasterLocation(task), getCloudUser(task), getCloudCreationDate(task), getSynchronizationDate(task), getCloudModificationDate(task), isLocked(task), getLockedBy(task), getSize(task));
	    result.put(ticketId, ticket);
	}

	return result;
    }

    /**
     * Recupere tous les tickets d'un job folder du serveur de jobs.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, TGFS_ITicketProxy> retrieveJobTickets(String theJobFolder) throws Exception
    {
	HashMap<String, TGFS_ITicketProxy> result = new HashMap<String, TGFS_ITicketProxy>();

	if(theJobFolder == null)
	    return result;

	Vector theTasks = new Vector();
	TGFS_TActions.FillWithAllActions(theTasks, true);
	Hashtable jobTickets = null;

	for(int i = 0; i < theTasks.size(); i++)
	{
	    String task = (String) theTasks.get(i);
	    try
	    {
		if(jobTickets == null)
		    jobTickets = Finder.getJobServer().GetJobTicketAttributes(theJobFolder);

		Set<String> keys = jobTickets.keySet();

		for(String tickid : keys)
		{
		    String tcktask = TGFS_TTicket.TaskNameFromTicketName(tickid);
		    // This is the full name used as the key here, and the one job-server events must carry
		    // to match.
		    String fullName = "jft://" + theJobFolder + "/" + tickid;

		    if(task.equals(tcktask))
		    {
			Map<Object, Object> map = (Map<Object, Object>) jobTickets.get(tickid);

			TicketProxy ticket = new TicketProxy(fullName, getDescription(map), getTags(map), getModificationDate(map), getUser(map), isPublic(map), getTaskProxy(tcktask), getChain(map), null, null, null, null, null, null, isLocked(map), getLockedBy(map), getSize(map));

			result.put(fullName, ticket);
		    }
		}
	    }
	    catch(BG_EException ex)
	    {
		// Only the unknown-folder subclass gets its own message. Any other BG_EException is
		// reported as the job server being unreachable.
		if("JF_EUnknownJobFolder".equalsIgnoreCase(ex.GetSubClassName()))
		{
		    // The localized message names the folder; the server exception itself is not kept.
		    String message = Loc.translate("tgf.message.UNKNOWNJOBFOLDER", theJobFolder);
		    throw new Exception(message);
		}
		String message = Loc.translate("tgf.fatal.SERVERUNREACHABLE", "JobServer");
		throw new Exception(message);
	    }
	    catch(Exception ex)
	    {
		// Any other failure, including a malformed attribute map, is reported with the same
		// unreachable-server message, and the original exception is not attached.
		String message = Loc.translate("tgf.fatal.SERVERUNREACHABLE", "JobServer");
		throw new Exception(message);
	    }
	}

	return result;
    }

    /**
     * Creates one proxy per task id and keeps it for the monitor's lifetime. So a category name
     * resolved once stays available after refresh or broker updates rebuild the tickets.
     */
    private TaskProxy getTaskProxy(String taskId)
    {
	TaskProxy result = mTaskProxies.get(taskId);

	if(result != null)
	    return result;

	result = new TaskProxy(taskId);
	mTaskProxies.put(taskId, result);
	return result;
    }

    /* retourner null si ce n'est pas une chaine */
    private TGFS_ITaskProxy[] getChain(Map map)
    {
	String description = (String) map.get("Description");
	if(description == null)
	    return null;
	String[] tasks = description.split(";");
	if(tasks.length == 1)
	    return null;

	TGFS_ITaskProxy[] proxies = new TGFS_ITaskProxy[tasks.length];
	for(int i = 0; i < tasks.length; i++)
	    proxies[i] = getTaskProxy(tasks[i]);
	return proxies;
    }

    /**
     * The three filters are added before the handler is attached. Any Throwable here is printed,
     * and the monitor is then built without broker updates.
     */
    private void startListening()
    {
	try
	{
	    // filtrer sur type si necessaire
	    Hashtable filter = new Hashtable();
            filter.put("Type", "ElemServer");      // attente des changements sur les tickets de job
	    mEBListener.AddFilter(filter);

	    filter = new Hashtable();
	    filter.put("Type", "TicketServer");      // attente des changements sur les tickets globaux
	    mEBListener.AddFilter(filter);

	    filter = new Hashtable();
	    filter.put("Type", "FlexRipControl");      // attente des changements sur le flexrip
	    mEBListener.AddFilter(filter);

	    mEBListener.AddEBListener(mEventBrokerHandler);
	    mEBListener.addConnectionListener(mEventBrokerHandler);
	}
	catch(Throwable theThrowable)
	{
	    theThrowable.printStackTrace();
	}
    }

    /**
     * Two null proxies are unequal. Tags use deepEquals, so distinct arrays with the same elements
     * in the same order match. The boolean getters are boxed by Objects.equals, which still
     * compares their values.
     */
    private static boolean equals(TGFS_ITicketProxy one, TGFS_ITicketProxy two)
    {
	if(one == null || two == null)
	    return false;

	if(!Objects.equals(one.getID(), two.getID()))
	    return false;

	if(!Objects.equals(one.getName(), two.getName()))
	    return false;

	if(!Objects.equals(one.getDescription(), two.getDescription()))
	    return false;

	if(!Objects.deepEquals(one.getTags(), two.getTags()))
	    return false;

	if(!Objects.equals(one.isGlobal(), two.isGlobal()))
	    return false;

	if(!Objects.equals(one.isDefault(), two.isDefault()))
	    return false;

	if(!Objects.equals(one.isChain(), two.isChain()))
	    return false;

	if(!Objects.equals(one.isPublic(), two.isPublic()))
	    return false;

	return true;
    }

    /**
     * Dispatches on "Type" and then "Operation". The TicketEvents it builds use this handler, not
     * the monitor, as their source.
     */
    private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
    {
	@Override
	@SuppressWarnings({"unchecked", "deprecation"})
	public void HandleEvent(Hashtable<?, ?> theEvent)
	{
	    if("TicketServer".equals(theEvent.get("Type")))            // met a jour les tickets globaux
	    {
		if("TicketCreated".equals(theEvent.get("Operation")))
		{
		    // Ignoring the event while the cache is unloaded is harmless, since the first
		    // getGlobalTickets call fetches the complete list.
		    if(mGlobalTickets != null)
		    {
			String ticketId = normalizeTicketId( (String) theEvent.get("ID") );
			Map attributes = (Map) theEvent.get("Attributes");

			TicketProxy ticket = new TicketProxy(ticketId, getDescription(attributes), getTags(attributes), getModificationDate(attributes), getUser(attributes), isPublic(attributes), getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(ticketId)), getChain(attributes), getNodeId(attributes), getMasterLocation(attributes), getCloudUser(attributes), getCloudCreationDate(attributes), getSynchronizationDate(attributes), getCloudModificationDate(attributes), isLocked(attributes), getLockedBy(attributes), getSize(attributes));

			// If the id was already cached, the proxy is replaced silently and no event fires.
			TGFS_ITicketProxy old = mGlobalTickets.put(ticketId, ticket);

			// Tags are merged into an existing tag cache rather than resetting it; the tags of any
			// replaced proxy stay in the set.
			if(mGlobalTags != null)
			{
			    String[] tags = ticket.getTags();
			    if(tags != null)
				mGlobalTags.addAll(Arrays.asList(tags));
			}

			if(old == null)
			{
			    TicketEvent e = new TicketEvent(this, TicketEvent.ADDED, ticket);
			    fireTicketEventLater(e);
			}
		    }

		    return;
		}

		if("TicketUpdated".equals(theEvent.get("Operation")))
		{
		    if(mGlobalTickets != null)
		    {
			String ticketId = normalizeTicketId( (String) theEvent.get("ID") );
			// old is null when the ticket was not cached, and the UPDATED event then carries a
			// null old ticket.
			TGFS_ITicketProxy old = mGlobalTickets.get(ticketId);
			Map attributes = (Map) theEvent.get("Attributes");

			// ce nom de la methode est abusif puisque ce ne sont plus seulement
			// les attributs qui sont modifies.
			// ainsi renouvelons nous toutes les informations necessaires...
			TicketProxy ticket = new TicketProxy(ticketId, getDescription(attributes), getTags(attributes), getModificationDate(attributes), getUser(attributes), isPublic(attributes), getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(ticketId)), getChain(attributes), getNodeId(attributes), getMasterLocation(attributes), getCloudUser(attributes), getCloudCreationDate(attributes), getSynchronizationDate(attributes), getCloudModificationDate(attributes), isLocked(attributes), getLockedBy(attributes), getSize(attributes));

			// Every update replaces the proxy and fires UPDATED; no equals check is made here,
			// unlike in refresh.
			mGlobalTickets.put(ticketId, ticket);
			mGlobalTags = null;
			TicketEvent e = new TicketEvent(this, TicketEvent.UPDATED, ticket, old);
			fireTicketEventLater(e);
		    }
		    return;
		}

		if("TicketMoved".equals(theEvent.get("Operation")))
		{
		    if(mGlobalTickets != null)
		    {
			// 1. enlever le ticket

			String oldId = normalizeTicketId( (String) theEvent.get("OldID") );
			// REMOVED fires only if the old id was cached.
			TGFS_ITicketProxy old = mGlobalTickets.remove(oldId);
			if(old != null)
			{
			    mGlobalTags = null;
			    TicketEvent e = new TicketEvent(this, TicketEvent.REMOVED, old);
			    fireTicketEventLater(e);
			}

			// 2. rajouter le ticket

			String id = normalizeTicketId( (String) theEvent.get("ID") );
			// Example: if OldID and ID are the same, the removal above leaves nothing here, so the
			// result is REMOVED followed by ADDED. If ID names another cached ticket, the result
			// is UPDATED against that ticket.
			old = mGlobalTickets.get(id);
			Map attributes = (Map) theEvent.get("Attributes");

			TicketProxy ticket = new TicketProxy(id, getDescription(attributes), getTags(attributes), getModificationDate(attributes), getUser(attributes), isPublic(attributes), getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(id)), getChain(attributes), getNodeId(attributes), getMasterLocation(attributes), getCloudUser(attributes), getCloudCreationDate(attributes), getSynchronizationDate(attributes), getCloudModificationDate(attributes), isLocked(attributes), getLockedBy(attributes), getSize(attributes));

			mGlobalTickets.put(id, ticket);
			mGlobalTags = null;
			if(old == null)
			{
			    TicketEvent e = new TicketEvent(this, TicketEvent.ADDED, ticket);
			    fireTicketEventLater(e);
			}
			else
			{
			    TicketEvent e = new TicketEvent(this, TicketEvent.UPDATED, ticket, old);
			    fireTicketEventLater(e);
			}
		    }
		    return;
		}

		if("TicketDeleted".equals(theEvent.get("Operation")))
		{
		    if(mGlobalTickets != null)
		    {
			String ticketId = normalizeTicketId( (String) theEvent.get("ID") );
			// Removing an id that is not cached changes nothing and fires no event.
			TGFS_ITicketProxy old = mGlobalTickets.remove(ticketId);
			if(old != null)
			{
			    mGlobalTags = null;
			    TicketEvent e = new TicketEvent(this, TicketEvent.REMOVED, old);
			    fireTicketEventLater(e);
			}
		    }
		    return;
		}
	    }
	    else //si pas TicketServer
		if("ElemServer".equals(theEvent.get("Type")))        // met a jour les tickets de job
		{
		    if("JobTicketCreated".equals(theEvent.get("Operation")))
		    {
			// Job-server ids are used as keys unnormalized, so they must equal the full names
			// built by retrieveJobTickets.
			String ticketId = (String) theEvent.get("ID");
			String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketId);
			// An event for a folder that is not cached is dropped; the folder's next load from the
			// server includes the ticket.
			Map<String, TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
			if(jobTickets != null)
			{
			    Map attributes = (Map) theEvent.get("Attributes");

			    TicketProxy ticket = new TicketProxy(ticketId, getDescription(attributes), getTags(attributes), getModificationDate(attributes), getUser(attributes), isPublic(attributes), getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(ticketId)), getChain(attributes), getNodeId(attributes), getMasterLocation(attributes), getCloudUser(attributes), getCloudCreationDate(attributes), getSynchronizationDate(attributes), getCloudModificationDate(attributes), isLocked(attributes), getLockedBy(attributes), getSize(attributes));

			    TGFS_ITicketProxy old = jobTickets.put(ticketId, ticket);

			    if(old == null)
			    {
				TicketEvent e = new TicketEvent(this, TicketEvent.ADDED, ticket);
				fireTicketEventLater(e);
			    }
			}
			return;
		    }
		    else //si pas JobTicketCreated
			if("TicketRenamed".equals(theEvent.get("Operation")))
			{
			    // Only a cached ticket is renamed. The new proxy copies the old proxy's fields but
			    // drops cloud data. Its name, global and default flags are recomputed from the new
			    // id.
			    String oldTicketId = (String) theEvent.get("ID");
			    String jobFolder = TGFS_TTicket.JobFolderFromTicketName(oldTicketId);
			    String newTicketId = (String) theEvent.get("NewName");
			    Map<String, TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
			    if(jobTickets != null)
			    {
				TGFS_ITicketProxy old = jobTickets.get(oldTicketId);
				if(old != null)
				{
				    TicketProxy ticket = new TicketProxy(newTicketId, old.getDescription(), old.getTags(), old.getModificationDate(), old.getUser(), old.isPublic(), old.getTask(), old.getChain(), null, null, null, null, null, null, old.isLocked(), old.getLockedBy(), old.getSize());
				    // The new entry is inserted and ADDED posted before the old entry is removed
				    // and REMOVED posted, so listeners see the events in that order.
				    jobTickets.put(newTicketId, ticket);
				    TicketEvent e1 = new TicketEvent(this, TicketEvent.ADDED, ticket);
				    fireTicketEventLater(e1);

				    jobTickets.remove(oldTicketId);
				    TicketEvent e2 = new TicketEvent(this, TicketEvent.REMOVED, old);
				    fireTicketEventLater(e2);
				}
			    }
			    return;
			}
			else //si pas TicketRenamed
			    if("JobTicketUpdated".equals(theEvent.get("Operation")))
			    {
				String ticketId = (String) theEvent.get("ID");
				String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketId);
				Map<String, TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
				if(jobTickets != null)
				{
				    // old may be null, as in the global update case, and the proxy is always
				    // replaced.
				    TGFS_ITicketProxy old = jobTickets.get(ticketId);
				    Map attributes = (Map) theEvent.get("Attributes");

				    TicketProxy ticket = new TicketProxy(ticketId, getDescription(attributes), getTags(attributes), getModificationDate(attributes), getUser(attributes), isPublic(attributes), getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(ticketId)), getChain(attributes), getNodeId(attributes), getMasterLocation(attributes), getCloudUser(attributes), getCloudCreationDate(attributes), getSynchronizationDate(attributes), getCloudModificationDate(attributes), isLocked(attributes), getLockedBy(attributes), getSize(attributes));

				    jobTickets.put(ticketId, ticket);
				    TicketEvent e = new TicketEvent(this, TicketEvent.UPDATED, ticket, old);
				    fireTicketEventLater(e);
				}
				return;
			    }

			    else //si pas JobTicketUpdated
				if("TicketDeleted".equals(theEvent.get("Operation")))
				{
				    String ticketId = (String) theEvent.get("ID");
				    String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketId);
				    // When the ticket is found, the whole folder is dropped from mJobTickets
				    // rather than just the one entry, so the next getJobTickets call fetches that
				    // folder again.
				    Map<String, TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
				    if(jobTickets != null)
				    {
					TGFS_ITicketProxy old = jobTickets.remove(ticketId);
					if(old != null)
					{
					    mJobTickets.remove(jobFolder);
					    TicketEvent e = new TicketEvent(this, TicketEvent.REMOVED, old);
					    fireTicketEventLater(e);
					}
				    }
				}
		}
		else //si pas ElemServer
		    if("FlexRipControl".equals(theEvent.get("Type")))        //les dispatchers ont changes d'etat
		    {
			// Only the presence of "DispatcherRunning" matters; its value is not read. refresh
			// then runs on the thread delivering the event.
			if(theEvent.containsKey("DispatcherRunning"))
			{
			    refresh();
			}
		    }
	}

	/**
	 * Caches are kept unchanged while the connection is down; connectionRestored reconciles the
	 * global ones.
	 */
	@Override
	public void connectionLost(EB_TConnectionEvent theEvent)
	{
	}

	@Override
	public void connectionRestored(EB_TConnectionEvent theEvent)
	{
	    // Refresh all the tickets in a SwingWorker for not blocking the EDT
	    RefreshTicketsWorker worker = new RefreshTicketsWorker();
	    // execute runs refresh on a worker thread; the resulting TicketEvents are still posted to
	    // the event thread.
	    worker.execute();
	}
    }

    private class RefreshTicketsWorker extends SwingWorker<Void, Void>
    {
	@Override
	protected Void doInBackground() throws Exception
	{
	    //Refresh all the tickets
	    refresh();
	    return null;
	}
    }

    /**
     * Looks the application up again on every call, through TGFS_TActions by task id, with only
     * the category name cached. Application failures are printed and yield null or false.
     */
    private static class TaskProxy implements TGFS_ITaskProxy
    {
	private static final long serialVersionUID = 1L;

	private String mTaskID;
	private String mCategoryName;

	public TaskProxy(String theTaskID)
	{
	    mTaskID = theTaskID;
	}

	public ImageIcon getIcon()
	{
	    BG_TImageIcon result = null;

	    TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
	    if(app != null)
	    {
		try
		{
		    result = app.GetIcon();
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		}
	    }
	    return result;
	}

	public ImageIcon getSmallIcon()
	{
	    BG_TImageIcon result = null;

	    TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
	    if(app != null)
	    {
		try
		{
		    result = app.GetSmallIcon();
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		}
	    }
	    return result;
	}

	@Override
	public String getID()
	{
	    return mTaskID;
	}

	public String getName()
	{
	    return TGFS_TTicketSelectionModel.GetLocalizedTaskName(mTaskID);
	}

	public String getCategoryID()
	{
	    String result = null;

	    TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
	    if(app != null)
	    {
		try
		{
		    result = app.getCategory();
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		}
	    }
	    return result;
	}

	/**
	 * Only a non-null category name is cached; a null result is looked up again on the next call.
	 */
	public String getCategoryName()
	{
	    if(mCategoryName == null)
	    {
		TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
		if(app != null)
		{
		    try
		    {
			mCategoryName = app.getLocalizedCategory();
		    }
		    catch(Exception ex)
		    {
			ex.printStackTrace();
		    }
		}
	    }
	    return mCategoryName;
	}

	public String getDefaultTicketID()
	{
	    // The default ticket of a task is its global ticket named "Default", the same name
	    // isLocked treats as locked.
	    return TGFS_TTicket.MakeFullTicketName(null, getID(), "Default");
	}

	public boolean isDeprecated()
	{
	    boolean result = false;

	    TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
	    if(app != null)
	    {
		try
		{
		    result = app.IsDeprecated();
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		}
	    }
	    return result;
	}
    }

    /**
     * Snapshot of one ticket, rebuilt rather than mutated when the server reports a change. The
     * tags and chain arrays are kept exactly as passed in and returned as is.
     */
    private static class TicketProxy implements TGFS_ITicketProxy
    {
	private TGFS_ITaskProxy mTask;
	private TGFS_ITaskProxy[] mChain;
	private String mTicketID;
	private String mTicketName;
	private String mTicketDescription;
	private String[] mTags;
	private Date mModificationDate;
	private BG_TUserInfo mUser;
	private boolean mGlobal;
	private boolean mDefault;
	private boolean mLocked;
	private BG_TUserInfo mLockedBy;
	private long mSize;
	private boolean mPublic;

	private String mNodeId;
	private String mMasterLocation;
	private String mCloudUser;
	private Date mCloudCreationDate;
	private Date mSynchronizationDate;
	private Date mCloudModificationDate;
	private String mCloudStatus;

	public TicketProxy(String theTicketID, String theTicketDescription, String[] theTags, Date theModificationDate, BG_TUserInfo theUser,
		boolean thePublic, TGFS_ITaskProxy theTaskProxy, TGFS_ITaskProxy[] theChain,
		String theNodeId, String theMasterLocation, String theCloudUser, Date theCloudCreationDate, Date theSyncDate, Date theCloudModifDate,
		boolean theLocked, BG_TUserInfo theLockedBy, long theSize)
	{
	    mTask = theTaskProxy;
	    mChain = theChain;
	    mTicketID = theTicketID;
	    mTicketName = TGFS_TTicket.ShortTicketName(mTicketID);
	    mTicketDescription = theTicketDescription;
	    mTags = theTags;
	    mModificationDate = theModificationDate;
	    mUser = theUser;
	    // A ticket is global when its id yields no job folder; job tickets get ids with a folder
	    // from retrieveJobTickets.
	    mGlobal = ( TGFS_TTicket.JobFolderFromTicketName(mTicketID) == null );
	    mDefault = TGFS_TTicket.IsDefaultTicketName(mTicketID);
	    mLocked = theLocked;
	    mLockedBy = theLockedBy;
	    mSize = theSize;
	    mPublic = thePublic;
	    mNodeId = theNodeId;
	    mMasterLocation = theMasterLocation;
	    mCloudUser = theCloudUser;
	    mCloudCreationDate = theCloudCreationDate;
	    mSynchronizationDate = theSyncDate;
	    mCloudModificationDate = theCloudModifDate;

	    // The cloud status is computed once from the node id and three dates. Job tickets pass
	    // null for all cloud values.
	    mCloudStatus = TGFS_TTicket.getCloudStatus(mNodeId, mModificationDate, mSynchronizationDate, mCloudModificationDate);
	}

	@Override
	public String getID()
	{
	    return mTicketID;
	}

	public String getName()
	{
	    return mTicketName;
	}

	public String getDescription()
	{
	    return mTicketDescription;
	}

	public String[] getTags()
	{
	    return mTags;
	}

	public Date getModificationDate()
	{
	    return mModificationDate;
	}

	public BG_TUserInfo getUser()
	{
	    return mUser;
	}

	public TGFS_ITaskProxy getTask()
	{
	    return mTask;
	}

	public TGFS_ITaskProxy[] getChain()
	{
	    return mChain;
	}

	public boolean isChain()
	{
	    // getChain gives null for a single-task description, so a ticket counts as a chain only
	    // with two or more tasks.
	    return mChain != null;
	}

	public boolean isGlobal()
	{
	    return mGlobal;
	}

	public boolean isDefault()
	{
	    return mDefault;
	}

	public boolean isLocked()
	{
	    return mLocked;
	}

	public BG_TUserInfo getLockedBy()
	{
	    return mLockedBy;
	}

	public long getSize()
	{
	    return mSize;
	}

	public boolean isPublic()
	{
	    return mPublic;
	}

	public String getNodeId()
	{
	    return mNodeId;
	}

	public String getMasterLocation()
	{
	    return mMasterLocation;
	}

	public String getCloudUser()
	{
	    return mCloudUser;
	}

	public Date getSynchronizationDate()
	{
	    return mSynchronizationDate;
	}

	public Date getCloudCreationDate()
	{
	    return mCloudCreationDate;
	}

	public Date getCloudModificationDate()
	{
	    return mCloudModificationDate;
	}

	public String getCloudStatus()
	{
	    return mCloudStatus;
	}
    }

    /**
     * Task proxy d'un workflow control : l'identifiant de la tache est le
     * type de l'application de workflow.
     */
    private static class WorkflowControlTaskProxy implements TGFS_ITaskProxy
    {
	private static final long serialVersionUID = 1L;

	private String mTaskID;
	private String mCategoryName;

	public WorkflowControlTaskProxy(String theTaskID)
	{
	    mTaskID = theTaskID;
	}

	public ImageIcon getIcon()
	{
	    BG_TImageIcon result = null;

	    WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
	    if(app != null)
	    {
		result = app.getIcon();
	    }
	    return result;
	}

	public ImageIcon getSmallIcon()
	{
	    BG_TImageIcon result = null;

	    WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
	    if(app != null)
	    {
		result = app.getSmallIcon();
	    }
	    return result;
	}

	@Override
	public String getID()
	{
	    return mTaskID;
	}

	public String getName()
	{
	    WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
	    return app.getLocalizedName();
	}

	public String getCategoryID()
	{
	    String result = null;

	    WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
	    if(app != null)
	    {
		result = app.getCategory();
	    }
	    return result;
	}

	public String getCategoryName()
	{
	    if(mCategoryName == null)
	    {
		WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
		if(app != null)
		{
		    mCategoryName = app.getLocalizedCategory();
		}
	    }
	    return mCategoryName;
	}

	/**
	 * The default ticket id is the application type itself, which is also the id of the matching
	 * WorkflowControlTicketProxy.
	 */
	public String getDefaultTicketID()
	{
	    return getID();
	}

	public boolean isDeprecated()
	{
	    return false;
	}
    }

    /**
     * Fixed-value ticket for one workflow application: always named "Default", global and default,
     * never locked or public, size 0, with no cloud data. Its id and its task's id are both the
     * application type.
     */
    private static class WorkflowControlTicketProxy implements TGFS_ITicketProxy
    {
	private WorkflowControlTaskProxy mTask;
	private String mTicketID;

	public WorkflowControlTicketProxy(String theTicketID)
	{
	    mTask = new WorkflowControlTaskProxy(theTicketID);
	    mTicketID = theTicketID;
	}

	@Override
	public String getID()
	{
	    return mTicketID;
	}

	public String getName()
	{
	    return "Default";
	}

	public String getDescription()
	{
	    return null;
	}

	public String[] getTags()
	{
	    return null;
	}

	public Date getModificationDate()
	{
	    return null;
	}

	public BG_TUserInfo getUser()
	{
	    return null;
	}

	public TGFS_ITaskProxy getTask()
	{
	    return mTask;
	}

	public TGFS_ITaskProxy[] getChain()
	{
	    return null;
	}

	public boolean isChain()
	{
	    return false;
	}

	@Override
	public boolean isGlobal()
	{
	    return true;
	}

	@Override
	public boolean isDefault()
	{
	    return true;
	}

	@Override
	public boolean isLocked()
	{
	    return false;
	}

	@Override
	public BG_TUserInfo getLockedBy()
	{
	    return null;
	}

	@Override
	public long getSize()
	{
	    return 0;
	}

	@Override
	public boolean isPublic()
	{
	    return false;
	}

	@Override
	public String getNodeId()
	{
	    return null;
	}

	@Override
	public String getMasterLocation()
	{
	    return null;
	}

	@Override
	public String getCloudUser()
	{
	    return null;
	}

	@Override
	public Date getSynchronizationDate()
	{
	    return null;
	}

	@Override
	public Date getCloudCreationDate()
	{
	    return null;
	}

	@Override
	public Date getCloudModificationDate()
	{
	    return null;
	}

	@Override
	public String getCloudStatus()
	{
	    return null;
	}
    }

    /**
     * UPDATED events carry the replaced proxy as the old ticket, and it can be null when the
     * previous proxy was not cached. ADDED and REMOVED events carry none.
     */
    public static class TicketEvent extends EventObject
    {
	/**
	 * These codes are the ones the switch in fireTicketEvent dispatches on.
	 */
	public static final int ADDED = 0;
	public static final int UPDATED = 1;
	public static final int REMOVED = 2;

	private int mOperation;
	private TGFS_ITicketProxy mTicket;
	private TGFS_ITicketProxy mOldTicket;

	public TicketEvent(Object source, int theOperation, TGFS_ITicketProxy theTicket)
	{
	    this(source, theOperation, theTicket, null);
	}

	public TicketEvent(Object source, int theOperation, TGFS_ITicketProxy theTicket, TGFS_ITicketProxy theOldTicket)
	{
	    super(source);
	    mOperation = theOperation;
	    mTicket = theTicket;
	    mOldTicket = theOldTicket;
	}

	public int getOperation()
	{
	    return mOperation;
	}

	public TGFS_ITicketProxy getTicket()
	{
	    return mTicket;
	}

	public TGFS_ITicketProxy getOldTicket()
	{
	    return mOldTicket;
	}
    }

    /**
     * When events are posted through fireTicketEventLater, the calls arrive on the Swing event
     * thread.
     */
    public static interface TicketListener extends EventListener
    {
	public void ticketAdded(TicketEvent theEvent);

	public void ticketUpdated(TicketEvent theEvent);

	public void ticketRemoved(TicketEvent theEvent);
    }

}
