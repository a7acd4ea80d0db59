/*
 * A menu item that switches between localised "show" and "hide" texts for a named item. Its toggle
 * model flips the selected state on each click, and the item listener rewrites the text from the
 * new state. When an Action is attached, the item takes its name and its Action.SELECTED_KEY value
 * from the action and follows later SELECTED_KEY changes through a property listener.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

public class BG_TShowHideMenuItem extends JMenuItem {
	private String iName;
	private ItemHandler iItemHandler;
	private PropertyChangeHandler iPropertyChangeHandler;

	static {
		// Registers the "applications" texts before any item is built.
		Loc.addDatabase("applications");
	}

	//----------------------------------------------------------------------------------------------
	public BG_TShowHideMenuItem(Action aAction) {
		// The name stays null unless the action provides one.
		this((String) null);
		setAction(aAction);
	}

	//----------------------------------------------------------------------------------------------
	public BG_TShowHideMenuItem(String aName) {
		iItemHandler = new ItemHandler();
		iPropertyChangeHandler = new PropertyChangeHandler();

		// A plain button model does not flip the selection on click; the toggle model does.
		setModel(new JToggleButton.ToggleButtonModel());
		getModel().addItemListener(iItemHandler);

		iName = aName;
		updateMenuItemName();
	}

	//----------------------------------------------------------------------------------------------
	public void setAction(Action aAction) {
		// The listener is removed from the old action first, so that action's later changes no
		// longer reach this item.
		if (getAction() != null) {
			getAction().removePropertyChangeListener(iPropertyChangeHandler);
		}

		super.setAction(aAction);

		if (aAction != null) {
			Boolean selected = (Boolean) aAction.getValue(Action.SELECTED_KEY);
			if (selected != null) {
				setSelected(selected);
			}

			String name = (String) aAction.getValue("Name");
			if (name != null) {
				iName = name;
				updateMenuItemName();
			}
		}

		if (getAction() != null) {
			getAction().addPropertyChangeListener(iPropertyChangeHandler);
		}
	}

	//----------------------------------------------------------------------------------------------
	private void updateMenuItemName() {
		String key;
		if (isSelected()) {
			key = "applications.menuitem.HIDE";
		} else {
			key = "applications.menuitem.SHOW";
		}
		setText(Loc.translate(key, iName));
	}

	//----------------------------------------------------------------------------------------------
	private class ItemHandler implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			updateMenuItemName();
		}
	}	// End of ItemHandler.

	//----------------------------------------------------------------------------------------------
	private class PropertyChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals(Action.SELECTED_KEY)) {
				// A changed selected state fires ItemHandler, which updates the text to match.
				setSelected((Boolean) evt.getNewValue());
			}
		}
	}
}
