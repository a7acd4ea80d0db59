/*
 * Shows tickets from a TGFS_TTicketSelectionModel in a single-selection Swing table, with
 * per-column renderers, user-selectable columns, header-driven sorting, type-ahead search, a
 * refresh shortcut and deletion of the selected tickets. The constructor builds the columns from
 * the model and asks a ColumnSelector which ones may be shown; the same selector later drives the
 * column dialog and the header popup menu. A header click fires a property change, which re-sorts
 * the model and then reselects the previously selected ticket by name. Typed keys build a search
 * string that picks a row in the sorted column. Nearly every method casts getModel() to
 * TGFS_TTicketSelectionModel, so the model passed in must be of that type.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TAttributedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TMultiLineToolTip;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Ticket list table; the public constructor installs keyboard search and sort handling, while
 * subclasses can skip them through the protected constructor.
 */
public class TGFS_TBTicketTable extends BG_TTable {
	
	/**
	 * Model column indexes; they are also used as TableColumn model indexes and identifiers, and
	 * renderers compare against them after converting the view column to a model column.
	 */
	public static final int COLUMN_ICON = 0;
	public static final int COLUMN_TICKET_NAME = 1;
	public static final int COLUMN_TASK_TYPE = 2;
	public static final int COLUMN_PUBLIC = 3;
	public static final int COLUMN_DESCRIPTION = 4;
	public static final int COLUMN_TAGS = 5;
	public static final int COLUMN_MODIFICATION_DATE = 6;
	public static final int COLUMN_USER = 7;
	public static final int COLUMN_CLOUD_STATUS = 8;
	public static final int COLUMN_MASTER_LOCATION = 9;
	public static final int COLUMN_LOCKED_BY = 10;
	
	/**
	 * Permission key checked before any ticket is deleted; without it, only tickets inside a job
	 * folder can still be deleted, and only if the caller has sJobTicketUAR.
	 */
	private static final String sUAR = "tgf.manage";		
	private static final String sJobTicketUAR = "tgf.manage.job";
	
	/**
	 * Turns cell values into strings so jumpTo can compare them with the typed search text.
	 */
	private BG_IFormatter<Object> mFormatter = (BG_IFormatter) new BG_TDefaultFormatter();
	
	/**
	 * Created in the constructor and shared by the column creation loop, the header popup menu and
	 * showColumnSelectionDialog.
	 */
	private ColumnSelector mColumnSelector;
	
	public TGFS_TBTicketTable() {
		// Uses a fresh selection model and turns on the key and header listeners.
		this(new TGFS_TTicketSelectionModel(true, true), true);
	}
	
	public final String getTaskNameAt(int iRow) {
		return ((TGFS_TTicketSelectionModel) getModel()).getTaskNameAt(iRow);
	}
	
	public final String getTicketNameAt(int iRow) {
		return ((TGFS_TTicketSelectionModel) getModel()).getTicketNameAt(iRow);
	}
	
	public final String getFullTicketNameAt(int iRow) {
		return ((TGFS_TTicketSelectionModel) getModel()).getFullTicketNameAt(iRow);
	}
	
	public final String getLocalizedTaskNameAt(int iRow) {
		return((TGFS_TTicketSelectionModel) getModel()).getLocalizedTaskNameAt(iRow);
	}

 /**
  * Hands the action names to the model, which rebuilds its contents from them.
  */
 public void SetTaskList(Vector<String> oTL) throws Exception {
  ((TGFS_TTicketSelectionModel) getModel()).AvailableActionsChanged(oTL);  
 }
 
 /**
  * Works out the action names allowed for the given input types into a vector, with initial
  * capacity 20, then passes them on through SetTaskList.
  */
 public void SetInputType(String[] oTixetxInputType) throws Exception
 {
  Vector oTaskList=new Vector<String>(20);
  TGFS_TActions.CalculateAvailableActions(oTixetxInputType,oTaskList);
  this.SetTaskList(oTaskList);
 }
 
	public void SetJobFolder(BG_TJFRef oJFR) throws Exception
	{
		TGFS_TTicketSelectionModel oTTS = ((TGFS_TTicketSelectionModel) getModel());
		oTTS.SetJobFolder(oJFR);
	}
	public void Recall() throws Exception
	{
		TGFS_TTicketSelectionModel oTTS = ((TGFS_TTicketSelectionModel) getModel());
		oTTS.Recall();
	}
	
