/*
 * Wraps another list cell renderer. For String values containing SmartName templates, it replaces
 * the text of the delegate's JLabel with the text produced by an SN_TLabel built on the given
 * SN_TModel.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

// Renders list values containing SmartName templates through an SN_TLabel.
public class DFE_TListCellRenderer implements ListCellRenderer {

	private ListCellRenderer iDelegate;
	/**
	 * One label is reused for every cell, and its text and template colour are reset on each call.
	 */
	private SN_TLabel iSmartNameLabel;

	public DFE_TListCellRenderer(ListCellRenderer theDelegate, SN_TModel theSmartNameModel) {
		iDelegate = theDelegate;
		iSmartNameLabel = new SN_TLabel(theSmartNameModel);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component lComponent = iDelegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Components that are not a JLabel, and values that are not a String, are returned exactly
		// as the delegate produced them.
		if (lComponent instanceof JLabel && value instanceof String) {
			String lText = (String)value;
			if (SmartName.ContainsTemplates(lText)) {
				// Selected cells pass the delegate's selection foreground to the template colour,
				// while unselected cells pass null.
				if (isSelected) {
					iSmartNameLabel.setTemplateForeground(lComponent.getForeground());
				} else {
					iSmartNameLabel.setTemplateForeground(null);
				}
				iSmartNameLabel.setText(lText);
				((JLabel)lComponent).setText(iSmartNameLabel.getText());
			}
		}
		return lComponent;
	}
}
