/*
 * Shows one ink's adjustment graph on top of the zoomable curves base panel, with all data taken
 * from a PS_TCurveModel. The constructor registers with the model, creates the tone/gray checkbox
 * and only then hands the base panel its properties from calcProperties and its curves from
 * getCurvesData. The checkbox state decides which adjustment point sets getCurvesData emits. Model
 * changes either toggle zoom or call updateGraphs, as does a checkbox change.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The <b>PS_TAdjustmentCurveGraphPanel</b> class represent an adjustment curve JPanel, using <b>CAL_TZoomableCurvesPanel</b> as the base panel.
 */
public class PS_TAdjustmentCurveGraphPanel extends CAL_TZoomableCurvesPanel_ExtraPanels implements PS_IModelChangedListener{
	
	/** The localization base for the text used in this class. */
	private static String sLocalizationBase = "dgceditor.prsync.setup.processcolors.curveProperties.Adjust.";
	
	/* The curve model to get the data from. */
	private PS_TCurveModel iCurveModel;
	
	/**
	 * Passed as NORMAL_GRAPH_SIZE by calcProperties; being static and non-final, one value is
	 * shared by every instance.
	 */
	private static int sPlotSize = 320;
	
	/**
	 * Its selection is read by getCurvesData: selected gives separate tone and gray point sets,
	 * unselected gives the combined final set.
	 */
	private JCheckBox mShowGrayAndToneCompensationPoints;
	
