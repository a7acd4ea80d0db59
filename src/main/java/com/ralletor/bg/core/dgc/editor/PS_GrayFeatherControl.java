/*
 * Lets the user pick a gray feather start and end with a two-thumb slider and two percent fields,
 * and exposes them as fractions from 0 to 1. Inside the component both values are whole percents.
 * The slider's change events copy both thumbs into the fields, and pressing Enter in a field or
 * leaving it copies both fields back into the slider. The getters read the fields, so they follow
 * the slider only once a drag has finished. Changes are announced as a GRAYFEATHERSTARTEND_CHANGED
 * property change.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PS_GrayFeatherControl extends JComponent implements ChangeListener,
		ActionListener,FocusListener
{
	/**
	 * The lower value is the start and the upper value is the end, both in whole percent from 0 to
	 * 100.
	 */
	private PS_JRangeSlider SL_GrayFeather;
	private BG_TFormattedTextField EDT_GrayFeatherStart;
	private BG_TFormattedTextField EDT_GrayFeatherEnd;
	private JLabel LBL_GrayFeather;
	private JLabel LBL_GrayFeatherStart;
	private JLabel LBL_GrayFeatherEnd;
	
	public PS_GrayFeatherControl(double start, double end)
	{
		setOpaque(false);
		// Fractions become whole percents, e.g. 0.3 becomes 30 and 0.456 becomes 45.6, which
		// rounds to 46, so precision below one percent is dropped.
		int iStart = (int)Math.round(100*start);
		int iEnd = (int)Math.round(100*end);

		SL_GrayFeather = new PS_JRangeSlider(0, 100);
		SL_GrayFeather.setMinimum(0);
		SL_GrayFeather.setMaximum(100);
		SL_GrayFeather.setValueAndUpperValue(iStart, iEnd);
		SL_GrayFeather.setMajorTickSpacing(20);
		SL_GrayFeather.setMinorTickSpacing(10);
		SL_GrayFeather.setPaintTicks(true);
		SL_GrayFeather.setPaintLabels(true);
		SL_GrayFeather.addChangeListener(this);
		SL_GrayFeather.setOpaque(false);
		
		// A multiplier of 1 makes the format show the integer as it is (30 shows as 30 percent,
		// not 3000), and the bounds match the slider's 0 to 100 range. Both fields share this one
		// format instance.
		BG_TUnitFormat format = BG_TUnitFormat.getPercentFormat();
		format.setMultiplier(1);
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(0);
		format.setMinimumValue(0);
		format.setMaximumValue(100);
		
		EDT_GrayFeatherStart = new BG_TFormattedTextField(4);
		EDT_GrayFeatherStart.setFormat(format);
		EDT_GrayFeatherStart.setValue(new Integer(iStart));
		EDT_GrayFeatherStart.setHorizontalAlignment(SwingConstants.RIGHT);
		EDT_GrayFeatherStart.addActionListener(this);
		EDT_GrayFeatherStart.addFocusListener(this);

		EDT_GrayFeatherEnd = new BG_TFormattedTextField(4);
		EDT_GrayFeatherEnd.setFormat(format);
		EDT_GrayFeatherEnd.setValue(new Integer(iEnd));
		EDT_GrayFeatherEnd.setHorizontalAlignment(SwingConstants.RIGHT);
		EDT_GrayFeatherEnd.addActionListener(this);
		EDT_GrayFeatherEnd.addFocusListener(this);

		LBL_GrayFeather = new JLabel( Loc.translate("dgceditor.advGrayBalanceControl.grayFeatherOff") );
		LBL_GrayFeatherStart = new JLabel( Loc.translate("dgceditor.advGrayBalanceControl.grayFeatherOff.start") );
		LBL_GrayFeatherEnd = new JLabel( " " + Loc.translate("dgceditor.advGrayBalanceControl.grayFeatherOff.end") );

		// Row 0 holds the title label, the Start label and the start field. Row 1 holds the End
		// label and the end field in columns 1 and 2, and row 2 holds the slider across all
		// columns.
		setLayout(new java.awt.GridBagLayout());
 		java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
		
		//Add "Gray Feather" label
		gc.gridy = 0;	
		gc.gridx = 0;   
		gc.anchor = java.awt.GridBagConstraints.LINE_START;
		gc.gridwidth = 1;	    	    		
		add( LBL_GrayFeather, gc);
		
		//Add "Start" label
		gc.gridx = 1;   
		gc.insets.left = 10;
		add( LBL_GrayFeatherStart, gc);
		
		//Add "start" value
		gc.insets.left = 5;
		gc.gridx = 2;   
		add( EDT_GrayFeatherStart, gc);
		
		
		//Add "End" label
		gc.gridy = 1;
		gc.gridx = 1;   
		gc.insets.left = 10;
		gc.insets.top = 4;
		add( LBL_GrayFeatherEnd, gc);
		
		//Add "End" value
		gc.insets.left = 5;
		gc.gridx = 2;   
		add( EDT_GrayFeatherEnd, gc);

		//Add slider 
		gc.gridx = 0;  
		// gridy was 1 here, so the slider goes to row 2.
		gc.gridy++;
		gc.insets.left = 0;
		gc.insets.top = 5;
		gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gc.gridwidth = GridBagConstraints.REMAINDER;	    	    		
		add( SL_GrayFeather, gc);
		
	}
	
	/**
	 * Reads the field, not the slider, e.g. a field value of 45 returns 0.45. While a thumb is
	 * still being dragged, the field keeps the last settled value.
	 */
	public double getGrayFeatherStart()
	{
		Number value  = (Number)EDT_GrayFeatherStart.getValue();
		return value.intValue()/100.0;
	}
	
	/**
	 * Moves only the slider's lower thumb. The field is refreshed only if the slider then reports
	 * a non-adjusting change to stateChanged.
	 */
	public void setGrayFeatherStart(double inStart)
	{	
	    int iStart = (int)Math.round(100*inStart);
	    SL_GrayFeather.setValue(iStart);
	}

	public double getGrayFeatherEnd()
	{
		Number value  = (Number)EDT_GrayFeatherEnd.getValue();
		return value.intValue()/100.0;
	}
	
	public void setGrayFeatherEnd(double inEnd)
	{
	    int iEnd = (int)Math.round(100*inEnd);
	    SL_GrayFeather.setUpperValue(iEnd);
	}

	/**
	 * Passes the state on to each child, so the labels, fields and slider are enabled or disabled
	 * together.
	 */
	public void setEnabled(boolean inIsEnabled)
	{
		super.setEnabled(inIsEnabled);
		SL_GrayFeather.setEnabled(inIsEnabled);
		EDT_GrayFeatherStart.setEnabled(inIsEnabled);	
		LBL_GrayFeather.setEnabled(inIsEnabled);	
		LBL_GrayFeatherStart.setEnabled(inIsEnabled);	
		EDT_GrayFeatherEnd.setEnabled(inIsEnabled);	
		LBL_GrayFeatherEnd.setEnabled(inIsEnabled);		
	}
	
	public void stateChanged(ChangeEvent e)
	{
		PS_JRangeSlider slider = (PS_JRangeSlider)(e.getSource());
		// Skips the intermediate events of a drag, so the fields update and listeners are notified
		// once, when the thumb is released.
		if (!slider.getValueIsAdjusting()) 
		{
		    int iStart = slider.getValue();
			int iEnd = slider.getUpperValue();

			EDT_GrayFeatherStart.setValue( new Integer(iStart) );
			EDT_GrayFeatherEnd.setValue( new Integer(iEnd) );
			double newVal = iStart/100.0;
			// The old value of -1.0 never equals a start between 0 and 1, so the event is never
			// dropped as a no-op. It carries only the start fraction, and listeners must call
			// getGrayFeatherEnd for the end.
			firePropertyChange("GRAYFEATHERSTARTEND_CHANGED", -1.0, newVal);
		}
	}
	
	/**
	 * Runs when Enter is pressed in either field. Both fields are pushed together, so the start
	 * and end are applied to the slider in one call.
	 */
	public void actionPerformed(ActionEvent e) 
	{
	    int iStart = ((Number)EDT_GrayFeatherStart.getValue()).intValue();
	    int iEnd = ((Number)EDT_GrayFeatherEnd.getValue()).intValue();
	    SL_GrayFeather.setValueAndUpperValue(iStart, iEnd);
	}

    public void focusGained(FocusEvent e)
    {   
    }

    /**
     * Does the same sync as actionPerformed, so a value that is typed and then left by moving
     * focus also reaches the slider.
     */
    public void focusLost(FocusEvent e)
    { 
	    int iStart = ((Number)EDT_GrayFeatherStart.getValue()).intValue();
	    int iEnd = ((Number)EDT_GrayFeatherEnd.getValue()).intValue();
	    SL_GrayFeather.setValueAndUpperValue(iStart, iEnd);   
    }
	
}
