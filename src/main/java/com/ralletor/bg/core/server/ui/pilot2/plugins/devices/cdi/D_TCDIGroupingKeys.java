/*
 * Keeps the five grouping-key column names for the merge queue config and tells property-change
 * listeners when they change. The names are loaded lazily from the config server on first request
 * and then cached. A static event-broker handler rebuilds them when a merge queue config change
 * arrives, and clears the cache after a reconnect so the next request reads the config server
 * again.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingUtilities;

public class D_TCDIGroupingKeys {
    /**
     * Config server node read on the first lookup, and again after each reset.
     */
    private static final String CFS_MERGE_QUEUE_SETUP_PATH = "Resources/PilotPlus/MergeQueueSetup";
    /**
     * Cached names; null means not yet loaded, or cleared by a reconnect.
     */
    private static List<String> sGroupingKeyNames;

    private static PropertyChangeSupport iPropertyChangeSupport;

    static {
        // listen for merge queue config changes
        try {
            BG_TEBListener EBListener = BG_TEBListener.GetInstance();

            // Limits broker deliveries to events whose Type is MQPlugIn; HandleEvent checks Type
            // again anyway.
            Hashtable iFilter = new Hashtable();
            iFilter.put("Type", "MQPlugIn");
            EBListener.AddFilter(iFilter);

            EventBrokerHandler iHandler = new EventBrokerHandler();
            // One handler instance takes both broker events and connection notifications.
            EBListener.AddEBListener(iHandler);
            EBListener.addConnectionListener(iHandler);
        }
        catch (Exception pEx) {
            // If registration fails, names still load lazily but config changes and reconnects are
            // never seen.
            pEx.printStackTrace();
        }

        iPropertyChangeSupport = new PropertyChangeSupport(D_TCDIGroupingKeys.class);
    }

    public static synchronized List<String> getGroupingKeyNames() {
        if (sGroupingKeyNames != null) {
            // Returns the cached list instance itself, not a copy.
            return sGroupingKeyNames;
        }

        BG_TTree pTree = null;
        try {
            pTree = (BG_TTree) Finder.getConfigServer().Get(CFS_MERGE_QUEUE_SETUP_PATH);
        }
        catch (Throwable e) {
            // On any failure pTree stays null, so the translated defaults are used.
            e.printStackTrace();
        }

        List<String> keyNames = getGroupingKeyNames(pTree);
        // The first load fires a change from null; PropertyChangeSupport skips the event when old
        // and new lists are equal and non-null.
        updateGroupingKeyNames(keyNames);
        return keyNames;
    }

    public static void addPropertyChangeListener(PropertyChangeListener pListener) {
        iPropertyChangeSupport.addPropertyChangeListener(pListener);
    }

    public static void removePropertyChangeListener(PropertyChangeListener pListener) {
        iPropertyChangeSupport.removePropertyChangeListener(pListener);
    }

    private static void firePropertyChange(String pProperty, Object pOldValue, Object pNewValue) {
        iPropertyChangeSupport.firePropertyChange(pProperty, pOldValue, pNewValue);
    }

    private static synchronized void updateGroupingKeyNames(List<String> pKeyNames) {
        List<String> pOldNames = sGroupingKeyNames;
        sGroupingKeyNames = pKeyNames;
        firePropertyChange("groupingKeyNames", pOldNames, sGroupingKeyNames);
    }

    /**
     * Fires no event; listeners only hear of new names once something calls getGroupingKeyNames
     * again.
     */
    private static synchronized void resetGroupingKeyNames() {
        sGroupingKeyNames = null;
    }

    /**
     * @param pConfigTree this is the top CFS node of the merge queue config
     * @return the names to be used for the grouping keys
     */
    private static List<String> getGroupingKeyNames(BG_TTree pConfigTree) {
        // Five translated defaults, each replaced by a non-null CustomField1 to CustomField5
        // child; for example, only CustomField2 set to "Region" gives default1, "Region",
        // default3, default4, default5.
        List<String> keyNames = new ArrayList<String>();
        keyNames.add(Loc.translate("devices.column.GROUPING_KEY_1"));
        keyNames.add(Loc.translate("devices.column.GROUPING_KEY_2"));
        keyNames.add(Loc.translate("devices.column.GROUPING_KEY_3"));
        keyNames.add(Loc.translate("devices.column.GROUPING_KEY_4"));
        keyNames.add(Loc.translate("devices.column.GROUPING_KEY_5"));

        if (pConfigTree != null) {
            for (int i = 0; i < keyNames.size(); i++) {
                String pName = (String) pConfigTree.GetDataOfChild("CustomField" + (i + 1));
                if (pName != null) {
                    keyNames.set(i, pName);
                }
            }
        }

        return keyNames;
    }

    private static class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {
        public void HandleEvent(Hashtable<?, ?> pParameters) {
            // Any Type other than MQPlugIn, or any Operation other than MQConfigChanged, is
            // ignored.
            if (!"MQPlugIn".equals(pParameters.get("Type"))) {
                return;
            }
            if (!"MQConfigChanged".equals(pParameters.get("Operation"))) {
                return;
            }

            // Names are built on the broker's thread from the Config entry, which falls back to
            // defaults if absent; storing them and notifying listeners happens later on the Swing
            // event thread.
            final List<String> pKeyNames = getGroupingKeyNames((BG_TTree) pParameters.get("Config"));
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateGroupingKeyNames(pKeyNames);
                }
            });
        }

        /**
         * Nothing is done on loss; the cache is cleared only on restore.
         */
        public void connectionLost(EB_TConnectionEvent pEvent) {
        }

        public void connectionRestored(EB_TConnectionEvent pEvent) {
            resetGroupingKeyNames();
        }
    }
}
