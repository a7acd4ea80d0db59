/*
 * Offers a Swing action that, when the options model has output parameters, opens a modal dialog
 * for mapping each output parameter to a Workflow parameter name. The dialog's table model copies
 * the model's current token-parameter mapping into one Hashtable per output parameter, keyed
 * "TokenParameterName", "WorkflowParameterName" and "Enabled". The renderers, formatters, checkbox
 * converter and comparators all read those same keys. Double-clicking a row opens a nested modal
 * dialog that edits that row's Hashtable in place and may ask the Workflow parameter creator to
 * add a new parameter. Row edits reach the options model only when the outer dialog's Yes calls
 * applyMappings.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel.OutputParameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Action for displaying an "Output Parameters" dialog.
 */
class TGFS_TOutputParameterMappingAction extends AbstractAction
{
    /**
     * Set by setOptionsModel; while it is null, hasOutputParameters returns false and
     * actionPerformed does nothing.
     */
    private TGF_TAbstractOptionsModel iModel = null;
    /**
     * Passed unchanged to each new dialog; when null, a newly typed Workflow name is still mapped
     * but no parameter is created.
     */
    private TGFS_IWorkflowParameterCreator iWorkflowParameterCreator;

    public TGFS_TOutputParameterMappingAction()
    {
        super(Loc.translate("tgf.outputparameters.caption"));
    }

    public void setOptionsModel(TGF_TAbstractOptionsModel model)
    {
        iModel = model;
    }
    
    /**
     * The given creator will be invoked when new Workflow parameters are created in this dialog.
     * @param creator the creator to use, or null if no Workflow parameters should be created.
     */
    public void setWorkflowParameterCreator(TGFS_IWorkflowParameterCreator creator)
    {
        iWorkflowParameterCreator = creator;
    }

    /**
     * Builds a fresh dialog on each invocation, so the table always starts from the model's
     * current mapping. The event source must be a Component, because it is cast to find the parent
     * window; setModal(true) makes setVisible block until the dialog closes.
     */
    public void actionPerformed(ActionEvent ev)
    {
        if (hasOutputParameters())
        {
            Window parent = BGUtilities.WindowForComponent((Component) ev.getSource());
            
            TokenParameterMappingDialog dialog = new TokenParameterMappingDialog(parent, iModel, iWorkflowParameterCreator);
            dialog.setModal(true);
            dialog.pack();
            // Passing null centres the dialog on the screen rather than over the parent window.
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }        
    }

    /**
     * Returns true only when a model is set and it returns a non-null, non-empty collection; for
     * example, an empty list gives false, so the action opens no dialog.
     */
    boolean hasOutputParameters()
    {
        if (iModel == null)
        {
            return false;
        }
        
        Collection<? extends OutputParameter> outputParameters = iModel.getOutputParameters();
        if (outputParameters == null)
        {
            return false;
        }
        else
        {
            return !outputParameters.isEmpty();
        }
    }

    /**
     * Modal dialog holding a three-column table: an enabled checkbox, the output parameter's
     * display name and the mapped Workflow parameter name. It owns the table model whose row
     * Hashtables the nested dialog edits.
     */
    private static class TokenParameterMappingDialog extends BG_TOptionDialog
    {
        private BG_TListTable<Hashtable<String, Object>> iTable;
        private SN_TModel iSmartNamesModel;
        private TGF_TAbstractOptionsModel iModel;
        private TGFS_IWorkflowParameterCreator iWorkflowParameterCreator;

        /**
         * Only its keys are used here: they fill the nested dialog's combo and decide whether a
         * typed name counts as new.
         */
        private Map<String, String> iWorkflowParameters;
        private TokenParameterMappingTableModel iTableModel;
        /**
         * Keyed by OutputParameter.getName(); if two parameters share a name, the later one wins.
         * The name formatter and the nested dialog both use it to turn a row's token name into a
         * display name and description.
         */
        private HashMap<String, OutputParameter> iOutputParametersMap;
        
