/*
 * Shows a two-column table that pairs attribute names of an entity class with XPath text, and lets
 * the user add and remove such pairs. The attribute names come from reflection over the entity's
 * public setters that take one String. They are shown through translation keys built from the
 * entity's simple name. The table model works directly on the list handed to setExpressions, so
 * cell edits, adds and removes change that list, and getExpressions returns the same list. The add
 * and remove buttons reach the model through the table, and the remove button is enabled only
 * while a row is selected.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.jdfsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig.NameXPathPair;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

class ExpressionsPanel extends JPanel {
  /**
   * Column count and column indices; the indices double as switch case labels in the model and as
   * positions in sCols.
   */
  private static final short sColCount     = 2;
  private static final short sColAttribute = 0;
  private static final short sColXPath     = 1;
  
  /**
   * Header texts, translated once when the class loads; the constructor looks the attribute column
   * up by this text, which works because getColumnName returns these same strings.
   */
  private static final String [] sCols = new String [] {Loc.translate("BSProducts.CFSEdit.JDFSetup.Attribute"),
                                                        Loc.translate("BSProducts.CFSEdit.JDFSetup.XPath")};
  
  private Class<?>              iEntity;
  private JTable                iTable;
  private ExpressionsTableModel iExpressionsTableModel;
  private JScrollPane           iTableScrollPane;
  private BG_TAddRemovePane     iAddRemovePane;
  /**
   * Full setter names such as "setId" that getAttributes leaves out.
   */
  private List<String>          iExcludedMethods;
  
  /**
   * Uses the default exclusion list, which hides only setId.
   */
  ExpressionsPanel(final Class<?> entity) {
    this(entity, Arrays.asList(new String [] {"setId"}));
  }
  
  ExpressionsPanel(final Class<?> entity, List<String> excludedAttributes) {
    setOpaque(false);
    
    iEntity          = entity;
    iExcludedMethods = excludedAttributes;
    
    iTable = new JTable();
    iExpressionsTableModel = new ExpressionsTableModel();
    // Setting the model creates the table columns from getColumnName, which is what lets getColumn
    // find the attribute column by its header text below.
    iTable.setModel(iExpressionsTableModel);
    iTableScrollPane = new JScrollPane(iTable);
    // Paints the empty viewport area below the rows in the table's own background color.
    iTableScrollPane.getViewport().setBackground(iTable.getBackground());
    iTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
    
    final TableColumn attributeColumn = iTable.getColumn(sCols[sColAttribute]);
    final Vector<String> attributes = getAttributes();
    final JComboBox<String> attributeEditor = new JComboBox<>(attributes);
    // The combo box holds raw attribute names while the renderer shows translations; for the
    // entity class Part and a setter setTitle the key would be
    // BSProducts.CFSEdit.JDFSetup.Attribute.Part.Title.
    attributeEditor.setRenderer(new LocaleListRenderer("BSProducts.CFSEdit.JDFSetup.Attribute." + iEntity.getSimpleName() + "."));
    attributeColumn.setCellEditor(new DefaultCellEditor(attributeEditor));
    attributeColumn.setCellRenderer(new LocaleTableRenderer("BSProducts.CFSEdit.JDFSetup.Attribute." + iEntity.getSimpleName() + "."));
    
    // Sizing runs after the editor exists, since the editor's preferred width, which follows its
    // entries, sets the attribute column's width and minimum; the XPath column is sized for an
    // 80-column text field.
    initAttributeColumnSize(attributeEditor);
    initXPathColumnSize(new JTextField(80));
    
    iAddRemovePane = new BG_TAddRemovePane(iTableScrollPane);
    iAddRemovePane.getAddButton().setVisible(true);
    iAddRemovePane.getRemoveButton().setVisible(true);
    
    setLayout(new BorderLayout());
    add(iAddRemovePane, BorderLayout.CENTER);
    
    iTable.getSelectionModel().addListSelectionListener(new SelectionChanged());
    // The add listener gets the same attribute vector that backs the combo box editor.
    iAddRemovePane.getAddButton().addActionListener(new AddButtonClicked(attributes, iTable));
    iAddRemovePane.getRemoveButton().addActionListener(new RemoveButtonClicked(iTable));
  }
  
  /**
   * The model keeps the given list itself, not a copy; the remove button state is then recomputed
   * from the current selection.
   */
  void setExpressions(List<NameXPathPair> list) {
    iExpressionsTableModel.setExpressions(list);
    iAddRemovePane.getRemoveButton().setEnabled(iTable.getSelectionModel().getMinSelectionIndex() >= 0);
  }

  /**
   * Returns the model's live list, including every edit made in the table since setExpressions.
   */
  List<NameXPathPair> getExpressions() {
    return iExpressionsTableModel.getExpressions();
  }

  /**
   * The attribute column is made as wide as the wider of its header and the
   * given editor component, and never becomes narrower than that.
   */
  private void initAttributeColumnSize(Component component) {
    final TableColumn col = iTable.getColumnModel().getColumn(sColAttribute);
    col.setPreferredWidth(Math.max(iTable.getTableHeader().getDefaultRenderer()
                                          .getTableCellRendererComponent(iTable, col.getHeaderValue(), false, false, 0, 0)
                                          .getPreferredSize().width,
                                   component.getPreferredSize().width));
    col.setMinWidth(col.getPreferredWidth());
  }
  
  /**
   * Same width rule as the attribute column, but no minimum width is set, so this column can be
   * made narrower.
   */
  private void initXPathColumnSize(Component component) {
    final TableColumn col = iTable.getColumnModel().getColumn(sColXPath);
    col.setPreferredWidth(Math.max(iTable.getTableHeader().getDefaultRenderer()
                                          .getTableCellRendererComponent(iTable, col.getHeaderValue(), false, false, 0, 0)
                                          .getPreferredSize().width,
                                   component.getPreferredSize().width));
  }
  
  /**
   * Collects the names of the entity's single String argument setters,
   * without the "set" prefix and without the excluded methods, sorted.
   */
  private Vector<String> getAttributes() {
    final Vector<String> list = new Vector<>();
    
    // getMethods lists only public methods, inherited ones included, in no fixed order, hence the
    // sort below.
    for (final Method method : iEntity.getMethods()) {
      final String name = method.getName();
      
      if (name.startsWith("set") && !iExcludedMethods.contains(name)) {
        final Class<?> [] parameters = method.getParameterTypes();
        
        // The type is compared by class name; for example setName(String) yields "Name", while
        // setId with the default exclusions and any setter taking an int are skipped.
        if (parameters.length == 1 && parameters[0].getName().equals(String.class.getName())) {
          list.add(method.getName().substring(3));
        }
      }
    }
    
    // Sorting fixes both the combo box order and the order in which findNextAttribute offers
    // attributes.
    Collections.sort(list);
    
    return list;
  }
  
  private class SelectionChanged implements ListSelectionListener {
    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Skips intermediate events while a selection is still being dragged, so the button updates
      // once per finished change.
      if (!e.getValueIsAdjusting()) {
        final ListSelectionModel model = (ListSelectionModel) e.getSource();
        iAddRemovePane.getRemoveButton().setEnabled(model.getMinSelectionIndex() >= 0);
      }
    }
  }
  
  private static class AddButtonClicked implements ActionListener {
    private List<String> iAttributes;
    private JTable       iExpressionsTable;
    
    AddButtonClicked(List<String> attributes, JTable expressionsTable) {
      iAttributes       = attributes;
      iExpressionsTable = expressionsTable;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
      // Pressing add when every attribute already has an expression does nothing.
      final String attribute = findNextAttribute();
        
      if (attribute != null) {
        // The new row starts with an empty XPath and is then selected, which also enables the
        // remove button through SelectionChanged.
        final int row = ((ExpressionsTableModel) iExpressionsTable.getModel()).addExpression(new NameXPathPair(attribute, ""));
        
        if (row >= 0) {
          iExpressionsTable.getSelectionModel().setSelectionInterval(row, row);
        }
      }
    }
    
    /**
     * @return the first attribute that has no expression yet, or null if all are used
     */
    private String findNextAttribute() {
      final ExpressionsTableModel model = (ExpressionsTableModel) iExpressionsTable.getModel();
      
      // As the list is sorted this yields the alphabetically first free attribute; with Color and
      // Name used out of Color, Name and Size, it returns Size.
      for (final String attribute : iAttributes) {
        if (!model.hasExpressionName(attribute)) {
          return attribute;
        }
      }
      
      return null;
    }
    
  }
  
  private static class RemoveButtonClicked implements ActionListener {
    private JTable iExpressionsTable;
    
    RemoveButtonClicked(JTable expressionsTable) {
      iExpressionsTable = expressionsTable;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
      // An empty selection yields an empty array, which the model handles without removing
      // anything or firing events.
      final int [] selection = iExpressionsTable.getSelectedRows();
      
      ((ExpressionsTableModel) iExpressionsTable.getModel()).removeExpressions(selection);
    }
  }
  
  private static class HeaderRenderer extends BG_TSortTableHeaderRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
      
      // The superclass result is ignored; the renderer returns itself after forcing left-aligned
      // header text.
      super.getTableCellRendererComponent(table,
                                          value,
                                          isSelected,
                                          hasFocus,
                                          row,
                                          column);
      setHorizontalAlignment(LEFT);
      
      return this;
    }
  }
  
  private static class ExpressionsTableModel extends AbstractTableModel {
    /**
     * Null until setExpressions is called; getRowCount and getValueAt treat null as an empty
     * table.
     */
    private List<NameXPathPair> iExpressions;
    
    ExpressionsTableModel() {
    }

    List<NameXPathPair> getExpressions() {
      return iExpressions;
    }

    void setExpressions(List<NameXPathPair> expressions) {
      iExpressions = expressions;
      fireTableDataChanged();
    }
    
    /**
     * Linear scan with an exact, case-sensitive match against each pair's attribute.
     */
    boolean hasExpressionName(String attribute) {
      for (final NameXPathPair expression : iExpressions) {
        if (attribute.equals(expression.getAttribute())) {
          return true;
        }
      }
      return false;
    }
    
    /**
     * @return the index of the inserted row, or -1 if nothing was added
     */
    int addExpression(NameXPathPair expression) {
      int insertedRow = -1;
      
      // The new pair goes at the end of the list, so its row index is the new size minus one.
      if (iExpressions.add(expression)) {
        insertedRow = iExpressions.size() - 1;
        fireTableRowsInserted(insertedRow, insertedRow);
      }
      
      return insertedRow;
    }
    
    /**
     * Removes the given rows from the last one backwards, so the remaining
     * indices stay valid, and fires one deletion event per contiguous block.
     */
    void removeExpressions(int [] selection) {
      // previousRow is the last removed index and rowsAddedEnd the upper end of the current
      // contiguous block; -1 in both means nothing was removed yet.
      int previousRow  = -1;
      int rowsAddedEnd = -1;
      
      // Relies on getSelectedRows listing indices in increasing order; for rows 1, 2 and 5 it
      // removes 5, then removes 2, sees the gap and fires 5 to 5, then removes 1, and the block 1
      // to 2 is fired after the loop.
      for (int i = selection.length - 1; i >= 0; i--) {
        final int row = selection[i];
        iExpressions.remove(row);
        if (rowsAddedEnd < 0) {
          rowsAddedEnd = row;
        } else if (row < previousRow - 1) {
          fireTableRowsDeleted(previousRow, rowsAddedEnd);
          rowsAddedEnd = row;
        }
        previousRow  = row;
      }
      
      // Fires the last block; with an empty selection rowsAddedEnd is still -1 and nothing is
      // fired.
      if (rowsAddedEnd >= 0) {
        fireTableRowsDeleted(previousRow, rowsAddedEnd);
      }      
    }
    
    @Override
    public Class<?> getColumnClass(int column) {
      // Each header is a String, so both columns report String.class.
      return sCols[column].getClass();
    }
    
    @Override
    public String getColumnName(int column) {
      return sCols[column];
    }
    
    @Override
    public int getColumnCount() {
      return sColCount;
    }
    
    @Override
    public int getRowCount() {
      return iExpressions == null ? 0 : iExpressions.size();
    }
    
    @Override
    public boolean isCellEditable(int row,
                                  int column) {
      // Both columns are editable: the attribute through its combo box, the XPath as free text.
      return true;
    }
    
    @Override
    public Object getValueAt(int row,
                             int column) {
      if (iExpressions == null) {
        return null;
      }
      
      String value = null;
      final NameXPathPair expression = iExpressions.get(row);
      // Only the two known column indices map to a field; any other column yields null.
      switch (column) {
        case sColAttribute:
          value = expression.getAttribute();
          break;
          
        case sColXPath:
          value = expression.getXPath();
          break;
          
        default:
          break;          
      }
      
      return value;
    }
    
    @Override
    public void setValueAt(Object value,
                           int row,
                           int column) {
      // Edits go straight into the pair object, so the change also shows up in the list returned
      // by getExpressions.
      NameXPathPair expression = iExpressions.get(row);
      
      switch (column) {
        case sColAttribute:
          expression.setAttribute((String) value);
          break;
          
        case sColXPath:
          expression.setXPath((String) value);
          break;
          
        default:
          break;          
      }
      
      fireTableCellUpdated(row, column);
    }
    
  }
  
  private static class LocaleTableRenderer extends DefaultTableCellRenderer {
    private String iPrefix;

    LocaleTableRenderer(String prefix) {
      iPrefix = prefix;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
      final String item = (String) value;
      
      // The cell value stays the raw attribute name in the model; only the label text is the
      // translation of prefix plus name.
      return super.getTableCellRendererComponent(table, 
                                                 Loc.translate(iPrefix + item),
                                                 isSelected,
                                                 hasFocus,
                                                 row,
                                                 column);
    }
  }
  
  private static class LocaleListRenderer extends DefaultListCellRenderer {
    private String iPrefix;
    
    LocaleListRenderer(String prefix) {
      iPrefix = prefix;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
      final String item = (String) value;
      
      // Same key scheme as LocaleTableRenderer, applied to the entries of the attribute combo box.
      return super.getListCellRendererComponent(list, Loc.translate(iPrefix + item), index, isSelected, cellHasFocus);
    }
  }  
}
