package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/*
 * Text field that only accepts numeric input within a minimum and maximum range.
 */
public class BG_TNumericTextField extends BG_TTextField
{
	/**
	 * Stays null until initialize() runs; when no format is given, the default-locale NumberFormat
	 * is used.
	 */
	private DecimalFormat iFormat = null;

	private Number iMinimumValue;
	private Number iMaximumValue;

	private boolean iAllowEmpty = false;

	private Number iValue = null;

	/**
	 * Text last committed or set by this class. commitEdit() only acts when the field text differs
	 * from it, so every internal setText updates it first to avoid a second commit and a second
	 * change event.
	 */
	private String iPreviousText = "";

	/**
	 * List of change listeners.
	 */
	protected EventListenerList iChangeListeners = new EventListenerList();

	static
	{
		Loc.addDatabase("applications");
	}

	/**
	 * Create a new BG_TNumericTextField object.
	 * 
	 * @param aFormat
	 *            defines the numeric format
	 */
	public BG_TNumericTextField(DecimalFormat aFormat)
	{
		super();

		iFormat = aFormat;

		initialize();
	}

	/**
	 * Create a new BG_TNumericTextField object.
	 * 
	 * @param aColumns
	 *            default number of columns of the field
	 * @param aFormat
	 *            defines the numeric format
	 */
	public BG_TNumericTextField(int aColumns, DecimalFormat aFormat)
	{
		super(aColumns);

		iFormat = aFormat;

		initialize();
	}

	public BG_TNumericTextField()
	{
		super();

		initialize();
	}

	public BG_TNumericTextField(int aColumns)
	{
		super(aColumns);

		initialize();
	}

	/**
	 * Returns the text contained in this <code>BG_TNumericTextField</code>.
	 * 
	 * @return (String) The text.
	 * 
	 */
	@Override
	public String getText()
	{
		// Reading the text commits any pending edit first, so a call here can notify change
		// listeners or show an error message.
		commitEdit();
		return super.getText();
	}

	/**
	 * Sets if this NumericTextField should accept only integers or floats.
	 * 
	 * @param aParseOnlyIntegers
	 *            if <code>true</code> parse only integers, otherwise parse floats
	 */
	public void SetParseIntegerOnly(boolean aParseOnlyIntegers)
	{
		// Changing the format re-parses, clamps and reformats the current text under the new
		// rules.
		iFormat.setParseIntegerOnly(aParseOnlyIntegers);
		checkValue();
	}

	/**
	 * Indicate whether this NumericTextField accepts floats (not only integers).
	 * 
	 * @return <code>true</code> if the textfield accepts floats, otherwise <code>false</code>
	 */
	public boolean getFloat()
	{
		return !iFormat.isParseIntegerOnly();
	}

	/**
	 * Sets if this NumericTextField should accept only integers or floats.
	 * 
	 * @param aParseFloat
	 *            if <code>true</code> parse floats, otherwise parse only integers
	 */
	public void setFloat(boolean aParseFloat)
	{
		iFormat.setParseIntegerOnly(!aParseFloat);
		checkValue();
	}

	/**
	 * Sets the minimum value.
	 * 
	 * @param aMin
	 *            the new minimum value
	 */
	public void setMin(Number aMin)
	{
		SetMin(aMin);
	}

	/**
	 * Sets the minimum value.
	 * 
	 * @param aMin
	 *            the new minimum value
	 */
	public void setMin(double aMin)
	{
		SetMin(Double.valueOf(aMin));
	}

	/**
	 * Sets the minimum value.
	 * 
	 * @param aMin
	 *            the new minimum value
	 */
	public void setMin(float aMin)
	{
		SetMin(Float.valueOf(aMin));
	}

	/**
	 * Sets the minimum value.
	 * 
	 * @param aMin
	 *            the new minimum value
	 */
	public void setMin(int aMin)
	{
		SetMin(Integer.valueOf(aMin));
	}

	/**
	 * Sets the maximum value.
	 * 
	 * @param aMax
	 *            the new maximum value
	 */
	public void setMax(Number aMax)
	{
		SetMax(aMax);
	}

