/*
 * Keeps client-side caches of ticket proxies, built from server attribute tables, for global
 * tickets, for per-job-folder tickets and for workflow applications presented as tickets, and
 * tells registered TicketListeners about additions, updates and removals. Global and job ticket
 * maps are loaded lazily on first access from the ticket and job servers. Event broker messages
 * handled by EventBrokerHandler then keep them current, and refresh reconciles them wholesale
 * after a reconnect or a dispatcher notice. Every event this class raises is queued onto the Swing
 * event dispatch thread through fireTicketEventLater. The tag cache and job-folder maps are
 * dropped when stale and rebuilt on next access, while task proxies are shared per task id across
 * all tickets.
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
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

/**
 * Monitor that manages ticket information as ticket proxies. Handles all local and remote ticket operations.
 */
public class TGFS_TTicketMonitor{

	/**
	 * Event broker connection given to the constructor; startListening registers the type filters
	 * and the handler on it.
	 */
	private BG_TEBListener mEBListener = null;
	/**
	 * One handler instance serves both as the broker event handler and as the connection listener.
	 */
	private EventBrokerHandler mEventBrokerHandler = new EventBrokerHandler();
	
	/**
	 * Swing listener list holding TicketListener entries as class/listener pairs, read back by
	 * fireTicketEvent.
	 */
	private EventListenerList mListeners = new EventListenerList();
		
	/**
	 * Null until getGlobalTickets first loads successfully, and while null, refresh and the
	 * TicketServer event branch do nothing. Keyed by full ticket name and wrapped in a
	 * synchronized map, so any iteration over it must hold its lock.
	 */
	private Map<String,TGFS_ITicketProxy> mGlobalTickets;
	/**
	 * Maps a job folder to its ticket map. A folder appears only after getJobTickets loads it, and
	 * refresh or an ElemServer delete drops entries so they reload on next access.
	 */
	private Map<String,Map<String,TGFS_ITicketProxy>> mJobTickets = Collections.synchronizedMap(new HashMap<String,Map<String,TGFS_ITicketProxy>>());
	/**
	 * Built once by getWorkflowControls and keyed by application type; refresh never resets it.
	 */
	private Map<String,TGFS_ITicketProxy> mWorkfowControls;
	/**
	 * Cached union of all global ticket tags; set to null whenever a global ticket is removed,
	 * added or updated, and rebuilt by getGlobalTags.
	 */
	private Set<String> mGlobalTags;
	/**
	 * One shared TaskProxy per task id, filled by getTaskProxy; entries are never removed.
	 */
	private Map<String,TaskProxy> mTaskProxies = new HashMap<String,TaskProxy>();
	
