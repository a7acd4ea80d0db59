/*
 * Builds a white Swing panel that shows tone-measurement results as a grid with one three-row
 * block per channel. Column 0 holds a color patch, column 1 the channel name and two density
 * captions, and column 2 a header plus desired and measured value rows. One constructor drops
 * composed inks, the other keeps only the channel whose UI name matches, or every channel when
 * that name is null. Header and row components are stored in vectors in display order, so that
 * updatePanel can refresh them later from the same results model using the same channel filter.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Components are placed once in a constructor; afterwards updatePanel refreshes the stored header
 * and row components in place instead of rebuilding the grid.
 */
class PS_TMRMeasurementsTable extends JPanel implements COptionsHandler
{
  /**
   * Holds the PS_TMRHeader objects that have references to each color name,
   * used in updating the UI.
   */
  private Vector<PS_TMRHeader> mTMRHeaders;
  /**
   * Holds the PS_TMRRow objects that have references to the desired
   * values, used in updating the UI.
   */
  private Vector<PS_TMRRow> mTMRDesiredVals;
  /**
   * Holds the PS_TMRRow objects that have references to the measured
   * values, used in updating the UI.
   */
  private Vector<PS_TMRRow> mTMRMeasuredVals;
  /**
   * The model where the measurements are stored that will be displayed.
   */
  private PS_TMeasurementResultsModel mProcessColorsMeasurementsModel;

  /** Flag that decides whether TVI values are shown */
  private boolean mShowTVI;
  
  /**
   * Null means no single-channel filter. updatePanel then skips composed inks only when
   * mSkipComposedInks is set, instead of matching a name.
   */
  private String mChannelName =null;

  /** True when the table was built without blocks for composed inks. */
  private boolean mSkipComposedInks = false;
  
  /**
   * Creates all the rows and columns necessary for displaying the test charts
   * or solid patches.
   * 
   * @param _processColorsMeasurements
   *          the model to use for getting the data that will be used for
   *          displaying.
   * @param _alignment
   *          the alignment passed to the channel labels.
   */
  
