/*
 * Shows a modal dialog that lists the tickets of a job folder in a table, narrowed by input types
 * or a task list, a saved ticket filter and a search field, and returns what the user picked. The
 * static entry points build the dialog through createDialog and then call showDialog or
 * showDialog2, which block until the dialog closes and then read the selected rows. The static
 * fields carry the window size and table preferences from one dialog to the next. The chosen
 * filter is kept in the system property "pilot.ticketfilter" between dialogs. In launchable mode,
 * the Yes button label and the returned Option follow the root pane's "Window.alternate" property
 * and the menu-shortcut modifier, which a global key dispatcher tracks between addNotify and
 * removeNotify.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterComboBox;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

/**
 * Covers the deprecated PickTicket overloads that call each other and the modifier-mask calls in
 * KeyEventHandler.
 */
@SuppressWarnings("deprecation")
public class TGFS_TTicketPickDialog extends BG_TOptionDialog
{
    /**
     * Used as the preferred size until a dialog has been closed, and always as the minimum size.
     */
    private static Dimension sStartUpSize = new Dimension(650, 400);
    /**
     * Size of the last dialog closed through showDialog or showDialog2, shared by all instances so
     * the next dialog opens at that size; null until then.
     */
    private static Dimension sPrevSize;
    /**
     * Column preferences read from the table after a dialog closes and applied by build to the
     * next table.
     */
    private static Object sTablePreferences;

    private BG_TScopeEditor mScopeEditor;
    private TGFS_TBTicketTable mTable;

    /**
     * Kept as fields so that removeNotify unregisters the same instances that addNotify
     * registered.
     */
    private PropertyChangeListener mAlternateStateHandler = new AlternateStateHandler();
    private KeyEventDispatcher mKeyEventHandler = new KeyEventHandler();
    private TGFS_TPilotPlugInTEFilterProvider mFilterProvider;
    private PL_TFilterComboBox mFilterComboBox;

    /**
     * True only when opened through OpenOrLaunchTicket; it enables the Yes relabelling, the key
     * tracking and the Alt+Enter binding.
     */
    private boolean mLaunchable;
    /**
     * Whether the latest key event seen carried the menu-shortcut modifier (Ctrl on most
     * platforms, Command on macOS); it inverts the shuttle-mode preference in getLaunchOption and
     * updateYesButton.
     */
    private boolean mAlternate2;

    /**
     * The single point where every entry point constructs the dialog.
     */
    static private TGFS_TTicketPickDialog createDialog(Window aOwner, String aTitle, BG_TJFRef aJobFolderRef, String[] aInputTypes, Vector<String> aTaskList, boolean aIncludeGTickets, boolean aIncludeJFTickets, boolean aIncludeDefTickets, boolean aPublicTicketsOnly, boolean aLaunchable)
    {
        return new TGFS_TTicketPickDialog(aOwner, aTitle, aJobFolderRef, aInputTypes, aTaskList, aIncludeGTickets, aIncludeJFTickets, aIncludeDefTickets, aPublicTicketsOnly, aLaunchable);
    }

    /**
     * Lists tickets from all three sources and omits deprecated tasks.
     */
    @Deprecated
    static public String PickTicket(Window aOwner, String aTitle, BG_TJFRef aJobFolderRef, String aInputType, Vector<String> aTaskList)
    {
        return PickTicket(aOwner, aTitle, aJobFolderRef, aInputType, aTaskList, true, true, true);
    }

    @Deprecated
    static public String PickTicket(Window aOwner, String aTitle, BG_TJFRef aJobFolderRef, String aInputType, Vector<String> aTaskList, boolean aOmitDeprecated)
    {
        // Copies the vector only when it is about to be pruned, so that OmitDeprecatedTasks works
        // on a new vector and not on the caller's.
        Vector<String> taskList = aOmitDeprecated ? new Vector<String>(aTaskList) : aTaskList;
        if (aOmitDeprecated)
        {
            TGFS_TActions.OmitDeprecatedTasks(taskList);
        }

        return PickTicket(aOwner, aTitle, aJobFolderRef, aInputType, taskList, true, true, true);
    }

    /**
     * Lists all tickets, not only public ones.
     */
    @Deprecated
    static public String PickTicket(Window aOwner, String aTitle, BG_TJFRef aJobFolderRef, String aInputType, Vector<String> aTaskList, boolean aIncludeGTickets, boolean aIncludeJFTickets, boolean aIncludeDefTickets)
    {
        return PickTicket(aOwner, aTitle, aJobFolderRef, aInputType, aTaskList, aIncludeGTickets, aIncludeJFTickets, aIncludeDefTickets, false);
    }

