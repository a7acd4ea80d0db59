package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoCreator;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoEditor;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;


class PL_TMSActionTable extends JPanel
{
  protected final static String sAcDel         =  "Del";

  /**
   * Model column indexes that getValueAt, getColumnName and getColumnClass switch on; COLUMN_COUNT
   * is the number of columns, not an index.
   */
  private static final short  COLUMN_STATE_FINISHED  = 0;
  private static final short  COLUMN_SUBJECT        = 1;
  private static final short  COLUMN_STATE      = 2;
  private static final short  COLUMN_DUE_DATE         = 3;
  private static final short  COLUMN_COUNT           = 4;

  /**
   * Used only by getValueAt, to turn each due date into date-and-time text in the default locale.
   */
  private DateFormat  iDateFormat = DateFormat.getDateTimeInstance();
  private ActionModel iTableModel = new ActionModel();
  private BG_TTable   iTable;
  private JLabel      iLab;
  /**
   * The milestone whose actions are listed, or null for none; setMilestone compares it by MSID,
   * and the New action reads its due date, MSID and JID.
   */
  private MS_TWrapper iMilestone;
  private Action      iAcOpenAction;
  private Action      iAcDelAction;
  private Action      iAcNewAction;

private PL_TProxyProvider iProxyProvider;

/**
 * The most recent load; a worker whose done() finds it is no longer this field drops its result.
 */
private RetrieveTodosWorker iWorker;


  PL_TMSActionTable()
  {
    BG_TDefaultTableCellRenderer renderer = new BG_TDefaultTableCellRenderer();

    iTable = new BG_TTable();
    iTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
    iTable.setModel(iTableModel);
    iTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    iTable.setDefaultRenderer(String.class, renderer);
    iTable.setDefaultRenderer(Date.class, renderer);
    iTable.setDefaultRenderer(Boolean.class, new BG_TCheckBoxTableCellRenderer());
    iTable.setDefaultEditor(Boolean.class, new BG_TCheckBoxCellEditor());
    // Column 0 holds only the finished checkbox, so it is fixed at 20 pixels.
    iTable.getColumnModel().getColumn(0).setMaxWidth(20);
    iTable.getColumnModel().getColumn(0).setMinWidth(20);
    ListSelectionModel lsm = iTable.getSelectionModel();
    lsm.addListSelectionListener(new ListSelectionHandler());


  MouseHandler handler = new MouseHandler();
  iTable.addMouseListener(handler);


  // Row indexes from the table are passed straight to the model everywhere (getTodo(row),
  // getSelectedRows), so the view order must stay the model order.
  for (int i = 0; i < iTableModel.getColumnCount(); i++)
  {
    iTable.setSortable(i, false);
  }


    JScrollPane pane = new BG_TScrollPane(iTable);
    // The viewport gets the handler too, so a right click below the last row still opens a popup;
    // rowAtPoint gives -1 there and the selection is cleared.
    pane.getViewport().addMouseListener(handler);
    pane.getViewport().setBackground(iTable.getBackground());

    if (BG_TSystem.MAC_OS_X)
    {
      pane.setBorder(BorderFactory.createEmptyBorder());
    }
    else if (BG_TSystem.useWindows7LookAndFeel())
    {
      pane.setBorder(BorderFactory.createEmptyBorder());
    }

    iLab = new JLabel(Loc.translate("ms.lab"));
    iLab.setIcon(BG_TImageIcon.LoadImageFor("todo_action_16x16"));
    iLab.setHorizontalTextPosition(SwingConstants.RIGHT);
    iLab.setIconTextGap(4);

    setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;

    // On Mac OS X and with the Windows 7 look the label is never added, so the panel holds only
    // the table; elsewhere the label sits in the first row with a 1-pixel left inset.
    if (BG_TSystem.MAC_OS_X || BG_TSystem.useWindows7LookAndFeel())
    {
    }
    else
    {
      c.insets = new Insets(0, 1, 0, 0);
      add(iLab, c);
    }
    // GridBagLayout keeps its own copy of the constraints given to add(), so changing the shared
    // insets here does not affect the label.
    c.insets.left = 0;

    if (BG_TSystem.MAC_OS_X || BG_TSystem.useWindows7LookAndFeel())
    {
    }
    else
    {
      // Outside those two looks, the table gets a 2-pixel gap below the label.
      c.insets.top = 2;
    }

    // Row 1 with both weights and BOTH fill makes the scroll pane take all extra space in the
    // panel.
    c.gridy = 1;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;

    add(pane, c);

    // Each action carries a command key ("new", "del", "open") that
    // MilestoneAction.actionPerformed switches on.
    iAcNewAction = new MilestoneAction(Loc.translate("ms.ac.NEWAC"), Loc.translate("ms.tt.NEWAC"), BG_TImageIcon.LoadImageFor("todo_action_new_button"), "new");
    // New stays disabled until setMilestone() receives a milestone; Open and Delete follow the
    // selection in ListSelectionHandler.
    iAcNewAction.setEnabled(false);
    // Delete is built with no tooltip and no icon, so neither key is set on it.
    iAcDelAction = new MilestoneAction(Loc.translate("ms.ac.DELAC"), null, null, "del");
    iAcDelAction.setEnabled(false);

    iAcOpenAction = new MilestoneAction(Loc.translate("ms.ac.OPENAC"), Loc.translate("ms.tt.OPENAC"), null, "open");
    iAcOpenAction.setEnabled(false);
  }

void setProxyProvider(PL_TProxyProvider aProxyProvider)
{
iProxyProvider = aProxyProvider;
}

