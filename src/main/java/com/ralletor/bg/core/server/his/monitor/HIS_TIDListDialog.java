/*
 * Shows a dialog listing related task rows and opens the ticket of a double-clicked row in a task
 * frame. Each row is an Object[]. Index 0 holds the ticket ID, used both for the lookup and for
 * marking the dialog's own task in bold. Indexes 3 and 7 feed the caption, and index 3 also
 * becomes the frame title. The history proxy is created on the first double-click from the
 * provider's host and reused afterwards. dispose removes the mouse handler and drops the
 * references.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TNewTaskFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTTaskFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 *  Dialog listing the tasks related to a given task; double-clicking an
 *  entry opens its ticket.
 */
class HIS_TIDListDialog extends JDialog {
    /**
     * Holds the Object[] rows; it is set to null by dispose.
     */
    private JList<Object[]> iList;

    /**
     * Stays null until the first ticket is opened, then is reused for later lookups.
     */
    private HIS_TProxy iHIS;

    private MouseHandler iMA;

    private PL_TProxyProvider iProxyProvider;

    /**
     * myID is the ticket ID whose row is drawn in bold. list holds one Object[] per related task.
     */
    HIS_TIDListDialog(Window owner, String myID, Object[][] list, PL_TProxyProvider aProxyProvider) {
        super(owner, Loc.translate("his.tit.relatedtasks"));
        iProxyProvider = aProxyProvider;
        build(myID, list);
        BG_TSwingUtilities.setWindowLocationRelativeTo(this, null);
    }

    private void build(String myID, Object[][] list) {

        setSize(new Dimension(400, 200));
        // Closing the window runs dispose, which detaches the mouse handler.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.setBorder(new EmptyBorder(5, 5, 5, 5));

        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(top, BorderLayout.CENTER);

        top.setBorder(new EmptyBorder(5, 5, 5, 5));

        // The JList takes a Vector, so the rows are collected into one. The row arrays themselves
        // are shared, not copied.
        Vector<Object[]> v = new Vector<Object[]>(list.length);

        for (int i = 0; i < list.length; i++)
            v.add(list[i]);

        // add jlist
        iList = new JList<Object[]>(v);
        // The renderer compares each row's index 0 against myID.
        iList.setCellRenderer(new WFTaskRenderer(myID));
        // Single selection ensures getSelectedValue returns exactly the row that was just
        // double-clicked.
        iList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        iMA = new MouseHandler();
        iList.addMouseListener(iMA);
        top.add(new JScrollPane(iList), BorderLayout.CENTER);

        pack();
    }

    /**
     * Loads the ticket by ID and shows it in a frame chosen by the ticket's task name. Any
     * exception raised on the way is printed and reported to the user with its message, so a
     * lookup failure never leaves this method.
     */
    private void showTaskDialog(String aTicketID, String aTitle) {
        Frame l = null;
        try {

            // get the ticket
            if (iHIS == null)
                iHIS = new HIS_TProxy(iProxyProvider.GetHost());

            AT_TTicket tick = iHIS.GetTicket(aTicketID);

            // Only the task name "swft" gets the SWFT frame; every other name uses the generic
            // task frame.
            if (tick.TaskName().equals("swft")) {
                TGFS_TSWFTTaskFrame frame = new TGFS_TSWFTTaskFrame(iProxyProvider);
                frame.Set(tick);
                l = frame;
            } else {
                TGFS_TNewTaskFrame frame = new TGFS_TNewTaskFrame(iProxyProvider);
                frame.Set(tick);
                l = frame;
            }
            // The title comes from index 3 of the clicked row.
            l.setTitle(aTitle);
            l.setLocationRelativeTo(null);
            l.setVisible(true);

        } catch (Exception e) {
            e.printStackTrace(); 
            Msg.error(this, Loc.translate("his.error.couldnotretrieveticket", e.getMessage()));
        }
    }

    /**
     * @see javax.swing.JDialog#dispose()
     */
    public void dispose() {
        // The null checks make a second dispose call harmless.
        if (iList != null) {
            if (iMA != null) {
                iList.removeMouseListener(iMA);
                iMA = null;
            }
            iList = null;
        }

        if (iHIS != null)
            iHIS = null;

        super.dispose();
    }

    /**
     *  Opens the ticket of the entry that is double-clicked.
     */
    private class MouseHandler extends MouseAdapter {

        /**
         * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
         */
        public void mouseClicked(MouseEvent aE) {
            // Only a left-button double-click opens a ticket; single clicks just change the
            // selection.
            if (aE.getButton() == MouseEvent.BUTTON1 && aE.getClickCount() == 2) {

                // The finally block turns the busy state off even when reading the row throws, for
                // example when nothing is selected.
                BGUtilities.setGlobalBusyOn(iList);
                try {
                    Object[] vals = iList.getSelectedValue();
                    // Row index 0 is the ticket ID and index 3 is the title, matching what the
                    // renderer shows.
                    String ticketID = (String) vals[0];
                    String wfTitle = (String) vals[3];
                    showTaskDialog(ticketID, wfTitle);
                } finally {
                    BGUtilities.setGlobalBusyOff(iList);
                }
            }
        }
    }

    /**
     *  Renders a task entry; the entry of the dialog's own task is shown in bold.
     */
    private class WFTaskRenderer extends DefaultListCellRenderer {
        private String iID;

        public WFTaskRenderer(String aID) {
            iID = aID;
        }

        /**
         * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
         *      java.lang.Object, int, boolean, boolean)
         */
        public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aArg2, boolean aArg3,
                boolean aArg4) {
            // The super call sets the colors and selection state; the text is then replaced for
            // row arrays.
            super.getListCellRendererComponent(aList, aValue, aArg2, aArg3, aArg4);

            if (aValue instanceof Object[]) {
                Object[] vals = (Object[]) aValue;
                String ID = (String) vals[0];
                // The caption is built from row indexes 3 and 7.
                setText(Loc.translate("his.caption.taskdescription", vals[3], vals[7]));
                // The font is set in both branches because the same renderer component is reused
                // for every cell; otherwise bold would carry over to later rows.
                if (ID.equals(iID))
                    setFont(super.getFont().deriveFont(Font.BOLD));
                else
                    setFont(super.getFont());
            }
            return this;
        }
    }
}
