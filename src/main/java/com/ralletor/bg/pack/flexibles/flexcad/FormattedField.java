package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Number field whose subclasses supply format and parse. The field with focus is held in sInFocus
 * so canReleaseFocus can check it before values are read.
 */
public abstract class FormattedField extends JTextField
	{
	public FormattedField(int iNrOfColumns)
		{
		super();

		setColumns(iNrOfColumns);
		iUnit= 1.0;
		setInputVerifier(new FormatVerifier());

		addFocusListener
			(new FocusListener()
				{
				public void focusGained(FocusEvent e)
					{
					selectAll();
					sInFocus= (FormattedField)e.getSource();
					}

				public void focusLost(FocusEvent e)
					{
					double iOldValue= iValue;
					// Stores the parsed text in iValue.
					parse(true);

					// When the parsed value changed but is rejected by the listener
					// we revert to the last valid value.
					sInFocus= null;
					// The listener is asked only when the value changed. A rejection restores the
					// old value and its text.
					if ((iOldValue != iValue) && !notifyChangeListeners())
						{
						iValue= iOldValue;
						updateText();
						}
					}
				});

		// Add special trigger for Enter key
		getInputMap().put
			(
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			"check"
			);
		getActionMap().put
			(
			"check",
			new AbstractAction()
				{
				public void actionPerformed(ActionEvent evt)
					{
					// Bad text beeps and stays selected with focus kept. Good text moves focus on,
					// and focusLost then stores and reports it.
					if (!parse(false))
						{
						Toolkit.getDefaultToolkit().beep();
						selectAll();
						}
					else
						transferFocus();
					}
				}
			);

		// Add special trigger for Escape key
		getInputMap().put
			(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			"escape"
			);
		getActionMap().put
			(
			"escape",
			new AbstractAction()
				{
				public void actionPerformed(ActionEvent evt)
					{
					// Reformat the contents, this will discard bad contents
					updateText();
					transferFocus();
					}
				}
			);
		}

	// Checks the contents of the field that currently has focus, if any,
	// and tells whether the focus may leave it
	public static boolean canReleaseFocus()
		{
		// sInFocus is cleared here only when a changed value is accepted. An unchanged value
		// leaves it for focusLost to clear.
		if (null == sInFocus)
			return true;
		else
			{
			// Parse the contents of the field that was in focus
			// We do have to keep a backup value in case
			// the field with focus rejects the new value
			FormattedField iCurrentlyInFocus= sInFocus;
			double iOldValue= iCurrentlyInFocus.iValue;
			if (iCurrentlyInFocus.parse(true))
				{
				if (iCurrentlyInFocus.iValue == iOldValue)
					{
					return true;
					}
				else
					{
					// The value changed, check whether the listener accepts it
					if (iCurrentlyInFocus.notifyChangeListeners())
						{
						// The value that just lost focus was accepted
						sInFocus= null;
						return true;
						}
					else
						{
						// The value was rejected
						// Revert to old value
						iCurrentlyInFocus.iValue= iOldValue;
						iCurrentlyInFocus.updateText();
						return false;
						}
					}
				}
			else
				{
				// Text that does not parse keeps the focus.
				return false;
				}
			}
		}

	protected abstract String format();

	public void setUnits(double iUnit)
		{
		this.iUnit= iUnit;
		updateText();
		}

	public double getUnits() { return iUnit; }

	public void setChangeListener(ValueChangeListener iChangeListener)
		{
		this.iChangeListener= iChangeListener;
		}

	void updateText()
		{
		setText(format());
		}

	boolean notifyChangeListeners()
		{
		if (null == iChangeListener)
			return true;
		else
			return iChangeListener.valueChanged();
		}


	/**
	 * Callers pass false to only check the text, and true when iValue should take the parsed
	 * value.
	 */
	abstract boolean parse(boolean iStoreInstanceVar);

	class FormatVerifier extends InputVerifier
		{
		public boolean verify(JComponent c)
			{
			// Keeps focus in the field while its text does not parse.
			return ((FormattedField)c).parse(false);
			}
		}

	public double getDisplayedValue()
		{
		// Returns the value currently typed in the field without keeping it
		double iOldValue= iValue;
		// iValue is restored at once and no listener is told.
		parse(true);
		double iRetVal= iValue;
		iValue= iOldValue;
		return iRetVal;
		}

	/**
	 * Starts at 100 units and divides by 10 until the step is no larger than iUnitsPerMillimeter,
	 * then rounds to that step. With iUnit 1 and 5 units per mm the step is 1, so 3.6 gives 4.
	 */
	public double roundOff(double iVal, double iUnitsPerMillimeter)
		{
		double iDisplayedUnit= 100.0*iUnit;
		while (iDisplayedUnit > iUnitsPerMillimeter)
			iDisplayedUnit/= 10.0;

		return (iDisplayedUnit*(int)((iVal/iDisplayedUnit)+.5));
		}

	protected double getValue()
		{
		// iValue may not yet hold what is typed in the focused field.
		if (sInFocus != null)
			System.out.println("Dangerous! Reading values from formattedTextFields while one still has focus");

		return iValue;
		}

	// A shared decimal format showing at most three decimals
	protected static DecimalFormat sDF= new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

	ValueChangeListener iChangeListener;
	// A conversion factor for expressing the value in other units
	protected double iUnit;
	// Current value of the field
	protected double iValue= 0;
	protected static FormattedField sInFocus= null;
	}
