/*
 * Builds a panel that shows, for the 25% and 50% gray patches of a measurement, the L, a and b
 * values, a reference made of a letter and a percentage, and the measured C, M and Y composition,
 * with a gray-balance curve panel above the table when patches exist. The constructor gathers
 * patches through the inherited collectGrayMeasurements, turns each one into strings, builds five
 * row components and lays them out in a grid inside a scroll pane. updateTableValues later repeats
 * the same string building and pushes the new strings into those same rows, so it relies on the
 * constructor having created them.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

class PS_TMRTCGrayBalanceMeasurementsPanel extends PS_TMRGrayMeasurements 
{
	/**
	 * Graph size given at construction; the curve panel below receives the same value directly
	 * from the parameter.
	 */
	private int mGraphSize;

	public PS_TMRTCGrayBalanceMeasurementsPanel(PSC_IMeasurement pMeasurement, PS_TCMSProxy pCMS, int pNumberOfGrayChannels, int pGraphSize)
	{
		super(pMeasurement);
		
		mGraphSize = pGraphSize;
		
		// 
		// Collect Measurements from the Measurement and put it in arraylists of strings (simplifies displaying a lot)
		// depending on on if a measurement has occurred, create the strings in the list
		// 
		int lPatchesCount = collectGrayMeasurements();
		// A negative count stops construction here, which leaves the panel empty and all five row
		// fields null; updateTableValues checks for that.
		if ( lPatchesCount < 0 )
			return;
		
		// A count of zero means nothing has been measured yet, so every row gets placeholders
		// instead of values.
		boolean lHasMeasurement = (lPatchesCount > 0);

		
		// Two header columns, 25% first and then 50%; the placeholder branch below fills exactly
		// two entries per row to match them.
		ArrayList<String> lHeaderList = new ArrayList<String>();
		
		// Header Row		
		lHeaderList.add(Loc.translate("dgceditor.results.LIGHT_SQUARE_25_PERCENT"));
		lHeaderList.add(Loc.translate("dgceditor.results.DARK_SQUARE_50_PERCENT"));

		
		ArrayList<String> lDesiredLList = new ArrayList<String>();
		ArrayList<String> lDesiredaList = new ArrayList<String>();
		ArrayList<String> lDesiredbList = new ArrayList<String>();
		
		ArrayList<String> lPressSyncCurveList = new ArrayList<String>();
		ArrayList<String> lCompositionList = new ArrayList<String>();
		
		if( lHasMeasurement )
		{
			// Walks the inherited patch array in its own order, and each matching patch appends
			// one entry to every list, so the column order follows the array order.
			Iterator<PSC_TGrayPatch> lPatchIterator = java.util.Arrays.asList(mPatches).iterator();

			while ( lPatchIterator.hasNext() )
			{
				// Only patches whose tint equals exactly 0.5 or 0.25 under == are shown; any other
				// tint, including a nearby value, is skipped.
				PSC_TGrayPatch lPatch = lPatchIterator.next();
				// just display the 50 % and 25 % patches
				if( lPatch.getTint() == .5 ||  lPatch.getTint() == .25)
				{
					// get the tasted / wanted (desired) L a b Values
					PSC_TLab lLab = lPatch.getLab();
					double[] lComposition = lPatch.getMeasuredComposition();
					
					// now deriving the reference (bin letter and percentage) from the measured composition
					String lRefString = "" ;
					// 50% case: the letter counts whole yellow percentage points from 31 and the
					// number is magenta rounded to a whole percent. For example, yellow 0.5 gives
					// (50 - 31) = 19, so 'A' + 19 = 'T', and magenta 0.25 gives 25, so the result
					// is "T25.0".
					if( lPatch.getTint() == .5 )
					{
						// round it since we know its integer
						char lBinChar = (char)('A'+(int)((lComposition[2]*100.-31)/(1)));	// bins are full percentage points
						
						// Math.round returns a long that is stored in a double, so the
						// concatenated text always ends in ".0".
						double lPercentage = Math.round(lComposition[1]*100);
						lRefString += lBinChar + ""+((lPercentage));					
					}
					else
					{
						// round it in .5er steps
						char lBinChar = (char)('A'+(int)((lComposition[1]*100.-14.5)/(0.5)));	// bins are half percentage points
						
						// 25% case: the letter above counts half magenta points from 14.5, and
						// this number is yellow rounded to the nearest half. For example, magenta
						// 0.25 gives (25 - 14.5) / 0.5 = 21, which is 'V', and yellow 0.125 gives
						// round(25) / 2 = 12.5, so the result is "V12.5".
						double lPercentage = Math.round(lComposition[2]*200)/ 2.;
						
						lRefString += lBinChar + ""+((lPercentage));					
					}
					
					// The constructor writes the composition as "(C… M… Y…)" with no space after
					// each letter and no commas; updateTableValues uses a different layout.
					String lCompositionMplusY = "(C" + mComponentFormat.format(lComposition[0]) + " M" + mComponentFormat.format(lComposition[1]) + " Y" + mComponentFormat.format(lComposition[2])+ ")";
					lCompositionList.add(lCompositionMplusY);
					
					// add the values to the list
					//
					lDesiredLList.add( mLabFormat.format(lLab.getL()));
					lDesiredaList.add( mLabFormat.format(lLab.getA() ));
					lDesiredbList.add( mLabFormat.format(lLab.getB() ));
					
					// Every list grows by one entry per matching patch, so index i in each row
					// refers to the same patch.
					lPressSyncCurveList.add( lRefString);
				}
			}
		}
		else
		{
			// Two placeholders per row, one for each header column.
			for( int i = 0; i < 2; i++ )
			{
				lPressSyncCurveList.add("--");
				lCompositionList.add("--");
				
				lDesiredLList.add("--");
				lDesiredaList.add("--");
				lDesiredbList.add("--");
			}
			
		}

		// One width value is shared by the header and all five rows so that their columns line up.
		int lPanel18BlackTMRRowWidth = 150;
		
		//
		// Rows are ready
			
		Color lRowBackground = Color.WHITE;
		// The L, a and b rows are drawn in gray to match the gray labels placed to their left.
		mLDesiredRow = 	new PS_TMRRow(lDesiredLList, Color.GRAY, 			20, lPanel18BlackTMRRowWidth);
		maDesiredRow = 	new PS_TMRRow(lDesiredaList, Color.GRAY, 			20, lPanel18BlackTMRRowWidth);
		mbDesiredRow = 	new PS_TMRRow(lDesiredbList, Color.GRAY, 			20, lPanel18BlackTMRRowWidth);
		mPressSyncCurves =	new PS_TMRRow(lPressSyncCurveList,	20, 	lPanel18BlackTMRRowWidth);
		mCompositions = 			new PS_TMRRow(lCompositionList, 20,		lPanel18BlackTMRRowWidth);
		
		// Put everything into a Scrollpane
		//
		JPanel lTableScrollablePanel = new JPanel();
		lTableScrollablePanel.setOpaque(true);
		lTableScrollablePanel.setBackground(lRowBackground);
		lTableScrollablePanel.setBorder(new EmptyBorder(3,3,3,3));
		lTableScrollablePanel.setLayout(new BG_TPackedGridBagLayout(false ,true));

		// Build Left hand side
		GridBagConstraints lConstraints = new GridBagConstraints();
		// Column 0 holds a color swatch spanning six grid rows (0 to 5), covering the header and
		// the five value rows.
		lConstraints.insets = new Insets(0,0,0,10);
		lConstraints.fill = GridBagConstraints.VERTICAL;
		lConstraints.gridx = 0;
		lConstraints.gridy = 0;
		lConstraints.gridheight=6;	// spans throu 6 Rows
		lTableScrollablePanel.add(new PS_TMRColorPatch(PS_TCMSProxy.kComposedCMYColor), lConstraints);
			
		GridBagConstraints lLeftLabelContstraints = new GridBagConstraints();
		lLeftLabelContstraints.anchor = GridBagConstraints.WEST;
		lLeftLabelContstraints.insets = new Insets(0,0,3,15);
		lLeftLabelContstraints.gridx = 1;
		lLeftLabelContstraints.gridy = 0;
		// The label in row 0 sits beside the header; gridy is advanced after each label below so
		// that rows 1 to 4 read L, a, b and the found-at-position label.
		lTableScrollablePanel.add(new PS_TMRChannelLabel(Loc.translate("dgceditor.results.GRAYTINT"),pNumberOfGrayChannels), lLeftLabelContstraints);
		
		GridBagConstraints lLeftLabelContstraintsSide = new GridBagConstraints();
		lLeftLabelContstraintsSide.anchor = GridBagConstraints.EAST;
		lLeftLabelContstraintsSide.gridx = 1;
		lLeftLabelContstraintsSide.gridy = 1;
		lLeftLabelContstraintsSide.insets = new Insets(0,0,3,15);
		JLabel lLeft = new JLabel(Loc.translate("dgceditor.results.DESIRED_L"));
		lLeft.setForeground(Color.GRAY);
		lTableScrollablePanel.add(lLeft, lLeftLabelContstraintsSide);
		lLeftLabelContstraintsSide.gridy++;
		lLeft = new JLabel("a");
		lLeft.setForeground(Color.GRAY);
		lTableScrollablePanel.add(lLeft, lLeftLabelContstraintsSide);
		lLeftLabelContstraintsSide.gridy++;
		
		// From the "b" label onward the bottom gap is dropped; the found-at-position label ends up
		// beside the curve row, and the composition row has no label.
		lLeftLabelContstraintsSide.insets = new Insets(0,0,0,15);

		lLeft = new JLabel("b");
		lLeft.setForeground(Color.GRAY);
		lTableScrollablePanel.add(lLeft, lLeftLabelContstraintsSide);
		lLeftLabelContstraintsSide.gridy++;
		lTableScrollablePanel.add(new JLabel(Loc.translate("dgceditor.results.FOUND_AT_POSITION")), lLeftLabelContstraintsSide);
		
		
		// Center Elements:

		GridBagConstraints lConstraintsTable = new GridBagConstraints();
		// Column 2 takes all extra width but keeps each component at its preferred size, anchored
		// at the line start.
		lConstraintsTable.weightx = 1;
		lConstraintsTable.fill = GridBagConstraints.NONE;
		lConstraintsTable.anchor = GridBagConstraints.LINE_START;
		lConstraintsTable.gridx = 2;
		lConstraintsTable.gridy = 0;
		lConstraintsTable.insets = new Insets(0,0,3,0);
		lTableScrollablePanel.add(new PS_TMRHeader(lHeaderList, 20, lPanel18BlackTMRRowWidth), lConstraintsTable);
		
		// the rows from the top
		lConstraintsTable.gridy++;
		lTableScrollablePanel.add(mLDesiredRow, lConstraintsTable);

		lConstraintsTable.gridy++;
		lTableScrollablePanel.add(maDesiredRow, lConstraintsTable);

		lConstraintsTable.gridy++;
		lTableScrollablePanel.add(mbDesiredRow, lConstraintsTable);

		lConstraintsTable.gridy++;
		lTableScrollablePanel.add(mPressSyncCurves, lConstraintsTable);
		
		lConstraintsTable.gridy++;
		// The composition row is the last one, so it gets no bottom gap.
		lConstraintsTable.insets = new Insets(0,0,0,0);

		lTableScrollablePanel.add(mCompositions, lConstraintsTable);

		//
		// add a "glue" Strip
		//
		lConstraintsTable.weightx = 1;
		// An empty label in row 6 spans every column and takes all extra height (weighty 1), which
		// keeps the table pushed to the top.
		lConstraintsTable.weighty = 1;
		lConstraintsTable.gridy++;
		lConstraintsTable.gridx = 0;
		lConstraintsTable.gridwidth = GridBagConstraints.REMAINDER;
		lTableScrollablePanel.add(new JLabel(""), lConstraintsTable);

		
		//
		// Center Elements ready
		//
		JScrollPane lScrollPane = new JScrollPane(lTableScrollablePanel);
		lScrollPane.setBackground(Color.WHITE);
		// Horizontal scrolling is switched off, so only vertical scrolling can appear, and only
		// when needed.
		lScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		lScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		lScrollPane.setPreferredSize(PS_MeasurementFrame.kPrefSize_MeasureTable);
		
		CAL_TZoomableCurvesPanel_GrayBalance lCurvePanel = null;
		// The curve panel is built only when the inherited patch array exists; it reads the
		// measurement itself rather than the strings built above.
		if( mPatches != null )
		{
			lCurvePanel = new CAL_TZoomableCurvesPanel_GrayBalance(pCMS, pMeasurement, false, Color.WHITE, pGraphSize);
		}
		

		setOpaque(false);

		// for now take care around the sides
		setOpaque(      false);
		setBorder(new EmptyBorder(3,3,3,3));
		
		// Stacked top to bottom: glue, the curve panel if any, a 5-pixel gap, the table, and
		// another 5-pixel gap.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		add(Box.createGlue());
		
 		if( lCurvePanel != null )
 			add(lCurvePanel);
 		
 		add(Box.createVerticalStrut(5));

		add(lScrollPane); 		

 		add(Box.createVerticalStrut(5));

 			
	}

	/**
	 * Rebuilds the five rows' texts from the current measurement and hands them to the existing
	 * rows; the header, the label column and the curve panel stay as they were built.
	 */
	public void updateTableValues()
	{
		// The inherited setup objects must exist before any patches are collected.
		if( ( mSetup == null )  ||  ( mGraySetup == null ) )
			return;
		
		// 
		// Collect Measurements from the User Input
		// depending on on if a measurement has occurred, create the strings in the list
		// 
		int lPatchesCount = collectGrayMeasurements();
		// Stops if collection fails, or if the constructor returned early and so never created the
		// rows.
		if ( lPatchesCount < 0  ||  mLDesiredRow == null )
			return;
		
		boolean lHasMeasurement = (lPatchesCount > 0);

		ArrayList<String> lDesiredLList = new ArrayList<String>();
		ArrayList<String> lDesiredaList = new ArrayList<String>();
		ArrayList<String> lDesiredbList = new ArrayList<String>();
		
		ArrayList<String> lPressSyncCurveList = new ArrayList<String>();
		ArrayList<String> lCompositionList = new ArrayList<String>();
		
		if( lHasMeasurement )
		{
			Iterator<PSC_TGrayPatch> lPatchIterator = java.util.Arrays.asList(mPatches).iterator();

			while ( lPatchIterator.hasNext() )
			{
				PSC_TGrayPatch lPatch = lPatchIterator.next();
				// just display the 50 % and 25 % patches
				if( lPatch.getTint() == .5 ||  lPatch.getTint() == .25)
				{
					// get the tasted / wanted (desired) L a b Values
					PSC_TLab lLab = lPatch.getLab();
					double[] lComposition = lPatch.getMeasuredComposition();
					
					// now deriving the reference (bin letter and percentage) from the measured composition
					String lRefString = "" ;
					if( lPatch.getTint() == .5 )
					{
						// round it since we know its integer
						char lBinChar = (char)('A'+(int)((lComposition[2]*100.-31)/(1)));	// bins are full percentage points
						
						double lPercentage = Math.round(lComposition[1]*100);
						lRefString += lBinChar + ""+((lPercentage));					
					}
					else
					{
						// round it in .5er steps
						char lBinChar = (char)('A'+(int)((lComposition[1]*100.-14.5)/(0.5)));	// bins are half percentage points
						
						double lPercentage = Math.round(lComposition[2]*200)/ 2.;
						
						lRefString += lBinChar + ""+((lPercentage));					
					}
					
					// Here the composition reads "(C …, M …, Y …)", with spaces and commas, so
					// after an update the text differs from the constructor's layout.
					String lCompositionMplusY = "(C " + mComponentFormat.format(lComposition[0]) + ", M " + mComponentFormat.format(lComposition[1]) + ", Y " + mComponentFormat.format(lComposition[2]) + ")";
					lCompositionList.add(lCompositionMplusY);

					
					// add the values to the list
					//
					lDesiredLList.add(mLabFormat.format(lLab.getL()));
					lDesiredaList.add(mLabFormat.format(lLab.getA() ));
					lDesiredbList.add(mLabFormat.format(lLab.getB() ));
					
					lPressSyncCurveList.add(lRefString);
					
				}

			}
		}
		else
		{
			// show Default values
			for( int i = 0; i < 2; i++ )
			{
				lPressSyncCurveList.add("--");
				lCompositionList.add("--");
				
				lDesiredLList.add("--");
				lDesiredaList.add("--");
				lDesiredbList.add("--");
			}
			
		}

		// set new values in rows
		mLDesiredRow.updatePanel( lDesiredLList );
		// Each row replaces its contents with its new list; the row components themselves are
		// reused, not rebuilt.
		maDesiredRow.updatePanel( lDesiredaList );
		mbDesiredRow.updatePanel( lDesiredbList );
		
		mPressSyncCurves.updatePanel( lPressSyncCurveList );
		
		mCompositions.updatePanel( lCompositionList );
		
	}

	
	
	
	/**
	 * Created once in the constructor, and null if it returned early because collection failed.
	 */
	private PS_TMRRow mLDesiredRow;
	private PS_TMRRow maDesiredRow;
	private PS_TMRRow mbDesiredRow;
	private PS_TMRRow mPressSyncCurves;
	private PS_TMRRow mCompositions;
	

}
