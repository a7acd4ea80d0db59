/*
 * Shows event broker events live in a Swing table and lets the user filter, ignore and inspect
 * them. Events reach EventBrokerHandler through the BG_TEBListener singleton, are stamped with
 * their arrival time, and are appended on the Swing event thread to EventsTableModel, which drops
 * its oldest row once a row limit is passed. The scope bar holds a compound predicate; each change
 * of its "predicate" property installs an EventsFilter on the table, and the context-menu actions
 * build show, hide and ignore rules from the selected event. The monitoring and lean flags are
 * shared by the toolbar actions and the handler: they decide whether arriving events are kept at
 * all, and whether events the current filter rejects are thrown away on arrival. When started
 * through main, a static application object first picks a server and then ends the process when
 * the window is disposed.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TWebSocketContainerProvider;
import com.ralletor.bg.core.server.bgmware.diag.BGM_TSelectServer;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Frame holding the toolbar, the optional scope bar, the event table and the status bar. The
 * constructor is private, so windows are only created through showEventBrokerMonitor.
 */
public class S_TEventBrokerMonitor extends BG_TFrame
{
    /**
     * Set only by main. When it is null the monitor is embedded in another program: the Register
     * and UnRegister calls are skipped, and OnQuit and dispose do not end the process.
     */
    private static EventBrokerMonitorApplication sApplication = null;
    
    /**
     * The single model behind the table. Rows are only added and cleared through its addEvent and
     * clear methods.
     */
    private EventsTableModel mEventsTableModel;
    private OpenEventAction mOpenInvocationAction;
    private IgnoreEventAction mIgnoreEventAction;
    private StartMonitoringAction mStartMonitoringAction;
    private StopMonitoringAction mStopMonitoringAction;
    private ToggleLeanAction mToggleLeanAction;
    private BG_TSearchField mSearchField;
    private PL_TScopeBar mScopeBar;
    private JToolBar mToolBar;
    private JLabel mStatusLabel;
    private BG_TListTable<EventBrokerEvent> mEventsTable;
    private BG_TDefaultColumnSelector mColumnSelector;
    /**
     * Kept so dispose can remove exactly the handler that the constructor registered.
     */
    private EventBrokerHandler mEventBrokerHandler;
    /**
     * Starts true, so events are recorded as soon as the handler is registered. HandleEvent reads
     * it for every arriving event, and the Record and Stop actions flip it.
     */
    private boolean mMonitoring = true;
    /**
     * While false, events the filter rejects are still stored and only hidden from view. While
     * true, HandleEvent drops them before they reach the model, so they cannot be shown again
     * later.
     */
    private boolean mLean    = false;
    
