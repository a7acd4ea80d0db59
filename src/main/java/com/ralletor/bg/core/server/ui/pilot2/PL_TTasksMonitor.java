package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.monitor.application.table.TM_TScrollDataReader;
import com.ralletor.bg.core.server.monitor.application.table.TM_TSimpleFilterContext;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTableModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.menus.PL_TTasksMenu;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel displays the table of tasks of a Pilot frame (the task monitor): the tasks of all
 * jobs, or of the job of the frame (setJob). It fires the bound property "busy" (Boolean) while
 * its table fetches tasks from the task manager.
 */
public class PL_TTasksMonitor extends JPanel implements BG_IFreeable
{
    /** The key to store and restore this panel's settings. */
    public final static String sSettings = "TaskMonitorSettings";

    /** The number of columns of the task table (TM_TTable). */
    private final static int sColumnCount = 38;

    /** a list of default column setting */
    private static Hashtable sColSettings = null;

    /** a list of default column setting for jobs*/
    private static Hashtable sJobColSettings = null;

    /** The key to store the table's column settings */
    private final static String sTableCols = "TableColumns";

    /** the table model */
    private TM_TTableModel iTableModel;
    /** the table */
    private TM_TTable      iTable;
    /** the context of the table */
    private TM_TSimpleFilterContext iTableContext;
    /** the owning frame context */
    private PL_TFrameContext iFrameContext;
    /** a link to the job monitored. <code>null</code> if monitor tasks of all jobs */
    private PL_TJobElement iJob;
    /** the button to hide this panel */
    private JButton        iBHide = new JButton();
    /** is this panel shown */
    private boolean        iShown = true;
    /** is the table fetching tasks */
    private boolean        iBusy = false;

    /** is the goto job menu item added to the popup menu */
    private boolean iPopupGoToJobAdded = false;

    /** own actions to perform */
    private TaskAction iAcColumns;
    private TaskAction iAcOpenJob;

    private JMenu iMenu;

    private final PropertyChangeListener iModelStateHandler = new ModelStateHandler();

    /** 
     * Subclass of AbstractAction to implement own menu actions
     */
    private class TaskAction extends AbstractAction
    {
        TaskAction(String a_command)
        {
            putValue(Action.ACTION_COMMAND_KEY, a_command);
        }
        
        /**
         * forward the action to the real thing.
         * @param a_evt the action event given by the menu, button ...
         */
        public void actionPerformed(ActionEvent a_evt)
        {
            String command = a_evt.getActionCommand();
            if(command.equals("columns"))
            {
                //  select columns
                iTable.showColumnSelectionDialog();
            }
            else if(command.equals("openjob"))
            {
                // This frame parents the selection dialog and the error message. It is null if the
                // table is not inside a Frame.
                Frame parent = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, iTable);
                try
                {
                    // The dialog is used whenever the panel already shows a job or no task is
                    // selected. Only an unambiguous task in the all-jobs view can name the job to
                    // open.
                    TM_TTask task = iTable.getSelectedTask();
                    if(iFrameContext.GetJob() != null || task == null)
                    {
                        iFrameContext.SelectJob(parent);
                    }
                    else
                    {
                        // Column 27 holds the task's JID. A non-blank JID opens that job directly,
                        // and a blank one falls back to the job selection dialog.
                        Object jidValue = task.GetDataInColumn(27/*JID*/);
                        String jid = jidValue == null ? null : jidValue.toString().trim();
                        if(jid == null || jid.length() == 0) // no good JID select Job
                            iFrameContext.SelectJob(parent);
                        else // openJob directly
                            iFrameContext.OpenJob(jid);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // Any failure while selecting or opening is shown to the user rather than
                    // propagated out of the menu action.
                    Msg.error(parent, Loc.translate("p.err.JOPEN", e.getMessage()), e);
                }
            }
        }
    }

    /* some static initializations */
    static
    {
        // The "monitor" localisation database is added once, when the class is loaded.
        Loc.addDatabase("monitor");
    }

    /**
     * Constructor. Here we create the subcomponents.
     */
    PL_TTasksMonitor()
    {
        // This uses a new, unshared filter context.
        this(new TM_TSimpleFilterContext());
    }
    
