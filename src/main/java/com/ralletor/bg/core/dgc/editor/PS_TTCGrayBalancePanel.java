/*
 * Shows the gray-balance inputs for a measurement: a substrate Lab field and, below it, a
 * composition of gray patches. The constructor reads the gray measurement and gray setup, loads
 * stored values when the measurement is complete, and then registers two handlers. A substrate
 * change pushes the paper value into mGrayMeasurement and refreshes the desired patch values
 * shown. A composition change writes the measured compositions back, but only once every patch has
 * one. The composition stays disabled until a substrate Lab is known.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabRange;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for Neutral-Balance view in PrSync control-strip field view. 
 * Allows entering paper-white and gray values of the used ControlStrip.
 *
 */
class PS_TTCGrayBalancePanel extends JComponent
{

/**
 * Measurement shared by both handlers; they write the substrate and the compositions into it.
 */
private PSC_IGrayMeasurement		mGrayMeasurement	= null;

private static int						kFieldWith			= 50;
/**
 * Substrate entry, limited to the gray setup's Lab range and fraction digits.
 */
private PS_TTCGraySubstrateLabField				mSubstrate;
private PS_TTCGraySearchLabComposition			mSearchLabValues;

/**
 * @param measurement		measurement object for the current ink set,
 *							with or without measured values.
 */
public PS_TTCGrayBalancePanel(PSC_IMeasurement measurement )
{
	super();
				
	PSC_IGraySetup		graySetup		= null;
				
	try
	{
		// On an error-level exception the message is shown and the component stays empty. A
		// warning is shown too, and the component stays empty if no gray setup was obtained.
		mGrayMeasurement	= measurement.getGrayMeasurement();
		// If getGrayMeasurement throws, this line is skipped and graySetup stays null, so the
		// constructor returns below.
		graySetup			= measurement.getSetup().getGraySetup();
	}
    catch( PSC_TCurveSet.CPressSyncCalc_Exception e )
    {
        if( e.isError() )
        {
            Msg.error(this, e.getLocalizedMessage());
            return;             
        }
        Msg.warning(this, e.getLocalizedMessage());  
    }
	if( graySetup == null )
		return;

	PSC_TLabRange rangeSubstrate	= graySetup.getRange();
	int maxDigits					= graySetup.getMaximumFractionDigits();
	
	// Init elements	
	JLabel inputFieldsTitle		= new JLabel( Loc.translate("dgceditor.testchart.searchlabvaluesinfotext") );

	this.mSubstrate				= new PS_TTCGraySubstrateLabField(rangeSubstrate, maxDigits, kFieldWith);

	this.mSearchLabValues	= new PS_TTCGraySearchLabComposition(measurement, maxDigits);
	// Disabled until a substrate value exists, either from stored measurements below or from
	// SubstrateChangedHandler.
	this.mSearchLabValues.setEnabled(false);

	JPanel content	= new JPanel();
	content.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );	
	content.setOpaque( true );
	content.setBackground( Color.WHITE );
	content.setLayout(new GridBagLayout());
	GridBagConstraints gridBag = new GridBagConstraints();
	gridBag.gridx = 0;
	gridBag.gridy = 0;
	gridBag.anchor = GridBagConstraints.WEST;
	// A bottom inset of 30 separates the substrate row from the composition row; it is reset to 0
	// for later rows.
	gridBag.insets.bottom = 30;
	content.add( mSubstrate, gridBag );
	gridBag.gridy++;
	gridBag.insets.bottom = 0;
	content.add( mSearchLabValues, gridBag );
	gridBag.gridy++;
	// The glue row takes all extra height, keeping both input rows at the top.
	gridBag.weighty = 1;
	content.add( Box.createGlue(), gridBag );
		
	// Set layout
	content.setMinimumSize(content.getPreferredSize());
	JScrollPane contentScrollPane	= new JScrollPane( content );
	contentScrollPane.setHorizontalScrollBarPolicy( JScrollPane .HORIZONTAL_SCROLLBAR_NEVER );
	
	contentScrollPane.setBackground( content.getBackground() );
	contentScrollPane.getVerticalScrollBar().setUnitIncrement( 10 );
	
	setBorder( new EmptyBorder( 20, 20, 20, 20 ) );
	setLayout(new BorderLayout( 0, 10 ) );
	add(inputFieldsTitle, BorderLayout.NORTH);
	add(contentScrollPane, BorderLayout.CENTER );	
	
	if(mGrayMeasurement.isComplete())
	{
		PSC_TGrayPatch[] measuredValues		= null;
		try
        {
            measuredValues = mGrayMeasurement.getMeasuredValues();;
		}
        catch( PSC_TCurveSet.CPressSyncCalc_Exception e )
        {
            if( e.isError() )
            {
                PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true,e, null, "");
                return;             
            }
            PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true, e, null, "" );
        }
	
		// Stored values fill both the desired and the measured columns, and the substrate comes
		// from the last patch, e.g. index 4 of five patches.
		if( measuredValues != null )
		{
			// The last patch holds the substrate value
			PSC_TLab substrateLab				= measuredValues[measuredValues.length-1].getMeasuredLab(); 
			this.mSubstrate.setLab(substrateLab);
			this.mSearchLabValues.setEnabled(true);
			this.mSearchLabValues.setDesiredValues(measuredValues);
			this.mSearchLabValues.setMeasuredValues(measuredValues);
		}
	}
	

	// Registered only after the stored values are loaded, so change events raised while loading
	// never reach these handlers.
	this.mSubstrate.addChangeListener( new SubstrateChangedHandler() );
	this.mSearchLabValues.addChangeListener(new CompositionChangedHandler());
}
	
	/**
	 * A non-null Lab sets the paper value, with no solid value, and refreshes the desired values.
	 * A null Lab disables the composition instead.
	 */
	private class SubstrateChangedHandler implements ChangeListener
	{
		public void stateChanged(ChangeEvent changeEvent)
		{
			PSC_TLab substrateLab	= mSubstrate.getLab();
			if(substrateLab != null)
			{
				mGrayMeasurement.setMeasuredPaperAndSolidValue(substrateLab, null);
				PSC_TGrayPatch[] desiredValues	= null;
				try
				{
					desiredValues = mGrayMeasurement.getDesiredValues();	
				}
                catch( PSC_TCurveSet.CPressSyncCalc_Exception e )
                {
                    // On any exception, error or warning, the message is shown and the composition
                    // keeps its previous desired values.
                    if( e.isError() )
                    {
                        PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true, e, PS_TTCGrayBalancePanel.this, "" );
                        return;             
                    }
                    PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true, e, PS_TTCGrayBalancePanel.this, "" );
                    return;
                }
                mSearchLabValues.setDesiredValues(desiredValues);

                mSearchLabValues.setEnabled(true);
			}
			else
			{
				mSearchLabValues.setEnabled(false);
			}
		}
	}
	
	private class CompositionChangedHandler implements ChangeListener
   {
      
      public void stateChanged(ChangeEvent changeEvent)
      {
    	  PSC_TGrayPatch[] measuredValues	= mSearchLabValues.getMeasuredValues();
    	  // One patch without a composition stops the write-back, so partial input is never passed
    	  // on. An empty array has nothing missing and is passed through.
    	  for(PSC_TGrayPatch grayPatch : measuredValues)
    	  {
    		  if(grayPatch.getMeasuredComposition() == null)
    			  return;
    	  }
    	  
    	  mGrayMeasurement.setMeasuredCompositions(measuredValues);
    	  
      }
   }
	
}