 /**
  * Selects the row matching the ticket and returns its index, or -1 after clearing the selection.
  * A null full name also ends in a cleared selection.
  */
 public int SetSelectedTicket(String sFullTicketName,String sTaskName) throws Exception
 {
		TGFS_TTicketSelectionModel oTTS;
 	int iRow=-1;
 	
  TGFS_TDBG.TypeC(1,this,"SetSelectedTicket:",sFullTicketName);
		if (sFullTicketName != null)
		{
			// Without a task name, the name is taken from the text between the leading character
			// and the next '/'. For example, "/Print/a" gives indexOf('/',1) = 6 and
			// substring(1,6) = "Print". A name with no second '/' returns -1 and leaves the
			// selection as it is.
			if (sTaskName == null)
			{
				int i = sFullTicketName.indexOf('/',1);
				if (i < 0)
				{
					return iRow;
				}
				sTaskName = sFullTicketName.substring(1,i);
			}
			
			// check if nothing to do;
			oTTS = ((TGFS_TTicketSelectionModel) getModel());
			iRow = getSelectedRow();
			// If the current selection already shows this ticket, it is returned without searching
			// or touching the selection. The row count check keeps the model getters within range.
			if (iRow >= 0 && 
	    iRow < oTTS.getRowCount() &&
		     sTaskName.equals(oTTS.getTaskNameAt(iRow)) && 
		  	  sFullTicketName.equals(oTTS.getFullTicketNameAt(iRow)))
			{
				TGFS_TDBG.TypeC(1,this,"SetSelectedTicket: good row");
				return iRow; // return row if nothing to do ..		
			}
			// search row
			iRow = oTTS.FindRow(sTaskName,sFullTicketName);
			
		}
  TGFS_TDBG.TypeC(1,this,"SetSelectedTicket:"+iRow);
		// Selects the found row and scrolls it into view, so the caller's ticket is visible.
		if (iRow >= 0)
		{
   getSelectionModel().setSelectionInterval(iRow,iRow);
   ensureRowIsVisible(iRow);
		}
		else
		{
   clearSelection();
  }
  return iRow;
 }
 
 public static String[] AvailableInputTypes()
 {
  return TGFS_TActions.CalculateAvailableInputTypes();
 }
 
 /**
  * The dialog is owned by the window that contains this table and edits the same column selector
  * the table was built with.
  */
 public void showColumnSelectionDialog()
 {
  Window oH = BGUtilities.WindowForComponent(this);
  BG_TColumnSelectionDialog oID = new BG_TColumnSelectionDialog(oH,mColumnSelector);
  oID.ShowDialog();  
 }

	
	/**
	 * Tooltip feature with multi line support.
	 */
	@Override
	public JToolTip createToolTip()
	{
			// The "+" given here is the same character TaskTypeRenderer looks for before it uses a
			// raw cell value as tooltip text.
			BG_TMultiLineToolTip oTT= new BG_TMultiLineToolTip("+");
			oTT.setComponent(this);
 	return oTT;
	}