    /**
     * Constructor. Here we create the subcomponents.
     * @param a_context the table's simple filter context
     */
    public PL_TTasksMonitor(TM_TSimpleFilterContext a_context)
    {
        // The hide button shows only its icon, with no margin, border, fill or focus.
        iBHide.setMargin(new Insets(0,0,0,0));
        iBHide.setBorder(null);
        iBHide.setContentAreaFilled(false);
        iBHide.setFocusable(false);
        iBHide.setFocusPainted(false);
        
        //  create a blank table
        iTable = new TM_TTable();
        iTableContext = a_context;
        // The context is bound to the table before the model that uses the context is created.
        iTableContext.setTable(iTable);

        /* create the scroll data reader for the table's model; its proxies come with init */
        TM_TScrollDataReader reader = null;
        try
        {
            reader = new TM_TScrollDataReader(null);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            Msg.error(this, e.getMessage(), e);
        }

        // reader stays null if its construction threw. The error has already been reported and the
        // model is still built.
        iTableModel = new TM_TTableModel(reader, iTableContext);
        iTableModel.addPropertyChangeListener(iModelStateHandler);

        iTable.setTableModel(iTableModel);
        iTable.getSelectionModel().addListSelectionListener(new LSL());
        
        //  the list is presorted by request
        iTable.setUnsortable();
        
        if(!BG_TSystem.MAC_OS_X && !BG_TSystem.useWindows7LookAndFeel())
        {
            // Outside Mac OS X and the Windows 7 look, the table takes the panel's colours.
            iTable.setBackground(UIManager.getColor("Panel.background"));
            iTable.setForeground(UIManager.getColor("Panel.foreground"));
        }
        
        //  the border
        BG_TScrollPane containter = new BG_TScrollPane(iTable);
        setLayout(new GridBagLayout());

        if(BG_TSystem.MAC_OS_X)
        {
            //  avoid double border
            containter.setBorder(new EmptyBorder(0,0,0,0));
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1; gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            add(containter, gbc);
        }
        else if(BG_TSystem.useWindows7LookAndFeel())
        {            
            // The Windows 7 branch replaces the GridBagLayout with a BorderLayout, with the title
            // bar north and the table in the centre.
            setLayout(new BorderLayout());

            JPanel titleBar = new JPanel();
            titleBar.setLayout(new BoxLayout(titleBar, BoxLayout.X_AXIS));
            titleBar.setBorder(BG_TTheme.createTitleBorder());
            titleBar.add(Box.createHorizontalStrut(5));
            titleBar.add(new JLabel(Loc.translate("pl.lab.tm")));
            titleBar.add(Box.createHorizontalGlue());
            titleBar.add(iBHide);
            titleBar.add(Box.createHorizontalStrut(5));
            add(titleBar, BorderLayout.NORTH);

            //  avoid double border
            containter.setBorder(new EmptyBorder(0,0,0,0));
            add(containter, BorderLayout.CENTER);
        }
        else
        {
            GridBagConstraints gbc = new GridBagConstraints();
            //  add the label at the top
            gbc.insets = new Insets(0,1,0,0);
            gbc.weightx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(new JLabel(Loc.translate("pl.lab.tm")), gbc);
            gbc.insets = new Insets(1,0,0,1);
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            // The label is in row 0, column 0, and the hide button in column 1. The scroll pane
            // below spans both columns in row 1 and takes all extra space.
            gbc.gridx = 1;
            add(iBHide, gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            gbc.insets = new Insets(0,0,0,0);
            gbc.gridy = 1;
            gbc.weightx = 1; gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            
            add(containter, gbc);
        }
        
        //  setup average colmns
        iTable.setColumnSettings(getDefaultTableColumnsWithJob());

        //  table is presorted
        iTable.setSortingEnabled(false);
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
     */
    public void BGFree()
    {
        // After BGFree every field used by the other methods is null, so the panel must not be
        // used again.
        if(iTableModel != null)
            iTableModel.removePropertyChangeListener(iModelStateHandler);
        if(iTable != null)
            iTable.BGFree();
        if(iBHide != null)
            iBHide.setAction(null);

        iTableContext = null;
        iJob          = null;
        iTable        = null;
        iTableModel   = null;
        iFrameContext = null;
        iBHide        = null;
    }

    /**
     * Fetches the tasks again; the selected task stays selected.
     */
    public void refresh()
    {
        iTable.refresh();
    }

    /**
     * restore the table's column settings
     * @param a_props the stored settings (as getPreferences gives them)
     */
    public void setPreferences(Map<String, Object> a_props)
    {
        if(a_props != null)
            iTable.setColumnSettings(a_props.get(sTableCols));
    }
    
    /**
     * @return the table's column settings
     */
    public Map<String, Object> getPreferences()
    {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(sTableCols, iTable.getColumnSettings());
        return result;
    }

    /**
     * Passed here from the TFrameContext so that we can initialize ourself.
     * @param a_context this panel's frame context
     */
    public void init(PL_TFrameContext a_context)
    {
        iFrameContext = a_context;
        Object reader = iTableModel.getTableDataReader();
        if(reader instanceof TM_TScrollDataReader)
            ((TM_TScrollDataReader)reader).setProxyProvider(iFrameContext.GetProxyProvider());

        iTable.setEventConsumer(iFrameContext.GetTaskMonitorEventConsumer());

        // bind the close button to the corresponding Action
        iBHide.setAction(iFrameContext.GetViewTasksAction());
        iBHide.setIcon(BG_TImageIcon.LoadImageFor("close"));
        iBHide.setText(null);

        // Column 15 gets the action plug-in that the frame context provides for that column.
        iTable.setColumnActionPlugIns(15, iFrameContext.GetTMColActionPlugIn(15));

        // own actions: select columns and open job
        iAcColumns = new TaskAction("columns");
        iAcColumns.putValue(Action.NAME, Loc.translate("p.m.SELCOLS", Loc.translate("pl.lab.tm")));
        iAcColumns.setEnabled(true);

        iAcOpenJob = new TaskAction("openjob");
        iAcOpenJob.putValue(Action.NAME, Loc.translate("p.m.JOPEN"));
        iAcOpenJob.setEnabled(true);
        
        // Task Details Menu
        Hashtable<String, Action> actions = iTable.getTableActions();
        Action details = actions == null ? null : actions.get("details");
        JPopupMenu popup = iTable.getPopupMenu();
        if(details != null && popup != null)
        {
            JMenuItem details_item = new JMenuItem(details);
            // In the popup the details item shows neither an accelerator nor an icon.
            details_item.setAccelerator(null);
            details_item.setIcon(null);
            try
            {
                // If the popup rejects position 19, the details item is appended at the end
                // instead.
                popup.insert(details_item, 19);
            }
            catch(IllegalArgumentException _e)
            {
                popup.add(details_item); // otherwise just add to end of popup menu
            }
        }
    }

    /**
     * set the event consumer for the table.
     * @param a_consumer The event consumer to set.
     */
    public void setTaskMonitorEventConsumer(TM_IEventConsumer a_consumer)
    {
        iTable.setEventConsumer(a_consumer);
    }
    
    /**
     * Build the tasks menu
     * @return the tasks menu
     */
    public JMenu getMenu()
    {
        // The menu is built once, on the first call, from the table's actions.
        if(iMenu == null)
            iMenu =  new PL_TTasksMenu(iTable.getTableActions(), iTable.getOpenLogWithFileSelector());
        return iMenu;
    }

    /**
     * @return <code>false</code> if this panel is hidden
     */
    public boolean isShown()
    {
        return iShown;
    }

    /**
     * show/hide the panel but <b>don't </b> handle the frame where this panel contained 
     * @param a_state the new state of the panel
     */
    public void setShown(boolean a_state)
    {
        iShown = a_state;
        //  close the details dialog if table is hidden
        if(!iShown && iTable.getDetailsDialog() != null)
            iTable.getDetailsDialog().close();
        //  if shown select task from clipboard
        if(iShown && iFrameContext != null)
        {
            // This reselects the task that LSL stored under "Task", so a hidden and reshown panel
            // keeps its selection.
            String taskID = (String)iFrameContext.getClipboardElement("Task");
            if(taskID != null)
                iTable.selectTask(taskID);
        }
        //  togle menu state
        if(iAcColumns != null)
            iAcColumns.setEnabled(iShown);
    }

    /**
     * @return true while the table fetches tasks
     */
    public boolean isBusy()
    {
        return iBusy;
    }

   /**
    * check if the monitor table has the focus
    * @return true if it has
    */
    public boolean isTableFocused()
    {
        return iTable.hasFocus();
    }

   /**
    * Retrieve an action
    * @param a_actionID the id of the action to get
    * @return the action associated with the id in <code>actionID</code>.
    */
    public Action getAction(String a_actionID)
    {
        // "columns" is served here; the other ids are those of the table's actions.
        if("columns".equals(a_actionID))
            return iAcColumns;
        return iTable.getAction(a_actionID);
    }

    /**
     * User requested a delete operation - forward it to the table's delete action
     */
    public void performDeleteAction()
    {
        Action del = iTable.getAction("delete");
        // Delete is forwarded only when the table provides an enabled "delete" action.
        if(del != null && del.isEnabled())
        {
            del.actionPerformed(new ActionEvent(iTable, ActionEvent.ACTION_FIRST, "delete"));
        }
    }

    /**
     * ask the table to show the dialog to select the visible columns
     */
    public void columns()
    {
        iTable.showColumnSelectionDialog();
    }
    
    /**
     * select the task with the specified id
     * @param a_taskId the id of the task to select
     */
    public void selectTask(String a_taskId)
    {
        iTable.selectTask(a_taskId);
    }

    public JTable getTable()
    {
        return iTable;
    }

    /**
     * hide the close button of this panel
     */
    public void hideCloseButton()
    {
        if(iBHide != null)
        {
            iBHide.setVisible(false);
        }
    }

    private void setBusy(boolean a_busy)
    {
        if(iBusy != a_busy)
        {
            iBusy = a_busy;
            firePropertyChange("busy", !a_busy, a_busy);
        }
    }

    /**
     * Follows the state of the table model: busy while it opens its query or fetches a page.
     */
    private class ModelStateHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent a_evt)
        {
            Object state = a_evt.getNewValue();
            if(!(state instanceof Integer))
                return;
            int value = ((Integer)state).intValue();
            setBusy(value == BG_TTableModel.STATE_QUERY_OPENING || value == BG_TTableModel.STATE_PAGE_FETCHING);
        }
    }
    
