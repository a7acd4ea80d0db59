/*
 * Shows and edits the desired gray balance values held in a gray setup: for each gray patch, its
 * ink composition and target L*a*b*, with a paper column on the left and a solid column on the
 * right. initValuesFromSetup reads the gray target and patch count from the setup, rebuilds every
 * text field, fills them through updateDesiredValues and arranges them through updateLayout. An
 * edit in any field reaches a property change handler, which writes the new values back into the
 * setup and then refills all fields from the setup. The shared flag mUpdateToSetupHold is raised
 * while fields are filled by code, so those fills do not flow back into the setup. A change of
 * gray target or of the number of patches rebuilds the whole grid.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayTarget;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

/**
 * Registered as a GreyTargetListener so that greyTargetChanged can rebuild the grid for the new
 * target's inks and patches.
 */
class PS_DesiredGrayValues extends JPanel implements GreyTargetListener{

  /**
   * This panel's only child; updateLayout empties it and refills it on each rebuild.
   */
  protected JPanel         mContentsPanel;

  private PSC_IGraySetup mGraySetup;
  private PSC_IMeasurement.Type mMeasurementType;

  /**
   * Width of the row title labels; mWidthPatch is the fixed width of every value field and patch
   * title, which keeps the columns aligned.
   */
  private int              mWidth1stColumn;
  private int              mWidthPatch;

  private PSC_TGrayTarget mGrayTarget;
  /**
   * Inks of the cached gray target; their order sets the outer index of mPatchCompositions and the
   * order of the ink rows.
   */
  private PSC_TInk []           mInksInGray;
  /**
   * Paper title first, then one title per patch (or light and dark for test charts), then the
   * solid title; updateLayout reads iNrGrays+2 of them.
   */
  private ArrayList<PS_PatchLabel>     mPatchLabels;

  /**
   * True only while PS_GBPatchTextField.setValue runs, so the change handlers return early on
   * values set by code.
   */
  private boolean mUpdateToSetupHold;
  private boolean mReadOnly;

  /**
   * One disabled field per ink: the paper shows tone value 0 and the solid shows 1, one per ink
   * row.
   */
  private ArrayList<PS_GBPatchTextField>             mPaperGrayComposition;
  private ArrayList<PS_GBPatchTextField>             mSolidGrayComposition;

  /** An Array with in the first index a list of chemical inks and their values of which a gray patch can contain. (e.g. gray patch #23 done at 70% cyan and 10% magenta */
  private ArrayList<ArrayList<PS_GBPatchTextField>> mPatchCompositions;
  /**
   * The six paper and solid fields are built once in the constructor and kept across rebuilds;
   * only the per-patch fields are rebuilt.
   */
  private PS_GBPatchTextField                       mPaperLValue;
  private PS_GBPatchTextField                       mPaperAValue;
  private PS_GBPatchTextField                       mPaperBValue;
  private PS_GBPatchTextField                       mSolidLValue;
  private PS_GBPatchTextField                       mSolidAValue;
  private PS_GBPatchTextField                       mSolidBValue;
  /**
   * Desired L*, a* and b* fields, indexed by patch.
   */
  private ArrayList<PS_GBPatchTextField>             mDesiredLValues;
  private ArrayList<PS_GBPatchTextField>             mDesiredAValues;
  private ArrayList<PS_GBPatchTextField>             mDesiredBValues;

  class PS_GBPatchTextField extends BG_TFormattedTextField{
    protected EventListenerList iChangeListeners = new EventListenerList();


    /**
     * Formats the field for its kind of value and gives it a fixed width of mWidthPatch, so it
     * reads the outer mWidthPatch and mGraySetup, which must be set before any field is built.
     * Empty input is refused, which the handlers rely on when they cast getValue() to Number.
     */
    public PS_GBPatchTextField(eGrayPatchType patchIdx){
      super();
      this.initFormat(patchIdx);
      this.setHorizontalAlignment(SwingConstants.RIGHT);

      Dimension d = new Dimension(mWidthPatch, this.getPreferredSize().height);
      this.setMinimumSize(d);
      this.setPreferredSize(d);
      this.setMaximumSize(d);

      this.setAllowEmpty(false);
    }


