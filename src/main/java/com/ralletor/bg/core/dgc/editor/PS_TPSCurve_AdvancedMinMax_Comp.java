/*
 * Builds a panel of text fields, a checkbox and two shape sliders for editing a curve's advanced
 * minimum (HL) and maximum (SH) parameters, filled from the curve passed to the constructor. Each
 * shape text field is bound both ways to a PSC_ShapeSlider: typing a shape moves the sliders, and
 * moving a slider writes the composed shape back into the field. The panel listens for "value"
 * changes on all five text fields and for clicks on the keep-100 checkbox. It re-fires each of
 * them as its own "value" property, carrying a new PSC_TPressSyncCurve_HLSH built from the current
 * field contents. initValues runs before those listeners are registered, so filling the fields
 * fires no panel event.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve.PSC_TPressSyncCurve_HL;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve.PSC_TPressSyncCurve_SH;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @goal Panel with DGC Curve Advanced Min/Max.
 */

class PS_TPSCurve_AdvancedMinMax_Comp extends JComponent implements PropertyChangeListener
{

	// ------------------------- ATTRIBUTES----------------------------------------
	// ----------------------------------------------------------------------------

	private BG_TFormattedTextField mMinimumTextField;

	/**
	 * Shape for the HL side, limited to 0..19999 by its format, and kept in step with
	 * mHLShapeSlider in both directions.
	 */
	private BG_TFormattedTextField mHLShapeTextField;

	/**
	 * Fraction shown as a percent; its format limits it to 0..0.09, displayed as 0 % to 9 %.
	 */
	private BG_TFormattedTextField mKeep0TextField;

	/**
	 * Fraction shown as a percent; its lower bound comes from curve.getMaximumLimit() and its
	 * upper bound is 1.0.
	 */
	private BG_TFormattedTextField mMaximumTextField;

	/**
	 * SH-side shape, using the same 0..19999 format instance as the HL shape field.
	 */
	private BG_TFormattedTextField mSHShapeTextField;

	/**
	 * Not a formatted field, so it has no "value" property; its own ActionListener fires the panel
	 * event, and getSHValue turns it into 0.01 or 0.0.
	 */
	private JCheckBox mKeep100CheckBox;

	/**
	 * Alternative editor for mHLShapeTextField; the panel reads the shape only from the field,
	 * never from the slider.
	 */
	private PSC_ShapeSlider mHLShapeSlider;

	private PSC_ShapeSlider mSHShapeSlider;

	// ----------------------------------------------------------------------------

	class PSC_TPressSyncCurve_HLSH
	{

		/**
		 * Either member is null when getHLValue or getSHValue found an empty field.
		 */
		private PSC_TPressSyncCurve_HL mAdvancedMinimumParams;

		private PSC_TPressSyncCurve_SH mAdvancedMaximumParams;

		/**
		 * Holds the two references as given; getValue builds a new holder on every call, so it is
		 * a snapshot of the fields at that moment.
		 */
		public PSC_TPressSyncCurve_HLSH(PSC_TPressSyncCurve_HL advancedMinimumParams, PSC_TPressSyncCurve_SH advancedMaximumParams)
		{
			super();
			this.mAdvancedMinimumParams = advancedMinimumParams;
			this.mAdvancedMaximumParams = advancedMaximumParams;
		}

		public PSC_TPressSyncCurve_HL getAdvancedMinimumParams()
		{
			return mAdvancedMinimumParams;
		}

		public PSC_TPressSyncCurve_SH getAdvancedMaximumParams()
		{
			return mAdvancedMaximumParams;
		}

	} // class

	// ----------------------------------------------------------------------------

	/**
	 * Small component with two sliders ('slope' and 'range') that together form a shape value, and a JCheckBox
	 * switching to the 'extended' range.
	 * In the normal range both sliders cover [0..9] and the shape is slope + 10 * range.
	 * In the extended range both sliders cover [0..99] and the shape is 10000 + slope + 100 * range.
	 */
	class PSC_ShapeSlider extends JComponent implements ChangeListener
	{

