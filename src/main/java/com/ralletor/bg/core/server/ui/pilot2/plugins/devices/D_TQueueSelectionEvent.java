package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.util.EventObject;
import java.util.Set;

/**
 * Event describing a changed queue selection; carries the selected queue
 * entries after the change.
 */
public class D_TQueueSelectionEvent extends EventObject {
	/**
	 * The model passes a new copy of its selection with each event, so later selection changes do
	 * not alter this set.
	 */
	private Set<D_TQueueEntry> mQueueEntries;

	public D_TQueueSelectionEvent(Object source, Set<D_TQueueEntry> queueEntries) {
		super(source);

		mQueueEntries = queueEntries;
	}

	public Set<D_TQueueEntry> getQueueEntries() {
		return mQueueEntries;
	}

}
