/*
 * Table cell editor that hands the same combo box to every edited cell. It selects the cell's
 * current value in the combo and returns the combo's selection as the edited value. An inner
 * handler ends editing when Enter is pressed or the popup closes, so a choice is committed at
 * once. Subclasses can override updatePopupList to change the choices before each edit starts.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor to support combo-boxes.
 */

public class ComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor, Serializable 
{
	private Handler handler = new Handler();			// Key and popup listener that stops editing.
	JComboBox<Object> mComboBox;	
	
	public ComboBoxCellEditor(JComboBox<Object> _comboBox)
	{
		mComboBox = _comboBox;
		mComboBox.addKeyListener(handler);
		mComboBox.addPopupMenuListener(handler);
	}	
	

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setPopupList(Vector<ICPro_TDgcName> _popupList)
	{
		// The raw DefaultComboBoxModel replaces the whole model, so any earlier selection in the
		// combo is lost.
		mComboBox.setModel(new DefaultComboBoxModel(_popupList));
	}

	/**
	 * Empty hook called with the cell's value before it is selected; overriding it lets the
	 * choices depend on the edited row.
	 */
	protected void updatePopupList(Object _dgcInk)
	{
	}
	
	
    @Override public Component getTableCellEditorComponent( JTable _table, Object _value, boolean _isSelected, int _row, int _column )
    {
    	updatePopupList(_value);
    	mComboBox.setSelectedItem(_value);
    	return mComboBox;
    }

    @Override public Object getCellEditorValue()
    {    	
        if (mComboBox != null)
        {
            return mComboBox.getSelectedItem();
        }
        
        return null;
    }
    
	class Handler extends KeyAdapter implements PopupMenuListener 
	{

		public void keyPressed(KeyEvent event) 
		{
			if (event.getKeyCode() == KeyEvent.VK_ENTER) 
			{
				// Stopping here makes Enter commit the current selection instead of leaving the
				// editor open.
				ComboBoxCellEditor.this.stopCellEditing();
			}
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			ComboBoxCellEditor.this.stopCellEditing();
		}

		public void popupMenuCanceled(PopupMenuEvent e) 
		{
		}
	}

}
