/*
 * Edits a list of tickets and a two-way "PCCO" flag held in a shared options model, for a fork
 * task. The constructor builds a table, four buttons and a radio group; update() binds the table
 * model to the "Tickets" vector and refreshes smartname values, and launch() copies the "PCCO"
 * flag into the ticket info. Tickets are added through a pick dialog or through SNSelectionDlg,
 * which composes a full ticket name from a task name and a short ticket name. The table model
 * keeps each entry of the "Tickets" vector aligned with its display rows, holding the ticket plus
 * two Boolean toggles that the table shows as checkboxes.
 */
package com.ralletor.bg.core.server.gen.forktask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TBTicketTable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketSelectionModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class FRK_TGeneralPanel extends JPanel {


    /**
     * MakeFullTicketName puts this prefix in front of the name whenever a job folder is given.
     */
    static final String sJFTicketPrefix = "jft://";


    /**
     * Options model shared with the caller; this panel reads and writes its "Tickets" and "PCCO"
     * options and its ticket info.
     */
    private TGF_TAbstractOptionsModel   iModel;
    private TTicketTable                iTable;

    private JButton                         iDelBtn;
    private JButton                         iModBtn;
    private TGC_TRadioGroup                 iCombine;

    /**
     * Assigned inside the TTicketTable constructor and shared by both smartname cell renderers;
     * update() refreshes it.
     */
    private SNModel iSNCRModel;

    //-----------------------------------------------------------
    //
    //
    FRK_TGeneralPanel(TGF_TAbstractOptionsModel iModel_) {
        super(new BorderLayout());

        iModel = iModel_;

        //-- initialize 'Output:'-group

        Object[] m1 = new Object[2];
        String[] m2 = new String[2];
        m1[0] = Boolean.FALSE;
        m2[0] = Loc.translate("frk.cap.inp");
        m1[1] = Boolean.TRUE;
        m2[1] = Loc.translate("frk.cap.comb");
        iCombine = new TGC_TRadioGroup( iModel, "PCCO", m1, m2, Loc.translate("frk.grp.out") );


        // Building the table also creates iSNCRModel, so this must run before update() is ever
        // called.
        iTable = new TTicketTable(new TTicketTableModel());

        //-- initialize the "+", "-" and "mod" buttons

        TableSelectionListener tsl = new TableSelectionListener();
        // The listener is registered before iModBtn and iDelBtn exist, which is why it checks them
        // for null.
        iTable.getSelectionModel().addListSelectionListener(tsl);

        PanelActionListener pal = new PanelActionListener();

        JButton addBtn = new JButton(Loc.translate("frk.add"));
        addBtn.setActionCommand("+");

        JButton addSnBtn = new JButton(Loc.translate("frk.add"), BG_TImageIcon.LoadImageFor("insertsmartnames"));
        addSnBtn.setActionCommand("+sn");

        iModBtn = new JButton(Loc.translate("frk.mod"));
        iModBtn.setActionCommand("modsn");

        iDelBtn = new JButton(Loc.translate("frk.rm"));
        iDelBtn.setActionCommand("-");

        addBtn.addActionListener(pal);
        addSnBtn.addActionListener(pal);
        iModBtn.addActionListener(pal);
        iDelBtn.addActionListener(pal);
        // The listener ignores its event, so calling it once with null sets the start state: with
        // no row selected, delete and modify are both disabled.
        tsl.valueChanged(null);

        //-- construct the UI

        JScrollPane scrollPane = new JScrollPane( iTable );
        scrollPane.setBackground(iTable.getBackground());
        scrollPane.setForeground(iTable.getForeground());
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(iTable.getBackground());
        centerPanel.add("Center",scrollPane);
        // The viewport gets the table background too, so the empty area below the last row matches
        // the rows.
        scrollPane.getViewport().setBackground(iTable.getBackground());

        // Four rows, one per button, with 5 pixels between them.
        JPanel p1 = new JPanel(new GridLayout(4, 1, 0, 5));
        p1.setBorder(new EmptyBorder(0, 5, 0, 0));
        p1.add(addBtn);
        p1.add(addSnBtn);
        p1.add(iModBtn);
        p1.add(iDelBtn);

        JPanel p3 = new JPanel(new BorderLayout());
        p3.add("North", p1);
        p3.add("Center", new JPanel()); // make the buttons be compressed to the top...

        JPanel p4 = new JPanel(new BorderLayout());
        p4.add("North", new JLabel( Loc.translate("frk.tasks")) );
        p4.add("Center", centerPanel);
        p4.add("East", p3);

        add("Center", p4);
        add("South", iCombine);
    }


    //-----------------------------------------------------------
    //
    void update() {

        // Smartname values are refreshed first, so the renderers show current values once the rows
        // are reloaded.
        iSNCRModel.update();

        Vector newData = (Vector)iModel.getOption("Tickets");
        // A ticket without the option (not made from the task's Default ticket) starts with none.
        if(newData == null){
            newData = new Vector();
            iModel.setOption("Tickets", newData);
        }
        TTicketTableModel iMyModel = (TTicketTableModel)iTable.getModel();
        // The model keeps this same Vector instance, so later adds, removals and checkbox edits
        // change the stored option directly, with no further setOption call.
        iMyModel.SetData(newData);

        // Gives the radio group a value to show when the option was never set.
        if(iModel.getOption("PCCO") == null){
            iModel.setOption("PCCO", Boolean.FALSE);
        }

        // Runs last, after "PCCO" has been given a value.
        iCombine.update();
    }

    //-----------------------------------------------------------
    //
    void launch() {

        //-- store the combine option in the ticket info
        Hashtable ticketsInfo = iModel.getTicketInfo();
        // Defaults to FALSE when the option is still unset, for example if launch() runs before
        // any update().
        Boolean b = (Boolean)iModel.getOption("PCCO");
        ticketsInfo.put( "PCCO", b == null ? Boolean.FALSE : b);
    }

    //-----------------------------------------------------------
    //
    private class TableSelectionListener implements ListSelectionListener {
        /**
         * Delete needs at least one selected row; modify needs exactly one, because the "modsn"
         * action edits only the first selected index.
         */
        public void valueChanged(ListSelectionEvent ev) {
            if (iDelBtn != null)
                iDelBtn.setEnabled(iTable.getSelectedRow() >= 0);
            if (iModBtn != null)
                iModBtn.setEnabled(iTable.getSelectedRows().length == 1);
        }
    }

    //-----------------------------------------------------------
    //
    private class PanelActionListener implements ActionListener {
        public void actionPerformed(ActionEvent ev) {
            String cmd = ev.getActionCommand();
            if (cmd.equals("+")) {
                // getAncestorOfClass returns null when the panel is not inside a JFrame, and the
                // dialogs are then created without an owner.
                JFrame f = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, FRK_TGeneralPanel.this);
                BG_TJFRef iRef = iModel.GetJobFolder();
                BG_TFileInfo[] iFIArray = iModel.getInputs();
                // Each returned element must be a String[] row; a null or empty result adds
                // nothing, because AddRows returns early.
                Object[] rows = TGFS_TTicketPickDialog.PickTickets2( f, Loc.translate("frk.tit.add"), iRef, iFIArray );
                TTicketTableModel iMyModel = (TTicketTableModel)iTable.getModel();
                iMyModel.AddRows(rows);

            } else if(cmd.equals("+sn")){
                JFrame f = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, FRK_TGeneralPanel.this);
                SNSelectionDlg d2 = new SNSelectionDlg(f);
                // Passing null opens the dialog in add mode; the call blocks while the modal
                // dialog is shown and returns null on cancel.
                String ticket = d2.SelectTicket(null);
                d2.dispose();
                d2 = null;

                if(ticket != null){
                    // A throwaway selection model turns the full ticket name into the raw row
                    // format AddRows expects, by making it the only row and reading row 0 back.
                    MyTempTicketModel model = new MyTempTicketModel();
                    model.InsertTicName(ticket);
                    String[] tmpTicketArray = model.ExtractRowForTicket();
                    TTicketTableModel iMyModel = (TTicketTableModel)iTable.getModel();
                    // Wrapped in a one-element array, because AddRows takes an array of rows.
                    Object[] newTicketArray = {tmpTicketArray};
                    iMyModel.AddRows(newTicketArray);
                }
            }else if(cmd.equals("modsn")){
                JFrame f = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, FRK_TGeneralPanel.this);

                TTicketTableModel iMyModel = (TTicketTableModel)iTable.getModel();
                int[] indices = iTable.getSelectedRows();
                // Relies on the modify button being enabled only when exactly one row is selected.
                String fullTicketName = iMyModel.getFullTicketNameAt(indices[0]);
                SNSelectionDlg d2 = new SNSelectionDlg(f);
                String ticket = d2.SelectTicket(fullTicketName);
                d2.dispose();
                d2 = null;

                if(ticket != null){
                    MyTempTicketModel model = new MyTempTicketModel();
                    model.InsertTicName(ticket);
                    String[] tmpTicketArray = model.ExtractRowForTicket();
                    Object[] newTicketArray = {tmpTicketArray};
                    // The old row is removed only after the dialog returns a name, so a cancelled
                    // edit leaves the row as it was.
                    iMyModel.RemoveRows(indices);
                    iMyModel.AddRows(newTicketArray);
                }
            }else if (cmd.equals("-")) {
                TTicketTableModel iMyModel = (TTicketTableModel)iTable.getModel();
                // With nothing selected the array is empty and RemoveRows returns at once.
                iMyModel.RemoveRows(iTable.getSelectedRows());
            }
        }
    }

    //-----------------------------------------------------------
    //
    private class MyTempTicketModel extends TGFS_TTicketSelectionModel{
        MyTempTicketModel(){
            super(true, true);
        }

        void InsertTicName(String s){
            String[] stringArray = new String[1];
            stringArray[0] = s;
            SetRows(stringArray);
        }

        String[] ExtractRowForTicket(){
            // Copies raw columns 0 to 5 of row 0, so SetRows must have produced a row with at
            // least six raw columns.
            String[] s = new String[6];
            for(int i=0;i<s.length;i++)
                s[i] = (String)getRawValueAt(0,i);

            return s;
        }
    }

    //-----------------------------------------------------------
    //
    private class TTicketTable extends TGFS_TBTicketTable {

        TTicketTable(TTicketTableModel model_) {
            super(model_, false);
            TableColumnModel cm = getColumnModel();

            for(int i=0;i<cm.getColumnCount(); i++){
                TableColumn tc = cm.getColumn(i);
                // Prints each view column index with its header to standard output while the table
                // is built.
                System.out.println(i +" "+ tc.getHeaderValue() );
            }

            // With no column renderer, JTable falls back to the default renderer for the column
            // class, which is Boolean for model columns 3 and 4, so both show as checkboxes.
            cm.getColumn(3).setCellRenderer(null);                  //replacing the defaultCellRenderer
            cm.getColumn(4).setCellRenderer(null);

            // Swap columns...
            moveColumn(2,  1);
            // moveColumn changes only view order. Starting from 0,1,2,3,4 the two moves give
            // 2,0,1,3,4; with five model columns the move below then yields 3,2,0,1,4.
            moveColumn(0,  1);

            // Make toggle-columns small...
            int index = cm.getColumnCount()-2;
            TableColumn tc = cm.getColumn(index);
            tc.setMinWidth(20); tc.setPreferredWidth(20); tc.setMaxWidth(20);
            // The column at view index count-2 is pinned at 20 pixels and moved to the front;
            // which toggle it is depends on how many columns the model reports.
            moveColumn(index, 0);

            // Make last invisible column very small...

            tc = cm.getColumn(cm.getColumnCount()-1);
            tc.setMinWidth(5); tc.setPreferredWidth(5); tc.setResizable(true);

            // Created here and not in the panel constructor, because the renderers below need it
            // while the table is being built.
            iSNCRModel = new SNModel();

            // After the moves, view column 1 always holds model column 2 and view column 3 holds
            // model column 1, for any model with at least five columns.
            cm.getColumn(1).setCellRenderer(new SmartnameCellRenderer(iSNCRModel));
            cm.getColumn(3).setCellRenderer(new SmartnameCellRenderer(iSNCRModel));

            // Present chooser properties
            TableCellRenderer tcr = getDefaultRenderer(Boolean.class);
            if (tcr instanceof JCheckBox) {
                ((JCheckBox)tcr).setHorizontalAlignment(SwingConstants.LEFT);
            }
            TableCellEditor tce = getDefaultEditor(Boolean.class);
            if (tce instanceof DefaultCellEditor && ((DefaultCellEditor)tce).getComponent() instanceof JCheckBox) {
                ((JCheckBox)((DefaultCellEditor)tce).getComponent()).setHorizontalAlignment(SwingConstants.LEFT);
            }
            // Lets "-" delete several rows at once; modify stays limited to a single selected row.
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            // Present column headers
            for (int i=0; i<cm.getColumnCount(); i++) {
                // Columns without their own header renderer use the header's shared default, so
                // left-aligning it affects every such column.
                tcr = cm.getColumn(i).getHeaderRenderer();
                if (tcr == null) {
                    tcr = getTableHeader().getDefaultRenderer();
                }
                if (tcr instanceof JLabel) {
                    ((JLabel)tcr).setHorizontalAlignment(SwingConstants.LEFT);
                }
            }
        }


    }

    //-----------------------------------------------------------
    //
    private class TTicketTableModel extends TGFS_TTicketSelectionModel {
        private Vector iData = null;

        /**
         * These model column indices are served from iData instead of from the superclass.
         */
        private int iModColToggle  = 3;
        private int iModColToggle2 = 4;

        TTicketTableModel() {
            super(true, true);
        }

        //-----------------------------------------------------------
        // Editable - according to model
        //
        public boolean isCellEditable(int rowIndex_, int columnIndex_) {
            // The second toggle can be edited only while the first is TRUE; a row holding FALSE,
            // TRUE has an editable column 3 and a read-only column 4.
            if (columnIndex_ == iModColToggle) return true;
            if (columnIndex_ == iModColToggle2) {
                Object o = getValueAt(rowIndex_, iModColToggle);
                return (Boolean)o;
            }
            return false;
        }

        //-----------------------------------------------------------
        //
        public void setValueAt(Object value_, int rowIndex_, int columnIndex_) {
            // Writes straight into the shared entry Vector, so a checkbox edit changes the
            // "Tickets" option itself; other columns ignore edits.
            if (columnIndex_ == iModColToggle) {
                Vector v = (Vector)iData.elementAt(rowIndex_);
                v.setElementAt(value_, 1);
            } else
            if (columnIndex_ == iModColToggle2) {
                Vector v = (Vector)iData.elementAt(rowIndex_);
                v.setElementAt(value_, 2);
            }
        }

        //-----------------------------------------------------------
        //
        public Object getValueAt(int rowIndex_, int columnIndex_) {
            if (columnIndex_ == iModColToggle) {
                return ((Vector)iData.elementAt(rowIndex_)).elementAt(1);
            }else {
                if (columnIndex_ == iModColToggle2) {
                    Vector v = (Vector)iData.elementAt(rowIndex_);
                    // Entries with only two elements get TRUE appended on first read, so reading
                    // can change the stored data: FALSE alone becomes FALSE, TRUE.
                    if (v.size() <= 2) {
                        v.addElement(Boolean.TRUE);
                    }
                    return v.elementAt(2);
                }
            }
            return super.getValueAt(rowIndex_, columnIndex_);
        }

        //-----------------------------------------------------------
        //
        public int getColumnCount() {
            return 2 + super.getColumnCount() - 2;
        }

        //-----------------------------------------------------------
        //
        public Class getColumnClass(int column_) {
            // Reporting Boolean makes JTable choose its checkbox renderer and editor for these
            // columns.
            if (column_ == iModColToggle)  return Boolean.class;
            if (column_ == iModColToggle2) return Boolean.class;
            return super.getColumnClass(column_);
        }

        //-----------------------------------------------------------
        //
        public String getColumnName(int columnIndex_) {
            // The first toggle column has no header text; the narrow 20-pixel column shows just
            // the checkbox.
            if(columnIndex_ == iModColToggle) return "";
            if(columnIndex_ == iModColToggle2) return Loc.translate("frk.cap.col4");

            return super.getColumnName(columnIndex_);
        }

        //-----------------------------------------------------------
        //
        void SetData(Vector data) {
            iData = data;
            // Each entry becomes a full name string: a String is used as it is, and a Vector is
            // composed through MakeFullTicketName. An empty vector gives a table with no rows.
            String[] temp = new String[iData.size()];
            synchronized (iData) {
                for (int i=0; i<temp.length; i++) {
                    Object object = ((Vector)iData.elementAt(i)).elementAt(0);
                    if (object instanceof String) {
                        temp[i] = (String)object;
                    } else {
                        temp[i] = MakeFullTicketName( (Vector)object );
                    }
                }
            }
            SetRows(temp);
            // Reorders iData to follow the rows the superclass just created.
            Sync2();
        }

        //-----------------------------------------------------------
        //
        protected void Recall() throws Exception {}

        //-----------------------------------------------------------
        //
        protected synchronized void ClearRows() {
            Reset(true);
        }

        //-----------------------------------------------------------
        //
        protected synchronized void AddRows(Object[] rows_) {
            // New entries store row[0] as a String with both toggles TRUE. Sync2 matches entries
            // by full ticket name, so row[0] must equal the name the superclass reports for that
            // row, or the entry is dropped.
            if (rows_ == null || rows_.length <= 0) return;
            synchronized (iData) {
                for (int i=0; i<rows_.length; i++) {
                    String[] row = (String[])rows_[i];
                    Vector v = new Vector(3);
                    v.addElement(row[0]);
                    v.addElement(Boolean.TRUE);
                    v.addElement(Boolean.TRUE);
                    iData.addElement(v);
                }
            }
            super.AddRows(rows_);
            Sync2();
        }

        //-----------------------------------------------------------
        //
        protected synchronized void RemoveRows(int[] indices_) {
            // Indices are row positions, which match iData positions because Sync2 keeps the two
            // aligned. For rows 0 to 3 and indices 1 and 3, entries 0 and 2 remain.
            if (indices_.length <= 0) return;
            synchronized (iData) {
                Object[] newData = new Object[getRowCount()-indices_.length];
                int index = 0;
                for (int i=0; i<iData.size(); i++) {
                    if (Contains(indices_, i)) continue; // Find out if index is to be deleted
                    newData[index++] = iData.elementAt(i);
                }
                // The same Vector is emptied and refilled rather than replaced, so the stored
                // "Tickets" option stays the instance this model edits.
                iData.removeAllElements();
                for (int i=0; i<newData.length; i++) {
                    iData.addElement(newData[i]);
                }
            }
            super.RemoveRows(indices_);
            Sync2();
        }

        //-----------------------------------------------------------
        // Reorders the data entries to follow the row order of the model
        //
        private void Sync2() {
            // For each row, entries are scanned in order and the first with an equal full name is
            // kept. Entries matching no row are dropped, and two rows with the same name both get
            // the first matching entry object.
            int rowCount = getRowCount();
            ArrayList temp = new ArrayList(iData.size()+2);
            for (int i=0; i<rowCount; i++) {
                String ticket1 = getFullTicketNameAt(i);
                for (int i1=0; i1<iData.size(); i1++) {
                    Vector v = (Vector)iData.elementAt(i1);
                    Object o = v.elementAt(0);
                    Object ticket2;
                    if (o instanceof Vector) ticket2 = MakeFullTicketName((Vector)o);
                    else                     ticket2 = o;
                    if (ticket1.equals(ticket2)) {
                        temp.add(v);
                        break;
                    }
                }
            }
            iData.removeAllElements();
            iData.addAll(temp);
            // Notifies the table so that rows and toggle values repaint in their new order.
            fireTableDataChanged();
        }
    }

    //-----------------------------------------------------------
    //
    private static String MakeFullTicketName(Vector ticket) {
        // Elements 0, 1 and 2 of the Vector are taken as job folder, task and short ticket name.
        return MakeFullTicketName( (String)ticket.elementAt(0), (String)ticket.elementAt(1), (String)ticket.elementAt(2) );
    }

    //-----------------------------------------------------------
    //
    private static String MakeFullTicketName(String jobFolder_, String task_, String shortTicketName_) {
        String temp = shortTicketName_;
        if (task_ != null) temp = task_+ "/" +shortTicketName_;
        if (jobFolder_ != null) temp = sJFTicketPrefix+jobFolder_+ "/" +temp;
        return temp;
    }


    //-----------------------------------------------------------
    //
    class SNSelectionDlg extends JDialog {
        /**
         * Stays null unless OK produced a result; cancel resets it to null, so the caller reads
         * null as no choice.
         */
        String iSelection = null;
        JRadioButton iRBJob;
        JRadioButton iRBGlobal;
        SNText iSNTaskName;
        SNText iSNTicketName;
        JComboBox iCBTaskName;
        JRadioButton iRadioExisting;
        JRadioButton iRadioSmartnames;

        /**
         * Each element is a String[2] holding an action name and its translated caption; it is
         * built once and sorted by caption.
         */
        SortVector iComboData; // contains String[]
        RadioActionListener iRBL;
        DialogActionListener iAL;

        SNSelectionDlg(Frame frame_) {
            super(frame_, Loc.translate("frk.tit.dlg") );
            // Being modal, setVisible(true) in SelectTicket blocks until one of the dialog's
            // buttons hides it.
            this.setModal( true );
            Build();
            BGUtilities.setLocationCentered(frame_, this);
        }

        SNSelectionDlg(Dialog frame_) {
            super(frame_, Loc.translate("frk.tit.dlg") );
            this.setModal( true );
            Build();
            BGUtilities.setLocationCentered(frame_, this);
        }

        /**
         * Prefills the fields from the given name, or resets them when it is null, then blocks and
         * returns whatever OK or cancel left in iSelection; the caller disposes the dialog.
         */
        String SelectTicket(String ticketName_) {
            SetTick( ticketName_ );
            setVisible( true );
            return iSelection;
        }

        private void Build() {
            iRBL = new RadioActionListener();
            iAL = new DialogActionListener();

            iSNTaskName = new SNText();
            // Starts disabled because the existing-task radio button starts selected.
            iSNTaskName.setEnabled(false);

            iCBTaskName  = new JComboBox(GetTaskNames());
            iCBTaskName.setRenderer(new TaskNameComboRenderer());

            //-- make components

            JLabel a1 = new JLabel( Loc.translate( "frk.radio.existingtaskname" ) );
            // Clicking the caption clicks its radio button, which also fires RadioActionListener
            // so the enabled fields follow.
            a1.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    iRadioExisting.doClick();
                }
            });

            JLabel a2 = new JLabel( Loc.translate( "frk.radio.smartnames" ) );
            a2.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    iRadioSmartnames.doClick();
                }
            });

            // The radio buttons carry no text; their captions are the separate clickable labels.
            iRadioExisting = new JRadioButton("");
            iRadioExisting.addActionListener(iRBL);
            iRadioExisting.setSelected(true);

            iRadioSmartnames = new JRadioButton("");
            iRadioSmartnames.addActionListener(iRBL);

            ButtonGroup bg2 = new ButtonGroup();
            bg2.add(iRadioExisting);
            bg2.add(iRadioSmartnames);

            JPanel f1 = new JPanel(new GridBagLayout());
            f1.setBorder(new TitledBorder(Loc.translate( "frk.tit.tasktype" )));
            GridBagConstraints c2 = new GridBagConstraints();
            c2.insets = new Insets(0, 10, 0, 0);
            c2.anchor = GridBagConstraints.NORTHWEST;
            // Radio buttons sit in column 0 at grid rows 0 and 2; column 1 holds each caption with
            // its combo or text field below it.
            f1.add(iRadioExisting, c2);

            c2.gridy = 2;
            // GridBagLayout keeps a copy of the constraints on each add, so changing c2 and its
            // insets afterwards does not move components already added.
            c2.insets.top = 6;
            f1.add(iRadioSmartnames, c2);

            //-- maak de smartname panelen

            c2.insets.right = 10;
            c2.gridy = 0;
            c2.gridx = 1;
            c2.weightx = 1;
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.insets.left = 2;
            c2.insets.top = 0;
            c2.anchor = GridBagConstraints.WEST;
            f1.add(a1, c2);

            c2.insets.top = 6;
            c2.gridy = 1;
            c2.weightx = 0;
            c2.fill = GridBagConstraints.NONE;
            f1.add(iCBTaskName, c2);

            c2.weightx = 1;
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.gridy = 2;
            f1.add(a2,          c2);

            c2.gridy = 3;
            c2.insets.bottom = 10;
            f1.add(iSNTaskName, c2);

            //-- maak de ticketname panelen

            JTextField subLabel = new JTextField(60);
            iSNTicketName = new SNText();

            iRBJob = new JRadioButton();
            JLabel aJob = new JLabel(Loc.translate("frk.rb.job"), BG_TImageIcon.LoadImageFor("f_jtick"), SwingConstants.LEFT);
            aJob.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    iRBJob.doClick();
                }
            });

            iRBGlobal = new JRadioButton();
            JLabel aGlob = new JLabel(Loc.translate("frk.rb.global"), BG_TImageIcon.LoadImageFor("f_ticket_global"), SwingConstants.LEFT);
            aGlob.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    iRBGlobal.doClick();
                }
            });

            // Global scope is the default; SetTick then clicks one of the two buttons anyway.
            iRBGlobal.setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            bg.add(iRBJob);
            bg.add(iRBGlobal);

            JLabel a3 = new JLabel( Loc.translate( "frk.lab.tic" ) );
            JLabel a4 = new JLabel( Loc.translate( "frk.lab.ticketname" ) );

            JPanel rbp = new JPanel(new GridBagLayout());
            GridBagConstraints c3 = new GridBagConstraints();
            c3.insets = new Insets(0, 0, 0, 0);
            c3.anchor = GridBagConstraints.NORTHWEST;
            c3.fill   = GridBagConstraints.NONE;
            rbp.add(iRBJob, c3);

            c3.gridx = 1;
            c3.weightx = 1;
            c3.fill = GridBagConstraints.HORIZONTAL;
            c3.anchor = GridBagConstraints.WEST;
            rbp.add(aJob, c3);

            JPanel rbp2 = new JPanel(new GridBagLayout());
            GridBagConstraints d = new GridBagConstraints();
            d.insets = new Insets(0, 0, 0, 0);
            d.anchor = GridBagConstraints.NORTHWEST;
            d.fill   = GridBagConstraints.NONE;
            rbp2.add(iRBGlobal, d);

            d.gridx = 1;
            d.weightx = 1;
            d.fill = GridBagConstraints.HORIZONTAL;
            d.anchor = GridBagConstraints.WEST;
            rbp2.add(aGlob, d);


            JPanel f2 = new JPanel(new GridBagLayout());
            f2.setBorder(new TitledBorder( Loc.translate( "frk.tit.ticketname" ) ));
            GridBagConstraints c4 = new GridBagConstraints();
            c4.insets = new Insets(0, 10, 0, 10);
            c4.weightx = 1;
            c4.fill = GridBagConstraints.HORIZONTAL;
            c4.anchor = GridBagConstraints.NORTHWEST;
            // Spans both columns so the caption, the two scope rows and the separator line up
            // above the label and field row.
            c4.gridwidth    = 2;
            f2.add(a3, c4);

            c4.gridy = 1;
            c4.insets.left = 22;
            c4.insets.top = 6;
            f2.add(rbp,      c4);

            c4.gridy = 2;
            f2.add(rbp2,      c4);

            c4.gridy = 3;
            c4.fill = GridBagConstraints.BOTH;
            c4.insets.left = 10;
            f2.add(new JSeparator(),  c4);

            c4.anchor = GridBagConstraints.WEST;
            c4.gridwidth = 1;
            c4.gridy = 4;
            c4.weighty = 1.0;
            c4.weightx = 0.0;
            c4.fill = GridBagConstraints.NONE;
            c4.insets.right = 0;
            c4.insets.bottom = 10;
            f2.add(a4, c4);

            c4.insets.right = 10;
            c4.insets.left = 4;
            c4.gridx = 1;
            c4.weightx = 1;
            c4.fill = GridBagConstraints.HORIZONTAL;
            f2.add(iSNTicketName,   c4);

            //-- maak basepaneel

            JButton jbok = new JButton( Loc.translate( "frk.button.OK" ) );
            jbok.setActionCommand("ok");

            JButton jbcancel = new JButton( Loc.translate( "frk.button.cancel" ) );
            jbcancel .setActionCommand("cancel");


            JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 10));
            buttonPanel.add(jbok);
            buttonPanel.add(jbcancel);
            jbok.addActionListener(iAL);
            jbcancel.addActionListener(iAL);

            JPanel base = new JPanel(new GridBagLayout());
            GridBagConstraints c6 = new GridBagConstraints();
            c6.insets = new Insets(0, 0, 0, 0);
            c6.anchor = GridBagConstraints.NORTHWEST;
            c6.weightx = 0.5;
            c6.fill = GridBagConstraints.BOTH;
            base.add(f1, c6);

            c6.insets.top = 6;
            c6.gridy = 1;
            base.add(f2, c6);

            c6.gridy = 2;
            c6.weightx = 0;
            c6.weighty = 1;
            c6.fill = GridBagConstraints.NONE;
            c6.anchor = GridBagConstraints.NORTHEAST;
            base.add(buttonPanel, c6);

            base.setBorder(new EmptyBorder(11, 11, 11, 11));

            this.setContentPane(base);

            //-- set the preferred size of the textfields

                Dimension pdim1 = iSNTicketName.getPreferredSize();
                // The ticket name field keeps its own preferred height but takes the 60-column
                // width.
                pdim1.width = subLabel.getPreferredSize().width;
                iSNTicketName.setPreferredSize(pdim1);

            //-- pack

            pack();
        }

        //-------------------------------------------------------------
        //
        private void SetTick(String ticketName_) {
            // Without a ticket name these defaults stay, so the dialog opens with no task filled
            // in and global scope.
            String shortName = null;
            String taskName  = null;
            int type = 0;

            if(ticketName_ != null){
                 setTitle( Loc.translate( "frk.tit.modify" ) );
                 taskName  = TGFS_TTicket.TaskNameFromTicketName(ticketName_);
                 shortName = TGFS_TTicket.ShortTicketName(ticketName_);
                 // Type 1 means the ticket name contains a job folder, which selects the job radio
                 // button below.
                 type = (TGFS_TTicket.JobFolderFromTicketName(ticketName_)==null)?0:1;
            }

            if(shortName != null)
                iSNTicketName.Set(shortName);

            // Matches case-insensitively on the action name in element 0, not on the translated
            // caption. The index is valid for the combo because the combo was built from this same
            // cached Vector.
            if(taskName != null){
                Vector v = GetTaskNames();
                boolean found = false;
                for(int i=0;i<v.size();i++){
                    if(((String[])v.get(i))[0].equalsIgnoreCase(taskName)){
                        found = true;
                        iCBTaskName.setSelectedIndex(i);
                        iRadioExisting.doClick();
                        break;
                    }
                }

                // A task name that is not a known action is shown in the smartname field instead.
                if(!found){
                     iRadioSmartnames.doClick();
                     iSNTaskName.Set(taskName);
                }
            }

            // doClick fires the scope buttons' listeners just as a user click would, and one of
            // the two is always clicked.
            if(type != 0)
                iRBJob.doClick();
            else
                iRBGlobal.doClick();

        }

        //-------------------------------------------------------------
        //
        private String ConstructResult() {
            // global holds whether the job radio button is selected; when it does, a non-null job
            // folder argument is passed, otherwise null.
            final boolean global = iRBJob.isSelected();

            String tn = null;
            if (iRadioExisting.isSelected()) {
                Object sel = iCBTaskName.getSelectedItem();
                if (sel != null) {
                    tn = ((String[])sel)[0];
                }
            } else {
                tn = iSNTaskName.Get();
            }
            final String tic  = iSNTicketName.Get();
            // Both the task name and the short name must be non-empty; otherwise an error is shown
            // and null is returned, which keeps the dialog open.
            if (tn == null || tn.length() == 0 || tic == null || tic.length() == 0) {
                Msg.error(this, Loc.translate("frk.err.select") );
                return null;
            }
            return TGFS_TTicket.MakeFullTicketName(global?"":null, tn, tic);
        }

        //-------------------------------------------------------------
        //
        private Vector GetTaskNames() {
            // Built once per dialog from all actions and cached, so later calls return the same
            // sorted instance.
            if (iComboData == null) {
                Vector tasks = new Vector();
                TGFS_TActions.FillWithAllActions(tasks);

                iComboData = new SortVector(new TaskComparer());
                for (int i=0; i<tasks.size(); i++) {
                    String str[] = new String[2];
                    str[0] = (String)tasks.get(i);
                    str[1] = Loc.translate(str[0]);
                    iComboData.add(str);
                }
                iComboData.Sort();
            }
            return iComboData;
        }

        //-------------------------------------------------------------
        //
        class TaskNameComboRenderer extends DefaultListCellRenderer {
            public Component getListCellRendererComponent(JList list_,
                                                          Object value_,
                                                          int index_,
                                                          boolean isSelected_,
                                                          boolean cellHasFocus_) {
                // Shows the translated caption in element 1 instead of the array itself.
                super.getListCellRendererComponent(list_, ((String[])value_)[1], index_, isSelected_, cellHasFocus_);
                Border b = getBorder();
                // The superclass call sets the border afresh on each call, so the 2-pixel left
                // padding does not build up over repeated renders.
                setBorder(new CompoundBorder(b, BorderFactory.createEmptyBorder(0, 2, 0, 0)));
                return this;
            }
        }

        //-------------------------------------------------------------
        //
        class TaskComparer implements Compare {
            /**
             * Orders by translated caption, ignoring case, so the combo lists tasks in the order
             * the user reads them.
             */
            public boolean lessThan(Object a_, Object b_) {
                String[] a = (String[])a_;
                String[] b = (String[])b_;
                return a[1].compareToIgnoreCase(b[1]) < 0;
            }

            public boolean lessThanOrEqual(Object a_, Object b_) {
                String[] a = (String[])a_;
                String[] b = (String[])b_;
                return a[1].compareToIgnoreCase(b[1]) <= 0;
            }
        }

        //-------------------------------------------------------------
        //
        class DialogActionListener implements ActionListener {
            public void actionPerformed(ActionEvent event){
                final String com = event.getActionCommand();
                if("ok".equals(com)){
                    // A null result means validation failed, so the dialog stays visible for
                    // another try.
                    iSelection = ConstructResult();
                    if (iSelection != null)
                        setVisible(false);
                }else if("cancel".equals(com)){
                    iSelection = null;
                    setVisible(false);
                }
            }
        }

        //-------------------------------------------------------------
        //
        class RadioActionListener implements ActionListener {
            public void actionPerformed(ActionEvent event){
                // Only one task source is editable at a time: the combo for existing tasks, the
                // smartname field otherwise.
                if (iRadioExisting.isSelected()) {
                    iCBTaskName.setEnabled(true);
                    iSNTaskName.setEnabled(false);
                }else {
                    iCBTaskName.setEnabled(false);
                    iSNTaskName.setEnabled(true);
                }
            }
        }

        //-------------------------------------------------------------
        //
        class SNText extends JPanel {
            private SN_TTextField iSNField;
            private SNModel iSNModel;
            private SN_TButton iSNButton;
            private TextMouseAdapter iMA;
            private JScrollPane iScroll;

            /**
             * Constructor for the smartname-text-button
             */
            public SNText() {
                iSNModel = new SNModel();

                iSNField = new SN_TTextField(iSNModel, true);
                iMA      = new TextMouseAdapter();
                iSNField.addMouseListener(iMA);
                iSNButton = new SN_TButton(iSNModel, false);
                // Registers the field with the button so that the button can act on this field.
                iSNButton.RegisterTextField(iSNField);
                iScroll  = iSNField.GetScrollPane();

                setLayout(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                c.insets = new Insets(0, 2, 0, 0);
                c.gridx = 1;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.NORTH;
                add(iSNButton, c);

                c.gridx = 0;
                c.weightx = 1;
                c.gridy = 0;
                c.anchor = GridBagConstraints.WEST;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.insets = new Insets(0, 0, 0, 2);
                add(iScroll, c);

                iSNModel.update();
            }

            Dimension GetSmartnameTextFieldSize() {
                return iScroll.getPreferredSize();
            }

            /**
             * Get the content of this smartname text.
             *
             * @return
             *        The content of the smartname textfield
             */
            public String Get() {
                return iSNField.getModelString();
            }

            /**
             * Set the content of this smartname text.
             *
             * @param newName_
             *        The new content for the smartname textfield
             */
            public void Set(String newName_) {
                // Null is shown as an empty field.
                if (newName_ == null)
                    newName_ = "";
                iSNField.setText(newName_);
            }

            /**
             * Passes the state to the field and the button, so disabling this panel greys out both
             * children.
             */
            public void setEnabled(boolean enabled) {
                iSNField.setEnabled(enabled);
                iSNButton.setEnabled(enabled);
            }

            //-------------------------------------------------------------
            //
            class TextMouseAdapter extends MouseAdapter {
                public void mouseClicked(MouseEvent e) {
                    // A double click in the field acts as a click on the smartname button.
                    if (e.getClickCount() == 2) {
                        iSNButton.doClick();
                    }
                }
            }
        }
    }


    //-----------------------------------------------------------
    //
    private class SmartnameCellRenderer extends SN_TTableCellRenderer {
        SmartnameCellRenderer(SN_TModel model_) {
            super(model_);
        }
        public Component getTableCellRendererComponent(JTable table_,
                                                       Object value_,
                                                       boolean isSelected_,
                                                       boolean hasFocus_,
                                                       int row_,
                                                       int col_) {
            String string = (String)value_;
            // View columns were reordered, so the model index decides how a cell is rendered.
            int modelCol = table_.convertColumnIndexToModel(col_);
            TGFS_TTicketSelectionModel model = (TGFS_TTicketSelectionModel)table_.getModel();
            // Model column 1 is rendered with the value as given; every other column shows raw
            // column 3 instead.
            if (modelCol == 1) {
                String rawValue = (String)model.getRawValueAt(row_, 5);
            } else {
                value_ = (String)model.getRawValueAt(row_, 3);
                // The tooltip shows the cell string only when it contains a '+'; otherwise it is
                // cleared.
                if (string != null) setToolTipText(string.indexOf('+') >= 0 ? string : "");
            }
            super.getTableCellRendererComponent(table_, value_, isSelected_, hasFocus_, row_, col_);
            
            return this;
        }
        
    }


    //-----------------------------------------------------------
    //
    private class SNModel extends SN_TModel {

        public SNModel() {
            super();
        }

        /**
         * Builds a fresh T_TName on each call. Job parameters are loaded first, when a job folder
         * with a job id exists, and then three template sets are loaded from the config server
         * tree, whose name is lowercased.
         */
        void update() {
            T_TName tName = new T_TName();
            try {
                CFS_TProxy configProxy =iModel.GetProxyProvider().GetConfigServerProxy();
                String treeName = configProxy.GetServerTreeName().toLowerCase();

                //-- try job
                BG_TJFRef ref = iModel.GetJobFolder();
                if (ref != null) {
                    String jobid = ref.GetJID();
                    if (jobid != null) {
                        J_TProxy.JP2TName(iModel.GetProxyProvider().GetJobProxy().GetJobParameters(jobid), tName);
                    }
                }

                T_TCFS.FillTempl(tName, configProxy, treeName, "TemplateNames", "global", null, "job,misc,date,fileinfo");
                T_TCFS.FillTempl(tName, configProxy, treeName, "TemplateNames", "global", "operator", null);
                T_TCFS.FillTempl(tName, configProxy, treeName, "TemplateNames", "user", null);

            } catch (Throwable exc) {
                exc.printStackTrace();
            }
            SetTName(tName);
        }
    }

}
