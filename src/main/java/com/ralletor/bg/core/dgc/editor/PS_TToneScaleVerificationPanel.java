/*
 * Shows tone-scale verification results for a measurement model. The first constructor shows
 * either a graph of grouped measured curves or a table of tone values. The second constructor
 * shows the graph and the table side by side, with a TVI checkbox under the graph. Each
 * constructor first checks whether the model has valid toleranced measurements. If it doesn't, the
 * constructor adds a single message label and returns, leaving the graph and table fields null,
 * which is why getNumGraphs and repaintGraphs test for null.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

class PS_TToneScaleVerificationPanel extends JPanel 
{
	private PS_TMeasuredGroupedCurvesGraphPanel mMeasurementGraphAllInks;
	/**
	 * Created only by the second constructor, so it stays null in panels built by the first.
	 */
	private JCheckBox mShowTVI;
	private PS_TMeasurementResultsModel mMeasurementResultsModel;
	private PS_TToneScaleVerificationTablePanel mToneVerificationTable;

	public PS_TToneScaleVerificationPanel( PS_TMeasurementResultsModel measurementResultModel, int graphSize, boolean showTable)
	{
		mMeasurementResultsModel = measurementResultModel;
		// Without valid toleranced measurements no graph or table is built, and the panel shows
		// only a fixed English message.
		if(!mMeasurementResultsModel.hasValidTolerancedMeasurements())
		{
			setOpaque(false);
			add(new JLabel("No valid measurements."));
			return;
		}
		mMeasurementGraphAllInks = new PS_TMeasuredGroupedCurvesGraphPanel(mMeasurementResultsModel,graphSize, true);
		// Both widgets are built even though only one is added below, so updateTableValues can
		// refresh the table whichever one is shown.
		mToneVerificationTable = new PS_TToneScaleVerificationTablePanel(mMeasurementResultsModel, true, 20);
		mMeasurementGraphAllInks.setShowTVI(true);
		setOpaque(false);
		setBorder( new EmptyBorder( 3, 3, 3, 3 ) );
        setLayout( new GridBagLayout() ); 
        GridBagConstraints c = new GridBagConstraints();
        // showTable decides which single component takes cell (0,0): false gives the graph, true
        // gives the table.
        if(!showTable)
        {
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.FIRST_LINE_START;
            add(mMeasurementGraphAllInks, c);
        }
        else
        {
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.FIRST_LINE_START;
            add(mToneVerificationTable, c);
        }
        // Fills the table from the model right after construction, using the TVI setting it was
        // built with.
        updateTableValues();
	}
	
	public int getNumGraphs()
	{
		int numGraphs = 0;
		// Stays zero when the constructor returned early and no graph exists.
		if(mMeasurementGraphAllInks!=null)numGraphs=mMeasurementGraphAllInks.getNumGraphs();
		return numGraphs;
	}
	
	public PS_TToneScaleVerificationPanel(PS_TMeasurementResultsModel measurementResultModel, int graphSize , int tableSize )
	{
		mMeasurementResultsModel = measurementResultModel;
		int maxGray = 270;
		if(!mMeasurementResultsModel.hasValidTolerancedMeasurements())
		{
			setOpaque(false);
			String msg = "";
			// The message depends on whether the model holds process colors or spot colors.
			if(mMeasurementResultsModel.isProcessColors())
			{
				msg = Loc.translate("dgceditor.prsync.verification.result.NotMeasured.ProcToneScaleWithTolNotMeasured");
			}
			else
			{
				msg = Loc.translate("dgceditor.prsync.verification.result.NotMeasured.SpotToneScaleWithTolNotMeasured");
			}
			add(new JLabel(msg));
			return;
		}
		mMeasurementGraphAllInks = new PS_TMeasuredGroupedCurvesGraphPanel(mMeasurementResultsModel, maxGray, false);
		mToneVerificationTable = new PS_TToneScaleVerificationTablePanel(mMeasurementResultsModel, true, tableSize);
		boolean defaultShowTVI= true;
		mMeasurementGraphAllInks.setShowTVI(defaultShowTVI);
		mShowTVI = new JCheckBox( Loc.translate("dgceditor.measure.ShowTVI"), defaultShowTVI );
		mShowTVI.setOpaque(false);
		// Toggling the checkbox pushes the same state to both the graph and the table, so the
		// curves and the table's metric labels and values switch between TVI and the relative
		// metric together.
		mShowTVI.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mMeasurementGraphAllInks.setShowTVI(mShowTVI.isSelected());
				mToneVerificationTable.updatePanel(mShowTVI.isSelected());
			}
		});
		JScrollPane olsp = new JScrollPane( mToneVerificationTable );
		olsp.setBackground(Color.WHITE);
		olsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		olsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		setOpaque(false);
		setBorder( new EmptyBorder( 3, 3, 3, 3 ) );
        setLayout( new GridBagLayout() ); 
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        // The graph sits at (0,0) and fills its cell. Its height is then pinned to 680 at its
        // preferred width by giving preferred, minimum and maximum the same size.
        c.fill = GridBagConstraints.BOTH;
        Dimension graphPrefDims = mMeasurementGraphAllInks.getPreferredSize();
        Dimension graphDims = new Dimension(graphPrefDims.width, 680);
        mMeasurementGraphAllInks.setPreferredSize(graphDims);
        mMeasurementGraphAllInks.setMaximumSize(graphDims);
        mMeasurementGraphAllInks.setMinimumSize(graphDims);
        add(mMeasurementGraphAllInks,c);
        c.fill = GridBagConstraints.NONE;
        // The checkbox goes under the graph in column 0 with 10 pixels above it. This changes the
        // insets object c already holds, so that inset carries over until the insets are replaced
        // below.
        c.gridy=1;
        c.insets.top = 10;
        add(mShowTVI,c);
        c.gridx=2;
        c.gridy=0;
        // The scroll pane spans rows 0 and 1 in column 2. weightx 1.0 gives its cell all spare
        // width, and with fill NONE the FIRST_LINE_END anchor pushes it to the top-right corner.
        c.weightx=1.0;
        c.weighty=0.0;
        c.gridheight=2;
        c.anchor = GridBagConstraints.FIRST_LINE_END;
        c.insets = new Insets(0 + 23, 10, 0, 0);
        c.fill = GridBagConstraints.NONE;
        Dimension olspPrefDims = olsp.getPreferredSize();
        // The height is the graph's 680 minus 46, giving 634, at the scroll pane's own preferred
        // width. A 23-pixel top inset plus a 5-pixel empty border move its top edge down.
        Dimension olspDims = new Dimension(olspPrefDims.width, graphDims.height - 46);
        olsp.setPreferredSize(olspDims);
        olsp.setMinimumSize(olspDims);
        olsp.setMaximumSize(olspDims);
        olsp.setBorder(BorderFactory.createEmptyBorder(5, 0 ,0 ,0 ));
        add( olsp, c);
        // Vertical glue in row 2 with weighty 1.0 takes all spare height, so the rows above stay
        // at the top.
        c.gridx=0;
        c.gridy=2;
        c.weightx=0.0;
        c.weighty=1.0;
        c.gridheight=1;
        add(Box.createVerticalGlue(),c);
	}
	
	public void updateTableValues()
	{
		// Delegates to the table, which re-reads its tone tables from the model using its current
		// TVI setting.
		mToneVerificationTable.updatePanel();
	}
	
	public void repaintGraphs()
	{
		// Does nothing when no graph was built.
		if(mMeasurementGraphAllInks!=null)mMeasurementGraphAllInks.repaintGraphs();
	}
}
