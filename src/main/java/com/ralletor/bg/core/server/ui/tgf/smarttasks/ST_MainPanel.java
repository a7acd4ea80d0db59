/*
 * A Swing panel that lists smart-task tickets in an ST_TicketTable and lets the user add tickets
 * (picked, or built through smart names), modify, remove and reorder them. Rows enter either
 * through setData, which turns caller vectors into seven-slot rows, or through setJob, which
 * filters the optional list model by the job's ID; getData turns rows back into vectors. Selection
 * changes drive which buttons are enabled and refresh the details pane, which decodes the check
 * flags stored in slot 6 of each row. All buttons share one action listener that dispatches on the
 * action command.
 */
package com.ralletor.bg.core.server.ui.tgf.smarttasks;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketSelectionModel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel showing a table of smart tasks with buttons to add, modify, remove and move them.
 */
public class ST_MainPanel extends JPanel
{



   static
   {
      // Runs once when the class loads, so the localization keys prefixed "SmartTasks." used below
      // can be resolved before any instance calls Loc.translate.
      Loc.addDatabase("SmartTasks");
   }

   //action commands for the buttons
   private static final String ACTION_CMD_ADD = "Add";
   /**
    * Action command strings are compared with equals in ButtonsActionListener, so each button's
    * command must match exactly one branch there.
    */
   private static final String ACTION_CMD_ADD_SN = "AddSN";
   private static final String ACTION_CMD_EDIT = "Edit";
   private static final String ACTION_CMD_REMOVE = "Remove";
   private static final String ACTION_CMD_UP = "Up";
   private static final String ACTION_CMD_DOWN = "Down";

   /**
    * Optional source of ticket names. Its elements are cast to String in setModelData, and when it
    * is null setJob fills no rows from it.
    */
   private AbstractListModel iListModel = null;

   //the table
   private ST_TicketTable iTable;

   //main buttons
   private JButton iDeleteBtn;
   /**
    * Enabled only while exactly one row is selected, matching the single-row rule in doModifyTask.
    */
   private JButton iModifyBtn;

   //move up down buttons
   private JButton iMoveUpBtn = null;
   /**
    * Both move buttons stay null when move buttons were not requested, so every use of them checks
    * for null first.
    */
   private JButton iMoveDownBtn = null;

   //informational labels
   private SN_TLabel iLabelTaskTypeDef = null;
   /**
    * Created only by getDetailPanel, so these detail labels stay null when the details pane is
    * off; setJob and fillDetails check iDetailsPane before touching them.
    */
   private SN_TLabel iLabelTicketNameDef = null;
   private JLabel iLabelResolvedTaskType = null;
   private JLabel iLabelTaskTypeError = null;
   private JLabel iLabelResolvedTicketName = null;
   private JLabel iLabelTicketNameError = null;

   //usefull inernal refernces
   private BG_TJFRef iJobFolderRef = null;
   /**
    * Handed unchanged to the ticket pick dialog in doAddTask.
    */
   private BG_TFileInfo[] iFiles = null;
   /**
    * Passed to the table model each time its data is replaced.
    */
   private boolean iKeepTaskOrder = true;
   private boolean iDetailsPane = true;

   /**
    * default constructor
    *
    * @param aKeepTaskOrder true if the order of the tickets is maintained in the table
    */
   public ST_MainPanel(boolean aSmartTask, boolean aTable, boolean aMove, boolean aDetailsPanel, boolean aKeepTaskOrder)
   {
      // Delegates with no list model, so setJob will only update the job and labels and will not
      // fill rows from a list.
      this(null, aSmartTask, aTable, aMove, aDetailsPanel, aKeepTaskOrder);
   }

   /**
    * iDetailsPane must be set before initialize runs, because initialize decides from it whether
    * to build the details pane.
    */
   public ST_MainPanel(AbstractListModel aListModel, boolean aSmartTask, boolean aTable, boolean aMove, boolean aDetailsPanel, boolean aKeepTaskOrder)
   {
      super();
      iListModel = aListModel;
      iDetailsPane = aDetailsPanel;
      iKeepTaskOrder = aKeepTaskOrder;
      // A single reference object that setJob later updates through SetRef, so getJob keeps
      // returning this same instance.
      iJobFolderRef = new BG_TJFRef();
      initialize(aSmartTask, aTable, aMove);
   }

