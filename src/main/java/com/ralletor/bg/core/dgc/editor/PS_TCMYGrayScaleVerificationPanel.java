/*
 * Builds a Swing panel that reports CMY grayscale verification. It shows a table of measured and
 * desired L, a, b per tone step, with weighted delta L and delta Ch cells flagged against
 * tolerances, next to one or two curve graphs. The constructor formats the shared
 * PS_TGrayScaleVerificationData into string lists, wraps them in row components and lays them into
 * a scrollable grid. It then builds either separate a/b and weighted graphs or one combined graph.
 * The inner graph class picks its curves by EMCMYGraphType and sets the channel indices its
 * legends use. dataChanged refreshes whichever graphs exist, then reformats the table from the
 * same data object into the existing rows.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Without valid CMY data the panel holds only a message label and every field below stays null, so
 * there is no table or graph to refresh later.
 */
class PS_TCMYGrayScaleVerificationPanel extends JPanel
{
  /**
   * Shared with the graphs and reread by updateTable. It is null only when the constructor took
   * the no-data path, and updateTable tests for exactly that.
   */
  PS_TGrayScaleVerificationData  mGrayScaleData;

  /**
   * Only the graphs for the separateGraphs choice are created. With separate graphs the weighted
   * and a/b fields are set and the combined one is null; otherwise only the combined one is set.
   * That is why dataChanged null-checks each one.
   */
  CCMYGrayScaleGraph             mCmyGrayScaleGraph_Weighted;
  CCMYGrayScaleGraph             mCmyGrayScaleGraph_ab;
  CCMYGrayScaleGraph             mCmyGrayScaleGraph_abWeighted;

  /**
   * One row component per table column, each holding one formatted cell per measured tone. They
   * are kept as fields so updateTable can push new strings into them without rebuilding the
   * layout.
   */
  PS_TMRRow           mLValuesRow, mLDesiredRow;
  PS_TMRRow           maValuesRow, maDesiredRow;
  PS_TMRRow           mbValuesRow, mbDesiredRow;
  /**
   * The two delta rows also carry a per-cell out-of-tolerance flag list.
   */
  PS_TMRRow           mwDeltaChRow;
  PS_TMRRow           mwDeltaLRow;

  /**
   * Selects the curve set a CCMYGrayScaleGraph builds: 4 curves for a/b, 6 for weighted and all 10
   * for the combined graph.
   */
  public enum EMCMYGraphType
  {
    CMYGT_WEIGHTED,
    CMYGT_AB,
    CMYGT_ALL
  }

