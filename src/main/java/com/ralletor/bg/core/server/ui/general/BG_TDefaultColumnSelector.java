package com.ralletor.bg.core.server.ui.general;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * The default implementation of a <code>BG_IColumnSelector</code>.
 */
public class BG_TDefaultColumnSelector implements BG_IColumnSelector {

  /**
   * The table that is associated with this column selector.
   */
  private JTable mTable;

  /**
   * The columns this selector should operate on.
   */
  private TableColumn[] mTableColumns;

  /**
   * Specifies whether the user can hide the column with a certain index. If not specified we
   * return <code>true</code>.
   */
  private ArrayList<Boolean> mHideable;

  /**
   * Specifies whether the user can show the column with a certain index. If not specified we
   * return <code>true</code>.
   */
  private ArrayList<Boolean> mShowable;

  /**
   * Specifies the text that should be displayed for the column with the respective index if it is
   * explicitly set. If not specified we take the header value of the column, and if that is
   * <code>null</code> we ask the model for the column name.
   */
  private ArrayList<String> mHeaderText;

  /**
   * Constructs a {@code BG_TDefaultColumnSelector}.
   */
  public BG_TDefaultColumnSelector(JTable pTable, TableColumn[] pTableColumns) {
    super();

    mTable = pTable;
    // Stored as given, not copied; setTableColumn writes into this same array, and its length
    // fixes the valid indices.
    mTableColumns = pTableColumns;
  }

  /**
   * Returns the table associated with this default column selector.
   */
  public JTable getTable() {
    return mTable;
  }

  /**
   * Selects whether a column can be switched off by a user.
   */
  public void setColumnHidable(int pColumnIndex, boolean pHidable) {
    if (mHideable == null) {
      // Filled on first use with one true entry per column, so unset columns keep the default; an
      // index beyond the column count throws.
      mHideable = new ArrayList<Boolean>(mTableColumns.length);

      for (int i = 0; i < mTableColumns.length; i++) {
        mHideable.add(Boolean.valueOf(true));
      }
    }

    mHideable.set(pColumnIndex, Boolean.valueOf(pHidable));
  }

  /**
   * Whether a column can be switched off by a user.
   */
  public boolean isColumnHidable(int pColumnIndex) {
    if (mHideable != null) {
      return mHideable.get(pColumnIndex).booleanValue();
    }

    return true;
  }

  /**
   * Selects whether a column can be switched on by a user.
   */
  public void setColumnShowable(int pColumnIndex, boolean pShowable) {
    if (mShowable == null) {
      // Same lazy filling as for hideable columns.
      mShowable = new ArrayList<Boolean>(mTableColumns.length);

      for (int i = 0; i < mTableColumns.length; i++) {
        mShowable.add(Boolean.valueOf(true));
      }
    }

    mShowable.set(pColumnIndex, Boolean.valueOf(pShowable));
  }

  /**
   * Whether a column can be switched on by a user.
   */
  public boolean isColumnShowable(int pColumnIndex) {
    if (mShowable != null) {
      return mShowable.get(pColumnIndex).booleanValue();
    }

    return true;
  }

  /**
   * Sets the column header text.
   */
  public void setColumnHeaderText(int pColumnIndex, String pText) {
    if (mHeaderText == null) {
      // Filled with nulls, so columns without explicit text still use the fallbacks below.
      mHeaderText = new ArrayList<String>(mTableColumns.length);

      for (int i = 0; i < mTableColumns.length; i++) {
        mHeaderText.add(null);
      }
    }

    mHeaderText.set(pColumnIndex, pText);
  }

  /**
   * Returns the column header.
   */
  public String getColumnHeaderText(int pColumnIndex) {
    if (mHeaderText != null) {
      String lText = mHeaderText.get(pColumnIndex);

      if (lText != null) {
        return lText;
      }
    }

    // Fallback order: explicit text, then column header value, then model column name;
    // pColumnIndex is used as the model index there.
    Object lObj = getTableColumn(pColumnIndex).getHeaderValue();

    if (lObj == null) {
      lObj = getTable().getModel().getColumnName(pColumnIndex);
    }

    // String.valueOf turns a null column name into "null".
    return String.valueOf(lObj);
  }

  /**
   * Sets the table column at the index.
   */
  public void setTableColumn(int pColumnIndex, TableColumn pTableColumn) {
    mTableColumns[pColumnIndex] = pTableColumn;
  }

  /**
   * Returns the table column at the index.
   */
  public TableColumn getTableColumn(int pColumnIndex) {
    return mTableColumns[pColumnIndex];
  }

}