  public PS_TMRMeasurementsTable(PS_TMeasurementResultsModel _processColorsMeasurements, int _alignment)
  {
    setBorder(new javax.swing.border.EmptyBorder(2, 2, 2, 2));
    mChannelName=null;
    // Marks this table as built without composed inks, so that updatePanel skips the same channels
    // and its position counter stays in step with the vectors filled below.
    mSkipComposedInks = true;
    mProcessColorsMeasurementsModel = _processColorsMeasurements;
    Color c = Color.WHITE;
    mTMRHeaders = new Vector<PS_TMRHeader>();
    mTMRDesiredVals = new Vector<PS_TMRRow>();
    mTMRMeasuredVals = new Vector<PS_TMRRow>();

    setOpaque(true);
    setBackground(c);

    setLayout(new BG_TPackedGridBagLayout(false, true));

    GridBagConstraints gridBagConstraints;
    gridBagConstraints = new GridBagConstraints();

    // Vertical gap between channel blocks; the block at the final channel index gets 0 instead so
    // no padding is left under the grid.
    final int spacer = 5;

    // Add the color patches
    gridBagConstraints = new GridBagConstraints();
    // Each patch spans three grid rows starting at row 1, covering the name row and the two
    // caption rows beside it; row 0 is never filled.
    gridBagConstraints.insets = new Insets(0, 0, spacer, 10);
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.gridheight = 3;
    // Counts every channel, composed or not; each loop tests the channels one by one and compares
    // against this count to find the final index.
    int numChannels = mProcessColorsMeasurementsModel.getChannelModels().size();

    for (int i = 0; i < numChannels; i++)
    {
      PS_TChannelModel model = mProcessColorsMeasurementsModel.getChannelModels().get(i);
      if(!model.isComposedInk())
      {
	    // When i is the final index in the channel list, the bottom gap is dropped so the patch
	    // ends flush with its block.
	    if (i == numChannels - 1)
	    {
	      // make sure the patch does not extend past it's intended area
	      gridBagConstraints.insets = new Insets(0, 0, 0, 10);
	    }
	    this.add(new PS_TMRColorPatch(model.getChannelColor()), gridBagConstraints);
	    // Stepping by gridheight gives start rows 1, 4, 7 and so on, the same starts the name loop
	    // and the header loop use.
	    gridBagConstraints.gridy = gridBagConstraints.gridy+ gridBagConstraints.gridheight;
      }
    }

    // Add the channel names
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();

    gridBagConstraints2.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints2.insets = new Insets(0, 0, 3, 15);
    gridBagConstraints2.gridx = 1;
    // Names sit in column 1 on the first row of each block; the step of 3 below keeps them level
    // with the patches.
    gridBagConstraints2.gridy = 1;

    for (int i = 0; i < numChannels; i++)
    {
      PS_TChannelModel model = mProcessColorsMeasurementsModel.getChannelModels().get(i);
      if(!model.isComposedInk())
      {
    	this.add(new PS_TMRChannelLabel(model.getChannelNameUI(), _alignment), gridBagConstraints2);
        gridBagConstraints2.gridy += 3;
      }
    }

    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();

    // Add the labels for said density measurement
    gridBagConstraints3.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints3.gridx = 1;
    // Captions start one row below the name and use rows 2 and 3 of their block; the later jump of
    // 2 puts the second block's captions on rows 5 and 6.
    gridBagConstraints3.gridy = 2;

    for (int i = 0; i < numChannels; i++)
    {
      PS_TChannelModel model = mProcessColorsMeasurementsModel.getChannelModels().get(i);
      if(!model.isComposedInk())
      {
	    gridBagConstraints3.insets = new Insets(0, 0, 3, 15);
	    // The desired caption is built before the type check because both branches show it, only
	    // in different positions.
	    JLabel desiredDensityLabel = new JLabel(Loc.translate("dgceditor.results.DESIRED_DENSITY", model.getMetric().getMetricName()));
	    desiredDensityLabel.setForeground(Color.GRAY);
	    // For a test chart the desired caption comes first with FOUND_AT beneath it; for any other
	    // type the measured caption comes first and the desired one second. The column-2 loop uses
	    // the same order so each caption sits beside its row.
	    if (mProcessColorsMeasurementsModel.getMeasurement().getType() == PSC_IMeasurement.Type.TEST_CHART)
	    {
	      this.add(desiredDensityLabel, gridBagConstraints3);
	      if (i == numChannels - 1)
	      {
	        gridBagConstraints3.insets = new Insets(0, 0, 0, 15);
	      }
	      else
	      {
	        gridBagConstraints3.insets = new Insets(0, 0, spacer, 15);
	      }
	      // The bottom inset chosen just above applies only to this second caption, so the gap
	      // falls between blocks, not inside one.
	      gridBagConstraints3.gridy++;
	      this.add(new JLabel(Loc.translate("dgceditor.results.FOUND_AT")),
	               gridBagConstraints3);
	    }
	    else
	    {
	      this.add(new JLabel(Loc.translate("dgceditor.results.MEASURED_DENSITY", model.getMetric().getMetricName())),
	               gridBagConstraints3);
	      if (i == numChannels - 1)
	      {
	        gridBagConstraints3.insets = new Insets(0, 0, 0, 15);
	      }
	      else
	      {
	        gridBagConstraints3.insets = new Insets(0, 0, spacer, 15);
	      }
	      gridBagConstraints3.gridy++;
	      this.add(desiredDensityLabel, gridBagConstraints3);
	    }
	    gridBagConstraints3.gridy += 2;
    	    
      }
    }

    // finally add the measurements
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();

    // weightx 1.0 gives spare width to column 2, while fill NONE keeps the rows at their preferred
    // size, anchored at the line start.
    gridBagConstraints4.weightx = 1.0;
    gridBagConstraints4.fill = GridBagConstraints.NONE;
    gridBagConstraints4.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints4.gridx = 2;
    gridBagConstraints4.gridy = 1;

    
    for (int i = 0; i < numChannels; i++)
    {
    	if(!mProcessColorsMeasurementsModel.getChannelModels().get(i).isComposedInk())
     {

        // create headers
        PS_TMRHeader header = new PS_TMRHeader(mProcessColorsMeasurementsModel.getToneMeasurementTables().mHeaderNames.get(i), 20, 50);

        // create rows
        PS_TMRRow desiredRow = new PS_TMRRow(mProcessColorsMeasurementsModel.getToneMeasurementTables().mDesiredVals.get(i), Color.GRAY, 20, 50);

        // The desired row gets Color.GRAY and the measured row is built without that argument,
        // which sets the two apart visually.
        PS_TMRRow measuredRow = new PS_TMRRow(mProcessColorsMeasurementsModel.getToneMeasurementTables().mMeasuredVals.get(i), 20, 50);

        // save off the info in vectors
        mTMRHeaders.add(header);
        // Together with the header added above, these vectors grow only for shown channels, so
        // their index is a display position, while the model tables are read by channel index i.
        mTMRDesiredVals.add(desiredRow);
        mTMRMeasuredVals.add(measuredRow);

        // draw table row headers
        gridBagConstraints4.insets = new Insets(0, 0, 3, 0);
        this.add(header, gridBagConstraints4);
        // The header takes the first row of the block and the two value rows take the second and
        // third.
        gridBagConstraints4.gridy = gridBagConstraints4.gridy + 1;

        // draw rows
        if (mProcessColorsMeasurementsModel.getMeasurement().getType() == PSC_IMeasurement.Type.TEST_CHART)
        {
          // Test chart: desired row on the second block row and measured row on the third,
          // matching the captions; the inset set between the two adds applies only to the lower
          // row.
          this.add(desiredRow, gridBagConstraints4);
          ++gridBagConstraints4.gridy;
          if (i == numChannels - 1)
          {
          // make sure the patch does not extend past it's intended area
            gridBagConstraints4.insets = new Insets(0, 0, 0, 0);
          }
          else
          {
            gridBagConstraints4.insets = new Insets(0, 0, spacer, 0);
          }
          this.add(measuredRow, gridBagConstraints4);
        }
        else
        {
          // Other measurement types reverse the order: measured row first, desired row second,
          // again matching the captions.
          this.add(measuredRow, gridBagConstraints4);
          ++gridBagConstraints4.gridy;
          if (i== numChannels - 1)
          {
        	  gridBagConstraints4.insets = new Insets(0, 0, 0, 0);
          }
          else
          {
            gridBagConstraints4.insets = new Insets(0, 0, spacer, 0);
          }
          this.add(desiredRow, gridBagConstraints4);
        }

        // Moves to the next block, so headers land on rows 1, 4, 7 in step with the patches.
        gridBagConstraints4.gridy = gridBagConstraints4.gridy + 1;
      }
    }
    
    
    gridBagConstraints4.weightx = 1.0;
    // After the loop gridy is 1 plus 3 times the number of shown channels; the filler goes there
    // with weighty 1.0, so leftover height collects below the table instead of between blocks.
    gridBagConstraints4.weighty = 1.0;

    gridBagConstraints4.gridx = 0;
    // The filler spans every column from 0.
    gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
    this.add(new JLabel(""), gridBagConstraints4);
  }
  
  
  
