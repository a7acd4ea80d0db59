package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.merger.MRG_TBGMProxy;
import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_ITimeToQuitListener;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TDBJTree;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * This class is used to show to the user the list of I/Os that are in the
 * merging process and the kind of operations that they are waiting to get. What
 * the user see are the different situations as they happen.
 */
class MRGM_TMonitor extends JPanel implements MRGM_ITimeToQuitListener,
        BG_IFreeable {

    private MRGM_TDBJTable iTable;

    private MRGM_TDBJTree iTree;

    private MRGM_TDBTableModel iTableModel;

    private TreeSelectionListener iTSL;

    private TML1 iTML1;

    private JButton iHoldEntrBut;
    private JButton iRelEntrBut;
    private JButton iForceEntrBut;

    /** True if the panel is being run as a DCPilot plug-in. */
    private boolean iAsPlugIn;

    public MRGM_TMonitor() {
        super();
        iAsPlugIn = false;
    }// MRGM_TMonitor

    /** Initializes the panel. */
    public void init() {
        MRG_TDBG.TypeC(2, this, "init");

        // The time-to-quit listener below is registered whether or not the kernel is active, so
        // even the "No Connection." panel reacts to shutdown.
        if (MRGM_TMonitorKernel.GetInstance().IsActive()) {
            // Kernel properly initialized.
            BuildNUI();
            BuildUI();

        } else {
            // Kernel failed to initialize.
            ShowDummyPanel();
        }// else

        // Make sure we are notified when we have to shutdown.
        MRGM_TTimeToQuitSupport.GetInstance().addTimeToQuitListener(this);
    }// init

    void init(boolean aAsPlugIn) {
        iAsPlugIn = aAsPlugIn;
        init();
    }// init

    private void BuildNUI() {
        MRGM_TMonitorKernel adapter = MRGM_TMonitorKernel.GetInstance();

        // The model is fed by the kernel's merge database and kept current through DB events until
        // CleanUp removes it.
        iTableModel = new MRGM_TDBTableModel(adapter.GetMergeDB());
        adapter.addDBEventListener(iTableModel);
    }// BuildNUI

    private void BuildUI() {
        iTable = MRGM_TDBJTable.CreateJTable(iTableModel);
        iTree = new MRGM_TDBJTree();

        iTSL = new TSL1();
        LSL1 lSL1 = new LSL1();
        iTable.getSelectionModel().addListSelectionListener(lSL1);
        iTree.addTreeSelectionListener(iTSL);

        // The tree popup menu exists only when the "mergermon.manual" setting is above 0.
        // Otherwise iTML1 stays null.
        if (BGUtilities.GetInteger("mergermon.manual", 0) > 0) {
            iTML1 = new TML1();
            iTree.addMouseListener(iTML1);
        }// if

        Dimension dim = getToolkit().getScreenSize();

        JScrollPane aScrollPane1 = new JScrollPane(iTree);
        aScrollPane1.setMinimumSize(new Dimension(100, 20));
        aScrollPane1.setMaximumSize(new Dimension(180, 800));
        // The tree pane gets 4/25 (16%) of the screen width and the table 16/25 (64%). On a 1600
        // px screen that is 256 px and 1024 px.
        aScrollPane1.setPreferredSize(new Dimension((dim.width * 4) / 25, 140));

        JScrollPane aScrollPane2 = new JScrollPane(iTable);
        aScrollPane2.setBackground(iTable.getBackground());
        aScrollPane2.getViewport().setBackground(iTable.getBackground());
        aScrollPane2.setPreferredSize(new Dimension((dim.width * 16) / 25, 140));

        JPanel inPanel = new JPanel();
        inPanel.setLayout(new GridLayout(1, 3, 2, 2));
        iHoldEntrBut = new JButton(Loc.translate("mergermon.caption.HOLD"));
        iRelEntrBut = new JButton(Loc.translate("mergermon.caption.RELEASE"));
        iForceEntrBut = new JButton(Loc.translate("mergermon.caption.FORCEOUT"));
        // The character passed to AL1 selects the proxy call: 'H' hold, 'R' release, 'F' force
        // out.
        iHoldEntrBut.addActionListener(new AL1('H'));
        iRelEntrBut.addActionListener(new AL1('R'));
        iForceEntrBut.addActionListener(new AL1('F'));
        inPanel.add(iHoldEntrBut);
        inPanel.add(iRelEntrBut);
        inPanel.add(iForceEntrBut);

        GridBagLayout layout = new GridBagLayout();

        GridBagConstraints gbc = new GridBagConstraints();

        JPanel gradPanel = new JPanel(layout);
        gradPanel.setBorder(new EmptyBorder(5, 5, 2, 5));
        layout.setConstraints(inPanel, gbc);
        gradPanel.add(inPanel);

        JPanel rightPanel = new JPanel();
        rightPanel.setMinimumSize(new Dimension(300, 20));
        rightPanel.setLayout(new BorderLayout());
        rightPanel.add("Center", aScrollPane2);
        rightPanel.add("South", gradPanel);
        rightPanel.setBackground(iTable.getBackground());

        // Create the split panel.
        JSplitPane aSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                aScrollPane1, rightPanel);
        aSplitPane.setBorder(null);
        aSplitPane.setContinuousLayout(true);
        aSplitPane.setDividerSize(2);

        setLayout(new BorderLayout());

        add("Center", aSplitPane);

        // This starts with the buttons disabled, since no row is selected yet. LSL1 never reads
        // the event, so null is accepted.
        lSL1.valueChanged(null);

    }// BuildUI

    /** Performs the necessary steps to start the monitor itself. */
    public void start() {
        MRG_TDBG.TypeC(2, this, "start");
    }// start

    /** Performs the necessary steps to stop the monitor itself. */
    public void stop() {
        MRG_TDBG.TypeC(2, this, "stop");

        // Remove listeners.
        CleanUp();
    }// stop

    public void CleanUp() {
        // Remove time to quit notification listener.
        MRGM_TTimeToQuitSupport.GetInstance().removeTimeToQuitListener(this);

        // Remove table listener.
        if (iTableModel != null) {
            // The GetInstance_ result is null-checked before use.
            MRGM_TMonitorKernel adapter = MRGM_TMonitorKernel.GetInstance_();

            if (adapter != null) {
                adapter.removeDBEventListener(iTableModel);
            }
        }// if

        MRG_TDBG.TypeC(2, this, "CleanUp done");
    }// CleanUp

    /** Frees data structures from references. */
    @Override
    public void BGFree() {
        MRG_TDBG.TypeC(2, this, "BGFree");

        // Remove listeners.
        CleanUp();
        MRGM_TTimeToQuitSupport.GetInstance().removeTimeToQuitListener(this);

        if (iTableModel != null) {
            MRGM_TMonitorKernel adapter = MRGM_TMonitorKernel.GetInstance_();

            if (adapter != null) {
                adapter.removeDBEventListener(iTableModel);
            }
        }// if

        if (iTree != null) {
            // AWT ignores a null listener here, so this holds when the popup menu was never
            // installed.
            iTree.removeMouseListener(iTML1);
            iTree.removeTreeSelectionListener(iTSL);
            iTree.setSelectionModel(null);
        }// if

        if (iTable != null) {
            MRGM_TDBJTable.FreeJTable(iTable); // Properly deactivates table.
        }// if

        // Release references.
        iTable = null;
        iTableModel = null;
        iTree = null;
        iTSL = null;
        iTML1 = null;
        iHoldEntrBut = null;
        iRelEntrBut = null;
        iForceEntrBut = null;
    }// BGFree

    /**
     * Called when the system received a request to quit.
     * 
     * The panel must react to this request as soon as possible in order not to
     * block the entire shutdown process.
     */
    public void TimeToQuit(boolean aForceQuit) {
        // This runs on the time-to-quit notification. As a plug-in the host frame stays open and
        // only this panel is replaced; standalone, the whole monitor frame is closed.
        CleanUp(); // Free resources.

        if (!iAsPlugIn) {
            // Close enclosing frame.
            CloseEnclosingFrame();
        } else {
            // Running as a plug-in: show the placeholder panel.
            ShowDummyPanel();
        }// else
    }// TimeToQuit

    private void CloseEnclosingFrame() {
        // Get top frame.
        JFrame topFrame = (JFrame) SwingUtilities.getAncestorOfClass(
                javax.swing.JFrame.class, this);

        if (topFrame != null) {
            // Request closing of enclosing frame.
            topFrame.dispatchEvent(new WindowEvent(topFrame,
                    WindowEvent.WINDOW_CLOSING));
        }// if
    }// CloseEnclosingFrame

    private void ShowDummyPanel() {
        JPanel panel = new JPanel();
        panel.add(new JLabel("No Connection."));
        panel.setPreferredSize(new Dimension(300, 200));

        // This replaces whatever the panel held, including a built split pane. validate re-lays it
        // out.
        removeAll();
        add("Center", panel);
        validate();
    }// ShowDummyPanel

    /**
     * Action listener
     */
    class AL1 implements ActionListener {
        /**
         * One of 'H', 'R' or 'F'. Any other value makes the switch do nothing.
         */
        private char iAction;

        AL1(char aAction) {
            iAction = aAction;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            MRG_TDBG.TypeC(2, this, "Pressed "
                    + iAction);

            int selRows[] = iTable.getSelectedRows();

            if (selRows.length <= 0) {
                return; // No selection
            }

            Vector srcs = new Vector(selRows.length);
            for (int i = 0; i < selRows.length; i++) {

                // Column 1 of the model holds the entry names that are sent to the merger server.
                srcs.addElement((String) iTableModel.getValueAt(selRows[i], 1));

            }// for

            try {
                MRG_TBGMProxy proxy = MRGM_TMonitorKernel.GetInstance()
                        .GetMergerServerProxy();

                switch (iAction) {
                case 'F':
                    proxy.ForceOutEntries(srcs);
                    break;

                case 'H':
                    proxy.HoldEntries(srcs);
                    break;

                case 'R':
                    proxy.ReleaseEntries(srcs);
                    break;
                }// switch

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                iTable.clearSelection();
            }

        }

    }// AL1

    /**
     * Listens to selection in the table and enables/disables the action
     * buttons.
     */
    private class LSL1 implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // All three buttons share one enabled state: on when at least one row is selected.
            boolean isAnyRowSelected = (iTable.getSelectedRow() >= 0);
            // These null checks keep the handler usable after BGFree has cleared the buttons.
            if (iHoldEntrBut != null) {
                iHoldEntrBut.setEnabled(isAnyRowSelected);
            }// if

            if (iRelEntrBut != null) {
                iRelEntrBut.setEnabled(isAnyRowSelected);
            }// if

            if (iForceEntrBut != null) {
                iForceEntrBut.setEnabled(isAnyRowSelected);
            }// if
        }// valueChanged
    }// LSL1

    /**
     * Tree listener
     */
    class TSL1 implements TreeSelectionListener {

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            MRG_TDBG.TypeC(3, this,
                    "TSL1.valueChanged");
            String obj;

            // A removed path clears the pool filter.
            if (!e.isAddedPath()) {
                iTableModel.SetPool((String) null);
            } else {
                // Path element 0 is the root and element 1 the device node, whose text starts with
                // one tree character that is stripped. Element 2, when present, is the pool.
                Object[] ds = e.getPath().getPath();

                if (ds.length < 3) {
                    // Get the device name
                    obj = (String) ds[1];
                    obj = obj.substring(1); // Remove the leading tree char.
                    iTableModel.SetDevice(obj);
                } else {
                    // Get the pool name
                    obj = (String) ds[2];
                    iTableModel.SetPool(obj);
                }

            }

            // Rows selected under the previous filter would otherwise stay targeted by the
            // buttons. Clearing them also disables the buttons through LSL1.
            iTable.getSelectionModel().clearSelection();
            MRG_TDBG.TypeC(3, this,
                    "TSL1.valueChanged ----------------");
        }
    }

    /**
     * Mouse listener
     */
    private class TML1 extends MouseAdapter {

        @Override
        public void mouseReleased(MouseEvent e) {
            // Both press and release are routed here because platforms differ on which of them is
            // the popup trigger.
            mPR(e);

        }

        @Override
        public void mousePressed(MouseEvent e) {
            mPR(e);
        }

        // mPR (First letter of MousePressed and MouseReleased)
        private void mPR(MouseEvent aMouseEvent) {
            if (aMouseEvent.isPopupTrigger()) {
                TreePath path = iTree.getPathForLocation(aMouseEvent.getX(),
                        aMouseEvent.getY());

                if (path == null) {
                    return; // Nothing selected
                }

                Object[] currElements = path.getPath();

                // The popup is offered only on pool nodes, which are at depth 3 or more.
                if (currElements.length < 3) {
                    return; // No pool selected !!!
                    // currElements[0] always root (text variable)
                    // currElements[1] should be device name
                    // currElements[2] should be pool name
                }

                JMenuItem menuItem = new JMenuItem(Loc
                        .translate("mmon.cap.MergeMan"));
                menuItem.addActionListener(new LVMFr(currElements));

                JPopupMenu popup = new JPopupMenu();
                popup.add(menuItem);

                popup.show((Component) aMouseEvent.getSource(), aMouseEvent
                        .getX(), aMouseEvent.getY());
            }

        }

        private class LVMFr implements ActionListener {
            Object[] currElements;

            LVMFr(Object[] aCurrElements) {
                currElements = aCurrElements;
            }

            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    // The frame class is loaded by name at run time. Any failure, including a
                    // missing class, is only printed.
                    Class aClass = Class
                            .forName("com.ralletor.bg.core.server.mergermon.visual.MRGM_TVMFrame");

                    JFrame aFrame = (JFrame) aClass.newInstance();
                    // Pass the selected device and pool to the frame.
                    aFrame.getRootPane().putClientProperty("dev",
                            currElements[1]);
                    aFrame.getRootPane().putClientProperty("pool",
                            currElements[2]);
                    aFrame.setVisible(true);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }

        }// LVMFr

    }// TML1

}// MRGM_TMonitor
