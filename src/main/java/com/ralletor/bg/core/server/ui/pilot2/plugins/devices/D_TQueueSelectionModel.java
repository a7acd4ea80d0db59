package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * <p>Utility class for queue selections.</p>
 */
public class D_TQueueSelectionModel {

    private EventListenerList mEventListenerList = new EventListenerList();

    /**
     * Membership follows D_TQueueEntry.equals, so an entry counts as selected if any entry with
     * the same ID was added.
     */
    private HashSet<D_TQueueEntry> mSelectedQueues = new HashSet<D_TQueueEntry>();

    /**
     * Lead and anchor are only stored; this class never checks them against the selection or
     * clears them.
     */
    private D_TQueueEntry mLead;

    private D_TQueueEntry mAnchor;

    /**
     * Fires only when something was selected. The event then carries an empty set.
     */
    public void clearSelection() {
        if (mSelectedQueues.isEmpty()) {
            return;
        }

        mSelectedQueues.clear();

        HashSet<D_TQueueEntry> changed = new HashSet<D_TQueueEntry>(mSelectedQueues);

        fireQueueSelectionEvent(new D_TQueueSelectionEvent(this, changed));
    }

    public D_TQueueEntry getLeadQueueEntry() {
        return mLead;
    }

    public D_TQueueEntry getAnchorQueueEntry() {
        return mAnchor;
    }

    /**
     * Removes the given queue entries from the selection.
     */
    public void removeSelectedQueueEntries(Set<D_TQueueEntry> queueEntries) {
        // No event is fired when none of the given entries were selected.
        if (!mSelectedQueues.removeAll(queueEntries)) {
            return;
        }

        HashSet<D_TQueueEntry> changed = new HashSet<D_TQueueEntry>(mSelectedQueues);

        fireQueueSelectionEvent(new D_TQueueSelectionEvent(this, changed));
    }

    /**
     * Adds the given queue entries to the selection.
     */
    public void addSelectedQueueEntries(Set<D_TQueueEntry> queueEntries) {
        // No event is fired when every given entry was already selected.
        if (!mSelectedQueues.addAll(queueEntries)) {
            return;
        }

        HashSet<D_TQueueEntry> changed = new HashSet<D_TQueueEntry>(mSelectedQueues);

        fireQueueSelectionEvent(new D_TQueueSelectionEvent(this, changed));
    }

    /**
     * Sets the given queue as an anchor.
     */
    public void setAnchorQueueEntry(D_TQueueEntry anchor) {
        mAnchor = anchor;
    }

    /**
     * Sets the given queue as a lead.
     */
    public void setLeadQueueEntry(D_TQueueEntry lead) {
        mLead = lead;
    }

    /**
     * Sets the given queue entries as the new selection.
     */
    public void setSelectedQueueEntries(Set<D_TQueueEntry> queueEntries) {
        // Always fires, even when the new selection equals the old one.
        mSelectedQueues.clear();
        mSelectedQueues.addAll(queueEntries);

        HashSet<D_TQueueEntry> changed = new HashSet<D_TQueueEntry>(mSelectedQueues);

        fireQueueSelectionEvent(new D_TQueueSelectionEvent(this, changed));
    }

    /**
     * Returns the live set of selected queue entries.
     */
    public Set<D_TQueueEntry> getSelectedQueueEntries() {
        // Changes made through the returned set fire no event.
        return mSelectedQueues;

    }

    /**
     * Checks the given queue entry for selection.
     */
    public boolean isSelected(D_TQueueEntry queueEntry) {
        return mSelectedQueues.contains(queueEntry);
    }

    /**
     * Adds a new queue selection listener.
     */
    public void addQueueSelectionListener(D_IQueueSelectionListener listener) {
        mEventListenerList.add(D_IQueueSelectionListener.class, listener);
    }

    /**
     * Removes the given queue selection listener.
     */
    public void removeQueueSelectionListener(D_IQueueSelectionListener listener) {
        mEventListenerList.remove(D_IQueueSelectionListener.class, listener);
    }

    /**
     * Fires an event.
     */
    protected void fireQueueSelectionEvent(D_TQueueSelectionEvent event) {
        Object[] listeners = mEventListenerList.getListenerList();

        // iterate over the listener array back to front so that the most
        // recently added listeners are first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == D_IQueueSelectionListener.class) {
                ((D_IQueueSelectionListener) listeners[i + 1]).selectionChanged(event);
            }
        }
    }

}
