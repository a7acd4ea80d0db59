/*
 * Keeps a local copy of one device's table properties and job queue and reports changes to
 * listeners. A background load asks the proxy for the properties and the queue, blocking on each
 * Future; the load drops finished and aborted jobs and parses their date strings.
 * retrieveQueueDone then merges the properties, firing one change per key, fills a missing
 * estimated time from CountDown, and replaces mQueue. Event broker messages of category TAB are
 * passed to handleEventLater. handleEventBrokerEventLater applies each action for this device to
 * mQueue and mProperties, firing queue, property and connection events.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TDateUtilities;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.Future;

public class D_TKongsbergQueueMonitor extends D_TDeviceQueueMonitor {

	/**
	 * The latest table properties, merged by retrieveQueueDone and by TablePropertiesChanged
	 * events.
	 */
	private Hashtable<String, Object> mProperties = new Hashtable<String, Object>();
	private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

	static {
		// Runs once when the class loads and adds a Type=DEV filter to the shared event broker
		// listener; a failure is only printed, so the class still loads.
		try {
			Hashtable<String, Object> filter = new Hashtable<String, Object>();
			filter.put("Type", "DEV");

			BG_TEBListener.GetInstance().AddFilter(filter);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public D_TKongsbergQueueMonitor(DEV_TDevice device, DEV_TProxy proxy) {
		super(device, proxy);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		mPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		mPropertyChangeSupport.removePropertyChangeListener(listener);
	}

	public Hashtable<String, Object> getProperties() {
		// Returns the live table rather than a copy, so callers see later merges, and any edit
		// they make changes the monitor's state.
		return mProperties;
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		mPropertyChangeSupport.firePropertyChange(name, oldValue, newValue);
	}

	/**
	 * The two requests run one after the other; an exception from either aborts the whole load.
	 * The result is packed under "properties" and "queue" for retrieveQueueDone to unpack.
	 */
	protected Hashtable<String, Object> retrieveQueueInBackground(boolean incremental) throws Exception {
		Hashtable<String, Object> eb = new Hashtable<String, Object>();

		Hashtable<String, Object> properties = retrieveProperties();
		eb.put("properties", properties);

		Vector<Hashtable<String, Object>> queue = retrieveDeviceQueue();
		eb.put("queue", queue);

		return eb;
	}

	protected void retrieveQueueDone(Hashtable<String, Object> eb) {
		Hashtable<String, Object> properties = (Hashtable<String, Object>) eb.get("properties");
		Vector<Hashtable<String, Object>> queue = (Vector<Hashtable<String, Object>>) eb.get("queue");

		// Every key fires a change, but PropertyChangeSupport sends nothing when the old and new
		// values are equal and non-null.
		for (Iterator<Entry<String, Object>> it = properties.entrySet().iterator(); it.hasNext();) {
			Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			Object oldValue = mProperties.get(key);
			Object newValue = entry.getValue();
			mProperties.put(key, newValue);
			firePropertyChange(key, oldValue, newValue);
		}

		if (queue != null) {
			for (Hashtable<String, Object> entry : queue) {
				// When EstimatedCuttingTime is not numeric, a numeric CountDown is copied in; for
				// example, CountDown=120 becomes EstimatedCuttingTime=120, which the filter reads
				// as 120 s only if it is an Integer.
				if (!(entry.get("EstimatedCuttingTime") instanceof Number)) {
					Object countdown = entry.get("CountDown");
					if (countdown instanceof Number)
						entry.put("EstimatedCuttingTime", countdown);
				}
			}
		}

		// Replaces the queue wholesale without firing queue events.
		mQueue = queue;
	}

	protected void handleEventBrokerEventLater(Hashtable<?, ?> eb) {
		Object device = eb.get("Device");
		// Events for other devices are ignored by comparing this device's id with the event's
		// Device value.
		if (!mDevice.getId().equals(device))
			return;

		Object action = eb.get("Action");

		if ("QueueEntryRemoved".equals(action)) {
			String id = (String) eb.get("ID");
			int index = indexOf(id);
			if (index >= 0) {
				Hashtable<String, Object> queueEntry = mQueue.remove(index);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 2, index, queueEntry));
			}
		}
		else if ("QueueEntryMoved".equals(action)) {
			// A move is a removal followed by an insert of a copy at the parsed Index, counted
			// after the removal; for example, [A,B,C] with A moved to "2" gives [B,C,A]. An Index
			// that does not parse or is out of range throws.
			String id = (String) eb.get("ID");
			int oldIndex = indexOf(id);
			if (oldIndex >= 0) {
				String indexStr = (String) eb.get("Index");
				int newIndex = Integer.valueOf(indexStr);

				Hashtable<String, Object> oldEntry = mQueue.remove(oldIndex);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 2, oldIndex, oldEntry));
				Hashtable<String, Object> newEntry = new Hashtable<String, Object>(oldEntry);
				mQueue.add(newIndex, newEntry);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 0, newIndex, newEntry, oldEntry));
			}
		}
		else if ("QueueEntryAdded".equals(action)) {
			String id = (String) eb.get("ID");
			int index = indexOf(id);
			// Only an unknown ID is added, so a repeated add event is ignored; dates are parsed
			// before the entry is appended at the end.
			if (index == -1) {
				Hashtable<String, Object> details = (Hashtable<String, Object>) eb.get("TaskDetails");
				convertQueueProperties(details);

				Hashtable<String, Object> queueEntry = new Hashtable<String, Object>();
				queueEntry.putAll(details);
				int newIndex = mQueue.size();
				mQueue.add(newIndex, queueEntry);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 0, newIndex, queueEntry, null));
			}
		}
		else if ("QueueEntryUpdated".equals(action)) {
			String id = (String) eb.get("ID");
			int index = indexOf(id);
			if (index >= 0) {

				Hashtable<String, Object> details = (Hashtable<String, Object>) eb.get("TaskDetails");
				convertQueueProperties(details);

				String status = (String) details.get("Status");
				// Finished or aborted jobs leave the queue here, just as they are dropped by the
				// initial load.
				if (status != null && "FINISHED".equals(status) || "ABORTED".equals(status)) {
					Hashtable<String, Object> queueEntry = mQueue.remove(index);
					fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 2, index, queueEntry));
				}
				else {
					// The details are merged into a copy of the entry, so keys absent from the
					// event keep their old values, and listeners receive both versions.
					Hashtable<String, Object> oldEntry = mQueue.get(index);
					Hashtable<String, Object> newEntry = new Hashtable<String, Object>(oldEntry);
					newEntry.putAll(details);
					mQueue.set(index, newEntry);
					fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 1, index, newEntry, oldEntry));
				}
			}
		}
		else if ("TablePropertiesChanged".equals(action)) {
			if (mProperties != null) {
				Hashtable<?, ?> details = (Hashtable<?, ?>) eb.get("TableDetails");
				for (Iterator<?> it = details.entrySet().iterator(); it.hasNext();) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
					String key = (String) entry.getKey();
					Object oldValue = mProperties.get(key);
					Object newValue = entry.getValue();
					mProperties.put(key, newValue);
					firePropertyChange(key, oldValue, newValue);
				}
			}
		}
		else if ("ConnectionLost".equals(action)) {
			// The local queue is emptied when the connection drops; a restored connection only
			// fires a connection event and does not reload the queue.
			fireConnectionEvent(new ConnectionEvent(this, 0));
			mQueue.clear();
			fireQueueEvent(new QueueEvent(this, 3));
		}
		else if ("ConnectionRestored".equals(action)) {
			fireConnectionEvent(new ConnectionEvent(this, 1));
		}
	}

	protected void handleEventBrokerEvent(Hashtable<?, ?> eb) {
		Object category = eb.get("Category");
		// Only TAB-category messages reach handleEventLater, the inherited step that leads to
		// handleEventBrokerEventLater.
		if (!"TAB".equals(category))
			return;
		handleEventLater(eb);
	}

	private Hashtable<String, Object> retrieveProperties() throws Exception {
		DEV_TProxy proxy = mProxy;
		String id2 = mDevice.getId2();
		Future<Hashtable<String, Object>> f = proxy.getTablePropertiesAsync(id2);
		// Blocks the calling thread until the proxy answers, which is why it runs only from the
		// background load.
		return f.get();
	}

	private Vector<Hashtable<String, Object>> retrieveDeviceQueue() throws Exception {
		DEV_TProxy proxy = mProxy;
		String id2 = mDevice.getId2();
		Future<Vector<Hashtable<String, Object>>> f = proxy.listQueueTABAsync(id2);
		Vector<Hashtable<String, Object>> queue = f.get();

		// Entries with no Status are logged and skipped, finished and aborted ones are dropped,
		// and the rest have their dates parsed in place.
		Vector<Hashtable<String, Object>> filteredQueue = new Vector<Hashtable<String, Object>>(queue.size());
		for (Hashtable<String, Object> queueEntry : queue) {
			String status = (String) queueEntry.get("Status");
			if (status == null) {
				System.err.println("Kongsberg Queue Entry without Status: " + queueEntry);
				continue;
			}

			if (!"FINISHED".equals(status) && !"ABORTED".equals(status)) {
				convertQueueProperties(queueEntry);
				filteredQueue.add(queueEntry);
			}
		}
		return filteredQueue;
	}

	/**
	 * Mutates the given table, so the entry that is stored already holds Date objects.
	 */
	private void convertQueueProperties(Hashtable<String, Object> queueEntry) {
		convertDateProperty(queueEntry, "CreationDate");
		convertDateProperty(queueEntry, "ModificationDate");
	}

	private void convertDateProperty(Hashtable<String, Object> queueEntry, String key) {
		String dateValue = (String) queueEntry.get(key);
		if (dateValue != null) {
			// The string is removed before parsing, so an unparsable date disappears from the
			// entry instead of staying a string; a non-String value throws ClassCastException
			// here.
			queueEntry.remove(key);
			Date date;
			try {
				date = BG_TDateUtilities.parse(dateValue);
				queueEntry.put(key, date);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
