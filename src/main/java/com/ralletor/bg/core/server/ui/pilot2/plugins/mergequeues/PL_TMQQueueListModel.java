/*
 * Keeps a Swing list model of merge queue names along with each queue's busy and paused flags and
 * its counts of remaining and on-hold images. A synthetic "@@ALL_MERGE_QUEUES@@" row carries the
 * totals. setPLProxy must be called before refresh(), which rebuilds all state from the proxy.
 * After that, event-broker messages keep the state current incrementally. The constructor
 * registers an inner broker handler that filters events and passes each accepted one to the Swing
 * event thread with invokeLater. There, EventHandler updates the shared collections and fires list
 * events. dispose() unregisters the handler.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * Rows are the entries of iQueueNames in order, and every status set and count map is keyed by the
 * exact queue name string.
 */
public class PL_TMQQueueListModel extends AbstractListModel<String> {

	/**
	 * Row order for the list; refresh() appends the totals row after all real queues.
	 */
	private final Vector<String> iQueueNames = new Vector<String>();
	private final HashSet<String> iBusyQueueNames = new HashSet<String>();
	private final HashSet<String> iPausedQueueNames = new HashSet<String>();
	private final HashSet<String> iInvalidQueueNames = new HashSet<String>();
	/**
	 * After refresh() this map also holds the totals row, whose value is the sum of all per-queue
	 * counts.
	 */
	private final HashMap<String, Integer> iRemainingImagesPerQueueName = new HashMap<String, Integer>();
	private final HashMap<String, Integer> iOnHoldImagesPerQueueName = new HashMap<String, Integer>();

	private PL_TProxy iPLProxy;
	/**
	 * Created at field initialisation so the constructor can register it; dispose() sets it to
	 * null to mark it unregistered.
	 */
	private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();