    /**
     * Raises the hold flag around the set, so the "value" property change fired by super.setValue
     * is ignored by the handlers and does not write back into the setup.
     */
    public void setValue(Object _o)
    {
        mUpdateToSetupHold = true;
        super.setValue(_o);
        mUpdateToSetupHold = false;
    }


    //////////////////////////////////////////////////////////////////////////////
    // Format Helper methods
    //////////////////////////////////////////////////////////////////////////////
    public void initFormat(eGrayPatchType patchIdx) {
       // L*, a* and b* fields take their bounds from the matching channel of the setup's Lab range
       // and share its fraction digit limit.
       PSC_TLabRange labRange = mGraySetup.getRange();
       int iMaxFractionDigits = mGraySetup.getMaximumFractionDigits();
       BG_TDecimalRangeFormat labformat = new BG_TDecimalRangeFormat();

       switch(patchIdx){
        case PATCHTYPE_L:
          labformat.setMinimumValue(labRange.getMinimum().getL());
          labformat.setMaximumValue(labRange.getMaximum().getL());
          labformat.setMaximumFractionDigits(iMaxFractionDigits);
          break;
        case PATCHTYPE_A:
          labformat.setMinimumValue(labRange.getMinimum().getA());
          labformat.setMaximumValue(labRange.getMaximum().getA());
          labformat.setMaximumFractionDigits(iMaxFractionDigits);
          break;
        case PATCHTYPE_B:
          labformat.setMinimumValue(labRange.getMinimum().getB());
          labformat.setMaximumValue(labRange.getMaximum().getB());
          labformat.setMaximumFractionDigits(iMaxFractionDigits);
          break;
        // Tone values are kept as fractions in the range 0.0 to 1.0, which is why the paper and
        // solid compositions are filled with 0 and 1.
        case PATCHTYPE_TONEVALUE:
          labformat = PS_TMetricFormat.getFormat(PSC_TMetric.PERCENT_DOT_AREA,
          new PSC_TNumericRange(0.0,1.0), 0, false);
      }

      this.setFormat(labformat);
    };
  }

  /**
   * Construct the gray balance object.
   */
  public PS_DesiredGrayValues(boolean readonly,PSC_IGraySetup setup,
                              PSC_IMeasurement.Type measurementType, int width1stColumn,int widthPatch,
                              PS_TCMSProxy cmsProxy) {
    // Transparent, like the inner panels, so the parent's background shows through.
    setOpaque(false);
    mReadOnly = readonly;
    mGraySetup = setup;
    mMeasurementType = measurementType;
    mWidth1stColumn = width1stColumn;
    // These must be assigned before the first PS_GBPatchTextField below, whose constructor reads
    // mWidthPatch and mGraySetup.
    mWidthPatch = widthPatch;

    mUpdateToSetupHold = false;

    mContentsPanel = new JPanel();
    mContentsPanel.setOpaque(false);
    mContentsPanel.setLayout(new BorderLayout(0,5));

    // Initialize member arrays.
    mPatchLabels = new ArrayList<PS_PatchLabel>();
    mPaperGrayComposition = new ArrayList<PS_GBPatchTextField>();
    mSolidGrayComposition = new ArrayList<PS_GBPatchTextField>();
    mPatchCompositions = new ArrayList<ArrayList<PS_GBPatchTextField>>();
    // Each paper and solid field gets its own handler, and each handler writes both the paper and
    // the solid Lab values.
    mPaperLValue = new PS_GBPatchTextField(
                                            eGrayPatchType.PATCHTYPE_L);
    mPaperLValue.setEditable(mReadOnly==false);

    mPaperLValue.addPropertyChangeListener(
        new PaperAndSolidLabChangedHandler());

    mPaperAValue = new PS_GBPatchTextField(
                                            eGrayPatchType.PATCHTYPE_A);
    mPaperAValue.setEditable(mReadOnly==false);
    mPaperAValue.addPropertyChangeListener(
        new PaperAndSolidLabChangedHandler());

    mPaperBValue = new PS_GBPatchTextField(
                                            eGrayPatchType.PATCHTYPE_B);
    mPaperBValue.setEditable(mReadOnly==false);
    mPaperBValue.addPropertyChangeListener(
        new PaperAndSolidLabChangedHandler());

    mSolidLValue = new PS_GBPatchTextField(
                                            eGrayPatchType.PATCHTYPE_L);
    mSolidLValue.setEditable(mReadOnly==false);
    mSolidLValue.addPropertyChangeListener(
        new PaperAndSolidLabChangedHandler());

    mSolidAValue = new PS_GBPatchTextField(
                                           eGrayPatchType.PATCHTYPE_A);
    mSolidAValue.setEditable(mReadOnly==false);
    mSolidAValue.addPropertyChangeListener(
        new PaperAndSolidLabChangedHandler());

    mSolidBValue = new PS_GBPatchTextField(
                                           eGrayPatchType.PATCHTYPE_B);
    mSolidBValue.setEditable(mReadOnly==false);
    mSolidBValue.addPropertyChangeListener(
        new PaperAndSolidLabChangedHandler());

    mDesiredLValues = new ArrayList<PS_GBPatchTextField>();
    mDesiredAValues = new ArrayList<PS_GBPatchTextField>();
    mDesiredBValues = new ArrayList<PS_GBPatchTextField>();

    // Fill this object's data.
    initValuesFromSetup();

    // Wrap the contents in this panel.
    setLayout(new GridLayout(1, 1, 0, 0));
    // A 1x1 GridLayout stretches the contents panel to fill this panel.
    add(mContentsPanel);
  }

