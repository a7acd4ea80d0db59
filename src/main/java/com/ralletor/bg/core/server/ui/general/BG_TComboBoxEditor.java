package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Text field used as a combo box editor. Outside of the Mac it gets a small empty border instead of the default one.
 */
public class BG_TComboBoxEditor extends JTextField implements ComboBoxEditor
{
    public BG_TComboBoxEditor()
    {
        super();

        // A 2 px left margin keeps the text off the left edge.
        setMargin(new Insets(0, 2, 0, 0));
        if (!BG_TUtils.RunningOnMac())
        {
            // The Mac keeps the look and feel's border; elsewhere the default border is replaced
            // by a 2 px empty left border.
            setBorder(new EmptyBorder(0, 2, 0, 0));
        }
    }

    /**
     * Return the JTextField that is doing the editing.
     */
    public Component getEditorComponent()
    {
        return this;
    }

    /**
     * Return the edited item.
     */
    public Object getItem()
    {
        // The item returned is always the edited text as a String, not the object that was set.
        return super.getText();
    }

    /**
     * Set the item that should be edited.
     * 
     * @param anObject
     *            the item whose string representation becomes the text of the JTextField.
     */
    public void setItem(Object anObject)
    {
        // A null item clears the text.
        if (null == anObject)
        {
            super.setText("");
        }
        else
        {
            super.setText(anObject.toString());
        }
    }
}
