/*
 * Shows a list of SmartName objects taken from an SN_TModel in a drop-down, drawing each by its
 * GUI string in green. A custom model reads items straight from the SmartName vector, and the
 * wrapped renderer colours rows that are not selected. Callers get and set the selection by model
 * string, not by the object.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * This class is an extended JComboBox which displays SmartNames in distinct
 * colors.
 */
public class SN_TComboBox extends JComboBox {
	private SN_TComboModel iComboModel;

	/**
	 * Used for both the box's own foreground and every unselected list row.
	 */
	private Color iTemplateColor = new Color(0, 128, 0);

	private class ListCellRendererAdapter implements ListCellRenderer {
		private ListCellRenderer mDelegate;

		public ListCellRendererAdapter(ListCellRenderer aDelegate) {
			mDelegate = aDelegate;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			Object val = value;
			// Only SmartName values are swapped for their GUI string; any other value reaches the
			// delegate unchanged.
			if (value instanceof SmartName) {
				val = ((SmartName) value).getGUIString();
			}

			Component cmp = mDelegate.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);

			// Selected rows keep the delegate's selection colours, so the highlight stays
			// readable.
			if (!isSelected) {
				cmp.setForeground(iTemplateColor);
			}
			return cmp;
		}
	}

	/**
	 * Create a new TemplateComboBox which loads the given Smartnames.
	 * 
	 * @param aModel
	 */
	public SN_TComboBox(SN_TModel aModel) {
		super();
		iComboModel = new SN_TComboModel(aModel.GetSmartNames());
		setForeground(iTemplateColor);
		// Wraps the default renderer, so the delegate still does the actual drawing.
		setRenderer(new ListCellRendererAdapter(super.getRenderer()));
		setModel(iComboModel);
	}

	/**
	 * Returns the model string of the selected Smartname.
	 * 
	 * @return modelString of the selected Smartname
	 */
	public String GetSelectedSN() {
		SmartName sn = null;
		Object selected = getSelectedItem();
		// Gives null when nothing is selected or the selection is not a SmartName.
		if (selected instanceof SmartName) {
			sn = (SmartName) selected;
			return sn.getModelString();
		}
		return null;
	}

	public void SetSelectedSN(String aModel) {
		// An unknown model string gives -1, which clears the selection.
		setSelectedIndex(iComboModel.GetIndexOfSN(aModel));
	}

	private class SN_TComboModel extends DefaultComboBoxModel {
		private Vector<SmartName> iSmartnames;

		public SN_TComboModel(Vector<SmartName> aSmartnames) {
			super();
			iSmartnames = aSmartnames;
		}

		public Object getElementAt(int i) {
			// A null vector acts as an empty list: no elements and size zero.
			if (iSmartnames == null) {
				return null;
			}
			if (i < 0 || i >= iSmartnames.size()) {
				return null;
			}
			return iSmartnames.elementAt(i);
		}

		public int getSize() {
			if (iSmartnames == null) {
				return 0;
			}
			return iSmartnames.size();
		}

		public int getIndexOf(Object aObj) {
			for (int i = 0; i < getSize(); i++) {
				// Needs aObj to be a SmartName, because the cast fails otherwise.
				if (((SmartName) aObj).equals(iSmartnames.elementAt(i))) {
					return i;
				}
			}
			return -1;
		}

		public int GetIndexOfSN(String aModel) {
			for (int i = 0; i < getSize(); i++) {
				// The first entry whose model string matches wins.
				if (iSmartnames.elementAt(i).getModelString().equals(aModel)) {
					return i;
				}
			}
			return -1;
		}
	}
}
