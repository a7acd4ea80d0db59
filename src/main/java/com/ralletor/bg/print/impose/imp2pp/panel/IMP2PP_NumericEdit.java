/*
 * Edits one numeric option of a TGF_IOptions model, or one element of a Vector option, and shows
 * it in the user's preferred distance unit and precision, while the model receives values in the
 * fixed "mm" units. update reads the model, sets the value as "mm" and converts it to the
 * DIST_UNIT preference. Edits pass through preCommitEdit and then the commit step, and
 * ValueChangeListener converts the shown text back to "mm" and writes it to the model. A
 * preference listener keeps units and precision in step with the preference model, and an allowed
 * empty text is stored in the model as an empty string.
 */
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
 * A text field that has a notion of units
 * input is converted to the model units
 * output is converted to the user units
 * if the units change, the value changed
 * when the model value is changed, then the value is displayed with the correct units
 * Empty values can optionally be allowed
 */
public class IMP2PP_NumericEdit extends BG_TNumericTextField implements BG_IFreeable
{
	private static final long serialVersionUID = -163313187305049602L;
	private String        iOptionName;
    private TGF_IOptions  iModel;
    /**
     * When true, an empty text is a valid value, and a non-numeric option shows as blank instead
     * of the minimum.
     */
    private boolean       iAllowEmptyString = false;

    /**
     * Unit the displayed number is currently expressed in; it starts from the DIST_UNIT preference
     * and is reset to "mm" whenever update loads a model value.
     */
    private String        iCurrentUnits;
    /**
     * Fraction digits last applied; because it starts at 0, a preference of 0 is never pushed to
     * the formatter by setPrefPrecision.
     */
    private int           iCurrentPrec = 0;

    /**
     * When non-null, the option is a Vector and this field edits the element at iOptionIndex; the
     * vector is filled from the model on the first update and then reused for writes.
     */
    private Vector        iOptionVector     = null;
    private int           iOptionIndex;

    private IMP2PP_ModelPrefListener iPreferenceListener = null;
    private ValueChangeListener      iChangeListener = null;

    /**
     * One-shot flag: preCommitEdit sets it and optionallyCommitEditOrSetEmptyString consumes it,
     * so the commit step blanks the field instead of committing.
     */
    private boolean       iSetEmptyString   = false;
    /**
     * True while the field shows an allowed empty value; ValueChangeListener then writes "" to the
     * model, and unit or precision changes are not applied to the text.
     */
    private boolean       iLastValIsEmptyString   = false;
    /**
     * Set when DIST_PREC changes while the field is empty; the new precision is applied on the
     * next setValue.
     */
    private boolean       iLatePrecSet        = false;

    /**
     * Focus and action listeners present when init ran; they are removed from the field and called
     * by AllListenersWrapper instead.
     */
    private FocusListener  iOrigFocusListeners[];
    private ActionListener iOrigActionListeners[];
    private AllListenersWrapper             iAllListenersWrapper  = null;

    private static final String sTicketUnits = "mm";

    /**
     * Default-locale number format used to parse the displayed text, so the decimal separator
     * follows the locale; parse reads a leading number and ignores trailing text, e.g. "12abc"
     * gives 12.
     */
    private DecimalFormat iFormater = (DecimalFormat) NumberFormat.getInstance();

    /*
    *********************** Public Methods *****************************
    */

    /**
     * Constructor
     * @param aModel - Model to init the edit text field
     * @param aOptionName - Text field option name
     * @param aColumns - Text field columns
     * @param aAllowEmptyString - boolean
     */
    public IMP2PP_NumericEdit(TGF_IOptions aModel, String aOptionName, int aColumns, boolean aAllowEmptyString)
    {
        super();

        init(aModel, aOptionName, aColumns, aAllowEmptyString);
    }

    /**
     * Constructor
     * @param aModel - Model to init the edit text field
     * @param aOptionName - Text field option name
     * @param aColumns - Text field columns
     */
    public IMP2PP_NumericEdit(TGF_IOptions aModel, String aOptionName, int aColumns, Vector aOptionVector, int aOptionIndex)
    {
        super();

        init(aModel, aOptionName, aColumns, false);

        iOptionVector = aOptionVector;
        iOptionIndex = aOptionIndex;        
    }

