/*
 * Provides a Swing find window in which the user edits job filters in a tabbed filter editor, runs
 * a search that fills a job table, and picks a job to hand to registered listeners. The window
 * starts with only the filter area. A successful Find saves the editor into the filter model,
 * loads the table from the resulting DB filter set and rebuilds the content pane with the results
 * below it; New or opening a saved filter collapses it again. Named filter sets are kept as one
 * Hashtable in the configuration server under a single key, read by RetrieveFilters and written
 * back whole by SaveFilter. Menu items and buttons route through FilterAction, which dispatches on
 * the action command string, while inner listeners keep the Stop button, job count label and
 * Select action in step with the table.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PL_TFindDialog extends JFrame implements BG_IFreeable
{
    /**
     * Configuration server key under which the whole table of saved filters, name to filter
     * Hashtable, is read and written.
     */
    public final static String sCFSKey = "Resources/PilotPlus/JFilters";

    /**
     * Action command strings that FilterAction.actionPerformed compares with equals, so each must
     * stay distinct. Note that iAcOpen carries sAcSelect, while sAcOpen belongs to the load-filter
     * menu item.
     */
    private final static String sAcOpen   = "O";
    private final static String sAcSelect = "Se";
    private final static String sAcSave   = "Sa";
    private final static String sAcClose  = "C";
    private final static String sAcFind   = "D";
    private final static String sAcStop   = "St";
    private final static String sAcNew    = "N";

    /**
     * Results area, holding the job count label and the scrolled table; it is added to the content
     * pane only in full mode.
     */
    private JPanel iResultsPanel;
    private JPanel iFilterPanel;
    private PL_TJobTable iJobTable;
    /**
     * Starts at a count of zero and is rewritten by PPCL when the table model reports a finished
     * or empty query.
     */
    private JLabel  iJobCountLabel = new JLabel(Loc.translate("pl.JOBS_FOUND","0"));

    /**
     * The two window sizes that getPreferredSize hands to pack. CreateFullPanel copies the current
     * width into the one it switches to, so only the height really changes between modes.
     */
    private Dimension iLargeSize = new Dimension(600,900);
    private Dimension iSmallSize = new Dimension(600,500);
    /**
     * True while only the filter panel is shown; it selects which size getPreferredSize returns.
     */
    private boolean iSmall = true;

    private PL_TFilterModel iFilterModel; // used to initiate DB-request

    /**
     * Filter editor bound to iFilterModel; its SaveFilters call must run before the model is read,
     * or the model lacks the user's latest edits.
     */
    private FE_TTabbedPane iTabbedPane;
    /**
     * Select-job action, shared by the Job menu, the popup menu and the Ctrl or Cmd+O shortcut;
     * LSL enables it only for a single selected row.
     */
    private Action iAcOpen;
    /**
     * New action, enabled only while the results area is shown.
     */
    private Action iAcNew;
    private JButton iFindButton;
    private JButton iStopButton;
    private boolean iCentered = false;
    private ML iML;

    private JPopupMenu iPMenu;
    
    /**
     * Created at the start of Build, so listeners can be added as soon as the constructor returns.
     */
    EventListenerList iListeners;    
            
    /**
     * Builds the whole window; the window is not shown here, so the caller must call setVisible.
     */
    public PL_TFindDialog() throws Exception 
    {
        super(Loc.translate("pl.filters"));
        setIconImage(BG_TImageIcon.LoadImageFor("find").getImage());
        Build();
    }
    
    public void addJobOpenListener(PL_IFindJobSelectionListener _listener)
    {
        iListeners.add(PL_IFindJobSelectionListener.class, _listener);
    }
    
    public void removeJobOpenListener(PL_IFindJobSelectionListener _listener)
    {
        iListeners.remove(PL_IFindJobSelectionListener.class, _listener);
        
    }
    
    /**
     * EventListenerList stores class and listener pairs in one flat array, so the loop steps back
     * by two from the last pair and calls each matching listener. The listener added last is
     * notified first. _aJobE is passed through as given, even if no row is selected.
     */
    protected void fireJobOpen(PL_TJobElement _aJobE)
    {
        Object[] listeners = iListeners.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) 
        {
            if (listeners[i]==PL_IFindJobSelectionListener.class)
            {
                ((PL_IFindJobSelectionListener)listeners[i+1]).openJob(_aJobE);
            }
        }
        
    }
    
    /**
     * Assembles the table, the filter editor, the actions, the menus and both panels, then shows
     * the window in filter-only mode. A failure while creating the table is reported in a message
     * box instead of being thrown out of the constructor.
     */
    private void Build()
    {
     
        iListeners = new EventListenerList();

        
        JScrollPane pane = new JScrollPane();
        
        try
        {
            iML = new ML();

            iJobTable = new PL_TJobTable();
            // The mouse listener handles double-click open and the right-click popup on the table.
            iJobTable.addMouseListener(iML);

            pane.getViewport().setView(iJobTable);
            pane.getViewport().setBackground(iJobTable.getBackground());
            // Selection changes drive whether Select is enabled, and the model's QUERY property
            // changes drive the Stop button and the count label.
            iJobTable.getSelectionModel().addListSelectionListener(new LSL());
            ((BG_TTableModel) iJobTable.getModel()).addPropertyChangeListener(new PPCL());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Msg.error(this, Loc.translate("p2.err.JOB_TABLE", e.toString()), e);
        }



        JLabel label = new JLabel(Loc.translate("pl.lab.findjobs"));

        iFilterModel = new PL_TFilterModel();
        iTabbedPane = new FE_TTabbedPane(iFilterModel);


        // simple buttons (not filter-related)
        iAcOpen = new FilterAction(Loc.translate("p.ac.select"),null,null,sAcSelect);
        iAcOpen.setEnabled(false);
        // getMenuShortcutKeyMask gives the platform menu modifier, so the shortcut is Ctrl+O on
        // most systems and Cmd+O on macOS.
        iAcOpen.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        // filter-related buttons
        FilterAction aCLOSEWIN = new FilterAction(Loc.translate("p.m.CLOSEWIN"),null,null,sAcClose);
        FilterAction aCLOADFILT = new FilterAction(Loc.translate("p.ac.open"),null,null,sAcOpen);
        FilterAction aCSAVEFILT = new FilterAction(Loc.translate("p.ac.save"),null,null,sAcSave);
        FilterAction aCDOFILT = new FilterAction(Loc.translate("p.ac.find"),null,null,sAcFind);
        Action aCSTOPFILT = new FilterAction(Loc.translate("p.ac.stop"),null,null,sAcStop);
        // Stop stays disabled until the table model reports a query state that PPCL maps to
        // enabled.
        aCSTOPFILT.setEnabled(false);
        iAcNew = new FilterAction(Loc.translate("p.ac.new"),null,null,sAcNew);
        // New only makes sense once results are shown; CreateFullPanel toggles it.
        iAcNew.setEnabled(false);

        JMenuBar mb = new JMenuBar();
        JMenu jobMenu = new JMenu(Loc.translate("p.m.JOB"));
        jobMenu.add(iAcOpen);
        jobMenu.add(aCLOSEWIN);
        mb.add(jobMenu);
        JMenu filterMenu = new JMenu(Loc.translate("p.m.filter"));
        filterMenu.add(aCLOADFILT);
        filterMenu.add(aCSAVEFILT);
        mb.add(filterMenu);


        iFindButton = new JButton(aCDOFILT);
        iStopButton = new JButton(aCSTOPFILT);
        JButton newButton = new JButton(iAcNew);

        JPanel buttonPanel = new JPanel(new GridLayout(3, 1,5,5));
        buttonPanel.add(iFindButton);
        buttonPanel.add(iStopButton);
        buttonPanel.add(newButton);

        // Row 0 holds the caption and row 1 holds the tabbed pane, which takes all spare width and
        // height. The button column sits to its right in row 1 without stretching.
        iFilterPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.insets = new Insets(0,0,0,0);
        gbConstraints.gridx=0;
        gbConstraints.gridy=0;
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.anchor= GridBagConstraints.NORTHWEST;
        iFilterPanel.add(label,gbConstraints);
        gbConstraints.gridy=1;
        gbConstraints.fill=GridBagConstraints.BOTH;
        gbConstraints.weightx=1.0;
        gbConstraints.weighty=1.0;
        // The constraints object is reused, so this top inset of 2 also applies to the button
        // panel added below.
        gbConstraints.insets.top=2;

        iFilterPanel.add(iTabbedPane,gbConstraints);

        // Same row as the tabbed pane, next column. Weights are reset to zero so the tabbed pane
        // keeps all the extra space.
        gbConstraints.gridx=1;
        gbConstraints.fill=GridBagConstraints.NONE;
        gbConstraints.anchor= GridBagConstraints.NORTH;
        gbConstraints.weightx=0.0;
        gbConstraints.weighty=0.0;
        gbConstraints.insets.left=6;
        iFilterPanel.add(buttonPanel,gbConstraints);


        // Create the "result" part of the Find Dialog which contains the table
        iResultsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0,0,0,0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;

        // Count label in row 0. The scroll pane in row 1 gets weight 1 in both directions, so it
        // absorbs all spare space of the results area.
        iResultsPanel.add(iJobCountLabel,gbc);
        gbc.insets.top=2;
        gbc.gridy=1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx=1.0;
        gbc.weighty=1.0;
        iResultsPanel.add(pane,gbc);


        // Starts in filter-only mode; iSmall is already true, so no size switch happens here.
        CreateFullPanel(false);
        
        setJMenuBar(mb);
        pack();        
    }

    /**
     * Focus goes to the filter editor each time visibility changes, including when the window is
     * hidden.
     */
    public void setVisible(boolean _aB)
    {
        super.setVisible(_aB);
        iTabbedPane.grabFocus();
    }
    
    /**
     * Rebuilds the content pane for one of two modes. false means the filter panel alone,
     * stretched to fill. true means the filter panel in row 0 with no vertical weight and the
     * results panel in row 1 taking the spare height. A size switch happens only on a real mode
     * change: if the window is 750 wide in small mode, switching to full sets iLargeSize to
     * 750x900. pack then applies that size through the overridden getPreferredSize.
     */
    private void CreateFullPanel(boolean _bIsFull)
    {

        // Clearing the content pane first lets the mode switch re-add the panels without
        // duplicates.
        getContentPane().removeAll();
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbConstraints.weightx = 1;
        // In filter-only mode the filter panel gets weighty 1; in full mode it keeps the default
        // 0, so the results panel below gets the extra height.
        if (!_bIsFull)
        {
            gbConstraints.weighty=1.0;
            gbConstraints.fill = GridBagConstraints.BOTH;
            iFilterPanel.setBorder(new EmptyBorder(4,8,8,8));
        }
        else
        {
            gbConstraints.fill = GridBagConstraints.BOTH;
            iFilterPanel.setBorder(new EmptyBorder(4,8,8,8));
        }
        getContentPane().add(iFilterPanel,gbConstraints);

        // Read before pack so the user's current width carries over into the new mode.
        Dimension currentSize = getSize();

        if (_bIsFull)
        {
            if (iSmall)
            {
                iLargeSize.width=currentSize.width;
                setSize(iLargeSize);
                iSmall = false;
            }
            
            gbConstraints.weighty=1.0;
            gbConstraints.gridy = 1;
            gbConstraints.fill = GridBagConstraints.BOTH;

            iResultsPanel.setBorder(new EmptyBorder(0,8,8,8));
            getContentPane().add(iResultsPanel,gbConstraints);
        }
        else
        {
            if (!iSmall)
            {
                iSmallSize.width = currentSize.width;
                setSize(iSmallSize);
                iSmall = true;
            }
        }
        // pack uses this class's getPreferredSize, so the window takes the size stored for the
        // current mode.
        pack();
        
        if (_bIsFull)
        {
            iAcNew.setEnabled(true);
            if (!iCentered)
            {
                BGUtilities.centerWindow(this);
            }
        }
        else
        {
            iAcNew.setEnabled(false);
         }

        // Re-set after each rebuild so that Enter in the window triggers Find.
        getRootPane().setDefaultButton(iFindButton);
    }
    
    /**
     * Returns the stored Dimension object itself rather than a copy, so callers share it with the
     * mode switch.
     */
    public Dimension getPreferredSize()
    {
        if (iSmall)
        {
            return iSmallSize;
        }
        else
        {
            return iLargeSize;
        }
    }
    /**
     * Pushes the editor's pending edits into the model before reading the filter set; if the
     * editor cannot save, the exception goes to the caller.
     */
    public DB_TFilterSet GetCurrentFilterSet() throws Exception
    {
        iTabbedPane.SaveFilters();
        return iFilterModel.GetDBFilterSet();
    }

    /**
     * Same as GetCurrentFilterSet, but returns the model's filter Hashtable, which SaveFilter
     * stores in the configuration server.
     */
    public Hashtable GetCurrentFilter() throws Exception
    {
        iTabbedPane.SaveFilters();
        return iFilterModel.GetFilters();
    }


    /**
     * Asks for confirmation; on yes it clears the model's filters and the table rows, then
     * collapses to filter-only mode. Errors are only printed. The busy cursor is always turned off
     * in finally.
     */
    private void New()
    {
        BGUtilities.setGlobalBusyOn(getContentPane());
        try
        {
            if (Msg.yesno(this, Loc.translate("pl.CLEAR_SEARCH")) == Msg.YES)
            {
                iFilterModel.SetFilters(null);
                ((BG_TTableModel) iJobTable.getModel()).clear();
                CreateFullPanel(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(getContentPane());
        }
    }

    /**
     * Captures the current filter first, then loads the saved table, asks for a name and writes
     * the whole table back with the new entry. A name that is already in use overwrites the old
     * entry, because GiveNameDialog only returns it after the user confirms. The early returns
     * still pass through finally, so the busy cursor is cleared.
     */
    private void SaveFilter()
    {
        BGUtilities.setGlobalBusyOn(getContentPane());
        try
        {

            Hashtable current = GetCurrentFilter();

            Hashtable retrieved = RetrieveFilters();
            // null means RetrieveFilters has already shown an error; saving stops so the stored
            // filters are not replaced.
            if (retrieved == null)
            {
                return;
            }

            // Modal dialog: the constructor blocks until the user closes it, so GetName can be
            // read right after.
            GiveNameDialog lND = new GiveNameDialog(this, retrieved.keySet());
            String lName = lND.GetName();
            // null means Cancel, a window close, or a declined overwrite.
            if (lName == null)
            {
                return;
            }

            retrieved.put(lName, current);
            try
            {
                Finder.getConfigServer().SetAt(sCFSKey,retrieved);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Msg.error(PL_TFindDialog.this,Loc.translate("pl.ERR_SAVE_SEARCH",e.toString()),e);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Msg.error(this, Loc.translate("pl.ERR_CFS", e.toString()), e);
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(getContentPane());
        }
}

    /**
     * Loads a saved filter into the model. The editor is saved first so the model shows whether a
     * search is present. If one is, the user must confirm clearing it; if the model is empty, the
     * dialog opens without asking. The saved filter list then opens modally and its choice is set
     * on the model; Cancel yields null, which clears the filters.
     */
    private void OpenFilter()
    {
        BGUtilities.setGlobalBusyOn(getContentPane());

        Hashtable current = null;
        int dlgResult = 0;
        try
        {
            try
            {
                iTabbedPane.SaveFilters();
            }
            catch (FE_ECouldNotSave lE)
            {
                lE.printStackTrace();
                Msg.error(PL_TFindDialog.this,Loc.translate("filters.error",lE.GetMessage(), lE.GetName()),lE);
                return;
            }

            try
            {
                current = iFilterModel.GetFilters();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Msg.error(this, Loc.translate("filters.error",e.toString(), ""), e);
                return;
            }

            // With no current filters nothing is lost, so dlgResult stays 0 and the flow goes on
            // as if the user said yes.
            if (current == null || current.isEmpty())
            {
                dlgResult=0;
            }
            else
            {
                dlgResult = Msg.yesno(this, Loc.translate("pl.CLEAR_SEARCH"));
            }

            if (dlgResult == 0) // yes
            {
                // A non-null but empty filter table also clears the model and the table and
                // collapses the window.
                if (current != null)
                {
                    try
                    {
                        iFilterModel.SetFilters(null);
                        ((BG_TTableModel) iJobTable.getModel()).clear();
                        CreateFullPanel(false);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                Hashtable filters = RetrieveFilters();
                // A failed read has already shown an error; an empty table still lets the dialog
                // open with an empty list.
                if (filters == null)
                {
                    filters = new Hashtable();
                }

                OpenFilterDialog lOF = new OpenFilterDialog(this, filters);
                Hashtable newFilter = lOF.GetSelectedFilter();

                try
                {
                    // Runs even when the user cancelled, in which case newFilter is null.
                    iFilterModel.SetFilters(newFilter);
                }
                catch (Exception e)
                {
                    Msg.error(PL_TFindDialog.this, Loc.translate("pilot2.error.couldnotopenfilter", e.toString()), e);
                }
            }
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(getContentPane());
        }

    }


    /**
     * Reads the saved filter table from the configuration server. If the key has never been set,
     * which the server reports as a BG_EException with subclass name CFS_EValueNotSet, it creates
     * the branch, stores an empty table and returns that table. A value that is not a Hashtable
     * fails the cast and also lands in the error path.
     */
    private Hashtable RetrieveFilters()
    {
        Hashtable retrieved;
        CFS_TProxy cfs = Finder.getConfigServer();

        try
        {
            retrieved = (Hashtable) cfs.Get(sCFSKey);
        }
        catch (Exception e)
        {
            // Starts as an error and is cleared only when the missing-value case is repaired
            // successfully; if that repair throws, the error path still runs.
            boolean error = true;
            retrieved = new Hashtable();
            if (e instanceof BG_EException)
            {
                if (((BG_EException) e).GetSubClassName().equals("CFS_EValueNotSet"))
                {
                    try
                    {
                        cfs.BranchAt(sCFSKey);
                        cfs.SetAt(sCFSKey,retrieved);
                        error=false;
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
            // Any other failure is reported and null is returned, so a save does not store an
            // empty table over the saved filters.
            if (error)
            {
                e.printStackTrace();
                Msg.error(this, Loc.translate("pl.ERR_FILTERS", e.toString()), e);
                return null;
            }
        }
        return retrieved;
    }



    /**
     * One Action class for all menu items and buttons; the command string set in the constructor
     * selects the branch in actionPerformed. Icon and tooltip are optional and are skipped when
     * null.
     */
    class FilterAction extends AbstractAction
    {
        FilterAction(String _aName,Icon _aI, String _aShort, String _aActionCommand)
        {
            super(_aName);
            putValue(ACTION_COMMAND_KEY, _aActionCommand);
            if (_aI!=null) putValue(SMALL_ICON, _aI);
            if (_aShort!=null) putValue(SHORT_DESCRIPTION,_aShort);

        }

        public void actionPerformed(ActionEvent _aE)
        {
            // Dispatch uses equals on the command strings, so commands must match the constants
            // exactly.
            String lCommand = _aE.getActionCommand();

            // Find: save the editor, build the DB filter set, load the table and switch to full
            // mode. Busy is turned off in the catch when saving fails, because the finally below
            // only runs once saving has succeeded.
            if (lCommand.equals(sAcFind))
            {
                BGUtilities.setGlobalBusyOn(getContentPane());
                boolean bFiltersSaved=false;

                try
                {
                    iTabbedPane.SaveFilters();
                    bFiltersSaved=true;
                }
                catch (FE_ECouldNotSave lE)
                {
                    lE.printStackTrace();
                    Msg.error(PL_TFindDialog.this, Loc.translate("pl.ERR_SAVE", lE.GetMessage()), lE);
                    BGUtilities.setGlobalBusyOff(getContentPane());
                }

                if (bFiltersSaved)
                {
                    try
                    {
                        DB_TFilterSet filterSet = iFilterModel.GetDBFilterSet();
                        // Must precede CreateFullPanel(true) so that an exception leaves the
                        // window in its current mode with an error shown.
                        iJobTable.initialize(filterSet);
                        CreateFullPanel(true);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                        Msg.error(PL_TFindDialog.this, Loc.translate("pl.ERR_OPENFILTER", e1.toString()), e1);
                    }
                    finally
                    {
                        BGUtilities.setGlobalBusyOff(getContentPane());
                    }
                }
            }
            else if (lCommand.equals(sAcNew))
            {
                // New itself asks for confirmation and collapses the window.
                New();
            }
            else if (lCommand.equals(sAcStop))
            {
                ((BG_TTableModel) iJobTable.getModel()).clear();
            }
            else if (lCommand.equals(sAcSave))
            {
                // SaveFilter and OpenFilter manage their own busy cursor.
                SaveFilter();
            }
            else if (lCommand.equals(sAcOpen))
            {
                OpenFilter();
            }
            else if (lCommand.equals(sAcSelect))
            {
                // Select passes the table's selected job to the listeners and then hides the
                // window.
                fireJobOpen(iJobTable.getSelectedJob());
                setVisible(false);
                
            }
            else if (lCommand.equals(sAcClose))
            {
                setVisible(false);
            }

        }
    }

    /**
     * Modal list of the saved filter names. The constructor shows the dialog and returns only
     * after it is hidden or disposed, so GetSelectedFilter then holds the chosen Hashtable, or
     * null on Cancel or window close.
     */
    class OpenFilterDialog extends JDialog
    {
        Hashtable iSelectedFilter;
        Hashtable iFilters;
        OpenFilterDialog(Frame _aF, Hashtable _aMap)
        {
            super(_aF, Loc.translate("pl.open"));
            setModal(true);

            iFilters=_aMap;
            Build(_aMap);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            BGUtilities.centerWindow(this);
            setVisible(true);
        }

        private void Build(final Hashtable _aMap)
        {
            // The names are listed in Hashtable key order, which has no defined sorting.
            Set filterNames = _aMap.keySet();
            final JList list = new JList(new Vector(filterNames));

            JScrollPane pane = new JScrollPane(list);

            JButton okButton = new JButton(Loc.translate("applications.caption.OK"));
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    String selected = (String) list.getSelectedValue();
                    // nothing selected yet: keep the dialog open
                    if (selected == null)
                    {
                        return;
                    }
                    // Looked up by the displayed name in the same map the list was built from, so
                    // the key is always present.
                    iSelectedFilter = (Hashtable)_aMap.get(selected);
                    OpenFilterDialog.this.setVisible(false);
                }
            });

            JButton cancelButton = new JButton(Loc.translate("applications.caption.CANCEL"));
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    iSelectedFilter = null;
                    OpenFilterDialog.this.setVisible(false);
                }
            });

            JLabel label = new JLabel(Loc.translate("pl.lab.selectafilter"));


            JPanel buttonPanel = new JPanel(new GridLayout(1, 2,5,5));
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            JPanel content = new JPanel(new GridBagLayout());
            GridBagConstraints constr = new GridBagConstraints();
            constr.insets = new Insets(5,5,5,5);
            constr.gridx=0;
            constr.gridy=0;
            constr.anchor=GridBagConstraints.NORTHWEST;
            constr.weightx=1.0;
            constr.fill=GridBagConstraints.HORIZONTAL;

            content.add(label, constr);
            constr.gridy=1;
            constr.weighty=1.0;
            constr.fill=GridBagConstraints.BOTH;


            content.add(pane, constr);
            constr.gridy=2;
            constr.weightx=0.0;
            constr.weighty=0.0;
            constr.fill=GridBagConstraints.NONE;
            constr.anchor=GridBagConstraints.CENTER;
            content.add(buttonPanel,constr);
            setContentPane(content);
            pack();
        }

        /**
         * Fixed 200x300, which pack uses as the dialog size.
         */
        public Dimension getPreferredSize()
        {
            return new Dimension(200,300);
        }

        Hashtable GetSelectedFilter()
        {
            return iSelectedFilter;
        }
    }

    /**
     * Modal prompt for a filter name, with the existing names listed for reference. GetName
     * returns the typed text, or null on Cancel, a window close, or a declined overwrite.
     */
    class GiveNameDialog extends JDialog
    {
        String iName;
        Set iFilters;

        GiveNameDialog(Frame _aF, Set iSet)
        {
            super(_aF, Loc.translate("pl.savesearchasfilter"));
            setModal(true);

            iFilters=iSet;
            Build(iFilters);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            BGUtilities.centerWindow(this);
            setVisible(true);
        }

        private void Build(Set _aSet)
        {
            final JTextField pTitle = new JTextField();
            final JList list = new JList(new Vector(_aSet));

            JScrollPane pane = new JScrollPane(list);

            JButton okButton = new JButton(Loc.translate("applications.caption.OK"));
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A name that is already in use needs confirmation. Answering no clears iName
                    // and keeps the dialog open for another entry; any other answer accepts the
                    // name and hides the dialog.
                    iName = pTitle.getText();
                    if (iFilters.contains(iName))
                    {
                        if (Msg.yesno(PL_TFindDialog.this,Loc.translate("pl.ERR_DUPLNAME")) == Msg.NO)
                        iName = null;
                        else
                        GiveNameDialog.this.setVisible(false);
                    }
                    else
                    GiveNameDialog.this.setVisible(false);
                }
            });

            JButton cancelButton = new JButton(Loc.translate("applications.caption.CANCEL"));
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    iName = null;
                    GiveNameDialog.this.setVisible(false);
                }
            });

            JLabel l1 = new JLabel(Loc.translate("pl.lab.existingfilters"));
            JLabel l2 = new JLabel(Loc.translate("pl.lab.name"));


            JPanel p1 = new JPanel(new GridLayout(1, 2,5,5));
            p1.add(okButton);
            p1.add(cancelButton);

            // Row 0 holds the label and the text field. Rows 1 to 3, each spanning both columns,
            // hold the caption, the stretching name list and the centred OK and Cancel buttons.
            JPanel p2 = new JPanel(new GridBagLayout());
            GridBagConstraints gb = new GridBagConstraints();
            gb.insets = new Insets(5,5,5,5);
            gb.gridx=0;
            gb.gridy=0;
            p2.add(l2,gb);
            gb.gridx=1;
            gb.weightx=1.0;
            gb.fill=GridBagConstraints.HORIZONTAL;
            p2.add(pTitle,gb);

            gb.gridwidth=2;
            gb.gridx=0;
            gb.gridy=1;
            p2.add(l1,gb);

            gb.gridy=2;
            gb.weighty=1.0;
            gb.fill=GridBagConstraints.BOTH;
            p2.add(pane,gb);

            gb.gridy=3;
            gb.weightx=0.0;
            gb.weighty=0.0;
            gb.fill=GridBagConstraints.NONE;
            gb.anchor=GridBagConstraints.CENTER;
            p2.add(p1,gb);

            setContentPane(p2);
            pack();
        }

        public Dimension getPreferredSize()
        {
            return new Dimension(200,300);
        }

        String GetName()
        {
            return iName;
        }
    }


    /**
     * Reacts to the table model's QUERY property, whose new value is an Integer state code. Only
     * the codes listed change the label; every other value just disables Stop.
     */
    class PPCL implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent _aE)
        {
            if (_aE.getPropertyName().equals("QUERY"))
            {
                // query progress state reported by the table model
                Integer lNew = (Integer) _aE.getNewValue();
                switch (lNew.intValue())
                {
                    // Shows the row count: 1 row gives the singular pl.JOB_FOUND text, while 5
                    // rows give pl.JOBS_FOUND with "5", and 0 also uses the plural form.
                    case -9:
                    int rows = iJobTable.getRowCount();
                    if (rows == 1) iJobCountLabel.setText(Loc.translate("pl.JOB_FOUND"));
                    else
                    iJobCountLabel.setText(Loc.translate("pl.JOBS_FOUND", String.valueOf(rows)));
                    iStopButton.setEnabled(false);
                    break;

                    case -8:
                        iJobCountLabel.setText(Loc.translate("pl.JOBS_FOUND", String.valueOf(0)));
                        iStopButton.setEnabled(false);
                    break;

                    // Codes -7, -4 and -3 enable Stop; -6, -2, -1 and the default disable it.
                    case -7:
                    iStopButton.setEnabled(true);
                    break;

                    case -6:
                    iStopButton.setEnabled(false);
                    break;

                    case -4:
                    iStopButton.setEnabled(true);
                    break;

                    case -3:
                    iStopButton.setEnabled(true);
                    break;

                    case -2:
                    iStopButton.setEnabled(false);
                    break;

                    case -1:
                    iStopButton.setEnabled(false);
                    break;

                    default:
                    iStopButton.setEnabled(false);

                }
            }
        }
    }

    /**
     * Table mouse handling: a double click opens the selected job, and a popup trigger shows a
     * menu with the Select action.
     */
    class ML extends MouseAdapter
    {
        public void mouseClicked(MouseEvent _aE)
        {

            // A double click acts on the current selection, even when the Select action is
            // disabled.
            if (_aE.getClickCount()==2)
            {
                fireJobOpen(iJobTable.getSelectedJob());
                setVisible(false);
            }
        }

        public void mouseReleased(MouseEvent _aE)
        {
            // The popup trigger is checked on both press and release because Swing platforms
            // report it on different events.
            if (_aE.isPopupTrigger()) DoPopup(_aE);
        }

        public void mousePressed(MouseEvent _aE)
        {
            if (_aE.isPopupTrigger()) DoPopup(_aE);
        }

        /**
         * Adjusts the selection before showing the menu. A right click on an unselected row
         * selects only that row, a click inside the existing selection keeps it, and a click
         * outside any row clears it. For example, with rows 2 and 3 selected, a right click on row
         * 3 keeps both, so Select stays disabled in the menu.
         */
        private void DoPopup(MouseEvent _aE)
        {
            int rowUnder = iJobTable.rowAtPoint(new Point(_aE.getX(),_aE.getY()));
            if (rowUnder!=-1)
            {

                int [] selectedRows = iJobTable.getSelectedRows();

                boolean bFound=false;
                for (int i=0; i<selectedRows.length; ++i)
                {
                    if (selectedRows[i]==rowUnder)
                        bFound=true;
                }

                if (!bFound)
                {
                    try
                    {
                        iJobTable.setRowSelectionInterval(rowUnder,rowUnder);
                    }
                    catch (Exception lE)
                    {
                    }

                }
            }
            else
            {
                try
                {
                    iJobTable.clearSelection();
                }
                catch (Exception lE)
                {
                }

            }

            // The popup is built on first use and reused; because it holds the shared iAcOpen
            // action, it follows LSL's enable state.
            if (iPMenu==null)
            {
                iPMenu = new JPopupMenu();
                iPMenu.add(iAcOpen);
            }

            iPMenu.show((Component)_aE.getSource(),_aE.getX(),_aE.getY());
        }

        }

    class LSL implements ListSelectionListener
    {
        /**
         * Select applies to exactly one job, so the action is enabled only when exactly one row is
         * selected; zero or several rows disable it.
         */
        public void valueChanged(ListSelectionEvent _aE)
        {
           int []selRows = iJobTable.getSelectedRows();
            if (selRows.length ==1)
            iAcOpen.setEnabled(true);
            else iAcOpen.setEnabled(false);
        }

        }


    /**
     * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
     */
    public void BGFree()
    {
        // Releases resources by handing the content pane to BG_TFree.BGFree after logging the
        // call.
        System.out.println("PL_TFindDialog - BG_Free");
        BG_TFree.BGFree(getContentPane());
    }

}
