/*
 * Shows a product part's parameters in a two-column Swing table of names and values. Both columns
 * sort by text, and the value is what gets copied to the clipboard. The model builds its list from
 * the given set, so rows follow the set's iteration order until the user sorts. setParameters
 * swaps the contents and notifies the table.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.entity.Parameter;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class CL_TProductPartParametersTable extends BG_TListTable<PartParameter>
{
  private static final int COLUMN_PARAMETER_NAME = 0;
  private static final int COLUMN_PARAMETER_VALUE = 1;
  private static final int COLUMN_COUNT = 2;

  public CL_TProductPartParametersTable(Set<PartParameter> ioParameters)
  {
    // Each row's single model value is the whole PartParameter; the renderers and comparators
    // below read its name or its value.
    super(new ParametersTableModel(ioParameters));

    // Enable the effect that inactive selection is painted with a
    // different color than active selection.
    this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

    // Set the number of columns
    setColumnCount(COLUMN_COUNT);
    TableColumn aColumn;

    // Set the name column renderer and header text
    aColumn = getColumnModel().getColumn(COLUMN_PARAMETER_NAME);
    aColumn.setCellRenderer(new BG_TFormattedTableCellRenderer<Parameter>(Parameter::getName));
    aColumn.setHeaderValue(Loc.translate("clproducts.column.NAME"));
    setComparator(COLUMN_PARAMETER_NAME, new BG_TTextComparator<Parameter>(Parameter::getName));

    // Set the parameter value column renderer and header text
    aColumn = getColumnModel().getColumn(COLUMN_PARAMETER_VALUE);
    aColumn.setCellRenderer(new BG_TFormattedTableCellRenderer<Parameter>(Parameter::getValue));
    aColumn.setHeaderValue(Loc.translate("clproducts.column.VALUE"));
    setComparator(COLUMN_PARAMETER_VALUE, new BG_TTextComparator<Parameter>(Parameter::getValue));

    //set the copy to clipboard
    setTransferHandler(new BG_TTableCopyTextTransferHandler<Parameter>(Parameter::getValue));

    selectColumnHeader(COLUMN_PARAMETER_NAME);
  }

  public void setParameters(Set<PartParameter> iParameters)
  {
    ((ParametersTableModel) getUserModel()).setParameters(iParameters);
  }

  private static class ParametersTableModel extends AbstractTableModel
  {
    private List<PartParameter> mParameters = new ArrayList<>();

    public ParametersTableModel(Set<PartParameter> iParameters)
    {
      // Copies the set into a list, so later changes to the set do not affect the rows; a null set
      // throws.
      mParameters.addAll(iParameters);
    }

    public void setParameters(Set<PartParameter> ioParameters)
    {
      // Clearing first makes the new set replace the rows rather than add to them; the data-change
      // event makes the table reload every row.
      mParameters.clear();
      mParameters.addAll(ioParameters);
      fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
      return mParameters.size();
    }

    @Override
    public int getColumnCount()
    {
      return 1;
    }

    @Override
    public Object getValueAt(int iRowIndex, int iColumnIndex)
    {
      // Returns the whole parameter for any column index.
      return mParameters.get(iRowIndex);
    }
  }
}