	public PL_TMQQueueListModel() {
		try {
			// A registration failure is only printed, so the model still works through refresh()
			// but receives no live updates.
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPLProxy(PL_TProxy aPLProxy) {
		iPLProxy = aPLProxy;
	}

	/**
	 * Returns the live vector itself, so changes made through it fire no list events.
	 */
	public Vector<String> getQueueNames() {
		return iQueueNames;
	}

	public String getQueueName(int aIdx) {
		return iQueueNames.get(aIdx);
	}

	/**
	 * The duplicate check uses Vector.contains, which is case-sensitive, unlike indexOf. A new
	 * queue goes at the end, after the totals row if refresh() has run. Its remaining count starts
	 * at 0, and it gets no on-hold entry, so getOnHoldImages returns null for it.
	 */
	public void addQueueName(String aQueueName, boolean aPaused) {
		if (!iQueueNames.contains(aQueueName)) {
			iQueueNames.add(aQueueName);
			iRemainingImagesPerQueueName.put(aQueueName, 0);
			if (aPaused) {
				iPausedQueueNames.add(aQueueName);
			}

			int index = iQueueNames.size() - 1;
			fireIntervalAdded(this, index, index);
		}
	}

	public boolean contains(String aQueueName) {
		return indexOf(aQueueName) >= 0;
	}

	/**
	 * Linear, case-insensitive search that returns the first match or -1; contains() and the event
	 * handler rely on it.
	 */
	public int indexOf(String aQueueName) {
		int idx = -1;
		for (int i = 0; i < iQueueNames.size(); ++i) {
			if (iQueueNames.get(i).equalsIgnoreCase(aQueueName)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Only stores the value and fires no list event, so callers fire contentsChanged for the row
	 * themselves.
	 */
	public void setRemainingJobs(String aQueueName, Integer aRemainingImages) {
		iRemainingImagesPerQueueName.put(aQueueName, aRemainingImages);
	}

	public Integer getRemainingImages(String aQueueName) {
		return iRemainingImagesPerQueueName.get(aQueueName);
	}

	public Integer getOnHoldImages(String aQueueName) {
		return iOnHoldImagesPerQueueName.get(aQueueName);
	}
	
	public HashSet<String> getBusyQueueNames() {
		return iBusyQueueNames;
	}

	public void clearBusyQueueNames() {
		iBusyQueueNames.clear();
	}

	/**
	 * The row lookup here is case-sensitive, and an event is fired only when the exact name is
	 * listed.
	 */
	public void setBusy(String aQueueName, boolean aBusy) {
		if (aBusy) {
			iBusyQueueNames.add(aQueueName);
		} else {
			iBusyQueueNames.remove(aQueueName);
		}

		int rowIdx = iQueueNames.indexOf(aQueueName);
		if (rowIdx >= 0) {
			fireContentsChanged(this, rowIdx, rowIdx);
		}
	}

	public boolean isBusy(String aQueueName) {
		return iBusyQueueNames.contains(aQueueName);
	}

	public boolean hasBusyQueue() {
		return !iBusyQueueNames.isEmpty();
	}

	/**
	 * Returns early when the set does not change, so repeating the same state fires no redundant
	 * contentsChanged.
	 */
	public void setPaused(String aQueueName, boolean aPaused) {
		if (aPaused) {
			if (!iPausedQueueNames.add(aQueueName)) {
				return;
			}
		} else {
			if (!iPausedQueueNames.remove(aQueueName)) {
				return;
			}
		}
		int rowIdx = iQueueNames.indexOf(aQueueName);
		if (rowIdx >= 0) {
			fireContentsChanged(this, rowIdx, rowIdx);
		}
	}

	public boolean isPaused(String aQueueName) {
		return iPausedQueueNames.contains(aQueueName);
	}
	
	public boolean isPausedAll() {
		// The totals row is counted in iQueueNames but never added to the paused set, hence the
		// minus one. For example, with 3 queues plus the totals row, the result is true once 3 are
		// paused. On an empty list the right side is -1, so the result is false.
		return (iPausedQueueNames.size() == iQueueNames.size() - 1);
	}

	public boolean isInvalid(String aQueueName) {
		return iInvalidQueueNames.contains(aQueueName);
	}

	public int getSize() {
		return iQueueNames.size();
	}

	public String getElementAt(int aIdx) {
		// An index past the end yields null instead of an exception; a negative index still throws
		// from Vector.get.
		return aIdx < iQueueNames.size() ? iQueueNames.get(aIdx) : null;
	}

	public int getRowIndexOf(String aQueueName) {
		return iQueueNames.indexOf(aQueueName);
	}

	public void refresh() {
		try {
			// ListMQs returns a flat sequence of triples: name, remaining count and state string.
			Vector<?> mqs = new Vector<Object>(iPLProxy.ListMQs(true));
			Map<?, ?> onHold = iPLProxy.ListImagesOnHoldCountPerMQ();

			// The old size is captured before clearing so the removal event covers exactly the
			// rows that were shown.
			int oldSize = iQueueNames.size();

			// Clear status
			iQueueNames.clear();
			iRemainingImagesPerQueueName.clear();
			iInvalidQueueNames.clear();
			iBusyQueueNames.clear();
			iPausedQueueNames.clear();
			iOnHoldImagesPerQueueName.clear();

			if (oldSize > 0) {
				fireIntervalRemoved(this, 0, oldSize - 1);
			}

			// Store result
			int total = 0;
			// Steps by 3 through the triples; for example, 6 elements give two queues at positions
			// 0 and 3.
			for (int i = 0; i < mqs.size(); i += 3) {
				String mqName = (String) mqs.get(i);
				int remainingJobs = (Integer) mqs
						.get(i + 1);
				String mqState = (String) mqs.get(i + 2);

				iQueueNames.add(mqName);
				iRemainingImagesPerQueueName.put(mqName, remainingJobs);

				// The first state character '1' marks the queue busy and the second '1' marks it
				// paused; for example, "01" means paused but not busy. Shorter or null strings
				// leave both flags off.
				if (mqState != null && mqState.length() >= 1
						&& mqState.charAt(0) == '1') {
					// Queue is busy
					iBusyQueueNames.add(mqName);
				}

				if (mqState != null && mqState.length() >= 2
						&& mqState.charAt(1) == '1') {
					// Queue is paused
					iPausedQueueNames.add(mqName);
				}

				total += remainingJobs;
			}

			int totalOnHold = 0;
			// Every on-hold entry is stored and added to the total, including names that have no
			// row in the list.
			for (Map.Entry<?, ?> entry : onHold.entrySet()) {
				int onHoldCount = ((Integer) entry.getValue()).intValue();
				iOnHoldImagesPerQueueName.put((String) entry.getKey(), onHoldCount);
				totalOnHold += onHoldCount;
			}			

			// Add fake 'all' queue
			iQueueNames.add("@@ALL_MERGE_QUEUES@@");
			iRemainingImagesPerQueueName.put("@@ALL_MERGE_QUEUES@@", total);
			iOnHoldImagesPerQueueName.put("@@ALL_MERGE_QUEUES@@", totalOnHold);			

			// Notify UI
			int newSize = iQueueNames.size();
			if (newSize > 0) {
				fireIntervalAdded(this, 0, newSize - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repeated calls are harmless because the handler is nulled once removed. If removal throws,
	 * the field stays set and a later call tries again.
	 */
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

	/**
	 * Runs on the Swing event thread through invokeLater, so its updates are serialised with list
	 * reads by the UI.
	 */
	private class EventHandler implements Runnable {

		private Hashtable<?, ?> iEvent;

		public EventHandler(Hashtable<?, ?> aEvent) {
			iEvent = aEvent;
		}

		public void run() {
			Object operation = iEvent.get("Operation");

			if ("MQCreated".equals(operation)) {
				MQ_TMQWrapper mq = (MQ_TMQWrapper) iEvent.get("mq-inst");
				String queueName = mq.getName();
				addQueueName(queueName, mq.isPaused());
			} else if ("MQDeleted".equals(operation)) {
				String mqId = (String) iEvent.get("mq-id");
				// The row is found case-insensitively, but the maps and sets below are accessed
				// with the exact mqId.
				int rowIdx = indexOf(mqId);
				if (rowIdx >= 0) {
					// Remove count for queue from all counter
					Integer mqCount = iRemainingImagesPerQueueName.get(mqId);
					if (mqCount != null) {
						// Subtracts the deleted queue's count from the total; for example, a total
						// of 10 minus a queue holding 4 leaves 6.
						Integer total = iRemainingImagesPerQueueName.get("@@ALL_MERGE_QUEUES@@") - mqCount;
						setRemainingJobs("@@ALL_MERGE_QUEUES@@", total);

						int allRowIdx = indexOf("@@ALL_MERGE_QUEUES@@");
						fireContentsChanged(this, allRowIdx, allRowIdx);
					}
					
					// Remove count for queue from all on hold counter
					Integer mqOnHoldCount = iOnHoldImagesPerQueueName.get(mqId);
					// The on-hold total is adjusted only when the queue had a positive on-hold
					// count and a total exists.
					if ((mqOnHoldCount != null) && (mqOnHoldCount.intValue() > 0)) {
						Integer totalOnHold = iOnHoldImagesPerQueueName.get("@@ALL_MERGE_QUEUES@@");
						if (totalOnHold != null) {
							totalOnHold -= mqOnHoldCount;
							iOnHoldImagesPerQueueName.put("@@ALL_MERGE_QUEUES@@", totalOnHold);
						}
					}					

					// Remove queue
					iQueueNames.remove(rowIdx);
					iBusyQueueNames.remove(mqId);
					iPausedQueueNames.remove(mqId);
					iRemainingImagesPerQueueName.remove(mqId);
					iOnHoldImagesPerQueueName.remove(mqId);
					iInvalidQueueNames.remove(mqId);

					// Notify UI
					fireIntervalRemoved(this, rowIdx, rowIdx);
				}
			} else if ("MQUpdated".equals(operation)) {
				MQ_TMQWrapper mq = (MQ_TMQWrapper) iEvent.get("mq-inst");
				boolean updatedPaused = mq.isPaused();
				String mqName = mq.getName();
				// setPaused fires an update only if the paused state actually changed.
				setPaused(mqName, updatedPaused);
			} else if ("MQEntryCreated".equals(operation)) {
				Hashtable<?, ?> instPerMQ = (Hashtable<?, ?>) iEvent.get("instPerMQ");
				int newImageCount = 0;
				// Each entry maps a queue name to a vector of new entries, and the vector size is
				// the increment. For example, queues with 2 and 3 new entries raise their counts
				// by 2 and 3 and the total by 5.
				for (Map.Entry<?, ?> entry : instPerMQ.entrySet()) {
					String queueName = (String) entry.getKey();
					int rowIdx = indexOf(queueName);
					if (rowIdx >= 0) {
						Integer mqCount = getRemainingImages(queueName);
						mqCount += ((Vector<?>) entry.getValue()).size();
						newImageCount += ((Vector<?>) entry.getValue()).size();
						setRemainingJobs(queueName, mqCount);
						fireContentsChanged(this, rowIdx, rowIdx);						
					}
				}
				
				// The total grows only by entries counted for queues present in the list.
				Integer totalCount = getRemainingImages("@@ALL_MERGE_QUEUES@@");
				totalCount += newImageCount;
				setRemainingJobs("@@ALL_MERGE_QUEUES@@", totalCount);

				int allRowIdx = indexOf("@@ALL_MERGE_QUEUES@@");
				fireContentsChanged(this, allRowIdx, allRowIdx);				
			} else if ("MQEntryDeleted".equals(operation)) {
				Hashtable<?, ?> idsPerMQ = (Hashtable<?, ?>) iEvent.get("idsPerMQ");
				Hashtable<?, ?> onHoldPerMQ = (Hashtable<?, ?>) iEvent.get("onHoldPerMQ");
				int totalRemovedCount = 0;
				int totalOnHoldRemovedCount = 0;				
				// Queues without a row are skipped, so their ids do not reduce the total either.
				for (Iterator<?> iterator = idsPerMQ.entrySet().iterator(); iterator.hasNext();) {
					@SuppressWarnings("unchecked")
					Map.Entry<String, Vector<String>> pair = (Map.Entry<String, Vector<String>>) iterator
							.next();
					String queueName = pair.getKey();
					Vector<String> ids = pair.getValue();
					int rowIdx = indexOf(queueName);
					if (rowIdx >= 0) {
						Integer mqCount = getRemainingImages(queueName);
						mqCount -= ids.size();
						totalRemovedCount += ids.size();						
						setRemainingJobs(queueName, mqCount);
						fireContentsChanged(this, rowIdx, rowIdx);						
					}
				}
				
				if (onHoldPerMQ != null) {
					// Every on-hold entry reduces the total, even if that queue has no stored
					// per-queue count.
					for (Map.Entry<?, ?> entry : onHoldPerMQ.entrySet()) {
						String queueName = (String) entry.getKey();
						Integer onHoldCount = (Integer) entry.getValue();
						Integer currentOnHoldCount = iOnHoldImagesPerQueueName.get(queueName);
						if (currentOnHoldCount != null) {
							currentOnHoldCount -= onHoldCount;
							iOnHoldImagesPerQueueName.put(queueName, currentOnHoldCount);
						}
						totalOnHoldRemovedCount += onHoldCount;
					}
				}
				
				//Last update the 'all queues' status
				Integer totalCount = getRemainingImages("@@ALL_MERGE_QUEUES@@");
				totalCount -= totalRemovedCount;
				setRemainingJobs("@@ALL_MERGE_QUEUES@@", totalCount);
				if (totalOnHoldRemovedCount > 0) {
					Integer totalOnHoldCount = iOnHoldImagesPerQueueName.get("@@ALL_MERGE_QUEUES@@");
					if (totalOnHoldCount != null) {
						totalOnHoldCount -= totalOnHoldRemovedCount;
						iOnHoldImagesPerQueueName.put("@@ALL_MERGE_QUEUES@@", totalOnHoldCount);
					}
				}
				int allRowIdx = indexOf("@@ALL_MERGE_QUEUES@@");
				fireContentsChanged(this, allRowIdx, allRowIdx);				
			} else if ("MQMergeStart".equals(operation)) {
				String queueName = (String) iEvent.get("MQName");
				setBusy(queueName, true);
			} else if ("MQMergeStop".equals(operation)) {
				String queueName = (String) iEvent.get("MQName");
				setBusy(queueName, false);
			} else if ("mqe-onholdch".equals(operation)) {
				Hashtable<?, ?> instPerMQ = (Hashtable<?, ?>) iEvent.get("instPerMQ");
				// "Y" means entries were put on hold and raises the counts; any other value lowers
				// them.
				boolean increase = "Y".equals(iEvent.get("newValue"));				
				int numInc = 0;
				
				// A missing on-hold count is treated as 0. This branch fires no list event, so the
				// new counts appear only on the next repaint.
				for (Map.Entry<?, ?> entry : instPerMQ.entrySet()) {
					String queueName = (String) entry.getKey();
					Integer curOnHoldCount = iOnHoldImagesPerQueueName.get(queueName);
					if (curOnHoldCount == null) {
						curOnHoldCount = 0;
					}
					Integer newOnHoldCount;
					if (increase) {
						newOnHoldCount = curOnHoldCount + ((Vector<?>) entry.getValue()).size();
					} else {
						newOnHoldCount = curOnHoldCount - ((Vector<?>) entry.getValue()).size();
					}
					numInc += ((Vector<?>) entry.getValue()).size();					
					iOnHoldImagesPerQueueName.put(queueName, newOnHoldCount);
				}
				
				Integer curTotalOnHold = iOnHoldImagesPerQueueName.get("@@ALL_MERGE_QUEUES@@");
				if (curTotalOnHold == null) {
					curTotalOnHold = 0;
				}
				Integer newTotalOnHold;
				if (increase) {
					newTotalOnHold = curTotalOnHold + numInc;
				} else {
					newTotalOnHold = curTotalOnHold - numInc;
				}									
				iOnHoldImagesPerQueueName.put("@@ALL_MERGE_QUEUES@@", newTotalOnHold);				
			}
		}
	}

	private class EventBrokerHandler implements EB_IHandler {
		/**
		 * Runs on the broker's calling thread and only filters; all model changes are deferred to
		 * the event thread.
		 */
		public void HandleEvent(Hashtable<?, ?> aEvent) {
			// Check type
			if (!"MQPlugIn".equals(aEvent.get("Type"))) {
				return;
			}

			// This whitelist must match the operations that EventHandler.run handles, so that
			// unrelated events are never queued to the event thread.
			Object operation = aEvent.get("Operation");
			if (!"MQCreated".equals(operation)
					&& !"MQDeleted".equals(operation)
					&& !"MQUpdated".equals(operation)
					&& !"MQEntryCreated".equals(operation)
					&& !"MQEntryDeleted".equals(operation)
					&& !"MQMergeStart".equals(operation)
					&& !"MQMergeStop".equals(operation)
					&& !"mqe-onholdch".equals(operation)) {
				return; // Ignore
			}

			// Handle on EDT
			SwingUtilities.invokeLater(new EventHandler(aEvent));
		}
	}

}