	/**
	 * Constructor of PS_TAdjustmentCurveGraphPanel.
	 * 
	 * @param pCurveUIModel - The curve model to get the data from.
	 */
	public PS_TAdjustmentCurveGraphPanel(PS_TCurveModel pCurveUIModel) {
		super(Color.white);

		iCurveModel = pCurveUIModel;
		// From here on, every option change of the model reaches modelOptionChanged on this panel.
		iCurveModel.addModelOptionChangeListener(this);
		
		// The checkbox must exist before initData below, because getCurvesData reads isSelected()
		// and would fail on a null field.
		mShowGrayAndToneCompensationPoints = new JCheckBox(Loc.translate("dgceditor.measure.ADJUSTMENT.ShowToneAndGrayCompPoint"));
		mShowGrayAndToneCompensationPoints.setOpaque(false);
		mShowGrayAndToneCompensationPoints.setSelected(false);
		// By the time actionPerformed runs, the click has already changed the selection, so
		// setShowToneAndGrayCurve mainly serves to call updateGraphs.
		mShowGrayAndToneCompensationPoints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setShowToneAndGrayCurve(mShowGrayAndToneCompensationPoints.isSelected());
			}
		});
		
		// calcProperties runs twice here, giving the base panel and getCurvesData separate
		// property objects with equal content.
		initData(2, calcProperties(), getCurvesData(calcProperties()), true, true);

		setOpaque(false);
		JPanel pTitlePanel = new JPanel();
		pTitlePanel.setOpaque(false);
		pTitlePanel.setLayout(new GridBagLayout());

		GridBagConstraints myConstraints = new GridBagConstraints();
		myConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		myConstraints.gridy = 0;
		myConstraints.gridx = 0;
		myConstraints.insets.left = 10;
		myConstraints.insets.top = 10;
		pTitlePanel.add(new JLabel(Loc.translate("dgceditor.measure.AdjustmentCurveFor")+" "+iCurveModel.getInkName()), myConstraints);
		layoutPanel(pTitlePanel, null);
		
	}
	
	public JCheckBox getShowGrayAndTonePointsComponent(){
		return mShowGrayAndToneCompensationPoints;
	}
	
	public void enableShowToneAndGrayCurve( boolean zeEnable ){
		mShowGrayAndToneCompensationPoints.setEnabled(zeEnable);
	}
	
	/**
	 * JToggleButton.setSelected fires no ActionEvent, so this does not re-enter the listener and
	 * updateGraphs has to be called explicitly.
	 */
	public void setShowToneAndGrayCurve( boolean zeShowCurve ){
		mShowGrayAndToneCompensationPoints.setSelected(zeShowCurve);
		updateGraphs();
	}
	
	public boolean isShowToneAndGrayCurve(){
		return mShowGrayAndToneCompensationPoints.isSelected();
	}
	
	/**
	 * Get the dedicated string for this class from the localization files.
	 * 
	 * @param pInString - the string key to get the value of.
	 * @return The translated value of the key.
	 */
	private String getLocalizedString(String pInString){
		return Loc.translate(sLocalizationBase+pInString);
	}	
	
	/*
	 * Builds the curves to display: old curve, new curve and the adjustment points.
	 * @see com.ralletor.bg.core.dgc.editor.CAL_TZoomableCurvesPanel#getCurvesData(com.ralletor.bg.core.dgc.editor.CAL_TZoomableCurvesPanel_Properties)
	 */
	@Override
	protected CAL_TCurveData[] getCurvesData(
			CAL_TZoomableCurvesPanel_Properties pProp) {
		// Entries are always ordered old curve, new curve, then the adjustment points. Missing
		// data still adds an invisible placeholder, so the first two slots never shift. A selected
		// checkbox gives four entries; otherwise there are three, or four when the desired
		// transition dot is added.
		Vector vDataVector = new Vector();
		
		PSC_TPressSyncCurve	credCurve = iCurveModel.getOldPSCurve();
		CAL_TCurveData OldURCNECrvData;
		if (credCurve != null) {
			// 512 positions from createXValues are sampled on the PS curve to draw it as a smooth
			// line.
			double yValues[] = CAL_TCurveData.createXValues(512);
			Point2D avtPoints[] = credCurve.getPoints( yValues );
			OldURCNECrvData = new CAL_TCurveData( getLocalizedString("LegendOldCurve"),
										   avtPoints, Color.GRAY, false);
		} else {
			OldURCNECrvData = new CAL_TCurveData( getLocalizedString("LegendOldCurve"),
												  null, Color.GRAY, false);
			OldURCNECrvData.setVisible(false);
		}
		vDataVector.add(OldURCNECrvData);
					
		credCurve = iCurveModel.getNewPSCurve();
		CAL_TCurveData NewURCNECrvData;
        if (credCurve != null) {
            double yValues[] = CAL_TCurveData.createXValues(512);
            Point2D avtPoints[] = credCurve.getPoints( yValues );
            NewURCNECrvData = new CAL_TCurveData( getLocalizedString("LegendNewCurve"),
										   avtPoints, iCurveModel.getInkColor(), false);
        } else {
            NewURCNECrvData = new CAL_TCurveData( getLocalizedString("LegendNewCurve"),
										   null, iCurveModel.getInkColor(), false);
			NewURCNECrvData.setVisible(false);
		}
		vDataVector.add(NewURCNECrvData);
		
		if( mShowGrayAndToneCompensationPoints.isSelected() ){
		    Point2D[] points = null;
			//Show Tone Curve
			points =  iCurveModel.getAdjustedPointsTone();
			CAL_TCurveData pToneData;
			if(points!=null && points.length>0){
				pToneData = new CAL_TCurveData("Tone", points, Color.blue, true);
				double tonetransitionpoint=iCurveModel.getAdjustedToneTransitionPoint();
				double tonetransitionvalue=iCurveModel.getGrayValueTransitionPoint();
				// A positive adjusted transition point marks a zone up to it at the gray
				// transition value; zero or negative sets an empty zone at 0,0.
				if(tonetransitionpoint>0){
					pToneData.setTransitionZone(tonetransitionpoint, tonetransitionvalue, CAL_TCurveData.scDefaultTransitionZoneColor);
				}else{
					pToneData.setTransitionZone(0, 0, Color.PINK);
				}
			}
			else{
				// An empty, invisible entry keeps the tone slot present when the model has no tone
				// points.
				pToneData = new CAL_TCurveData("", null, iCurveModel.getInkColor(), false);
				pToneData.setVisible(false);
			}
			vDataVector.add(pToneData);
			
			//Show Gray Curve
			points = iCurveModel.getAdjustedPointsGray();
			CAL_TCurveData pGrayData;
			if(points!=null && points.length>0){
				pGrayData = new CAL_TCurveData("Gray", points, Color.GRAY, true);
			}
			else{
				pGrayData   = new CAL_TCurveData("", null, iCurveModel.getInkColor(), false);
				pGrayData.setVisible(false);	
			}
			vDataVector.add(pGrayData);
		}
		else{
			//Show Final Curve (Tone + Gray)
			Point2D[] points = iCurveModel.getAdjustedPointsFinal();
			
			CAL_TCurveData	pFinalData;
			if(points!=null && points.length>0){
				pFinalData = new CAL_TCurveData( getLocalizedString("LegendAdjustmentPoints"), points, iCurveModel.getInkColor(), true);
				double tonetransitionpoint=iCurveModel.getAdjustedToneTransitionPoint();
				double tonetransitionvalue=iCurveModel.getGrayValueTransitionPoint();
				if(tonetransitionpoint>0){
					pFinalData.setTransitionZone(tonetransitionpoint, tonetransitionvalue, CAL_TCurveData.scDefaultTransitionZoneColor);
				}else{
					pFinalData.setTransitionZone(0, 0, Color.PINK);
				}
				vDataVector.add(pFinalData);
				// add the desired within-gray transition point as a large blue dot, if available
				tonetransitionpoint=iCurveModel.getDesiredToneTransitionPoint();
				if(tonetransitionpoint >0 ) {
					Point2D.Double p[] = new Point2D.Double[1];
					p[0]=new Point2D.Double(tonetransitionpoint,tonetransitionvalue);
					pFinalData = new CAL_TCurveData( "", p, new Color(10,20,206), true);
					// The dot is drawn 1.5 times the default point size, for example 6 when the
					// default is 4.
					pFinalData.setPointsShape(1.5*pFinalData.getGraphPointSize(), false);
					vDataVector.add(pFinalData);
				}
			}
			else{
				pFinalData = new CAL_TCurveData( getLocalizedString("LegendAdjustmentPoints"), null, iCurveModel.getInkColor(), false);
				pFinalData.setVisible(false);
				vDataVector.add(pFinalData);
			}
		}
					
		// The vector always holds at least three entries, so toArray allocates a new array of the
		// exact size rather than filling the one-element array.
		return (CAL_TCurveData[])vDataVector.toArray(new CAL_TCurveData[1]);
	}
	
	/*
	 * Builds the graph properties (size, axis names, scales and grid).
	 * @see com.ralletor.bg.core.dgc.editor.CAL_TZoomableCurvesPanel#calcProperties()
	 */
	@Override
	protected CAL_TZoomableCurvesPanel_Properties calcProperties() {
		CAL_TZoomableCurvesPanel_Properties rProp = new CAL_TZoomableCurvesPanel_Properties();

		// The plot uses a single square size for every instance, taken from sPlotSize.
		rProp.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(sPlotSize));
		
		rProp.ChangeProp("AXIS_X_NAME", new String(getLocalizedString("XAxisName") + " (%)"));
		
		rProp.ChangeProp("AXIS_Y_NAME", new String(getLocalizedString("YAxisName") + " (%)"));
		rProp.ChangeProp("AXIS_Y_UNIT", new String("%%"));
		// Y data lives in 0..1 and is scaled by 100 for display, so 0.35 is labelled 35%, major
		// grid lines fall every 10% and minor ones every 1%.
		rProp.ChangeProp("AXIS_Y_SCALE", new Double(100));
		rProp.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
		rProp.ChangeProp("AXIS_Y_FRACTIONS_CUR)SOR", new Integer(1));
		// A cursor precision of 0.005 in data units equals half a percent on the displayed scale.
		rProp.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005));
		rProp.ChangeProp("AXIS_Y_MINIMUM", new Double(0));
		rProp.ChangeProp("AXIS_Y_MAXIMUM", new Double(1.));
		rProp.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
		rProp.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1));
		
		return rProp;
	}

	/*
	 * @see com.ralletor.bg.core.dgc.editor.PS_IModelChangedListener#modelOptionChanged(java.lang.String, java.lang.Object)
	 */
	public void modelOptionChanged(String prop, Object value) {
		// A zoom change carrying a non-Boolean value is ignored, while every other property name
		// triggers a full graph update.
		if (prop.equals("PropType_ZoomGraphChanged")) {
			if (value instanceof Boolean) {
				setZoomedIn(((Boolean)value).booleanValue());
			}
		}
		else {
			updateGraphs();	
		}
	}
}
