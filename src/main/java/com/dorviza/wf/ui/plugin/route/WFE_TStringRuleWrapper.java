/*
 * Edits one string route rule as a horizontal row: an operator combo box, a text field pane whose
 * edit button opens a regex builder, and a value combo box when the rule has a values list. The
 * combo boxes and text field are built with this object and the option names "op" and "value", and
 * setOption handles those names by updating the rule and firing its change. fillContents must run
 * after construction to build the row. Changing the operator switches which value control is
 * shown, and the focus methods move from the operator box to whichever one is visible.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexBuilderDialog;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
class WFE_TStringRuleWrapper extends Box implements TGF_IOptions, WFE_IRouteCellWrapper {

	protected WFR_TRouteStringRule	mRule;
	private TGC_TTextField			mValueField;
	private JButton					mValueFieldEditButton;
	private BG_TTextFieldPane		mValueFieldPane;
	private TGC_TComboBox			mOperatorBox;
	private TGC_TComboBox			mValueBox;

	WFE_TStringRuleWrapper(WFR_TRouteStringRule rule) {
		super(BoxLayout.LINE_AXIS);

		this.mRule = rule;
	}

	/**
	 * The value combo is added last and only when getCombo returns one, which needs a non-null
	 * values list on the rule.
	 */
	public void	fillContents() {
		add(getOperatorDropDown());
		add(Box.createHorizontalStrut(5));
		add(getValueFieldPane());
		if (getCombo() != null) {
			add(getCombo());
		}
	}

	@Override
	public Object	getOption(String name) {
		if (name.equals("op")) {
			return mRule.getOperator();
		} else if (name.equals("value")) {
			return mRule.getValue();
		}
		return null;
	}

	@Override
	public TGFS_TPublicParametersModel	getPublicParametersModel() {
		return null;
	}

	@Override
	public Object	setOption(String name, Object value) {
		if (name.equals("op")) {
			WFR_TRouteStringRule.Operators op = (WFR_TRouteStringRule.Operators) value;

			if (mValueFieldPane != null) {
				// when created with active rule, this is still out
				mValueFieldPane.setVisible(op != WFR_TRouteStringRule.Operators.RS_IS_EMPTY);
				mValueFieldEditButton.setVisible(op == WFR_TRouteStringRule.Operators.RS_MATCHES
							|| op == WFR_TRouteStringRule.Operators.RS_DOES_NOT_MATCH);
				
				// With a values list, equal and not-equal hide the text pane in favour of the
				// combo, overriding the visibility just set above; the combo's current selection
				// is copied into the rule and the text field so both controls hold the same value.
				if (mValueBox != null) {
					boolean showValueBox = (op == WFR_TRouteStringRule.Operators.RS_IS_EQUAL)
					|| (op == WFR_TRouteStringRule.Operators.RS_IS_NOT_EQUAL);
					
					mValueFieldPane.setVisible(op != WFR_TRouteStringRule.Operators.RS_IS_EMPTY && !showValueBox);
					
					mValueBox.setVisible(showValueBox);
					
					if (showValueBox) {
						String value2 = mValueBox.getSelectedItem().toString();
						mRule.setValue(value2);
						mValueField.setText(mRule.getValue());					}
				}
			}

			// The operator is stored after the value copy, so the one change event carries both.
			mRule.setOperator(op);
			mRule.fireChange();

			return mRule.getOperator();
		} else if (name.equals("value")) {
			mRule.setValue((String) value);
			
			// Keeps the hidden text field in step with a value picked from the combo, so switching
			// to a text operator still shows it.
			if (mValueBox != null && (
				mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_EQUAL
				|| mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_NOT_EQUAL
			)) {
				mValueField.setText(mRule.getValue());
			}
			
			mRule.fireChange();

			return mRule.getValue();
		}
		return null;
	}

	@Override
	public Component	requestInitialFocus() {
		// requestFocusInWindow returns false when the focus change is sure to fail, and then null
		// is returned.
		if (mOperatorBox.requestFocusInWindow()) {
			return mOperatorBox;
		}

		return null;
	}

	@Override
	public Component	moveFocusToNextComponent(Component current) {
		// Only the operator box has a next component: the text field with its whole text selected,
		// by placing the caret at 0 and moving it to the end, or else the visible value combo;
		// anything else gives null.
		if (current == mOperatorBox && mValueFieldPane.isVisible()) {

			mValueField.requestFocusInWindow();
			mValueField.setCaretPosition(0);
			if (mValueField.getText() != null) {
				mValueField.moveCaretPosition(mValueField.getText().length());
			}
			return mValueFieldPane;
		} else if (current == mOperatorBox && mValueBox != null && mValueBox.isVisible()) {
			mValueBox.requestFocusInWindow();
			return mValueBox;
		}

		return null;
	}

	/**
	 * Labels are translated once and shared by all instances, nine entries for the nine rows shown
	 * below.
	 */
	static private String	sLocalizedOps[];

	protected TGC_TComboBox getOperatorDropDown() {

		if (sLocalizedOps == null) {
			sLocalizedOps = new String[] {
			Loc.translate("wfui.route.ruleop.empty"),
			Loc.translate("wfui.route.ruleop.equal"),
			Loc.translate("wfui.route.ruleop.noequal"),
			Loc.translate("wfui.route.ruleop.contain"),
			Loc.translate("wfui.route.ruleop.nocontain"),
			Loc.translate("wfui.route.ruleop.match"),
			Loc.translate("wfui.route.ruleop.nomatch"),
			Loc.translate("wfui.route.ruleop.begins"),
			Loc.translate("wfui.route.ruleop.ends")	};
		}

		if (mOperatorBox == null) {
			mOperatorBox = new TGC_TComboBox(this, "op", new Vector<WFR_TRouteStringRule.Operators>(Arrays.asList(WFR_TRouteStringRule.Operators.values())), sLocalizedOps);
			// Fixing minimum and maximum to the preferred size stops the box layout from
			// stretching or squeezing the operator box.
			mOperatorBox.setMinimumSize(mOperatorBox.getPreferredSize());
			mOperatorBox.setMaximumSize(mOperatorBox.getPreferredSize());
			mOperatorBox.setMaximumRowCount(9);
			mOperatorBox.setFocusable(true);
		}

		// Runs on every call, so a reused box always shows the rule's current operator.
		mOperatorBox.setSelectedItem(mRule.getOperator());

		return mOperatorBox;
	}

	/*
	 * Special 'programmed' textfield + build button
	 */
	private BG_TTextFieldPane	getValueFieldPane() {

		// The components are created once; the text and visibility below are refreshed on every
		// call.
		if (mValueFieldPane == null) {
			mValueField = new TGC_TTextField(this, "value");
			mValueField.setFocusable(true);

			mValueFieldEditButton = new JButton(new EditAction());
			mValueFieldEditButton.setUI(new BG_TTextFieldButtonUI());
			mValueFieldEditButton.setVisible(false);

			mValueFieldPane = new BG_TTextFieldPane(mValueField);
			mValueFieldPane.addButton(mValueFieldEditButton);
		}
		mValueField.setText(mRule.getValue());

		// Is-empty needs no value, so the pane is hidden; the two regex operators reveal the edit
		// button that starts hidden.
		if (mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_EMPTY) {
			mValueFieldPane.setVisible(false);
		} else if (mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_MATCHES
					|| mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_DOES_NOT_MATCH)
		{
			mValueFieldEditButton.setVisible(true);

		} else {
			if (mRule.getValuesList() != null) {
				if (mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_EQUAL 
					|| mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_NOT_EQUAL
				) {
					// the value is chosen from the combo box instead
					mValueFieldPane.setVisible(false);
				}
			}
		}

		return mValueFieldPane;
	}
	
	private TGC_TComboBox getCombo() {
		
		// Created only once and only when a values list exists, otherwise null is returned; it
		// starts visible only for equal and not-equal.
		if (mValueBox == null) {

			if (mRule.getValuesList() != null) {
				mValueBox = new TGC_TComboBox(this, "value", mRule.getValuesList(), mRule.getLocalizedValuesList());
				mValueBox.setFocusable(true);
				mValueBox.setSelectedItem(mRule.getValue());
				mValueBox.setVisible(
					mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_EQUAL 
					|| mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_NOT_EQUAL);
				
			}
		} 
		
		return mValueBox;
	}

	private class EditAction extends AbstractAction {

		public EditAction() {
			putValue(Action.NAME, Loc.translate("applications.caption.EDIT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// The dialog is parented to the field's window and starts from the field's current
			// text.
			Window window = SwingUtilities.getWindowAncestor(mValueField);
			String regex = mValueField.getText();
			BG_TRegexBuilderDialog regexDialog = new BG_TRegexBuilderDialog(window, null);
			regexDialog.setRegex(regex);
			regexDialog.pack();
			regexDialog.setLocationRelativeTo(null);
			regexDialog.setVisible(true);

			// The result is read after setVisible returns; only a YES answer writes the built
			// regex back into the field.
			if (BG_TOptionPane.Option.YES.equals(regexDialog.getOption())) {
				String newValue = regexDialog.getRegex();
				mValueField.setText(newValue);
				mValueField.requestFocusInWindow();
			}
		}
	}
}
