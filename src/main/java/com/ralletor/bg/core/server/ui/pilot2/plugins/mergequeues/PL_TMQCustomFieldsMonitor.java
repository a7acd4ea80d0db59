/*
 * Keeps the names of five merge-queue custom fields and tells registered listeners when they
 * change. A single lazily created instance subscribes to event-broker messages of type "MQPlugIn"
 * at construction; the first read of the names loads them from the configuration proxy, and each
 * "MQConfigChanged" event rebuilds them from the tree carried in the event. That handler then
 * fires a "customFieldNames" property change to every listener, holding the previous array
 * (possibly null) and the new one.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Listens to changes in the custom field names and can fire a property change
 * event when those names change.
 *
 */
public class PL_TMQCustomFieldsMonitor {

    private static PL_TMQCustomFieldsMonitor mInstance;

    /**
     * Stays null until the first successful load or config event, so a failed load is retried on
     * the next getCustomFieldNames call.
     */
    private String[] mCustomFieldNames;

    private Vector<PropertyChangeListener> mListeners = new Vector<PropertyChangeListener>();

    private EventBrokerHandler mEventBrokerHandler;

    /**
     * Synchronized so concurrent first calls cannot build two instances, each registering its own
     * event-broker handler.
     */
    public synchronized static PL_TMQCustomFieldsMonitor getInstance() {
        if (mInstance == null) {
            mInstance = new PL_TMQCustomFieldsMonitor();
        }
        return mInstance;
    }

    public String[] getCustomFieldNames() {
        if (mCustomFieldNames == null) {
            try {
                mCustomFieldNames = getCustomFieldNames((BG_TTree) (PL_TMQCustomFieldsMonitor.this
                        .getConfigureProxy().Get("Resources/PilotPlus/MergeQueueSetup")));
            } catch (Exception e) {
                // On failure the error is printed and null is returned instead of an array.
                e.printStackTrace();
            }
        }
        return mCustomFieldNames;
    }

    public void addPropertyChangeListener(PropertyChangeListener inListener) {
        mListeners.add(inListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        mListeners.remove(listener);
    }

    protected void firePropertyChangeEvent(PropertyChangeEvent inEvent) {
        PropertyChangeListener[] localListeners;
        // The listeners are copied under the vector's lock so a listener may add or remove
        // listeners during notification without disturbing this loop.
        synchronized (mListeners) {
            localListeners = new PropertyChangeListener[mListeners.size()];
            mListeners.toArray(localListeners);
        }

        // Listeners are notified in reverse order of registration.
        for (int i = localListeners.length - 1; i >= 0; i--) {
            localListeners[i].propertyChange(inEvent);
        }
    }

    private PL_TMQCustomFieldsMonitor() {

        try {
            // The filter limits broker delivery to "MQPlugIn" events; failing to add it still lets
            // the handler register, and the handler checks the type itself.
            Hashtable filter = new Hashtable(1);
            filter.put("Type", "MQPlugIn");
            BG_TEBListener.GetInstance().AddFilter(filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mEventBrokerHandler = new EventBrokerHandler();

        try {
            BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
        } catch (Exception e) {
            // We couldn't register, so we won't get any updates when the
            // setup changes.
            e.printStackTrace();
        }

    }

    private class EventBrokerHandler implements EB_IHandler {

        /**
         * Interface implementation
         */
        @Override
        public void HandleEvent(Hashtable<?, ?> inEvent) {
            if (!"MQPlugIn".equals(inEvent.get("Type"))) {
                return;
            }
            // The event is fired on every config change, even when the names are equal, because no
            // comparison is made.
            if ("MQConfigChanged".equals(inEvent.get("Operation"))) {
                BG_TTree mqConfig = (BG_TTree) (inEvent.get("Config"));
                String[] oldNames = mCustomFieldNames;
                mCustomFieldNames = getCustomFieldNames(mqConfig);
                PropertyChangeEvent changeEvent = new PropertyChangeEvent(
                        PL_TMQCustomFieldsMonitor.this, "customFieldNames",
                        oldNames, mCustomFieldNames);
                firePropertyChangeEvent(changeEvent);
            }
        }
    }

    /**
     * Always returns five slots; slot i reads child "CustomField" + (i + 1), so slot 0 comes from
     * "CustomField1". A null tree or a missing child leaves that slot null.
     */
    private String[] getCustomFieldNames(BG_TTree inTree) {
        String[] fieldNames = new String[5];
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = null;
            if (inTree != null) {
                fieldName = (String) (inTree.GetDataOfChild("CustomField"
                        + (i + 1), 47));
            }
            if (fieldName != null) {
                fieldNames[i] = fieldName;
            }
        }
        return fieldNames;
    }

    private CFS_TProxy getConfigureProxy() throws Exception {
        return BG_TResourceContainer.getInstance().getResource(
                CFS_TProxy.class);
    }

}
