package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table to show the inks inside a press-sync strategy, their PS curve and if the curve is
 * currently selected for graph display.
 */
@SuppressWarnings("serial")
public class PS_PSStrategyTable extends JTable implements PS_ICurveGraphSelector
{
  private PS_TCMSProxy         mCMSProxy;
  private PS_SeparationTableModel  mTableModel;
  private Container            mContainer;
  private boolean              mHasPSCurves;        // true: show additional column with PSCurve
  
  /**
   * @param container to layout (when table changes)
   * @param cmsProxy needed for rendering the inks (name)
   * @param hasSelectionCol visible column for selection of PS curve graph
   * @param hasPSCurves true: show additional column with PSCurve
   * @param hasEnableAndSelectCols true: enable row selection
   */
  public PS_PSStrategyTable(Container container, PS_TCMSProxy cmsProxy, boolean hasSelectionCol, boolean hasPSCurves, boolean hasEnableAndSelectCols)
  {
    super();
    mContainer = container;
    mCMSProxy = cmsProxy;
    mHasPSCurves = hasPSCurves;
    // The model is created after the renderers, so it starts as null. The null checks on
    // mTableModel elsewhere follow the same rule.
    mTableModel = null;
    
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setColumnSelectionAllowed(false);
    if (hasEnableAndSelectCols)
    { setRowSelectionAllowed(true); }
    else
    { setCellSelectionEnabled(false); }
    setShowGrid(true);
    setGridColor(new Color(230,230,230));
    setRowHeight(21);
    
    // renderer, editors ...
    setDefaultRenderer(Boolean.class, new CBooleanCellRenderer(getDefaultRenderer(Boolean.class)));
    // Default renderers are picked by the exact column class. The model reports Boolean, PSC_TInk
    // or PSC_TPressSyncCurve, so each column gets its own renderer.
    setDefaultRenderer(PSC_TInk.class, new CInkCellRenderer());
    setDefaultRenderer(PSC_TPressSyncCurve.class, new CPSCurveCellRenderer());
    
    // get new table model
    mTableModel = new PS_SeparationTableModel(hasSelectionCol, mHasPSCurves);
    // setModel builds the table columns from the model, so this must come before the header loop
    // below reads getColumnModel.
    setModel(mTableModel);
    
    // clicking the header of the selection column toggles the selection of all inks
    if (hasSelectionCol)
    { getTableHeader().addMouseListener(new HeaderShowGraphMouseListener()); }
    
    // update header look
    TableCellRenderer tcr = getTableHeader().getDefaultRenderer();
    TableColumnModel tcm = getColumnModel();
            
    // Header values become JLabels carrying a tooltip, so each of these columns also needs a
    // header renderer that can show a label value.
    for (int col=0; col<mTableModel.getColumnCount(); col++)
    {
      Class<?> c = mTableModel.getColumnClass(col);
      TableColumn tableColumn = tcm.getColumn(col);
      
      // The selection column's name is empty, so it shows an icon instead and gets a fixed width.
      if (c==Boolean.class)
      {
        tableColumn.setHeaderRenderer(new JLabelTableCellRenderer(tcr));
        JLabel label = new JLabel(PS_ManageCurveSetsPanel.kSingleCurveIcon);
        label.setToolTipText(Loc.translate("dgceditor.prsync.manageCurveSetDiag.psstrategytable.showgraph_ttp"));
        tableColumn.setHeaderValue(label);
        tableColumn.setResizable(false);
      }
      else if (c==PSC_TInk.class)
      {
        tableColumn.setHeaderRenderer(new JLabelTableCellRenderer(tcr));
        JLabel l = new JLabel(tableColumn.getHeaderValue().toString());
        l.setToolTipText(Loc.translate("dgceditor.prsync.manageCurveSetDiag.psstrategytable.separation_ttp"));
        tableColumn.setHeaderValue(l);
        tableColumn.setResizable(true);
      }
      else if (c==PSC_TPressSyncCurve.class)
      {
        tableColumn.setHeaderRenderer(new JLabelTableCellRenderer(tcr));
        JLabel l = new JLabel(tableColumn.getHeaderValue().toString());
        l.setToolTipText(Loc.translate("dgceditor.prsync.manageCurveSetDiag.psstrategytable.curvename_ttp"));
        tableColumn.setHeaderValue(l);
        tableColumn.setResizable(true);
      }
    }
  }
  
  
  /**
   * Set the table to display the separations of the new strategy
   * @param piStrategy
   */
  @Override
  public void setSeparationTable(PSC_TPressSyncStrategy piStrategy)
  {
    mTableModel.setNewPSStrategy(piStrategy);
    // Column widths depend on the cell contents, so they are recomputed after every data change.
    // validate() then lays out the container again.
    calcColumnWiths();
    
    // table changes number of columns/rows -> layout changes
    if (mContainer!=null)
    { mContainer.validate(); }
  }
  
  
  /**
   * Update changes in PS curve in the table, if any.
   * @param piStrategy
   */
  @Override
  public void updateChangedCurves(PSC_TPressSyncStrategy piStrategy)
  {
    // Only refreshes the cells; the current ink selections are kept.
    mTableModel.setPSCurveChangedInStrategy();
    calcColumnWiths();
    
    // table changes number of columns/rows -> layout changes
    if (mContainer!=null)
    { mContainer.validate(); }
  }

 
  /**
   * Change all inks in table for the checkbox state,
   * on the given ink.
   * @param ink if null, this applies to all inks
   * @param checked
   * @param unselectOtherInks if true, all other checkboxes are unset
   */
  public void changeSelectionInk(PSC_TInk ink, boolean checked, boolean unselectOtherInks)
  {
    if (mTableModel!=null)
    {
      mTableModel.setInkSelected(ink, checked, unselectOtherInks);
    }
  }
 
  
  /**
   * Returns true if an ink in the table is checked
   * (this means: we display the curve ...).
   * @param ink
   * @return true if the ink is checked
   */
  @Override
  public boolean isInkChecked(PSC_TInk ink)
  {
    if (mTableModel==null)
    { return false; }
    
    return mTableModel.isInkSelected(ink);
  }
  