  /**
   * Retrieve links to the gray target with its inks.<br/>
   * IF the grey target is changed during the lifecycle of this object make sure to
   * make this object a changelistener of the greytarget, otherwise you store a reference
   * to an incorrect gray target.
   */
  private void getGrayTarget(){
    // Caches the target and its inks; they are refreshed only when initValuesFromSetup runs again.
    mGrayTarget = mGraySetup.getGrayTarget();
    mInksInGray = mGrayTarget.getGreyInks();
  }

  /**
   * Render all data present in the graysetup into this component.
   * @return errorcode, always 0.
   */
  public int initValuesFromSetup() {
   // Rebuilds every field and label from the setup, fills them, and lays them out again. Callers
   // other than the constructor must revalidate mContentsPanel afterwards.
   int iError = 0;

    getGrayTarget();
    // The patch count depends on the measurement type and sets the number of composition and Lab
    // columns.
    int numberOfGrayPatches = mGraySetup.getNumberOfGrayPatches(mMeasurementType);

    // Fill the array with labels for the patchname, including icons.
    mPatchLabels.clear();
    PS_PatchLabel patchLabel;

    patchLabel = new PS_PatchLabel(mWidthPatch);
    patchLabel.setText(Loc.translate("dgceditor.prsync.setup.greybalance.desiredvalues.paper"));
    mPatchLabels.add(patchLabel);
    // Test charts get exactly two patch titles, light and dark, whatever the patch count;
    // updateLayout reads iNrGrays+2 titles, so the setup must report two patches for that type.
    if (mMeasurementType == PSC_IMeasurement.Type.TEST_CHART)
    {
      patchLabel = new PS_PatchLabel(mWidthPatch);
      patchLabel.setText(Loc.translate("dgceditor.prsync.setup.greybalance.desiredvalues.light"));
      // 16*3/4 makes a 12 by 12 pixel swatch.
      ICPro_TInkIcon lightGrayIcon = new ICPro_TInkIcon(16*3/4, 16*3/4, new Color(200,200,200));
      patchLabel.setIcon(lightGrayIcon);
      mPatchLabels.add(patchLabel);

      patchLabel = new PS_PatchLabel(mWidthPatch);
      patchLabel.setText(Loc.translate("dgceditor.prsync.setup.greybalance.desiredvalues.dark"));
      ICPro_TInkIcon darkGrayIcon = new ICPro_TInkIcon(16*3/4, 16*3/4, new Color(140,140,140));
      patchLabel.setIcon(darkGrayIcon);
      mPatchLabels.add(patchLabel);
    }
    else
      for (int GreyPatch=0; GreyPatch < numberOfGrayPatches; GreyPatch++) {
        patchLabel = new PS_PatchLabel(mWidthPatch);
        // Patch titles are numbered from the zero-based loop index.
        patchLabel.setText(Loc.translate("dgceditor.results.PATCH_NUMBER", GreyPatch));
        mPatchLabels.add(patchLabel);
      }

    patchLabel = new PS_PatchLabel(mWidthPatch);
    patchLabel.setText(Loc.translate("dgceditor.prsync.setup.greybalance.desiredvalues.solid"));
    mPatchLabels.add(patchLabel);

    // Initialize composition values (composition is EMPTY)
    if(null == mPatchCompositions){
      mPatchCompositions = new ArrayList<ArrayList<PS_GBPatchTextField>>();
    }else{
      mPatchCompositions.clear();
    }
    mPaperGrayComposition.clear();
    mSolidGrayComposition.clear();
    mPatchCompositions.clear();

    // Builds mPatchCompositions as [ink][patch]: with 3 inks and 5 patches it holds 3 lists of 5
    // editable fields, plus one paper field and one solid field per ink.
    for (int colorant = 0; colorant < mInksInGray.length; colorant++) {
      PS_GBPatchTextField text;

      text = new PS_GBPatchTextField(eGrayPatchType.PATCHTYPE_TONEVALUE);
      text.setEnabled(false);
      text.setValue((double)0);
      mPaperGrayComposition.add(text);

      text = new PS_GBPatchTextField(eGrayPatchType.PATCHTYPE_TONEVALUE);
      text.setEnabled(false);
      text.setValue((double)1);
      mSolidGrayComposition.add(text);

      ArrayList<PS_GBPatchTextField> VecInk = new ArrayList<PS_GBPatchTextField>();
      for (int GreyPatchIndex = 0; GreyPatchIndex < numberOfGrayPatches; GreyPatchIndex++) {
        text = new PS_GBPatchTextField(eGrayPatchType.PATCHTYPE_TONEVALUE);
        text.setEditable(mReadOnly==false);
        text.addPropertyChangeListener(
            new CompositionOfPatchChangedHandler(GreyPatchIndex));
        VecInk.add(text);
      }
      mPatchCompositions.add(VecInk);
    }

    // Initialize L*/a*/b* desired values (DESIRED LAB is EMPTY)
    mDesiredLValues.clear();
    mDesiredAValues.clear();
    mDesiredBValues.clear();

    // One L*, a* and b* field per patch; all three handlers of a patch share its index.
    for (int iPatch = 0; iPatch < numberOfGrayPatches; ++iPatch) {
      PS_GBPatchTextField text;

      text = new PS_GBPatchTextField(eGrayPatchType.PATCHTYPE_L);
      text.setEditable(!mReadOnly);
      text.addPropertyChangeListener(new GrayPatchLabChangedHandler(iPatch));
      mDesiredLValues.add(text);

      text = new PS_GBPatchTextField(eGrayPatchType.PATCHTYPE_A);
      text.setEditable(!mReadOnly);
      text.addPropertyChangeListener(new GrayPatchLabChangedHandler(iPatch));
      mDesiredAValues.add(text);

      text = new PS_GBPatchTextField(eGrayPatchType.PATCHTYPE_B);
      text.setEditable(!mReadOnly);
      text.addPropertyChangeListener(new GrayPatchLabChangedHandler(iPatch));
      mDesiredBValues.add(text);
    }

    // Update all dialog presented data according presets
    updateDesiredValues();

    // Must run after the fields are filled, because it places the field objects it finds in the
    // lists.
    updateLayout();

    // Nothing on the path sets iError, so the result is 0.
    return(iError);
  }