    /**
     * Listener for the changes in table selection
     */
    private class LSL implements ListSelectionListener
    {
        /**
         * the selection is changing: store the selected task in the frame context
         * @param a_evt the event to check
         */
        public void valueChanged(ListSelectionEvent a_evt)
        {
            // if we are not adjusting and the component is visible, put the 
            // selected task in the Framecontexts repository
            if(!a_evt.getValueIsAdjusting() && iTable.isVisible() && iFrameContext != null)
            {
                TM_TTask sel = iTable.getSelectedTask();
                if(sel != null)
                {
                    iFrameContext.addClipboardElement("Task", sel.GetUniqueID());
                }
                else  // remove items 
                {
                    iFrameContext.clearClipboardElement("Task");
                }
            }
        }
    }
    
    /**
     * Let the taskmonitor show and/or modify the tasks of the given job. The job context may
     * also change within the same panel/frame context ....
     * @param a_job the job (context) whose tasks will be shown, or <code>null</code> to show all tasks
     */
    public void setJob(PL_TJobElement a_job)
    {
        // This traces each job change, with "null" standing for all jobs.
        PL_TDBG.Type(3, "PL_TTaskMonitor", "SetJob  : " + ((a_job == null)? "null" : a_job.getName()));

        //  show the job column when monitoring all jobs, hide it for a single job
        if(iJob != null && a_job == null)
            iTable.showColumn(28, 0);
        else if(iJob == null && a_job != null)
            iTable.hideColumn(28);

        //  add the select job from list menu to the popup menu 
        JPopupMenu popup = iTable.getPopupMenu();
        if(a_job == null && !iPopupGoToJobAdded)
        {
            if(popup != null && iAcOpenJob != null)
            {
                //  add open job action
                popup.insert(iAcOpenJob, 0);
                iPopupGoToJobAdded = true;
            }
        }
        else if(a_job != null && iPopupGoToJobAdded)
        {
            if(popup != null)
            {
                //  remove select job
                popup.remove(0);
                iPopupGoToJobAdded = false;
            }
        }
        
        iJob = a_job;

        // A null job clears both the filter and the JID, so the context matches the tasks of all
        // jobs.
        iTableContext.setFilterSet(iJob == null ? null : iJob.getTasksFilter());
        iTableContext.setJID(iJob == null ? null : iJob.GetWrapper().getJID());
        
        //  resort the table and set it to presorted
        iTable.refresh(iTableContext.getSorting());
        iTable.setUnsortable();

        iTable.setJob(a_job == null ? null : a_job.GetWrapper());
    }