  //- Construction -------------------------------------------------------------------- public ---
    public PS_TCMYGrayScaleVerificationPanel( PS_TGrayScaleVerificationData grayScaleData, PS_TCMSProxy proxy, Color bgColor, int graphIdx, int graphWidth, boolean separateGraphs )
    {
      /* Create a small table showing the values of the CMY grayscale, and the graphs. */

      if( !grayScaleData.hasValidCMYData() )
      {
        // Without measured CMY data only this label is added. Returning here leaves mGrayScaleData
        // and all row and graph fields null, which makes updateTable and dataChanged do nothing.
        add( new JLabel( Loc.translate( "dgceditor.prsync.verification.CMYGrayScaleNotMeasured" ) ) );
        return;
      }

      // Set only after validation, so a non-null value means the table rows and graphs below were
      // built.
      mGrayScaleData = grayScaleData;

      BG_TDecimalRangeFormat labFormat = mGrayScaleData.getLabFormat();
      BG_TDecimalRangeFormat toneFormat = mGrayScaleData.getToneFormat();

      // Holds the formatted tone of every measured point; only its middle entries go into the tone
      // header column.
      ArrayList<String> toneList = new ArrayList<>();  // tone texts of the CMY points
      for( Point2D.Double toneValue : mGrayScaleData.mMeasuredPoints_L_CMY )
      {
        toneList.add( toneFormat.format( toneValue.x ) );
      }

      // first and last tone are shown as paper and solid
      ArrayList<String> toneListHeader = new ArrayList<>();
      // With two or more points the header is Paper, then toneList from index 1 to size-2, then
      // Solid, so it has one entry per value row. For 5 points at tones 0, 0.25, 0.5, 0.75 and 1,
      // the header reads Paper, the formatted 0.25, 0.5 and 0.75, then Solid. The first and last
      // labels replace those tones whatever their values are.
      toneListHeader.add( Loc.translate( "dgceditor.results.PAPER" ) );
      for( int idx = 1; idx < toneList.size() - 1; idx++ )
      {
        toneListHeader.add( toneList.get( idx ) );
      }
      toneListHeader.add( Loc.translate( "dgceditor.results.SOLID" ) );

      // Parallel lists with one entry per measured point, in the same order. The two Boolean lists
      // tell the delta rows which cells are out of tolerance.
      ArrayList<String> DesiredList_L = new ArrayList<>();
      ArrayList<String> DesiredList_a = new ArrayList<>();
      ArrayList<String> DesiredList_b = new ArrayList<>();
      ArrayList<String> DeltaChList = new ArrayList<>();
      ArrayList<String> DeltaList_L = new ArrayList<>();
      ArrayList<Boolean> DeltaChTol = new ArrayList<>();
      ArrayList<Boolean> DeltaTol_L = new ArrayList<>();

      ArrayList<String> MeasuredList_L = new ArrayList<>();
      ArrayList<String> MeasuredList_a = new ArrayList<>();
      ArrayList<String> MeasuredList_b = new ArrayList<>();

      double   toneValue;

      // The loop runs over the L points, so the a, b, desired and weighted-delta arrays are read
      // with the same idx and must be at least as long as mMeasuredPoints_L_CMY.
      for( int idx = 0; idx < mGrayScaleData.mMeasuredPoints_L_CMY.length; idx++ )
      {
        // The tone is the x coordinate of the L point. The test below treats it as a fraction
        // where 0 and 1 are the end points.
        toneValue = mGrayScaleData.mMeasuredPoints_L_CMY[ idx ].x;
        MeasuredList_L.add( labFormat.format( mGrayScaleData.mMeasuredPoints_L_CMY[ idx ].y ) );
        MeasuredList_a.add( labFormat.format( mGrayScaleData.mMeasuredPoints_A_CMY[ idx ].y ) );
        MeasuredList_b.add( labFormat.format( mGrayScaleData.mMeasuredPoints_B_CMY[ idx ].y ) );
        // The test is strictly inside (0, 1): tone 0.5 gets desired values and deltas, while tones
        // 0.0 and 1.0 go to the else branch. Both branches add exactly one entry to every list, so
        // all columns keep the same number of cells.
        if( toneValue > 0.0 && toneValue < 1.0 )
        {
          DesiredList_L.add( labFormat.format( mGrayScaleData.mDesiredPoints_L_CMY[ idx ].y ) );
          DesiredList_a.add( labFormat.format( mGrayScaleData.mDesiredPoints_A_CMY[ idx ].y ) );
          DesiredList_b.add( labFormat.format( mGrayScaleData.mDesiredPoints_B_CMY[ idx ].y ) );

          // The cell shows the weighted delta Ch at this tone, and the grayscale tolerances decide
          // from the same value whether the cell is flagged.
          double wDeltaCValue = mGrayScaleData.mWeightedDeltaChPoints_CMY[ idx ].y;
          DeltaChList.add( labFormat.format( wDeltaCValue ) );
          DeltaChTol.add( mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().IsOutOfTolerance_MaxWeightedDeltaCh_CMY( wDeltaCValue ) );

          // Same pattern for the weighted delta L: the formatted value and its out-of-tolerance
          // flag are added at the same position.
          double wDeltaEValue = mGrayScaleData.mWeightedDeltaLPoints_CMY[ idx ].y;
          DeltaList_L.add( labFormat.format( wDeltaEValue ) );
          DeltaTol_L.add( mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().IsOutOfTolerance_MaxWeightedDeltaL_CMY( wDeltaEValue ) );
        }
        else // we have paper and solid, so this is not part of the CMY grayscale tolerances anymore (but of the K)
        {
          // Placeholder texts keep the desired and delta lists as long as the measured lists.
          DesiredList_L.add( "--" );
          DesiredList_a.add( "--" );
          DesiredList_b.add( "--" );
          DeltaList_L.add( "--" );
          DeltaChList.add( "--" );
          DeltaChTol.add( false ); // don't show color patch for this cell
          DeltaTol_L.add( false ); // don't show color patch for this cell
        }
      }

      // Value columns are 30 pixels wide and delta columns 50. The same constants size the heading
      // labels below, so headings line up with their value rows.
      final int VALUE_CELL_WIDTH = 30;
      final int VALUE_CELL_OFFSET = 5;
      final int DELTA_CELL_WIDTH = 50;

      // Measured rows get no text color and no flags, and desired rows get gray to match the gray
      // L, a, b headings. Only the two delta rows get flag lists.
      mLValuesRow = new PS_TMRRow( MeasuredList_L, null, null, VALUE_CELL_OFFSET, VALUE_CELL_WIDTH, PS_TMRRow.eTableOrientation.TABLE_VERTICAL );
      mLDesiredRow = new PS_TMRRow( DesiredList_L, null, Color.GRAY, VALUE_CELL_OFFSET, VALUE_CELL_WIDTH, PS_TMRRow.eTableOrientation.TABLE_VERTICAL );
      maValuesRow = new PS_TMRRow( MeasuredList_a, null, null, VALUE_CELL_OFFSET, VALUE_CELL_WIDTH, PS_TMRRow.eTableOrientation.TABLE_VERTICAL );
      maDesiredRow = new PS_TMRRow( DesiredList_a, null, Color.GRAY, VALUE_CELL_OFFSET, VALUE_CELL_WIDTH, PS_TMRRow.eTableOrientation.TABLE_VERTICAL );
      mbValuesRow = new PS_TMRRow( MeasuredList_b, null, null, VALUE_CELL_OFFSET, VALUE_CELL_WIDTH, PS_TMRRow.eTableOrientation.TABLE_VERTICAL );
      mbDesiredRow = new PS_TMRRow( DesiredList_b, null, Color.GRAY, VALUE_CELL_OFFSET, VALUE_CELL_WIDTH, PS_TMRRow.eTableOrientation.TABLE_VERTICAL );
      // The tone header column is built with the wider delta cell width.
      PS_TMRHeader tmrHeader = new PS_TMRHeader( toneListHeader, VALUE_CELL_OFFSET, DELTA_CELL_WIDTH, PS_TMRHeader.eTableOrientation.TABLE_VERTICAL );
      mwDeltaChRow = new PS_TMRRow( DeltaChList, DeltaChTol, null, VALUE_CELL_OFFSET, DELTA_CELL_WIDTH, PS_TMRRow.eTableOrientation.TABLE_VERTICAL );
      mwDeltaLRow = new PS_TMRRow( DeltaList_L, DeltaTol_L, null, VALUE_CELL_OFFSET, DELTA_CELL_WIDTH, PS_TMRRow.eTableOrientation.TABLE_VERTICAL );

      // create table panel for CMY grayscale values
      JPanel CMYGrayScaleTablePanel = new JPanel();
      // Opaque and painted in bgColor, so the table shows the given background rather than the
      // parent's.
      CMYGrayScaleTablePanel.setOpaque( true );
      CMYGrayScaleTablePanel.setBackground( bgColor );

      final int BORDER_SIZE = 2;
      CMYGrayScaleTablePanel.setBorder( new EmptyBorder( BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE ) );

      // Table grid: row 0 holds the title across all columns, row 2 the Measured and Desired group
      // headings, row 3 the column headings and row 4 the value rows. Column 0 is tone, 1 to 3 are
      // measured L a b, 4 to 6 desired L a b, 7 delta L and 8 delta Ch. No component is placed in
      // row 1.
      CMYGrayScaleTablePanel.setLayout( new BG_TPackedGridBagLayout( false, true ) );
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.insets = new Insets( 0, 0, 0, 0 );
      gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints2.gridx = 0;
      gridBagConstraints2.gridy = 0;
      gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
      // gridwidth REMAINDER makes the title patch span every column of the table.
      CMYGrayScaleTablePanel.add( new PS_TMRColorPatch( Color.GRAY, Loc.translate( "dgceditor.results.Verification.GrayScales.CMYTable" ) ), gridBagConstraints2 );
      // measured values (L, a, b) and desired (L, a, b) are placed in the header Row, three Cells each
      gridBagConstraints2 = new GridBagConstraints();
      // The Measured heading spans columns 1 to 3, over the three measured value columns.
      gridBagConstraints2.gridx = 1;
      gridBagConstraints2.gridy = 2;
      gridBagConstraints2.gridwidth = 3;
      CMYGrayScaleTablePanel.add( new JLabel( Loc.translate( "dgceditor.results.Verification.GrayScales.Measured" ), SwingConstants.CENTER ), gridBagConstraints2 );
      gridBagConstraints2 = new GridBagConstraints();
      // The Desired heading spans columns 4 to 6, over the desired value columns.
      gridBagConstraints2.gridx = 4;
      gridBagConstraints2.gridy = 2;
      gridBagConstraints2.gridwidth = 3;
      CMYGrayScaleTablePanel.add( new JLabel( Loc.translate( "dgceditor.results.Verification.GrayScales.Desired" ), SwingConstants.CENTER ), gridBagConstraints2 );

      gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.gridx = 0;
      gridBagConstraints2.gridy = 3;
      gridBagConstraints2.gridwidth = 1;
      CMYGrayScaleTablePanel.add( new JLabel( Loc.translate( "dgceditor.prsync.setup.processcolors.curveProperties.Tone" ), SwingConstants.CENTER ), gridBagConstraints2 );

      // Fresh constraints start the L a b headings at column 1. Each label's preferred width is
      // forced to the value cell width so the heading is as wide as the row below it.
      gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.gridx = 1;
      gridBagConstraints2.gridy = 3;
      JLabel aLabel = new JLabel( "L", SwingConstants.CENTER );
      aLabel.setPreferredSize( new Dimension( VALUE_CELL_WIDTH, aLabel.getPreferredSize().height ) );
      CMYGrayScaleTablePanel.add( aLabel, gridBagConstraints2 );
      // The same constraints object moves one column per heading label.
      gridBagConstraints2.gridx++; // increment from previous position
      aLabel = new JLabel( "a", SwingConstants.CENTER );
      aLabel.setPreferredSize( new Dimension( VALUE_CELL_WIDTH, aLabel.getPreferredSize().height ) );
      CMYGrayScaleTablePanel.add( aLabel, gridBagConstraints2 );
      gridBagConstraints2.gridx++; // increment from previous position
      aLabel = new JLabel( "b", SwingConstants.CENTER );
      aLabel.setPreferredSize( new Dimension( VALUE_CELL_WIDTH, aLabel.getPreferredSize().height ) );
      CMYGrayScaleTablePanel.add( aLabel, gridBagConstraints2 );

      gridBagConstraints2.gridx++; // increment from previous position
      // A left inset of 8 is given only to the first desired column and reset right after. This
      // matches the gap given to the desired L value row, so headings stay over their values.
      gridBagConstraints2.insets = new Insets( 0, 8, 0, 0 );
      aLabel = new JLabel( "L", SwingConstants.CENTER );
      aLabel.setPreferredSize( new Dimension( VALUE_CELL_WIDTH, aLabel.getPreferredSize().height ) );
      aLabel.setForeground( Color.GRAY );
      CMYGrayScaleTablePanel.add( aLabel, gridBagConstraints2 );
      gridBagConstraints2.gridx++; // increment from previous position
      gridBagConstraints2.insets = new Insets( 0, 0, 0, 0 );
      aLabel = new JLabel( "a", SwingConstants.CENTER );
      aLabel.setPreferredSize( new Dimension( VALUE_CELL_WIDTH, aLabel.getPreferredSize().height ) );
      aLabel.setForeground( Color.GRAY );
      CMYGrayScaleTablePanel.add( aLabel, gridBagConstraints2 );
      gridBagConstraints2.gridx++; // increment from previous position
      aLabel = new JLabel( "b", SwingConstants.CENTER );
      aLabel.setPreferredSize( new Dimension( VALUE_CELL_WIDTH, aLabel.getPreferredSize().height ) );
      aLabel.setForeground( Color.GRAY );
      CMYGrayScaleTablePanel.add( aLabel, gridBagConstraints2 );

      gridBagConstraints2.gridx++; // increment from previous position
      // The delta headings go in columns 7 and 8 at the wider delta width, in the same order as
      // the delta L and delta Ch rows placed below.
      aLabel = new JLabel( Loc.translate( "dgceditor.results.graph.dL.label" ), SwingConstants.CENTER );
      aLabel.setPreferredSize( new Dimension( DELTA_CELL_WIDTH, aLabel.getPreferredSize().height ) );
      CMYGrayScaleTablePanel.add( aLabel, gridBagConstraints2 );
      gridBagConstraints2.gridx++; // increment from previous position
      aLabel = new JLabel( Loc.translate( "dgceditor.results.graph.dCh.label" ), SwingConstants.CENTER );
      aLabel.setPreferredSize( new Dimension( DELTA_CELL_WIDTH, aLabel.getPreferredSize().height ) );
      CMYGrayScaleTablePanel.add( aLabel, gridBagConstraints2 );

      // Row 4, column 0 takes the tone header. The 5 pixel top inset is repeated on every value
      // row so all columns start level.
      gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.gridx = 0;
      gridBagConstraints2.gridy = 4;
      gridBagConstraints2.gridwidth = 1;
      gridBagConstraints2.insets = new Insets( 5, 0, 0, 0 );
      gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints2.fill = GridBagConstraints.NONE;
      CMYGrayScaleTablePanel.add( tmrHeader, gridBagConstraints2 );

      gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.fill = GridBagConstraints.NONE;
      gridBagConstraints2.anchor = GridBagConstraints.CENTER;
      gridBagConstraints2.insets = new Insets( 5, 0, 0, 0 );
      gridBagConstraints2.gridx = 1;
      gridBagConstraints2.gridy = 4;
      gridBagConstraints2.gridwidth = 1;
      // Value rows fill columns 1 to 8 of row 4 in the same order as the headings in row 3.
      CMYGrayScaleTablePanel.add( mLValuesRow, gridBagConstraints2 );
      gridBagConstraints2.gridx++;
      CMYGrayScaleTablePanel.add( maValuesRow, gridBagConstraints2 );
      gridBagConstraints2.gridx++;
      CMYGrayScaleTablePanel.add( mbValuesRow, gridBagConstraints2 );
      gridBagConstraints2.gridx++;
      gridBagConstraints2.insets = new Insets( 5, 8, 0, 0 );  // gap between measured and desired columns
      CMYGrayScaleTablePanel.add( mLDesiredRow, gridBagConstraints2 );
      gridBagConstraints2.gridx++;
      gridBagConstraints2.insets = new Insets( 5, 0, 0, 0 );
      CMYGrayScaleTablePanel.add( maDesiredRow, gridBagConstraints2 );
      gridBagConstraints2.gridx++;
      CMYGrayScaleTablePanel.add( mbDesiredRow, gridBagConstraints2 );
      gridBagConstraints2.gridx++;
      // Delta L goes in column 7 and delta Ch in column 8, matching the heading order even though
      // the rows were created in the reverse order.
      CMYGrayScaleTablePanel.add( mwDeltaLRow, gridBagConstraints2 );
      gridBagConstraints2.gridx++;
      CMYGrayScaleTablePanel.add( mwDeltaChRow, gridBagConstraints2 );

      // filler taking the remaining space
      gridBagConstraints2.weightx = 1.0;
      gridBagConstraints2.weighty = 1.0;
      // The filler sits one row down and one column past the last value row (row 5, column 9), so
      // its weights absorb spare space without widening any data column.
      gridBagConstraints2.gridy++;
      gridBagConstraints2.gridx++;
      gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
      CMYGrayScaleTablePanel.add( new JLabel( "" ), gridBagConstraints2 );

      // This runs after all children are added, so the preferred size covers the whole table.
      // Pinning the maximum and minimum to it stops the layout from stretching or squeezing the
      // table.
      CMYGrayScaleTablePanel.setMaximumSize( CMYGrayScaleTablePanel.getPreferredSize() );
      CMYGrayScaleTablePanel.setMinimumSize( CMYGrayScaleTablePanel.getPreferredSize() );
      JScrollPane sPane1 = new JScrollPane( CMYGrayScaleTablePanel );
      sPane1.setBackground( bgColor );
      // Horizontal scrolling is off, so the width reserved below must fit the whole table.
      sPane1.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
      sPane1.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
      // The preferred and minimum widths are widened by the vertical scrollbar width, so a visible
      // bar does not take space from the table. For instance, a 400 pixel pane with a 17 pixel bar
      // becomes 417 pixels wide.
      int widthVScroll = sPane1.getVerticalScrollBar().getPreferredSize().width;
      Dimension psize = sPane1.getPreferredSize();
      Dimension newSize = new Dimension( psize.width + widthVScroll, psize.height );
      sPane1.setPreferredSize( newSize );
      sPane1.setMinimumSize( newSize );
      MatteBorder border1 = new MatteBorder( 1, 1, 1, 1, Color.LIGHT_GRAY );
      sPane1.setBorder( border1 );


      // Outer grid: column 0 holds the graphs, column 1 a 50 pixel strut and column 2 the
      // scrollable table spanning two rows.
      setOpaque( false );
      setBorder( new EmptyBorder( 3, 3, 3, 3 ) );
      setLayout( new GridBagLayout() );
      GridBagConstraints gridBagConstraints3 = new GridBagConstraints();

      // Separate mode stacks the a/b graph in row 0 over the weighted graph in row 1. Combined
      // mode uses one graph two rows tall, so both cases fill the two-row span the table covers.
      if( separateGraphs )  // make 2 graph panels (and legend panels)
      {
        mCmyGrayScaleGraph_ab = new CCMYGrayScaleGraph( mGrayScaleData, proxy, separateGraphs, EMCMYGraphType.CMYGT_AB, bgColor, graphWidth );
        mCmyGrayScaleGraph_Weighted = new CCMYGrayScaleGraph( mGrayScaleData, proxy, separateGraphs, EMCMYGraphType.CMYGT_WEIGHTED, bgColor, graphWidth );
        mCmyGrayScaleGraph_abWeighted = null; // not used

        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.gridwidth = 1;
        gridBagConstraints3.gridheight = 1;
        gridBagConstraints3.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints3.fill = GridBagConstraints.NONE;
        // GridBagLayout copies the constraints when a component is added, so the same object can
        // be changed and reused for the next component.
        add( mCmyGrayScaleGraph_ab, gridBagConstraints3 );
        gridBagConstraints3.gridy = 1;  // weighted graph below
        add( mCmyGrayScaleGraph_Weighted, gridBagConstraints3 );
      }
      else
      {                                                                               // separateGraphs == false; so in a single graph show everything( ab + weighed )
        mCmyGrayScaleGraph_abWeighted = new CCMYGrayScaleGraph( mGrayScaleData, proxy, separateGraphs, EMCMYGraphType.CMYGT_ALL, bgColor, graphWidth );
        mCmyGrayScaleGraph_Weighted = null;
        mCmyGrayScaleGraph_ab = null; // not used

        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.gridwidth = 1;
        gridBagConstraints3.gridheight = 2;
        gridBagConstraints3.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints3.fill = GridBagConstraints.NONE;
        add( mCmyGrayScaleGraph_abWeighted, gridBagConstraints3 );
      }

      // The strut keeps gridy and gridheight from the branch above: row 1 with height 1 in
      // separate mode, row 0 with height 2 in combined mode.
      gridBagConstraints3.gridx = 1;
      gridBagConstraints3.weightx = 0.0; // don't grow horizontally
      add( Box.createHorizontalStrut( 50 ), gridBagConstraints3 );

      gridBagConstraints3.gridheight = 2;  // cover both "ab" and "Weighted" rows
      gridBagConstraints3.gridx = 2;
      gridBagConstraints3.gridy = 0;
      // With both weights at 1 the table cell takes all spare space. Fill NONE with FIRST_LINE_END
      // keeps the table at its own size in that cell's top right corner.
      gridBagConstraints3.weighty = 1.0; // fill full height
      gridBagConstraints3.weightx = 1.0; // fill full width
      gridBagConstraints3.anchor = GridBagConstraints.FIRST_LINE_END;
      gridBagConstraints3.fill = GridBagConstraints.NONE;
      add( sPane1, gridBagConstraints3 );
    }

