/*
 * A modal dialog that lets the user edit a compound task predicate while a table under the editor
 * previews the tasks it matches. Edits flow from the predicate editor through
 * PredicateChangeHandler into a debouncer, whose own "predicate" change reaches
 * FilterChangeHandler and refreshes the table model. On refresh the model calls back into the
 * inner FilterContext, which builds a server filter set from the editor's current predicate and
 * checks single tasks with the predicate evaluator. The static editPredicate shows the dialog and
 * hands back the edited predicate only when the user chose Yes, otherwise null.
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_IFilterContext;
import com.ralletor.bg.core.server.monitor.application.table.TM_TScrollDataReader;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.pilot2.PL_TTasksMonitor;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.tasks.PL_TTasksFilter;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.MatteBorder;

public class AutoMovePreviewDialog extends BG_TOptionDialog
{
  static
  {
    // Runs once at class load, before any constructor calls Loc.translate.
    Loc.addDatabase("tasksplugin");
  }
  
  //
  // Public static methods
  //
  public static BG_IPredicate editPredicate(Window p_Parent, 
                                            PL_TProxyProvider p_ProxyProvider,
                                            BG_TCompoundPredicate p_Predicate)
  {
    // Because initialize makes the dialog modal, setVisible(true) blocks until the user closes it,
    // so getPredicate reads the final choice.
    AutoMovePreviewDialog dlg = new AutoMovePreviewDialog(p_Parent, p_ProxyProvider, p_Predicate);
    dlg.setVisible(true);
    BG_IPredicate predicate = dlg.getPredicate();
    return predicate;
  }
  
  //
  // Public class constructor
  //
  public AutoMovePreviewDialog(Window p_Parent, PL_TProxyProvider p_ProxyProvider,
                               BG_TCompoundPredicate p_Predicate)
  {
    super(p_Parent);
    initialize(p_ProxyProvider, p_Predicate);
  }
  
  /**
   * Replaces the default columns set in initialize; mTable is null only if initialize failed
   * before creating it.
   */
  public void setTableColumnSettings(Object p_TableColSettings)
  {
    mTable.setColumnSettings(p_TableColSettings);
  }
  
  /**
   * Returns null for Cancel or any option other than YES, even if the user changed the conditions.
   */
  public BG_IPredicate getPredicate()
  {
    BG_IPredicate _Predicate = null;
    
    if (BG_TOptionPane.Option.YES.equals(getOption()))
    {
      _Predicate = mPredicateEditor.getPredicate();
    }
    return(_Predicate);

  }
  
  //
  // BG_TOptionDialog methods
  //  
  @Override
  public java.awt.Dimension getPreferredSize() 
  {
    Dimension pref = super.getPreferredSize();
    // Keeps the dialog at least 700 wide: a preferred width of 520 becomes 700, while 820 stays
    // 820.
    pref.width = Math.max(700, pref.width);
    return pref;
  }
    
  @Override
  public void setVisible(boolean b)
  {
    if (b)                                     
    {
      // Also loads the first rows, since setting the initial predicate in initialize happens
      // before any change listener exists.
      refresh(); // sync with filter
    }
    super.setVisible(b);
  }
  
  @Override
  public void dispose()
  {
    // The model is null when its construction threw in initialize.
    if (mTableModel != null)
    {
      mTableModel.dispose();
    }
    super.dispose();
  }
  
  //
  // Private methods
  //
  private void initialize(PL_TProxyProvider p_ProxyProvider, BG_TCompoundPredicate p_Predicate)
  {
    // With DISPOSE_ON_CLOSE, closing the window runs the dispose override, which releases the
    // table model.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setModal(true);
    setTitle(Loc.translate("automove.title.editconditions"));
    JPanel pnl = new JPanel();
    try
    {
      mQueryBuilder = PL_TTasksFilter.getQueryBuilder(null);      
      mPredicateEvaluator = PL_TTasksFilter.getPredicateEvaluator(null);
      mPredicateEditor = new AutoMovePredicateEditor(p_ProxyProvider);
      mPredicateEditor.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(190, 190, 190)));
      mPredicateEditor.setPredicate(p_Predicate);
      mPredicateDebouncer = new BG_TPredicateDebouncer();
      // Second half of the chain editor, debouncer, refresh; the first half is registered at the
      // end of the try block.
      mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

      try
      {
        TM_TScrollDataReader _ScrollDataReader = new TM_TScrollDataReader(p_ProxyProvider);
        FilterContext _FilterCtx               = new FilterContext();
        mTableModel = new TM_TTableModel(_ScrollDataReader, _FilterCtx);
      }
      catch(Exception p_Exception)
      {
        // A failure here is only printed: mTableModel stays null, the table is still built empty,
        // and every later model access checks for null.
        p_Exception.printStackTrace();
      }
      mTable = new TM_TTable(false);
      mTable.setVisibleRowCount(18);
      if (mTableModel != null)
      {
        mTable.setTableModel(mTableModel);
      }
      mTable.setColumnSettings(PL_TTasksMonitor.getDefaultTableColumnsWithJob());
      mTable.groupWorkflows();
      // Let the Enter key reach the dialog instead of the table
      KeyStroke _Enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
      // The table's Enter binding lives in the parent of its ancestor input map, so it must be
      // removed there; removing it from the table's own map would not change anything.
      mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent().remove(_Enter);
      JScrollPane _TableSP = new BG_TScrollPane(mTable);

      JPanel _PredicatePlusTablePnl = new JPanel();
      _PredicatePlusTablePnl.setLayout(new BorderLayout());
      _PredicatePlusTablePnl.add(mPredicateEditor, BorderLayout.NORTH);
      _PredicatePlusTablePnl.add(_TableSP, BorderLayout.CENTER);

      pnl.setLayout(new BorderLayout(0, 7));
      pnl.add(_PredicatePlusTablePnl, BorderLayout.CENTER);

      // On macOS the scroll pane loses its border, the combined panel draws a single bottom line,
      // and the content insets keep only their old bottom value.
      if (BG_TSystem.MAC_OS_X)
      {
        Insets _CI = getContentInsets();
        _PredicatePlusTablePnl.setBorder(new MatteBorder(0, 0, 1, 0, new Color(153, 153, 153)));
        _TableSP.setBorder(BorderFactory.createEmptyBorder());
        setContentInsets(new Insets(0, 0, _CI.bottom, 0));
      }
      // Registered last, so the setPredicate call above does not start a refresh while the dialog
      // is still being built.
      mPredicateEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
    }
    catch(Exception p_Exception)
    {
      p_Exception.printStackTrace();
      // Any failure in the try block replaces the editor and table with a label naming the
      // exception.
      GridBagConstraints _GridBagConstraints = new GridBagConstraints();
      pnl.add(new JLabel("Could not create the jobtable due to the following exception: \n" +
                                 p_Exception.toString()), _GridBagConstraints);
      getContentPane().add(pnl);
    }
    setContent(pnl);
    // Yes is the option getPredicate checks; Cancel leaves the result null.
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    pack();
    setLocationRelativeTo(null);
  }
  
  private void refresh()
  {
    if (mTableModel != null)
    {
      mTableModel.refreshModel();
    }
  }
  
  //
  // PredicateChangeHandler
  //
  private class PredicateChangeHandler implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
      // The editor's "predicate" value must be a BG_IPredicate or this cast throws.
      mPredicateDebouncer.setPredicate((BG_IPredicate)(e.getNewValue()));
    }  
  }
  
  //
  // FilterChangeHandler
  //
  private class FilterChangeHandler implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent p_Evt)
    {
      // Reloads the table, which asks FilterContext again for the current filter set and sorting.
      refresh();
    }
  }  
  
  //
  // FilterContext
  //
  private class FilterContext implements TM_IFilterContext
  {
    //
    // TM_IFilterContext methods
    //
    @Override
    public DB_TFilterSet getFilterSet()
    {
      // A new set is built on each call, so it always follows the editor's current predicate; with
      // no predicate, or no set from the query builder, it stays empty.
      DB_TFilterSet _FilterSet = new DB_TFilterSet();
      
      BG_IPredicate _Predicate = mPredicateEditor.getPredicate();
      if (_Predicate != null)
      {
        DB_TFilterSet _PredicateFilterSet = mQueryBuilder.createFilterSet(_Predicate);
        if (_PredicateFilterSet != null)
        {
          _FilterSet.Add(_PredicateFilterSet);
        }
      }
      
      return _FilterSet;
    }
    
    @Override
    public boolean isFiltered(Object p_Object)
    {
      // Only TM_TTask rows can match; any other object is reported as not matching.
      if (!(p_Object instanceof TM_TTask)) return false;
      
      BG_IPredicate _Predicate = mPredicateEditor.getPredicate();
      if (_Predicate != null)
      {
        if (!mPredicateEvaluator.evaluate((TM_TTask)p_Object, _Predicate))
        {
          return false;
        }  
      }  
      return true; // Task matches the predicate, or there is none
    }
  
    @Override
    public short[] getSorting()
    {
      // Uses the table's current sort order and falls back to the fixed order below when it has
      // none.
      short[] _Sorting = ((TM_TTableModel)(mTable.getModel())).getSortOrder();
      if (_Sorting == null)
      {
        _Sorting = new short[]{ -28,
                                -9,
                                -1   };
      }
      return _Sorting;
    }
  
    @Override
    public boolean showSubTasks()
    {
      // The preview always includes subtasks.
      return true;
    }
  }
  
  //
  // Private members
  //
  private BG_TPredicateEditor mPredicateEditor;
  private TM_TTable mTable;              // JTable
  /**
   * Null when its construction failed in initialize.
   */
  private TM_TTableModel mTableModel;    // Used to query the server
  /**
   * Turns the editor's predicate into the server-side filter set in getFilterSet.
   */
  private SQL_TQueryBuilder mQueryBuilder;
  private BG_TPredicateDebouncer mPredicateDebouncer;
  /**
   * Checks single tasks against the predicate in isFiltered.
   */
  private BG_TPredicateEvaluator<TM_TTask> mPredicateEvaluator;
}
