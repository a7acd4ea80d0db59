/*
 * A single tolerance row made of a fixed-width label, a numeric entry field, and one or three
 * 12×12 ink swatch icons. The entry field accepts values from PSC_TTolerances.kNoToleranceSet to
 * 99.0, shown with one decimal. setValue and getValue pass doubles straight through to that field.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

class CGrayBalanceToleranceTextField extends JComponent
{
	EventListenerList iChangeListeners = new EventListenerList();
	
	PS_TToleranceField mGrayBalanceToleranceValue;
	PS_TLabel1stColumn mGrayBalanceToleranceLabel;

	Vector<ICPro_TInkIcon> mIcons = new Vector<>(1);
	
	public CGrayBalanceToleranceTextField(String aToleranceName, boolean aCMYIcons, int aLabelWidth, int aTextFieldWidth, boolean aReadOnly,
			PS_TCMSProxy aModel)
	{
		// The format limits entry to one fraction digit within [kNoToleranceSet, 99.0], so, for
		// example, 2.35 is shown as 2.4.
		BG_TUnitFormat format = new BG_TUnitFormat();

		format.setMaximumFractionDigits(1);
		format.setMinimumValue(PSC_TTolerances.kNoToleranceSet);
		format.setMaximumValue(99.0);

		mGrayBalanceToleranceValue = new PS_TToleranceField();
		mGrayBalanceToleranceValue.setFormat(format);
		mGrayBalanceToleranceValue.setHorizontalAlignment(JTextField.RIGHT);
		
		// The width comes from the caller, and the height keeps the field's natural preferred
		// height. Setting minimum, preferred and maximum to the same size stops the FlowLayout
		// from resizing it, so fields line up in every row.
		Dimension textfieldSize = new Dimension(aTextFieldWidth, mGrayBalanceToleranceValue.getPreferredSize().height);

		mGrayBalanceToleranceValue.setMinimumSize(textfieldSize);
		mGrayBalanceToleranceValue.setPreferredSize(textfieldSize);
		mGrayBalanceToleranceValue.setMaximumSize(textfieldSize);

		mGrayBalanceToleranceValue.setAllowEmpty(false);
		// Read-only mode disables the entry field but leaves the label and icons unchanged.
		mGrayBalanceToleranceValue.setEnabled(!aReadOnly);
		
		mGrayBalanceToleranceLabel = new PS_TLabel1stColumn(aLabelWidth);
		mGrayBalanceToleranceLabel.setText(aToleranceName);
		
		mIcons = new Vector<>(1);
		
		if (aCMYIcons) {
			
			Cms_TInk cyanInk = aModel.getCMSInk(PSC_TInk.CyanInk);
			ICPro_TInkIcon icon = new ICPro_TInkIcon(cyanInk, 12, 12);
			mIcons.add(icon);

			Cms_TInk magentaInk = aModel.getCMSInk(PSC_TInk.MagentaInk);
			icon = new ICPro_TInkIcon(magentaInk, 12, 12);
			mIcons.add(icon);

			Cms_TInk yellowInk = aModel.getCMSInk(PSC_TInk.YellowInk);
			icon = new ICPro_TInkIcon(yellowInk, 12, 12);
			mIcons.add(icon);
			
		} else {
			ICPro_TInkIcon icon = new ICPro_TInkIcon(12, 12, Color.BLACK);
			mIcons.add(icon);
		}
		
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		this.add(mGrayBalanceToleranceLabel);
		this.add(Box.createHorizontalStrut(10));
		this.add(mGrayBalanceToleranceValue);
		this.add(Box.createHorizontalStrut(10));
		
		// Puts each icon in its own JLabel followed by a 4-pixel gap, giving a row of label, gap
		// of 10, field, gap of 10, then the icons.
		for (ICPro_TInkIcon icon : mIcons) {
			this.add(new JLabel(icon));
			this.add(Box.createHorizontalStrut(4));
		}
	}
	
	public void setValue(double value)
	{
		mGrayBalanceToleranceValue.setValue(value);
	}
	
	public double getValue()
	{
		// Assumes the field's value is a Number and converts it to double. A value of any other
		// type would cause a ClassCastException here.
		return ((Number)mGrayBalanceToleranceValue.getValue()).doubleValue();
	}
}
