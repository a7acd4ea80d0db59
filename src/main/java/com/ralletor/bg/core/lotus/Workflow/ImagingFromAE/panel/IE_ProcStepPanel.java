/*
 * Shows the processing steps of an IE_OptionsModel as a two-column checkbox table and keeps the
 * model's "LayerSelection" option in step with it. That option is a Vector of Hashtable rows keyed
 * by "Selected", "ProcStepGroup", "ProcStepType" and "ProcStepCustom". update() builds the widgets
 * on its first call and rebuilds the rows whenever the option is null. Checkbox edits go through
 * SelectionProvider: it works on a copy of the stored rows, updates a group's header row and its
 * member rows together, and writes the copy back through saveLayerSelection. StepEditor and
 * StepEditorDialog add or rename custom steps, SelectionModel lets only one custom row be
 * highlighted, and OptionChangeHandler keeps the select-all button label current.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanUpdater;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLayerUtilities;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.StringUtils;

public class IE_ProcStepPanel extends BG_TPageBox {
    private static final long serialVersionUID = 1L;
    /**
     * Every read and write of the row list goes through this model's "LayerSelection" option, and
     * this panel also listens to it for changes.
     */
    private IE_OptionsModel iModel;
    /**
     * Created in initialize() and read by the column 1 renderer, so it must exist before the table
     * is built.
     */
    private SN_TModel mTemplateModel;
    /**
     * The table, the button and the template model stay null until the first update() call runs
     * initialize().
     */
    private ProcessingStepsTable iProcStepTable;
    private BG_TButton iAllSelectedButton;
    /**
     * Maps a built-in group name to the step types it contains. It is refilled on each row
     * rebuild, and its key set becomes iProcessingStepGroups.
     */
    private Hashtable<String, String[]> iProcessingStepTypes;
    private Set<String> iProcessingStepGroups;
    /**
     * Guards initialize() so the widgets and the option listener are created only once.
     */
    private boolean iInitialized = false;

    /**
     * Finds inks in the unlocalized step list and returns the entry at the same index in the
     * localized list, so the code treats the two arrays as parallel. Names not in the list come
     * back unchanged.
     */
    private static String localizedProcessingStep(final String inks) {
        final String[] unloclProcSteps = TGC_TLayerUtilities.getProcessingSteps();
        final String[] lProcSteps = TGC_TLayerUtilities.getLocalizedProcessingSteps();
        final int index = Arrays.asList(unloclProcSteps).indexOf(inks);
        if (index >= 0) {
            return lProcSteps[index];
        }
        return inks;
    }

    private class StepEditor implements TGC_TListTable.Editor {
        @Override
        public Hashtable<String, Object> editValue(final Window w, final Hashtable<String, Object> _value) {
            if (_value != null) {
                final Boolean isCustom = (Boolean)_value.get("ProcStepCustom");
                final String procStepGroup = (String)_value.get("ProcStepGroup");
                // built-in steps are not editable
                if (isCustom == null && !StringUtils.isEmpty(procStepGroup)) {
                    return _value;
                }
            }
            StepEditorDialog dialog;
            // Only JDialog and JFrame parents are handled; any other Window type fails the cast to
            // JFrame.
            if (w instanceof JDialog) {
                dialog = new StepEditorDialog((JDialog)w, _value);
            } else {
                dialog = new StepEditorDialog((JFrame)w, _value);
            }
            // Because the dialog is modal, setVisible blocks until yes or cancel finishes, so
            // getValue() below reads the final answer.
            dialog.setModal(true);
            dialog.setVisible(true);
            // Focus moves back to the table in a later event, after the dialog is gone.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    iProcStepTable.getTable().requestFocus();
                }
            });
            return dialog.getValue();
        }
    }

    /**
     * Edits the "ProcStepGroup" name of a single row. iValue is the row being edited, and cancel()
     * sets it to null.
     */
    private class StepEditorDialog extends BG_TOptionDialog {
        private Hashtable<String, Object> iValue;
        /**
         * Holds the name the row had when the dialog opened, or null when adding. It lets a rename
         * keep a name that differs only in case.
         */
        private String iOriginalValue = null;
        private TGC_TTextField iStepName;

        public StepEditorDialog(final JDialog parent, final Hashtable<String, Object> value) {
            super(parent);
            initialize(value);
        }

        public StepEditorDialog(final JFrame parent, final Hashtable<String, Object> value) {
            super(parent);
            initialize(value);
        }

        public Hashtable<String, Object> getValue() {
            return iValue;
        }

        @Override
        public void yes() {
            BGUtilities.commitWindow(this);
            final String valueProcGroup = (String)iValue.get("ProcStepGroup");
            if (StringUtils.isEmpty(valueProcGroup)) {
                Msg.error(this, Loc.translate("ie.layers.editDialog.specifyName"), new Object[0]);
                return;
            }
            // The trimmed name is used both for the checks and for the stored value. For example,
            // "  Foil " is checked and saved as "Foil".
            final String procStepGroup = valueProcGroup.trim();
            // Names are compared ignoring case, so "foil" clashes with a built-in group named
            // "Foil".
            for (final String existingGroup : TGC_TLayerUtilities.getProcessingStepGroups()) {
                if (procStepGroup.equalsIgnoreCase(existingGroup)) {
                    Msg.error(this, Loc.translate("ie.layers.editDialog.duplicateName"), new Object[0]);
                    return;
                }
            }
            final Object sel = IE_ProcStepPanel.this.iModel.getOption("LayerSelection");
            if (sel instanceof Vector) {
                final Vector<Hashtable<String, Object>> selectionPrev = (Vector<Hashtable<String, Object>>)sel;
                for (final Hashtable<String, Object> step : selectionPrev) {
                    if (step.get("ProcStepCustom") != null) {
                        final String stepProcGroup = (String)step.get("ProcStepGroup");
                        if (stepProcGroup != null && stepProcGroup.equalsIgnoreCase(procStepGroup)) {
                            // A matching custom row is allowed only when it is the row being
                            // edited. Renaming "Foil" to "FOIL" passes because iOriginalValue
                            // matches ignoring case, while adding a new row named "foil" fails
                            // because iOriginalValue is null.
                            if (iOriginalValue != null) {
                                if (!iOriginalValue.equalsIgnoreCase(stepProcGroup)) {
                                    Msg.error(this, Loc.translate("ie.layers.editDialog.duplicateName"), new Object[0]);
                                    return;
                                }
                            } else {
                                Msg.error(this, Loc.translate("ie.layers.editDialog.duplicateName"), new Object[0]);
                                return;
                            }
                        }
                    }
                }
            }
            // Saved rows are always marked custom and unchecked. "ProcStepType" is left as it was,
            // which is "" for a new row.
            iValue.put("ProcStepGroup", procStepGroup);
            iValue.put("ProcStepCustom", true);
            iValue.put("Selected", false);
            // The field is refreshed so it shows the trimmed name now held in iValue.
            iStepName.update();
            iStepName.setFont(UIManager.getFont("TextField.font"));
            iStepName.setEnabled(true);
            // The saved row is selected in a later event, once the table holds it.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The loop walks view rows and converts each to a model index before reading
                    // it. It matches the trimmed name exactly, case included, and only on custom
                    // rows.
                    for (int i = 0; i < iProcStepTable.getTable().getRowCount(); ++i) {
                        final int model = iProcStepTable.getTable().convertRowIndexToModel(i);
                        final Hashtable<String, Object> row = (Hashtable<String, Object>)iProcStepTable.getModel().getValueAt(model, 0);
                        if (row != null && row.get("ProcStepCustom") != null && procStepGroup.equals(row.get("ProcStepGroup"))) {
                            iProcStepTable.getTable().setRowSelectionInterval(i, i);
                            return;
                        }
                    }
                }
            });
            // super.yes() is reached only after every check has passed and the row has been
            // updated.
            super.yes();
        }

        @Override
        public void cancel() {
            // Clearing iValue makes StepEditor return null, which signals that nothing was edited.
            iValue = null;
            super.cancel();
        }

        /**
         * A new row starts with empty group and type. The text field is bound to the
         * "ProcStepGroup" key of iValue through the options adapter, which is why yes() can read
         * the typed name from iValue.
         */
        private void initialize(final Hashtable<String, Object> value) {
            setModal(true);
            setTitle(Loc.translate("ie.layers.editDialog.caption"));
            if (value != null) {
                final Object objOriginalName = value.get("ProcStepGroup");
                if (objOriginalName != null) {
                    iOriginalValue = (String)objOriginalName;
                }
            }
            iValue = value;
            if (iValue == null) {
                iValue = new Hashtable<String, Object>();
                iValue.put("ProcStepGroup", "");
                iValue.put("ProcStepType", "");
            }
            final TGF_TOptionsAdapter options = new TGF_TOptionsAdapter(iValue);
            iStepName = new TGC_TTextField(options, "ProcStepGroup");
            final TGC_TParameterGroup group = new TGC_TParameterGroup(true);
            final TGC_TParameterContainer stepName = new TGC_TParameterContainer(group, iStepName, Loc.translate("ie.layers.editDialog.name") + ":", true);
            final JPanel main = new JPanel();
            main.setLayout(new BoxLayout(main, BoxLayout.PAGE_AXIS));
            main.add(stepName);
            main.add(Box.createVerticalStrut(10));
            final JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(main, "North");
            setContent(panel);
            update();
            // Only a new row gets the "Add" caption; editing keeps the default caption on the yes
            // button.
            if (value == null) {
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            pack();
            // The packed size becomes the minimum, so the dialog cannot shrink below its content.
            setMinimumSize(getSize());
            setLocationRelativeTo(null);
            requestFocusInTextComponent(iStepName);
        }

        private void update() {
            iStepName.update();
        }

        /**
         * Searches the component tree depth-first and gives focus to the first visible, enabled
         * text component. A true result stops the search at every level. A hidden or disabled text
         * component is skipped and its children are not searched.
         */
        private boolean requestFocusInTextComponent(final Container container) {
            final Component[] comps = container.getComponents();
            for (final Component component : comps) {
                if (component instanceof JTextComponent) {
                    final JTextComponent tc = (JTextComponent)component;
                    if (tc.isVisible() && tc.isEnabled()) {
                        tc.requestFocusInWindow();
                        return true;
                    }
                    continue;
                }
                else {
                    if (component instanceof Container && requestFocusInTextComponent((Container)component)) {
                        return true;
                    }
                    continue;
                }
            }
            return false;
        }
    }

    // Only custom processing steps can be selected, one at a time.
    private class SelectionModel extends DefaultListSelectionModel {
        public SelectionModel() {
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        @Override
        public void setSelectionInterval(final int index0, final int index1) {
            if (index0 == -1 || index1 == -1) {
                return;
            }
            final Hashtable<String, Object> row = (Hashtable<String, Object>)IE_ProcStepPanel.this.iProcStepTable.getModel().getValueAt(index0, 0);
            final Boolean custom = (Boolean)row.get("ProcStepCustom");
            if (custom != null && custom) {
                super.setSelectionInterval(index0, index0);
            }
        }

        @Override
        public void addSelectionInterval(final int index0, final int index1) {
            if (index0 == -1 || index1 == -1) {
                return;
            }
        }
    }

    /**
     * Feeds both the checkbox renderer and the editor of column 0, so reading and toggling a
     * checkbox both go through here.
     */
    private class SelectionProvider implements BG_IBooleanUpdater<Hashtable<String, Object>> {
        @Override
        public Boolean getBoolean(final Hashtable<String, Object> value) {
            // Returns the stored value as it is, so a row without "Selected" gives null.
            // checkProcessingStepGroup leaves a group header in that state when its members are
            // mixed.
            if (value == null) {
                return false;
            }
            return (Boolean)value.get("Selected");
        }

        @Override
        public Hashtable<String, Object> updateBoolean(final Hashtable<String, Object> value, final Boolean value2) {
            if (value == null) {
                return null;
            }
            final Hashtable<String, Object> row = new Hashtable<String, Object>(value);
            if (value2 != null) {
                row.put("Selected", value2);
            }
            else {
                row.remove("Selected");
            }
            final String procStepGroup = (String)row.get("ProcStepGroup");
            final String procStepType = (String)row.get("ProcStepType");
            final boolean flg = value2 != null && (boolean)value2;
            if (!StringUtils.isEmpty(procStepGroup) && StringUtils.isEmpty(procStepType)) {
                IE_ProcStepPanel.this.setProcessingStepGroup(procStepGroup, flg);
            }
            else if (!StringUtils.isEmpty(procStepGroup)) {
                IE_ProcStepPanel.this.checkProcessingStepGroup(procStepGroup, procStepType, flg);
            }
            return row;
        }
    }

    /**
     * Only changes to "LayerSelection" affect the button, so other option changes are ignored.
     */
    private class OptionChangeHandler implements TGF_IOptionChangeListener {
        @Override
        public void optionChange(final TGF_TOptionChangeEvent ev) {
            if ("LayerSelection".equals(ev.getOptionName())) {
                IE_ProcStepPanel.this.updateSelectAllButtonState();
            }
        }
    }

    private class SelectAllAction extends AbstractAction {
        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                final Vector<Hashtable<String, Object>> selection = IE_ProcStepPanel.this.getProcessingStepsSelection();
                if (selection == null) {
                    return;
                }
                boolean allSelected = true;
                for (final Hashtable<String, Object> row : selection) {
                    final Object val = row.get("Selected");
                    // Any value that is not null and not FALSE counts as checked.
                    if (val != null && !Boolean.FALSE.equals(val)) {
                        continue;
                    }
                    allSelected = false;
                }
                final boolean newState = !allSelected;
                for (final Hashtable<String, Object> row : selection) {
                    row.put("Selected", newState);
                }
                IE_ProcStepPanel.this.saveLayerSelection(selection);
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Column 0 holds the "Selected" checkbox, driven by SelectionProvider. Column 1 shows the step
     * text through ProcStepTypeFormatter. setTypeInfo declares the four row keys and their types,
     * and duplicate rows are refused.
     */
    private class ProcessingStepsTable extends TGC_TListTable {
        ProcessingStepsTable(final TGF_IOptions options, final String optionName) {
            super(options, optionName, false);
            setDisplayName(Loc.translate("ie.tab.layers"));
            setDuplicatesAllowed(false);
            setAllowPublicParameterSupport(false);
            setRemoveAllowed(true);
            getTable().setRowSelectionAllowed(true);
            setColumnCount(2);
            final SelectionProvider provider = new SelectionProvider();
            setCellRenderer(0, new BG_TCheckBoxTableCellRenderer(provider));
            getTable().getColumnModel().getColumn(0).setCellEditor(new BG_TCheckBoxCellEditor(provider));
            // The width of column 0 is measured while its header name is empty and then fixed as
            // both the minimum and maximum width. The real caption is set only after that.
            setColumnName(0, "");
            setColumnHeaderAlignment(0, 0);
            getTable().setSortable(0, false);
            final int width = getTable().getPreferredColumnWidth(0);
            getTable().getColumnModel().getColumn(0).setMaxWidth(width);
            getTable().getColumnModel().getColumn(0).setMinWidth(width);
            setColumnName(0, Loc.translate("ie.layers.column.on"));
            setColumnName(1, Loc.translate("ie.layers.column.ProcStep"));
            setCellRenderer(1, new SN_TTextTableCellRenderer(IE_ProcStepPanel.this.mTemplateModel, new ProcStepTypeFormatter()));
            getTable().setSortable(1, false);
            // The editor opens StepEditorDialog for adding and renaming rows, and the selection
            // model limits highlighting to a single custom row.
            setEditor(new StepEditor());
            setSelectionModel(new SelectionModel());
            setTypeInfo(new AT_TListType(new Vector<String>(Arrays.asList("Selected", "ProcStepType", "ProcStepGroup", "ProcStepCustom")), new Vector<String>(Arrays.asList(Loc.translate("ie.layers.label.selLayers"), Loc.translate("ie.layers.column.ProcStep"), Loc.translate("ie.layers.column.ProcStepGroup"), Loc.translate("ie.layers.column.ProcStepIsCustom"))), new Vector<AT_TSimpleType>(Arrays.asList(new AT_TSimpleType(AT_TSimpleType.Type.Boolean), new AT_TSimpleType(AT_TSimpleType.Type.SmartText), new AT_TSimpleType(AT_TSimpleType.Type.SmartText), new AT_TSimpleType(AT_TSimpleType.Type.Boolean)))));
            getTable().setPlaceholderText(Loc.translate("ie.layers.placeholder.noprintablelayers"));
        }
    }

    /**
     * Three row shapes are told apart. A row with no group shows its type. A row with a group but
     * no type shows the group name. A row with both shows its type, indented under the group.
     * Anything that is not a Hashtable shows "ILLEGAL".
     */
    private static class ProcStepTypeFormatter implements BG_IFormatter {
        @Override
        public String getString(final Object o) {
            String value = "ILLEGAL";
            if (o instanceof Hashtable) {
                final Hashtable<String, Object> row = (Hashtable<String, Object>)o;
                final String procStepType = (String)row.get("ProcStepType");
                final String procStepGroup = (String)row.get("ProcStepGroup");
                if (StringUtils.isEmpty(procStepGroup)) {
                    value = localizedProcessingStep(procStepType);
                }
                else if (StringUtils.isEmpty(procStepType)) {
                    value = localizedProcessingStep(procStepGroup);
                }
                else {
                    // steps inside a group are indented
                    value = "    " + localizedProcessingStep(procStepType);
                }
            }
            return value;
        }
    }

    /**
     * Returns false when the row is null, has no "Selected" key, or holds something other than a
     * Boolean, because the unboxing or cast exception is caught.
     */
    private boolean isStepSelected(final Hashtable<String, Object> row) {
        boolean selected = false;
        try {
            selected = (boolean)row.get("Selected");
        }
        catch (Exception ex) {}
        return selected;
    }

    public IE_ProcStepPanel(final IE_OptionsModel model) {
        iModel = model;
    }

    /**
     * On the first call, initialize() already fills the rows. The null check then rebuilds them
     * only if the option is still unset, for example after it was cleared elsewhere.
     */
    public void update() {
        if (!iInitialized) {
            initialize();
            iInitialized = true;
        }
        if (iModel.getOption("LayerSelection") == null) {
            initProcessingStepsSelection();
        }
        iProcStepTable.update();
        updateSelectAllButtonState();
    }

    /**
     * The order matters here. The template model must exist before the table because the column 1
     * renderer reads it. The table must exist before initProcessingStepsSelection, which removes
     * and adds its rows. The listener is attached last, after the button exists, since it updates
     * the button.
     */
    private void initialize() {
        mTemplateModel = new SN_TModel(iModel.getTemplateNames());
        iModel.updateTicketOptions();
        iAllSelectedButton = new BG_TButton(new SelectAllAction());
        iProcStepTable = new ProcessingStepsTable(iModel, "LayerSelection");
        setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        final BG_TLineBox row = new BG_TLineBox();
        row.add(iAllSelectedButton);
        add(iProcStepTable, "Both");
        add(Box.createVerticalStrut(4));
        add(row, "Horizontal");
        initProcessingStepsSelection();
        iModel.addOptionChangeListener(new OptionChangeHandler());
    }

    /**
     * Builds the row list in four passes. First come built-in groups, each with a header row and,
     * for groups in the type map, member rows. Then come custom steps, then groups found in the
     * used-inks map but not yet listed, and finally still-valid rows from the previous selection.
     * It then replaces every table row with the new list.
     */
    private void initProcessingStepsSelection() {
        iProcessingStepTypes = TGC_TLayerUtilities.getProcessingStepTypes();
        iProcessingStepGroups = iProcessingStepTypes.keySet();
        final HashMap<IE_OptionsModel.ProcessingStep, Vector<String>> usedInksByProcStep = iModel.getUsedInksByPSL();
        final Vector<Hashtable<String, Object>> selectionPrev = this.getProcessingStepsSelection();
        final String[] groups = TGC_TLayerUtilities.getProcessingStepGroups();
        final Vector<Hashtable<String, Object>> layerSelection = new Vector<Hashtable<String, Object>>();
        for (final String group : groups) {
            // A group with no entry in the type map gets only its header row and no member rows.
            final boolean isExpanded = iProcessingStepGroups.contains(group);
            final Hashtable<String, Object> expGrp = new Hashtable<String, Object>();
            expGrp.put("ProcStepType", "");
            expGrp.put("ProcStepGroup", group);
            // A header row is added only if the file uses the group; each member is checked and
            // added on its own.
            if (this.isProcessingStepUsedInFile(expGrp, usedInksByProcStep)) {
                this.setSelectedFlagForRow(expGrp, selectionPrev, group, "");
                layerSelection.add(expGrp);
            }
            if (isExpanded) {
                // Member rows carry both group and type, which is how the formatter and the group
                // logic tell them apart from header rows.
                final Vector<String> members = new Vector<String>(Arrays.asList(iProcessingStepTypes.get(group)));
                for (final String m : members) {
                    final Hashtable<String, Object> subRow = new Hashtable<String, Object>();
                    subRow.put("ProcStepGroup", group);
                    subRow.put("ProcStepType", m);
                    if (this.isProcessingStepUsedInFile(subRow, usedInksByProcStep)) {
                        this.setSelectedFlagForRow(subRow, selectionPrev, group, m);
                        layerSelection.add(subRow);
                    }
                }
            }
        }
        for (final String group : TGC_TLayerUtilities.getCustomProcessingSteps()) {
            final Hashtable<String, Object> grp = new Hashtable<String, Object>();
            grp.put("ProcStepType", "");
            grp.put("ProcStepGroup", group);
            if (this.isProcessingStepUsedInFile(grp, usedInksByProcStep)) {
                this.setSelectedFlagForRow(grp, selectionPrev, group, "");
                layerSelection.add(grp);
            }
        }
        // A group the model reports as a processing group but that is not yet in the list gets a
        // header row. Its previous checked state is kept, or it defaults to checked.
        if (usedInksByProcStep != null) {
            final Set<IE_OptionsModel.ProcessingStep> keys = usedInksByProcStep.keySet();
            for (final IE_OptionsModel.ProcessingStep key : keys) {
                if (!key.isProcessingGroup()) {
                    continue;
                }
                final Hashtable<String, Object> expGrp2 = this.findInLayerSelection(layerSelection, key.iGroup, "");
                if (expGrp2 != null) {
                    continue;
                }
                final Hashtable<String, Object> grp2 = new Hashtable<String, Object>();
                grp2.put("ProcStepType", "");
                grp2.put("ProcStepGroup", key.iGroup);
                this.setSelectedFlagForRow(grp2, selectionPrev, key.iGroup, "");
                layerSelection.add(grp2);
            }
        }
        this.getProcessingStepsSelection();
        if (selectionPrev != null) {
            // Previous rows are copies made by getProcessingStepsSelection. A non-custom row is
            // dropped when the used-inks map is present and its group is unused, while custom rows
            // are always kept. A kept row is skipped whenever a header row for its group is
            // already in the list.
            for (final Hashtable<String, Object> row : selectionPrev) {
                final String procStepGroup = (String)row.get("ProcStepGroup");
                boolean keep = true;
                if (usedInksByProcStep != null) {
                    final Hashtable<String, Object> expGrp3 = new Hashtable<String, Object>();
                    expGrp3.put("ProcStepType", "");
                    expGrp3.put("ProcStepGroup", procStepGroup);
                    if (!this.isProcessingStepUsedInFile(expGrp3, usedInksByProcStep)) {
                        keep = false;
                    }
                }
                final Boolean isCustom = (Boolean)row.get("ProcStepCustom");
                if (isCustom != null && isCustom) {
                    keep = true;
                }
                if (keep) {
                    final Hashtable<String, Object> grp3 = this.findInLayerSelection(layerSelection, procStepGroup, "");
                    if (grp3 != null) {
                        continue;
                    }
                    layerSelection.add(row);
                }
            }
        }
        // The row count is read once, so row 0 is removed exactly that many times even as the
        // table shrinks.
        for (int rowCount = iProcStepTable.getTable().getRowCount(), i = 0; i < rowCount; ++i) {
            final int[] r = { 0 };
            iProcStepTable.removeRows(r);
        }
        for (final Hashtable<String, Object> row2 : layerSelection) {
            iProcStepTable.addValue(row2);
        }
    }

    /**
     * Usage filtering applies only when there is exactly one chain input and a non-empty used-inks
     * map. In every other case each row counts as used.
     */
    private boolean isProcessingStepUsedInFile(final Hashtable<String, Object> grp, final HashMap<IE_OptionsModel.ProcessingStep, Vector<String>> usedInksByProcStep) {
        if (iModel.getChainInputs().length != 1) {
            return true;
        }
        if (usedInksByProcStep == null) {
            return true;
        }
        if (usedInksByProcStep.size() == 0) {
            return true;
        }
        final String type = (String)grp.get("ProcStepType");
        final String group = (String)grp.get("ProcStepGroup");
        // a row with a group but no type stands for the whole group
        final boolean grpRep = !StringUtils.isEmpty(group) && StringUtils.isEmpty(type);
        if (!grpRep) {
            // A member row is used only when the map has a key built from its group and type.
            if (usedInksByProcStep.containsKey(new IE_OptionsModel.ProcessingStep(group, type))) {
                return true;
            }
        }
        else {
            // A header row is used when any key has the same group ignoring case. For example, a
            // header for "Foil" is used if some key has group "foil".
            for (final IE_OptionsModel.ProcessingStep keys : usedInksByProcStep.keySet()) {
                if (StringUtils.equalsIgnoreCase(group, keys.iGroup)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Looks up the previous row with the same group and type and copies its "Selected" value when
     * that value is non-null. A previous row with no value leaves the key absent, which keeps a
     * mixed header mixed. A step not found in the previous selection starts checked.
     */
    private void setSelectedFlagForRow(final Hashtable<String, Object> row, final Vector<Hashtable<String, Object>> selectionPrev, final String group, final String type) {
        final Hashtable<String, Object> rowPrev = this.findInLayerSelection(selectionPrev, group, type);
        if (rowPrev != null) {
            if (rowPrev.get("Selected") != null) {
                row.put("Selected", rowPrev.get("Selected"));
            }
        }
        else {
            row.put("Selected", true);
        }
    }

    /**
     * Returns the first row whose group and type both match ignoring case. Because StringUtils is
     * used, null matches only null and "" does not match null. A null selection gives null.
     */
    private Hashtable<String, Object> findInLayerSelection(final Vector<Hashtable<String, Object>> selection, final String grp, final String type) {
        if (selection != null) {
            for (final Hashtable<String, Object> expGrp : selection) {
                final String eGroup = (String)expGrp.get("ProcStepGroup");
                final String eType = (String)expGrp.get("ProcStepType");
                if (StringUtils.equalsIgnoreCase(eType, type) && StringUtils.equalsIgnoreCase(eGroup, grp)) {
                    return expGrp;
                }
            }
        }
        return null;
    }

    /**
     * Stores the given Vector as the new option value and redraws the table, so later reads see
     * the change.
     */
    private void saveLayerSelection(final Vector<Hashtable<String, Object>> selection) {
        iModel.setOption("LayerSelection", selection);
        iProcStepTable.update();
    }

    /**
     * Copies each stored row into a new Hashtable with only the four known keys, so changes to the
     * result touch nothing until saveLayerSelection is called. "Selected" and "ProcStepCustom" are
     * copied only when present. Group and type are put directly, so a row with either one null
     * makes Hashtable.put throw. The result is null when the option is not a Vector.
     */
    private Vector<Hashtable<String, Object>> getProcessingStepsSelection() {
        final Object sel = iModel.getOption("LayerSelection");
        if (sel instanceof Vector) {
            Vector<Hashtable<String, Object>> selectionCopy = new Vector<Hashtable<String, Object>>();
            final Vector<Hashtable<String, Object>> selection = (Vector<Hashtable<String, Object>>)sel;
            for (final Hashtable<String, Object> row : selection) {
                final Hashtable<String, Object> _row = new Hashtable<String, Object>();
                if (row.get("Selected") != null) {
                    _row.put("Selected", row.get("Selected"));
                }
                _row.put("ProcStepGroup", row.get("ProcStepGroup"));
                _row.put("ProcStepType", row.get("ProcStepType"));
                final Object custom = row.get("ProcStepCustom");
                if (custom != null) {
                    _row.put("ProcStepCustom", custom);
                }
                selectionCopy.add(_row);
            }
            return selectionCopy;
        }
        return null;
    }

    /**
     * Sets "Selected" on every row whose group matches ignoring case, header included, then saves.
     * The only caller passes a primitive-backed flag, so value is never null here.
     */
    private void setProcessingStepGroup(final String grp, final Boolean value) {
        final Vector<Hashtable<String, Object>> selection = this.getProcessingStepsSelection();
        if (selection == null) {
            return;
        }
        for (final Hashtable<String, Object> row : selection) {
            final String group = (String)row.get("ProcStepGroup");
            if (!StringUtils.equalsIgnoreCase(group, grp)) {
                continue;
            }
            row.put("Selected", value);
        }
        this.saveLayerSelection(selection);
    }

    // Updates the checked step and sets its group row to selected, deselected or undetermined.
    private void checkProcessingStepGroup(final String grp, final String checkedType, final Boolean checkedValue) {
        final Vector<Hashtable<String, Object>> selectionChange = this.getProcessingStepsSelection();
        if (selectionChange == null) {
            return;
        }
        // For each row, the checked value is first applied to the row with the same group and
        // type. When the row is this group's header, the members are counted again. The edited
        // member uses checkedValue instead of its stored value, because it may come after the
        // header in the list and not be updated yet.
        for (final Hashtable<String, Object> row : selectionChange) {
            final String group = (String)row.get("ProcStepGroup");
            final String type = (String)row.get("ProcStepType");
            if (StringUtils.equalsIgnoreCase(grp, group) && StringUtils.equalsIgnoreCase(checkedType, type)) {
                row.put("Selected", checkedValue);
            }
            final boolean grpRep = !StringUtils.isEmpty(group) && StringUtils.isEmpty(type);
            if (!grpRep || !StringUtils.equalsIgnoreCase(grp, group)) {
                continue;
            }
            boolean allChecked = true;
            int step = 0;
            int num = 0;
            for (final Hashtable<String, Object> row2 : selectionChange) {
                final String _group = (String)row2.get("ProcStepGroup");
                final String _type = (String)row2.get("ProcStepType");
                final boolean _rep = !StringUtils.isEmpty(_group) && StringUtils.isEmpty(_type);
                // Headers, rows of other groups and rows without a type are not members, so they
                // are left out of the count.
                if (_rep || !StringUtils.equalsIgnoreCase(group, _group) || StringUtils.isEmpty(_type)) {
                    continue;
                }
                allChecked = checkedValue;
                if (!StringUtils.equalsIgnoreCase(checkedType, _type)) {
                    allChecked = this.isStepSelected(row2);
                }
                if (allChecked) {
                    ++step;
                }
                ++num;
            }
            // step counts the checked members and num counts all members. For example, with three
            // members of which two are checked, the header loses its key and becomes mixed; all
            // three gives true and none gives false. If the group has no members, the header is
            // left as it was.
            if (num > 0) {
                if (step == 0) {
                    row.put("Selected", false);
                }
                else if (step == num) {
                    row.put("Selected", true);
                }
                else {
                    row.remove("Selected");
                }
            }
        }
        this.saveLayerSelection(selectionChange);
    }

    /**
     * The button reads "Deselect all" only when every row's "Selected" is non-null and not FALSE,
     * so an empty list also shows "Deselect all". When the option is null, the button is disabled
     * and shows "Select all".
     */
    private void updateSelectAllButtonState() {
        final Vector<Hashtable<String, Object>> selection = (Vector<Hashtable<String, Object>>)iModel.getOption("LayerSelection");
        if (selection == null) {
            iAllSelectedButton.setText(Loc.translate("applications.caption.SELECT_ALL"));
            iAllSelectedButton.setEnabled(false);
        }
        else {
            boolean allSelected = true;
            for (final Hashtable<String, Object> row : selection) {
                final Object val = row.get("Selected");
                if (val == null || Boolean.FALSE.equals(val)) {
                    allSelected = false;
                }
            }
            iAllSelectedButton.setText(allSelected ? Loc.translate("applications.caption.DESELECT_ALL") : Loc.translate("applications.caption.SELECT_ALL"));
            iAllSelectedButton.setEnabled(true);
        }
    }
}
