package com.ralletor.bg.core.server.todo.todolist;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The renderer for the combobox in the filterpanel
 * 
 */
class TD_TOutputComboRenderer extends JLabel implements ListCellRenderer
{

	/** Serialization id */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public TD_TOutputComboRenderer()
	{
		setOpaque(true);
	}

	/**
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean,
	 *      boolean)
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		JLabel result = new JLabel();

		// A null value renders as an empty label.
		if (value != null)
		{
			// The class is compared exactly, so subclasses of Hashtable or String fall through and
			// render as a blank label.
			if (value.getClass() == Hashtable.class)
			{
				// get the hashtable
				Hashtable item = (Hashtable) value;
				// set the name to display
				String displayName = (String) item.get("Name");
				// add description if there is one
				if (item.get("Description") != null)
				{
					// The name is shown in bold, followed by the description. Both are inserted
					// as-is into the HTML.
					displayName = "<html><b>" + displayName + "</b> - " + (String) item.get("Description") + "</html>";
				}
				// Now really set the name
				result.setText(displayName);
			}
			else if (value.getClass() == String.class)
			{
				result.setText((String) value);
			}

			// check the focus so that we can highlight that part of the list
			if (cellHasFocus)
			{
				result.setBackground(list.getSelectionBackground());
				result.setForeground(list.getSelectionForeground());
			}
		}

		return result;
	}
}