    /**
     * @return a new column setting of the task table: every column hidden, width 50
     */
    private static Hashtable newColumnSettings()
    {
        Hashtable settings = new Hashtable(2);
        Vector cols = new Vector(sColumnCount);
        Vector widths = new Vector(sColumnCount);
        for(int i = 0; i < sColumnCount; ++i)
        {
            cols.addElement(Integer.valueOf(-1));
            widths.addElement(Integer.valueOf(50));
        }
        settings.put("Cols", cols);
        settings.put("Sizes", widths);
        return settings;
    }

    /**
     * Get the default table column setting
     * @return a collection with two vectors in it
     */
    public static Hashtable getDefaultTableColumns()
    {
        // The settings are created once and the same Hashtable is returned on every call, so
        // changes by a caller alter the defaults for all later callers.
        if(sColSettings == null)
        {
            Hashtable settings = newColumnSettings();
            Vector cols = (Vector)settings.get("Cols");
            // set default order and visibility: the value is the display position
            cols.setElementAt(Integer.valueOf(0), 8);
            cols.setElementAt(Integer.valueOf(1), 6);
            cols.setElementAt(Integer.valueOf(2), 14);
            cols.setElementAt(Integer.valueOf(3), 15);
            cols.setElementAt(Integer.valueOf(4), 20);
            cols.setElementAt(Integer.valueOf(5), 10);
            sColSettings = settings;
        }
        return sColSettings;
    }

