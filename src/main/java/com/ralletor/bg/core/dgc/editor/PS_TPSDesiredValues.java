/*
 * Shows a row of gray, centred labels holding the desired value for paper, each midtone and solid.
 * It uses the same column scheme as PS_TPSDensityFields: paper in column 0, midtones in
 * 1..numMidtones, solid in numMidtones + 1. Paper and solid are written once by the constructor,
 * in parentheses; the midtone labels stay blank until setDesiredValues formats numbers into them
 * without parentheses.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.Format;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

class PS_TPSDesiredValues extends JComponent
{

	// ------------------------- ATTRIBUTES----------------------------------------
	// ----------------------------------------------------------------------------

	private Format mFormat;

	/**
	 * Midtone labels in column order; setDesiredValues writes to them by index.
	 */
	private ArrayList<JLabel> mDesiredValues = new ArrayList<JLabel>();

	private JLabel mDesiredValuePaper;

	private JLabel mDesiredValueSolid;

	// ----------------------------------------------------------------------------

	/**
	 * Ctor
	 * 
	 * @param numMidtones
	 * @param format
	 * @param paperDesiredValue
	 * @param solidDesiredValue
	 * @param tWidth
	 */
	public PS_TPSDesiredValues(int numMidtones, Format format, Number paperDesiredValue, Number solidDesiredValue, int tWidth)
	{
		mFormat = format;

		this.setLayout(new GridBagLayout());

		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 0;
		c2.weightx = 1.0;
		c2.anchor = GridBagConstraints.CENTER;
		mDesiredValuePaper = createLabel(tWidth);
		mDesiredValuePaper.setForeground(Color.GRAY);
		// A null desired value leaves the label showing the single space from createLabel.
		if (paperDesiredValue != null)
		{
			mDesiredValuePaper.setText("(" + mFormat.format(paperDesiredValue) + ")");
		}
		this.add(mDesiredValuePaper, c2);
		for (int i = 0; i < numMidtones; i++)
		{
			JLabel jlabel = createLabel(tWidth);
			jlabel.setForeground(Color.GRAY);
			mDesiredValues.add(jlabel);
			// gridx advances before each add, so midtone i lands in column i + 1, and the solid,
			// after one more step, in column numMidtones + 1.
			c2.gridx++;
			this.add(jlabel, c2);
		}

		mDesiredValueSolid = createLabel(tWidth);
		mDesiredValueSolid.setForeground(Color.GRAY);
		if (solidDesiredValue != null)
		{
			mDesiredValueSolid.setText("(" + mFormat.format(solidDesiredValue) + ")");
		}
		c2.gridx++;
		this.add(mDesiredValueSolid, c2);
	}

	// ----------------------------------------------------------------------------

	public JLabel getDesiredValuePaper()
	{
		return mDesiredValuePaper;
	}

	// ----------------------------------------------------------------------------

	public JLabel getDesiredValueSolid()
	{
		return mDesiredValueSolid;
	}

	// ----------------------------------------------------------------------------

	public void setDesiredValues(Number[] values)
	{
		// values[i] goes to midtone label i; more values than midtones throws
		// IndexOutOfBoundsException, and fewer values leave the remaining labels unchanged.
		for (int i = 0; i < values.length; i++)
		{
			mDesiredValues.get(i).setText(mFormat.format(values[i]));
		}
	}

	// ----------------------------------------------------------------------------

	public static JLabel createLabel(int tWidth)
	{
		// A space instead of empty text gives the label one line of height when its preferred size
		// is read just below.
		JLabel label = new JLabel(" ");
		label.setPreferredSize(new Dimension(tWidth, label.getPreferredSize().height));
		label.setMaximumSize(new Dimension(tWidth, label.getPreferredSize().height));
		label.setHorizontalAlignment(JLabel.CENTER);
		return label;
	}

}