 /**
  * Copies the setup's current values into the existing fields and sets which fields are enabled.
  * Because setValue raises the hold flag, the refresh does not call the handlers again.
  * Compositions and desired Lab follow isUserDefined, cyan follows the measurement type, and paper
  * and solid follow infoIsChangeable.
  */
 private void updateDesiredValues() {
    int iNrInks = mInksInGray.length;
    PSC_TGrayPatch Patches[] = mGraySetup.getGrayDesiredValues(mMeasurementType);
    PSC_TLab lab;
    int iPatch;
    int iNrPatches;
    int i;

    iNrPatches = Patches.length;
    // The setup's patch count must equal the number of fields built, and at least one ink must
    // exist for get(0).
    assert(iNrPatches == mPatchCompositions.get(0).size());

    boolean  bPatchPercentagesEditable = mGrayTarget.isUserDefined();
    boolean  bBasicLabValuesEditable = mGrayTarget.infoIsChangeable();

    // 1) Set the ink compositions of the patches
    for(iPatch = 0 ; iPatch < iNrPatches; iPatch++) {
      double[] cmd = Patches[iPatch].getComposition();
      // Composition entries line up with mInksInGray by index.
      assert(cmd.length == iNrInks);

      for(i=0;i<iNrInks;i++) {
        mPatchCompositions.get(i).get(iPatch).setValue(
                                                       cmd[i]);
        // The ink name is compared without regard to case, so "Cyan" and "CYAN" match too.
        if(mInksInGray[i].getName().equalsIgnoreCase("cyan")) {
          // cyan is only editable for control strip measurements
          mPatchCompositions.get(i).get(iPatch).setEnabled(mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP);
        } else {
          mPatchCompositions.get(i).get(iPatch).setEnabled(bPatchPercentagesEditable);
        }
      }
    }

    // 2) Set Paper & solid Lab values
    PSC_TLab[] labvalues = mGraySetup.getLabPaperSolids();
    // Index 0 holds the paper Lab and index 1 the solid Lab.
    assert(labvalues.length == 2);

    lab = labvalues[0];
    mPaperLValue.setValue(lab.getL());
    mPaperAValue.setValue(lab.getA());
    mPaperBValue.setValue(lab.getB());
    mPaperLValue.setEnabled(bBasicLabValuesEditable);
    mPaperAValue.setEnabled(bBasicLabValuesEditable);
    mPaperBValue.setEnabled(bBasicLabValuesEditable);


    lab = labvalues[1];
    mSolidLValue.setValue(lab.getL());
    mSolidAValue.setValue(lab.getA());
    mSolidBValue.setValue(lab.getB());
    mSolidLValue.setEnabled(bBasicLabValuesEditable);
    mSolidAValue.setEnabled(bBasicLabValuesEditable);
    mSolidBValue.setEnabled(bBasicLabValuesEditable);


    // 3) Set the desired Lab values of the patches
    for(iPatch = 0 ; iPatch < iNrPatches ; iPatch++) {
      PSC_TLab Lab = Patches[iPatch].getLab();
      mDesiredLValues.get(iPatch).setValue(Lab.getL());
      mDesiredAValues.get(iPatch).setValue(Lab.getA());
      mDesiredBValues.get(iPatch).setValue(Lab.getB());

      mDesiredLValues.get(iPatch).setEnabled(bPatchPercentagesEditable);
      mDesiredAValues.get(iPatch).setEnabled(bPatchPercentagesEditable);
      mDesiredBValues.get(iPatch).setEnabled(bPatchPercentagesEditable);
    }
  }

