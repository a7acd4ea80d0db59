/*
 * Sets up a seven-column to-do list table whose rows are TD_TTodoWrapper objects, read from model
 * column 0. Per-column formatters, renderers and comparators turn a wrapper into subject,
 * receiver, state, job, type and due-date text. The constructor configures the columns in index
 * order and gives them to one ColumnSelector, which backs both the header popup menu and the
 * column selection dialog. Row accessors cast the wrapper out of the model, and dispose detaches
 * renderers, editors and the model.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMultiLineToolTip;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;
import java.awt.Window;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class TD_TTable extends BG_TListTable<TD_TTodoWrapper> {
	/**
	 * View column indices used by the constructor; sColCount (7) is the number of columns, one
	 * past the last index.
	 */
	public static final short	sColIcon = 0;
	public static final short	sColSubject = 1;
	public static final short	sColReceiver = 2;
	public static final short	sColState = 3;
	public static final short	sColJobName = 4;
	public static final short	sColType = 5;
	public static final short	sColDueDate = 6;
	public static final short	sColCount = 7;

	private ColumnSelector  mColumnSelector;

	TD_TTable(TD_TTableModel aModel) {
		super(aModel);
	    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);
		getTableHeader().setReorderingAllowed(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		ArrayList<TableColumn> lTableColumnList = new ArrayList<TableColumn>();
		
		//------ Set the column count								
		setColumnCount(sColCount);
		
		//------ Column Formatters																	
		SubjectFormatter			lColSubjectFormatter = new SubjectFormatter();
		StateFormatter			lColStateFormatter = new StateFormatter();	
		JobNameFormatter			lColJobNameFormatter = new JobNameFormatter();
		TypeFormatter			lColTypeFormatter = new TypeFormatter();

		//------ Column 0
		
		TableColumn lCol;
		
		lCol = getColumnModel().getColumn(sColIcon);
		lCol.setCellRenderer(new IconRenderer());
		// The header stays blank; ColumnSelector supplies a translated name for this column in its
		// menus.
		lCol.setHeaderValue(" ");
		// Equal minimum and maximum widths fix the icon column at 30 pixels.
		lCol.setMaxWidth(30);
		lCol.setMinWidth(30);
		lTableColumnList.add(lCol);
		
		//------ Column 1
	
		lCol = getColumnModel().getColumn(sColSubject);
		lCol.setCellRenderer(new BG_TTextTableRenderer(lColSubjectFormatter));
		lCol.setHeaderValue(Loc.translate("todo.column.subject"));
		lCol.setPreferredWidth(  250 );
		setComparator(sColSubject,  new BG_TTextComparator(lColSubjectFormatter));
		lTableColumnList.add(lCol);

		//------ Column 2
		
		lCol = getColumnModel().getColumn(sColReceiver);
		// Shows the same lowercase user id that OperatorFormatter gives the comparator, and adds a
		// tooltip for multi-line user info.
		lCol.setCellRenderer(new OperatorRenderer());
		lCol.setHeaderValue(Loc.translate("todo.column.to"));
		lCol.setPreferredWidth(   60 );
		setComparator(sColReceiver, new BG_TTextComparator(new OperatorFormatter()));
		lTableColumnList.add(lCol);

		//------ Column 3
		
		lCol = getColumnModel().getColumn(sColState);
		lCol.setCellRenderer(new BG_TTextTableRenderer(lColStateFormatter));
		lCol.setHeaderValue(Loc.translate("todo.column.state"));
		lCol.setPreferredWidth(  100 );
		setComparator(sColState, new BG_TTextComparator(lColStateFormatter));
		lTableColumnList.add(lCol);

		//------ Column 4
		
		lCol = getColumnModel().getColumn(sColJobName);
		lCol.setCellRenderer(new BG_TTextTableRenderer(lColJobNameFormatter));
		lCol.setHeaderValue(Loc.translate("todo.column.job"));
		lCol.setPreferredWidth( 120 );
		setComparator(sColJobName, new BG_TTextComparator(lColJobNameFormatter));
		lTableColumnList.add(lCol);

		//------ Column 5 

		lCol = getColumnModel().getColumn(sColType);
		lCol.setCellRenderer(new BG_TTextTableRenderer(lColTypeFormatter));
		lCol.setHeaderValue(Loc.translate("todo.column.type"));
		lCol.setPreferredWidth( 111);
		setComparator(sColType, new BG_TTextComparator(lColTypeFormatter));
		lTableColumnList.add(lCol);
		
		//------ Column 6 

		lCol = getColumnModel().getColumn(sColDueDate);
		lCol.setCellRenderer(new DueDateDateRenderer());
		lCol.setHeaderValue(Loc.translate("todo.column.duedate"));
		lCol.setPreferredWidth(   60 );
		// Sorts by the Date value rather than the rendered text, so the order follows time and not
		// the locale-formatted string.
		setComparator( sColDueDate,      new DueDateComparator() );
		lTableColumnList.add(lCol);
		
		// Every row shows the same icon, so this column is excluded from sorting.
		setSortable(sColIcon, false);

		
		// The array keeps the insertion order, columns 0 to 6, which is the order the selector
		// receives.
		TableColumn[] lColumns = new TableColumn[lTableColumnList.size()];
		lTableColumnList.toArray(lColumns);
		
		// One selector instance serves the header popup menu and showColumnSelectionDialog, so
		// both change the same visibility state.
		mColumnSelector = new ColumnSelector(this, lColumns);
		BG_TColumnSelectionPopupMenu lMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), lMenu);
	}

	public TD_TTodoWrapper getSelectedTodo() {
        int[] r = getSelectedRows();
        if (r.length != 1)
            return null;

        return getTodo(r[0]);
	}

	/**
	 * aRow goes to the model unchanged, and the column 0 value is cast to the wrapper.
	 */
	public TD_TTodoWrapper getTodo(int aRow) {
        return (TD_TTodoWrapper) getModel().getValueAt(aRow, 0);
	}

	/**
	 * The result follows the order of aRows, one entry per index, duplicates included; an empty
	 * array gives an empty list.
	 */
	public List<TD_TTodoWrapper> getTodos(int[] aRows) {
        TableModel lModel = getModel();
        ArrayList<TD_TTodoWrapper> l = new ArrayList<TD_TTodoWrapper>(aRows.length);

        for (int row : aRows)
            l.add((TD_TTodoWrapper) lModel.getValueAt(row, 0));

        return l;
	}

    /**
     * Swing calls this each time it shows a tooltip for the table, so cell tooltips such as the
     * receiver's appear in a BG_TMultiLineToolTip.
     */
    public JToolTip createToolTip() {
        JToolTip lTip = new BG_TMultiLineToolTip("\n");
        lTip.setComponent(this);
        return lTip;
    }
    
    public void showColumnSelectionDialog()
    {
    	// The dialog is owned by the window that contains this table.
    	Window lMainWindow = BGUtilities.WindowForComponent(this);
    	BG_TColumnSelectionDialog lColDialog = new BG_TColumnSelectionDialog(lMainWindow, mColumnSelector);
    	lColDialog.ShowDialog();
    }

  /**
   * First clears every column's editor and renderer, then swaps in an empty DefaultTableModel so
   * the table no longer refers to the to-do model.
   */
  public void dispose() {

    for (int i=0;i<getColumnModel().getColumnCount();++i)
    {
      TableColumn lColumn = getColumnModel().getColumn(i);
      lColumn.setCellEditor(null);
      lColumn.setCellRenderer(null);
    }
        
    setModel(new DefaultTableModel());
  }
	

	private class SubjectFormatter implements BG_IFormatter<TD_TTodoWrapper> {
		public String getString(TD_TTodoWrapper aTodo) {
			String lSubjectText = " ";

			if (aTodo != null) {
				String lSubject = aTodo.getSubject();
				if (lSubject != null) {
					java.util.Vector<String> lArgs = aTodo.getSubjectArgs();
					lSubjectText = TD_TLocalization.translateV(lSubject, lArgs);
				}
			}
			return lSubjectText;
		}
	}

	private class OperatorFormatter   implements BG_IFormatter<TD_TTodoWrapper> {
		public String getString(TD_TTodoWrapper aTodo) {
			String lOpText = " ";
			if (aTodo != null) {
				BG_TUserInfo lUserInfo = aTodo.getReceiver();
				if (lUserInfo != null) {
					lOpText = lUserInfo.GetUserId().toLowerCase();
				}
			}
			return lOpText;
		}
	}

	private class StateFormatter  implements  BG_IFormatter<TD_TTodoWrapper> {
		/**
		 * Translated labels indexed by state: 0 waiting, 1 busy, 2 done.
		 */
		private String[] iStates;
		
		public StateFormatter()
		{
			iStates = new String[3];
			iStates[0] = Loc.translate("todo.state.waiting");
			iStates[1] = Loc.translate("todo.state.busy");
			iStates[2] = Loc.translate("todo.state.done");
		}

        public String getString(TD_TTodoWrapper aTodo) {
			short state = 0;
			if (aTodo != null) {
				state = (short) Math.min(aTodo.getState(), 2);
			}
			if (state < 0) {
				state = 0;
			}
			return iStates[state];
		}
	}

	private class JobNameFormatter  implements BG_IFormatter<TD_TTodoWrapper> {
		public String getString(TD_TTodoWrapper aTodo) {
			if (aTodo != null) {
				String lRv = aTodo.getJobName();
				if (lRv == null) {
					lRv = "";
				}
				return lRv;
			}
			else {
				return "";
			}
		}
	}

	private class TypeFormatter  implements  BG_IFormatter<TD_TTodoWrapper> {
		private HashMap<String, String> mLocalizedTypes;

		public TypeFormatter() {
			mLocalizedTypes = new HashMap<String, String>();
			// "CheckPoint" is put twice and the later put replaces the first, so it maps to the
			// td.type.checkpoint text while "MilestoneAction" keeps td.type.msaction.
			mLocalizedTypes.put("CheckPoint",      Loc.translate("td.type.msaction"));
			mLocalizedTypes.put("MilestoneAction", Loc.translate("td.type.msaction"));
			mLocalizedTypes.put("JobAction",       Loc.translate("td.type.jobaction"));
			mLocalizedTypes.put("UserAction",      Loc.translate("td.type.useraction"));
			mLocalizedTypes.put("RedAlert",        Loc.translate("td.type.redalert"));
			mLocalizedTypes.put("CheckPoint",      Loc.translate("td.type.checkpoint"));
		}

        public String getString(TD_TTodoWrapper aTodo) {
			String lType = aTodo.getType();
			String lTranslation = mLocalizedTypes.get(lType);
			if (lTranslation != null) {
				lType = lTranslation;
			}
			return lType;
		}
	}

	private class DueDateComparator implements Comparator<TD_TTodoWrapper> {
        /**
         * Null due dates sort before any date: (null, date) gives -1, (date, null) gives 1 and two
         * nulls give 0; otherwise Date.compareTo orders by time.
         */
        public int compare(TD_TTodoWrapper aLeft, TD_TTodoWrapper aRight) {
			Date lDueDate = aLeft.getDueDate();
			Date lOtherDueDate = aRight.getDueDate();
			if (lDueDate == null  &&  lOtherDueDate == null) {
				return 0;
			}
			else if (lDueDate == null) {
				return -1;
			}
			else if (lOtherDueDate == null) {
				return 1;
			}
			else {
				return lDueDate.compareTo(lOtherDueDate);
			}
		}
	}


	private class IconRenderer extends BG_TDefaultTableCellRenderer {
		private Icon mTodoIcon;

		IconRenderer() {
			// Loaded once per renderer and reused for every row.
			mTodoIcon = BG_TImageIcon.LoadImageFor("todo_action_16x16");
		}

        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object aObject, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
            // The base call runs first, so the icon, text, alignment and border set below override
            // whatever it applied.
            super.getTableCellRendererComponent(aTable, aObject, aIsSelected, aHasFocus, aRow, aColumn);
			setIcon(mTodoIcon);
			setText(null);
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
			// Adds 1 pixel of padding above and below, wrapped around the border the base call
			// left.
			setBorder(new CompoundBorder(getBorder(), new EmptyBorder(1, 0, 1, 0)));
			
			return this;
		}
	}

	private class ColumnSelector  extends  BG_TDefaultColumnSelector 
	{
        public ColumnSelector(JTable aTable, TableColumn[]  aColumns)
		{
			super(aTable, aColumns);
			
			// The subject column cannot be hidden through the selector, so it stays visible.
			setColumnHidable(sColSubject, false);
			// Gives the icon column a translated name in the selector, since its header text is
			// blank.
			setColumnHeaderText(sColIcon,Loc.translate("todo.column.icon"));
		}
	}

	private class DueDateDateRenderer  extends  BG_TDefaultTableCellRenderer 
	{
        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object aObject, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
		{
            super.getTableCellRendererComponent(aTable, aObject, aIsSelected, aHasFocus, aRow, aColumn);

            String lString = "";
            String lTool   = "";
            if (aObject instanceof TD_TTodoWrapper) 
			{
                TD_TTodoWrapper lTodo = (TD_TTodoWrapper) aObject;
                Date lDueDate = lTodo.getDueDate();
                if (lDueDate != null) 
				{
                    // Formatters use the default locale and are created on each render; the cell
                    // shows the SHORT date and time and the tooltip shows the LONG form.
                    lString = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(lDueDate);
                    lTool   = DateFormat.getDateTimeInstance(DateFormat.LONG,  DateFormat.LONG ).format(lDueDate);
                }
            }
            setText(lString);
            setToolTipText(lTool);

            return this;
        }
    }


    private class OperatorRenderer  extends BG_TDefaultTableCellRenderer 
	{
        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object aObject, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
		{
            super.getTableCellRendererComponent(aTable, aObject, aIsSelected, aHasFocus, aRow, aColumn);
			
            String lString = "";
            String lTipString  = "";
            if (aObject instanceof TD_TTodoWrapper) 
			{
                TD_TTodoWrapper lTodo = (TD_TTodoWrapper) aObject;
                BG_TUserInfo    lUser = lTodo.getReceiver();
                if (lUser != null) 
				{
                	// Same lowercase text as OperatorFormatter, which the receiver column sorts
                	// by.
                	lString = lUser.GetUserId().toLowerCase();
                	String lArgsString = lUser.toString();
                	// only show the user info as tooltip when it spans more than one line
                	if(lArgsString.indexOf('\n')>=0)
                	{
                		lTipString = lArgsString;
                	}
                }
            }

            setText(lString);
            // For a missing user or single-line user info, the tooltip stays the empty string.
            setToolTipText(lTipString);

            return this;
        }
    }

}
