package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The TGC_TNumericPctField class combines a TGC_TNumericField
 * limited to 0..100 with a "%" label.
 */
public class TGC_TNumericPctField extends JPanel {
	/** The number field */
	private TGC_TNumericField iNumber;
	/** The percent sign label */
	private JLabel iLabel;

	/**
	 * Main Constructor
	 *
	 * @param aModel         the controls model
	 * @param aOptionKey     the key in the model for the value
	 * @param aColumns       the number of columns for the number text field
	 * @param aClass         internal type of aOptionKey
	 */
	public TGC_TNumericPctField (
			TGF_IOptions aModel,       // the controls model
			String       aOptionKey,   // the key in the model for the value
			int          aColumns,     // number of columns for the number text field
			Class        aClass        // internal type of aOptionKey
	    ) {
	    super();
	    
	    // The field starts at 0..100 here; setMin and setMax below can change this range later.
	    iNumber = new TGC_TNumericField(aModel, aOptionKey, aColumns, aClass);
	    // The int is boxed to an Integer, so this calls TGC_TNumericField.setMin(Integer).
	    iNumber.setMin( 0 );
	    iNumber.setMax( 100 );
	    
	    setLayout(new BorderLayout());
	    add("Center", iNumber);
	    iLabel = new JLabel("%");
	    add("East", iLabel);
	}

	/**
	 * Set the minimum value of the number field.
	 * @param aMin minimum value
	 */
	public void setMin(int aMin) {
	    iNumber.setMin(aMin);
	}

	/**
	 * Set the maximum value of the number field.
	 * @param aMax maximum value
	 */
	public void setMax(int aMax) {
	    iNumber.setMax(aMax);
	}

	/**
	 * Set the enable flag of the control
	 *
	 * @param  aEnable  enable flag
	 */
	public void setEnabled(boolean aEnable) {
	    // Only the two children are enabled or disabled. The panel itself is not passed to super.
	    iNumber.setEnabled(aEnable);
	    iLabel.setEnabled(aEnable);
	}
	
	/**
	 * Update the number field from the model
	 */
	public void update() {
	    iNumber.update();
	}

	/**
	 * @return the TGC_TNumericField number of this object
	 */
	public TGC_TNumericField getNumericField() {
		return iNumber;
	}
}
