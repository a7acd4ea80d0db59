/*
 * Shows a list of tickets from a TGFS_TTicketSelectionModel in a Swing table, with one renderer
 * per kind of column, type-ahead search, confirmed deletion and a refresh key. The constructor
 * builds the columns by hand from the model's column count, and the inner ColumnSelector decides
 * which columns may appear. Header selection and sort-order changes make the model re-sort itself,
 * after which the earlier selection is found again by ticket and task name. While the table can
 * list more than public tickets, an event-broker handler shows or hides the cloud columns; it
 * shares the cached mCloudCentric flag with isCloudCentric. Once the table is no longer needed,
 * BGFree must be called to remove that handler.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TAttributedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TMultiLineToolTip;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Every accessor casts getModel() to TGFS_TTicketSelectionModel, so any model passed in must be of
 * that type. Row indices go to the model unchanged, because sorting happens inside the model
 * rather than through a view sorter.
 */
public class TGFS_TBTicketTable extends BG_TTable implements BG_IFreeable
{
   // column model indices
   public  static final int      COLUMN_ICON                   = 0;
   /**
    * These are model column indices. The constructor also stores each one as its TableColumn
    * identifier. Columns from COLUMN_MASTER_LOCATION onward are checked against the model's column
    * count before use, so a model with fewer columns still works.
    */
   public  static final int      COLUMN_TICKET_NAME            = 1;
   public  static final int      COLUMN_TASK_TYPE              = 2;
   public  static final int      COLUMN_PUBLIC                 = 3;
   public  static final int      COLUMN_DESCRIPTION            = 4;
   public  static final int      COLUMN_TAGS                   = 5;
   public  static final int      COLUMN_MODIFICATION_DATE      = 6;
   public  static final int      COLUMN_USER                   = 7;
   public  static final int      COLUMN_CLOUD_STATUS           = 8;
   public  static final int      COLUMN_MASTER_LOCATION        = 9;
   public  static final int      COLUMN_LOCKED_BY              = 10;
   public  static final int      COLUMN_SIZE                   = 11;

   /**
    * Holding this permission allows any ticket to be deleted. Without it, only tickets inside a
    * job folder can be deleted, and only when sJobTicketUAR is granted.
    */
   private static final String   sUAR                          = "tgf.manage";
   private final static String   sJobTicketUAR                 = "tgf.manage.job";

   /**
    * Turns model cell values into strings for the type-ahead comparison in jumpTo.
    */
   private        BG_IFormatter<Object>     mFormatter                 = (BG_IFormatter) new BG_TDefaultFormatter();
   /**
    * Keeps the TableColumn built for each model index, so a hidden column can be put back later.
    * It also holds the showable and hidable flags that the popup menu and the selection dialog
    * use.
    */
   private        ColumnSelector            mColumnSelector;
   /**
    * Stays null when only public tickets can be listed, because the constructor skips the install
    * in that case.
    */
   private        EventBrokerHandler        mEventBrokerHandler;
   /**
    * Null means "not asked yet". isCloudCentric fills it on first use, and HandleEvent then
    * updates it, so after the constructor's first check it is no longer null.
    */
   private        Boolean                   mCloudCentric              = null; // used when eventbroker is enabled

   // constructor

   public TGFS_TBTicketTable()
   {
      // Builds a model with both of its start-up flags set, and installs the key and header
      // listeners.
      this(new TGFS_TTicketSelectionModel(/*initJobDirResource*/true, /*ensureEventBrokerStarted*/true), /*addControListeners*/true);
   }


   // public methods

   public final String getTaskNameAt(int row)
   {
      // The row is a model row; see the class comment about sorting.
      return ((TGFS_TTicketSelectionModel)getModel()).getTaskNameAt(row);
   }

   public final String getTicketNameAt(int row)
   {
      return ((TGFS_TTicketSelectionModel)getModel()).getTicketNameAt(row);
   }

   public final String getFullTicketNameAt(int row)
   {
      return ((TGFS_TTicketSelectionModel)getModel()).getFullTicketNameAt(row);
   }

   public final String getLocalizedTaskNameAt(int row)
   {
      return ((TGFS_TTicketSelectionModel)getModel()).getLocalizedTaskNameAt(row);
   }

   /**
    * The action list replaces the model's available actions, and the model refreshes itself from
    * it.
    */
   public void SetTaskList(Vector<String> lPossibleActions)
   throws Exception
   {
      ((TGFS_TTicketSelectionModel)getModel()).AvailableActionsChanged(lPossibleActions);
   }

   /**
    * Turns input type names into the set of actions that accept them, then hands that set to
    * SetTaskList. The capacity of 20 is only a starting size.
    */
   public void SetInputType(String[] input) 
   throws Exception
   {
      // determine action list
      Vector<String> lPossibleActions = new Vector<String>(20);
      // Fills lPossibleActions in place rather than returning a list.
      TGFS_TActions.CalculateAvailableActions(input, lPossibleActions);

      SetTaskList(lPossibleActions);
   }

   /**
    * Only passes the job folder reference on; any reload it causes is handled by the model.
    */
   public void SetJobFolder(BG_TJFRef ref)
   throws Exception
   {
      ((TGFS_TTicketSelectionModel)getModel()).SetJobFolder(ref);
   }

   /**
    * Reloads all model data; RefreshAction and DeleteSelectedTickets call this.
    */
   public void Recall()
   throws Exception
   {
      ((TGFS_TTicketSelectionModel)getModel()).Recall();
   }

   /**
    * Returns the row that ends up selected, or -1. A null tname clears the selection. When tskname
    * is null, the task name is taken from tname between its first character and the next '/':
    * "/Print/A" gives indexOf('/',1) = 6 and the name "Print". With no second '/', it returns -1
    * and leaves the selection as it was.
    */
   public int SetSelectedTicket(String tname, String tskname)
   throws Exception
   {
      int         lRow = -1;

      TGFS_TDBG.TypeC(1, this, "SetSelectedTicket:", tname);
      if (tname != null)
      {
         // we need a task name
         String  lName = tskname;
         if (lName == null)
         {
            // The search starts at index 1 so that a leading '/' is not treated as the end of the
            // name.
            int lPos = tname.indexOf('/', 1);
            if (lPos < 0)
               return lRow;
            lName = tname.substring(1, lPos);
         }

         // try to find name in list
         TGFS_TTicketSelectionModel lModel = (TGFS_TTicketSelectionModel)getModel();
         // If the currently selected row already matches both names, the method returns early and
         // no new selection event is fired.
         int lTries = getSelectedRow();
         if ( ((lTries >= 0) && (lTries < lModel.getRowCount())) &&
            lName.equals(lModel.getTaskNameAt(lTries)) &&
            tname.equals(lModel.getFullTicketNameAt(lTries)) )
         {
            // already selected, nothing to change
            TGFS_TDBG.TypeC(1, this, "SetSelectedTicket: good row");
            return lTries;
         }
         else
            lRow = lModel.FindRow(lName, tname);
      }

      //  set/unset row
      TGFS_TDBG.TypeC(1, this, "SetSelectedTicket:"+lRow);
      // Selecting a single-row interval fits the table's single-selection mode, and the row is
      // then scrolled into view.
      if (lRow >= 0)
      {
         // scroll ticket we found into view
         getSelectionModel().setSelectionInterval(lRow, lRow);
         ensureRowIsVisible(lRow);
      }
      else
         clearSelection();

      return lRow;
   }

