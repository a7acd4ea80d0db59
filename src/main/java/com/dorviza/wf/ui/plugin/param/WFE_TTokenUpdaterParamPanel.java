/*
 * Provides the settings panel for a token-updater workflow node, where the user keeps a table of
 * name/value rows and each value may be template text using the xpath: or jsonpath: schemes.
 * setWFNode builds the UI on its first call only, then loads copies of the node's parameters into
 * an options model under "Parameters"; the table edits those copies, and notifyOK writes the
 * vector back to the node. Rows are added or edited in a modal dialog. The dialog rejects blank
 * names, asks before replacing a row whose name is already listed, and can create a matching
 * workflow parameter. Two rows count as equal when their "ParameterName" values match.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringBrowser;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TTokenUpdater;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class WFE_TTokenUpdaterParamPanel extends WFE_TBSAbstractParamPanel {
    /**
     * Holds the working list under "Parameters". The list table edits it and the dialog's
     * duplicate check reads it, so both see the same rows.
     */
    private TGF_IOptions mOptions;
    /**
     * Built once in initialize and shared by the cell renderers, the sort comparators and each
     * dialog's value field, so display, sorting and editing format text the same way.
     */
    private SN_TModel mTemplateModel;
    private TGC_TListTable mParameters;
    /**
     * setWFNode can run more than once on the same panel, and this flag keeps the components from
     * being built and added a second time.
     */
    private boolean mInitialized = false;

    /**
     * Set in setWFNode and dereferenced in notifyOK, so setWFNode must be called before notifyOK.
     */
    private WFE_TTokenUpdater mTokenUpdater;

    // ========================================
    //             Public Methods
    // ========================================

    public void setWFNode(WFE_TWFNode node) {
        super.setWFNode(node);
        if (!mInitialized) {
            initialize();
            mInitialized = true;
        }

        // The cast expects a token-updater node and throws ClassCastException for any other node
        // type.
        mTokenUpdater = (WFE_TTokenUpdater)node;

        // The table works on fresh Hashtable copies, so the node's own maps stay unchanged until
        // notifyOK, and a cancel has nothing to undo.
        mOptions.setOption("Parameters", copyParameters(mTokenUpdater.getParameters()));
        // Refreshes the table from the option that was just replaced.
        update();
    }

    public boolean notifyOK() {
        // The option still holds the vector set in setWFNode, with whatever rows the table added,
        // edited or removed since then.
        Vector<Hashtable<String, String>> value = (Vector<Hashtable<String, String>>)mOptions.getOption("Parameters");
        mTokenUpdater.setParameters(value);
        return true;
    }

    public boolean notifyCancel() {
        // No rollback is needed because the node is only written in notifyOK.
        return true;
    }

    public void dispose() {
    }

    // ========================================
    //            Private Methods
    // ========================================

    private void initialize() {
        mOptions = CreateTGFOptionsModel();

        T_TName name = null;

        // Any Throwable from building the name is printed and ignored, and the model then falls
        // back to its no-argument constructor.
        try {
            name = CreateTName();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        if (name == null)
            mTemplateModel = new SN_TModel();
        else
            mTemplateModel = new SN_TModel(name);

        // Binds the table to the "Parameters" key of mOptions, so the table's rows are the same
        // hashtables that notifyOK hands to the node.
        mParameters = new TGC_TListTable(mOptions, "Parameters");
        // Adding or editing a row goes through ParameterDialog, which is opened by
        // ParameterEditor.
        mParameters.setEditor(new ParameterEditor());

        mParameters.setColumnCount(2);
        mParameters.setColumnName(0, Loc.translate("wfui.tkupd.col.WF_PARAM"));
        mParameters.setColumnName(1, Loc.translate("wfui.tkupd.col.NEW_VALUE"));

        // Each column renders one key of a row's hashtable through the template model: column 0
        // shows the name and column 1 shows the value.
        mParameters.setCellRenderer(0, new SN_TTextTableCellRenderer(mTemplateModel,
                new TGC_THashtableFormatterAdapter("ParameterName", new TGC_TTextFieldFormatter())));

        mParameters.setCellRenderer(1, new SN_TTextTableCellRenderer(mTemplateModel,
                new TGC_THashtableFormatterAdapter("ParameterValue", new TGC_TTextFieldFormatter())));

        // Sorting compares the text as formatted by the template model, so the sort order follows
        // what the cells display rather than the raw strings.
        mParameters.getTable().setComparator(0, new BG_TTextComparator(
                new TGC_THashtableFormatterAdapter("ParameterName", (BG_IFormatter) new BG_TDefaultFormatter(new SN_TTextFormat(mTemplateModel)))
        ));

        mParameters.getTable().setComparator(1, new BG_TTextComparator(
                new TGC_THashtableFormatterAdapter("ParameterValue", (BG_IFormatter) new BG_TDefaultFormatter(new SN_TTextFormat(mTemplateModel)))
        ));

        mParameters.getTable().selectColumnHeader(0);
        // Duplicates are judged by ParameterEqualityComparator, which means by name only.
        mParameters.setDuplicatesAllowed(false);
        mParameters.setEqualityComparator(new ParameterEqualityComparator());
        mParameters.setVisibleRowCount(10);

        BG_TTitledContainer parameterContainer = new BG_TTitledContainer(Loc.translate("wfui.tkupd.info.ADD"), mParameters);

        setLayout(new BorderLayout());

        add(parameterContainer, BorderLayout.CENTER);
    }

    private void update() {
        mParameters.update();
    }

    /**
     * Builds one new Hashtable per map and keeps the input order. An empty collection gives an
     * empty vector. Hashtable does not accept null keys or values, so a map holding a null throws
     * NullPointerException.
     */
    private Vector<Hashtable<String, String>> copyParameters(Collection<? extends Map<String, String>> parameters) {
        Vector<Hashtable<String, String>> p = new Vector<Hashtable<String, String>>();

        for (Map<String, String> value : parameters) {
            p.add(new Hashtable<String, String>(value));
        }

        return p;
    }

    /**
     * Edits a single parameter entry of the list in a modal dialog
     */
    private class ParameterEditor implements TGC_TListTable.Editor {
        /**
         * A null value means a new row is being added. The method returns the dialog's map, or
         * null if the user cancelled.
         */
        public Hashtable<String, Object> editValue(Window owner, Hashtable<String, Object> value) {
            ParameterDialog d = new ParameterDialog(owner, value);
            // The dialog is modal (setModal in initialize), so this call blocks until the dialog
            // closes and getValue is read only after that.
            d.setVisible(true);
            return d.getValue();
        }
    }

    private class ParameterDialog extends BG_TOptionDialog {
        /**
         * Working copy that both text fields are bound to. cancel sets it to null so the caller
         * can tell a cancel from a confirmation.
         */
        private Hashtable<String, Object> mValue;
        /**
         * The row being edited, or null when adding. This is what decides whether yes() runs the
         * checks for existing names.
         */
        private Hashtable<String, Object> mOriginalValue;

        private TGC_TTextField mParameterName;
        private TGC_TTemplateTextField mParameterValue;

        public ParameterDialog(Window owner, Hashtable<String, Object> param) {
            super(owner);
            initialize(param);
        }

        public void cancel() {
            mValue = null;
            super.cancel();
        }

        public void yes() {
            // Pushes any pending field edits into mValue first, because otherwise the name read
            // below could be stale.
            BG_TSwingUtilities.commitWindow(this);
            String n = (String)mValue.get("ParameterName");

            // A name of "  " trims to empty and goes to the error branch, and the dialog stays
            // open.
            if ((n != null) && !n.trim().isEmpty()) {
                //Something is typed in the Parameter name field

                if (mOriginalValue == null) {
                    //We are now creating the new parameter

                    boolean change = false;

                    //Check if the name is already in the parameter list
                    for (Hashtable<String, String> val : (Vector<Hashtable<String, String>>)mOptions.getOption("Parameters")) {
                        if (n.equals(val.get("ParameterName"))) {
                            //Ask confirmation
                            int choice = Msg.yesc(this, Loc.translate("wfui.tkupd.msg.ALREADY_EXISTS", n), Loc.translate("wfui.tkupd.info.ALREADY_EXISTS"),
                                    Loc.translate("wfui.tkupd.btn.REPLACE"));
                            // Cancel keeps the dialog open. Any other choice replaces the
                            // existing entry and skips the workflow-parameter prompt.
                            if (choice == Msg.CANCEL)
                                return;	//Remain in the dialog

                            change = true;
                            break;
                        }
                    }

                    // The prompt appears only when a creator is available and no workflow
                    // parameter of that name exists. Yes creates one, No adds the entry
                    // without creating one, and Cancel stays in the dialog.
                    if (!change && (getWorkflowParameterCreator() != null) && !getWorkflowParameterNames().contains(n)) {
                        int choice = Msg.yesnocancel(this, Loc.translate("wfui.tkupd.msg.NO_MATCHING_WF_PARAM", n), Loc.translate("wfui.tkupd.info.NO_MATCHING_WF_PARAM"),
                                Loc.translate("wfui.tkupd.btn.CREATE"), Loc.translate("wfui.tkupd.btn.DONT_CREATE"));
                        if (choice == Msg.CANCEL)
                            return;
                        else if (choice == Msg.YES) {
                            //Create a corresponding workflow parameter - leave the value empty
                            getWorkflowParameterCreator().createWorkflowParameter(n, "");
                        }
                    }
                }

                // Reached only when the name is non-blank and no prompt was cancelled.
                super.yes();
            }
            else {
                //Parameter name is empty - not allowed
                Msg.err(this, Loc.translate("wfui.tkupd.msg.EMPTY_WF_PARAM"), "");
            }
        }

        private void initialize(Hashtable<String, Object> value) {
            setModal(true);

            // A separate map, so edits reach the table's row only through the value this dialog
            // returns, and a cancel leaves the row untouched.
            mValue = new Hashtable<String, Object>();
            mOriginalValue = value;

            if (value == null) {
                //Adding a new value
                setTitle(Loc.translate("applications.caption.ADD"));
                // Empty defaults give both fields text to bind to. If left blank, yes() rejects
                // the empty name.
                mValue.put("ParameterName", "");
                mValue.put("ParameterValue", "");
            }
            else {
                //Editing an existing value
                setTitle(Loc.translate("applications.caption.EDIT"));
                mValue.putAll(value);
            }

            // Binds both fields to the keys of mValue, so committing the window writes the typed
            // text straight into it.
            TGF_TOptionsAdapter options = new TGF_TOptionsAdapter(mValue);

            mParameterName = new TGC_TTextField(options, "ParameterName");
            mParameterName.setColumns(25);

            mParameterValue = new TGC_TTemplateTextField(options, "ParameterValue", mTemplateModel);
            mParameterValue.setColumns(25);
            // The value field accepts the xpath: and jsonpath: schemes and installs an editor for
            // each.
            mParameterValue.setSupportedSchemes(new String[] { "xpath:", "jsonpath:" });
            mParameterValue.installXPathEditor();
            mParameterValue.installJsonPathEditor();

            BG_TTextFieldPane g = new BG_TTextFieldPane(mParameterName);
            // Icon-only button inside the name field that opens a list of the workflow parameter
            // names to pick from.
            JButton chooser = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
            chooser.setBorderPainted(false);
            chooser.setBorder(BorderFactory.createEmptyBorder());
            chooser.setContentAreaFilled(false);
            chooser.setFocusable(false);
            chooser.addActionListener(new SelectNameActionHandler());

            g.addButton(chooser);

            TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);

            JPanel content = new JPanel();
            content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
            content.add(new TGC_TParameterContainer(parameterGroup, g, Loc.translate("wfui.tkupd.lbl.WF_PARAM"), true));
            content.add(new TGC_TParameterContainer(parameterGroup, mParameterValue.GetScrollPane(), Loc.translate("wfui.tkupd.lbl.NEW_VALUE"), true));
            content.add(Box.createGlue());

            setContent(content);
            // Calls the dialog's own update, which loads the fields from mValue and refreshes the
            // value field's inputs.
            update();

            if (value == null)
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            else {
                // When editing, the name, which is the row's identity, cannot change. That is why
                // yes() skips the duplicate and create prompts for existing rows.
                mParameterName.setEnabled(false);
                chooser.setEnabled(false);
            }

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            pack();
            // The packed size becomes the minimum size, so the fields cannot be shrunk below their
            // laid-out width.
            setMinimumSize(getSize());

            // A null reference centres the dialog on the screen instead of over its owner.
            setLocationRelativeTo(null);
        }

        private void update() {
            mParameterName.update();
            mParameterValue.update();

            // Reloads the inputs from getSWFTModel on every update, so the value field offers the
            // workflow's current inputs.
            mParameterValue.setInputs(getSWFTModel().getInputs());
        }

        private Hashtable<String, Object> getValue() {
            return mValue;
        }

        private List<String> getWorkflowParameterNames() {
            List<String> paramNames = new ArrayList<>();

            T_TName templateInfo = new T_TName();
            // Adds the workflow parameters to an empty name object. Each key's user info is then
            // read and its "wfp." prefix cut off, so "wfp.orderId" yields "orderId".
            TGF_TAbstractOptionsModel.ExtendTNameWithWorkflowParams(templateInfo, getSWFTModel());

            for (final String key : templateInfo.GetAllKeys()) {
                try {
                    paramNames.add(templateInfo.GetUserInfo(key).substring("wfp.".length()));
                }
                catch (T_ENoSuchKeyException e) {
                    // A key that has no user info is printed and left out of the result.
                    e.printStackTrace();
                }
            }

            return paramNames;
        }

        private class SelectNameActionHandler implements ActionListener {
            // ========================================
            //           ActionListener Interface (Handling Events)
            // ========================================

            public void actionPerformed(ActionEvent e) {
                Window owner = SwingUtilities.getWindowAncestor((Component)e.getSource());
                // Sorts a copy of the names with the default locale's Collator, so the list
                // appears in language-aware alphabetical order.
                List<String> paramNames = new ArrayList<String>(getWorkflowParameterNames());
                Collections.sort(paramNames, Collator.getInstance());
                BG_TStringBrowser browser = new BG_TStringBrowser(owner, Loc.translate("wfui.tkupd.lbl.SELECT_WF_PARAM"),
                        Loc.translate("wfui.tkupd.col.WF_PARAM"), paramNames.toArray(new String[paramNames.size()]));
                browser.setTitle(Loc.translate("applications.caption.SELECT"));
                browser.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                browser.setVisible(true);

                String[] values = browser.getStrings();

                // The name is replaced only when exactly one string comes back. Closing the
                // browser without a choice leaves the field unchanged.
                if ((values != null) && (values.length == 1)) {
                    // Writes the choice into the field's options model and then refreshes the
                    // field, because setting the option alone does not update the text shown.
                    mParameterName.getOptionsModel().setOption("ParameterName", values[0]);
                    mParameterName.update();
                }
            }
        }
    }

    private static class ParameterEqualityComparator implements TGC_TListTable.EqualityComparator {
        /**
         * Compares only "ParameterName", so {name "a", value "1"} and {name "a", value "2"} count
         * as the same row.
         */
        public boolean equals(Hashtable<String, Object> value1, Hashtable<String, Object> value2) {
            String c1 = (String)value1.get("ParameterName");
            String c2 = (String)value2.get("ParameterName");
            return c1.equals(c2);
        }
    }
}