	/**
	 * Sets the maximum value.
	 * 
	 * @param aMax
	 *            the new maximum value
	 */
	public void setMax(double aMax)
	{
		SetMax(Double.valueOf(aMax));
	}

	/**
	 * Sets the maximum value.
	 * 
	 * @param aMax
	 *            the new maximum value
	 */
	public void setMax(float aMax)
	{
		SetMax(Float.valueOf(aMax));
	}

	/**
	 * Sets the maximum value.
	 * 
	 * @param aMax
	 *            the new maximum value
	 */
	public void setMax(int aMax)
	{
		SetMax(Integer.valueOf(aMax));
	}

	/**
	 * Returns the minimum value.
	 * 
	 * @return the minimum value.
	 */
	public Number getMin()
	{
		return GetMin();
	}

	/**
	 * Returns the maximum value.
	 * 
	 * @return the maximum value.
	 */
	public Number getMax()
	{
		return GetMax();
	}

	/**
	 * Sets the value.
	 * 
	 * @param aValue
	 *            the value to set.
	 */
	public void setValue(double aValue)
	{
		setValue(Double.valueOf(aValue));
	}

	/**
	 * Sets the value.
	 * 
	 * @param aValue
	 *            the value to set.
	 */
	public void setValue(float aValue)
	{
		setValue(Float.valueOf(aValue));
	}

	/**
	 * Sets the value.
	 * 
	 * @param aValue
	 *            the value to set.
	 */
	public void setValue(int aValue)
	{
		setValue(Integer.valueOf(aValue));
	}

	/**
	 * Indicate whether the textfield allows to enter an empty value.
	 * 
	 * @return <code>true</code> if entering an empty value is allowed
	 */
	public boolean getAllowEmpty()
	{
		return iAllowEmpty;
	}

	/**
	 * Sets the property that indicates whether the textfield allows to enter an empty value.
	 * 
	 * @param aAllowEmpty
	 *            <code>true</code> if entering an empty value is allowed
	 */
	public void setAllowEmpty(boolean aAllowEmpty)
	{
		iAllowEmpty = aAllowEmpty;
	}

	/**
	 * Sets whether the textfield allows to enter an empty value.
	 * 
	 * @param aAllow
	 *            <code>true</code> if entering an empty value is allowed
	 * @deprecated use {@link #setAllowEmpty(boolean)} instead
	 */
	@Deprecated
	public void AllowEmpty(boolean aAllow)
	{
		iAllowEmpty = aAllow;
	}

	/**
	 * Return minimum value.
	 * 
	 * @return the minimum value (<code>0</code> is default)
	 */
	public Number GetMin()
	{
		return iMinimumValue;
	}

	/**
	 * Return maximum value.
	 * 
	 * @return the maximum value (<code>1000</code> is default)
	 */
	public Number GetMax()
	{
		return iMaximumValue;
	}

	/**
	 * Indicate whether decimals are allowed.
	 * 
	 * @return <code>true</code> if not allowing decimals, otherwise <code>false</code>
	 */
	public boolean IsParseIntegerOnly()
	{
		return iFormat.isParseIntegerOnly();
	}

	/**
	 * Sets the maximum number of decimals allowed.
	 * 
	 * @param aMaxDecimalDigits
	 *            the maximum number of decimals allowed
	 */
	public void SetMaximumFractionDigits(int aMaxDecimalDigits)
	{
		iFormat.setMaximumFractionDigits(aMaxDecimalDigits);
		checkValue();
	}

	/**
	 * Sets the maximum number of digits allowed before the decimal point.
	 * 
	 * @param aMaxIntegerDigits
	 *            the maximum number of digits allowed before the decimal point
	 */
	public void SetMaximumIntegerDigits(int aMaxIntegerDigits)
	{
		iFormat.setMaximumIntegerDigits(aMaxIntegerDigits);
		checkValue();
	}

	/**
	 * Sets the minimum number of decimals allowed.
	 * 
	 * @param aMinDecimalDigits
	 *            the minimum number of decimals allowed
	 */
	public void SetMinimumFractionDigits(int aMinDecimalDigits)
	{
		iFormat.setMinimumFractionDigits(aMinDecimalDigits);
		checkValue();
	}