   /**
    * Gets the labels, fills the first column of the labels using the tickets in aList and sets the label list to the table
    *
    * @param aList th list with labels
    */
   @SuppressWarnings(value = "unchecked")
   public void setData(Vector<Vector> aList)
   {
      // Raw vector of Object[] rows in the layout the table model expects.
      Vector Lresult = new Vector();

      //add the tickets
      for (Vector lLabel : aList)
      {
         // The seven slots match the model's row layout. Only slots 0, 2 and 3 are filled here;
         // the rest stay null for the model to handle.
         Object[] row = new Object[7];
         //ticket name
         row[0] = lLabel.elementAt(0);
         // Shorter inner vectors leave their slots null; for example ["T1"] becomes {"T1", null,
         // null, null, null, null, null}. An empty inner vector throws at elementAt(0) above.
         if (lLabel.size() > 1)
         {
            row[2] = lLabel.elementAt(1);
         }
         if (lLabel.size() > 2)
         {
            row[3] = lLabel.elementAt(2);
         }
         Lresult.add(row);
      }

      ((ST_TicketTableModel)iTable.getModel()).setData(Lresult, iKeepTaskOrder);
   }

   /**
    * gets the data in the table
    * the results are the same as those passed to setData
    *
    * @return the label list
    * @see #setData
    */
   public Vector<Vector> getData()
   {
      // Rebuilds three-element vectors from slots 0, 2 and 3. An input of ["T1"] given to setData
      // comes back as ["T1", null, null], so the round trip always pads to three entries.
      ST_TicketTableModel lModel = (ST_TicketTableModel)iTable.getModel();
      Vector<Vector> result = new Vector<Vector>();

      Vector lLabel;
      for (int i = 0; i < lModel.getRowCount(); i++)
      {
         Object[] row = lModel.getRowData(i);
         lLabel = new Vector();
         lLabel.addElement(row[0]);
         lLabel.addElement(row[2]);
         lLabel.addElement(row[3]);
         result.add(lLabel);
      }

      return result;
   }

   /**
    * sets the job
    *
    * @param aJob the job
    */
   public void setJob(BG_TJFRef aJob)
   {
      // Updates the existing reference rather than replacing the field, and also gives the table
      // the caller's reference. aJob must not be null, since its JID is read below.
      iJobFolderRef.SetRef(aJob);
      iTable.setJobFolderRef(aJob);
      // One smart-name model built for this job's ID is shared by both definition labels.
      SN_TModel lSNModel = new SN_TModel(ST_TicketTableModel.getSmartNames(aJob.GetJID()));
      if (iDetailsPane)
      {
         iLabelTaskTypeDef.SetModel(lSNModel);
         iLabelTicketNameDef.SetModel(lSNModel);
      }

      // The row filter in setModelData depends on the current job ID, so the rows are rebuilt
      // after every job change.
      setModelData();
   }

   /**
    * Selects the row for a ticket path. It first loads the ticket to build its chain task name; if
    * loading or building fails, it falls back to a name derived from the path alone. Any exception
    * from the selection itself is swallowed, so the call never fails.
    */
   public void setTicket(String aTicketPath)
   {
      try
      {
         String lTaskName;
         try
         {
            TGFS_TTicket lTicket = TGFS_TTicket.LoadTicket(aTicketPath);
            lTaskName = TGFS_TTicket.ConstructTaskNameForChain(lTicket);
         }
         catch (Exception aEx)
         {
            lTaskName = TGFS_TTicket.TaskNameFromTicketName(aTicketPath);
         }
         iTable.SetSelectedTicket(aTicketPath, lTaskName);
      }
      catch (Exception ex)
      {
         // Intentional: ignored.
      }
   }

   /**
    * gets the current job
    *
    * @return job
    */
   public BG_TJFRef getJob()
   {
      return iJobFolderRef;
   }