    /**
     * @param aOwner - the parent window
     * @param aTitle - the title of the dialog
     * @param aJobFolderRef - the job folder
     * @param aInputType - if not null, only tickets for this input type are listed where aTaskList is ignored
     * @param aTaskList - list of tasks if aInputType is null. Only tickets corresponding to these tasks will be listed
     * @param aIncludeGTickets - includes public tickets?
     * @param aIncludeJFTickets - includes dynamic tickets?
     * @param aIncludeDefTickets - includes tickets from "definitions" folder in the user area?
     * @param aPublicTicketsOnly if true only public tickets are listed
     * @return  the name of the selected ticket (null if no ticket was selected)
     */
    static public String PickTicket(Window aOwner, String aTitle, BG_TJFRef aJobFolderRef, String aInputType, Vector<String> aTaskList, boolean aIncludeGTickets, boolean aIncludeJFTickets, boolean aIncludeDefTickets, boolean aPublicTicketsOnly)
    {
        // A single input type is wrapped into an array; null makes build fall back to the task
        // list.
        String[] inputTypes = (aInputType != null) ? new String[] { aInputType } : null;

        // Not launchable, so the Yes label stays as the option dialog sets it; showDialog blocks
        // because the dialog is modal.
        String[] res = createDialog(aOwner, aTitle, aJobFolderRef, inputTypes, aTaskList, aIncludeGTickets, aIncludeJFTickets, aIncludeDefTickets, aPublicTicketsOnly, false).showDialog();

        // Only the first selected name is returned, even if the table allows several rows to be
        // selected.
        return (res != null) ? res[0] : null;
    }

    /**
     * This function allows you to pick multiple tickets.
     * If nothing is selected, or the dialog is not confirmed, null is returned.
     * @param aOwner - the owning window
     * @param aTitle - the dialog title
     * @param aJobFolderRef - the jobfolder from which to list the tickets
     * @param aFiles - the files. The selected tickets should "fit" these files and/or folder
     * @return an array of object arrays.
     * <p>
     * Each object array itself contains the following (type : description)<br>
     * [String : ticketfilename(with path, relative to master location)]<br>
     * [String : description]<br>
     * [BG_TDate : creationdate]<br>
     * [Boolean : isjobfolderoverride]<br>
     * [BG_TJFRef : ticketRef]<br>
     * [BG_TDate : lasteditedDate]<br>
     * [BG_TJFRef : ticketParentJobFolderRef](!= aJobfolderRef if ticket is reference an external ticket folder)<br>
     * [BG_TJFRef : ticketMasterParentJobFolderRef]<br>
     * [String : ticketParentJobFolderName]<br>
     * [String : ticketMasterParentJobFolderName]<br>
     * [String : ticketName](name without path, but also contains less abstract info than first entry, e.g. the extension)<br>
     * [String : ticketInputType]<br>
     * [String : ticketTags]
     */

    static public Object[] PickTickets2(Window aOwner, String aTitle, BG_TJFRef aJobFolderRef, BG_TFileInfo[] aFiles)
    {
        String[] inputTypes;
        Vector<String> taskList;

        // With files, the ticket types are derived from them and the task list is dropped, so
        // build filters by input type; with null or no files, every action is listed.
        if (aFiles != null && aFiles.length > 0)
        {
            inputTypes = TGFS_TActions.CalculateTypes(aFiles);
            taskList = null;
        }
        else
        {
            inputTypes = null;
            taskList = new Vector<String>(40);
            TGFS_TActions.FillWithAllActions(taskList);
        }

        // Whether only public tickets are listed depends on TGFS_TUtl.canListPublicTicketsOnly.
        TGFS_TTicketPickDialog dlg = createDialog(aOwner, aTitle, aJobFolderRef, inputTypes, taskList, true, true, true, TGFS_TUtl.canListPublicTicketsOnly(), false);

        // Must be set before showing, so that the user can pick several rows; showDialog2 then
        // returns one raw value array per row.
        dlg.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        return dlg.showDialog2();
    }

    /**
     * What the user confirmed: LAUNCH when the root pane's "Window.alternate" property is
     * Boolean.TRUE, otherwise SUBMIT or OPEN, decided by the shuttle-mode preference and the
     * modifier key.
     */
    static public enum Option
    {
        OPEN, LAUNCH, SUBMIT
    }