  //- CCMYGrayScaleGraph --------------------------------------------------------------------------
    class CCMYGrayScaleGraph extends CAL_TZoomableCurvesPanel_ExtraPanels
    {
      /**
       * Same data object as the outer panel. getCurvesData reads measured, desired and weighted
       * points, tolerances and averages from it.
       */
      private PS_TGrayScaleVerificationData  mGrayScaleData;
      /**
       * Graph size taken from the outer panel's graphWidth and passed on as NORMAL_GRAPH_SIZE in
       * calcProperties.
       */
      private int                            mPlotSize;

      /**
       * Curve array built by getCurvesData and passed to initData and the legend builders. Its
       * length depends on mGraphType.
       */
      private CAL_TCurveData[]               mCMYGrayScaleCurveData      = null;

      /**
       * Legend text per curve, parallel to mCMYGrayScaleCurveData and filled by getCurvesData.
       */
      String[]                               mGraphLegendNames = null;
      private EMCMYGraphType                 mGraphType;

      /**
       * These initial values are only defaults; getCurvesData reassigns them per graph type. For
       * the combined graph: a 0, desired a 1, b 2, desired b 3, weighted delta L 4, its average 5,
       * its tolerance 6, weighted delta Ch 7, its average 8, its tolerance 9. For the weighted
       * graph the delta indices start at 0 instead.
       */
      public int IdxChannel_A                =  0;
      public int IdxChannel_A_Desired        =  1;
      public int IdxChannel_B                =  2;
      public int IdxChannel_B_Desired        =  3;
      public int IdxChannel_wDL_CMY          =  4;
      public int IdxChannel_Max_wDL_Tol_CMY  =  5;
      public int IdxChannel_Avg_wDL_CMY      =  6;
      public int IdxChannel_wCh_CMY          =  7;
      public int IdxChannel_Max_wCh_Tol_CMY =  8;
      public int IdxChannel_Avg_wCh_CMY      =  9;

