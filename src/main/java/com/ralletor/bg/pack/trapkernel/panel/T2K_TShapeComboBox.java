/*
 * A combo box that shows each option with a caption and an optional icon, both taken by position
 * from arrays that line up with the option list. The constructor loads one icon per name and
 * installs the renderer. createEditorComponent builds a copy for another options model that reuses
 * the same option list, captions and icon names.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class T2K_TShapeComboBox extends TGC_TComboBox {

    private Vector iIcons = null;
    private String[] iCaps;
    private String[] iIconNames;
    private Vector iOptions = null;

    /**
     * The icons are stored in the same order as the captions. When iconNames is null, no icons are
     * loaded and the list shows text only.
     */
    public T2K_TShapeComboBox(TGF_IOptions options, String optionName, Vector optionList, String[] captions, String[] iconNames) {
        super(options, optionName, optionList, captions);
        iOptions = optionList;
        iCaps = captions;
        iIconNames = iconNames;
        if (iconNames != null) {
            iIcons = new Vector(iconNames.length);
            for (int i = 0; i < iconNames.length; i++) {
                iIcons.addElement(new BG_TImageIcon(iconNames[i]));
            }
        }
        setRenderer(new T2K_ShapeComboBoxRenderer());
    }

    protected T2K_TShapeComboBox createEditorComponent() {
        // Uses a new, empty simple options model together with the option name held by the
        // superclass.
        return createEditorComponent(new TGF_TSimpleOptionsModel(), iOptionName);
    }

    @Override
    protected T2K_TShapeComboBox createEditorComponent(TGF_IOptions options, String name) {
        return new T2K_TShapeComboBox(options, name, iOptions, iCaps, iIconNames);
    }

    class T2K_ShapeComboBoxRenderer extends JLabel implements ListCellRenderer {

        public T2K_ShapeComboBoxRenderer() {
            setOpaque(true);
            setBorder(new EmptyBorder(1, 1, 1, 1));
        }

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value, // value to display
                int index, // cell index
                boolean isSelected, // is the cell selected
                boolean cellHasFocus) // the list and the cell have the focus
        {
            setFont(list.getFont());
            // A valid index with a value uses that index directly. Otherwise, as with index -1 for
            // the closed box's own display, the value is looked up in the option list; for
            // example, a value equal to the third option shows caption 2. A value that is unknown
            // or null clears both the icon and the text.
            if ((index >= 0) && (index < iCaps.length) && (value != null)) {
                if (iIcons != null) {
                    setIcon((BG_TImageIcon) iIcons.elementAt(index));
                }
                setText(iCaps[index]);
            } else if (value != null) {
                int objectIndex = iOptions.indexOf(value);
                if ((objectIndex >= 0) && (objectIndex < iCaps.length)) {
                    if (iIcons != null) {
                        setIcon((BG_TImageIcon) iIcons.elementAt(objectIndex));
                    }
                    setText(iCaps[objectIndex]);
                } else {
                    setIcon(null);
                    setText("");
                }
            } else {
                setIcon(null);
                setText("");
            }
            // Takes the list's selection colors or its normal colors, so the reused label looks
            // right in each cell.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            return this;
        }
    }
}