  protected Action getOpenAction()
  {
    return iAcOpenAction;
  }

  protected Action getNewAction()
  {
    return iAcNewAction;
  }

  protected Action getDeleteAction()
  {
    return iAcDelAction;
  }

  void doDelete()
  {
    int answer = Msg.yesno(this, Loc.translate("ms.confirm.DELETE"), new Object[0]);
    // Only answer 0 goes on to delete.
    if (answer == 0)
    {
      int[] rows = iTable.getSelectedRows();
      List<TD_TTodoWrapper> todos = new ArrayList<>(rows.length);

      for (int i = 0; i < rows.length; i++)
      {
        todos.add(iTableModel.getTodo(rows[i]));
      }

      try {
        TD_TProxy td = getTDProxy();

        for (Iterator<TD_TTodoWrapper> i = todos.iterator(); i.hasNext(); ) {
          try {
            TD_TTodoWrapper w = i.next();

            if (w.getTodoId() != null)
              td.DeleteTodo(w.getTodoId());
            iTableModel.iEntries.remove(w);
          } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("pl.err.DEL_CHECKLIST", e.getMessage()), e);
          }
        }

        // One refresh after all removals; it also runs when some deletes failed. If getTDProxy
        // throws, nothing is deleted and only the outer error is shown.
        iTableModel.fireTableDataChanged();
      } catch (Exception e) {
        e.printStackTrace();
        Msg.error(this, Loc.translate("pl.err.DEL_CHECKLIST", e.getMessage()), e);
      }
    }
  }

  protected void setMilestone(MS_TWrapper aMilestone, MS_TNameWrapper aMilestoneName)
  {
    // Setting the same milestone again, by MSID, or null twice, keeps the table and any running
    // load as they are.
    if (aMilestone == null && iMilestone == null)
      return;
    if (aMilestone != null && iMilestone != null && iMilestone.getMSID().equals(aMilestone.getMSID()))
      return;

    // New can only be used while a milestone is shown, since the "new" command reads iMilestone
    // directly.
    iAcNewAction.setEnabled(aMilestone != null);

    // Without a name wrapper, one is built from the milestone's own name so the label can still
    // show it.
    if (aMilestone != null && aMilestoneName == null) {
      aMilestoneName = new MS_TNameWrapper();
      aMilestoneName.setName(aMilestone.getName());
    }

    // With a name, the label uses "ms.labms" filled with its display name; with a null milestone
    // it falls back to the plain "ms.lab" text.
    iLab.setText(aMilestoneName == null ? Loc.translate("ms.lab") : Loc.translate("ms.labms", aMilestoneName.getDisplayName()));

// The old load is cancelled first; its done() then gets a CancellationException and does not
// overwrite the table for the new milestone.
if (iWorker != null)
iWorker.cancel(true);

    // The table is emptied at once, so rows of the previous milestone never show while the new
    // load runs; with a null milestone it stays empty and no worker starts.
    iTableModel.setTodos(null);
    iMilestone = aMilestone;
if (iMilestone != null)
{
iWorker = new RetrieveTodosWorker(iMilestone);
iWorker.execute();
}
  }

  /**
   * Returns null when nothing is selected, because getTodo() maps -1 to null.
   */
  TD_TTodoWrapper getSelectedTodo()
  {
    // getSelectedRow gives the lowest selected index, so with several rows selected this returns
    // the first of them.
    int sel = iTable.getSelectedRow();
    TD_TTodoWrapper w = iTableModel.getTodo(sel);

    return w;
  }

