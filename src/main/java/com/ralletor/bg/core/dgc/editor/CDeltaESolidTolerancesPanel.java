/*
 * Shows and edits the solid DeltaE settings held in one PSC_TTolerances object: a formula chooser
 * and four tolerance fields for substrate, black, the largest CMY solid and the largest RGB solid.
 * The constructor builds every widget, loads it from the tolerance object, and then lays the
 * widgets out. getValuesFromToleranceData copies model values into the widgets, and
 * setValuesToToleranceData writes the edited values back to the same object. Edits reach the model
 * only when setValuesToToleranceData is called.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A panel containing fields for editing the solid DeltaE tolerance values.
 * it also contains
 * mDeltaEFormulasCombo
 */

@SuppressWarnings("serial")
class CDeltaESolidTolerancesPanel extends JPanel
{		
	private	PS_TLabel1stColumn						mDeltaEFormulasComboLabel;
	
	private JComboBox<String> mDeltaEFormulasCombo;
   	
	private CDeltaEToleranceTextField			mSubstrateDeltaETolerance;
	private CDeltaEToleranceTextField			mKDeltaETolerance;
	private CDeltaEToleranceTextField			mMaxCMYDeltaETolerance;
	private CDeltaEToleranceTextField			mMaxRGBDeltaETolerance;
	
	/**
	 * The tolerance object passed to the constructor, kept by reference; both public methods read
	 * or write it directly.
	 */
	private PSC_TTolerances 	mTolerances;
	
	//==============================================================================================
	// Constructor                                                                                  
	//==============================================================================================
	
	public CDeltaESolidTolerancesPanel( PSC_TTolerances aTolerances, boolean isReadOnly,int labelWidth,int fieldWidth, PS_TCMSProxy theCMSProxy )
	{
		super();
		
		mTolerances = aTolerances;
		
		// Delta E formula
		//------------------------------------
		mDeltaEFormulasComboLabel = new PS_TLabel1stColumn(labelWidth);
		String labelText = Loc.translate("dgceditor.label.pref.DELTAELBL") + " " + Loc.translate("dgceditor.label.pref.DELTAEFORMULA"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		mDeltaEFormulasComboLabel.setText(labelText);
		// Item positions follow the order of getDeltaEFunctionNames, and the selected position is
		// exchanged as the formula process number, so that order must match the process numbering.
		mDeltaEFormulasCombo	=	new	JComboBox<String>( PSC_TCurveSet.getDeltaEFunctionNames() );
		// In read-only mode the combo is disabled and each tolerance field gets the same flag.
		mDeltaEFormulasCombo.setEnabled(!isReadOnly);
		    	
		// Tolerances for substrate,K,Max C M and Y, Max RGB
		mSubstrateDeltaETolerance	=	new	CDeltaEToleranceTextField( EDeltaEToleranceTextFieldType.Substrate, labelWidth, fieldWidth, isReadOnly , theCMSProxy);
		mKDeltaETolerance			=  	new CDeltaEToleranceTextField( EDeltaEToleranceTextFieldType.K, labelWidth, fieldWidth, isReadOnly , theCMSProxy);
		mMaxCMYDeltaETolerance		=	new CDeltaEToleranceTextField( EDeltaEToleranceTextFieldType.MaxCMY, labelWidth, fieldWidth, isReadOnly , theCMSProxy);
		mMaxRGBDeltaETolerance		=	new CDeltaEToleranceTextField( EDeltaEToleranceTextFieldType.MaxRGB, labelWidth, fieldWidth, isReadOnly , theCMSProxy);
		
		// initalize the panel
		getValuesFromToleranceData();
		layoutPanel();
	}
	
	//==============================================================================================
	// Component methods                                                                            
	//==============================================================================================
	
	private	void		layoutPanel()
	{
		// The label and combo sit in columns 0 and 1 of the first grid row; each tolerance field
		// carries its own label, so it spans both columns on the rows below.
		JPanel thePanel	=	new	JPanel(new	GridBagLayout());
		thePanel.setOpaque(false);

		GridBagConstraints		aConstraints			=		new	GridBagConstraints();
		// The constraints object is reused for every add, so the top gap of 7 applies to each row;
		// GridBagLayout keeps its own copy at each add.
		aConstraints.insets.top								=		7;
		aConstraints.anchor										=		GridBagConstraints.LINE_START;
		aConstraints.gridy										=		0;

		{
			aConstraints.gridx									=		0;
			aConstraints.insets.left							=		0;
			aConstraints.gridwidth								=		1;
			thePanel.add(mDeltaEFormulasComboLabel, aConstraints);

			aConstraints.gridx				=						1;
			// The 10-pixel left gap separates the combo from its label and must be reset to 0
			// before the tolerance rows.
			aConstraints.insets.left		=						10;
			aConstraints.gridwidth			=						1;
			thePanel.add( mDeltaEFormulasCombo, aConstraints );
		}

        aConstraints.gridx				=		0;
		// The tolerance rows go on grid rows 1 to 4 in the order substrate, black, CMY, RGB.
		aConstraints.gridy++;
        aConstraints.insets.left		=		0;
		aConstraints.gridwidth			=		2;
		thePanel.add( mSubstrateDeltaETolerance, aConstraints );

        aConstraints.gridy++;
		thePanel.add( mKDeltaETolerance, aConstraints );

		aConstraints.gridy++;
		thePanel.add( mMaxCMYDeltaETolerance, aConstraints );
		
        aConstraints.gridy++;
		thePanel.add( mMaxRGBDeltaETolerance, aConstraints );
		
		setOpaque( false );
		// A left FlowLayout with no gaps shows the grid at its preferred size in the top-left
		// corner.
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add( thePanel );
	}
	
	//==============================================================================================
	// Public methods                                                                               
	//==============================================================================================
	
	public void getValuesFromToleranceData()
	{
		// The stored process number is used directly as the combo index.
		mDeltaEFormulasCombo.setSelectedIndex( mTolerances.getDeltaEFunctionProcess() );
		mSubstrateDeltaETolerance.setValue(mTolerances.getDeltaEToleranceForInk( PSC_TInk.SubstrateInk));  
		mKDeltaETolerance.setValue(mTolerances.getDeltaEToleranceForInk( PSC_TInk.BlackInk));  
		mMaxCMYDeltaETolerance.setValue(mTolerances.getMaxDeltaETolerance_CMYSolids());
		mMaxRGBDeltaETolerance.setValue(mTolerances.getMaxDeltaETolerance_RGBSolids());
	}
	
	//	Set the tolerance data from what was just edited
	//====================================================
	public void setValuesToToleranceData()
	{
		// If no item is selected, the combo returns -1, and that value is stored as is.
		mTolerances.setDeltaEFunctionProcess(mDeltaEFormulasCombo.getSelectedIndex());
		// Substrate and black are stored per ink, while CMY and RGB are stored as single maximum
		// values.
		mTolerances.setDeltaEToleranceForInk( PSC_TInk.SubstrateInk, mSubstrateDeltaETolerance.getValue() ); 
		mTolerances.setDeltaEToleranceForInk( PSC_TInk.BlackInk, mKDeltaETolerance.getValue() ); 
		mTolerances.setMaxDeltaETolerance_CMYSolids( mMaxCMYDeltaETolerance.getValue());
		mTolerances.setMaxDeltaETolerance_RGBSolids( mMaxRGBDeltaETolerance.getValue());
	}
}