        public TokenParameterMappingDialog(Window aParent, TGF_TAbstractOptionsModel options, TGFS_IWorkflowParameterCreator creator)
        {
            super(aParent);
            setTitle(Loc.translate("tgf.outputparameters.title"));
            JLabel instructions = new JLabel(Loc.translate("tgf.caption.DoubleClickToMapOutputParameters"));

            
            iModel = options;
            iWorkflowParameterCreator = creator;
            // Built from the options model's template names and shared by both name renderers and
            // the nested dialog's combo.
            iSmartNamesModel = new SN_TModel(iModel.getTemplateNames());
            iWorkflowParameters = iModel.getWorkflowParameters();
            // Create a map for easy OutputParameter lookup by name.
            iOutputParametersMap = new HashMap<String, OutputParameter>();
            Collection<? extends OutputParameter> outputParameters = iModel.getOutputParameters();
            if (outputParameters != null)
            {
                for (OutputParameter param : outputParameters)
                {
                    iOutputParametersMap.put(param.getName(), param);
                }
            }

            OutputParameterNameFormatter tokenFormatter = new OutputParameterNameFormatter(iOutputParametersMap);
            WorkflowParameterNameFormatter workflowFormatter = new WorkflowParameterNameFormatter();
            // One converter instance backs the checkbox renderer, editor and comparator of column
            // 0, all of which read and write the row's "Enabled" key.
            BG_IBooleanConverter<Hashtable<String, Object>> converter = new EnabledConverter();
            
            // Built from the same options model, so its rows follow the order of
            // getOutputParameters.
            iTableModel = new TokenParameterMappingTableModel(iModel);
            iTable = new BG_TListTable<Hashtable<String, Object>>(iTableModel);
            
            iTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
            // The model reports a single column, but its getValueAt ignores the column index and
            // returns the whole row Hashtable, so each of these three columns gets that map and
            // picks its own key through its renderer and formatter.
            iTable.setColumnCount(3);
            
            TableColumn enabledCol = iTable.getColumnModel().getColumn(0);
            enabledCol.setHeaderValue("");
            enabledCol.setCellRenderer(new BG_TCheckBoxTableCellRenderer<Hashtable<String, Object>>(converter));
            enabledCol.setCellEditor(new BG_TCheckBoxCellEditor<Hashtable<String, Object>>(converter));
            iTable.setComparator(0, new BG_TBooleanComparator<Hashtable<String, Object>>(converter));
            // Min, max and preferred width are all set to the checkbox column's preferred width,
            // so that column cannot be resized.
            int enabledColWidth = iTable.getPreferredColumnWidth(0);
            enabledCol.setMinWidth(enabledColWidth);
            enabledCol.setMaxWidth(enabledColWidth);
            enabledCol.setPreferredWidth(enabledColWidth);

            TableColumn tokenCol = iTable.getColumnModel().getColumn(1);
            tokenCol.setHeaderValue(Loc.translate("tgf.outputparameter.headervalue"));
            tokenCol.setCellRenderer(new OutputParameterNameRenderer(iSmartNamesModel, tokenFormatter));
            iTable.setComparator(1, new BG_TTextComparator(tokenFormatter));

            TableColumn workflowCol = iTable.getColumnModel().getColumn(2);
            workflowCol.setHeaderValue(Loc.translate("tgf.workflowparameter.headervalue"));
            workflowCol.setCellRenderer(new SN_TTextTableCellRenderer(iSmartNamesModel, workflowFormatter));
            iTable.setComparator(2, new BG_TTextComparator(workflowFormatter));
            
            iTable.setRowHeight(iTable.getPreferredRowHeight());
            // Sizes the viewport to 350 pixels wide and five rows tall; with a row height of 20,
            // the visible area is 100 pixels high.
            iTable.setPreferredScrollableViewportSize(new Dimension(350, 5 * iTable.getRowHeight()));
            iTable.selectColumnHeader(1);
            
            BG_TScrollPane pane = new BG_TScrollPane(iTable);

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout(2, 5));
            panel.add(instructions, BorderLayout.NORTH);
            panel.add(pane, BorderLayout.CENTER);
            
            setContent(panel);
            getCancelButton().setVisible(true);
            getYesButton().setVisible(true);
            
            // Double-clicks open the per-row mapping dialog; the checkbox column is edited in
            // place through its cell editor.
            iTable.addMouseListener(new DoubleClickHandler());
        }

        /**
         * Writes the table's rows back to the options model before the base class handles Yes;
         * without this call, every row edit made in the dialog would be lost.
         */
        public void yes()
        {
            iTableModel.applyMappings();
            super.yes();
        }

        /**
         * Holds one Hashtable per output parameter, in the order the model returns them. The row
         * maps are handed out by reference, so the nested dialog and the checkbox editor change
         * them directly.
         */
        private static class TokenParameterMappingTableModel extends AbstractTableModel
        {
            private TGF_TAbstractOptionsModel iModel;
            private ArrayList<Hashtable<String, Object>> iMappings;
            