    /** Same as getDefaultTableColumns. */
    public static Hashtable GetDefaultTableColumns()
    {
        return getDefaultTableColumns();
    }

    /**
     * Get the default table column setting
     * @return a collection with two vectors in it
     */
    public static Hashtable getDefaultTableColumnsWithJob()
    {
        if(sJobColSettings == null)
        {
            Hashtable settings = newColumnSettings();
            Vector cols = (Vector)settings.get("Cols");
            // The order matches the plain defaults, but the job column 28 takes position 1 and
            // shifts the others back by one, so column 10 ends at position 6.
            cols.setElementAt(Integer.valueOf(0), 8);
            cols.setElementAt(Integer.valueOf(1), 28);
            cols.setElementAt(Integer.valueOf(2), 6);
            cols.setElementAt(Integer.valueOf(3), 14);
            cols.setElementAt(Integer.valueOf(4), 15);
            cols.setElementAt(Integer.valueOf(5), 20);
            cols.setElementAt(Integer.valueOf(6), 10);
            sJobColSettings = settings;
        }
        return sJobColSettings;
    }

    /** Same as getDefaultTableColumnsWithJob. */
    public static Hashtable GetDefaultTableColumnsWithJob()
    {
        return getDefaultTableColumnsWithJob();
    }
    
    /**
     * Get the default table column setting
     * with Job IDs
     * @return a collection with two vectors in it
     */
    public static Hashtable<?,?> getDefaultTableColumnsWithJobAndShortID()
    {
        //  these settings are not cached
        Hashtable settings = newColumnSettings();
        Vector cols = (Vector)settings.get("Cols");
        // Column 1 is placed first, which puts column 10 at position 7.
        cols.setElementAt(Integer.valueOf(0), 1);
        cols.setElementAt(Integer.valueOf(1), 8);
        cols.setElementAt(Integer.valueOf(2), 28);
        cols.setElementAt(Integer.valueOf(3), 6);
        cols.setElementAt(Integer.valueOf(4), 14);
        cols.setElementAt(Integer.valueOf(5), 15);
        cols.setElementAt(Integer.valueOf(6), 20);
        cols.setElementAt(Integer.valueOf(7), 10);
        return settings;
    }

    /** Same as getDefaultTableColumnsWithJobAndShortID. */
    public static Hashtable<?,?> GetDefaultTableColumnsWithJobAndShortID()
    {
        return getDefaultTableColumnsWithJobAndShortID();
    }
}
