package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class UPLC_TTable extends BG_TTable
	implements BG_IFreeable
{
// #############################################################################
// CONSTANTS
// #############################################################################

	/**
	 * The number of columns in the table model (not the number of columns shown!).
	 */
	private static final int COLUMN_COUNT = 24;

// #############################################################################
// VARIABLES
// #############################################################################

	/**
	 * The table model
	 */
	private TTableModel iTableModel;

	/**
	 * The column selector controls which columns are currently displayed. It also provides
	 * TableColumn objects for the available columns.
	 */
	private ColumnSelector iColumnSelector;

	/**
	 * The current list of sort columns. A negative column index means descending order.
	 */
	private short[] iSortedCols;

	/**
	 * Listener for changes to the table header selection
	 */
	private HeaderSelectionHandler iHeaderSelectionHandler;

	/**
	 * The current filter.
	 */
	private DB_TFilterSet iFilterSet;

	private PL_TProxyProvider iProxyProvider;

	private SN_TModel iTemplateModel;

	/**
	 * Used by the renderer to format dates.
	 */
	private DateFormat iDateFormatter = BG_TDateFormats.getTableInstance();

	/**
	 * The set of access points currently executing a BUC operation
	 */
	private Set<String> iBusyAccessPoints = new HashSet<>();

	/**
	 * The set of access points that have been validated and found to be invalid
	 */
	private Set<String> iInvalidAccessPoints = new HashSet<>();

	/**
	 * The set of warnings for invalid access points
	 */
	private Map<String, String> iInvalidAccessPointWarnings = new HashMap<>();

// #############################################################################
// CONSTRUCTORS
// #############################################################################

	/**
	 * Create a new instance of this class.
	 */
	UPLC_TTable(SN_TModel theTemplateModel)
	{
		iTemplateModel = theTemplateModel;
		// We want the selection to still be colored in the table, even when losing focus which
		// happens when the user opens a popup window for editing the record
		this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

		// Only allow the selection of a row = a record. No column or cell selection.
		setColumnSelectionAllowed(false);
		// Columns are built and added by hand below, so setModel must not regenerate them from the
		// model.
		setAutoCreateColumnsFromModel(false);
		getTableHeader().setReorderingAllowed(true);
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Build all table columns for all possible columns. This TableColumn object is necessary
		// to control column visibility and width, but where the column index remains constant.
		TableColumn[] tableColumns = new TableColumn[COLUMN_COUNT];
		iColumnSelector = new ColumnSelector(this, tableColumns);

		// Initial sort is ascending on model column 1, since a positive index means ascending.
		// refresh uses this until the header handler replaces it.
		iSortedCols = new short[1];
		iSortedCols[0] = 1;

		// Set a table model. This model must exist before configuring the columns.
		iTableModel = new TTableModel();
		this.setModel(iTableModel);

		// Set cell renderers
		DefaultRenderer defaultRenderer = new DefaultRenderer();
		// col is a short, so setIdentifier stores a Short. Any lookup by identifier must compare
		// against Short values, not Integer.
		for (short col = 0; col < COLUMN_COUNT; col++)
		{
			// Columns that are not showable are never given a TableColumn here, so their slots
			// stay empty and they cannot be shown from the header menu or dialog.
			if (iColumnSelector.isColumnShowable(col))
			{
				TableCellRenderer renderer = defaultRenderer;
				switch (col)
				{
					case 1:
						renderer = new AccessPointNameRenderer(new AccessPointIconProvider(), new AccessPointToolTipProvider());
						break;
					case 17:
						renderer = new AutomaticActionTableCellRenderer();
						break;
					case 12:
						renderer = new SN_TTableCellRenderer(iTemplateModel);
						break;
					case 13:
						renderer = new SN_TTableCellRenderer(iTemplateModel);
						break;
					default:
						break;
				}

				// Create a column. After creating the column, it must be added to the column model.
				TableColumn column = new TableColumn(col, getPreferredColumnWidth(col), renderer, null);
				column.setIdentifier(col);

				// Apply default column width overrides, if any.
				int preferredWidth = getPreferredColumnWidth(col);
				// A non-positive width means no override; the TableColumn keeps its own value.
				if (preferredWidth > 0)
				{
					column.setPreferredWidth(preferredWidth);
				}
				int maximumWidth = getMaximumColumnWidth(col);
				if (maximumWidth > 0)
				{
					column.setMaxWidth(maximumWidth);
				}
				int minimumWidth = getMinimumColumnWidth(col);
				if (minimumWidth > 0)
				{
					column.setMinWidth(minimumWidth);
				}

				// Add the column to the table column model, then remove it again so that this
				// application has control over which columns are visible.
				addColumn(column);
				// Save the column in the selector list.
				iColumnSelector.setTableColumn(col, column);
				removeColumn(column);
			}
		}
		// The columns visible by default
		addColumn(iColumnSelector.getTableColumn(1));
		addColumn(iColumnSelector.getTableColumn(2));
		addColumn(iColumnSelector.getTableColumn(4));
		addColumn(iColumnSelector.getTableColumn(10));
		addColumn(iColumnSelector.getTableColumn(16));
		addColumn(iColumnSelector.getTableColumn(17));

		// The monitored folder column is not sortable
		setSortable(9, false);
		// Make it so the table is initialised with the sorted columns
		selectColumnHeader(1);

		// Add a listener to the change of selection to link to the model
		iHeaderSelectionHandler = new HeaderSelectionHandler();
		this.addPropertyChangeListener(iHeaderSelectionHandler);

		// Add a popup menu for the table header
		BG_TColumnSelectionPopupMenu headerPopupMenu = new BG_TColumnSelectionPopupMenu(iColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), headerPopupMenu);
	}