  //
  //
  class HeaderShowGraphMouseListener implements MouseListener
  {
    @Override
    public void mouseClicked(MouseEvent e)
    {
      if (mTableModel==null)
      { return; }
      TableColumnModel colModel = PS_PSStrategyTable.this.getColumnModel();
      // getColumnIndexAtX gives a view index, or -1 past the last column. This listener exists
      // only when the selection column is present, and that column is always first in the model.
      int col = colModel.getColumnIndexAtX(e.getX());
      if (col!=0) // only the first column is selectable
      { return; }
      
      // toggle all enable-states
      if (mTableModel.hasAnInkSelected())
      { mTableModel.clearSelectedInks(); }
      else
      { mTableModel.setProcessInksSelected(); }
      
      // This resolves to the outer table's firePropertyChange. Old value 0 and new value 1 differ,
      // so the event always fires.
      mTableModel.fireTableDataChanged();
      // fire also a selection event
      firePropertyChange("PropType_CurveSelectionChanged", 0, 1);
    }
    @Override
    public void mousePressed(MouseEvent e) { }
    @Override
    public void mouseReleased( MouseEvent e ) { }
    @Override
    public void mouseEntered( MouseEvent e ) { }
    @Override
    public void mouseExited( MouseEvent e ) { }
  }
  
  
  /**
   * Table model to show separation and PS curves.
   * Model: mInks and mPSStrategy always match
   */
  private class PS_SeparationTableModel extends AbstractTableModel
  {
    /**
     * Invariant: mSelections is null exactly when mInks is null, and otherwise holds one entry per
     * ink. The lookups below assume every ink has an entry.
     */
    private PSC_TPressSyncStrategy mPSStrategy = null;
    private PSC_TInk              mInks[]   = null;
    private HashMap<PSC_TInk, Boolean> mSelections = null; // selected inks for graph display
    private Vector<String>        mColumnNames  = new Vector<String>();
    private Vector<Class<?>>      mColumnTypes = new Vector<Class<?>>();
    