    /**
     * Pairs the full ticket name with the Option that was in effect when the dialog closed.
     */
    static public class Choice
    {
        private String mTicketName;
        private Option mOption;

        public Choice(String ticketName, Option option)
        {
            mTicketName = ticketName;
            mOption = option;
        }

        public String getTicketName()
        {
            return mTicketName;
        }

        public Option getOption()
        {
            return mOption;
        }
    }

    /**
     * Returns null on cancel or when no row was selected; the option is read after the dialog has
     * closed, so it reflects the last state of the property and the modifier.
     */
    static public Choice OpenOrLaunchTicket(Window aOwner, String aTitle, BG_TJFRef aJobFolderRef, String aInputType, Vector<String> aTaskList, boolean aIncludeGTickets, boolean aIncludeJFTickets, boolean aIncludeDefTickets, boolean aPublicTicketsOnly)
    {
        String[] inputTypes = (aInputType != null) ? new String[] { aInputType } : null;
        TGFS_TTicketPickDialog dlg = createDialog(aOwner, aTitle, aJobFolderRef, inputTypes, aTaskList, aIncludeGTickets, aIncludeJFTickets, aIncludeDefTickets, aPublicTicketsOnly, true);

        String[] tname = dlg.showDialog();

        if (tname != null)
        {
            Option option = dlg.getLaunchOption();
            return new Choice(tname[0], option);
        }
        else
        {
            return null;
        }
    }

    /**
     * pack in build uses this, so a new dialog takes the size of the previously closed one.
     */
    @Override
    public Dimension getPreferredSize()
    {
        return (sPrevSize != null) ? sPrevSize : sStartUpSize;
    }

    @Override
    public void addNotify()
    {
        // The superclass runs first so that the root pane and the native peer exist before they
        // are used.
        super.addNotify();

        if (mLaunchable)
        {
            // Only Boolean.TRUE counts as alternate; null or any other value gives the OPEN label.
            boolean isAlternate = Boolean.TRUE.equals(getRootPane().getClientProperty("Window.alternate"));
            if (isAlternate)
                getYesButton().setText(Loc.translate("tgf.caption.LAUNCH"));
            else
                getYesButton().setText(Loc.translate("applications.caption.OPEN"));
        }

        KeyboardFocusManager kfman = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Removing before adding keeps the focus manager from holding the dispatcher twice if
        // addNotify runs again.
        kfman.removeKeyEventDispatcher(mKeyEventHandler);
        kfman.addKeyEventDispatcher(mKeyEventHandler);

        getRootPane().addPropertyChangeListener("Window.alternate", mAlternateStateHandler);
    }

    @Override
    public void removeNotify()
    {
        // Unregistering stops the application-wide dispatcher from tracking keys and from keeping
        // a reference to this dialog after it goes away.
        getRootPane().removePropertyChangeListener("Window.alternate", mAlternateStateHandler);

        KeyboardFocusManager kfman = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfman.removeKeyEventDispatcher(mKeyEventHandler);

        super.removeNotify();
    }

    private TGFS_TTicketPickDialog(Window aOwner, String aTitle, BG_TJFRef aJobFolderRef, String[] aInputTypes, Vector<String> aTaskList, boolean aIncludeGTickets, boolean aIncludeJFTickets, boolean aIncludeDefTickets, boolean aPublicTicketsOnly, boolean aLaunchable)
    {
        super(aOwner);
        setTitle(aTitle);
        // Modal, so setVisible(true) in showDialog blocks until the user closes the dialog.
        setModal(true);

        build(aJobFolderRef, aInputTypes, aTaskList, aIncludeGTickets, aIncludeJFTickets, aIncludeDefTickets, aPublicTicketsOnly, aLaunchable);
    }