// #############################################################################
// PUBLIC METHODS
// #############################################################################

	void setProxyProvider(PL_TProxyProvider theProxyProvider)
	{
		iProxyProvider = theProxyProvider;
		iTableModel.setProxyProvider(iProxyProvider);
	}

	/**
	 * When the user requests to view the list of displayed columns, a popup dialog is shown,
	 * using the column selector.
	 */
	public void showColumnSelectionDialog()
	{
		Window window = BGUtilities.WindowForComponent(this);
		BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(window, iColumnSelector);
		dialog.ShowDialog();
	}

	/**
	 * Mark the state of the access point whose ID is specified.
	 *
	 * @param theId The ID of the access point to mark as busy or not
	 * @param theBusyState The state to apply to the access point specified by the access point
	 * identifier
	 */
	public void setBusy(String theId, boolean theBusyState)
	{
		if (null == theId)
		{
			return;
		}

		if (theBusyState)
		{
			iBusyAccessPoints.add(theId);
		}
		else
		{
			iBusyAccessPoints.remove(theId);
		}

		// A change is repainted only when the access point is currently in the model cache; a row
		// of -1 means it is not cached, so nothing is drawn.
		int row = iTableModel.getRowForUniqueIDInCache(theId);
		if (-1 != row)
		{
			BUC_TPoint point = iTableModel.getObjectInCacheAt(row);
			if ((null != point) && (point.GetUniqueID().equals(theId)))
			{
				// Schedule a repaint for the first cell in the specified row
				repaint(getCellRect(row, 0, true));
			}
		}
	}

	/**
	 * Determine whether the specified access point is busy.
	 *
	 * @param theId the identifier associated with an access point
	 * @return true if the access point is busy, false if not
	 */
	public boolean isBusy(String theId)
	{
		return iBusyAccessPoints.contains(theId);
	}

	/**
	 * Clear all access points currently marked busy.
	 */
	public void clearBusyAccessPoints()
	{
		iBusyAccessPoints.clear();
	}

	/**
	 * Mark the state of the access point whose ID is specified.
	 *
	 * @param theId the ID of the access point to mark as valid or invalid
	 * @param theInvalidState true to mark the access point as invalid, false to mark it as valid
	 * @param theWarning the warning to associate with this access point if it is marked invalid. Will
	 * be ignored if the access point is marked valid. May be null.
	 */
	public void setInvalid(String theId, boolean theInvalidState, String theWarning)
	{
		if (null == theId)
		{
			return;
		}

		if (theInvalidState)
		{
			iInvalidAccessPoints.add(theId);
			// A null warning is stored as is; getInvalidWarning then returns null just as for a
			// valid point, and the tooltip falls back to the default text.
			iInvalidAccessPointWarnings.put(theId, theWarning);
		}
		else
		{
			iInvalidAccessPoints.remove(theId);
			iInvalidAccessPointWarnings.remove(theId);
		}

		// Repaint the whole table.
		repaint();
	}

	/**
	 * Determine whether the specified access point is invalid.
	 *
	 * @param theId the identifier associated with an access point
	 * @return true if the access point is invalid, false if not
	 */
	public boolean isInvalid(String theId)
	{
		return iInvalidAccessPoints.contains(theId);
	}

	/**
	 * Obtain the warning associated with the specified access point if any.
	 *
	 * @param theId the identifier associated with an access point
	 * @return the warning associated with the specified access point, null if no warning has been
	 * assigned for this access point
	 */
	public String getInvalidWarning(String theId)
	{
		return iInvalidAccessPointWarnings.get(theId);
	}

	/**
	 * Clear the list of all access points currently marked invalid.
	 */
	public void clearInvalidAccessPoints()
	{
		iInvalidAccessPoints.clear();
		iInvalidAccessPointWarnings.clear();
	}

	/**
	 * Refresh the content to display with the specified filter.
	 *
	 * @param theFilterSet the filter used to query records which are to be displayed
	 */
	public void refresh(DB_TFilterSet theFilterSet)
	{
		// Save the filter so that the table can be refreshed when the user requests
		// sorting a different column.
		iFilterSet = theFilterSet;
		// Warn the table model that it needs to re-retrieve all the data with a new filter
		iTableModel.refresh(getFilterSet(), iSortedCols);
	}

	public void BGFree()
	{
		if (iTableModel != null)
		{
			iTableModel.dispose();
		}
		// After this, refresh, setBusy and setProxyProvider must not be called, because they use
		// iTableModel.
		iTableModel = null;
		iFilterSet = null;
	}

	/**
	 * Convenience function which returns the access point currently selected in the table.
	 *
	 * @return the access point which is currently selected in the table. Returns null if no
	 * record is selected or if there is an error.
	 */
	public BUC_TPoint getSelectedPoint()
	{
		BUC_TPoint point = null;
		try
		{
			int row = getSelectedRow();
			if (0 <= row)
			{
				point = iTableModel.getObjectInCacheAt(row);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return point;
	}

// #############################################################################
// PRIVATE METHODS
// #############################################################################

	private DB_TFilterSet getFilterSet()
	{
		// A missing filter is replaced by a fresh empty filter on each call, and that filter is
		// not stored in iFilterSet.
		DB_TFilterSet filterSet = iFilterSet;
		if (null == filterSet)
		{
			filterSet = new DB_TFilterSet();
		}
		return filterSet;
	}

	private int getPreferredColumnWidth(int theCol)
	{
		int width = 50;
		switch (theCol)
		{
			case 1:
				width = 200;
				break;
			case 2:
				width = 25;
				break;
			case 16:
				width = 200;
				break;
			case 17:
				width = 300;
				break;
		}
		return width;
	}

	private int getMaximumColumnWidth(int theCol)
	{
		int width = -1;
		return width;
	}

	private int getMinimumColumnWidth(int theCol)
	{
		int width = 20;
		return width;
	}

// #############################################################################
// EMBEDDED CLASSES
// #############################################################################

	/**
	 * This model is used to select the columns controlling what is seen in the application table.
	 * The availability of the different columns depends on the column index (model).
	 */
	private class ColumnSelector extends BG_TDefaultColumnSelector
	{
		public ColumnSelector(JTable theTable, TableColumn[] theTableColumns)
		{
			super(theTable, theTableColumns);
		}

		public boolean isColumnShowable(int theCol)
		{
			switch (theCol)
			{
				case 0:
				case 5:
				case 6:
				case 7:
				case 8:
				case 11:
				case 14:
				case 15:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
					return false; // These columns are not showable
			}
			return true;
		}

	}

	private class HeaderSelectionHandler
		implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent theEvent)
		{
			// Both a header click and a sort order toggle lead to a full reload from the server
			// with the new sort spec.
			if ((theEvent.getPropertyName().equals("selectedColumnHeader"))
				|| (theEvent.getPropertyName().equals("sortOrder")))
			{
				// Before changing the sort order, we have to stop any table cell editing operation
				if (isEditing())
				{
					getCellEditor().stopCellEditing();
				}

				// Reload the table
				int columnHeader = UPLC_TTable.this.getSelectedColumnHeader();
				// A secondary sort column is added
				short[] cols = new short[2];
				cols[0] = (short) columnHeader;
				cols[1] = 18;

				boolean isAscSort = UPLC_TTable.this.getSortOrder(columnHeader).equals(SortOrder.ASCENDING);
				// If sort order is not ascending, then reverse the column list sign
				if (!isAscSort)
				{
					for (int i = 0; i < cols.length; i++)
					{
						cols[i] = (short) -(cols[i]);
					}
				}
				// Store the sorted columns so that later refreshes keep the same order
				iSortedCols = cols;
				iTableModel.refresh(getFilterSet(), iSortedCols);
			}
		}
	}


	/**
	 * The table model, reading the access points through a TDataReader.
	 */
	private class TTableModel
		extends BG_TTableModel<BUC_TPoint>
	{
		private TTableModel()
		{
			super(new TDataReader());
		}

		void setProxyProvider(PL_TProxyProvider theProxyProvider)
		{
			((TDataReader) getTableDataReader()).setHost(theProxyProvider.GetHost());
		}

		@Override
		public BUC_TPoint convertToCacheData(Object theData)
		{
			// A null row passes through as null; anything else must be a BUC_TPoint or the cast
			// throws.
			return (theData != null ? ((BUC_TPoint) theData) : null);
		}

		@Override
		public synchronized String getColumnName(int theCol)
		{
			// Model columns without a case here get an empty header name.
			String columnName = "";

			switch (theCol)
			{
				case 1:
					columnName = Loc.translate("upl.column.name");
					break;
				case 2:
					columnName = Loc.translate("upl.column.active");
					break;
				case 10:
					columnName = Loc.translate("upl.column.customer");
					break;
				case 4:
					columnName = Loc.translate("upl.column.type");
					break;
				case 9:
					columnName = Loc.translate("upl.column.monitoredfolder");
					break;
				case 16:
					columnName = Loc.translate("upl.column.description");
					break;
				case 17:
					columnName = Loc.translate("upl.column.action");
					break;
				case 3:
					columnName = Loc.translate("upl.column.creationdate");
					break;
				case 13:
					columnName = Loc.translate("upl.column.newfilename");
					break;
				case 12:
					columnName = Loc.translate("upl.column.destinationfolder");
					break;
			}

			return columnName;
		}

		@Override
		public int getColumnCount()
		{
			return COLUMN_COUNT;
		}

	}

	private static class TDataReader
		implements BG_ITableDataReader
	{
		private String iHost;
		private BUC_TProxy iBUCProxy;
		private boolean iQueryStarted = false;

		void setHost(String theHost)
		{
			iHost = theHost;
		}

		public int getChunkSize()
		{
			// Each fetch asks for a full cache of 100 rows.
			return getCacheSize();
		}

		public int getCacheSize()
		{
			return 100;
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader#openQuery(DB_TFilterSet,
		 * short[])
		 */
		@Override
		public int openQuery(DB_TFilterSet theFilterSet, short[] theCol) throws Exception
		{
			int recordCount = 0;
			// Close the last query if it's still in progress.
			if (iQueryStarted)
			{
				closeQuery();
			}
			try
			{
				if (null == iBUCProxy)
				{
					// The proxy is created lazily and reused across queries. It picks up iHost
					// only when created, so setHost has no effect on an existing proxy until
					// cancelQuery drops it.
					iBUCProxy = new BUC_TProxy(iHost);
				}
				recordCount = iBUCProxy.QueryPointsOpen(theFilterSet, theCol);
				iQueryStarted = true;
			}
			catch (Exception e)
			{
				// On failure the query is marked closed, so getPage returns null instead of
				// reading from a query that never opened.
				iQueryStarted = false;
				throw e;
			}

			return recordCount;
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader#getPage(int,
		 * int)
		 */
		@Override
		public Object[] getPage(int theStartRow, int theNumOfRows) throws Exception
		{
			Object[] objects = null;
			// With no open query, this returns null rather than throwing.
			if (iQueryStarted)
			{
				objects = iBUCProxy.QueryPoints(theStartRow, theNumOfRows);
			}
			return objects;
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader#closeQuery()
		 */
		@Override
		public void closeQuery()
		{
			try
			{
				if (null != iBUCProxy)
				{
					iBUCProxy.QueryPointsClose();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The flag is reset even when closing fails, so the next openQuery does not try to
				// close it again.
				iQueryStarted = false;
			}
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader#cancelQuery()
		 */
		@Override
		public void cancelQuery()
		{
			if (null != iBUCProxy)
			{
				iBUCProxy.CancelConnection();
				// A cancelled connection is not reused; the next openQuery builds a new proxy.
				iBUCProxy = null;
			}
			iQueryStarted = false;
		}

	}

	private class DefaultRenderer
		extends BG_TDefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable theTable,
			Object theValue, boolean theSelected, boolean theFocused, int theRow, int theCol)
		{
			Object value = theValue;
			if (theValue instanceof Date)
			{
				// Dates are formatted the same way in every column, before any per-column
				// handling.
				value = iDateFormatter.format((Date) theValue);
			}
			else
			{
				int modelCol = convertColumnIndexToModel(theCol);
				switch (modelCol)
				{
					case 2:
						if (theValue == null)
						{
							value = "";
							break;
						}
						// Only the exact value "Y" shows as active; any other non-null value shows
						// as inactive.
						value = theValue.equals("Y") ? Loc.translate("upl.point.active.yes") : Loc.translate("upl.point.active.no");
						break;
	
					case 4:
						{
							value = "";
							if (theValue == null)
							{
								break;
							}
	
							// Protocol codes not listed here render as an empty cell. Some labels
							// cover two codes each.
							if (theValue.toString().equals("FTP"))
							{
								value = Loc.translate("upl.point.types.ftp");
							}
							else if (theValue.toString().equals("SFTP"))
							{
								value = Loc.translate("upl.point.types.sftp");
							}
							else if (theValue.toString().equals("MAIL"))
							{
								value = Loc.translate("upl.point.types.mail");
							}
							else if (theValue.toString().equals("GMAIL"))
							{
								value = Loc.translate("upl.point.types.googlemail");
							}
							else if (theValue.toString().equals("M365"))
							{
								value = Loc.translate("upl.point.types.officemail");
							}
							else if (theValue.toString().equals("POLLDB"))
							{
								value = Loc.translate("upl.point.types.database");
							}
							else if (theValue.toString().equals("FOLDER"))
							{
								value = Loc.translate("upl.point.types.folder");
							}
							else if (theValue.toString().equals("H_POST"))
							{
								value = Loc.translate("upl.point.types.webservice");
							}
							else if (theValue.toString().equals("GDRIVE") || theValue.toString().equals("GDv3"))
							{
								value = Loc.translate("upl.point.types.googledrive");
							}
							else if (theValue.toString().equals("ODRIVE") || theValue.toString().equals("O4B"))
							{
								value = Loc.translate("upl.point.types.onedrive");
							}
							else if (theValue.toString().equals("BOX"))
							{
								value = Loc.translate("upl.point.types.box");
							}
							else if (theValue.toString().equals("S3"))
							{
								value = Loc.translate("upl.point.types.amazons3");
							}
							else if (theValue.toString().equals("SAP"))
							{
								value = Loc.translate("upl.point.types.sap");
							}
							else if (theValue.toString().equals("ECLOUD"))
							{
								value = Loc.translate("upl.point.types.eskocloud");
							}
							else if (theValue.toString().equals("AGTFOL"))
							{
								value = Loc.translate("upl.point.types.agentfolder");
							}
							else if (theValue.toString().equals("SCHED"))
							{
								value = Loc.translate("upl.point.types.scheduled");
							}
							break;
						}
	
					case 9:
						{
							// The cell value is ignored for this column; the text is derived from
							// the cached access point. Mail and scheduled points show nothing,
							// folder and agent folder points show the host, and all other
							// protocols show opt2.
							BUC_TPoint aPoint = iTableModel.getObjectInCacheAt(theRow);
							if (aPoint == null)
							{
								value = "";
								break;
							}
							String aType = aPoint.getProtocol();
							if ("MAIL".equals(aType) || "SCHED".equals(aType))
							{
								value = "";
							}
							else if ("FOLDER".equals(aType) || "AGTFOL".equals(aType))
							{
								value = aPoint.getHost();
							}
							else
							{
								value = aPoint.getOpt2();
							}
	
							break;
						}
	
					default:
						if (value == null)
						{
							value = "";
						}
						else
						{
							value = value.toString();
						}
						break;
				}
			}
			super.getTableCellRendererComponent(theTable, value, theSelected, theFocused, theRow, theCol);
			return this;
		}
	}

	private class AccessPointNameRenderer
		extends BG_TDefaultTableCellRenderer
	{
		private AccessPointIconProvider iIconProvider;
		private AccessPointToolTipProvider iToolTipProvider;

		public AccessPointNameRenderer(AccessPointIconProvider theIconProvider,
			AccessPointToolTipProvider theToolTipProvider)
		{
			iIconProvider = theIconProvider;
			iToolTipProvider = theToolTipProvider;

			// Disable the default tool tip functionality because we have a custom tool tip provider
			setAutoCreateDefaultToolTipText(false);
		}

		/**
		 * @see BG_TDefaultTableCellRenderer#getTableCellRendererComponent(JTable, Object,
		 * boolean, boolean, int, int)
		 */
		public Component getTableCellRendererComponent(JTable theTable,
			Object theValue, boolean theSelected, boolean theFocused, int theRow, int theCol)
		{
			super.getTableCellRendererComponent(theTable, theValue, theSelected, theFocused, theRow, theCol);

			// Null or any non-String value gets the empty prototype icon, which keeps the row
			// height and indent the same as for real entries.
			if (!(theValue instanceof String))
			{
				// If the value is not a string, prevent from using the value as a tool tip and
				// display the prototype icon only
				setIcon(iIconProvider.getPrototypeIcon());
				return this;
			}

			BUC_TPoint accessPoint = iTableModel.getObjectInCacheAt(theRow);

			// The busy icon blends into this background, so it must be set per cell to match
			// selected and unselected rows.
			iIconProvider.setBackground(getBackground());
			setIcon(iIconProvider.getIcon(accessPoint));

			String toolTip = iToolTipProvider.getToolTipText(accessPoint);
			if (toolTip == null)
			{
				toolTip = createDefaultToolTipText(theTable, theValue, theSelected, theFocused, theRow, theCol);
			}
			setToolTipText(toolTip);

			return this;
		}
	}

	private class AccessPointIconProvider
		implements BG_IIconProvider<BUC_TPoint>
	{
		private final BG_TImageIcon iAccessPointIcon = BG_TImageIcon.LoadImageFor("uplp-20x16");
		private final BG_TImageIcon iAccessPointWarningIcon = BG_TImageIcon.LoadImageFor("uplp-20x16-warning");
		private final AccessPointBusyIcon iAccessPointBusyIcon = new AccessPointBusyIcon(BG_TImageIcon
			.LoadImageFor("uplp-16x16-busy"));

		/**
		 * An empty icon with the size of the default icon.
		 */
		private final Icon iPrototypeIcon = BG_TImageIcon.GetEmptyIcon(iAccessPointIcon.getIconHeight(),
			iAccessPointIcon.getIconWidth());

		private Color iBackground;

		public void setBackground(Color theColor)
		{
			iBackground = theColor;
		}

		@Override
		public Icon getIcon(BUC_TPoint theData)
		{
			if (null == theData)
			{
				return iPrototypeIcon;
			}

			// Busy takes precedence over invalid, so an invalid point shows the busy icon while an
			// operation runs.
			if (isBusy(theData.getId()))
			{
				return iAccessPointBusyIcon;
			}

			if (isInvalid(theData.getId()))
			{
				return iAccessPointWarningIcon;
			}

			return iAccessPointIcon;
		}

		/**
		 * @return a prototype icon
		 */
		public Icon getPrototypeIcon()
		{
			return iPrototypeIcon;
		}

		private class AccessPointBusyIcon
			extends ImageIcon
		{
			public AccessPointBusyIcon(ImageIcon theAccessPointBusyIcon)
			{
				super(theAccessPointBusyIcon.getImage());
				setImageObserver(new AccessPointBusyIconImageObserver());
			}

			public int getIconWidth()
			{
				// The reported width is 4 pixels wider than the image, and paintIcon shifts the
				// image right by the same 4. A 16 px wide image is laid out as 20 px with a 4 px
				// left gap.
				return super.getIconWidth() + 4;
			}

			@Override
			public synchronized void paintIcon(final Component c, Graphics g, int x, int y)
			{
				super.paintIcon(c, g, x + 4, y);

				Graphics2D graphics = (Graphics2D) g.create();
				// SrcAtop paints only where the icon already has pixels, so the gradient tints the
				// image without filling its transparent margin.
				graphics.setComposite(AlphaComposite.SrcAtop);

				// The paint applied to the icon is a vertical gradient that fades into the table
				// background at the top of the icon.
				graphics.setPaint(new GradientPaint(x, y + 2, new Color(iBackground.getRed(), iBackground.getGreen(),
					iBackground.getBlue(), 0), x, y, new Color(iBackground.getRed(), iBackground.getGreen(), iBackground
					.getBlue(), 255)));

				graphics.fillRect(x, y, getIconWidth(), getIconHeight());
				graphics.dispose();
			}

			private class AccessPointBusyIconImageObserver
				implements ImageObserver
			{
				public boolean imageUpdate(Image theImage, int theInfoFlags, int theX, int theY, int theWidth, int theHeight)
				{
					if ((theInfoFlags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
					{
						// imageUpdate can be called off the event dispatch thread, so the busy set
						// and the model cache are read, and repaints scheduled, only inside
						// invokeLater.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								for (String id: iBusyAccessPoints)
								{
									int row = iTableModel.getRowForUniqueIDInCache(id);
									if (-1 != row)
									{
										BUC_TPoint point = iTableModel.getObjectInCacheAt(row);
										// The unique ID check guards against a cached row index
										// that no longer holds this access point; such rows are
										// skipped rather than repainted.
										if ((null != point) && (point.GetUniqueID().equals(id)))
										{
											// Schedule a repaint for the cell that contains the access point
											// status in the specified row
											repaint(getCellRect(row, 0, true));
										}
									}
								}
							}
						});
					}

					// Per the ImageObserver contract, returning true asks for more updates. Frames
					// keep coming until ALLBITS or ABORT is seen, so an animated busy image keeps
					// driving repaints, and a fully loaded or failed one stops them.
					return (theInfoFlags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
				}
			}
		}
	}

	private class AccessPointToolTipProvider
	{
		public String getToolTipText(BUC_TPoint theAccessPoint)
		{
			if (null == theAccessPoint)
			{
				return null;
			}

			// Only invalid points get a custom tooltip; returning null lets the renderer use its
			// default tooltip.
			if (isInvalid(theAccessPoint.getId()))
			{
				return getInvalidWarning(theAccessPoint.getId());
			}

			return null;
		}
	}

	private class AutomaticActionTableCellRenderer
		extends BG_TDefaultTableCellRenderer
	{
		private BG_TImageIcon iWarningIcon = BG_TImageIcon.LoadImageFor("rule-warning-list");

		public AutomaticActionTableCellRenderer()
		{
			// Disable the default tool tip functionality because we have a custom tool tip
			setAutoCreateDefaultToolTipText(false);
			// The text is placed before the icon, so a warning icon appears after the action name.
			setHorizontalTextPosition(SwingConstants.LEADING);
			setIconTextGap(6);
		}

		/**
		 * @see BG_TDefaultTableCellRenderer#getTableCellRendererComponent(JTable, Object,
		 * boolean, boolean, int, int)
		 */
		public Component getTableCellRendererComponent(JTable theTable,
			Object theValue, boolean theSelected, boolean theFocused, int theRow, int theCol)
		{
			super.getTableCellRendererComponent(theTable, theValue, theSelected, theFocused, theRow, theCol);

			// The renderer instance is shared across cells, so the icon and tooltip must be
			// cleared or they would carry over from the previous cell.
			if (!(theValue instanceof String))
			{
				setIcon(null);
				setToolTipText(null);
				return this;
			}

			String code = (String) theValue;
			String actionName = getAutomaticActionName(code);
			String text = actionName;
			Icon icon = null;
			String toolTipText = null;

			// Fill the TEXT and ICON of the cell renderer component
			BUC_TPoint point = iTableModel.getObjectInCacheAt(theRow);

			// Verify that the specified destination workflow ID exists among the valid workflows
			if ((null != point) && ("LWF".equals(code)))
			{
				String destination = point.getAc2Dest();
				if ((null != destination) && (!destination.isEmpty()))
				{
					TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider);
					TGFS_ITicketProxy ticket = monitor.getTicketProxy(destination);
					if (null == ticket)
					{
						text = actionName + " (" + TGFS_TTicket.ShortTicketName(destination) + ")";
						icon = iWarningIcon;

						toolTipText = Loc.translate("upl.point.warning.workflow.doesnotexist",
							TGFS_TTicket.ShortTicketName(destination));
					}
					else
					{
						// ticket.getName() is shown in brackets after the action name, for example
						// "Launch workflow (Name)".
						text = actionName + " (" + ticket.getName() + ")";
					}
				}
			}
			setText(text);
			setIcon(icon);

			if (null == toolTipText)
			{
				toolTipText = createDefaultToolTipText(theTable, theValue, theSelected, theFocused, theRow, theCol);
			}

			setToolTipText(toolTipText);

			return this;
		}

		private String getAutomaticActionName(String theActionCode)
		{
			// Unknown action codes produce an empty name, so the cell shows no text.
			String actionName = "";
			if ("Non".equals(theActionCode))
			{
				actionName = Loc.translate("upl.point.action.none");
			}
			else if ("LWF".equals(theActionCode))
			{
				actionName = Loc.translate("upl.point.action.launchworkflow");
			}
			else if ("JDF".equals(theActionCode))
			{
				actionName = Loc.translate("upl.point.action.processjdf");
			}
			return actionName;
		}

	}
}