      //- Construction -------------------------------------------------------------------- public ---
        public CCMYGrayScaleGraph( PS_TGrayScaleVerificationData grayScaleData, PS_TCMSProxy proxy, boolean separateGraphs, EMCMYGraphType graphType, Color bgColor, int graphWidth )
        {
          // The background color goes to the base class and is read back as mBackGroundColor for
          // the title, graph and legends.
          super( bgColor );
          mGraphType = graphType;  // must be set before curve creation
          // mPlotSize and mGrayScaleData must also be set before createCMYContents, because
          // calcProperties and getCurvesData read them.
          mPlotSize = graphWidth;
          mGrayScaleData = grayScaleData;
          createCMYContents( proxy, separateGraphs );
        }

      //- Creation ------------------------------------------------------------------ private ---
        private void createCMYContents( PS_TCMSProxy proxy, boolean separateGraphs )
        {
          // The order matters. Properties come first, then curve data, which also sets the channel
          // indices and legend names. Then visibility changes, then initData, and only then the
          // legends, which use those indices.
          CAL_TZoomableCurvesPanel_Properties properties = calcProperties();

          mCMYGrayScaleCurveData = getCurvesData(properties);

          String title = "";

          // Separate graphs get a title per type, and any type other than weighted gets the a/b
          // title.
          if( separateGraphs )
          {
            if( mGraphType == EMCMYGraphType.CMYGT_WEIGHTED )
            {
              title = Loc.translate( "dgceditor.prsync.report.CMYGrayScaleGraphTitle_weighted" );
            }
            else
            {
              title = Loc.translate( "dgceditor.prsync.report.CMYGrayScaleGraphTitle_ab" );
            }
          }
          else
          {
            // Combined mode hides the four a/b curves before initData, so at first only the
            // weighted curves show. The outer panel builds graphs only after hasValidCMYData has
            // passed, so the curve array is not null here.
            mCMYGrayScaleCurveData[IdxChannel_A].setVisible(false);
            mCMYGrayScaleCurveData[IdxChannel_A_Desired].setVisible(false);
            mCMYGrayScaleCurveData[IdxChannel_B].setVisible(false);
            mCMYGrayScaleCurveData[IdxChannel_B_Desired].setVisible(false);

            title = Loc.translate( "dgceditor.prsync.verification.results.CMYGrayScaleGraphTitle" );
          }

          // Hands the properties and curves to the base panel. The graph component added below is
          // taken from mZoomableCurvesPanel after this call.
          initData(  properties, mCMYGrayScaleCurveData, false, false );

          JPanel titleP = new JPanel();
          BoxLayout boxLayout = new BoxLayout( titleP, BoxLayout.Y_AXIS );
          titleP.setLayout( boxLayout );
          JLabel titleL = new JLabel( title );
          titleP.add( titleL );
          // Graph layout: the title in row 0 across all columns, the graph in columns 0 and 1 over
          // rows 1 and 2, then the legend lines one per row from row 3 down.
          setLayout( new GridBagLayout() );
          GridBagConstraints g = new GridBagConstraints();

          g.anchor = GridBagConstraints.FIRST_LINE_START;
          g.insets = new Insets( 0, 0, 0, 0 );
          setBackground( mBackGroundColor );

          g.gridx = 0; g.gridy = 0;
          g.gridwidth = GridBagConstraints.REMAINDER; titleP.setBackground( mBackGroundColor ); add( titleP, g );

          g.gridx = 0; g.gridy = 1;
          g.gridwidth = 2;
          g.gridheight = 2;
          mZoomableCurvesPanel.setBackground( mBackGroundColor );
          add( mZoomableCurvesPanel.getGraphComponent(), g );

          int LEGEND_SIZE = 100;  // pixels per legend line
          int DELTA_LEFT = 37;    // left indent of the legend

          if( !separateGraphs )   // immediately on right side of the graph
          {
            // Only the combined graph gets this legend. It is fixed at 120 pixels wide, built from
            // the base panel's curve change listener, and placed in column 2 beside the graph with
            // a 4 pixel top inset.
            CAL_TLegend legend = new CAL_TLegend( getCurveChangeListener(), true );
            Dimension size = new Dimension( 120, legend.getPreferredSize().height );  // 120 = width
            legend.setPreferredSize( size );
            legend.setMaximumSize( size );
            legend.setMinimumSize( size );
            g.gridx = 2;
            g.gridy = 1;
            g.gridwidth = 1;
            g.gridheight = 2;
            g.insets.top = 4;
            legend.setBackground( mBackGroundColor );
            add( legend, g );

            // Four legend lines go below the graph, each built from a pair of channel indices.
            // They pair a with desired a, b with desired b, delta L with its tolerance, and delta
            // Ch with index 0. Each line is indented 37 pixels.
            JPanel legend1 = CAL_TLegend.createLegend( mCMYGrayScaleCurveData, mGraphLegendNames, IdxChannel_A, IdxChannel_A_Desired, LEGEND_SIZE );
            JPanel legend2 = CAL_TLegend.createLegend( mCMYGrayScaleCurveData, mGraphLegendNames, IdxChannel_B, IdxChannel_B_Desired, LEGEND_SIZE );
            JPanel legend3 = CAL_TLegend.createLegend( mCMYGrayScaleCurveData, mGraphLegendNames, IdxChannel_wDL_CMY, IdxChannel_Max_wDL_Tol_CMY, LEGEND_SIZE );
            JPanel legend4 = CAL_TLegend.createLegend( mCMYGrayScaleCurveData, mGraphLegendNames, IdxChannel_wCh_CMY, 0, LEGEND_SIZE );
            legend1.setBorder( new EmptyBorder( 0, DELTA_LEFT, 0, 0 ) );
            legend2.setBorder( new EmptyBorder( 0, DELTA_LEFT, 0, 0 ) );
            legend3.setBorder( new EmptyBorder( 0, DELTA_LEFT, 0, 0 ) );
            legend4.setBorder( new EmptyBorder( 0, DELTA_LEFT, 0, 0 ) );

            g.gridx = 0;
            g.gridy = 3;
            g.gridwidth = GridBagConstraints.REMAINDER;
            g.gridheight = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            add( legend1, g );  // bottom
            g.gridy++;
            add( legend2, g );  // bottom
            g.gridy++;
            add( legend3, g );  // bottom
            g.gridy++;
            add( legend4, g );  // bottom
          } // if( !separateGraphs )
          else
          {
            if( mGraphType == EMCMYGraphType.CMYGT_AB )
            {
              // The a/b graph lists a with desired a, and b with index 0.
              JPanel legend1 = CAL_TLegend.createLegend( mCMYGrayScaleCurveData, mGraphLegendNames, IdxChannel_A, IdxChannel_A_Desired, LEGEND_SIZE );
              JPanel legend2 = CAL_TLegend.createLegend( mCMYGrayScaleCurveData, mGraphLegendNames, IdxChannel_B, 0, LEGEND_SIZE );
              legend1.setBorder( new EmptyBorder( 0, DELTA_LEFT, 0, 0 ) );
              legend2.setBorder( new EmptyBorder( 0, DELTA_LEFT, 0, 0 ) );
              g.gridx = 0;
              g.gridy = 3;
              g.gridwidth = GridBagConstraints.REMAINDER;
              g.gridheight = 1;
              g.fill = GridBagConstraints.HORIZONTAL;
              add( legend1, g );  // bottom left
              g.gridy++;
              add( legend2, g );  // bottom left
            }
            else  // weighted
            {
              // The weighted graph lists each weighted delta with its own tolerance curve.
              JPanel legend3 = CAL_TLegend.createLegend( mCMYGrayScaleCurveData, mGraphLegendNames, IdxChannel_wDL_CMY, IdxChannel_Max_wDL_Tol_CMY, LEGEND_SIZE );
              JPanel legend4 = CAL_TLegend.createLegend( mCMYGrayScaleCurveData, mGraphLegendNames, IdxChannel_wCh_CMY, IdxChannel_Max_wCh_Tol_CMY, LEGEND_SIZE );
              legend3.setBorder( new EmptyBorder( 0, DELTA_LEFT, 0, 0 ) );
              legend4.setBorder( new EmptyBorder( 0, DELTA_LEFT, 0, 0 ) );
              g.gridx = 0;
              g.gridy = 3;
              g.gridwidth = GridBagConstraints.REMAINDER;
              g.gridheight = 1;
              g.fill = GridBagConstraints.HORIZONTAL;
              add( legend3, g );  // bottom left
              g.gridy++;
              add( legend4, g );  // bottom left
            }
          }
        }

