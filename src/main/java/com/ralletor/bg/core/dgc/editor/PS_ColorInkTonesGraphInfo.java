/*
 * Builds a Swing panel that shows, for one measurement, how each process ink's tones fall in Lab
 * space, comparing measured and desired values. The constructor calls collectData, which keeps
 * only inks with non-empty measured tone maps and fills six shared maps plus an ink selector. If
 * no ink qualifies the panel stays empty; otherwise createPanel plots every ink on a Lab circle
 * and wires four curve panels to combo boxes. Each combo listener rebuilds its panel's curves from
 * those same maps, so collectData must run before any setCurveData call. The three enums supply
 * axis names and ranges by ordinal.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInkSolidPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabFormula;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel's children, and the data the inner curve panels read, all come from the maps below;
 * the inner classes are non-static so they can reach those maps directly.
 */
class PS_ColorInkTonesGraphInfo extends JPanel
{
	/**
	 * Applies the same ink filter and non-empty tone test that collectData uses, without building
	 * anything. It returns true as soon as the count of qualifying inks is at least one.
	 */
	public static boolean hasDataForColorWheel( final PSC_IMeasurement pMeasurement )
	{
		// The raw map is used only for its keys, each cast to PSC_TInk. A null or empty solids map
		// means there is no ink to test, so the result is false before any iteration.
		final LinkedHashMap inkSolidsMeas = pMeasurement.getInkSolidsMeasurements();
		if (inkSolidsMeas == null || inkSolidsMeas.size() < 1)
		{
			return false;
		}

		int validcnt = 0;
		final Iterator paramindex = inkSolidsMeas.keySet().iterator();
		while (paramindex.hasNext()) {
			final PSC_TInk curink = (PSC_TInk)paramindex.next();
        // The substrate and the four composed inks never count, even when they carry tone data;
        // only single inks can place points on the colour wheel.
        if (curink.equals(PSC_TInk.SubstrateInk)) continue;
        if (curink.equals(PSC_TInk.RedComposedInk)) continue;
        if (curink.equals(PSC_TInk.GreenComposedInk)) continue;
        if (curink.equals(PSC_TInk.BlueComposedInk)) continue;
        if (curink.equals(PSC_TInk.CMYSolidComposedInk)) continue;
      
      // An ink counts only when its tone map is non-null and has an entry. With solids for Cyan
      // and Magenta where only Cyan has tones, validcnt ends at 1 and the method returns true.
      final LinkedHashMap tonemeas = pMeasurement.getInkToneMeasurements(curink);
      if (tonemeas == null || tonemeas.size() < 1)
      {
        continue;
      }
      validcnt++;
      
    }
     
    if (validcnt > 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Supplies the CMS proxy used for every ink colour, and is handed to the ink selector.
   */
  private PS_TDocument mParentDoc;  
  
  /**
   * Measured tone patches per ink, keyed by tone. Iteration order of each inner map decides which
   * patches collectData treats as paper and solid.
   */
  private LinkedHashMap<PSC_TInk, LinkedHashMap<Double, PSC_TInkSolidPatch>>  mInkTonePatches;
  /**
   * Per ink, the first non-null value met while walking the measured tone map, or null if every
   * value is null.
   */
  private LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch>                         mInkPaperPatches;
  /**
   * Per ink, the value at the last key of the measured tone map; it can be null if that last entry
   * is null.
   */
  private LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch>                         mInkSolidPatches;
  /**
   * Desired counterparts of the three measured maps. Each has a key for every ink in
   * mInkTonePatches, since collectData puts all six entries together.
   */
  private LinkedHashMap<PSC_TInk, LinkedHashMap<Double, PSC_TInkSolidPatch>>  mInkTonePatches_Desired;
  private LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch>                         mInkPaperPatches_Desired;
  private LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch>                         mInkSolidPatches_Desired; 
  /**
   * Created in collectData. createPanel links it to the Lab circle and registers every curve
   * panel's listener with it, so curve visibility follows the ink selection.
   */
  private PS_InkSelector mInkSelector;
  
  /**
   * Replaces all six maps and the ink selector on every call, so earlier data is dropped. For each
   * qualifying ink it stores the tone map and its first and last patches, for both the measured
   * and desired side. It returns how many inks were kept.
   */
  private int collectData( PSC_IMeasurement pMeasurement )
  {
    mInkSelector                 = new PS_InkSelector(mParentDoc, pMeasurement);
    mInkTonePatches              = new LinkedHashMap<PSC_TInk,LinkedHashMap<Double,PSC_TInkSolidPatch>>();
    mInkPaperPatches             = new LinkedHashMap<PSC_TInk,PSC_TInkSolidPatch>();
    mInkSolidPatches             = new LinkedHashMap<PSC_TInk,PSC_TInkSolidPatch>();
    mInkTonePatches_Desired      = new LinkedHashMap<PSC_TInk,LinkedHashMap<Double,PSC_TInkSolidPatch>>();
    mInkPaperPatches_Desired     = new LinkedHashMap<PSC_TInk,PSC_TInkSolidPatch>();
    mInkSolidPatches_Desired     = new LinkedHashMap<PSC_TInk,PSC_TInkSolidPatch>();
    
    // Null or empty solids leave all maps empty, so the result is 0 and the constructor builds no
    // layout.
    LinkedHashMap inkSolidsMeas = pMeasurement.getInkSolidsMeasurements();
    if (inkSolidsMeas == null || inkSolidsMeas.size() < 1)
    {
      return 0;
    }

    Iterator paramindex = inkSolidsMeas.keySet().iterator();
    while (paramindex.hasNext())
    {
      final PSC_TInk curink = (PSC_TInk)paramindex.next();
      // Same exclusion list as hasDataForColorWheel; both places must change together or the
      // static check and the built panel disagree.
      if (curink.equals(PSC_TInk.SubstrateInk)) continue;
      if (curink.equals(PSC_TInk.RedComposedInk)) continue;
      if (curink.equals(PSC_TInk.GreenComposedInk)) continue;
      if (curink.equals(PSC_TInk.BlueComposedInk)) continue;
      if (curink.equals(PSC_TInk.CMYSolidComposedInk)) continue;

      // An ink is admitted on measured tones alone. The desired map fetched below is not tested
      // for size first, so it can be empty for an admitted ink.
      LinkedHashMap tonemeas = pMeasurement.getInkToneMeasurements(curink);      
      if (tonemeas == null || tonemeas.size() < 1)
      {
        continue;
      }
      
      // Walking keys in order, firsttone takes the first non-null patch, because a null first
      // value leaves it null for the next pass. lasttone is simply the last value seen. With keys
      // 0, 25, 50 and 100, paper is the patch at 0 and solid the patch at 100; a single entry
      // gives the same patch for both.
      PSC_TInkSolidPatch firsttone = null;
      PSC_TInkSolidPatch lasttone = null;
      final Iterator toneindex = tonemeas.keySet().iterator();
      while (toneindex.hasNext())
      {
        final Double curtone = (Double)toneindex.next();        
        final PSC_TInkSolidPatch curpatch = (PSC_TInkSolidPatch)tonemeas.get(curtone);

        if (firsttone == null) firsttone = curpatch;
        lasttone = curpatch;
      }
      mInkPaperPatches.put(curink, firsttone);
      mInkSolidPatches.put(curink, lasttone);
      mInkTonePatches.put(curink, tonemeas);
      
      // The desired map gets the same first/last scan. If it is empty, both stay null, so the
      // desired paper and solid entries for this ink are null.
      tonemeas = pMeasurement.getInkToneDesired(curink);
      
      firsttone = null;
      lasttone = null;
      final Iterator toneindex2 = tonemeas.keySet().iterator();
      while (toneindex2.hasNext())
      {
        final Double curtone = (Double)toneindex2.next();        
        final PSC_TInkSolidPatch curpatch = (PSC_TInkSolidPatch)tonemeas.get(curtone);

        if (firsttone == null) firsttone = curpatch;
        lasttone = curpatch;
      }
      mInkPaperPatches_Desired.put(curink, firsttone);
      mInkSolidPatches_Desired.put(curink, lasttone);
      mInkTonePatches_Desired.put(curink, tonemeas);
    }

    // Equals the number of admitted inks; a zero here makes the constructor skip createPanel.
    return mInkTonePatches.size();
  }
  
  /**
   * When no ink qualifies, construction ends after collectData. The panel then has no children and
   * no layout, though the ink selector already exists.
   */
  public PS_ColorInkTonesGraphInfo( PS_TDocument pParentDoc, PSC_IMeasurement pMeasurement, final String pTitle, final int circleId)
  {
    

    mParentDoc = pParentDoc;

    // collect data
    
    final int checkdata = collectData(pMeasurement);
    if (checkdata <= 0)
    {
      return; // no data..
    }

    // create panel
    
    createPanel(pMeasurement, circleId, pTitle);
  }
  
  /**
   * Called only from the constructor with a positive ink count, which is what the assert checks.
   * It fills the Lab circle first, then creates the combo-driven curve panels, then lays
   * everything out.
   */
  private void createPanel( PSC_IMeasurement pMeasurement, final int circleId, final String pTitle)
  {
    assert(mInkTonePatches.size() > 0);
    
    final PS_TLabCircle circle = new PS_TLabCircle(circleId, true, 120, 70, 20);
    mInkSelector.setLabCircleGraph(circle);    

    // Each ink uses four consecutive circle groups: measured tones, measured solid, desired tones
    // and desired solid. All four indices advance by 4 per ink, so the second ink uses groups 4 to
    // 7 and the third uses 8 to 11.
    int toneI = 0;
    int toneSolidsI = 1;
    int toneMeasuredI = 2;
    int toneSolidsMeasuredI = 3;
    
    final PS_TCMSProxy cmsProxy = mParentDoc.getCMSProxy();
    
    final Iterator index = mInkTonePatches.keySet().iterator();
    while (index.hasNext())
    {
      final PSC_TInk curInk = (PSC_TInk)index.next();
      
      LinkedHashMap inkMap = mInkTonePatches.get(curInk);
      if (inkMap.size() < 1)
      {
        continue;
      }
      
      // Both groups take the ink's CMS colour and name; they differ only in the integer argument,
      // 8 for tones and 16 for the solid.
      circle.setLabGroupProperties(toneI, new PS_TLabPointsProperties(false, cmsProxy.getColor(curInk), 8, curInk.toString()));
      circle.setLabGroupProperties(toneSolidsI, new PS_TLabPointsProperties (false, cmsProxy.getColor(curInk), 16, curInk.toString()));
     
      final Iterator index2 = inkMap.keySet().iterator();
      while (index2.hasNext())
      {
        final Double curTone = (Double)index2.next();
        final PSC_TInkSolidPatch curPatch = (PSC_TInkSolidPatch)inkMap.get(curTone);
        if (curPatch == null)
          continue;
        
        // Every non-null tone patch becomes a point in the tone group, keyed by its tone.
        circle.addLabPoint(curTone, curPatch.getLab(), toneI);
      }
        
      // The solid point always goes in at tone 1.0. This requires a non-null last measured tone
      // patch, since getLab is called on it directly.
      circle.addLabPoint((double)1, mInkSolidPatches.get(curInk).getLab(), toneSolidsI);
      
      // When the desired map is empty, no desired groups are set for this ink. Its four indices
      // still advance, so later inks keep their group numbers.
      inkMap = mInkTonePatches_Desired.get(curInk);
      if (inkMap.size() > 0)
      {
      
      circle.setLabGroupProperties(toneMeasuredI, new PS_TLabPointsProperties(true, cmsProxy.getColor(curInk), 0, curInk.toString()));
      circle.setLabGroupProperties(toneSolidsMeasuredI, new PS_TLabPointsProperties (false, cmsProxy.getColor(curInk), 4, curInk.toString()));
     
      final Iterator index3 = inkMap.keySet().iterator();
      while (index3.hasNext())
      {
        final Double curTone = (Double)index3.next();
        final PSC_TInkSolidPatch curPatch = (PSC_TInkSolidPatch)inkMap.get(curTone);
        if (curPatch == null)
          continue;
        
        circle.addLabPoint(curTone, curPatch.getLab(), toneMeasuredI);
      }
        
      // Needs a non-null last desired patch, for the same reason as the measured solid point
      // above.
      circle.addLabPoint((double)1, this.mInkSolidPatches_Desired.get(curInk).getLab(), toneSolidsMeasuredI);
      }
      
      // set ink visible

      mInkSelector.changeSelectionInk(curInk, true, toneI == 0);
      toneI += 4;
      toneSolidsI += 4;
      toneMeasuredI += 4;
      toneSolidsMeasuredI += 4;  
    }

    // ink based curve L* a* b*
    
    final PS_TZoomableLabCurvesPanel LabCurves = new PS_TZoomableLabCurvesPanel();    

    // Each listener rebuilds its panel's curves for the current choice and then fires the ink
    // selector, so the new curves pick up the current ink selection.
    final JComboBox LabCurvesSelection = new JComboBox(ELabCurveType.values());
    LabCurvesSelection.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent pEvent)
      {
        LabCurves.setCurveData(cmsProxy, (ELabCurveType) LabCurvesSelection.getSelectedItem(), 100);        
        mInkSelector.fireInkSelectionChanged();
      }
    });
    // JComboBox notifies its action listeners from setSelectedItem even when the item is already
    // selected. That call therefore fills the panel once, and it only works because the listener
    // was added first.
    LabCurvesSelection.setSelectedItem(ELabCurveType.L);
    