    /**
     * Depending on the table setting, fill names and data types.
     * 
     * @param hasSelectionCol
     * @param hasPSCurves
     */
    public PS_SeparationTableModel(boolean hasSelectionCol, boolean hasPSCurves)
    {
      super();
      
      // Column order is fixed: the optional selection column, then the ink column, then the
      // optional curve column. The header listener relies on the selection column being index 0.
      if (hasSelectionCol)
      {
        mColumnNames.add("");
        mColumnTypes.add(Boolean.class);
      }
      mColumnNames.add(Loc.translate("dgceditor.prsync.manageCurveSetDiag.colseparation"));
      mColumnTypes.add(PSC_TInk.class);
      if (hasPSCurves)
      {
        mColumnNames.add(Loc.translate("dgceditor.prsync.manageCurveSetDiag.colcurvename"));
        mColumnTypes.add(PSC_TPressSyncCurve.class);
      }
    }
    
    public void setNewPSStrategy(PSC_TPressSyncStrategy piStrategy)
    {
      mPSStrategy = piStrategy;
      // A null strategy gives zero rows and clears the selections.
      mInks = (mPSStrategy==null) ? null : mPSStrategy.getInks();
      // Loading a new strategy always resets the selection to the process inks.
      setProcessInksSelected();
      fireTableDataChanged();
    }
    
    
    /**
     * Reflushes the whole table, but set no process-inks selected.
     */
    public void setPSCurveChangedInStrategy()
    {
      fireTableDataChanged();
    }

    
    /**
     * @return true if at least one ink is selected
     */
    public boolean hasAnInkSelected()
    {
      if (mSelections==null) return false;
      for (PSC_TInk i : mInks)
      { if (mSelections.get(i).booleanValue()) return true; }
      return false;
    }
    
    
    /**
     * Clear the selection of all inks
     */
    public void clearSelectedInks()
    {
      if (mInks==null)
      { mSelections = null; return; }
      
      mSelections = new HashMap<PSC_TInk, Boolean>(mInks.length);
      for (PSC_TInk i : mInks)
      { mSelections.put(i, new Boolean(false)); }
    }
    
    
    /**
     * Set all enable-states for process inks to true,
     * all other enable-states to false.
     */
    public void setProcessInksSelected()
    {
      if (mInks==null)
      { mSelections = null; return; }
      
      mSelections = new HashMap<PSC_TInk, Boolean>(mInks.length);
      for (PSC_TInk i : mInks)
      { 
        // An ink is checked only if its CMS ink, looked up through the proxy, is a process ink.
        mSelections.put(i, new Boolean(mCMSProxy.getCMSInk(i).isProcessInk()));
      }
    }
    
    
    /**
     * @param ink
     * @return if ink is selected for displaying the PS curve graph.
     */
    public boolean isInkSelected(PSC_TInk ink)
    {
      if (mInks==null)
      { return false; }
      
      // The ink must be one of the current inks. Otherwise get() returns null and booleanValue()
      // throws.
      return mSelections.get(ink).booleanValue();
    }
    
    
    /**
     *  
     * @param ink if null: set for all inks (process inks selected)
     * @param enable
     * @param unselectOtherInks if true, all other inks are unselected. If ink is null, all inks are unselected.
     */
    void setInkSelected(PSC_TInk ink, boolean enable, boolean unselectOtherInks)
    {
      if (mInks==null)
      { return; }

      for (PSC_TInk i : mInks)
      { 
        boolean b; //new value
        // A null ink ignores enable. With unselectOtherInks every ink is cleared; otherwise the
        // selection is reset to the process inks.
        if (ink==null)
        { 
          b = unselectOtherInks ? false : mCMSProxy.getCMSInk(i).isProcessInk();
        }
        else
        {
          if (ink.equals(i))
          { b = enable; }
          else
          { b = unselectOtherInks ? false : mSelections.get(i).booleanValue(); }
        }
        // firePropertyChange is not part of AbstractTableModel; it reaches the outer table. It
        // fires once per ink, so a call with 4 inks gives 4 events, followed by one table data
        // change.
        mSelections.put(i, b);

        // Fire the enable states for ink i
        firePropertyChange("PropType_CurveSelectionChanged", 0, 1);
      }
      
      fireTableDataChanged();
    }
    
    
    @Override
    public int getColumnCount() 
    { return mColumnNames.size(); }
    
    
    @Override
    public int getRowCount() 
    { return mInks==null ? 0 : mInks.length; }
    
    
    @Override
    public String getColumnName(int col) 
    { return mColumnNames.get(col); }
    
    
    @Override
    public Class<?> getColumnClass(int col) 
    { return mColumnTypes.get(col); }
    
    
    @Override
    public Object getValueAt(int row, int col)
    {
      if (mInks==null)
      { return null; }
      
      // Model rows follow the order returned by getInks().
      PSC_TInk ink = mInks[row];
      
      Class<?> c = mColumnTypes.get(col);
      if (c==Boolean.class)
      { return mSelections.get(ink); }
      if (c==PSC_TInk.class)
      { return ink; }
      if (c==PSC_TPressSyncCurve.class)
      { return mPSStrategy.getPressSyncCurve(ink); }
      
      return null;
    }
    
    
    @Override
    public boolean isCellEditable(int row, int col) 
    {
      if (mColumnTypes.get(col)==Boolean.class)
      { return true; }
      else
      { return false; } 
    }
    
    
    @Override
    public void setValueAt(Object aValue, int row, int col) 
    {
      // only boolean type columns are editable
      if (mColumnTypes.get(col)!=Boolean.class)
      { return; }
      
      if (mInks==null)
      { return; }
      
      // Ignores rows beyond the current ink array.
      if (row>=mInks.length)
      { return; }
      
      // Only Boolean columns get here, so the value comes from the checkbox editor.
      Boolean value = (Boolean)aValue;
      mSelections.put(mInks[row], value);
      
      // Fire the enable states for the ink of this row
      firePropertyChange("PropType_CurveSelectionChanged", 0, 1);
    }
    // end of table model class
  }
  
  
  // 
  // Calc column widths for the table columns (make columns visible).
  private void calcColumnWiths()
  {
    if (mTableModel==null)
    { return; }
    
    int colCount = mTableModel.getColumnCount();
    // The ink column always exists. With no selection or curve column there is a single column,
    // and widths are left as they are.
    if (colCount<2)
    { return; }
    
    JTableHeader header = this.getTableHeader();
    TableCellRenderer defhdr = null;
    if (header!=null)
    { defhdr = header.getDefaultRenderer(); }
    TableColumnModel colModel = this.getColumnModel();
    int columnMargin = colModel.getColumnMargin();
    // Calc column width for each column
    for( int col=0; col<colCount; col++ )
    {
      TableColumn tableColumn = colModel.getColumn(col);
      int columnWidth = 0;
      // Header renderers get the view index col, while model values are read through modIndex.
      int modIndex  = tableColumn.getModelIndex();

      // Compute the width of the header to get the minimum width
      TableCellRenderer tcr = tableColumn.getHeaderRenderer();

      if (tcr==null)
      { tcr = defhdr; }
      if( tcr!=null )
      {
        // Row -1 follows the JTable convention for header rendering.
        Component c = tcr.getTableCellRendererComponent( this, tableColumn.getHeaderValue(), false, false, -1, col );
        columnWidth = c.getPreferredSize().width;
      }
        
      // Compute the width of the column with the longest cell data
      int max = 0;
      int rowCount = mTableModel.getRowCount();
      for( int row=0; row<rowCount; row++ )
      {
        tcr = getCellRenderer(row, col);
        Component c = tcr.getTableCellRendererComponent( this, mTableModel.getValueAt(row, modIndex), false, false, row, col );
        max = Math.max( max, c.getPreferredSize().width );
      }
      // Width is the larger of the header and the widest cell, plus the margin. Example: header
      // 30, widest cell 50, margin 1 gives 51.
      columnWidth = Math.max( columnWidth, max );
      tableColumn.setPreferredWidth(columnWidth+columnMargin);

      // COL-TYPE: Columns with pre computed min/max size
      Class<?> c = mTableModel.getColumnClass(col);
      if (c==Boolean.class)
      {
        // The checkbox column is fixed to the widest cell, ignoring the header icon's width.
        // Example: cell 20, margin 1 gives min = max = 21.
        tableColumn.setMinWidth(max+columnMargin);
        tableColumn.setMaxWidth(max+columnMargin);
      }
      else if (c==PSC_TInk.class)
      {
        // no maximum width for separation names
        tableColumn.setMinWidth(80+columnMargin);
      }
      else if (c==PSC_TPressSyncCurve.class)
      { 
        // no maximum width for curve names
        tableColumn.setMinWidth(40+columnMargin);
      }
    }
  }
  
  
  /**
   * Set for the given component the same border as the default table header
   * has.
   * @param component
   * @param table
   */
  static private void setHeaderBorder(JComponent component, JTable table)
  {
    JTableHeader header = table.getTableHeader();

    if (header!=null)
    {
      TableCellRenderer tcr = header.getDefaultRenderer();

      if (tcr instanceof JComponent)
      {
        // copy the border of the header
        Insets insets = ((JComponent)tcr).getInsets();
        // Adds the header renderer's left/right insets as inner padding, so cell text lines up
        // with the header text. The component's existing border stays outside.
        component.setBorder(new CompoundBorder(component.getBorder(), new EmptyBorder(0, insets.left, 0, insets.right)));
      }
    }
  }
  
