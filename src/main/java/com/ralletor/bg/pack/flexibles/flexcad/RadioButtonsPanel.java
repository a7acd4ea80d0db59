/*
 * Lays out a row of mutually exclusive toggle buttons, each labelled with a String or an Icon, and
 * tracks which index is selected. When the user selects a button, every registered ActionListener
 * is told. setSelectedIndex changes the selection without notifying them, using iIgnoreEvents to
 * mute itemStateChanged. Client properties ask the look and feel for a segmented style: west on
 * the first button, east on the last, centre in between.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

class RadioButtonsPanel extends JPanel implements ItemListener {

	/**
	 * True only while setSelectedIndex is changing a button, so programmatic changes raise no
	 * action events.
	 */
	boolean	iIgnoreEvents = false;
	Vector<JToggleButton> iButtons;
	Vector<ActionListener>	iActionListeners;
	
	RadioButtonsPanel(Vector contents) {
		iActionListeners = new Vector<ActionListener>();
		ButtonGroup aGroup = new ButtonGroup();
		iButtons = new Vector<JToggleButton>();
		
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 0.0;
		
		// Each element must be a String or an Icon. Any other element trips the assert when
		// assertions are enabled, or fails the Icon cast.
		for (Object aButtonContent : contents) {
			JToggleButton aButton;
			if (aButtonContent instanceof String)
				aButton = new JToggleButton((String) aButtonContent);
			else {
				assert aButtonContent instanceof Icon;
				aButton = new JToggleButton((Icon) aButtonContent);
			}
			aButton.addItemListener(this);
			
			add(aButton, c);
			aGroup.add(aButton);
			iButtons.add(iButtons.size(), aButton);
		}
		
		// Default selection is first in the list
		setSelectedIndex(0);
		updateStyle();
	}
	/**
	 * Enables only the buttons. The panel's own enabled state is left alone because super isn't
	 * called.
	 */
	public void setEnabled(boolean enabled) {
		for (JToggleButton iButton : iButtons) {
			iButton.setEnabled(enabled);
		}
	}
	/**
	 * Only SELECTED events act; the ButtonGroup's matching deselect event is ignored. Listeners
	 * get an event with id 0 and an empty command, so they must call getSelectedIndex to learn the
	 * choice.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (iIgnoreEvents)
			return;
		
		JToggleButton aToggle = (JToggleButton) e.getItem();
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// Find the index
			for (int i = 0; i < iButtons.size(); i++) {
				if (aToggle == iButtons.get(i)) {
					iSelectedIndex = i;
					// Inform the listeners
					for (ActionListener aListener : iActionListeners)
						aListener.actionPerformed(new ActionEvent(this, 0, ""));
				}
			}
		}
	}
	
	private void updateStyle() {
		int count = iButtons.size();
		for (int i = 0; i < count; i++) {
			iButtons.get(i).putClientProperty("Quaqua.Button.style", i == 0 ? "toggleWest" : i == count - 1 ? "toggleEast"
					: "toggleCenter");
		}
	}

	int	iSelectedIndex = -1;

	public int getSelectedIndex() {
		return iSelectedIndex;
	}

	private JToggleButton getButton(int aIndex) {
		return iButtons.get(aIndex);
	}
	
	/**
	 * Returns early when the index is unchanged. A negative index records -1 but doesn't clear the
	 * button already selected in the group.
	 */
	public void setSelectedIndex(int aSelection) {
		if (aSelection == iSelectedIndex)
			return;
		
		iIgnoreEvents = true;
		iSelectedIndex = aSelection;
		if (iSelectedIndex >= 0)
			getButton(iSelectedIndex).setSelected(true);
		iIgnoreEvents = false;
	}

	/**
	 * Listeners are notified in the order they were added.
	 */
	public void addActionListener(ActionListener aListener) {
		iActionListeners.add(iActionListeners.size(), aListener);
	}
}
