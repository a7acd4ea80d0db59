/*
 * Holds the server's queues as one table column of TM_TQueue objects, sorted by name with a
 * case-sensitive compare. The constructor loads the list from the task manager server and then
 * subscribes to QueueSystem events. Each event is matched to a row by exact name and turned into a
 * row insert, delete or update notice for the table, and dispose removes the subscription.
 */
package com.ralletor.bg.core.server.monitor.application.view;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.TM_TQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

public class TM_TQueueTableModel extends AbstractTableModel {

    /**
     * Row index equals position in this list, which is re-sorted after each insert so that indexOf
     * and the fire notices refer to the same rows.
     */
    private ArrayList<TM_TQueue> mQueues;
    private EventBrokerHandler mEventBrokerHandler = new EventBrokerHandler();


    public TM_TQueueTableModel() {
        super();

        mQueues = new ArrayList<TM_TQueue>();

        // Load all queues
        try {
            // GetQueues2 yields flat triples of name, held flag and idle flag, so three elements
            // are read per queue.
            Iterator iterator = Finder.getTaskMgrServer().GetQueues2().iterator();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                boolean onHold = ((Boolean) iterator.next()).booleanValue();
                boolean idle = ((Boolean) iterator.next()).booleanValue();
                TM_TQueue queue = new TM_TQueue(name, onHold, idle);
                mQueues.add(queue);
            }
            Collections.sort(mQueues, new QueueNameComparator());
        } catch (Exception e) {
            // A failed load does not stop the event subscription below from being set up.
            e.printStackTrace();
        }

        // Then register for updates
        try {
            BG_TEBListener eventBrokerListener = Finder.getEBListener();
            Hashtable<String, String> filter = new Hashtable<String, String>(1);
            filter.put("Type", "QueueSystem");
            eventBrokerListener.AddFilter(filter);
            eventBrokerListener.AddEBListener(mEventBrokerHandler);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int getRowCount() {
        return mQueues.size();
    }

    public int getColumnCount() {
        // A single column; getValueAt ignores the column index and returns the whole queue, which
        // the table's renderer formats.
        return 1;
    }

    public Object getValueAt(int aRowIndex, int aColumnIndex) {
        return mQueues.get(aRowIndex);
    }

    public void dispose() {
        try {
            Finder.getEBListener().RemoveEBListener(mEventBrokerHandler);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Matches by name only, so a CreateQueue event for a queue already loaded is ignored. The row
     * index is looked up after sorting because the new queue can land anywhere; for example adding
     * C to [A, D] gives index 1.
     */
    private void queueAdded(final String aQueue) {
        // Do not add this queue again if it's already available in the list (merging)
        if (indexOf(aQueue) >= 0) {
            return;
        }

        // Create a new entry for this queue
        try {
            boolean onHold = Finder.getTaskMgrServer().IsQueueOnHold(aQueue);
            TM_TQueue queue = new TM_TQueue(aQueue, onHold);

            mQueues.add(queue);
            Collections.sort(mQueues, new QueueNameComparator());
            final int index = indexOf(aQueue);
            fireTableRowsInserted(index, index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void queueRemoved(final String aQueue) {
        // Don't bother if the queue doesn't exist anyway
        int index = indexOf(aQueue);
        if (index < 0) {
            return;
        }

        mQueues.remove(index);
        fireTableRowsDeleted(index, index);
    }

    private void queueHeld(final String aQueue) {
        // Don't bother if the queue doesn't exist anyway
        int index = indexOf(aQueue);
        if (index < 0) {
            return;
        }

        mQueues.get(index).SetOnHold(true);
        fireTableRowsUpdated(index, index);
    }

    private void queueReleased(final String aQueue) {
        // Don't bother if the queue doesn't exist anyway
        int index = indexOf(aQueue);
        if (index < 0) {
            return;
        }

        mQueues.get(index).SetOnHold(false);
        fireTableRowsUpdated(index, index);
    }

    private void queueIdle(final String aQueue, final boolean aIdle) {
        // Don't bother if the queue doesn't exist anyway
        int index = indexOf(aQueue);
        if (index < 0) {
            return;
        }

        mQueues.get(index).SetIdle(aIdle);
        fireTableRowsUpdated(index, index);
    }

    private int indexOf(String aQueue) {
        // Linear, exact and case-sensitive; -1 tells callers the queue is unknown.
        for (int i = 0; i < mQueues.size(); i++) {
            TM_TQueue queue = mQueues.get(i);
            if (queue.QueueName().equals(aQueue)) {
                return i;
            }
        }

        return -1;
    }

    private static class QueueNameComparator implements Comparator<TM_TQueue> {

        public int compare(TM_TQueue aQueue1, TM_TQueue aQueue2) {
            // Uses String.compareTo, so uppercase names sort before lowercase ones: Zed comes
            // before alpha.
            return aQueue1.QueueName().compareTo(aQueue2.QueueName());
        }

    }

    private class EventBrokerHandler implements EB_IHandler {
        /**
         * Applies the update directly on the thread that calls HandleEvent, without handing it to
         * the Swing event thread. An event with no Type is ignored; the create/delete chain and
         * the hold/release/idle chain are separate, but a given operation name matches in at most
         * one of them.
         */
        public void HandleEvent(Hashtable<?, ?> inEvent) {
            String type = (String) inEvent.get("Type");
            if (type == null) {
                return;
            }

            if (type.equals("QueueSystem")) {
                String operation = (String) inEvent.get("Operation");

                if (operation.equals("CreateQueue")) {
                    queueAdded((String) inEvent.get("Queue"));
                } else if (operation.equals("DeleteQueue")) {
                    queueRemoved((String) inEvent.get("Queue"));
                }

                if (operation.equals("HoldQueue")) {
                    queueHeld((String) inEvent.get("Queue"));
                } else if (operation.equals("ReleaseQueue")) {
                    queueReleased((String) inEvent.get("Queue"));
                } else if (operation.equals("SetIdle")) {
                    queueIdle((String) inEvent.get("Queue"), ((Boolean)inEvent.get("Idle")).booleanValue());
                }
            }
        }
    }
}
