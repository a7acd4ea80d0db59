/*
 * Swing panel for watching and controlling the imaging devices and their job queues on one server
 * through PM_TProxy, with job details taken from TM_TProxy. Construction asks for the server name,
 * builds a device table, a queue-entry table and a message list in nested split panes, connects
 * both proxies, registers the listeners, fills the device table and subscribes an EB_TListener for
 * broadcast messages. Selecting a device reloads its queue entries and sets the device buttons
 * from its status. Selecting an entry sets the job buttons from that entry's status. The device
 * and job buttons call the proxy, then rewrite the affected cells or reload the queue, and log to
 * the message list. The handlers share the selected rows, the cached id list queueEntries and the
 * flags forceSelection, selectPM, selectQE and settingPriority, which keep code-driven selection
 * and slider changes from starting another server round.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.monitor;

import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.EG_TResizeListener;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PM_TServerMonitor extends JPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Minimum width of each section panel and of the frame, and the frame's initial width. The
     * inner devices/queue split pane uses 50 less, so 950 with the value shown.
     */
    private static int minimumWidth = 1000;
    /**
     * Set by askServerName from the input dialog. It is then passed to PM_TProxy, TM_TProxy and
     * EB_TListener, so it must be set before init connects.
     */
    private String hostServerName = null;

    private JPanel pixelMachinesPanel;
    private JPanel queueEntriesPanel;
    private JPanel messagePanel;
    private JPanel jobPanel;

    private DefaultTableModel pmtablemodel;
    private DefaultTableModel qetablemodel;
    private DefaultListModel messagemodel;

    private JScrollPane pmtableScroll;
    private JScrollPane qetableScroll;
    private JScrollPane messageScroll;

    private JTable pmTable;
    private JTable qeTable;
    private JList messagingList;

    private JButton addButton;
    private JButton deleteButton;
    private JButton modifyButton;
    private JButton refreshButton;
    private JButton jobHoldButton;
    private JButton jobReleaseButton;
    private JButton jobAbortButton;
    private JButton jobSuspendButton;
    private JButton jobUpButton;
    private JButton jobDownButton;
    private JButton holdButton;
    private JButton releaseButton;
    private JButton flushButton;
    private JButton clearButton;
    private JButton helpButton;
    private JButton exitButton;

    private JSlider jobPrioritySlider;
    private JLabel  jobPriorityLabel;

    private mySignaller signaller;

    File cfgFile;
    /**
     * Assigned only in main. It is the parent directory for cfgFile and the prefix of the help set
     * path.
     */
    private static String sBasePathStr = null;
    /**
     * Queue entry ids of the selected device, in the order the server returned them. Every job
     * handler reads queue table row i as element i of this list, so the two must stay in the same
     * order. The field is null until a device has been loaded.
     */
    Vector<String> queueEntries;

    /**
     * Toggle flags, one per table. Each makes its table's selection listener do the work only on
     * every second event it handles; see the listeners in addAllTheListeners.
     */
    private boolean selectPM = false;
    private boolean selectQE = false;

    /**
     * Column order of the device table. Code reads column 0 as the device name, 1 as the node and
     * 2 as the port, and writes queue status strings into column 3.
     */
    private final static String[] PMHeaders =
    {
        "Device", "Node", "Port", "Status"
    };

    /**
     * Column order of the queue table. PixelMachineIsSelected and refreshQETable build rows in
     * this order. Column 0 holds the queue entry id used for row lookups, and column 7 holds the
     * priority that enableJobButtons reads and the slider writes.
     */
    private final static String[] QEHeaders =
    {
        "QueueId", "Status", "Name", "Submitted", "TaskId", "JobFolder", "JobId", "Priority"
    };

    private static Logger sLogger = LoggerFactory.getLogger(PM_TServerMonitor.class);

    /**
     * Shared static cursors. Handlers show the hourglass around server calls and set the normal
     * cursor back at their end.
     */
    private static Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
    private static Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    private PM_TProxy pmServer = null;
    private TM_TProxy taskProxy = null;
    /**
     * Latest result of pmServer.getDevices. Most lookups fetch it again before use, so it only
     * caches the last answer.
     */
    private Vector<String> iDevices = new Vector<String>();
    EB_TListener myEventBrokerListener;

    /**
     * Set while code itself changes the device table's rows or selection. The device table
     * listener ignores every event while it is true, so a rebuild or reselect does not reload the
     * queue a second time. Only that listener reads it.
     */
    private boolean forceSelection = false;

    /**
     * True while enableJobButtons moves the slider to the selected entry's priority. The slider
     * listener ignores changes while it is set.
     */
    private boolean settingPriority = false;

    /**
     * The order of calls matters. init asks for the server, builds every component and creates
     * pmServer; addAllTheListeners needs those components; updatePMTable needs pmServer. The event
     * broker listener is created last, and any exception there is only printed, so the panel still
     * opens without broadcast handling.
     */
    public PM_TServerMonitor()
    {
        super(new BorderLayout());
        try
        {
            // Set before init creates any component, so every component built there uses the
            // system look. A failure is only printed, and Swing keeps its current look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedLookAndFeelException e)
        {
            e.printStackTrace();
        }

        init();
        addAllTheListeners();
        updatePMTable();

        try
        {
            myEventBrokerListener = new EB_TListener(this.hostServerName);
            // The handler gets the message model and list, this panel and pmServer, all of which
            // exist only after init. That is why the listener is wired after init and not before.
            myEventBrokerListener
                .SetHandler(new myBroadCastListener(messagemodel,
                                                    messagingList,
                                                    this,
                                                    pmServer));
            // Registers a single-entry filter that maps the key "alert" to "Incoming message". How
            // EB_TListener matches it is up to that class.
            Hashtable hashtable = new Hashtable();
            hashtable.put("alert", "Incoming message");
            myEventBrokerListener.AddFilter(hashtable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * If either proxy constructor throws, a dialog names the host and the process ends with exit
     * code 128. Code after init therefore runs only when both proxy calls returned normally.
     */
    public void init()
    {
        askServerName();
        this.createPixelMachinesPanel();
        this.createQueueEntriesPanel();
        this.createMessagePanel();
        this.layoutOnPanel();

        signaller = new mySignaller(messagemodel, messagingList);

        // cfgFile is the configuration file JDFPimagingWebServer.xml under sBasePathStr. No code
        // in this class reads it.
        cfgFile = new File(sBasePathStr, "JDFPimagingWebServer.xml");
        sLogger.debug("Using host: {}", hostServerName);
        try
        {
            pmServer = PM_TProxy.getPMProxy(hostServerName);
            taskProxy = new TM_TProxy(hostServerName);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, "PM Server is not running on " + hostServerName + "!");
            e.printStackTrace();
            System.exit(128);
        }
    }

    /**
     * The default shown in the dialog is the BG_SERVER environment variable, then the bg.server
     * system property, then "localhost". Cancel returns null and exits with code 128. An empty
     * entry shows an error and asks again through a recursive call. Keeping "localhost", in any
     * case, swaps in that default. For example, with BG_SERVER set to srv1, typing LOCALHOST gives
     * hostServerName srv1. With neither variable nor property set, it stays localhost.
     */
    private void askServerName()
    {
        String servername = System.getenv("BG_SERVER");
        if (servername == null)
        {
            servername = System.getProperty("bg.server", "localhost");
        }
        this.hostServerName = JOptionPane.showInputDialog("Server :", servername);

        if (this.hostServerName == null)
            System.exit(128);
        else
        {
            if (this.hostServerName.equalsIgnoreCase(""))
            {
                JOptionPane.showMessageDialog(this, "Please enter a valid Server-name",
                                              "Error: wrong input", JOptionPane.ERROR_MESSAGE);
                this.askServerName();
            }
            if (this.hostServerName.equalsIgnoreCase("localhost"))
                this.hostServerName = servername;
        }
    }

    /**
     * Builds the device table and lays it out with a grid bag. The table spans two rows and takes
     * all extra space. A column of Add, Delete and Modify sits beside it, and Refresh is anchored
     * at the bottom of the second row. Add, Delete and Modify are created hidden, and Delete and
     * Modify also start disabled until a device is loaded.
     */
    private void createPixelMachinesPanel()
    {
        // Create panel
        pixelMachinesPanel = new JPanel();
        pixelMachinesPanel.setBorder(BorderFactory.createTitledBorder("Imaging Devices"));

        // Create Table
        pmtablemodel = new DefaultTableModel()
        {
            private static final long serialVersionUID = 1L;

            // Users cannot edit any cell. Code still changes cells through setValueAt, for example
            // the status column after Hold All.
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        for (int i = 0; i < PMHeaders.length; i++)
        {
            pmtablemodel.addColumn(PMHeaders[i]);
        }
        pmTable = new JTable(pmtablemodel);
        pmtableScroll = new JScrollPane(pmTable);
        this.addButton = new JButton("Add");
        this.addButton.setVisible(false);
        this.deleteButton = new JButton("Delete");
        this.deleteButton.setEnabled(false);
        this.deleteButton.setVisible(false);
        this.modifyButton = new JButton("Modify");
        this.modifyButton.setEnabled(false);
        this.modifyButton.setVisible(false);
        this.refreshButton = new JButton("  Refresh  ");
        GridBagLayout gridBag = new GridBagLayout();
        pixelMachinesPanel.setLayout(gridBag);
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridheight = 2;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        // The scroll pane takes column 0 across both rows. Weights of 1.0 give it all extra width
        // and height when the panel grows.
        gridBag.setConstraints(pmtableScroll, constraints);
        pixelMachinesPanel.add(pmtableScroll);

        JPanel jpbuttons = new JPanel(new GridLayout(3, 1, 5, 5));
        jpbuttons.add(this.addButton);
        jpbuttons.add(this.deleteButton);
        jpbuttons.add(this.modifyButton);

        // The same constraints object is reused for each component, so every field not reset here
        // keeps the table's value. gridx++ moves the button column to column 1, and the weights of
        // 0 keep it at its natural width.
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx++;
        constraints.ipadx = 0;
        constraints.gridheight = 1;
        constraints.insets = new Insets(0, 2, 0, 2);
        gridBag.setConstraints(jpbuttons, constraints);
        pixelMachinesPanel.add(jpbuttons);

        // Refresh goes in column 1, row 1. It is anchored to the bottom so it lines up with the
        // bottom of the table.
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.SOUTH;
        constraints.gridheight = 1;
        constraints.insets = new Insets(0, 2, 1, 2);
        gridBag.setConstraints(this.refreshButton, constraints);
        pixelMachinesPanel.add(this.refreshButton);
    }

    /**
     * Builds the queue table, the job action column (Hold, Release, Abort, the priority label and
     * the slider) and the Hold All / Release All / Flush All row under the table. Every action
     * control starts disabled, and selection handlers enable them later.
     */
    private void createQueueEntriesPanel()
    {
        // Create panel
        queueEntriesPanel = new JPanel();
        queueEntriesPanel.setBorder(BorderFactory.createTitledBorder("Queue Entries"));

        // Create Table
        qetablemodel = new DefaultTableModel()
        {
            private static final long serialVersionUID = 1L;

            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        for (int i = 0; i < QEHeaders.length; i++)
        {
            qetablemodel.addColumn(QEHeaders[i]);
        }
        qeTable = new JTable(qetablemodel);
        qetableScroll = new JScrollPane(qeTable);

        this.jobHoldButton = new JButton("Hold");
        this.jobHoldButton.setEnabled(false);
        this.jobReleaseButton = new JButton("Release");
        this.jobReleaseButton.setEnabled(false);
        this.jobAbortButton = new JButton("Abort");
        this.jobAbortButton.setEnabled(false);
        BG_TImageIcon upmap = new BG_TImageIcon("arrow_up_7x7.gif");
        this.jobUpButton = new JButton(upmap);
        this.jobUpButton.setEnabled(false);
        BG_TImageIcon downmap = new BG_TImageIcon("arrow_down_7x7.gif");
        this.jobDownButton = new JButton(downmap);
        this.jobDownButton.setEnabled(false);
        this.jobSuspendButton = new JButton("Suspend");
        this.jobSuspendButton.setEnabled(false);
        this.holdButton = new JButton("Hold All");
        this.holdButton.setEnabled(false);
        this.releaseButton = new JButton("Release All");
        this.releaseButton.setEnabled(false);
        this.flushButton = new JButton("Flush All");
        this.flushButton.setEnabled(false);

        jobPriorityLabel = new JLabel(" Priority:");
        jobPriorityLabel.setOpaque(false);
        jobPriorityLabel.setEnabled(false);

        // The slider ranges from 0 to 100 and starts at 1. The tooltip shows that starting value.
        // enableJobButtons later moves the slider to the selected entry's priority, and the change
        // listener updates the tooltip when a change is committed.
        jobPrioritySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 1);
        int proLevel = jobPrioritySlider.getValue();
        jobPrioritySlider.setToolTipText("Job Priority: " + String.valueOf(proLevel));
        jobPrioritySlider.setEnabled(false);

        jobPanel = new JPanel(new GridLayout(6, 1, 5, 5));
        jobPanel.add(this.jobHoldButton);
        jobPanel.add(this.jobReleaseButton);
        jobPanel.add(this.jobAbortButton);
        jobPanel.add(jobPriorityLabel);
        jobPanel.add(jobPrioritySlider);

        GridBagLayout gridBag = new GridBagLayout();
        queueEntriesPanel.setLayout(gridBag);
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        gridBag.setConstraints(qetableScroll, constraints);
        queueEntriesPanel.add(qetableScroll);

        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx++;
        // The job column sits right of the table and spans both rows, anchored to the top. ipadx
        // 12 widens its buttons beyond their natural width.
        constraints.ipadx = 12;
        constraints.gridheight = 2;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = new Insets(0, 2, 0, 2);
        gridBag.setConstraints(jobPanel, constraints);
        queueEntriesPanel.add(jobPanel);

        JPanel jpbuttonsAllQueues = new JPanel(new GridLayout(1, 3, 5, 5));
        jpbuttonsAllQueues.add(this.holdButton);
        jpbuttonsAllQueues.add(this.releaseButton);
        jpbuttonsAllQueues.add(this.flushButton);

        // The all-queue buttons go under the table in column 0. Fill NONE with LINE_START keeps
        // the three buttons at natural size against the left edge.
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.gridheight = 1;
        constraints.insets = new Insets(5, 0, 5, 0);
        constraints.ipadx = 0;
        gridBag.setConstraints(jpbuttonsAllQueues, constraints);
        queueEntriesPanel.add(jpbuttonsAllQueues);

        // Column indexes follow QEHeaders. QueueId, Submitted, TaskId and Priority (0, 3, 4, 7)
        // get RightTableCellRenderer. Name and JobFolder get a preferred width of 500, so they
        // take most of the table's width.
        RightTableCellRenderer rightRenderer = new RightTableCellRenderer();
        TableColumnModel tcm = qeTable.getColumnModel();
        tcm.getColumn(0).setMinWidth(55);
        tcm.getColumn(0).setCellRenderer(rightRenderer);
        tcm.getColumn(1).setMinWidth(50);
        tcm.getColumn(2).setMinWidth(50);
        tcm.getColumn(2).setPreferredWidth(500);
        tcm.getColumn(3).setMinWidth(80);
        tcm.getColumn(3).setCellRenderer(rightRenderer);
        tcm.getColumn(4).setMinWidth(50);
        tcm.getColumn(4).setCellRenderer(rightRenderer);
        tcm.getColumn(5).setMinWidth(70);
        tcm.getColumn(5).setPreferredWidth(500);
        tcm.getColumn(6).setMinWidth(50);
        tcm.getColumn(7).setMinWidth(50);
        tcm.getColumn(7).setCellRenderer(rightRenderer);
    }

    /**
     * Places the up and down buttons side by side in one row with a 5 pixel gap and returns the
     * new panel.
     */
    private JPanel createUpDownPanel()
    {
        JPanel upDownPanel = new JPanel(new GridLayout(1, 2, 5, 0));
        upDownPanel.add(this.jobUpButton);
        upDownPanel.add(this.jobDownButton);
        return upDownPanel;
    }

    /**
     * The message list shows 10 rows before it scrolls. Clear starts disabled; the list data
     * listener enables it on the first added message.
     */
    private void createMessagePanel()
    {
        // Create panel
        messagePanel = new JPanel();
        messagePanel.setBorder(BorderFactory.createTitledBorder("Messages"));

        // Create List
        this.messagemodel = new DefaultListModel();
        this.messagingList = new JList(this.messagemodel);
        this.messagingList.setVisibleRowCount(10);
        messageScroll = new JScrollPane(messagingList);

        this.clearButton = new JButton("Clear");
        this.clearButton.setEnabled(false);
        GridBagLayout gridBag = new GridBagLayout();
        messagePanel.setLayout(gridBag);
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        gridBag.setConstraints(messageScroll, constraints);
        messagePanel.add(messageScroll);

        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx++;
        constraints.ipadx = 27;
        constraints.gridheight = 1;
        constraints.anchor = GridBagConstraints.SOUTH;
        constraints.insets = new Insets(0, 2, 1, 2);
        gridBag.setConstraints(this.clearButton, constraints);
        messagePanel.add(this.clearButton);
    }

    /**
     * Stacks devices above queue entries in one split pane, with the divider at 200 and extra
     * height shared 50/50. That pane goes above the messages panel in an outer split pane, with
     * the divider at 450 and 65% of extra height to the top. The button row at the bottom right
     * holds only Exit. helpButton is created here, and initialiseHelpButton is where it gets its
     * action.
     */
    private void layoutOnPanel()
    {
        this.pixelMachinesPanel.setMinimumSize(new Dimension(minimumWidth, 150));
        this.queueEntriesPanel.setMinimumSize(new Dimension(minimumWidth, 200));
        this.messagePanel.setMinimumSize(new Dimension(minimumWidth, 100));

        JSplitPane deviceEntriesSPlitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.pixelMachinesPanel, this.queueEntriesPanel);
        deviceEntriesSPlitPane.setDividerLocation(200);
        deviceEntriesSPlitPane.setMinimumSize(new Dimension(minimumWidth - 50, 350));
        deviceEntriesSPlitPane.setResizeWeight(0.5);
        deviceEntriesSPlitPane.setContinuousLayout(true);

        JSplitPane deviceEntriesMessageSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, deviceEntriesSPlitPane, messagePanel);
        deviceEntriesMessageSplitPane.setDividerLocation(450);
        deviceEntriesMessageSplitPane.setMinimumSize(new Dimension(minimumWidth, 500));
        deviceEntriesMessageSplitPane.setResizeWeight(0.65);
        deviceEntriesMessageSplitPane.setContinuousLayout(true);
        this.helpButton = new JButton("Help");
        this.exitButton = new JButton("Exit");
        JPanel jpbuttons = new JPanel(new GridLayout(1, 2, 3, 5));
        jpbuttons.add(this.exitButton);

        JPanel layoutPanel = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        layoutPanel.setLayout(gridBag);

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 0;
        constraints.gridy = 0;
        // The split pane spans both grid columns and takes all extra space. The button row then
        // sits in column 1, so the EAST anchor pushes it to the right edge.
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        gridBag.setConstraints(deviceEntriesMessageSplitPane, constraints);
        layoutPanel.add(deviceEntriesMessageSplitPane);

        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.ipadx = 33;
        constraints.insets = new Insets(5, 5, 5, 9);
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(jpbuttons, constraints);
        layoutPanel.add(jpbuttons);

        this.add(layoutPanel, BorderLayout.CENTER);
    }

    /**
     * Builds a JavaHelp HelpSet from PMMonitorHelpfiles/PMMonitor.hs under sBasePathStr, turned
     * into a file URL. If the URL or HelpSet fails, two lines are printed and the button gets no
     * listener. On success the button shows help through CSH.DisplayHelpFromSource, which uses the
     * help id of the clicked component, and VK_F1 becomes its mnemonic.
     */
    private void initialiseHelpButton()
    {
        String helpfilePath = sBasePathStr + "/PMMonitorHelpfiles/PMMonitor.hs";
        File fileReference = new File(helpfilePath);
        HelpSet hs;
        try
        {
            URL url = fileReference.toURI().toURL();
            hs = new HelpSet(null, url);
        }

        catch (Exception ee)
        {
            System.out.println("HelpSet " + ee.getMessage());
            System.out.println("HelpSet " + helpfilePath + " not found");
            return;
        }

        HelpBroker hb = hs.createHelpBroker();
        helpButton.addActionListener(new CSH.DisplayHelpFromSource(hb));
        helpButton.setMnemonic(KeyEvent.VK_F1);
    }

    /**
     * Must run after init, because every listener here is added to a component or model created
     * there.
     */
    private void addAllTheListeners()
    {
        ListSelectionModel pmTableModel = pmTable.getSelectionModel();
        // Single selection means getSelectedRow is the only device row the handlers need to read.
        pmTableModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pmTableModel.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Events during forceSelection are dropped without flipping selectPM. Otherwise
                // the flag alternates: one event sets it, the next one reloads and clears it. The
                // reload only checks that the server reports at least one device. If getDevices
                // throws or returns none, the device-level buttons are disabled instead of loading
                // a queue.
                if (!forceSelection)
                {
                    if (selectPM)
                    {
                        setCursor(hourglassCursor);
                        int nrOfDevices = 0;
                        try
                        {
                            iDevices = pmServer.getDevices();
                            nrOfDevices = iDevices.size();
                        }
                        catch (Exception exIgn)
                        {
                            exIgn.printStackTrace();
                        }
                        if (nrOfDevices > 0)
                            PixelMachineIsSelected();
                        else
                            NoPixelMachineSelected();
                        selectPM = false;
                        setCursor(normalCursor);
                    }
                    else
                    {
                        selectPM = true;
                    }
                }
            }
        });

        ListSelectionModel qeTableModel = qeTable.getSelectionModel();
        qeTableModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        qeTableModel.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Uses the same alternating scheme as the device table, but does not check
                // forceSelection. Job controls are enabled only when the last loaded queue has
                // entries and a row is selected; otherwise they are all disabled.
                if (selectQE)
                {
                    setCursor(hourglassCursor);
                    if (queueEntries.size() > 0 && qeTable.getSelectedRow() != -1)
                        enableJobButtons();
                    else
                        disableJobButtons();
                    selectQE = false;
                    setCursor(normalCursor);
                }
                else
                {
                    selectQE = true;
                }
            }
        });

        // Any added message enables Clear. Removals and content changes are ignored here, so Clear
        // is disabled again only by its own handler.
        messagemodel.addListDataListener(new ListDataListener()
        {
            public void contentsChanged(ListDataEvent ldv) {}

            public void intervalAdded(ListDataEvent ldv)
            {
                clearButton.setEnabled(true);
            }

            public void intervalRemoved(ListDataEvent ldv) {}
        });

        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // This changes the OK label for every later option pane through UIManager. It
                // stays "Add" until something sets it again, as the Modify handler does with
                // "Modify".
                UIManager.put("OptionPane.okButtonText", "Add");
                JOptionPane jop = new JOptionPane();

                int j = JOptionPane.showOptionDialog(null, new PM_TPixelMachineAddPanel(jop),
                                                     "Add Pixel Machine", JOptionPane.OK_CANCEL_OPTION,
                                                     JOptionPane.QUESTION_MESSAGE, null, null, null);
                String value = "?";
                setCursor(hourglassCursor);
                // Only OK_OPTION leads to an add. Cancel and CLOSED_OPTION, which comes when the
                // window is closed, leave value different from "Add".
                switch (j)
                {
                    case JOptionPane.OK_OPTION:
                        value = "Add";
                        break;
                    case JOptionPane.CANCEL_OPTION:
                        value = "Cancel";
                        break;
                    case JOptionPane.CLOSED_OPTION:
                        value = "Close";
                        break;
                    default:
                        break;
                }

                String deviceName = null;
                String deviceNode = null;
                int devicePort = 0;
                if (value.equalsIgnoreCase("Add"))
                {
                    try
                    {
                        // The dialog input is read as name@node@port. For example, PM1@host1@5000
                        // gives name PM1, node host1 and port 5000. Fewer than three parts, or a
                        // port that is not a number, throws before any server call, and the
                        // exception is only printed.
                        String[] infoSplitted = jop.getInputValue().toString().split("@");
                        deviceName = infoSplitted[0];
                        deviceNode = infoSplitted[1];
                        devicePort = Integer.parseInt(infoSplitted[2]);

                        // The device is registered first, with queue name name + "Queue" and type
                        // ImagingDFE. Its node and port are set afterwards.
                        pmServer.addDevice(deviceName, deviceName + "Queue", "ImagingDFE");
                        pmServer.setPixelMachine(deviceName, deviceNode, devicePort, true);
                        updatePMTable();
                        messagemodel.addElement("PixelMachine " + deviceName + " has been added");
                        messagingList.ensureIndexIsVisible(messagemodel.size() - 1);
                        // Rebuilding the table removed every row and so the selection. The
                        // device-level buttons are disabled to match.
                        NoPixelMachineSelected();
                    }
                    catch (Exception exIgn)
                    {
                        System.out.println(exIgn);
                    }
                }
                setCursor(normalCursor);
            }
        });

        deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int j = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete this device?",
                                                      "Delete Device", JOptionPane.YES_NO_OPTION);
                boolean proceed = false;
                // Only YES proceeds. NO and closing the dialog (CLOSED_OPTION, handled by default)
                // leave proceed false.
                switch (j)
                {
                    case JOptionPane.YES_OPTION:
                        proceed = true;
                        break;
                    case JOptionPane.NO_OPTION:
                        proceed = false;
                        break;
                    default:
                        break;
                }
                if (proceed)
                {
                    setCursor(hourglassCursor);
                    int device = pmTable.getSelectedRow();
                    String deviceName;

                    try
                    {
                        // Resolves the server's spelling of the selected row's name, then removes
                        // it. A failure is only printed; the message and the table rebuild below
                        // still run.
                        deviceName = searchCorrectDevice(device);
                        pmServer.removeDevice(deviceName);
                    }
                    catch (Exception exIgn)
                    {
                        exIgn.printStackTrace();
                    }
                    
                    // The name for the message comes from the table row, which still holds the old
                    // content because updatePMTable runs later.
                    deviceName = pmtablemodel.getValueAt(device, 0).toString();
                    messagemodel.addElement("PixelMachine " + deviceName + " has been removed");
                    messagingList.ensureIndexIsVisible(messagemodel.size() - 1);
                    NoPixelMachineSelected();
                    updatePMTable();
                    setCursor(normalCursor);
                }
            }
        });

        modifyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int device = pmTable.getSelectedRow();
                // Reads the selected row's name, node and port to prefill the dialog and to
                // compare against the input afterwards.
                String deviceNameOld = pmTable.getValueAt(device, 0).toString();
                String deviceNodeOld = pmTable.getValueAt(device, 1).toString();
                String devicePortOld = pmTable.getValueAt(device, 2).toString();
                UIManager.put("OptionPane.okButtonText", "Modify");
                JOptionPane jop = new JOptionPane();
                PM_TPixelMachineAddPanel jpPanel = new PM_TPixelMachineAddPanel(jop);
                jpPanel.fillInFields(deviceNameOld, deviceNodeOld, devicePortOld);

                int j = JOptionPane.showOptionDialog(null, jpPanel, "Add Pixel Machine",
                                                     JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                                     null, null, null);
                String value = "?";
                setCursor(hourglassCursor);
                switch (j)
                {
                    case JOptionPane.OK_OPTION:
                        value = "Modify";
                        break;
                    case JOptionPane.CANCEL_OPTION:
                        value = "Cancel";
                        break;
                    case JOptionPane.CLOSED_OPTION:
                        value = "Close";
                        break;
                    default:
                        break;
                }

                String deviceName = null;
                String deviceNode = null;
                String devicePort = null;
                if (value.equalsIgnoreCase("Modify"))
                {
                    setCursor(hourglassCursor);
                    try
                    {
                        // The result is taken from jpPanel.input, not from jop. It is split as
                        // name@node@port like Add, but the port stays a string so it can be
                        // compared with the old cell text.
                        String[] infoSplitted = jpPanel.input.split("@");
                        deviceName = infoSplitted[0];
                        deviceNode = infoSplitted[1];
                        devicePort = infoSplitted[2];

                        // All three fields are compared ignoring case. For example, pm1@HOST1@5000
                        // against a row holding PM1, host1, 5000 counts as unchanged, so no server
                        // call is made.
                        if (deviceName.equalsIgnoreCase(deviceNameOld) && deviceNode.equalsIgnoreCase(deviceNodeOld) && devicePort.equalsIgnoreCase(devicePortOld))
                        {
                            messagemodel.addElement("No values were changed, keeping original values");
                            messagingList.ensureIndexIsVisible(messagemodel.size() - 1);
                        }
                        else
                        {
                            // A non-numeric port throws here, before any server call. Node and
                            // port are sent only when the name matches the old one ignoring case,
                            // using the server's spelling of that name. The modified message is
                            // added whenever the values differ.
                            int devicePortInt = Integer.parseInt(devicePort);
                            String deviceNameMod = searchCorrectDevice(device);

                            if (deviceName.equalsIgnoreCase(deviceNameOld))
                            {
                                pmServer.setPixelMachine(deviceNameMod, deviceNode, devicePortInt, true);
                            }
                            messagemodel.addElement("PixelMachine " + deviceNode + "@" + devicePortInt + " for device " + deviceName + " has been modified");
                            messagingList.ensureIndexIsVisible(messagemodel.size() - 1);
                        }
                        updatePMTable();
                        NoPixelMachineSelected();
                    }
                    catch (Exception exIgn)
                    {
                        System.out.println(exIgn);
                    }
                }
                setCursor(normalCursor);
            }
        });

        refreshButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                refreshPMTable();
            }
        });

        holdButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hold All acts on the whole queue of the selected device, not on a queue row. The
                // status the server returns is logged and written into the device row's Status
                // column. The buttons then swap so only Release All is enabled.
                int device = pmTable.getSelectedRow();
                String deviceName = pmTable.getValueAt(device, 0).toString();
                try
                {
                    String deviceNameCorrect = searchCorrectDevice(device);
                    String status = pmServer.holdQueue(deviceNameCorrect);
                    holdButton.setEnabled(false);
                    releaseButton.setEnabled(true);
                    messagemodel.addElement("The status of the queue of device " + deviceName + " has changed to " + status);
                    messagingList.ensureIndexIsVisible(messagemodel.size() - 1);
                    pmTable.setValueAt(status, device, 3);
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });

        releaseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Mirrors Hold All. The server's returned status replaces the Status cell, and
                // only Hold All stays enabled afterwards.
                int device = pmTable.getSelectedRow();
                String deviceName = pmTable.getValueAt(device, 0).toString();
                try
                {
                    String deviceNameCorrect = searchCorrectDevice(device);
                    String status = pmServer.releaseQueue(deviceNameCorrect);
                    holdButton.setEnabled(true);
                    releaseButton.setEnabled(false);
                    messagemodel.addElement("The status of the queue of device " + deviceName + " has changed to " + status);
                    messagingList.ensureIndexIsVisible(messagemodel.size() - 1);
                    pmTable.setValueAt(status, device, 3);
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });

        flushButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int device = pmTable.getSelectedRow();
                String deviceName = pmTable.getValueAt(device, 0).toString();
                try
                {
                    // Flushes the device queue, reads the device status through its host and port,
                    // and shows a null status as "not connected". After the second flushQueue
                    // call, NoQueueEntries resets the all-queue and job buttons for an empty queue
                    // using that status. The queue table rows themselves stay until the next
                    // device reload.
                    String deviceNameCorrect = searchCorrectDevice(device);
                    pmServer.flushQueue(deviceNameCorrect);
                    String host = pmServer.getHost(deviceNameCorrect);
                    int port = pmServer.getPort(deviceNameCorrect);
                    String status = pmServer.getStatus(host, port);
                    if (status == null)
                        status = "not connected";
                    pmServer.flushQueue(deviceNameCorrect);
                    NoQueueEntries(status);
                    messagemodel.addElement("The queue of device " + deviceName + " has been flushed");
                    messagingList.ensureIndexIsVisible(messagemodel.size() - 1);
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });

        jobHoldButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int device = pmTable.getSelectedRow();
                int jobSelected = qeTable.getSelectedRow();
                try
                {
                    String deviceNameCorrect = searchCorrectDevice(device);
                    // The selected table row is used as an index into queueEntries to get the
                    // entry id. The server's returned status replaces the row's Status cell, and
                    // the Hold/Release pair swaps.
                    String id = queueEntries.elementAt(jobSelected);
                    String status = pmServer.holdQueueEntry(deviceNameCorrect, id);
                    qeTable.setValueAt(status, jobSelected, 1);
                    jobHoldButton.setEnabled(false);
                    jobReleaseButton.setEnabled(true);
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });

        jobReleaseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int device = pmTable.getSelectedRow();
                int jobSelected = qeTable.getSelectedRow();
                try
                {
                    String deviceNameCorrect = searchCorrectDevice(device);
                    // Mirrors the job Hold handler: releases the entry at the selected row and
                    // turns the Hold/Release pair back.
                    String id = queueEntries.elementAt(jobSelected);
                    String status = pmServer.releaseQueueEntry(deviceNameCorrect, id);
                    qeTable.setValueAt(status, jobSelected, 1);
                    jobHoldButton.setEnabled(true);
                    jobReleaseButton.setEnabled(false);
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });

        jobAbortButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int device = pmTable.getSelectedRow();
                int jobSelected = qeTable.getSelectedRow();
                try
                {
                    String deviceNameCorrect = searchCorrectDevice(device);
                    String id = queueEntries.elementAt(jobSelected);
                    // After the abort, PixelMachineIsSelected reloads the device's whole queue,
                    // which also logs the new entry count.
                    pmServer.abortQueueEntry(deviceNameCorrect, id);
                    PixelMachineIsSelected();
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });

        jobSuspendButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int device = pmTable.getSelectedRow();
                int jobSelected = qeTable.getSelectedRow();
                try
                {
                    String deviceNameCorrect = searchCorrectDevice(device);
                    String id = queueEntries.elementAt(jobSelected);
                    // Suspends the selected entry, then reloads the whole queue just as Abort
                    // does.
                    pmServer.suspendQueueEntry(deviceNameCorrect, id);
                    PixelMachineIsSelected();
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });

        jobUpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int device = pmTable.getSelectedRow();
                int jobSelected = qeTable.getSelectedRow();
                try
                {
                    String deviceNameCorrect = searchCorrectDevice(device);
                    String id = queueEntries.elementAt(jobSelected);
                    // Moves the entry to position jobSelected - 1 on the server, then moves the
                    // same table row locally instead of reloading. For example, selected row 3
                    // becomes row 2 and the selection follows it. enableJobButtons rereads
                    // queueEntries from the server, so later handlers index the new order.
                    pmServer.setQueueEntryPosition(deviceNameCorrect, id, jobSelected - 1);
                    qetablemodel.moveRow(jobSelected, jobSelected, jobSelected - 1);
                    // forceSelection is raised around the selection change. Only the device table
                    // listener reads that flag, so the queue listener still handles this change
                    // through its selectQE toggle.
                    forceSelection = true;
                    qeTable.getSelectionModel().setSelectionInterval(jobSelected - 1, jobSelected - 1);
                    enableJobButtons();
                    forceSelection = false;
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });
        jobDownButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int device = pmTable.getSelectedRow();
                int jobSelected = qeTable.getSelectedRow();
                try
                {
                    String deviceNameCorrect = searchCorrectDevice(device);
                    String id = queueEntries.elementAt(jobSelected);
                    // Mirrors Up. enableJobButtons disables Down on the last row, so this handler
                    // is reached from a row that has a row below it.
                    pmServer.setQueueEntryPosition(deviceNameCorrect, id, jobSelected + 1);
                    qetablemodel.moveRow(jobSelected, jobSelected, jobSelected + 1);
                    forceSelection = true;
                    qeTable.getSelectionModel().setSelectionInterval(jobSelected + 1, jobSelected + 1);
                    enableJobButtons();
                    forceSelection = false;
                }
                catch (Exception exIgn)
                {
                    exIgn.printStackTrace();
                }
            }
        });

        jobPrioritySlider.getModel().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent changeEvent)
            {
                // While the slider is being dragged, only the selected row's Priority cell
                // changes. When the drag ends, the priority is sent to the server and the queue
                // table is rebuilt. A setValue call from enableJobButtons is ignored here.
                if (settingPriority)
                    return;
                // getValueIsAdjusting is false for the final event of a drag. For example,
                // dragging from 10 to 40 writes each step into the Priority cell and sends 40 to
                // the server once, on release.
                boolean changeDone = !jobPrioritySlider.getModel().getValueIsAdjusting();
                if (changeDone)
                {
                    int device = pmTable.getSelectedRow();
                    int jobSelected = qeTable.getSelectedRow();
                    int value = jobPrioritySlider.getValue();
                    jobPrioritySlider.setToolTipText("Job Priority: " + String.valueOf(value));
                    try
                    {
                        String deviceNameCorrect = searchCorrectDevice(device);
                        String id = queueEntries.elementAt(jobSelected);
                        // Sends the committed value for the entry id at the selected row.
                        // Reloading the queue then rebuilds every row from the server, including
                        // the new priority.
                        pmServer.setQueueEntryPriority(deviceNameCorrect, id, value);
                        PixelMachineIsSelected();
                    }
                    catch (Exception exIgn)
                    {
                        exIgn.printStackTrace();
                    }
                }
                else
                {
                    // While dragging, only show the value in the priority column
                    int value = jobPrioritySlider.getValue();
                    int jobSelected = qeTable.getSelectedRow();
                    // getColumnCount() - 1 is the Priority column, index 7 in QEHeaders.
                    qetablemodel.setValueAt(value, jobSelected, qetablemodel.getColumnCount() - 1);
                }
            }
        });

        clearButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Emptying the model fires intervalRemoved, which the data listener ignores, so
                // Clear is disabled here directly.
                messagemodel.clear();
                clearButton.setEnabled(false);
            }
        });
        exitButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                System.exit(0);
            }
        });
    }

    private String searchCorrectDevice(int device)
    {
        /* looks up the server's device name matching the table row, ignoring case */
        try
        {
            // Fetches the device list again on every call. For example, table name pm1 matches
            // server name PM1 and returns PM1. Returns null when no name matches or when anything
            // throws, including a row index of -1 with no selection.
            iDevices = pmServer.getDevices();
            String correctDevice = null;
            String tableDevice = (String) pmtablemodel.getValueAt(device, 0);
            for (int i = 0; i < iDevices.size(); i++)
            {
                String jsoDevice = iDevices.get(i);
                if (jsoDevice.equalsIgnoreCase(tableDevice))
                {
                    correctDevice = jsoDevice;
                    break;
                }
            }
            return correctDevice;
        }
        catch (Exception exIgn)
        {
            return null;
        }
    }

    /**
     * Remembers the selected row index and rebuilds the device table. It selects the same index
     * again while forceSelection makes the listener skip the event, then reloads the queue
     * directly. The index, not the device name, is kept, so if the server's device list changed it
     * may now point at another device.
     */
    private void refreshPMTable()
    {
        setCursor(hourglassCursor);
        int device = pmTable.getSelectedRow();
        updatePMTable();
        forceSelection = true;
        pmTable.getSelectionModel().setSelectionInterval(device, device);
        PixelMachineIsSelected();
        forceSelection = false;
        setCursor(normalCursor);
    }

    /**
     * Updates the single queue row for one entry id instead of rebuilding the table. queueEntries
     * is reloaded for the selected device. If the id is still queued, its row is found by column 0
     * ignoring case and replaced only when its contents differ, or appended when no row has it. If
     * the id is gone, its row is removed. Any exception is swallowed, and the table keeps whatever
     * state it had reached.
     */
    public void refreshQETable(String JobID)
    {
        int device = pmTable.getSelectedRow();
        if (device > -1)
        {
            try
            {
                iDevices = pmServer.getDevices();
                String deviceNameCorrect = searchCorrectDevice(device);
                queueEntries = pmServer.getQueueEntries(deviceNameCorrect);
                Vector tableVector = qetablemodel.getDataVector();

                if (queueEntries.contains(JobID))
                {
                    //jobID is gevonden in queue, deze laatste aanpassen
                    //eerst rijindex zoeken en status ophalen
                    int rowNbrKeyEntry = -1;
                    for (int j = 0; j < tableVector.size(); j++)
                    {
                        String replaceJobID = (String) ((Vector) tableVector.get(j)).get(0);
                        if (JobID.equalsIgnoreCase(replaceJobID))
                        {
                            rowNbrKeyEntry = j;
                            break;
                        }
                    }
                    String entrySt = pmServer.getQueueEntryStatus(deviceNameCorrect, JobID);
                    String submit = pmServer.getQueueEntrySubmitTime(deviceNameCorrect, JobID);
                    String jobID = pmServer.getQueueEntryJobId(deviceNameCorrect, JobID);
                    int priority = pmServer.getQueueEntryPriority(deviceNameCorrect, JobID);
                    String taskID = "";
                    String jobFolder = "";
                    String name = "";
                    
                    try
                    {
                        // Task info is looked up by the entry's job id. Any failure, including a
                        // missing key, leaves name, task id and job folder empty.
                        Hashtable tbl = taskProxy.GetTaskInfo(jobID);
                        name = tbl.get("Name").toString();
                        taskID = tbl.get("ShortID").toString();
                        jobFolder = tbl.get("JobName").toString();
                    }
                    catch (Exception e)
                    {
                        
                    }

                    Object[] entry =
                    {
                        JobID, entrySt, name, submit, taskID, jobFolder, jobID, priority
                    };
                    // Vector.equals compares element by element, so the row is rewritten only when
                    // a field changed, for example the status going from Held to Running.
                    Vector replaceVec = new Vector(Arrays.asList(entry));
                    if (rowNbrKeyEntry == -1)
                    {
                        qetablemodel.addRow(replaceVec);
                    }
                    else if (!qetablemodel.getDataVector().get(rowNbrKeyEntry).equals(replaceVec))
                    {
                        qetablemodel.removeRow(rowNbrKeyEntry);
                        qetablemodel.insertRow(rowNbrKeyEntry, replaceVec);
                    }

                }
                else
                {
                    int rowNbrKeyEntry = -1;
                    for (int j = 0; j < tableVector.size(); j++)
                    {
                        String replaceJobID = (String) ((Vector) tableVector.get(j)).get(0);
                        if (JobID.equalsIgnoreCase(replaceJobID))
                        {
                            rowNbrKeyEntry = j;
                            break;
                        }
                    }
                    if (rowNbrKeyEntry != -1)
                    {
                        qetablemodel.removeRow(rowNbrKeyEntry);
                    }
                }
            }
            catch (Exception exIgn)
            {
            }
        }
        // Runs even when no device is selected. With zero rows every job control is disabled;
        // otherwise enableJobButtons sets them from the selected entry's server status.
        if (qetablemodel.getRowCount() == 0)
            disableJobButtons();
        else
            enableJobButtons();
    }

    /**
     * Removing row 0 as many times as there are rows empties the table, because each removal
     * shifts the rest up. forceSelection is held for the whole rebuild so these row changes do not
     * set off a device reload.
     */
    private void updatePMTable()
    {
        forceSelection = true;
        int nrOfEntries = pmtablemodel.getRowCount();
        for (int i = 0; i < nrOfEntries; i++)
        {
            pmtablemodel.removeRow(0);
        }
        try
        {
            // If getDevices throws, the error is printed and iDevices keeps its previous list.
            iDevices = pmServer.getDevices();
            nrOfEntries = iDevices.size();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        for (int i = 0; i < nrOfEntries; i++)
        {
            String device = iDevices.get(i);
            try
            {
                String deviceNode = pmServer.getHost(device);
                int devicePort = pmServer.getPort(device);
                String status = pmServer.getStatus(deviceNode, devicePort);
                // A device whose host, port or status lookup throws is skipped; the other devices
                // are still listed. A missing or empty status is shown as "Not Connected".
                if (status == null || status.isEmpty())
                    status = "Not Connected";
                // A device stored with node localhost is shown with this machine's host name. The
                // status call above already used the stored node, so only the displayed text
                // changes.
                if ("localhost".equalsIgnoreCase(deviceNode))
                    deviceNode = InetAddress.getLocalHost().getHostName();
                String[] entry =
                {
                    device, deviceNode, String.valueOf(devicePort), status
                };
                pmtablemodel.addRow(entry);
            }
            catch (Exception exIgn)
            {
                exIgn.printStackTrace();
            }

        }
        forceSelection = false;
    }

    /**
     * Disables every device-level control except Refresh. The job controls are left unchanged.
     */
    private void NoPixelMachineSelected()
    {
        this.holdButton.setEnabled(false);
        this.releaseButton.setEnabled(false);
        this.flushButton.setEnabled(false);
        this.deleteButton.setEnabled(false);
        this.modifyButton.setEnabled(false);
    }

    /**
     * Full reload for the selected device. It clears the queue table, resolves the server's
     * spelling of the name, fetches the entry ids and the device status, then adds one row per id.
     * Each row takes status, submit time, job id and priority from the queue server, and name,
     * short id and job folder from the task proxy. Any other exception ends the load silently,
     * possibly with a partly filled table. Finally it logs the entry count and sets
     * Hold/Release/Flush All from the device status.
     */
    private void PixelMachineIsSelected()
    {
        try
        {
            this.deleteButton.setEnabled(true);
            this.modifyButton.setEnabled(true);
            int nrOfEntries = qetablemodel.getRowCount();
            for (int i = 0; i < nrOfEntries; i++)
            {
                qetablemodel.removeRow(0);
            }
            int device = pmTable.getSelectedRow();
            String deviceName = pmTable.getValueAt(device, 0).toString();
            iDevices = pmServer.getDevices();
            String deviceNameCorrect = searchCorrectDevice(device);
            queueEntries = pmServer.getQueueEntries(deviceNameCorrect);
            String host = pmServer.getHost(deviceNameCorrect);
            int port = pmServer.getPort(deviceNameCorrect);
            String status = pmServer.getStatus(host, port);
            // A null status becomes "not connected". That is not "Held", so Hold All ends up
            // enabled.
            if (status == null)
                status = "not connected";

            for (int i = 0; i < queueEntries.size(); i++)
            {
                String id = queueEntries.get(i);
                String entrySt = pmServer.getQueueEntryStatus(deviceNameCorrect, id);
                String submit = pmServer.getQueueEntrySubmitTime(deviceNameCorrect, id);
                String jobID = pmServer.getQueueEntryJobId(deviceNameCorrect, id);
                int priority = pmServer.getQueueEntryPriority(deviceNameCorrect, id);

                String taskID = "";
                String jobFolder = "";
                String name = "";
                try
                {
                    Hashtable tbl = taskProxy.GetTaskInfo(jobID);
                    name = tbl.get("Name").toString();
                    taskID = tbl.get("ShortID").toString();
                    jobFolder = tbl.get("JobName").toString();
                }
                catch (Exception e)
                {
                    
                }

                Object[] entry =
                {
                    id, entrySt, name, submit, taskID, jobFolder, jobID, priority
                };
                qetablemodel.addRow(entry);
            }
            // The count comes from queueEntries, so it reports every id the server returned.
            messagemodel.addElement("The selected device (" + deviceName + ") has " + queueEntries.size() + " queue entries");
            messagingList.ensureIndexIsVisible(messagemodel.size() - 1);
            if (qetablemodel.getRowCount() == 0)
                NoQueueEntries(status);
            else
                QueueEntries(status);
        }
        catch (Exception exIgn)
        {
        }
    }

    /**
     * With an empty queue, Flush All is off and the job controls are disabled. Hold All and
     * Release All follow the device status: "Held", in any case, enables only Release All, and any
     * other status, such as "not connected", enables only Hold All.
     */
    private void NoQueueEntries(String status)
    {
        this.flushButton.setEnabled(false);
        if (status.equalsIgnoreCase("Held"))
        {
            this.holdButton.setEnabled(false);
            this.releaseButton.setEnabled(true);
        }
        else
        {
            this.holdButton.setEnabled(true);
            this.releaseButton.setEnabled(false);
        }
        this.disableJobButtons();
    }

    /**
     * Uses the same Hold/Release rule as NoQueueEntries, but enables Flush All and leaves the job
     * controls alone. Those change only when a queue row gets selected.
     */
    private void QueueEntries(String status)
    {
        this.flushButton.setEnabled(true);
        if (status.equalsIgnoreCase("Held"))
        {
            this.holdButton.setEnabled(false);
            this.releaseButton.setEnabled(true);
        }
        else
        {
            this.holdButton.setEnabled(true);
            this.releaseButton.setEnabled(false);
        }
    }

    /**
     * The up and down buttons are not touched here. Only enableJobButtons sets them.
     */
    private void disableJobButtons()
    {
        this.jobHoldButton.setEnabled(false);
        this.jobReleaseButton.setEnabled(false);
        this.jobAbortButton.setEnabled(false);
        this.jobSuspendButton.setEnabled(false);
        this.jobPriorityLabel.setEnabled(false);
        this.jobPrioritySlider.setEnabled(false);
    }

    /**
     * Sets each job control from the selected entry's current server status, compared
     * case-sensitively. Abort is enabled for any status. "Running" allows only Suspend and locks
     * position and priority. "Held" allows Release, and any other status allows Hold. If any
     * lookup throws, Hold and Release are both enabled, and the controls not yet set keep their
     * state.
     */
    private void enableJobButtons()
    {
        this.jobAbortButton.setEnabled(true);
        try
        {
            int device = pmTable.getSelectedRow();
            int jobSelected = qeTable.getSelectedRow();
            iDevices = pmServer.getDevices();
            String deviceNameCorrect = searchCorrectDevice(device);
            // queueEntries is reloaded here, so handlers that run after this index into the
            // server's current order.
            queueEntries = pmServer.getQueueEntries(deviceNameCorrect);
            String id = queueEntries.elementAt(jobSelected);
            String entrySt = pmServer.getQueueEntryStatus(deviceNameCorrect, id);
            if (entrySt.equals("Running"))
            {
                this.jobReleaseButton.setEnabled(false);
                this.jobHoldButton.setEnabled(false);
                this.jobSuspendButton.setEnabled(true);

                this.jobUpButton.setEnabled(false);
                this.jobDownButton.setEnabled(false);

                this.jobPriorityLabel.setEnabled(false);
                this.jobPrioritySlider.setEnabled(false);
            }
            else
            {
                if (entrySt.equals("Held"))
                {
                    this.jobHoldButton.setEnabled(false);
                    this.jobReleaseButton.setEnabled(true);
                    this.jobSuspendButton.setEnabled(false);
                }
                else
                {
                    this.jobReleaseButton.setEnabled(false);
                    this.jobHoldButton.setEnabled(true);
                    this.jobSuspendButton.setEnabled(false);
                }

                // For an entry that is not running, Up is off on the first row and Down on the
                // last. For example, with 4 rows, row 0 enables only Down and row 3 enables only
                // Up.
                if (jobSelected != 0)
                    this.jobUpButton.setEnabled(true);
                else
                    this.jobUpButton.setEnabled(false);
                if (jobSelected != qeTable.getRowCount() - 1)
                    this.jobDownButton.setEnabled(true);
                else
                    this.jobDownButton.setEnabled(false);

                this.jobPriorityLabel.setEnabled(true);
                this.jobPrioritySlider.setEnabled(true);
                String tablePriority = qetablemodel.getValueAt(jobSelected, 7).toString();
                if (tablePriority != "Unknown")
                {
                    // A cell that is not an integer makes parseInt throw, which ends in the catch
                    // below with the slider unchanged. settingPriority keeps the slider listener
                    // from sending this programmatic value back to the server.
                    int tableValue = Integer.parseInt(tablePriority);
                    settingPriority = true;
                    this.jobPrioritySlider.setValue(tableValue);
                    settingPriority = false;
                }
            }

        }
        catch (Exception exIgn)
        {
            this.jobHoldButton.setEnabled(true);
            this.jobReleaseButton.setEnabled(true);
        }

    }

    /**
     * PropertyCatcher.CatchProperties receives the arguments first. The bgm.basePath property is
     * read only when there is at least one argument, and the last argument is used when that
     * property is unset. With no arguments, sBasePathStr stays null. The constructor runs on the
     * calling thread and blocks on the server-name dialog before the frame is shown.
     */
    public static void main(String[] args)
    {
        PropertyCatcher.CatchProperties(args);
        if (args.length > 0)
            sBasePathStr = System.getProperty("bgm.basePath");
        if (sBasePathStr == null && args.length > 0)
            sBasePathStr = args[args.length - 1];

        JFrame frame = new JFrame("Imaging Devices Monitor");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(new PM_TServerMonitor());
        // The frame opens minimumWidth wide and 700 high and cannot shrink below minimumWidth by
        // 500, which matches the outer split pane's minimum size.
        frame.setSize(minimumWidth, 700);
        frame.setMinimumSize(new Dimension(minimumWidth, 500));
        frame.addComponentListener(new EG_TResizeListener());
        frame.setVisible(true);
    }
}
