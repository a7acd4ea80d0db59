/*
 * Builds the Swing table that lists a Kongsberg device's queue entries, one column per job
 * attribute, each drawn by a renderer wrapping a formatter from D_TKongsbergUtilities. The
 * constructor creates all fourteen columns, then removes every one the ColumnSelector does not
 * mark as default; the selector keeps all TableColumn objects so the header popup or the selection
 * dialog can show them again. A listener registered with the shared PL_TPreferenceModel rebuilds
 * the media width and height renderers when the distance unit or precision changes, and dispose()
 * must be called to unregister it. The status column shows an icon with a tooltip instead of text.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Class to configure the Kongsberg Queue Table
 * 
 */
public class D_TKongsbergQueueTable extends BG_TListTable<D_TQueueEntry>
{
	/**
	 * Model column indices; the constructor looks up and configures each column through these.
	 * COLUMN_COUNT is the number of model columns and must stay one above the highest index,
	 * because setColumnCount and the setup loops use it.
	 */
	public static final int	COLUMN_NAME = 0,
							COLUMN_MATERIAL = 1,
							COLUMN_AMOUNT = 2,
							COLUMN_STATUS = 3,
							COLUMN_CREATED_DATE = 4,
							COLUMN_ESTIMATED_DURATION = 5,
							COLUMN_MEDIA_X = 6,
							COLUMN_MEDIA_Y = 7,
							COLUMN_CUTTING_PROFILE = 8,
							COLUMN_TOOLING_PRESET = 9,
							COLUMN_OPTIMISATION = 10,
							COLUMN_PRODUCTION_SETUP = 11,
							COLUMN_AMOUNT_PRODUCED = 12,
							COLUMN_AMOUNT_REJECTED = 13,
							COLUMN_COUNT = 14;	
	
	
	/**
	 * Holds every TableColumn, hidden ones included, indexed by model index, so code that must
	 * reach a column regardless of visibility goes through it rather than through the column
	 * model.
	 */
	private ColumnSelector							mColumnSelector;
	/**
	 * Kept so dispose() can remove the same listener instance it registered.
	 */
	private PreferenceChangeHandler					mPreferenceChangeHandler;
	
	/**
	 * Constructs the table
	 */
	public D_TKongsbergQueueTable()
	{
		super(new DefaultTableModel());

		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		
        // The fourteen columns must exist in the column model before auto-creation is switched
        // off, since every step below fetches them with getColumn.
        setColumnCount(COLUMN_COUNT);
        setAutoCreateColumnsFromModel(false);

        // Once columns can be dragged, view indices can differ from model indices, so view
        // positions must be converted from model indices, as the status width code does.
        getTableHeader().setReorderingAllowed(true);

        // name column
        TableColumn c = getColumnModel().getColumn(COLUMN_NAME);
        // Each BG_TTextTableRenderer turns a queue entry into cell text through the formatter it
        // wraps; the column index and header key select which attribute is shown.
        c.setCellRenderer(new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createJobNameFormatter()));
        c.setHeaderValue(Loc.translate("devices.column.NAME"));
                