            public TokenParameterMappingTableModel(TGF_TAbstractOptionsModel model)
            {
                iModel = model;
                iMappings = new ArrayList<Hashtable<String, Object>>();
                Collection<? extends OutputParameter> outputParameters = iModel.getOutputParameters();
                if (outputParameters != null)
                {
                    // A null mapping is treated as empty, so every row then starts unmapped and
                    // disabled.
                    Hashtable<String, String> tokenParameters = iModel.getTokenParameterMapping();
                    if (tokenParameters == null)
                    {
                        tokenParameters = new Hashtable<String, String>();
                    }
                    for (OutputParameter param : outputParameters)
                    {
                        // Example: with the mapping {Count=WfCount} and output parameters Count
                        // and Status, the rows become (Count, WfCount, enabled) and (Status, "",
                        // disabled).
                        String workflowName = tokenParameters.get(param.getName());
                        if (workflowName == null)
                        {
                            workflowName = "";
                        }
                        
                        
                        Hashtable<String, Object> mapping = new Hashtable<String, Object>(3);
                        mapping.put("TokenParameterName", param.getName());
                        mapping.put("WorkflowParameterName", workflowName);
                        // A row starts enabled only if it already has a non-empty Workflow name.
                        mapping.put("Enabled", workflowName.length() > 0);
                        iMappings.add(mapping);
                    }
                }
            }

            public int getRowCount()
            {
                return iMappings.size();
            }

            public int getColumnCount()
            {
                return 1;
            }

            /**
             * The column index is ignored; every column receives the same row Hashtable.
             */
            public Object getValueAt(int aRowIndex, int aColumnIndex)
            {
                return iMappings.get(aRowIndex);
            }

            /**
             * Builds a new mapping from enabled rows only and replaces the model's whole mapping
             * with it. Continuing the example, unticking the Count row and applying leaves an
             * empty mapping; a row with no "Enabled" value counts as disabled.
             */
            private void applyMappings()
            {
                Hashtable<String, String> modelMappings = new Hashtable<String, String>();
                for (Hashtable<String, Object> mapping : iMappings)
                {
                    Boolean enabled = (Boolean) mapping.get("Enabled");
                    if (enabled != null && enabled.booleanValue())
                    {
                        modelMappings.put((String) mapping.get("TokenParameterName"), (String) mapping.get("WorkflowParameterName"));
                    }
                }
                
                iModel.setTokenParameterMapping(modelMappings);
            }
        }

        /**
         * Renders the display name as the base renderer does and adds the output parameter's
         * description as the cell's tooltip.
         */
        private static class OutputParameterNameRenderer extends SN_TTextTableCellRenderer<Hashtable<String, Object>>
        {
            private OutputParameterNameFormatter iFormatter;
            public OutputParameterNameRenderer(SN_TModel model, OutputParameterNameFormatter formatter)
            {
                super(model, formatter);
                iFormatter = formatter;
            }       
            
            public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
            {
                Map<String, Object> param = (Map<String, Object>) aValue;
                JComponent retval = (JComponent) super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
                // The formatter looks the description up by the row's token name; a name missing
                // from the map gives a null tooltip.
                retval.setToolTipText(iFormatter.getDescription(param));
                
                return retval;
            }
        }
        
        /**
         * Resolves a row's "TokenParameterName" through the shared output-parameter map; it
         * supplies the column's text, its tooltip and its sort order, and gives null for a name
         * the map lacks.
         */
        private static class OutputParameterNameFormatter implements BG_IFormatter<Map<String, Object>>
        {
            private Map<String, OutputParameter> iOutputParameters;
            public OutputParameterNameFormatter(Map<String, OutputParameter> outputParameters)
            {
                iOutputParameters = outputParameters;
            }
            public String getString(Map<String, Object> aObject)
            {
                String name = (String) aObject.get("TokenParameterName");
                OutputParameter param = iOutputParameters.get(name);
                return param == null ? null : param.getDisplayName();
            }
            
            public String getDescription(Map<String, Object> aObject)
            {
                if (aObject == null)
                {
                    return null;
                }
                String name = (String) aObject.get("TokenParameterName");
                OutputParameter param = iOutputParameters.get(name);
                return param == null ? null : param.getDescription();
            }
        }
        