   /**
    * adds a ticketmodellistener t othe internal tableodel
    *
    * @param aListener listener to be added
    */
   public void addTicketModelListener(ST_TicketTableModelListener aListener)
   {
      ((ST_TicketTableModel)iTable.getModel()).addListener(aListener);
   }

   /**
    * creates the components and initializes them
    */
   private void initialize(boolean aSmartTask, boolean aTable, boolean aMoveBtns)
   {
      // Layout: title label at the top, the scrolling table in the center, buttons on the right
      // and, optionally, the details pane at the bottom.
      this.setLayout(new BorderLayout());

      this.add(new JLabel(Loc.translate("SmartTasks.Table.Title")), BorderLayout.NORTH);
      iTable = new ST_TicketTable(new ST_TicketTableModel(true, true), aSmartTask, aTable);
      // Selection changes drive button states and the details pane.
      iTable.getSelectionModel().addListSelectionListener(new TaskSelectionListener());
      // A double left-click on the table starts a modify, like the Modify button.
      iTable.addMouseListener(new TableMouseListener());

      //add the sub panels
      JScrollPane lScroll = new BG_TScrollPane(iTable);
      // The scroll pane and viewport take the table's colors, so the area below the last row
      // matches the table.
      lScroll.setBackground(iTable.getBackground());
      lScroll.setForeground(iTable.getForeground());
      lScroll.getViewport().setBackground(iTable.getBackground());
      this.add(lScroll, BorderLayout.CENTER);

      // Four equal cells with 5-pixel vertical gaps, one for each main button.
      JPanel lBtns = new JPanel(new GridLayout(4, 1, 0, 5));
      lBtns.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
      ButtonsActionListener lListener = new ButtonsActionListener();
      JButton lBtn = new JButton(Loc.translate("SmartTasks.Button.Add"));
      lBtn.setActionCommand(ACTION_CMD_ADD);
      lBtn.addActionListener(lListener);
      lBtns.add(lBtn);

      lBtn = new JButton(Loc.translate("SmartTasks.Button.AddSN"), BG_TImageIcon.LoadImageFor("insertsmartnames"));
      lBtn.setActionCommand(ACTION_CMD_ADD_SN);
      lBtn.addActionListener(lListener);
      lBtns.add(lBtn);

      iModifyBtn = new JButton(Loc.translate("SmartTasks.Button.Modify"));
      iModifyBtn.setActionCommand(ACTION_CMD_EDIT);
      iModifyBtn.addActionListener(lListener);
      // Modify and Remove start disabled and are turned on by TaskSelectionListener once rows are
      // selected.
      iModifyBtn.setEnabled(false);
      lBtns.add(iModifyBtn);

      iDeleteBtn = new JButton(Loc.translate("SmartTasks.Button.Remove"));
      iDeleteBtn.setActionCommand(ACTION_CMD_REMOVE);
      iDeleteBtn.addActionListener(lListener);
      iDeleteBtn.setEnabled(false);
      lBtns.add(iDeleteBtn);

      // This panel is added even when the move buttons are not requested; it is then simply empty.
      JPanel lMoves = new JPanel(new GridLayout(2, 1, 0, 5));
      lMoves.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
      if (aMoveBtns)
      {
         iMoveUpBtn = new JButton(Loc.translate("SmartTasks.Button.Move.Up"));
         iMoveUpBtn.setActionCommand(ACTION_CMD_UP);
         iMoveUpBtn.addActionListener(lListener);
         iMoveUpBtn.setEnabled(false);
         lMoves.add(iMoveUpBtn);

         iMoveDownBtn = new JButton(Loc.translate("SmartTasks.Button.Move.Down"));
         iMoveDownBtn.setActionCommand(ACTION_CMD_DOWN);
         iMoveDownBtn.addActionListener(lListener);
         iMoveDownBtn.setEnabled(false);
         lMoves.add(iMoveDownBtn);
      }

      //add the button
      JPanel lBtnPnl = new JPanel(new BorderLayout());
      lBtnPnl.add(lBtns, BorderLayout.NORTH);
      // The filler takes the spare vertical space, keeping the main buttons at the top and the
      // move buttons at the bottom.
      JPanel lFiller = new JPanel();
      lBtnPnl.add(lFiller, BorderLayout.CENTER);
      lBtnPnl.add(lMoves, BorderLayout.SOUTH);
      this.add(lBtnPnl, BorderLayout.EAST);

      // getDetailPanel also creates the detail label fields, so they exist only on this path.
      if (iDetailsPane)
      {
         //add details
         this.add(getDetailPanel(), BorderLayout.SOUTH);
      }
   }