   /**
    * Static, because the input types depend only on TGFS_TActions and not on any table.
    */
   static public String[] AvailableInputTypes()
   {
      return TGFS_TActions.CalculateAvailableInputTypes();
   }
   
   /**
    * The dialog edits the same mColumnSelector that the header popup uses, so both show one shared
    * column state.
    */
   public void showColumnSelectionDialog()
   {
      Window window = BGUtilities.WindowForComponent(this);
      BG_TColumnSelectionDialog lDialog = new BG_TColumnSelectionDialog( window, mColumnSelector );
      lDialog.ShowDialog();
   }

   /**
    * Every cell tool tip of this table, including those set by TaskTypeRenderer, is drawn by this
    * multi-line tool tip.
    */
   @Override
   public JToolTip createToolTip()
   {
      BG_TMultiLineToolTip tip = new BG_TMultiLineToolTip("+");
      tip.setComponent(this);
      return tip;
   }


   // constructor impl

   // addControLListeners: install the key and header selection handlers
   protected TGFS_TBTicketTable(TableModel pModel, boolean addControLListeners)
   {
      // deactivate autocreate
      setAutoCreateColumnsFromModel(false);

      // regain markup of selection if focus is lost
      putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

      // The user may drag columns into a new order; renderers look up the model index, so drawing
      // does not depend on column order.
      getTableHeader().setReorderingAllowed((true));

      // model and viewport size
      setModel(pModel);
      // Auto-creation was turned off before setModel, so setModel adds no columns; the loop below
      // adds exactly the columns wanted.
      setPreferredScrollableViewportSize(new Dimension(200, 100));

      // arrangement and selection mode
      setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

      // remove enter key binding
      KeyStroke[] lStrokes = getRegisteredKeyStrokes();
      // Removes every registered keystroke whose key is Enter, whatever its modifiers, so Enter no
      // longer runs the table's own Enter binding.
      for (int i = 0; i < lStrokes.length; i++)
         if (lStrokes[i].getKeyCode() == KeyEvent.VK_ENTER)
            unregisterKeyboardAction(lStrokes[i]);

      // create controllers
      if (addControLListeners) {
         // Subclasses that pass false get neither type-ahead search nor header-driven sorting.
         addKeyListener(new KeyHandler());
         addPropertyChangeListener(new HeaderSelectionHandler());
      }

      // prepare columns
      TableColumn[] lColumnMap = new TableColumn[getModel().getColumnCount()];
      // The map has one slot per model column and starts empty; setTableColumn fills the slot of
      // each column that is built.
      mColumnSelector = new ColumnSelector(this, lColumnMap);

      // initialize columns in order of the model
      for (short i = 0; i < getModel().getColumnCount(); ++i)
      {
         // we always create the icon column and all columns that can be shown
         if (mColumnSelector.isColumnShowable(i) ||
               i == COLUMN_ICON)
         {
            // create column
            TableColumn lColumn = new TableColumn(i);
            // The identifier is the model index, boxed as a Short because the loop variable is a
            // short.
            lColumn.setIdentifier(i);
            // Columns are appended in model order. A non-showable column other than the icon
            // column is never added, so it cannot be shown until a TableColumn exists for it.
            addColumn(lColumn);
            // Stored so that showOrHideCloudCentricDependentColumns can add the same column back
            // later.
            mColumnSelector.setTableColumn(i, lColumn);

            // setup header renderer and column model
            switch (i)
            {
            case COLUMN_ICON:       // small icons
               // The icon column is fixed at 20 pixels: min, preferred and max are all equal.
               lColumn.setMinWidth(20);
               lColumn.setPreferredWidth(20);
               lColumn.setMaxWidth(20);
               lColumn.setCellRenderer(new DefaultRenderer());
               break;
            case COLUMN_TICKET_NAME:
               lColumn.setMinWidth(24);
               lColumn.setPreferredWidth(220);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new DefaultRenderer());
               break;
            case COLUMN_TASK_TYPE:
               lColumn.setMinWidth(30);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new TaskTypeRenderer());
               break;
            case COLUMN_PUBLIC:
               // Caps the width at the column's current preferred width, which is TableColumn's
               // default of 75 pixels, since only a preferred width has been set.
               lColumn.setMaxWidth(lColumn.getPreferredWidth());
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new PublicRenderer());
               break;
            case COLUMN_DESCRIPTION:
               lColumn.setMinWidth(30);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new DefaultRenderer());
               break;
            case COLUMN_TAGS:
               lColumn.setMinWidth(30);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new DefaultRenderer());
               break;
            case COLUMN_MODIFICATION_DATE:
               lColumn.setMinWidth(30);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new DateRenderer());
               break;
            case COLUMN_USER:
               lColumn.setMinWidth(30);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new UserRenderer());
               break;
            case COLUMN_CLOUD_STATUS:
               // The cloud column shows an icon in its header instead of a title and has a fixed
               // width of 34 pixels.
               setColumnHeaderIcon(COLUMN_CLOUD_STATUS, BG_TImageIcon.LoadImageFor("cloud_template"));
               lColumn.setMinWidth(34);
               lColumn.setMaxWidth(34);
               lColumn.setWidth(34);
               lColumn.setCellRenderer(new CloudStatusRenderer());
               break;
            case COLUMN_MASTER_LOCATION:
               lColumn.setMinWidth(30);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new DefaultRenderer());
               break;
            case COLUMN_LOCKED_BY:
               lColumn.setMinWidth(30);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new UserRenderer());
               break;
            case COLUMN_SIZE:
               lColumn.setMinWidth(30);
               lColumn.setResizable(true);
               lColumn.setCellRenderer(new SizeRenderer());
               // The header is right-aligned to match SizeRenderer, which right-aligns its
               // numbers.
               setColumnHeaderAlignment(COLUMN_SIZE, SwingConstants.RIGHT);
               break;
            // Model columns beyond COLUMN_SIZE keep TableColumn defaults and the table's default
            // renderer.
            default:
               // don't touch the column
               break;
            }
         }
      }

      // set additional initial invisible columns
      if ((COLUMN_MASTER_LOCATION < getModel().getColumnCount()) && mColumnSelector.isColumnShowable(COLUMN_MASTER_LOCATION))
         BG_TColumnUtilities.hideColumn(this, COLUMN_MASTER_LOCATION);
      // Guarded by the column count, so a model with fewer columns never gets an out-of-range
      // index.
      if (COLUMN_LOCKED_BY < getModel().getColumnCount())
         BG_TColumnUtilities.hideColumn(this, COLUMN_LOCKED_BY);

      // sorting and column selection
      restoreColumnSorting();

      // create and attach the column selection context popup menu
      BG_TColumnSelectionPopupMenu  lPopupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
      // Right-clicking the header opens a menu that works on the same mColumnSelector.
      BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), lPopupMenu);

      // F5 and the platform menu-shortcut key plus R (Ctrl on most systems, Command on macOS) both
      // map to the single "refresh" action.
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "refresh");
      getActionMap().put("refresh", new RefreshAction());

      // don't install the event listener when we can only list public tickets
      if (!TGFS_TUtl.canListPublicTicketsOnly())
      {
         // Installed only when more than public tickets can be listed. BGFree checks the same
         // condition so that removal matches installation.
         installEventBrokerHandler();
         // Sets the starting visibility of the cloud columns. Through isCloudCentric, this also
         // gives mCloudCentric a value before HandleEvent unboxes it.
         mEventBrokerHandler.showOrHideCloudCentricDependentColumns();
      }
   }

   /**
    * Must be called when the table is discarded; otherwise the handler stays registered with the
    * shared BG_TEBListener instance.
    */
   @Override
   public void BGFree()
   {
      // the event listener is only installed when we can list more than public tickets
      if (!TGFS_TUtl.canListPublicTicketsOnly())
         uninstallEventBrokerHandler();
   }
   
   private void installEventBrokerHandler()
   {
      // setup filter for cloudmapper events
      Map<String,String> lFilter = new HashMap<String,String>();
      // The filter asks for CloudMapper "CSSch" events; HandleEvent checks the same two keys again
      // itself.
      lFilter.put("Type", "CloudMapper");
      lFilter.put("Operation", "CSSch");
      // A failure here is only printed; the handler below is still registered.
      try {
         BG_TEBListener.GetInstance().AddFilter(lFilter);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // register for cloudmapper cloudcentric toggle events
      try {
         // The handler is stored in the field before registration so that
         // uninstallEventBrokerHandler can remove the same instance.
         this.mEventBrokerHandler = new EventBrokerHandler(); 
         BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
         BG_TEBListener.GetInstance().addConnectionListener(mEventBrokerHandler);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   private void uninstallEventBrokerHandler()
   {
      // unregister from cloudmapper cloudcentric toggle events
      try{
         // The same instance is removed from both the connection-listener list and the
         // event-listener list.
         EventBrokerHandler lEBHandler = this.mEventBrokerHandler;
         BG_TEBListener.GetInstance().removeConnectionListener(lEBHandler);
         BG_TEBListener.GetInstance().RemoveEBListener(lEBHandler);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }


   /**
    * Deletes selected tickets
    */
   protected void DeleteSelectedTickets()
   {
      // delete selected tickets
      List<String>      deletedtickets = deleteSelectedTickets();

      // we must inform table model only when tickets were deleted
      if ((deletedtickets != null) && (deletedtickets.size() > 0))
      {
         // deletedgt records a ticket with no job folder, and deletedjf a ticket inside a job
         // folder.
         boolean     deletedgt = false,
                     deletedjf = false;
   
         // see what model data was affected
         for (String lFullTicketName : deletedtickets) {
            // A null job folder marks a general ticket; any other value marks a job-folder ticket.
            String lJobFolder = TGFS_TTicket.JobFolderFromTicketName(lFullTicketName);
   
            // Check if job was included in deleted tickets
            if (lJobFolder != null) { deletedjf = true; }
            else { deletedgt = true; }
         }
   
         // inform table model
         TGFS_TTicketSelectionModel lModel = (TGFS_TTicketSelectionModel)(getModel());
   
         try
         {
            // Reloads only what changed. If both kinds were deleted, everything is reloaded;
            // otherwise only the general or only the job-folder tickets are reloaded.
            if (deletedgt && deletedjf)
               lModel.Recall();
            else if (deletedgt)
               lModel.RecallGTickets(true);
            else if (deletedjf)
               lModel.RecallJFTickets(true);
         }
         catch (Exception ex)
         {
            // A failed reload is printed and ignored, so the table may still show the deleted rows
            // until the next refresh.
            ex.printStackTrace();
            // ignore it
         }
      }
   }

   /**
    * Deletes current selected tickets, asks confirmation what to do for locked tickets
    *
    * @return List of which tickets were actually deleted
    */
   private List<String> deleteSelectedTickets()
   {
      // abort when there is no selection
      int[]    lSelRows = getSelectedRows();
      // Each selected row is a model row, as in the rest of the class.
      int      lItemCount = lSelRows.length;

      if (lItemCount == 0)
      {
         // Beeps and returns an empty list, so DeleteSelectedTickets reloads nothing.
         Toolkit.getDefaultToolkit().beep();
         return new ArrayList<>();
      }

      // storage row index
      TGFS_TTicketSelectionModel lModel = (TGFS_TTicketSelectionModel)getModel();

      // question: single or multiple?
      if (lItemCount == 1)
      {
         // The short name is used only in the confirmation text; deletion itself uses full names
         // taken from the model.
         String lFullTicketName = TGFS_TTicket.ShortTicketName(lModel.getFullTicketNameAt(lSelRows[0]));
         // A locked single ticket gets the stronger "delete anyway" prompt. Any answer other than
         // 0 cancels and returns an empty list.
         if (lModel.isLockedAt(lSelRows[0]))
         {
            if (Msg.yesc(this,
                  Loc.translate("tgf.message.LOCKED_TICKET_DELETE_CONFIRM", lFullTicketName),
                  Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                  Loc.translate("applications.caption.DELETE_ANYWAY"), null, true) != 0)
               return new ArrayList<>();
         }
         else
         {
            if (Msg.yesc(this,
                  Loc.translate("tgf.message.TICKET_DELETE_CONFIRM", lFullTicketName),
                  Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                  Loc.translate("applications.caption.DELETE")) != 0)
               return new ArrayList<>();
         }
      }
      else
      {
         // ask if we really want to delete more than whatever
         // check for locks first

         // check to find locked ticket
         boolean lHasLocks = false;
         // Looks for the first row that is locked and that the current user may not delete: the
         // locker is unknown, or the user is neither an administrator nor the locker.
         for (int lLockRow : lSelRows) {
            boolean     lLocked = lModel.isLockedAt(lLockRow);
            BG_TUserInfo  lLocker = lModel.getLockedByAt(lLockRow);

            // For example, a row locked by another user, seen by a non-administrator, matches here
            // and switches the prompt to "delete anyway".
            if (lLocked && (lLocker == null || !(BG_TPerm.IsAdministrator() || lLocker.equals(UserInfo.Who()))))
            {
               // found locked, not allowed to delete
               lHasLocks = true;
               // One such row is enough to choose the prompt, so the scan stops here.
               break;
            }
         }

         // ask question
         if (lHasLocks)
         {
            if (Msg.yesc(this,
                  Loc.translate("tgf.message.LOCKET_TICKETS_DELETE_CONFIRM"),
                  Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                  Loc.translate("applications.caption.DELETE_ANYWAY"), null, true) != 0)
               return new ArrayList<>();
         }
         else
         {
            if (Msg.yesc(this,
                  Loc.translate("tgf.message.TICKETS_DELETE_CONFIRM"),
                  Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                  Loc.translate("applications.caption.DELETE")) != 0)
               return new ArrayList<>();
         }
      }

      // start delete operation
      // remove items who are default or locked (or not allowed to delete)
      List<String> lDeleteItems = new ArrayList<String>(lSelRows.length);
      // Confirming "delete anyway" does not override these checks. If the selection holds a
      // default general ticket, a ticket locked by someone else and a free ticket, only the free
      // ticket is queued.
      for (int i = 0; i < lSelRows.length; ++i)
      {
         int lDelRow = lSelRows[i];
         String lFullTicketName = lModel.getFullTicketNameAt(lDelRow);
         String lJobFolder = TGFS_TTicket.JobFolderFromTicketName(lFullTicketName);
         // Only default names outside a job folder are protected; a default name inside a job
         // folder can still be deleted.
         boolean lDefault = TGFS_TTicket.IsDefaultTicketName(lFullTicketName) && (lJobFolder == null);
         boolean lLocked = lModel.isLockedAt(lDelRow);
         // The locker is read again for each row, because the earlier scan stopped at the first
         // match.
         BG_TUserInfo  lLocker = lModel.getLockedByAt(lDelRow);

         // skip the item when:
         //  default
         //  locked by someone else
         //  we're not admin or the lock owner
         if (lDefault || lLocked && (lLocker == null || !( BG_TPerm.IsAdministrator() || lLocker.equals(UserInfo.Who()))))
            ;  // do nothing
         else
            lDeleteItems.add(lFullTicketName);
      }

      // do
      List<String> lItemsDeleted = new ArrayList<String>();
      // Tickets are deleted one at a time, so tickets deleted before a failure stay deleted and
      // are reported.
      for (String lItem : lDeleteItems)
      {
         try
         {
            // Permission rule: with sUAR, any ticket may be deleted. Without it, a general ticket
            // fails, and a job-folder ticket also needs sJobTicketUAR.
            String lJobFolder = TGFS_TTicket.JobFolderFromTicketName(lItem);

            // check premissions
            if (!BG_TPerm.UAR(sUAR))
            {
               if (lJobFolder == null)
                  throw new BG_EUARException(sUAR);

               if (!BG_TPerm.UAR(sJobTicketUAR))
                  throw new BG_EUARException (sJobTicketUAR);
            }

            // Added to the result only after DeleteTicket returns without an exception.
            TGFS_TTicket.DeleteTicket(lItem);
            lItemsDeleted.add(lItem);
         }
         catch (BG_EUARException lUarEx)
         {
            // A permission error is shown once and stops the whole loop, even if later tickets
            // would pass the check.
            BG_EUARException.Msg(this, lUarEx);
            break;
         }
         catch (Throwable lThrow)
         {
            // For any other failure the user is asked whether to go on; answer 0 moves to the next
            // ticket, and any other answer stops.
            lThrow.printStackTrace();

            if (Msg.yesc(this,
                  Loc.translate("tgf.message.COULD_NOT_DELETE_TICKET", TGFS_TTicket.ShortTicketName(lItem)),
                  Loc.translate("tgf.message.REASON_INFO", lThrow.toString()),
                  Loc.translate("applications.caption.CONTINUE")) == 0)
               continue;
            else
               break;
         }
      }

      // Holds only the tickets actually deleted; DeleteSelectedTickets uses it to choose which
      // data to reload.
      return lItemsDeleted;
   }

   /**
    * Maps the stored sort code to a column: 0 and 1 give task type, 2 and 3 give ticket name, and
    * any other code falls back to ticket name. Codes 0 and 2 turn a descending column back around;
    * codes 1 and 3 leave the order as it is.
    */
   private void restoreColumnSorting()
   {
      // select new sort column
      int   lSort = TGFS_TTicketSelectionModel.GetPreviousSortOrder();
      int   lCol = COLUMN_TICKET_NAME;
      boolean  lToggle = true;
      switch (lSort)
      {
      case 0:
         lCol = COLUMN_TASK_TYPE;
         break;
      case 2:
         lCol = COLUMN_TICKET_NAME;
         break;
      case 1:
         lCol = COLUMN_TASK_TYPE;
         lToggle = false;
         break;
      case 3:
         lCol = COLUMN_TICKET_NAME;
         lToggle = false;
         break;
      }

      // we must take this action when table is already sorted on the selected
      // column but only if the default behavior is different than the stored
      // desired behavior
      if (lToggle && getSortOrder(lCol).equals(SortOrder.DESCENDING))
         toggleSortOrder(lCol);

      // Marks lCol as the selected header, which jumpTo and HeaderSelectionHandler read back.
      selectColumnHeader(lCol);
   }

   /**
    * Sorts inside the model, so the selected row index becomes stale. The selection is therefore
    * remembered by names and looked up again after the sort.
    */
   private void sortColumn(int pColumn, Boolean pAscending)
   {
      // shortly remember old selection
      String lFullTicketName = null;
      String lTaskName = null;
      TGFS_TTicketSelectionModel lModel = (TGFS_TTicketSelectionModel)getModel();

      // remember old when there is a selection and when the relevant information
      // is available (fullticketname and taskname)
      int lPrevSelection = this.getSelectedRow();
      // Names are read only when there is a selection; otherwise both stay null and nothing is
      // restored.
      if (lPrevSelection >= 0) {
         lFullTicketName = lModel.getFullTicketNameAt(lPrevSelection);
         lTaskName = lModel.getTaskNameAt(lPrevSelection);
      }

      // sort the model
      lModel.SortByColumn(pColumn, pAscending);

      // restore old selection when there was one
      if ((lFullTicketName != null) && (lTaskName != null)) 
         try
         {
            // Finds the row's new position by names, selects it and scrolls it into view.
            SetSelectedTicket(lFullTicketName, lTaskName);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
   }


   ////////////////////////////////////////////////////////////////
   // Main selection utilities
   ////////////////////////////////////////////////////////////////

   private void jumpTo(String pPart)
   {
      // abort when pPart is NULL or sorting is unknown
      if ((pPart == null) ||
            (getSelectedColumnHeader() < 0))
         return;

      // setup search vars
      BG_IFormatter  lFormat = mFormatter;
      // lSelectedRow walks the rows, lBestRow is the first row not smaller than the search text,
      // and lFoundRow is the first row that starts with it.
      int         lSelectedRow = -1,
                        lBestRow = -1,
                        lFoundRow = -1;
      // Walks the rows in ascending value order whatever the display order: a descending column is
      // scanned from the last row back to the first.
      boolean        lDescending = getSortOrder(getSelectedColumnHeader()).equals(SortOrder.DESCENDING);

      // The start row is the last row when descending and row 0 when ascending.
      lSelectedRow = lDescending
                        ? getRowCount() - 1
                        : 0;
      // The end value is one step past the last row in the walking direction, so the loop stops
      // there.
      int lEndRow    = lDescending
                        ? -1
                        : getRowCount();

      // find item
      while (lSelectedRow != lEndRow)
      {
         // Reads the model value of the sorted column and turns it into a string with mFormatter.
         String lCandidate = lFormat.getString(getModel().getValueAt(lSelectedRow, getSelectedColumnHeader()));

         // candidate row when item we search for is lower than
         // current and current doesn't have a good row yet
         if (pPart.compareToIgnoreCase(lCandidate) <= 0)
            if (lBestRow < 0)
               lBestRow = lSelectedRow;

         // found row: current item contains searched item
         if (pPart.regionMatches(true, 0, lCandidate, 0, pPart.length()))
         {
            // A case-insensitive prefix match wins at once. Searching "ab" over "Aa", "Abc" skips
            // "Aa", since "ab" sorts after it, and stops at "Abc".
            lFoundRow = lSelectedRow;
            break;
         }

         // determine next selection
         if (lDescending)
            lSelectedRow--;
         else
            lSelectedRow++;
      }

      // get best match
      if (lFoundRow >= 0)
         lSelectedRow = lFoundRow;
      else if (lBestRow < 0)
         lSelectedRow = 0;
      else
         lSelectedRow = lBestRow;

      // move the selection
      ensureRowIsVisible(lSelectedRow);
      // If no row starts with the text, the first larger row is chosen: "ac" over "Aa", "Ad"
      // selects "Ad". If every row is smaller, row 0 is chosen.
      getSelectionModel().setSelectionInterval(lSelectedRow, lSelectedRow);
   }


   ////////////////////////////////////////////////////////////////
   // Inner Objects
   ////////////////////////////////////////////////////////////////

   /**
    * Class to handle keyboard
    */
   private class KeyHandler extends KeyAdapter
   {
      // member vars
      private     String     searchText;
      /**
       * The time of the last accepted key, used to decide whether the next character extends the
       * search or starts a new one.
       */
      private     long       lastTyping;

      // const
      private static final long  GRACE_PERIOD = 1000;

      // event handling
      public void keyPressed(KeyEvent e)
      {
         // check for possible text searching
         if ( (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) )
            return;

         // all action-chars must have no modifier (except CapsLock)
         if (  e.isAltDown() ||
               e.isControlDown() ||
               e.isMetaDown() )
            return;

         // ignore all ISO control
         if (Character.isISOControl(e.getKeyCode()))
            return;

         // Only keys with no modifier, or with Shift alone, extend the search text.
         if ((e.getModifiers() == 0) ||
               (e.getModifiers() == KeyEvent.SHIFT_MASK))
         {

            // we skipped all non-text characters
            // start a new search when no searchTxt
            // or when last text entry is too long ago
            if (( (searchText == null)) ||
                  (System.currentTimeMillis() - lastTyping > GRACE_PERIOD))
            {
               // A new search starts when more than 1000 ms have passed. Typing "a" then "b"
               // within a second searches "ab"; after a 1.5-second pause, "c" searches "c" alone.
               searchText = new String();
            }

            // extend string with given character
            searchText += e.getKeyChar();

            // select using searchtext
            jumpTo(searchText);
            // The time is taken after jumpTo, so the grace period counts from the end of the
            // previous search.
            lastTyping = System.currentTimeMillis();
         }
      }
   }

   /**
    * Sets the column rules that the constructor's loop relies on when deciding which columns to
    * build.
    */
   private class ColumnSelector extends BG_TDefaultColumnSelector
   {
      public ColumnSelector(JTable pTable, TableColumn[] pColumnMap)
      {
         super(pTable, pColumnMap);

         // The ticket name column can never be hidden. The icon column is never offered in the
         // chooser, but the constructor adds it anyway.
         setColumnHidable(TGFS_TBTicketTable.COLUMN_TICKET_NAME, false);
         setColumnShowable(TGFS_TBTicketTable.COLUMN_ICON, false);
         // Making the locked-by column non-showable means the constructor loop never creates it.
         if (TGFS_TBTicketTable.COLUMN_LOCKED_BY < pColumnMap.length)
            setColumnShowable(TGFS_TBTicketTable.COLUMN_LOCKED_BY, false);

         // if cloud is not enabled
         // the cloud status and storage column make no sense at all
         if (!BG_TPerm.FlexInfo("aecloudenable"))
         {
            // With the "aecloudenable" flag off, both cloud columns are non-showable, so they are
            // never built at start-up.
            if (TGFS_TBTicketTable.COLUMN_CLOUD_STATUS < pColumnMap.length)
               setColumnShowable(TGFS_TBTicketTable.COLUMN_CLOUD_STATUS, false);
            if (TGFS_TBTicketTable.COLUMN_MASTER_LOCATION < pColumnMap.length)
               setColumnShowable(TGFS_TBTicketTable.COLUMN_MASTER_LOCATION, false);
         }
      }
   }

   /**
    * Action to handle refresh F5 and Ctrl-R
    */
   private class RefreshAction extends AbstractAction
   {
      /**
       * If the monitor refresh throws, the table reload is skipped and the error is only printed.
       */
      public void actionPerformed(ActionEvent e)
      {
         try
         {
            // refresh the ticket monitor, then the table
            TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance()).refresh();
            TGFS_TBTicketTable.this.Recall();
         }
         catch (Exception exc)
         {
            exc.printStackTrace();
         }
      }
   }

   /*
    * header handling
    */
   private class HeaderSelectionHandler implements PropertyChangeListener
   {
      /**
       * Re-sorts the model on either property change, passing true when the selected header's
       * order is ascending.
       */
      public void propertyChange(PropertyChangeEvent pEvent)
      {
         // check for selection
         if (pEvent.getPropertyName().equals("selectedColumnHeader") ||
               pEvent.getPropertyName().equals("sortOrder"))
         {
            int lColumn = getSelectedColumnHeader();
            sortColumn(lColumn, getSortOrder(lColumn).equals(SortOrder.ASCENDING));
         }
      }
   }
   
   /**
    * Keeps the cloud column visibility in step with the broker's cloud-centric state and with
    * reconnections.
    */
   private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
   {
      @Override
      public void connectionLost(EB_TConnectionEvent pEvent)
      {
         // nothing to do
      }

      @Override
      public void connectionRestored(EB_TConnectionEvent pEvent)
      {
         // Runs with the cached mCloudCentric value; it is not queried again after the connection
         // comes back.
         showOrHideCloudCentricDependentColumns();
      }

      @Override
      public void HandleEvent(Hashtable<?, ?> pProps)
      {
         // filter; we only want CloudMapper Service related events (type: CloudMapper)
         if (!"CloudMapper".equals(pProps.get("Type")))
            return;
         
         // we only listen to CloudMappers CSSch events that are show/hide events
         //  true:  CloudCentric
         //  false: non-CloudCentric
         if (!"CSSch".equals(pProps.get("Operation")))
            return;
         
         // Only a real Boolean.TRUE under "enabled" counts as cloud-centric; any other value
         // counts as false.
         boolean lCloudCentric = Boolean.TRUE.equals(pProps.get("enabled"));
         
         // only update the columns when the state changed
         if (lCloudCentric != mCloudCentric.booleanValue())
         {
            // Updated before the column change is queued, so a repeated event with the same state
            // does nothing.
            mCloudCentric = lCloudCentric;
            
            // The column change is posted to the Swing event thread instead of running in the
            // handler's own call.
            SwingUtilities.invokeLater(this::showOrHideCloudCentricDependentColumns);
         }
      }

      /**
       * When cloud-centric, both cloud columns are removed from view and made non-showable, so the
       * chooser no longer offers them. Otherwise, with cloud enabled, each missing column is added
       * back and made showable again.
       */
      private void showOrHideCloudCentricDependentColumns()
      {
         if (isCloudCentric())
         {
            // hide these two columns in CloudCentric
            BG_TColumnUtilities.hideColumn(TGFS_TBTicketTable.this, COLUMN_CLOUD_STATUS);
            mColumnSelector.setColumnShowable(COLUMN_CLOUD_STATUS, false);
            BG_TColumnUtilities.hideColumn(TGFS_TBTicketTable.this, COLUMN_MASTER_LOCATION);
            mColumnSelector.setColumnShowable(COLUMN_MASTER_LOCATION, false);
         }
         else
         {
            // if not cloudcentric only add the columns when cloud
            // is enabled and if the column is not present add it
            if (BG_TPerm.FlexInfo("aecloudenable"))
            {
               // A negative view index means the column is not in the view at the moment.
               if (mColumnSelector.getTable().convertColumnIndexToView(COLUMN_CLOUD_STATUS) < 0)
               {
                  // Using the current column count as the position appends the column at the right
                  // end; Math.max keeps the position from being negative.
                  int     pos = Math.max(0, mColumnSelector.getTable().getColumnModel().getColumnCount());
                  // Reuses the TableColumn stored by the selector, keeping its renderer and
                  // widths. It can only be shown if the constructor built it.
                  BG_TColumnUtilities.showColumn(TGFS_TBTicketTable.this, COLUMN_CLOUD_STATUS, mColumnSelector.getTableColumn(COLUMN_CLOUD_STATUS), pos);
                  mColumnSelector.setColumnShowable(COLUMN_CLOUD_STATUS, true);
               }
               if (mColumnSelector.getTable().convertColumnIndexToView(COLUMN_MASTER_LOCATION) < 0)
               {
                  int     pos = Math.max(0, mColumnSelector.getTable().getColumnModel().getColumnCount());
                  BG_TColumnUtilities.showColumn(TGFS_TBTicketTable.this, COLUMN_MASTER_LOCATION, mColumnSelector.getTableColumn(COLUMN_MASTER_LOCATION), pos);
                  mColumnSelector.setColumnShowable(COLUMN_MASTER_LOCATION, true);
               }
            }
         }
      }
   }

   /**
    * Asks the CM_TProxy resource once, when nothing is cached yet, and counts only a Boolean.TRUE
    * "CloudCentric" entry as true.
    */
   private boolean isCloudCentric()
   {
      if (mCloudCentric == null)
      {
         try
         {
            CM_TProxy lCloudMapper = BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
            Object lValue = lCloudMapper.getInfo().get("CloudCentric");
            mCloudCentric = Boolean.TRUE.equals(lValue);
         }
         catch (Exception pEx)
         {
            pEx.printStackTrace();
            // Any failure caches false, so the lookup is not retried later.
            mCloudCentric = Boolean.FALSE;
         }
      }
      
      return mCloudCentric.booleanValue();
   }

   ////////////////////////////////////////////////////////////////
   // Our table-column renderers
   ////////////////////////////////////////////////////////////////

   private static class TaskTypeRenderer extends BG_TAttributedTableCellRenderer 
   {
      /**
       * Translated once, when the class loads, and shared by every renderer instance.
       */
      private static final String sSoonOutdatedLoc = Loc.translate("tgf.col.tasktype.SOON_OUTDATED");
      private static final String sOutdatedLoc     = Loc.translate("tgf.col.tasktype.OUTDATED");
      private static final Icon   sWarningIcon     = BG_TImageIcon.LoadImageFor("rule-warning-list");

      public TaskTypeRenderer()
      {
         super();
         
         // Tool tips are set by hand at the end of getTableCellRendererComponent.
         setAutoCreateDefaultToolTipText(false);

         // Together, these two settings put the text at the left with the warning icon after it.
         setHorizontalAlignment(LEFT);
         setHorizontalTextPosition(LEFT);
      }

      /**
       * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
       */
      public Component getTableCellRendererComponent( JTable pTable, Object pValue, boolean pSelected, boolean pFocused, int pRow, int pColumn )
      {
         // Called first so that selection colors and the focus border are set before the text is
         // replaced.
         super.getTableCellRendererComponent(pTable, pValue, pSelected, pFocused, pRow, pColumn);
         TGFS_TTicketSelectionModel lModel = (TGFS_TTicketSelectionModel)pTable.getModel();

         // displayed task name
         String lDisplayedName = (String)lModel.getRawValueAt(pRow, 3);

         // test for info that is possibly displayed in the column
         // like the outdated message
          String lFullTicketName = (String)lModel.getRawValueAt(pRow, 1);
          // The raw model slot 1 holds the full ticket name used to look up the task's
          // application; slot 3 supplies the displayed name.
          TGF_TApplication lAction = TGFS_TActions.GetApplication(lFullTicketName);

          if (lAction.IsOutdated() || lAction.IsSoonOutdated())
          {
             // a suggestion/warning should be displayed, determine text, icon and suffix
             String lDisplayedCuts = lAction.IsOutdated() ? sOutdatedLoc : sSoonOutdatedLoc;
             // Only a task that is already outdated gets the warning icon; one that is soon
             // outdated shows just the suffix.
             Icon lIcon = lAction.IsOutdated() ? sWarningIcon : null;

             // Two spaces separate the name from the suffix.
             String lDisplayedText = lDisplayedName + "  " + lDisplayedCuts;

             // unselected: modify the text to Attributed text string
             if (!pSelected)
             {
                // show the suffix in gray
                AttributedString as = new AttributedString(lDisplayedText);
                // Gray starts one character after the name, so it covers the second space and the
                // suffix. For a 5-character name, indexes 6 to the end are gray.
                as.addAttribute(TextAttribute.FOREGROUND, Color.GRAY, lDisplayedName.length() + 1, lDisplayedText.length());
                setAttributedText(as);
             }
             else
             {
                // selected: modify test to simple text string
                setAttributedText(null);
                // A selected cell gets plain text so that the selection foreground applies to all
                // of it.
                setText(lDisplayedText);
             }

             setIcon(lIcon);
          }
          else
          {
             // reset any attributes that might have been set (especially color and icon)
             setAttributedText(null);
             // The renderer is reused for every row, so the suffix, gray attribute and icon from
             // an earlier row must be cleared.
             setText(lDisplayedName);
             setIcon(null);
          }

         // get the default tooltip value
         String lValue = (String)pValue;
         // A value containing '+' becomes the tool tip itself; any other value gets the default
         // tool tip.
         if ((lValue != null) && (lValue.indexOf('+') >= 0))
            setToolTipText(lValue);
         else
            setToolTipText(createDefaultToolTipText(pTable, pValue, pSelected, pFocused, pRow, pColumn));

         // return this
         return this;
      }
   }

   private static class PublicRenderer extends BG_TDefaultTableCellRenderer
   {
      /**
       * Static caches built lazily on first use; later calls reuse them and take the colors of the
       * table that asked first.
       */
      private static Icon     sPublicIcon = null;
      private static Icon     sSelectedPublicIcon = null;


      public Component getTableCellRendererComponent( JTable pTable, Object pValue,
            boolean pSelected, boolean pFocused, int pRow, int pColumn )
      {
         // determine what model field we paint
         super.getTableCellRendererComponent(pTable, pValue, pSelected, pFocused, pRow, pColumn);

         // Only the string "1" shows a check mark; any other value, null included, shows nothing.
         if ("1".equals(pValue))
         {
            if (pSelected)
            {
               // The selection-colored icon is used unless the table is inactive while
               // "paintInactiveSelectionBackground" is TRUE; the constructor sets that property.
               Boolean  lPaintRegained = (Boolean)pTable.getClientProperty("paintInactiveSelectionBackground");
               if ( (lPaintRegained == null) || !lPaintRegained || BG_TFocusColor.isActive(pTable))
                  setIcon(getSelectedPublicIcon(pTable));
               else
                  setIcon(PublicRenderer.getPublicIcon(pTable));
            }
            else
               setIcon(PublicRenderer.getPublicIcon(pTable));
         }
         else
            setIcon(null);

         // not text but icon
         setText(null);
         // Centered, because the cell holds only an icon.
         setHorizontalAlignment(CENTER);

         return this;
      }

      private static Icon getPublicIcon(JTable pTable)
      {
         if (sPublicIcon == null)
         {
            // Recolors the check mark: the image is filled with the foreground color, then DST_IN
            // keeps that color only where the check mark has alpha.
            BG_TImageIcon  lImageIcon = BG_TImageIcon.LoadImageFor("checkmark.gif");

            BufferedImage  lImage = new BufferedImage(lImageIcon.getIconWidth(), lImageIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D     lGraphics = lImage.createGraphics();

            lGraphics.setColor(pTable.getForeground());
            lGraphics.fillRect(0, 0, lImageIcon.getIconWidth(), lImageIcon.getIconHeight());
            // With DST_IN, each destination pixel is multiplied by the source alpha; see the
            // recoloring comment above.
            lGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, /*alpha*/1));
            lGraphics.drawImage(lImageIcon.getImage(), 0, 0, null);
            lGraphics.dispose();

            sPublicIcon = new ImageIcon(lImage);
         }
         return sPublicIcon;
      }

      private static Icon getSelectedPublicIcon(JTable pTable)
      {
         if (sSelectedPublicIcon == null)
         {
            BG_TImageIcon  lImageIcon = BG_TImageIcon.LoadImageFor("checkmark.gif");

            BufferedImage  lImage = new BufferedImage(lImageIcon.getIconWidth(), lImageIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D     lGraphics = lImage.createGraphics();

            // Same recoloring as getPublicIcon, but it uses the table's selection foreground.
            lGraphics.setColor(pTable.getSelectionForeground());
            lGraphics.fillRect(0, 0, lImageIcon.getIconWidth(), lImageIcon.getIconHeight());
            lGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, /*alpha*/1));
            lGraphics.drawImage(lImageIcon.getImage(), 0, 0, null);
            lGraphics.dispose();

            sSelectedPublicIcon = new ImageIcon(lImage);
         }
         return sSelectedPublicIcon;
      }
   }

   /**
    * Used for the icon column and the plain text columns; for the ticket name, it also adds a
    * status icon.
    */
   private static class DefaultRenderer extends BG_TDefaultTableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable pTable, Object pValue,
            boolean pSelected, boolean pFocused, int pRow, int pColumn)
      {
         // call supers to get focus highlighting and foreground/background
         super.getTableCellRendererComponent(pTable, pValue, pSelected, pFocused, pRow, pColumn);

         // determine render column
         int         lRenderColumn = pTable.convertColumnIndexToModel(pColumn);
         // The cell kind is chosen by model index, converted from the view index, so dragging
         // columns does not change how a cell is drawn.
         TGFS_TTicketSelectionModel lModel =(TGFS_TTicketSelectionModel)pTable.getModel();

         // other columns are regular text
         if (lRenderColumn == COLUMN_ICON)
         {
            // In the icon column, the value itself is the icon.
            setIcon((BG_TImageIcon)pValue);
            setHorizontalAlignment(LEFT);
         }
         else
         {
            // All other columns handled here expect String values.
            setText((String)pValue);
            setHorizontalAlignment(LEFT);

            if (lRenderColumn == COLUMN_TICKET_NAME)
            {
               BG_TImageIcon  lImage  = null;
               // A non-null raw slot 5 chooses ticket icon 1 and takes precedence over the lock
               // check; a locked row gets icon 2, and any other row gets icon 0.
               if (((String)lModel.getRawValueAt(pRow, 5)) != null)
                  lImage = TGFS_TTicketSelectionModel.GetTicketIcon(1);
               else if (lModel.isLockedAt(pRow))
                  lImage = TGFS_TTicketSelectionModel.GetTicketIcon(2);
               else
                  lImage = TGFS_TTicketSelectionModel.GetTicketIcon(0);

               // Each column has its own DefaultRenderer instance, so this icon never appears in
               // other text columns.
               setIcon(lImage);
            }
         }

         return this;
      }
   }

   /**
    * Shows a BG_TUserInfo as its toString2 text; a null value gives an empty cell.
    */
   private static class UserRenderer  extends BG_TDefaultTableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable pTable, Object value,
            boolean pSelected, boolean pFocused, int pRow, int pColumn)
      {
         // render as string
         BG_TUserInfo info = (BG_TUserInfo)value;
         String   lName = null;
         if (info != null)
            lName = info.toString2();

         // The text is passed to super, so the usual focus and selection colors still apply.
         return super.getTableCellRendererComponent(pTable, lName, pSelected, pFocused, pRow, pColumn);
      }
   }

   private static class DateRenderer extends BG_TDefaultTableCellRenderer
   {
      /**
       * Each renderer instance gets its own DateFormat from BG_TDateFormats.
       */
      private DateFormat mDateFormat;

      public DateRenderer()
      {
         mDateFormat = BG_TDateFormats.getTableInstance();
      }

      public Component getTableCellRendererComponent(JTable pTable, Object value,
            boolean pSelected, boolean pFocused, int pRow, int pColumn)
      {
         // rendering
         Date  date = (Date)value;
         String lName = null;
         // A null date gives null text and an empty cell.
         if (date != null)
            lName = mDateFormat.format(date);

         return super.getTableCellRendererComponent(pTable, lName, pSelected, pFocused, pRow, pColumn);
      }
   }

   private static class SizeRenderer extends BG_TDefaultTableCellRenderer
   {
      /**
       * Turns numeric sizes into display text through BG_TSizeFormatter.
       */
      private BG_TSizeFormatter  mSizeFormatter = new BG_TSizeFormatter();

      public SizeRenderer()
      {
         // Right-aligned to match the right-aligned header that the constructor sets.
         setHorizontalAlignment(RIGHT);
      }

      public Component getTableCellRendererComponent(JTable pTable, Object value,
            boolean pSelected, boolean pFocused, int pRow, int pColumn)
      {
         // render as string
         Number   lNumber = (Number)value;
         String   lName = null;
         // A null size gives an empty cell.
         if (lNumber != null)
            lName = mSizeFormatter.getString(lNumber);

         return super.getTableCellRendererComponent(pTable, lName, pSelected, pFocused, pRow, pColumn);
      }
   }

   /**
    * Draws each cloud status as an icon plus localized text, built from the icon provider and the
    * text formatter below.
    */
   private static class CloudStatusRenderer extends BG_TTextTableRenderer<String>
   {
      private static class CloudStatusProvider implements BG_IFormatter<String>
      {
         /**
          * Maps raw status keys to their translated labels.
          */
         private Map<String, String>   mCloudStatus = new HashMap<String, String>();

         public CloudStatusProvider()
         {
            // add localization mapping
            mCloudStatus.put("", Loc.translate("tgf.cloudstatus.unmatched"));
            // Keys must match the model's status strings exactly, including case;
            // CloudIconProvider uses the same keys.
            mCloudStatus.put("Synced", Loc.translate("tgf.cloudstatus.synced"));
            mCloudStatus.put("Updated", Loc.translate("tgf.cloudstatus.updated"));
            mCloudStatus.put("Outdated", Loc.translate("tgf.cloudstatus.outdated"));
            mCloudStatus.put("NeedsResolving", Loc.translate("tgf.cloudstatus.needsresolving"));
            mCloudStatus.put("Removed", Loc.translate("tgf.cloudstatus.removed"));
         }

         /**
          * A null or empty status gives an empty string; a status not in the map gives null.
          */
         public String getString(String pStatus)
         {
            String lValue;
            if ( (pStatus == null) || pStatus.isEmpty() )
               lValue = "";
            else
               lValue = mCloudStatus.get(pStatus);

            return lValue;
         }
      }

      private static class CloudIconProvider implements BG_IIconProvider<String>
      {
         /**
          * Status icons keyed like mCloudStatus; the empty status has no entry.
          */
         private Map<String, BG_TImageIcon>   iCloudIcons = new HashMap<String, BG_TImageIcon>();
         /**
          * An empty icon returned by getPrototypeIcon.
          */
         private Icon iEmptyIcon;

         public CloudIconProvider()
         {
            // no icon for the unmatched status
            iCloudIcons.put("Synced",          BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_in_cloud_template"));
            iCloudIcons.put("Updated",         BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_needs_tobe_uploaded_template"));
            iCloudIcons.put("Outdated",        BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_needs_tobe_downloaded_template"));
            iCloudIcons.put("NeedsResolving",  BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_needs_resolving_template"));
            iCloudIcons.put("Removed",         BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_is_removed_template"));

            // empty prototype icon with the size of the synced icon
            BG_TImageIcon lIcon = iCloudIcons.get("Synced");
            // Sized like the Synced icon; note that GetEmptyIcon takes height first, then width.
            iEmptyIcon = BG_TImageIcon.GetEmptyIcon(lIcon.getIconHeight(), lIcon.getIconWidth());
         }

         public Icon getIcon(String pValue)
         {
            Icon lIcon;
            // A null, empty or unknown status gives no icon.
            if ( (pValue == null) || pValue.isEmpty())
               lIcon = null;
            else
               lIcon = iCloudIcons.get(pValue);

            return lIcon;
         }

         /**
          * Returns the empty icon built in the constructor.
          */
         public Icon getPrototypeIcon()
         {
            return iEmptyIcon;
         }
      }

      public CloudStatusRenderer()
      {
         // Passes null for the scale, along with the icon and text providers above.
         super(/*scale*/null, new CloudIconProvider(), new CloudStatusProvider());

         // Passes an opacity of 0.75 to setTemplateOpacity.
         setTemplateOpacity(0.75f);
      }
   }
}
