/*
 * Keeps a filtered and optionally sorted list of ticket proxies taken from a ticket monitor.
 * updateList rebuilds the whole list from the monitor whenever a filter setting really changes:
 * the ticket filter, job folder ID, tasks, quick filter, default or chain flags, or workflow
 * controls. When built with sync true, an inner TicketHandler subscribed to the monitor applies
 * the same rules to single added, removed and updated tickets, and reports each change to
 * TicketListListener objects later on the Swing event thread. BGFree unsubscribes that handler.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * This object provides a ticket list abstraction for easily managing
 * a (filtered) list of tickets as seen by a specific job folder.
 */
public class TGFS_TTicketList
	implements BG_IFreeable, Iterable<TGFS_ITicketProxy>
{    	
	/**
	 * Source for both full rebuilds and, in sync mode, incremental ticket events.
	 */
	private final TGFS_TTicketMonitor iTicketMonitor;
	/**
	 * Fixed at construction; when false the list is a snapshot that changes only through the
	 * setters.
	 */
	private final boolean iSync;
	/**
	 * Must not be null: updateList switches on it and setTicketFilter calls equals on it.
	 */
	private TGFS_TTicketFilterModel.TicketFilter iTicketFilter = 
		TGFS_TTicketFilterModel.TicketFilter.All;
	/**
	 * Job folder ID passed to getJobTickets and compared with the folder parsed from each incoming
	 * ticket name.
	 */
	private String iJID = null;
	/**
	 * Null means every task; otherwise a ticket stays only if its task ID is in this collection.
	 */
	private Collection<String> iTasks = null;
	private TGFS_TTicketFilter iQuickFilter = null;
	private boolean iAddDefaults = true;
	private boolean iAddChains = true;
	/**
	 * Names whose proxies are added after the filter's tickets; they still pass through the
	 * default, chain, task and quick filters.
	 */
	private Collection<String> iWorkflowControls = null;

	/**
	 * Non-null only while subscribed to the monitor, so BGFree can tell whether to unsubscribe.
	 */
	private TGFS_TTicketMonitor.TicketListener iTicketListener = null;
	private EventListenerList iListeners = new EventListenerList();
	/**
	 * Null keeps the order the monitor returned tickets in.
	 */
	private Comparator<TGFS_ITicketProxy> iComparator;

	/**
	 * Final because it also serves as the lock for every guarded read and write of the list.
	 */
	private final ArrayList<TGFS_ITicketProxy> iTickets;
    
	/**
	 * Constructs the object with no filters active.
	 */
	public TGFS_TTicketList(final TGFS_TTicketMonitor monitor)
	{
		this(monitor, false);
	}

	/**
	 * Constructs the object with no filters active.
	 */
	public TGFS_TTicketList(final TGFS_TTicketMonitor monitor, boolean sync)
	{
		// A null task collection and null job ID mean no task restriction and no job folder.
		this(monitor, TGFS_TTicketFilterModel.TicketFilter.All, null, null, sync);
	}
	
	/**
	 * Constructs the object and specifies the configuration of the 
	 * filters to be used.
	 */
	public TGFS_TTicketList(
		final TGFS_TTicketMonitor monitor,
		final TGFS_TTicketFilterModel.TicketFilter filter,
		final Collection<String> tasks,
		final String jid)
	{
		this(monitor, filter, tasks, jid, false);
	}
	
	/**
	 * Constructs the object and specifies the configuration of the 
	 * filters to be used.
	 */
	public TGFS_TTicketList(final TGFS_TTicketMonitor monitor, 
		final TGFS_TTicketFilterModel.TicketFilter filter, 
		final Collection<String> tasks, 
		final String jid, 
		boolean sync)
	{
		// Fields are set before updateList, which reads all of them.
		iTicketMonitor = monitor;
		iSync = sync;
		iTicketFilter = filter;
		iTasks = tasks;
		iJID = jid;
		iTickets = new ArrayList<TGFS_ITicketProxy>();
		updateList();
		// The handler is registered only after the first fill, so incremental events apply to a
		// list that is already populated.
		if (iSync) {
			iTicketListener = new TicketHandler();
			iTicketMonitor.addTicketListener(iTicketListener);
		}
	}

	public void BGFree() {
		if (iTicketListener != null) {
			// Clearing the field makes a second BGFree call do nothing.
			iTicketMonitor.removeTicketListener(iTicketListener);
			iTicketListener = null;
		}
	}
	
	public TGFS_TTicketMonitor getTicketMonitor() {
		return iTicketMonitor;
	}
	
	public Comparator<TGFS_ITicketProxy> getComparator() {
		return iComparator;
	}
	
	public void setComparator(Comparator<TGFS_ITicketProxy> comparator) {
		// A changed non-null comparator re-sorts the current list in place; a null one leaves the
		// present order.
		if (isEqual(iComparator, comparator) == false) {
			iComparator = comparator;
			if (iComparator != null) {
				Collections.<TGFS_ITicketProxy>sort(iTickets, iComparator);
			}
		}
	}

	public int getSize() {
		synchronized (iTickets) {
			return iTickets.size();
		}
	}

	public TGFS_ITicketProxy get(int index) {
		synchronized (iTickets) {
			return iTickets.get(index);
		}
	}

	public String getJID() {
		return iJID;
	}
	
	public void setJID(String jid) {
		// isEqual compares null-safely, so a change from null to a job ID also triggers a rebuild.
		if (isEqual(iJID, jid) == false) {
			iJID = jid;
			updateList();
		}
	}
	
	public boolean isIncludeDefaultTickets() {
		return iAddDefaults;
	}

	public void setIncludeDefaultTickets(boolean include) {
		if (iAddDefaults != include) {
			iAddDefaults = include;
			updateList();
		}
	}
	
	public boolean isIncludeChainedTickets() {
		return iAddChains;
	}

	public void setIncludeChainedTickets(boolean include) {
		if (iAddChains != include) {
			iAddChains = include;
			updateList();
		}
	}

	public void setQuickFilter(TGFS_TTicketFilter filter) {
		if (isEqual(iQuickFilter, filter) == false) {
			iQuickFilter = filter;
			updateList();
		}
	}
	
	public TGFS_TTicketFilter getQuickFilter() {
		return iQuickFilter;
	}

	public TGFS_TTicketFilterModel.TicketFilter getTicketFilter() {
		return iTicketFilter;
	}
	
	public void setTicketFilter(TGFS_TTicketFilterModel.TicketFilter filter) {
		// Uses the enum's equals, so calling with the current value does not rebuild.
		if (iTicketFilter.equals(filter) == false) {
			iTicketFilter = filter;
			updateList();
		}
	}

	public void setWorkflowControls(final Collection<String> names) {
		// Collections are compared with equals, so passing an equal copy does not rebuild.
		if (isEqual(iWorkflowControls, names) == false) {
			iWorkflowControls = names;
			updateList();
		}
	}
	
	public Collection<String> getWorkflowControls() {
		return iWorkflowControls;
	}
	
	public void setTasks(final Collection<String> tasks) {
		if (isEqual(iTasks, tasks) == false) {
			iTasks = tasks;
			updateList();
		}
	}
	
	public Collection<String> getTasks() {
		return iTasks;
	}
	
	/**
	 * Returns an iterator over the list of tickets.
	 * <p>
	 * Note:  when this collection is modified by the ticket monitor,
	 * the iterator may throw a ConcurrentModificationException.
	 */
	public Iterator<TGFS_ITicketProxy> iterator() {
		return iTickets.iterator();
	}

	public void addTicketListener(TicketListListener listener) {
		iListeners.add(TicketListListener.class, listener);
	}

	public void removeTicketListener(TicketListListener listener) {
		iListeners.remove(TicketListListener.class, listener);
	}

	/**
	 * EventListenerList stores class and listener in alternating slots; stepping back by two
	 * visits the most recently added listener first.
	 */
	protected void fireTicketListChanged(TicketListChanged event) {
		Object[] listeners = iListeners.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i] == TicketListListener.class) {
				((TicketListListener)listeners[i+1]).ticketListChanged(event);
			}
		}
	}

	/**
	 * The event reaches listeners after the list has already been changed on the calling thread.
	 */
	private void fireDelayedTicketListChanged(final TicketListChanged e) {
		// notify the listeners later on the AWT event thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireTicketListChanged(e);
			}
		});
	}

	/**
	 * Returns null for null input. A name that is not fully resolved is always kept; a fully
	 * resolved one is kept only if a ticket with that ID is in the list.
	 */
	public List<String> filterTicketNames(Collection<String> names) {
		if (names == null) {
			return null;
		}

		ArrayList<String> filtered = new ArrayList<String>();
		for (String tn : names) {
			if (!T_TName.IsFullyResolved(tn)) {
				filtered.add(tn);
			} else if (includesTicket(tn)) {
				filtered.add(tn);
				
			}
		}
		return filtered;
	}

	/**
	 * Keeps the order of the given names and drops any name without a matching ticket in the list.
	 */
	public List<TGFS_ITicketProxy> filterTickets(Collection<String> names) {
		if (names == null) {
			return null;
		}

		ArrayList<TGFS_ITicketProxy> filtered = new ArrayList<TGFS_ITicketProxy>();
		for (String tn : names) {
			TGFS_ITicketProxy tp = getTicket(tn);
			if (tp != null) {
				filtered.add(tp);
			}
		}
		return filtered;
	}

	public TGFS_ITicketProxy getTicket(String getID) {
		if (getID == null) {
			return null;
		}
		// One leading slash is removed, so "/f/t/n" matches a proxy whose ID is "f/t/n".
		if (getID.startsWith("/")) {
			getID = getID.substring(1);
		}

		synchronized (iTickets) {
			for (TGFS_ITicketProxy tp : iTickets) {
				if (tp.getID().equals(getID)) {
					return tp;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike getTicket there is no null check, so tname must not be null.
	 */
	public boolean includesTicket(String tname) {
		if (tname.startsWith("/")) {
			tname = tname.substring(1);
		}

		synchronized (iTickets) {
			for (TGFS_ITicketProxy tp : iTickets) {
				if (tp.getID().equals(tname)) {
					return true;
				}
			}
		}
		return false;
	}
	
    //
    // methods private

    private void updateList() {
    	// The new list is built without the lock and swapped in at the end, so readers never see a
    	// half-built list.
    	ArrayList<TGFS_ITicketProxy> list = new ArrayList<TGFS_ITicketProxy>();
    	
    	switch (iTicketFilter) { 
    	// All combines global tickets with the tickets of job folder iJID.
    	case All:
    		list.addAll(iTicketMonitor.getGlobalTickets());
    		list.addAll(iTicketMonitor.getJobTickets(iJID));  	    		
    		break;
    	case Global:
    		list.addAll(iTicketMonitor.getGlobalTickets());
    		break;
    	// Public keeps only global tickets for which isPublic is true.
    	case Public:
    		for (TGFS_ITicketProxy tp : iTicketMonitor.getGlobalTickets()) {
    			if (tp.isPublic()) {
    	    		list.add(tp);
    			}
    		}
    		break;
    	case Jobs:
    		list.addAll(iTicketMonitor.getJobTickets(iJID));    			
    		break;
    	}
    	
    	if (iWorkflowControls != null) {
    		for (String tn : iWorkflowControls) {
    			// Added whatever the ticket filter is, after the filter's tickets.
    			list.add(iTicketMonitor.getTicketProxy(tn));
    		}
    	}

    	// apply temporal filters  (additional to the TicketFilter)
    	ArrayList<TGFS_ITicketProxy> newlist = new ArrayList<TGFS_ITicketProxy>();
    	for (TGFS_ITicketProxy tp : list) {
    		// A ticket is dropped if any one test fails. For example, with iAddDefaults false a
    		// default ticket is skipped even when its task is listed in iTasks.
    		if ((tp.isDefault() && !iAddDefaults) ||
    			(tp.isChain() && !iAddChains) ||
    			(iTasks != null && !iTasks.contains(tp.getTask().getID())) ||
    			(iQuickFilter != null && !iQuickFilter.include(tp)))
    		{
    			continue;
    		}
    		
    		newlist.add(tp);
    	}

    	synchronized (iTickets) {
    		iTickets.clear();
    		// Sorting happens before the swap, so readers see either the old list or the fully
    		// sorted new one.
    		if (iComparator != null) {
    			Collections.<TGFS_ITicketProxy>sort(newlist, iComparator);
    		}
    		iTickets.addAll(newlist);
    	}
    }

	/**
	 * Null-safe equality: two nulls are equal, one null is unequal, otherwise equals decides.
	 */
	private boolean isEqual(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null && o2 == null) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		
		return o1.equals(o2);
	}

	/**
	 * Type is INSERT 1, UPDATE 0 or DELETE -1. Every event raised in this class has index0 equal
	 * to index1, naming a single row.
	 */
	static class TicketListChanged extends EventObject {
		public static final int INSERT = 1;
		public static final int UPDATE = 0;
		public static final int DELETE = -1;
	
		private int type;
		private int index0;
		private int index1;

		public TicketListChanged(final Object source, final int type, 
			final int index0, final int index1)
		{
			super(source);
			this.type = type;
			this.index0 = index0;
			this.index1 = index1;
		}

		public int getType() {
			return type;
		}

		public int getIndex0() {
			return index0;	
		}

		public int getIndex1() {
			return index1;
		}

		public String toString() {
			String typeName;
			switch (type) {
			case INSERT: typeName = "INSERT"; break;
			case UPDATE: typeName = "UPDATE"; break;
			case DELETE: typeName = "DELETE"; break;
			default: typeName = "Unknown"; break;
			}
	
			return "{ListChanged: type=" + typeName
				+ " index0=" + index0 + " index1=" + index1
				+ "}";
	
		}

	}
	    
	/**
	 * Applies the rules of updateList to single tickets as the monitor reports them.
	 */
	private class TicketHandler implements TGFS_TTicketMonitor.TicketListener
	{
		public void ticketAdded(TGFS_TTicketMonitor.TicketEvent ev) {
			int index = -1;
			TGFS_ITicketProxy tp = ev.getTicket();

    		switch (iTicketFilter) { 
    		case All: 
    			// With iJID "J1", a non-global ticket passes only if the folder parsed from its ID
    			// equals "J1"; global tickets always pass this test.
    			if (!tp.isGlobal() && !isEqual(iJID, TGFS_TTicket.JobFolderFromTicketName(tp.getID()))) {
    				return;
    			}
    			break;
    		case Global:
    			if (!tp.isGlobal()) {
    				return;
    			}
    			break;
    		case Public:
    			if (!tp.isPublic()) {
    				return;
    			}
    			break;
    		case Jobs: 
    			if (tp.isGlobal() || !isEqual(iJID, TGFS_TTicket.JobFolderFromTicketName(tp.getID()))) {
    				return;
    			}
    			break;
    		}

			if (tp.isDefault() && !iAddDefaults) { 
				return; // not wanted
			} else if (tp.isChain() && !iAddChains) {
				return; // not wanted
			} else if (iTasks != null &&
				!iTasks.contains(tp.getTask().getID()))
			{
				return; // not wanted
			} else if (iQuickFilter != null && !iQuickFilter.include(tp)) {
				return; // not wanted
			}
				
			// The ticket is appended, and its index is taken under the same lock as the append, so
			// it is the position it was added at.
			synchronized (iTickets) {
				index = iTickets.size();
				iTickets.add(tp);
			}
				
			fireDelayedTicketListChanged(
				new TicketListChanged(this, TicketListChanged.INSERT, index, index));
		}
			
		public void ticketRemoved(TGFS_TTicketMonitor.TicketEvent ev) {
			int index = -1;
			synchronized (iTickets) {
				// A ticket not in the list (index -1) causes no removal and no event.
				index = iTickets.indexOf(ev.getTicket());
				if (index >= 0) {
					iTickets.remove(index);
				}
			}
				
			if (index >= 0) {
				fireDelayedTicketListChanged(
					new TicketListChanged(this, TicketListChanged.DELETE, index, index));
			}
		}

		public void ticketUpdated(TGFS_TTicketMonitor.TicketEvent ev) {
			int index = -1;
			synchronized (iTickets) {
				index = iTickets.indexOf(ev.getTicket());
				if (index >= 0) {
					// Replaces the entry in place and keeps its position; the filters are not
					// evaluated again.
					iTickets.set(index, ev.getTicket());
				}
			}
				
			if (index >= 0) {
				fireDelayedTicketListChanged(
					new TicketListChanged(this, TicketListChanged.UPDATE, index, index));
			}
		}
	} 
	
	/**
	 * Receives INSERT, UPDATE and DELETE notifications, delivered through fireTicketListChanged.
	 */
	interface TicketListListener extends EventListener {
		void ticketListChanged(TicketListChanged ev);
	} 
}
