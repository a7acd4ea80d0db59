package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The TGC_TNumericUnitField class combines a numeric text field
 * with a unit combo box. The unit is associated with the input.
 *
 */
public class TGC_TNumericUnitField
	extends JPanel {

	/**
	 * The models key of the control
	 */
	private String iOptionName;

	/**
	 * The control model, typically the table model
	 */
	private TGF_IOptions iModel;

	/**
	 * The numeric text field
	 */
	private BG_TNumericTextField iNumber;

	/**
	 * The TGC_TUnitsComboBox control
	 */
	private TGC_TUnitsComboBox iUnits;

	/**
	 * The unit in which values are stored in the model.
	 */
	private String iOutUnit;

	/**
	 * Action Listener for when the number changes
	 */
	private class CL1
		implements ChangeListener {
		/**
		 * Stores the value in the model, converted to the output unit
		 */
		public void stateChanged(ChangeEvent e) {
			// The field shows the value in the selected unit, and the model always holds it in
			// iOutUnit.
			double val = UTL_TUnits.convertValue(((Number)iNumber.getValue()).
				doubleValue(), iUnits.getUnit(), iOutUnit);
			try {
				iModel.setOption(iOptionName, new Double(val));
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Action Listener for when the unit changes
	 */
	private class CL2
		implements ActionListener {
		/**
		 * Stores the selected unit and shows the model value in that unit
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				// The model must hold a Double under this key.
				Double val = (Double) iModel.getOption(iOptionName);
				// The selected unit is stored under the option name plus "unit", for example
				// "Width" becomes "Widthunit". update() reads it back from there.
				iModel.setOption(iOptionName+"unit", iUnits.getUnit());
				if (val == null) {
					val = new Double(0);
				}
				// Changing the unit changes only the number shown; the stored value in iOutUnit
				// stays the same.
				iNumber.setValue(UTL_TUnits.convertValue(val.doubleValue(), iOutUnit,
					iUnits.getUnit()));
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Main Constructor
	 *
	 * @param aModel     the controls model
	 * @param aOptionKey the key in the model for a double value
	 * @param aColumns   the number of columns for the number text field
	 * @param aUnits     the string unit as needed by the combo box.
	 * @param aOutUnit   the unit for the interface to the model
	 */
	public TGC_TNumericUnitField(
		TGF_IOptions aModel, // the controls model
		String aOptionKey, // the key in the model for a double value
		int aColumns, // number of columns for the number text field
		String[] aUnits, // the unit strings for the combo box
		String aOutUnit) { // the unit for the interface to the model
		super();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		iNumber = new BG_TNumericTextField( (DecimalFormat) DecimalFormat.
										   getInstance());
		iNumber.setColumns(aColumns);
		iUnits = new TGC_TUnitsComboBox(aUnits);
		iModel = aModel;
		iOptionName = aOptionKey;
		iOutUnit = aOutUnit;
		// Set before the listeners are added, so the initial selection does not write a unit into
		// the model.
		iUnits.setUnit(iOutUnit);

		iNumber.setMin(0);
		iNumber.setFloat(true);
		iNumber.setMax(Double.MAX_VALUE);

		iNumber.addChangeListener(new CL1());
		iUnits.addActionListener(new CL2());

		add(iNumber);
		add(Box.createHorizontalStrut(5));
		add(iUnits);
	}

	/**
	 * Get the Double value of the numeric field in the units of the model.
	 *
	 * @return the double value
	 */
	public double getValue() {
		Object r = iNumber.getValue();
		// An empty field counts as 0.
		if (r == null) {
			r = new Double(0);
		}
		double value = UTL_TUnits.convertValue( ( (Number) r).
											   doubleValue(),
											   iUnits.getUnit(), iOutUnit);
		return value;
	}

	/**
	 * Set the Double value of the numeric field in the units of the model.
	 *
	 * @param  aVal  the double value
	 */
	public void setValue(double aVal) {
		iNumber.setValue(UTL_TUnits.convertValue(aVal, iOutUnit,
			iUnits.getUnit()));
	}

	/**
	 * Set the enable flag of the control
	 *
	 * @param  aEnable  enable flag
	 */
	public void setEnabled(boolean aEnable) {
		iNumber.setEnabled(aEnable);
		iUnits.setEnabled(aEnable);
	}

	/**
	 * Set the minimum value of the number field .
	 *
	 * @param  aMin  minimum value
	 */
	public void setMin(double aMin) {
		iNumber.setMin(aMin);
	}

	/**
	 * Set the maximum value of the number field .
	 *
	 * @param  aMax  maximum value
	 */
	public void setMax(double aMax) {
		iNumber.setMax(aMax);
	}

	/**
	 * Set the format of the number
	 *
	 * @param aDf  the decimal formater object
	 */
	public void setFormat(DecimalFormat aDf) {
		iNumber.setFormat(aDf);
	}

	/**
	 * Get the ideal size of the control
	 *
	 * @return size
	 */
	public Dimension getPreferredSize() {
		Dimension inc = iNumber.getPreferredSize();
		Dimension ics = iUnits.getPreferredSize();

		// The width is the sum of both parts plus 10 pixels, and the height is the taller of the
		// two.
		inc.width += ics.width + 10;
		if (inc.height < ics.height) {
			inc.height = ics.height;
		}
		return inc;
	}

	/**
	 * Update the number field from the model
	 */
	public void update() {
		Double val = (Double) iModel.getOption(iOptionName);
		// When no unit is stored, the display falls back to the model's own unit.
		String unit = (String) iModel.getOption(iOptionName+"unit");
		if (unit ==null) {
			unit = iOutUnit;
		}
		// The unit must be applied before converting, because the conversion reads the unit back
		// from the combo box.
		iUnits.setUnit(unit);
		if (val == null) {
			val = new Double(0);
		}
		iNumber.setValue(UTL_TUnits.convertValue(val.doubleValue(), iOutUnit,
			iUnits.getUnit()));
	}
}
