/*
 * Builds a Swing panel for one spot ink's solid target. It shows the desired solid density with
 * its tolerance, a target info line, the read-only desired Lab values with a colour swatch, and
 * the Delta E formula and tolerance. The constructor builds the widgets, loads them from the setup
 * and lays them out. Only after that does it attach listeners, so the first load writes nothing
 * back. User edits then go to the shared PSC_TTolerances and tone setup channel objects.
 * metricOrTargetChanged reloads the values, and mValueUpdatingFromSetup keeps that reload from
 * pushing the desired density back into the channel.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInkSolidPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class PS_DesiredSolidAndToleranceColorSpot extends JPanel
{
    /**
     * Static, so one icon instance is shared by every panel of this type as the icon of its target
     * info label.
     */
    static Icon kInfoIconSmall = new BG_TImageIcon("info_icon_small");
    
    //Locally Modified values
    private int mWidth1stColumn;
    /**
     * Assigned once in the constructor and replaced by a new panel in makeLayout; the panel built
     * there is the one added to this component.
     */
    private JPanel mContentsPanel;

    //Incoming data members
    private PSC_ISetup mSetup;
    private PS_TCMSProxy mCmsProxy;
    private boolean mReadOnly;
    private PSC_TTolerances mTolerances;
    private PSC_TInkSolidPatch mInkSolidPatch;
    private int mWidthPatch;

    enum eLabPatchType {
        PATCHTYPE_L,
        PATCHTYPE_A,
        PATCHTYPE_B
    };

    private JLabel mLABLabels[] = new JLabel[3];
    /**
     * Index 0, 1 and 2 hold L, a and b, matching mLABLabels and the row order in makeLayout.
     */
    private CSolidLABTextField mLABValues[] = new CSolidLABTextField[3];
    private PS_TLabel1stColumn mDeltaEFormulasComboLabel;
    private JComboBox<String> mDeltaEFormulasCombo;
    private PSC_ToleranceField mToleranceFieldsSpot;
    private PS_TLabel1stColumn mSolidDensityLabel;
    private PS_SPCPatchTextFieldAndTolerance mSolidDesiredDensityValueAndTolerance;
    private ICPro_TInkIcon mSpotColorIcon;
    private PSC_IToneSetupChannel mToneSetupChannel;
    private JLabel mTargetForSolidInkInfo ;
    /**
     * True only while updateValuesFromSetup runs; the density handler checks it before writing the
     * desired solid value to the channel.
     */
    private boolean mValueUpdatingFromSetup = false;
    
    //---------------------------------------------------------------------------------------------
    public PS_DesiredSolidAndToleranceColorSpot(PSC_ISetup theSetup, PSC_TTolerances theTolerances, PSC_IToneSetupChannel theToneSetupChannel, PSC_TInkSolidPatch theInkSolidPatch, PS_TCMSProxy theCmsProxy, boolean theReadOnly, int w1stColumn, int wPatch) {
        mSetup = theSetup;
        mTolerances = theTolerances;
        mToneSetupChannel = theToneSetupChannel;
        mCmsProxy = theCmsProxy;
        mReadOnly = theReadOnly;
        mInkSolidPatch = theInkSolidPatch;
        
        // The label column is made 10 pixels narrower than the width passed in, e.g. 150 becomes
        // 140, and every PS_TLabel1stColumn here uses that width.
        mWidth1stColumn = w1stColumn - 10;
        mWidthPatch = wPatch;
        
        mSolidDensityLabel = new PS_TLabel1stColumn(mWidth1stColumn);
        mSolidDesiredDensityValueAndTolerance = new PS_SPCPatchTextFieldAndTolerance(mToneSetupChannel, 1.0d, -1.0d, PS_TMetricFormat.eTonePatchType.PATCHTYPE_SOLIDPAPER, mWidthPatch, mReadOnly);
        mDeltaEFormulasComboLabel = new PS_TLabel1stColumn(mWidth1stColumn);
        String aS = Loc.translate("dgceditor.label.pref.DELTAELBL") + " " + Loc.translate("dgceditor.prsync.setup.spotcolors.DeltaEFunction");
        mDeltaEFormulasComboLabel.setText(aS);
        // The combo's item order must match the index that mTolerances stores, because only the
        // selected index is written and read back.
        mDeltaEFormulasCombo = new JComboBox<String>(PSC_TCurveSet.getDeltaEFunctionNames());
        mDeltaEFormulasCombo.setEnabled(!mReadOnly);
        PSC_TInk theInk = mInkSolidPatch.getInk();
        // The swatch is a fixed 60 by 60 icon in the colour the CMS proxy gives for the ink; it is
        // not rebuilt later.
        mSpotColorIcon = new ICPro_TInkIcon(60, 60, mCmsProxy.getColor(theInk));
        mToleranceFieldsSpot = new PSC_ToleranceField(mToneSetupChannel, PS_TMetricFormat.eTonePatchType.PATCHTYPE_DELTA_E_TOLERANCE, mWidthPatch, mReadOnly);
        mTargetForSolidInkInfo = new JLabel(Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.None"));
        mTargetForSolidInkInfo.setIcon(kInfoIconSmall);

        mContentsPanel = new JPanel();
        mContentsPanel.setOpaque(false);
        //Layout to Box Layout and set alignment to LEFT
        mContentsPanel.setLayout(new BoxLayout(mContentsPanel, BoxLayout.PAGE_AXIS));
        mContentsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        createDesiredLabSpotComponent();
        // Runs before any listener is attached, so the values loaded here fire no handler and
        // nothing is written back during construction.
        updateValuesFromSetup();
        makeLayout();
        mSolidDesiredDensityValueAndTolerance.getDesiredValueComponent().addPropertyChangeListener(new CSolidDensityAndToleranceChangeHandler());
        mSolidDesiredDensityValueAndTolerance.getToleranceComponent().addPropertyChangeListener(new CSolidDensityAndToleranceChangeHandler());
        // Delta E tolerance edits go to mTolerances for this patch's ink.
        mToleranceFieldsSpot.addPropertyChangeListener(new CDeltaEToleranceChangeHandler());
        mDeltaEFormulasCombo.addPropertyChangeListener(new CDeltaEToleranceChangeHandler());
        mDeltaEFormulasCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Stores the selected formula as an index into the names list; a selection of -1
                // would be passed on unchanged.
                mTolerances.setDeltaEFunctionSpot(mDeltaEFormulasCombo.getSelectedIndex());
            }
        });
    }
    //-----------------------------------------------------------------------------------------------
    private void createDesiredLabSpotComponent()
    {
        mLABLabels[0] = new JLabel("L:");
        mLABLabels[1] = new JLabel("a:");
        mLABLabels[2] = new JLabel("b:");
        
        CSolidLABTextField aTextField = null;
        aTextField = new CSolidLABTextField(eLabPatchType.PATCHTYPE_L);
        // All three fields are disabled, so Lab values are display only and change only through
        // updateDesiredLabComponent.
        aTextField.setValue(mInkSolidPatch.getLab().getL());
        aTextField.setEnabled(false);
        mLABValues[0] = aTextField;
        
        aTextField = new CSolidLABTextField(eLabPatchType.PATCHTYPE_A);
        aTextField.setValue(mInkSolidPatch.getLab().getA());
        aTextField.setEnabled(false);
        mLABValues[1] = aTextField;

        aTextField = new CSolidLABTextField(eLabPatchType.PATCHTYPE_B);
        aTextField.setValue(mInkSolidPatch.getLab().getB());
        aTextField.setEnabled(false);
        mLABValues[2] = aTextField;
    }
    //-----------------------------------------------------------------------------------------------
    public void updateDesiredLabComponent(String theNewDescription, PSC_TInkSolidPatch theInkSolidPatch)
    {
        // Only the info text and the three Lab fields change; mInkSolidPatch and the swatch keep
        // the patch given to the constructor, and the handlers still use that patch's ink.
        mTargetForSolidInkInfo.setText(theNewDescription);
        
        // Each value is set through the field's range format, whose bounds come from the gray
        // setup Lab range.
        mLABValues[0].setValue(theInkSolidPatch.getLab().getL());
        mLABValues[1].setValue(theInkSolidPatch.getLab().getA());
        mLABValues[2].setValue(theInkSolidPatch.getLab().getB());
    }
    //---------------------------------------------------------------------------------------------
    private void updateValuesFromSetup()
    {
        // Set first so that value events fired by the updates below skip the desired-value write
        // in the density handler.
        mValueUpdatingFromSetup = true;
        // JComboBox throws IllegalArgumentException for an index below -1 or at or beyond the item
        // count. On a later reload the formula action listener may write the same index back.
        mDeltaEFormulasCombo.setSelectedIndex(mTolerances.getDeltaEFunctionSpots());
        // The Delta E handler is not gated by the flag, so setting this field can store the same
        // tolerance again for the ink.
        mToleranceFieldsSpot.setValue(mTolerances.getDeltaEToleranceForInk(mInkSolidPatch.getInk()));

        // The metric name shown in the density label is derived from the channel's current metric,
        // so a metric change needs this method to run again.
        String theFormatText = PS_TMetricFormat.getAbsoluteMetric(PS_TMetricFormat.getAbsoluteMetric(mToneSetupChannel.getMetric())).getMetricName();
        String aS2 = Loc.translate("dgceditor.prsync.setup.spotcolors.DesiredDensityAndToleranceSolid",theFormatText) + ":";
        mSolidDensityLabel.setText(aS2);
        
        
        // The array is read at index 0 as paper, index 1 as desired solid and index 2 as a
        // solid-present value, so it needs at least three elements.
        double theValues[] = mToneSetupChannel.getDesiredPaperAndSolidValue();
        double theDesiredDensity = theValues[1];
        double theTolerance = mToneSetupChannel.getDensityToleranceSolid();
        mSolidDesiredDensityValueAndTolerance.updateValue(theDesiredDensity, theTolerance);
        // A positive third value disables editing: for example 0.0 leaves the field editable when
        // not read-only, while 1.2 locks it.
        boolean theSolidPresent = theValues[2] > 0.0d;
        mSolidDesiredDensityValueAndTolerance.setEnabled(!theSolidPresent && !mReadOnly);
        // Cleared before invalidate so that later user edits reach the channel again.
        mValueUpdatingFromSetup = false;

        // Label text may have changed length, so the layout is marked invalid for the next
        // validation pass.
        invalidate();
    }
    //---------------------------------------------------------------------------------------------
    private void makeLayout()
    {
        // Ink Panel
        mContentsPanel = new JPanel();

        GridBagLayout theGbl_ContentsPanel = new GridBagLayout();
        mContentsPanel.setLayout(theGbl_ContentsPanel);

        // One constraints object is reused for every cell, so each field set for one component
        // stays in force for later ones until it is reassigned.
        GridBagConstraints theGbc_ContentsPanel = new GridBagConstraints();

        // Right inset of 5 is set once below and never reset, so it applies to every cell.
        theGbc_ContentsPanel.insets.top = 0; // in pixels

        // Solid density
        theGbc_ContentsPanel.insets.right = 5;
        theGbc_ContentsPanel.gridx = 0;
        theGbc_ContentsPanel.gridy = 0;
        theGbc_ContentsPanel.gridwidth = 2;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_END;
        mContentsPanel.add(mSolidDensityLabel,theGbc_ContentsPanel);
        
        theGbc_ContentsPanel.gridx = 2;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_START;
        theGbc_ContentsPanel.gridwidth = 3;
        // Row 0: the label spans columns 0 and 1, and the value and tolerance control spans
        // columns 2 to 4.
        mContentsPanel.add(mSolidDesiredDensityValueAndTolerance,theGbc_ContentsPanel);
        
        //Horizontal line separator
        theGbc_ContentsPanel.gridy++;
        theGbc_ContentsPanel.gridwidth = GridBagConstraints.REMAINDER;
        theGbc_ContentsPanel.gridx = 0;
        theGbc_ContentsPanel.weightx = 1;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_START;
        // Row 1: with weight 1 and horizontal fill, the 1 by 1 separator stretches across the
        // whole row.
        theGbc_ContentsPanel.fill = GridBagConstraints.HORIZONTAL;
        theGbc_ContentsPanel.insets.top = 10;
        theGbc_ContentsPanel.insets.left = 20;
        PS_TEntrySeparator theLine = new PS_TEntrySeparator();
        theLine.setPreferredSize(new Dimension(1,1));
        mContentsPanel.add(theLine,theGbc_ContentsPanel);
        
        //Solid Ink Info
        theGbc_ContentsPanel.insets.top = 10;
        theGbc_ContentsPanel.gridx = 1;
        theGbc_ContentsPanel.gridy = 2;
        theGbc_ContentsPanel.insets.left = 16;
        theGbc_ContentsPanel.gridheight = 1;
        // Weight and fill are reset here; otherwise the info label would inherit the separator's
        // stretching.
        theGbc_ContentsPanel.weightx = 0;
        theGbc_ContentsPanel.fill = GridBagConstraints.NONE;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_START;
        theGbc_ContentsPanel.gridwidth = GridBagConstraints.REMAINDER;
        // Row 2: the info label starts in column 1 and runs to the end of the row.
        mContentsPanel.add(mTargetForSolidInkInfo, theGbc_ContentsPanel);

        // Desired Lab
        theGbc_ContentsPanel.insets.top = 5;
        theGbc_ContentsPanel.insets.left = 0;
        theGbc_ContentsPanel.gridx = 0;
        theGbc_ContentsPanel.gridy = 3;
        theGbc_ContentsPanel.gridwidth = 1;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_END;
        PS_TLabel1stColumn theDesiredLabLabel = new PS_TLabel1stColumn(mWidth1stColumn);
        theDesiredLabLabel.setText(Loc.translate("dgceditor.prsync.setup.spotcolors.DesiredLabSolid"));
        mContentsPanel.add(theDesiredLabLabel, theGbc_ContentsPanel);

        theGbc_ContentsPanel.gridwidth = 1;
        theGbc_ContentsPanel.gridy = 3;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_START;
        // Rows 3, 4 and 5 hold L, a and b, with the letter in column 1 and the field in column 2;
        // the loop leaves gridy at 6.
        for (int i = 0; i < 3; i++) {
            theGbc_ContentsPanel.gridx = 1;
            mContentsPanel.add(mLABLabels[i], theGbc_ContentsPanel);
            theGbc_ContentsPanel.gridx = 2;
            mContentsPanel.add(mLABValues[i], theGbc_ContentsPanel);
            theGbc_ContentsPanel.insets.top = 5;
            theGbc_ContentsPanel.gridy += 1;
        }

        // Lab Ink color swatch
        theGbc_ContentsPanel.gridx = 3;
        // Reset to 3 so that the swatch, spanning three rows, lines up with the L, a and b rows.
        theGbc_ContentsPanel.gridy = 3;
        theGbc_ContentsPanel.insets.left = 15;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_START;
        theGbc_ContentsPanel.gridwidth = 1;
        theGbc_ContentsPanel.gridheight = 3;
        mContentsPanel.add(new JLabel(mSpotColorIcon), theGbc_ContentsPanel);

        theGbc_ContentsPanel.insets.left = 0;
        // Delta E Tolerance Functions Combo
        theGbc_ContentsPanel.insets.top = 15; // in pixels
        // Adds 3 to the row just reset to 3, so the formula combo lands on row 6.
        theGbc_ContentsPanel.gridy += 3;
        theGbc_ContentsPanel.gridx = 0;
        // The height goes back to 1 because the swatch left it at 3.
        theGbc_ContentsPanel.gridheight = 1;
        theGbc_ContentsPanel.gridwidth = 2;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_END;
        mContentsPanel.add(mDeltaEFormulasComboLabel, theGbc_ContentsPanel);

        theGbc_ContentsPanel.gridx = 2;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_START;
        theGbc_ContentsPanel.gridwidth = 2;
        mContentsPanel.add(mDeltaEFormulasCombo, theGbc_ContentsPanel);
        
        // Delta E Tolerance Spots
        theGbc_ContentsPanel.gridx = 0;
        // Row 7 holds the Delta E tolerance label and field.
        theGbc_ContentsPanel.gridy += 1;
        theGbc_ContentsPanel.gridwidth = 2;
        theGbc_ContentsPanel.insets.top = 5;
        theGbc_ContentsPanel.insets.bottom = 0;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_END;
        PS_TLabel1stColumn theDeltaEToleranceLabel = new PS_TLabel1stColumn(mWidth1stColumn);
        theDeltaEToleranceLabel.setText(Loc.translate("dgceditor.prsync.setup.spotcolors.DeltaETolerance") + ":");
        mContentsPanel.add(theDeltaEToleranceLabel, theGbc_ContentsPanel);
        theGbc_ContentsPanel.gridx = 2;
        theGbc_ContentsPanel.anchor = GridBagConstraints.LINE_START;
        theGbc_ContentsPanel.gridwidth = 1;
        mContentsPanel.add(mToleranceFieldsSpot, theGbc_ContentsPanel);

        this.setLayout(new BorderLayout(0,0));
        this.setOpaque(false);

        this.add(mContentsPanel, BorderLayout.CENTER);
    }
    //-----------------------------------------------------------------------------------------------
    private class CSolidLABTextField extends BG_TFormattedTextField
    {
        public CSolidLABTextField(eLabPatchType theType) {
            super();
            initFormat(theType);
            setHorizontalAlignment(SwingConstants.RIGHT);

            // Width comes from the patch width and height from the field's own preferred height.
            // Equal minimum, preferred and maximum sizes keep the field at that fixed size in any
            // layout.
            Dimension theDimension = new Dimension(mWidthPatch, getPreferredSize().height);
            setMinimumSize(theDimension);
            setPreferredSize(theDimension);
            setMaximumSize(theDimension);

            setAllowEmpty(false);
        }
        
        public void initFormat(eLabPatchType theType)
        {
            // Reads the Lab range and fraction digit count from the gray setup, so every panel
            // shares those bounds.
            PSC_TLabRange aRange = mSetup.getGraySetup().getRange();
            int theMaximumFractionDigit = mSetup.getGraySetup().getMaximumFractionDigits();
            BG_TDecimalRangeFormat theFormat = new BG_TDecimalRangeFormat();

            // Picks the L, a or b component of the range minimum and maximum as this field's
            // bounds.
            switch (theType)
            {
                case PATCHTYPE_L:
                    theFormat.setMinimumValue(aRange.getMinimum().getL());
                    theFormat.setMaximumValue(aRange.getMaximum().getL());
                    theFormat.setMaximumFractionDigits(theMaximumFractionDigit);
                    break;
                case PATCHTYPE_A:
                    theFormat.setMinimumValue(aRange.getMinimum().getA());
                    theFormat.setMaximumValue(aRange.getMaximum().getA());
                    theFormat.setMaximumFractionDigits(theMaximumFractionDigit);
                    break;
                case PATCHTYPE_B:
                    theFormat.setMinimumValue(aRange.getMinimum().getB());
                    theFormat.setMaximumValue(aRange.getMaximum().getB());
                    theFormat.setMaximumFractionDigits(theMaximumFractionDigit);
                    break;
            }
            
            setFormat(theFormat);
        }
    };

    //-----------------------------------------------------------------------------------------------
    private class CSolidDensityAndToleranceChangeHandler implements PropertyChangeListener
    {
        //---------------------------------------------------------------------------------------------
        public void propertyChange(PropertyChangeEvent evt) {
            // Only "value" property events act; other property changes on the fields are ignored.
            if (evt.getPropertyName().equalsIgnoreCase("value")) {
                PSC_TInk theInk = mInkSolidPatch.getInk();
                double theNewDensityTolerance = mSolidDesiredDensityValueAndTolerance.getTolerance();
                // The density tolerance is written before the flag check, so it is stored for the
                // ink even during a setup reload.
                mTolerances.setDensityToleranceForInk(theInk, theNewDensityTolerance);
                if(mValueUpdatingFromSetup) {
                    return;
                }
                // The current paper value is read back and passed unchanged, so only the solid
                // value changes.
                double theValues[] = mToneSetupChannel.getDesiredPaperAndSolidValue();
                try {
                    mToneSetupChannel.setDesiredPaperAndSolidValue(theValues[0], mSolidDesiredDensityValueAndTolerance.getDesiredValue());
                } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                    // The exception decides the severity: errors show an error dialog and other
                    // cases a warning. The field keeps the entered value either way.
                    if (e.isError()) {
                        Msg.error(PS_DesiredSolidAndToleranceColorSpot.this, e.getLocalizedMessage());
                    }
                    else {
                        Msg.warning(PS_DesiredSolidAndToleranceColorSpot.this, e.getLocalizedMessage());
                    }
                }
            }
        }
    }
    //-----------------------------------------------------------------------------------------------
    private class CDeltaEToleranceChangeHandler implements PropertyChangeListener
    {
        //---------------------------------------------------------------------------------------------
        public void propertyChange(PropertyChangeEvent evt) {
            // Any value change stores the field's tolerance for the patch's ink, whether it comes
            // from the user or from a reload.
            if (evt.getPropertyName().equalsIgnoreCase("value")) {
                double theNewDeltaE = mToleranceFieldsSpot.getToleranceValue();
                PSC_TInk theInk = mInkSolidPatch.getInk();
                mTolerances.setDeltaEToleranceForInk(theInk, theNewDeltaE);
            }
        }
    }
    //-----------------------------------------------------------------------------------------------
    public void metricOrTargetChanged() {
        // Reloads formula, tolerances, density label and the solid field's enabled state; the Lab
        // fields and swatch are not touched here.
        updateValuesFromSetup();
    }
}
