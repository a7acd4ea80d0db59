/*
 * Builds one horizontal row of formatted text fields: an editable paper density in column 0,
 * numMidtones disabled midtone fields in columns 1..numMidtones, and an editable solid density in
 * column numMidtones + 1. Paper and solid use densityFormat, the midtones use deltaFormat, and
 * every field is tWidth wide. The getters hand out the live fields and list, so callers read, fill
 * and enable them directly.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.Format;
import java.util.ArrayList;

import javax.swing.JComponent;

class PS_TPSDensityFields extends JComponent
{

	//----------------------------------------------------------------------------------------------------
	
	private BG_TFormattedTextField mPaperDensity;

	private BG_TFormattedTextField mSolidDensity;

	/**
	 * Midtone fields in column order, with index i in grid column i + 1; the constructor fills the
	 * list once.
	 */
	private ArrayList<BG_TFormattedTextField> mMidToneDensities = new ArrayList<BG_TFormattedTextField>();

	//----------------------------------------------------------------------------------------------------
	/**
	 * Ctor
	 * @param numMidtones
	 * @param densityFormat
	 * @param deltaFormat
	 * @param tWidth
	 */
	public PS_TPSDensityFields(int numMidtones, Format densityFormat, Format deltaFormat, int tWidth)
	{
		// setup the Density text fields

		mPaperDensity = new BG_TFormattedTextField();
		// Only the width is forced to tWidth; the height stays the field's own preferred height.
		mPaperDensity.setPreferredSize(new Dimension(tWidth, mPaperDensity.getPreferredSize().height));
		mPaperDensity.setMaximumSize(new Dimension(tWidth, mPaperDensity.getPreferredSize().height));
		mPaperDensity.setFormat(densityFormat);
		mPaperDensity.setAllowEmpty(false);

		mSolidDensity = new BG_TFormattedTextField();
		mSolidDensity.setPreferredSize(new Dimension(tWidth, mSolidDensity.getPreferredSize().height));
		mSolidDensity.setMaximumSize(new Dimension(tWidth, mSolidDensity.getPreferredSize().height));
		mSolidDensity.setFormat(densityFormat);
		mSolidDensity.setAllowEmpty(false);

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// weightx 1.0 on every cell shares spare width evenly across columns, and CENTER keeps
		// each field centred in its column.
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;
		add(mPaperDensity, c);
		// Solid goes after the midtones: with numMidtones 3 the paper is in column 0, the midtones
		// in 1 to 3 and the solid in 4.
		c.gridx = numMidtones + 1;
		add(mSolidDensity, c);

		c.gridx = 0;

		for (int i = 0; i < numMidtones; i++)
		{
			BG_TFormattedTextField jlabel = new BG_TFormattedTextField();
			jlabel.setPreferredSize(new Dimension(tWidth, jlabel.getPreferredSize().height));
			jlabel.setMaximumSize(new Dimension(tWidth, jlabel.getPreferredSize().height));
			// Midtones start disabled; setMidtoneTextFieldsEnabled switches all of them together.
			jlabel.setEnabled(false);
			jlabel.setFormat(deltaFormat);
			jlabel.setAllowEmpty(false);
			mMidToneDensities.add(jlabel);
			c.gridx = 1 + i;
			add(jlabel, c);
		}
	}

	//----------------------------------------------------------------------------------------------------
	
	public BG_TFormattedTextField getPaperTextField()
	{
		return mPaperDensity;		
	}

	//----------------------------------------------------------------------------------------------------
	
	public BG_TFormattedTextField getSolidTextField()
	{
		return mSolidDensity;
	}

	//----------------------------------------------------------------------------------------------------
	
	public ArrayList<BG_TFormattedTextField> getMidToneTextFields()
	{
		// Returns the internal list itself, so changes a caller makes to it change this
		// component's list.
		return mMidToneDensities;
	}
	
	//----------------------------------------------------------------------------------------------------
	
	public void setMidtoneTextFieldsEnabled(boolean enabled)
	{
		for (BG_TFormattedTextField field : mMidToneDensities)
		{
			field.setEnabled(enabled);
		}
	}
	
	//----------------------------------------------------------------------------------------------------

	public BG_TFormattedTextField getFirstDensityField()
	{
		// Returns the first midtone field, not the paper field; with numMidtones 0 the list is
		// empty and get(0) throws IndexOutOfBoundsException.
		return mMidToneDensities.get(0);
	}

	//----------------------------------------------------------------------------------------------------
}
