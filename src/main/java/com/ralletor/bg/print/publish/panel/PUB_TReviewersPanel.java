/*
 * Shows the approval persons of a PUB_TOptionsModel in a two-column table (role, e-mail), with
 * Add, Edit and Remove buttons stacked to its right. The inner PUB_TReviewersModel reads its rows
 * from the options model's getApprovalPersons() and returns none until recall() marks it
 * initialized, which update() does through updateTable(). Each row is a Hashtable with a "Role"
 * string and a "Contact" Hashtable whose "ComChannels" Vector holds channel Hashtables keyed by
 * "ChannelType" and "Locator". Add and Edit open a PUB_TApprovalPersonEditor dialog; its "OK"
 * action either appends a new row or writes the edited values back into the selected row's
 * Hashtable, then reloads the table. Selection changes switch the Edit and Remove buttons on or
 * off.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class PUB_TReviewersPanel extends JPanel  implements ListSelectionListener
{

    /**
     * Supplies the approval roles offered in the dialogs and, through getModel(), the row data of
     * the table.
     */
    protected PUB_TOptionsModel iModel = null;

    private Table iTable = null;

    private JButton iAddButton = null;
    private JButton iEditButton = null;
    private JButton iRemoveButton = null;

    /**
     * Same instance that backs iTable; Add and Remove go through this field while Edit reads it
     * back via iTable.getModel().
     */
    private PUB_TReviewersModel iReviewersModel = null;
    
    public PUB_TReviewersPanel(PUB_TOptionsModel pModel)
    {
        iModel = pModel;
        layoutOnPanel();
    }

    /**
     * Enables or disables the table and the three buttons together; both renderers follow
     * table.isEnabled(), so the cells grey out as well.
     */
    public void setEnabled(boolean e)
    {
        iTable.setEnabled(e);
        iAddButton.setEnabled(e);
        iEditButton.setEnabled(e);
        iRemoveButton.setEnabled(e);
    }

    /**
     * Builds the buttons, the table with its two column renderers and the surrounding layout, then
     * starts listening for selection changes; the constructor calls it once.
     */
    void layoutOnPanel()
    {
        // tabel opmaken
        iAddButton = new JButton(Loc.translate("pub.caption.Add"));
        iAddButton.addActionListener(new AddReviewerAction());
        iEditButton = new JButton(Loc.translate("pub.caption.Edit"));
        iEditButton.addActionListener(new EditReviewerAction());
        iRemoveButton = new JButton(Loc.translate("pub.caption.Remove"));
        iRemoveButton.addActionListener(new RemoveReviewerAction());
        iReviewersModel = new PUB_TReviewersModel();
        iTable = new Table(iReviewersModel);
        // Column 0 carries the role string and column 1 the contact Hashtable, matching getValueAt
        // of the model.
        iTable.getColumnModel().getColumn(0).setCellRenderer(new RoleRenderer());
        iTable.getColumnModel().getColumn(1).setCellRenderer(new EmailRenderer());
        JScrollPane tScroll = new JScrollPane(iTable);
        // The three buttons share one BorderLayout panel with 6-pixel gaps, one button per region:
        // North, Center and South.
        JPanel bottom = new JPanel(new BorderLayout(6,6));
        bottom.add("North", iAddButton);
        bottom.add("Center", iEditButton);
        bottom.add("South", iRemoveButton);
        JPanel buttons = new JPanel(new BorderLayout());
        // Placing the stacked buttons in the North of a second BorderLayout panel keeps them at
        // their preferred height at the top, instead of stretching them over the full height of
        // the East area.
        buttons.add("North",bottom);
        setLayout(new BorderLayout(6,0));
        add("Center",tScroll);
        add("East",buttons);

        // Each selection change runs updateButtons, which enables Edit and Remove when a row is
        // selected and disables them when none is.
        iTable.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Builds the default reviewer record: role "Obligated" and a contact with one Email channel
     * whose locator is empty. It seeds the Add dialog and is used by the no-argument addReviewer.
     */
    Hashtable createApprovalPerson()
    {
        Hashtable lApprovalPerson = new Hashtable(1);
        lApprovalPerson.put("Role", "Obligated");
        Hashtable lContact = new Hashtable(1);
        lContact.put("ChannelType","Email");
        lContact.put("Locator","");

        Vector lComChannels = new Vector(1);
        lComChannels.addElement(lContact);

        Hashtable lContactC = new Hashtable(1);
        lContactC.put("ComChannels", lComChannels);
        lApprovalPerson.put("Contact", lContactC);

        return lApprovalPerson;
    }

    /**
     * The add button was pressed, add a new item
     */
    class AddReviewerAction implements ActionListener
    {
        /**
         * Created on the first press and reused afterwards, so its OK listener is attached only
         * once.
         */
        private PUB_TApprovalPersonEditor iApprovalPersonEditor = null;

        public void actionPerformed(ActionEvent pEvent)
        {
            if (iApprovalPersonEditor == null)
            {
                // The dialog is owned by the frame that holds the Add button; getAncestorOfClass
                // yields null when the panel sits in no JFrame.
                JFrame ld = (JFrame)SwingUtilities.getAncestorOfClass(
                        JFrame.class,iAddButton);
                iApprovalPersonEditor = new PUB_TApprovalPersonEditor(ld);
                iApprovalPersonEditor.setLocationRelativeTo(ld);
                iApprovalPersonEditor.addActionListener(new ApprovalPersonCreatorAction());
            }
            // Each press hands the dialog a freshly built default record rather than any earlier
            // data.
            Hashtable lData = createApprovalPerson();
            Hashtable lContact = (Hashtable)lData.get("Contact");
            String lRole = (String) lData.get("Role");

            iApprovalPersonEditor.setRoles(iModel.getConfigApprovalRoles());
            iApprovalPersonEditor.setContact(lContact);

            iApprovalPersonEditor.setApprovalRole(lRole);
            iApprovalPersonEditor.update();
            iApprovalPersonEditor.setVisible(true);
        }
    }

    /**
     * Listener of the Add dialog: on "OK" it copies the dialog's contact and role into a new
     * Hashtable and appends it as a row; any other command adds nothing.
     */
    class ApprovalPersonCreatorAction implements ActionListener
    {
        public void actionPerformed(ActionEvent pEvent)
        {
            if (pEvent.getActionCommand().equals("OK"))
            {
                PUB_TApprovalPersonEditor lEditor = (PUB_TApprovalPersonEditor)pEvent.getSource();
                Hashtable newReviewer = new Hashtable();
                newReviewer.put("Contact", lEditor.getContact());
                newReviewer.put("Role", lEditor.getApprovalRole());
                iReviewersModel.addReviewer(newReviewer);
            }
        }
    }

    /**
     * Listener of the Edit dialog: on "OK" it overwrites Contact and Role in the Hashtable of the
     * row selected at that moment, then reloads the table; other commands leave the row untouched.
     */
    class ApprovalPersonEditorAction implements ActionListener
    {
        public void actionPerformed(ActionEvent pEvent)
        {
            if (pEvent.getActionCommand().equals("OK"))
            {
                PUB_TReviewersModel lModel = (PUB_TReviewersModel) iTable.getModel();
                Vector lData = lModel.getData();
                Hashtable lApprovalPerson = (Hashtable)lData.elementAt(iTable.getSelectedRow());

                PUB_TApprovalPersonEditor lEditor = (PUB_TApprovalPersonEditor)pEvent.getSource();
                lApprovalPerson.put("Contact", lEditor.getContact());
                lApprovalPerson.put("Role", lEditor.getApprovalRole());

                updateTable();
            }
        }
    }


    /**
     * The edit=button was pressed
     */
    class EditReviewerAction implements ActionListener
    {
        /**
         * This dialog instance is separate from the Add one, so each dialog carries its own OK
         * listener.
         */
        private PUB_TApprovalPersonEditor iApprovalPersonEditor = null;
        
        public void actionPerformed(ActionEvent pEvent)
        {
            if (iApprovalPersonEditor == null)
            {
                JFrame ld = (JFrame)SwingUtilities.getAncestorOfClass(
                        JFrame.class,iEditButton);
                iApprovalPersonEditor = new PUB_TApprovalPersonEditor(ld);
                iApprovalPersonEditor.setLocationRelativeTo(ld);
                iApprovalPersonEditor.addActionListener(new ApprovalPersonEditorAction());
            }

            // With no selection, getSelectedRow returns -1 and the press does nothing.
            int row = iTable.getSelectedRow();
            if (row >= 0)
            {
                PUB_TReviewersModel lModel = (PUB_TReviewersModel) iTable.getModel();
                Vector lData = lModel.getData();
                Hashtable lApprovalPerson = (Hashtable)lData.elementAt(row);
                Hashtable lContact = (Hashtable) lApprovalPerson.get("Contact");

                iApprovalPersonEditor.setRoles(iModel.getConfigApprovalRoles());
                iApprovalPersonEditor.setContact(lContact);

                // A row without a role is edited as "Obligated", the same default that
                // createApprovalPerson uses and that RoleRenderer shows for null.
                String lRole = (String) lApprovalPerson.get("Role");
                if (lRole == null)
                    lRole = "Obligated";
                iApprovalPersonEditor.setApprovalRole(lRole);

                iApprovalPersonEditor.update();

                iApprovalPersonEditor.setVisible(true);
            }
        }
    }


    /**
     * Remove the selected reviewer
     */
    class RemoveReviewerAction implements ActionListener
    {
        /**
         * removeReviewer ignores indexes outside the row range, so pressing Remove with no
         * selection (-1) changes nothing.
         */
        public void actionPerformed(ActionEvent pEvent)
        {
            int row = iTable.getSelectedRow();
            iReviewersModel.removeReviewer(row);
        }
    }

    /**
     * Shows stored role codes as localized captions: null and "Obligated" both show
     * pub.reviewroles.approve, "Informative" shows pub.reviewroles.review, and any other string
     * appears unchanged.
     */
    class RoleRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row,
                                                       int column)
        {
            Component c = super.getTableCellRendererComponent(table, value,
                                                              isSelected, hasFocus, row, column);
            // Greys the cell out while the table is disabled through the panel's setEnabled.
            c.setEnabled(table.isEnabled());
            return c;
        }


        public void setValue(Object pValue)
        {
            if (pValue == null)
            {
                setText(Loc.translate("pub.reviewroles.approve"));
            }
            else
            {
                String data
                 = (String)pValue;
                if (data.equals("Obligated"))
                {
                    data = Loc.translate("pub.reviewroles.approve");
                }
                else if (data.equals("Informative"))
                {
                    data = Loc.translate("pub.reviewroles.review");
                }

                setText(data);
            }
        }
    }

    /**
     * Shows a contact Hashtable as the locator of its first Email channel, or blank text when
     * there is none; e.g. for ComChannels [{ChannelType=Fax}, {ChannelType=Email, Locator=x}] the
     * cell shows x.
     */
    class EmailRenderer extends DefaultTableCellRenderer
    {

        private Hashtable iContact = null;

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row,
                                                       int column)
        {
            Component c = super.getTableCellRendererComponent(table, value,
                                                              isSelected, hasFocus, row, column);
            c.setEnabled(table.isEnabled());
            return c;
        }

        /**
         * Scans the channels in order and returns the first whose ChannelType equals "Email";
         * entries without a type are skipped, and null comes back for a null vector or one with no
         * Email channel.
         */
        public Hashtable getEmailComChannel(Vector pComChannels)
        {
            if (pComChannels == null)
                return null;

            Enumeration e = pComChannels.elements();
            while (e.hasMoreElements())
            {
                Hashtable lComChannel = (Hashtable)e.nextElement();
                String lChannelType = (String)lComChannel.get("ChannelType");
                if (lChannelType != null && lChannelType.equals("Email"))
                    return lComChannel;
            }
            return null;
        }
        /**
         * Returns "" when no Email channel exists, but returns null when that channel has no
         * Locator; setValue turns null into blank text.
         */
        public String getEmail(Vector pComChannels)
        {
            Hashtable lComChannel = getEmailComChannel(pComChannels);
            //Nog guard indien geen email gekend.
            if (lComChannel == null)
                return "";
            String lEmail = (String)lComChannel.get("Locator");
            return lEmail;
        }
        public void setValue(Object pValue)
        {
            // A non-null value must be a Hashtable, otherwise this cast throws a
            // ClassCastException.
            iContact = (Hashtable)pValue;

            if (pValue == null)
            {
                setText("");
            }
            else
            {
                Vector lComChannels = (Vector)iContact.get("ComChannels");
                String lEmail = getEmail(lComChannels);
                if (  lEmail == null )
                    setText("");
                else
                    setText(lEmail);
            }

        }
    }



    /**
     * Table model over the options model's approval persons. Until recall() sets iInitialized, and
     * whenever the options are null, getData returns a new empty Vector, so the table shows no
     * rows.
     */
    class PUB_TReviewersModel extends AbstractTableModel
    {

        private String[] iTableColumns = null;
        private boolean iInitialized = false;
        PUB_TReviewersModel()
        {
            super();
            String[] msgs
              = {Loc.translate("Role"),Loc.translate("Email")};

            // Column headers are the translated "Role" and "Email" captions, copied into their own
            // array.
            iTableColumns = new String[msgs.length];
            for (int j=0;j<msgs.length;j++)
                iTableColumns[j] = msgs[j];

            iInitialized = false;
        }

        public PUB_TOptionsModel getOptionsModel()
        {
            return getModel();
        }

        /**
         * Each call fetches the list anew, so getRowCount and getValueAt follow the options
         * model's current list.
         */
        public Vector getData()
        {
            if (!iInitialized )
                return new Vector(0);
            if (getOptionsModel().getOptions() == null)
                return new Vector(0);

            return getOptionsModel().getApprovalPersons();
        }

        /**
         * Fires a refresh only when pReload is true; unlike recall, it does not set iInitialized.
         */
        void reset(boolean pReload)
        {
            if (pReload) fireTableDataChanged();
        }

        public int getColumnCount()
        {
            return iTableColumns.length;
        }

        /**
         *
         * @param column Index of the column
         * @return Name of the column
         */
        public String getColumnName(int column)
        {
            return iTableColumns[column];
        }

        /**
         * Only the contact column reports itself as editable; the role column is changed through
         * the Edit dialog.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
                return false;
            return true;
        }

        public Class getColumnClass(int column)
        {
            if (column == 0)
                return  String.class;
            return Hashtable.class;
        }

        public int getRowCount()
        {
            return getData().size();
        }

        /**
         * Column 0 yields the row's Role string, and any other column its Contact Hashtable.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Hashtable lApprovalPerson = (Hashtable)getData().elementAt(rowIndex);
            if (columnIndex == 0)
            {
                return lApprovalPerson.get("Role");
            }
            return lApprovalPerson.get("Contact");
        }

       public void setValueAt(Object aValue, int rowIndex, int columnIndex)
       {
           Hashtable lApprovalPerson = (Hashtable)getData().elementAt(rowIndex);
           if (columnIndex == 0)
               lApprovalPerson.put("Role",aValue);
           else
               lApprovalPerson.put("Contact",aValue);
       }


        /**
         * Marks the model initialized and tells the table to reload everything; each add, remove
         * and Edit-dialog OK ends here.
         */
        void recall()
        {
            iInitialized = true;
            fireTableDataChanged();
        }
        
        public void addReviewer()
        {
            addReviewer(createApprovalPerson());
        }
        
        /**
         * Appends the record to the Vector returned by getData, then refreshes the table through
         * recall.
         */
        public void addReviewer(Hashtable pReviewer)
        {
           getData().addElement(pReviewer);
           recall();
        }


        /**
         * Out-of-range indexes, including -1, return without change; e.g. with 3 rows, index 3 is
         * ignored and index 2 removes the last row.
         */
        public void removeReviewer(int pIndex)
        {
            Vector data = getData();
            if (pIndex < 0 || pIndex >= data.size())
            {
                return;
            }
            data.remove(pIndex);

            recall();
        }


    }

    /**
     * Edit and Remove are enabled exactly when a row is selected.
     */
    private void updateButtons()
    {
        boolean lEnabled = iTable.getSelectedRow() >= 0;
        iEditButton.setEnabled(lEnabled);
        iRemoveButton.setEnabled(lEnabled);
    }

    public void valueChanged(ListSelectionEvent pEvent)
    {
        updateButtons();
    }

    /**
     * Reloads through the model the table actually holds, which is iReviewersModel.
     */
    private void updateTable()
    {
        PUB_TReviewersModel lModel = (PUB_TReviewersModel) iTable.getModel();
        lModel.recall();
    }

    /**
     * Refreshes the rows and the button states; any exception is printed rather than passed to the
     * caller.
     */
    public void update()
    {
       try
       {
           updateTable();
           updateButtons();
        } catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * JTable that stretches to fill its viewport when its rows take less height than the viewport
     * offers, so the empty area below the rows belongs to the table.
     */
    private class Table extends JTable
    {
        /* (non-Javadoc)
         * @see javax.swing.JTable#JTable(javax.swing.table.TableModel)
         */
        Table(PUB_TReviewersModel pModel)
        {
            super(pModel);
        }

        /**
        * This should return true if the preferred size of the
        * viewport must be honoured, false otherwise.
        *
        * @return true if this JTable is contained in a JViewport
        *                and the preferred height of the JTable is smaller
        *                then the current height of the JViewport
        */
       public boolean getScrollableTracksViewportHeight()
       {
           Container parent = this.getParent();
           // Outside a viewport, the normal preferred-height sizing applies.
           if (!(parent instanceof JViewport))
           {
               return false;
           }
           // E.g. a viewport 200 pixels high with a table preferring 80 yields true, so the table
           // is sized to 200; with a preferred height of 300 it yields false and the table
           // scrolls.
           int hViewport = parent.getHeight();
           int hTable = this.getPreferredSize().height;
           return hTable < hViewport;
       }

    }

    public void launch()
    {
    }

    PUB_TOptionsModel getModel()
    {
       return iModel;
    }
}