    // Registered after the initial fill, so from now on ink selection changes reach this panel.
    mInkSelector.addInkBasedCurve(LabCurves.getCurveChangeListener());
            
    final PS_TZoomableChromaHueCurvesPanel ChromaHueCurves = new PS_TZoomableChromaHueCurvesPanel();    

    final JComboBox ChromaHueCurvesSelection = new JComboBox(EHueChromaCurveType.values());
    ChromaHueCurvesSelection.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent pEvent)
      {
        ChromaHueCurves.setCurveData(cmsProxy, (EHueChromaCurveType) ChromaHueCurvesSelection.getSelectedItem(), 100);        
        mInkSelector.fireInkSelectionChanged();
      }
    });
    ChromaHueCurvesSelection.setSelectedItem(EHueChromaCurveType.Chroma);
    
    mInkSelector.addInkBasedCurve(ChromaHueCurves.getCurveChangeListener());
    
    // tone curve set #1
    
    final JComboBox LabFormulaSelection = new JComboBox(PSC_TLabFormula.values());
    LabFormulaSelection.setSelectedItem(PSC_TLabFormula.CIELabDE);

    final PS_TZoomableToneCurvesPanel ToneCurves_Set1 = new PS_TZoomableToneCurvesPanel();
    
    final JComboBox ToneCurvesSelection_Set1 = new JComboBox(EToneCurveType.values());
    ToneCurvesSelection_Set1.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent pEvent)
      {
        ToneCurves_Set1.setCurveData(cmsProxy, (EToneCurveType) ToneCurvesSelection_Set1.getSelectedItem(),
                                           (PSC_TLabFormula)LabFormulaSelection.getSelectedItem(), 100);        
        mInkSelector.fireInkSelectionChanged();
      }
    });
    // Runs the first fill of set 1 as Density. The formula combo was already set to CIELabDE, so
    // that fill reads a selected formula.
    ToneCurvesSelection_Set1.setSelectedItem(EToneCurveType.Density);
    mInkSelector.addInkBasedCurve(ToneCurves_Set1.getCurveChangeListener());
    
    // tone curve set #2
    
    final PS_TZoomableToneCurvesPanel ToneCurves_Set2 = new PS_TZoomableToneCurvesPanel();

    final JComboBox ToneCurvesSelection_Set2 = new JComboBox(EToneCurveType.values());
    ToneCurvesSelection_Set2.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent pEvent)
      {
        ToneCurves_Set2.setCurveData(cmsProxy, (EToneCurveType) ToneCurvesSelection_Set2.getSelectedItem(),
                                           (PSC_TLabFormula)LabFormulaSelection.getSelectedItem(), 100);        
        mInkSelector.fireInkSelectionChanged();
      }
    });
    // Set 2 starts as normalised dot area. Because relative types scale each tone between paper
    // and solid, this view differs from set 1's absolute density.
    ToneCurvesSelection_Set2.setSelectedItem(EToneCurveType.pDotArea);
    mInkSelector.addInkBasedCurve(ToneCurves_Set2.getCurveChangeListener());
    
    LabFormulaSelection.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent pEvent)
      {
        // not used
      }
    });        
    
    // layout
    
    final JLabel heading = new JLabel(pTitle);
    final Font oldFont = heading.getFont();
    heading.setFont(new Font(oldFont.getFontName(), Font.BOLD, oldFont.getSize()));    
    heading.setHorizontalAlignment(JLabel.CENTER);    

    // GridBagLayout copies the constraints on each add, so one gbc object is reused and changed
    // between adds. Column 0 holds the selector and column 1 the circle, both spanning rows 1 to
    // 4; columns 2 and 3 each stack a combo and its panel at rows 1 and 2, then again at rows 3
    // and 4.
    this.setLayout(new GridBagLayout());
    this.setOpaque(false);
    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridheight = 4;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    this.add(circle, gbc);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridheight = 4;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(0, 0, 0, 0);
    this.add(mInkSelector, gbc);
    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.gridheight = 1;
    this.add (LabCurvesSelection, gbc);
    gbc.gridy++;
    this.add (LabCurves, gbc);
    gbc.gridx = 3;
    gbc.gridy = 1;
    gbc.gridheight = 1;
    this.add (ChromaHueCurvesSelection, gbc);
    gbc.gridy++;
    this.add (ChromaHueCurves, gbc);
    gbc.gridx = 2;
    gbc.gridy = 3;
    gbc.gridheight = 1;
    this.add (ToneCurvesSelection_Set1, gbc);
    gbc.gridy++;
    this.add (ToneCurves_Set1, gbc);
    gbc.gridx = 3;
    gbc.gridy = 3;
    gbc.gridheight = 1;
    this.add (ToneCurvesSelection_Set2, gbc);
    gbc.gridy++;
    this.add (ToneCurves_Set2, gbc);   
  }

  // *************************************************************************************************

  class PS_TZoomableLabCurvesPanel extends PS_TZoomableInkCurvesPanel
  {
    public PS_TZoomableLabCurvesPanel()
    {
    }
    
    /**
     * Sets the axis properties, then builds two curves per ink, one measured (flag true) and one
     * desired (flag false). In both, x comes from getDensity(0) and y is the chosen Lab component.
     * The curves go to the curve listener before the properties are applied.
     */
    public void setCurveData( final PS_TCMSProxy pCMSProxy, final ELabCurveType pCurveType, final int pNormalZoom)
    {
      final CAL_TZoomableCurvesPanel_Properties sprops = getProperties();

      sprops.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(pNormalZoom));        
      sprops.ChangeProp("AXIS_X_NAME", new String(Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Tone")+" (%)"));

      // The enum fixes the y range: 0 to 110 for L*, and -60 to 60 for a* and b*.
      final double axisymin = pCurveType.min();
      final double axisymax = pCurveType.max();
      
      sprops.ChangeProp("AXIS_Y_NAME", new String(pCurveType.toString()));
      sprops.ChangeProp("AXIS_Y_UNIT", new String(""));
      sprops.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1));
      sprops.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(10));
      sprops.ChangeProp("AXIS_Y_SCALE", new Double(1));
      sprops.ChangeProp("AXIS_Y_MINIMUM", new Double(axisymin));
      sprops.ChangeProp("AXIS_Y_MAXIMUM", new Double(axisymax));
      sprops.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
      sprops.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
      sprops.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.5));
      
      final Vector<CAL_TCurveData> curves = new Vector<CAL_TCurveData>();
      
      final Iterator index = mInkTonePatches.keySet().iterator();
      while (index.hasNext())
      {
        final PSC_TInk curInk = (PSC_TInk)index.next();
      
        // Only inks admitted by collectData are visited; the size test skips any that have an
        // empty map.
        final LinkedHashMap inkMap = mInkTonePatches.get(curInk);
        if (inkMap.size() < 1)
        {
          continue;
        }
      
        final Vector<Point2D> measData = new Vector<Point2D>();

        final Iterator index2 = inkMap.keySet().iterator();
        while (index2.hasNext())
        {
          final Double curTone = (Double)index2.next();
          final PSC_TInkSolidPatch curPatch = (PSC_TInkSolidPatch)inkMap.get(curTone);
          if (curPatch == null)
            continue;

          final double x = curPatch.getDensity(0);
          double y = 0.0;
          switch (pCurveType)
          {
            case L: y = curPatch.getLab().getL(); break;
            case A: y = curPatch.getLab().getA(); break;
            case B: y = curPatch.getLab().getB(); break;
          }
          
          measData.add(new Point2D.Double(x, y));
        }

        final Color inkcolor = pCMSProxy.getColor(curInk);
        
        final CAL_TCurveData MeasuredCurve = new CAL_TCurveData(curInk.toString(), measData.toArray(new Point2D.Double[1]), inkcolor, true);
        MeasuredCurve.setVisible(true);
        curves.add(MeasuredCurve);

        // This get is never null for a visited ink, because collectData stores the desired map
        // alongside the measured one. An empty desired map skips only the desired curve.
        final LinkedHashMap inkMap2 = mInkTonePatches_Desired.get(curInk);
        if (inkMap2.size() < 1)
        {
          continue;
        }
      
        final Vector<Point2D> desiredData = new Vector<Point2D>();

        final Iterator index3 = inkMap2.keySet().iterator();
        while (index3.hasNext())
        {
          if (inkMap2 == null) continue;
          
          final Double curTone = (Double)index3.next();
          final PSC_TInkSolidPatch desiredPatch = (PSC_TInkSolidPatch)inkMap2.get(curTone);
          if (desiredPatch == null)
            continue;

          final double x = desiredPatch.getDensity(0);
          double y = 0.0;
          switch (pCurveType)
          {
            case L: y = desiredPatch.getLab().getL(); break;
            case A: y = desiredPatch.getLab().getA(); break;
            case B: y = desiredPatch.getLab().getB(); break;
          }
          
          desiredData.add(new Point2D.Double(x, y));
        }
        
        final CAL_TCurveData DesiredCurve = new CAL_TCurveData(curInk.toString(), desiredData.toArray(new Point2D.Double[1]), inkcolor, false);
        DesiredCurve.setVisible(true);
        curves.add(DesiredCurve);        
      }
        
      getCurveChangeListener().setCurveData(curves.toArray(new CAL_TCurveData[1]));
      changeProperties(sprops);                                          
    }

  }

  // *************************************************************************************************

  class PS_TZoomableChromaHueCurvesPanel extends PS_TZoomableInkCurvesPanel
  {
    public PS_TZoomableChromaHueCurvesPanel()
    {

    }
    
    /**
     * Same flow as the Lab panel, but y is polar: chroma is sqrt(a²+b²) and hue is atan2(b, a) in
     * degrees.
     */
    public void setCurveData( final PS_TCMSProxy pCMSProxy, final EHueChromaCurveType pCurveType, final int pNormalZoom)
    {
      final CAL_TZoomableCurvesPanel_Properties sprops = getProperties();

      sprops.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(pNormalZoom));        
      sprops.ChangeProp("AXIS_X_NAME", new String(Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Tone")+" (%)"));

      final double axisymin = pCurveType.min();
      final double axisymax = pCurveType.max();
      // The y axis is 0 to 360 for Hue, with minor grid 3, major grid 30 and cursor precision 0.1.
      // Chroma uses 0 to 110, with grids 1 and 10 and precision 0.01.
      final double precision = (pCurveType==EHueChromaCurveType.Hue?0.1:0.01);
      final double mgwidth = (pCurveType==EHueChromaCurveType.Hue?3:1);
      
      sprops.ChangeProp("AXIS_Y_NAME", new String(pCurveType.toString()));
      sprops.ChangeProp("AXIS_Y_UNIT", new String(pCurveType.unit()));
      sprops.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(mgwidth));
      sprops.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(mgwidth*10));
      sprops.ChangeProp("AXIS_Y_SCALE", new Double(1));
      sprops.ChangeProp("AXIS_Y_MINIMUM", new Double(axisymin));
      sprops.ChangeProp("AXIS_Y_MAXIMUM", new Double(axisymax));
      sprops.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
      sprops.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
      sprops.ChangeProp("AXIS_Y_PRECISION_CURSOR",
        new Double(precision));
       
      final Vector<CAL_TCurveData> curves = new Vector<CAL_TCurveData>();
      
      final Iterator index = mInkTonePatches.keySet().iterator();
      while (index.hasNext())
      {
        final PSC_TInk curInk = (PSC_TInk)index.next();
      
        final LinkedHashMap inkMap = mInkTonePatches.get(curInk);
        if (inkMap.size() < 1)
        {
          continue;
        }
      
        final Vector<Point2D> measData = new Vector<Point2D>();

        final Iterator index2 = inkMap.keySet().iterator();
        while (index2.hasNext())
        {
          final Double curTone = (Double)index2.next();
          final PSC_TInkSolidPatch curPatch = (PSC_TInkSolidPatch)inkMap.get(curTone);
          if (curPatch == null)
            continue;

          final double x = curPatch.getDensity(0);
          double y = 0.0;
          // For a = 3 and b = 4, chroma is 5 and hue is about 53.1 degrees.
          if (pCurveType == EHueChromaCurveType.Chroma)
          {
            y = Math.sqrt(curPatch.getLab().getA()*curPatch.getLab().getA() +
                          curPatch.getLab().getB()*curPatch.getLab().getB());
          } else
          {
            // atan2 returns -180 to 180, so negatives are shifted into 0 to 360. For a = 0 and b =
            // -10, atan2 gives -90 and the stored hue is 270.
            y = Math.atan2(curPatch.getLab().getB(), curPatch.getLab().getA()) * 180 / Math.PI;
            if (y < 0) y += 360.;
          }
          measData.add(new Point2D.Double(x, y));
        }

        final Color inkcolor = pCMSProxy.getColor(curInk);
        
        final CAL_TCurveData MeasuredCurve = new CAL_TCurveData(curInk.toString(), measData.toArray(new Point2D.Double[1]), inkcolor, true);
        MeasuredCurve.setVisible(true);
        curves.add(MeasuredCurve);

        final LinkedHashMap inkMap2 = mInkTonePatches_Desired.get(curInk);
        if (inkMap2.size() < 1)
        {
          continue;
        }
      
        final Vector<Point2D> desiredData = new Vector<Point2D>();

        final Iterator index3 = inkMap2.keySet().iterator();
        while (index3.hasNext())
        {
          final Double curTone = (Double)index3.next();
          final PSC_TInkSolidPatch desiredPatch = (PSC_TInkSolidPatch)inkMap2.get(curTone);
          if (desiredPatch == null)
            continue;

          final double x = desiredPatch.getDensity(0);
          double y = 0.0;
          if (pCurveType == EHueChromaCurveType.Chroma)
          {
            y = Math.sqrt(desiredPatch.getLab().getA()*desiredPatch.getLab().getA() +
                          desiredPatch.getLab().getB()*desiredPatch.getLab().getB());
          } else
          {
            y = Math.atan2(desiredPatch.getLab().getB(), desiredPatch.getLab().getA()) * 180 / Math.PI;
            if (y < 0) y += 360.;
          }
          
          desiredData.add(new Point2D.Double(x, y));
        }
        
        final CAL_TCurveData DesiredCurve = new CAL_TCurveData(curInk.toString(), desiredData.toArray(new Point2D.Double[1]), inkcolor, false);
        DesiredCurve.setVisible(true);
        curves.add(DesiredCurve);        
      }
        
      getCurveChangeListener().setCurveData(curves.toArray(new CAL_TCurveData[1]));
      changeProperties(sprops);                                          
    }

  }

  // *************************************************************************************************

  class PS_TZoomableToneCurvesPanel extends PS_TZoomableInkCurvesPanel
  {
    public PS_TZoomableToneCurvesPanel()
    {
    }
    
    /**
     * Computes (1 - 10^(min - D)) / (1 - 10^(min - max)), the Murray–Davies form, which yields 0
     * at the paper density and 1 at the solid density. With min 0.1, max 1.5 and D 0.4, the result
     * is 0.499 / 0.960 ≈ 0.52. When max is not above min, the denominator would be zero or flip
     * sign, so it returns 0.
     */
    private double density2DotArea( final double pDensity, final double pMinDensity, final double pMaxDensity)
    {
      if (pMaxDensity <= pMinDensity)
      {
        return 0.0;
      }
      
      final double maxdensity = 1.0 - Math.pow(10, pMinDensity-pDensity);
      final double mindensity = 1.0 - Math.pow(10, pMinDensity-pMaxDensity);
      final double dotarea = maxdensity / mindensity;
      
      return dotarea;
    }
    
    /**
     * Turns one ink's tone map into points. Either reference patch being null yields null, and so
     * does a relative type whose solid reference does not exceed the paper reference. Otherwise
     * there is one point per non-null patch, with x from getDensity(0).
     */
    private Vector<Point2D.Double> getToneCurvePoints (
      final PSC_TInk pInk, final LinkedHashMap<Double, PSC_TInkSolidPatch> pTonePatches,
      final EToneCurveType pCurveType, final PSC_TLabFormula pLabFormula,
      final PSC_TInkSolidPatch pPaperPatch,
      final PSC_TInkSolidPatch pSolidPatch )
    {
      if (pPaperPatch == null)
      {
        return null;
      }
      if (pSolidPatch == null)
      {
        return null;
      }

      // Absolute types keep 0 and 1 here, so their values pass through unscaled and the span check
      // below never runs for them.
      double absval1 = 0.0;
      double absval2 = 1.0;

      if (!pCurveType.isAbsolute())
      {
        switch (pCurveType)
        {
          // Dot area uses getDensity(1) of paper and solid as its bounds. The two ΔE-style types
          // take 0 as the lower bound and the solid's distance from paper as the upper one.
          case pDotArea:
            absval1 = pPaperPatch.getDensity(1);
            absval2 = pSolidPatch.getDensity(1);
            break;
          case pDeltaE_PS:
            absval1 = 0.0;
            absval2 = pSolidPatch.getLab().getDeltaE(pLabFormula, pPaperPatch.getLab());
            break;
          case pCTV:
            absval1 = 0.0;
            absval2 = pSolidPatch.getLab().getCTV(pPaperPatch.getLab());
            break;
        }
        // Rejecting absval2 <= absval1 keeps the divisions below away from zero or negative spans,
        // so a solid no different from paper draws no curve.
        if (absval2 <= absval1) return null;
      }
      
      final Vector<Point2D.Double> measData = new Vector<Point2D.Double>();
      
      final Iterator pPatchesIndex = pTonePatches.keySet().iterator();
      while (pPatchesIndex.hasNext())
      {
        final Double curTone = (Double)pPatchesIndex.next();
        final PSC_TInkSolidPatch curPatch = pTonePatches.get(curTone);
        if (curPatch == null)
        {
          continue;
        }

        final double x = curPatch.getDensity(0);
        double y = 0.0;

        switch (pCurveType)
        {
          case pDotArea:
            y = density2DotArea(curPatch.getDensity(1), absval1, absval2);
            break;
          case pDeltaE_PS:
            // Normalised distance from paper: with the solid 60 ΔE from paper and this tone 30, y
            // is 0.5, which the axis scale of 100 shows as 50.
            y = (curPatch.getLab().getDeltaE(pLabFormula, pPaperPatch.getLab())-absval1)/(absval2-absval1);
            break;
          case pCTV:
            y = (curPatch.getLab().getCTV(pPaperPatch.getLab())-absval1)/(absval2-absval1);
            break;
          case Density:
            y = curPatch.getDensity(1);
            break;
          case DeltaE_P:
            y = curPatch.getLab().getDeltaE(pLabFormula, pPaperPatch.getLab());
            break;
          case CTV:
            y = curPatch.getLab().getCTV(pPaperPatch.getLab());
            break;            
        }
        
        measData.add(new Point2D.Double(x, y));
      }
      return measData;
    }

    /**
     * Configures the y axis for absolute or relative types, then builds measured and desired tone
     * curves per ink from the paper and solid patches stored by collectData. The curves are pushed
     * before the properties are applied.
     */
    public void setCurveData( final PS_TCMSProxy pCMSProxy, final EToneCurveType pCurveType, final PSC_TLabFormula pLabFormula, final int pNormalZoom)
    {
      final CAL_TZoomableCurvesPanel_Properties sprops = getProperties();

      sprops.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(pNormalZoom));        
      sprops.ChangeProp("AXIS_X_NAME", new String(Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Tone")+" (%)"));

      sprops.ChangeProp("AXIS_Y_NAME", new String(pCurveType.toString()));

      if (pCurveType.isAbsolute())
      {
        final double axisymin = pCurveType.min();
        final double axisymax = pCurveType.max();
        // Density gets a 0 to 2 range, grid 0.02 and 0.2, and cursor precision 0.01. Absolute ΔE
        // and CTV use 0 to 120, grid 1 and 10, and precision 0.1.
        final double precision = (pCurveType==EToneCurveType.Density?0.01:0.1);
        final double mgwidth = (pCurveType==EToneCurveType.Density?0.02:1);
        
        sprops.ChangeProp("AXIS_Y_UNIT", new String(""));
        sprops.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(mgwidth));
        sprops.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(mgwidth*10));
        sprops.ChangeProp("AXIS_Y_SCALE", new Double(1));
        sprops.ChangeProp("AXIS_Y_MINIMUM", new Double(axisymin));
        sprops.ChangeProp("AXIS_Y_MAXIMUM", new Double(axisymax));
        sprops.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(1));
        sprops.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(2));
        sprops.ChangeProp("AXIS_Y_PRECISION_CURSOR",
          new Double(precision));
      }
      else
      {
        // Relative values lie in 0 to 1, and the axis scale of 100 shows them as percentages, so
        // here the enum's min and max are not used.
        sprops.ChangeProp("AXIS_Y_UNIT", new String("%%"));
        sprops.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
        sprops.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1));
        sprops.ChangeProp("AXIS_Y_SCALE", new Double(100));
        sprops.ChangeProp("AXIS_Y_MINIMUM", new Double(0));
        sprops.ChangeProp("AXIS_Y_MAXIMUM", new Double(1));
        sprops.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(1));
        sprops.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(2));
        sprops.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.01));
      }
      
      final Vector<CAL_TCurveData> curves = new Vector<CAL_TCurveData>();
      
      final Iterator inkTonePatchesIndex = mInkTonePatches.keySet().iterator();
      while (inkTonePatchesIndex.hasNext())
      {
        final PSC_TInk curInk = (PSC_TInk)inkTonePatchesIndex.next();
      
        final LinkedHashMap inkTonePatches = mInkTonePatches.get(curInk);
        if (inkTonePatches.size() < 1)
        {
          continue;
        }
      
        // A missing reference patch returns from the whole method, so neither setCurveData nor
        // changeProperties runs and the panel keeps what it showed before.
        final PSC_TInkSolidPatch firstPatch = mInkPaperPatches.get(curInk);
        if (firstPatch == null)
        {
          return;
        }

        final PSC_TInkSolidPatch lastPatch = mInkSolidPatches.get(curInk);
        if (lastPatch == null)
        {
          return;
        }
        
        final Vector<Point2D.Double> measuredTonePoints = getToneCurvePoints (
          curInk, inkTonePatches, pCurveType, pLabFormula, firstPatch, lastPatch);
        
        final Color inkcolor = pCMSProxy.getColor(curInk);
        
        // A null result drops only this ink's measured curve; the desired side is still tried.
        if (measuredTonePoints != null)
        {
          final CAL_TCurveData MeasuredCurve = new CAL_TCurveData(curInk.toString(),
            measuredTonePoints.toArray(new Point2D.Double[1]), inkcolor, true);
          MeasuredCurve.setVisible(true);
          curves.add(MeasuredCurve);
        }

        // Never null for a visited ink; an empty desired map skips just the desired curve.
        final LinkedHashMap inkTonePatchesDesired = mInkTonePatches_Desired.get(curInk);
        if (inkTonePatchesDesired.size() < 1)
        {
          continue;
        }
      
        final PSC_TInkSolidPatch desiredFirstPatch = mInkPaperPatches_Desired.get(curInk);
        if (desiredFirstPatch == null)
        {
          return;
        }

        final PSC_TInkSolidPatch desiredLastPatch = mInkSolidPatches_Desired.get(curInk);
        if (desiredLastPatch == null)
        {
          return;
        }
        
        final Vector<Point2D.Double> desiredTonePoints = getToneCurvePoints (
          curInk, inkTonePatchesDesired, pCurveType, pLabFormula, desiredFirstPatch, desiredLastPatch);
          
        if (desiredTonePoints != null)        
        {
          final CAL_TCurveData DesiredCurve = new CAL_TCurveData(curInk.toString(), desiredTonePoints.toArray(new Point2D.Double[1]), inkcolor, false);
          DesiredCurve.setVisible(true);
          curves.add(DesiredCurve);        
        }
      }
        
      getCurveChangeListener().setCurveData(curves.toArray(new CAL_TCurveData[1]));
      changeProperties(sprops);                                          
    }
  }
  
  // *************************************************************************************************

  public enum ELabCurveType
  {
    /**
     * Every method indexes a fixed array by ordinal, so each array must keep one entry per
     * constant, in declaration order; a new constant needs an entry in each array.
     */
    L, A, B;
    
    @Override
    public String toString()
    {
      final String[] strings = { "CIE L*", "CIE a*", "CIE b*" };
      return strings[this.ordinal()];
    }
    public double min()
    {
      final double[] values = {   0,  -60,  -60 };
      return values[this.ordinal()];
    }
    public double max()
    {
      final double[] values = { 110,   60,   60 };
      return values[this.ordinal()];
    }
  };

  // *************************************************************************************************

  public enum EHueChromaCurveType
  {
    /**
     * Same ordinal-array pattern. unit() gives the degree sign for Hue and an empty unit for
     * Chroma.
     */
    Chroma, Hue;
    
    @Override
    public String toString()
    {
      final String[] strings = { "Chroma", "Hue" };
      return strings[this.ordinal()];
    }
    public double min()
    {
      final double[] values = {   0,    0 };
      return values[this.ordinal()];
    }
    public double max()
    {
      final double[] values = { 110,  360 };
      return values[this.ordinal()];
    }
    public String unit()
    {
      final String[] values = {  "",  "\u00b0" };
      return values[this.ordinal()];
    }
  };

  // *************************************************************************************************

  public enum EToneCurveType
  {
    /**
     * The first three constants plot raw values. The last three are scaled between paper and solid
     * by getToneCurvePoints and shown on the 0 to 1 percentage axis.
     */
    Density, DeltaE_P, CTV, pDotArea, pDeltaE_PS, pCTV;
    
    @Override
    public String toString()
    {
      final String[] strings = { "Density", "\u0394E_P", "SCTV (Absolute)", "%DotArea", "%\u0394E_P", "SCTV" };
      return strings[this.ordinal()];
    }
    public double min()
    {
      final double[] values = {   0,    0,    0,   0,   0,   0 };
      return values[this.ordinal()];
    }
    public double max()
    {
      final double[] values = {   2,  120,  120, 100, 100, 100 };
      return values[this.ordinal()];
    }
    /**
     * setCurveData branches on this to choose the axis setup, and getToneCurvePoints branches on
     * it to decide whether to compute the paper and solid bounds.
     */
    public boolean isAbsolute()
    {
      final boolean[] values = { true, true, true, false, false, false };
      return values[this.ordinal()];
    }
  };

  // *************************************************************************************************
}
