/*
 * Editable combo box listing the dot-shape short codes from ICPro_TDotshapeList. Its renderer
 * shows each code together with its description in the popup, while the editor field holds the
 * bare code.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ICPro_TDotshapeCombo extends JComboBox<String>
{
	public ICPro_TDotshapeCombo()
	{
		super(ICPro_TDotshapeList.getShortDots());
		setRenderer(new DotShapeRenderer());
		setEditable(true);
		setEditor(new MarginizedComboBoxEditor());
	}
	
	public class DotShapeRenderer extends BasicComboBoxRenderer
	{   
		@Override
		public Component getListCellRendererComponent(JList list,
				Object value,int index,
				boolean isSelected,boolean cellHasFocus)
		{
			// Colours come from the list itself, so the selected row is highlighted the same way a
			// default list renderer would highlight it.
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setFont(list.getFont());

			// Show the short name together with its description.
			if (value instanceof String)
				setText(ICPro_TDotshapeList.getFullDotName((String)value));
			else
				setText("");

			return this;
		}
	}
}