   /**
    * Rebuilds the table rows from the list model. A ticket is kept when its job folder cannot be
    * derived (null) or equals the current job ID. For example, with current job "J1", tickets
    * whose folder resolves to "J1" or to null are kept and one resolving to "J2" is dropped. Only
    * slot 0 of each row is filled.
    */
   private void setModelData()
   {
      if (iListModel == null)
      {
         return;
      }

      Vector lData = new Vector();
      String lCurrentJob = null;
      if (iJobFolderRef != null)
      {
         lCurrentJob = iJobFolderRef.GetJID();
      }

      for (int i = 0; i < iListModel.getSize(); i++)
      {
         // Assumes every list element is a String; any other type throws ClassCastException.
         String lTicket = (String)iListModel.getElementAt(i);
         String lJob = TGFS_TTicket.JobFolderFromTicketName(lTicket);
         
         if (lJob == null || lJob != null && lJob.equals(lCurrentJob))
         {
            Object[] row = new Object[7];
            row[0] = lTicket;
            lData.add(row);
         }
      }

      //set the data
      ((ST_TicketTableModel)iTable.getModel()).setData(lData, iKeepTaskOrder);
   }

   /**
    * called if the add button is pressed
    */
   private void doAddTask()
   {
      // The enclosing JFrame becomes the dialog owner; getAncestorOfClass gives null if the panel
      // is not inside a frame.
      JFrame lMainFrame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, ST_MainPanel.this);
      ((ST_TicketTableModel)iTable.getModel()).addRows(
            TGFS_TTicketPickDialog.PickTickets2(lMainFrame, Loc.translate("SmartTasks.Dialog.Add.Title"), iJobFolderRef, iFiles));
   }

   /**
    * called if the add smart names button is pressed
    */
   private void doAddSNTask()
   {
      // The wait cursor covers only the dialog setup and is restored before the dialog is shown,
      // so it is not left on while the user works in the dialog.
      Cursor lOldCursor = getCursor();
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      JFrame lMainFrame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, ST_MainPanel.this);
      ST_TicketTableModel lTickModel = (ST_TicketTableModel)iTable.getModel();
      ST_SelectionDlg lDlg = new ST_SelectionDlg(lMainFrame, Loc.translate("SmartTasks.Dialog.AddSN.Title"));
      lDlg.setJobId(iJobFolderRef.GetJID());
      setCursor(lOldCursor);
      lDlg.setVisible(true);
      String lDlgTicket = lDlg.getTicket();
      // A null ticket means the dialog returned no choice, and nothing is added.
      if (lDlgTicket == null)
      {
         return;
      }
      String[] tmp;
      // A throwaway selection model expands the chosen ticket name into six column strings, which
      // are then added as a single row.
      TmpTicketModel lModel = new TmpTicketModel();
      lModel.setTicketName(lDlgTicket);
      tmp = lModel.getTicket();
      lTickModel.addRows(new Object[]{tmp});
   }

   /**
    * called if the modify button is pressed
    */
   private void doModifyTask()
   {
      // Both the Modify button and a double-click end up here; anything other than exactly one
      // selected row is ignored.
      int[] rows = iTable.getSelectedRows();
      if (rows.length != 1)
      {
         return;
      }
      Cursor lOldCursor = getCursor();
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      JFrame lMainFrame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, ST_MainPanel.this);
      ST_TicketTableModel lModel = (ST_TicketTableModel)iTable.getModel();

      // The selected view index is converted to a model index before the full ticket name is
      // looked up.
      String lTicketName = lModel.getFullTicketNameAt(lModel.convertRowIndexToModel(rows[0]));
      ST_SelectionDlg lDlg = new ST_SelectionDlg(lMainFrame, Loc.translate("SmartTasks.Dialog.Modify.Title"));
      lDlg.setJobId(iJobFolderRef.GetJID());
      // The dialog opens with the current ticket name already filled in.
      lDlg.setTicket(lTicketName);
      setCursor(lOldCursor);
      lDlg.setVisible(true);
      lTicketName = lDlg.getTicket();

      // A null result leaves the row unchanged.
      if (lTicketName == null)
      {
         return;
      }

      String[] tmp;
      TmpTicketModel lTmpModel = new TmpTicketModel();
      lTmpModel.setTicketName(lTicketName);
      tmp = lTmpModel.getTicket();
      lModel.modifyRow(iTable.getSelectedRow(), tmp);
   }

   /**
    * called if the remove button is pressed
    */
   private void doRemoveTask()
   {
      ((ST_TicketTableModel)iTable.getModel()).removeRows(iTable.getSelectedRows());
   }

   /**
    * called if the move up button is pressed
    */
   private void doMoveUpTask()
   {
      // moveUp reports whether the row moved; only then does the selection follow it. For example,
      // if row 3 moves, row 2 becomes selected, and that in turn re-enables the buttons and
      // refreshes the details through the selection listener.
      ST_TicketTableModel model = (ST_TicketTableModel)iTable.getModel();
      int row = iTable.getSelectedRow();
      if (model.moveUp(row))
      {
         //update local
         iTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
      }
   }

   /**
    * called if the move down button is pressed
    */
   private void doMoveDownTask()
   {
      // Mirror of doMoveUpTask: on success, a row at index 2 ends up selected at 3.
      ST_TicketTableModel model = (ST_TicketTableModel)iTable.getModel();
      int row = iTable.getSelectedRow();
      if (model.moveDown(row))
      {
         //update local
         iTable.getSelectionModel().setSelectionInterval(row + 1, row + 1);
      }
   }

   /**
    * clears all the details of the task type
    */
   private void clearTaskDetails()
   {
      // "-" is the placeholder shown for a task type that has no details.
      iLabelTaskTypeDef.setText("-");
      iLabelResolvedTaskType.setText("-");
      iLabelTaskTypeError.setIcon(null);
      iLabelTaskTypeError.setText("");
   }

   /**
    * clears all the details of the ticket name
    */
   private void clearTicketDetails()
   {
      // Same placeholder scheme as clearTaskDetails, for the ticket-name half of the pane.
      iLabelTicketNameDef.setText("-");
      iLabelResolvedTicketName.setText("-");
      iLabelTicketNameError.setIcon(null);
      iLabelTicketNameError.setText("");
   }

   /**
    * clears all the details
    */
   private void clearDetails()
   {
      clearTaskDetails();
      clearTicketDetails();
   }

   /**
    * fills all the details
    */
   private void fillDetails()
   {
      // Without the details pane the labels were never created, so this early return keeps the
      // method from touching null fields.
      if (!iDetailsPane)
      {
         return;
      }

      // Details are shown only for a single selection; no selection or several selected rows clear
      // both halves.
      if (iTable.getSelectedRows().length != 1)
      {
         clearDetails();
         return;
      }

      // Slots 4 and 5 hold the resolved task type and ticket name, and slot 6 holds an Integer of
      // check flags, which must not be null for the unboxing below.
      Object[] row = ((ST_TicketTableModel)iTable.getModel()).getRowData(iTable.getSelectedRow());
      //check flags: low nibble for the task type, high nibble for the ticket name
      int lCheck = ((Integer)row[6]);
      String lTicketName = (String)row[0];

      //check the task type details
      if ((lCheck & 0xf) == 0)
      {
         //no checks were done
         clearTaskDetails();
      }
      else
      {
         //set the task_type_def
         iLabelTaskTypeDef.setText(TGFS_TTicket.TaskNameFromTicketName(lTicketName));
         // Shows the task-type definition and its resolved value only when at least one task-type
         // check bit is set.
         iLabelResolvedTaskType.setText((String)row[4]);

         // The not-exist bit 4 is tested before the unresolved bit 2, so a value of 0x6 shows only
         // the not-exist warning, while 0x1 passes both tests and clears the error label.
         if ((lCheck & 4) > 0)
         {
            iLabelTaskTypeError.setText(Loc.translate("SmartTasks.Check.Error.NotExist.TaskType"));
            iLabelTaskTypeError.setIcon(ST_TicketTableModel.getSmartTaskWarning());
         }
         else if ((lCheck & 2) > 0)
         {
            iLabelTaskTypeError.setText(Loc.translate("SmartTasks.Check.Error.UnresolvedSN"));
            iLabelTaskTypeError.setIcon(ST_TicketTableModel.getSmartTaskWarning());
         }
         else
         {
            //everything is alright
            iLabelTaskTypeError.setText("");
            iLabelTaskTypeError.setIcon(null);
         }
      }

      //check ticket name
      if ((lCheck & 0xf0) == 0)
      {
         //no checks were done
         clearTicketDetails();
      }
      else
      {
         //set the ticket name def
         iLabelTicketNameDef.setText(TGFS_TTicket.ShortTicketName(lTicketName));
         // Slot 5 holds the resolved ticket name, shown next to the short ticket-name definition.
         iLabelResolvedTicketName.setText((String)row[5]);

         // Same precedence in the high nibble: 0x40 (not exist) wins over 0x20 (unresolved). For
         // example, flags 0x41 show the task type with no error and the ticket with a not-exist
         // warning.
         if ((lCheck & 0x40) > 0)
         {
            iLabelTicketNameError.setText(Loc.translate("SmartTasks.Check.Error.NotExist.Ticket"));
            iLabelTicketNameError.setIcon(ST_TicketTableModel.getSmartTaskWarning());
         }
         else if ((lCheck & 0x20) > 0)
         {
            iLabelTicketNameError.setText(Loc.translate("SmartTasks.Check.Error.UnresolvedSN"));
            iLabelTicketNameError.setIcon(ST_TicketTableModel.getSmartTaskWarning());
         }
         else
         {
            //everything is alright
            iLabelTicketNameError.setText("");
            iLabelTicketNameError.setIcon(null);
         }
      }
   }

   /**
    * creates the details panel
    *
    * @return the panel
    */
   private JPanel getDetailPanel()
   {
      // Builds a two-column grid: captions in column 0, values in column 1 with weightx 1, so the
      // value column takes any extra width. Rows 0–1 are for the task type, row 2 is a strut
      // spacer, and rows 3–4 are for the ticket name. It must run before fillDetails can work,
      // since it creates the definition labels and, through its helpers, the resolved and error
      // labels.
      JLabel lLabel = null;
      JPanel result = new JPanel();
      result.setLayout(new GridBagLayout());
      result.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("SmartTasks.Details.Title")));

      GridBagConstraints lConstraint;

      //row 1
      lLabel = new JLabel();
      lLabel.setText(Loc.translate("SmartTasks.Details.Definition.TaskType"));
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 0;
      lConstraint.anchor = GridBagConstraints.EAST;
      lConstraint.insets = new Insets(3, 3, 3, 10);
      lConstraint.gridy = 0;
      result.add(lLabel, lConstraint);

      //definition task type
      iLabelTaskTypeDef = new SN_TLabel();
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 1;
      lConstraint.anchor = GridBagConstraints.WEST;
      lConstraint.weightx = 1;
      lConstraint.fill = GridBagConstraints.HORIZONTAL;
      lConstraint.insets = new Insets(3, 10, 3, 2);
      lConstraint.gridy = 0;
      result.add(iLabelTaskTypeDef, lConstraint);

      //row2
      lLabel = new JLabel();
      lLabel.setText(Loc.translate("SmartTasks.Details.ResolvedValue.TaskType"));
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 0;
      lConstraint.anchor = GridBagConstraints.EAST;
      lConstraint.insets = new Insets(3, 3, 3, 10);
      lConstraint.gridy = 1;
      result.add(lLabel, lConstraint);
      //resolve pnl
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 1;
      lConstraint.anchor = GridBagConstraints.WEST;
      lConstraint.fill = GridBagConstraints.HORIZONTAL;
      lConstraint.weightx = 1;
      lConstraint.insets = new Insets(3, 10, 3, 2);
      lConstraint.gridy = 1;
      result.add(getPanelTaskTypeResolved(), lConstraint);

      //row3
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 0;
      lConstraint.fill = GridBagConstraints.HORIZONTAL;
      lConstraint.gridwidth = 2;
      lConstraint.insets = new Insets(5, 2, 5, 2);
      lConstraint.gridy = 2;
      result.add(Box.createVerticalStrut(2), lConstraint);

      //row4
      lLabel = new JLabel();
      lLabel.setText(Loc.translate("SmartTasks.Details.Definition.TicketName"));
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 0;
      lConstraint.anchor = GridBagConstraints.WEST;
      lConstraint.insets = new Insets(3, 3, 3, 10);
      lConstraint.gridy = 3;
      result.add(lLabel, lConstraint);

      //ticket name def
      iLabelTicketNameDef = new SN_TLabel();
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 1;
      lConstraint.anchor = GridBagConstraints.WEST;
      lConstraint.fill = GridBagConstraints.HORIZONTAL;
      lConstraint.weightx = 1;
      lConstraint.insets = new Insets(3, 10, 3, 2);
      lConstraint.gridy = 3;
      result.add(iLabelTicketNameDef, lConstraint);

      //row5
      lLabel = new JLabel();
      lLabel.setText(Loc.translate("SmartTasks.Details.ResolvedValue.TicketName"));
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 0;
      lConstraint.anchor = GridBagConstraints.EAST;
      lConstraint.insets = new Insets(3, 3, 3, 10);
      lConstraint.gridy = 4;
      result.add(lLabel, lConstraint);
      //resolved panel
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 1;
      lConstraint.anchor = GridBagConstraints.WEST;
      lConstraint.fill = GridBagConstraints.HORIZONTAL;
      lConstraint.weightx = 1;
      lConstraint.insets = new Insets(3, 10, 3, 2);
      lConstraint.gridy = 4;
      result.add(getPanelTicketNameResolved(), lConstraint);

      return result;
   }

   /**
    * creates the task name resolved panel and all of it's components
    *
    * @return the pnl
    */
   private JPanel getPanelTaskTypeResolved()
   {
      // The resolved-value label sits at the left, and the error label fills the rest of the row.
      // The error label's preferred size of 0 by 5 plus ipadx 217 and ipady 14 asks the layout for
      // about 217 by 19 pixels, which keeps room for the warning text and icon even while it is
      // empty.
      JPanel result = new JPanel();
      result.setOpaque(false);
      result.setLayout(new GridBagLayout());
      iLabelResolvedTaskType = new JLabel();
      GridBagConstraints lConstraint;

      //resolve label
      lConstraint = new GridBagConstraints();
      lConstraint.gridx = 0;
      lConstraint.gridy = 0;
      result.add(iLabelResolvedTaskType, lConstraint);

      //error label
      iLabelTaskTypeError = new JLabel();
      iLabelTaskTypeError.setPreferredSize(new Dimension(0, 5));
      lConstraint = new GridBagConstraints();
      lConstraint.fill = GridBagConstraints.HORIZONTAL;
      lConstraint.gridx = 1;
      lConstraint.gridy = 0;
      lConstraint.ipadx = 217;
      lConstraint.ipady = 14;
      lConstraint.weightx = 1.0;
      lConstraint.weighty = 1.0;
      lConstraint.insets = new Insets(0, 10, 0, 0);
      result.add(iLabelTaskTypeError, lConstraint);
      return result;
   }

   /**
    * creates the ticket name resolved panel and all of it's components
    *
    * @return the pnl
    */
   private JPanel getPanelTicketNameResolved()
   {
      // Same structure and sizing as getPanelTaskTypeResolved, for the ticket-name resolved value
      // and its error label.
      JPanel result = new JPanel();
      result.setOpaque(false);
      result.setLayout(new GridBagLayout());
      iLabelResolvedTicketName = new JLabel();
      GridBagConstraints gridBagConstraints;

      //resolve label
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      result.add(iLabelResolvedTicketName, gridBagConstraints);

      //error label
      iLabelTicketNameError = new JLabel();
      iLabelTicketNameError.setPreferredSize(new Dimension(0, 5));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.ipadx = 217;
      gridBagConstraints.ipady = 14;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.insets = new Insets(0, 10, 0, 0);
      result.add(iLabelTicketNameError, gridBagConstraints);
      return result;
   }

   /**
    * list selection listener for the table
    */
   private class TaskSelectionListener implements ListSelectionListener
   {
      /**
       * Remove needs any selection; Modify needs exactly one row. Up needs one row that is not the
       * first, and Down one row that is not the last. For example, with 5 rows and index 4
       * selected, Up is enabled and Down is disabled.
       */
      public void valueChanged(ListSelectionEvent e)
      {
         iDeleteBtn.setEnabled(iTable.getSelectedRow() >= 0);
         iModifyBtn.setEnabled(iTable.getSelectedRows().length == 1);
         if (iMoveUpBtn != null)
         {
            iMoveUpBtn.setEnabled(iTable.getSelectedRows().length == 1 && iTable.getSelectedRow() >= 1);
         }
         if (iMoveDownBtn != null)
         {
            iMoveDownBtn.setEnabled(iTable.getSelectedRows().length == 1 && iTable.getSelectedRow() < iTable.getRowCount() - 1);
         }
         // The details are refreshed on every selection event, including intermediate ones while a
         // selection is being adjusted.
         fillDetails();
      }
   }

   /**
    * action listener for the buttons
    */
   private class ButtonsActionListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // Commands that match no constant fall through and do nothing.
         String lActionCommand = e.getActionCommand();
         if (ACTION_CMD_ADD.equals(lActionCommand))
         {
            doAddTask();
         }
         else if (ACTION_CMD_ADD_SN.equals(lActionCommand))
         {
            doAddSNTask();
         }
         else if (ACTION_CMD_EDIT.equals(lActionCommand))
         {
            doModifyTask();
         }
         else if (ACTION_CMD_REMOVE.equals(lActionCommand))
         {
            doRemoveTask();
         }
         else if (ACTION_CMD_UP.equals(lActionCommand))
         {
            doMoveUpTask();
         }
         else if (ACTION_CMD_DOWN.equals(lActionCommand))
         {
            doMoveDownTask();
         }
      }
   }

   /**
    * table model util class
    */
   private class TmpTicketModel extends TGFS_TTicketSelectionModel
   {

      /**
       * Passes two fixed flags to TGFS_TTicketSelectionModel.
       */
      public TmpTicketModel()
      {
         super(true, true);
      }

      /**
       * sets the ticket name
       *
       * @param aTicketName
       */
      public void setTicketName(String aTicketName)
      {
         // Loads exactly one row, so getTicket can always read row 0.
         String[] tmp = new String[1];
         tmp[0] = aTicketName;
         SetRows(tmp);
      }

      /**
       * gets the ticket data
       */
      public String[] getTicket()
      {
         // Copies the first six raw column values of row 0, each cast to String.
         String[] lResult = new String[6];
         for (int i = 0; i < lResult.length; i++)
         {
            lResult[i] = (String)getRawValueAt(0, i);
         }
         return lResult;
      }
   }

   /**
    * mouse listener for the table
    */
   private class TableMouseListener implements MouseListener
   {

      /**
       * Only a double click with the left button opens the modify dialog, and the single-row rule
       * in doModifyTask still applies.
       */
      public void mouseClicked(MouseEvent e)
      {
         if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1)
         {
            //open the details
            doModifyTask();
         }
      }

      /**
       * The remaining MouseListener methods are required by the interface and intentionally do
       * nothing.
       */
      public void mousePressed(MouseEvent e)
      {
      }

      public void mouseReleased(MouseEvent e)
      {
      }

      public void mouseEntered(MouseEvent e)
      {
      }

      public void mouseExited(MouseEvent e)
      {
      }
   }

}
