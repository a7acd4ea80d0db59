package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 *	This panel displays the old and new press sync curve for 
 *	a specific ink, together with the curve names.
 *
 */
@SuppressWarnings("serial")
class CAdjustmentCurveGraphPanel extends CAL_TZoomableCurvesPanel_ExtraPanels
	implements PS_IModelChangedListener {
	// Localization base
	private static String sLocalizationBase = "dgceditor.prsync.setup.processcolors.curveProperties.Adjust."; //$NON-NLS-1$

	private PS_TCurveModel mCurveModel;
	private int mGraphSize;

	private static int sIconSize = 16;
	private JPanel mTitlePanel;
	private JPanel mPSNamesPanel;
	private JLabel mTitleLBL;

	/**
	 * Creates the panel for the given curve model and graph size.
	 */
	public CAdjustmentCurveGraphPanel(
		PS_TCurveModel inCurveModel,
		int inGraphSize) {
		super(Color.white);

		// Initialize members
		mCurveModel = inCurveModel;
		mGraphSize = inGraphSize;

		// Both calls must come after the fields are set, because calcProperties and getCurvesData
		// read mCurveModel and mGraphSize. The curve count 2 matches the fixed-size array that
		// getCurvesData returns.
		initData(
			2,
			calcProperties(),
			getCurvesData(calcProperties()),
			false,
			false);

		// create a title gui with the ink icon, positioned on top of the graph
		ICPro_TInkIcon iconObject = new ICPro_TInkIcon(sIconSize, sIconSize, inCurveModel.getInkColor());

		// Create the title label
		mTitleLBL = new JLabel(iconObject);
		mTitlePanel = new JPanel();
		mTitlePanel.setOpaque(false);
		mTitlePanel.setLayout(new BoxLayout(mTitlePanel, BoxLayout.X_AXIS));

		// JComponent clamps alignment to the 0..1 range, so 2.0F acts as 1.0F.
		mTitlePanel.setAlignmentX(2.0F);
		mTitlePanel.add(mTitleLBL);

		// Create the panel containing the PSCurve names.
		mPSNamesPanel = new JPanel();
		mPSNamesPanel.setOpaque(false);
		// updatePSNamesPanel below also sets the text of mTitleLBL, so the title label must
		// already exist when it runs.
		mPSNamesPanel.setLayout(new BoxLayout(mPSNamesPanel, BoxLayout.LINE_AXIS));
		
		// Fill the panel and update
		updatePSNamesPanel();

		// Position the components
		layoutPanel(null, null);
		// layoutPanel runs first so these constraints describe the graph's cell. Adding one to
		// gridy puts the names in the row below it.
		GridBagConstraints aGridBagConstraints = getGridBagConstraints();
		aGridBagConstraints.gridy ++;
		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.anchor = GridBagConstraints.NORTH;
		aGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;;
		aGridBagConstraints.gridheight = 1;
		aGridBagConstraints.insets = new Insets(0,20,0,0);
		add(mPSNamesPanel, aGridBagConstraints); // names are below the graph
		// The same constraints object is reused, so every field the title needs is set again here.
		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 0;
		aGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		aGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;;
		aGridBagConstraints.gridheight = 1;
		aGridBagConstraints.insets = new Insets(0,10,0,0);
		add(mTitlePanel, aGridBagConstraints); // title is over the graph, at the left

		// register ourselves as listener for curve model events
		mCurveModel.addModelOptionChangeListener(this);
	}

	/**
	 * Update text in title.
	 */
	private void updateTitleInfo() {
		String titleInfoString = mCurveModel.getInkName();
		// The bump and TP suffix is added only when there is a new curve. Otherwise the title is
		// just the ink name.
		if (mCurveModel.getNewPSCurve() != null) {
			// Append Bump and TP info to the ink name
			String bumpString = "";
			// A bump appears only for a positive minimum gray level. Zero or negative leaves it
			// out.
			if (mCurveModel.getMinimumGrayLevel() > 0) {
				bumpString = Loc.translate("dgceditor.measure.ADJUSTMENT.Bump") + ":" + //$NON-NLS-1$ //$NON-NLS-2$
					mCurveModel.getGrayLevelFormat().format(mCurveModel.getMinimumGrayLevel());
			}
			
			String TPString = "";
			// TP appears only for an FM screen with a positive step whose transition point is not
			// below the minimum.
			if (mCurveModel.getScreenInfo().getFMScreenStep() > 0 && ! mCurveModel.isTPBelowMinimum()) {
				TPString =  " " + "TP:" + //$NON-NLS-1$ //$NON-NLS-2$
					mCurveModel.getToneValueFormat().format(mCurveModel.getAdjustedToneTransitionPoint());
			}

			// The result is the ink name alone, "name (bump)", "name (TP)" or "name (bump, TP)",
			// depending on which parts are non-empty.
			if (bumpString.isEmpty()) {
				if (!TPString.isEmpty()) {
					titleInfoString += " (" + TPString + ")";				
				}
			} else {
				if (!TPString.isEmpty()) {
					titleInfoString += " (" + bumpString + ", " + TPString + ")";
				} else {
					titleInfoString += " (" + bumpString + ")";
				}
			}
		}
		mTitleLBL.setText(titleInfoString);
	}

	/**
	 * Returns a localized version of the input string.
	 * 
	 * @param inString String to localize
	 * @return Localized string.
	 */
	private String getLocalizedString(String inString)
	{
		return Loc.translate(sLocalizationBase + inString);
	}

	/**
	 * Constructs a component containing the PSC curve names.
	 * 
	 * @param inPSCCurve PSCurve to represent.
	 * @param inParagraphColor color of the text. Used for both basic and advanced name.
	 * @return Component containing the PSC curve names.
	 */
	private JComponent constructPSNameComponent(
		PSC_TPressSyncCurve inPSCCurve,
		Color inParagraphColor)
	{
		String basicName = PS_TCurveModel.getPSCurveBasicName(inPSCCurve);
		String advancedName = PS_TCurveModel.getPSCurveAdvancedName(inPSCCurve);
			
		// Specify Fonts for Basic and advanced Name
		Font basicNameFONT= new Font("Arial Bold",Font.BOLD,16); //$NON-NLS-1$
		Font advancedNameFONT= new Font("Arial",Font.PLAIN,10); //$NON-NLS-1$

		JLabel basicNameLABEL = new JLabel(basicName);
		basicNameLABEL.setFont(basicNameFONT);
		basicNameLABEL.setForeground(inParagraphColor);

		JLabel advancedNameLABEL = new JLabel(advancedName);
		advancedNameLABEL.setFont(advancedNameFONT);
		advancedNameLABEL.setForeground(inParagraphColor);

		JComponent toReturn = new JPanel();
		toReturn.setLayout(new BoxLayout(toReturn,BoxLayout.X_AXIS));
		toReturn.setOpaque(false);
		toReturn.add(basicNameLABEL);
		toReturn.add(Box.createHorizontalStrut(2));
		toReturn.add(advancedNameLABEL);
		
		return toReturn;
	}
	
	/**
	 * Updates the label displaying PS Curve name(s).
	 */
	private void updatePSNamesPanel() {
		// Clear the panel
		mPSNamesPanel.removeAll();

		// Add Old Curve name if present
		if (mCurveModel.getOldPSCurve() != null) {
			// Old curve name in light gray
			JComponent originalText = constructPSNameComponent(mCurveModel.getOldPSCurve(), Color.LIGHT_GRAY);
			// The old curve is added first, so it sits to the left of the new one.
			mPSNamesPanel.add(originalText);
		}

		// Add New Curve (if present)
		if (mCurveModel.getNewPSCurve() != null) {
			JComponent adjustedText = constructPSNameComponent(mCurveModel.getNewPSCurve(), Color.BLACK);
			// The strut separates the two names. It is added only with the new name, so a lone old
			// name has no leading gap.
			mPSNamesPanel.add(Box.createHorizontalStrut(10));
			mPSNamesPanel.add(adjustedText);
		}

		// Fill panel if necessary
		mPSNamesPanel.add(Box.createHorizontalGlue());

		// Limit the maximum size to the preferred size
		mPSNamesPanel.setMaximumSize(mPSNamesPanel.getPreferredSize());

		// Update the title text
		updateTitleInfo();
	}
	
	/**
	 * Requests the panel to update the graphs.
	 * @return int - Number of graphs that have been redrawn.
	 */
	@Override
	public int updateGraphs()
	{
		// update the PS Names
		updatePSNamesPanel();
		
		// Request update of the panel so NAME(s) are repainted.
		mPSNamesPanel.repaint();

		// Now update Graph
		return super.updateGraphs();
	}

	@Override
	protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties inProperties) {
		// alloc space
		CAL_TCurveData[] toReturn = new CAL_TCurveData[2];

		// old curve
		PSC_TPressSyncCurve oldPsCurve = mCurveModel.getOldPSCurve();
		// Index 0 is always the old curve and index 1 the new one. A missing curve becomes a
		// hidden entry with no points, so the array always holds 2 entries.
		if (oldPsCurve != null) {
			// create the x values
			double[] xCurveValues = CAL_TCurveData.createXValues(512);

			// old curve in gray
			toReturn[0] = new CAL_TCurveData(getLocalizedString("LegendOldCurve"), oldPsCurve.getPoints(xCurveValues), Color.GRAY, false); //$NON-NLS-1$
		} else {
			toReturn[0] = new CAL_TCurveData(getLocalizedString("LegendOldCurve"), null, Color.GRAY, false); //$NON-NLS-1$
			toReturn[0].setVisible(false);
		}
		
		PSC_TPressSyncCurve newPsCurve = mCurveModel.getNewPSCurve();
		if (newPsCurve != null) {
			// create the x values
			double[] xCurveValues = CAL_TCurveData.createXValues(512);

			// new curve in the ink color
			toReturn[1] = new CAL_TCurveData(getLocalizedString("LegendNewCurve"), newPsCurve.getPoints(xCurveValues), mCurveModel.getInkColor(), false); //$NON-NLS-1$

			// TransitionPoint
			double toneTP = mCurveModel.getAdjustedToneTransitionPoint();
			double grayTP = mCurveModel.getGrayValueTransitionPoint();
			// A transition zone is drawn only for a positive tone transition point. Otherwise it
			// is set to the degenerate range 0..0.
			if (toneTP > 0){
				toReturn[1].setTransitionZone(toneTP,grayTP,CAL_TCurveData.scDefaultTransitionZoneColor);
			} else {
				toReturn[1].setTransitionZone(0,0,Color.PINK);
			}
		} else {
			toReturn[1] = new CAL_TCurveData(getLocalizedString("LegendNewCurve"), null, mCurveModel.getInkColor(), false); //$NON-NLS-1$
			toReturn[1].setVisible(false);
		}	
		return toReturn;
	}

	@Override
	protected CAL_TZoomableCurvesPanel_Properties calcProperties()
	{
		CAL_TZoomableCurvesPanel_Properties toReturn = new CAL_TZoomableCurvesPanel_Properties();

		// This takes the size given to the constructor.
		toReturn.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(mGraphSize) ); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_X_NAME", new String(getLocalizedString("XAxisName") + " (%)"));	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		toReturn.ChangeProp("AXIS_Y_NAME", new String(getLocalizedString("YAxisName") + " (%)"));	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		toReturn.ChangeProp("AXIS_Y_UNIT", new String("%%")); //$NON-NLS-1$ //$NON-NLS-2$
		// Y values are fractions 0..1 shown as percent, so 0.25 is labelled 25%.
		toReturn.ChangeProp("AXIS_Y_SCALE", new Double(100.0)); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0)); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1)); //$NON-NLS-1$
		// This is a fraction, so it is 0.5% on the displayed scale.
		toReturn.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005)); //$NON-NLS-1$
		
		// Define absolute values for axis bounds
		toReturn.ChangeProp("AXIS_Y_MINIMUM", new Double(0.0)); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_Y_MAXIMUM", new Double(1.0)); //$NON-NLS-1$
		// The minor grid falls every 1% and the major grid every 10% of the displayed range.
		toReturn.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1.0/100.0)); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(1.0/10.0)); //$NON-NLS-1$

		return toReturn;
	}

	/*
  	 * (non-Javadoc)
  	 * 
  	 * @see com.ralletor.bg.core.dgc.editor.PS_IModelChangedListener#modelOptionChanged(java.lang.String,
  	 * java.lang.Object)
  	 */
	@Override
	public void modelOptionChanged(String inName, Object inValue)
	{
		// inName must not be null. A zoom event carrying a non-Boolean value is ignored. Every
		// other option rebuilds names, title and curves.
		if (inName.equals("PropType_ZoomGraphChanged")) //$NON-NLS-1$
		{
			if (inValue instanceof Boolean)
			{
				setZoomedIn(((Boolean) inValue).booleanValue());
			}
		} else { // else do whatever is necessary
			updateGraphs();
		}
	}
}
