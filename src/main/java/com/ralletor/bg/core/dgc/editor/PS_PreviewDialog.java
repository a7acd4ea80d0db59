package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks the parameters of a PressSync curve to preview: its family, midpoint, minimum and maximum.
 * The parameters are { String[] families, midpoint, minimum, maximum }; getFields answers them in
 * the same order.
 */
class PS_PreviewDialog extends JPanel {

	private static final long serialVersionUID = 1L;

	private JComboBox<String> mFamilyCombo;
	private JTextField[] mValueFields = new JTextField[3];

	private static final String[] sLabelKeys = { "Family", "Midpoint", "Minimum", "Maximum" };

	public PS_PreviewDialog(Object[] params) {
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;

		mFamilyCombo = new JComboBox<String>((String[]) params[0]);
		for (int i = 0; i < sLabelKeys.length; i++) {
			c.gridy = i;
			c.gridx = 0;
			add(new JLabel(Loc.translate("dgceditor.prsync.previewcurves.dialog." + sLabelKeys[i])), c);
			c.gridx = 1;
			if (i == 0) {
				add(mFamilyCombo, c);
			} else {
				mValueFields[i - 1] = new JTextField(params.length > i && params[i] != null ? params[i].toString() : "", 8);
				add(mValueFields[i - 1], c);
			}
		}
	}

	/**
	 * True when a family is chosen and midpoint, minimum and maximum are numbers.
	 */
	public boolean validateFields() {
		if (mFamilyCombo.getSelectedItem() == null)
			return false;
		for (JTextField field : mValueFields) {
			try {
				Double.parseDouble(field.getText().trim());
			} catch (NumberFormatException e) {
				field.requestFocusInWindow();
				return false;
			}
		}
		return true;
	}

	public String[] getFields() {
		return new String[] { (String) mFamilyCombo.getSelectedItem(), mValueFields[0].getText().trim(),
				mValueFields[1].getText().trim(), mValueFields[2].getText().trim() };
	}
}
