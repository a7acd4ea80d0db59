/*
 * Shows and edits the settings of one curve held by a DGC_THandle: minimum and maximum
 * percentages, keep-zero with a zero range, keep-hundred, an optional reference curve, a smoothing
 * factor and, when the "OptimizedCurve" feature is on, optimize and bump parameters. The
 * constructor builds every control and its listener, then layoutOnPanel arranges them into nested
 * GridBag panels. Update copies the values from iDgc into the controls and stores them as
 * iPrevious* baselines. Each listener routes to a *Changed method that writes to iDgc and then
 * calls iDocParent.Update(). The numeric ones write only when the value differs from its baseline
 * by more than sEpsilon. The baselines are set only by Update, and prepareToSave pushes the value
 * of whichever field still holds focus.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class DGC_TEditsPanel extends JPanel {
  /**
   * Tolerance used by the numeric *Changed methods when they compare a field with its baseline. A
   * difference at or below it counts as no change, so re-entering the same number, or a value that
   * only differs by formatting rounding, neither writes to iDgc nor redraws the document.
   */
  private static double sEpsilon = 0.000001;
  /**
   * Smoothing values are stored on the integer JSlider multiplied by this factor, giving one
   * decimal of resolution. A smoothing of 3.4 sits at position 34, and the 0..10 range spans
   * positions 0..100.
   */
  private static int sSliderScaleFactor = 10;
  
  /**
   * Curve handle that Update reads from and that every change handler writes to.
   */
  private DGC_THandle         iDgc;
  /**
   * Document whose Update is called after each write; its location also positions the two info
   * dialogs.
   */
  private DGC_TDocument       iDocParent;
  /**
   * Owner window: supplies the reference name list, the feature manager and tooltip text, and
   * parents both modal dialogs.
   */
  private ICPro_TApplWindow   iApplParent;
  /**
   * Told through setActiveShowRef whether a reference curve is currently active.
   */
  private DGC_TSecondCurvePanel       iLegend;
  
  private BG_TNumericTextField iMinValue;
  private BG_TNumericTextField iMaxValue;
  private JCheckBox            iKeepZero;
  private BG_TNumericTextField iZeroRange;
  private JLabel               iZeroRangePercentageLBL;
  private JCheckBox            iKeepHundred;
  private JLabel               iWarningLabKeep100;
  private JLabel               iWarningLabKeep0;
  private JButton              iInfoKeep100Button;
  /**
   * Each info dialog is built once in the constructor and shown again on every press of its info
   * button.
   */
  private Keep100InfoDialog    iInfoKeep100Dialog;
  private JButton              iInfoKeep0Button;
  private Keep0InfoDialog      iInfoKeep0Dialog;
  private JCheckBox            iUseReference;
  /**
   * Reference names; its item listener is detached while UpdateRefDgcCombo refills it.
   */
  private JComboBox<String> iReference;
  
  /**
   * Kept in a field so UpdateRefDgcCombo can remove and re-add the very same listener instance.
   */
  private ReferenceNameListener iReferenceNameListener;
  
  private BG_TNumericTextField iSmoothingValue;
  private JSlider               iSmoothingSlider;
  /**
   * Label table for the normal 0..10 slider range; aSliderLabelsOptimized is for the 0..20 range.
   * setSmoothingInOptimizedMode swaps between them.
   */
  private Hashtable<Integer, JLabel>aSliderLabels;
  private Hashtable<Integer, JLabel>aSliderLabelsOptimized;
  /**
   * One instance serves both the text field and the slider. It is kept so
   * setSmoothingInOptimizedMode can detach it from the slider while the range changes.
   */
  private SmoothingValueListener iSmoothingValueListener;    
  private JCheckBox             iOptimize;
  
  private JCheckBox             iBumpLeft;
  /**
   * Holds the slope and range rows; setEnabledBumpParams enables or disables all of its children
   * together.
   */
  private JPanel                iBumpParamsPanel;
  
  private BG_TNumericTextField  iLeftDerivative;  
  private BG_TNumericTextField  iLeftBumpRange;
  
  /**
   * Baselines from the last Update. The *Changed methods compare against these but never change
   * them. iPreviousLeftDerivative is in degrees, unlike the raw derivative stored in iDgc.
   */
  private double               iPreviousMinValue;
  private double               iPreviousMaxValue;
  private double               iPreviousZeroRange;
  private double               iPreviousSmoothingValue;
  private double               iPreviousLeftDerivative;
  private double               iPreviousLeftBumpRange;

  //---------------------------------------------------------
  DGC_TEditsPanel(DGC_THandle theDgc,
              DGC_TSecondCurvePanel theLegend,
              DGC_TDocument theDocParent,
              ICPro_TApplWindow theApplParent) throws Exception {
    // GridBagLayout is required because layoutOnPanel adds every sub-panel with
    // GridBagConstraints.
    super(new GridBagLayout());
    iDgc = theDgc;
    iDocParent = theDocParent;
    iApplParent = theApplParent;
    iLegend    = theLegend;
    
    /*---
     * Build Controls for handling Minimum and Maximum values.
     */
    DecimalFormat nf = (DecimalFormat)(NumberFormat.getInstance());
    // This one format, with at most three fraction digits, is shared by the min, max, zero range,
    // slope and bump range fields. The smoothing field gets its own instance.
    nf.setMaximumFractionDigits(3);

    iMinValue = new BG_TNumericTextField(nf);
    iMinValue.setColumns(5);
    // Pinning the minimum size to the preferred size keeps GridBagLayout from shrinking the
    // five-column field when space is short.
    iMinValue.setMinimumSize(iMinValue.getPreferredSize());
    // Percentage range 0..100, enforced by the field itself.
    iMinValue.setMin(0.0);
    iMinValue.setMax(100.0);
    // One listener handles both change events and focus loss, so a typed value is committed
    // whichever of the two happens.
    MinimumListener minimumListener = new MinimumListener();
    iMinValue.addChangeListener(minimumListener);
    iMinValue.addFocusListener(minimumListener);
    
    iMaxValue = new BG_TNumericTextField(nf);
    iMaxValue.setColumns(5);
    iMaxValue.setMinimumSize(iMaxValue.getPreferredSize());
    iMaxValue.setMin(0.0);
    iMaxValue.setMax(100.0);
    MaximumListener maximumListener = new MaximumListener();
    iMaxValue.addChangeListener(maximumListener);
    iMaxValue.addFocusListener(maximumListener);
        
    /*---
     * Build Controls for handling Keep Zero status.
     */
    iKeepZero = new JCheckBox(Loc.translate("dgceditor.label.KEEP0"));
    // We need a more narrow border
    Insets oldInsets = iKeepZero.getBorder().getBorderInsets(iKeepZero);
    // Copies the checkbox's default border insets with the left inset zeroed, so the checkbox text
    // lines up with the plain labels in the same column. The same insets are reused for the
    // keep-hundred, optimize and bump checkboxes.
    oldInsets.left = 0;
    iKeepZero.setBorder(new EmptyBorder(oldInsets));
    // Add listener
    iKeepZero.addActionListener(new KeepZeroListener());
    
    /*
     * Build Controls for handling Zero Range.
     */
    iZeroRangePercentageLBL = new JLabel(Loc.translate("dgceditor.symbol.PERCENTAGE_SYMBOL"));
    
    iZeroRange = new BG_TNumericTextField(nf);
    iZeroRange.setColumns(5);
    iZeroRange.setMinimumSize(iZeroRange.getPreferredSize());
    iZeroRange.setMin(0.0);
    iZeroRange.setMax(100.0);
    ZeroRangeListener zeroRangeListener = new ZeroRangeListener();
    iZeroRange.addChangeListener(zeroRangeListener);
    iZeroRange.addFocusListener(zeroRangeListener);
    
    /*---
     * Build Controls for handling Keep Hundred status.
     */
    // Warning Label
    iWarningLabKeep100 = new JLabel(new BG_TImageIcon("warning_icon_11x11"));
    iInfoKeep100Button = new JButton(new BG_TImageIcon("info_14x14"));
    Dimension newSize = iInfoKeep100Button.getPreferredSize();
    // Makes the info button nearly square. A preferred height of 22 gives a 20 by 22 button. The
    // keep-zero info button receives the same size below, so both match.
    newSize.width = newSize.height - 2;
    // Zero margin lets the 14x14 icon fill the small button instead of being padded out.
    iInfoKeep100Button.setMargin(new Insets(0, 0, 0, 0));
    iInfoKeep100Button.setPreferredSize(newSize);
    // Add listener
    iInfoKeep100Button.addActionListener(new InfoKeep100Listener());
    // Built after iApplParent is set, because the dialog uses it as its owner.
    iInfoKeep100Dialog = new Keep100InfoDialog();
    // Warning Label
    iWarningLabKeep0 = new JLabel(new BG_TImageIcon("warning_icon_11x11"));
    iInfoKeep0Button = new JButton(new BG_TImageIcon("info_14x14"));
    iInfoKeep0Button.setMargin(new Insets(0, 0, 0, 0));
    iInfoKeep0Button.setPreferredSize(newSize);
    // Add listener
    iInfoKeep0Button.addActionListener(new InfoKeep0Listener());
    iInfoKeep0Dialog = new Keep0InfoDialog();
    
    // CheckBox
    iKeepHundred = new JCheckBox(Loc.translate("dgceditor.label.KEEP100"));
    Dimension kh = iKeepHundred.getPreferredSize();
    // Matches the checkbox height to the info button, so the keep-hundred row and its info panel
    // have the same height.
    kh.height = newSize.height;
    iKeepHundred.setPreferredSize(kh);
    iKeepHundred.setBorder(new EmptyBorder(oldInsets));
    // Add listener
    iKeepHundred.addActionListener(new KeepHundredListener());
    iKeepHundred.setBorder(null);
    
  
    /*---
     * Build Controls for handling Use Reference status.
     */
    iUseReference = new JCheckBox(Loc.translate("dgceditor.label.USEREF"));
    iUseReference.setBorder(null);
    // Add listener
    iUseReference.addActionListener(new UseReferenceListener());
        
    // Combo
    Vector<String> refDgcWithoutExt = iApplParent.GetListOfRefDgcWithoutExt();
    Vector<String> refDgcWithoutExtIndexed= new Vector<String>(refDgcWithoutExt.size());
    for(int i=0; i < refDgcWithoutExt.size(); i++) {
      refDgcWithoutExtIndexed.add(refDgcWithoutExt.elementAt(i));
    }
    iReference = new JComboBox<String>(refDgcWithoutExtIndexed);
    
    iReference.setRenderer(new MarginizedListCellRenderer());
    // Up to 70 names are shown in the popup before it needs to scroll.
    iReference.setMaximumRowCount(70);
    // A non-editable JComboBox ignores setSelectedItem for an item not in its list, so "ref" is
    // preselected only if such a name exists.
    iReference.setSelectedItem(new String("ref"));
    // The listener is attached after the initial selection, so building the combo neither writes a
    // reference to iDgc nor triggers a document update.
    iReferenceNameListener = new ReferenceNameListener();
    iReference.addItemListener(iReferenceNameListener);
    
    /*---
     * Build Controls for handling Smoothing properties.
     */
    iSmoothingValue = new BG_TNumericTextField((DecimalFormat)(NumberFormat.getInstance()));
    iSmoothingValue.setColumns(5);
    iSmoothingValue.setMinimumSize(iSmoothingValue.getPreferredSize());
    iSmoothingValue.setMax(10.0);
    iSmoothingValue.setMin(0.0);
    
    // Keys are slider positions, not smoothing values, so the label "5" sits at position 50.
    aSliderLabels = new Hashtable<Integer, JLabel>(3);
    aSliderLabels.put(new Integer(0*sSliderScaleFactor), new JLabel("0"));	// IString.NOTTRANSL
    aSliderLabels.put(new Integer(5*sSliderScaleFactor), new JLabel("5"));	// IString.NOTTRANSL
    aSliderLabels.put(new Integer(10*sSliderScaleFactor), new JLabel("10"));	// IString.NOTTRANSL

    aSliderLabelsOptimized = new Hashtable<Integer, JLabel>(5);
    aSliderLabelsOptimized.put(new Integer(0*sSliderScaleFactor), new JLabel("0"));	// IString.NOTTRANSL
    aSliderLabelsOptimized.put(new Integer(5*sSliderScaleFactor), new JLabel("5"));	// IString.NOTTRANSL
    aSliderLabelsOptimized.put(new Integer(10*sSliderScaleFactor), new JLabel("10"));	// IString.NOTTRANSL
    aSliderLabelsOptimized.put(new Integer(15*sSliderScaleFactor), new JLabel("15"));	// IString.NOTTRANSL
    aSliderLabelsOptimized.put(new Integer(20*sSliderScaleFactor), new JLabel("20"));	// IString.NOTTRANSL

    // Positions 0..100 with an initial 30, meaning smoothing 3.0; Update overwrites this with the
    // stored value.
    iSmoothingSlider = new JSlider(JSlider.HORIZONTAL, 0, 10*sSliderScaleFactor, 3*sSliderScaleFactor);
    // Major ticks every 5.0 of smoothing and minor ticks every 1.0, expressed in slider positions.
    iSmoothingSlider.setMajorTickSpacing(5*sSliderScaleFactor);
    iSmoothingSlider.setMinorTickSpacing(sSliderScaleFactor);
    iSmoothingSlider.setPaintTicks(true);	// show the ticks
    iSmoothingSlider.setPaintLabels(true);	// show the labels
    iSmoothingSlider.setLabelTable(aSliderLabels);
    iSmoothingSlider.setMinimumSize(iSmoothingSlider.getPreferredSize());
       
    // One listener on both the field and the slider; its stateChanged tells them apart by the
    // event source.
    iSmoothingValueListener = new SmoothingValueListener();
    iSmoothingValue.addChangeListener(iSmoothingValueListener);
    iSmoothingValue.addFocusListener(iSmoothingValueListener);
    iSmoothingSlider.addChangeListener(iSmoothingValueListener);
    
    /*---
     * Optimize functionality
     */
    // Controls
    iOptimize = new JCheckBox(Loc.translate("dgceditor.label.OPTIMIZE"));
    iOptimize.setBorder(new EmptyBorder(oldInsets));
    // Add listener
    iOptimize.addActionListener(new OptimizeListener());
    
    iBumpLeft = new JCheckBox(Loc.translate("dgceditor.label.BUMP_HIGHLIGHTS"));
    iBumpLeft.setBorder(new EmptyBorder(oldInsets));
    // Add listener
    iBumpLeft.addActionListener(new BumpLeftListener());
    
    // Derivative param.
    iLeftDerivative = new BG_TNumericTextField(nf);
    iLeftDerivative.setColumns(5);
    iLeftDerivative.setMinimumSize(iLeftDerivative.getPreferredSize());
    iLeftDerivative.setMin(0.0);
    // The slope is entered as an angle in degrees. LeftDerivativeChanged converts it to a tangent
    // before storing it.
    iLeftDerivative.setMax(90.0);    // Degrees
    LeftDerivativeListener leftDerivativeListener = new LeftDerivativeListener();
    iLeftDerivative.addChangeListener(leftDerivativeListener);
    iLeftDerivative.addFocusListener(leftDerivativeListener);
    
    // Range param.
    iLeftBumpRange = new BG_TNumericTextField(nf);
    iLeftBumpRange.setColumns(5);
    iLeftBumpRange.setMinimumSize(iLeftBumpRange.getPreferredSize());
    iLeftBumpRange.setMin(0.0);
    iLeftBumpRange.setMax(100.0);
    LeftBumpRangeListener leftBumpRangeListener = new LeftBumpRangeListener();
    iLeftBumpRange.addChangeListener(leftBumpRangeListener);
    iLeftBumpRange.addFocusListener(leftBumpRangeListener);
    
    // Tooltips
    boolean disable = (!iApplParent.GetFeaturesManager().getFeature("OptimizedCurve")); 
    iOptimize.setToolTipText(iApplParent.createToolTipText(Loc.translate("dgceditor.dgc.TOOLTIP_OPTIMIZED"), disable));
    iBumpLeft.setToolTipText(iApplParent.createToolTipText(Loc.translate("dgceditor.dgc.TOOLTIP_ACCBUMP"), disable));
    iLeftDerivative.setToolTipText(iApplParent.createToolTipText(Loc.translate("dgceditor.dgc.TOOLTIP_ACCBUMP.SLOPE"), disable));
    iLeftBumpRange.setToolTipText(iApplParent.createToolTipText(Loc.translate("dgceditor.dgc.TOOLTIP_ACCBUMP.RANGE"), disable));
 
    // Runs last because the layout adds every control created above.
    layoutOnPanel();
  }
  
  //---------------------------------------------------------
  private void layoutOnPanel() {
    /*----
     * Build inform buttons for "Keep 100" and "Keep 0" checkboxes
     */ 
    // Keep 100
    JPanel keep100Panel = new JPanel(new GridBagLayout()); 
    // Keep 0
    JPanel keep0Panel = new JPanel(new GridBagLayout());
    
    // Shared constraints for the two small info panels: the warning icon sits in column 0 with a
    // 3-pixel gap, then the info button sits in column 1 anchored east. One object serves both
    // panels because GridBagLayout keeps its own copy of the constraints on each add.
    GridBagConstraints gbc = new GridBagConstraints(
        0, 0, 1, 1, 1.0, 0.0, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, 
        new Insets(0, 0, 0, 3), 0, 0);
    keep100Panel.add(iWarningLabKeep100, gbc);
    keep0Panel.add(iWarningLabKeep0, gbc);
    gbc.gridx++;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 0, 0, 0);
    keep100Panel.add(iInfoKeep100Button, gbc);
    keep0Panel.add(iInfoKeep0Button, gbc);
        
    /*----
     * Build panel for handling minimum and maximal values
     */
    // Controls
    JPanel minmaxPanel = new JPanel(new GridBagLayout());
    minmaxPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
    
    // Shared constraints
    GridBagConstraints namelabelConstraints = new GridBagConstraints();
    namelabelConstraints.anchor = GridBagConstraints.WEST;
    namelabelConstraints.insets = new Insets(0, 0, 5, 5);
    
    GridBagConstraints fieldLabelPercentageConstraints = (GridBagConstraints)namelabelConstraints.clone();
    fieldLabelPercentageConstraints.insets = new Insets(0, 0, 5, 0);
    
    GridBagConstraints percentageSpanningConstraints = new GridBagConstraints();
    percentageSpanningConstraints.anchor = GridBagConstraints.WEST;
    percentageSpanningConstraints.gridwidth = GridBagConstraints.REMAINDER;
    percentageSpanningConstraints.insets = new Insets(0, 2, 5, 0);

    minmaxPanel.add(new JLabel(Loc.translate("dgceditor.label.MINVAL")), namelabelConstraints);
    minmaxPanel.add(iMinValue, fieldLabelPercentageConstraints);
    // Plain % symbol without preceding spaces
    minmaxPanel.add(new JLabel("%"), percentageSpanningConstraints);
    minmaxPanel.add(new JLabel(Loc.translate("dgceditor.label.MAXVAL")), namelabelConstraints);
    minmaxPanel.add(iMaxValue, fieldLabelPercentageConstraints);
    minmaxPanel.add(new JLabel(Loc.translate("dgceditor.symbol.PERCENTAGE_SYMBOL")), percentageSpanningConstraints);
    minmaxPanel.add(iKeepZero, namelabelConstraints);
    minmaxPanel.add(iZeroRange, fieldLabelPercentageConstraints);
    minmaxPanel.add(iZeroRangePercentageLBL, percentageSpanningConstraints);

    // The keep-zero info panel goes in column 1, row 2, the same cell as iZeroRange. Update shows
    // the zero range field exactly when keep-zero is on and this warning panel otherwise, so only
    // one occupies the cell at a time.
    fieldLabelPercentageConstraints.gridx = 1;
    fieldLabelPercentageConstraints.gridy = 2;
    minmaxPanel.add(keep0Panel, fieldLabelPercentageConstraints);
        
    // Keep-hundred goes in row 3, column 0, with its info panel beside it in column 1.
    namelabelConstraints.gridx = 0;
    namelabelConstraints.gridy = 3;
    minmaxPanel.add(iKeepHundred, namelabelConstraints);

    fieldLabelPercentageConstraints.gridx = 1;
    fieldLabelPercentageConstraints.gridy = 3;
    minmaxPanel.add(keep100Panel, fieldLabelPercentageConstraints);

    /*----
     * Panel for accelerator bump parameters
     */
    GridBagConstraints derivativeLabelConstraints;
    
    // Two rows: icon, label, field and unit, once for the slope and once for the range.
    iBumpParamsPanel = new JPanel(new GridBagLayout());
    // Build panel
    JLabel accSlopeLabel = new JLabel(Loc.translate("dgceditor.label.SLOPE"));
    JLabel accRangeLabel = new JLabel(Loc.translate("dgceditor.label.RANGE"));
    // The labels get tooltips in the same disabled form as the fields they describe.
    boolean disable = (!iApplParent.GetFeaturesManager().getFeature("OptimizedCurve")); 
    accSlopeLabel.setToolTipText(iApplParent.createToolTipText(Loc.translate("dgceditor.tooltip.dgc.ACCBUMP.SLOPE"), disable));
    accRangeLabel.setToolTipText(iApplParent.createToolTipText(Loc.translate("dgceditor.tooltip.dgc.ACCBUMP.RANGE"), disable));
    // Common part of constraints
    namelabelConstraints = new GridBagConstraints();
    namelabelConstraints.anchor = GridBagConstraints.WEST;
    namelabelConstraints.insets = new Insets(0, 4, 5, 0);
    derivativeLabelConstraints = new GridBagConstraints();
    derivativeLabelConstraints.insets = new Insets(0, 4, 0, 0);
      // "label" + "edit" + "gap" + "degree symbol"
    GridBagConstraints fieldConstraints = new GridBagConstraints();
    fieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
    fieldConstraints.insets = new Insets(0, 0, 5, 0);
      // "label" + "edit" + "percentage symbol"
    percentageSpanningConstraints = new GridBagConstraints();
    percentageSpanningConstraints.gridwidth = GridBagConstraints.REMAINDER;
    // "slope icon" + "label" + "edit" + "degree symbol"
    iBumpParamsPanel.add(new SlopeIconPanel(), namelabelConstraints);
    iBumpParamsPanel.add(accSlopeLabel, namelabelConstraints);
    iBumpParamsPanel.add(iLeftDerivative, namelabelConstraints);
    iBumpParamsPanel.add(new JLabel(Loc.translate("dgceditor.symbol.DEGREES_SYMBOL")), fieldConstraints);
    // "range icon" + "label" + "edit" + "percentage symbol"
    iBumpParamsPanel.add(new RangeIconPanel(), derivativeLabelConstraints);
    iBumpParamsPanel.add(accRangeLabel, derivativeLabelConstraints);
    iBumpParamsPanel.add(iLeftBumpRange, derivativeLabelConstraints);
    iBumpParamsPanel.add(new JLabel(Loc.translate("dgceditor.symbol.PERCENTAGE_SYMBOL")), percentageSpanningConstraints);
   
    /*----
     * Optimize panel
     */
    JPanel optimizePanel = new JPanel(new GridBagLayout());
    optimizePanel.setBorder(new EmptyBorder(2, 0, 0, 0));
    
    // The optimize checkbox sits alone on the first row. The bump checkbox starts the second row,
    // and the bump parameters fill the rest of it, anchored south-west and indented 30 pixels.
    GridBagConstraints leftImeConstraints = new GridBagConstraints();
    leftImeConstraints.anchor = GridBagConstraints.NORTHWEST;
    GridBagConstraints normalConstraints = new GridBagConstraints();
    normalConstraints.anchor = GridBagConstraints.NORTHWEST;
    normalConstraints.gridwidth = GridBagConstraints.REMAINDER;
    
    GridBagConstraints leftConstraints = new GridBagConstraints();
    leftConstraints.anchor = GridBagConstraints.SOUTHWEST;
    leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
    leftConstraints.insets = new Insets(0, 30, 0, 0);

    optimizePanel.add(iOptimize, normalConstraints);
    optimizePanel.add(iBumpLeft, leftImeConstraints);
    optimizePanel.add(iBumpParamsPanel, leftConstraints);
        
    /*---
     * Put the smoothing label and value on a second level.
     */
    
    // Add smoothing 
    JPanel smoothPanel = new JPanel(new GridBagLayout());
    
    GridBagConstraints normalAnchor = new GridBagConstraints();
    normalAnchor.anchor = GridBagConstraints.NORTHWEST;
    GridBagConstraints spanningAnchor = new GridBagConstraints();
    spanningAnchor.fill = GridBagConstraints.HORIZONTAL;
    spanningAnchor.anchor = GridBagConstraints.NORTHWEST;
    spanningAnchor.gridwidth = GridBagConstraints.REMAINDER;

    // The label spans the whole first row; the slider and the value field share the second.
    smoothPanel.add(new JLabel(Loc.translate("dgceditor.label.dgc.SMOOTH")), spanningAnchor);
    smoothPanel.add(iSmoothingSlider, normalAnchor);
    smoothPanel.add(iSmoothingValue, spanningAnchor);

    /*----
     * Build common panel for smoothing and optimize settings
     */
    JPanel commonPanel = new JPanel(new GridBagLayout());
    commonPanel.setBorder(new EmptyBorder(0, 8, 0, 0));
    GridBagConstraints topleftCorner = new GridBagConstraints();
    topleftCorner.anchor = GridBagConstraints.NORTHWEST;
    GridBagConstraints stretchToRightEdge = new GridBagConstraints();
    GridBagConstraints horizontalFilledSpanningToRightEdge = new GridBagConstraints();
    stretchToRightEdge.gridwidth = GridBagConstraints.REMAINDER;
    stretchToRightEdge.weightx = 100;
    horizontalFilledSpanningToRightEdge.fill = GridBagConstraints.HORIZONTAL;
    horizontalFilledSpanningToRightEdge.gridwidth = GridBagConstraints.REMAINDER;
    
    JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
    sep.setMinimumSize(sep.getPreferredSize());
    // Add smoothing
    commonPanel.add(smoothPanel, topleftCorner);
    // An empty panel with weightx 100 spanning to the right edge absorbs the extra width, so
    // smoothPanel stays flush left.
    commonPanel.add(new JPanel(), stretchToRightEdge);
    commonPanel.add(sep, horizontalFilledSpanningToRightEdge);
    // The optimize panel is added only with the feature. Its controls still exist and Update still
    // sets them when it is not shown.
    if (iApplParent.GetFeaturesManager().getFeature("OptimizedCurve")) {
      commonPanel.add(optimizePanel, topleftCorner);
    }
    
    //filler in order to force complete left alignment
    commonPanel.add(new JPanel(), stretchToRightEdge);
   
    
    /*----
     * Build use reference panel.
     */
    JPanel usereferencePanel = new JPanel(new GridBagLayout());

    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.anchor = GridBagConstraints.WEST;
    // The combo fills the remaining width of the row after the use-reference checkbox.
    GridBagConstraints fieldConstraints2 = new GridBagConstraints();
    fieldConstraints2.fill = GridBagConstraints.HORIZONTAL;
    fieldConstraints2.gridwidth = GridBagConstraints.REMAINDER;
    fieldConstraints2.insets = new Insets(0, 2, 0, 0);
    fieldConstraints2.weightx = 100;

    usereferencePanel.add(iUseReference, labelConstraints);
    usereferencePanel.add(iReference, fieldConstraints2);
    
    /*---
     * Put all panels on the entire panel.
     */
    // TotalPanel
    setBorder(new EmptyBorder(8, 8, 8, 8));      
    // Row 0 holds the min/max panel, a vertical separator and the common panel. The horizontal
    // separator and the reference panel each take a full-width row below, 5 pixels apart.
    GridBagConstraints normal = new GridBagConstraints();
    normal.anchor = GridBagConstraints.NORTHWEST;
    GridBagConstraints horizontalStretch = new GridBagConstraints();
    horizontalStretch.fill = GridBagConstraints.HORIZONTAL;
    horizontalStretch.anchor = GridBagConstraints.NORTHWEST;
    horizontalStretch.gridwidth = GridBagConstraints.REMAINDER;
    horizontalStretch.weightx = 100;
    GridBagConstraints horizontalStretch2 = (GridBagConstraints)horizontalStretch.clone();      
    horizontalStretch2.insets = new Insets(5, 0, 0, 0);
    GridBagConstraints verticalStretch = new GridBagConstraints();
    // Vertical fill stretches the separator to the full height of row 0.
    verticalStretch.fill = GridBagConstraints.VERTICAL;
     
    JSeparator separator = new JSeparator(JSeparator.VERTICAL);
    separator.setMinimumSize(separator.getPreferredSize());
    JSeparator separator2 = new JSeparator(JSeparator.HORIZONTAL);
    separator2.setMinimumSize(separator2.getPreferredSize());
    
    add(minmaxPanel, normal);
    add(separator, verticalStretch);            
    add(commonPanel, horizontalStretch);
    add(separator2, horizontalStretch2);
    add(usereferencePanel, horizontalStretch2);

    // Pinning the minimum to the preferred size keeps the enclosing layout from squeezing this
    // panel below its laid-out size.
    setMinimumSize(getPreferredSize());
  }
  
  //---------------------------------------------------------
  private class SlopeIconPanel  extends JPanel {
    /**
     * Taken from DGC_TGraph.sColorOfActiveCurve when the icon is created.
     */
    private Color iColor;
    
    public SlopeIconPanel(){
      iColor = DGC_TGraph.sColorOfActiveCurve;
      setPreferredSize(new Dimension(7,7));
    }
    
    public void paint(Graphics g){
      super.paint(g);
     
      // Draws only while enabled. When setEnabledBumpParams disables the bump panel, the icon
      // disappears instead of being greyed. The 7-pixel panel holds an oval spanning 0..6.
      if (isEnabled()) {
        g.setColor(iColor);
        g.drawOval(0,0,6,6);
      }
    }
  }
  
  //---------------------------------------------------------
  private class RangeIconPanel extends JPanel {
    /**
     * Taken from DGC_TGraph.sColorOfActiveCurve when the icon is created.
     */
    private Color iColor;
    
    public RangeIconPanel(){
      iColor = DGC_TGraph.sColorOfActiveCurve;
      setPreferredSize(new Dimension(7,7));
    }
    
    public void paint(Graphics g){
      super.paint(g);

      if(isEnabled()) {
        g.setColor(iColor);
        // A downward triangle with its base along the top edge from (0,0) to (6,0) and its apex at
        // (3,6), drawn as an outline and then filled.
        g.drawPolygon(new int[]{3, 0, 6}, new int[]{6, 0, 0}, 3);
        g.fillPolygon(new int[]{3, 0, 6}, new int[]{6, 0, 0}, 3);
      }
    }
  }
     
  //---------------------------------------------------------
  public void Update() throws Exception {
    /*---
     * Update controls for handling Minimum value.
     */
    iPreviousMinValue =  iDgc.GetMinimumValue();
    iMinValue.setValue(iPreviousMinValue);
		
    /*---
     * Update controls for handling Maximum value.
     */
    iPreviousMaxValue = iDgc.GetMaximumValue();
    iMaxValue.setValue(iPreviousMaxValue);
        
    /*---
     * Update controls for handling Keep Zero status and Zero range.
     */
    iKeepZero.setSelected(iDgc.GetKeepZero());
    iPreviousZeroRange = iDgc.GetKeepZeroRange();
    // With keep-zero on, the zero range field shows the stored range. With it off, the field and
    // its "%" label are hidden, the warning is shown, and the range is forced to 0.0 both in iDgc
    // and in the field.
    if (iKeepZero.isSelected()) {
      iWarningLabKeep0.setVisible(false);
      iInfoKeep0Button.setVisible(false);
      iZeroRange.setVisible(true);
      iZeroRangePercentageLBL.setVisible(true);
      iZeroRange.setValue(iPreviousZeroRange);
    }
    else {
      iWarningLabKeep0.setVisible(true);
      iInfoKeep0Button.setVisible(true);
      iZeroRange.setVisible(false);
      iZeroRangePercentageLBL.setVisible(false);
      iDgc.SetKeepZeroRange(0.0);
      iZeroRange.setValue((double)0);
    }

    /*---
     * Update controls for handling Keep Hundred status.
     */
    iKeepHundred.setSelected(iDgc.GetKeepHundred());

    /*---
     * Update controls for handling Use Reference status.
     */
    iUseReference.setSelected(iDgc.GetUseReference());
    // With a reference in use, the combo shows the stored reference name. Otherwise the combo is
    // disabled and the legend is told no reference is shown.
    if (iUseReference.isSelected()) {
      iReference.setEnabled(true);
      iReference.setSelectedItem(iDgc.GetReferenceName());
    }
    else {
      iReference.setEnabled(false);
      iLegend.setActiveShowRef(false);
    }
    
    /*---
     * Update warnings of "Keep 100" setting
     */
    if (iKeepHundred.isSelected()) {
      iWarningLabKeep100.setVisible(false);
      iInfoKeep100Button.setVisible(false);
    }
    else {
      iWarningLabKeep100.setVisible(true);
      iInfoKeep100Button.setVisible(true);
    }
    
    /*----
     * Update optimize parameters.
     */
    iOptimize.setSelected(iDgc.GetOptimize());
    iBumpLeft.setSelected(iDgc.GetBumpLeft());
    // Optimize off puts the slider back to 0..10 and disables the bump checkbox and parameters.
    // Optimize on widens the slider to 0..20 and enables the bump checkbox, and the parameters
    // follow its state.
    if (!iOptimize.isSelected()) {
      setSmoothingInOptimizedMode(false);
      iBumpLeft.setEnabled(false);
      setEnabledBumpParams(false);
    }
    else {
      setSmoothingInOptimizedMode(true);
      iBumpLeft.setEnabled(true);
      if (iBumpLeft.isSelected()) {
        setEnabledBumpParams(true);
      }
      else {
        setEnabledBumpParams(false);
      }
    }
    
    
    // iDgc stores the slope as a derivative; the field shows it as an angle via atan. A derivative
    // of 1.0 appears as 45 degrees and 0 as 0 degrees, and LeftDerivativeChanged applies tan to go
    // back.
    iPreviousLeftDerivative = 180 * Math.atan(iDgc.GetLeftDerivativeValue()) / Math.PI;  //degrees
    iLeftDerivative.setValue(iPreviousLeftDerivative);
    iPreviousLeftBumpRange =  iDgc.GetLeftBumpRange();
    iLeftBumpRange.setValue(iPreviousLeftBumpRange);
    
    /*---
     * Update controls for handling Smoothing properties.
     */
    int intValue = (int)(sSliderScaleFactor * iDgc.GetSmoothingFactor() + 0.5);
    double floatValue = (double)intValue/sSliderScaleFactor;
    iPreviousSmoothingValue = floatValue;
    iSmoothingSlider.setValue(intValue);
    iSmoothingValue.setValue(floatValue); 
    // Without the feature, the optimize and bump controls end up disabled whatever the stored
    // state, overriding the enabling done above.
    if (!iApplParent.GetFeaturesManager().getFeature("OptimizedCurve")) {
      iOptimize.setEnabled(false);
      iBumpLeft.setEnabled(false);
      setEnabledBumpParams(false);
    }
  }
  
  //---------------------------------------------------------
  public void prepareToSave(){
    //lazyValueSetters
    if (iMinValue.isFocusOwner())MinimumChanged();    
    if (iMaxValue.isFocusOwner())MaximumChanged();    
    if (iZeroRange.isFocusOwner())ZeroRangeChanged(); 
    if (iSmoothingValue.isFocusOwner()){
      try{
        iSmoothingValue.getText();
        double aSmoothingDbl = ((Number)iSmoothingValue.getValue()).doubleValue();
        SmoothingValueChanged(aSmoothingDbl);
      }catch(Exception e){
        System.out.println("Setting of smoothing value failed");
      }
    }
    if (iLeftDerivative.isFocusOwner()) LeftDerivativeChanged();
    if (iLeftBumpRange.isFocusOwner())LeftBumpRangeChanged();  
  }
  
  //---------------------------------------------------------
  public void UpdateRefDgcCombo() {
    // Remembers the selection and detaches the listener, so clearing and refilling the list does
    // not call ReferenceNameChanged or update the document. The listener is attached again before
    // the old selection is restored. If that restore changes the selection and use-reference is
    // on, the listener writes the name to iDgc. A name no longer in the list leaves the selection
    // the refill produced.
    Object selectedItem = iReference.getSelectedItem();
    iReference.removeItemListener(iReferenceNameListener);
    iReference.removeAllItems();
    
    Vector<String> refDgcWithoutExtIndexed = iApplParent.GetListOfRefDgcWithoutExt();
    for(int i=0; i < refDgcWithoutExtIndexed.size(); i++)
      iReference.addItem(refDgcWithoutExtIndexed.elementAt(i));
    
    iReference.addItemListener(iReferenceNameListener);
    iReference.setSelectedItem(selectedItem);      
  }
   
  //---------------------------------------------------------
  private class MinimumListener implements ChangeListener, FocusListener{
    public void stateChanged(ChangeEvent changeEvent) {
      MinimumChanged();
    }
    /**
     * Selecting all on focus lets typing replace the old value instead of appending to it.
     */
    public void focusGained(FocusEvent e) {
      ((BG_TNumericTextField)(e.getSource())).selectAll();
    }

    public void focusLost(FocusEvent e) {
      MinimumChanged();
    }
  }
  
  //---------------------------------------------------------
  private void MinimumChanged() {
    iMinValue.getText();
    // The value is read as a Number and written to iDgc only when it differs from the baseline by
    // more than sEpsilon. A failed write is only printed, and the document is still updated.
    double lMico = ((Number)iMinValue.getValue()).doubleValue();
    if (Math.abs(iPreviousMinValue - lMico) > sEpsilon) {
      try {
        iDgc.SetMinimumValue(lMico);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      iDocParent.Update();
    } 
  }
  
  //---------------------------------------------------------
  private class MaximumListener implements ChangeListener, FocusListener{
    public void stateChanged(ChangeEvent changeEvent) {
      MaximumChanged();
    }
    public void focusGained(FocusEvent e) {
      ((BG_TNumericTextField)(e.getSource())).selectAll();
    }

    public void focusLost(FocusEvent e) {
      MaximumChanged();
    }
  }
  
  //---------------------------------------------------------
  private void MaximumChanged() {
    iMaxValue.getText();
    // Same rule as MinimumChanged: written only when it differs from iPreviousMaxValue by more
    // than sEpsilon, and the document updates even if the write fails.
    double lMico = ((Number)iMaxValue.getValue()).doubleValue();
    if (Math.abs(iPreviousMaxValue - lMico) > sEpsilon) {
      try {
        iDgc.SetMaximumValue(lMico);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      iDocParent.Update();
    } 
  }
  
  //---------------------------------------------------------
  private class KeepZeroListener implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
      KeepZeroChanged();
    }
  }
  
  //---------------------------------------------------------
  private void KeepZeroChanged() {  
    // There is no baseline check here, so every click writes the checkbox state and redraws the
    // document. The zero range controls change visibility only when Update next runs.
    try {
      iDgc.SetKeepZero(iKeepZero.isSelected());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    iDocParent.Update();
  }
  
  //---------------------------------------------------------
  private class ZeroRangeListener implements ChangeListener, FocusListener {
    public void stateChanged(ChangeEvent changeEvent) {
      ZeroRangeChanged();
    }
    public void focusGained(FocusEvent e) {
      ((BG_TNumericTextField)(e.getSource())).selectAll();
    }
    public void focusLost(FocusEvent e) {
      ZeroRangeChanged();
    }
  }
  
  //---------------------------------------------------------
  private void ZeroRangeChanged() {
    iZeroRange.getText();
    // Compared with iPreviousZeroRange, which Update read before it may have reset the range to
    // zero when keep-zero was off.
    double lMico = ((Number)iZeroRange.getValue()).doubleValue();
    if (Math.abs(iPreviousZeroRange - lMico) > sEpsilon) {
      try {
        iDgc.SetKeepZeroRange(lMico);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      iDocParent.Update();
    }
  }
  
  //---------------------------------------------------------
  private class KeepHundredListener implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
      KeepHundredChanged();
    }
  }
  
  //---------------------------------------------------------
  private void KeepHundredChanged() {  
    try {
      // Like KeepZeroChanged, every click writes and redraws. The warning icons follow the new
      // state only after Update runs.
      iDgc.SetKeepHundred(iKeepHundred.isSelected());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    iDocParent.Update();
  }  
  
  //---------------------------------------------------------
  private class InfoKeep100Listener implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
      // The dialog is modal, so this call returns only after OK hides it.
      iInfoKeep100Dialog.showDialog();
    }
  }
  
  //---------------------------------------------------------
  private class InfoKeep0Listener implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
      iInfoKeep0Dialog.showDialog();
    }
  }
  
  //---------------------------------------------------------
  private class UseReferenceListener implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
      UseReferenceChanged();
    }
  }
  
  //---------------------------------------------------------
  private void UseReferenceChanged() {            
    // Matches the combo's enabled state to the checkbox. ReferenceNameChanged then writes the
    // reference state to iDgc and returns whether a reference is active, and the legend shows the
    // reference only in that case.
    if (iUseReference.isSelected()) {
      iReference.setEnabled(true);
    }
    else {
      iReference.setEnabled(false);
    }
    boolean ColorOfRefDGC = ReferenceNameChanged();
    
    iLegend.setActiveShowRef(ColorOfRefDGC);
    iDocParent.Update();
  }
      
  //---------------------------------------------------------
  private class ReferenceNameListener implements ItemListener {
    public void itemStateChanged(ItemEvent aEvent) {
      // A selection change fires events for both the old and the new item; only the SELECTED one
      // acts. Nothing happens while use-reference is off, so browsing the list then leaves iDgc
      // unchanged.
      if(aEvent.getStateChange() == ItemEvent.SELECTED){
        if (iUseReference.isSelected()) {
          ReferenceNameChanged();
          iDocParent.Update();
        }  
      }  
    }
  }
      
  //---------------------------------------------------------
  private boolean ReferenceNameChanged() {
    // Cases in order: checkbox off clears the reference; no combo or an empty list clears it and
    // unchecks the box; no selected item clears it but keeps the box checked; otherwise the
    // selected name is stored. Returns true only when a name was stored. Any exception shows an
    // error, unchecks the box and disables the combo.
    try {
      if (!iUseReference.isSelected()) {
        iDgc.SetReference(false, "");  //$NOI18N
        return false;
      }
      else 
      if (iReference == null) {
        iDgc.SetReference(false, "");	//$NOI18N
        iUseReference.setSelected(false);
        return false;
      }
      else 
      if (iReference.getItemCount() == 0) {
        iDgc.SetReference(false, "");	//$NOI18N
        iUseReference.setSelected(false);
        return false;
      }
      else {
        String selitem = (String)iReference.getSelectedItem();
        if (selitem == null) { //happens when item is removed
          iDgc.SetReference(false, "");	//$NOI18N
          return false;
        }
        iDgc.SetReference(true, selitem);
        return true;
      }
    }
    catch (Exception e) {
      Msg.error(this, "dgceditor.EXC_REFERENCENOTFOUND");	//$NOI18N
      iUseReference.setSelected(false);
      iReference.setEnabled(false);
      return false;
    }
  }
  
  //---------------------------------------------------------
  private class OptimizeListener implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
      OptimizeChanged();
    }
  }
  
  //---------------------------------------------------------
  private void OptimizeChanged() {
    // Turning optimize off also clears bump-left in iDgc. Turning it on leaves bump-left as
    // stored. The slider range and the enabled states of the bump controls follow only when Update
    // runs.
    try {
      if (iOptimize.isSelected()) {
        iDgc.SetOptimize(true);
      }
      else {
        iDgc.SetOptimize(false);
        iDgc.SetBumpLeft(false);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    iDocParent.Update();    
  }
    
  //---------------------------------------------------------
  private class SmoothingSliderListener implements MouseListener {
    public void mouseClicked(MouseEvent event){
    }

    public void mousePressed(MouseEvent event){
    }

    public void mouseReleased(MouseEvent event){
      SmoothingSliderChanged();
    }

    public void mouseEntered(MouseEvent event){
    }

    public void mouseExited(MouseEvent event){
    }    
  }
  
  //---------------------------------------------------------
  private void SmoothingSliderChanged() {  
    try {
      iDgc.SetSmoothingFactor(iSmoothingSlider.getValue());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    iDocParent.Update();  
  }
  
  //---------------------------------------------------------
  private class SmoothingValueListener implements ChangeListener, FocusListener {
    /**
     * From the slider, the position is divided by the scale factor, so 34 gives 3.4. From the
     * field, its Number value is used. Both paths go through SmoothingValueChanged, and any
     * exception while reading just prints a message and writes nothing.
     */
    public void stateChanged(ChangeEvent changeEvent) {
      try{
        double aSmoothingDbl;
        Object source = changeEvent.getSource();
        if (source == iSmoothingSlider){
          int aSmoothing = iSmoothingSlider.getValue();
          aSmoothingDbl = (double)aSmoothing/sSliderScaleFactor;
        }
        else{
          aSmoothingDbl = ((Number)iSmoothingValue.getValue()).doubleValue();
        }
        SmoothingValueChanged(aSmoothingDbl);
      }catch (Exception e){
        System.out.println("Smoothing value could not be retrieved from the edit field");
      }
    }
    
    public void focusGained(FocusEvent e) {
      // Only the text field selects its contents; the slider has nothing to select.
      if (e.getSource() == iSmoothingValue)
        ((BG_TNumericTextField)(e.getSource())).selectAll();
    }

    public void focusLost(FocusEvent e) {
      if (e.getSource() == iSmoothingValue){
        iSmoothingValue.getText();
        double aSmoothingDbl = ((Number)iSmoothingValue.getValue()).doubleValue();
        SmoothingValueChanged(aSmoothingDbl);
      }
    }
  }
  
  //---------------------------------------------------------
  private void SmoothingValueChanged(double theValue) {
    // Compared with the baseline that Update rounded to a tenth, so re-entering the displayed
    // value writes nothing.
    if (Math.abs(theValue - iPreviousSmoothingValue) > sEpsilon) {
      try {
        iDgc.SetSmoothingFactor(theValue);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      iDocParent.Update();
    } 
  }  
  
  //---------------------------------------------------------
  private class Keep100InfoDialog extends JDialog {
    Keep100InfoDialog() {
      // Modal dialog owned by the application window with a fixed 380 by 150 size. OK only hides
      // it, so the same instance can be shown again.
      super(iApplParent, "RIP might keep 100% linework as 100%", true);
      setSize(380, 150);
      setResizable(false);
      JButton ok = new JButton(Loc.translate("applications.caption.OK"));
      ok.addActionListener(
          new ActionListener()
          {
            public void actionPerformed(ActionEvent aEvent)
            {
              setVisible(false);
            }
          }
          );
      Container dlgContainer = getContentPane();
      dlgContainer.setLayout(new GridBagLayout());
      // The icon sits in column 0 spanning four rows. The text lines fill column 1 from row 1
      // down, and OK goes in the row after the last line, centred, with weighty 1 taking the extra
      // height.
      GridBagConstraints gbc1 = new GridBagConstraints(
          0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
          GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0);
      GridBagConstraints gbc2 = (GridBagConstraints)gbc1.clone();
      gbc1.gridheight = 4;
      JLabel image = new JLabel(new BG_TImageIcon("inform"));
      dlgContainer.add(image, gbc1);
      gbc2.gridx++;
      gbc2.gridy++;
      gbc2.gridheight = 1;
      gbc2.insets = new Insets(10, 10, 0, 10);
      JLabel label = new JLabel("Some FlexRip versions always keep 100% linework as 100%.");
      dlgContainer.add(label, gbc2);
      gbc2.gridy++;
      gbc2.insets = new Insets(0, 10, 0, 10);
      label = new JLabel("This default behavior can be overruled to force the RIP");
      dlgContainer.add(label, gbc2);
      gbc2.gridy++;
      gbc2.insets = new Insets(0, 10, 0, 10);
      label = new JLabel("to follow the DGC properties for 100%. Please read the");
      dlgContainer.add(label, gbc2);
      gbc2.gridy++;
      gbc2.insets = new Insets(0, 10, 10, 10);
      label = new JLabel("documentation for details.");
      dlgContainer.add(label, gbc2);
      gbc2.gridy++;
      gbc2.weighty = 1;
      gbc2.anchor = GridBagConstraints.CENTER;
      gbc2.insets = new Insets(10, 10, 10, 10);
      dlgContainer.add(ok, gbc2);
    }
    
    public void showDialog() {
      Point parent = iDocParent.getLocation();
      // Placed 100 pixels right of and 300 pixels below the document's reported location.
      setLocation(new Point((int)parent.getX() + 100, (int)parent.getY() + 300));
      setVisible(true);
    }
  }
  
  //---------------------------------------------------------
  private class Keep0InfoDialog extends JDialog {
    Keep0InfoDialog() {
      // Same structure as Keep100InfoDialog: modal, fixed size, icon on the left, text lines in
      // column 1, and an OK button that hides it.
      super(iApplParent, "RIP might keep 0% as 0%", true);
      setSize(380, 150);
      setResizable(false);
      JButton ok = new JButton(Loc.translate("dgceditor.label.OK"));
      ok.addActionListener(
          new ActionListener()
          {
            public void actionPerformed(ActionEvent aEvent)
            {
              setVisible(false);
            }
          }
          );
      Container dlgContainer = getContentPane();
      dlgContainer.setLayout(new GridBagLayout());
      GridBagConstraints gbc1 = new GridBagConstraints(
          0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
          GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0);
      GridBagConstraints gbc2 = (GridBagConstraints)gbc1.clone();
      gbc1.gridheight = 4;
      JLabel image = new JLabel(new BG_TImageIcon("inform"));
      dlgContainer.add(image, gbc1);
      gbc2.gridx++;
      gbc2.gridy++;
      gbc2.gridheight = 1;
      gbc2.insets = new Insets(10, 10, 0, 10);
      JLabel label = new JLabel("Not all RIPs allow 0% tints to become none-zero in all cases.");
      dlgContainer.add(label, gbc2);
      gbc2.gridy++;
      gbc2.insets = new Insets(5, 10, 0, 10);
      label = new JLabel("E.g. In FlexRIP 0% linework is currently always kept to 0%.");
      dlgContainer.add(label, gbc2);
      gbc2.gridy++;
      gbc2.insets = new Insets(0, 10, 0, 10);
      label = new JLabel("E.g. In Imaging Engine 0% tints are currently always kept");
      dlgContainer.add(label, gbc2);
      gbc2.gridy++;
      gbc2.insets = new Insets(0, 10, 0, 10);
      label = new JLabel("        as 0% when screening.");
      dlgContainer.add(label, gbc2);
      gbc2.gridy++;
      gbc2.weighty = 1;
      gbc2.anchor = GridBagConstraints.CENTER;
      gbc2.insets = new Insets(10, 10, 10, 10);
      dlgContainer.add(ok, gbc2);
    }
    
    public void showDialog() {
      // Placed at the same offset from the document as the keep-hundred dialog.
      Point parent = iDocParent.getLocation();
      setLocation(new Point((int)parent.getX() + 100, (int)parent.getY() + 300));
      setVisible(true);
    }    
  }
 
  //---------------------------------------------------------
  private class BumpLeftListener implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
      BumpLeftChanged();
    }
  }
  
  //---------------------------------------------------------
  private void BumpLeftChanged() {
    try {
      // Writes the checkbox state. Enabling of the bump parameter panel follows only when Update
      // runs.
      iDgc.SetBumpLeft(iBumpLeft.isSelected());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    iDocParent.Update();    
  }
  
  //---------------------------------------------------------
  private class LeftDerivativeListener implements ChangeListener, FocusListener {
    public void stateChanged(ChangeEvent changeEvent) {
      LeftDerivativeChanged();
    }
    public void focusGained(FocusEvent e) {
      ((BG_TNumericTextField)(e.getSource())).selectAll();
    }
    public void focusLost(FocusEvent e) {
      LeftDerivativeChanged();
    }
  }
  
  //---------------------------------------------------------
  private void LeftDerivativeChanged() {
    iLeftDerivative.getText();
    // The angle is compared in degrees with the baseline, then converted with tan: 45 degrees
    // stores 1.0 and 30 degrees about 0.577. At the 90-degree limit, PI/2 is not exact in double,
    // so tan yields a very large finite slope rather than infinity.
    double derivativeDgr = ((Number)iLeftDerivative.getValue()).doubleValue();  //degrees
    if (Math.abs( iPreviousLeftDerivative - derivativeDgr) > sEpsilon) {
      try {
        double derivative = Math.tan( Math.PI * derivativeDgr / 180);
        iDgc.SetLeftDerivativeValue( derivative);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      iDocParent.Update();
    }   
  }
  
  //---------------------------------------------------------
  private class LeftBumpRangeListener implements ChangeListener, FocusListener {
    public void stateChanged(ChangeEvent changeEvent) {
      LeftBumpRangeChanged();
    }
    public void focusGained(FocusEvent e) {
      ((BG_TNumericTextField)(e.getSource())).selectAll();
    }
    public void focusLost(FocusEvent e) {
      LeftBumpRangeChanged();
    }
  }
  
  //---------------------------------------------------------
  private void LeftBumpRangeChanged() {
    iLeftBumpRange.getText();
    // Written only when it differs from iPreviousLeftBumpRange by more than sEpsilon; the document
    // updates even if the write fails.
    double range = ((Number)iLeftBumpRange.getValue()).doubleValue();
    if (Math.abs( iPreviousLeftBumpRange - range) > sEpsilon) {
      try {
        iDgc.SetLeftBumpRange( range);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      iDocParent.Update();
    }   
  }
  
  //---------------------------------------------------------
  private void setSmoothingInOptimizedMode( boolean isOptimized) {
    // The listener is detached while the maximum changes. Lowering the maximum from 200 to 100
    // clamps a value such as 150 to 100, and without detaching, that clamp would reach
    // SmoothingValueChanged and store 10.0 in iDgc.
    iSmoothingSlider.removeChangeListener(iSmoothingValueListener);
    if( isOptimized) {
      iSmoothingSlider.setMaximum( 20*sSliderScaleFactor);
      iSmoothingSlider.setMajorTickSpacing(5*sSliderScaleFactor);
      iSmoothingSlider.setMinorTickSpacing(1*sSliderScaleFactor);
      iSmoothingSlider.setLabelTable(aSliderLabelsOptimized);
      // The field's limit tracks the slider maximum: 20 in optimized mode, 10 otherwise.
      iSmoothingValue.setMax( 20.0);
    }
    else {
      iSmoothingSlider.setMaximum( 10*sSliderScaleFactor);
      iSmoothingSlider.setMajorTickSpacing(5*sSliderScaleFactor);
      iSmoothingSlider.setMinorTickSpacing(1*sSliderScaleFactor);
      iSmoothingSlider.setLabelTable(aSliderLabels);
      iSmoothingValue.setMax( 10.0);
    }
    iSmoothingSlider.addChangeListener(iSmoothingValueListener);
  }
  
  //---------------------------------------------------------
  private void setEnabledBumpParams( boolean isEnabled) {
    // Applies to every child of the bump panel: icons, labels, fields and unit labels. The icons
    // stop drawing when disabled.
    Component comps[] = iBumpParamsPanel.getComponents();
    for( int i = 0; i < comps.length; i++) {
      comps[i].setEnabled(isEnabled);
    }
  }

}
