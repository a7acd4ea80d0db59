/*
 * Shows a substrate's stock entries in a four-column table: name, size, rank and amount in stock.
 * Each column's text comes from a formatter that turns an SD_TStockEntry into a string. The
 * substrate type given to the constructor decides how size and stock are written. For "R" the size
 * is width with a height range and the stock is written as a distance; for any other type the size
 * is width by height and the stock is a plain integer. Only the name column gets a comparator and
 * a matcher.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class PL_TGRSubstrateStockEntriesListTable extends BG_TListTable<SD_TStockEntry>
    {
	private static final int PREFERRED_TABLE_WIDTH = 250;
	private static final int PREFERRED_NUMBER_OF_ROWS = 18;

	/**
	 * These indices are the positions in the column model that setColumn looks up. COLUMN_COUNT is
	 * one past the last index.
	 */
	private static final int NAME_COLUMN = 0;
	private static final int SIZE_COLUMN = 1;
	private static final int RANK_COLUMN = 2;
	private static final int AVAILABLE_COLUMN = 3;
	private static final int COLUMN_COUNT = 4;
	
	
	public PL_TGRSubstrateStockEntriesListTable(TableModel model, String substrateType)
	    {
		super(model);
		// The column count is set before any setColumn call, because setColumn fetches each column
		// by its index in the column model.
		setColumnCount(COLUMN_COUNT);
		selectColumnHeader(NAME_COLUMN);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        
        // Name
		StockEntryNameFormatter nameFormatter = new StockEntryNameFormatter();
		setColumn(
				NAME_COLUMN,
				Loc.translate("gangruns.substratequeue.size.name"),
				new BG_TTextTableRenderer(nameFormatter),
				80);
		// Sorting and matching use the same formatter as the renderer, so they act on the name
		// text that is shown.
		setComparator(NAME_COLUMN, new BG_TTextComparator(nameFormatter));
		setMatcher(NAME_COLUMN, new BG_TMatcher(nameFormatter));
		
		// Size
		StockEntrySizeFormatter sizeFormatter = new StockEntrySizeFormatter(substrateType);
		setColumn(
				SIZE_COLUMN,
				Loc.translate("gangruns.substratequeue.size.size"),
				new BG_TTextTableRenderer(sizeFormatter),
				80);
		
		// Rank
		StockEntryRankFormatter rankFormatter = new StockEntryRankFormatter();
		setColumn(
				RANK_COLUMN,
    			Loc.translate("gangruns.substratequeue.size.rank"),
    			new BG_TTextTableRenderer(rankFormatter),
				40);
		
		// Available
		StockEntryAvailableFormatter availableFormatter = new StockEntryAvailableFormatter(substrateType);
		setColumn(
				AVAILABLE_COLUMN,
    			Loc.translate("gangruns.substratequeue.size.availableinstock"),
    			new BG_TTextTableRenderer(availableFormatter),
				40);
		// The viewport height is row height times 18, so about 18 rows show. For example, 20-pixel
		// rows give a 250 x 360 viewport.
		setPreferredScrollableViewportSize(
				new Dimension(PREFERRED_TABLE_WIDTH, getRowHeight() * PREFERRED_NUMBER_OF_ROWS));
	    }

	/**
	 * A positive maxWidth is applied as the preferred width. Zero or less instead pins the maximum
	 * width to the current preferred width. Every call in this class passes 80 or 40, so only the
	 * first branch runs here.
	 */
	private void setColumn(int columnIndex, String headerText, BG_TDefaultTableCellRenderer cellRenderer, int maxWidth)
	    {
		TableColumn column = getColumnModel().getColumn(columnIndex);
		column.setCellRenderer(cellRenderer);
		column.setHeaderValue(headerText);
		if (maxWidth > 0)
		    {
		    column.setPreferredWidth(maxWidth);
		    }
		else
		    {
		    column.setMaxWidth(column.getPreferredWidth());
		    }
	    }
	
	private static class StockEntryNameFormatter implements BG_IFormatter<SD_TStockEntry>
	    {
		@Override
		public String getString(SD_TStockEntry stockEntry)
		    {
		    return stockEntry.getName();
		    }
	    }
	
	private static class StockEntrySizeFormatter implements BG_IFormatter<SD_TStockEntry>
	    {
		private final BG_TMeasureFormatAdapter iDistanceFormat;
		private String iSubstrateType;
		
		public StockEntrySizeFormatter(String substrateType)
		    {
			iSubstrateType = substrateType;
		    // The unit and precision are read once, when the formatter is built, so a later
		    // preference change does not reach an existing table.
		    String distUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		    int distPrecision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");

		    // Values are taken as millimetres and shown in the user's unit, with at most the
		    // preferred number of fraction digits and a minimum of zero.
		    iDistanceFormat = new BG_TMeasureFormatAdapter("mm", distUnit);
			iDistanceFormat.setMinimumValue(0d);
			iDistanceFormat.setMinimumFractionDigits(0);
			iDistanceFormat.setMaximumFractionDigits(distPrecision);
		    }

		@Override
		public String getString(SD_TStockEntry stockEntry)
		    {
			// For "R" the text has the shape "width x heightMin - heightMax". Any other type,
			// including null, takes the else branch and shows "width x height".
			if ("R".equals(iSubstrateType))
			    {
				return iDistanceFormat.format(Double.valueOf(stockEntry.getWidth())) + " x " + 
	                    iDistanceFormat.format(Double.valueOf(stockEntry.getHeightMin())) + " - " + 
	                    iDistanceFormat.format(Double.valueOf(stockEntry.getHeightMax()));
			    }
			else
			    {
				return iDistanceFormat.format(Double.valueOf(stockEntry.getWidth())) + " x " +
	                  		   iDistanceFormat.format(Double.valueOf(stockEntry.getHeight()));
			    }
		    }
	    }
	
	private static class StockEntryRankFormatter implements BG_IFormatter<SD_TStockEntry>
	    {
		private Map<String, String> mRankNames;
		
		public StockEntryRankFormatter()
		    {
			// Maps the ranking codes "1", "5" and "9" to translated names, the same codes the edit
			// panel's rank list offers.
			mRankNames = new HashMap<String, String>();
			mRankNames.put( "1", Loc.translate("gangruns.rank.low") );
			mRankNames.put( "5", Loc.translate("gangruns.rank.standard") );
			mRankNames.put( "9", Loc.translate("gangruns.rank.high") );
		    }

		@Override
		public String getString(SD_TStockEntry stockEntry)
		    {
		    String rankName = mRankNames.get(stockEntry.getRanking());
		    // Any ranking outside the three codes, including null, is shown as an empty string.
		    if (rankName == null)
		        {
		        rankName = ""; 
		        }
			return rankName;
		    }
	    }
	
	private static class StockEntryAvailableFormatter implements BG_IFormatter<SD_TStockEntry>
        {
        private final BG_TMeasureFormatAdapter iDistanceFormat;
        private String iSubstrateType;
        
        public StockEntryAvailableFormatter(String substrateType)
            {
            iSubstrateType = substrateType;
            String distUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
            int distPrecision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");

            iDistanceFormat = new BG_TMeasureFormatAdapter("mm", distUnit);
            iDistanceFormat.setMinimumValue(0d);
            iDistanceFormat.setMinimumFractionDigits(0);
            iDistanceFormat.setMaximumFractionDigits(distPrecision);
            }

        @Override
        public String getString(SD_TStockEntry stockEntry)
            {
            // Returns null instead of a number when the entry does not keep track of stock.
            if (!stockEntry.isRespectInStock())
                {
                return null;
                }
            int inStock = stockEntry.getInStock();
            // For "R" the integer stock count goes through the distance format, so it is converted
            // from millimetres to the user's unit. For other types the count is printed unchanged.
            if ("R".equals(iSubstrateType))
                {
                return iDistanceFormat.format(Integer.valueOf(inStock));
                }
            else
                {
                return Integer.toString(inStock);
                }
            }
        }
	
    }
