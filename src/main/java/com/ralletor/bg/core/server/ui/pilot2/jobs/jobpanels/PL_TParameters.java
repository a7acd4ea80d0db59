/*
 * A job-panel tab that lists, filters and edits a job's parameters in a table. The constructor
 * loads localization and the parameter system, creates the five actions keyed by command string,
 * and then builds the layout. Init and SetTemplateJob point the table model at the current or
 * template job id, and changes stay in the model until Save commits them under the job id current
 * at that moment. Row selection enables or disables edit, view and delete, and a double click
 * opens the parameter dialog. The search field's predicate filters rows through a dictionary that
 * yields the displayed scope, name and value strings. Adding, deleting, editing and loading need
 * the manage permission; without it only viewing is offered.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TAskURLDlg;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PL_TParameters extends PL_TJobPanelComponent implements BG_IFreeable
{
    /**
     * Shared by all instances: the parent of the last XML file loaded, used as the next browse
     * start point unless the system property below overrides it.
     */
    private static       BG_TURL       sPrevBrowsePath;
    /**
     * Permission key, checked once in build for the button layout and again inside each action
     * that changes parameters.
     */
    private static final String        MANAGE_JOB_PARAMETERS_UAR = "jps.manage";
    /**
     * Prefix and suffix are passed to the same NameFormatter construction for the name column and
     * for JobParameterDictionary, so the filter matches names as the column shows them.
     */
    private static final String        JDF_PREFIX = "jdfsmartname.";
    private static final String        JDF_POSTFIX = " (JDF)";

    /**
     * Action command strings; they also key iActions, and ParameterAction.actionPerformed
     * dispatches on them.
     */
    private static final String        sAcAdd = "a", sAcEdit = "e", sAcDel = "d", sAcView = "v", sAcLoad = "l";
    private              BG_TScopeEditor      iScopeEditor;
    private              BG_TSearchField      iSearchField;
    private              PL_TJobParamTableModel  iTableModel;
    private              PL_TJobParamTable       iTable;
    private              BG_TPredicateEvaluator<J_TJobParamWrapper>  iPredicateEvaluator;
    private              Hashtable<String, Action>   iActions;
    /**
     * Result of the permission check made in build; it decides which buttons are shown and which
     * actions throw BG_EUARException.
     */
    private              boolean             iPerm;

    public PL_TParameters()
    {
        Loc.addDatabase("jobparams");
        JP_TSys.Initialize(Finder.getConfigServer());
        iActions = new Hashtable<String, Action>(10);
        // createActions must run before build, because build fetches the actions from iActions by
        // command to make its buttons; in the other order every button would get a null action.
        createActions();
        build();
    }

    /**
     * Drops the table and action map; afterwards the handlers that use iTable or getAction would
     * hit null, so this belongs after the panel is no longer in use.
     */
    public void BGFree()
    {
        this.iTable = null;
        this.iActions = null;
    }

    public String getName()
    {
        return Loc.translate("plp.lab.PARAMS");
    }

    /**
     * Loads the model for the current job's id; with no job the model gets a null id.
     */
    public void Init()
    {
        String jobID = null;
        PL_TJobElement element = GetJob();
        if (element != null)
            jobID = (String) element.GetUniqueID();
        iTableModel.setJID(jobID);
    }

    public void SetTemplateJob(PL_TJobElement element)
    {
        // Template parameters are taken only when index 5 of GetToCopy is set; otherwise the call
        // leaves the model unchanged.
        if (GetToCopy()[5])
        {
            String jobID = null;
            if (element != null)
                jobID = (String) element.GetUniqueID();
            iTableModel.setTemplateJID(jobID);
        }
    }

    /**
     * Commits under the job id looked up now, not the one given to Init; a failure is shown in an
     * error dialog and printed rather than thrown, and the result is null either way.
     */
    public String Save()
    {
        try
        {
            iTableModel.commit(getJID());
        }
        catch (Exception e)
        {
            final String message = e.getMessage();
            Msg.error(BGUtilities.WindowForComponent(iTable), "p.err.SAVE_JOBPARAMS", (message != null) ? message : e.toString(), e);
            e.printStackTrace();
        }

        return null;
    }

    public void Hide()
    {
        super.Hide();
        try
        {
            // Stores the model's clipboard data under the "Parameters" key only when there is
            // some; any error in this step is printed so it cannot break hiding.
            if (this.iTable != null && this.iTableModel.getClipboardData() != null)
                SetClipBoardElement("Parameters", this.iTableModel.getClipboardData());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    private void build()
    {
        this.setOpaque(false);
        this.setBorder(BG_TBorderFactory.createDefaultTabBorder());
        // Checked once here, so a later permission change does not alter the buttons of an
        // existing panel.
        this.iPerm = BG_TPerm.UAR(MANAGE_JOB_PARAMETERS_UAR);

        this.iPredicateEvaluator = new BG_TPredicateEvaluator<J_TJobParamWrapper>();
        this.iPredicateEvaluator.setDictionary(new JobParameterDictionary());

        this.iSearchField = new BG_TSearchField();
        // Filter keys; they are the only keys JobParameterDictionary.get answers, any other key
        // yields null.
        this.iScopeEditor = new BG_TScopeEditor(new String [] {"scope", "name", "value"}, new String [] {"scope", "name", "value"});
        this.iScopeEditor.setSearchField(this.iSearchField);

        this.iTableModel = new PL_TJobParamTableModel(J_TProxy.sJPAllExcBCSRs);
        this.iTable = new PL_TJobParamTable(this.iTableModel);
        // Column 1 renders names with the same prefix and suffix handling the filter dictionary
        // uses.
        this.iTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new PL_TJobParamTable.NameFormatter(JDF_PREFIX, JDF_POSTFIX)));
        // Contiguous selection only; delete works on several rows, while edit and view act on the
        // first selected row.
        this.iTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        this.iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        this.iTable.addMouseListener(new MouseHandler());
        this.iTable.getTableHeader().setReorderingAllowed(false);

        BG_TScrollPane scroller = new BG_TScrollPane(this.iTable);

        // All five buttons are created, but only the ones added below appear.
        BG_TButton addButton = new BG_TButton(getAction(sAcAdd));
        BG_TButton editButton = new BG_TButton(getAction(sAcEdit));
        BG_TButton deleteButton = new BG_TButton(getAction(sAcDel));
        BG_TButton viewButton = new BG_TButton(getAction(sAcView));
        BG_TButton loadButton = new BG_TButton(getAction(sAcLoad));

        BG_TLineBox lineBox = new BG_TLineBox(3);
        // With permission: add, edit, delete, then glue pushing load to the right end; without it
        // only view, which is enabled when exactly one row is selected.
        if (iPerm)
        {
            lineBox.add(addButton);
            lineBox.add(editButton);
            lineBox.add(deleteButton);
            lineBox.add(Box.createHorizontalGlue());
            lineBox.add(loadButton);
        }
        else
            lineBox.add(viewButton);

        BG_TLineBox searchLine = new BG_TLineBox();
        searchLine.add(Box.createHorizontalGlue());    
        searchLine.add(this.iSearchField);
        
        BG_TPageBoxLayout layout = new BG_TPageBoxLayout();
        setLayout(layout);
        add(searchLine);
        add(Box.createVerticalStrut(4));
        add(scroller);
        add(Box.createVerticalStrut(4));
        add(lineBox, "Horizontal");
        // Registered after iTable exists, since the handler calls iTable.setFilter on every
        // predicate change.
        this.iScopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
    }

    private void createActions()
    {
        // Add and load start enabled since they need no selection; edit, delete and view start
        // disabled until ListSelectionHandler enables them.
        putAction(new ParameterAction(Loc.translate("plp.but.ADD"), sAcAdd, null, Loc.translate("plp.tt.ADD")));
        AbstractAction edit = new ParameterAction(Loc.translate("plp.but.EDI"), sAcEdit, null, Loc.translate("plp.tt.EDI"));
        edit.setEnabled(false);
        putAction(edit);
        AbstractAction delete = new ParameterAction(Loc.translate("plp.but.DEL"), sAcDel, null, Loc.translate("plp.tt.DEL"));
        delete.setEnabled(false);
        putAction(delete);
        AbstractAction view = new ParameterAction(Loc.translate("plp.but.VW"), sAcView, null, Loc.translate("plp.tt.VW"));
        view.setEnabled(false);
        putAction(view);
        putAction(new ParameterAction(Loc.translate("plp.but.LD"), sAcLoad, null, Loc.translate("plp.tt.LD")));
    }

    private void putAction(Action action)
    {
        // Keyed by the action command, so a later action with the same command replaces the
        // earlier one.
        iActions.put((String) action.getValue(Action.ACTION_COMMAND_KEY), action);
    }

    private Action getAction(String actionId)
    {
        return iActions.get(actionId);
    }

    /**
     * Same lookup as Init; returns null when no job is set.
     */
    private String getJID()
    {
        String jobID = null;
        PL_TJobElement element = GetJob();
        if (element != null)
            jobID = (String) element.GetUniqueID();
        return jobID;
    }

    /**
     * Offers in the dialog only the default parameter definitions whose names are not yet in the
     * table, so a defined name cannot be picked again.
     */
    private boolean edit(Window call, J_TJobParamWrapper wrapper, boolean enabled, boolean creating)
    {
        JP_TSys [] defaults = JP_TSys.GetJobParamDefs(JP_TSys.sJPDAllExcBCs);
        Vector<JP_TSys> parameters = new Vector<JP_TSys>(defaults.length + 1);
        for (int i = 0; i < defaults.length; i ++)
        {
            if (!iTableModel.isDefined(defaults[i].getName()))
                parameters.addElement(defaults[i]);
        }
        boolean ok = new PL_TJobParamDlg(call, wrapper, parameters, enabled, creating).Show();
        // In view mode the result is always false, so callers never update the row; for example a
        // view dialog returning true still yields false.
        return (enabled) ? ok : false;
    }

    /**
     * Applies the scope editor's new predicate as the table filter; a null predicate, or one the
     * evaluator cannot evaluate, clears the filter so every row shows.
     */
    private class PredicateChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            BG_IPredicate predicate = (BG_IPredicate) event.getNewValue();
            if (predicate != null && iPredicateEvaluator.canEvaluate(predicate))
                iTable.setFilter(BG_IFilter.filtering(iPredicateEvaluator, predicate));
            else
                iTable.setFilter(null);
        }
    }

    /**
     * Supplies values for predicate evaluation: the same formatted strings the table shows for
     * "scope", "name" and "value", and null for any other key.
     */
    private class JobParameterDictionary implements BG_IDictionary<J_TJobParamWrapper>
    {
        private PL_TJobParamTable.ScopeFormatter mScopeFormatter = new PL_TJobParamTable.ScopeFormatter();
        private PL_TJobParamTable.NameFormatter  mNameFormatter  = new PL_TJobParamTable.NameFormatter(JDF_PREFIX, JDF_POSTFIX);
        private PL_TJobParamTable.ValueFormatter mValueFormatter = new PL_TJobParamTable.ValueFormatter();

        public Object get(J_TJobParamWrapper wrapper, String key)
        {
            if ("scope".equals(key))
                return this.mScopeFormatter.getString(wrapper);
            else
            if ("name".equals(key))
                return this.mNameFormatter.getString(wrapper);
            else
            if ("value".equals(key))
                return this.mValueFormatter.getString(wrapper);
            else
                return null;
        }
    }

    /**
     * A double left click on exactly one selected row opens the dialog, editable only with
     * permission; the view row is converted to a model row because the view may be filtered.
     */
    private class MouseHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent event)
        {
            if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2)
            {
                int [] selection = iTable.getSelectedRows();
                if (selection.length == 1)
                {
                    int row = iTable.convertToModel(selection[0]);
                    J_TJobParamWrapper wrapper = iTableModel.getRawValue(row);
                    Window window = BGUtilities.WindowForComponent((Component) event.getSource());
                    boolean ok = edit(window, wrapper, iPerm, false);
                    if (ok)
                        iTableModel.updateRow(wrapper, row);
                }
            }
        }
    }

    /**
     * One row enables all three actions, none disables them, and several leave only delete, since
     * edit and view handle a single parameter.
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent event)
        {
            int [] selection = iTable.getSelectedRows();
            Action edit = getAction(sAcEdit);
            Action view = getAction(sAcView);
            Action delete = getAction(sAcDel);

            if (selection.length == 1)
            {
                edit.setEnabled(true);
                view.setEnabled(true);
                delete.setEnabled(true);
            }
            else
            if (selection.length == 0)
            {
                edit.setEnabled(false);
                view.setEnabled(false);
                delete.setEnabled(false);
            }
            else
            {
                edit.setEnabled(false);
                view.setEnabled(false);
                delete.setEnabled(true);
            }
        }
    }

    private class ParameterAction extends AbstractAction
    {
        /**
         * A null label, tooltip or icon leaves that property unset; the command is always stored
         * because putAction keys on it.
         */
        public ParameterAction(String label, String actionCommand, Icon icon, String tooltip)
        {
            if (label != null)
                putValue(Action.NAME, label);
            putValue(Action.ACTION_COMMAND_KEY, actionCommand);
            if (tooltip != null)
                putValue(Action.SHORT_DESCRIPTION, tooltip);
            if (icon != null)
                putValue(Action.SMALL_ICON, icon);
        }

        /**
         * Dispatches on the command string; BG_EUARException thrown by the permission checks is
         * caught at the end and shown as a message for the table.
         */
        public void actionPerformed(ActionEvent event)
        {
            String actionCommand = event.getActionCommand();
            Window window = BGUtilities.WindowForComponent((Component) event.getSource());
            try
            {
                if (sAcAdd.equals(actionCommand))
                {
                    if (!iPerm)
                        throw new BG_EUARException(MANAGE_JOB_PARAMETERS_UAR);
                    J_TJobParamWrapper wrapper = new J_TJobParamWrapper();
                    // The new parameter gets the model's job id and the current time before the
                    // dialog opens, and enters the model only if the dialog returns true.
                    wrapper.setJID(iTableModel.getJID());
                    wrapper.setCreated(new Date());
                    boolean ok = edit(window, wrapper, true, true);
                    if (ok)
                    {
                        int row = iTableModel.addRow(wrapper);
                        // A negative index from addRow or from the view conversion means there is
                        // no row to select, so the selection is left unchanged.
                        if (row >= 0)
                        {
                            row = iTable.convertToView(row);
                            if (row >= 0)
                                iTable.getSelectionModel().setSelectionInterval(row, row);
                        }
                    }
                }
                else
                if (sAcLoad.equals(actionCommand))
                {
                    if (!iPerm)
                        throw new BG_EUARException(MANAGE_JOB_PARAMETERS_UAR);
                    BG_TURL url = null;
                    PL_TAskURLDlg askURLDlg;
                    String customPropName = Loc.translate("plp.lab.XMLFile");
                    // The owner window is cast to Frame or otherwise to Dialog to choose the
                    // dialog constructor.
                    if (window instanceof Frame)
                        askURLDlg = new PL_TAskURLDlg((Frame) window, customPropName);
                    else
                        askURLDlg = new PL_TAskURLDlg((Dialog) window, customPropName);
                    askURLDlg.setTitle(Loc.translate("plp.tit.LOADJOBPARAM"));
                    BG_TBG_TURL bgURLField = askURLDlg.GetURLField();
                    bgURLField.AddFilter(new ResourceFilter_Ext("xml"));
                    // Start point is the last loaded folder, replaced by the pilot_jobpanel_joburl
                    // system property when that is set and non-empty; a parse error is ignored and
                    // keeps the folder.
                    BG_TURL lastUsedPath = sPrevBrowsePath;
                    try
                    {
                        String iPropName = System.getProperty("pilot_jobpanel_joburl");
                        if (iPropName != null && !iPropName.equals(""))
                            lastUsedPath = BG_TURL.FromString2(iPropName);
                    }
                    catch (Throwable t) {}
                    bgURLField.SetBrowseStartPoint(lastUsedPath, null);
                    askURLDlg.setLocationRelativeTo(null);
                    askURLDlg.setVisible(true);
                    url = askURLDlg.GetURL();
                    askURLDlg.dispose();
                    askURLDlg = null;
                    // With no URL returned nothing is loaded and the remembered folder stays as it
                    // was.
                    if (url != null)
                    {
                        try
                        {
                            // A failure to get the parent is ignored, leaving the previous folder.
                            sPrevBrowsePath = url.Parent();
                        }
                        catch (Throwable t) {}
                        try
                        {
                            // Each tag name and value read from the XML becomes a parameter: a row
                            // with the same name is overwritten in place, otherwise a new row is
                            // added and selected, so the selection ends on the last row added;
                            // Hashtable key order is unspecified.
                            Hashtable<String, String> params = Finder.getJobServer().ListXMLTags(url);
                            Enumeration<String> enumeration = params.keys();
                            while (enumeration.hasMoreElements())
                            {
                                String name = enumeration.nextElement();
                                int row = iTableModel.indexOf(name);
                                J_TJobParamWrapper wrapper = null;
                                if (row >= 0)
                                    wrapper = iTableModel.getRawValue(row);
                                else
                                    wrapper = new J_TJobParamWrapper();
                                wrapper.setJID(iTableModel.getJID());
                                wrapper.setCreated(new Date());
                                // Every loaded parameter gets type "U", including existing rows it
                                // overwrites.
                                wrapper.setType("U");
                                wrapper.setName(name);
                                wrapper.setValue(params.get(name));
                                if (row >= 0)
                                {
                                    iTableModel.updateRow(wrapper, row);
                                }
                                else
                                {
                                    row = iTableModel.addRow(wrapper);
                                    if (row >= 0)
                                    {
                                        row = iTable.convertToView(row);
                                        if (row >= 0)
                                            iTable.getSelectionModel().setSelectionInterval(row, row);
                                    }
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            final String message = t.getMessage();
                            Msg.error(window, (message != null) ? message : t.toString(), t);
                            t.printStackTrace();
                        }
                    }
                }
                else
                {
                    int [] selection = iTable.getSelectedRows();
                    // An empty selection does nothing; edit and view use only the first selected
                    // row.
                    if (selection.length > 0)
                    {
                        if ((sAcEdit.equals(actionCommand)) || (sAcView.equals(actionCommand)))
                        {
                            int modelRow = iTable.convertToModel(selection[0]);
                            J_TJobParamWrapper wrapper = iTableModel.getRawValue(modelRow);
                            boolean enabled = sAcEdit.equals(actionCommand);
                            // Viewing needs no permission; only editing throws here.
                            if (enabled && !iPerm)
                                throw new BG_EUARException(MANAGE_JOB_PARAMETERS_UAR);
                            boolean ok = edit(window, wrapper, enabled, false);
                            if (ok)
                                iTableModel.updateRow(wrapper, modelRow);
                        }
                        else
                        if (sAcDel.equals(actionCommand))
                        {
                            if (!iPerm)
                                throw new BG_EUARException(MANAGE_JOB_PARAMETERS_UAR);
                            // All selected rows are converted to model indices and removed in one
                            // call.
                            int [] modelRows = new int [selection.length];
                            for (int i = 0; i < selection.length; i ++)
                                modelRows[i] = iTable.convertToModel(selection[i]);
                            iTableModel.removeRows(modelRows);
                        }
                    }
                }
            }
            catch (BG_EUARException ex1)
            {
                BG_EUARException.Msg(iTable, ex1);
            }
        }
    }
}
