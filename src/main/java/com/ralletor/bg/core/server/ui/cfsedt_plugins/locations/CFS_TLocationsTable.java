/*
 * Displays locations in a single-column table, loading them page by page from J_TProxy.
 * LocationsModel is a scrolling model that asks ScrollDataProvider for pages of at most 100 rows.
 * The provider turns the model's zero-based offset and page size into the proxy's one-based
 * inclusive row range. Each cell holds a J_TLocationWrapper; DefaultRenderer shows its location
 * string, and the copy handler uses the same string. refresh clears the selection before reloading
 * the model.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.locations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TLocationWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class CFS_TLocationsTable extends BG_TTable
{
  public static final int COLUMN_LOCATION = 0;
  private static final int COLUMN_COUNT = 1;
  private LocationsModel mModel;
  
  public CFS_TLocationsTable()
  {
    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
    
    mModel = new LocationsModel();
    // Columns are built by hand in the loop below, so the model must not create its own.
    setAutoCreateColumnsFromModel(false);
    setModel(mModel);
    
    // Copying selected rows to the clipboard produces each wrapper's location string.
    setTransferHandler(new BG_TTableCopyTextTransferHandler(element -> ((J_TLocationWrapper)element).getLocation()));
    
    DefaultRenderer defaultRenderer = new DefaultRenderer();

    // Runs once, because COLUMN_COUNT is 1, and creates the location column with model index 0.
    for (short col = 0; col < mModel.getColumnCount(); col++)
    {
      TableColumn column;
      column = new TableColumn(col, 100, defaultRenderer, null);
      column.setIdentifier(col);
      switch (col)
      {
        case COLUMN_LOCATION:
          column.setCellRenderer(defaultRenderer);
          column.setPreferredWidth(200);
          break;          
      }
      addColumn(column);
    }
    
    // The location column cannot be sorted.
    setSortable(COLUMN_LOCATION, false);
  }
  
  public J_TLocationWrapper getLocationAt(int aRow)
  {
    J_TLocationWrapper wrapper = mModel.getCachedElementAt(aRow);
    if (wrapper == null)
    {
      return null;
    }
    return wrapper;
  }
  
  public void refresh()
  {
    // Clears the selection first so that no stale row stays selected across the reload, which also
    // disables the panel's remove action.
    clearSelection();
    ((BG_TScrollTableModel)getModel()).refresh();
  }

  private class ScrollDataProvider
    implements BG_IScrollDataProvider<J_TLocationWrapper>
  {
    @Override
    public BG_TScrollPage<J_TLocationWrapper> getPage(int aOffset, int aSize)
    {
      try
      {
        J_TProxy proxy = BG_TResourceContainer.getInstance().getResource(J_TProxy.class);
        List<J_TLocationWrapper> list = new ArrayList<>();
        // Converts to the proxy's one-based inclusive range: offset 0 and size 100 ask for rows 1
        // to 100, and offset 100 asks for rows 101 to 200. The proxy fills the list and returns
        // the total number of locations.
        int totalCount = proxy.listLocations(list, aOffset + 1, aOffset + aSize);
        return new BG_TScrollPage(totalCount, aOffset, list);
      }
      catch (Exception e)
      {
        // getPage declares no checked exceptions, so proxy failures are rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
  }

  private class LocationsModel extends BG_TScrollTableModel<J_TLocationWrapper>
  {
    public LocationsModel()
    {
      // Caps each fetched page at 100 rows.
      setMaximumFetchSize(100);
      setScrollDataProvider(new ScrollDataProvider());
      setColumnCount(COLUMN_COUNT);
    }

    @Override
    public String getColumnName(int aCol)
    {
      String name;
      switch (aCol)
      {
        case COLUMN_LOCATION:
          name = Loc.translate("cfslocations.column.location");
          break;
        default:
          // Any column index other than the location column gets an empty header.
          name = "";
      }
      return name;
    }
  }

  private class DefaultRenderer extends BG_TDefaultTableCellRenderer
  {
    public DefaultRenderer()
    {
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
      // The displayed value is chosen by model column; the renderer itself gets the view column
      int modelColumn = convertColumnIndexToModel(column);
      Object convertedValue = value;
      // The cell value arrives as the wrapper object and is replaced by its display text before
      // the base renderer formats it.
      convertedValue = getColumnValue(table, convertedValue, isSelected, hasFocus, row, modelColumn);
      return super.getTableCellRendererComponent(table, convertedValue, isSelected, hasFocus, row,
          column);
    }

    private Object getColumnValue(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column)
    {
      // A null cell value is passed through unchanged.
      if (value == null)
      {
        return value;
      }
      J_TLocationWrapper wrapper = (J_TLocationWrapper)value;
      switch (column)
      {
        case COLUMN_LOCATION:
          // Columns other than the location column keep the raw wrapper value.
          value = wrapper.getLocation();
          break;
      }
      return value;
    }
  }
}
