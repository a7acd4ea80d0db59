package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.dorviza.server.snd.clt.SD_IIF;
import com.dorviza.server.snd.clt.SD_TNestingSetting;
import com.dorviza.server.snd.clt.SD_TProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * The substrate queues of the gang runs view: one row per nesting setting of the nesting server
 * (SD_TProxy), then the "@@ALL_SUBSTRATE_QUEUEUS@@" row, with per queue its remaining jobs and its
 * busy, locked, invalid and paused state. refresh reads them from the server, again when the event
 * broker tells a queue deleted (Type "SnD", nsdel); its nesting events keep busy and locked up to date.
 */
public class PL_TGRSubstratesListModel extends AbstractListModel<String> {

	private static final String sAllQueues = "@@ALL_SUBSTRATE_QUEUEUS@@";

	private final Vector<String> iSubstrates = new Vector<String>();
	private final HashSet<String> iBusySubstrates = new HashSet<String>();
	private final HashSet<String> iLockedSubstrates = new HashSet<String>();
	private final HashSet<String> iInvalidSubstrates = new HashSet<String>();
	private final HashSet<String> iPausedSubstrates = new HashSet<String>();
	private final HashMap<String, Integer> iRemainingJobs = new HashMap<String, Integer>();

	private SD_TProxy iSDProxy;
	private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();

