/*
 * Shows a list of notification rules, each a Hashtable of string keys, and lets the user add, edit
 * or delete them through an editor dialog. The private RulesModel owns the rule vector plus the
 * JID and name factory that are passed on to each editor, and turns each rule into a one-line
 * localized summary for display. ActionHandler drives the add, edit and delete flow, and each
 * model change fires the matching list event so the list repaints. Selection changes call
 * setEnabled, which keeps Edit and Delete usable only while a row is selected. A double click
 * forwards to the Edit button.
 */
package com.ralletor.bg.core.server.notify.rules;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_ITNameFac;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TListCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NE_TRulesPanel
        extends BG_TPageBox {
    /**
     * Backing model for the list; the rule vector it holds is the one getRules copies from and
     * setRules replaces.
     */
    private RulesModel iRulesModel;
    /**
     * Handed to every editor created here; SetForDevices only affects editors opened after the
     * call.
     */
    private boolean iForDevices = false;
    private BG_TList iRulesList;
    private SN_TModel iSNModel;
    private JButton iAddButton;
    private JButton iEditButton;
    private JButton iDeleteButton;
    private JPanel iRightButtonPanel;

    public NE_TRulesPanel() {
        setOpaque(false);

        iRulesModel = new NE_TRulesPanel.RulesModel();

        Loc.addDatabase("ntrulesed");

        JLabel lb = new JLabel(Loc.translate("ntrulesed.caption.rules"));

        // Prototype value that determines the preferred cell width of the list
        String protoVal = "M";
        // Nine rounds of five characters after the first one give a prototype of 46 'M'
        // characters.
        for (int i = 0; i < 9; i++) {
            protoVal = protoVal + "MMMMM";
        }

        iSNModel = new SN_TModel(new T_TName());

        iRulesList = new BG_TList(iRulesModel);
        // Single selection, which edit and remove rely on.
        iRulesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        iRulesList.setVisibleRowCount(10);
        iRulesList.setPrototypeCellValue(protoVal);

        iRulesList.addListSelectionListener(new ListSelectionHandler());
        iRulesList.addMouseListener(new DoubleClickHandler());
        iRulesList.setCellRenderer(new SN_TListCellRenderer(iSNModel));

        BG_TScrollPane scrp = new BG_TScrollPane(iRulesList);
        scrp.setPreferredWidth(150);

        BG_TAddRemovePane arp = new BG_TAddRemovePane(scrp);
        arp.getAddButton().setVisible(true);
        arp.getRemoveButton().setVisible(true);
        arp.getEditButton().setVisible(true);

        iAddButton = arp.getAddButton();
        iDeleteButton = arp.getRemoveButton();
        iEditButton = arp.getEditButton();
        ActionHandler alistener = new ActionHandler();
        iAddButton.addActionListener(alistener);
        iEditButton.addActionListener(alistener);
        iDeleteButton.addActionListener(alistener);
        add(lb, "Horizontal");
        add(arp, "Vertical");

        setBorder(new BG_TEmptyBorder(0, 0, 0, 0));

        // Must run after the buttons are assigned, because setEnabled dereferences all three; with
        // no selection yet, Edit and Delete start disabled.
        setEnabled(true);
    }

    public void SetForDevices(boolean forDevice) {
        iForDevices = forDevice;
    }

    /**
     * Calls refreshSNModel after each setter, so the cell renderer's name model is correct
     * whichever of SetJID and SetTNameFac is called last.
     */
    public void SetJID(String jid) {
        iRulesModel.SetJID(jid);

        refreshSNModel();
    }

    public void SetTNameFac(T_ITNameFac tnamefac) {
        iRulesModel.SetTNameFac(tnamefac);

        refreshSNModel();
    }

    public JPanel ButtonPanel() {
        return iRightButtonPanel;
    }

    /**
     * Returns a new Vector, so adding or removing entries in it does not touch the model, but it
     * holds the same Hashtable objects the model displays.
     */
    public Vector<Hashtable<String, Object>> getRules() {
        Vector data = iRulesModel.GetData();

        Vector rules = new Vector(data.size());

        synchronized (rules) {
            Enumeration elem = data.elements();
            while (elem.hasMoreElements()) {
                rules.addElement(elem.nextElement());
            }
        }
        return rules;
    }

    /**
     * The model keeps the given Vector itself as its store, so later adds and removes in the panel
     * also change the caller's vector.
     */
    public void setRules(Vector<Hashtable<String, Object>> rules) {
        iRulesModel.ReplaceRules(rules);
    }

    public void setEnabled(boolean state) {
        iRulesList.setEnabled(state);

        iAddButton.setEnabled(state);

        // Edit and Delete need both the requested state and a selection; for example, state true
        // with getSelectedIndex() == -1 leaves them disabled while Add stays enabled.
        state &= iRulesList.getSelectedIndex() >= 0;

        iEditButton.setEnabled(state);
        iDeleteButton.setEnabled(state);
    }

    public void addListDataListener(ListDataListener ll) {
        iRulesModel.addListDataListener(ll);
    }

    public void removeListDataListener(ListDataListener ll) {
        iRulesModel.removeListDataListener(ll);
    }

    /**
     * Does nothing until a name factory is set; otherwise it builds a name from the literal "All"
     * and the current JID.
     */
    private void refreshSNModel() {
        T_ITNameFac tnamefac = iRulesModel.GetTNameFac();
        if (tnamefac != null) {
            T_TName tname = tnamefac.MakeTName("All", iRulesModel.GetJID());
            iSNModel.SetTName(tname);
        }
    }

    private class DoubleClickHandler extends MouseAdapter {
        private DoubleClickHandler() {
        }

        public void mouseClicked(MouseEvent ev) {
            // Only a left-button double click counts, and only while Edit is enabled, so a
            // disabled panel or an empty selection ignores it.
            if (ev.getButton() == MouseEvent.BUTTON1 && ev.getClickCount() == 2 &&
                    NE_TRulesPanel.this.iEditButton.isEnabled()) {
                NE_TRulesPanel.this.iEditButton.doClick();
            }
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {
        private ListSelectionHandler() {
        }

        public void valueChanged(ListSelectionEvent ev) {
            // Passes the list's own enabled state through, so a selection change never re-enables
            // a panel that was disabled.
            NE_TRulesPanel.this.setEnabled(NE_TRulesPanel.this.iRulesList.isEnabled());
        }
    }

    private class ActionHandler implements ActionListener {
        private ActionHandler() {
        }

        public void actionPerformed(ActionEvent ev) {
            Component source = (Component) ev.getSource();

            NE_TRulesEditor rlgui = null;
            if (source == NE_TRulesPanel.this.iAddButton) {
                // New rules start as "Finished" with "E-Mail" and a fixed State value, and no
                // Address, so the list would summarise one as the finished text plus the
                // email-owner text.
                Hashtable rule = new Hashtable(5);
                rule.put("Operation", "Finished");
                rule.put("Method", "E-Mail");
                rule.put("State", new BG_TUInt32(0x1CL));

                rlgui = createRulesEditor(rule);
                rlgui.setVisible(true);
                // The rule is added to the model only when the dialog reports it was not canceled;
                // wasCanceled is read as soon as setVisible(true) returns.
                if (rlgui.wasCanceled() == false)
                    NE_TRulesPanel.this.iRulesModel.AddElement(rule);
            } else if (source == NE_TRulesPanel.this.iEditButton) {
                int idx = NE_TRulesPanel.this.iRulesList.getSelectedIndex();
                if (idx >= 0) {
                    // The stored map itself goes to the editor and nothing replaces it in the
                    // model; ModifiedElement only fires a change event so the row is re-rendered
                    // from whatever the map holds.
                    Hashtable rule = (Hashtable) NE_TRulesPanel.this.iRulesModel.GetData().elementAt(idx);
                    rlgui = createRulesEditor(rule);
                    rlgui.setVisible(true);
                    if (rlgui.wasCanceled() == false)
                        NE_TRulesPanel.this.iRulesModel.ModifiedElement(idx);
                }
            } else if (source == NE_TRulesPanel.this.iDeleteButton) {
                // This relies on Delete being enabled only while a row is selected, as setEnabled
                // arranges.
                NE_TRulesPanel.this.iRulesModel.RemElement(NE_TRulesPanel.this.iRulesList.getSelectedIndex());

                // Removing the row can clear the selection, so button states are recomputed.
                NE_TRulesPanel.this.setEnabled(NE_TRulesPanel.this.iRulesList.isEnabled());
            }
            // Each action creates its own editor, which is disposed here once its result has been
            // read.
            if (rlgui != null) {
                rlgui.dispose();
            }
            rlgui = null;
        }

        private NE_TRulesEditor createRulesEditor(Hashtable<String, Object> rule) {
            Window parent = SwingUtilities.getWindowAncestor(NE_TRulesPanel.this);
            NE_TRulesEditor rlgui = null;
            // Any window ancestor that is not a Dialog is cast to Frame.
            if ((parent instanceof Dialog)) {
                rlgui = new NE_TRulesEditor((Dialog) parent, NE_TRulesPanel.this.iForDevices);
            } else {
                rlgui = new NE_TRulesEditor((Frame) parent, NE_TRulesPanel.this.iForDevices);
            }
            rlgui.SetJID(NE_TRulesPanel.this.iRulesModel.GetJID());
            rlgui.SetTNameFac(NE_TRulesPanel.this.iRulesModel.GetTNameFac());
            rlgui.SetRule(rule);

            // A null argument centres the editor on the screen.
            rlgui.setLocationRelativeTo(null);

            return rlgui;
        }
    }

    /**
     * Holds the rule vector together with the JID and name factory, and fires list events so the
     * view follows each change.
     */
    private static class RulesModel
            extends AbstractListModel {
        private Vector<Hashtable<String, Object>> iRules = new Vector(10);
        private T_ITNameFac iTNameFac;
        private String iJID;

        RulesModel() {
        }

        void SetTNameFac(T_ITNameFac tnamefac) {
            iTNameFac = tnamefac;
        }

        void SetJID(String jid) {
            iJID = jid;
        }

        String GetJID() {
            return iJID;
        }

        T_ITNameFac GetTNameFac() {
            return iTNameFac;
        }

        Vector<Hashtable<String, Object>> GetData() {
            return iRules;
        }

        public int getSize() {
            return iRules.size();
        }

        /**
         * Builds "when" text from Operation, where any value other than "Finished" or "Executed"
         * falls back to the attention text. It then builds "what" text from Method: an e-mail rule
         * uses its Address, or the owner text when Address is absent. Any other method is
         * described by Format, which defaults to "Text", with File taking priority over Location.
         */
        public Object getElementAt(int index) {
            Hashtable rule = (Hashtable) iRules.elementAt(index);

            StringBuffer stb = new StringBuffer(80);

            String operation = (String) rule.get("Operation");
            if ("Finished".equals(operation)) {
                stb.append(Loc.translate("ntrulesed.text.when.finished"));
            } else if ("Executed".equals(operation)) {
                stb.append(Loc.translate("ntrulesed.text.when.executed"));
            } else {
                stb.append(Loc.translate("ntrulesed.text.when.attention"));
            }
            String method = (String) rule.get("Method");
            if ("E-Mail".equals(method)) {
                String data = (String) rule.get("Address");
                if (data == null) {
                    stb.append(Loc.translate("ntrulesed.text.what.emailowner"));
                } else {
                    stb.append(Loc.translate("ntrulesed.text.what.email", data));
                }
            } else {
                String format = (String) rule.get("Format");

                if (format == null) {
                    format = "Text";
                }
                Object fileData = rule.get("File");
                Object folderData = rule.get("Location");

                if ("XML".equals(format)) {
                    if (fileData != null) {
                        stb.append(Loc.translate("ntrulesed.text.what.xmlfile", Obj2St(fileData)));
                    } else if (folderData != null) {
                        stb.append(Loc.translate("ntrulesed.text.what.xmlfolder", Obj2St(folderData)));
                    } else {
                        stb.append(Loc.translate("ntrulesed.text.what.xml"));
                    }
                } else if (fileData != null) {
                    stb.append(Loc.translate("ntrulesed.text.what.textfile", Obj2St(fileData)));
                } else if (folderData != null) {
                    stb.append(Loc.translate("ntrulesed.text.what.textfolder", Obj2St(folderData)));
                } else {
                    stb.append(Loc.translate("ntrulesed.text.what.text"));
                }
            }
            return stb.toString();
        }

        /**
         * A BG_TURL uses toString2, a String is used as is, and any other type gives an empty
         * string.
         */
        private String Obj2St(Object obj) {
            String data = "";
            if ((obj instanceof BG_TURL)) {
                BG_TURL url = (BG_TURL) obj;
                data = url.toString2();
            } else if ((obj instanceof String)) {
                data = (String) obj;
            }
            return data;
        }

        void ModifiedElement(int index) {
            fireContentsChanged(this, index, index);
        }

        void AddElement(Hashtable<String, Object> rule) {
            // The size is read before adding, so it is the new element's index; with three rules
            // the event covers 3..3.
            int index = iRules.size();
            iRules.addElement(rule);
            fireIntervalAdded(this, index, index);
        }

        void RemElement(int index) {
            iRules.removeElementAt(index);
            fireIntervalRemoved(this, index, index);
        }

        void ReplaceRules(Vector<Hashtable<String, Object>> rules) {
            // The old range is announced as removed before the vector is swapped, so listeners see
            // the old size; with three old rules that is 0..2. Empty ranges are skipped because
            // size() - 1 would be -1.
            if (iRules.size() > 0) {
                fireIntervalRemoved(this, 0, iRules.size() - 1);
            }
            iRules = rules;
            if (iRules.size() > 0)
                fireIntervalAdded(this, 0, iRules.size() - 1);
        }
    }
}