    /**
     * Constructor
     * @param aModel - Model to init the edit text field
     * @param aOptionName - Text field option name
     * @param aColumns - Text field columns
     * @param aAlowEmptyString - Text field doesn't insert default string value
     */
    public IMP2PP_NumericEdit(TGF_IOptions aModel, String aOptionName, int aColumns, boolean aAlowEmptyString, Vector aOptionVector, int aOptionIndex)
    {
        super();

        init(aModel, aOptionName, aColumns, aAlowEmptyString);

        iOptionVector = aOptionVector;
        iOptionIndex = aOptionIndex;        
    }

    /**
     * Constructor
     * @param aModel - Model to init the edit text field
     * @param aOptionName - Text field option name
     * @param aColumns - Text field columns
     */
    public IMP2PP_NumericEdit(TGF_IOptions aModel, String aOptionName, int aColumns)
    {
        super();

        init(aModel, aOptionName, aColumns, false);
    }


    /**
     * Unregisters the preference listener from the singleton preference model, which would
     * otherwise keep this field reachable through the inner listener, and removes the wrapper
     * listeners installed by init.
     */
    public void BGFree()
    {
        if (iPreferenceListener != null)
            PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceListener);

        if (iAllListenersWrapper != null)
        {
            removeActionListener(iAllListenersWrapper);
            removeFocusListener(iAllListenersWrapper);
        }
    }

    /**
     * Sets the field's value
     */
    public void setValue(Object aValue)
    {
        // A precision change that arrived while the field was empty is applied before the new
        // value is formatted.
        if (iLatePrecSet)
        {
            setPrefPrecision();
            iLatePrecSet = false;
        }

        super.setValue(aValue);
        // Any explicit value ends the empty state, so later unit changes and model writes use the
        // number again.
        iLastValIsEmptyString  = false;
    }

    /**
     * Sets the text in the text field
     */
    public void setText(String s)
    {
        super.setText(s);
    }

    /**
     * Updates edit text field
     */
    public void update()
    {
        Object lVal;

        if (iOptionVector != null)
        {
            // An empty iOptionVector is filled from the model's vector once; after that, updates
            // read the element straight from the model's vector.
            Vector lOpt = (Vector) iModel.getOption(iOptionName);
            if (iOptionVector.size() == 0)
                iOptionVector.addAll(lOpt);

            lVal = lOpt.get(iOptionIndex);
        }
        else
            lVal = iModel.getOption(iOptionName);

        if (lVal instanceof Number)
        {
            setValue(((Double) lVal).doubleValue());
            
            // Model values are in "mm", so iCurrentUnits is reset to "mm" after setValue, and
            // convertValToPrefUnits then re-expresses the shown number in the DIST_UNIT
            // preference.
            iCurrentUnits = sTicketUnits;
            convertValToPrefUnits();
        }
        else if (iAllowEmptyString)
        {
            setText("");
            iLastValIsEmptyString = true;
        }
        else
        {
            // A missing or non-numeric option, when empty text is not allowed, shows the minimum,
            // which init sets to 0.
            setValue(getMin());

            iCurrentUnits = sTicketUnits;
            convertValToPrefUnits();
        }

        // The previous listener is removed before a new one is added, so repeated updates leave
        // one preference listener per field.
        if (iPreferenceListener != null)
            PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceListener);
        iPreferenceListener = new IMP2PP_ModelPrefListener();
        PL_TPreferenceModel.getInstance().addPreferenceListener((PL_IPreferenceListener)iPreferenceListener);
    }

    /**
     * The tool tip is created only by request
     */
    public JToolTip createToolTip()
    {
        BG_TMultiLineToolTip ddTT = new BG_TMultiLineToolTip("\n");

        ddTT.setComponent(this);

        return ddTT;
    }
    
    public void commitEdit()
    {
        // The text is parsed and validated first; then the field is either blanked or the
        // superclass commit runs.
        preCommitEdit();
        optionallyCommitEditOrSetEmptyString();
    }
    
    private void optionallyCommitEditOrSetEmptyString()
    {
        if (iSetEmptyString)
        {
            iSetEmptyString  = false;
            iLastValIsEmptyString  = true;

            // Clearing the text and firing a change while iLastValIsEmptyString is set makes
            // ValueChangeListener store an empty string rather than a number.
            setText("");
            fireChange();
        }

        else
            try
            {
                // Errors from the superclass commit are printed and ignored, and the field is left
                // as it is.
                super.commitEdit();
            }
            catch (Throwable e)
            {
                    e.printStackTrace();
            } 
        
    }

    private void preCommitEdit()
    {
        String  lText = getText();
        boolean lIsEmptyString;
        
        // Empty text counts only when empty values are allowed; otherwise "" goes on to parse and
        // fails with ParseException.
        lIsEmptyString = checkForEmptyString(lText);

        if (lIsEmptyString)
            iSetEmptyString = true;

        else
            try
            { 
                // setValue also clears the empty state, and fireChange follows so change listeners
                // see the parsed number.
                setValue(iFormater.parse(lText));     
                fireChange();
            }
            catch (ParseException pex)
            {
                System.out.println("IMP2PP: Can't convert specified value to Double - sticking with the old value");

                // For unparsable text the last stored value is kept: a null value, or an empty one
                // when allowed, becomes the empty state, and anything else is set again.
                Object lVal = getValue();

                if (lVal == null)
                    lIsEmptyString  = true;
                else
                    lIsEmptyString = checkForEmptyString(lVal.toString());

                if (lIsEmptyString)
                    iSetEmptyString = true;
                else
                    setValue(lVal);
            }   
    }

    /**
     * Removes each listener captured by init from the field; the arrays are kept so the wrapper
     * can still call them.
     */
    private void removeOrigListeners()
    {
        int i;
        for (i = 0; i < iOrigFocusListeners.length; i++)
            removeFocusListener(iOrigFocusListeners[i]);

        for (i = 0; i < iOrigActionListeners.length; i++)
            removeActionListener(iOrigActionListeners[i]);
    }

    /*
    *********************** Private Methods *****************************
    */

    private void init(TGF_IOptions aModel, String aOptionName, int aColumns, boolean aAlowEmptyString)
    {
        setAllowEmpty(aAlowEmptyString);

        setColumns(aColumns);

        iModel      = aModel;
        iOptionName = aOptionName;
        iAllowEmptyString = aAlowEmptyString;

        // The model must be an IMP2PP_TOptionsModel for this preference lookup; a missing
        // DIST_UNIT falls back to "mm".
        iCurrentUnits = (String) ((IMP2PP_TOptionsModel) iModel).GetPreference("DIST_UNIT");
        if (iCurrentUnits == null)
        {
            System.out.println("IMP2PP: Can't get current units from preferences - using default [" + sTicketUnits  + "]");
            iCurrentUnits = sTicketUnits;
        }

        // The accepted range is 0 to Double.MAX_VALUE with fractional input; 0 is also what update
        // shows for a non-numeric option.
        setMin(0);

        setFloat(true);
        setMax(Double.MAX_VALUE);

        iChangeListener = new ValueChangeListener();
        addChangeListener(iChangeListener);

        // Captures the focus and action listeners already registered at this point and replaces
        // them with one wrapper, so the pre-commit check runs before them and the commit step
        // after them.
        iOrigFocusListeners  = getFocusListeners();
        iOrigActionListeners = getActionListeners();

        removeOrigListeners();

        iAllListenersWrapper = new AllListenersWrapper();

        addActionListener(iAllListenersWrapper);
        addFocusListener(iAllListenersWrapper);

        // Precision is applied last: with no DIST_PREC preference the default is 3, which differs
        // from the initial 0, so both minimum and maximum fraction digits become 3.
        setPrefPrecision();
    }

    private class ValueChangeListener implements ChangeListener
    {
        /*
         * 
         * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
         */
        public void stateChanged(ChangeEvent e)
        {
            valueToModel();
        }

        /**
         * Reads the displayed text rather than getValue, so the number is in iCurrentUnits and is
         * converted to "mm" before it is stored; a parse failure leaves the model unchanged.
         */
        public void valueToModel()
        {
            Object lVal;
            double lLongVal;
            
            if (!iLastValIsEmptyString && getValue() != null)
            {
                try
                {
                    lLongVal = iFormater.parse(getText()).doubleValue();
                }
                catch (ParseException pex)
                {
                    System.out.println("IMP2PP: Can't convert specified value to Double - ticket won't be updated");
                    return;
                }
                
                lVal = UTL_TUnits.convertValue(lLongVal, iCurrentUnits, sTicketUnits);
            }
            else
            {
                // The empty state stores an empty string, so the model can tell a blank field from
                // 0.
                lVal = new String("");
            }
                
            try
            {
                // For vector options the element is replaced in the field's vector, and the whole
                // vector is written back under the option name.
                if (iOptionVector != null)
                {
                    iOptionVector.set(iOptionIndex, lVal);
                    iModel.setOption(iOptionName, iOptionVector);
                }
                else
                    iModel.setOption(iOptionName, lVal);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            } 

            
        }
    }
    
    /**
     * Reacts to DIST_UNIT and DIST_PREC changes from the preference model and ignores other names.
     */
    private class IMP2PP_ModelPrefListener implements PL_IPreferenceListener
    {
        public void preferenceChanged(String aName, Object aOldValue, Object aNewValue)
        {
            if (aName == "DIST_UNIT")
            {
                // While the field is empty there is no value to convert, so only iCurrentUnits
                // follows the unit change. Precision changes are deferred to the next setValue
                // through iLatePrecSet.
                if (!iLastValIsEmptyString)
                    convertValToPrefUnits();
                else
                {
                    String lPrefUnits = (String) ((IMP2PP_TOptionsModel) iModel).GetPreference("DIST_UNIT");
                    iCurrentUnits = (lPrefUnits != null) ? lPrefUnits : sTicketUnits;
                }
            }

            if (aName == "DIST_PREC")
            {
                if (!iLastValIsEmptyString)
                    setPrefPrecision();
                else
                    iLatePrecSet = true;
            }
        }
    }

    // Runs the original listeners between the pre-commit and the commit step
    private class AllListenersWrapper implements ActionListener, FocusListener
    {
        /**
         * Each handler runs preCommitEdit, then the original listeners, then the commit or
         * blanking step, so the original listeners see the parsed value while a pending blanking
         * is still flagged.
         */
        public void actionPerformed(ActionEvent e)
        {
            preCommitEdit();
            for (int i=0; i < iOrigActionListeners.length; i++)
                iOrigActionListeners[i].actionPerformed(e);
            optionallyCommitEditOrSetEmptyString();
        }
        
        public void focusGained(FocusEvent e)
        {
            preCommitEdit();
            for (int i=0; i < iOrigFocusListeners.length; i++)
                iOrigFocusListeners[i].focusGained(e);
            optionallyCommitEditOrSetEmptyString();
        }

        public void focusLost(FocusEvent e)
        {
            preCommitEdit();
            for (int i=0; i < iOrigFocusListeners.length; i++)
                iOrigFocusListeners[i].focusLost(e);
            optionallyCommitEditOrSetEmptyString();
        }
    }
       
    private boolean checkForEmptyString(String aText)
    {
        // Only an exactly empty text counts, and only when empty values are allowed; whitespace
        // such as " " goes on to parsing.
        return iAllowEmptyString && aText.equals("");
    }

    /**
     * given a double in the current units
     * convert it to the double as specified by the user in the preferences
     */
    private void convertValToPrefUnits()
    {
        double  lVal, lLongVal;
        String  lCurPrefUnits;

        try
        {
        	// With no value there is nothing to convert; otherwise the displayed text is parsed,
        	// and a parse failure skips the conversion.
        	if (getValue() == null)
        		return;
            lLongVal = iFormater.parse(getText()).doubleValue();
        }
        catch (ParseException pex)
        {
            System.out.println("IMP2PP: Can't convert specified value to Double - units and precision won't be applied");
            return;
        }

        lCurPrefUnits = (String) ((IMP2PP_TOptionsModel) iModel).GetPreference("DIST_UNIT");
        if (lCurPrefUnits == null)
        {
            // A missing DIST_UNIT falls back to "mm", the model's units.
            lCurPrefUnits = sTicketUnits;
        }

        if (iCurrentUnits != lCurPrefUnits)
        {
            lVal = UTL_TUnits.convertValue(lLongVal, iCurrentUnits, lCurPrefUnits);
            // iCurrentUnits is updated together with the converted number, so the shown value and
            // its unit stay paired for the next conversion or model write.
            iCurrentUnits = lCurPrefUnits;

            setValue(new Double(lVal));
        }
    }

    /**
     * Reads DIST_PREC (default 3) and sets both minimum and maximum fraction digits to it only
     * when it differs from the last applied value; e.g. a preference of 2 after 3 sets both to 2.
     */
    private void setPrefPrecision()
    {
        Integer lCurPrefPrec;

        lCurPrefPrec = (Integer) ((IMP2PP_TOptionsModel) iModel).GetPreference("DIST_PREC");
        if (lCurPrefPrec == null)
        {
            lCurPrefPrec = new Integer(3);
        }

        if (iCurrentPrec != lCurPrefPrec.intValue())
        {
            iCurrentPrec = lCurPrefPrec.intValue();
            SetMinimumFractionDigits(lCurPrefPrec.intValue());
            SetMaximumFractionDigits(lCurPrefPrec.intValue());
        }
    }

}