        /**
         * Shows the row's "WorkflowParameterName" and sorts by it; that value is "" for rows that
         * were never mapped.
         */
        private static class WorkflowParameterNameFormatter implements BG_IFormatter<Map<String, Object>>
        {
            public String getString(Map<String, Object> aObject)
            {
                String name = (String) aObject.get("WorkflowParameterName");
                return name;
            }
        }

        /**
         * Adapts the row's "Enabled" key for the checkbox renderer, editor and comparator; a null
         * row reads as false, and writes to a null row are ignored.
         */
        private static class EnabledConverter implements BG_IBooleanConverter<Hashtable<String, Object>>
        {
            public Boolean getBoolean(Hashtable<String, Object> aObject)
            {
                if (aObject != null)
                {
                    return (Boolean) aObject.get("Enabled");
                }
                return Boolean.FALSE;
            }

            public void setBoolean(Hashtable<String, Object> aObject, Boolean aValue)
            {
                if (aObject != null)
                {
                    aObject.put("Enabled", aValue);
                }
            }
        }

        /**
         * Orders rows by their enabled flag through the converter; Boolean.compareTo puts false
         * before true.
         */
        private static class BG_TBooleanComparator<T> implements Comparator<T>
        {
            private BG_IBooleanConverter<? super T> mConverter;

            public BG_TBooleanComparator(BG_IBooleanConverter<? super T> converter)
            {
                mConverter = converter;
            }

            public int compare(T aO1, T aO2)
            {
                return (mConverter.getBoolean(aO1).compareTo(mConverter.getBoolean(aO2)));
            }
        }
        
        /**
         * Declared as an inner, non-static class so that it and its nested dialog can use the
         * outer dialog's table, parameter maps, creator and smart-names model.
         */
        private class DoubleClickHandler extends MouseAdapter
        {
            public void mouseClicked(MouseEvent evt)
            {
                // Only a left-button double click opens the mapping dialog; single clicks fall
                // through to normal selection handling.
                if ((evt.getButton() == MouseEvent.BUTTON1) &&  (evt.getClickCount() == 2))
                {
                    int row = iTable.getSelectedRow();
                    // Fetches the selected row's Hashtable from the model; the nested dialog edits
                    // this same object rather than a copy.
                    Hashtable<String, Object> mapping = (Hashtable<String, Object>)iTable.getModel().getValueAt(row, 0);
                    
                    MapOutputParameterDialog dialog = new MapOutputParameterDialog(TokenParameterMappingDialog.this, mapping);
                    dialog.setModal(true);
                    dialog.pack();
                    dialog.setLocationRelativeTo(null);
                    dialog.setVisible(true);
                }
            }

            /**
             * Modal dialog for one row, built around a combo that offers the existing Workflow
             * parameter names and stores its value under the "OutputParameterValue" key of a
             * private options table. Its yes() checks the name, may create a new Workflow
             * parameter, and then writes the name into the row.
             */
            private class MapOutputParameterDialog extends BG_TOptionDialog
            {
                private TGF_IOptions iOptions;
                private Map<String, Object> iMapping;

                public MapOutputParameterDialog(Window aParent, Map<String, Object> mapping)
                {
                    super(aParent);

                    iMapping = mapping;

                    String tokenName = (String) mapping.get("TokenParameterName");
                    String workflowName = (String) mapping.get("WorkflowParameterName");
                    // An unknown token name leaves the display name and description empty rather
                    // than failing.
                    OutputParameter param = iOutputParametersMap.get(tokenName);
                    String tokenDisplayName = param == null ? "" : param.getDisplayName();
                    String tokenDesc = param == null ? "" : param.getDescription();

                    setTitle(Loc.translate("tgf.outputparameter.MapOutputParameter", tokenDisplayName));
                    JLabel instructions = new JLabel(Loc.translate("tgf.outputparameter.MapOutputParameterTo", tokenDisplayName));
                    instructions.setToolTipText(tokenDesc);
                    
                    
                    // An unmapped row is prefilled with the output parameter's display name as the
                    // suggested Workflow parameter name.
                    if (workflowName == null || workflowName.isEmpty())
                    {
                        workflowName = tokenDisplayName;
                    }
                    
                    Hashtable<String, Object> opts = new Hashtable<String, Object>();
                    opts.put("OutputParameterValue", workflowName);

                    // The combo is bound to this adapter under "OutputParameterValue", and yes()
                    // reads the final value back from it.
                    iOptions = new TGF_TOptionsAdapter(opts);

                    Vector<String> items = new Vector<String>();
                    // Sorted case-insensitively, so names that differ only in case stay adjacent;
                    // the same sorted names serve as both items and values.
                    items.addAll(iWorkflowParameters.keySet());
                    Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
                    String[] values = items.toArray(new String[0]);

                    // Combo for selecting an existing Workflow parameter or typing a new name.
                    TGC_TSmartCombo workflowParameGC = new TGC_TSmartCombo(iOptions, "OutputParameterValue", items, values, iSmartNamesModel.GetTName());
                    workflowParameGC.update();

                    TGC_TParameterGroup paramGroup = new TGC_TParameterGroup(true);

                    JPanel panel = new JPanel();
                    panel.setOpaque(false);
                    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

                    panel.add(new TGC_TParameterContainer(paramGroup, instructions, "", true));
                    panel.add(new TGC_TParameterContainer(paramGroup, workflowParameGC, Loc.translate("tgf.outputparameter.caption.workflowparameter"), true));

                    setContent(panel);
                    getYesButton().setVisible(true);
                    getCancelButton().setVisible(true);
                }

