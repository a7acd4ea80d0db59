/*
 * Keeps a shared, sorted cache of location names, loaded page by page from a job proxy on first
 * request and kept current by event-broker notifications. A static initializer registers one
 * handler for "ElemServer" events and for connection changes. Created or removed locations are
 * patched into the cache only if it is already loaded. A restored connection clears the cache so
 * the next getLocations call reloads it. All access to the cache goes through synchronized static
 * methods.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.elm.job.J_TLocationWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class PL_TLocations {
	
	/**
	 * Null means not loaded yet. The list handed out by getLocations is this same object, so
	 * callers see later add and remove edits.
	 */
	private static List<String> sLocations = null;
	
	private static class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {

		@Override
		public void HandleEvent(Hashtable<?, ?> aEventInfo) {
			if ("ElemServer".equals(aEventInfo.get("Type"))) {
				Object op = aEventInfo.get("Operation");
				if ("LocationRemoved".equals(op)) {
					// Removal matches the name by equals, so its case must match exactly. A name
					// that is not cached is ignored.
					removeLocation((String) aEventInfo.get("Location"));
				} else
					if ("LocationCreated".equals(op)) {
					// A created location carries a wrapper, not a plain string, so its name is
					// taken from getLocation.
					addLocation(((J_TLocationWrapper) aEventInfo.get("Location")).getLocation());
				};
			}
				
		}

		@Override
		public void connectionLost(EB_TConnectionEvent aEvt) {
		}

		@Override
		public void connectionRestored(EB_TConnectionEvent aEvt) {
			// Drops the cache so the list is rebuilt from the server, not from events alone.
			refresh();
		}

	}

	static {
		try {
			BG_TEBListener listener = BG_TEBListener.GetInstance();
			Hashtable<String, Object> filter = new Hashtable<String, Object>();
			filter.put("Type", "ElemServer");
			listener.AddFilter(filter);
			EventBrokerHandler evh = new EventBrokerHandler();
			listener.AddEBListener(evh);
			listener.addConnectionListener(evh);
		} catch (Exception e) {
			// If registration fails, the cache still loads on demand but gets no event updates.
			e.printStackTrace();
		}
	}
	
	public synchronized static List<String> getLocations() throws Exception {
		return getLocations(BG_TResourceContainer.getInstance().getResource(J_TProxy.class));
	}
	
	public synchronized static List<String> getLocations(J_TProxy proxy) throws Exception {
		if (sLocations == null) {
			List<J_TLocationWrapper> total_locations = new ArrayList<J_TLocationWrapper>();
			int pageSize = 100;
			int index = 1;
			int cnt = 0;
			// The proxy fills the list for the 1-based inclusive range and returns the total
			// count. With cnt 250, the code fetches 1..100, then 101..200, then 201..300, and
			// stops because 301 > 250.
			cnt = proxy.listLocations(total_locations, index, index + pageSize - 1);
			while (index + pageSize <= cnt) {
				index += pageSize;
				List<J_TLocationWrapper> locations = new ArrayList<J_TLocationWrapper>();
				proxy.listLocations(locations, index, index + pageSize - 1);
				total_locations.addAll(locations);
			}
			List<String> list = new ArrayList<String>();
			for (J_TLocationWrapper w : total_locations) {
				list.add(w.getLocation());
			}
			Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
			sLocations = list;
		}
		return sLocations;
	}
	
	public synchronized static void refresh() {
		sLocations = null;
	}
	
	private synchronized static void addLocation(String loc) {
		if (sLocations != null) {
			sLocations.add(loc);
			// Re-sorts after each insert to keep the case-insensitive order that getLocations set
			// up.
			Collections.sort(sLocations, String.CASE_INSENSITIVE_ORDER);
		}
	}

	private synchronized static void removeLocation(String loc) {
		if (sLocations != null) {
			sLocations.remove(loc);
		}
	}
	
	private PL_TLocations() {
		super();
	}
}
