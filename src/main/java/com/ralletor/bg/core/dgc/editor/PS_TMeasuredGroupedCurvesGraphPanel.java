/*
 * Shows a scrollable two-column grid of measured-curve graphs, one for each channel of a
 * PS_TMeasurementResultsModel that has measured data and is not a composed ink. The set of graphs
 * is fixed when the constructor reads the channel list. The options-handler calls for repaint and
 * TVI mode are forwarded to every sub-panel. The TVI state reported back is true when any
 * sub-panel shows TVI.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class PS_TMeasuredGroupedCurvesGraphPanel extends JPanel implements COptionsHandler {

	private PS_TMeasurementResultsModel mMeasurementResultsModel;
	private int mGraphSize;
	/**
	 * Follows the model's channel order, minus the skipped channels, and that order decides each
	 * graph's grid cell in layoutPanel.
	 */
	private Vector<CMeasuredCurveGraphPanel> mMeasuredGraphs;


	public PS_TMeasuredGroupedCurvesGraphPanel(PS_TMeasurementResultsModel aResModel, int aGraphSize) {
		mMeasurementResultsModel = aResModel;
		mGraphSize = aGraphSize;
		
		// create sub panels to show graphs
		mMeasuredGraphs = new Vector<CMeasuredCurveGraphPanel>();

		Iterator<PS_TChannelModel> lChs = mMeasurementResultsModel.getChannelModels().iterator();
		while( lChs.hasNext() )
		{
			PS_TChannelModel lChMs = lChs.next();
			// skip channels without measured data and composed inks
			if (!lChMs.hasMeasuredData()  || lChMs.isComposedInk())
				continue;
			CMeasuredCurveGraphPanel lGraph = new CMeasuredCurveGraphPanel(lChMs, mGraphSize, false);
			mMeasuredGraphs.add(lGraph);
		}
		
		
		layoutPanel( );
	}
	
	private void layoutPanel()
    {
        JPanel gPanel = new JPanel(new GridBagLayout());
        gPanel.setOpaque(false);
        
        GridBagConstraints gridBagCons1 = new GridBagConstraints();
        gridBagCons1.gridx = 0;
        gridBagCons1.gridy = 0;
        gridBagCons1.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagCons1.fill = GridBagConstraints.BOTH;
        gridBagCons1.insets = new Insets( 0,0,0,0);
        

        int i = 0;
        Iterator<CMeasuredCurveGraphPanel> lChs = mMeasuredGraphs.iterator();
        while( lChs.hasNext() )
        {
        	CMeasuredCurveGraphPanel lChP = lChs.next();
        	// Even positions start a row in column 0. Odd positions go to column 1 and then
        	// advance the row, so panels 0, 1 and 2 land at (0,0), (1,0) and (0,1).
        	if (i%2 == 0) { // first panel in cell
        		gridBagCons1.gridx = 0;
        		gPanel.add(lChP, gridBagCons1);
        	} else { // second panel in cell
        		gridBagCons1.gridx++;
        		gPanel.add(lChP, gridBagCons1);
            	gridBagCons1.gridy++;
        	}
        	++i;

        }
        
		// The grid is wrapped in a borderless, transparent scroll pane that fills the center, so
		// many channels scroll instead of growing the panel.
		JScrollPane lScrollPane = new JScrollPane( gPanel );
		lScrollPane.setBackground(Color.WHITE);
        lScrollPane.setOpaque(false);
        
        // show scroll bars only when needed
        lScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        lScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        lScrollPane.setBorder(BorderFactory.createEmptyBorder());
        lScrollPane.getViewport().setBackground( Color.WHITE );
        lScrollPane.getViewport().setOpaque( false );
        
        setOpaque(false);
        setLayout(new BorderLayout());
        add( lScrollPane, BorderLayout.CENTER );
        
    }
    
	@Override
	public void repaintGraphs() {

        Iterator<CMeasuredCurveGraphPanel> lChs = mMeasuredGraphs.iterator();
        while( lChs.hasNext() )
        {
        	CMeasuredCurveGraphPanel lChP = lChs.next();
        	lChP.repaintGraphs();
        }	
		
	}
    
	// not used here
	@Override
	public int opionChanged(CAL_TOptionsPanelID aID, boolean aValue) { return 0; }
	
	@Override
	public boolean getShowTVI() {
		// Returns true if at least one sub-panel is in TVI mode, and false when there are no
		// graphs.
		boolean lTVIWaz = false;
        Iterator<CMeasuredCurveGraphPanel> lChs = mMeasuredGraphs.iterator();
        while( lChs.hasNext() )
        {
        	CMeasuredCurveGraphPanel lChP = lChs.next();
        	if (lChP.getShowTVI()) lTVIWaz = true;
        }	
        return lTVIWaz;
	}

	@Override
	public void setShowTVI(boolean s) {
		
        // Sets the same mode on each sub-panel, so afterwards getShowTVI matches s whenever at
        // least one graph exists.
        Iterator<CMeasuredCurveGraphPanel> lChs = mMeasuredGraphs.iterator();
        while( lChs.hasNext() ) {
        	CMeasuredCurveGraphPanel lChP = lChs.next();
        	lChP.setShowTVI(s);
        }	
	}	
}
