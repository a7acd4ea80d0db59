package com.ralletor.bg.core.server.ui.general.treetable;

import java.util.EventObject;

import javax.swing.CellEditor;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

/**
 * Base of cell editors: keeps the listeners and tells them when editing stops or is cancelled.
 * By default every event may start editing, the cell is not selected by it, the value is null,
 * and stopping always succeeds.
 */
public class BG_TAbstractCellEditor implements CellEditor
{
    protected EventListenerList listenerList = new EventListenerList();

    public Object getCellEditorValue()
    {
        return null;
    }

    public boolean isCellEditable(EventObject e)
    {
        return true;
    }

    public boolean shouldSelectCell(EventObject anEvent)
    {
        return false;
    }

    public boolean stopCellEditing()
    {
        fireEditingStopped();
        return true;
    }

    public void cancelCellEditing()
    {
        fireEditingCanceled();
    }

    public void addCellEditorListener(CellEditorListener l)
    {
        listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l)
    {
        listenerList.remove(CellEditorListener.class, l);
    }

    protected void fireEditingStopped()
    {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent event = null;
        // pairs of class and listener, last added first
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == CellEditorListener.class)
            {
                if (event == null)
                    event = new ChangeEvent(this);
                ((CellEditorListener) listeners[i + 1]).editingStopped(event);
            }
        }
    }

    protected void fireEditingCanceled()
    {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent event = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == CellEditorListener.class)
            {
                if (event == null)
                    event = new ChangeEvent(this);
                ((CellEditorListener) listeners[i + 1]).editingCanceled(event);
            }
        }
    }
}