        // material column
        c = getColumnModel().getColumn(COLUMN_MATERIAL);
        c.setCellRenderer(new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createMaterialFormatter()));
        c.setHeaderValue(Loc.translate("devices.column.MATERIAL"));
        
        // amount column
        BG_TTextTableRenderer<D_TQueueEntry> amountRend = new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createAmountFormatter());
        // Counts are right-aligned, and setColumnHeaderAlignment gives the header the same
        // alignment; the produced, rejected and duration columns follow the same pattern.
        amountRend.setHorizontalAlignment(SwingConstants.RIGHT);
        
        c = getColumnModel().getColumn(COLUMN_AMOUNT);
        c.setCellRenderer(amountRend);
        c.setHeaderValue(Loc.translate("devices.column.COPIES"));
        setColumnHeaderAlignment(COLUMN_AMOUNT, SwingConstants.RIGHT);
        
        // amount produced column
  		BG_TTextTableRenderer<D_TQueueEntry> amountProducedRend = new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createAmountProducedFormatter());
  		amountProducedRend.setHorizontalAlignment(SwingConstants.RIGHT);
  		
  		c = getColumnModel().getColumn(COLUMN_AMOUNT_PRODUCED);
  		c.setCellRenderer(amountProducedRend);
  		c.setHeaderValue(Loc.translate("devices.column.COPIES_PRODUCED"));
  		setColumnHeaderAlignment(COLUMN_AMOUNT_PRODUCED, SwingConstants.RIGHT);
  		
  		// amount rejected column
  		BG_TTextTableRenderer<D_TQueueEntry> amountRejectedRend = new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createAmountRejectedFormatter());
  		amountRejectedRend.setHorizontalAlignment(SwingConstants.RIGHT);
  		
  		c = getColumnModel().getColumn(COLUMN_AMOUNT_REJECTED);
  		c.setCellRenderer(amountRejectedRend);
  		c.setHeaderValue(Loc.translate("devices.column.COPIES_REJECTED"));
  		setColumnHeaderAlignment(COLUMN_AMOUNT_REJECTED, SwingConstants.RIGHT);
  		
        // status column
        c = getColumnModel().getColumn(COLUMN_STATUS);
        // Status is drawn as an icon with the extended status text as a tooltip, not as cell text.
        c.setCellRenderer(new JobStatusRenderer());
        c.setHeaderValue(Loc.translate("devices.column.STATUS"));
        
        // created date column
        c = getColumnModel().getColumn(COLUMN_CREATED_DATE);
        c.setCellRenderer(new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createJobCreationDateFormatter()));
        c.setHeaderValue(Loc.translate("devices.column.CREATED_DATE"));
        
        // estimation column
        BG_TTextTableRenderer<D_TQueueEntry> estRend = new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createJobEstimationFormatter());
        estRend.setHorizontalAlignment(SwingConstants.RIGHT);

        c = getColumnModel().getColumn(COLUMN_ESTIMATED_DURATION);
        c.setCellRenderer(estRend);
        c.setHeaderValue(Loc.translate("devices.column.ESTIMATED_DURATION"));
        setColumnHeaderAlignment(COLUMN_ESTIMATED_DURATION, SwingConstants.RIGHT);     
        
        // media width column
        c = getColumnModel().getColumn(COLUMN_MEDIA_X);
        // Media renderers depend on the current distance unit and precision, so they are built by
        // helper methods that PreferenceChangeHandler can call again.
        c.setCellRenderer(createMediaWidthRenderer());
        c.setHeaderValue(Loc.translate("devices.column.MEDIA_X"));
        setColumnHeaderAlignment(COLUMN_MEDIA_X, SwingConstants.RIGHT);
        
        // media height column
        c = getColumnModel().getColumn(COLUMN_MEDIA_Y);
        c.setCellRenderer(createMediaHeightRenderer());
        c.setHeaderValue(Loc.translate("devices.column.MEDIA_Y"));
        setColumnHeaderAlignment(COLUMN_MEDIA_Y, SwingConstants.RIGHT);
        
        // cutting profile column
        c = getColumnModel().getColumn(COLUMN_CUTTING_PROFILE);
        c.setCellRenderer(new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createCuttingProfileFormatter()));
        c.setHeaderValue(Loc.translate("devices.column.CUTTING_PROFILE"));
        
      	// tooling preset column
      	c = getColumnModel().getColumn(COLUMN_TOOLING_PRESET);
        c.setCellRenderer(new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createToolingPresetFormatter()));
        c.setHeaderValue(Loc.translate("devices.column.TOOLING_PRESET"));
        
       	// optimisation column
      	c = getColumnModel().getColumn(COLUMN_OPTIMISATION);
        c.setCellRenderer(new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createOptimisationFormatter()));
        c.setHeaderValue(Loc.translate("devices.column.OPTIMISATION"));
        
        // production setup column
      	c = getColumnModel().getColumn(COLUMN_PRODUCTION_SETUP);
        c.setCellRenderer(new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createProductionSetupFormatter()));
        c.setHeaderValue(Loc.translate("devices.column.PRODUCTION_SETUP"));
        
        // the status column gets a fixed width
        c = getColumnModel().getColumn(COLUMN_STATUS);
        // The width is measured after the status renderer is installed. Setting min, preferred and
        // max to that width keeps the column fixed, so the user cannot resize it.
        int w = BG_TSwingUtilities.getPreferredColumnWidth(this, convertColumnIndexToView(COLUMN_STATUS));
        c.setMinWidth(w);
        c.setPreferredWidth(w);
        c.setMaxWidth(w);
        
        // sorting off for all columns
        for (int x = 0; x < getModel().getColumnCount(); x++)
        	setSortable(x, false);
        
        // column selection
        TableColumn[] columns = new TableColumn[getColumnModel().getColumnCount()];
		// The snapshot is taken before any column is removed, so array slot x still holds the
		// column for model index x. ColumnSelector relies on this to map model indices to columns.
		for (int x = 0; x < getColumnModel().getColumnCount(); x++)
			columns[x] = getColumnModel().getColumn(x);
		
		mColumnSelector = new ColumnSelector(this, columns);
		
		// Removing a column from the column model leaves the snapshot array untouched, so the loop
		// indices stay valid. Only status, name, amount, material and created date stay visible,
		// five of the fourteen columns.
		for (int x = 0; x < getModel().getColumnCount(); x++)
		{
			if (!mColumnSelector.isColumnDefault(x))
				removeColumn(mColumnSelector.getTableColumn(x));
		}

		// column selector popup on the table header
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), new BG_TColumnSelectionPopupMenu(mColumnSelector));
		
		// preference change handler
		mPreferenceChangeHandler = new PreferenceChangeHandler();
        // The singleton preference model holds a reference to this handler, and through it to the
        // table, until dispose() removes it.
        PL_TPreferenceModel.getInstance().addPreferenceListener(mPreferenceChangeHandler);
	}
	
	/**
	 * Shows the column selection dialog
	 */
	public void showColumnSelectionDialog()
	{
		// The dialog is owned by the window that contains this table.
		Window window = SwingUtilities.getWindowAncestor(this);
		
		BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(window, mColumnSelector);
		dialog.ShowDialog();
	}

	/**
	 * Called to clean up resources
	 */
	public void dispose()
	{
		// Failures are printed, not rethrown, so dispose() never passes an exception on to its
		// caller.
		try
		{
			// preference change handler
			PL_TPreferenceModel.getInstance().removePreferenceListener(mPreferenceChangeHandler);
			mPreferenceChangeHandler = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates the media width renderer
	 * 
	 * @return the media width renderer
	 */
	private BG_TTextTableRenderer<D_TQueueEntry> createMediaWidthRenderer()
	{
		// The unit and precision are read for the current user. DIST_PREC must resolve to an
		// Integer, because it is unboxed to int here.
		String 									unit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		int 									prec = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
		BG_TTextTableRenderer<D_TQueueEntry> 	rend = new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createMediaWidthFormatter(prec, unit));
		
		rend.setHorizontalAlignment(SwingConstants.RIGHT);
		
		return rend;
	}
	
	/**
	 * Creates the media height renderer
	 * 
	 * @return the media height  renderer
	 */
	private BG_TTextTableRenderer<D_TQueueEntry> createMediaHeightRenderer()
	{
		// Same lookup as the width renderer; only the formatter differs.
		String 									unit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		int 									prec = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
		BG_TTextTableRenderer<D_TQueueEntry> 	rend = new BG_TTextTableRenderer<D_TQueueEntry>(D_TKongsbergUtilities.createMediaHeightFormatter(prec, unit));
		
		rend.setHorizontalAlignment(SwingConstants.RIGHT);
		
		return rend;
	}
	
	/**
	 * Implements the column selector
	 * 
	 */
	private class ColumnSelector extends BG_TDefaultColumnSelector
	{
        /**
         * Constructor
         * 
         * @param table the table
         * @param columns the columns
         */
        public ColumnSelector(JTable table, TableColumn[] columns)
        {
        	super(table, columns);
        }
        
        /**
         * Checks if a column is default
         * 
         * @param column the column index
         * @return true, if it is default
         * @see com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector#isColumnDefault(int)
         */
        public boolean isColumnDefault(int column)
        {
                // The five cases that fall through to true are the columns left visible when the
                // constructor runs; any other index, out-of-range ones included, returns false.
                switch (column)
                {
                        case COLUMN_STATUS:                     
                        case COLUMN_NAME:
                        case COLUMN_AMOUNT: 
                        case COLUMN_MATERIAL:
                        case COLUMN_CREATED_DATE:       return true;
                                
                        default:                                        return false;
                }
        }
	}
	
	/**
	 * Implements a preferences change handler
	 * 
	 */
	private class PreferenceChangeHandler implements PL_IPreferenceListener
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener#preferenceChanged(java.lang.String,
		 * java.lang.Object, java.lang.Object)
		 */
		public void preferenceChanged(String key, Object value, Object newValue)
		{
			// Other keys are ignored. Both renderers are replaced even when only one setting
			// changed. The columns come from mColumnSelector, so they are updated even while
			// hidden and keep the new renderer when shown again.
			if ("DIST_UNIT".equals(key) || "DIST_PREC".equals(key))
			{
				mColumnSelector.getTableColumn(COLUMN_MEDIA_X).setCellRenderer(createMediaWidthRenderer());
				mColumnSelector.getTableColumn(COLUMN_MEDIA_Y).setCellRenderer(createMediaHeightRenderer());
			}
		}
	}
	
	/**
	 * Implements a custom renderer for the Job Status
	 * 
	 */
	private class JobStatusRenderer extends BG_TDefaultTableCellRenderer
	{
		/**
		 * The icon provider supplies the cell's icon and the formatter supplies only its tooltip
		 * text.
		 */
		private BG_IIconProvider<D_TQueueEntry>	mIconProvider;
		private BG_IFormatter<D_TQueueEntry>	mFormatter;
		
		/**
		 * Constructor
		 */
		public JobStatusRenderer()
		{
			this.mIconProvider = D_TKongsbergUtilities.createJobStatusIconProvider();
			this.mFormatter = D_TKongsbergUtilities.createExtendedJobStatusFormatter();
			
			// The icon is centred in the fixed-width column.
			setHorizontalAlignment(BG_TDefaultTableCellRenderer.CENTER);
		}
		
		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		public Component getTableCellRendererComponent(JTable jTable, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The base renderer gets an empty string, so it applies selection and focus styling
			// but shows no text; the cell's content is the icon alone.
			super.getTableCellRendererComponent(jTable, "", isSelected, hasFocus, row, column);
			
			// Values that are not queue entries, such as null, skip the icon and tooltip calls.
			if (value instanceof D_TQueueEntry)
			{
				Icon icon = mIconProvider.getIcon((D_TQueueEntry)value);
				String toolTip = mFormatter.getString((D_TQueueEntry)value);
				
				setIcon(icon);
				setToolTipText(toolTip);
			}
			
			// The same component instance is configured and returned for every status cell.
			return this;
		}
	}
}
