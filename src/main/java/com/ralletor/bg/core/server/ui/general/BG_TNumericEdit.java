/*
 * Implements a deprecated numeric text field that accepts only digits and the format's separator
 * and minus characters. It keeps a parsed Number clamped to a min/max range and notifies
 * ChangeListeners when the committed text changes. Each insertion is trimmed by NumericDocument.
 * On Enter or focus loss, TextWatcher calls checkText, which parses, clamps and reformats the
 * text; it then compares the result with the last committed text and fires only when they differ.
 * setValue takes the same clamp-and-format path and records the new text as committed, so
 * programmatic updates never fire a change later.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

@Deprecated
public class BG_TNumericEdit extends BG_TTextField {
    /** The numeric format for the text. */
    private DecimalFormat iFormat;

    /** The numeric value. */
    private Number iValue;

    /** The minimal value. */
    private Number iMin;

    /** The maximal value. */
    private Number iMax;

    /** The array of listeners. */
    protected EventListenerList iChangeListeners = new EventListenerList();

    /** The text watcher. */
    private TextWatcher iWatcher;


    public BG_TNumericEdit() {
        super();
        initialize();
    }


    public BG_TNumericEdit(int size) {
        super(size);
        initialize();
    }


    /**
     * The defaults are the default-locale DecimalFormat and a range of 0 to 1000, starting at 0.
     * setValue runs here before the watcher exists, which is why setValue checks iWatcher for
     * null.
     */
    private void initialize() {
        iFormat = (DecimalFormat) NumberFormat.getInstance();
        iMin = Double.valueOf("0.0");
        iMax = Double.valueOf("1000.0");
        setValue(iMin);
        iWatcher = new TextWatcher();
        addActionListener(iWatcher);
        addFocusListener(iWatcher);
    }


    public void setFloat(boolean aFloat) {
        // Switching to integer-only re-parses the current text, and parsing stops at the decimal
        // separator; for example, with '.' as the separator, 3.7 becomes 3.
        iFormat.setParseIntegerOnly(!aFloat);
        checkText();
    }


    public boolean getFloat() {
        return !iFormat.isParseIntegerOnly();
    }


    public void setMin(Number aMin) {
        iMin = aMin;
        // The new bound is applied to the current text at once, so lowering max to 10 turns 25
        // into 10. No change fires here; TextWatcher reports it on the next Enter or focus loss.
        checkText();
    }


    public void setMin(double aMin) {
        setMin(Double.valueOf(aMin));
    }


    public void setMin(float aMin) {
        setMin(Float.valueOf(aMin));
    }


    public void setMin(int aMin) {
        setMin(Integer.valueOf(aMin));
    }


    public void setMax(Number aMax) {
        iMax = aMax;
        checkText();
    }


    public void setMax(double aMax) {
        setMax(Double.valueOf(aMax));
    }


    public void setMax(float aMax) {
        setMax(Float.valueOf(aMax));
    }


    public void setMax(int aMax) {
        setMax(Integer.valueOf(aMax));
    }


    public Number getMin() {
        return iMin;
    }


    public Number getMax() {
        return iMax;
    }


    public Number getValue() {
        return iValue;
    }


    /** 
     *  Sets the value.
     *   @param aValue the new value
     */
    public void setValue(Number aValue) {
        // A null value throws inside checkRange, and the exception is printed while the field
        // keeps its old text and value.
        try {
            Number lValue = checkRange(aValue);
            String lNumericStr = iFormat.format(lValue);
            if (iWatcher != null) {
                // The previous text is updated before setText so that the next Enter or focus loss
                // sees no difference and fires no change for this programmatic update.
                iWatcher.setPreviousText(lNumericStr);
            }
            setText(lNumericStr);
            iValue = lValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setValue(double aValue) {
        setValue(Double.valueOf(aValue));
    }


    public void setValue(float aValue) {
        setValue(Float.valueOf(aValue));
    }


    public void setValue(int aValue) {
        setValue(Integer.valueOf(aValue));
    }


    private Number checkRange(Number aValue) {
        Number lValue = aValue;
        // The lower bound is checked first, then the upper. With a range of 0 to 1000, -5 maps to
        // 0 and 1500 to 1000; if min exceeds max, the result is always max.
        if (lValue.doubleValue() < iMin.doubleValue()) {
            lValue = iMin;
        }
        if (lValue.doubleValue() > iMax.doubleValue()) {
            lValue = iMax;
        }
        return lValue;
    }


    private void checkText() {
        String lNumericStr;
        lNumericStr = getText();

        try {
            // Reformatting normalizes the text, so the watcher compares canonical strings rather
            // than raw input.
            iValue = iFormat.parse(lNumericStr);
            iValue = checkRange(iValue);
            setText(iFormat.format(iValue));
        } catch (Exception ex) {
            // Unparsable text, such as an empty field, resets to min. The previous text is left
            // alone, so this reset fires a change when the value differs.
            iValue = checkRange(iMin);
            setText(iFormat.format(iValue));
        }
    }


    protected Document createDefaultModel() {
        // Supplies NumericDocument as the text model, so insertions, whether typed, pasted or from
        // setText, pass through its filter.
        return new NumericDocument();
    }


    /**
     * Adds a ChangeListener to the listener list.
     * 
     * @param pListener the ChangeListener to add
     */
    public void addChangeListener(ChangeListener pListener) {
        iChangeListeners.add(ChangeListener.class, pListener);
    }


    /**
     * Removes a ChangeListener from the listener list.
     * 
     * @param pListener the ChangeListener to remove
     */
    public void removeChangeListener(ChangeListener pListener) {
        iChangeListeners.remove(ChangeListener.class, pListener);
    }


    /**
     * Notify all listeners that have registered interest for notification on
     * this event type.
     */
    protected void fireChange() {
        ChangeEvent lChange = new ChangeEvent(this);
        Object[] lListeners = iChangeListeners.getListenerList();

        // EventListenerList stores class/listener pairs in one array, so the loop steps by two
        // from the last pair and notifies the most recently added listener first.
        for (int i = lListeners.length - 2; i >= 0; i -= 2) {
            if (lListeners[i] == ChangeListener.class) {
                ChangeListener lListener = (ChangeListener) lListeners[i + 1];
                lListener.stateChanged(lChange);
            }
        }
    }


    public void setFormat(DecimalFormat format) {
        // The new format is not applied to the current text until the next checkText or setValue.
        iFormat = format;
    }

    class NumericDocument extends PlainDocument {
        private boolean isMinusSign(char ch) {
            if (ch == iFormat.getDecimalFormatSymbols().getMinusSign()) {
                return true;
            }
            return false;
        }


        private boolean isFormatChar(char ch) {
            DecimalFormatSymbols dfs = iFormat.getDecimalFormatSymbols();
            if (ch == dfs.getDecimalSeparator()) {
                return true;
            }
            if (ch == dfs.getGroupingSeparator()) {
                return true;
            }
            if (ch == dfs.getMinusSign()) {
                return true;
            }

            return false;
        }


        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
            if (str == null) {
                return;
            }

            boolean lIsGroupingSet = false;
            // The character just before the insertion point counts, so a separator typed right
            // after another separator is dropped.
            if (offs > 0) {
                try {
                    lIsGroupingSet = isFormatChar(getText(offs - 1, 1).charAt(0));
                } catch (Exception ex) {
                    lIsGroupingSet = false;
                }
            }

            StringBuffer lTemp = new StringBuffer();
            char[] lChars = str.toCharArray();
            for (int c = 0; c < lChars.length; c++) {
                // A minus sign is allowed only at document offset 0, and anywhere else it ends the
                // insertion. At offset 0 it passes through the format-char branch below, for
                // example when inserting -5.
                if (isMinusSign(lChars[c]) && ((offs + c) != 0)) {
                    break;
                } else if (isFormatChar(lChars[c])) {
                    // Only one format character in a row is kept; for example, inserting 1,,2 with
                    // ',' as the grouping separator stores 1,2.
                    if (lIsGroupingSet == false) {
                        lTemp.append(lChars[c]);
                        lIsGroupingSet = true;
                    }
                } else if (Character.isDigit(lChars[c])) {
                    lTemp.append(lChars[c]);
                    lIsGroupingSet = false;
                } else {
                    // Any other character stops the scan and the rest of the string is discarded,
                    // so inserting 12a3 stores 12.
                    break;
                }
            }
            super.insertString(offs, lTemp.toString(), a);
        }
    }

    /** The text watcher of the BG_TNumericEdit. */
    class TextWatcher implements ActionListener, FocusListener {
        /** The previous text. */
        String iPreviousText = "";


        /**
         * Sets the previous text.
         *
         * @param aPreviousText the previous text
         */
        void setPreviousText(String aPreviousText) {
            iPreviousText = aPreviousText;
        }


        /**
         * Checks the text and fires a change.
         *
         * @param e the event
         */
        public void actionPerformed(ActionEvent e) {
            checkText();

            // Because a change fires only when the text differs, pressing Enter twice, or leaving
            // focus with unchanged text, notifies listeners only once.
            if (iPreviousText.compareTo(getText()) != 0) {
                iPreviousText = getText();
                fireChange();
            }
        }


        /**
         * Does nothing when focus is gained.
         *
         * @param e the event
         */
        public void focusGained(FocusEvent e) {
        }


        /**
         * Losts focus. Checks the text and fires a change.
         * 
         * @param e the event
         */
        public void focusLost(FocusEvent e) {
            try {
                // Focus loss commits the text the same way Enter does, and actionPerformed never
                // reads the null event. Exceptions, including those thrown by listeners, are
                // printed instead of reaching the focus dispatch.
                actionPerformed(null);
            } catch (Exception pExc) {
                pExc.printStackTrace();
            }
        }
    }
}