	//
	//Safely retrieves the only registered instance of this class from the specified ResourceContainer.
	//
	public static synchronized TGFS_TTicketMonitor getRegisteredInstance(BG_IResourceContainer resourceProvider){
		// Any failure, including a registered resource that fails the cast, is printed and becomes
		// a null result, so callers must check for null.
		try{
			TGFS_TTicketMonitor instance = (TGFS_TTicketMonitor)resourceProvider.getResource(TGFS_TTicketMonitor.class);
			return instance;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	//
	//starts listening for ticket events on the given event broker listener
	//
	public TGFS_TTicketMonitor(BG_TEBListener mEBListener){
		this.mEBListener = mEBListener;
		// Registration happens here, so broker events can arrive before any ticket map is loaded;
		// those for unloaded maps are ignored by the handler.
		startListening();
	}

	//
	//re-reads the global tickets if they were already loaded, firing ticketAdded, ticketUpdated and ticketRemoved as needed
	//it also clears the cached job tickets
	//
	public void refresh(){
		 // Failures in this block are only printed, and the job ticket cache is cleared after it
		 // in every case, so each folder is fetched again on its next access.
		 try{
			// When global tickets were never loaded there is nothing to reconcile, and only the
			// job ticket clear below takes effect.
			if(mGlobalTickets!=null){
			
				// Fetched before anything changes, so a server failure leaves the cached map
				// exactly as it was.
				HashMap<String,TGFS_ITicketProxy> tickets= retrieveGlobalTickets();
							
				//remove the old tickets
				HashSet<String> r;
				synchronized(mGlobalTickets)
				{
					// Key snapshots are taken under the map lock because iterating a synchronized
					// map's views requires it. Example: cached {A,B} and fetched {B,C} give r={A},
					// which is removed and announced as removed.
					r = new HashSet<>( mGlobalTickets.keySet() );
				}
				
				r.removeAll(tickets.keySet());
				for(String id : r){
					TGFS_ITicketProxy delTicket = mGlobalTickets.remove(id);
					if (delTicket != null) {
						mGlobalTags = null; // tags are rebuilt on next access
						fireTicketEventLater(new TicketEvent(this,TicketEvent.REMOVED,delTicket));
					}
				}
				//add the new tickets
				HashSet<String> a = new HashSet<>(tickets.keySet());
				synchronized(mGlobalTickets)
				{
					// Continuing the example, cached keys are now {B}, so a={C}, which is put and
					// announced as added.
					a.removeAll(mGlobalTickets.keySet());
				}
				
				for(String id : a){
					TGFS_ITicketProxy newTicket = tickets.get(id);
					if (newTicket != null) {
						mGlobalTickets.put(id,newTicket);
						mGlobalTags = null;
						fireTicketEventLater(new TicketEvent(this,TicketEvent.ADDED,newTicket));
					}
				}		
				
				//update any modified ticket
				a = new HashSet<>(tickets.keySet());
				// Since r holds only ids absent from the fetch, this leaves every fetched id, here
				// {B,C}. For C the cached proxy is the one just put, so the comparison finds it
				// equal and no update fires; B fires UPDATED only if the static equals sees a
				// difference.
				a.removeAll(r);			
				for(String id : a){
					TGFS_ITicketProxy origTicket = mGlobalTickets.get(id);
					TGFS_ITicketProxy newTicket = tickets.get(id);
									
					if(origTicket!=null && newTicket!=null && !equals(origTicket, newTicket)){					
						mGlobalTickets.put(id,newTicket);
						mGlobalTags= null;
						fireTicketEventLater(new TicketEvent(this, TicketEvent.UPDATED, newTicket, origTicket));
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();			
		}
		
		//job tickets are fetched again on next access
		mJobTickets.clear();
	}
	
	//
	//Returns the global tickets in the system
	//
	public Collection<TGFS_ITicketProxy> getGlobalTickets(){		
		// A failed load returns an empty list and leaves the field null, so the next call tries
		// the server again.
		if(mGlobalTickets==null){
			try {
				mGlobalTickets = Collections.synchronizedMap(retrieveGlobalTickets());
			} catch(Exception e) {
				e.printStackTrace();
				return new ArrayList<>();
			}
		}
		
		ArrayList<TGFS_ITicketProxy> tickets;
		// A copy taken under the map lock is returned, so callers can iterate it while broker
		// events keep changing the cache.
		synchronized(mGlobalTickets) {
			tickets = new ArrayList<>(mGlobalTickets.values());
		}
		return tickets;
	}
	
	//
	//Returns the job tickets for the specified job folder.
	//
	public Collection<TGFS_ITicketProxy> getJobTickets(String jobFolder) {
		// A null folder never reaches the job server or the cache.
		if(jobFolder==null) return new ArrayList<>(0);
		
		Map<String,TGFS_ITicketProxy> jobFolderTickets = mJobTickets.get(jobFolder);
		// Only a successful load is cached; on failure nothing is stored and the next call asks
		// the job server again.
		if(jobFolderTickets==null){
			try {
				jobFolderTickets = Collections.synchronizedMap(retrieveJobTickets(jobFolder));
				mJobTickets.put(jobFolder, jobFolderTickets);
			} catch(Exception e){
				e.printStackTrace();
				return new ArrayList<>(0);
			}
		}
		
		ArrayList<TGFS_ITicketProxy> tickets;
		synchronized(jobFolderTickets) {
			tickets = new ArrayList<>(jobFolderTickets.values());
		}
		return tickets;
	}
	
	//
	//Returns all the workflow applications for the current system cast as tickets.
	//
	public Collection<TGFS_ITicketProxy> getWorkflowControls(){
		// The map is never rebuilt, so it reflects the applications present at the first call. The
		// returned collection is the live values view of the cache, not a copy.
		if(mWorkfowControls==null){
			WFE_TApplication[] apps = WFE_TApplicationHandler.getApplications(false);	
			mWorkfowControls= new HashMap<>(apps.length);			
			
			for(WFE_TApplication app : apps ){
				// The application type serves as ticket id, as map key and as task id of the
				// wrapped proxy.
				mWorkfowControls.put(app.getType(), new WorkflowControlTicketProxy(app.getType()));
			}			
		}
		
		return mWorkfowControls.values();
	}
	
	
	//
	//Returns a ticket given any ID, global, local or workflow
	//
	public TGFS_ITicketProxy getTicketProxy(String ticketName){
		if(ticketName==null || ticketName.length()==0) return null;
		
		// Lookup order matters: a name matching a workflow application is answered from the
		// workflow controls before any ticket-name parsing.
		if(WFE_TApplicationHandler.getApplication(ticketName) != null){
			getWorkflowControls();
			return mWorkfowControls!=null ? mWorkfowControls.get(ticketName) : null;
		}
			
		String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketName);
		
		// A name from which a job folder can be derived is looked up in that folder's tickets,
		// loading them first if needed; any other name is treated as global. A failed load leaves
		// nothing cached, and the result is null.
		if(jobFolder!=null){
			getJobTickets(jobFolder);
			Map<String,TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
			
			if(jobTickets!=null)
				return jobTickets.get(ticketName);
		}else{
			getGlobalTickets();
			if(mGlobalTickets != null)
				return mGlobalTickets.get(ticketName);
		}
		
		return null;
	}
	
	//
	//Gets the available tags for the global tickets
	//
	public Set<String> getGlobalTags(){
		// The field is read once into a local because event handling or refresh may null it at any
		// time; the method keeps working with the set it started with.
		Set<String> globalTags = mGlobalTags;
		if(globalTags==null){
			globalTags = Collections.synchronizedSet(new HashSet<String>());
			// Published before it is filled, so a TicketCreated event handled meanwhile adds its
			// tags to this same set instead of being lost.
			mGlobalTags = globalTags;
			for(TGFS_ITicketProxy ticket : getGlobalTickets()){
				String[] tags = ticket.getTags();
				if(tags!=null && tags.length!=0) globalTags.addAll(Arrays.asList(tags));
			}
		}
		synchronized(globalTags) {
			// A copy is returned so callers never hold the live cache, and it is taken under the
			// set's lock.
			return new HashSet<>(globalTags);
		}
	}
	
	
		//
	//Adds a TicketListener to track changes to the tickets in this monitor
	//
	public void addTicketListener(TicketListener listener) {
		mListeners.add(TicketListener.class,listener);
	}

	//
	//Removes a TicketListener previousily added to this monitor.
	//
	public void removeTicketListener(TicketListener listener) {
		mListeners.remove(TicketListener.class,listener);
	}

	protected void fireTicketEvent(TicketEvent e) {
		// The array alternates listener class and listener, so stepping back by two from length-2
		// visits each entry newest first. An operation code other than the three constants reaches
		// no callback.
		Object[] listeners = mListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for(int i = listeners.length-2;i>=0; i-=2) {
			if(listeners[i]==TicketListener.class)
				switch (e.getOperation()) {
				case TicketEvent.ADDED: ((TicketListener)listeners[i+1]).ticketAdded(e); break;
				case TicketEvent.UPDATED: ((TicketListener)listeners[i+1]).ticketUpdated(e); break;
				case TicketEvent.REMOVED: ((TicketListener)listeners[i+1]).ticketRemoved(e); break;
				}	          
		}
	}
	
	@Deprecated
	void addTicket(String ticketName, AT_TTicket ticket){
	}
	
	private void fireTicketEventLater(final TicketEvent e) {
		// All events raised in this class go through here, so listeners run on the Swing event
		// dispatch thread even when refresh runs on RefreshTicketsWorker's background thread.
		SwingUtilities.invokeLater ( new Runnable() {
			public void run() {
				fireTicketEvent(e);
			}
		});
	}

	private HashMap<String,TGFS_ITicketProxy> retrieveGlobalTickets() throws Exception{
		//collect the ids of all actions
		Vector<String> actions = new Vector<>();
		// Every action id is sent to the ticket server in one call, and the reply is a vector of
		// attribute tables, one per ticket.
		TGFS_TActions.FillWithAllActions(actions,true);
				
		@SuppressWarnings("unchecked")
		Vector<Hashtable<?,?>> attribVector = (Vector<Hashtable<?,?>>)Finder.getTicketServer().TicketAttributes(actions);
				
		HashMap<String,TGFS_ITicketProxy> tickets= new HashMap<>();
			for(Hashtable<?,?> attribs : attribVector){
				
				// Global tickets have no job folder, hence the null first argument. Two entries
				// producing the same full name leave only the later one in the map.
				String ticketName = TGFS_TTicket.MakeFullTicketName(null, ((String)attribs.get("TaskName")),((String)attribs.get("Name")));
			
				// Unlike job tickets, global tickets carry the cloud fields read from the nested
				// CloudAttributes table.
				tickets.put(ticketName, 
						new TicketProxy(
								ticketName,
								getDescription(attribs),
								getTags(attribs),
								getModificationDate(attribs),
								getUser(attribs),
								isPublic(attribs),
								getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(ticketName)),
								getChain(attribs),
								getNodeId(attribs),
								getMasterLocation(attribs),
								getCloudUser(attribs),
								getCloudCreationDate(attribs),
								getSynchronizationDate(attribs),
								getCloudModificationDate(attribs),
								isLocked(attribs),
								getLockedBy(attribs)		                           
						));
			}
		return tickets;
	}
	
	/**
	 * Returns an empty map for a null folder. Any failure, an unknown job folder with its own
	 * message, ends the whole load with a localized message.
	 */
	private HashMap<String,TGFS_ITicketProxy> retrieveJobTickets(String jobFolder) throws Exception{
		HashMap<String,TGFS_ITicketProxy> tickets= new HashMap<>();
		if(jobFolder==null) return tickets;
								
		//collect the ids of all actions
		Vector<String> actions = new Vector<>();
		TGFS_TActions.FillWithAllActions(actions,true);
		
		Hashtable<?,?> attribs = null;
		
		// Each action makes one pass over all returned keys, picking those whose task matches it,
		// so keys whose task is not among the actions are skipped. With no actions the job server
		// is never called and the result is empty.
		for(int i = 0; i<actions.size();i++){
			String task = actions.get(i);
			try{
				// Fetched once, on the first pass, inside the try so the same error handling
				// applies.
				if(attribs==null) attribs = Finder.getJobServer().GetJobTicketAttributes(jobFolder);
				
				@SuppressWarnings("unchecked")
				Set<String> keys = (Set<String>)attribs.keySet();
				for(String key : keys){
					String taskName = TGFS_TTicket.TaskNameFromTicketName(key);
					String ticketName = "jft://" + jobFolder + "/" + key;				
					if(task.equals(taskName)){
						Map<?,?> attr = (Map<?,?>)attribs.get(key);													
						// Job tickets are built without cloud data, so the six cloud arguments are
						// null.
						tickets.put(ticketName,new TicketProxy(ticketName,getDescription(attr),getTags(attr),getModificationDate(attr),getUser(attr),isPublic(attr),getTaskProxy(taskName),getChain(attr),null,null,null,null,null,null,isLocked(attr),getLockedBy(attr)));				
					}
				}
			}catch(BG_EException e){
				// The exception thrown inside this catch is not caught by the sibling catch below,
				// so the unknown-folder message reaches the caller intact. Any other
				// BG_EException, and any other exception, becomes the server-unreachable message,
				// and the original cause is not kept.
				if("JF_EUnknownJobFolder".equalsIgnoreCase( e.GetSubClassName() ) ){
					String msg = Loc.translate("tgf.message.UNKNOWNJOBFOLDER",jobFolder);				
					throw new Exception(msg);
				}				
				throw new Exception(Loc.translate("tgf.fatal.SERVERUNREACHABLE","JobServer"));
			}catch(Exception e){
					String msg = Loc.translate("tgf.fatal.SERVERUNREACHABLE","JobServer");
					throw new Exception(msg);
			}
						
		}
		
		return tickets;
	}

	private TaskProxy getTaskProxy(String taskID){
		// Tickets of the same task share this one proxy instance; a null id is accepted by the
		// HashMap as well.
		TaskProxy proxy = mTaskProxies.get(taskID);
		if(proxy==null){
			proxy = new TaskProxy(taskID);
			mTaskProxies.put(taskID, proxy);
		}		
		return proxy;
	}
		
	private TGFS_ITaskProxy[] getChain(Map<?,?> attributes) {
		// The chain comes from the Description attribute as task ids separated by semicolons.
		// Example: "A;B" gives proxies for A and B, while "A", "" and "A;" each split into one
		// element and give null, since split drops trailing empty strings.
		String cmd = (String) attributes.get("Description");
		if(cmd==null) return null;
		
		String[] tasks = cmd.split(";");
		if(tasks.length==1) return null; 
		
		TGFS_ITaskProxy[] chain = new TGFS_ITaskProxy[tasks.length];
		for(int i=0; i<tasks.length;i++)
			chain[i] = getTaskProxy(tasks[i]);
		
		return chain;
	}
	
	private void startListening(){
	    //add handlers to process the ticket events we are interested in
		try {
			Hashtable<String,String> filter;

			// Each filter is a fresh table holding one Type and is registered separately; these
			// three types are exactly the ones HandleEvent branches on.
			filter = new Hashtable<>();
			filter.put("Type", "ElemServer");
			mEBListener.AddFilter(filter);
			filter = new Hashtable<>();
			filter.put("Type", "TicketServer");
			mEBListener.AddFilter(filter);
			filter = new Hashtable<>();
			filter.put("Type", "FlexRipControl");
			mEBListener.AddFilter(filter);
			// The same handler receives both events and connection changes, so a restored
			// connection can trigger a reload.
			mEBListener.AddEBListener(mEventBrokerHandler);
			mEBListener.addConnectionListener(mEventBrokerHandler);

		} catch (Throwable e) {			
			// Any Throwable is printed and swallowed, leaving the monitor to work from lazy loads
			// without live updates.
			e.printStackTrace();
		}
	}
	
	private static boolean isPublic(Map<?,?> attributes){
		if(attributes==null) return false;
		
		// A missing Public flag means not public.
		Boolean bool = (Boolean)attributes.get("Public");
		return bool==null ? false : bool;
	}
	
	private static boolean isLocked(Map<?,?> attributes){
		if(attributes==null) return false;
		
		Boolean bool = (Boolean)attributes.get("Locked");
		// An explicit Locked value wins, and only when it is absent does the ticket name decide.
		if(bool != null) return bool;
		
		//without a "Locked" flag the default ticket counts as locked
		
		String name = (String)attributes.get("Name");
		return "Default".equals(name);		
	}
	
	
	private static BG_TUserInfo getLockedBy(Map<?,?> attributes){
		if(attributes==null) return null;

		Boolean bool = (Boolean)attributes.get("Locked");
		// An owner is returned only when Locked is explicitly true, the name is not Default and
		// LockedBy holds a BG_TUserInfo. Otherwise the result is null, so a Default ticket with no
		// Locked flag counts as locked yet has no owner.
		if(!Boolean.TRUE.equals(bool))
			return null;

		//the default ticket has no lock owner
		
		String name = (String)attributes.get("Name");
		if("Default".equals(name))
			return null;
		
		Object ret = attributes.get("LockedBy");
		if(ret instanceof BG_TUserInfo){
			return (BG_TUserInfo)ret;
		}
		return null;	
	}

	
	private static String getDescription(Map<?,?> attributes){
		// The user-visible description is stored under the UsrDesc key.
		return (String)attributes.get("UsrDesc");
	}

	private static String[] getTags(Map<?,?> attributes){
		if(attributes==null) return null;
		
		// A missing or empty Tags vector becomes null rather than an empty array, so tag arrays
		// built here are either null or non-empty.
		Vector<?> vec = (Vector<?>)attributes.get("Tags");
		if(vec==null || vec.isEmpty()) return null;
		
		String[] tags = new String[vec.size()];
		vec.toArray(tags);
		
		return tags;
	}

	private static Date getModificationDate(Map<?,?> attributes){
		if(attributes==null) return null;
		// The value stored under CreationTime serves as the ticket's modification date.
		return (Date)attributes.get("CreationTime");
	}

	private static BG_TUserInfo getUser(Map<?,?> attributes){
		if(attributes==null) return null;
		// UserName must hold a BG_TUserInfo object, not a string; any other type makes the cast
		// throw ClassCastException.
		return (BG_TUserInfo)attributes.get("UserName");
	}
	
	private static String getNodeId(Map<?, ?> attributes) {
		if (attributes == null)
			return null;

		// All six cloud readers look in the nested CloudAttributes table and give null when either
		// the attribute map or that table is missing; this one reads CloudId.
		Map<?, ?> cloudAttribs = (Map<?, ?>) attributes
				.get("CloudAttributes");
		if (cloudAttribs == null)
			return null;
		
		return (String) cloudAttribs.get("CloudId");
	}

	private static String getMasterLocation(Map<?, ?> attributes) {
		if (attributes == null)
			return null;

		Map<?, ?> cloudAttribs = (Map<?, ?>) attributes
				.get("CloudAttributes");
		if (cloudAttribs == null)
			return null;

		return (String) cloudAttribs.get("CloudML");	
	}

	private static String getCloudUser(Map<?, ?> attributes) {
		if (attributes == null)
			return null;

		Map<?, ?> cloudAttribs = (Map<?, ?>) attributes
				.get("CloudAttributes");
		if (cloudAttribs == null)
			return null;

		return (String) cloudAttribs.get("CloudBy");
	}

	private static Date getCloudCreationDate(Map<?, ?> attributes) {
		if (attributes == null)
			return null;

		Map<?, ?> cloudAttribs = (Map<?, ?>) attributes
				.get("CloudAttributes");
		if (cloudAttribs == null)
			return null;

		return (Date)cloudAttribs.get("CloudAt");
	}

	private static Date getSynchronizationDate(Map<?, ?> attributes) {
		if (attributes == null)
			return null;

		Map<?, ?> cloudAttribs = (Map<?, ?>) attributes
				.get("CloudAttributes");
		if (cloudAttribs == null)
			return null;

		return (Date)cloudAttribs.get("CloudSync");
	}

	private static Date getCloudModificationDate(Map<?, ?> attributes) {
		if (attributes == null)
			return null;

		Map<?, ?> cloudAttribs = (Map<?, ?>) attributes
				.get("CloudAttributes");
		if (cloudAttribs == null)
			return null;

		// CloudSync2 becomes the cloud modification date and CloudSync the synchronization date;
		// both feed the cloud status computed in TicketProxy.
		return (Date)cloudAttribs.get("CloudSync2");
	}

	private static String normalizeTicketId(String id) {
		// strips a leading slash from the ticket id
		if (id == null) {
			return null;
		}

		// Only one leading slash is removed: "/T" becomes "T", and "//T" becomes "/T". Only
		// TicketServer event ids pass through here; ElemServer ids are used as received.
		if (id.startsWith("/")) {
			return id.substring(1);
		}

		return id;
	}
	
	
	private static boolean equals(TGFS_ITicketProxy arg1, TGFS_ITicketProxy arg2) {
		// Compares id, name, description, tags by content, and the global, default, chain and
		// public flags; null on either side counts as different. Dates, users, lock state, chain
		// members and cloud fields are not compared, so refresh treats tickets differing only
		// there as unchanged.
		if (arg1 == null || arg2 == null)
			return false;
		
		if (!Objects.equals( arg1.getID() , arg2.getID() )) 
			return false;
		
		if (!Objects.equals(arg1.getName(), arg2.getName())) 
			return false;
			
		if (!Objects.equals(arg1.getDescription(), arg2.getDescription()))		
			return false;
		
		if (!Objects.deepEquals(arg1.getTags(), arg2.getTags()))	
			return false;
		
		if (!Objects.equals(arg1.isGlobal(), arg2.isGlobal()))		
			return false;
			
		if (!Objects.equals(arg1.isDefault(), arg2.isDefault()))	
			return false;	
			
		if (!Objects.equals(arg1.isChain(), arg2.isChain()))	
			return false;				
		return  (Objects.equals(arg1.isPublic(), arg2.isPublic()));				
	}
	
	/**
	 * Callbacks from this monitor arrive on the Swing event dispatch thread through
	 * fireTicketEventLater.
	 */
	public static interface TicketListener extends EventListener {
		/**
		 * Fired whenever a new ticket is added to the system
		 * @param e
		 */
	 	public void ticketAdded(TicketEvent e);
	 	/**
	 	 * Fired whenever a ticket in the system is updated
	 	 * @param e
	 	 */
	 	public void ticketUpdated(TicketEvent e);
    	/**
    	 * Fired whenever a ticket in the system is removed
    	 * @param e
    	 */
    	public void ticketRemoved(TicketEvent e);
	}
	
	//
	//base implementation
	//
	private static class TicketProxy implements TGFS_ITicketProxy{
		/**
		 * Shared per-task proxy from getTaskProxy, so several tickets of one task hold the same
		 * object.
		 */
		private TGFS_ITaskProxy mTask;
		/**
		 * Null means the ticket is not a chain; isChain tests only that.
		 */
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
		private boolean mPublic;

		private String mNodeId;
		private String mMasterLocation;
		private String mCloudUser;
		private Date mCloudCreationDate;
		private Date mSynchronizationDate;
		private Date mCloudModificationDate;
		/**
		 * Computed once in the constructor from the node id, modification date and both
		 * synchronization dates.
		 */
		private String mCloudStatus;
		
		public TicketProxy(String ticketID,String description,String[] tags,Date modDate,BG_TUserInfo user, boolean publik,
				TGFS_ITaskProxy task,
				TGFS_ITaskProxy chain[], 
				String nodeId, String masterLocation,String user2,Date creationTime,Date cloudSync1,Date cloudSync2,
				boolean locked,
				BG_TUserInfo lockedby){
			mTask = task;
			mChain = chain;
			mTicketID = ticketID;
			// The short name is derived from the id, so a renamed ticket shows its new name
			// because a new proxy is built for it.
			mTicketName = TGFS_TTicket.ShortTicketName(ticketID);
			
			mTicketDescription = description;
			// Tag and chain arrays are kept and returned as passed, without copying, so holders of
			// a proxy share them with the cache.
			mTags = tags;
			mModificationDate = modDate;
			mUser = user;
			// Global and default flags come from the id, not from the attributes, using the same
			// job-folder derivation that getTicketProxy uses to choose a cache.
			mGlobal = TGFS_TTicket.JobFolderFromTicketName(ticketID)==null;
			mDefault = TGFS_TTicket.IsDefaultTicketName(ticketID);
			mLocked = locked;
			mLockedBy = lockedby;
			mPublic = publik;
			
			mNodeId = nodeId;
			mMasterLocation = masterLocation;
			mCloudUser = user2;
			mCloudCreationDate = creationTime;
			mSynchronizationDate = cloudSync1;
			mCloudModificationDate = cloudSync2;
			mCloudStatus = TGFS_TTicket.getCloudStatus(mNodeId, mModificationDate, mSynchronizationDate,mCloudModificationDate);			
		}
		
		public String getID() {
			return mTicketID;
		}

		public String getName() {
			return mTicketName;
		}

		public String getDescription() {
			return mTicketDescription;
		}

		public String[] getTags() {
			return mTags;
		}

		public Date getModificationDate() {
			return mModificationDate;
		}

		public BG_TUserInfo getUser() {
			return mUser;
		}


		public TGFS_ITaskProxy getTask() {
			return mTask;
		}

		public boolean isChain() {
			return mChain != null;
		}

		public boolean isGlobal() {
			return mGlobal;
		}

		public boolean isDefault() {
			return mDefault;
		}

		public boolean isLocked() {
			return mLocked;
		}
		
		public BG_TUserInfo getLockedBy(){
			return mLockedBy;
		}

		public boolean isPublic() {
			return mPublic;
		}

		public TGFS_ITaskProxy[] getChain() {
			return mChain;
		}


		public String getNodeId() {
			return mNodeId;
		}

		public String getMasterLocation() {
			return mMasterLocation;
		}

		public String getCloudUser() {
			return mCloudUser;
		}
		
		public Date getSynchronizationDate() {
			return mSynchronizationDate;
		}

		public Date getCloudCreationDate() {
			return mCloudCreationDate;
		}

		public Date getCloudModificationDate() {
			return mCloudModificationDate;
		}

		public String getCloudStatus() {
			return mCloudStatus;
		}
	}
	
	//
	//base implementation
	//
	private static class WorkflowControlTicketProxy implements TGFS_ITicketProxy{
		/**
		 * Presents a workflow application type as a ticket: its id is the type, its name is always
		 * Default, it is global and default, and every other value is null or false.
		 */
		private WorkflowControlTaskProxy mTask;
		private String mTicketID;
		
		public WorkflowControlTicketProxy(String ticketID){
			mTask = new WorkflowControlTaskProxy(ticketID);
			mTicketID = ticketID;
		}
		
		public String getID() {
			return mTicketID;		
		}

		public String getName() {
			return "Default";
		}

		public String getDescription() {
			return null;
		}

		public String[] getTags() {
			return null;
		}

		public Date getModificationDate() {
			return null;
		}

		public BG_TUserInfo getUser() {
			return null;
		}


		public TGFS_ITaskProxy getTask() {			
			return mTask;
		}

		public boolean isChain() {
			return false;
		}

		public boolean isGlobal() {
			return true;
		}

		public boolean isDefault() {
			return true;
		}

		public boolean isLocked() {
			return false;
		}

		@Override
		public BG_TUserInfo getLockedBy() {
			return null;
		}

		public boolean isPublic() {
			return false;
		}

		public TGFS_ITaskProxy[] getChain() {
			return null;
		}

		public String getNodeId() {
			return null;
		}

		public String getMasterLocation() {
			return null;
		}

		public String getCloudUser() {
			return null;
		}

		public Date getSynchronizationDate() {
			return null;
		}

		public Date getCloudCreationDate() {
			return null;
		}

		public Date getCloudModificationDate() {
			return null;
		}

		public String getCloudStatus() {
			return null;
		}
	
		
	}
	//
	//task proxy backed by a TGF application
	//
	private static class TaskProxy implements TGFS_ITaskProxy{
		private static final long serialVersionUID = 1L;
		/**
		 * The TGF application is looked up in TGFS_TActions on every call; only the localized
		 * category name is cached.
		 */
		private String mTaskID;
		private String mCategoryName;
		
		public TaskProxy(String id){
			mTaskID = id;
		}
		
		
		public ImageIcon getIcon() {
			BG_TImageIcon icon = null;
			
			// A missing application and a failing icon call both give null, and the failure is
			// only printed.
			TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
			if(app!=null){
				try {
					icon= app.GetIcon();
				}catch(Exception e){
					e.printStackTrace();
				}
			}		
			return icon;		
		}
		
		public ImageIcon getSmallIcon() {
			BG_TImageIcon icon = null;
			
			TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
			if(app!=null){
				try {
					icon= app.GetSmallIcon();
				}catch(Exception e){
					e.printStackTrace();
				}
			}		
			return icon;		
		}


		
		public String getID() {
			return mTaskID;
		}


		public String getName() {
			// The display name is localized through the selection model, not read from the
			// application.
			return TGFS_TTicketSelectionModel.GetLocalizedTaskName(mTaskID);
		}


		public String getCategoryID() {
			String category = null;
			
			TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
			if(app!=null){
				try {
					category = app.getCategory();
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}				
			return category;
		}


		public String getCategoryName() {
			// A null result is not cached, so the lookup repeats on later calls until one returns
			// a value.
			if(mCategoryName==null){
				TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
				if(app!=null){
					try {
						mCategoryName = app.getLocalizedCategory();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return mCategoryName;
		}
		
		public String getDefaultTicketID() {			
			// A task's default ticket is its global ticket named Default.
			return TGFS_TTicket.MakeFullTicketName(null,getID(),"Default");
		}


		public boolean isDeprecated() {
			boolean deprecated = false;
			
			TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
			if(app!=null){
				try {
					deprecated = app.IsDeprecated();
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}				
			return deprecated;
		}
	}
	
	//
	//task proxy backed by a workflow application
	//
	private static class WorkflowControlTaskProxy implements TGFS_ITaskProxy{
		private static final long serialVersionUID = 1L;
		/**
		 * Workflow applications are looked up through WFE_TApplicationHandler on each call, except
		 * the cached localized category.
		 */
		private String mTaskID;
		private String mCategoryName;
		
		public WorkflowControlTaskProxy(String id){
			mTaskID = id;
		}
		
		
		public ImageIcon getIcon() {
			BG_TImageIcon icon = null;
			
			WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
			if(app!=null){				
					icon= app.getIcon();				
			}		
			return icon;		
		}
		
		public ImageIcon getSmallIcon() {
			BG_TImageIcon icon = null;
			
			WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
			if(app!=null){				
					icon= app.getSmallIcon();				
			}		
			return icon;		
		}


		
		public String getID() {
			return mTaskID;
		}


		public String getName() {
			return WFE_TApplicationHandler.getApplication(mTaskID).getLocalizedName();
		}


		public String getCategoryID() {
			String category = null;
			
			WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
			if(app!=null){				
					category = app.getCategory();
			}				
			return category;
		}


		public String getCategoryName() {
			if(mCategoryName==null){
				WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
				if(app!=null){
					mCategoryName = app.getLocalizedCategory();
				}
			}
			
			return mCategoryName;
		}
		
		public String getDefaultTicketID() {			
			// The default ticket id is the task id itself, which is also the key of the matching
			// WorkflowControlTicketProxy, so getTicketProxy resolves it from the workflow
			// controls.
			return getID();	 
		}


		public boolean isDeprecated() {
			return false;
		}
	}

	
	//
	//Handles communication issuez from the Event Broker subsystem.
	//
	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener{
		public void HandleEvent(Hashtable<?,?> event){
			// TicketServer events touch only global tickets, and only once they are loaded; before
			// that they are dropped, since the first load reads current server state.
			if("TicketServer".equals(event.get("Type"))){
				if("TicketCreated".equals(event.get("Operation"))){					
					if(mGlobalTickets!=null){
						String name = normalizeTicketId( (String)event.get("ID") );
						@SuppressWarnings({ "unchecked", "rawtypes" })
						Map<?,?> attributes = (Map)event.get("Attributes");
						
						
						TicketProxy newTicket = new TicketProxy(name,getDescription(attributes),getTags(attributes),getModificationDate(attributes),getUser(attributes),isPublic(attributes),getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(name)),getChain(attributes),
								getNodeId(attributes),
								getMasterLocation(attributes),
								getCloudUser(attributes),
								getCloudCreationDate(attributes),
								getSynchronizationDate(attributes),
								getCloudModificationDate(attributes),isLocked(attributes),getLockedBy(attributes));
						
						// put replaces any entry, so a create for an id already cached swaps in
						// the new proxy and fires no event.
						TGFS_ITicketProxy oldTicket = mGlobalTickets.put(name, newTicket);
						
						// An existing tag cache is extended in place rather than cleared; a null
						// cache is left for getGlobalTags to build.
						if(mGlobalTags!=null){								
							String[] tags = newTicket.getTags();
							if(tags!=null) mGlobalTags.addAll(Arrays.asList(tags));								
						}
						
						//If there was not an old ticket ...
						if (oldTicket == null) {
							// Events built in this handler pass the handler itself, not the
							// monitor, as their source.
							fireTicketEventLater(new TicketEvent(this,TicketEvent.ADDED,newTicket));}
					} 
				}else if("TicketUpdated".equals(event.get("Operation"))){		
					if(mGlobalTickets!=null){
						String name = normalizeTicketId((String)event.get("ID")) ;
						// The old proxy is null when the id was not cached, and the UPDATED event
						// then carries a null old ticket.
						TGFS_ITicketProxy oldTicket = mGlobalTickets.get(name);

						@SuppressWarnings({ "unchecked", "rawtypes" })
						Map<?,?> attributes = (Map)event.get("Attributes");	
						TicketProxy newTicket = new TicketProxy(name,getDescription(attributes),getTags(attributes),getModificationDate(attributes),getUser(attributes),isPublic(attributes),getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(name)),getChain(attributes),	
								getNodeId(attributes),
								getMasterLocation(attributes),
								getCloudUser(attributes),
								getCloudCreationDate(attributes),
								getSynchronizationDate(attributes),
								getCloudModificationDate(attributes),
								isLocked(attributes),getLockedBy(attributes) );
						

						mGlobalTickets.put(name, newTicket);							
						mGlobalTags = null;
						fireTicketEventLater(new TicketEvent(this,TicketEvent.UPDATED,newTicket,oldTicket));
					}
				}else if("TicketDeleted".equals(event.get("Operation"))){					
					if(mGlobalTickets!=null){
						String name = normalizeTicketId( (String)event.get("ID") );
						// Only a ticket that was actually cached produces a REMOVED event.
						TGFS_ITicketProxy ticket = mGlobalTickets.remove(name);
						if (ticket!=null) {
							mGlobalTags = null;
							fireTicketEventLater(new TicketEvent(this,TicketEvent.REMOVED,ticket));
						}
					} 
				}
			}else if("ElemServer".equals(event.get("Type"))){
				// ElemServer events change only job folders already loaded by getJobTickets; other
				// folders read current data on first access.
				if("JobTicketCreated".equals(event.get("Operation"))){
					String ticketName = (String)event.get("ID");
					String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketName);								
					Map<String,TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
					if(jobTickets!=null){						
						@SuppressWarnings({ "unchecked", "rawtypes" })
						Map<?,?> attributes = (Map)event.get("Attributes");
												
						TicketProxy newTicket = new TicketProxy(ticketName,
								getDescription(attributes),getTags(attributes),getModificationDate(attributes),
								getUser(attributes),isPublic(attributes),getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(ticketName)), 
								getChain(attributes),
								getNodeId(attributes),
								getMasterLocation(attributes),
								getCloudUser(attributes),
								getCloudCreationDate(attributes),
								getSynchronizationDate(attributes),
								getCloudModificationDate(attributes),
								isLocked(attributes),getLockedBy(attributes) );
						
						// ADDED fires only when no proxy was stored under this name before.
						if(jobTickets.put(ticketName,newTicket)==null)
							fireTicketEventLater(new TicketEvent(this,TicketEvent.ADDED, newTicket));							
					}
				}else if("TicketRenamed".equals(event.get("Operation"))){
					String oldTicketName = (String)event.get("ID");
					String jobFolder = TGFS_TTicket.JobFolderFromTicketName(oldTicketName);
					String newTicketName = (String)event.get("NewName");								
					Map<String,TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
					if(jobTickets!=null){						
						// The renamed ticket copies the old proxy's values, minus cloud data, into
						// the old name's folder map. ADDED is queued before REMOVED, so listeners
						// see the new ticket before the old one disappears.
						TGFS_ITicketProxy oldTicket = jobTickets.get(oldTicketName);
						if(oldTicket!=null){										
							TicketProxy newTicket = new TicketProxy(newTicketName,
								oldTicket.getDescription(),
								oldTicket.getTags(),
								oldTicket.getModificationDate(),
								oldTicket.getUser(),
								oldTicket.isPublic(),
								oldTicket.getTask(),
								oldTicket.getChain(),
									null,
									null,
									null,
									null,
									null,
									null,
									oldTicket.isLocked(),
									oldTicket.getLockedBy()
									
									
								 );		
							
							jobTickets.put(newTicketName,newTicket);														
							
							fireTicketEventLater(new TicketEvent(this,TicketEvent.ADDED, newTicket));
							
							jobTickets.remove(oldTicketName);
							fireTicketEventLater(new TicketEvent(this,TicketEvent.REMOVED,oldTicket));							
						}
					}
				}else if("JobTicketUpdated".equals(event.get("Operation"))){
					String ticketName = (String)event.get("ID");
					String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketName);
					Map<String,TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
					if(jobTickets!=null){
						// As with global updates, the old proxy may be null and is passed along as
						// is.
						TGFS_ITicketProxy old = jobTickets.get(ticketName);
						@SuppressWarnings({ "unchecked", "rawtypes" })
						Map<?,?> attributes = (Map)event.get("Attributes");	
						TicketProxy newTicket = new TicketProxy(ticketName,
								getDescription(attributes),getTags(attributes),getModificationDate(attributes),
								getUser(attributes),isPublic(attributes),getTaskProxy(TGFS_TTicket.TaskNameFromTicketName(ticketName)), 
								getChain(attributes),
									getNodeId(attributes),
									getMasterLocation(attributes),
									getCloudUser(attributes),
									getCloudCreationDate(attributes),
									getSynchronizationDate(attributes),
									getCloudModificationDate(attributes),
									isLocked(attributes),getLockedBy(attributes)
								);
						jobTickets.put(ticketName,newTicket);
						fireTicketEventLater(new TicketEvent(this,TicketEvent.UPDATED,newTicket, old));
					}
				}else if("TicketDeleted".equals(event.get("Operation"))){
					String ticketName = (String)event.get("ID");
					String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketName);
					Map<String,TGFS_ITicketProxy> jobTickets = mJobTickets.get(jobFolder);
					if(jobTickets!=null){
						TGFS_ITicketProxy ticket = jobTickets.remove(ticketName);
						if(ticket!=null){
							// After a removal the whole folder is dropped from the cache, so the
							// next getJobTickets for it reloads from the job server.
							mJobTickets.remove(jobFolder);
							fireTicketEventLater(new TicketEvent(this,TicketEvent.REMOVED,ticket));
						}
					}
				}
			} else if ("FlexRipControl".equals(event.get("Type"))){
				// Any FlexRipControl event carrying a DispatcherRunning key, whatever its value,
				// triggers a full refresh on the thread delivering the event.
				if (event.containsKey("DispatcherRunning")){
					refresh();
				}
			}
		}

		/**
		 * Nothing is done on loss; missed changes are made up by the refresh on restore.
		 */
		public void connectionLost(EB_TConnectionEvent e) {}
		public void connectionRestored(EB_TConnectionEvent e) {
			// The reload runs on a SwingWorker background thread, while the events it raises still
			// reach listeners on the event dispatch thread.
			new RefreshTicketsWorker().execute();
		}
	
	}
	
	private class RefreshTicketsWorker extends SwingWorker<Void, Void> {
		
		protected Void doInBackground() throws Exception {
			// refresh prints its own load failures, so nothing is reported through the worker's
			// result.
			refresh();
			return null;
		}
		
	}

	//
	//Event object fired by monitor when tickets are added, updated or removed is any other way
	//
	public static class TicketEvent extends EventObject{
		/**
		 * These codes are the cases of fireTicketEvent's switch; any other value reaches no
		 * listener method.
		 */
		public static final int ADDED = 0;
		public static final int UPDATED = 1;
		public static final int REMOVED = 2;
		private int mOperation;
		private TGFS_ITicketProxy mTicket;
		/**
		 * Null for ADDED and REMOVED events, and for updates whose ticket was not cached before.
		 */
		private TGFS_ITicketProxy mOldTicket;

		public TicketEvent (Object source, int op, TGFS_ITicketProxy ticket){
			this(source,op,ticket,null);
		}
		 
		public TicketEvent (Object source, int op, TGFS_ITicketProxy ticket, TGFS_ITicketProxy oldTicket){			
           		           	
           		super(source);
           		mOperation = op;
           		mTicket = ticket;
           		mOldTicket = oldTicket;
		}
		//
		//returns the operation that originated the event
		//
		public int getOperation(){
			return mOperation;
		}
		//
		//returns the ticket that originated the event 
		//
		public TGFS_ITicketProxy getTicket(){
			return mTicket;
		}
		//
		//returns the previous version of the ticket, set for update events
		//
		public TGFS_ITicketProxy getOldTicket(){
			return mOldTicket;
		}
	}
}
