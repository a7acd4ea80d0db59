/*
 * Shows a borderless popup window with the ticket table, for picking a ticket without a dialog.
 * The caller sets what to list with SetContext, observes row selection through
 * SetListSelectionListener and takes the picked ticket with ConsumeSelectedTicket. The window
 * hides itself when the table loses focus or Escape is pressed. BGFree detaches the listener and
 * action and disposes the window.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

/**
 * Displays a list ticket to the user and returns the selected ticket.
 **/

public class TGFS_TTicketPickWindow extends JWindow implements BG_IFreeable
{
    private TGFS_TBTicketTable iTable;
    private TGFS_TTPWFocusListener iFL;
    /**
     * The action key that links the Escape binding in the root pane's input map to its action map.
     */
    private static final String sAcQuit = "bgQ";

    /**
     * A fixed preferred size, so pack always gives a 400 by 300 window.
     */
    private static Dimension sStartUpsize = new Dimension(400, 300);

    public TGFS_TTicketPickWindow(Dialog aOwner)
    {
        super(aOwner);
        Build();
    }

    public TGFS_TTicketPickWindow(Frame aOwner)
    {
        super(aOwner);
        Build();
    }

    private void Build()
    {
        iTable = new TGFS_TBTicketTable();

        //the list is not very userfriendly if the $fullticketname$ get's displayed
        //remove it!
        TableColumnModel cm = iTable.getColumnModel();
        // Gives the same column layout as TGFS_TTicketPickDialog: the full-name column is removed
        // from the view, and the indices that follow count from the shortened view.
        iTable.removeColumn(cm.getColumn(0));

        //move the tatflow column (pos 1) to first position
        iTable.moveColumn(1, 0);

        //hide the gridflow id and jobfolder column
        BG_TColumnUtilities.hideColumn(iTable, 6);
        BG_TColumnUtilities.hideColumn(iTable, 7);

        JScrollPane jsp = new JScrollPane(iTable);
        jsp.setBackground(iTable.getBackground());
        jsp.setForeground(iTable.getForeground());

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(iTable.getBackground());
        panel.setForeground(iTable.getForeground());
        panel.add("Center", jsp);
        getContentPane().add("Center", panel);
        pack();

        // One object serves as both the table's focus listener and the Escape action, and both
        // paths hide the window.
        iFL = new TGFS_TTPWFocusListener();

        iTable.addFocusListener(iFL);
        getRootPane().getActionMap().put(sAcQuit, iFL);

        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // Escape is removed from the table's own maps so that the window-level binding below
        // receives it.
        InputMap im = iTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.remove(key);
        im.getParent().remove(key);

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), sAcQuit);
        getRootPane().setBorder(new EtchedBorder(EtchedBorder.RAISED));
    }

    public Dimension getPreferredSize()
    {
        return sStartUpsize;
    }

    @Deprecated
    public void SetContext(Vector aTaskList, BG_TJFRef aJRef, boolean aIncludeGTickets, boolean aIncludeJFTickets, boolean aIncludeDefTickets)
    {
        SetContext(aTaskList, aJRef, aIncludeGTickets, aIncludeJFTickets, aIncludeDefTickets, false);
    }

    /**
     * A failure is only printed, and the table keeps its previous contents.
     */
    public void SetContext(Vector aTaskList, BG_TJFRef aJRef, boolean aIncludeGTickets, boolean aIncludeJFTickets, boolean aIncludeDefTickets, boolean aPublicTicketsOnly)
    {
        try
        {
            ((TGFS_TTicketSelectionModel) iTable.getModel()).SetContext(aTaskList, aJRef, aIncludeGTickets, aIncludeJFTickets, aIncludeDefTickets, aPublicTicketsOnly);
        }
        catch (Exception anException)
        {
            anException.printStackTrace();
        }
    }

    public void SetListSelectionListener(ListSelectionListener aListener)
    {
        iTable.getSelectionModel().addListSelectionListener(aListener);
    }

    /**
     * Returns the full name of the first selected row only, or null when nothing is selected.
     */
    public String ConsumeSelectedTicket()
    {
        String res = null;

        int[] rows = iTable.getSelectedRows();
        if (rows.length > 0)
        {
            res = iTable.getFullTicketNameAt(rows[0]);
            //do we want to do this ???
            iTable.clearSelection();
        }

        return res;
    }

    /**
     * The table field is null afterwards, so no other method may be called after BGFree.
     */
    public void BGFree()
    {
        iTable.removeFocusListener(iFL);
        getRootPane().getActionMap().remove(sAcQuit);

        iTable = null;
        iFL = null;

        dispose();
    }

    private class TGFS_TTPWFocusListener extends AbstractAction implements FocusListener
    {
        public void focusGained(FocusEvent anEvent)
        {
        }

        /**
         * Hides the window rather than disposing it, so the owner can show it again.
         */
        public void focusLost(FocusEvent anEvent)
        {
            try
            {
                setVisible(false);
            }
            catch (Exception anException)
            {
                anException.printStackTrace();
            }
        }

        /**
         * Hides the window when Escape is pressed.
         */
        public void actionPerformed(ActionEvent anEvent)
        {
            // Quit
            setVisible(false);
        }
    }
}
