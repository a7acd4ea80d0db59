/*
 * Shows the server's task queues in a toolbar combo box, optionally preceded by a default tasks
 * entry, with an LED icon per queue for held, idle or running. The constructor subscribes to
 * QueueSystem events from the event broker and then loads the queue list from the task manager
 * server. Later create, delete, hold, release and idle events are moved onto the Swing event
 * thread and update iQueues, which resetData copies back into the combo items. Selection changes
 * and queue state changes are relayed to registered TM_IQueueComboListener objects, and close
 * undoes the registrations.
 */
package com.ralletor.bg.core.server.monitor.application.view;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.TM_TQueue;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class TM_TQueueCombo extends BG_TToolbarComboBox<Object> implements ActionListener {
    /**
     * Icons picked by Renderer: sStopped for a held queue, sIdle for a queue that is idle but not
     * held, sRunning otherwise.
     */
    public static final BG_TImageIcon sRunning = BG_TImageIcon.LoadImageFor("led_green_medium");
    public static final BG_TImageIcon sStopped = BG_TImageIcon.LoadImageFor("led_red_medium");
    public static final BG_TImageIcon sIdle = BG_TImageIcon.LoadImageFor("queue_hold");
    private static final String sTasks = Loc.translate("monitor.queue.default");
    /**
     * Blank icon sized from sRunning, given to non-queue entries such as the tasks entry so their
     * text lines up with the queue names.
     */
    private static final BG_TImageIcon.EmptyIcon sEmpty = BG_TImageIcon.GetEmptyIcon(sRunning.getIconHeight(), sRunning.getIconWidth());

    /**
     * Kept sorted by name, case-insensitively; resetData copies it into the combo, so the items
     * are this vector plus the optional tasks entry at the top.
     */
    private Vector<TM_TQueue> iQueues;                  // Contains TM_TQueue objects
    /**
     * Created lazily by addListener, so it stays null until the first listener is added; every
     * fire method returns early while it is null.
     */
    private Vector<TM_IQueueComboListener> iListeners;    // Contains TM_IQueueComboListener objects

    /**
     * When true the localized tasks string is the first item, and getSelectedQueue returns null
     * while it is selected.
     */
    private boolean iIncludeTasks = true;

    private Renderer iRenderer;
    /**
     * Stays null until initialize finishes, so if loading the queues fails no selection events are
     * relayed; resetData and close check for null.
     */
    private ActionHandler iActionHandler;
    private EventBrokerHandler iEventBrokerHandler;


    public TM_TQueueCombo() {
        this(true);
    }

    public TM_TQueueCombo(boolean aIncludeTasks) {
        super();

        iQueues = new Vector<TM_TQueue>();
        iIncludeTasks = aIncludeTasks;
        iEventBrokerHandler = new EventBrokerHandler();


        // Replace the default renderer by our own
        ListCellRenderer<Object> delegate = getRenderer();
        // The delegate keeps the look of the default renderer; Renderer only swaps the value for
        // plain text and adds an icon.
        iRenderer = new Renderer(delegate);
        setRenderer(iRenderer);

        // Register listener for queue system events
        try {
            // The listener is added before the queues are loaded, so a queue created in between is
            // also seen; the contains check in addQueue skips it if initialize already added it.
            BG_TEBListener eventBrokerListener = Finder.getEBListener();
            Hashtable<String, String> filter = new Hashtable<String, String>(1);
            filter.put("Type", "QueueSystem");
            // Only events whose Type is QueueSystem are wanted; EventBrokerHandler checks the type
            // again itself.
            eventBrokerListener.AddFilter(filter);
            eventBrokerListener.AddEBListener(iEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create the contents
        try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the combo keeps whatever items were added before the exception and has no
            // action handler.
            Msg.error(this, Loc.translate("monitor.error.couldnotretrievequeues", e.getMessage()));
        }
    }

    // ==============================================================

    public void selectQueue(String aQueueName) {
        // Exact, case-sensitive name match; the first match is selected and the combo reports it
        // through its action listeners, including ActionHandler, while an unknown name leaves the
        // selection as it was.
        Iterator<TM_TQueue> iterator = iQueues.iterator();

        while (iterator.hasNext()) {
            TM_TQueue queue = iterator.next();
            if (queue.QueueName().equals(aQueueName)) {
                setSelectedItem(queue);
                break;
            }
        }
    }

    /**
     * Returns the name of the selected queue, or null when the tasks entry or nothing is selected.
     */
    public String getSelectedQueue() {
        Object item = getSelectedItem();

        if (item instanceof TM_TQueue) {
            return ((TM_TQueue)item).QueueName();
        }

        return null;
    }

    /**
     * Listeners are called in the order they were added; the same listener added twice is called
     * twice.
     */
    public void addListener(TM_IQueueComboListener aListener) {
        if (iListeners == null) {
            iListeners = new Vector<TM_IQueueComboListener>(5);
        }

        iListeners.addElement(aListener);
    }

    public void removeListener(TM_IQueueComboListener aListener) {
        iListeners.removeElement(aListener);
    }

    /**
     * The action handler is detached first so nothing done here reaches the listeners as a
     * selection change, and the event broker handler is removed so no further queue events reach
     * this combo.
     */
    public void close() {
        // Clean up event listener
        if (iActionHandler != null) {
            removeActionListener(iActionHandler);
            iActionHandler = null;
        }

        // Clean up queue list
        iQueues.removeAllElements();
        iQueues = null;

        // Clean up renderer
        setRenderer(null);
        iRenderer = null;

        // Clean up queue system listener
        try {
            // Must be the same handler object that the constructor registered.
            Finder.getEBListener().RemoveEBListener(iEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clean up listeners
        if (iListeners != null) {
            while (!iListeners.isEmpty()) {
                removeListener(iListeners.elementAt(0));
            }
            iListeners = null;
        }

        removeAll();
    }

    // =================================================================================================================
    // Private

    private void addQueue(String aQueueName) {
        // Called for a CreateQueue event: asks the server whether the new queue is on hold, and on
        // failure logs and drops the event without changing the list.
        TM_TQueue queue = null;
        try {
            boolean onHold = Finder.getTaskMgrServer().IsQueueOnHold(aQueueName);
            queue = new TM_TQueue(aQueueName, onHold);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Don't do anything if this queue already exists
        if (iQueues.contains(queue)) {
            return;
        }

        iQueues.addElement(queue);
        // Re-sorting after each insert keeps iQueues in name order, which resetData copies into
        // the combo.
        Collections.sort(iQueues, new QueueComparator());
        resetData();
    }

    private void removeQueue(String aQueueName) {
        // Only the first queue with that exact name is removed, and an unknown name changes
        // nothing and skips resetData.
        Iterator<TM_TQueue> iterator = iQueues.iterator();

        while (iterator.hasNext()) {
            TM_TQueue queue = iterator.next();
            if (queue.QueueName().equals(aQueueName)) {
                iQueues.removeElement(queue);
                // The break right after removeElement is needed: the loop's iterator would throw
                // ConcurrentModificationException on its next step after the vector changed.
                resetData();
                break;
            }
        }

    }

    private void queueIdleStateChanged(String aQueueName, boolean aIdle) {
        // Sets the idle flag on every queue with that name, telling listeners once per match, and
        // repaints even when nothing matched so Renderer redraws the icons.
        Iterator<TM_TQueue> iterator = iQueues.iterator();

        while (iterator.hasNext()) {
            TM_TQueue queue = iterator.next();
            if (queue.QueueName().equals(aQueueName)) {
                queue.SetIdle(aIdle);
                fireQueueIdleStateChanged(aQueueName, aIdle);
            }
        }
        repaint();
    }

    private void queueStateChanged(String aQueueName) {
        // Used for both HoldQueue and ReleaseQueue: it flips the current held flag rather than
        // taking a value from the event, so a released queue becomes held after one event and
        // released again after the next.
        Iterator<TM_TQueue> iterator = iQueues.iterator();

        while (iterator.hasNext()) {
            TM_TQueue queue = iterator.next();
            if (queue.QueueName().equals(aQueueName)) {
                queue.SetOnHold(!queue.OnHold());
                fireQueueStateChanged(aQueueName);
            }
        }
        repaint();
    }

    private void fireQueueIdleStateChanged(String aQueueName, boolean aIdle) {
        if (iListeners == null) {
            return;
        }

        // An exception from any listener is printed and ends the loop, so listeners after it in
        // the list miss that notice; the other fire methods behave the same way.
        try {
            for (int i = 0; i < iListeners.size(); i++) {
                iListeners.elementAt(i).QueueIdleStateChanged(aQueueName, aIdle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fireQueueStateChanged(String aQueueName) {
        if (iListeners == null) {
            return;
        }

        try {
            for (int i = 0; i < iListeners.size(); i++) {
                iListeners.elementAt(i).QueueStateChanged(aQueueName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fireNoQueueSelected() {
        if (iListeners == null) {
            return;
        }

        try {
            for (int i = 0; i < iListeners.size(); i++) {
                iListeners.elementAt(i).NoQueueSelected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fireQueueSelected(TM_TQueue aQueue) {
        if (iListeners == null) {
            return;
        }

        try {
            for (int i = 0; i < iListeners.size(); i++) {
                iListeners.elementAt(i).QueueSelected(aQueue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize() throws Exception {
        // The tasks entry is added before the queues so it is always the top item.
        if (iIncludeTasks) {
            addItem(sTasks);
        }

        // Get all queues from the server
        Iterator iterator = Finder.getTaskMgrServer().GetQueues2().iterator();

        // GetQueues2 yields a flat list of triples, name then held flag then idle flag, so each
        // pass consumes three elements; for example ["B", false, true, "a", true, false] gives
        // queue B idle and queue a held, shown after sorting as a then B.
        while (iterator.hasNext()) {
            String queueName = (String) iterator.next();
            boolean onHold = ((Boolean) iterator.next()).booleanValue();
            boolean idle = ((Boolean) iterator.next()).booleanValue();

            TM_TQueue queue = new TM_TQueue(queueName, onHold, idle);
            iQueues.addElement(queue);
        }

        // Sort the queues
        Collections.sort(iQueues, new QueueComparator());

        // Add the contents to the combo box
        for (int i = 0; i < iQueues.size(); i++) {
            addItem(iQueues.elementAt(i));
        }

        // Register listener
        iActionHandler = new ActionHandler();
        // Registered only after the items are in, so filling the combo does not notify listeners
        // of selection changes.
        addActionListener(iActionHandler);
    }

    /**
     * Rebuilds every combo item from iQueues after a queue was added or removed. The action
     * handler is detached during the rebuild so clearing and refilling do not reach the listeners,
     * and the old selection is then restored.
     */
    private void resetData() {
        Object selected = getSelectedItem();
        if (iActionHandler != null) {
            removeActionListener(iActionHandler);
        }
        removeAllItems();

        if (iIncludeTasks) {
            addItem(sTasks);
        }

        for (int i = 0; i < iQueues.size(); i++) {
            addItem(iQueues.elementAt(i));
        }

        if (selected != null) {
            setSelectedItem(selected);
        }
        if (iActionHandler != null) {
            addActionListener(iActionHandler);
            // An identity check: if the selected item is no longer the same object, for instance
            // because the selected queue was deleted, the handler is run by hand with a null event
            // so listeners learn the new selection.
            if (getSelectedItem() != selected) {
                iActionHandler.actionPerformed(null);
            }
        }
    }

    // =================================================================================================================
    // Inner classes

    private class EventBrokerHandler implements EB_IHandler {
        /**
         * Filters on the delivering thread and hands the actual changes to invokeLater; events
         * with another Type, or an operation outside the five listed, are dropped.
         */
        public void HandleEvent(final Hashtable<?, ?> inEvent) {

            if (!"QueueSystem".equals(inEvent.get("Type"))) {
                return;
            }


            Object operation = inEvent.get("Operation");
            // We're only interested in this type of operation
            if (!"CreateQueue".equals(operation) && !"DeleteQueue".equals(operation) && !"HoldQueue".equals(operation) && !"ReleaseQueue".equals(operation) && !"SetIdle".equals(operation)) {
                return;
            }

            // Apply the Swing related changes on the event dispatch thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // HoldQueue and ReleaseQueue both go to queueStateChanged, and SetIdle expects
                    // a Boolean under the Idle key.
                    if ("CreateQueue".equals(operation)) {
                        addQueue((String) inEvent.get("Queue"));
                    } else if ("DeleteQueue".equals(operation)) {
                        removeQueue((String) inEvent.get("Queue"));
                    } else if ("HoldQueue".equals(operation)) {
                        queueStateChanged((String) inEvent.get("Queue"));
                    } else if ("ReleaseQueue".equals(operation)) {
                        queueStateChanged((String) inEvent.get("Queue"));
                    } else if ("SetIdle".equals(operation)) {
                        queueIdleStateChanged((String) inEvent.get("Queue"), ((Boolean) inEvent.get("Idle")).booleanValue());
                    }
                }
            });
        }
    }

    private class ActionHandler implements ActionListener {
        /**
         * Reports the current selection, not the event, so it can also be called with a null event
         * from resetData; the tasks entry, no selection or any exception gives NoQueueSelected.
         */
        public void actionPerformed(ActionEvent aActionEvent) {
            try {
                if (getSelectedItem() instanceof TM_TQueue) {
                    fireQueueSelected((TM_TQueue) getSelectedItem());
                } else {
                    fireNoQueueSelected();
                }
            } catch (Exception e) {
                e.printStackTrace();
                fireNoQueueSelected();
            }
        }
    }


    private class QueueComparator implements Comparator<TM_TQueue> {

        public int compare(TM_TQueue aQueue1, TM_TQueue aQueue2) {
            // Case-insensitive, so alpha sorts before Beta; the table model's comparator is
            // case-sensitive and puts Beta first.
            return aQueue1.QueueName().compareToIgnoreCase(aQueue2.QueueName());
        }
    }

    private class Renderer implements ListCellRenderer<Object> {
        private ListCellRenderer<Object> mDelegate;

        public Renderer(ListCellRenderer<Object> aDelegate) {
            mDelegate = aDelegate;
        }

        /**
         * Held takes precedence over idle: a held queue gets sStopped whatever its idle flag, an
         * idle queue that is not held gets sIdle, any other queue gets sRunning. The delegate is
         * handed plain text, not the queue, and the icon is set only if the delegate returns a
         * JLabel.
         */
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String text = "";
            Icon icon = null;
            if (value instanceof TM_TQueue) {
                TM_TQueue queue = (TM_TQueue) value;
                boolean onHold = queue.OnHold();
                boolean idle = queue.Idle();
                icon = onHold ? sStopped : (idle ? sIdle : sRunning);
                text = queue.QueueName();
            } else {
                icon = sEmpty;
                text = value != null ? value.toString() : "";
            }

            Component component = mDelegate.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            if (component instanceof JLabel) {
                ((JLabel)component).setIcon(icon);
            }
            return component;
        }
    }

}
