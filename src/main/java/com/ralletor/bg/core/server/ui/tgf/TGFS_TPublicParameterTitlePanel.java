/*
 * Shows a tree node's title as an icon, a bold label and, for public parameter groups, a pencil
 * button that swaps the label for a text field so the group can be renamed. setModel stores the
 * node and calls update, which picks the icon, text and button visibility by node kind and always
 * falls back to the label card. The edit action, reached through the button or startEditing, flips
 * a CardLayout to the text field. Enter or loss of focus writes a non-empty name back into the
 * group and returns to the label, while Escape re-renders from the model and drops the typed text.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * TGFS_TPublicParameterTitlePanel
 * 
 * Title panel customized for public parameter nodes; the title of a public parameter group can be edited.
 */
class TGFS_TPublicParameterTitlePanel extends JPanel {

	
	private JLabel mIcon;
	private JLabel mLabel;
	private JTextField mEditField;
	private JButton mEditButton;
	/**
	 * Holds the label under FIXED_TITLE and the text field under EDITABLE_TITLE; only one shows at
	 * a time, and these two names are the keys every show call uses.
	 */
	private JPanel mCardPanel;
	private CardLayout mCardLayout;
	private static final String FIXED_TITLE = "StaticTitlePanel";
	private static final String EDITABLE_TITLE = "EditTitlePanel";

	/**
	 * Node being shown, possibly null; the commit handler casts its user object to a group, and
	 * update shows the edit button only for group nodes.
	 */
	private TGFS_TPublicParameterNode mModel;

	private TGFS_TPublicParameterImager mImager;