/**
 * The proxy is looked up through the provider on every call rather than kept in a field.
 */
private TD_TProxy getTDProxy() throws Exception {


return iProxyProvider.getResource(TD_TProxy.class);
}


private J_TProxy getJobProxy() throws Exception {


  return iProxyProvider.getResource(J_TProxy.class);
}

  private void editTodo(TD_TTodoWrapper aTodo)
  {
// The finally block clears the busy state even when the editor or the update throws.
BGUtilities.setGlobalBusyOn(iTable);
try
{    
    TD_TTodoWrapper w = TD_TTodoEditor.forwardTodo
    (
	(Frame) SwingUtilities.getAncestorOfClass(Frame.class, iTable),
        Loc.translate("ms.title.editac", aTodo.getLocalizedSubject()),
        aTodo,
        iMilestone.getDueDate()
    );

    // Only a non-null result from the editor is sent to the server.
    if (w != null)
    {
      TD_TProxy td = null;

      try {
	// The current user's info goes with the update in its toString2 form.
	BG_TUserInfo info = UserInfo.Who();
        td = getTDProxy();
        // The table is not reloaded here; it shows whatever the wrapper in iEntries now holds.
        td.UpdateTodo(w, info.toString2());
      } catch (Exception e) {
        e.printStackTrace();
        Msg.error(this, Loc.translate("ms.err.editac", w.getLocalizedSubject(), e.toString()), e);
      }
    }
}
finally
{
BGUtilities.setGlobalBusyOff(iTable);
}    
  }

  /**
   * Never returns null: a null proxy or a failed query gives an empty list.
   */
  private static List<TD_TTodoWrapper> getActions(String aMSID, TD_TProxy aTD)
  {
    List<TD_TTodoWrapper> todos = new ArrayList<>();

    if (aTD != null)
    {
      // todos of type "MilestoneAction" belonging to the given milestone
      DB_TFilter f1 = new DB_TFilter(TD_IIF.sCols[1], " = ", "MilestoneAction");
      // The AND operator is added to the set after both filters it joins.
      DB_TFilter f2 = new DB_TFilter(TD_IIF.sCols[2], " = ", aMSID);
      DB_TFilterSet s = new DB_TFilterSet();

      s.Add(f1);
      s.Add(f2);
      s.AddAnd();

      short cols[] =
      {
        8
      };

      // A failed query is only printed, so the user sees an empty table rather than an error
      // dialog.
      try {
        todos.addAll(aTD.QueryTodos(s, cols));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return todos;
  }

  /**
   * Serves both the table and its viewport, handling popups and double clicks.
   */
  private class MouseHandler extends MouseAdapter
  {

    MouseHandler()
    {
    }

    /**
     * The popup is checked on both press and release because which of the two is the popup trigger
     * differs between platforms.
     */
    public void mouseReleased(MouseEvent e)
    {
      if (e.isPopupTrigger())
        showPopup(e);
    }

    public void mousePressed(MouseEvent e)
    {
      if (e.isPopupTrigger())
        showPopup(e);
    }

    public void mouseClicked(MouseEvent e)
    {
      // Only double clicks of the left button open the editor.
      if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 2)
        return;
      int row = iTable.rowAtPoint(new Point(e.getX(), e.getY()));

      if (row == -1)
        return;

      int sel[] = iTable.getSelectedRows();
      boolean found = false;
      for (int i = 0; i < sel.length; i++)
        if (sel[i] == row)
          found = true;

      // A click on a row outside the selection selects just that row; a click inside a multi-row
      // selection keeps it.
      if (!found)
      {
        try
        {
          iTable.setRowSelectionInterval(row, row);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }


      // The editor opens for the clicked row, even when it is one of several selected rows.
      TD_TTodoWrapper w = iTableModel.getTodo(row);
      editTodo(w);
    }

    /**
     * Makes the clicked row part of the selection, or clears the selection for a click on no row,
     * then shows the popup that matches it.
     */
    private void showPopup(MouseEvent e)
    {
      int row = iTable.rowAtPoint(new Point(e.getX(), e.getY()));

      if (row != -1)
      {
        int sel[] = iTable.getSelectedRows();
        boolean found = false;
        for (int i = 0; i < sel.length; i++)
          if (sel[i] == row)
            found = true;

        if (!found)
        {
          try
          {
            iTable.setRowSelectionInterval(row, row);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
      else
      {
        iTable.clearSelection();
      }

      JPopupMenu popup = createPopup();
      if (popup != null)
        popup.show((Component)e.getSource(), e.getX(), e.getY());
    }

    /**
     * The entries match the enabling in ListSelectionHandler: none selected gives New only, one
     * gives Open, New and Delete, several give New and Delete.
     */
    private JPopupMenu createPopup()
    {
      JPopupMenu popup = null;
      int[] sel = iTable.getSelectedRows();

      if (sel.length == 0)
      {
        popup = new JPopupMenu();
        // The menu item drops the icon, while the action keeps it for other buttons that use it.
        popup.add(iAcNewAction).setIcon(null);
      }
      else if (sel.length == 1)
      {
        popup = new JPopupMenu();
        popup.add(iAcOpenAction).setIcon(null);
        popup.add(iAcNewAction).setIcon(null);
        popup.add(iAcDelAction).setIcon(null);
      }
      else
      {
        popup = new JPopupMenu();
        popup.add(iAcNewAction).setIcon(null);
        popup.add(iAcDelAction).setIcon(null);
      }

      return popup;
    }
  }


  private class MilestoneAction extends AbstractAction
  {

    /**
     * A null tooltip or icon leaves that key unset on the action, and the command key is always
     * stored.
     */
    MilestoneAction(String aName, String aToolTip, Icon aIcon, String aCmd)
    {
      super(aName);
      if (aIcon != null)
        putValue(Action.SMALL_ICON, aIcon);
      if (aToolTip != null)
        putValue(Action.SHORT_DESCRIPTION, aToolTip);
      putValue(Action.ACTION_COMMAND_KEY, aCmd);
    }

    /**
     * Dispatches on the action command rather than on which instance fired, so all three actions
     * share this handler.
     */
    public void actionPerformed(ActionEvent ae)
    {
      String c = ae.getActionCommand();

      if (c.equals("new"))
      {
        // Only reachable while New is enabled, which setMilestone ties to a non-null iMilestone; a
        // null result from the creator means nothing is created.
        TD_TTodoWrapper w = TD_TTodoCreator.CreateTodo((Frame) SwingUtilities.getAncestorOfClass(Frame.class, iTable), Loc.translate("ms.title.newac"), null, iMilestone.getDueDate(), iMilestone);

        if (w != null)
        {
          w.setType("MilestoneAction");
          w.setTypeId(iMilestone.getMSID());
          w.setJobId(iMilestone.getJID());
          w.setJobName(iMilestone.getJobName());

          if (iMilestone.getJID() != null) {
            try {
              w.setLocationCategory(getJobProxy().GetJob(iMilestone.getJID()).getLocationCategory());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          TD_TProxy td = null;

          try {
            td = getTDProxy();
            td.CreateTodo(w);
            if (iWorker != null)
              iWorker.cancel(true);
            iWorker = new RetrieveTodosWorker(iMilestone);
            iWorker.execute();
          } catch (Exception e) {
            e.printStackTrace();
            Msg.error(PL_TMSActionTable.this, Loc.translate("ms.err.createac", e.toString()), e);
          }
        }
      }
      else if (c.equals("open"))
      {
        TD_TTodoWrapper w = getSelectedTodo();
        editTodo(w);
      }
      else if (c.equals("del"))
      {
        doDelete();
      }
    }
  }

  private class ActionModel extends AbstractTableModel
  {
    /**
     * Rows in display order. setTodos copies entries into this list instead of keeping the
     * caller's list, and doDelete removes from it directly and fires the change itself.
     */
    private List<TD_TTodoWrapper> iEntries = new ArrayList<>();

    ActionModel()
    {
    }

    /**
     * A null list leaves the table empty, which is how setMilestone clears it before a load.
     */
    void setTodos(List<TD_TTodoWrapper> aEntries)
    {
      iEntries.clear();
      if (aEntries != null)
      {
        TD_TTodoWrapper w = null;
        for (Iterator<TD_TTodoWrapper> i = aEntries.iterator(); i.hasNext(); )
        {
          w = i.next();

          iEntries.add(w);
        }
      }
      fireTableDataChanged();
    }

    TD_TTodoWrapper getTodo(int aIndex)
    {
      // Out-of-range indexes, including -1 for no selection, give null instead of throwing.
      if (aIndex < 0 || aIndex >= iEntries.size())
        return null;
      else
        return iEntries.get(aIndex);
    }

    public Object getValueAt(int row, int col)
    {
      if (iEntries == null)
        return null;
      // JTable only asks for rows below getRowCount, so row is within iEntries here.
      TD_TTodoWrapper w = iEntries.get(row);


    switch (col)
    {
      case COLUMN_STATE_FINISHED:
        // State codes: 0 shows sStrAdded, 1 shows sStrHandling, 2 and 3 show finished; any other
        // value gives an unticked box and blank state text.
        short state = w.getState();
        // States 2 and 3 both show as finished, the same pair that COLUMN_STATE maps to the
        // finished text.
        return (state == 3 || state == 2) ? Boolean.TRUE : Boolean.FALSE;

      case COLUMN_SUBJECT:
        String s = w.getLocalizedSubject();
        return s;

      case COLUMN_STATE:
        short state2 = w.getState();
        if (state2 == 3 || state2 == 2)
          return TD_TTodoCreator.sStrFinished;
          else if (state2 == 0)
          return TD_TTodoCreator.sStrAdded;
          else if (state2 == 1)
          return TD_TTodoCreator.sStrHandling;
        return "";

      case COLUMN_DUE_DATE:
        Date d1 = w.getDueDate();
        return iDateFormat.format(d1);
    }

    return "";
   }

    /**
     * Ticking sets state 2 and unticking sets state 0, but only when the state differs. For
     * example, state 3 ticked stays 3, and state 1 unticked becomes 0.
     */
    public void setValueAt(Object aValue, int aRow, int aColumn)
    {
      if (aValue instanceof Boolean)
      {
      boolean newState = ((Boolean)aValue).booleanValue();

      TD_TTodoWrapper w = iEntries.get(aRow);
      // The wrapper is changed before the server call, so the table keeps the new state even when
      // the update fails.
      short state = w.getState();

      if (newState) // finished
      {
        if (state != 2)
        {
         w.setState((short) 2);
        }
      }
      else
      {
        if (state != 0)
        {
          w.setState((short) 0);
        }
      }

        if (w.getTodoId() != null)
        {
          TD_TProxy td = null;

          try {
	        BG_TUserInfo info = UserInfo.Who();
            td = getTDProxy();
            td.UpdateTodo(w, info.toString2());
          } catch (Exception e) {
            e.printStackTrace();
            Msg.error(PL_TMSActionTable.this, Loc.translate("pl.err.UPDATE_CHECKLIST", e.getMessage()), e);
          }
        }
      }
    }

    public int getColumnCount()
    {
      return COLUMN_COUNT;
    }

    public int getRowCount()
    {
      return iEntries == null ? 0 : iEntries.size();
    }

    public String getColumnName(int aColumn)
    {
      switch (aColumn)
      {
        case COLUMN_SUBJECT:
          return Loc.translate("ms.col.subject");

        case COLUMN_STATE:
          return Loc.translate("ms.col.state");

        case COLUMN_DUE_DATE:
          return Loc.translate("ms.col.duedate");
      }

      // The checkbox column has a blank header.
      return " ";
    }

    /**
     * Boolean for column 0 makes the table use the checkbox renderer and editor registered in the
     * constructor; the other columns use the shared default renderer.
     */
    public Class getColumnClass(int aColumn)
    {
      switch (aColumn)
      {
        case COLUMN_STATE_FINISHED:
          return Boolean.class;

        // The due date is declared String because getValueAt returns it already formatted by
        // iDateFormat.
        case COLUMN_DUE_DATE:
        case COLUMN_STATE:
        case COLUMN_SUBJECT:
          return String.class;

      }

      // Indexes outside the four columns give null.
      return null;
    }

    public boolean isCellEditable(int aRowIndex, int aColumnIndex)
    {
      // Only the finished checkbox can be edited in place; other changes go through the editor
      // dialog.
      if (aColumnIndex == COLUMN_STATE_FINISHED)
        return true;
      else
        return false;
    }

  }

  /**
   * Reads the whole selection from the table rather than the event's index range, so the actions
   * always match the current selection. Emptying the model clears the selection, and then Open and
   * Delete are disabled.
   */
  private class ListSelectionHandler implements ListSelectionListener
  {
    public void valueChanged(ListSelectionEvent e)
    {
      // Open needs exactly one selected row; Delete works on one or more.
      int[] lsm = iTable.getSelectedRows();

      if (lsm.length == 1)
      {
        iAcDelAction.setEnabled(true);
        iAcOpenAction.setEnabled(true);
      }
      else if (lsm.length > 1)
      {
        iAcDelAction.setEnabled(true);
        iAcOpenAction.setEnabled(false);
      }
      else if (lsm.length == 0)
      {
        iAcDelAction.setEnabled(false);
        iAcOpenAction.setEnabled(false);
      }
    }

  }

/**
 * Loads one milestone's actions off the event thread and hands them to the model on it.
 */
private class RetrieveTodosWorker extends SwingWorker<List<TD_TTodoWrapper>, Void>
{
/**
 * The worker keeps its own milestone, so a later setMilestone() does not change what this load
 * queries.
 */
private MS_TWrapper iMilestone;

public RetrieveTodosWorker(MS_TWrapper aMilestone)
{
// A worker needs a milestone; setMilestone only creates one when iMilestone is non-null.
iMilestone = Objects.requireNonNull(aMilestone);
}

/**
 * Runs on a worker thread. getActions turns query failures into an empty list, but an exception
 * from getTDProxy reaches done() through get().
 */
protected List<TD_TTodoWrapper> doInBackground() throws Exception
{
TD_TProxy td = getTDProxy();
List<TD_TTodoWrapper> todos = getActions(iMilestone.getMSID(), td);

return todos;
}

/**
 * done() runs on the event dispatch thread.
 */
protected void done()
{
List<TD_TTodoWrapper> todos;

// A worker that was replaced by a newer one drops its result, even if its cancel came too late to
// stop it.
if (iWorker != this)
return;

try
{
// get() throws CancellationException for a cancelled worker and wraps errors from doInBackground,
// which end in the last catch and are only printed.
todos = get();
iTableModel.setTodos(todos);
}
catch (CancellationException e1)
{
// No op
}
catch (InterruptedException e1)
{
// No op
}
catch (Exception e)
{
e.printStackTrace();
}
}

} // RetrieveTodosWorker
}