	/**
	 * Sets the minimum number of digits allowed before the decimal point.
	 * 
	 * @param aMinIntegerDigits
	 *            the minimum number of digits allowed before the decimal point
	 */
	public void SetMinimumIntegerDigits(int aMinIntegerDigits)
	{
		iFormat.setMinimumIntegerDigits(aMinIntegerDigits);
		checkValue();
	}

	/**
	 * Sets the minimum value.
	 * 
	 * @param aMin
	 *            the new minimum value
	 */
	public void SetMin(Number aMin)
	{
		iMinimumValue = aMin;
		checkValue();
	}

	/**
	 * Sets the minimum value.
	 * 
	 * @param aMin
	 *            the new minimum value
	 */
	public void SetMin(double aMin)
	{
		SetMin(Double.valueOf(aMin));
	}

	/**
	 * Sets the minimum value.
	 * 
	 * @param aMin
	 *            the new minimum value
	 */
	public void SetMin(float aMin)
	{
		SetMin(Float.valueOf(aMin));
	}

	/**
	 * Sets the minimum value.
	 * 
	 * @param aMin
	 *            the new minimum value
	 */
	public void SetMin(int aMin)
	{
		SetMin(Integer.valueOf(aMin));
	}

	/**
	 * Sets the maximum value.
	 * 
	 * @param aMax
	 *            the new maximum value
	 */
	public void SetMax(Number aMax)
	{
		iMaximumValue = aMax;
		checkValue();
	}

	/**
	 * Sets the maximum value.
	 * 
	 * @param aMax
	 *            the new maximum value
	 */
	public void SetMax(double aMax)
	{
		SetMax(Double.valueOf(aMax));
	}

	/**
	 * Sets the maximum value.
	 * 
	 * @param aMax
	 *            the new maximum value
	 */
	public void SetMax(float aMax)
	{
		SetMax(Float.valueOf(aMax));
	}

	/**
	 * Sets the maximum value.
	 * 
	 * @param aMax
	 *            the new maximum value
	 */
	public void SetMax(int aMax)
	{
		SetMax(Integer.valueOf(aMax));
	}

	/**
	 * Returns the value.
	 * 
	 * @return the value.
	 */
	public Object getValue()
	{
		return iValue;
	}

