/*
 * Builds a two-tab editor for notification rules: one tab for tasks and one for devices. In each
 * tab, picking an entry from the left list loads that entry's rule list from the config server
 * into an NE_TRulesPanel on the right. Every later change in that panel writes the whole list back
 * under the same key. The lists stay empty until Recall is called: task entries come from the
 * Tasks/Instances tree plus two fixed entries, and device entries come from the keys under
 * Devices/Instances. Both tabs share loadRules and saveRules, and the selected entry's value is
 * what builds the config key.
 */
package com.ralletor.bg.core.server.notify.rules;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_ITNameFac;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Top-level panel holding the two tabs; it does no loading itself until Recall is called.
 */
public class NE_TFullPanel extends JPanel {
    private TasksPanel iTasksTab;

    private DevicesPanel iDevicesTab;

    public NE_TFullPanel() {
        super(new BorderLayout());
        try {
            // The caption translations below depend on this localization database. A failure here
            // is printed and construction still goes on, so the captions may come out
            // untranslated.
            Loc.addDatabase("tasks");
        } catch (Exception x) {
            x.printStackTrace();
        }
        iTasksTab = new TasksPanel();
        iDevicesTab = new DevicesPanel();
        BG_TTabbedPane tabs = new BG_TTabbedPane();
        tabs.add(Loc.translate("ntrulesed.caption.Tasks"), iTasksTab); //$NON-NLS-1$
        tabs.add(Loc.translate("ntrulesed.caption.Devices"), iDevicesTab); //$NON-NLS-1$
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Fills both entry lists. The task list loads only on its first call, while the device list is
     * re-read from the config server on every call.
     */
    public void Recall() {
        iTasksTab.Recall();
        iDevicesTab.Recall();
    }

    /**
     * Reads the rule list stored at aKey. A null key gives an empty list, so the editor is cleared
     * when nothing is selected, and so does a key with nothing stored. Any other failure while
     * reading or casting returns null.
     */
    private Vector<Hashtable<String, Object>> loadRules(String aKey) {
        // Passing null here gives an empty editor with no server access, which is how a cleared
        // selection is handled.
        if (aKey == null)
            return new Vector<Hashtable<String, Object>>(1);
        CFS_TProxy server = Finder.getConfigServer();
        Vector<Hashtable<String, Object>> rules = new Vector<Hashtable<String, Object>>(
            20);
        try {
            Object stored = server.Get(aKey);
            if (stored == null)
                return rules;
            BG_TList list = (BG_TList) stored;
            Enumeration<?> e = list.elements();
            while (e.hasMoreElements()) {
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> h = (Hashtable<String, Object>) e
                    .nextElement();
                rules.addElement(h);
            }
        } catch (CFS_TProxy.CFS_EIllegalPath | CFS_TProxy.CFS_EValueNotSet x) {
            return rules;
        } catch (Exception x) {
            x.printStackTrace();
            return null;
        }
        return rules;
    }

    /**
     * Writes the given rules as a BG_TList under aKey. A null key, meaning no entry is selected,
     * is ignored, and any server error is printed and swallowed, so a failed save leaves the
     * editor showing unsaved rules.
     */
    private void saveRules(String aKey, Vector<Hashtable<String, Object>> aRules) {
        if (aKey != null) {
            try {
                CFS_TProxy server = Finder.getConfigServer();
                server.SetAt(aKey, new BG_TList(aRules));
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Task tab. The selected task decides the config key, and every rule edit is saved straight
     * back to that key.
     */
    private class TasksPanel extends JPanel {
        private NE_TRulesPanel iRules;

        private JList iTasksList;

        /**
         * True only while a selection's rules are being pushed into iRules. The RuleChangedHandler
         * ignores changes during that time so a load is not written back as an edit.
         */
        private boolean iLoadingRules = false;

        public TasksPanel() {
            super();
            setOpaque(false);
            setBorder(new EmptyBorder(10, 13, 13, 13));

            iRules = new NE_TRulesPanel();
            iRules.SetForDevices(false);
            // The editor stays disabled until a task is selected and its rules have been read.
            iRules.setEnabled(false);
            iRules.SetTNameFac(new SmartnameFactory());

            // Type 0 makes the model list tasks rather than devices.
            iTasksList = new JList<Object>(new EntriesListModel((short) 0));
            iTasksList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Put the list into the scroll pane.
            BG_TScrollPane scrollPane = new BG_TScrollPane(iTasksList);
            scrollPane.setPreferredWidth(150);

            JPanel listPan = new JPanel();
            listPan.setOpaque(false);
            listPan.setLayout(new BorderLayout());
            listPan.add(new JLabel(Loc.translate("ntrulesed.caption.Tasks")
                    + ":"), BorderLayout.NORTH); //$NON-NLS-1$
            listPan.add(scrollPane, BorderLayout.CENTER);

            JSplitPane splitPan = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitPan.setOpaque(false);
            splitPan.setContinuousLayout(true);
            splitPan.setBorder(BorderFactory.createEmptyBorder());
            splitPan.setLeftComponent(listPan);
            splitPan.setRightComponent(iRules);
            setLayout(new BorderLayout());
            add(splitPan, BorderLayout.CENTER);

            iRules.addListDataListener(new RuleChangedHandler());
            iTasksList.addListSelectionListener(new TaskSelectedHandler());
        }

        @SuppressWarnings("unchecked")
        public void Recall() {
            ((EntriesListModel) iTasksList.getModel()).Recall();
        }

        /**
         * Maps the selected task to its config key, or returns null when nothing is selected. For
         * example, task value "T1" gives "Tasks/Instances/T1/Notification", while the all-tasks
         * entry maps to the shared default rules key.
         */
        private String getKey() {
            String key = null;
            int index = iTasksList.getSelectedIndex();
            if (index >= 0) {
                // elementAt returns the entry's stored value, not the translated text shown in the
                // list.
                String task = (String) ((EntriesListModel) iTasksList.getModel())
                        .elementAt(index);
                if (task == "ntrulesed.text.alltasks") {
                    key = "Resources/Notification/DefaultRules";
                } else {
                    key = "Tasks/Instances/" + task + "/Notification";
                }
            }
            return key;
        }

        private class TaskSelectedHandler implements ListSelectionListener {
            /**
             * Loads the newly selected entry's rules into the editor. A null result from loadRules
             * (a read failure) shows an empty list and keeps editing disabled, so that empty list
             * cannot be saved over the stored rules.
             */
            public void valueChanged(ListSelectionEvent e) {
                String key = getKey();
                Vector<Hashtable<String, Object>> rules = loadRules(key);
                // The flag is raised before setRules so that any list data events fired while the
                // rules are replaced are ignored by save.
                iLoadingRules = true;
                iRules.setRules(rules != null ? rules : new Vector<Hashtable<String, Object>>(1));
                iRules.setEnabled(key != null && rules != null);
                iLoadingRules = false;
            }
        }

        /**
         * Saves on each kind of list data event, whether a change, an addition or a removal, so
         * the stored list always matches the editor.
         */
        private class RuleChangedHandler implements ListDataListener {
            public void contentsChanged(ListDataEvent e) {
                save();
            }

            public void intervalAdded(ListDataEvent e) {
                save();
            }

            public void intervalRemoved(ListDataEvent e) {
                save();
            }

            /**
             * Saves the full current rule list under the key of the current selection.
             */
            private void save() {
                if (!iLoadingRules) {
                    Vector<Hashtable<String, Object>> rules = iRules.getRules();
                    saveRules(getKey(), rules);
                }
            }

        }
    }

    /**
     * Device tab, built like the task tab but with device entries and an editor set up for
     * devices.
     */
    private class DevicesPanel extends JPanel {
        private NE_TRulesPanel iRules;

        private JList iDevicesList;

        /**
         * Suppresses saving while a selected device's rules are being loaded, as in the task tab.
         */
        private boolean iLoadingRules = false;

        public DevicesPanel() {
            super();
            setOpaque(false);
            setBorder(new EmptyBorder(10, 13, 13, 13));
            iRules = new NE_TRulesPanel();
            iRules.SetForDevices(true);
            iRules.setEnabled(false);
            iRules.SetTNameFac(new SmartnameFactory());

            iDevicesList = new JList<Object>(new EntriesListModel((short) 1));
            iDevicesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Put the list into the scroll pane.
            BG_TScrollPane scrollPane = new BG_TScrollPane(iDevicesList);
            scrollPane.setPreferredWidth(150);

            JPanel listPan = new JPanel();
            listPan.setOpaque(false);
            listPan.setLayout(new BorderLayout());
            listPan.add(new JLabel(Loc.translate("ntrulesed.caption.Devices")
                    + ":"), BorderLayout.NORTH); //$NON-NLS-1$
            listPan.add(scrollPane, BorderLayout.CENTER);

            JSplitPane splitPan = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitPan.setOpaque(false);
            splitPan.setContinuousLayout(true);
            splitPan.setBorder(BorderFactory.createEmptyBorder());
            splitPan.setLeftComponent(listPan);
            splitPan.setRightComponent(iRules);
            setLayout(new BorderLayout());
            add(splitPan, BorderLayout.CENTER);

            iRules.addListDataListener(new RuleChangedHandler());
            iDevicesList.addListSelectionListener(new DeviceSelectedHandler());
        }

        @SuppressWarnings("unchecked")
        public void Recall() {
            ((EntriesListModel) iDevicesList.getModel()).Recall();
        }

        /**
         * Maps the selected device to its config key, or null when nothing is selected. For
         * example, device value "D1" gives "Devices/Instances/D1/Notification".
         */
        private String getKey() {
            String key = null;
            int index = iDevicesList.getSelectedIndex();
            if (index >= 0) {
                key = "Devices/Instances/"
                        + ((EntriesListModel) iDevicesList.getModel())
                                .elementAt(index) + "/Notification";
            }
            return key;
        }

        private class DeviceSelectedHandler implements ListSelectionListener {
            /**
             * Same load and enable logic as the task tab: a failed read shows an empty list with
             * the editor disabled.
             */
            public void valueChanged(ListSelectionEvent e) {
                String key = getKey();
                Vector<Hashtable<String, Object>> rules = loadRules(key);
                iLoadingRules = true;
                iRules.setRules(rules != null ? rules : new Vector<Hashtable<String, Object>>(1));
                iRules.setEnabled(key != null && rules != null);
                iLoadingRules = false;
            }
        }

        private class RuleChangedHandler implements ListDataListener {
            public void contentsChanged(ListDataEvent e) {
                save();
            }

            public void intervalAdded(ListDataEvent e) {
                save();
            }

            public void intervalRemoved(ListDataEvent e) {
                save();
            }

            /**
             * Does nothing while iLoadingRules is set; otherwise it stores the editor's rules
             * under the selected device's key.
             */
            private void save() {
                if (!iLoadingRules) {
                    Vector<Hashtable<String, Object>> rules = iRules.getRules();
                    saveRules(getKey(), rules);
                }
            }
        }
    }

    /**
     * List model over EntryModel items. The display text is what the JList shows, and the value is
     * what the panels use to build config keys.
     */
    private static class EntriesListModel extends AbstractListModel {
        /**
         * Stays null until the first successful recall. getSize reports 0 for null, so the list
         * never asks getElementAt for an element before then.
         */
        private Vector<EntryModel> iEntries = null;

        /**
         * Set to 0 for tasks; any other value selects devices.
         */
        private short iTyp;

        EntriesListModel(short aTyp) {
            super();
            iTyp = aTyp;
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.ListModel#getSize()
         */
        public int getSize() {
            return iEntries == null ? 0 : iEntries.size();
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.ListModel#getElementAt(int)
         */
        public Object getElementAt(int index) {
            return iEntries.elementAt(index).getText();
        }

        /*
         * Returns the value (not the display text) of the entry at the given index.
         */
        public Object elementAt(int index) {
            return iEntries.elementAt(index).getValue();
        }

        /**
         * @param aEntries
         *            The iEntries to set.
         */
        private void setEntries(Vector<EntryModel> aEntries) {
            // Tells listeners that the old range is gone before the new one is reported. For
            // example, 3 old entries and 5 new ones fire removed 0..2, then added 0..4. aEntries
            // must not be null.
            if (iEntries != null && iEntries.size() > 0)
                fireIntervalRemoved(this, 0, iEntries.size() - 1);
            iEntries = aEntries;
            if (iEntries.size() > 0)
                fireIntervalAdded(this, 0, iEntries.size() - 1);
        }

        void Recall() {
            if (iTyp == 0)
                RecallTasks();
            else
                RecallDevices();
        }

        private void RecallTasks() {
            // Task entries are loaded once; later calls keep the first list.
            if (iEntries != null)
                return;
            try {
                CFS_TProxy server = Finder.getConfigServer();
                BG_TTree taskTree = (BG_TTree) server
                        .Retrieve("Tasks/Instances");
                // Each child name of the Tasks/Instances tree is a task value, and its translated
                // name is the display text.
                String[] tasks = taskTree.GetChildrenList();

                Vector<EntryModel> entries = new Vector<EntryModel>();
                for (int j = 0; j < tasks.length; j++) {
                    Boolean visible = (Boolean) taskTree
                            .GetDataOfChild(tasks[j] + "/Visible",
                                    47); //$NON-NLS-1$
                    // A task is listed when its Visible flag is true. Otherwise it is listed only
                    // when its Notifiable flag is true, and a missing flag counts as false.
                    if (visible != null && visible.booleanValue()) {
                        String task = tasks[j];
                        entries.addElement(new EntryModel(task,
                                TGFS_TTicket.translateTaskName(task))); //$NON-NLS-1$
                    } else {
                        visible = (Boolean) taskTree
                                .GetDataOfChild(tasks[j] + "/Notifiable",
                                        47); //$NON-NLS-1$
                        if (visible != null && visible.booleanValue()) {
                            String task = tasks[j];
                            entries.addElement(new EntryModel(task,
                                    TGFS_TTicket.translateTaskName(task))); //$NON-NLS-1$
                        }
                    }
                }
                // Two fixed entries are always added after the tree scan: the editor monitor task
                // and the all-tasks entry, whose value getKey maps to the default rules key.
                entries.addElement(new EntryModel("editormonitor", TGFS_TTicket.translateTaskName("editormonitor")));
                entries.addElement(new EntryModel("ntrulesed.text.alltasks",
                        Loc.translate("ntrulesed.text.alltasks")));
                // Sorting is by display text, so the order follows the translated names rather
                // than the stored values.
                Collections.sort(entries, new EntryModelComparator());
                setEntries(entries);
            } catch (Exception x) {
                x.printStackTrace();
            }

        }

        private void RecallDevices() {
            try {
                CFS_TProxy server = Finder.getConfigServer();
                // Each key under Devices/Instances is used both as the value and as the display
                // text.
                BG_TList deviceKeyList = server.KeysAt("Devices/Instances");
                Vector<EntryModel> entries = new Vector<EntryModel>();
                Enumeration<?> e = deviceKeyList.elements();
                while (e.hasMoreElements()) {
                    String deviceKey = (String) e.nextElement();
                    entries.addElement(new EntryModel(deviceKey, deviceKey));
                }
                Collections.sort(entries, new EntryModelComparator());
                setEntries(entries);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Orders entries by display text using String.compareTo, which is case-sensitive.
     */
    private static class EntryModelComparator implements Comparator<EntryModel> {
        public int compare(EntryModel aTask0, EntryModel aTask1) {
            return aTask0.getText().compareTo(aTask1.getText());
        }
    }

    /**
     * Pairs the value used to build config keys with the text shown in the list.
     */
    private static class EntryModel {
        private String mValue;

        private String mText;

        public EntryModel(String aValue, String aText) {
            mValue = aValue;
            mText = aText;
        }

        public String getValue() {
            return mValue;
        }

        public String getText() {
            return mText;
        }
    }

    /**
     * Supplies the rules editor with name templates filled from the config server's tree.
     */
    private static class SmartnameFactory implements T_ITNameFac {
        public T_TName MakeTName(String aTempl, Object aTarget) {
            // create unspecific template
            T_TName tname = new T_TName();
            try { // add cfs data
                CFS_TProxy server = Finder.getConfigServer();
                // A fill failure is printed and the empty template is still returned, so the
                // editor gets fewer names rather than an error.
                T_TCFS.FillTempl(tname, server, server.GetServerTreeName(),
                        null, null, null, null);
            } catch (Throwable x) {
                x.printStackTrace();
            }
            // For the "email" template, four e-mail fields are defined, and the first is given a
            // localized label. Any failure while setting that label is ignored.
            if ("email".equals(aTempl)) { //$NON-NLS-1$
                tname.Define("CSR.EMail", T_TName.sName, T_TName.sTable); //$NON-NLS-1$
                tname.Define("customer.EMail1", T_TName.sName, T_TName.sTable); //$NON-NLS-1$
                tname.Define("customer.EMail2", T_TName.sName, T_TName.sTable); //$NON-NLS-1$
                tname.Define("customer.EMail3", T_TName.sName, T_TName.sTable); //$NON-NLS-1$
                try {
                    tname.SetLocalization("CSR.EMail", Loc.translate("templates.jobcsremail.loc")); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Throwable x) {
                }

            } else if ("Location".equals(aTempl)) { //$NON-NLS-1$
            }
            return tname;
        }
    }
}
