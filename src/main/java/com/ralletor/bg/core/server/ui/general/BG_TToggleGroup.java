/*
 * A transparent panel holds buttons in one ButtonGroup, laid out in a non-floating, borderless
 * toolbar. addButton and removeButton keep the list, the toolbar children and the group in step.
 * Each then calls update, which restyles every button: on macOS it marks them as segments with a
 * position, and elsewhere it sizes their margins toward the height of a text field.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class BG_TToggleGroup extends JPanel implements BG_IInsetable {

	/**
	 * The list order mirrors the toolbar's child order and decides each button's segment position.
	 */
	private ArrayList<AbstractButton> mButtons = new ArrayList<AbstractButton>();
	private ButtonGroup mButtonGroup = new ButtonGroup();
	private JToolBar mContainer;

	public BG_TToggleGroup() {
		setOpaque(false);

		mContainer = new JToolBar();
		mContainer.setInheritsPopupMenu(true);
		mContainer.setOpaque(false);
		mContainer.setFloatable(false);
		mContainer.setRollover(true);
		mContainer.setFocusable(false);
		mContainer.setBorder(BorderFactory.createEmptyBorder());
		// On macOS the negative insets pull the toolbar outward by 2 pixels at top, left and
		// bottom.
		if(BG_TSystem.MAC_OS_X)
			mContainer.setBorder(BorderFactory.createEmptyBorder(-2, -2, -2, 0));

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(mContainer);
	}

	public void addButton(AbstractButton button, int index) {
		// The index must be from 0 to getButtonCount(); otherwise ArrayList throws before the
		// toolbar or group change.
		mButtons.add(index, button);
		mContainer.add(button, index);
		mButtonGroup.add(button);
		update();
	}

	public void addButton(AbstractButton button) {
		addButton(button, getButtonCount());
	}

	public void removeButton(AbstractButton button) {
		// A button that is not in the group is ignored, with no update.
		if(mButtons.remove(button)) {
			mContainer.remove(button);
			mButtonGroup.remove(button);
			update();
		}
	}

	public AbstractButton getButton(int index) {
		return mButtons.get(index);
	}

	public int getButtonCount() {
		return mButtons.size();
	}

	public AbstractButton[] getButtons() {
		// The result is a new array, so changing it does not alter the group.
		AbstractButton[] buttons = new AbstractButton[mButtons.size()];
		mButtons.toArray(buttons);
		return buttons;
	}

	public ButtonGroup getButtonGroup() {
		return mButtonGroup;
	}

	@Override
	public Insets getInsetableMarginInsets() {
		// Off macOS there are no extra margin insets, and null is returned.
		if(BG_TSystem.MAC_OS_X)
			return new Insets(0, 3, 0, 0);
		else
			return null;
	}

	/**
	 * All buttons are restyled because adding or removing one shifts the others' positions. For
	 * example, with one button marked "only", adding a second turns it into "first" and the new
	 * one into "last".
	 */
	private void update() {
		for(int i = 0; i < mButtons.size(); i++) {
			AbstractButton button = mButtons.get(i);
			button.setFocusPainted(false);
			button.setOpaque(false);
			button.setFocusable(false);
			if(BG_TSystem.MAC_OS_X) {
				// On a BG_TToggleButton this property installs the segmented adapter.
				button.putClientProperty("JButton.buttonType", "segmented");
				if(mButtons.size() == 1)
					button.putClientProperty("JButton.segmentPosition", "only");
				else if(i == 0)
					button.putClientProperty("JButton.segmentPosition", "first");
				else if(i == mButtons.size() - 1)
					button.putClientProperty("JButton.segmentPosition", "last");
				else
					button.putClientProperty("JButton.segmentPosition", "middle");
			} else {
				// The margin is reset first so the preferred height is measured without the
				// previous margin.
				button.setMargin(new Insets(0, 0, 0, 0));
				// A text field of height 26 and a button of height 20 give (26 - 20 + 1) / 2 = 3
				// on each side. The +1 rounds odd differences up, and a taller button yields
				// negative margins.
				int sz = (new JTextField().getPreferredSize().height - button.getPreferredSize().height + 1) / 2;
				button.setMargin(new Insets(sz, sz, sz, sz));
			}
		}
	}

}
