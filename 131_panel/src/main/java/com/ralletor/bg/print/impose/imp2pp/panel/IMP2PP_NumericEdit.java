package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TMultiLineToolTip;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.JToolTip;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * IMP2PP_NumericEdit is a BG_TNumericTextField with extra capabilities. It's
 * used in situations that require either a valid number or an empty string. In
 * the latter case the attached option in the model is defined as an empty
 * String. The same as for a numeric edit text field applies to this field. The
 * only difference to a numeric edit is the empty string feature.
 */
public class IMP2PP_NumericEdit extends BG_TNumericTextField implements
		BG_IFreeable {

	/**
	 * Each constructor calls init once, so every instance registers its own change, action and
	 * focus listeners.
	 */
	private static final long serialVersionUID = -163313187305049602L;

	/**
	 * The option associated with this BG_TNumericTextField
	 */
	private String iOptionName;

	/**
	 * Reference to the whole model
	 */
	private TGF_IOptions iModel;

	/**
	 * Indicates whether we allow empty strings, i.e. whether we allow two
	 * distinct datatypes as associated value.
	 */
	private boolean iAllowEmptyString = false;

	/**
	 * String with units which were active when this instance wes set into text
	 * field.
	 */
	private String iCurrentUnits;

	/**
	 * integer representing the decimal precision of the decimal part in the
	 * field
	 */
	private int iCurrentPrec = 0;

	/**
	 * Vector in which we pick the value - set only in case we didn't pick just
	 * a Double value, but a Vector which contains the value as Double instance.
	 */
	private Vector iOptionVector = null;

	/**
	 * Defines which of the Vector elements should be used in case iOptionVector
	 * is valid.
	 */
	private int iOptionIndex;

	/**
	 * Object we use to track Preferences changes.
	 */
	private IMP2PP_ModelPrefListener iPreferenceListener = null;

	/**
	 * The ModelChangeListener we'll use to refresh the model as soon as the
	 * internal state of this field changes
	 */
	private ModelChangeListener iChangeListener = null;

	/**
	 * In case we're supposed to put an empty String into the model we'll use
	 * this internal flag so that our AllListenersWrapper knows what it's got to
	 * do.
	 * 
	 * This is set in preCommitEdit and consumed in
	 * optionallyCommitEditOrSetEmptyString.
	 * 
	 * We use a single global flag which is set from all the different
	 * listeners. Of course this is only possible as long as we are sure only
	 * one listener is active at a time.
	 */
	private boolean iSetEmptyString = false;

	/**
	 * Used to determine the last pending action in regard of applying a unit
	 * change.
	 * 
	 * We prevent applying a unit change or a value change in case this flag is
	 * set.
	 */
	private boolean iLastValIsEmptyString = false;

	/**
	 * Used to keep track of the fact that we have to adjust the precision after
	 * an appropriate change to the oa model took place (regardless whether the
	 * change would become visible in the GUI or not!!!).
	 */
	private boolean iLatePrecSet = false;

	/**
	 * The list of FocusListeners that were originally attached to this
	 * BG_TNumericTextField before we do anything with it.
	 */
	private FocusListener[] iOrigFocusListeners;

	/**
	 * The list of ActionListeners that were originally attached to this
	 * BG_TNumericTextField before we do anything with it.
	 */
	private ActionListener[] iOrigActionListeners;

	/**
	 * The listener we use in this instance to make sure each ActionListener of
	 * our own is called before anything else happens with the ActionEvent,
	 * since we have to know what happens once everbody else also got their hand
	 * on the ActionEvent.
	 */
	private AllListenersWrapper iAllListenersWrapper = null;

	/**
	 * The units used in the ticket. Note that this is the standard TicketModel
	 * Unit Preference string.
	 */
	private static final String sTicketUnits = "mm";

	private static int sNumOfTextFields = 0;

	/**
	 * Object we use to convert between Strings and Doubles.
	 */
	private DecimalFormat iFormater = (DecimalFormat) NumberFormat
			.getInstance();

	/**
	 * Preferred constructor for BG_TNumericTextField
	 * 
	 * @param aModel
	 *            Reference to our model
	 * @param aOptionName
	 *            option associated with TNumericTextField
	 * @param aColumns
	 *            number of columns of the text field
	 * @param aAllowEmptyString
	 *            Whether setting of empty String is allowed
	 */
	public IMP2PP_NumericEdit(TGF_IOptions aModel, String aOptionName,
			int aColumns, boolean aAllowEmptyString) {

		super();
		init(aModel, aOptionName, aColumns, aAllowEmptyString);
	}

	/**
	 * Additional constructor for internal use only which extracts the value to
	 * fill into the text field from a Vector instance as defined by the method
	 * parameters and the option name represented by the OA model.
	 * 
	 * @param aModel
	 *            Reference to our model
	 * @param aOptionName
	 *            option name associated with this TNumericTextField within the
	 *            given model
	 * @param aColumns
	 *            Number of characters fitting into the edit field
	 * @param aOptionVector
	 *            Vector in which the value to pick up from is defined
	 * @param aOptionIndex
	 *            Index of double value to be picked up from the Vector
	 */
	public IMP2PP_NumericEdit(TGF_IOptions aModel, String aOptionName,
			int aColumns, Vector aOptionVector, int aOptionIndex) {

		super();
		init(aModel, aOptionName, aColumns, false);

		iOptionVector = aOptionVector;
		iOptionIndex = aOptionIndex;
	}

	/**
	 * Convenience constructor extending the super class TNumericTextField. Maps
	 * option in options model to text field.
	 * 
	 * @param aModel
	 *            Reference to our model
	 * @param aOptionName
	 *            the option name associated with this TNumericTextField within
	 *            the given model
	 * @param aColumns
	 *            size of the text field
	 */
	public IMP2PP_NumericEdit(TGF_IOptions aModel, String aOptionName,
			int aColumns) {

		super();
		init(aModel, aOptionName, aColumns, false);
	}

	/**
	 * Additional constructor for internal use only which extracts the value to
	 * fill into the text field from a Vector instance as defined by the method
	 * parameters and the option name represented by the OA model.
	 * 
	 * @param aModel
	 *            Reference to our model
	 * @param aOptionName
	 *            option name associated with this TNumericTextField within the
	 *            given model
	 * @param aColumns
	 *            Number of characters fitting into the edit field
	 * @param aAllowEmptyString
	 *            Whether setting of empty String is allowed
	 * @param aOptionVector
	 *            Vector in which the value to pick up from is defined
	 * @param aOptionIndex
	 *            Index of double value to be picked up from the Vector
	 */
	public IMP2PP_NumericEdit(TGF_IOptions aModel, String aOptionName,
			int aColumns, boolean aAllowEmptyString, Vector aOptionVector,
			int aOptionIndex) {

		super();
		init(aModel, aOptionName, aColumns, aAllowEmptyString);

		iOptionVector = aOptionVector;
		iOptionIndex = aOptionIndex;
	}

	/**
	 * Internal init routine used to share this method between the different
	 * constructors available.
	 * 
	 * @param aModel
	 *            Reference to our model
	 * @param aOptionName
	 *            option associated with TNumericTextField
	 * @param aColumns
	 *            number of columns of the text field
	 * @param aAllowEmptyString
	 *            Whether setting of empty String is allowed
	 */
	private void init(TGF_IOptions aModel, String aOptionName, int aColumns,
			boolean aAllowEmptyString) {

		// The empty-string flag goes both to the superclass and to iAllowEmptyString, which
		// checkForEmptyString and update read.
		setAllowEmpty(aAllowEmptyString);
		setColumns(aColumns);

		iModel = aModel;
		iOptionName = aOptionName;
		iAllowEmptyString = aAllowEmptyString;

		iCurrentUnits = (String) ((IMP2PP_TOptionsModel) iModel).GetPreference(
				"DIST_UNIT");

		/*
		 * In case something went wrong we have to set sTicketUnits as default
		 */
		if (iCurrentUnits == null) {

			System.out
					.println("IMP2PP: Can't get current units from preferences - using default [mm]");
			iCurrentUnits = sTicketUnits;
		}

		// With minimum 0 and maximum Double.MAX_VALUE, any non-negative float is accepted.
		setMin(0);
		setFloat(true);
		setMax(Double.MAX_VALUE);

		/*
		 * Push every value change into the model.
		 */
		iChangeListener = new ModelChangeListener();
		// This is a ChangeListener, so the removal of focus and action listeners below does not
		// touch it.
		addChangeListener(iChangeListener);

		/*
		 * Swap the original listeners for our own AllListenersWrapper instance,
		 * which calls them itself in between its own handling.
		 */
		iOrigFocusListeners = getFocusListeners();
		iOrigActionListeners = getActionListeners();

		// After this only the wrapper receives focus and action events, and it calls the captured
		// listeners itself, between its own two phases.
		removeOrigListeners();

		iAllListenersWrapper = new AllListenersWrapper();
		addActionListener(iAllListenersWrapper);
		addFocusListener(iAllListenersWrapper);

		// This counter counts instances created and is never decremented here.
		sNumOfTextFields += 1;

		/*
		 * The following call sets the precision which has to be applied
		 * initially according to the user's preferences in the IMP2PP module.
		 */
		setPrefPrecision();
	}

	public void BGFree() {

		// Registration happens in update, not in init, so this is null when update was never
		// called.
		if (iPreferenceListener != null) {

			PL_TPreferenceModel.getInstance().removePreferenceListener(
					iPreferenceListener);
		}

		if (iAllListenersWrapper != null) {

			this.removeActionListener(iAllListenersWrapper);
			this.removeFocusListener(iAllListenersWrapper);
		}
	}

	/**
	 * Applies a pending precision change before the value is set, so the
	 * formatter is always set up right.
	 */
	public void setValue(Object aObj) {

		// A precision change that arrived while the field showed an empty string is applied here,
		// before the new value is formatted.
		if (iLatePrecSet) {

			setPrefPrecision();
			iLatePrecSet = false;
		}

		super.setValue(aObj);

		/*
		 * In case it wasn't set yet we have to reset it here:
		 */
		iLastValIsEmptyString = false;
	}

	public void setText(String aText) {

		super.setText(aText);
	}

	/**
	 * Updates the display value from our model.
	 */
	public void update() {

		Object lVal;
		if (iOptionVector != null) {

			// In vector mode the model option must hold a Vector with at least iOptionIndex + 1
			// elements.
			Vector lOpVector = (Vector) iModel.getOption(iOptionName);

			/*
			 * On the first call our vector is still empty, so we take over the
			 * model's vector contents.
			 */
			if (iOptionVector.size() == 0) {

				// After this first fill, iOptionVector is the copy that valueToModel writes back
				// into the model.
				iOptionVector.addAll(lOpVector);
			}

			lVal = lOpVector.get(iOptionIndex);

		} else {

			lVal = iModel.getOption(iOptionName);
		}

		if (lVal instanceof Number) {
			/*
			 * Put the value into the current field regardless whether this will
			 * look good for the current user:
			 */
			setValue(((Double) lVal).doubleValue());

			/*
			 * Now make sure the value will appear in a way we're satsified
			 * about :
			 */
			iCurrentUnits = sTicketUnits;
			convertValToPrefUnits();

		} else if (iAllowEmptyString) {

			setText("");
			// This flag stops unit conversion and precision changes from acting on the empty field
			// until the next setValue.
			iLastValIsEmptyString = true;

		} else {
			/*
			 * We here init with very minimal value in case we don't allow an
			 * empty string!
			 */
			setValue(getMin());
			/*
			 * Now make sure the value will appear in a way we're satsified
			 * about :
			 */
			iCurrentUnits = sTicketUnits;
			convertValToPrefUnits();
		}

		/*
		 * Create object we use to track precision changes and the switching of
		 * unit systems and register it for being informed.
		 */
		if (iPreferenceListener != null) {
			PL_TPreferenceModel.getInstance().removePreferenceListener(
					iPreferenceListener);
		}
		iPreferenceListener = new IMP2PP_ModelPrefListener();

		PL_TPreferenceModel.getInstance().addPreferenceListener(
				iPreferenceListener);
	}

	/**
	 * Overrides the JComponent method to return a multi-line ToolTip.
	 */
	public JToolTip createToolTip() {

		final BG_TMultiLineToolTip lToolTip = new BG_TMultiLineToolTip("\n");
		lToolTip.setComponent(this);

		return (lToolTip);
	}

	/**
	 * Parses the current text field contents and then either commits them or
	 * sets the empty string.
	 */
	public void commitEdit() {

		// The two phases are split so that the wrapper can run the original listeners between
		// them.
		preCommitEdit();
		optionallyCommitEditOrSetEmptyString();
	}

	/**
	 * Everything directly around the commitEdit stuff we do in oder to get to
	 * the default behavior. If something's to be changed, this can be done in
	 * the overriden method.
	 */
	private void preCommitEdit() {

		final String lTextVal = getText();

		// Empty text counts as empty only when empty strings are allowed. Otherwise parse throws
		// and the old value is kept.
		if (checkForEmptyString(lTextVal)) {
			iSetEmptyString = true;

		} else {
			try {
				// parse reads only the leading number, so "12.5mm" gives 12.5 in a locale that
				// uses "." as the decimal point.
				setValue(iFormater.parse(lTextVal));

				/*
				 * Make sure the shit goes into the model as soon as there's
				 * something we can parse.
				 */
				fireChange();

			} catch (ParseException e) {

				System.out
						.println("IMP2PP: Can't convert specified value to Double - sticking with the old value");

				/*
				 * SOMETHING has to be set into the field, otherwise it either
				 * wouldn't repaint or it would reparse the crap which was there
				 * before. By doing the following we make sure the old value is
				 * at least displayed again.
				 */
				final Object lOldVal = getValue();
				boolean lReturn;

				/*
				 * Check for new empty string condition if the old value was
				 * empty first
				 */
				if (lOldVal == null) {

					// A null old value sets the empty-string flag here without checking
					// iAllowEmptyString.
					lReturn = true;

				} else {

					lReturn = checkForEmptyString(lOldVal.toString());
				}

				/*
				 * If the old value was an empty string we set the empty string
				 * again, otherwise the old value.
				 */
				if (lReturn) {

					iSetEmptyString = true;

				} else {

					setValue(lOldVal);
				}
			}
		}
	}

	/**
	 * Breaks out the regular model updating stuff from the overwritten
	 * <code>commitEdit</code> method
	 */
	private void optionallyCommitEditOrSetEmptyString() {

		// This flag is set by preCommitEdit and cleared here, so preCommitEdit must run first.
		// Only one commit may run at a time.
		if (iSetEmptyString) {

			iSetEmptyString = false;
			// This is set before fireChange so valueToModel writes "" instead of trying to parse
			// empty text.
			iLastValIsEmptyString = true;

			setText("");

			/*
			 * Trigger the listeners so the empty String reaches the model.
			 */
			fireChange();

		} else {

			/*
			 * This here is the real parsing, decimal precision and
			 * input/output validation stuff - if this has a problem no further
			 * value will be fired into the model.
			 */
			try {

				// Errors are only printed, and a failed commit leaves the model at its last value.
				super.commitEdit();

			} catch (Throwable e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes all focus and action listeners that were originally attached, so
	 * that we control the order in which they are called.
	 */
	private void removeOrigListeners() {

		for (int i = 0; i < iOrigFocusListeners.length; ++i) {

			removeFocusListener(iOrigFocusListeners[i]);
		}

		for (int i = 0; i < iOrigActionListeners.length; ++i) {

			removeActionListener(iOrigActionListeners[i]);
		}
	}

	/**
	 * This function checks whether the given string is of 0 length and whether
	 * this is valid in any case.
	 * 
	 * @param aText
	 *            String we check if it's empty
	 * @return Whether the string is empty and empty strings are allowed
	 */
	private boolean checkForEmptyString(String aText) {

		// aText must not be null.
		return iAllowEmptyString && aText.equals("");
	}

	/**
	 * This function is used to ensure all preferences are kept in sync with the
	 * values stored internally. This is achieved by first extracting the
	 * current unit sytem from preferences, using it to convert the current
	 * contents (only if the old unit sytem really does not equal the new one).
	 */
	private void convertValToPrefUnits() {

		try {
			if (getValue() != null) {

				// The displayed text is parsed, not getValue, so the converted number is the one
				// rounded to the current precision.
				final double lValToVal = iFormater.parse(getText())
						.doubleValue();

				String lNewUnits = (String) ((IMP2PP_TOptionsModel) iModel)
						.GetPreference("DIST_UNIT");

				/*
				 * If this fails we once again use sTicketUnits as the default
				 * base.
				 */
				if (lNewUnits == null) {

					lNewUnits = sTicketUnits;
				}

				if (iCurrentUnits != lNewUnits) {
					/*
					 * Convert the current value to the new unit system
					 */
					final double lConvVal = UTL_TUnits.convertValue(lValToVal,
							iCurrentUnits, lNewUnits);

					/*
					 * We have to do this here before calling setValue - reason:
					 * The setText triggered by the setValue would otherwise
					 * determine a wrong unit in the result field.
					 */
					iCurrentUnits = lNewUnits;
					/*
					 * Set this value into the current field:
					 */
					setValue(new Double(lConvVal));
				}
			}

		} catch (ParseException e) {

			System.out
					.println("IMP2PP: Can't convert specified value to Double - units and precision won't be applied");
		}
	}

	/**
	 * This function is used to ensure all preferences are kept in sync with the
	 * fields formating stuff - here precision.
	 */
	private void setPrefPrecision() {

		Integer lPref = (Integer) ((IMP2PP_TOptionsModel) iModel).GetPreference("DIST_PREC");

		/*
		 * Fall back to a precision of 3 if no preference is set.
		 */
		if (lPref == null) {
			// Three fraction digits, so 12.5 would show as 12.500.
			lPref = new Integer(3);
		}

		if (iCurrentPrec != lPref.intValue()) {
			/*
			 * Set the precision (number of fraction digits) of the formatter
			 * to the preferred value.
			 */
			iCurrentPrec = lPref.intValue();
			// Minimum and maximum are set alike, so every value shows exactly this many fraction
			// digits.
			SetMinimumFractionDigits(lPref.intValue());
			SetMaximumFractionDigits(lPref.intValue());
		}
	}

	private class ModelChangeListener implements ChangeListener {

		/**
		 * Pushes the value into the model on every state change.
		 */
		public void stateChanged(ChangeEvent e) {

			valueToModel();
		}

		/**
		 * standard valueToModel implementation - can be overwritten in
		 * sub-class
		 */
		public void valueToModel() {

			Object lVal;
			// An empty display or a null value is stored in the model as an empty String, not as a
			// number.
			if (iLastValIsEmptyString || (getValue() == null)) {

				lVal = new String("");

			} else {

				double lConvVal;
				try {
					final double lValToVal = iFormater.parse(getText())
							.doubleValue();
					// The shown value is converted back to ticket units, so the model never holds
					// display units.
					lConvVal = UTL_TUnits.convertValue(lValToVal, iCurrentUnits,
							sTicketUnits);

				} catch (ParseException e) {

					System.out
							.println("IMP2PP: Can't convert specified value to Double - ticket won't be updated");
					// When parsing fails the model is left untouched.
					return;
				}
				lVal = new Double(lConvVal);
			}

			try {

				if (iOptionVector != null) {

					// Only the one element is replaced, and the whole vector is then written back
					// under the same option name.
					iOptionVector.set(iOptionIndex, lVal);
					iModel.setOption(iOptionName, iOptionVector);

				} else {
					iModel.setOption(iOptionName, lVal);
				}

			} catch (Throwable e) {
				// Model errors, including an index outside the vector, are printed and swallowed.
				e.printStackTrace();
			}
		}
	}

	private class IMP2PP_ModelPrefListener implements PL_IPreferenceListener {

		/**
		 * Listens for changes of preferences interesting for displaying units
		 * and precision the way IMP2PP wants to.
		 */
		public void preferenceChanged(String aKey, Object aOldValue,
				Object aNewValue) {

			if (aKey == "DIST_UNIT") {
				/*
				 * Make sure we're not called in situations where we don't want
				 * to apply units!!!
				 */
				if (!iLastValIsEmptyString) {

					convertValToPrefUnits();
				} else {
					// Nothing to convert; only the units follow the change.
					String lNewUnits = (String) ((IMP2PP_TOptionsModel) iModel)
							.GetPreference("DIST_UNIT");
					iCurrentUnits = (lNewUnits != null) ? lNewUnits : sTicketUnits;
				}
			}

			if (aKey == "DIST_PREC") {

				/*
				 * While the field shows an empty string, the precision is
				 * applied with the next setValue.
				 */
				if (!iLastValIsEmptyString) {

					setPrefPrecision();

				} else {

					// The precision is kept pending and applied by the next setValue.
					iLatePrecSet = true;
				}
			}
		}
	}

	/**
	 * Used to guaranty our own handling runs around the original listeners -
	 * and this in order. We'll route everything to them we got from the
	 * outside.
	 */
	private class AllListenersWrapper implements ActionListener, FocusListener {

		public void actionPerformed(ActionEvent ev) {

			// Order: parse the text first, then run the original listeners, then commit or set the
			// empty string.
			preCommitEdit();

			/*
			 * Then the original action listeners
			 */
			for (int i = 0; i < iOrigActionListeners.length; ++i) {

				iOrigActionListeners[i].actionPerformed(ev);
			}

			optionallyCommitEditOrSetEmptyString();
		}

		/**
		 * We call the regular update on gaining focus as well.
		 * 
		 * @param ev
		 *            the focus event
		 */
		public void focusGained(FocusEvent ev) {

			// Gaining focus goes through the same parse and commit cycle as an action.
			preCommitEdit();

			/*
			 * Then the original focus listeners
			 */
			for (int i = 0; i < iOrigFocusListeners.length; ++i) {

				iOrigFocusListeners[i].focusGained(ev);
			}

			optionallyCommitEditOrSetEmptyString();
		}

		public void focusLost(FocusEvent ev) {

			// Losing focus commits whatever was typed, including an empty string when that is
			// allowed.
			preCommitEdit();

			/*
			 * Then the original focus listeners
			 */
			for (int i = 0; i < iOrigFocusListeners.length; ++i) {

				iOrigFocusListeners[i].focusLost(ev);
			}

			optionallyCommitEditOrSetEmptyString();
		}
	}
}