	/**
	 * ctor
	 */
	TGFS_TPublicParameterTitlePanel() {
		
		setOpaque(false);
		
		mImager = new TGFS_TPublicParameterImager();
		mIcon = new JLabel();
		mIcon.setOpaque(false);
		mLabel = new JLabel();
		mLabel.setFont(new Font(mLabel.getFont().getName(), Font.BOLD, 14));
		mLabel.setOpaque(false);

		mEditField = new JTextField();
		mEditField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty field leaves the group name unchanged but still closes the editor, e.g.
				// clearing the text and pressing Enter just brings back the label with the old
				// title.
				if (mEditField.getText().length() > 0) {
					AT_TPublicParameterGroup group = (AT_TPublicParameterGroup)mModel.getUserObject();
					group.setName(mEditField.getText());
					update();
				}
				mCardLayout.show(mCardPanel, FIXED_TITLE);
			}
		});
		mEditField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Leaving the field commits exactly as Enter does, by routing through the action
				// listener above.
				mEditField.postActionEvent();
			}
		});
		mEditField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Escape re-renders from the model, which resets the field to the stored name
					// and shows the label again, so any later focus-loss commit writes back the
					// unchanged name.
					update();
				}
				super.keyPressed(e);
			}
		});

		mEditButton = new JButton(new EditTitleAction());
		mEditButton.setBorderPainted(false);
		mEditButton.setBorder(null);
		mEditButton.setMargin(new Insets(0, 0, 0, 0));
		mEditButton.setText(null);
		mEditButton.setIconTextGap(0);
		mEditButton.setIcon(BG_TImageIcon.LoadImageFor("pencil-in-blue-circle"));
		mEditButton.setSize(mEditButton.getIcon().getIconWidth(),
				mEditButton.getIcon().getIconHeight());
		mEditButton.setOpaque(false);
		// Not focusable, so clicking the pencil does not take keyboard focus.
		mEditButton.setFocusable(false);
		mEditButton.setPressedIcon(mEditButton.getIcon());		

		JToolBar toolBar = new JToolBar();
		toolBar.setOpaque(false);
		toolBar.setFloatable(false);
		toolBar.setBorderPainted(false);
		toolBar.setRollover(false);
		toolBar.setBorder(null);
		toolBar.setLayout(new BorderLayout());
		toolBar.add(mEditButton, BorderLayout.EAST);

		mCardLayout = new CardLayout();
		mCardPanel = new JPanel(mCardLayout);
		mCardPanel.setOpaque(false);
		mCardPanel.add(mLabel, FIXED_TITLE);
		mCardPanel.add(mEditField, EDITABLE_TITLE);

		// add components
		setLayout(new GridBagLayout());
		// Three columns: the icon at natural size, the card panel taking all spare width, and the
		// toolbar pinned right; gbcSet is reused, so each field changed for one column is reset
		// for the next.
		GridBagConstraints gbcSet = new GridBagConstraints();
		gbcSet.gridx = 0;
		gbcSet.gridy = 0;
		add(mIcon, gbcSet);
		gbcSet.gridx++;
		gbcSet.insets = new Insets(0, 3, 0, 5);
		gbcSet.weightx = 1;
		gbcSet.fill = GridBagConstraints.HORIZONTAL;
		gbcSet.anchor = GridBagConstraints.WEST;
		add(mCardPanel, gbcSet);
		gbcSet.gridx++;
		gbcSet.insets = new Insets(0, 0, 0, 5);
		gbcSet.weightx = 0;
		gbcSet.fill = GridBagConstraints.NONE;
		gbcSet.anchor = GridBagConstraints.EAST;
		add(toolBar, gbcSet);
	}

	/**
	 * Store model and render it.
	 */
	public void setModel(TGFS_TPublicParameterNode node) {
		mModel = node;
		update();
	}
	
	/**
	 * Show edit panel.
	 */
	public void startEditing() {
		// Goes through the button so the same EditTitleAction runs as for a mouse click.
		mEditButton.doClick();
	}

	/**
	 * Render model.
	 */
	@SuppressWarnings("unchecked")
	private void update() {

		if (mModel != null) {
			if (mModel.isPublicParameterGroup()) {
				String title = ((AT_TPublicParameterGroup)mModel.getUserObject()).getName();
				mIcon.setIcon(BG_TImageIcon.LoadImageFor("public_title"));
				// Group names are shown in curly quotes, e.g. a group named Speed reads “Speed”,
				// while the field gets the bare name for editing.
				mLabel.setText("\u201c" + title + "\u201d");
				mEditField.setText(title);
				mEditButton.setVisible(true);
			} else {
				if (mModel.isPreset()) {
					String title = Loc.translate("tgf.pubparam.Preset");
					mIcon.setIcon(BG_TImageIcon.LoadImageFor("public_preset"));
					mLabel.setText(title);
					mEditField.setText(title);
					mEditButton.setVisible(false);
				} else {
					AT_TPublicParameter parameter = (AT_TPublicParameter)mModel.getUserObject();
					String title = parameter.getDisplayName();
					mIcon.setIcon(mImager.getImage(parameter));
					mLabel.setText(title);
					mEditField.setText(title);
					mEditButton.setVisible(false);
				}
			}
		} else {
			mIcon.setIcon(null);
			mLabel.setText("");
			mEditField.setText("");
			mEditButton.setVisible(false);
		}
		// Every render ends on the label card, so setting a model or pressing Escape during an
		// edit leaves the text field.
		mCardLayout.show(mCardPanel, FIXED_TITLE);
		validate();
	}

	
	/**
	 * EditTitleAction - switches the title to the editable text field.
	 */
	private class EditTitleAction extends AbstractAction {

		EditTitleAction() {
			super(Loc.translate("tgf.cap.EditTitle"), 
					BG_TImageIcon.LoadImageFor("pencil-in-blue-circle"));
		}
		
		public void actionPerformed(ActionEvent e) {
			mCardLayout.show(mCardPanel, EDITABLE_TITLE);
			// Focusing and then selecting all lets typing replace the whole current name at once.
			mEditField.requestFocusInWindow();
			mEditField.selectAll();
		}

	}
	
}
