/*
 * Collapsible panel whose sliders, checkbox and number fields edit the air and liquid content,
 * stiffness and rounding of the current document's appearance. Each user edit goes through a
 * native-prefixed setter. The setter reads the document from DocumentWindow, writes to the
 * appearance or its animator, and calls checkDocumentChanged. Volumes converts between the total
 * target volume the animator stores and the separate air and liquid numbers the controls show.
 * refresh reads the document back into the controls and raises iIgnoreEvents while it does, so the
 * slider and checkbox listeners do not write those values back.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Appearance;
import com.ralletor.bg.pack.flexibles.JNI.MeshAnimator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ContentPane extends ExpandablePanel {
    // Target air volume is kept without rigid content and fluid; a negative value means no target.
    class Volumes {
        double maxVolume;
        double currentAirVolume;
        double currentFluidVolume;
        double targetFluidVolume;
        double targetAirVolume;
        double rigidVolume;

        /**
         * Reverses the subtraction done in the constructor: it adds the liquid target (only when
         * positive) and the rigid volume back onto the air target to get the total. For example,
         * air 2, liquid 3 and rigid 1 give 6; any negative air target gives -1.
         */
        double getTargetTotalVolume() {
            return this.targetAirVolume < 0.0 ? -1.0 : this.targetAirVolume + (this.targetFluidVolume > 0.0 ? this.targetFluidVolume : 0.0) + this.rigidVolume;
        }

        /**
         * Splits the animator's current total volume in order: rigid content first, then liquid up
         * to its target, then air with whatever is left. For example, with rigid 1 and a liquid
         * target of 3, a total of 5 gives liquid 3 and air 1, a total of 3 gives liquid 2 and air
         * 0, and a total of 0.5 gives 0 for both.
         */
        Volumes(CADDocument theDocument) {
            MeshAnimator lAnimator = theDocument.getCurrentAppearance().getAnimator();
            double lTotalVolume = lAnimator.getCurrentVolume();
            this.rigidVolume = theDocument.getDesign().getRigidContentVolume();
            this.maxVolume = theDocument.getDesign().getVolumeUpperBound();
            this.targetFluidVolume = lAnimator.hasTargetFluidVolume() ? lAnimator.getTargetFluidVolume() : 0.0;
            if (lTotalVolume < this.rigidVolume) {
                this.currentAirVolume = 0.0;
                this.currentFluidVolume = 0.0;
            }
            else if (lTotalVolume - this.rigidVolume < this.targetFluidVolume) {
                this.currentAirVolume = 0.0;
                this.currentFluidVolume = lTotalVolume - this.rigidVolume;
            }
            else {
                this.currentFluidVolume = this.targetFluidVolume;
                this.currentAirVolume = lTotalVolume - this.rigidVolume - this.currentFluidVolume;
            }

            // The animator's air target is a total, so subtracting the liquid target and the rigid
            // volume leaves the air alone. With no target, the -1 only grows more negative. A
            // stored total below liquid plus rigid also comes out negative, so both cases read as
            // no target.
            this.targetAirVolume = lAnimator.hasTargetAirVolume() ? lAnimator.getTargetAirVolume() : -1.0;
            if (this.targetFluidVolume > 0.0) this.targetAirVolume -= this.targetFluidVolume;
            this.targetAirVolume -= this.rigidVolume;
        }
    }

    JCheckBox iAirCheckBox;

    VolumeField iAirTextbox;

    VolumeField iFluidTextbox;

    FilledSlider iAirSlider;

    FilledSlider iFluidSlider;

    DecimalField iStiffnessTextField;

    FilledSlider iStiffnessSlider;

    DecimalField iRoundnessField;

    FilledSlider iRoundnessSlider;

    /**
     * refresh sets this while it pushes document values into the controls. The slider and checkbox
     * listeners return early while it is true, because setValue and setSelected fire them and
     * would otherwise write rounded values back to the document.
     */
    boolean iIgnoreEvents = false;

    static final double AIR_MIN = 0.0;

    static final double AIR_INIT = 0.0;

    static final double AIR_MAX = 1.0;

    ContentPane(boolean theInitialState, UtilityWindow theParentWindow) {
        super(Localization.translate("flexcad.mainbar.Shape"), theInitialState, theParentWindow);

        JPanel lContentPanel = this.getContentPanel();

        this.iAirCheckBox = new JCheckBox(Localization.translate("flexcad.mainbar.Air:"));
        this.iAirCheckBox.setFont(this.getFont());
        this.iAirCheckBox.setSelected(false);
        this.iAirCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent event) {
                if (ContentPane.this.iIgnoreEvents) return;
                event.getItemSelectable();
                // Unchecking clears the air target by passing -1. Checking starts the target at
                // the air currently in the shape, rounded with the same 0.002 step the air slider
                // uses.
                if (event.getStateChange() == ItemEvent.DESELECTED) {
                    CADDocument lDocument = DocumentWindow.getCurrentDocument();
                    ContentPane.this.nativeSetTargetAirVolume(-1.0);
                    lDocument.checkDocumentChanged();
                }
                else if (event.getStateChange() == ItemEvent.SELECTED) {
                    CADDocument lDocument = DocumentWindow.getCurrentDocument();
                    Volumes theVolumes = new Volumes(lDocument);
                    ContentPane.this.nativeSetTargetAirVolume(ContentPane.this.iAirTextbox.roundOff(theVolumes.currentAirVolume, .002));
                    lDocument.checkDocumentChanged();
                }
            }
        });

        // The air slider's value, rounded with 0.002, becomes the new air target. The 0-to-1 range
        // is replaced by the design's volume upper bound in javaSetVolumes.
        this.iAirSlider = new FilledSlider(0, 1, 0, true, true);
        this.iAirSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (ContentPane.this.iIgnoreEvents) return;
                double lAirVolume = ContentPane.this.iAirSlider.getValue();
                ContentPane.this.nativeSetTargetAirVolume(ContentPane.this.iAirTextbox.roundOff(lAirVolume, .002));
            }
        });

        this.iAirTextbox = new VolumeField(4);
        this.iAirTextbox.setMaximumSize(this.iAirTextbox.getPreferredSize());
        this.iAirTextbox.setFont(this.getFont());
        // Typed values go to the document unrounded; unlike the slider listeners, these listeners
        // do not check iIgnoreEvents.
        this.iAirTextbox.setChangeListener(new ValueChangeListener() {
            public boolean valueChanged() {
                ContentPane.this.nativeSetTargetAirVolume(ContentPane.this.iAirTextbox.getValue());
                return true;
            }
        });

        // The liquid slider rounds more coarsely than the air slider, with 0.01, before its value
        // becomes the liquid target.
        this.iFluidSlider = new FilledSlider(0, 1, 0, true, true);
        this.iFluidSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (ContentPane.this.iIgnoreEvents) return;
                double lFluidVolume = ContentPane.this.iFluidSlider.getValue();
                ContentPane.this.nativeSetTargetFluidVolume(ContentPane.this.iFluidTextbox.roundOff(lFluidVolume, .01));
            }
        });

        this.iFluidTextbox = new VolumeField(4);
        this.iFluidTextbox.setMaximumSize(this.iFluidTextbox.getPreferredSize());
        this.iFluidTextbox.setFont(this.getFont());
        this.iFluidTextbox.setChangeListener(new ValueChangeListener() {
            public boolean valueChanged() {
                ContentPane.this.nativeSetTargetFluidVolume(ContentPane.this.iFluidTextbox.getValue());
                return true;
            }
        });

        // Stiffness is stored as the animator's bend modulus; the slider runs from 0 to 10.
        this.iStiffnessSlider = new FilledSlider(0, 10, 0, true, true);
        this.iStiffnessSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (ContentPane.this.iIgnoreEvents) return;
                double lStiffness = ContentPane.this.iStiffnessSlider.getValue();
                ContentPane.this.nativeSetStiffness(lStiffness);
            }
        });

        this.iStiffnessTextField = new DecimalField(4, 0.0, 10.0, 0.0);
        this.iStiffnessTextField.setFont(this.getFont());
        this.iStiffnessTextField.setChangeListener(new ValueChangeListener() {
            public boolean valueChanged() {
                ContentPane.this.nativeSetStiffness(ContentPane.this.iStiffnessTextField.getValue());
                return true;
            }
        });

        // Roundness is set on the appearance itself, not on its animator; the slider runs from 0
        // to 1.
        this.iRoundnessSlider = new FilledSlider(0, 1, 0, true, true);
        this.iRoundnessSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (ContentPane.this.iIgnoreEvents) return;
                double lRoundness = ContentPane.this.iRoundnessSlider.getValue();
                ContentPane.this.nativeSetRoundness(lRoundness);
            }
        });

        this.iRoundnessField = new DecimalField(4, 0, 1, 0.0);
        this.iRoundnessField.setFont(this.getFont());
        this.iRoundnessField.setChangeListener(new ValueChangeListener() {
            public boolean valueChanged() {
                ContentPane.this.nativeSetRoundness(ContentPane.this.iRoundnessField.getValue());
                return true;
            }
        });

        // Each control group fills two grid rows. Column 0 holds a label, or the air checkbox,
        // with its slider in the row below. The number field sits in column 1, spans both rows and
        // is anchored to the bottom so it lines up with the slider. Sliders take the spare width
        // through weightx 0.8, while labels and fields keep weightx 0.
        lContentPanel.setLayout(new GridBagLayout());
        lContentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints lCon1 = new GridBagConstraints();
        lCon1.fill = GridBagConstraints.NONE;
        lCon1.anchor = GridBagConstraints.WEST;
        lCon1.weightx = 0.0;
        lCon1.insets = new Insets(0, 5, 0, 0);
        GridBagConstraints lSliderCon = new GridBagConstraints();
        lSliderCon.fill = GridBagConstraints.HORIZONTAL;
        lSliderCon.weightx = 0.8;
        GridBagConstraints lTextCon = new GridBagConstraints();
        lTextCon.fill = GridBagConstraints.HORIZONTAL;
        lTextCon.anchor = GridBagConstraints.SOUTH;
        lTextCon.gridheight = 2;
        lTextCon.weightx = 0;
        lCon1.gridx = 0;
        lCon1.gridy = 0;
        lContentPanel.add(this.iAirCheckBox, lCon1);
        lSliderCon.gridx = 0;
        lSliderCon.gridy = 1;
        lContentPanel.add(this.iAirSlider, lSliderCon);
        lTextCon.gridx = 1;
        lTextCon.gridy = 0;
        lContentPanel.add(this.iAirTextbox, lTextCon);
        lCon1.gridx = 0;
        lCon1.gridy = 2;
        JLabel lLiquidLabel;
        lContentPanel.add(lLiquidLabel = new JLabel(Localization.translate("flexcad.mainbar.Liquid:")), lCon1);
        lLiquidLabel.setFont(this.getFont());
        lSliderCon.gridx = 0;
        lSliderCon.gridy = 3;
        lContentPanel.add(this.iFluidSlider, lSliderCon);
        lTextCon.gridx = 1;
        lTextCon.gridy = 2;
        lContentPanel.add(this.iFluidTextbox, lTextCon);
        // Rows 4 and 5 hold no components, so GridBagLayout gives them no height, and stiffness
        // sits right under liquid.
        lCon1.gridx = 0;
        lCon1.gridy = 6;
        JLabel lStiffnessLabel;
        lContentPanel.add(lStiffnessLabel = new JLabel(Localization.translate("flexcad.mainbar.Stiffness:")), lCon1);
        lStiffnessLabel.setFont(this.getFont());
        lSliderCon.gridx = 0;
        lSliderCon.gridy = 7;
        lContentPanel.add(this.iStiffnessSlider, lSliderCon);
        lTextCon.gridx = 1;
        lTextCon.gridy = 6;
        lContentPanel.add(this.iStiffnessTextField, lTextCon);
        lCon1.gridx = 0;
        lCon1.gridy = 8;
        JLabel lRoundnessLabel;
        lContentPanel.add(lRoundnessLabel = new JLabel(Localization.translate("flexcad.mainbar.Rounding:")), lCon1);
        lRoundnessLabel.setFont(this.getFont());
        lSliderCon.gridx = 0;
        lSliderCon.gridy = 9;
        lContentPanel.add(this.iRoundnessSlider, lSliderCon);
        lTextCon.gridx = 1;
        lTextCon.gridy = 8;
        lContentPanel.add(this.iRoundnessField, lTextCon);
    }

    /**
     * Same step as the 0.002 literal the air listeners pass to roundOff.
     */
    static final double AIR_EPSILIONS = 0.002;

    /**
     * Copies a Volumes snapshot into the air and liquid controls. The slider value shows the
     * target and the filled part shows the current volume. Only refresh calls this, under
     * iIgnoreEvents, because setSelected and setValue fire the listeners.
     */
    private void javaSetVolumes(final Volumes theVolumes) {
        // With no air target, the air controls are disabled and show the air currently in the
        // shape.
        if (theVolumes.targetAirVolume < 0) {
            this.iAirCheckBox.setSelected(false);
            this.iAirTextbox.setLiter(this.iAirTextbox.roundOff(theVolumes.currentAirVolume, ContentPane.AIR_EPSILIONS));
            this.iAirTextbox.setEnabled(false);
            this.iAirSlider.setEnabled(false);
            this.iAirSlider.setValue(theVolumes.currentAirVolume);
            this.iAirSlider.setFilledValue(theVolumes.currentAirVolume);
        }
        else {
            this.iAirCheckBox.setSelected(true);
            this.iAirTextbox.setLiter(theVolumes.targetAirVolume);
            this.iAirTextbox.setEnabled(true);
            this.iAirSlider.setEnabled(true);
            this.iAirSlider.setValue(theVolumes.targetAirVolume);
            this.iAirSlider.setFilledValue(theVolumes.currentAirVolume);
        }
        // The maximum is reset only when it differs from the design's volume upper bound.
        if (this.iAirSlider.getMaximum() != theVolumes.maxVolume) {
            this.iAirSlider.setMaximum(theVolumes.maxVolume);
        }

        // Work with the fluid textboxes
        this.iFluidTextbox.setLiter(theVolumes.targetFluidVolume);
        // The liquid controls stay enabled in every case; with no liquid target, Volumes reports
        // 0, so they show 0.
        this.iFluidSlider.setValue(theVolumes.targetFluidVolume);
        this.iFluidSlider.setFilledValue(theVolumes.currentFluidVolume);
        if (this.iFluidSlider.getMaximum() != theVolumes.maxVolume) {
            this.iFluidSlider.setMaximum(theVolumes.maxVolume);
        }
    }

    private void nativeSetFluidDensity(double theDensity) {
        CADDocument lDocument = DocumentWindow.getCurrentDocument();
        lDocument.getCurrentAppearance().getAnimator().setFluidDensity(theDensity);
        lDocument.checkDocumentChanged();
    }

    private void nativeSetRoundness(double theRoundness) {
        CADDocument lDocument = DocumentWindow.getCurrentDocument();
        lDocument.getCurrentAppearance().setRoundness(theRoundness);
        lDocument.checkDocumentChanged();
    }

    /**
     * Only the liquid changes: Volumes keeps the existing air target, and getTargetTotalVolume
     * adds it to the new liquid and rigid volume. For example, air 2, rigid 1 and new liquid 4
     * store a total of 7. With no air target, the total passed is -1. The liquid target is written
     * before the total.
     */
    private void nativeSetTargetFluidVolume(double theFluidVolume) {
        CADDocument lDocument = DocumentWindow.getCurrentDocument();
        Volumes theVolumes = new Volumes(lDocument);
        theVolumes.targetFluidVolume = theFluidVolume;
        lDocument.getCurrentAppearance().getAnimator().setTargetFluidVolume(theFluidVolume);
        lDocument.getCurrentAppearance().getAnimator().setTargetAirVolume(theVolumes.getTargetTotalVolume());
        lDocument.checkDocumentChanged();
    }

    /**
     * Builds the total from the new air target plus the current liquid target and rigid volume.
     * Passing -1, as unchecking the checkbox does, makes the total -1.
     */
    private void nativeSetTargetAirVolume(double theAirVolume) {
        CADDocument lDocument = DocumentWindow.getCurrentDocument();
        Volumes theVolumes = new Volumes(lDocument);
        theVolumes.targetAirVolume = theAirVolume;
        lDocument.getCurrentAppearance().getAnimator().setTargetAirVolume(theVolumes.getTargetTotalVolume());
        lDocument.checkDocumentChanged();
    }

    private void nativeSetStiffness(double theStiffness) {
        CADDocument lDocument = DocumentWindow.getCurrentDocument();
        lDocument.getCurrentAppearance().getAnimator().setBendModulus(theStiffness);
        lDocument.checkDocumentChanged();
    }

    @Override
    void refresh() {
        // Returns without change when there is no current document or appearance. Otherwise it
        // fills every control from the document, clearing iIgnoreEvents only at the end so the
        // slider and checkbox listeners skip these updates.
        CADDocument lDocument = DocumentWindow.getCurrentDocument();
        if (lDocument == null) return;
        Appearance theAppearance = lDocument.getCurrentAppearance();
        if (theAppearance == null) return;
        this.iIgnoreEvents = true;
        this.javaSetVolumes(new Volumes(lDocument));
        {
            double theStiffness = theAppearance.getAnimator().getBendModulus();
            this.iStiffnessSlider.setValue(theStiffness);
            this.iStiffnessTextField.setDecimalValue(theStiffness);
        }
        {
            double theRoundness = theAppearance.getRoundness();
            this.iRoundnessSlider.setValue(theRoundness);
            this.iRoundnessField.setDecimalValue(theRoundness);
        }
        this.iIgnoreEvents = false;
    }
}