  /**
   * Render all content arrays into a vertical box with a panel for
   * each different repeated data.
   */
  protected void updateLayout(){
    // For every row, create a panel to overlap the Composition&Lab information
    int iNrGrays = mPatchCompositions.get(0).size();

    // Add the 1st column label
   
    PS_Label1stColumn label = new PS_Label1stColumn(mWidth1stColumn);
    // The header label sits above the row titles in the first column.
    label.setText(Loc.translate("dgceditor.prsync.setup.greybalance.desiredvalues.patch"));

   // Create the top with all patchnames & their icons
    JPanel pnlPatchTitles = new JPanel();
    {
        pnlPatchTitles.setOpaque(false);
        // iNrGrays+2 columns for paper, patches and solid, e.g. 7 for 5 patches; the 14 pixel gap
        // matches createPatchRow so the titles line up with the value columns.
        pnlPatchTitles.setLayout(new GridLayout(1,iNrGrays+2,14,0));

        for(int iIdx = 0; iIdx < iNrGrays+2; ++iIdx) {
          pnlPatchTitles.add(mPatchLabels.get(iIdx));
        }
    }
    
    JPanel pnlLabels = new JPanel();
    pnlLabels.setOpaque(false);
    pnlLabels.setLayout(new FlowLayout (FlowLayout.LEFT, 0, 0));
    pnlLabels.add(label);

    // The same 10 pixel strut as in createPatchRow keeps the header aligned with the rows.
    pnlLabels.add(Box.createHorizontalStrut(10));

    pnlLabels.add(pnlPatchTitles);

    // Fill the middle part with %ink vertical box information
    JPanel pnlInkPercentage = new JPanel();
    pnlInkPercentage.setOpaque(false);
    pnlInkPercentage.setLayout(new BoxLayout(pnlInkPercentage, BoxLayout.PAGE_AXIS));
    // One row per ink, titled "% <ink name>:", with paper and solid cells around its per-patch
    // fields.
    for (int iInk = 0; iInk < mPatchCompositions.size(); iInk++) {
      JPanel pnlPatchPercentageValues = createPatchRow(
                                                "% " + mInksInGray[iInk].getName() + ":",
                                                iNrGrays, mPaperGrayComposition.get(iInk), mPatchCompositions.get(iInk),  mSolidGrayComposition.get(iInk));

      pnlInkPercentage.add(pnlPatchPercentageValues);
      pnlInkPercentage.add(Box.createVerticalStrut(7));
    }
    pnlInkPercentage.add(Box.createVerticalStrut(5));

    // Fill the bottom part with the L, a and b rows
    {
      // The L, a and b rows go into the same vertical box, below the ink rows.
      JPanel pnlBasicValues =
          createPatchRow("L:", iNrGrays, mPaperLValue, mDesiredLValues, mSolidLValue);

      pnlInkPercentage.add(pnlBasicValues);

      pnlBasicValues =
          createPatchRow("a:", iNrGrays, mPaperAValue, mDesiredAValues, mSolidAValue);

      pnlInkPercentage.add(Box.createVerticalStrut(7));
      pnlInkPercentage.add(pnlBasicValues);

      pnlBasicValues =
          createPatchRow("b:", iNrGrays, mPaperBValue, mDesiredBValues, mSolidBValue);

      pnlInkPercentage.add(Box.createVerticalStrut(7));
      pnlInkPercentage.add(pnlBasicValues);
    }

    // Add the 2 panels in the generic contentpanel.
    mContentsPanel.removeAll();
    // Because the contents panel is emptied first, a rebuild replaces the old grid and does not
    // stack a new one under it.
    mContentsPanel.add(pnlLabels, BorderLayout.NORTH);
    mContentsPanel.add(pnlInkPercentage, BorderLayout.CENTER);
  }