  //
  // ----------- cell renderer ------------------------------------------------
  //
  private class CBooleanCellRenderer extends DefaultTableCellRenderer
  {
    private TableCellRenderer mDefaultBooleanRenderer;
    
    public CBooleanCellRenderer(TableCellRenderer defaultRenderer)
    {
      // Receives the table's Boolean renderer as it was before this one replaced it, so checkbox
      // drawing is delegated to it.
      mDefaultBooleanRenderer = defaultRenderer;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component tcr = mDefaultBooleanRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      
      if (tcr instanceof JComponent)
      { PS_PSStrategyTable.setHeaderBorder((JComponent)tcr, table); }
      
      return tcr;
    }
    // end of class
  }
  
  
  // cell renderer class to show the color of the ink
  private class CInkCellRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column)
    {
      ICPro_TInkIconLabel inkLabel;
      
      if (value instanceof PSC_TInk)
      {
        PSC_TInk psInk = (PSC_TInk)value;
        
        // convert PS ink to CMS ink
        Cms_TInk cmsInk = mCMSProxy.getCMSInk(psInk);
        // The ink icon is 12 by 12.
        inkLabel = new ICPro_TInkIconLabel(cmsInk, 12, 12);

        // label color
        if (mHasPSCurves)
        {
          // get valid-state of associated PS curve
          PSC_TPressSyncCurve psCurve = mTableModel.mPSStrategy.getPressSyncCurve(psInk);

          
          // An invalid curve paints the ink red even when the row is selected.
          if ( !psCurve.isValid() )
          { inkLabel.setForeground(Color.red); }
          else
          { inkLabel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground()); }
        }
        else
        {  
          // set color of ink icon to black or white, depending on selection
          inkLabel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        }
      }
      else
      {
        // no associated ink
        inkLabel = new ICPro_TInkIconLabel(null, 12, 12);

        // set color of ink icon to black or white, depending on selection
        inkLabel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
      }
      
      // specific
      inkLabel.setOpaque(true);
      
      // generic
      inkLabel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      
      // set border if label is inside JTable
      PS_PSStrategyTable.setHeaderBorder(inkLabel, table);
      
      // A new label is built on every call, so no state carries over between cells.
      return inkLabel;
    }
    // end of cell renderer class
  }
  
  
  // cell renderer class to show the name of the PS curve
  private class CPSCurveCellRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // The curve column exists only when mHasPSCurves is set, so this branch is not reached from
      // this table's own columns.
      if ( !mHasPSCurves )
      { return null; }

      PSC_TPressSyncCurve psCurve = (PSC_TPressSyncCurve) value;
      
      // basic curve label in bold, followed by the extra parameters
      String curveStr = psCurve.getBasicPressSyncCurveLabelNoMinMax();
      String curveExtraStr = psCurve.getPressSyncCurveLabelExtraParams();
      // The JLabel renders this as HTML: the basic curve label in bold, followed by the extra
      // parameters.
      String finalStr = "<html><b>" + curveStr + "</b>" + curveExtraStr + "</html>" ; 
      JLabel label = new JLabel(finalStr);
      label.setOpaque(true);
      
      // label color
      if ( !psCurve.isValid() )
      { label.setForeground(Color.red); }
      else
      { label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground()); }

      // generic
      label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

      // set border if label is inside JTable
      PS_PSStrategyTable.setHeaderBorder(label, table);
      
      return label;
    }
//end of cell renderer class
  }
}
// end of PS_PSStrategyTable