    /**
     * Standalone entry point. All of its work runs on the Swing event thread, including the server
     * selection dialog opened by the application constructor, and it happens before the window is
     * built.
     */
    public static void main(String[] args)
    {
       
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Must come first: the application constructor sets the listener host and installs
                // the resource container instance that is passed to showEventBrokerMonitor two
                // steps later.
                sApplication = new EventBrokerMonitorApplication();
                try {
                    // An empty Hashtable is handed to AddFilter. Any failure is only printed, and
                    // the window still opens.
                    Hashtable filter = new Hashtable();
                    BG_TEBListener.GetInstance().AddFilter(filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                S_TEventBrokerMonitor.showEventBrokerMonitor(BG_TResourceContainer.getInstance());
              
            }
        });
        
    }
    
    /**
     * Creates the window, sizes it to its preferred size, centres it on screen and shows it.
     * DISPOSE_ON_CLOSE sends a window close through dispose(), which detaches the handler. The
     * Register call is made only in standalone mode.
     */
    public static void showEventBrokerMonitor(BG_IResourceContainer aResourceContainer)
    {
        S_TEventBrokerMonitor aEventBrokerMonitor = new S_TEventBrokerMonitor(aResourceContainer);
        aEventBrokerMonitor.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        aEventBrokerMonitor.pack();
        aEventBrokerMonitor.setLocationRelativeTo(null);
        aEventBrokerMonitor.setVisible(true);
        if (sApplication != null) {
            try {
                BG_TAppletFrame.CallMacLinkMethod("Register", aEventBrokerMonitor);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }        
    }
    
    /**
     * Ends the process only in standalone mode. An embedded monitor ignores the call.
     */
    public void OnQuit()
    {
        if (sApplication != null) {
            sApplication.exit();
        }
    }
    
    @Override
    public void dispose()
    {
        if (mEventBrokerHandler != null) 
        {
            try {
                BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
        if (sApplication != null) {
            BG_TAppletFrame.CallMacLinkMethod("UnRegister", this);
            sApplication.exit();
        }
        
        super.dispose();
    }
    
    /**
     * The actions are built before the table and the menus that use them, so their labels and
     * enabled states are correct from the start. The handler is registered only after the whole UI
     * exists, and the listeners that keep the status and the filter in sync are attached last.
     */
    private S_TEventBrokerMonitor(BG_IResourceContainer aResourceContainer)
    {
        super("Event Broker Monitor");

        mSearchField = new BG_TSearchField();
        mScopeBar = createScopeBar(mSearchField);
        // Stays hidden until a show, hide or ignore action sets a predicate and makes the bar
        // visible.
        mScopeBar.setVisible(false);
        mOpenInvocationAction = new OpenEventAction();
        mIgnoreEventAction    = new IgnoreEventAction();
        // Enabled only while exactly one row is selected. ListSelectionHandler keeps this in step
        // with the selection.
        mIgnoreEventAction.setEnabled(false);
        mStartMonitoringAction = new StartMonitoringAction();
        // Each update() reads the current flags. With mMonitoring true, Record starts disabled and
        // Stop enabled; with mLean false, the toggle reads "Discard Filtered Events".
        mStartMonitoringAction.update();
        mStopMonitoringAction = new StopMonitoringAction();
        mStopMonitoringAction.update();
        mToggleLeanAction     = new ToggleLeanAction();
        mToggleLeanAction.update();
        
        // create table
        mEventsTableModel = new EventsTableModel();
        mEventsTable = new BG_TListTable<EventBrokerEvent>(mEventsTableModel);
        // The model reports a single column whose value is the whole EventBrokerEvent. The table
        // gets four view columns, and each one renders a different part of that same object
        // through its own formatter.
        mEventsTable.setColumnCount(4);
        mEventsTable.getTableHeader().setReorderingAllowed(true);
        mEventsTable.setComponentPopupMenu(new EventsTablePopupMenu());
        mEventsTable.setFillsViewportHeight(true); // fill empty space
        
        // The post-increment walks the view columns in order: 0 timestamp, 1 type, 2 operation, 3
        // event.
        int column = 0;
        TableColumn lTimestampColumn = mEventsTable.getColumnModel().getColumn(column++);
        lTimestampColumn.setHeaderValue("Timestamp");
        lTimestampColumn.setCellRenderer(new BG_TTextTableRenderer(new TimestampFormatter()));
        
        TableColumn lTypeColumn = mEventsTable.getColumnModel().getColumn(column++);
        lTypeColumn.setHeaderValue("Type");
        // Adds a warning icon next to the type text of every row whose Type is "Debug".
        lTypeColumn.setCellRenderer(new BG_TTextTableRenderer(new AttributeFormatter("Type"), new ExceptionIconProvider()));
        TableColumn lOperationColumn = mEventsTable.getColumnModel().getColumn(column++);
        // The header lists the keys in the same order in which OperationFormatter tries them.
        lOperationColumn.setHeaderValue("Operation/Action/Op/CDID-Code/payloadType");
        lOperationColumn.setCellRenderer(new BG_TTextTableRenderer(new OperationFormatter()));
        TableColumn lEventColumn = mEventsTable.getColumnModel().getColumn(column++);
        lEventColumn.setHeaderValue("Event");
        lEventColumn.setCellRenderer(new BG_TTextTableRenderer(new EventFormatter()));
        // Made wide because it carries the full event text, up to 2048 characters.
        lEventColumn.setPreferredWidth(800);

        // default columns
        TableColumn[] columns = new TableColumn[mEventsTable.getColumnModel()
                .getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = mEventsTable.getColumnModel().getColumn(i);
        }
        mColumnSelector = new BG_TDefaultColumnSelector(mEventsTable, columns);
        
        // hide timestamp by default
        mEventsTable.removeColumn(lTimestampColumn);        
        
        // context menu for table
        BG_TColumnSelectionPopupMenu
                .setTableHeaderPopupMenu(mEventsTable.getTableHeader(),
                        new BG_TColumnSelectionPopupMenu(mColumnSelector));
        // A scroll pane with no border, placed in the centre of the content panel.
        BG_TScrollPane lScrollPane = new BG_TScrollPane(mEventsTable);
        lScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        
        // create the toolbar
        mToolBar = new JToolBar();
        mToolBar.setOpaque(false);
        mToolBar.setFloatable(false);
        mToolBar.setRollover(true);
        mToolBar.setFocusable(false);
        // A local rather than a field, because clearing never changes any enabled state or label.
        ClearMonitorAction lClearAction = new ClearMonitorAction();
        BG_TToolbarItemContainer lSearchContainer = new BG_TToolbarItemContainer(mSearchField);
        lSearchContainer.setText("Search");
        mToolBar.add(new BG_TToolbarIconButton(lClearAction));
        mToolBar.addSeparator();
        mToolBar.add(new BG_TToolbarIconButton(mStartMonitoringAction));
        mToolBar.add(new BG_TToolbarIconButton(mStopMonitoringAction));
        mToolBar.add(Box.createHorizontalGlue());
        mToolBar.add(lSearchContainer);
        
        // create the status bar
        mStatusLabel = new JLabel("0 events");
        mStatusLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
        // Applies the emphasized label look to the status text on Mac OS X only.
        if (BG_TSystem.MAC_OS_X)
        {
            BG_TEmphasizedLabelUI lStatusLabelUI = new BG_TEmphasizedLabelUI();
            mStatusLabel.setUI(lStatusLabelUI);
        }
        BG_TParameterBox lStatusBox = new BG_TParameterBox();
        lStatusBox.add(mStatusLabel);
        lStatusBox.add(Box.createHorizontalGlue());
        lStatusBox.setBorder(new EmptyBorder(5, 6, 11, 6));
        // Places the status box at the bottom of this frame.
        BG_TBottomBarContainer lStatusBar = new BG_TBottomBarContainer(this, lStatusBox);
        
        JPanel lContentPanel = new JPanel();
        lContentPanel.setLayout(new BorderLayout());
        // The scope bar sits above the table inside the centre panel, so showing or hiding it only
        // resizes the table area and leaves the toolbar and status bar in place.
        lContentPanel.add(mScopeBar, BorderLayout.NORTH);
        lContentPanel.add(lScrollPane, BorderLayout.CENTER);
        
        // layout the frame
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new BG_TToolbarContainer(this, mToolBar), BorderLayout.NORTH);
        getContentPane().add(lContentPanel, BorderLayout.CENTER);
        getContentPane().add(lStatusBar, BorderLayout.SOUTH);

        // Find and Search reuse the scope bar's own actions. They differ only in their keys: the
        // menu shortcut plus F, and the menu shortcut plus Alt plus F.
        JMenuItem lFindItem = new JMenuItem(mScopeBar.getFindAction());
        lFindItem.setText("Find");
        lFindItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        JMenuItem lSearchItem = new JMenuItem(mScopeBar.getSearchAction());
        lSearchItem.setText("Search");
        lSearchItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // create the menu
        JMenu lFileMenu = new JMenu("File");
        // Its accelerator is the menu shortcut plus W, set inside CloseWindowAction.
        lFileMenu.add(new JMenuItem(new CloseWindowAction()));
        lFileMenu.addSeparator();
        lFileMenu.add(lFindItem);
        lFileMenu.add(lSearchItem);

        JMenuBar lMenuBar = new JMenuBar();
        lMenuBar.add(lFileMenu);
        // A window menu is added on Mac OS X only.
        if (BG_TSystem.MAC_OS_X)
        {
            lMenuBar.add(new BG_TWindowMenu());
        }
        setJMenuBar(lMenuBar);
        
        // now register to the event broker
        mEventBrokerHandler = new EventBrokerHandler();
        // A registration failure is only printed; the window still opens.
        try {
            BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // listen for double clicks on the event rows.
        mEventsTable.addMouseListener(new DoubleClickHandler());
        // Selection changes refresh the status text and the Ignore action. Model changes refresh
        // the row count. Predicate changes on the scope bar replace the table filter.
        mEventsTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        mEventsTable.getModel().addTableModelListener(new TableModelHandler());
        mScopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
    }

    /**
     * Reads the model's row count and the table's selection. With nothing selected it shows the
     * total, using the singular only for one: 0 rows gives "0 event broker events" and 1 row gives
     * "1 event broker event". With 3 of 40 rows selected it shows "3 of 40 selected". The initial
     * text "0 events" is replaced on the first model or selection change.
     */
    private void updateStatus()
    {
        int lRowCount = mEventsTable.getModel().getRowCount();
        int[] lSelectedRows = mEventsTable.getSelectedRows();
        if(lSelectedRows.length == 0)
        {
            if(lRowCount == 1)
            {
                mStatusLabel.setText("1 event broker event");
            }
            else
            {
                mStatusLabel.setText(lRowCount + " event broker events");
            }
        }
        else
        {
            mStatusLabel.setText(lSelectedRows.length + " of " + lRowCount + " selected");
        }
    }
    
    private PL_TScopeBar createScopeBar( BG_TSearchField aSearchField)
    {
        // The attribute names offered to the scope editor, used for both of its array arguments.
        // They are the same event keys that the Type and operation columns read.
        String[] lCandidates = new String[] { "Type", "Operation", "Action", "Op", "CDID-Code","payloadType" };
 
        // create the predicate editors
        BG_TScopeEditor lScopeEditor = new BG_TScopeEditor( lCandidates, lCandidates );
                    lScopeEditor.setSearchField( aSearchField );
                    
        BG_TPredicateEditor lPredicateEditor = new BG_TPredicateEditor();
                    lPredicateEditor.setTemplates( createDefaultTemplates() );

 
        // set our predicate initially
        BG_IPredicate[ ] lDefaultPredicates = new BG_IPredicate[ ] {
                    new BG_TComparisonPredicate( "Type", new BG_TStringRule( BG_TStringRule.Operator.CONTAINS, "" ) ),
        };
 
        BG_IPredicate lDefaultPredicate = new BG_TCompoundPredicate( BG_TCompoundPredicate.Operator.AND, lDefaultPredicates );

        // create the scopebar
        PL_TScopeBar lScopeBar = new PL_TScopeBar( );
                    lScopeBar.setScopeEditor( lScopeEditor );
                    lScopeBar.setPredicateEditor( lPredicateEditor );
                    lScopeBar.setSearchField( aSearchField );
                    lScopeBar.setDefaultPredicate(lDefaultPredicate);
        return lScopeBar;
    }
    
    /**
     * Builds the templates the predicate editor offers at start. "EventContent", labelled "Event",
     * is no real event key: EventDictionary answers it with the whole event's text, so a rule on
     * it matches against every key and value together. The filter and ignore actions add templates
     * for other keys on demand.
     */
    private BG_TTemplate[] createDefaultTemplates() {
        java.util.List<BG_TTemplate> lTemplates = new ArrayList<BG_TTemplate>();
        lTemplates.add(new BG_TTemplate("Type", "Type", null, BG_TStringRule.class));
        lTemplates.add(new BG_TTemplate("Operation", "Operation", null, BG_TStringRule.class));
        lTemplates.add(new BG_TTemplate("Action", "Action", null, BG_TStringRule.class));
        lTemplates.add(new BG_TTemplate("Op", "Op", null, BG_TStringRule.class));
        lTemplates.add(new BG_TTemplate("EventContent", "Event", null, BG_TStringRule.class));
        BG_TTemplate[] lDefaultTemplates = new BG_TTemplate[lTemplates.size()];
        lTemplates.toArray(lDefaultTemplates);
        return lDefaultTemplates;
    }
    
    /**
     * Builds one IS rule for each String key, with the value's toString as its operand. Hashtable
     * holds no null values, so lValue is never null. Non-String keys are skipped. For {Type=Job,
     * Op=Start} the result is NOT(AND(Type IS Job, Op IS Start)); for a single key it is NOT(Type
     * IS Job). With no String keys the NOT wraps an empty array.
     */
    private BG_IPredicate createIgnorePredicateFromEvent(Hashtable<?, ?> aEvent)
    {
        java.util.List<BG_IPredicate> lIgnorePredicates = new ArrayList<BG_IPredicate>();
        Iterator lIterator = aEvent.keySet().iterator();
        while (lIterator.hasNext())
        {
            Object lKey = lIterator.next();
            if (lKey instanceof String)
            {
                Object lValue = aEvent.get(lKey);
                BG_TStringRule lStringRule = new BG_TStringRule(BG_TStringRule.Operator.IS, lValue.toString());
                BG_TComparisonPredicate lPredicate = new BG_TComparisonPredicate(lKey.toString(), lStringRule);
                lIgnorePredicates.add(lPredicate);
            }
            
        }
        BG_IPredicate[] lPredicates = new BG_IPredicate[lIgnorePredicates.size()];
        lIgnorePredicates.toArray(lPredicates);
        // Grouping several rules under one AND makes the NOT apply to their conjunction, so only
        // an event that matches every attribute of the ignored event is excluded.
        if (lPredicates.length > 1)
        {
            BG_TCompoundPredicate lAndPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, lPredicates);
            lPredicates = new BG_IPredicate[] { lAndPredicate };
        }
        BG_TCompoundPredicate lIgnorePredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.NOT, lPredicates);
        return lIgnorePredicate;
    }
    
    /**
     * Makes one string-rule template per String key, using the key as both attribute and label,
     * and skips non-String keys. The order follows Hashtable iteration order, which is not
     * defined.
     */
    private BG_TTemplate[] createTemplatesFromEvent(Hashtable<?, ?> aEvent)
    {
        java.util.List<BG_TTemplate> lTemplates = new ArrayList<BG_TTemplate>();
        Iterator lIterator = aEvent.keySet().iterator();
        while (lIterator.hasNext())
        {
            Object lKey = lIterator.next();
            if (lKey instanceof String)
            {
                BG_TTemplate lTemplate = new BG_TTemplate(lKey.toString(), lKey.toString(), null, BG_TStringRule.class);
                lTemplates.add(lTemplate);
            }
            
        }
        BG_TTemplate[] lDefaultTemplates = new BG_TTemplate[lTemplates.size()];
        lTemplates.toArray(lDefaultTemplates);
        return lDefaultTemplates;
    }

    private boolean isMonitoring()
    {
        return mMonitoring;
    }
    
    /**
     * Both actions are refreshed so that exactly one of Record and Stop is enabled at any time.
     */
    private void setMonitoring(boolean aMonitoring)
    {
        mMonitoring = aMonitoring;
        mStartMonitoringAction.update();
        mStopMonitoringAction.update();
    }
    
    private boolean isLean()
    {
        return mLean;
    }
    
    /**
     * Refreshes the toggle's label so it always names the mode a click would switch to.
     */
    private void setLean(boolean aLean)
    {
        mLean = aLean;
        mToggleLeanAction.update();
    }
    
    /**
     * Builds the user agent as "<application>/<product tree>.<build number> Event Broker Monitor
     * Java/<java.version> (<os.name> <os.version>)". The parts come from BG_TBuildInfo and the
     * system properties, joined with single spaces.
     */
    private static String getEventBrokerMonitorUserAgent()
    {
        String lJavaVersion = System.getProperty("java.version");
        String lOperatingSystem = System.getProperty("os.name")+" "+System.getProperty("os.version");
        
        String lApplicationVersionString = "EskoAutomationEngine/"+BG_TBuildInfo.GetProductTreeName()+"."+BG_TBuildInfo.GetBuildNumber();
        String lJavaVersionString = "Java/"+lJavaVersion;
        String lOperatingSystemString = "("+lOperatingSystem+")";
        
        return lApplicationVersionString+" Event Broker Monitor "+lJavaVersionString+" "+lOperatingSystemString;
    }
    
    /**
     * The menu is rebuilt on every show so its entries match the selection at that moment. With
     * exactly one row selected it offers quick Show/Hide Type entries, Show and Hide submenus with
     * one entry per String key and value pair, and Ignore Event. The lean toggle is always
     * present, even with nothing selected.
     */
    private class EventsTablePopupMenu extends JPopupMenu
    {
        public void show(Component aParent,int aX, int aY)
        {
            removeAll();
            int[] lEventRows = mEventsTable.getSelectedRows();
            if (lEventRows.length == 1) 
            {
                // The model has one column, so column 0 returns the whole event object for the
                // row.
                EventBrokerEvent lEventBroketEvent = (EventBrokerEvent)mEventsTable.getModel().getValueAt(lEventRows[0], 0);
                Hashtable lEvent = lEventBroketEvent.getEvent();
                // Top-level entries pass collapsed as true so their labels carry the "Show " or
                // "Hide " prefix. The submenu entries leave the prefix out because the submenu
                // name already says it.
                add(new FilterOnAttributeAction("Type", (String)lEvent.get("Type"), true, true));
                add(new FilterOnAttributeAction("Type", (String)lEvent.get("Type"), false, true));
                JMenu lShowMenu = new JMenu("Show");
                JMenu lHideMenu = new JMenu("Hide");
                Set lEventEntries = lEvent.entrySet();
                Iterator lEventEntryiterator = lEventEntries.iterator();
                while (lEventEntryiterator.hasNext()) 
                {
                    Map.Entry lEntry = (Map.Entry)lEventEntryiterator.next();
                    Object lKey = lEntry.getKey();
                    Object lValue = lEntry.getValue();
                    // Only pairs whose key and value are both Strings get entries, because the
                    // action and its string rule take String values.
                    if (lKey instanceof String && lValue instanceof String) 
                    {
                        lShowMenu.add(new FilterOnAttributeAction((String)lKey, (String)lValue, true, false));
                        lHideMenu.add(new FilterOnAttributeAction((String)lKey, (String)lValue, false, false));
                    }
                }
                addSeparator();
                add(lShowMenu);
                add(lHideMenu);
                addSeparator();
                add(mIgnoreEventAction);
            }
            add(mToggleLeanAction);
            super.show(aParent, aX, aY);
        }
    }
    
    /**
     * Adds one rule for an attribute and value to the scope bar's predicate. A show rule is
     * appended to the top-level AND; a hide rule is placed under a NOT compound.
     */
    private class FilterOnAttributeAction extends AbstractAction 
    {
        private String mAttribute;
        private String mValue;
        private boolean mShow;
        
        public FilterOnAttributeAction(String aAttribute, String aValue, boolean aShow, boolean aCollapsed)
        {
            mAttribute = aAttribute;
            mValue     = aValue;
            mShow      = aShow;
            // Label example: attribute "Type", value "Job", show, collapsed gives "Show Type
            // 'Job'". A null value is shown as 'empty', and a value longer than 128 characters is
            // cut to its first 128 characters followed by "...".
            String lPrefix = "";
            if (aCollapsed)
            {
                lPrefix = aShow ? "Show " : "Hide ";
            }
            String lDisplayValue = aValue;
            if (lDisplayValue == null)
            {
                lDisplayValue = "empty";
            }
            if (lDisplayValue.length() > 128) 
            {
                lDisplayValue = lDisplayValue.substring(0, 128)+"...";
            }
            putValue(NAME, lPrefix+aAttribute+" '"+lDisplayValue+"'");
        }
        
        public void actionPerformed(ActionEvent aActionEvent) 
        {
            // Makes sure the editor has a template for this attribute before the predicate that
            // uses it is set.
            includeTemplateAttribute(mAttribute);
            BG_TComparisonPredicate lPredicate = null;
            // A null value, which happens when the event has no Type, becomes an EMPTY rule. A
            // value longer than 2048 characters becomes BEGINS_WITH on its first 2048 characters,
            // escaped for that operator; a 5000-character value, for example, is matched by its
            // 2048-character prefix. Any other value becomes an exact IS rule.
            if (mValue == null)
            {
                 lPredicate = new BG_TComparisonPredicate(mAttribute, new BG_TStringRule(BG_TStringRule.Operator.EMPTY, mValue));
            } 
            else if (mValue.length() > 2048) 
            {
                String lValue = mValue.substring(0, 2048);
                lValue  = BG_TStringRule.escape(lValue, BG_TStringRule.Operator.BEGINS_WITH);
                lPredicate = new BG_TComparisonPredicate(mAttribute, new BG_TStringRule(BG_TStringRule.Operator.BEGINS_WITH, lValue));
            } 
            else 
            {
                lPredicate = new BG_TComparisonPredicate(mAttribute, new BG_TStringRule(BG_TStringRule.Operator.IS, mValue));
            }
            BG_IPredicate lCurrentPredicate = mScopeBar.getPredicateEditor().getPredicate();
            // With no predicate yet, the rule is added to a new empty AND.
            if (lCurrentPredicate == null)
            {
                lCurrentPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[0]);
            }
            // The top-level predicate is treated as a compound. The default predicate and every
            // predicate this class sets are AND compounds.
            BG_TCompoundPredicate lCompoundPredicate = (BG_TCompoundPredicate)lCurrentPredicate;
            BG_IPredicate[] lPredicates = lCompoundPredicate.getPredicates();
            BG_IPredicate[] lPredicateCollection = null;
            // Show: the rule is appended at the end of the top-level list, so it is combined with
            // all existing rules.
            if (mShow)
            {
                lPredicateCollection = Arrays.copyOf(lPredicates, lPredicates.length + 1);
                lPredicateCollection[lPredicateCollection.length - 1] = lPredicate;
                lCompoundPredicate = lCompoundPredicate.withPredicates(lPredicateCollection);
            } 
            else 
            {
                // Hide: the loop keeps overwriting lIndex, so it ends on the last top-level NOT
                // compound, if there is one. A NOT created by Ignore Event counts too, so a hide
                // rule can join that compound.
                int lIndex = -1;
                for (int i = 0; i < lPredicates.length; i++)
                {
                    BG_IPredicate lPredicateObject = lPredicates[i];
                    if (lPredicateObject instanceof BG_TCompoundPredicate)
                    {
                        BG_TCompoundPredicate lCompoundPredicateObject = (BG_TCompoundPredicate)lPredicateObject;
                        if (lCompoundPredicateObject.getOperator().equals(BG_TCompoundPredicate.Operator.NOT))
                        {
                            lIndex = i;
                        }
                    }
                }
               
                if (lIndex >= 0)
                {
                    BG_TCompoundPredicate lNotPredicate = (BG_TCompoundPredicate)lPredicates[lIndex];
                    BG_IPredicate[] lNotPredicates = lNotPredicate.getPredicates();
                    // New arrays are built and passed to withPredicates, and the resulting
                    // compounds are used from then on; the arrays returned by getPredicates are
                    // never written to.
                    BG_IPredicate[] lNotPredicatesCopy = Arrays.copyOf(lNotPredicates, lNotPredicates.length + 1);
                    lNotPredicatesCopy[lNotPredicatesCopy.length - 1] = lPredicate;
                    lNotPredicate = lNotPredicate.withPredicates(lNotPredicatesCopy);
                    lPredicateCollection = Arrays.copyOf(lPredicates, lPredicates.length);
                    lPredicateCollection[lIndex] = lNotPredicate;
                    lCompoundPredicate = lCompoundPredicate.withPredicates(lPredicateCollection);
                } 
                else 
                {
                    // No NOT compound exists yet, so a new one holding only this rule is appended
                    // at the top level.
                    BG_TCompoundPredicate lNotPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.NOT, new BG_IPredicate[] {lPredicate});
                    lPredicateCollection = Arrays.copyOf(lPredicates, lPredicates.length + 1);
                    lPredicateCollection[lPredicateCollection.length - 1] = lNotPredicate;
                    lCompoundPredicate = lCompoundPredicate.withPredicates(lPredicateCollection);
                }
            }
            mScopeBar.getPredicateEditor().setPredicate(lCompoundPredicate);
            // The bar is made visible so the user sees the rule that was just added.
            mScopeBar.setVisible(true);
        }
        
        /**
         * Appends a template only when none with the same attribute exists, so filtering twice on
         * the same key adds it once. If the attribute is already present, setTemplates is not
         * called.
         */
        private void includeTemplateAttribute(String aAttribute) 
        {
            BG_TTemplate[] lTemplates = mScopeBar.getPredicateEditor().getTemplates();
            List<BG_TTemplate> lTemplateList = new ArrayList<BG_TTemplate>();
            lTemplateList.addAll(Arrays.asList(lTemplates));
            if (!containsTemplateKey(lTemplateList, aAttribute)) 
            {
                lTemplateList.add(new BG_TTemplate(aAttribute, aAttribute, null, BG_TStringRule.class));
                lTemplates = new BG_TTemplate[lTemplateList.size()];
                lTemplateList.toArray(lTemplates);
                mScopeBar.getPredicateEditor().setTemplates(lTemplates);
            }
        }
        
        private boolean containsTemplateKey(List<BG_TTemplate> aTemplateList, String aKey) 
        {
            for (BG_TTemplate lTemplate : aTemplateList) 
            {
                if (aKey.equals(lTemplate.getAttribute())) 
                {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Called for each event the listener delivers. Every event is dropped while monitoring is
     * stopped. The arrival timestamp is taken here, when the wrapper is created, not when the row
     * is added. In lean mode an event the current table filter rejects is never stored, so later
     * loosening the filter cannot bring it back; without a filter, every event is kept.
     */
    private class EventBrokerHandler implements EB_IHandler
    {
        
        public void HandleEvent(Hashtable<?, ?> aEvent)
        {
            if (!isMonitoring())
            {
                return;
            }
            final EventBrokerEvent lEventBrokerEvent = new EventBrokerEvent(aEvent);
            boolean lIncludeEvent = true;
            if (mLean) 
            {
                if(mEventsTable.getFilter() != null)
                {
                    lIncludeEvent = mEventsTable.getFilter().include(lEventBrokerEvent);    
                }
            }
            if (lIncludeEvent) 
            {
                // The model change and its fire notifications are posted to the Swing event
                // thread, since Swing models and components must only be changed there.
                SwingUtilities.invokeLater(new Runnable()
                {
                     public void run()
                     {
                         mEventsTableModel.addEvent(lEventBrokerEvent);
                     }
                });
            }
        }
    }
    
    /**
     * A left double-click opens the selected event when the open action is enabled, and beeps
     * otherwise. Single clicks and other buttons are ignored.
     */
    private class DoubleClickHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent aMouseEvent)
        {
            if (aMouseEvent.getButton() == MouseEvent.BUTTON1 
                && aMouseEvent.getClickCount() == 2)
            {
                if(mOpenInvocationAction.isEnabled())
                {
                    ActionEvent event = new ActionEvent(aMouseEvent.getSource(),
                            ActionEvent.ACTION_PERFORMED, "openInvocation");
                    mOpenInvocationAction.actionPerformed(event);
                }
                else
                {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        }
    }
    
    /**
     * Any model change, whether an insert, a trim or a clear, refreshes the row count in the
     * status bar.
     */
    private class TableModelHandler implements TableModelListener
    {
        public void tableChanged(TableModelEvent aTableModelEvent)
        {
            updateStatus();
        }
    }
    
    /**
     * A non-null predicate replaces the table filter with a new EventsFilter; a null predicate
     * removes the filter, so every stored row is shown.
     */
    private class PredicateChangeHandler implements PropertyChangeListener 
    {
        public void propertyChange(PropertyChangeEvent aPropertyChangeEvent) 
        {
            BG_IPredicate lPredicate = (BG_IPredicate)aPropertyChangeEvent.getNewValue();
            if (lPredicate != null) 
            {
                mEventsTable.setFilter(new EventsFilter(lPredicate));
            } 
            else 
            {
                mEventsTable.setFilter(null);
            }
        }
    }
    
    /**
     * Refreshes the status text, then enables Ignore Event only for a single selected row.
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent aListSelectionEvent)
        {
            updateStatus();
            int lSelectedRowCount = mEventsTable.getSelectedRowCount();
            mIgnoreEventAction.setEnabled(lSelectedRowCount == 1);
        }
    }
    
    /**
     * Evaluates the predicate against the event's Hashtable, with attribute names resolved through
     * EventDictionary.
     */
    private class EventsFilter implements BG_IFilter<EventBrokerEvent>
    {
        private BG_IPredicate mPredicate;
        private BG_TPredicateEvaluator<Hashtable<?, ?>> mPredicateEvaluator;
        
        public EventsFilter(BG_IPredicate aPredicate) 
        {
            mPredicate = aPredicate;
            mPredicateEvaluator = new BG_TPredicateEvaluator<Hashtable<?, ?>>();
            mPredicateEvaluator.setDictionary(new EventDictionary());
        }
    
        public boolean include(EventBrokerEvent aEvent)
        {
            return mPredicateEvaluator.evaluate(aEvent.getEvent(), mPredicate);
        }
        
    }
    
    /**
     * "EventContent" returns the whole Hashtable's toString, for example "{Type=Job, Op=Start}" in
     * no defined order. Any other attribute returns the value's toString, or null when the key is
     * missing.
     */
    private class EventDictionary implements BG_IDictionary<Hashtable<?, ?>>
    {
        
        public Object get(Hashtable<?, ?> aEvent, String aAttribute)
        {
            if ("EventContent".equals(aAttribute))
            {
                return aEvent.toString();
            }
            Object lValue = aEvent.get(aAttribute);
            if (lValue == null) 
            {
                return null;
            }
            return lValue.toString();
        }
    }
    
    /**
     * Hides events equal to the selected one by appending a NOT over its exact attribute values to
     * the top-level AND. Templates for all of the event's keys are added first, so the editor can
     * display every rule in the new predicate.
     */
    private class IgnoreEventAction extends AbstractAction
    {
        public IgnoreEventAction()
        {
            super("Ignore Event");
        }
        
        public void actionPerformed(ActionEvent aActionEvent)
        {
            int[] lEventRows = mEventsTable.getSelectedRows();
            if (lEventRows.length == 1) 
            {
                EventBrokerEvent lEventBroketEvent = (EventBrokerEvent)mEventsTable.getModel().getValueAt(lEventRows[0], 0);
                Hashtable lEvent = lEventBroketEvent.getEvent();
                includeTemplateAttributes(lEvent);
                BG_IPredicate lIgnorePredicate = createIgnorePredicateFromEvent(lEvent);
                BG_IPredicate lCurrentPredicate = mScopeBar.getPredicateEditor().getPredicate();
                // With no predicate yet, the ignore rule is added to a new empty AND.
                if (lCurrentPredicate == null)
                {
                    lCurrentPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[0]);
                }
                BG_TCompoundPredicate lCompoundPredicate = (BG_TCompoundPredicate)lCurrentPredicate;
                BG_IPredicate[] lPredicates = lCompoundPredicate.getPredicates();
                BG_IPredicate[] lPredicateCollection = Arrays.copyOf(lPredicates, lPredicates.length + 1);
                lPredicateCollection[lPredicateCollection.length - 1] = lIgnorePredicate;
                lCompoundPredicate = lCompoundPredicate.withPredicates(lPredicateCollection);
                mScopeBar.getPredicateEditor().setPredicate(lCompoundPredicate);
                mScopeBar.setVisible(true);
            }
        }
        
        /**
         * Keeps the existing templates in their order and appends the event's keys that are not
         * already present. Unlike the single-attribute version, it always calls setTemplates.
         */
        private void includeTemplateAttributes(Hashtable<?, ?> aEvent) 
        {
            BG_TTemplate[] lCurrentEventTemplates = mScopeBar.getPredicateEditor().getTemplates();
            BG_TTemplate[] lEventTemplates = createTemplatesFromEvent(aEvent);
            List<BG_TTemplate> lTemplateList = new ArrayList<BG_TTemplate>();
            lTemplateList.addAll(Arrays.asList(lCurrentEventTemplates));
            for (BG_TTemplate lTemplate: lEventTemplates)
            {
                if (!containsTemplateKey(lTemplateList, lTemplate.getAttribute())) 
                {
                    lTemplateList.add(lTemplate);
                }
            }
            BG_TTemplate[] lNewEventTemplates = new BG_TTemplate[lTemplateList.size()];
            lTemplateList.toArray(lNewEventTemplates);
            mScopeBar.getPredicateEditor().setTemplates(lNewEventTemplates);
        }
        
        private boolean containsTemplateKey(List<BG_TTemplate> aTemplateList, String aKey) 
        {
            for (BG_TTemplate lTemplate : aTemplateList) 
            {
                if (aKey.equals(lTemplate.getAttribute())) 
                {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Does nothing unless exactly one row is selected. It writes the event through
     * BG_THumanReadableOutputStream into memory and shows the text in a dialog. If the write
     * fails, an error message is shown instead and no dialog opens.
     */
    private class OpenEventAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent aActionEvent)
        {
            int[] lEventRows = mEventsTable.getSelectedRows();
            if(lEventRows.length != 1)
            {
                return;
            }
            EventBrokerEvent lEventBrokeEventEvent = (EventBrokerEvent)mEventsTable.getModel().getValueAt(lEventRows[0], 0);
            Hashtable lEvent = lEventBrokeEventEvent.getEvent();
            ByteArrayOutputStream lByteOutputStream = new ByteArrayOutputStream();
            BG_THumanReadableOutputStream lHumanOutputStream = new BG_THumanReadableOutputStream(lByteOutputStream);
            lHumanOutputStream.SetAppendBlank(false);
            try {
                lHumanOutputStream.WriteObject(lEvent);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.error(S_TEventBrokerMonitor.this, "The event broker event cannot be written to a BG_THumanReadableOutputStream.", e);
                return;
            }
            
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            String lEventText = lByteOutputStream.toString();
        
            JTextArea lEventTextArea = new S_TTextArea();
            lEventTextArea.setText(lEventText);
            
            JScrollPane lEventScrollPane = new JScrollPane(lEventTextArea);
            
            BG_TOptionDialog lDialog = new BG_TOptionDialog(S_TEventBrokerMonitor.this);
            // The text area's context menu offers edit, data block, open URL and download URL
            // actions, each given the dialog and the text area.
            JPopupMenu lEventTextAreaPopupMenu = new JPopupMenu();
            lEventTextAreaPopupMenu.add(new S_TEditTextAction(lDialog, lEventTextArea));
            lEventTextAreaPopupMenu.add(new S_TEditDataBlockAction(lDialog, lEventTextArea));
            lEventTextAreaPopupMenu.addSeparator();
            lEventTextAreaPopupMenu.add(new S_TOpenUrlAction(lDialog, lEventTextArea));
            lEventTextAreaPopupMenu.add(new S_TDownloadUrlAction(lDialog, lEventTextArea));
            
            lEventTextArea.setComponentPopupMenu(lEventTextAreaPopupMenu);
            
            BG_TTitledContainer lEventContainer = new BG_TTitledContainer("Event:", lEventScrollPane);
            lDialog.setTitle("Event Broker Event");
            
            lDialog.setContent(lEventContainer);
    
            lDialog.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
            lDialog.getYesButton().setVisible(true);
        
            // The Close button also serves as the dialog's default cancel button.
            lDialog.setDefaultCancelButton(lDialog.getYesButton());
            // The find key is bound at the root pane with WHEN_IN_FOCUSED_WINDOW, so the menu
            // shortcut plus F works whichever component in the dialog has focus.
            lDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
            lDialog.getRootPane().getActionMap().put("find", new S_TFindTextAction(lDialog, lEventTextArea));
        
            // The same 700 by 500 size is used as both minimum and preferred size, so the dialog
            // opens at that size and cannot be shrunk below it.
            Dimension lPreferredSize = new Dimension(700, 500);
            
            lDialog.setMinimumSize(lPreferredSize);
            lDialog.setPreferredSize(lPreferredSize);
            lDialog.pack();
            lDialog.setLocationRelativeTo(null);
            lDialog.setVisible(true);
            
            
        }
    }
    
    /**
     * Removes every stored row. Monitoring, lean mode and the filter stay as they are.
     */
    private class ClearMonitorAction extends AbstractAction
    {
        public ClearMonitorAction()
        {
            super("Clear", new BG_TImageIcon("tool_clear"));
            putValue(SHORT_DESCRIPTION, "Clear");
        }
        
        public void actionPerformed(ActionEvent aActionEvent)
        {
            mEventsTableModel.clear();
        }
    }
    
    /**
     * Labelled "Record". Enabled only while monitoring is stopped, and it resumes recording.
     */
    private class StartMonitoringAction extends AbstractAction 
    {
        public StartMonitoringAction() 
        {
            putValue(NAME, "Record");
            putValue(SMALL_ICON, new BG_TImageIcon("tool_record"));
            putValue(SHORT_DESCRIPTION, "Record");
        }

        public void actionPerformed(ActionEvent aActionEvent) 
        {
            setMonitoring(true);
        }

        public void update() 
        {
            setEnabled(!isMonitoring());
        }
    }

    /**
     * Enabled only while monitoring is on. Stopping makes HandleEvent drop events until Record is
     * pressed again.
     */
    private class StopMonitoringAction extends AbstractAction 
    {
        public StopMonitoringAction() 
        {
            putValue(NAME, "Stop");
            putValue(SMALL_ICON, new BG_TImageIcon("tool_stop"));
            putValue(SHORT_DESCRIPTION, "Stop");
        }
        
        
        public void actionPerformed(ActionEvent aActionEvent) 
        {
            setMonitoring(false);
        }

        public void update() 
        {
            setEnabled(isMonitoring());
        }
    }
    
    /**
     * Toggles lean mode. The change only affects events that arrive afterwards; rows already
     * stored stay in the model.
     */
    private class ToggleLeanAction extends AbstractAction 
    {
        public void actionPerformed(ActionEvent aActionEvent) 
        {
            boolean lLean = isLean();
            setLean(!lLean);
        }
        
        public void update() 
        {
            if (isLean()) 
            {
                putValue(NAME, "Retain All Events");
                putValue(SHORT_DESCRIPTION, "Retain All Events");
            } 
            else 
            {
                putValue(NAME, "Discard Filtered Events");
                putValue(SHORT_DESCRIPTION, "Discard Filtered Events");
            }
        }
    }
    
    /**
     * Dispatches WINDOW_CLOSING instead of calling dispose directly, so the same close path as the
     * title-bar button runs. With DISPOSE_ON_CLOSE, that path ends in dispose().
     */
    private class CloseWindowAction extends AbstractAction
    {
        public CloseWindowAction()
        {
            putValue(NAME, "Close Window");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        
        public void actionPerformed(ActionEvent aActionEvent)
        {
            S_TEventBrokerMonitor.this.dispatchEvent(new WindowEvent(S_TEventBrokerMonitor.this, WindowEvent.WINDOW_CLOSING));
        }
    }
    
    /**
     * Formats the arrival time as 24-hour time with milliseconds and no date, for example
     * "14:03:07.045".
     */
    private static class TimestampFormatter implements BG_IFormatter<EventBrokerEvent>
    {
        private DateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        
        public TimestampFormatter()
        {
        }
    
        public String getString(EventBrokerEvent aEventBrokerEvent)
        {
            Date lTimestamp = aEventBrokerEvent.getTimeStamp();
            return mDateFormat.format(lTimestamp);
        }
    }
    
    /**
     * Returns the warning icon only for events whose Type equals "Debug", and null for all others.
     * The prototype icon is the same icon.
     */
    private static class ExceptionIconProvider implements BG_IIconProvider<EventBrokerEvent>
    {
        private Icon mFailed = BG_TImageIcon.LoadImageFor("rule-warning-list");
        
        public Icon getIcon(EventBrokerEvent aEventBrokerEvent)
        {
            if (!"Debug".equals(aEventBrokerEvent.getEvent().get("Type")))
            {
                return null;
            }
            return mFailed;
        }
    
        public Icon getPrototypeIcon()
        {
            return mFailed;
        }
    }
    
    /**
     * Returns the toString of one named attribute, or null when the event, its table or the key is
     * missing.
     */
    private static class AttributeFormatter implements BG_IFormatter<EventBrokerEvent>
    {
        private String mAttribute;
        
        public AttributeFormatter(String aAttribute)
        {
            mAttribute = aAttribute;
        }
    
        public String getString(EventBrokerEvent aEventBrokerEvent)
        {
            if (aEventBrokerEvent == null)
            {
                return null;
            }
            Hashtable lEvent = aEventBrokerEvent.getEvent();
            if (lEvent == null)
            {
                return null;
            }
            Object lValue = lEvent.get(mAttribute);
            if (lValue == null) 
            {
                return null;
            }
            return lValue.toString();
        }
    }
    
    /**
     * Shows the first present value among Operation, Action, Op, CDID-Code and payloadType, in
     * that order. An event with Action=Submit and Op=Run shows "Submit"; an event with none of
     * these keys shows nothing.
     */
    private static class OperationFormatter implements BG_IFormatter<EventBrokerEvent>
    {
        public String getString(EventBrokerEvent aEventBrokerEvent)
        {
            if (aEventBrokerEvent == null)
            {
                return null;
            }
            Hashtable lEvent = aEventBrokerEvent.getEvent();
            if (lEvent == null)
            {
                return null;
            }
            Object lValue1 = lEvent.get("Operation");
            if (lValue1 != null)
            {
                return lValue1.toString();
            }
            Object lValue2 = lEvent.get("Action");
            if (lValue2 != null)
            {
                return lValue2.toString();
            }
            Object lValue3 = lEvent.get("Op");
            if (lValue3 != null)
            {
                return lValue3.toString();
            }
            Object lValue4 = lEvent.get("CDID-Code");
            if (lValue4 != null)
            {
                return lValue4.toString();
            }
            Object lValue5 = lEvent.get("payloadType");
            if (lValue5 != null)
            {
                return lValue5.toString();
            }
            return null;
        }
    }
    
    /**
     * Shows the Hashtable's full toString, cut to its first 2048 characters with no ellipsis.
     */
    private static class EventFormatter implements BG_IFormatter<EventBrokerEvent>
    {
        public String getString(EventBrokerEvent aEventBrokerEvent)
        {
            if (aEventBrokerEvent == null)
            {
                return null;
            }
            Hashtable lEvent = aEventBrokerEvent.getEvent();
            if (lEvent == null)
            {
                return null;
            }
            String lKeyString = lEvent.toString();
            if (lKeyString.length() > 2048) 
            {
                return lKeyString.substring(0, 2048);
            }
            return lKeyString;
        }
    }
    
    /**
     * Pairs a received event with the time it arrived. The Hashtable reference is kept as given.
     */
    private static class EventBrokerEvent
    {
        private Hashtable<?, ?> iEvent;
        private Date iTimestamp;
        
        public EventBrokerEvent(Hashtable<?, ?> aEvent)
        {
            iEvent = aEvent;
            // The time comes from the clock when HandleEvent wraps the event, which is later shown
            // by the timestamp column.
            iTimestamp = Calendar.getInstance().getTime();
        }
        
        public Hashtable<?, ?> getEvent()
        {
            return iEvent;
        }
        
        public Date getTimeStamp()
        {
            return iTimestamp;
        }
    }
    
    /**
     * One column whose value is the whole event object, in arrival order. The row limit defaults
     * to 1000 and can be overridden through the system property
     * "pilot.eventbrokermonitor.rowlimit"; Integer.getInteger returns null when the property is
     * missing or not a number, which keeps 1000.
     */
    private static class EventsTableModel extends AbstractTableModel
    {
        private Vector<EventBrokerEvent> iInvocations = new Vector<EventBrokerEvent>();
        private int iRowLimit = 1000;
        
        public EventsTableModel()
        {
            try {
                Integer lEventBrokerMonitorRowLimit = Integer.getInteger("pilot.eventbrokermonitor.rowlimit");
                if (lEventBrokerMonitorRowLimit != null) 
                {
                    iRowLimit = lEventBrokerMonitorRowLimit.intValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    
        public int getColumnCount()
        {
            return 1;
        }
    
        public int getRowCount()
        {
            return iInvocations.size();
        }
    
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return iInvocations.get(rowIndex);
        }
        
        public void addEvent(EventBrokerEvent aEvent) 
        {
            addEvent(iInvocations.size(), aEvent);
        }
        
        /**
         * Inserts first, then trims. If the size passes the limit, row 0, the oldest row when
         * appending at the end, is removed with its own deletion event. With a limit of 1000, the
         * 1001st event is inserted at row 1000 and row 0 is then dropped, leaving 1000 rows. A
         * limit of zero or less keeps the model empty.
         */
        public void addEvent(int row, EventBrokerEvent aEvent) 
        {
            iInvocations.add(row, aEvent);
            fireTableRowsInserted(row, row);
            if (iInvocations.size() > iRowLimit) 
            {
                iInvocations.remove(0);
                fireTableRowsDeleted(0, 0);
            }
        }
        
        /**
         * The early return avoids firing a deletion with a last row of -1 when nothing is stored.
         */
        public void clear()
        {
            if(iInvocations.isEmpty())
            {
                return;
            }
            int firstRow = 0;
            int lastRow = iInvocations.size() - 1;
            iInvocations.clear();
            fireTableRowsDeleted(firstRow,lastRow);
        }
    }
    
    /**
     * Standalone setup, in order: initialises the application, adds the translation database, sets
     * the client identification "Event Broker Monitor-<user.name>" and the user agent, asks for a
     * server, and then points the application host, the listener host and the resource container
     * at that server.
     */
    private static class EventBrokerMonitorApplication extends EG_TApplication
    {
        public EventBrokerMonitorApplication()
        {
            init(S_TEventBrokerMonitor.class.getCanonicalName());
            //  set translation context 
            Loc.addDatabase("pilot2");
           
            // set client identification and user agent 
            String lClientIdentification = "Event Broker Monitor-"+System.getProperty("user.name");
            BGM_TClient.SetClientIdentification(lClientIdentification);
            String lUserAgent =S_TEventBrokerMonitor.getEventBrokerMonitorUserAgent(); 
            BGM_TClient.SetUserAgent(lUserAgent);
          
            // get connection details
            ComboBoxModel lServerListRegistryModel = (ComboBoxModel)BGUtilities.GetPreviousLogonData()[0];
            BGM_TSelectServer lSelect = new BGM_TSelectServer(null, lServerListRegistryModel);
            lSelect.setTitle("Event Broker Monitor");
            lSelect.pack();
            lSelect.setLocationRelativeTo(null);
            lSelect.setVisible(true);
            
            String lHostName = lSelect.getHost();
            // A null host from the selection dialog ends the process before any window is created.
            if (lHostName == null)
            {
                System.exit(0);
            }
            setServerHost(lHostName);
            BG_TEBListener.SetHost(lHostName);
            BG_TResourceContainer.setInstance(new PL_TProxyProvider(lHostName));
        }
        
        /**
         * Stops the listener, disposes the web socket container and ends the JVM. A failure while
         * stopping is only printed and does not prevent the exit.
         */
        public void exit()
        {
            try {
                BG_TEBListener.GetInstance().Stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            BGM_TWebSocketContainerProvider.disposeWebSocketContainer();
            System.exit(0);
        }
    }
}
