/*
 * Builds the Swing row that edits one date rule inside a predicate editor, and reads the edited
 * rule back. createRuleRendererComponent wraps a BG_TDateRule in a DateRulePane, which shows an
 * "is" label and an operator combo box. Depending on the operator, it also shows one date field, a
 * start and end date pair, a duration field with a unit combo, or nothing more. Each control's
 * listener builds a new BG_TDateRule from the current inputs, stores it in the pane's mRule and
 * fires a "rule" property change. getRule(Component) hands that stored rule back. The renderer's
 * operator array sets which operators every pane offers, and in what order.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormatAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TDateTextField;
import com.ralletor.bg.core.server.ui.general.BG_TDateTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultKeySelectionManager;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TDateRule.Operator;
import com.dorviza.core.predicate.BG_TDateRule.Unit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BG_TDateRuleRenderer implements BG_IRuleRenderer {

	static {
		// Runs once, when the class is initialized, so the "predicate" database is added to Loc
		// before any pane translates its operator, unit or sentence labels.
		Loc.addDatabase("predicate");
	}

	/**
	 * Date text field pane used for both the start and end dates; on macOS its text component is
	 * given the small size variant.
	 */
	private class DateField extends BG_TDateTextFieldPane {

		public DateField() {
			super(new BG_TDateTextField());

			if (BG_TSystem.MAC_OS_X)
				getTextComponent().putClientProperty("JComponent.sizeVariant",
						"small");
		}

		@Override
		public Dimension getMaximumSize() {
			// Capping the maximum at the preferred size stops the row's layout from stretching the
			// field. Its width then follows its column count, which is 10 for single-date
			// operators and 20 for BETWEEN.
			return getPreferredSize();
		}

	}

	/**
	 * Editor row for one date rule. Its handlers read the visible controls, replace mRule and fire
	 * "rule"; the outer renderer's mOperators supplies both the combo items and the index mapping.
	 */
	private class DateRulePane extends BG_TParameterBox {

		/**
		 * Keeps mRule in step with the start date field, carrying over the current operator and
		 * end date.
		 */
		private class DateChangeHandler implements DocumentListener {

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			/**
			 * Text that does not parse with the field's current format throws ParseException. In
			 * that case mRule is left as it was and no event fires, so a half-typed date never
			 * replaces the last valid rule.
			 */
			private void update() {
				try {
					String text = mDateTextField.getDateTextField().getText();

					Date date = mDateTextField.getDateTextField()
							.getDateFormat().parse(text);

					BG_TDateRule oldRule = mRule;
					mRule = new BG_TDateRule(mRule.getOperator(), date,
							mRule.getEndDate());

					firePropertyChange("rule", oldRule, mRule);
				} catch (ParseException ex) {
				}
			}

		}

		/**
		 * Rebuilds a duration rule on every edit of the duration text. Empty or non-numeric text
		 * such as "" or "3x" counts as a duration of 0.
		 */
		private class DurationChangeHandler implements DocumentListener {

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				// The combo was built from mOperators in the same order, so its selected index
				// maps straight back to the operator.
				Operator operator = mOperators[mOperatorCombobox
						.getSelectedIndex()];

				Integer duration;
				try {
					duration = Integer.valueOf(mDurationTextField.getText());
				} catch (NumberFormatException e) {
					duration = 0;
				}
				// Relies on the unit labels in the constructor being listed in the same order as
				// the Unit constants; the combo holds only translated strings.
				Unit unit = Unit.values()[mUnitCombobox
						.getSelectedIndex()];
				BG_TDateRule oldRule = mRule;
				mRule = new BG_TDateRule(operator, duration, unit);

				firePropertyChange("rule", oldRule, mRule);
			}

		}

		/**
		 * Keeps mRule in step with the end date field. The start date is read from the start field
		 * with getDate, not taken from mRule.
		 */
		private class EndDateChangeHandler implements DocumentListener {

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				try {
					String text = mEndDateTextField.getDateTextField()
							.getText();

					Date date = mEndDateTextField.getDateTextField()
							.getDateFormat().parse(text);

					BG_TDateRule oldRule = mRule;
					mRule = new BG_TDateRule(mRule.getOperator(),
							mDateTextField.getDateTextField().getDate(), date);

					firePropertyChange("rule", oldRule, mRule);
				} catch (ParseException ex) {
				}
			}

		}

		/**
		 * Runs when the user picks another operator. It builds a rule for the new operator,
		 * carrying over the old rule's dates or duration where they apply and filling defaults
		 * otherwise. It then shows only the inputs that operator needs, lays the row out again and
		 * fires "rule".
		 */
		private class OperatorChangeHandler implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent e) {
				BG_TDateRule.Operator operator = (BG_TDateRule.Operator) mOperatorCombobox
						.getSelectedItem();
				BG_TDateRule oldRule = mRule;

				// EXACTLY, BEFORE and AFTER need one day. They switch the start field back to a
				// date-only format with 10 columns, because BETWEEN may have left a date-time
				// format there.
				if (operator.equals(BG_TDateRule.Operator.EXACTLY)
						|| operator.equals(BG_TDateRule.Operator.BEFORE)
						|| operator.equals(BG_TDateRule.Operator.AFTER)) {
					Date date = oldRule.getDate();

					// With no date to carry over, the default is today at 00:00:00.000 local time.
					if (date == null) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						date = calendar.getTime();
					}
					mRule = new BG_TDateRule(operator, date);

					BG_TDateFormatAdapter dateFormat = new BG_TDateFormatAdapter(
							DateFormat.getDateInstance());

					mDateTextField.getDateTextField().setColumns(10);
					mDateTextField.getDateTextField().setDateFormat(dateFormat);
					mDateTextField.getDateTextField()
							.setDate(mRule.getDate());
					mDateTextField.setVisible(true);
					mAndLabel.setVisible(false);
					mEndDateTextField.setVisible(false);
					mDurationTextField.setVisible(false);
					mUnitCombobox.setVisible(false);
				} else if (operator.equals(BG_TDateRule.Operator.BETWEEN)) {
					Date date = oldRule.getDate();

					if (date == null) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						date = calendar.getTime();
					}

					Date endDate = oldRule.getEndDate();

					// The default end is today at 23:59:59.999. Together with the midnight start,
					// a fresh BETWEEN rule therefore covers the whole of the current day.
					if (endDate == null) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, 23);
						calendar.set(Calendar.MINUTE, 59);
						calendar.set(Calendar.SECOND, 59);
						calendar.set(Calendar.MILLISECOND, 999);
						endDate = calendar.getTime();
					}

					mRule = new BG_TDateRule(operator, date, endDate);

					// BETWEEN works to the time of day, so both fields get a date-time format and
					// 20 columns.
					mDateTextField.getDateTextField().setColumns(20);
					mDateTextField.getDateTextField().setDateFormat(
							new BG_TDateFormatAdapter(DateFormat
									.getDateTimeInstance()));
					mDateTextField.getDateTextField()
							.setDate(mRule.getDate());
					mEndDateTextField.getDateTextField().setColumns(20);
					mEndDateTextField.getDateTextField().setDateFormat(
							new BG_TDateFormatAdapter(DateFormat
									.getDateTimeInstance()));
					mEndDateTextField.getDateTextField().setDate(
							mRule.getEndDate());
					mDateTextField.setVisible(true);
					mAndLabel.setVisible(true);
					mEndDateTextField.setVisible(true);
					mDurationTextField.setVisible(false);
					mUnitCombobox.setVisible(false);
				} else if (operator.equals(BG_TDateRule.Operator.WITHIN_LAST)) {
					// The old rule's duration and unit are kept, so switching, for example, from
					// WITHIN_LAST 3 DAYS to OLDER_THAN keeps "3" and DAYS.
					mRule = new BG_TDateRule(
							BG_TDateRule.Operator.WITHIN_LAST,
							oldRule.getDuration(), oldRule.getUnit());

					// A duration of 0 or less is shown as an empty field rather than "0".
					if (mRule.getDuration() > 0)
						mDurationTextField.setText(String.valueOf(mRule
								.getDuration()));
					else
						mDurationTextField.setText("");
					// The unit combo is selected by the unit's ordinal, which assumes the label
					// order matches the Unit constants.
					mUnitCombobox.setSelectedIndex(mRule.getUnit().ordinal());

					mDateTextField.setVisible(false);
					mAndLabel.setVisible(false);
					mEndDateTextField.setVisible(false);
					mDurationTextField.setVisible(true);
					mUnitCombobox.setVisible(true);
				} else if (operator.equals(BG_TDateRule.Operator.WITHIN_NEXT)) {
					mRule = new BG_TDateRule(
							BG_TDateRule.Operator.WITHIN_NEXT,
							oldRule.getDuration(), oldRule.getUnit());

					if (mRule.getDuration() > 0)
						mDurationTextField.setText(String.valueOf(mRule
								.getDuration()));
					else
						mDurationTextField.setText("");
					mUnitCombobox.setSelectedIndex(mRule.getUnit().ordinal());

					mDateTextField.setVisible(false);
					mAndLabel.setVisible(false);
					mEndDateTextField.setVisible(false);
					mDurationTextField.setVisible(true);
					mUnitCombobox.setVisible(true);
				} else if (operator.equals(BG_TDateRule.Operator.OLDER_THAN)) {
					mRule = new BG_TDateRule(
							BG_TDateRule.Operator.OLDER_THAN,
							oldRule.getDuration(), oldRule.getUnit());

					if (mRule.getDuration() > 0)
						mDurationTextField.setText(String.valueOf(mRule
								.getDuration()));
					else
						mDurationTextField.setText("");
					mUnitCombobox.setSelectedIndex(mRule.getUnit().ordinal());

					mDateTextField.setVisible(false);
					mAndLabel.setVisible(false);
					mEndDateTextField.setVisible(false);
					mDurationTextField.setVisible(true);
					mUnitCombobox.setVisible(true);
				} else {
					// Every remaining operator, such as ANY, TODAY, THIS_WEEK or EMPTY, takes no
					// input. It gets a rule stamped with the current time, and every input is
					// hidden.
					mRule = new BG_TDateRule(operator, Calendar.getInstance()
							.getTime());

					mDateTextField.setVisible(false);
					mAndLabel.setVisible(false);
					mEndDateTextField.setVisible(false);
					mDurationTextField.setVisible(false);
					mUnitCombobox.setVisible(false);
				}

				// Visibility has just changed, so the row must be laid out again before the new
				// controls appear in the right places.
				validate();

				firePropertyChange("rule", oldRule, mRule);
			}

		}

		/**
		 * Turns an operator into its label by translating "predicate.operator." plus the
		 * constant's name, e.g. BEFORE gives "predicate.operator.BEFORE". Each instance caches its
		 * own results by name. The renderer and the key selection manager each build a separate
		 * instance.
		 */
		private class OperatorFormatter implements
				BG_IFormatter<BG_TDateRule.Operator> {

			private HashMap<String, String> mTranslatedOperators;

			public OperatorFormatter() {
				mTranslatedOperators = new HashMap<String, String>();
			}

			@Override
			public String getString(BG_TDateRule.Operator value) {
				String text = mTranslatedOperators.get(value.name());

				if (text == null) {
					text = Loc.translate("predicate.operator." + value.name());
					mTranslatedOperators.put(value.name(), text);
				}

				return text;
			}

		}

		/**
		 * Renders operators by their translated names through the combo
		 * box's original renderer.
		 */
		private class OperatorRenderer implements
				ListCellRenderer<BG_TDateRule.Operator> {

			private ListCellRenderer<Object> mDelegate;
			private OperatorFormatter mFormatter;

			public OperatorRenderer(ListCellRenderer<Object> renderer) {
				mDelegate = renderer;
				mFormatter = new OperatorFormatter();
			}

			@Override
			public Component getListCellRendererComponent(
					JList<? extends BG_TDateRule.Operator> list,
					Operator value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The delegate is given the translated text instead of the enum, so the
				// look-and-feel renderer draws the label.
				String text = mFormatter.getString(value);
				return mDelegate.getListCellRendererComponent(list, text,
						index, isSelected, cellHasFocus);
			}

		}

		/**
		 * Rebuilds a duration rule whenever another unit is picked, reading the operator and
		 * duration text exactly as DurationChangeHandler does.
		 */
		private class UnitChangeHandler implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent e) {
				Operator operator = mOperators[mOperatorCombobox
						.getSelectedIndex()];

				Integer duration;
				try {
					duration = Integer.valueOf(mDurationTextField.getText());
				} catch (NumberFormatException ex) {
					duration = 0;
				}
				Unit unit = Unit.values()[mUnitCombobox
						.getSelectedIndex()];
				BG_TDateRule oldRule = mRule;
				mRule = new BG_TDateRule(operator, duration, unit);

				firePropertyChange("rule", oldRule, mRule);
			}

		}

		private BG_TComboBox<BG_TDateRule.Operator> mOperatorCombobox;
		private DateField mDateTextField;
		private JLabel mAndLabel;
		private DateField mEndDateTextField;
		private BG_TTextField mDurationTextField;
		private BG_TComboBox<String> mUnitCombobox;

		/**
		 * The rule currently shown. Handlers replace it as a whole instead of changing it, and
		 * getRule returns it.
		 */
		private BG_TDateRule mRule;

		public DateRulePane(BG_TDateRule rule) {
			mRule = rule;

			// A rule whose operator this renderer does not offer is swapped for a default
			// BG_TDateRule, so the combo always has an item to select.
			if (!Arrays.asList(mOperators).contains(mRule.getOperator()))
				mRule = new BG_TDateRule();

			mOperatorCombobox = new BG_TComboBox<BG_TDateRule.Operator>(
					mOperators);

			// The combo's own renderer is taken before it is replaced, so OperatorRenderer can
			// delegate to it and keep the look-and-feel's appearance.
			ListCellRenderer<Object> delegate = (ListCellRenderer<Object>) mOperatorCombobox.getRenderer();

			mOperatorCombobox.putClientProperty("JComboBox.buttonType",
					"roundRect");
			mOperatorCombobox.putClientProperty("JComponent.sizeVariant",
					"small");
			mOperatorCombobox.setMaximumSize(mOperatorCombobox
					.getPreferredSize());
			// Every operator fits in the popup without scrolling.
			mOperatorCombobox.setMaximumRowCount(mOperators.length);
			mOperatorCombobox.setRenderer(new OperatorRenderer(delegate));
			// Type-ahead in the operator combo matches the translated labels rather than the
			// constant names.
			mOperatorCombobox
					.setKeySelectionManager(new BG_TDefaultKeySelectionManager<Operator>(
							new OperatorFormatter()));

			mDateTextField = new DateField();
			mDateTextField.setVisible(false);
			mAndLabel = BG_TPredicateEditor.createLabel(Loc
					.translate("predicate.sentence.AND"));
			mAndLabel.setVisible(false);
			mEndDateTextField = new DateField();
			mEndDateTextField.setVisible(false);
			mDurationTextField = new BG_TTextField(6);
			mDurationTextField.putClientProperty("JComponent.sizeVariant",
					"small");
			mDurationTextField.setMaximumSize(mDurationTextField
					.getPreferredSize());
			mDurationTextField.setVisible(false);
			// This order must match the Unit constants, because both the handlers and the initial
			// selection convert between index and unit.
			String[] units = {
					Loc.translate("predicate.unit.HOURS"),
					Loc.translate("predicate.unit.DAYS"),
					Loc.translate("predicate.unit.WEEKS"),
					Loc.translate("predicate.unit.MONTHS"),
					Loc.translate("predicate.unit.YEARS") };
			mUnitCombobox = new BG_TComboBox<String>(units);
			mUnitCombobox.putClientProperty("JComboBox.buttonType",
					"roundRect");
			mUnitCombobox.putClientProperty("JComponent.sizeVariant",
					"small");
			mUnitCombobox
					.setMaximumSize(mOperatorCombobox.getPreferredSize());
			mUnitCombobox.setVisible(false);

			add(BG_TPredicateEditor.createLabel(Loc
					.translate("predicate.sentence.IS")), "None");
			// The 5-pixel struts and the label border add spacing only when not running on macOS.
			if (!BG_TSystem.MAC_OS_X)
				add(Box.createHorizontalStrut(5), "None");
			add(mOperatorCombobox, "None");
			if (!BG_TSystem.MAC_OS_X)
				add(Box.createHorizontalStrut(5), "None");
			add(mDateTextField);
			if (!BG_TSystem.MAC_OS_X)
				mAndLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
			add(mAndLabel, "None");
			add(mEndDateTextField);
			add(mDurationTextField);
			if (!BG_TSystem.MAC_OS_X)
				add(Box.createHorizontalStrut(5), "None");
			add(mUnitCombobox, "None");
			// The trailing glue takes up any spare width, keeping the controls packed at the left.
			add(Box.createHorizontalGlue());

			// The controls are set up from mRule before any listener is attached. The selections
			// and text set here therefore fire no handler and leave mRule exactly as given.
			mOperatorCombobox.setSelectedIndex(Arrays.asList(mOperators)
					.indexOf(mRule.getOperator()));
			// Single-date operators keep the field's default format here; only BETWEEN switches
			// both fields to date-time.
			if (mRule.getOperator().equals(BG_TDateRule.Operator.EXACTLY)
					|| mRule.getOperator().equals(BG_TDateRule.Operator.BEFORE)
					|| mRule.getOperator().equals(BG_TDateRule.Operator.AFTER)) {
				mDateTextField.getDateTextField()
						.setDate(mRule.getDate());
				mDateTextField.setVisible(true);
			} else if (mRule.getOperator()
					.equals(BG_TDateRule.Operator.BETWEEN)) {
				mDateTextField.getDateTextField().setColumns(20);
				mDateTextField.getDateTextField().setDateFormat(
						new BG_TDateFormatAdapter(DateFormat
								.getDateTimeInstance()));
				mDateTextField.getDateTextField()
						.setDate(mRule.getDate());
				mDateTextField.setVisible(true);
				mAndLabel.setVisible(true);
				mEndDateTextField.getDateTextField().setColumns(20);
				mEndDateTextField.getDateTextField().setDateFormat(
						new BG_TDateFormatAdapter(DateFormat
								.getDateTimeInstance()));
				mEndDateTextField.getDateTextField().setDate(
						mRule.getEndDate());
				mEndDateTextField.setVisible(true);
			} else if (mRule.getOperator().equals(
					BG_TDateRule.Operator.WITHIN_LAST)
					|| mRule.getOperator().equals(
							BG_TDateRule.Operator.WITHIN_NEXT)
					|| mRule.getOperator().equals(
							BG_TDateRule.Operator.OLDER_THAN)) {
				// A duration of 0 or less leaves the field empty.
				if (mRule.getDuration() > 0)
					mDurationTextField.setText(String.valueOf(mRule
							.getDuration()));
				mDurationTextField.setVisible(true);
				mUnitCombobox.setSelectedIndex(mRule.getUnit().ordinal());
				mUnitCombobox.setVisible(true);
			}

			mOperatorCombobox.addActionListener(new OperatorChangeHandler());
			mDateTextField.getDateTextField().getDocument()
					.addDocumentListener(new DateChangeHandler());
			mEndDateTextField.getDateTextField().getDocument()
					.addDocumentListener(new EndDateChangeHandler());
			mDurationTextField.getDocument().addDocumentListener(
					new DurationChangeHandler());
			mUnitCombobox.addActionListener(new UnitChangeHandler());
		}

		public BG_IRule getRule() {
			return mRule;
		}

	}

	/**
	 * Offers the default operators plus WITHIN_NEXT, BEFORE_TODAY and AFTER_TODAY, 17 in all, in
	 * the order shown in the combo.
	 */
	public static BG_TDateRuleRenderer getDueDateInstance() {
		return new BG_TDateRuleRenderer(new Operator[] { Operator.ANY,
				Operator.WITHIN_LAST, Operator.WITHIN_NEXT,
				Operator.OLDER_THAN, Operator.BEFORE_TODAY,
				Operator.AFTER_TODAY, Operator.EXACTLY, Operator.BEFORE,
				Operator.AFTER, Operator.BETWEEN, Operator.TODAY,
				Operator.YESTERDAY, Operator.SINCE_YESTERDAY,
				Operator.THIS_WEEK, Operator.THIS_MONTH, Operator.THIS_YEAR,
				Operator.EMPTY });
	}

	/**
	 * Sets both which operators a pane offers and their order in its combo, and so the index
	 * mapping the handlers use. It is shared by every pane this renderer creates.
	 */
	private Operator[] mOperators;

	/**
	 * Default set of 14 operators, without WITHIN_NEXT, BEFORE_TODAY or AFTER_TODAY.
	 */
	public BG_TDateRuleRenderer() {
		this(new Operator[] { Operator.ANY, Operator.WITHIN_LAST,
				Operator.OLDER_THAN, Operator.EXACTLY, Operator.BEFORE,
				Operator.AFTER, Operator.BETWEEN, Operator.TODAY,
				Operator.YESTERDAY, Operator.SINCE_YESTERDAY,
				Operator.THIS_WEEK, Operator.THIS_MONTH, Operator.THIS_YEAR,
				Operator.EMPTY });
	}

	/**
	 * Creates a date rule renderer with the specified operators.
	 * 
	 * @param operators
	 *            the operators to use in the rule
	 */
	public BG_TDateRuleRenderer(Operator[] operators) {
		// The array is kept as passed, so the caller should not change it afterwards.
		mOperators = operators;
	}

	@Override
	public Component createRuleRendererComponent(BG_TPredicateEditor editor,
			BG_IRule rule) {
		// A rule of any other type yields null, leaving the caller to use some other renderer.
		if (rule instanceof BG_TDateRule)
			return new DateRulePane((BG_TDateRule) rule);

		return null;
	}

	@Override
	public BG_IRule getRule(Component component) {
		// Components this renderer did not create yield null.
		if (component instanceof DateRulePane)
			return ((DateRulePane) component).getRule();

		return null;
	}

}
