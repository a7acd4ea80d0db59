/*
 * Table cell editor that edits a string cell in an SN_TTextField placed in a bordered panel.
 * getTableCellEditorComponent loads the cell string into the field; stopCellEditing, from Enter or
 * from the table, copies the field's model string into mValue, which getCellEditorValue hands
 * back. Editing starts only on a left double click.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

public class SN_TTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
  private SN_TTextField        mTextField;
  private JPanel               mContainer;
  private String               mValue;
  /**
   * When false, an empty field keeps the value the cell had before editing.
   */
  private boolean              mAllowEmptyValue = true;

  /**
   * A cell editor that edits cell values in a smart name text field.
   */
  public SN_TTableCellEditor(SN_TModel aModel)
  {
    mTextField = new SN_TTextField(aModel);
    mTextField.setFocusCycleRoot(false);
    
    mTextField.setOpaque(false);
    mTextField.setFont(UIManager.getFont("Table.font"));
    
    BG_TTextPaneScrollPane scrollPane = mTextField.GetScrollPane();
    scrollPane.setBorderPainted(false);
    // Leaves 3 pixels on the right of the text.
    scrollPane.setBorderInsets(new Insets(0, 0, 0, 3));
    // The viewport, scroll pane and field are non-opaque, so the white inner area painted by
    // EditorBorder shows behind the text.
    scrollPane.getViewport().setOpaque(false);
    scrollPane.setOpaque(false);
    
    mContainer = new EditorComponent();
    mContainer.setBorder(new EditorBorder());
    mContainer.setLayout(new BorderLayout());
    mContainer.add(scrollPane);
    
    mTextField.addKeyListener(new KeyHandler());
  }

  public void setAllowEmptyValue(boolean aAllowEmptyValue)
  {
    mAllowEmptyValue = aAllowEmptyValue;
  }

  public void setIllegalCharacterSet(char[] aIllegalCharacters)
  {
    mTextField.DefineIllegalCharacters(aIllegalCharacters);
  }

  public void setSmartNameEditor(SN_ISmartNameEditor aEditor)
  {
    mTextField.setSmartNameEditor(aEditor);
  }
  
  //
  // Implementing the CellEditor Interface
  //
  public Object getCellEditorValue()
  {
    return mValue;
  }
  
  public boolean isCellEditable(EventObject anEvent)
  {
    // Only a left double click starts editing; key events never do, so typing in a selected cell
    // does not open the editor; other events follow the superclass.
    if (anEvent instanceof MouseEvent)
    {
      boolean leftButton = ((MouseEvent)anEvent).getButton() == MouseEvent.BUTTON1;
      boolean doubleClick = ((MouseEvent)anEvent).getClickCount() == 2;
      return leftButton && doubleClick;
    }
    else if (anEvent instanceof KeyEvent)
    {
      return false;
    }
    return super.isCellEditable(anEvent);
  }

  public boolean stopCellEditing()
  {
    String str = mTextField.getModelString();
    
    // an empty value is ignored unless empty values are allowed
    if (mAllowEmptyValue == false && (str == null || str.length() == 0))
    {
      return super.stopCellEditing();
    }
    
    mValue = str; 
    return super.stopCellEditing();
  }
  
  //
  // Implementing the TableCellEditor Interface
  //

  public Component getTableCellEditorComponent(JTable aTable, Object aValue, boolean isSelected, int aRow, int aColumn)
  {
    // The cell value must be a String or null; any other type throws ClassCastException here.
    mValue = (String) aValue;
    mTextField.setText(mValue);
    // Moving focus on from the field returns it to the table.
    mTextField.setNextFocusableComponent(aTable);
    return mContainer;
  }

  private class KeyHandler extends KeyAdapter
  {
    public void keyPressed(KeyEvent anEvent)
    {
      if (KeyEvent.VK_ENTER == anEvent.getKeyCode())
      {
        // Enter ends editing before the event goes on to the superclass.
        stopCellEditing();
      }
      super.keyPressed(anEvent);
    }
  }
  
  private class EditorComponent extends JPanel
  {    
    /**
     * Redirects a focus request on the panel into the text field, so the caret lands in the text.
     */
    public void requestFocus()
    {
      mTextField.requestFocus();
    }
  }
  
  private class EditorBorder implements Border
  {
    
    public EditorBorder()
    {
    }

    public Insets getBorderInsets(Component aComponent)
    {
      // On macOS the text is inset by 2, 7, 1 and 0 pixels; elsewhere only 4 pixels on the left.
      if (BG_TSystem.MAC_OS_X)
      {
        return new Insets(2, 7, 1, 0);
      }
      else
      {
        return new Insets(0, 4, 0, 0);
      }
    }

    public boolean isBorderOpaque()
    {
      return true;
    }

    public void paintBorder(Component aComponent, Graphics aGraphics, int aX, int aY, int aWidth, int aHeight)
    {
      // Filling the whole area gray and then all but the outer pixel white leaves a one-pixel gray
      // frame around a white field.
      aGraphics.setColor(Color.GRAY);
      aGraphics.fillRect(aX, aY, aWidth, aHeight);
      
      aGraphics.setColor(Color.WHITE);
      aGraphics.fillRect(aX + 1, aY + 1, aWidth - 2, aHeight - 2);
    }
  }
}