        @Override
        protected CAL_TZoomableCurvesPanel_Properties calcProperties( )
        {
          // The axes are fixed: y runs from -20 to 20 for every graph type, with a minor grid
          // every 1 and a major grid every 5, giving 8 major divisions. The cursor reads to 0.1
          // with one fraction digit.
          CAL_TZoomableCurvesPanel_Properties properties = new CAL_TZoomableCurvesPanel_Properties();

          properties.ChangeProp("NORMAL_GRAPH_SIZE", mPlotSize);
          // The x axis label is the localized tone name plus " (%)"; the y axis has no name or
          // unit.
          properties.ChangeProp("AXIS_X_NAME", new String( "" + Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Tone") + " (%)" ));

          properties.ChangeProp( "AXIS_Y_NAME", new String( "" ));
          properties.ChangeProp( "AXIS_Y_UNIT", new String( "" ));
          properties.ChangeProp( "AXIS_Y_SCALE", 1.0d);
          properties.ChangeProp( "AXIS_Y_MINIMUM", -20.0d );  // wDe height and a/b height take fixed values
          properties.ChangeProp( "AXIS_Y_MAXIMUM", 20.0d );

          properties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", 1.0d );
          properties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", 5.0d );
          properties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", 1);
          properties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", 1);
          properties.ChangeProp("AXIS_Y_PRECISION_CURSOR", 0.1d);
          return properties;
        }

        @Override
        protected CAL_TCurveData[] getCurvesData( CAL_TZoomableCurvesPanel_Properties pProperties )
        {
          // Returns null without valid CMY data; createCMYContents reaches this only from a panel
          // that already checked.
          if( !mGrayScaleData.hasValidCMYData() )
          {
            return null;
          }

          // -1 means no marker. The desired a/b curves get a transition or end point only when the
          // value is 0 or more.
          double transitionPoint = -1.0;
          double endPoint = -1.0;

          PSC_ICalculateOptions opts = mGrayScaleData.getMeasurement().getCalculateOptions();

          // FEATHER_OFF uses the feather start as the transition point and the feather end as the
          // end point. Each falls back to -1 unless it lies in [0, 1): a start of 0.8 is kept,
          // while 1.0 or -0.2 becomes -1. Modes other than the two tested here leave both at -1.
          if( opts.getGrayControlMode() == PSC_ICalculateOptions.eGrayControlMode.FEATHER_OFF )
          {
            transitionPoint = opts.getGrayFeatherStart();

            if( transitionPoint< 0 || transitionPoint>=1 ) { transitionPoint = -1; }

            endPoint = opts.getGrayFeatherEnd();

            if( endPoint< 0 || endPoint>=1 ) { endPoint= -1; }
          }
          else if( opts.getGrayControlMode() == PSC_ICalculateOptions.eGrayControlMode.USECMYSOLID )
          {
            // feather start should be ignored
            transitionPoint = opts.getGrayFeatherEnd();

            // In USECMYSOLID mode the feather end becomes the transition point and endPoint stays
            // -1, so the desired curves get no end point.
            if( transitionPoint< 0 || transitionPoint>=1 )  { transitionPoint = -1; }
          }

          // Curve counts are 4 for a/b, 6 for weighted and 10 for combined; the initial 10 equals
          // the combined count.
          int curveCount = 10;
          switch( mGraphType )
          {
            case CMYGT_WEIGHTED:
              curveCount = 6;
              break;
            case CMYGT_AB:
              curveCount = 4;
              break;
            case CMYGT_ALL:
              curveCount = 10;
              break;
          }
          CAL_TCurveData[] curveData = new CAL_TCurveData[curveCount];

          // Same length and indices as curveData, so curve i and legend name i describe the same
          // curve.
          mGraphLegendNames = new String[curveCount];

          // Stays 0 for the weighted graph, so its curves start at index 0. The a/b block below
          // raises it to 4.
          int nextFreeIdx = 0;  // first index after the a/b curves

          if( mGraphType == EMCMYGraphType.CMYGT_AB || mGraphType == EMCMYGraphType.CMYGT_ALL )
          {
            // measured and desired a* and b* curves
            IdxChannel_A = 0;
            IdxChannel_A_Desired = 1;
            IdxChannel_B = 2;
            IdxChannel_B_Desired = 3;
            nextFreeIdx = IdxChannel_B_Desired + 1;

            Color colorRed = Color.red;
            String serieName = "CMY a*";
            // Measured curves pass true and desired curves false as the last argument. Measured
            // and desired share the series name and color per channel, and the legend names tell
            // them apart.
            curveData[IdxChannel_A] = new CAL_TCurveData( serieName, mGrayScaleData.mMeasuredPoints_A_CMY, colorRed, true );
            mGraphLegendNames[IdxChannel_A] = new String( "a*" );
            // The desired curves use the mDesiredCurvePoints arrays, not the mDesiredPoints arrays
            // the table shows.
            Point2D.Double[] aLabTargetValues = mGrayScaleData.mDesiredCurvePoints_A_CMY;
            curveData[IdxChannel_A_Desired] = new CAL_TCurveData( serieName, aLabTargetValues, colorRed, false );
            mGraphLegendNames[IdxChannel_A_Desired] = new String( "Desired a*" );
            // The markers are applied only for values that survived the mode checks above.
            if( transitionPoint >=0 ) { curveData[IdxChannel_A_Desired].setTransitionPoint( transitionPoint ); }
            if( endPoint >=0 ) { curveData[IdxChannel_A_Desired].setEndPoint( endPoint ); }

            // Blue

            Color colorBlue = Color.blue;
            serieName = "CMY b*";
            curveData[IdxChannel_B] = new CAL_TCurveData( serieName, mGrayScaleData.mMeasuredPoints_B_CMY, colorBlue, true );
            mGraphLegendNames[IdxChannel_B] = new String( "b*" );
            Point2D.Double[] bLabTargetValues = mGrayScaleData.mDesiredCurvePoints_B_CMY;
            curveData[IdxChannel_B_Desired] = new CAL_TCurveData( serieName, bLabTargetValues, colorBlue, false );
            mGraphLegendNames[IdxChannel_B_Desired] = new String( "Desired b*" );
            if( transitionPoint >=0 ) { curveData[IdxChannel_B_Desired].setTransitionPoint( transitionPoint ); }
            if( endPoint >=0 ) { curveData[IdxChannel_B_Desired].setEndPoint( endPoint ); }
          }

          if( mGraphType == EMCMYGraphType.CMYGT_WEIGHTED || mGraphType == EMCMYGraphType.CMYGT_ALL )
          {
            // Offsets from nextFreeIdx: value, average and tolerance for delta L, then the same
            // three for delta Ch. That gives 4 to 9 in the combined graph and 0 to 5 in the
            // weighted graph.
            IdxChannel_wDL_CMY = nextFreeIdx + 0;
            IdxChannel_Avg_wDL_CMY = nextFreeIdx + 1;  // averaged wDL
            IdxChannel_Max_wDL_Tol_CMY = nextFreeIdx + 2;  // toleranced wDL
            IdxChannel_wCh_CMY = nextFreeIdx + 3;
            IdxChannel_Avg_wCh_CMY = nextFreeIdx + 4;  // averaged wDCh
            IdxChannel_Max_wCh_Tol_CMY = nextFreeIdx + 5;  // toleranced wDCh
            float[] dashSpace = { 5, 5 };
            // A 1 pixel stroke dashed 5 on and 5 off, shared by the two average lines.
            final BasicStroke AVG_STROKE = new BasicStroke( 1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashSpace, 0 );

            Point2D.Double[] averageValues = new Point2D.Double[2];
            Point2D.Double[] toleranceValues = new Point2D.Double[2];

            Color colorBlack = Color.BLACK;
            String serieName = Loc.translate( "dgceditor.results.graph.dL.label" ) + " CMY";
            mGraphLegendNames[IdxChannel_wDL_CMY]= serieName;
            curveData[IdxChannel_wDL_CMY] = new CAL_TCurveData( serieName, mGrayScaleData.mWeightedDeltaLPoints_CMY, colorBlack, true );

            mGraphLegendNames[IdxChannel_Max_wDL_Tol_CMY] = new String( Loc.translate( "dgceditor.prsync.GrayBalanceMeas.MaxWeightedDeltaL_CMY_Tol_LBL" ) );
            // The tolerance curve gets no points, only the band set below.
            curveData[IdxChannel_Max_wDL_Tol_CMY] = new CAL_TCurveData( serieName, null, colorBlack, false );

            double maxdE_Tol = mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().getGrayBalanceToleranceMaxWeightedDeltaL_CMY();
            // tolerance band over the full tone range, from 0 up to the tolerance
            Point2D.Double[] toleranceLowerBoundPoints = new Point2D.Double[2];
            Point2D.Double[] toleranceUpperBoundPoints = new Point2D.Double[2];

            // The band runs from y 0 up to the maximum weighted delta L tolerance across tones 0
            // to 1. With a tolerance of 2.0 its corners are (0,0), (1,0), (0,2) and (1,2).
            toleranceLowerBoundPoints[0] = new Point2D.Double( 0.0, 0.0 );
            toleranceLowerBoundPoints[1] = new Point2D.Double( 1.0, 0.0 );
            toleranceUpperBoundPoints[0] = new Point2D.Double( 0.0, maxdE_Tol );
            toleranceUpperBoundPoints[1] = new Point2D.Double( 1.0, maxdE_Tol );
            curveData[IdxChannel_Max_wDL_Tol_CMY].setToleranceBand( true, toleranceLowerBoundPoints, toleranceUpperBoundPoints );

            curveData[IdxChannel_Max_wDL_Tol_CMY].setVisible( true );

            mGraphLegendNames[IdxChannel_Avg_wDL_CMY] = new String( Loc.translate( "dgceditor.prsync.GrayBalanceMeas.AvgWeightedDeltaL_CMY_LBL" ) );
            Color AVG_COLOR = Color.BLACK;
            // The average is drawn as a flat line: an average of 1.3 gives the points (0,1.3) and
            // (1,1.3). It is black like the value curve but uses the dashed stroke.
            double avgdE = mGrayScaleData.getVerificationData().getGrayScaleVerificationValues().getAvgWDeltaL_CMY();
            averageValues = new Point2D.Double[2];
            averageValues[0] = new Point2D.Double( 0.0, avgdE );
            averageValues[1] = new Point2D.Double( 1.0, avgdE );
            // The tolerance and average curves reuse the value curve's series name; their legend
            // names come from separate translation keys.
            curveData[IdxChannel_Avg_wDL_CMY] = new CAL_TCurveData( serieName, averageValues, AVG_COLOR, false );
            curveData[IdxChannel_Avg_wDL_CMY].setCurveStroke( AVG_STROKE );

            Color colorGreen = Color.GREEN;
            serieName = Loc.translate( "dgceditor.results.graph.dCh.label" ) + " CMY";
            mGraphLegendNames[IdxChannel_wCh_CMY]= serieName;
            // The delta Ch curves are built like the delta L ones, but in green.
            curveData[IdxChannel_wCh_CMY] = new CAL_TCurveData( serieName, mGrayScaleData.mWeightedDeltaChPoints_CMY, colorGreen, true );

            mGraphLegendNames[IdxChannel_Max_wCh_Tol_CMY] = new String( Loc.translate( "dgceditor.prsync.GrayBalanceMeas.MaxWeightedDeltaCh_CMY_Tol_LBL" ) );
            curveData[IdxChannel_Max_wCh_Tol_CMY] = new CAL_TCurveData( serieName, null, colorGreen, false );

            double maxdCh_Tol = mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().getGrayBalanceToleranceMaxWeightedDeltaCh_CMY();
            // tolerance band over the full tone range, from 0 up to the tolerance

            toleranceLowerBoundPoints[0] = new Point2D.Double( 0.0, 0.0 );
            // The same two bound arrays are given new corner points for the delta Ch band, which
            // runs from 0 up to the delta Ch tolerance.
            toleranceLowerBoundPoints[1] = new Point2D.Double( 1.0, 0.0 );
            toleranceUpperBoundPoints[0] = new Point2D.Double( 0.0, maxdCh_Tol );
            toleranceUpperBoundPoints[1] = new Point2D.Double( 1.0, maxdCh_Tol );
            curveData[IdxChannel_Max_wCh_Tol_CMY].setToleranceBand( true, toleranceLowerBoundPoints, toleranceUpperBoundPoints );

            curveData[IdxChannel_Max_wCh_Tol_CMY].setVisible( true );

            mGraphLegendNames[IdxChannel_Avg_wCh_CMY] = new String( Loc.translate( "dgceditor.prsync.GrayBalanceMeas.AvgWeightedDeltaCh_CMY_LBL" ) );
            Color AVG_COLORCh = Color.GREEN;
            // The delta Ch average becomes a flat dashed green line across tones 0 to 1.
            double avgdCh = mGrayScaleData.getVerificationData().getGrayScaleVerificationValues().getAvgWDeltaCh_CMY();
            averageValues = new Point2D.Double[2];
            averageValues[0] = new Point2D.Double( 0.0, avgdCh );
            averageValues[1] = new Point2D.Double( 1.0, avgdCh );
            curveData[IdxChannel_Avg_wCh_CMY] = new CAL_TCurveData( serieName, averageValues, AVG_COLORCh, false );
            curveData[IdxChannel_Avg_wCh_CMY].setCurveStroke( AVG_STROKE );
          }
          // The array has curveCount entries, each filled by the block matching this graph type.
          return curveData;
        }

    }

    /**
     * Rereads the data object and puts new cell texts and flags into the existing rows. The tone
     * header is not rebuilt, so it keeps the tones from construction.
     */
    private void updateTable()
    {
      ArrayList<String> DesiredList_L = new ArrayList<String>();
      ArrayList<String> DesiredList_a = new ArrayList<String>();
      ArrayList<String> DesiredList_b = new ArrayList<String>();

      ArrayList<String> MeasuredList_L = new ArrayList<String>();
      ArrayList<String> MeasuredList_a = new ArrayList<String>();
      ArrayList<String> MeasuredList_b = new ArrayList<String>();

      ArrayList<String> DeltaChList = new ArrayList<String>();
      ArrayList<String> DeltaList = new ArrayList<String>();
      ArrayList<Boolean> DeltaChTol = new ArrayList<Boolean>();
      ArrayList<Boolean> DeltaTol = new ArrayList<Boolean>();

      if( mGrayScaleData == null )  // panel only shows the message label, there is no table
      {
        return;
      }

      // Uses the same formatting and the same tone test as the constructor, so the placeholders
      // land on the same cells; keep the two loops in step.
      BG_TDecimalRangeFormat labFormat = mGrayScaleData.getLabFormat();

      double toneValue;

      for( int idx = 0; idx < mGrayScaleData.mMeasuredPoints_L_CMY.length; idx++ )
      {
        toneValue = mGrayScaleData.mMeasuredPoints_L_CMY[ idx ].x;
        MeasuredList_L.add( labFormat.format( mGrayScaleData.mMeasuredPoints_L_CMY[ idx ].y ) );
        MeasuredList_a.add( labFormat.format( mGrayScaleData.mMeasuredPoints_A_CMY[ idx ].y ) );
        MeasuredList_b.add( labFormat.format( mGrayScaleData.mMeasuredPoints_B_CMY[ idx ].y ) );
        // As in the constructor, tones 0 and 1 get placeholders and false flags instead of desired
        // values and deltas.
        if( toneValue > 0.0 && toneValue < 1.0 )
        {
          DesiredList_L.add( labFormat.format( mGrayScaleData.mDesiredPoints_L_CMY[ idx ].y ) );
          DesiredList_a.add( labFormat.format( mGrayScaleData.mDesiredPoints_A_CMY[ idx ].y ) );
          DesiredList_b.add( labFormat.format( mGrayScaleData.mDesiredPoints_B_CMY[ idx ].y ) );

          double wDCValue = mGrayScaleData.mWeightedDeltaChPoints_CMY[ idx ].y;
          DeltaChList.add( labFormat.format( wDCValue ) );
          DeltaChTol.add( mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().IsOutOfTolerance_MaxWeightedDeltaCh_CMY( wDCValue ) );

          double wDLValue = mGrayScaleData.mWeightedDeltaLPoints_CMY[ idx ].y;
          DeltaList.add( labFormat.format( wDLValue ) );
          DeltaTol.add( mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().IsOutOfTolerance_MaxWeightedDeltaL_CMY( wDLValue ) );
        }
        else // we have paper and solid, so this is not part of the CMY grayscale tolerances anymore (but of the K)
        {
          DesiredList_L.add( "--" );
          DesiredList_a.add( "--" );
          DesiredList_b.add( "--" );
          DeltaList.add( "--" );
          DeltaChList.add( "--" );
          DeltaChTol.add( false );
          DeltaTol.add( false );
        }
      }

      // Each row receives a list with one entry per measured point, and the delta rows also get
      // their new flags.
      mLValuesRow.updatePanel( MeasuredList_L );
      mLDesiredRow.updatePanel( DesiredList_L );
      maValuesRow.updatePanel( MeasuredList_a );
      maDesiredRow.updatePanel( DesiredList_a );
      mbValuesRow.updatePanel( MeasuredList_b );
      mbDesiredRow.updatePanel( DesiredList_b );
      mwDeltaChRow.updatePanel( DeltaChList, DeltaChTol );
      mwDeltaLRow.updatePanel( DeltaList, DeltaTol );
    }

    /**
     * Refreshes every graph built for the chosen mode, then the table. On the no-data panel all
     * graph fields are null and updateTable returns early, so the call does nothing.
     */
    public void dataChanged()
    {
      if( mCmyGrayScaleGraph_ab != null )
      {
        mCmyGrayScaleGraph_ab.updateGraphs();
      }
      if( mCmyGrayScaleGraph_Weighted != null )
      {
        mCmyGrayScaleGraph_Weighted.updateGraphs();
      }
      if( mCmyGrayScaleGraph_abWeighted != null )
      {
        mCmyGrayScaleGraph_abWeighted.updateGraphs();
      }

      updateTable();
    }
}
