/*
 * Builds a titled panel with two rows, one for splitting graphics paths and one for clipping
 * paths, each made of a checkbox, an integer point-limit field and a "points" label, all bound to
 * option keys of the shared APDL_TOptionsModel. A listener on that model works out again which
 * controls are enabled whenever either split flag or bitmapmode changes. update() refreshes the
 * bound controls, reconciles the two split flags with the combined "pathlimits" option, then sets
 * enablement. updatePathLimits lets callers push new limit values into the model and into the
 * fields.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class APDL_TSplitComplexPathsPanel extends JPanel {

    private APDL_TOptionsModel iModel;
    private TGC_TCheckBox      iChB_gSplit;
    private TGC_TCheckBox      iChB_cSplit;
    private JLabel             iL_gPathPoints;
    private JLabel             iL_cPathPoints;
    private TGC_TNumericField  iNE_gPath;
    private TGC_TNumericField  iNE_cPath;

    public APDL_TSplitComplexPathsPanel(APDL_TOptionsModel aModel) {
        super(new BorderLayout(5, 5));

        iModel = aModel;
        iModel.addPropertyChangeListener( new ModelListener() );

        iChB_gSplit = new TGC_TCheckBox(iModel, Loc.translate("apdlout.caption.splitComplexPaths.graphicsAt"), "splitgpathlimit", false);
        iChB_gSplit.setAllowPublicParameterSupport(false);
        iChB_cSplit = new TGC_TCheckBox(iModel, Loc.translate("apdlout.caption.splitComplexPaths.clippingAt"), "splitcpathlimit", false);
        iChB_cSplit.setAllowPublicParameterSupport(false);

        iNE_gPath = new TGC_TNumericField(iModel, "gpathlimit", 6, Integer.class);
        iNE_gPath.setAllowPublicParameterSupport(false);
        iNE_cPath = new TGC_TNumericField(iModel, "cpathlimit", 6, Integer.class);
        iNE_cPath.setAllowPublicParameterSupport(false);

        iL_gPathPoints = new JLabel(Loc.translate("apdlout.caption.points"));
        iL_cPathPoints = new JLabel(Loc.translate("apdlout.caption.points"));

        // Both limits accept 0 through 10,000,000 points, so 0 is in range here even though
        // updatePathLimits refuses to write it.
        iNE_gPath.setMin(0);
        iNE_gPath.setMax(10000000);
        iNE_cPath.setMin(0);
        iNE_cPath.setMax(10000000);

        layoutOnPanel();
    }

    public void layoutOnPanel() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc;
        JPanel panel;

        // Every control goes into an inner GridBag panel that carries the titled border. Adding it
        // without a constraint places it in the BorderLayout center, so it fills this panel.
        panel = new JPanel(gbl);
        this.add(panel);

        panel.setBorder(BorderFactory.createTitledBorder(Loc.translate("apdlout.caption.splitComplexPaths")));

        gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;

        // Row 0 holds the graphics checkbox, its limit field and its points label. Only the label
        // gets a 5-pixel left gap, so the insets are reset before each checkbox, or that gap would
        // carry over to the next row.
        gbc.insets = new Insets(0, 0, 3, 1);
        gbc.gridx = 0; gbc.gridy = 0;
        gbl.setConstraints(iChB_gSplit, gbc);
        panel.add(iChB_gSplit);
        gbc.gridx = 1; gbc.gridy = 0;
        gbl.setConstraints(iNE_gPath, gbc);
        panel.add(iNE_gPath);
        gbc.gridx = 2; gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 3, 1);
        gbl.setConstraints(iL_gPathPoints, gbc);
        panel.add(iL_gPathPoints);

        gbc.gridx = 0; gbc.gridy = 1;
        gbc.insets = new Insets(0, 0, 3, 1);
        gbl.setConstraints(iChB_cSplit, gbc);
        panel.add(iChB_cSplit);
        gbc.gridx = 1; gbc.gridy = 1;
        gbl.setConstraints(iNE_cPath, gbc);
        panel.add(iNE_cPath);
        gbc.gridx = 2; gbc.gridy = 1;
        gbc.insets = new Insets(0, 5, 3, 1);
        gbl.setConstraints(iL_cPathPoints, gbc);
        panel.add(iL_cPathPoints);

        // Two empty filler panels take up spare space, because the real cells weigh only 1. This
        // one sits at row 4 with weighty 1000, which keeps both rows at the top. The one at column
        // 3 has weightx 1000, which keeps the columns at the left.
        JPanel cp4 = new JPanel(gbl);
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 1;
        gbc.weightx = 1; gbc.weighty = 1000;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0,0,3,0); gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(cp4, gbc);
        panel.add( cp4 );

        cp4 = new JPanel(gbl);
        gbc.gridx = 3; gbc.gridy = 0; gbc.weightx = 1000; gbc.weighty = 1;
        gbl.setConstraints(cp4, gbc);
        panel.add( cp4 );

    }

    /**
     * The controls are refreshed first. loadOptions may then overwrite both split flags from
     * pathlimits, and enablement is computed last so that it matches the reconciled flags.
     */
    public void update() {
        iChB_gSplit.update();
        iChB_cSplit.update();
        iNE_gPath.update();
        iNE_cPath.update();

        loadOptions();
        setOptionsEnabled();
    }

    /**
     * Negative values are not rejected; only a zero blocks the update. For example, (5000, 0)
     * changes nothing, while (5000, 2000) writes both options and refreshes both fields.
     */
    public void updatePathLimits(final int aGPathLimit, final int aCPathLimit) {
        // Only apply when both limits are non-zero.
        if((aCPathLimit == 0) || (aGPathLimit == 0)) {
            return;
        }
        iModel.setOption("gpathlimit", Integer.valueOf(aGPathLimit));
        iModel.setOption("cpathlimit", Integer.valueOf(aCPathLimit));
        iNE_gPath.update();
        iNE_cPath.update();
    }

    /**
     * The combined pathlimits value overrides the flags only when the two split flags agree; flags
     * that differ are kept as they are. For example, both false with pathlimits true makes both
     * true. The casts assume that both flags hold Booleans.
     */
    private void loadOptions() {
        Object  pathLimitsValue  = iModel.getOption("pathlimits");
        boolean gSplitPathsValue = (Boolean)iModel.getOption("splitgpathlimit");
        boolean cSplitPathsValue = (Boolean)iModel.getOption("splitcpathlimit");

        if (gSplitPathsValue == cSplitPathsValue) {
            iModel.setOption("splitgpathlimit", pathLimitsValue);
            iModel.setOption("splitcpathlimit", pathLimitsValue);
        }
    }

    private void setOptionsEnabled() {
        boolean splitG  = (Boolean)iModel.getOption("splitgpathlimit");
        boolean splitC  = (Boolean)iModel.getOption("splitcpathlimit");

        // The flags are mirrored back into pathlimits only when they agree, and then splitG ||
        // splitC equals their shared value. The listener ignores pathlimits, so this write does
        // not re-enter this method.
        if (splitG == splitC)
            iModel.setOption("pathlimits", Boolean.valueOf(splitG || splitC));

        // Bitmap mode disables every control; otherwise each field and label follows its own
        // checkbox.
        boolean bitmap = (Boolean)iModel.getOption("bitmapmode");

        iChB_gSplit.setEnabled(!bitmap);
        iL_gPathPoints.setEnabled(splitG && !bitmap);
        iNE_gPath.setEnabled(splitG && !bitmap);

        iChB_cSplit.setEnabled(!bitmap);
        iL_cPathPoints.setEnabled(splitC && !bitmap);
        iNE_cPath.setEnabled(splitC && !bitmap);
    }

    /**
     * Changes to the limit values themselves are ignored here.
     */
    public class ModelListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent ev) {
            String propName = ev.getPropertyName();

            if ( "splitgpathlimit".equals(propName) || "splitcpathlimit".equals(propName) ) {
                setOptionsEnabled();
            } else if ( "bitmapmode".equals(propName) ) {
                setOptionsEnabled();
            }
        }
    }

}