  /**
   * Builds one row: a fixed-width title, a 10 pixel strut, then a grid of iNrGrays+2 cells holding
   * the paper field, the first iNrGrays patch fields and the solid field. A Swing component has
   * one parent, so adding a kept field here takes it out of any earlier row.
   */
  private JPanel createPatchRow(String rowTitle,int iNrGrays,
                                PS_GBPatchTextField paperTextField,
                                ArrayList<PS_GBPatchTextField> patchTextFields,
                                PS_GBPatchTextField solidTextField) {
    // Add the 1st column label
    PS_Label1stColumn patchLabel = new PS_Label1stColumn(mWidth1stColumn);
    patchLabel.setText(rowTitle);

    JPanel pnlDesiredValues = new JPanel();
    pnlDesiredValues.setOpaque(false);
    pnlDesiredValues.setLayout(new GridLayout(1, iNrGrays + 2, 14, 0));

    pnlDesiredValues.add(paperTextField);

    for (int iPatch = 0; iPatch < iNrGrays; ++iPatch) {
      pnlDesiredValues.add(patchTextFields.get(iPatch));
    }

    pnlDesiredValues.add(solidTextField);

    JPanel pnlComplete = new JPanel();
    pnlComplete.setOpaque(false);
    pnlComplete.setLayout(new FlowLayout (FlowLayout.LEFT, 0, 0));

    pnlComplete.add(patchLabel);
    pnlComplete.add(Box.createHorizontalStrut(10));
    pnlComplete.add(pnlDesiredValues);

    return pnlComplete;
  }

  /**
   * Writes the edited L*, a* and b* of one patch into the setup.
   */
  private class GrayPatchLabChangedHandler implements PropertyChangeListener {
    private int mPatchIdx;

    public GrayPatchLabChangedHandler(int patchIdx) {
      mPatchIdx = patchIdx;
    }

    /**
     * Stores the desired Lab values of one patch in the gray setup
     * and calls updateDesiredValues to update the view.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      // Only "value" changes count; other property changes of the field are ignored.
      if(evt.getPropertyName().equals("value")) {
        if(mUpdateToSetupHold) {
          return;
        }
        // Retrieve the current patches and the edited L*/a*/b* desired values
        PSC_TGrayPatch patches [] = mGraySetup.getGrayDesiredValues(mMeasurementType);
        // All three channels of the patch are read, so an edit to any one writes the full Lab of
        // that patch.
        double dLDesired = ( (Number) mDesiredLValues.get(mPatchIdx).getValue()).
                             doubleValue();
        double dADesired = ( (Number) mDesiredAValues.get(mPatchIdx).getValue()).
                             doubleValue();
        double dBDesired = ( (Number) mDesiredBValues.get(mPatchIdx).getValue()).
                             doubleValue();

