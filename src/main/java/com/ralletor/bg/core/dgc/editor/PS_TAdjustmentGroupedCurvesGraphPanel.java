package com.ralletor.bg.core.dgc.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The <b>PS_TAdjustmentGroupedCurvesGraphPanel</b> class represent a <b>CAdjustmentCurveGraphPanel</b> container
 * to display the <b>PS_TCurveModel</b>s associated with the model vector, two graphs per row.  <br>
 * 
 */
class PS_TAdjustmentGroupedCurvesGraphPanel extends JPanel {
	
	/** The measurement results data model. */
	private PS_TMeasurementResultsModel mMeasurementResultsModel;
	
	/** The size of every CAdjustmentCurveGraphPanel to create. */
	private int mGraphSize;
	
	/** Vector of CAdjustmentCurveGraphPanel items, one for each model in the PS_TMeasurementResultsModel vector. */
	private Vector<CAdjustmentCurveGraphPanel> mAdjustmentCurveGraphs;

	/**
	 * The constructor.
	 * 
	 * @param pInMeasurementResultsModel - The results data model to process. This is not the raw measurement 
	 * 		results data item, but a GUI specific data model representing the same.
	 * @param pInGraphSize - The size of every graph to create.
	 */
	public PS_TAdjustmentGroupedCurvesGraphPanel(PS_TMeasurementResultsModel pInMeasurementResultsModel, int pInGraphSize) {
		mMeasurementResultsModel = pInMeasurementResultsModel;
		mGraphSize = pInGraphSize;
		
		mAdjustmentCurveGraphs = new Vector<CAdjustmentCurveGraphPanel>();

		// One graph per curve model, in the order the model returns them, each sized pInGraphSize.
		for(PS_TCurveModel iCurve : mMeasurementResultsModel.getCurveModels()){
			CAdjustmentCurveGraphPanel graph = new CAdjustmentCurveGraphPanel(iCurve, mGraphSize);
			mAdjustmentCurveGraphs.add(graph);
		}

		layoutPanel();
	}
	
	/**
	 * This method will create the visual GUI and add the content from the now available data.
	 */
	private void layoutPanel(){
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx         = 0;
		c.gridy			= 0;
		c.anchor		= GridBagConstraints.FIRST_LINE_START;
		c.fill			= GridBagConstraints.BOTH;
		c.insets		= new Insets(0,0,0,0);
		
		// Even positions start a row in column 0. Odd positions go to column 1, then move to the
		// next row. With 5 graphs, rows 0 and 1 are full and the fifth sits alone at row 2, column
		// 0. No models gives an empty scroll pane.
		int curveCount = 0;
		for(CAdjustmentCurveGraphPanel pCurve : mAdjustmentCurveGraphs){
			if(curveCount % 2 == 0){
				c.gridx = 0;
				mainPanel.add(pCurve, c);
			}
			else{
				c.gridx++;
				mainPanel.add(pCurve, c);
				c.gridy++;
			}
			curveCount++;
		}

		JScrollPane mainScrollPane = new JScrollPane(mainPanel);
		mainScrollPane.setBackground(Color.WHITE);
		mainScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mainScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		mainScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// mainPanel is not opaque, so the viewport's white is what shows behind it.
		mainScrollPane.getViewport().setBackground(Color.WHITE);

    	setOpaque(false);
		setLayout(new BorderLayout());
		add(mainScrollPane, BorderLayout.CENTER);
	}
	
}