		/**
		 * Low part of the shape: the units digit in normal mode (0..9), or the last two digits of
		 * shape - 10000 in extended mode (0..99).
		 */
		private JSlider mSlope;

		/**
		 * High part of the shape: the tens digit in normal mode, or (shape - 10000) / 100 in
		 * extended mode.
		 */
		private JSlider mRange;
		
		/**
		 * The shape field this slider edits; its "value" is what both this slider and the outer
		 * panel read.
		 */
		private BG_TFormattedTextField mBoundedLabel;

		/**
		 * Checked state follows mUseExtendedRange, because every setExtendedRange call sets it.
		 */
		private JCheckBox mExtendRange;

		/**
		 * Must agree with the sliders' current maximum (9 when false, 99 when true); only
		 * setExtendedRange changes it, and it changes the maxima together with it.
		 */
		private boolean mUseExtendedRange = false;

		public PSC_ShapeSlider(BG_TFormattedTextField slider)
		{
			// remember the textfield to display Shape values to accordingly
			mBoundedLabel = slider;
			
			// Field to slider: each new number in the text field is decoded by setValue, which may
			// switch the range mode first.
			mBoundedLabel.addPropertyChangeListener("value", new PropertyChangeListener()
			{
				//-----------------------------------------------------------------------------------------------------
				
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					if (mBoundedLabel == null)
						return;
					
					// A null value, meaning no number in the field, leaves the sliders where they
					// are.
					Number vl = (Number) mBoundedLabel.getValue();
					
					if (vl != null)
						setValue(vl.intValue());
				};
			});

			// the extended range CheckBox
			mExtendRange = new JCheckBox(Loc.translate("dgceditor.prsync.SELCURVE.ExtendedShapes"), false);
			// A click rescales both sliders to the other mode and writes the converted shape back
			// to the field.
			mExtendRange.addActionListener(new ActionListener()
			{
				//-----------------------------------------------------------------------------------------------------
				
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setExtendedRange(mExtendRange.isSelected());
				}
			});

			// the slope slider
			mSlope = new JSlider(JSlider.HORIZONTAL, 0, 9, 0);
			// One tick per step in normal mode; setExtendedRange widens the minor spacing to 10
			// when the maximum becomes 99.
			mSlope.setMajorTickSpacing(0);
			mSlope.setMinorTickSpacing(1);
			mSlope.setPaintTicks(true);
			// Each slider gets half of the slope slider's default preferred width; mRange reuses
			// the same measured size d.
			Dimension d = mSlope.getPreferredSize();
			mSlope.setPreferredSize(new Dimension(d.width / 2, d.height));

			// the range slider
			mRange = new JSlider(JSlider.HORIZONTAL, 0, 9, 0);
			mRange.setMajorTickSpacing(0);
			mRange.setMinorTickSpacing(1);
			mRange.setPaintTicks(true);
			mRange.setPreferredSize(new Dimension(d.width / 2, d.height));

			JLabel slopeLabel = new JLabel(Loc.translate("dgceditor.label.SLOPE"));
			JLabel rangeLabel = new JLabel(Loc.translate("dgceditor.label.RANGE"));

			// Grid: the checkbox on row 0, the slope label and slider on row 1, the range label
			// and slider on row 2.
			this.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.LINE_START;
			c.gridy = 0;
			c.gridx = 0;
			c.insets = new Insets(0, 0, 5, 5);
			add(mExtendRange, c);
			c.gridy++;
			c.gridx = 0;
			c.insets = new Insets(0, 0, 0, 5);
			add(slopeLabel, c);
			c.gridx++;
			c.insets = new Insets(0, 0, 5, 0);
			add(mSlope, c);
			c.gridy++;
			c.gridx = 0;
			c.insets = new Insets(0, 0, 0, 5);
			add(rangeLabel, c);
			c.gridx++;
			c.insets = new Insets(0, 0, 0, 0);
			add(mRange, c);