	/**
	 * Sets the value.
	 * 
	 * @param aValue
	 *            the value to set.
	 */
	public void setValue(Object aValue)
	{
		// Anything that is not a Number, including null, is ignored. The value is clamped, so with
		// the defaults 0 and 1000, setValue(1500) stores and shows 1000. Change listeners are not
		// notified.
		if (aValue instanceof Number aNumber)
		{
			try
			{
				Number aLimitedValue = checkRange(aNumber);
				String aNewText = iFormat.format(aLimitedValue);
				// Recorded before setText so the next commitEdit() sees no change for this text.
				iPreviousText = aNewText;
				setText(aNewText);
				iValue = aLimitedValue;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the entered text, checks it against the minimum and maximum value and notifies the change listeners.
	 * 
	 */
	public void commitEdit()
	{
		try
		{
			String aText = super.getText();
			// Nothing is parsed or fired when the text is unchanged since the last commit or set.
			if ((iPreviousText == null) || (iPreviousText.compareTo(aText) != 0))
			{
				iPreviousText = aText;
				if (aText.equals(""))
				{
					/* we are dealing with no content */
					if (iAllowEmpty == false)
					{
						/*
						 * empty content is not allowed but we have a value >0 or <0 this should be the SetValue
						 */
						if ((iMinimumValue != null) && (iMinimumValue.doubleValue() > 0))
						{
							// Uses Number.toString, not iFormat, so a Double minimum of 5 shows as
							// "5.0".
							aText = iMinimumValue.toString();
							iValue = iMinimumValue;
						} else
						if ((iMaximumValue != null) && (iMaximumValue.doubleValue() < 0))
						{
							aText = iMaximumValue.toString();
							iValue = iMaximumValue;
						} else
						{
							/*
							 * empty content. Set Value = 0 and text = "0", even if min was set to a different
							 * value. This is a visualisation...
							 */
							aText = "0";
							// Reached only when the minimum is null or at most 0 and the maximum
							// is null or at least 0, so zero is inside any bound that is set.
							iValue = Double.valueOf(0.0);
						}
					} else
					{
						iValue = null;
					}
					iPreviousText = aText;
					setText(aText);
				} else
				{
					/* try parse the aText */
					String aNormaltext = normalizeText(aText);
					try
					{
						// Parses the normalized text, so grouping separators typed by the user no
						// longer split the number.
						iValue = iFormat.parse(aNormaltext);

					} catch (ParseException pe)
					{
						pe.printStackTrace();
						throw (new Exception(Loc.translate("applications.numeric.wrongformat", aText)));
					}

					// Rewrites the field in canonical form when it differs, for example a stray
					// trailing separator or extra fraction digits.
					String aFormattedText = iFormat.format(iValue);
					if (aFormattedText.equals(aText) == false)
					{
						iPreviousText = aFormattedText;
						setText(aFormattedText);
					}

					// Out of range: the text is reset to the bound, an error is shown, and
					// listeners are not notified.
					if ((iMinimumValue != null) && (iValue.doubleValue() < iMinimumValue.doubleValue()))
					{
						String aReturnText = iMinimumValue.toString();
						iValue = iMinimumValue;
						iPreviousText = aReturnText;
						setText(aReturnText);
						throw (new Exception(Loc.translate("applications.numeric.toosmall", iFormat.format(iMinimumValue))));
					}

					if ((iMaximumValue != null) && (iValue.doubleValue() > iMaximumValue.doubleValue()))
					{
						String aReturnText = iMaximumValue.toString();
						iValue = iMaximumValue;
						iPreviousText = aReturnText;
						setText(aReturnText);
						throw (new Exception(Loc.translate("applications.numeric.toobig", iFormat.format(iMaximumValue))));
					}
				}
				// Listeners are notified only after a commit that passed all checks, including the
				// empty case.
				fireChange();
			}
		} catch (Exception e)
		{
			// Selects the text and keeps focus so the user can correct it. Clearing iPreviousText
			// makes the next commit re-check the text even if it is unchanged.
			e.printStackTrace();
			this.selectAll();
			this.grabFocus();
			Msg.error(this, e.getMessage(), e);
			iPreviousText = null;
		}
	}

	/**
	 * Add a change listener.
	 * 
	 * @param aListener
	 *            the listener who wishes to be notified of all changes in this textfield's value
	 */
	public void addChangeListener(ChangeListener aListener)
	{
		iChangeListeners.add(ChangeListener.class, aListener);
	}

	/**
	 * Remove a change listener.
	 * 
	 * @param aListener
	 *            the listener who no longer wishes to be notified of all changes in this textfield's value
	 */
	public void removeChangeListener(ChangeListener aListener)
	{
		iChangeListeners.remove(ChangeListener.class, aListener);
	}

	/**
	 * Return the {@link DecimalFormat} used to parse and format numbers.
	 * 
	 * @return {@link DecimalFormat} used to parse and format numbers
	 */
	public DecimalFormat getFormat()
	{
		return iFormat;
	}

	/**
	 * Specify the {@link DecimalFormat} used to parse and format numbers.
	 * 
	 * @param aFormat
	 *            number format to be used
	 */
	public void setFormat(DecimalFormat aFormat)
	{
		iFormat = aFormat;
	}

	/**
	 * Create the default document model for this text field.
	 * 
	 * @see javax.swing.JTextField#createDefaultModel()
	 */
	@Override
	protected Document createDefaultModel()
	{
		return (new NumericDocument());
	}

	/**
	 * Forward the KeyEvent.
	 * 
	 * @param aEvent
	 *            the key event which occurred
	 */
	@Override
	protected void processKeyEvent(KeyEvent aEvent)
	{
		// Commits before the key reaches the default handling, so anything reacting to Enter
		// already sees the committed value.
		if (aEvent.getKeyCode() == KeyEvent.VK_ENTER)
		{
			commitEdit();
		}
		super.processKeyEvent(aEvent);
	}

	/**
	 * Fire this TNumeric fields change to all its listeners.
	 * 
	 */
	protected void fireChange()
	{
		ChangeEvent aEvent = new ChangeEvent(this);
		Object[] aChangeListeners = iChangeListeners.getListenerList();
		/*
		 * Message each listener in turn, only the Listeners implement the the ChangeListeners interface
		 */
		for (int aIndex = aChangeListeners.length - 2; aIndex >= 0; aIndex -= 2)
		{
			if (aChangeListeners[aIndex] == ChangeListener.class)
			{
				((ChangeListener) aChangeListeners[aIndex + 1]).stateChanged(aEvent);
			}
		}
	}

	/**
	 * Initialize TNumericTextfield object
	 */
	private void initialize()
	{
		if (iFormat == null)
		{
			iFormat = (DecimalFormat) NumberFormat.getInstance();
		}
		/* setup default minimum and maximum values */
		iMinimumValue = Double.valueOf("0.0");
		iMaximumValue = Double.valueOf("1000.0");
		
		// Losing focus commits the edit, the same as pressing Enter.
		addFocusListener(new FocusHandler());
	}

	/**
	 * Check the value for range and change the value to the nearest minimum or maximum.
	 */
	private void checkValue()
	{
		// Uses the superclass text so this does not recurse through getText() and commitEdit().
		// Empty text is left alone; text that fails to parse is replaced by the minimum.
		String aCurrentText = super.getText();
		if ((aCurrentText == null) || aCurrentText.equals(""))
		{
		} else
		{
			Number aParsedValue;
			try
			{
				aParsedValue = iFormat.parse(aCurrentText);
				iValue = aParsedValue;
				iValue = checkRange(iValue);
				setText(iFormat.format(iValue));
			} catch (Exception e)
			{
				setValue(iMinimumValue);
			}
		}
	}

	/**
	 * Check the number to be in the min and max range.
	 * 
	 * @param aNumber
	 *            number to be checked
	 * @return number limited to the min and max range
	 */
	private Number checkRange(Number aNumber)
	{
		// Both bounds must be non-null here. The minimum is applied before the maximum, so if min
		// exceeds max the maximum wins: with min 10 and max 5, an input of 3 becomes 5.
		Number aReturn = aNumber;

		if (aReturn.doubleValue() < iMinimumValue.doubleValue())
		{
			aReturn = iMinimumValue;
		}
		if (aReturn.doubleValue() > iMaximumValue.doubleValue())
		{
			aReturn = iMaximumValue;
		}
		return aReturn;
	}

	/**
	 * Normalize the text to a parsable format.
	 * 
	 * @param aText
	 *            the text to normalize
	 * @return the normalized text
	 */
	private String normalizeText(String aText)
	{
		// Every grouping separator is removed, then all decimal separators but the last are removed,
		// so the last decimal separator acts as the decimal point. With '.' decimal and ','
		// grouping: "1,234.5" gives "1234.5", and "1,234" gives "1234".
		String aNormalizedText = aText;
		char aSeparator = iFormat.getDecimalFormatSymbols().getDecimalSeparator();

		aNormalizedText = aNormalizedText.replace(String.valueOf(iFormat.getDecimalFormatSymbols().getGroupingSeparator()), "");

		int aIndex = aNormalizedText.indexOf(aSeparator);
		int aSecondIndex = aNormalizedText.indexOf(aSeparator, aIndex + 1);
		// Repeats while at least two separators remain.
		while ((aIndex != -1) && (aSecondIndex != -1))
		{
			/* remove the first separator */
			aNormalizedText = aNormalizedText.substring(0, aIndex) + aNormalizedText.substring(aIndex + 1, aNormalizedText.length());

			aIndex = aNormalizedText.indexOf(aSeparator);
			aSecondIndex = aNormalizedText.indexOf(aSeparator, aIndex + 1);
		}
		return aNormalizedText;
	}

	/**
	 * Customized document to grant digits, separators and minus sign
	 */
	private class NumericDocument extends PlainDocument
	{
		/**
		 * Check minus sign character
		 * 
		 * @param aChar
		 *            Character to check
		 * 
		 * @return <code>true</code> if input is the minus sign
		 * 
		 */
		private boolean isMinusSign(char aChar)
		{
			/* allow minus sign */
			if (aChar == iFormat.getDecimalFormatSymbols().getMinusSign())
			{
				return (true);
			}
			return (false);
		}

		/**
		 * Check format character
		 * 
		 * @param aChar
		 *            Character to check
		 * 
		 * @return <code>true</code> if input is numeric formattor
		 * 
		 */
		private boolean isFormatChar(char aChar)
		{
			/* allow decimal and grouping separator */
			DecimalFormatSymbols aSymbols = iFormat.getDecimalFormatSymbols();

			if (aChar == aSymbols.getDecimalSeparator())
			{
				return (true);
			}
			if (aChar == aSymbols.getGroupingSeparator())
			{
				return (true);
			}
			/* allow minus sign */
			if (aChar == aSymbols.getMinusSign())
			{
				return (true);
			}
			return (false);
		}

		/**
		 * Insert into document if allowed
		 * 
		 * @param aOffset
		 *            offset into the document to insert the content &gt;= 0. All positions that track change
		 *            at or after the given location will move.
		 * @param aString
		 * 
		 *            the string to insert
		 * @param aAttributeSet
		 * 
		 *            the attributes to associate with the inserted content. This may be <code>null</code> if
		 *            there are no attributes.
		 * 
		 * @exception BadLocationException
		 * 
		 *                the given insert position is not a valid position within the document
		 * 
		 */
		@Override
		public void insertString(int aOffset, String aString, AttributeSet aAttributeSet) throws BadLocationException
		{
			if (aString == null)
			{
				/*
				 * the given String is null, can't process
				 */
				return;
			}
			/* check for previous charter */
			boolean aLastWasFormat = false;
			// Looks at the character before the insertion point so separators are not doubled
			// across existing text.
			if (aOffset > 0)
			{
				try
				{
					String aText = super.getText(aOffset - 1, 1);
					char aChar = aText.charAt(0);
					aLastWasFormat = isFormatChar(aChar);
				} catch (Exception ex)
				{
					aLastWasFormat = false;
				}
			}

			/* filter the characters to insert */
			StringBuffer aBuffer = new StringBuffer();
			char[] aChars = aString.toCharArray();
			for (int aIndex = 0; (aIndex < aChars.length); aIndex++)
			{
				/*
				 * the minus sign is only allowed at the front of the document, stop at any other minus sign
				 */
				if (isMinusSign(aChars[aIndex]) && ((aOffset + aIndex) != 0))
				{
					break;
				}
				// Decimal, grouping and minus characters count as format characters. A run of them
				// keeps only the first, so pasting "1..2" inserts "1.2".
				if (isFormatChar(aChars[aIndex]))
				{
					if (aLastWasFormat == false)
					{
						aBuffer.append(aChars[aIndex]);
						aLastWasFormat = true;
					}
				} else
				if (Character.isDigit(aChars[aIndex]))
				{
					aBuffer.append(aChars[aIndex]);
					aLastWasFormat = false;
				} else
				{
					/*
					 * this character is not allowed, skip this character and the rest of the aString
					 */
					break;
				}
			}
			// May insert an empty string when nothing passed the filter.
			super.insertString(aOffset, aBuffer.toString(), aAttributeSet);
		}
	}

	/**
	 * The focus listener for this NumericTextField
	 *
	 */
	private class FocusHandler implements FocusListener
	{
		/**
		 * When the focus is gained there is nothing to do...
		 */
		@Override
		public void focusGained(FocusEvent aFocusEvent)
		{
		}

		/**
		 * When the focus is lost then the text will be committed
		 */
		@Override
		public void focusLost(FocusEvent aFocusEvent)
		{
			try
			{
				commitEdit();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