                /**
                 * Commits the window, then reads the chosen name. A blank or whitespace-only name
                 * shows an error and keeps the dialog open. A fully resolved name not yet among
                 * the Workflow parameters triggers a three-way question; after that, the name is
                 * stored trimmed in the row and the row is marked enabled.
                 */
                public void yes()
                {
                    BG_TSwingUtilities.commitWindow(this);
                    
                    String workflowParameter = (String) iOptions.getOption("OutputParameterValue");
                    if (workflowParameter != null && !workflowParameter.trim().isEmpty())
                    {
                        // First optionally add the parameter name to the project. If the user needs to create new parameters,
                        // he can, by typing a valid name in the combo.

                        // Only offer to create a new parameter if the name is fully resolved.
                        boolean validParameterName = T_TName.IsFullyResolved(workflowParameter);
                        // Verify whether a Workflow parameter with the same name exists
                        if (validParameterName && !iWorkflowParameters.containsKey(workflowParameter))
                        {
                            // A new Workflow parameter is typed in, ask user what to do
                            String question = Loc.translate("tgf.question.CreateNewWorkflowParameter", workflowParameter);
                            String info = Loc.translate("tgf.info.CreateNewWorkflowParameter");
                            
                            String btounCaption = Loc.translate("tgf.caption.CreateWorkflowParameter");
                            String btodefCaption = Loc.translate("tgf.caption.DontCreateWorkflowParameter");
                            
                            try
                            {
                                // Result 0 asks the creator, if there is one, to create the
                                // parameter with an empty second argument. Result 2 returns
                                // without storing anything and leaves this dialog open. Any other
                                // result falls through and stores the mapping without creating a
                                // parameter.
                                switch (Msg.yesnocancel(this, question, info, btounCaption, btodefCaption))
                                {
                                    case 0:
                                        if (iWorkflowParameterCreator != null)
                                        {
                                            iWorkflowParameterCreator.createWorkflowParameter(workflowParameter, "");
                                        }
                                        
                                        break;

                                    case 2:
                                        // Nothing to do for cancel, the action is ignored.
                                        return;
                                }
                            }
                            catch (Exception e)
                            {
                                // A failure while asking or creating is only printed; the mapping
                                // below is still stored and the dialog closes.
                                e.printStackTrace();
                            }
                        }
                        
                        // Trimmed before storing, so " WfCount " is saved as "WfCount"; setting
                        // "Enabled" also ticks the row's checkbox.
                        iMapping.put("WorkflowParameterName", workflowParameter.trim());
                        iMapping.put("Enabled", Boolean.TRUE);
                        
                        
                        // Reached only on the non-blank path; the error branch never closes the
                        // dialog.
                        super.yes();
                    }
                    else
                    {
                        // The display name is looked up again for the error text; an unknown token
                        // name gives an empty string.
                        String tokenName = (String) iMapping.get("TokenParameterName");
                        OutputParameter param = iOutputParametersMap.get(tokenName);
                        String tokenDisplayName = param == null ? "" : param.getDisplayName();
                        Msg.error(this, "tgf.error.MapToValidWorkflowParameter", new Object[] { tokenDisplayName });
                    }
                }
            }
        }
    }
}