	/**
	 * Builds the columns by hand. Auto-creation is switched off before setModel, because otherwise
	 * setModel would add a default column for every model column alongside the ones added below.
	 */
	protected TGFS_TBTicketTable(TableModel oM,boolean bInstallListener) {
		super();
		
  
  setAutoCreateColumnsFromModel(false);
		// Paint cell selections even when the table is not focused
		putClientProperty("paintInactiveSelectionBackground",Boolean.TRUE);
		
		getTableHeader().setReorderingAllowed(true);

		setModel(oM);
		
		setPreferredScrollableViewportSize(new Dimension(200,100));

		// Sets the selection mode to allow only single selections
  setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  
  // unregister enter
  KeyStroke[] aKS = getRegisteredKeyStrokes();
  for (int i = 0; i < aKS.length; i++)
  {
  	if (aKS[i].getKeyCode() == KeyEvent.VK_ENTER)
  	{
  		unregisterKeyboardAction(aKS[i]);
  	}		
  }
  // Type-ahead search and header-driven re-sorting are only active when bInstallListener is true.
  if (bInstallListener)
  {
           // Add key handler
           addKeyListener(new KeyHandler());
           
           // Register sort listener
           addPropertyChangeListener(new HeaderSelectionHandler());           
  }
  
		
		// Add the columns
		TableColumn[] aTC = new TableColumn[getModel().getColumnCount()];
		mColumnSelector = new ColumnSelector(this,aTC);
		for (short iCol = 0 ; iCol < getModel().getColumnCount() ; iCol++)
		{
					// The icon column is added even though ColumnSelector marks it as not
					// showable. Columns the selector marks as not showable, such as the locked-by
					// column or the cloud columns without the cloud flag, are never created.
					if (mColumnSelector.isColumnShowable(iCol) || (iCol == COLUMN_ICON))
					{
						TableColumn oAddedColumn = new TableColumn(iCol);
			// iCol is a short, so the identifier is boxed as a Short; any lookup by identifier has
			// to compare against a Short.
			oAddedColumn.setIdentifier(iCol);
			addColumn(oAddedColumn);
						mColumnSelector.setTableColumn(iCol,oAddedColumn);
						switch (iCol)
						{
							case COLUMN_ICON: // Icon column
								{
									oAddedColumn.setMinWidth(20);
									oAddedColumn.setPreferredWidth(20);
				  oAddedColumn.setMaxWidth(20);
				  
									oAddedColumn.setCellRenderer(new DefaultRenderer());
								}
								break;
								
							case COLUMN_TICKET_NAME: // COLUMN Ticket Name
								{
									oAddedColumn.setMinWidth(24);
									oAddedColumn.setPreferredWidth(220);
									oAddedColumn.setResizable(true);

									oAddedColumn.setCellRenderer(new DefaultRenderer());
								}
								break;
								
							case COLUMN_TASK_TYPE:	// COLUMN Task Type
								{
									oAddedColumn.setMinWidth(30);
									oAddedColumn.setResizable(true);
									oAddedColumn.setCellRenderer(new TaskTypeRenderer());
								}
								break;

							case COLUMN_PUBLIC:	// COLUMN Public
								{
									// No preferred width has been set for this column, so the cap
									// equals TableColumn's default preferred width.
									oAddedColumn.setMaxWidth(oAddedColumn.getPreferredWidth());
									oAddedColumn.setResizable(true);
									oAddedColumn.setCellRenderer(new PublicRenderer());
								}
								break;
								
							case COLUMN_DESCRIPTION: // COLUMN Description
								{
									oAddedColumn.setMinWidth(30);
									oAddedColumn.setResizable(true);									
									oAddedColumn.setCellRenderer(new DefaultRenderer());
								}
								break;
								
							case COLUMN_TAGS: // COLUMN Tags
							{
								oAddedColumn.setMinWidth(30);
								oAddedColumn.setResizable(true);									
								oAddedColumn.setCellRenderer(new DefaultRenderer());
							}
								break;
								
							case COLUMN_MODIFICATION_DATE: // COLUMN Last Changed
							{
								oAddedColumn.setMinWidth(30);
								oAddedColumn.setResizable(true);									
								oAddedColumn.setCellRenderer(new DateRenderer());
							}
																break;
															case COLUMN_USER: // COLUMN Changed By
{
								oAddedColumn.setMinWidth(30);
								oAddedColumn.setResizable(true);									
								oAddedColumn.setCellRenderer(new UserRenderer());
}
								break;
								
								case COLUMN_CLOUD_STATUS: // Column Cloud Status
								{
									// Setting the minimum and maximum to 34 fixes the width; the
									// header gets an icon in place of text.
									setColumnHeaderIcon(COLUMN_CLOUD_STATUS, BG_TImageIcon.LoadImageFor("cloud_template"));
									oAddedColumn.setMinWidth(34);
									oAddedColumn.setMaxWidth(34);
									oAddedColumn.setWidth(34);
									oAddedColumn.setCellRenderer(new CloudStatusRenderer());									

								}
								break;

								case COLUMN_MASTER_LOCATION:
								{
									oAddedColumn.setMinWidth(30);
									oAddedColumn.setResizable(true);									
									oAddedColumn.setCellRenderer(new DefaultRenderer());
								}
								break;
								
								case COLUMN_LOCKED_BY:
								{
									oAddedColumn.setMinWidth(30);
									oAddedColumn.setResizable(true);									
									oAddedColumn.setCellRenderer(new UserRenderer());
								}
								break;
								
						}
					}
		}
		
		// default column visiblity
		if (COLUMN_MASTER_LOCATION < getModel().getColumnCount() && mColumnSelector.isColumnShowable(COLUMN_MASTER_LOCATION))
		{
			BG_TColumnUtilities.hideColumn(this,COLUMN_MASTER_LOCATION);
		}
		if (COLUMN_LOCKED_BY < getModel().getColumnCount())
		{
			BG_TColumnUtilities.hideColumn(this,COLUMN_LOCKED_BY);
		}
		
		// Runs after the columns exist, because it selects a column header.
		restoreColumnSorting();
		
		// define context menu
		BG_TColumnSelectionPopupMenu oPM = new BG_TColumnSelectionPopupMenu(mColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(),oPM);
		
		
		// add F5 and menu shortcut + R keys to input map
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5,0),"refresh");
 getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_R,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"refresh");

		// add action to action map		
		getActionMap().put("refresh",new RefreshAction());
		
	}
	
	/**
	 * Deletes the selected tickets and then reloads only what changed. If both local tickets (no
	 * job folder in the name) and job-folder tickets were deleted, everything is recalled; if only
	 * one kind was deleted, only that group is reloaded. Reload errors are printed, and nothing is
	 * reloaded when no ticket was deleted.
	 */
	protected void DeleteSelectedTickets()
	{
		List<String> aDeleted = deleteSelectedTickets();
		if (aDeleted != null && aDeleted.size() > 0)
		{
			boolean bIsLocal = false;
			boolean bIsJF = false;
			
			for (String sName: aDeleted)
			{
				String sJF = TGFS_TTicket.JobFolderFromTicketName(sName);
				if (sJF == null)
				{
					bIsLocal = true;
				}
				else
				{
					bIsJF = true;
				}	
			}
			
			TGFS_TTicketSelectionModel oTTS = ((TGFS_TTicketSelectionModel) getModel());
			try
			{
				if (bIsLocal && bIsJF)
				{
					oTTS.Recall();
				}
				else if (bIsLocal)
				{
					oTTS.RecallGTickets(true);
					}
				else if (bIsJF)
				{
					oTTS.RecallJFTickets(true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Deletes the selected tickets by the user.
	 * @return the successfully deleted tickets
	 */
 private List<String> deleteSelectedTickets() {
		List<String> aTickets;
		String sTicketName;
		boolean bIsLocked, bIsUserTicket;
		BG_TUserInfo oLockedByUser;
  
   String sJF=null;
		int nOption;

		int[] aRows = getSelectedRows();
		if (aRows.length == 0)
		{
			Toolkit.getDefaultToolkit().beep();
			return new ArrayList<String>();
		}
    
		// Ask for confirmation
		TGFS_TTicketSelectionModel oTTS = (TGFS_TTicketSelectionModel) getModel();
		// Any dialog answer other than 0 cancels. A locked ticket gets the "delete anyway" version
		// of the dialog, which is called with the extra arguments null and true.
		if (aRows.length == 1)
		{
			sTicketName = TGFS_TTicket.ShortTicketName(oTTS.getFullTicketNameAt(aRows[0]));
   if (oTTS.isLockedAt(aRows[0]))
   {
    nOption = Msg.yesc(this,
     Loc.translate("tgf.message.LOCKED_TICKET_DELETE_CONFIRM",sTicketName), 
     Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), 
     Loc.translate("applications.caption.DELETE_ANYWAY"),null,true);
    if (nOption != 0)
    {
     return new ArrayList<String>();
    }
   }
   else
   {
			nOption = Msg.yesc(this,
			 Loc.translate("tgf.message.TICKET_DELETE_CONFIRM",sTicketName), 
			 Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), 
    Loc.translate("applications.caption.DELETE"));	
			if (nOption != 0)
			{
				return new ArrayList<String>();
			}
   }
  }
  else
  {
			// Picks the stronger warning when any selected row is locked by another user (and the
			// current user is not an administrator) or is locked with no known holder; the scan
			// stops at the first such row.
			boolean bLocked = false;
			for (int iRow : aRows)
			{
				boolean bL = oTTS.isLockedAt(iRow);
				BG_TUserInfo oLBY = oTTS.getLockedByAt(iRow);
				if (bL && oLBY != null)
    {
					if (BG_TPerm.IsAdministrator() || oLBY.equals(UserInfo.Who()))
      {
       // locked by the current user or deletable by an administrator
      }
      else
      {
       bLocked = true;
       break;
      }
				}
				else if (bL)
				{
					bLocked = true;
					break;
				}
			}
			
   if (bLocked)
   {
    nOption = Msg.yesc(this,
     Loc.translate("tgf.message.LOCKET_TICKETS_DELETE_CONFIRM"), 
     Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), 
     Loc.translate("applications.caption.DELETE_ANYWAY"),null,true);
    if (nOption != 0)
    {
     return new ArrayList<String>();
    }
   }
   else
   {
    nOption = Msg.yesc(this,
     Loc.translate("tgf.message.TICKETS_DELETE_CONFIRM"), 
     Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), 
     Loc.translate("applications.caption.DELETE"));
    if (nOption != 0)
    {
     return new ArrayList<String>();				
    }
   }
  }
		
  // Find removeable tickets
  aTickets = new ArrayList<String>(aRows.length);
		for (int iRow = 0 ; iRow < aRows.length ; iRow++)
		{			
			int iRowIndex = aRows[iRow];
			sTicketName = oTTS.getFullTicketNameAt(iRowIndex);
			sJF=TGFS_TTicket.JobFolderFromTicketName(sTicketName);
			bIsUserTicket = !TGFS_TTicket.IsDefaultTicketName(sTicketName); 
			
			if (sJF==null && !bIsUserTicket) continue;   // ignore default JOBTicket names
			
			bIsLocked = oTTS.isLockedAt(iRowIndex);
			oLockedByUser = oTTS.getLockedByAt(iRowIndex);

			// a locked ticket can only be deleted by the user holding
			// the lock or by an administrator
			if (bIsLocked && (oLockedByUser == null || 
				(!BG_TPerm.IsAdministrator() && !oLockedByUser.equals(UserInfo.Who()))))
			{
				continue;
			}			
			
			aTickets.add(sTicketName);
		}
		
		// Start deleting ...
		List<String> aDeletableTickets = new ArrayList<String>();
		// A permission failure shows a message and stops the loop, and tickets deleted so far stay
		// in the result. Any other failure asks whether to go on; option 0 moves on to the next
		// ticket, anything else stops.
		for (String sT : aTickets)
		{
			try
			{
    sJF=TGFS_TTicket.JobFolderFromTicketName(sT);
				// Without the general right, local tickets fail right away; job-folder tickets
				// still need the job-ticket right.
				if (!BG_TPerm.UAR(TGFS_TBTicketTable.sUAR))
				{
					if (sJF==null) throw new BG_EUARException(TGFS_TBTicketTable.sUAR);
    if (!BG_TPerm.UAR(TGFS_TBTicketTable.sJobTicketUAR)) throw new BG_EUARException(TGFS_TBTicketTable.sJobTicketUAR);
				}
				TGFS_TTicket.DeleteTicket(sT);
				aDeletableTickets.add(sT);
			}
			catch (BG_EUARException e)
			{
				BG_EUARException.Msg(this,e);
				break;
			}
			catch (Throwable t)
			{
				t.printStackTrace();

				nOption = Msg.yesc(this,
				 Loc.translate("tgf.message.COULD_NOT_DELETE_TICKET",TGFS_TTicket.ShortTicketName(sT)), 
				 Loc.translate("tgf.message.REASON_INFO",t.toString()),
				 Loc.translate("applications.caption.CONTINUE"));
				if (nOption == 0)
				{
					continue;
				}
				break;				
			}
		}
  return aDeletableTickets;
 }
	
	
	/**
	 * Restores the column sorting based on the last stored setting.
	 */
	private void restoreColumnSorting()
	{
		boolean bAsc = true;
		int iCol = 1; // Default column to sort
		switch (TGFS_TTicketSelectionModel.GetPreviousSortOrder())
		{
			case 0:
			{
				// sort by task type
				iCol= 2;
			}
			break;			
			case 1:
				{
					// sort by task type, descending
					iCol = 2;
					bAsc = false;
				}
				break;
			case 3:
			{
				bAsc = false;
			}	
			break;
			default:
				break;
		}
		if (bAsc && getSortOrder(iCol).equals(BG_TTable.SortOrder.DESCENDING))			
		{
			// toggle sort order
			toggleSortOrder(iCol);
		}		
 		// select current sort header
		selectColumnHeader(iCol);
	}
	
	
	/**
	 * Remembers the selected ticket by full name and task name, because sorting changes the row
	 * indexes. After the model has sorted, the same ticket is reselected through
	 * SetSelectedTicket.
	 */
	private void sortColumn(int iCol,Boolean bAsc)
	{
		TGFS_TTicketSelectionModel oTTS =  (TGFS_TTicketSelectionModel) getModel();
				
		// make sure we can preserve selection		
		String sFullTicketName = null; 
		String sAction = null;
		
		int iRow = getSelectedRow();
		if (iRow >= 0)
		{		
			sFullTicketName = oTTS.getFullTicketNameAt(iRow);
			sAction = oTTS.getTaskNameAt(iRow);
		}
		
		// do sort, model should notify this class ....
		oTTS.SortByColumn(iCol,bAsc);		
		
		if (sFullTicketName != null && sAction != null)
		{
			try
			{
				SetSelectedTicket(sFullTicketName,sAction);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Searches in the column whose header is selected and does nothing when no header is selected.
	 * When that column sorts descending, rows are scanned from last to first. iS records the first
	 * scanned row whose value is not less than the text (ignoring case), and iE records the first
	 * row that starts with the text. The target is iE, otherwise iS, otherwise row 0. For example,
	 * with text "ma" and ascending values "Alpha", "Beta", "Main", both give row 2; with text "mz"
	 * and the same values, the table jumps to row 0.
	 */
	private void jumpTo(String sText)
	{
		if (sText == null)
		{
			return;			
		}
		int iC = getSelectedColumnHeader();

		if (iC >= 0)
		{			
   BG_IFormatter oFormatter = mFormatter;

   int iS = -1; // first row not sorting before the text
   int iE = -1; // first row starting with the text
   
   boolean bDesc = getSortOrder(getSelectedColumnHeader()).equals(BG_TTable.SortOrder.DESCENDING);
    
   int iFirst = bDesc ? getRowCount()-1 : 0;
   int iLast = bDesc ? -1: getRowCount();
    
   int iStep = bDesc ? -1: +1;
    
   for (int i = iFirst; i != iLast; i += iStep)
   {
    String sValue = oFormatter.getString(getModel().getValueAt(i, getSelectedColumnHeader()));
    
				if (sText.compareToIgnoreCase(sValue) <= 0 && iS < 0)
    {
					iS = i;      
    }
				// regionMatches returns false when the value is shorter than the text, so only
				// genuine prefixes set iE.
				if (sText.regionMatches(true, 0, sValue, 0, sText.length()))
    {
     iE = i;
     break;
    }
   }
   
			int iT = iE >= 0 ? iE : iS >= 0 ? iS : 0;
  
				// adjust selection and scroll to
			ensureRowIsVisible(iT);
   getSelectionModel().setSelectionInterval(iT, iT);
  }  
 }  
	
	/**
	 * The ticket name column can never be hidden. The icon and locked-by columns are never offered
	 * in the selector. The cloud status and master-location columns are offered only when the
	 * "aecloudenable" flag is set. The length checks let models with fewer columns skip the
	 * optional columns.
	 */
	private class ColumnSelector extends BG_TDefaultColumnSelector {
  public ColumnSelector(JTable oT,TableColumn[] aColumn)
  {
   super(oT,aColumn);
   
   setColumnHidable(COLUMN_TICKET_NAME,false);
   setColumnShowable(COLUMN_ICON,false);
			
			if (COLUMN_LOCKED_BY < aColumn.length)
			{
				setColumnShowable(COLUMN_LOCKED_BY,false);
			}
			if (!BG_TPerm.FlexInfo("aecloudenable"))
			{
				if (COLUMN_CLOUD_STATUS < aColumn.length)
				{
					setColumnShowable(COLUMN_CLOUD_STATUS, false);
				}
				if (COLUMN_MASTER_LOCATION < aColumn.length)
				{
					setColumnShowable(COLUMN_MASTER_LOCATION, false);
				}
			}
  }
 }

 
 
 /**
  * Type-ahead search: keys typed within GRACE_PERIOD milliseconds of the previous key extend the
  * search text, otherwise the search starts over. For example, "m" followed by "a" 300 ms later
  * searches for "ma", while "a" typed 1.5 s later searches for just "a".
  */
 private class KeyHandler extends KeyAdapter
 {
 	private static final long GRACE_PERIOD = 1000L;
  
  private long lastTyping;
  private String searchText;
  
  public KeyHandler()
  {
   super();
  }
  
  public void keyPressed(KeyEvent oE)
  {
			// Keys that produce no character, such as arrows or function keys, are ignored.
			if (oE.getKeyChar() == KeyEvent.CHAR_UNDEFINED)
			{
				return;
			}
   // ignore modifiers
   if (oE.isAltDown() || oE.isControlDown() || oE.isMetaDown())
   {
    return;
   }
   // no control keys
   boolean b = Character.isISOControl(oE.getKeyCode());		
   if (b)
   {
    return;
   } 
   
			// Modifier value 1 is the shift mask, so only unmodified and shift-only keys continue.
			if (oE.getModifiers() != 0 && oE.getModifiers() != 1)
   {
    return;
   }
   
   if (searchText == null || System.currentTimeMillis() - lastTyping > GRACE_PERIOD)
   {
    // restart from scratch
    searchText = new String();
   }
   
   searchText += oE.getKeyChar();

   jumpTo(searchText);
   
   // The time is stored after the search, so the grace period runs from when the previous key was
   // handled.
   lastTyping = System.currentTimeMillis();
  }
 }
 
 /**
  * Runs the registered ticket monitor's refresh before Recall reloads the model; any error is
  * printed.
  */
 private class RefreshAction extends AbstractAction {

 	public void actionPerformed(ActionEvent e) {
 		try
			{
				TGFS_TTicketMonitor oTM = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());
				oTM.refresh();
				Recall();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
 	}
 	
 }
 
 
 /*
  * Handles clicking on table headers to accomplish ascending and descending sorting. 
  */
 private class HeaderSelectionHandler implements PropertyChangeListener {

   /**
    * Creates a new instance.
    */
   public HeaderSelectionHandler() {
   }

   /**
    * Re-sorts on a change of either the selected header or its sort order. Any order other than
    * ASCENDING is treated as descending.
    */
   public void propertyChange(PropertyChangeEvent e) {
			String sP = e.getPropertyName();
   if (sP.equals("selectedColumnHeader") || sP.equals("sortOrder"))
		{
			int iCol = getSelectedColumnHeader();
			boolean bAsc = getSortOrder(iCol).equals(BG_TTable.SortOrder.ASCENDING);
   
			sortColumn(iCol,bAsc);
   }
  }
 }
 
	/**
	 * Maps cloud status keys to localized text. A null or empty status gives an empty string, and
	 * a key that is not in the map gives null.
	 */
	private class CloudStatusProvider implements BG_IFormatter<String> {
	
		private Map<String, String> mCloudStatus;
		
		public CloudStatusProvider() {
			mCloudStatus = new HashMap<String, String>();
			mCloudStatus.put("", Loc.translate("tgf.cloudstatus.unmatched"));
			mCloudStatus.put("Synced", Loc.translate("tgf.cloudstatus.synced"));
			mCloudStatus.put("Updated", Loc.translate("tgf.cloudstatus.updated"));
			mCloudStatus.put("Outdated", Loc.translate("tgf.cloudstatus.outdated"));
			mCloudStatus.put("NeedsResolving", Loc.translate("tgf.cloudstatus.needsresolving"));
			mCloudStatus.put("Removed", Loc.translate("tgf.cloudstatus.removed"));
		}
		
		@Override
		public String getString(String sLogicalData) {
			if (sLogicalData == null || sLogicalData.isEmpty())
				return "";
			else
				return mCloudStatus.get(sLogicalData);
		}
		
	}
	
	/**
	 * Maps cloud status keys to icons; a null or empty status gives no icon. The prototype is an
	 * empty icon the size of the "Synced" icon, passed with height first and then width.
	 */
	private class CloudIconProvider implements BG_IIconProvider<String> {
		
		private Map<String, BG_TImageIcon> iCloudIcons;
		private Icon iEmptyIcon;
		
		public CloudIconProvider() {
			iCloudIcons = new HashMap<String, BG_TImageIcon>();
			iCloudIcons.put("Synced", BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_in_cloud_template"));
			iCloudIcons.put("Updated", BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_needs_tobe_uploaded_template"));
			iCloudIcons.put("Outdated", BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_needs_tobe_downloaded_template"));
			iCloudIcons.put("NeedsResolving", BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_needs_resolving_template"));
			iCloudIcons.put("Removed", BG_TImageIcon.LoadImageFor("resource_cloud_status_4list_is_removed_template"));
			BG_TImageIcon iSampleIcon = iCloudIcons.get("Synced");
			iEmptyIcon = BG_TImageIcon.GetEmptyIcon(iSampleIcon.getIconHeight(), iSampleIcon.getIconWidth());
		}
		
		@Override
		public Icon getIcon(String sLogicalData) {
			if (sLogicalData == null || sLogicalData.isEmpty())
				return null;
			else
				return iCloudIcons.get(sLogicalData);
		}

		@Override
		public Icon getPrototypeIcon() {
			return iEmptyIcon;
		}

	}
 
	/**
	 * Shows the cloud status as an icon from CloudIconProvider and text from CloudStatusProvider,
	 * with template images drawn at 0.75 opacity.
	 */
	private class CloudStatusRenderer extends BG_TTextTableRenderer<String>
	{
		
		public CloudStatusRenderer() {
			super(null, new CloudIconProvider(), new CloudStatusProvider());
			setTemplateOpacity(0.75F);
		}
		
	}
 
 /**
  * Formats dates with SimpleDateFormat's default pattern for the default locale; a null cell
  * passes null on, and any value that is not a Date fails the cast.
  */
 private class DateRenderer extends BG_TDefaultTableCellRenderer
 {
 	private DateFormat mDateFormat;
  
  public DateRenderer()
  {
   super();
   mDateFormat = new SimpleDateFormat();
  }
  
  public Component getTableCellRendererComponent(JTable oTable, Object oValue, boolean bSel, boolean bFocus, int iR, int iC)
  {
   Date oDate = (Date) oValue;
   String sValue = null;
   if (oDate != null)
   {
    sValue = mDateFormat.format(oDate);
   }
   return super.getTableCellRendererComponent(oTable, sValue, bSel, bFocus, iR, iC);
  }
 } 
 
 /**
  * Used for both the changed-by and locked-by columns; it shows the user's toString2 text, or
  * passes null on for an empty cell.
  */
 private class UserRenderer extends BG_TDefaultTableCellRenderer {
  public UserRenderer()
  {
   super();
  }
  public Component getTableCellRendererComponent(JTable oTable, Object oValue, boolean bSel, boolean bFocus, int iR, int iC)
  { 
   BG_TUserInfo oUser = (BG_TUserInfo) oValue;
   String sValue = null;
   if (oUser != null)
   {
    sValue = oUser.toString2();    
   }  
   return super.getTableCellRendererComponent(oTable, sValue, bSel, bFocus, iR, iC);
  }
 }
 
	/**
	 * Chooses its behaviour by model column, so it stays correct after the user reorders columns.
	 * The icon column shows the cell's icon. The ticket name column gets a state icon: ticket icon
	 * 1 when the row has tags, 2 when it is locked, and 0 otherwise. All other columns show the
	 * cell value as text.
	 */
	private static class DefaultRenderer extends BG_TDefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable oT,Object oValue,boolean bIsSelected,boolean bHasFocus,int iRow,int iColumn)
		{
			super.getTableCellRendererComponent(oT,oValue,bIsSelected,bHasFocus,iRow,iColumn);
			
	  int iMcol = oT.convertColumnIndexToModel(iColumn);
  
			BG_TImageIcon oI = null;
  TGFS_TTicketSelectionModel oTTS = (TGFS_TTicketSelectionModel) oT.getModel(); 
  
			switch (iMcol)
			{
				case COLUMN_ICON:
				{
					oI = (BG_TImageIcon) oValue;
					setIcon(oI);
					setHorizontalAlignment(LEFT);
				}
					break;
				case COLUMN_TICKET_NAME:
				{
					setText((String)oValue);
					setHorizontalAlignment(LEFT);
					// get state: tagged, locked or unlocked
     String sTags = (String) oTTS.getRawValueAt(iRow,COLUMN_TAGS);
     if (sTags != null)
     {
      oI = TGFS_TTicketSelectionModel.GetTicketIcon(1);
     }
					else if (oTTS.isLockedAt(iRow))
				{
     oI = TGFS_TTicketSelectionModel.GetTicketIcon(2);
				}
				else
				{
     oI = TGFS_TTicketSelectionModel.GetTicketIcon(0);
    }
    setIcon(oI);  
}
				break;
				default:
				setText((String)oValue);
				setHorizontalAlignment(LEFT);
					break;
			}
			
			return this;
		}
	}
	
	/**
	 * Shows a checkmark only when the value is the string "1", never any text, and centres it. The
	 * selection-coloured checkmark is used unless the table paints its inactive selection and is
	 * not active at the moment.
	 */
	private static class PublicRenderer extends BG_TDefaultTableCellRenderer {
		private static Icon sPublicIcon = null;
		private static Icon sSelectedPublicIcon = null;
		
		public PublicRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable oTable, Object oValue, boolean bIsSelected, boolean bHasFocus, int iRow, int iColumn) {
			super.getTableCellRendererComponent(oTable, oValue, bIsSelected, bHasFocus, iRow, iColumn);
			
			if ("1".equals(oValue)) {
				if (bIsSelected) {
					Boolean bPaintInactiveSelection = (Boolean) oTable.getClientProperty("paintInactiveSelectionBackground");
					
					if (bPaintInactiveSelection == null || !bPaintInactiveSelection || BG_TFocusColor.isActive(oTable)) {
						setIcon(getSelectedPublicIcon(oTable));							
					} else {
						setIcon(getPublicIcon(oTable));							
					}
				} else {
					setIcon(getPublicIcon(oTable));
				}
			} else {
				setIcon(null);
			}
						
			setText(null);
			setHorizontalAlignment(CENTER);
			
			return this;
		}

		/**
		 * Fills an image with the table's foreground colour; the DST_IN composite then keeps that
		 * colour only where the checkmark is opaque, which recolours the checkmark's shape. The
		 * result is cached in a static field on first use, so the colour comes from the first
		 * table that renders it.
		 */
		private static Icon getPublicIcon(JTable oTable) {
			if (sPublicIcon == null) {				
				BG_TImageIcon oOrigIcon = BG_TImageIcon.LoadImageFor("checkmark.gif");						

				BufferedImage oImage = new BufferedImage(oOrigIcon.getIconWidth(), oOrigIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D oGraphics2D = oImage.createGraphics();
				oGraphics2D.setColor(oTable.getForeground());
				oGraphics2D.fillRect(0, 0, oOrigIcon.getIconWidth(), oOrigIcon.getIconHeight());
				oGraphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
				oGraphics2D.drawImage(oOrigIcon.getImage(), 0, 0, null);
				oGraphics2D.dispose();
				
				sPublicIcon = new ImageIcon(oImage);
			}
		
			return sPublicIcon;
		}
		
		/**
		 * Same tinting as getPublicIcon but with the selection foreground colour, cached
		 * separately.
		 */
		private static Icon getSelectedPublicIcon(JTable oTable) {
			if (sSelectedPublicIcon == null) {
				BG_TImageIcon oOrigIcon = BG_TImageIcon.LoadImageFor("checkmark.gif");						

				BufferedImage oImage = new BufferedImage(oOrigIcon.getIconWidth(), oOrigIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D oGraphics2D = oImage.createGraphics();
				oGraphics2D.setColor(oTable.getSelectionForeground());
				oGraphics2D.fillRect(0, 0, oOrigIcon.getIconWidth(), oOrigIcon.getIconHeight());
				oGraphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
				oGraphics2D.drawImage(oOrigIcon.getImage(), 0, 0, null);
				oGraphics2D.dispose();
				
				sSelectedPublicIcon = new ImageIcon(oImage);
			}
		
			return sSelectedPublicIcon;
		}
		
	}
	
	/**
	 * The localized labels and the warning icon are loaded once, when the class is initialized.
	 */
	private static class TaskTypeRenderer extends BG_TAttributedTableCellRenderer
	{
		private static final String sSoonOutdatedLoc = Loc.translate("tgf.col.tasktype.SOON_OUTDATED");
		private static final String sOutdatedLoc = Loc.translate("tgf.col.tasktype.OUTDATED");
		private static final Icon sWarningIcon = BG_TImageIcon.LoadImageFor("rule-warning-list");
		
		public TaskTypeRenderer() {
			// Automatic tooltips are turned off because the tooltip is set explicitly at the end
			// of each render.
			setAutoCreateDefaultToolTipText(false);
			setHorizontalAlignment(LEFT);		
			setHorizontalTextPosition(LEFT);
		}
		
		public Component getTableCellRendererComponent(JTable oT,Object oValue,boolean bIsSelected,boolean bHasFocus,int iRow,int iC) {
			super.getTableCellRendererComponent(oT,oValue,bIsSelected,bHasFocus,iRow,iC);
			
		 TGFS_TTicketSelectionModel oTTS = (TGFS_TTicketSelectionModel) oT.getModel();
		 // The text comes from raw model value 3, and the application is looked up from raw value
		 // 1.
		 String sTaskType = (String) oTTS.getRawValueAt(iRow, 3);
			TGF_TApplication oTGFA = TGFS_TActions.GetApplication((String) oTTS.getRawValueAt(iRow, 1));
			if (oTGFA.IsOutdated() || oTGFA.IsSoonOutdated())
			{
				String sInfoLoc = null;
				Icon oIcon = null;
				if (oTGFA.IsOutdated())
    {
					sInfoLoc = sOutdatedLoc;
					oIcon = sWarningIcon;
    }
				else
				{
					sInfoLoc = sSoonOutdatedLoc;
				}
				// For an outdated or soon-outdated application, the status text is appended after
				// two spaces, and only an outdated one gets the warning icon. The gray range
				// starts at length+1, so the second space and the status text are gray. For
				// example, "Print" plus "Outdated" gives "Print  Outdated", with positions 6 to 15
				// gray.
				String sLoc = sTaskType + "  " +sInfoLoc;
				if (!bIsSelected)
				{
					AttributedString oAS = new AttributedString(sLoc);
					oAS.addAttribute(TextAttribute.FOREGROUND, Color.GRAY, sTaskType.length()+1, sLoc.length());
					setAttributedText(oAS);
				}
				else
				{
					// A selected row gets plain text, so the normal selection colours apply to the
					// whole string.
					setAttributedText(null);
					setText(sLoc);
				}
				setIcon(oIcon);
			}
			else 
			{
					setAttributedText(null);
				setText(sTaskType);
				setIcon(null);
   } 
			
	 	String sLoc = (String) oValue;
			// A cell value containing '+' becomes the tooltip as it is; any other value uses the
			// default tooltip.
			if (sLoc != null && sLoc.indexOf('+') >= 0)
			{
				setToolTipText(sLoc);
			}
			else
			{
				setToolTipText(createDefaultToolTipText(oT, oValue, bIsSelected, bHasFocus, iRow, iC));
			}
			return this;
		}
	}
}