			// Attached last, so configuring the sliders above writes nothing to the text field.
			mSlope.addChangeListener(this);
			mRange.addChangeListener(this);
		}

		/**
		 * Switches between normal and extended range and keeps the checkbox in sync.
		 * 
		 * @param extendedRange
		 * @return the state of the mUseExtendedRange flag
		 */
		public boolean setExtendedRange(boolean extendedRange)
		{
			// The checkbox is synced even when the mode does not change, so it always ends up
			// matching the requested mode.
			mExtendRange.setSelected(extendedRange);

			// already in the requested range
			if (extendedRange == mUseExtendedRange)
				return mUseExtendedRange;
			
			// shape value is 0..99 or 10000..19999
			mSlope.removeChangeListener(this);
			// Both sliders stop notifying while they are rescaled, so stateChanged never writes a
			// half-converted shape to the field; the field is updated once, after the new mode is
			// set.
			mRange.removeChangeListener(this);
			int slope = mSlope.getValue();
			int range = mRange.getValue();
			if (extendedRange)
			{
				// Normal digits are spread over 0..99 by multiplying by 11, so 9 maps to 99; e.g.
				// slope 3 and range 4 (shape 43) become 33 and 44, giving 10000 + 33 + 4400 =
				// 14433.
				mSlope.setMaximum(99);
				mSlope.setValue(slope * 11);
				mSlope.setMinorTickSpacing(10);
				mRange.setMaximum(99);
				mRange.setValue(range * 11);
				mRange.setMinorTickSpacing(10);
			}
			else // normal range
			{
				mSlope.setMaximum(9);
				// Integer division by 10 undoes the multiply-by-11 step exactly for values
				// produced by it (44 / 10 = 4) and otherwise truncates, e.g. 57 becomes 5.
				mSlope.setValue(slope / 10);
				mSlope.setMinorTickSpacing(1);
				mRange.setMaximum(9);
				mRange.setValue(range / 10);
				mRange.setMinorTickSpacing(1);
			}
			// The flag changes only after the maxima, so the getValue call below composes the
			// shape with the new mode.
			mUseExtendedRange = extendedRange;
			mSlope.addChangeListener(this);
			mRange.addChangeListener(this);
			
			
			// Single write of the converted shape; through the field's "value" listener this
			// re-enters setValue, where the mode now matches and the sliders get the same digits
			// back.
			mBoundedLabel.setValue(getValue());

			return mUseExtendedRange;
		}

		/**
		 * Check if to switch to extended range and set the slope and range sliders according to the value.
		 * @param shape
		 */
		private void setValue(int shape)
		{
			// The mode follows the shape, with 10000 and above being extended; e.g. 12345 gives
			// slope 2345 % 100 = 45 and range 2345 / 100 = 23, and 57 gives slope 7 and range 5.
			// In normal mode a shape of 100..9999 asks for a range above 9, which the JSlider
			// model clamps to its maximum of 9.
			if ( setExtendedRange( shape >= 10000 ) )	
			{
				mSlope.setValue((shape - 10000) % 100);
				mRange.setValue((shape - 10000) / 100);
			}
			else
			{
				mSlope.setValue(shape % 10);
				mRange.setValue(shape / 10);
			}
		}

		private int getValue()
		{
			int shape = 0;
			if (mUseExtendedRange)
			{
				// Inverse of the extended branch of setValue; at most 10000 + 99 + 100 * 99 =
				// 19999, the upper bound of the shape field format.
				shape = 10000 + mSlope.getValue() + 100 * mRange.getValue();
			}
			else
			{
				// Normal mode spans 0..99, at most 9 + 10 * 9.
				shape = mSlope.getValue() + 10 * mRange.getValue();
			}
			return shape;
		}

		//----------------------------------------------------------------------------------------------------

		@Override
		public void stateChanged(ChangeEvent e)
		{
			if ( mBoundedLabel == null ) 
				return;
			
			// Any slider move writes the composed shape into the field, whose "value" listeners
			// include the outer panel.
			mBoundedLabel.setValue( getValue() );
		}

	} // class

	// ----------------------------------------------------------------------------

	/**
	 * Ctor
	 */
	public PS_TPSCurve_AdvancedMinMax_Comp(PSC_TPressSyncCurve curve)
	{
		// Minimum
		JLabel minimumLabel = new JLabel(Loc.translate("dgceditor.label.MINVAL"));
		// Percent formats hold fractions and display them multiplied by 100; the minimum is
		// limited to 0..curve.getMinimumLimit(), so curve must not be null here.
		BG_TUnitFormat format = BG_TUnitFormat.getPercentFormat();
		format.setMultiplier(100);
		format.setMinimumValue(0.0);
		format.setMaximumValue(curve.getMinimumLimit());
		format.setMaximumFractionDigits(2);

		mMinimumTextField = new BG_TFormattedTextField();
		// Minimum, preferred and maximum are all set to a width of 45, so the grid cannot stretch
		// or shrink the field.
		mMinimumTextField.setMinimumSize(new Dimension(45, mMinimumTextField.getPreferredSize().height));
		mMinimumTextField.setPreferredSize(new Dimension(45, mMinimumTextField.getPreferredSize().height));
		mMinimumTextField.setMaximumSize(new Dimension(45, mMinimumTextField.getPreferredSize().height));
		mMinimumTextField.setFormat(format);
		mMinimumTextField.setAllowEmpty(false);
		mMinimumTextField.setColumns(6);

		// Minimum Shape
		JLabel mMinShapeLabel = new JLabel(Loc.translate("dgceditor.prsync.previewcurves.dialog.StartShape"));
		JLabel mMaxShapeLabel = new JLabel(Loc.translate("dgceditor.prsync.previewcurves.dialog.EndShape"));

		// Whole numbers from 0 to 19999 cover both slider modes; this one format instance also
		// serves the SH shape field.
		BG_TDecimalRangeFormat tempFormat2 = new BG_TDecimalRangeFormat();
		tempFormat2.setMinimumValue(0);
		tempFormat2.setMaximumValue(19999);
		tempFormat2.setMaximumFractionDigits(0);
		mHLShapeTextField = new BG_TFormattedTextField();
		mHLShapeTextField.setMinimumSize(new Dimension(45, mHLShapeTextField.getPreferredSize().height));
		mHLShapeTextField.setPreferredSize(new Dimension(45, mHLShapeTextField.getPreferredSize().height));
		mHLShapeTextField.setMaximumSize(new Dimension(45, mHLShapeTextField.getPreferredSize().height));
		mHLShapeTextField.setFormat(tempFormat2);
		mHLShapeTextField.setAllowEmpty(false);
		mHLShapeTextField.setColumns(6);

		// From here on, a value set on either the field or the slider updates the other.
		mHLShapeSlider = new PSC_ShapeSlider(mHLShapeTextField);

		// Keep 0
		JLabel keep0Label = new JLabel(Loc.translate("dgceditor.label.KEEP0"));
		BG_TUnitFormat tempFormat3 = BG_TUnitFormat.getPercentFormat();
		tempFormat3.setMultiplier(100);
		tempFormat3.setMinimumValue(0.0);
		// Upper bound of keep-0: 0.09, displayed as 9 %.
		tempFormat3.setMaximumValue(0.09);
		tempFormat3.setMaximumFractionDigits(2);
		mKeep0TextField = new BG_TFormattedTextField();
		mKeep0TextField.setMinimumSize(new Dimension(45, mKeep0TextField.getPreferredSize().height));
		mKeep0TextField.setPreferredSize(new Dimension(45, mKeep0TextField.getPreferredSize().height));
		mKeep0TextField.setMaximumSize(new Dimension(45, mKeep0TextField.getPreferredSize().height));
		mKeep0TextField.setFormat(tempFormat3);
		mKeep0TextField.setAllowEmpty(false);
		mKeep0TextField.setColumns(6);

		// Maximum
		JLabel maximumLabel = new JLabel(Loc.translate("dgceditor.label.MAXVAL"));
		BG_TUnitFormat tempFormat5 = BG_TUnitFormat.getPercentFormat();
		tempFormat5.setMultiplier(100);
		// The maximum field accepts curve.getMaximumLimit() up to 1.0, displayed as 100 %.
		tempFormat5.setMinimumValue(curve.getMaximumLimit());
		tempFormat5.setMaximumValue(1.0);
		tempFormat5.setMaximumFractionDigits(2);
		mMaximumTextField = new BG_TFormattedTextField();
		mMaximumTextField.setMinimumSize(new Dimension(45, mMaximumTextField.getPreferredSize().height));
		mMaximumTextField.setPreferredSize(new Dimension(45, mMaximumTextField.getPreferredSize().height));
		mMaximumTextField.setMaximumSize(new Dimension(45, mMaximumTextField.getPreferredSize().height));
		mMaximumTextField.setFormat(tempFormat5);
		mMaximumTextField.setAllowEmpty(false);
		mMaximumTextField.setColumns(6);

		// Maximum Shape
		mSHShapeTextField = new BG_TFormattedTextField();
		mSHShapeTextField.setMinimumSize(new Dimension(45, mSHShapeTextField.getPreferredSize().height));
		mSHShapeTextField.setPreferredSize(new Dimension(45, mSHShapeTextField.getPreferredSize().height));
		mSHShapeTextField.setMaximumSize(new Dimension(45, mSHShapeTextField.getPreferredSize().height));
		mSHShapeTextField.setFormat(tempFormat2);
		mSHShapeTextField.setAllowEmpty(false);
		mSHShapeTextField.setColumns(6);

		mSHShapeSlider = new PSC_ShapeSlider(mSHShapeTextField);

		// Keep 100
		mKeep100CheckBox = new JCheckBox(Loc.translate("dgceditor.label.KEEP100"));

		// Layout all
		this.setLayout(new GridBagLayout());
		// Four rows: minimum and maximum; keep-0 and keep-100; the two shape fields; then the two
		// sliders, each spanning two columns.
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.LINE_START;

		c.insets = new Insets(0, 0, 5, 5);
		c.gridx = 0;
		c.gridy = 0;
		add(minimumLabel, c);

		c.gridx = 1;
		c.insets = new Insets(0, 0, 5, 15);
		add(mMinimumTextField, c);

		c.gridx = 2;
		c.insets = new Insets(0, 0, 5, 5);
		add(maximumLabel, c);

		c.gridx = 3;
		c.insets = new Insets(0, 0, 5, 0);
		add(mMaximumTextField, c);

		c.gridy++;
		c.gridx = 0;
		c.insets = new Insets(0, 0, 5, 5);
		add(keep0Label, c);

		c.gridx = 1;
		c.insets = new Insets(0, 0, 5, 15);
		add(mKeep0TextField, c);

		c.gridx = 2;
		c.insets = new Insets(0, 0, 5, 0);
		add(mKeep100CheckBox, c);

		// third row
		c.gridy++;

		c.gridx = 0;
		c.insets = new Insets(0, 0, 5, 5);
		add(mMinShapeLabel, c);

		c.gridx = 1;
		c.insets = new Insets(0, 0, 5, 15);
		add(mHLShapeTextField, c);

		c.gridx = 2;
		c.insets = new Insets(0, 0, 5, 5);
		add(mMaxShapeLabel, c);

		c.gridx = 3;
		c.insets = new Insets(0, 0, 5, 0);
		add(mSHShapeTextField, c);

		c.gridy++;
		c.insets = new Insets(0, 5, 5, 15);
		c.gridx = 0;
		c.gridwidth = 2;
		add(mHLShapeSlider, c);
		c.insets = new Insets(0, 5, 5, 0);
		c.gridx = 2;
		c.gridwidth = 2;
		add(mSHShapeSlider, c);

		// Runs before any of this panel's listeners are attached, so filling the fields fires no
		// "value" event from the panel.
		initValues(curve);

		// register property change Listener
		mMinimumTextField.addPropertyChangeListener("value", this);
		mHLShapeTextField.addPropertyChangeListener("value", this);
		mKeep0TextField.addPropertyChangeListener("value", this);
		mMaximumTextField.addPropertyChangeListener("value", this);
		mSHShapeTextField.addPropertyChangeListener("value", this);

		// The checkbox has no "value" property, so its clicks are turned into the panel's "value"
		// event here.
		mKeep100CheckBox.addActionListener(new ActionListener()
		{
			//----------------------------------------------------------------------------------------------------
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A null old value makes firePropertyChange fire on every click; equal non-null
				// old and new values would be skipped.
				firePropertyChange("value", null, getValue());
			}

		});
	}

	// ----------------------------------------------------------------------------

	/**
	 * sets textfields with initial values from the curve
	 * 
	 * @param curve
	 *            the curve to edit
	 */
	private void initValues(PSC_TPressSyncCurve curve)
	{
		// A null curve leaves every field untouched.
		if (curve == null)
			return;

		PSC_TPressSyncCurve_HL hLparams = curve.getAdvancedMinimum();
		mMinimumTextField.setValue(hLparams.getMinimum());
		int hlShape = hLparams.getShape();
		// Switches the HL slider's mode for any shape above 99 before the field is set; the field
		// value then moves the sliders through the field listener.
		mHLShapeSlider.setExtendedRange(hlShape > 99);
		mHLShapeTextField.setValue(hlShape);
		mKeep0TextField.setValue(hLparams.getKeep0());

		PSC_TPressSyncCurve_SH sHparams = curve.getAdvancedMaximum();
		mMaximumTextField.setValue(sHparams.getMaximum());
		int sHHShape = sHparams.getShape();
		// Any positive keep-100 checks the box, and getSHValue writes a checked box back as 0.01,
		// so a stored value of e.g. 0.5 comes back as 0.01.
		mKeep100CheckBox.setSelected(sHparams.getKeep100() > 0);
		// The SH slider takes its mode only from this value through the field listener, going
		// extended for 10000 and above.
		mSHShapeTextField.setValue(sHHShape);
	}

	// ----------------------------------------------------------------------------

	/**
	 * Returns an object holding all highlight and shadow parameter.
	 * 
	 * @return parameters
	 */
	public PSC_TPressSyncCurve_HLSH getValue()
	{
		// Either part is null when any of its fields holds no number.
		return new PSC_TPressSyncCurve_HLSH(getHLValue(), getSHValue());
	}

	// ----------------------------------------------------------------------------

	/**
	 * Returns Highlight Values
	 * 
	 * @return Highlight parameters
	 */
	public PSC_TPressSyncCurve_HL getHLValue()
	{
		Number hlMin = (Number) mMinimumTextField.getValue();
		Number hlShape = (Number) mHLShapeTextField.getValue();
		Number keep0 = (Number) mKeep0TextField.getValue();
		// All three fields must hold a number; otherwise no HL parameters are returned.
		if (hlMin != null && hlShape != null && keep0 != null)
		{
			return new PSC_TPressSyncCurve_HL(hlMin.doubleValue(), hlShape.intValue(), keep0.doubleValue());
		}
		return null;
	}

	// ----------------------------------------------------------------------------

	/**
	 * Returns Shadow Values
	 * 
	 * @return Shadow parameters
	 */
	public PSC_TPressSyncCurve_SH getSHValue()
	{
		Number shMax = (Number) mMaximumTextField.getValue();
		Number shShape = (Number) mSHShapeTextField.getValue();
		boolean keep100 = mKeep100CheckBox.isSelected();
		if (shMax != null && shShape != null)
		{
			// The checkbox becomes keep-100 0.01 when checked and 0.0 when not.
			return new PSC_TPressSyncCurve_SH(shMax.doubleValue(), shShape.intValue(), keep100 ? 0.01 : 0.0);
		}
		return null;
	}

	// ----------------------------------------------------------------------------

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Each field change is re-fired with the complete HL/SH pair rather than just the changed
		// field's value.
		if (evt.getPropertyName().equals("value"))
			firePropertyChange("value", null, getValue());
	}
}