	public PL_TGRSubstratesListModel() {
		try {
			// Without the listener the model still works through refresh.
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSDProxy(SD_TProxy aSDProxy) {
		iSDProxy = aSDProxy;
	}

	/** The live list of the rows, the all-queues row included. */
	public Vector<String> getSubstrates() {
		return iSubstrates;
	}

	public String getSubstrate(int aIdx) {
		return iSubstrates.get(aIdx);
	}

	public int getSize() {
		return iSubstrates.size();
	}

	public String getElementAt(int aIdx) {
		return aIdx < iSubstrates.size() ? iSubstrates.get(aIdx) : null;
	}

	/** The row of a substrate, matched exactly; -1 when it is not listed. */
	public int indexOf(String aSubstrate) {
		return iSubstrates.indexOf(aSubstrate);
	}

	/** The first row whose name matches ignoring case; -1 when none does. */
	public int indexOfIgnoreCase(String aSubstrate) {
		for (int i = 0; i < iSubstrates.size(); ++i) {
			if (iSubstrates.get(i).equalsIgnoreCase(aSubstrate)) {
				return i;
			}
		}
		return -1;
	}

	/** Substrate names are compared ignoring case, as the server does. */
	public boolean contains(String aSubstrate) {
		return indexOfIgnoreCase(aSubstrate) >= 0;
	}

	/** Lists the queue of a nesting setting just created, with no jobs yet. */
	public void addSubstrate(SD_TNestingSetting aNestingSetting) {
		String name = aNestingSetting.getName();
		if (name == null || iSubstrates.contains(name)) {
			return;
		}
		// New queues go before the all-queues row, which stays last.
		int index = iSubstrates.indexOf(sAllQueues);
		if (index < 0) {
			index = iSubstrates.size();
		}
		iSubstrates.add(index, name);
		iRemainingJobs.put(name, 0);
		if (aNestingSetting.isPaused()) {
			iPausedSubstrates.add(name);
		}
		fireIntervalAdded(this, index, index);
	}

	public Integer getRemainingJobs(String aSubstrate) {
		Integer count = iRemainingJobs.get(aSubstrate);
		return count != null ? count : Integer.valueOf(0);
	}

	public HashSet<String> getBusySubstrates() {
		return iBusySubstrates;
	}

	public void clearBusySubstrates() {
		iBusySubstrates.clear();
		if (!iSubstrates.isEmpty()) {
			fireContentsChanged(this, 0, iSubstrates.size() - 1);
		}
	}

	public void setBusy(String aSubstrate, boolean aBusy) {
		if (aBusy) {
			iBusySubstrates.add(aSubstrate);
		} else {
			iBusySubstrates.remove(aSubstrate);
		}
		changed(aSubstrate);
	}

	public boolean isBusy(String aSubstrate) {
		return iBusySubstrates.contains(aSubstrate);
	}

	public boolean isLocked(String aSubstrate) {
		return iLockedSubstrates.contains(aSubstrate);
	}

	/** A queue the server cannot nest for: it has no stock sizes or no output ticket. */
	public boolean isInvalid(String aSubstrate) {
		return iInvalidSubstrates.contains(aSubstrate);
	}

	public boolean isPaused(String aSubstrate) {
		return iPausedSubstrates.contains(aSubstrate);
	}

	/**
	 * Reads the queues again: the nesting settings, the remaining jobs per substrate
	 * (ListKnownSubstrates: name and count, one after the other), the busy queues and those
	 * without stock sizes or output ticket. When a call fails the rows stay as they were.
	 */
	public void refresh() {
		try {
			Vector<String> names = iSDProxy.ListNestingSettings();
			Vector<Object> known = iSDProxy.ListKnownSubstrates();
			Vector<?> busy = iSDProxy.ListBusySubstrates();
			HashSet<String> invalid = new HashSet<String>();
			invalid.addAll(iSDProxy.ListSubstratesWithoutStockEntries());
			invalid.addAll(iSDProxy.ListSubstratesWithoutOutputTicket());
			HashSet<String> paused = new HashSet<String>();
			for (String name : names) {
				SD_TNestingSetting setting = iSDProxy.FetchNestingSetting(name);
				if (setting != null && setting.isPaused()) {
					paused.add(name);
				}
			}

			int oldSize = iSubstrates.size();
			iSubstrates.clear();
			iRemainingJobs.clear();
			iBusySubstrates.clear();
			iLockedSubstrates.clear();
			iInvalidSubstrates.clear();
			iPausedSubstrates.clear();
			if (oldSize > 0) {
				fireIntervalRemoved(this, 0, oldSize - 1);
			}

			int total = 0;
			for (int i = 0; i + 1 < known.size(); i += 2) {
				int count = ((Number) known.get(i + 1)).intValue();
				iRemainingJobs.put((String) known.get(i), count);
				total += count;
			}
			for (String name : names) {
				iSubstrates.add(name);
				if (!iRemainingJobs.containsKey(name)) {
					iRemainingJobs.put(name, 0);
				}
			}
			for (Object name : busy) {
				iBusySubstrates.add((String) name);
			}
			iInvalidSubstrates.addAll(invalid);
			iPausedSubstrates.addAll(paused);

			iSubstrates.add(sAllQueues);
			iRemainingJobs.put(sAllQueues, total);

			fireIntervalAdded(this, 0, iSubstrates.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dispose() {
		if (iEventBrokerHandler != null) {
			try {
				BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
				iEventBrokerHandler = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void changed(String aSubstrate) {
		int row = iSubstrates.indexOf(aSubstrate);
		if (row >= 0) {
			fireContentsChanged(this, row, row);
		}
	}

	/** A queue ("Substrate") deleted, or nesting started, locked, stopped or interrupted on it. */
	private class EventHandler implements Runnable {

		private final Hashtable<?, ?> iEvent;

		public EventHandler(Hashtable<?, ?> aEvent) {
			iEvent = aEvent;
		}

		public void run() {
			Object operation = iEvent.get("Operation");
			String substrate = (String) iEvent.get("Substrate");
			if (SD_IIF.sSnDNestingSettingDeleted.equals(operation)) {
				refresh();
			} else if (SD_IIF.sSnDNestingStarted.equals(operation)) {
				setBusy(substrate, true);
			} else if (SD_IIF.sSnDNestingLocked.equals(operation)) {
				iLockedSubstrates.add(substrate);
				changed(substrate);
			} else {
				iLockedSubstrates.remove(substrate);
				setBusy(substrate, false);
			}
		}
	}

	private class EventBrokerHandler implements EB_IHandler {
		public void HandleEvent(Hashtable<?, ?> aEvent) {
			if (!"SnD".equals(aEvent.get("Type")) || aEvent.get("Substrate") == null) {
				return;
			}
			Object operation = aEvent.get("Operation");
			if (!SD_IIF.sSnDNestingSettingDeleted.equals(operation)
					&& !SD_IIF.sSnDNestingStarted.equals(operation)
					&& !SD_IIF.sSnDNestingLocked.equals(operation)
					&& !SD_IIF.sSnDNestingStopped.equals(operation)
					&& !SD_IIF.sSnDNestingInterrupted.equals(operation)) {
				return;
			}
			SwingUtilities.invokeLater(new EventHandler(aEvent));
		}
	}
}
