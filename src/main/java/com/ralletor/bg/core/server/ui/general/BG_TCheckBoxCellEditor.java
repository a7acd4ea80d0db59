/*
 * A table cell editor that edits through a check box renderer and, when given an updater,
 * translates between the cell's stored object of type E and a Boolean. getTableCellEditorComponent
 * remembers the edited object and gives the check box the updater's Boolean. getCellEditorValue
 * then passes the check box's Boolean back through the updater together with that remembered
 * object, so the two calls must come in that order for each edit. Without an updater both calls
 * defer to DefaultCellEditor. A converter is wrapped in an adapter that changes the object in
 * place and returns it.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class BG_TCheckBoxCellEditor<E> extends DefaultCellEditor
{
    /**
     * Set when editing starts and replaced by the updater's result when the value is read.
     */
    private E mValue;
    private BG_IBooleanUpdater<? super E> mUpdater;

    public BG_TCheckBoxCellEditor()
    {
        // The cast picks the updater constructor, since a bare null would be ambiguous between the
        // two one-argument constructors.
        this((BG_IBooleanUpdater<? super E>)null);
    }

    public BG_TCheckBoxCellEditor(BG_IBooleanConverter<? super E> converter)
    {
        this(converter == null ? null : new ConverterAdapter<E>(converter));
    }

    public BG_TCheckBoxCellEditor(BG_IBooleanUpdater<? super E> updater)
    {
        // The same updater is also the renderer's boolean provider, so the check box shows the
        // updater's view of the value.
        super(new BG_TCheckBoxTableCellRenderer<E>(updater));
        mUpdater = updater;
    }

    @Override
    public boolean shouldSelectCell(EventObject evt)
    {
        // Editing the cell doesn't change the table selection.
        return false;
    }

    @Override
    public Object getCellEditorValue()
    {
        if (mUpdater == null)
        {
            return super.getCellEditorValue();
        }
        else
        {
            Boolean bool = (Boolean)super.getCellEditorValue();
            // The updater may return a new object or the same one; either way it is kept and
            // handed to the table.
            mValue = (E)mUpdater.updateBoolean(mValue, bool);
            return mValue;
        }
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        if (mUpdater == null)
        {
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
        else
        {
            mValue = (E)value;
            JCheckBox component =
                (JCheckBox)super.getTableCellEditorComponent(table, mUpdater.getBoolean(mValue), isSelected, row, column);

            // Colours are set again on each call, because the component's colours depend on the
            // table's current selection state.
            if (isSelected)
            {
                component.setForeground(table.getSelectionForeground());
                component.setBackground(table.getSelectionBackground());
            }
            else
            {
                component.setForeground(table.getForeground());
                component.setBackground(table.getBackground());
            }
            return component;
        }
    }

    private static class ConverterAdapter<E> implements BG_IBooleanUpdater<E>
    {
        private BG_IBooleanConverter<? super E> mConverter;

        public ConverterAdapter(BG_IBooleanConverter<? super E> converter)
        {
            mConverter = converter;
        }

        public Boolean getBoolean(E object)
        {
            return mConverter.getBoolean(object);
        }

        /**
         * Returns the same instance it changed, so the table's stored value is the updated object.
         */
        public E updateBoolean(E object, Boolean value)
        {
            mConverter.setBoolean(object, value);
            return object;
        }
    }
}