  /**
   * Same grid as the first constructor, but filtered by UI name. With a non-null channelName, only
   * channels whose getChannelNameUI equals it are shown, and several equal names all appear. With
   * null, every channel appears, composed inks included, because mSkipComposedInks keeps its false
   * default.
   */
  public PS_TMRMeasurementsTable(PS_TMeasurementResultsModel _processColorsMeasurements, String channelName, int _alignment)
  {
    setBorder(new javax.swing.border.EmptyBorder(2, 2, 2, 2));
    mChannelName=channelName;
    mProcessColorsMeasurementsModel = _processColorsMeasurements;
    Color c = Color.WHITE;
    mTMRHeaders = new Vector<PS_TMRHeader>();
    mTMRDesiredVals = new Vector<PS_TMRRow>();
    mTMRMeasuredVals = new Vector<PS_TMRRow>();

    setOpaque(true);
    setBackground(c);

    setLayout(new BG_TPackedGridBagLayout(false, true));

    GridBagConstraints gridBagConstraints;
    gridBagConstraints = new GridBagConstraints();

    final int spacer = 5;

    // Add the color patches
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(0, 0, spacer, 10);
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.gridheight = 3;
    int numChannels = mProcessColorsMeasurementsModel.getChannelModels().size();

    for (int i = 0; i < numChannels; i++)
    {
      PS_TChannelModel model = mProcessColorsMeasurementsModel.getChannelModels().get(i);
      // This test is repeated in all four loops and mirrored in updatePanel; all copies must
      // agree, or blocks misalign across columns and the stored rows no longer match their
      // channels.
      if(mChannelName == null || mChannelName.equals(model.getChannelNameUI()))
      {
	    if (i == numChannels - 1)
	    {
	      // make sure the patch does not extend past it's intended area
	      gridBagConstraints.insets = new Insets(0, 0, 0, 10);
	    }
	    this.add(new PS_TMRColorPatch(model.getChannelColor()), gridBagConstraints);
	    gridBagConstraints.gridy = gridBagConstraints.gridy + gridBagConstraints.gridheight;
      }
    }

    // Add the channel names
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();

    gridBagConstraints2.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints2.insets = new Insets(0, 0, 3, 15);
    gridBagConstraints2.gridx = 1;
    gridBagConstraints2.gridy = 1;

    for (int i = 0; i < numChannels; i++)
    {
      PS_TChannelModel model = mProcessColorsMeasurementsModel.getChannelModels().get(i);
      if(mChannelName == null || mChannelName.equals(model.getChannelNameUI()))
      {
        this.add(new PS_TMRChannelLabel(model.getChannelNameUI(), _alignment), gridBagConstraints2);
        gridBagConstraints2.gridy += 3;
      }
    }

  
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();

    // Add the labels for said density measurement
    gridBagConstraints3.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints3.gridx = 1;
    gridBagConstraints3.gridy = 2;

    for (int i = 0; i < numChannels; i++)
    {
      PS_TChannelModel model = mProcessColorsMeasurementsModel.getChannelModels().get(i);
      if(mChannelName == null || mChannelName.equals(model.getChannelNameUI()))
      { 
	    gridBagConstraints3.insets = new Insets(0, 0, 3, 15);
	    JLabel desiredDensityLabel = new JLabel(Loc.translate("dgceditor.results.DESIRED_DENSITY", model.getMetric().getMetricName()));
	    desiredDensityLabel.setForeground(Color.GRAY);
	    // Same caption ordering by measurement type as in the first constructor, so each caption
	    // stays level with its value row in column 2.
	    if (mProcessColorsMeasurementsModel.getMeasurement().getType() == PSC_IMeasurement.Type.TEST_CHART)
	    {
	      this.add(desiredDensityLabel, gridBagConstraints3);
	      if (i == numChannels - 1)
	      {
	        gridBagConstraints3.insets = new Insets(0, 0, 0, 15);
	      }
	      else
	      {
	        gridBagConstraints3.insets = new Insets(0, 0, spacer, 15);
	      }
	      gridBagConstraints3.gridy++;
	      this.add(new JLabel(Loc.translate("dgceditor.results.FOUND_AT")),
	               gridBagConstraints3);
	    }
	    else
	    {
	      this.add(new JLabel(Loc.translate("dgceditor.results.MEASURED_DENSITY", model.getMetric().getMetricName())),
	               gridBagConstraints3);
	      if (i == numChannels - 1)
	      {
	        gridBagConstraints3.insets = new Insets(0, 0, 0, 15);
	      }
	      else
	      {
	        gridBagConstraints3.insets = new Insets(0, 0, spacer, 15);
	      }
	      gridBagConstraints3.gridy++;
	      this.add(desiredDensityLabel, gridBagConstraints3);
	    }
	    gridBagConstraints3.gridy += 2;
      }
    }

    // finally add the measurements
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();

    gridBagConstraints4.weightx = 1.0;
    gridBagConstraints4.fill = GridBagConstraints.NONE;
    gridBagConstraints4.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints4.gridx = 2;
    gridBagConstraints4.gridy = 1;

    for (int i = 0; i < numChannels; i++)
    {
      PS_TChannelModel model = mProcessColorsMeasurementsModel.getChannelModels().get(i);
      if(mChannelName == null || mChannelName.equals(model.getChannelNameUI()))
      {
        // create headers
        PS_TMRHeader header = new PS_TMRHeader(mProcessColorsMeasurementsModel.getToneMeasurementTables().mHeaderNames.get(i), 20, 50);

        // create rows
        PS_TMRRow desiredRow = new PS_TMRRow(mProcessColorsMeasurementsModel.getToneMeasurementTables().mDesiredVals.get(i), Color.GRAY, 20, 50);

        // Rows are again read by channel index i but stored by display position, so only matching
        // channels consume vector slots.
        PS_TMRRow measuredRow = new PS_TMRRow(mProcessColorsMeasurementsModel.getToneMeasurementTables().mMeasuredVals.get(i), 20, 50);

        // save off the info in vectors
        mTMRHeaders.add(header);
        mTMRDesiredVals.add(desiredRow);
        mTMRMeasuredVals.add(measuredRow);

        // draw table row headers
        gridBagConstraints4.insets = new Insets(0, 0, 3, 0);
        this.add(header, gridBagConstraints4);
        gridBagConstraints4.gridy = gridBagConstraints4.gridy + 1;

        // draw rows
        if (mProcessColorsMeasurementsModel.getMeasurement().getType() == PSC_IMeasurement.Type.TEST_CHART)
        {
          this.add(desiredRow, gridBagConstraints4);
          ++gridBagConstraints4.gridy;
          if (i == numChannels - 1)
          {
          // make sure the patch does not extend past it's intended area
            gridBagConstraints4.insets = new Insets(0, 0, 0, 0);
          }
          else
          {
            gridBagConstraints4.insets = new Insets(0, 0, spacer, 0);
          }
          this.add(measuredRow, gridBagConstraints4);
        }
        else
        {
          this.add(measuredRow, gridBagConstraints4);
          ++gridBagConstraints4.gridy;
          if (i== numChannels - 1)
          {
        	  gridBagConstraints4.insets = new Insets(0, 0, 0, 0);
          }
          else
          {
            gridBagConstraints4.insets = new Insets(0, 0, spacer, 0);
          }
          this.add(desiredRow, gridBagConstraints4);
        }

        // Advances to the next block; when a single channel matches, the grid ends after one block
        // at row 4.
        gridBagConstraints4.gridy = gridBagConstraints4.gridy + 1;
      }
    }
    
    
    gridBagConstraints4.weightx = 1.0;
    // Filler placed after the last block with weighty 1.0 so spare height gathers under the table.
    gridBagConstraints4.weighty = 1.0;

    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
    this.add(new JLabel(""), gridBagConstraints4);
  }
 
  
  /**
   * Refreshes the stored components from the model's current tone tables. rowIndex counts only
   * channels that pass the filter, so it walks the vectors in the order they were filled, while i
   * indexes the model's tables. For example, with channels C, M and a composed ink in
   * first-constructor mode, i = 0 and 1 map to rowIndex 0 and 1, and i = 2 is skipped. The channel
   * list must match the one seen at construction.
   */
  public void updatePanel()
  {
	int rowIndex = 0;
	
    for (int i = 0; i < mProcessColorsMeasurementsModel.getChannelModels().size(); i++)
    {
      PS_TChannelModel model = mProcessColorsMeasurementsModel.getChannelModels().get(i);
      
      // Reproduces both constructors' filters. A null name with mSkipComposedInks true keeps
      // non-composed inks, a null name with it false keeps every channel, and a non-null name
      // keeps exact UI-name matches.
      if (mChannelName == null ? (!mSkipComposedInks || !model.isComposedInk()) : mChannelName.equals(model.getChannelNameUI()))
      {	 
    	  PS_TMRHeader header = mTMRHeaders.get(rowIndex);
          PS_TMRRow desiredRow = mTMRDesiredVals.get(rowIndex);
          PS_TMRRow measuredRow = mTMRMeasuredVals.get(rowIndex);

          // update headers
          header.updatePanel(mProcessColorsMeasurementsModel.getToneMeasurementTables().mHeaderNames.get(i));
          desiredRow.updatePanel(mProcessColorsMeasurementsModel.getToneMeasurementTables().mDesiredVals.get(i));
          measuredRow.updatePanel(mProcessColorsMeasurementsModel.getToneMeasurementTables().mMeasuredVals.get(i));             
          rowIndex++;
      }
    }
  }

  /**
   * Returns 0 without reading panelID or alsoApply.
   */
  @Override
  public int opionChanged(CAL_TOptionsPanelID panelID, boolean alsoApply)
  {
    return(0);
  }

  
  @Override
  public boolean getShowTVI()
  {
    return mShowTVI;
  }

  /**
   * Stores the flag that getShowTVI returns, then calls repaintGraphs, whose body is empty in this
   * class.
   */
  @Override
  public void setShowTVI(boolean _showTVI)
  {
    mShowTVI = _showTVI;
    repaintGraphs();
  }

  @Override
  public void repaintGraphs()
  {
  }
}
