/*
 * Builds a titled downsampling panel with two rows, each a checkbox bound to a subsample flag and
 * a resolution edit field bound to a numeric option of the shared APDL_TOptionsModel. createPanel
 * picks an EPS or a PS variant by output type. The variants override the two field factories, so
 * EPS binds the "resolution" keys while the base and PS panels bind the "lpi" keys, and they
 * override loadOptions to seed defaults. update() seeds defaults, refreshes the controls and
 * enables each field by its checkbox. A model listener keeps enablement, bitmap mode and the
 * fields in step with later changes.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class APDL_TSubsamplePanel extends JPanel {

    /**
     * One Insets object is shared by every cell: 5 pixels left, 2 below and 1 right.
     */
    private static final Insets DEFAULT_INSETS = new Insets(0,5,2,1);

    /**
     * This field is protected so that the inner variants' field factories can bind to the same
     * model.
     */
    protected APDL_TOptionsModel iModel;
    private TGC_TCheckBox        iChB_bitmap;
    private TGC_TCheckBox        iChB_contone;
    private TGC_NumericUnitEditField   iBitmapsEdit;
    private TGC_NumericUnitEditField   iContonesEdit;

    /**
     * Creates an empty, unbound panel that createPanel uses only as the enclosing instance its
     * inner-class constructors require. That instance has no model, no listener and no controls.
     */
    private APDL_TSubsamplePanel() {
    }

    public APDL_TSubsamplePanel(APDL_TOptionsModel aModel) {
        // iModel must be assigned before initialize(), because the overridden create*Edit methods
        // read it during construction.
        iModel = aModel;
        // The listener's enclosing instance is this panel, even for a variant, so its handlers act
        // on this panel's own controls.
        iModel.addPropertyChangeListener( new ModelListener() );

        initialize();
    }

    public static APDL_TSubsamplePanel createPanel(APDL_TOptionsModel aModel) {
        if ("EPS".equals(aModel.getAPDLOutputType())) {
            // The returned panel is the new inner instance, bound to aModel with its own listener;
            // the throwaway outer panel is not used again.
            return new APDL_TSubsamplePanel().new EPSSubsamplePanel(aModel);
        }

        // Any output type other than "EPS", null included, gets the PS variant.
        return new APDL_TSubsamplePanel().new PSSubsamplePanel(aModel);
    }

    private void initialize() {
        GridBagConstraints constraints;
        int y = 0;

        setLayout(new GridBagLayout());

        setBorder(new TitledBorder(Loc.translate("apdlout.caption.subsample.downsampling")));

        iChB_bitmap = new TGC_TCheckBox( iModel,
                                     Loc.translate("apdlout.caption.subsample.downsampleBitmapsTo"),
                                     "subsamplebitmaps" );
        iChB_bitmap.setDisplayName(Loc.translate("apdlout.pubparam.DownsampleBitmaps"));
        constraints = new GridBagConstraints();
        constraints.insets = DEFAULT_INSETS;
        constraints.gridx = 0;
        constraints.gridy = y;
        constraints.anchor = GridBagConstraints.WEST;
        add(iChB_bitmap, constraints);

        // The option key this field edits depends on which variant overrides createBitmapsEdit.
        // Both fields accept values from 1 to 3200.
        iBitmapsEdit = createBitmapsEdit();
        iBitmapsEdit.setMin(1);
        iBitmapsEdit.setMax(3200);
        iBitmapsEdit.setDisplayName(Loc.translate("apdlout.pubparam.lpres"));
        constraints = new GridBagConstraints();
        constraints.insets = DEFAULT_INSETS;
        constraints.gridx = 1;
        constraints.gridy = y;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(iBitmapsEdit, constraints);
        y++;

        iChB_contone = new TGC_TCheckBox( iModel,
                                          Loc.translate("apdlout.caption.subsample.downsampleContonesTo"),
                                          "subsamplecontones" );
        iChB_contone.setDisplayName(Loc.translate("apdlout.pubparam.DownsampleContones"));
        constraints = new GridBagConstraints();
        constraints.insets = DEFAULT_INSETS;
        constraints.gridx = 0;
        constraints.gridy = y;
        constraints.anchor = GridBagConstraints.WEST;
        add(iChB_contone, constraints);

        iContonesEdit = createContonesEdit();
        iContonesEdit.setMin(1);
        iContonesEdit.setMax(3200);
        iContonesEdit.setDisplayName(Loc.translate("apdlout.pubparam.ctres"));
        constraints = new GridBagConstraints();
        constraints.insets = DEFAULT_INSETS;
        constraints.gridx = 1;
        constraints.gridy = y;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(iContonesEdit, constraints);
    }

    protected TGC_NumericUnitEditField createBitmapsEdit() {
        return new TGC_NumericUnitEditField(iModel, "bitmaplpi", null,
                                            TGC_NumericUnitEditField.UNITSET_RESOLUTION);
    }

    protected TGC_NumericUnitEditField createContonesEdit() {
        return new TGC_NumericUnitEditField(iModel, "imagelpi", null,
                                            TGC_NumericUnitEditField.UNITSET_RESOLUTION);
    }

    /**
     * loadOptions runs first so that any seeded defaults are already in the model when the
     * controls read it. Enablement comes last, from the refreshed checkbox states.
     */
    public void update() {
        loadOptions();
        iChB_bitmap.update();
        iBitmapsEdit.update();
        iChB_contone.update();
        iContonesEdit.update();

        setOptionsEnabled();
    }

    /**
     * A hook that does nothing for a panel built with the public constructor; both createPanel
     * variants override it.
     */
    protected void loadOptions() {
    }

    /**
     * Each field is editable only while its checkbox is selected; bitmap mode is not checked here.
     */
    private void setOptionsEnabled() {
        iBitmapsEdit.setEnabled(iChB_bitmap.isSelected());
        iContonesEdit.setEnabled(iChB_contone.isSelected());
    }

    /**
     * Entering bitmap mode disables all four controls; leaving it enables all four, the fields
     * included.
     */
    private void setBitmapMode() {
        boolean bitmap = (Boolean)iModel.getOption("bitmapmode");

        iChB_bitmap.setEnabled(!bitmap);
        iBitmapsEdit.setEnabled(!bitmap);

        iChB_contone.setEnabled(!bitmap);
        iContonesEdit.setEnabled(!bitmap);
    }

    /**
     * Differs from the base panel only in the option keys it binds and in seeding defaults on
     * load.
     */
    private class EPSSubsamplePanel extends APDL_TSubsamplePanel {

        private EPSSubsamplePanel(APDL_TOptionsModel aModel) {
            super(aModel);
        }

        @Override
        protected TGC_NumericUnitEditField createBitmapsEdit() {
            return new TGC_NumericUnitEditField(iModel, "bitmapresolution", null,
                                                TGC_NumericUnitEditField.UNITSET_RESOLUTION);
        }

        @Override
        protected TGC_NumericUnitEditField createContonesEdit() {
            return new TGC_NumericUnitEditField(iModel, "imageresolution", null,
                                                TGC_NumericUnitEditField.UNITSET_RESOLUTION);
        }

        /**
         * Only the contone resolution is tested. If it equals BG_TAnyNull.sInstance or is 0, both
         * resolutions are reset to 609.6 and 1219.2 (bitmaps twice contones) and both subsample
         * flags are cleared. For example, imageresolution 0 with bitmapresolution 300 ends as
         * 609.6 and 1219.2, both flags false. The equals test comes first, so the Number cast only
         * applies to other values.
         */
        @Override
        protected void loadOptions() {
            Object objResolution = iModel.getOption("imageresolution");

            if ( BG_TAnyNull.sInstance.equals(objResolution) ||
                 ((Number)objResolution).doubleValue() == 0) {
                iModel.setOption("imageresolution", Double.valueOf(609.6));
                iModel.setOption("bitmapresolution", Double.valueOf(1219.2));
                iModel.setOption("subsamplecontones", Boolean.valueOf(false));
                iModel.setOption("subsamplebitmaps", Boolean.valueOf(false));
            }
        }
    }

    private class PSSubsamplePanel extends APDL_TSubsamplePanel {

        public PSSubsamplePanel(APDL_TOptionsModel aModel) {
            super(aModel);
        }

        /**
         * Uses the same seeding rule and values as the EPS variant, but it tests imagelpi and
         * writes imagelpi and bitmaplpi.
         */
        @Override
        protected void loadOptions() {
            Object objLPI = iModel.getOption("imagelpi");

            if ( BG_TAnyNull.sInstance.equals(objLPI) ||
                 ((Number)objLPI).doubleValue() == 0) {
                iModel.setOption("imagelpi", Double.valueOf(609.6));
                iModel.setOption("bitmaplpi", Double.valueOf(1219.2));
                iModel.setOption("subsamplecontones", Boolean.valueOf(false));
                iModel.setOption("subsamplebitmaps", Boolean.valueOf(false));
            }
        }

    }

    private class ModelListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent ev) {
            // Each resolution branch accepts both the "lpi" and the "resolution" key because a
            // variant binds its field to only one of them; the refresh reads the field's value
            // back from the model.
            String propName = ev.getPropertyName();

            if ( "subsamplebitmaps".equals(propName) ||
                 "subsamplecontones".equals(propName) ) {
                setOptionsEnabled();
            } else if ( "bitmapmode".equals(propName) ) {
                setBitmapMode();
            } else if ( "imageresolution".equals(propName) ||
                        "imagelpi".equals(propName) ) {
                iContonesEdit.update();
            } else if ( "bitmapresolution".equals(propName) ||
                        "bitmaplpi".equals(propName) ) {
                iBitmapsEdit.update();
            }
        }
    }
}