    private void build(BG_TJFRef aJobFolderRef, String[] aInputTypes, Vector<String> aTaskList, boolean aIncludeGTickets, boolean aIncludeJFTickets, boolean aIncludeDefTickets, boolean aPublicTicketsOnly, boolean aLaunchable)
    {
        // The fields stay reachable after disposal, so showDialog can still read the size, the
        // table and the option.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        mLaunchable = aLaunchable;

        mFilterProvider = new TGFS_TPilotPlugInTEFilterProvider();
        mFilterComboBox = new PL_TFilterComboBox(mFilterProvider);
        mFilterComboBox.setEmptyValueText(Loc.translate("tgf.nofilter"));

        final BG_TSearchField sf = new BG_TSearchField();

        // The same property names are passed as both constructor arguments of the scope editor.
        String[] properties = new String[] { "TaskType", "TicketName", "Tags", "Description", "User", "MasterLocation" };
        mScopeEditor = new BG_TScopeEditor(properties, properties);
        mScopeEditor.setSearchField(sf);

        mTable = new TGFS_TBTicketTable();

        //the list is not very userfriendly if the $fullticketname$ get's displayed
        //remove it!
        TableColumnModel cm = mTable.getColumnModel();
        // removeColumn only takes the column out of the view; the model keeps it, and the later
        // view indices (move 1 to 0, hide 6 and 7) count from the shortened view.
        mTable.removeColumn(cm.getColumn(0));

        //move the tatflow (posoition 1) column to first position
        mTable.moveColumn(1, 0);

        //hide the gridflow id and jobfolder column
        BG_TColumnUtilities.hideColumn(mTable, 6);
        BG_TColumnUtilities.hideColumn(mTable, 7);

        ((TGFS_TTicketSelectionModel) mTable.getModel()).SetIncludeGTickets(aIncludeGTickets);
        ((TGFS_TTicketSelectionModel) mTable.getModel()).SetIncludeJFTickets(aIncludeJFTickets);
        ((TGFS_TTicketSelectionModel) mTable.getModel()).SetIncludeDefTickets(aIncludeDefTickets);
        ((TGFS_TTicketSelectionModel) mTable.getModel()).SetPublicTicketsOnly(aPublicTicketsOnly);

        // Applies the previous dialog's column settings before the data is loaded; the value is
        // null for the first dialog.
        mTable.setPreferences(sTablePreferences);

        try
        {
            // A failure is only printed; the dialog is still shown with whatever the table holds.
            mTable.SetJobFolder(aJobFolderRef);
        }
        catch (Exception aCaughtException)
        {
            aCaughtException.printStackTrace();
        }

        try
        {
            // Input types take precedence; the task list is used only when no types are given.
            if (aInputTypes != null)
            {
                mTable.SetInputType(aInputTypes);
            }
            else
            {
                mTable.SetTaskList(aTaskList);
            }
        }
        catch (Exception aCaughtException)
        {
            aCaughtException.printStackTrace();
        }

        // filters
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        // The filter combo goes at the line start and the search field at the line end, which
        // follow the component orientation.
        topPanel.add(mFilterComboBox, BorderLayout.BEFORE_LINE_BEGINS);
        topPanel.add(sf, BorderLayout.AFTER_LINE_ENDS);

        JScrollPane sp = new BG_TScrollPane(mTable);
        // Colouring the viewport like the table makes the empty area below the last row match it.
        sp.getViewport().setBackground(mTable.getBackground());
        sp.getViewport().setForeground(mTable.getForeground());

        JPanel pt = new JPanel();
        pt.setLayout(new BorderLayout(0, 7));
        pt.add(BorderLayout.PAGE_START, topPanel);
        pt.add(BorderLayout.CENTER, sp);

        // On macOS the side insets move from the content to the top panel, so the scroll pane
        // spans the full width with only top and bottom lines, and the top gap becomes 7.
        if (BG_TSystem.MAC_OS_X)
        {
            Insets insets = getContentInsets();
            sp.setBorder(new MatteBorder(1, 0, 1, 0, BG_TTableBorder.TOP_COLOR));
            topPanel.setBorder(new EmptyBorder(0, insets.left, 0, insets.right));
            setContentInsets(new Insets(7, 0, insets.bottom, 0));
        }

        setContent(pt);

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // The dialog cannot be shrunk below 650 by 400, so sPrevSize is never smaller than that
        // either.
        setMinimumSize(sStartUpSize);

        // Disabled until ListSelectionHandler sees a selected row.
        getYesButton().setEnabled(false);

        // Sizes the window from getPreferredSize, that is the previous size or the startup size.
        pack();

        //we need to remove the RETURN keystroke from the ticket table(otherwise you can't open any ticket
        //by hitting return (because the button itself is not visible very often!)
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // The table's Enter binding is removed from its own map and its parent map, since either
        // may hold it; otherwise the table would consume Enter and the dialog could not be
        // confirmed from the keyboard.
        InputMap im = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.remove(key);
        im.getParent().remove(key);

        // A change of filter or of the search scope both recompute the combined predicate in
        // updatePredicate.
        mFilterComboBox.addPropertyChangeListener("selectedFilterID", new TicketFilterHandler());
        mScopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());

        mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        // A double click on a selected row confirms the dialog like Yes.
        mTable.addMouseListener(new DoubleClickHandler());

        if (aLaunchable)
        {
            getYesButton().setText(Loc.translate("applications.caption.OPEN"));
            // Alt+Enter anywhere in the window triggers AlternateDefaultAction, which clicks Yes.
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK), "alternateDefaultlAction");
            getRootPane().getActionMap().put("alternateDefaultlAction", new AlternateDefaultAction());
        }

        // The search field gets the initial focus, so the user can type at once.
        sf.requestFocusInWindow();
    }

    /**
     * Called by PickTickets2 before the dialog is shown.
     */
    private void setSelectionMode(int aMode)
    {
        mTable.setSelectionMode(aMode);
    }

    private String[] showDialog()
    {
        // A null reference centres the dialog on the screen.
        setLocationRelativeTo(null);

        // The saved filter is applied before the dialog becomes visible.
        restoreFilter();

        // Blocks here until the user closes the dialog.
        setVisible(true);

        // Stored for the next instance, whatever the user chose.
        sPrevSize = getSize();
        sTablePreferences = mTable.getPreferences();

        // Null on cancel, and also when Yes was pressed with no row selected.
        return getOption() == BG_TOptionPane.Option.YES ? getSelectedTickets() : null;
    }

    /**
     * Same sequence as showDialog, but it returns raw row values through getSelectedTickets2.
     */
    private Object[] showDialog2()
    {
        setLocationRelativeTo(null);

        restoreFilter();

        setVisible(true);

        sPrevSize = getSize();
        sTablePreferences = mTable.getPreferences();

        return getOption() == BG_TOptionPane.Option.YES ? getSelectedTickets2() : null;
    }

    /**
     * For example, if shuttle mode is preferred and the modifier is not held, the result is
     * SUBMIT; if it is held, the preference is inverted and the result is OPEN.
     */
    private Option getLaunchOption()
    {
        Object alternate = getRootPane().getClientProperty("Window.alternate");
        Option res;

        if (Boolean.TRUE.equals(alternate))
        {
            res = Option.LAUNCH;
        }
        else
        {
            boolean present = TGFS_TUtl.isShuttleModePreferred();
            if (mAlternate2)
            {
                present = !present;
            }

            res = present ? Option.SUBMIT : Option.OPEN;
        }

        return res;
    }

    /*
     * restore the last selected ticket filter
     */
    private void restoreFilter()
    {
        // TicketFilterHandler stores the text "null" for "no filter", and this maps it back to a
        // null id.
        String fid = System.getProperty("pilot.ticketfilter");
        if ("null".equals(fid))
        {
            fid = null;
        }

        mFilterComboBox.setSelectedFilterID(fid);
    }

    /**
     * Returns one full ticket name per selected row, or null when none is selected.
     */
    private String[] getSelectedTickets()
    {
        String[] res = null;

        int[] srows = mTable.getSelectedRows();

        if (srows.length > 0)
        {
            res = new String[srows.length];

            for (int i = 0; i < srows.length; i++)
            {
                res[i] = mTable.getFullTicketNameAt(srows[i]);
            }
        }

        return res;
    }

    private void updatePredicate()
    {
        // The scope predicate from the search field is ANDed with the selected filter's predicate.
        BG_IPredicate scopePredicate = mScopeEditor.getPredicate();

        BG_IPredicate predicate = null;

        String selectedFilterID = mFilterComboBox.getSelectedFilterID();
        if (selectedFilterID != null)
        {
            // An id that the provider no longer knows is ignored, as if no filter were selected.
            PL_TFilter selectedFilter = (PL_TFilter) mFilterProvider.getFilters().get(selectedFilterID);
            if (selectedFilter != null)
            {
                predicate = (BG_IPredicate) selectedFilter.getPredicate();
            }
        }

        //build a compound predicate
        BG_IPredicate p = null;
        // For both predicates p is their AND, for one it is that predicate alone, and for neither
        // it is null.
        if (scopePredicate != null && predicate != null)
        {
            p = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { scopePredicate, predicate });
        }
        else if (scopePredicate != null)
        {
            p = scopePredicate;
        }
        else if (predicate != null)
        {
            p = predicate;
        }

        TGFS_TTicketSelectionModel model = (TGFS_TTicketSelectionModel) mTable.getModel();

        model.setPredicate(p);
    }

    /**
     * For each selected row, copies the raw model values of columns 0 to 14 into an array; it
     * returns null when nothing is selected.
     */
    private Object[] getSelectedTickets2()
    {
        Object[] res = null;

        int[] srows = mTable.getSelectedRows();

        if (srows.length > 0)
        {
            res = new Object[srows.length];

            TGFS_TTicketSelectionModel tm = (TGFS_TTicketSelectionModel) mTable.getModel();

            for (int i = 0; i < srows.length; i++)
            {
                //check number of columns!!!
                Object[] o = new Object[15];

                for (int j = 0; j < o.length; j++)
                {
                    o[j] = tm.getRawValueAt(srows[i], j);
                }

                res[i] = o;
            }
        }

        return res;
    }

    /**
     * Clicks Yes only when it is enabled and visible, so Alt+Enter does nothing without a
     * selection; doClick shows the press for 100 ms.
     */
    private class AlternateDefaultAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent aActionEvent)
        {
            if (getYesButton().isEnabled() && getYesButton().isVisible())
            {
                getYesButton().doClick(100);
            }
        }
    };

    private class AlternateStateHandler implements PropertyChangeListener
    {
        /**
         * Relabels Yes whenever the root pane's "Window.alternate" property changes.
         */
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            if (mLaunchable)
            {
                updateYesButton();
            }
        }
    }

    /**
     * While registered it sees every key event in the application; returning false lets each event
     * go on to its normal target.
     */
    private class KeyEventHandler implements KeyEventDispatcher
    {
        @Override
        public boolean dispatchKeyEvent(final KeyEvent aEvent)
        {
            if (mLaunchable)
            {
                try
                {
                    // The flag follows the modifier state that the latest key event reports, so
                    // pressing the shortcut key sets it and an event without the key clears it.
                    boolean alt = (aEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;

                    // The label is updated only when the flag flips, not on every keystroke.
                    if (mAlternate2 != alt)
                    {
                        mAlternate2 = alt;

                        updateYesButton();
                    }
                }
                catch (Exception aEx)
                {
                    aEx.printStackTrace();
                }
            }
            return false;
        }
    }

    private class TicketFilterHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            // The predicate is refreshed first, and then the choice is saved for restoreFilter in
            // later dialogs.
            String fid = (String) aEvent.getNewValue();

            refresh();

            if (fid != null)
            {
                System.setProperty("pilot.ticketfilter", fid);
            }
            else
            {
                // Stored as the text "null" because System.setProperty rejects a null value.
                System.setProperty("pilot.ticketfilter", "null");
            }
        }

        private void refresh()
        {
            updatePredicate();
        }
    }

    private class PredicateChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            updatePredicate();
        }
    }

    private class ListSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent aSelectionEvent)
        {
            // Guards against a missing Yes button.
            if (getYesButton() != null)
            {
                // getSelectedRow is -1 when nothing is selected, which disables Yes.
                getYesButton().setEnabled(mTable.getSelectedRow() >= 0);
            }
        }
    }

    private class DoubleClickHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent aMouseEvent)
        {
            // A selected row is required, so a double click does nothing when no row is selected.
            if (aMouseEvent.getClickCount() > 1 && mTable.getSelectedRow() >= 0)
            {
                yes();
            }
        }
    }

    /**
     * With the modifier held, the label names the opposite of the shuttle preference: if shuttle
     * mode is not preferred it offers public parameters, otherwise all parameters.
     */
    private void updateYesButton()
    {
        Object alternate = getRootPane().getClientProperty("Window.alternate");
        if (Boolean.TRUE.equals(alternate))
        {
            getYesButton().setText(Loc.translate("tgf.caption.LAUNCH"));
        }
        else
        {
            if (mAlternate2)
            {
                boolean present = !TGFS_TUtl.isShuttleModePreferred();
                if (present)
                    getYesButton().setText(Loc.translate("tgf.caption.OPEN_WITH_PUBLIC_PARAMETERS"));
                else
                    getYesButton().setText(Loc.translate("tgf.caption.OPEN_WITH_ALL_PARAMETERS"));
            }
            else
            {
                getYesButton().setText(Loc.translate("applications.caption.OPEN"));
            }
        }
    }
}
