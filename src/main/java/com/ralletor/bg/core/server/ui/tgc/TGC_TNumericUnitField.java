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
 * A numeric field with a combobox to select the unit of the displayed value.
 * The value is stored in the model in a fixed output unit.
 * @see BG_TNumericTextField Filtered Numeric Textfield
 */
@Deprecated
public class TGC_TNumericUnitField extends JPanel {
	private TGF_IOptions iModel;
	// OptionName
	private String iOptionName;
	// A filtered numeric textfield.
	private BG_TNumericTextField iNumber;
	// Units ComboBox
	private TGC_TUnitsComboBox iUnits;
	// Unit in which this field is stored.
	private String iOutUnit;

	/**
	 * Creates a Numeric Field for which you can select the unit.
	 * 
	 * @param model
	 *            The model to access
	 * @param name
	 *            The name of the option
	 * @param columns
	 *            The number of columns, that gives us an idea about the
	 *            preferred size (just for the textfield)
	 * @param units
	 *            An array of String with all units that this field supports
	 * @param outUnit
	 *            The unit in which the numeric field is stored in the model
	 */
	public TGC_TNumericUnitField(TGF_IOptions model, String name, int columns,
			String[] units, String outUnit) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Initialize the numeric field
		iNumber = new BG_TNumericTextField((DecimalFormat) DecimalFormat
				.getInstance());
		iNumber.setColumns(columns);

		// Initialize the Units
		iUnits = new TGC_TUnitsComboBox(units);

		iModel = model;
		iOptionName = name;
		iOutUnit = outUnit;

		// The initial unit is the output unit, so the shown and stored values match before any
		// update().
		iUnits.setUnit(iOutUnit);

		// Default minimum is 0
		iNumber.setMin(0);

		// Allow floating point values
		iNumber.setFloat(true);

		// Setup the maximum
		iNumber.setMax(Double.MAX_VALUE);

		// Attach listeners to the components
		iNumber.addChangeListener(new CL1());
		// Listeners are attached after setUnit(), so that initial selection cannot fire CL2 and
		// write the unit option.
		iUnits.addActionListener(new CL2());

		// Add the components
		add(iNumber);
		add(Box.createHorizontalStrut(5));
		add(iUnits);
	}

	/**
	 * Returns the value of this field. This method uses double, so it can be
	 * used both if the option displayed in this field is integer or float
	 * @return A double
	 */
	public double getValue() {
		// An empty field counts as 0. The result is converted from the displayed unit to iOutUnit.
		Object value = iNumber.getValue();
		if (value == null) {
			value = Double.valueOf(0);
		}
		double v = ((Number) value).doubleValue();
		return UTL_TUnits.convertValue(v, iUnits.getUnit(), iOutUnit);
	}

	/**
	 * Sets the value in this field. This method uses double, so it can be used
	 * both if the option displayed in this field is integer or float
	 * @param value
	 *            A double
	 */
	public void setValue(double value) {
		// The value is given in iOutUnit and is shown in the currently selected unit.
		iNumber.setValue(UTL_TUnits.convertValue(value, iOutUnit, iUnits
				.getUnit()));
	}

	/**
	 * Changes the enabled state of this field
	 */
	@Override
	public void setEnabled(boolean b) {
		iNumber.setEnabled(b);
		iUnits.setEnabled(b);
	}

	/**
	 * Sets the minimum for this Textfield. This method overrides the default
	 * minimum
	 */
	public void setMin(double value) {
		iNumber.setMin(value);
	}

	/**
	 * Sets the maximum for this Textfield. This method overrides the default
	 * maximum
	 */
	public void setMax(double value) {
		iNumber.setMax(value);
	}

	/**
	 * Sets the format for this Numeric Field. This is useful if you want to
	 * control the number of digits let's say after the decimal point.
	 */
	public void setFormat(DecimalFormat format) {
		iNumber.setFormat(format);
	}

	/**
	 * Returns the preferred size for this field. This method takes both the
	 * textfield and the combobox in mind.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension d1 = iNumber.getPreferredSize();
		Dimension d2 = iUnits.getPreferredSize();
		// The extra 10 covers the 5-pixel strut plus spacing. For example, a 80x20 field with a
		// 60x24 combobox gives 150x24.
		d1.width += d2.width + 10;
		if (d1.height < d2.height) {
			d1.height = d2.height;
		}
		return d1;
	}

	/**
	 * You should call this method in case someone else from outside this class
	 * changes the values directly in the model. The field won't update itself
	 * automatically.
	 */
	public void update() {
		Double value = (Double) iModel.getOption(iOptionName);
		// The chosen unit is stored under the option name plus "unit". A missing unit falls back
		// to the output unit.
		String u = (String) iModel.getOption(iOptionName + "unit");
		if (u == null) {
			u = iOutUnit;
		}
		// The unit is set before the value, so the conversion below uses the restored unit.
		iUnits.setUnit(u);
		if (value == null) {
			value = 0.0;
		}
		iNumber.setValue(UTL_TUnits.convertValue(value.doubleValue(),
				iOutUnit, iUnits.getUnit()));
	}

	// The change listener for the numeric field, that changes the option
	private class CL1 implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// Get the value from the displayed digits
			double v = ((Number) iNumber.getValue()).doubleValue();
			// Convert the value to iOutUnit before storing
			v = UTL_TUnits.convertValue(v, iUnits.getUnit(), iOutUnit);
			try {
				// The model always holds the value in iOutUnit, whatever unit is displayed.
				iModel.setOption(iOptionName, v);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}

	// The listener for the combobox with the units, that will store the
	// unit and change the value of the numeric field.
	private class CL2 implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				// A unit change does not rescale the stored value. The same stored quantity is
				// shown again in the new unit.
				Double value = (Double) iModel.getOption(iOptionName);
				iModel.setOption(iOptionName + "unit", iUnits.getUnit());
				if (value == null) {
					value = 0.0;
				}
				// Convert the stored value to the unit selected in the
				// ComboBox
				iNumber.setValue(UTL_TUnits.convertValue(value.doubleValue(),
						iOutUnit, iUnits.getUnit()));
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}
}
