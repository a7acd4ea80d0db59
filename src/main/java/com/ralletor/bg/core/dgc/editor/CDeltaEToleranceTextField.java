/*
 * Builds one labelled DeltaE tolerance row: a caption, a fixed-width numeric field, and a row of
 * small colour swatches for the inks the tolerance covers. The constructor's type argument picks
 * both the caption key and the swatches. setValue and getValue pass doubles straight through to
 * the inner field, so a caller such as the solid tolerances panel moves data only through these
 * two methods.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

@SuppressWarnings("serial")
class CDeltaEToleranceTextField extends JComponent
{
	EventListenerList 	iChangeListeners = new EventListenerList();
	PS_TToleranceField 		mDeltaEToleranceValue;
	PS_TLabel1stColumn 			mDeltaEToleranceLabel;

	Vector<ICPro_TInkIcon>		mIcons = new	Vector<ICPro_TInkIcon>(1);
	//==============================================================================================
	// Constructor                                                                                  
	//==============================================================================================
	
	public CDeltaEToleranceTextField( EDeltaEToleranceTextFieldType type, int theLabelColumnWidth, int theFieldColumnWidth, boolean isReadOnly , PS_TCMSProxy theCMSProxy)
	{
		// The number format for DeltaE covers the range 0.0 to 99.0.
		BG_TDecimalRangeFormat format = PS_TMetricFormat.getFormat(PSC_TMetric.DELTA_E, new PSC_TNumericRange( 0.0, 99.0 ), 1, true);
		// The lower bound is replaced by PSC_TTolerances.kNoToleranceSet, so the no-tolerance
		// marker from the tolerance data is accepted by the format.
		format.setMinimumValue(PSC_TTolerances.kNoToleranceSet);
		
		mDeltaEToleranceValue = new PS_TToleranceField();
		mDeltaEToleranceValue.setFormat(format);
		mDeltaEToleranceValue.setHorizontalAlignment(JTextField.RIGHT);
		
		// The width comes from the caller's field column width, and the height is the field's own
		// preferred height; setting the same minimum, preferred and maximum size keeps the field
		// at one size in any layout.
		Dimension d = new Dimension(theFieldColumnWidth, (int)mDeltaEToleranceValue.getPreferredSize().getHeight());
		mDeltaEToleranceValue.setMinimumSize(d);
		mDeltaEToleranceValue.setPreferredSize(d);
		mDeltaEToleranceValue.setMaximumSize(d);
		// getValue below casts the field's value to Number, so the field is kept from holding an
		// empty value.
		mDeltaEToleranceValue.setAllowEmpty(false);      
		mDeltaEToleranceValue.setEnabled(!isReadOnly);
        
		mDeltaEToleranceLabel = new PS_TLabel1stColumn(theLabelColumnWidth);

		mIcons = new	Vector<ICPro_TInkIcon>(1);
		// Substrate shows a light gray swatch, K shows black, and MaxRGB shows red, green and
		// blue; only MaxCMY reads theCMSProxy.
		switch(type)
		{
			case Substrate :
				mDeltaEToleranceLabel.setText(Loc.translate("dgceditor.prsync.DeltaETolerance.Substrate") + ":"); 			 	 	 //$NON-NLS-1$ //$NON-NLS-2$
				{
					ICPro_TInkIcon	aIcon	=	new	ICPro_TInkIcon(12, 12, Color.LIGHT_GRAY);
					mIcons.add(aIcon);
				}
				break;
			case K :
				mDeltaEToleranceLabel.setText(Loc.translate("dgceditor.prsync.DeltaETolerance.K") + ":");							 //$NON-NLS-1$ //$NON-NLS-2$
				{
					ICPro_TInkIcon	aIcon	=	new	ICPro_TInkIcon(12, 12, Color.BLACK);
					mIcons.add(aIcon);				}
				break;
			case MaxCMY:
				mDeltaEToleranceLabel.setText(Loc.translate("dgceditor.prsync.DeltaETolerance.MaxCMY") + ":");						 //$NON-NLS-1$ //$NON-NLS-2$
				{
					// The cyan, magenta and yellow swatches take the ink definitions from the CMS
					// proxy rather than fixed AWT colours.
					Cms_TInk theInk = theCMSProxy.getCMSInk(PSC_TInk.CyanInk);
					ICPro_TInkIcon	aIcon		=	new	ICPro_TInkIcon(theInk, 12, 12);
					mIcons.add(aIcon);
					theInk = theCMSProxy.getCMSInk(PSC_TInk.MagentaInk);
					aIcon	=	new	ICPro_TInkIcon(theInk, 12, 12);
					mIcons.add(aIcon);
					theInk = theCMSProxy.getCMSInk(PSC_TInk.YellowInk);
					aIcon	=	new	ICPro_TInkIcon(theInk, 12, 12);
					mIcons.add(aIcon);
				}
				break;
			case MaxRGB:
				mDeltaEToleranceLabel.setText(Loc.translate("dgceditor.prsync.DeltaETolerance.MaxRGB") + ":"); 					 //$NON-NLS-1$ //$NON-NLS-2$
				{
					ICPro_TInkIcon	aIcon	=	new	ICPro_TInkIcon(12, 12, Color.RED);
					mIcons.add(aIcon);
					aIcon	=	new	ICPro_TInkIcon(12, 12, Color.GREEN);
					mIcons.add(aIcon);
					aIcon	=	new	ICPro_TInkIcon(12, 12, Color.BLUE);
					mIcons.add(aIcon);
				}
				break;
		}
		// The caption, a 10-pixel strut, the field and another 10-pixel strut come first, followed
		// by each swatch with a 4-pixel strut after it, packed left with no gaps.
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(mDeltaEToleranceLabel);
		add(Box.createHorizontalStrut(10));
		add(mDeltaEToleranceValue);
		add(Box.createHorizontalStrut(10));
		for (ICPro_TInkIcon	anIcon:mIcons)
		{
			add(new	JLabel(anIcon));
			add(Box.createHorizontalStrut(4));
		}
	}
	
	//==============================================================================================
	// Public methods                                                                               
	//==============================================================================================
	
	public void setValue( double newValue ) 
	{
		mDeltaEToleranceValue.setValue(newValue);  
	}
	
	public double getValue()
	{
		// If the field's value is not a Number, this cast throws ClassCastException.
		return  ((Number)mDeltaEToleranceValue.getValue()).doubleValue();
	}
}