        PSC_TLab Lab = new PSC_TLab(dLDesired, dADesired, dBDesired);
        // The patch is changed in the array taken from the setup, and the whole array is written
        // back below.
        patches[mPatchIdx].setLab(Lab);

        try {
          mGraySetup.setGrayDesiredValues(mMeasurementType, patches);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pcce) {
          // On an error the message is shown and the refresh is skipped, so the fields keep the
          // typed values; a warning is shown and the refresh still runs.
          if(pcce.isError()) {
              Msg.error(PS_DesiredGrayValues.this, pcce.getLocalizedMessage());
              return;
          } else {
              Msg.warning(PS_DesiredGrayValues.this, pcce.getLocalizedMessage());

          }
        }

        // update all dialog presented data according presets
        updateDesiredValues();
      }
    }
  }


  /**
   * Writes the edited ink composition of one patch into the setup and keeps that patch's Lab.
   */
  private class CompositionOfPatchChangedHandler implements
      PropertyChangeListener {
    private int mPatchIdx;

    public CompositionOfPatchChangedHandler(int patchIdx) {
      mPatchIdx = patchIdx;
    }

    public void propertyChange(PropertyChangeEvent evt) {
      if(evt.getPropertyName().equals("value")) {
        if(mUpdateToSetupHold) {
          return;
        }

        PSC_TGrayPatch Patches[] = mGraySetup.getGrayDesiredValues(mMeasurementType);
        int iNrPatches = Patches.length;

        PSC_TLab lab;
        double[] dPercentage;

        int iNrDifferentInks;
        int i;

        /* First update all CMDs */
        iNrDifferentInks = mInksInGray.length;
        dPercentage = new double[iNrDifferentInks];

        // Keep the original Lab value for this patch.
        lab = Patches[mPatchIdx].getLab();

        // Copy all current percentages for this patch out of the member array
         // Also look if we can change cyan to be equal to an already existing percentage.
         double dCyanPercentage = 0;
         boolean bCyanHasChanged = true;
         
         // Reads every ink's percentage for this patch. For cyan it also checks each patch's tint
         // and, if one lies within 0.001, uses it as the tint; e.g. a typed 0.5004 with a patch
         // tinted 0.5 gives tint 0.5. The last match wins, and with no cyan ink the tint stays 0.
         for(i = 0; i < iNrDifferentInks; i++) {
          dPercentage[i] = ((Number) mPatchCompositions.get(i).get(mPatchIdx).getValue()).doubleValue();
          if(mInksInGray[i].getName().equalsIgnoreCase("cyan")) {
            dCyanPercentage = dPercentage[i];
            int iIdx;
            for (iIdx = 0; iIdx < iNrPatches; ++iIdx) {
                if (Math.abs(Patches[iIdx].getTint() - dCyanPercentage) < 0.001) {
                   dCyanPercentage = Patches[iIdx].getTint();
               }
            }
          }
        }
        PSC_TGrayPatch newPatch = null;
        if (bCyanHasChanged)
        { 
            // The new patch takes the cyan value as its tint, the typed percentages, and the Lab
            // the patch had before.
            newPatch = new PSC_TGrayPatch(
              dCyanPercentage,
              dPercentage,
              lab);
             Patches[mPatchIdx] = newPatch;
        }
        try {
          // The whole patch array is written back, not only the changed patch.
          mGraySetup.setGrayDesiredValues(mMeasurementType, Patches);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pcce) {
      if(pcce.isError()) {
              Msg.error(PS_DesiredGrayValues.this, pcce.getLocalizedMessage());
              return;
          } else {
              Msg.warning(PS_DesiredGrayValues.this, pcce.getLocalizedMessage());

          }
        }

        // 2) Update all dialog presented data according presets
        updateDesiredValues();
      }
    }
  }

  /**
   * Manages the updating of the L, a and b values of both paper & solid
   */
  private class PaperAndSolidLabChangedHandler implements
      PropertyChangeListener {
    public PaperAndSolidLabChangedHandler() {
    }

    /**
     * Stores the paper and solid Lab values in the gray setup and
     * updates all dependent data via updateDesiredValues.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      // Reads all six paper and solid fields and sends them in one call, so an edit to any one of
      // them writes both Lab values.
      if(evt.getPropertyName().equals("value")) {
        if(mUpdateToSetupHold) {
          return;
        }

        PSC_TLab paper;
        PSC_TLab solid;

        double dLPaper = ((Number) mPaperLValue.getValue()).doubleValue();
        double dAPaper = ((Number) mPaperAValue.getValue()).doubleValue();
        double dBPaper = ((Number) mPaperBValue.getValue()).doubleValue();
        paper = new PSC_TLab(dLPaper, dAPaper, dBPaper);

        double dLSolid = ((Number) mSolidLValue.getValue()).doubleValue();
        double dASolid = ((Number) mSolidAValue.getValue()).doubleValue();
        double dBSolid = ((Number) mSolidBValue.getValue()).doubleValue();
        solid = new PSC_TLab(dLSolid, dASolid, dBSolid);

        try {
          // Errors stop before the refresh; warnings are shown and the refresh continues.
          mGraySetup.setLabPaperSolid(paper, solid);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pcce) {
      if(pcce.isError()) {
              Msg.error(PS_DesiredGrayValues.this, pcce.getLocalizedMessage());
              return;
          } else {
              Msg.warning(PS_DesiredGrayValues.this, pcce.getLocalizedMessage());

          }
        }

        // Update all dialog presented data according presets
        updateDesiredValues();
      }
    }
  }
  
  // implements GreyTargetListener
  public void greyTargetChanged(PSC_TGrayTarget grayTarget)
  {
      // Reloads the target and inks through getGrayTarget, because the number of ink rows and
      // patches may have changed.
      initValuesFromSetup();
      // Fields were replaced, so the layout must be computed again.
      this.mContentsPanel.revalidate();
  }

   public void numGrayPatchesChanged(ActionEvent evt)
   {
      // The event source must be a JComboBox whose selected item is a String holding a whole
      // number; otherwise the cast or Integer.valueOf throws.
      int iNumberOfGrayPatches = Integer.valueOf((String) 
                      ((JComboBox) evt.getSource()).getSelectedItem());
      
      PSC_TGrayPatch[] patches = new PSC_TGrayPatch[iNumberOfGrayPatches];
      for (int iPatch = 0; iPatch < iNumberOfGrayPatches; iPatch++)
      {
          // Spaces tints evenly inside (0,1) without the ends: 4 patches give 0.2, 0.4, 0.6 and
          // 0.8.
          double dInkPercentage = (double) (iPatch + 1) / (iNumberOfGrayPatches + 1);
          double [] dCurrentInkPercentage = new double[mInksInGray.length];
          for (int iInk = 0; iInk < mInksInGray.length; iInk++)
          {
              // Only an ink named cyan gets the tint; every other ink starts at 0.
              if (mInksInGray[iInk].getName().equalsIgnoreCase("cyan"))
              {
                  // only cyan gets the tint percentage
                  dCurrentInkPercentage[iInk] = dInkPercentage;
              }
              else
              {
                  dCurrentInkPercentage[iInk] = 0.;
              }
          }
          // New patches start with Lab 0, 0, 0 until the user enters desired values.
          PSC_TLab lab  = new PSC_TLab(0.,0.,0.);
          PSC_TGrayPatch patch = new PSC_TGrayPatch(dInkPercentage, dCurrentInkPercentage, lab);
          patches[iPatch] = patch;
      }
      try
      {
          // The setup receives an array of the new length, which sets the patch count that
          // initValuesFromSetup reads next.
          mGraySetup.setGrayDesiredValues(mMeasurementType, patches);
      }
      catch (PSC_TCurveSet.CPressSyncCalc_Exception pcce)
      {
          if(pcce.isError()) {
              Msg.error(PS_DesiredGrayValues.this, pcce.getLocalizedMessage());
              return;
          } else {
              Msg.warning(PS_DesiredGrayValues.this, pcce.getLocalizedMessage());
          }
      }
      // Reached after success or a warning; an error returns early and leaves the old grid in
      // place.
      initValuesFromSetup();
      this.mContentsPanel.revalidate();
   }
   
}
