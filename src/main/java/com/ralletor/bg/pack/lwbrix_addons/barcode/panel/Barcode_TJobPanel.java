/*
 * Shows one job's barcodes in a single-column table inside a job panel, with add, edit and delete
 * buttons and a details box for the selected barcode. Init loads the current job's barcodes into
 * Barcode_TTableModel, which collects the user's changes until Save writes them for the job's id.
 * The three actions are kept in iActions under their command strings. ListSelectionHandler enables
 * edit and delete according to how many rows are selected, and both BarcodeAction and MouseHandler
 * open Barcode_TDialog through dosAcAddEdit. The sUAR access right is read once in the
 * constructor; it hides the buttons and is checked again before every add, edit or delete.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Barcode_TJobPanel extends PL_TJobPanelComponent implements BG_IFreeable
{
  /**
   * Access right needed to add, edit or delete barcodes; the constructor reads it once into
   * iHasUserAccessRight.
   */
  private static final String sUAR = "jps.manage";
  /**
   * Command strings that key iActions and that actionPerformed compares to choose the operation.
   */
  private static final String sAcAdd = "a";
  private static final String sAcEdit = "e";
  private static final String sAcDel = "d";

  private BG_TTable iTable;
  private Map<String, Action> iActions;
  private Barcode_TDetails iDetails;

  /**
   * Cached result of BG_TPerm.UAR(sUAR); nothing in this class reads the right again after
   * construction.
   */
  private boolean iHasUserAccessRight;


  public Barcode_TJobPanel()
  {
    super();
    // Registers the localization database before the translate calls in createActions and in the
    // rest of the constructor.
    Loc.addDatabase("barcodepanel");
    JP_TSys.Initialize(Finder.getConfigServer());


    // The map must exist before createActions registers into it and before getAction is used for
    // the buttons.
    iActions = new Hashtable<String, Action>(10);
    createActions();
    iHasUserAccessRight = BG_TPerm.UAR(sUAR);

    iTable = new BG_TTable(new Barcode_TTableModel());
    iTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    iTable.setDefaultRenderer(String.class, new BG_TDefaultTableCellRenderer());
    // DelRow relies on the selection being one contiguous run of rows, which this selection mode
    // gives.
    iTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    iTable.setPreferredScrollableViewportSize(new Dimension(200, 200));
    iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
    iTable.addMouseListener(new MouseHandler());
    // Sorting is off for every column; the handlers use the selected row numbers directly as
    // indices into the model.
    for(int i=0; i<iTable.getModel().getColumnCount(); i++)
      iTable.setSortable(i, false);

    BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);
    BG_TButton butAdd = new BG_TButton(getAction(sAcAdd));
    BG_TButton butEdit = new BG_TButton(getAction(sAcEdit));
    BG_TButton butDel = new BG_TButton(getAction(sAcDel));

    iDetails = new Barcode_TDetails();
    iDetails.setOpaque(false);
    iDetails.setBorder( new CompoundBorder(new TitledBorder(Loc.translate("bc.details")),new EmptyBorder(6, 2, 8, 8)));

    JPanel jp = new JPanel(new GridLayout(4, 1, 0, 5));
    jp.setOpaque(false);
    // Without the access right the button column stays empty, though the actions still exist and
    // refuse work on their own.
    if(iHasUserAccessRight) {
      jp.add(butAdd);
      jp.add(butEdit);
      jp.add(butDel);
    }

    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    // First cell (0,0): the table takes all extra width and height.
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets.top = 5;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    add(scrollPane, gbc);

    // Second cell (1,0): the buttons keep their width and sit top-right, 5 pixels from the table.
    gbc.insets.left = 5;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.gridx = 1;
    add(jp, gbc);

    // Row 1 under the table: the details box spans the width but does not grow vertically, and the
    // left inset goes back to 0.
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets.left = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(iDetails, gbc);

    setOpaque(false);
  }


  public String getName()
  {
    return Loc.translate("plp.lab.BARCODES");
  }

  public void Init()
  {
    //
    // loads the barcodes of the current job and selects the first row
    //
    String jid = null;
    // Without a current job jid stays null, and SetJID(null) only empties the table.
    PL_TJobElement job = GetJob();
    if(job!=null)
        jid = (String)job.GetUniqueID();
    ((Barcode_TTableModel)iTable.getModel()).SetJID(jid);
    // Selecting row 0 runs ListSelectionHandler, which enables edit and delete and shows that
    // barcode in the details box.
    if(iTable.getRowCount()>0) {
        iTable.getSelectionModel().setSelectionInterval(0, 0);
    }
  }

  public void SetTemplateJob(PL_TJobElement template)
  {
    //
    // sets a template job, useful for copying
    // template == null means "no template"
    //
    if(GetToCopy()[5]) {
      // Reached only when GetToCopy()[5] is true; otherwise the model keeps its current rows.
      String jid = null;
      // A null template makes SetTemplateJID queue the job's own barcodes for deletion and leave
      // the table empty.
      if(template!=null)
        jid = (String)template.GetUniqueID();
      ((Barcode_TTableModel)iTable.getModel()).SetTemplateJID(jid);
    }
  }

  /**
   * Writes the queued changes for the current job id. A failure is shown to the user and printed,
   * not rethrown, and the method returns null in every case.
   */
  public String Save()
  {
    try {
      ((Barcode_TTableModel)iTable.getModel()).Save(getJobId());
    }
    catch (Exception e) {
      // Some exceptions carry no message, so their toString is shown instead.
      String message = e.getMessage();
      if(message==null)
        message = e.toString();
      Msg.error(BGUtilities.WindowForComponent(iTable), "bc.err.SAVE_BARCODES", new Object[] {message} );
      e.printStackTrace();
    }

    return null;
  }

  public void Hide()
  {
    // Copy stuff
    super.Hide();

    // Runs after super.Hide(). iTable is null after BGFree, so that case is skipped; otherwise the
    // model's row list is stored under the key Barcodes.
    try {
      if(iTable!=null && ((Barcode_TTableModel)iTable.getModel()).GetClipBoardData()!=null)
        SetClipBoardElement("Barcodes", ((Barcode_TTableModel)iTable.getModel()).GetClipBoardData());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Need to get rid of all references to our class.
   */
  public void BGFree()
  {
    iTable = null;
    iActions = null;
  }
  

  /**
   * Edit and delete start disabled until ListSelectionHandler sees a selection. Every action is
   * built with a null icon.
   */
  private void createActions()
  {
    registerAction(new BarcodeAction(Loc.translate("bc.but.ADD"), sAcAdd,  null, Loc.translate("bc.tt.ADD")));
    Action a;
    a = new BarcodeAction(Loc.translate("bc.but.EDI"), sAcEdit, null, Loc.translate("bc.tt.EDI"));
    a.setEnabled(false);
    registerAction(a);
    a = new BarcodeAction(Loc.translate("bc.but.DEL"), sAcDel, null, Loc.translate("bc.tt.DEL"));
    a.setEnabled(false);
    registerAction(a);
  }

  private void registerAction(Action a)
  {
    // Keyed by the command string stored in the action, so getAction(sAcEdit) finds the edit
    // action.
    iActions.put((String)a.getValue(Action.ACTION_COMMAND_KEY), a);
  }

  /**
   * Returns null for a command that was never registered.
   */
  private Action getAction(String name)
  {
    return iActions.get(name);
  }

  /**
   * Same lookup as in Init: null when the panel has no job.
   */
  private String getJobId()
  {
    String jid = null;
    PL_TJobElement job = GetJob();
    if(job!=null)
        jid = (String)job.GetUniqueID();
    return jid;
  }

  /**
   * Builds Barcode_TDialog from the barcode, the types already used in the table and the
   * new-barcode flag, and returns what its Show returns. The global busy state is switched off in
   * finally, so it is cleared even if the dialog throws.
   */
  private boolean dosAcAddEdit(Window owner, Barcode barcode, boolean neWob)
  {
    boolean ok;
    BGUtilities.setGlobalBusyOn(this);
    try {
      ArrayList<String> list = ((Barcode_TTableModel)iTable.getModel()).GetUsedTypes();
      Barcode_TDialog dlg = new Barcode_TDialog(owner, barcode, list, neWob);
      ok = dlg.Show();
      dlg.dispose();
      dlg = null;
    }
    finally {
      BGUtilities.setGlobalBusyOff(this);
    }
    return ok;
  }

  private class BarcodeAction extends AbstractAction
  {
      /**
       * A null text, tooltip or icon leaves that property unset. The command is always stored
       * because registerAction keys on it.
       */
      BarcodeAction(String text, String command,  Icon icon, String tooltip)
      {
          super();
          if(text != null)
              putValue(Action.NAME, text);
          putValue(Action.ACTION_COMMAND_KEY, command);
          if(tooltip != null)
              putValue(Action.SHORT_DESCRIPTION, tooltip);
          if(icon != null)
              putValue(Action.SMALL_ICON, icon);
      }


      public void actionPerformed(ActionEvent e)
      {
          String ac = e.getActionCommand();
          Window owner = BGUtilities.WindowForComponent((Component)e.getSource());
          Barcode_TTableModel m = (Barcode_TTableModel)iTable.getModel();

          try {
            // Add: a new barcode gets the model's job id and the current time, and enters the
            // table only if the dialog returns true.
            if(sAcAdd.equals(ac)) {
                if(!iHasUserAccessRight)
                    throw new BG_EUARException(sUAR);
              Barcode b = new Barcode();
              b.setJID(m.getJID());
              b.setCreated(new Date());
              if(dosAcAddEdit(owner, b, true)) {
                int row = m.AddRow(b);
                // AddRow appends, so row is the new last index (3 when the table held 3 rows), and
                // that row is then selected.
                if(row>=0)
                  iTable.getSelectionModel().setSelectionInterval(row, row);
              }
            }
            else {
              // Edit is enabled only when exactly one row is selected, so rows[0] is that row.
              // Delete works on the whole selection.
              int[] rows = iTable.getSelectedRows();
              if(sAcEdit.equals(ac)) {
                Barcode b = m.getRawValue(rows[0]);
                if(!iHasUserAccessRight)
                  throw new BG_EUARException(sUAR);
                // The same Barcode object goes to UpdRow and to the details box. UpdRow queues it
                // for update unless it is already a pending add.
                if(dosAcAddEdit(owner, b, false)) {
                  m.UpdRow(b, rows[0]);
                  iDetails.setBarcode(b);
                }
              }
              else if(sAcDel.equals(ac)) {
                if(!iHasUserAccessRight)
                  throw new BG_EUARException(sUAR);
                m.DelRow(rows);
              }
            }
          }
          catch (BG_EUARException e1) {
            BG_EUARException.Msg(iTable, e1);
          }
      }
  }


  private class ListSelectionHandler implements ListSelectionListener
  {
      /**
       * One selected row enables edit and delete and shows the row; none disables both; several
       * enable only delete. In the last two cases the details box is cleared.
       */
      public void valueChanged(ListSelectionEvent e)
      {
        int rows[] = iTable.getSelectedRows();

        Action eda = getAction(sAcEdit);
        Action dela =  getAction(sAcDel);

        if(rows.length==1) {
          eda.setEnabled(true);
          dela.setEnabled(true);
          Barcode_TTableModel m = (Barcode_TTableModel)iTable.getModel();
          iDetails.setBarcode(m.getRawValue(rows[0]));
        }
        else if (rows.length==0) {
          eda.setEnabled(false);
          dela.setEnabled(false);
          iDetails.setBarcode(null);
        }
        else {
          eda.setEnabled(false);
          dela.setEnabled(true);
          iDetails.setBarcode(null);
        }
      }
  }


  private class MouseHandler extends MouseAdapter
  {
    public void mouseClicked(MouseEvent e)
    {
      // Only a left-button double-click opens the editor.
      if(!(e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2))
        return;

      int row[] = iTable.getSelectedRows();
      // Unlike the edit action, a missing access right makes the double-click do nothing and shows
      // no message.
      if(row.length!=1 || !iHasUserAccessRight)
        return;

      Barcode_TTableModel m = (Barcode_TTableModel)iTable.getModel();
      Barcode b = m.getRawValue(row[0]);
      Window owner = BGUtilities.WindowForComponent((Component)e.getSource());
      if(dosAcAddEdit(owner, b, false)) {
        m.UpdRow(b, row[0]);
        iDetails.setBarcode(b);
      }
    }
  }
}


// End of File
