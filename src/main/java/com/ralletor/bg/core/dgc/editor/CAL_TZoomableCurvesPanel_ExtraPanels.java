/*
 * Supplies the shared parts of a curve-graph panel: a graph that is either zoomable or fixed, a
 * legend row built from the curve data, and a GridBagLayout placing title, legend and graph.
 * initData creates the graph and legend once properties and curve data exist. Until then isInit is
 * false, and methods reaching the graph's change listener would fail. updateGraphs, also run by
 * repaintGraphs, fetches new properties and curves and hands them to recalcDataAndProperties,
 * which keeps current visibility flags when the curve count is unchanged. Here getCurvesData
 * returns null and the options methods only return defaults, so real data must come from an
 * override.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class CAL_TZoomableCurvesPanel_ExtraPanels extends JPanel
  implements COptionsHandler
{
  /**
   * Null until initData succeeds; isInit tests exactly this.
   */
  protected CAL_ICurveGraphsWithProperties mZoomableCurvesPanel;
  /**
   * Set by initData even when it returns early for missing data.
   */
  protected int mNumChannels;
  protected Color mBackGroundColor;
  protected boolean mUseLegend;
  /**
   * Holder for the legend row; recalcDataAndProperties swaps its content when the curve count
   * changes.
   */
  private JPanel mLegendPanel;
  /**
   * Constraints reused by layoutPanel; they are left in their final state and exposed through
   * getGridBagConstraints.
   */
  private GridBagConstraints mGBC;

  public CAL_TZoomableCurvesPanel_ExtraPanels(Color pBackGroundColor)
  {
    this.mBackGroundColor = pBackGroundColor;
    this.mZoomableCurvesPanel = null;
    this.mNumChannels = 0;
  }

  protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties pProperties)
  {
    return null;
  }

  /**
   * Before initData has built the graph there is nothing to read and null is returned; afterwards
   * the graph's current properties come back unchanged.
   */
  protected CAL_TZoomableCurvesPanel_Properties calcProperties()
  {
    if (!isInit()) {
      return null;
    }
    return this.mZoomableCurvesPanel.getProperties();
  }

  /**
   * Both early returns leave the graph null and mUseLegend untouched, so isInit stays false.
   */
  void initData(int pNumChannels, CAL_TZoomableCurvesPanel_Properties pProperties, CAL_TCurveData[] pCurveData, boolean pZoomableCurvesPanel, boolean pUseLegend)
  {
    this.mNumChannels = pNumChannels;
    if (pProperties == null) {
      return;
    }
    if (pCurveData == null) {
      return;
    }

    this.mUseLegend = pUseLegend;

    // The graph class is chosen once here; later updates change only its data and properties.
    if (pZoomableCurvesPanel)
      this.mZoomableCurvesPanel = new CAL_TZoomableCurvesPanel(pProperties, false);
    else {
      this.mZoomableCurvesPanel = new CAL_TNoneZoomableCurvesPanel(pProperties);
    }

    // Order matters: the listener belongs to the graph created just above, and createLegend reads
    // the curve data set here.
    getCurveChangeListener().setCurveData(pCurveData);

    this.mLegendPanel = new JPanel();
    this.mLegendPanel.setOpaque(false);
    this.mLegendPanel.setLayout(new BoxLayout(this.mLegendPanel, BoxLayout.Y_AXIS));
    this.mLegendPanel.add(createLegend());

    // Minimum, preferred and maximum are all set to the graph's own preferred size, so layouts
    // neither stretch nor squeeze it.
    Dimension lDimension = this.mZoomableCurvesPanel.getGraphComponent().getPreferredSize();
    this.mZoomableCurvesPanel.getGraphComponent().setMinimumSize(lDimension);
    this.mZoomableCurvesPanel.getGraphComponent().setPreferredSize(lDimension);
    this.mZoomableCurvesPanel.getGraphComponent().setMaximumSize(lDimension);
  }

  /**
   * Fixed-size component that paints one prepared image, a small circle or line sample in a
   * curve's color.
   */
  class CLegendSymbol extends JComponent
  {
    private BufferedImage mImage;
    private int mSymbolWidth;
    private int mSymbolHeight;

    @Override
	protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);

      Graphics2D g2D = (Graphics2D)g.create();
      g2D.drawImage(this.mImage, 0, 0, null);
      g2D.dispose();
      super.paintComponent(g2D);
    }

    public CLegendSymbol(int pSymbolWidth, int pSymbolHeight)
    {
      Dimension lDimension = new Dimension(pSymbolWidth, pSymbolHeight);
      setMinimumSize(lDimension);
      setPreferredSize(lDimension);
      setMaximumSize(lDimension);
      this.mSymbolWidth = pSymbolWidth;
      this.mSymbolHeight = pSymbolHeight;
    }

    public void setCircleObject(Color pColor, int pX, int pY, boolean pFillPoints, int pPointSize)
    {
      // The symbol background stays transparent.
      this.mImage = new BufferedImage(this.mSymbolWidth, this.mSymbolHeight, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2D = this.mImage.createGraphics();
      g2D.setColor(pColor);
      // The circle is right-aligned in the symbol: with width 20, point size 10 and pX 0 it covers
      // x 10 to 20.
      if (pFillPoints)
        g2D.fillOval(pX + this.mSymbolWidth - pPointSize, pY, pPointSize, pPointSize);
      else
        g2D.drawOval(pX + this.mSymbolWidth - pPointSize, pY, pPointSize, pPointSize);
    }

    public void setLineObject(Color pColor, int pX, int pY, int pLineWidth)
    {
      this.mImage = new BufferedImage(this.mSymbolWidth, this.mSymbolHeight, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2D = this.mImage.createGraphics();
      g2D.setColor(pColor);
      // The line runs along the vertical middle: height 10 puts it at y 5, and a length of 20
      // spans the whole symbol.
      g2D.drawLine(pX, pY + this.mSymbolHeight / 2, pX + pLineWidth, pY + this.mSymbolHeight / 2);
    }
  }

  /**
   * Pairs a symbol with its name label; createLegend puts both into one row.
   */
  class CLegendComp
  {
    CLegendSymbol legendSymbol;
    JLabel legendName;

    public CLegendComp(int pSymbolWidth, int pSymbolHeight)
    {
      this.legendSymbol = new CLegendSymbol(pSymbolWidth, pSymbolHeight);
      this.legendName = new JLabel();
    }

    public void repaint()
    {
      this.legendSymbol.repaint();
    }
  }

  public JPanel createLegend()
  {
    Vector<CLegendComp> lLegendComps = new Vector<CLegendComp>();

    // A 20 by 10 symbol, so circles are 10 wide and lines are 20 long.
    int lSymbolWidth = 20;
    int lSymbolHeight = 10;
    int lPointSize = lSymbolHeight;
    int lLineWidth = lSymbolWidth;

    for (CAL_TCurveData lCurveData : getCurveChangeListener().getCurveData())
    {
      // Hidden curves get no legend entry.
      if (!lCurveData.isVisible())
      {
        continue;
      }
      CLegendComp lLegendComp;
      // Curves drawn with points get a circle, filled or outlined as the curve draws its points.
      // This test comes first, so a curve with both points and a stroke shows a circle; unnamed
      // curves, and curves with neither points nor stroke, get no entry.
      if ((lCurveData.getGraphPointSize() > 0.0D) && (lCurveData.getName().length() > 0))
      {
        lLegendComp = new CLegendComp(lSymbolWidth, lSymbolHeight);
        lLegendComp.legendSymbol.setCircleObject(lCurveData.getCurveColor(), 0, 0, lCurveData.doFillPoints(), lPointSize);
        lLegendComp.legendName.setText(lCurveData.getName());
        lLegendComps.add(lLegendComp);
      }
      else if ((lCurveData.getCurveStroke() != null) && (lCurveData.getName().length() > 0))
      {
        lLegendComp = new CLegendComp(lSymbolWidth, lSymbolHeight);
        lLegendComp.legendSymbol.setLineObject(lCurveData.getCurveColor(), 0, 0, lLineWidth);
        lLegendComp.legendName.setText(lCurveData.getName());
        lLegendComps.add(lLegendComp);
      }
    }
    JPanel lLegendPanel = new JPanel();
    lLegendPanel.setOpaque(false);
    // One horizontal row: for each entry a symbol, a 5 px gap, the name and a 10 px gap.
    lLegendPanel.setLayout(new BoxLayout(lLegendPanel, BoxLayout.X_AXIS));
    for (CLegendComp lLegendComp : lLegendComps)
    {
      lLegendPanel.add(lLegendComp.legendSymbol);
      lLegendPanel.add(Box.createHorizontalStrut(5));
      lLegendPanel.add(lLegendComp.legendName);
      lLegendPanel.add(Box.createHorizontalStrut(10));
    }
    // Trailing glue pushes the entries to the left.
    lLegendPanel.add(Box.createHorizontalGlue());

    return lLegendPanel;
  }

  /**
   * Y maximum for several channels: it starts at 1.0 and, only when the first channel's metric is
   * absolute, rises to the largest desired solid and measured solid. For example, desired solids
   * 1.4 and 1.6 with a measured solid of 1.7 give 1.7.
   */
  static double getMaxYValue(Vector<PSC_IToneSetupChannel> pToneSetupChannels, Vector<PSC_TToneMeasurements> pToneMeasurements)
  {
    PSC_TMetric myMetric = pToneSetupChannels.get(0).getMetric();

    double lYMaxValue = 1.0D;
    if (myMetric.isAbsolute())
    {
      if (pToneSetupChannels != null)
      {
        for (PSC_IToneSetupChannel lToneSetupChannel : pToneSetupChannels) {
          // Channels whose first ink is named "Other Inks", in any letter case, count for neither
          // the metric check nor the maximum.
          if (lToneSetupChannel.getInks()[0].getName().equalsIgnoreCase("Other Inks"))
          {
            continue;
          }
          PSC_TMetric lMetric = lToneSetupChannel.getMetric();
          // Any other counted channel with a different metric means there is no shared maximum,
          // and -1.0 is returned at once.
          if (myMetric != lMetric) {
            return -1.0D;
          }
          double[] lDesired = lToneSetupChannel.getDesiredPaperAndSolidValue();
          // Only index 1 of the desired pair is read, as the solid value.
          double lDesiredSolid = lDesired[1];
          if (lYMaxValue < lDesiredSolid) {
            lYMaxValue = lDesiredSolid;
          }
        }
      }

      if (pToneMeasurements != null)
      {
        for (int ch = 0; ch < pToneMeasurements.size(); ch++) {
          PSC_TToneMeasurements lToneMeasure = pToneMeasurements.get(ch);

          // Measurements are matched to channels by index; a measurement beyond the channel count
          // is still counted.
          if ((pToneSetupChannels != null) && (ch < pToneSetupChannels.size()) && (pToneSetupChannels.get(ch).getInks()[0].getName().equalsIgnoreCase("Other Inks")))
          {
            continue;
          }
          double lMeasSolid = lToneMeasure.getSolid();
          if (lYMaxValue < lMeasSolid) {
            lYMaxValue = lMeasSolid;
          }
        }
      }
    }

    return lYMaxValue;
  }

  /**
   * Single-channel form: the same 1.0 floor and absolute-only rule, without the ink or metric
   * check.
   */
  static double getMaxYValue(PSC_IToneSetupChannel pToneSetupChannel, PSC_TToneMeasurements pToneMeasurements)
  {
    PSC_TMetric myMetric = pToneSetupChannel.getMetric();

    double lYMaxValue = 1.0D;
    if (myMetric.isAbsolute())
    {
      if (pToneSetupChannel != null)
      {
        double[] lDesired = pToneSetupChannel.getDesiredPaperAndSolidValue();
        double lDesiredSolid = lDesired[1];
        if (lYMaxValue < lDesiredSolid) {
          lYMaxValue = lDesiredSolid;
        }
      }
      if (pToneMeasurements != null)
      {
        double lMeasSolid = pToneMeasurements.getSolid();
        if (lYMaxValue < lMeasSolid) {
          lYMaxValue = lMeasSolid;
        }
      }
    }

    return lYMaxValue;
  }

  protected GridBagConstraints getGridBagConstraints() {
    return this.mGBC;
  }

  /**
   * Requires the graph built by initData. The grid puts the title at (0,0), the given legend at
   * column 2 row 1, the graph at (0,1) spanning two columns and two rows, this panel's own legend
   * at row 3 when mUseLegend is set, and a filler at row 4.
   */
  protected void layoutPanel(JComponent pTitlePanel, JPanel pLegendPanel)
  {
    setLayout(new GridBagLayout());
    this.mGBC = new GridBagConstraints();
    // Content sticks to the top-left corner.
    this.mGBC.anchor = GridBagConstraints.FIRST_LINE_START;
    this.mGBC.insets = new Insets(0, 0, 0, 0);

    if (this.mBackGroundColor != null)
    {
      setBackground(this.mBackGroundColor);
      this.mZoomableCurvesPanel.setBackground(this.mBackGroundColor);
    }

    if (pTitlePanel != null)
    {
      if (this.mBackGroundColor != null) {
        pTitlePanel.setBackground(this.mBackGroundColor);
      }
      this.mGBC.gridx = 0; this.mGBC.gridy = 0;
      add(pTitlePanel, this.mGBC);
    }

    if (pLegendPanel != null)
    {
      if (this.mBackGroundColor != null) {
        pLegendPanel.setBackground(this.mBackGroundColor);
      }
      this.mGBC.gridx = 2; this.mGBC.gridy = 1;
      add(pLegendPanel, this.mGBC);
    }

    // The graph covers rows 1 and 2, so the next free row is 3.
    this.mGBC.gridx = 0; this.mGBC.gridy = 1; 
    this.mGBC.gridwidth = 2; this.mGBC.gridheight = 2;
    this.add(this.mZoomableCurvesPanel.getGraphComponent(), this.mGBC);
    this.mGBC.gridy = 2;

    if (this.mUseLegend)
    {
      // The own legend sits under the graph, indented 37 px on the left. The inset stays on the
      // shared constraints, so the filler below gets it too.
      this.mGBC.gridy += 1; 
      this.mGBC.gridx = 0;
      this.mGBC.gridwidth = 2; this.mGBC.gridheight = 1;
      this.mGBC.insets.left = 37;
      add(this.mLegendPanel, this.mGBC);
    }

    // Fields not reset here carry over; for example, gridheight is 2 without the legend and 1 with
    // it.
    this.mGBC.gridy = 4; this.mGBC.gridx = 0; 
    this.mGBC.weightx = 1.0D; this.mGBC.weighty = 1.0D;
    
    
    // Empty label with weights 1 takes up all spare space instead of the graph.
    this.mGBC.gridwidth = GridBagConstraints.REMAINDER;
    add(new JLabel(""), this.mGBC);
  }

  public boolean isInit()
  {
    return this.mZoomableCurvesPanel != null;
  }

  /**
   * Requires isInit() to be true, since it goes straight to the graph.
   */
  public CAL_ICurveDataChangeListener getCurveChangeListener()
  {
    return this.mZoomableCurvesPanel.getCurveChangeListener();
  }

  public void setZoomedIn(boolean pZoomedIn)
  {
    this.mZoomableCurvesPanel.setZoomedIn(pZoomedIn);
  }

  /**
   * Properties come first because getCurvesData receives them; both are then applied together. The
   * result is always 0.
   */
  public int updateGraphs()
  {
    CAL_TZoomableCurvesPanel_Properties lProperties = calcProperties();
    CAL_TCurveData[] lCurvesData = getCurvesData(lProperties);
    recalcDataAndProperties(lProperties, lCurvesData);

    return 0;
  }

  public int recalcDataAndProperties(CAL_TZoomableCurvesPanel_Properties pProperties, CAL_TCurveData[] pCurvesData)
  {
    // Visibility flags of the curves now shown are saved before the data is replaced.
    CAL_TCurveData[] lCurveData = getCurveChangeListener().getCurveData();
    int lCurveCount = lCurveData.length;

    boolean[] lCurveVisible = new boolean[lCurveCount];
    for (int i = 0; i < lCurveCount; i++) lCurveVisible[i] = lCurveData[i].isVisible();

    // With the same curve count, the flags are copied by index onto the new curves, replacing
    // whatever visibility those curves came with. With a different count, the new curves keep
    // their own flags.
    boolean numChanged = pCurvesData.length != lCurveCount;
    if (!numChanged)
    {
      for (int i = 0; i < lCurveCount; i++) {
        pCurvesData[i].setVisible(lCurveVisible[i]);
      }
    }

    getCurveChangeListener().setCurveData(pCurvesData);

    // The legend is rebuilt only when the count changes; with equal counts the old entries, names
    // included, stay as they are.
    if (numChanged) {
      this.mLegendPanel.removeAll();
      this.mLegendPanel.add(createLegend());
      repaint();
    }
    // Properties are applied last, after the new curve data is in place.
    this.mZoomableCurvesPanel.changeProperties(pProperties);

    return 0;
  }
  
  /**
   * Options handler defaults: option changes are ignored and return 0, TVI is never shown, and
   * setShowTVI does nothing.
   */
  @Override
public int opionChanged(CAL_TOptionsPanelID pID, boolean pVisible) {
    return 0;
}

  @Override
public void setShowTVI(boolean pShowTVI) {
}

  @Override
public boolean getShowTVI() {
    return false;
}

  /**
   * Redrawing means recomputing properties and data through updateGraphs.
   */
  @Override
public void repaintGraphs() {
    updateGraphs();
}

}
