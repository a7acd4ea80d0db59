/*
 * Builds a Swing panel that reports black (K) gray scale verification results: one or two curve
 * graphs beside a scrollable table of measured L, desired L and weighted delta L per tone step.
 * The constructor reads PS_TGrayScaleVerificationData once to build the header and value rows, the
 * graphs and the grid layout. When the data has no valid K values, it shows only a message label.
 * The panel and each inner graph hold the same data object, so a caller changes that object first
 * and then calls dataChanged, which refreshes the graphs and rewrites the three value rows in
 * place. The inner CKGrayScaleGraph supplies axis properties and curve data to its zoomable-curves
 * base class, and EMKGraphType chooses between a weighted delta L layout and an L layout.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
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

////////////////////////////////////////////////////////////////////////////////
//
//  CLASS PS_TKGrayScaleVerificationPanel
//
////////////////////////////////////////////////////////////////////////////////
@SuppressWarnings( "RedundantIfStatement" )
class PS_TKGrayScaleVerificationPanel extends JPanel
{
  /**
   * Set only when the data has valid K values; it stays null for the message-only panel, which is
   * how dataChanged tells the two cases apart.
   */
  private PS_TGrayScaleVerificationData mGrayScaleData;
  private CKGrayScaleGraph mKGrayScaleGraph;
  /**
   * Holds the L plot graph, created only when includeExtraGraphs is true; otherwise it stays null,
   * and dataChanged checks for that before refreshing it.
   */
  private CKGrayScaleGraph mKGrayScaleGraph_L;
  /**
   * The three value rows are kept as fields so updateTable can replace their cell texts without
   * rebuilding the grid layout.
   */
  private PS_TMRRow mLValuesRow;
  private PS_TMRRow mLDesiredRow;
  private PS_TMRRow mWDeltaLLDesiredRow;

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------
  public enum EMKGraphType
  {
    /**
     * Selects the delta L y axis from -20 to 20 and the four weighted curves in getCurvesData.
     */
    KGRAPHTYPE_weighted,  // graph has weighted stuff
    /**
     * Selects the L y axis from 0 to 100 and the measured and desired L curves.
     */
    KGRAPHTYPE_L,         // graph has L stuff
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------
  public PS_TKGrayScaleVerificationPanel( PS_TGrayScaleVerificationData grayScaleData ,
                                          PS_TCMSProxy cmsProxy ,
                                          Color backColor ,
                                          int aDeviceIndex ,
                                          int aPlotSize ,
                                          boolean includeExtraGraphs
                                        )
  {
    //....................
    if( !grayScaleData.hasValidKData() )
    {
      // cmyk black not available
      add( new JLabel( Loc.translate( "dgceditor.prsync.verification.BlackGrayScaleNotMeasured" ) ) );
      // Returning here leaves every field null, so dataChanged then does nothing.
      return;
    }

    //....................
    mGrayScaleData = grayScaleData;
    BG_TDecimalRangeFormat labFormat = grayScaleData.getLabFormat();
    BG_TDecimalRangeFormat toneFormat = grayScaleData.getToneFormat();

    //....................
    // Collect the Tone values from the data. We need these for the column headers
    ArrayList<String> tonevalues = new ArrayList<>();

    // Only tones strictly between 0 and 1 become headers. For example, x values 0, 0.25, 0.5 and 1
    // give the headers for 0.25 and 0.5, formatted by toneFormat, and the two endpoints get the
    // PAPER and SOLID labels below.
    for( Point2D.Double point : grayScaleData.mMeasuredPoints_L_K )
    {
      if( ( point.x > 0 ) && ( point.x < 1 ) ) // we don't want the paper and solid points
      {
        tonevalues.add( toneFormat.format( point.x ) );
      }
    }

    //....................
    // Construct column header information
    ArrayList<String> columnHeaderValues = new ArrayList<>();
    // Each row holds one cell per measured point, so the headers line up with the rows when the
    // measured points begin with one paper point and end with one solid point.
    columnHeaderValues.add( Loc.translate( "dgceditor.results.PAPER" ) );

    for( String toneLbl : tonevalues )
    {
      columnHeaderValues.add( toneLbl );
    }

    columnHeaderValues.add( Loc.translate( "dgceditor.results.SOLID" ) );

    //....................
    // Construct data for measurement results
    ArrayList<String> l_ValueStrings = new ArrayList<>();
    // The desired and delta lists get a leading blank for paper, one entry per inner tone, and a
    // trailing blank for solid, which gives them the same length as the header list.
    ArrayList<String> desired_l_ConvertedValueStrings = new ArrayList<>();
    ArrayList<String> w_DeltaL_ValueStrings = new ArrayList<>();
    ArrayList<Boolean> w_DeltaL_IsInToleranceFlags = new ArrayList<>();

    //....................
    // Desired white and black points are something special, they only have their l component set
    // all values for desired white and black points are empty fields, they can't be displayed
    desired_l_ConvertedValueStrings.add( "" );
    // The three lists are kept the same length. The flag for a blank cell is false so that no
    // marking is applied to an empty field.
    w_DeltaL_ValueStrings.add( "" );
    w_DeltaL_IsInToleranceFlags.add( false );

    //....................
    // Fill arrays with measured values at all tone steps and with desired values
    // and deltas at the tone steps between paper and solid.
    for( int i = 0 ; i < grayScaleData.mMeasuredPoints_L_K.length ; i++ )
    {
      // The index i is used in the measured, desired and weighted delta arrays alike, so the
      // latter two must be at least as long as the measured array and aligned with it step by
      // step.
      double toneValue = grayScaleData.mMeasuredPoints_L_K[ i ].x;

      // Every measured point, including paper and solid, gives an L cell: its y value formatted by
      // labFormat.
      l_ValueStrings.add( labFormat.format( grayScaleData.mMeasuredPoints_L_K[ i ].y ) );

      if( ( toneValue > 0 ) && ( toneValue < 1 ) )
      {
        desired_l_ConvertedValueStrings.add( labFormat.format( grayScaleData.mDesiredPoints_L_K[ i ].y ) );

        // The y value of the weighted delta point at this tone step is both displayed and handed
        // to the tolerance check below.
        double diffValue = grayScaleData.mWeightedDeltaLPoints_K[ i ].y;
        w_DeltaL_ValueStrings.add( labFormat.format( diffValue ) );

        // The boolean returned by IsOutOfTolerance_MaxWeightedDeltaL_K becomes this cell's flag in
        // the delta row, matched by position to the value string added just above.
        boolean isInTolerance = grayScaleData.getVerificationData()
                                             .getTolerances()
                                             .getGrayScaleTolerances()
                                             .IsOutOfTolerance_MaxWeightedDeltaL_K( diffValue );

        w_DeltaL_IsInToleranceFlags.add( isInTolerance );
      }
    }

    //....................
    // insert empty desired l values and deltas for the black point.
    // value entries are empty, their field don't show up
    desired_l_ConvertedValueStrings.add( "" );
    w_DeltaL_ValueStrings.add( "" );
    w_DeltaL_IsInToleranceFlags.add( false );

    //....................
    //....................
    int CELL_WIDTH = 50;
    // The 50 pixel width is also applied to the L, L and dL column labels below, so each label is
    // as wide as the row cells beneath it; the vertical gap spaces the cells within a row.
    int CELL_VGAP = 5;

    //....................
    // create the row objects for display
    PS_TMRHeader headerRow = new PS_TMRHeader( columnHeaderValues ,
                                               CELL_VGAP ,
                                               CELL_WIDTH ,
                                               PS_TMRHeader.eTableOrientation.TABLE_VERTICAL
    );

    // Null flags and a null color give plain cells. The desired row uses GRAY, matching its gray L
    // column label, and only the delta row receives tolerance flags.
    mLValuesRow = new PS_TMRRow( l_ValueStrings ,
                                 null ,
                                 null ,
                                 CELL_VGAP ,
                                 CELL_WIDTH ,
                                 PS_TMRRow.eTableOrientation.TABLE_VERTICAL
    );

    mLDesiredRow = new PS_TMRRow( desired_l_ConvertedValueStrings ,
                                  null ,
                                  Color.GRAY ,
                                  CELL_VGAP ,
                                  CELL_WIDTH ,
                                  PS_TMRRow.eTableOrientation.TABLE_VERTICAL
    );

    mWDeltaLLDesiredRow = new PS_TMRRow( w_DeltaL_ValueStrings ,
                                         w_DeltaL_IsInToleranceFlags ,
                                         null , /* no special color */
                                         CELL_VGAP ,
                                         CELL_WIDTH ,
                                         PS_TMRRow.eTableOrientation.TABLE_VERTICAL
    );

    //........................................
    //........................................
    JPanel detailsPanel = new JPanel();
    detailsPanel.setOpaque( true );
    detailsPanel.setBackground( backColor );
    detailsPanel.setBorder( new EmptyBorder( 2 , 2 , 2 , 2 ) );
    detailsPanel.setLayout( new BG_TPackedGridBagLayout( false , true ) );
    GridBagConstraints gbc = new GridBagConstraints();

    GridBagConstraints gbc_detailsPanel = new GridBagConstraints();
    gbc_detailsPanel.insets = new Insets( 0 , 0 , 0 , 0 );
    gbc_detailsPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_detailsPanel.anchor = GridBagConstraints.LINE_START;
    gbc_detailsPanel.gridx = 0;
    gbc_detailsPanel.gridy = 0;
    // The title patch sits in grid row 0 and spans 7 columns, which covers every table column used
    // below.
    gbc_detailsPanel.gridwidth = 7;

    PS_TMRColorPatch labelPanel = new PS_TMRColorPatch(
      Color.BLACK ,
      Loc.translate( "dgceditor.results.Verification.GrayScales.KTable" )
    );
    detailsPanel.add( labelPanel , gbc_detailsPanel );

    gbc_detailsPanel.gridy = gbc_detailsPanel.gridy + gbc_detailsPanel.gridheight;

    // Table Headers
    gbc.gridx = 1;
    // Grid layout of the table: row 2 holds the Measured and Desired group labels, row 3 the
    // column labels, row 4 the value rows, and row 5 a filler. Column 0 holds tones, 1 measured L,
    // 2 desired L and 3 delta L.
    gbc.gridy = 2;
    detailsPanel.add( new JLabel( Loc.translate( "dgceditor.results.Verification.GrayScales.Measured" ) , SwingConstants.CENTER ) , gbc );

    gbc = new GridBagConstraints();
    gbc.gridx = 2;
    gbc.gridy = 2;
    detailsPanel.add( new JLabel( Loc.translate( "dgceditor.results.Verification.GrayScales.Desired" ) , SwingConstants.CENTER ) , gbc );

    // Column labels
    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 3;
    gbc.gridwidth = 1;
    detailsPanel.add( new JLabel( Loc.translate( "dgceditor.prsync.setup.processcolors.curveProperties.Tone" ) , SwingConstants.CENTER ) , gbc );

    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 3;

    JLabel lbl = new JLabel( "L" , SwingConstants.CENTER );
    // Only the width is forced to CELL_WIDTH; the label's own preferred height is kept.
    lbl.setPreferredSize( new Dimension( CELL_WIDTH , lbl.getPreferredSize().height ) );
    detailsPanel.add( lbl , gbc );
    gbc.gridx += 1;

    lbl = new JLabel( "L" , SwingConstants.CENTER );
    lbl.setPreferredSize( new Dimension( CELL_WIDTH , lbl.getPreferredSize().height ) );
    lbl.setForeground( Color.GRAY );
    detailsPanel.add( lbl , gbc );
    gbc.gridx += 1;

    lbl = new JLabel( Loc.translate( "dgceditor.results.graph.dL.label" ) , SwingConstants.CENTER );
    lbl.setPreferredSize( new Dimension( CELL_WIDTH , lbl.getPreferredSize().height ) );
    detailsPanel.add( lbl , gbc );

    // Details Panel layout....................
    gbc.gridx = 0;
    gbc.gridy = 4;
    gbc.gridwidth = 1;
    gbc.insets = new Insets( 5 , 0 , 0 , 0 );
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.NONE;
    // The header row goes in column 0 under the Tone label and lists PAPER, the tone steps and
    // SOLID vertically, next to the value rows in columns 1 to 3.
    detailsPanel.add( headerRow , gbc );

    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets( 5 , 0 , 0 , 0 );
    gbc.gridx = 1;
    gbc.gridy = 4;
    gbc.gridwidth = 1;
    // The constraints continue from the settings above, so each value row shares row 4 and the top
    // inset; only gridx moves one column per row.
    detailsPanel.add( mLValuesRow , gbc );
    gbc.gridx += 1;

    detailsPanel.add( mLDesiredRow , gbc );
    gbc.gridx += 1;

    detailsPanel.add( mWDeltaLLDesiredRow , gbc );
    gbc.gridx += 1;

    // The filler label spans the remaining columns of row 5 and takes all weight, so spare space
    // collects there instead of spreading the table cells apart.
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.gridy += 1;
    gbc.gridx = 0; // remove current x position
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    detailsPanel.add( new JLabel( "" ) , gbc );   // for border

    // Fix the size to the preferred size......
    detailsPanel.setMaximumSize( detailsPanel.getPreferredSize() );
    // The preferred size is read after the last add, so it includes every row. Pinning the minimum
    // and maximum to it keeps the scroll pane from stretching or squeezing the table.
    detailsPanel.setMinimumSize( detailsPanel.getPreferredSize() );

    //........................................
    //........................................
    JScrollPane scrollPane = new JScrollPane( detailsPanel );
    scrollPane.setBackground( backColor );
    scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
    scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
    // The preferred width grows by the vertical scrollbar width so that a visible bar does not
    // cover the last column; horizontal scrolling is turned off. For example, a preferred width of
    // 300 and a scrollbar width of 15 give 315.
    int width = scrollPane.getVerticalScrollBar().getPreferredSize().width;
    Dimension size = scrollPane.getPreferredSize();
    Dimension newsize = new Dimension( size.width + width , size.height );
    scrollPane.setPreferredSize( newsize );
    scrollPane.setMinimumSize( newsize );

    scrollPane.setBorder( new MatteBorder( 1 , 1 , 1 , 1 , Color.LIGHT_GRAY ) );

    setOpaque( false );
    setBorder( new EmptyBorder( 3 , 3 , 3 , 3 ) );
    // The outer panel uses a plain GridBagLayout with the graphs in column 0, a spacer in column 1
    // and the table in column 2.
    setLayout( new GridBagLayout() );
    gbc = new GridBagConstraints();

    //........................................
    //........................................
    mKGrayScaleGraph = new CKGrayScaleGraph( grayScaleData , cmsProxy , includeExtraGraphs , EMKGraphType.KGRAPHTYPE_weighted , backColor , aPlotSize );
    // The weighted graph is built in both cases. Its isOperatorLevel argument receives
    // includeExtraGraphs, so that flag also decides the title, the curve visibility and the
    // legends inside each graph.
    mKGrayScaleGraph_L = null;

    // With extra graphs, the weighted graph takes row 0 and the L graph row 1 of column 0.
    // Otherwise the single graph spans both rows with gridheight 2, so the table placement below
    // is the same in both cases.
    if( includeExtraGraphs )
    {
      mKGrayScaleGraph_L = new CKGrayScaleGraph( grayScaleData , cmsProxy , includeExtraGraphs , EMKGraphType.KGRAPHTYPE_L , backColor , aPlotSize );
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.anchor = GridBagConstraints.FIRST_LINE_START;
      gbc.fill = GridBagConstraints.NONE;
      add( mKGrayScaleGraph , gbc );
      // second line
      gbc.gridy += 1;
      add( mKGrayScaleGraph_L , gbc );
    }
    else
    {
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.gridheight = 2;
      gbc.anchor = GridBagConstraints.FIRST_LINE_START;
      gbc.fill = GridBagConstraints.NONE;
      add( mKGrayScaleGraph , gbc );
    }

    // The 50 pixel strut in column 1 separates graphs from table and takes the gridy and
    // gridheight left by the branch above. The table then spans rows 0 and 1 in column 2, anchored
    // top right, with weights that give it the spare space.
    gbc.gridx = 1;
    add( Box.createHorizontalStrut( 50 ) , gbc );
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.gridheight = 2;
    gbc.weighty = 1;
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.FIRST_LINE_END;
    gbc.fill = GridBagConstraints.NONE;

    add( scrollPane , gbc );
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------
  private void updateTable()
  {
    //....................
    // Construct data for measurement results
    ArrayList<String> l_ValueStrings = new ArrayList<>();
    // Rebuilds the cell texts from the current contents of mGrayScaleData. Each list gets one
    // entry per measured point, with a blank wherever the tone is 0 or below or 1 or above.
    ArrayList<String> desired_l_ConvertedValueStrings = new ArrayList<>();
    ArrayList<String> w_DeltaL_ValueStrings = new ArrayList<>();
    ArrayList<Boolean> w_DeltaL_IsInToleranceFlags = new ArrayList<>();

    //....................
    BG_TDecimalRangeFormat labFormat = mGrayScaleData.getLabFormat();

    //....................
    for( int i = 0 ; i < mGrayScaleData.mMeasuredPoints_L_K.length ; i++ )
    {
      double toneValue = mGrayScaleData.mMeasuredPoints_L_K[ i ].x;

      l_ValueStrings.add( labFormat.format( mGrayScaleData.mMeasuredPoints_L_K[ i ].y ) );

      // For example, tones 0, 0.5 and 1 give a blank, a value and a blank in both the desired and
      // the delta list.
      if( ( toneValue <= 0 ) || ( toneValue >= 1 ) )
      {
        desired_l_ConvertedValueStrings.add( "" );
        w_DeltaL_ValueStrings.add( "" );
        w_DeltaL_IsInToleranceFlags.add( false );
      }
      else
      {
        desired_l_ConvertedValueStrings.add( labFormat.format( mGrayScaleData.mDesiredPoints_L_K[ i ].y ) );

        double diffValue = mGrayScaleData.mWeightedDeltaLPoints_K[ i ].y;
        w_DeltaL_ValueStrings.add( labFormat.format( diffValue ) );

        boolean isInTolerance = mGrayScaleData.getVerificationData()
                                              .getTolerances()
                                              .getGrayScaleTolerances()
                                              .IsOutOfTolerance_MaxWeightedDeltaL_K( diffValue );

        w_DeltaL_IsInToleranceFlags.add( isInTolerance );
      }
    }

    //....................
    mLValuesRow.updatePanel( l_ValueStrings );
    mLDesiredRow.updatePanel( desired_l_ConvertedValueStrings );
    mWDeltaLLDesiredRow.updatePanel( w_DeltaL_ValueStrings , w_DeltaL_IsInToleranceFlags );
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------
  public void dataChanged()
  {
    if( mGrayScaleData == null )  // panel only shows the message label, there is no table
    {
      return;
    }

    // The graphs and the table all read the same data object the constructor was given, so the
    // caller must update that object before calling this method.
    mKGrayScaleGraph.updateGraphs();

    if( mKGrayScaleGraph_L != null )
    {
      mKGrayScaleGraph_L.updateGraphs();
    }

    updateTable();
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------
  class CKGrayScaleGraph extends CAL_TZoomableCurvesPanel_ExtraPanels
  {
    /**
     * This is the same data object as the outer panel's field, passed in through the constructor.
     */
    private PS_TGrayScaleVerificationData mGrayScaleData;
    /**
     * Pixel size handed to the base class as NORMAL_GRAPH_SIZE in calcProperties.
     */
    private int mPlotSize;

    //--------------------------------------------------------------------------
    // KGraph can be used for the weighted delta L graph or the L plot
    //--------------------------------------------------------------------------
    private EMKGraphType mKGraphType;

    PSC_TLab mMeasuredPaper;
    PSC_TLab mDesiredPaper;
    PSC_TLab mMeasuredSolid;
    PSC_TLab mDesiredSolid;

    /**
     * Filled by getCurvesData, together with mGraphLegendNames, whose entries match the curves by
     * index; it is null when the data has no valid K values.
     */
    CAL_TCurveData mKGrayScaleCurveData[] = null;

    //........................................
    String mGraphLegendNames[] = null;

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    public CKGrayScaleGraph( PS_TGrayScaleVerificationData grayScaleData ,
                             PS_TCMSProxy cmsProxy ,
                             boolean isOperatorLevel ,
                             EMKGraphType graphType ,
                             Color backColor ,
                             int aPlotSize
    )
    {
      // The fields are assigned before createKContents because calcProperties and getCurvesData
      // read mKGraphType, mPlotSize and mGrayScaleData.
      super( backColor );
      mKGraphType = graphType;
      mPlotSize = aPlotSize;
      mGrayScaleData = grayScaleData;
      createKContents( cmsProxy , isOperatorLevel );
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    private void createKContents( PS_TCMSProxy cmsProxy , boolean isOperatorLevel )
    {
      // Create the completely initialized CAL_TZoomableCurvesPanel_Properties object
      CAL_TZoomableCurvesPanel_Properties newProps = calcProperties();

      // Now create the curve data fitting to the newProps info.
      mKGrayScaleCurveData = getCurvesData( newProps );

      // Finally inform our base class about the new data.
      initData( newProps , mKGrayScaleCurveData , false , false );

      // The order matters: properties come first, curve data is built against them, and then
      // initData hands both to the base class. The curve data and legend names must exist before
      // the legends below are created from them.
      String titleText = "";

      // At operator level every curve is made visible, which overrides the hidden state
      // getCurvesData gives curves 3 and 4, and the title follows the graph type. Otherwise the
      // weighted title is used for either graph type.
      if( isOperatorLevel )
      {
        for( CAL_TCurveData data : mKGrayScaleCurveData )
        {
          data.setVisible( true );
        }

        if( mKGraphType == EMKGraphType.KGRAPHTYPE_weighted )
        {
          titleText = Loc.translate( "dgceditor.prsync.report.KGrayScaleGraphTitle_weighted" );
        }
        else
        {
          titleText = Loc.translate( "dgceditor.prsync.report.KGrayScaleGraphTitle_L" );
        }
      }
      else
      {
        titleText = Loc.translate( "dgceditor.prsync.report.KGrayScaleGraphTitle_weighted" );
      }

      //........................................
      JPanel titlePanel = new JPanel();
      titlePanel.setLayout( new BoxLayout( titlePanel , BoxLayout.Y_AXIS ) );
      titlePanel.add( new JLabel( titleText ) );

      //........................................
      setLayout( new GridBagLayout() );
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.FIRST_LINE_START;
      constraints.insets = new Insets( 0 , 0 , 0 , 0 );

      // mBackGroundColor is inherited from the base class and colors this panel, the title and the
      // graph alike.
      setBackground( mBackGroundColor );

      //........................................
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      titlePanel.setBackground( mBackGroundColor );
      add( titlePanel , constraints );

      //........................................
      constraints.gridx = 0;
      // The graph component takes rows 1 and 2 of columns 0 and 1; the legend lines go below it in
      // rows 3 and 4 of column 1.
      constraints.gridy = 1;
      constraints.gridwidth = 2;
      constraints.gridheight = 2;

      mZoomableCurvesPanel.setBackground( mBackGroundColor );
      add( mZoomableCurvesPanel.getGraphComponent() , constraints );

      //........................................
      int INDENT = 37;
      // Each legend line gets a left border of INDENT pixels. The weighted graph at operator level
      // gets two legend lines, built with arguments 0,1 and 2,0; the L graph gets one line built
      // with 0,0.
      if( isOperatorLevel )
      {
        if( mKGraphType == EMKGraphType.KGRAPHTYPE_weighted )
        {
          JPanel legendComponent_K = CAL_TLegend.createLegend( mKGrayScaleCurveData , mGraphLegendNames , 0 , 1 , 100 );
          legendComponent_K.setBorder( new EmptyBorder( 0 , INDENT , 0 , 0 ) );
          JPanel legendComponent_K2 = CAL_TLegend.createLegend( mKGrayScaleCurveData , mGraphLegendNames , 2 , 0 , 100 );
          legendComponent_K2.setBorder( new EmptyBorder( 0 , INDENT , 0 , 0 ) );

          // first line
          constraints.gridx = 1;
          constraints.gridy = 3;
          constraints.gridwidth = GridBagConstraints.REMAINDER;
          constraints.gridheight = 1;
          add( legendComponent_K , constraints );

          // second line
          constraints.gridy += 1;
          add( legendComponent_K2 , constraints );
        }
        else
        {
          JPanel legendComponent_K = CAL_TLegend.createLegend( mKGrayScaleCurveData , mGraphLegendNames , 0 , 0 , 100 );
          legendComponent_K.setBorder( new EmptyBorder( 0 , INDENT , 0 , 0 ) );

          // First line
          constraints.gridx = 1;
          constraints.gridy = 3;
          constraints.gridwidth = GridBagConstraints.REMAINDER;
          constraints.gridheight = 1;
          add( legendComponent_K , constraints );
        }
      }
      else
      {
        // This non-operator branch does not check the graph type. It adds a CAL_TLegend wired to
        // getCurveChangeListener in column 2 beside the graph, fixed at 120 pixels wide with a top
        // inset of 4, plus the same two legend lines as the weighted operator layout.
        CAL_TLegend legend = new CAL_TLegend( getCurveChangeListener() , true );
        Dimension newSize = new Dimension( 120 , legend.getPreferredSize().height );
        legend.setPreferredSize( newSize );
        legend.setMaximumSize( newSize );
        legend.setMinimumSize( newSize );
        legend.setBackground( mBackGroundColor );

        constraints.gridx = 2;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 2;
        constraints.insets.top = 4;
        legend.setBackground( mBackGroundColor );

        add( legend , constraints );

        //........................................
        JPanel legendComponent_K = CAL_TLegend.createLegend( mKGrayScaleCurveData , mGraphLegendNames , 0 , 1 , 100 );
        legendComponent_K.setBorder( new EmptyBorder( 0 , INDENT , 0 , 0 ) );

        JPanel legendComponent_K2 = CAL_TLegend.createLegend( mKGrayScaleCurveData , mGraphLegendNames , 2 , 0 , 100 );
        legendComponent_K2.setBorder( new EmptyBorder( 0 , INDENT , 0 , 0 ) );

        // first line
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = 1;
        add( legendComponent_K , constraints );

        // second line
        constraints.gridy += 1;
        add( legendComponent_K2 , constraints );
      }
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    @Override
    protected CAL_TZoomableCurvesPanel_Properties calcProperties()
    {
      // Both graph types get the tone axis name with " (%)", an empty y name and unit, and the
      // same y scale and precisions. Only the grid widths and the y range depend on mKGraphType.
      CAL_TZoomableCurvesPanel_Properties newProps = new CAL_TZoomableCurvesPanel_Properties();

      //........................................
      newProps.ChangeProp( "NORMAL_GRAPH_SIZE" , mPlotSize );

      //....................
      newProps.ChangeProp( "AXIS_X_NAME" , new String( Loc.translate( "dgceditor.prsync.setup.processcolors.curveProperties.Tone" ) + " (%)" ) );
      newProps.ChangeProp( "AXIS_Y_NAME" , new String( "" ) );
      newProps.ChangeProp( "AXIS_Y_UNIT" , new String( "" ) );
      newProps.ChangeProp( "AXIS_Y_SCALE" , 1.0 );
      newProps.ChangeProp( "AXIS_Y_FRACTIONS_AXISLBL" , 1 );
      newProps.ChangeProp( "AXIS_Y_FRACTIONS_CURSOR" , 1 );
      newProps.ChangeProp( "AXIS_Y_PRECISION_CURSOR" , 0.1 );

      //........................................
      if( mKGraphType == EMKGraphType.KGRAPHTYPE_weighted )
      {
        //....................
        newProps.ChangeProp( "AXIS_Y_MINORGRID_WIDTH" , 1.0 );
        newProps.ChangeProp( "AXIS_Y_MAJORGRID_WIDTH" , 5.0 );
        // The weighted graph shows -20 to 20 with major grid lines every 5, and the L graph 0 to
        // 100 with major grid lines every 10.
        newProps.ChangeProp( "AXIS_Y_MINIMUM" , -20.0 );
        newProps.ChangeProp( "AXIS_Y_MAXIMUM" , 20.0 );
      }
      else
      {
        //....................
        newProps.ChangeProp( "AXIS_Y_MINORGRID_WIDTH" , 1.0 );
        newProps.ChangeProp( "AXIS_Y_MAJORGRID_WIDTH" , 10.0 );
        newProps.ChangeProp( "AXIS_Y_MINIMUM" , 0.0 );
        newProps.ChangeProp( "AXIS_Y_MAXIMUM" , 100.0 );
      }

      return newProps;
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    @Override
    protected CAL_TCurveData[] getCurvesData( CAL_TZoomableCurvesPanel_Properties aProperties )
    {
      CAL_TCurveData[] newCurveData;

      // Returns null when the data has no valid K values. The outer constructor only builds graphs
      // after checking hasValidKData, so this path is not reached from it.
      if( !mGrayScaleData.hasValidKData() )
      {
        return null;
      }

      //........................................
      Color xcolor = null;

      //........................................
      BasicStroke stroke = null;

      //........................................
      if( mKGraphType == EMKGraphType.KGRAPHTYPE_weighted )
      {
        //........................................
        float[] dash = { 5f , 5f };
        // The dashed stroke draws 5 units on and 5 off; it is applied only to curve 4, the average
        // line.
        stroke = new BasicStroke( 1f , BasicStroke.CAP_SQUARE , BasicStroke.JOIN_MITER , 10f , dash , 0f );

        //........................................
        int length = 4;
        // The weighted graph has four curves, and mGraphLegendNames is filled in parallel by the
        // same index.
        newCurveData = new CAL_TCurveData[ length ];
        mGraphLegendNames = new String[ length ];

        //....................
        int index = 0;

        // Curve 1
        xcolor = Color.black;
        String deltaLName = Loc.translate( "dgceditor.results.graph.dL.label" ) + " K";
        mGraphLegendNames[ index ] = deltaLName;
        // Curve 1 plots the weighted delta L points of every tone step in black and is the only
        // curve here built with true as its last argument.
        newCurveData[ index ] = new CAL_TCurveData( deltaLName , mGrayScaleData.mWeightedDeltaLPoints_K , xcolor , true );

        index += 1;

        // Curve 2
        mGraphLegendNames[ index ] = new String( Loc.translate( "dgceditor.prsync.GrayBalanceMeas.MaxWeightedDeltaL_K_Tol_LBL" ) );
        // Curve 2 has no points of its own. It carries only a tolerance band, shares the curve
        // name of curve 1, and gets its own legend name.
        newCurveData[ index ] = new CAL_TCurveData( deltaLName , null , xcolor , false );

        Point2D.Double[] minLimitPoints = new Point2D.Double[ 2 ];
        Point2D.Double[] maxLimitPoints = new Point2D.Double[ 2 ];

        minLimitPoints[ 0 ] = new Point2D.Double( 0 , 0 );
        minLimitPoints[ 1 ] = new Point2D.Double( 1 , 0 );

        // The band runs across the full tone range from y = 0 up to the max weighted delta L
        // tolerance. For example, a tolerance of 3 gives the lower edge (0,0)-(1,0) and the upper
        // edge (0,3)-(1,3).
        maxLimitPoints[ 0 ] = new Point2D.Double( 0 , mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().getGrayBalanceToleranceMaxWeightedDeltaL_K() );
        maxLimitPoints[ 1 ] = new Point2D.Double( 1 , mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().getGrayBalanceToleranceMaxWeightedDeltaL_K() );

        // Tolerance band between 0 and the maximum weighted delta L
        newCurveData[ index ].setToleranceBand( true , minLimitPoints , maxLimitPoints );
        newCurveData[ index ].setVisible( true );

        index += 1;

        // Curve 3
        String avgDeltaLName = Loc.translate( "dgceditor.prsync.GrayBalanceMeas.AvgWeightedDeltaL_K_LBL" );
        Color AVG_WDELTAL_COLOR = Color.black;
        // The tolerance line is drawn in a lighter shade of black, made by makeLighterColor from
        // black.
        AVG_WDELTAL_COLOR = CAL_TCurveData.makeLighterColor( AVG_WDELTAL_COLOR , 0.75f , 20 );
        mGraphLegendNames[ index ] = new String( Loc.translate( "dgceditor.prsync.GrayBalanceMeas.AvgWeightedDeltaL_K_Tol_LBL" ) );
        // Curve 3 is a horizontal line at the average weighted delta L tolerance across tones 0 to
        // 1. It starts hidden, and its legend shows the tolerance label while its curve name is
        // the average label.
        double limit = mGrayScaleData.getVerificationData().getTolerances().getGrayScaleTolerances().getGrayBalanceToleranceAvgWeightedDeltaL_K();
        Point2D.Double[] avgDeltaLLimitLine = new Point2D.Double[ 2 ];
        avgDeltaLLimitLine[ 0 ] = new Point2D.Double( 0 , limit );
        avgDeltaLLimitLine[ 1 ] = new Point2D.Double( 1 , limit );
        newCurveData[ index ] = new CAL_TCurveData( avgDeltaLName , avgDeltaLLimitLine , AVG_WDELTAL_COLOR , false );
        newCurveData[ index ].setVisible( false );

        index += 1;

        // Curve 4
        String avgLabel = avgDeltaLName;
        xcolor = Color.DARK_GRAY;
        mGraphLegendNames[ index ] = avgLabel;
        // Curve 4 is a dashed horizontal line at the measured average weighted delta L from
        // getAvgWDeltaL_K. It starts hidden, and here the legend name and the curve name are the
        // same.
        double avg = mGrayScaleData.getAvgWDeltaL_K();

        Point2D.Double[] avgDeltaLLine = new Point2D.Double[ 2 ];
        avgDeltaLLine[ 0 ] = new Point2D.Double( 0 , avg );
        avgDeltaLLine[ 1 ] = new Point2D.Double( 1 , avg );
        newCurveData[ index ] = new CAL_TCurveData( avgLabel , avgDeltaLLine , xcolor , false );
        newCurveData[ index ].setCurveStroke( stroke );
        newCurveData[ index ].setVisible( false );

        // After this step index equals 4, the length the arrays were created with.
        index += 1;
      }
      else
      {
        //........................................
        int length = 2;
        // The L graph has two curves, both named "K L" and drawn in black: the measured points and
        // the desired points. They are told apart in the legend as "L" and "Desired L".
        newCurveData = new CAL_TCurveData[ length ];
        mGraphLegendNames = new String[ length ];

        //....................
        int index = 0;

        // Curve 1
        xcolor = Color.black;
        String kLName = "K L";
        mGraphLegendNames[ index ] = new String( "L" );
        // The post-increment stores the measured curve at index 0 and leaves index at 1 for the
        // desired curve.
        newCurveData[ index++ ] = new CAL_TCurveData( kLName , mGrayScaleData.mMeasuredPoints_L_K , xcolor , true );

        // Curve 2
        newCurveData[ index ] = new CAL_TCurveData( kLName , mGrayScaleData.mDesiredPoints_L_K , xcolor , false );
        mGraphLegendNames[ index ] = new String( "Desired L" );
      }

      //........................................
      return newCurveData;
    }
  }

}
