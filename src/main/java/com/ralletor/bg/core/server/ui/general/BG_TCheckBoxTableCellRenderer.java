/*
 * Renders a table cell as a centred check box with a header-style border. Values that aren't
 * Boolean are passed through the provider if there is one, and anything still not Boolean shows as
 * unchecked with the indeterminate mark. The same instance is returned for every cell, so each
 * call resets colours, font, checked state, indeterminate flag and enabled state.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class BG_TCheckBoxTableCellRenderer<E> extends BG_TCheckBox implements TableCellRenderer
{
    private BG_IBooleanProvider<? super E> mBooleanProvider;

    public BG_TCheckBoxTableCellRenderer()
    {
        this(null);
    }

    public BG_TCheckBoxTableCellRenderer(BG_IBooleanProvider<? super E> provider)
    {
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(new CompoundBorder(
            UIManager.getBorder("TableHeader.cellBorder"), new EmptyBorder(0, 4, 0, 4)));

        mBooleanProvider = provider;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
        Object modifiedValue = value;

        // Boolean values skip the provider. A null value is not a Boolean, so it goes to the
        // provider, or with no provider is shown as indeterminate.
        if (mBooleanProvider != null && !(value instanceof Boolean))
        {
            modifiedValue = mBooleanProvider.getBoolean((E)modifiedValue);
        }

        // Set the foreground and background correctly.
        if (isSelected)
        {
            // This is an opt-in client property: only when it is TRUE and the table is not active
            // are the inactive selection colours used.
            Boolean paint = (Boolean)table.getClientProperty("paintInactiveSelectionBackground");
            if (paint != null && paint && !BG_TFocusColor.isActive(table))
            {
                setBackground(BG_TFocusColor.getInactiveSelectionBackground());
                setForeground(BG_TFocusColor.getInactiveSelectionForeground());
            }
            else
            {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
        }
        else
        {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        setFont(table.getFont());

        // Set the value.
        if (modifiedValue instanceof Boolean)
        {
            Boolean booleanValue = (Boolean)modifiedValue;
            setSelected(booleanValue.booleanValue());
            // Clearing is needed because this shared instance may still carry the flag from the
            // previous cell.
            setIndeterminate(false);
        }
        else
        {
            // Unchecked first, because BG_TCheckBox drops the indeterminate flag whenever it
            // paints while selected.
            setSelected(false);
            setIndeterminate();
        }

        setEnabled(table.isEnabled());
        return this;
    }
}
