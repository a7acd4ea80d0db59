/*
 * Shows a resolution picker beside a units selector and keeps both in line with a generic options
 * model. The constructor fixes both combos' sizes from the label font and installs a renderer that
 * displays each resolution in the chosen unit. update selects the stored unit, reloads the
 * resolution list for the current device and repaints it in that unit. ResUnitsListener writes a
 * new unit choice back to the model under ResolutionUnit.
 */
package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionsComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TUnitsComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * The Resolution group.
 * <P>
 * This group gather various fields that are related to the actual resolution at
 * which the jobs will get ripped.
 */

class FRPBI_TResolutionGroup extends BG_TGroup
{
    private FRPGen_IOptionsModel iOptionsModel;

    private static DecimalFormat iResFormat;
    private TGC_TResolutionsComboBox iResCombo;
    private TGC_TUnitsComboBox iResUnits;

    /**
     * The constructor.
     * 
     * @param model the models to use.
     */
    FRPBI_TResolutionGroup(FRPGen_IOptionsModel model)
    {
        super("frpbi.output.caption.Resolution");

        iOptionsModel = model;

        // Resolution panel
        String[] rdUnits = { "ppi", "ppcm" };

        iResCombo = new TGC_TResolutionsComboBox("Resolution",
                iOptionsModel);

        // Widths come from the panel font's text width rather than the combo contents, so the
        // combo does not grow or shrink with the list it shows.
        FontMetrics fm = iResCombo.getFontMetrics(getFont());

        Dimension dim = iResCombo.getPreferredSize();

        // empiric way of getting the right width
        dim.width = fm.stringWidth("aaaaaaaaaaaaa");

        // Preferred, minimum and maximum are set to the same size so GridBagLayout cannot stretch
        // or shrink the combo.
        iResCombo.setSize(dim);
        iResCombo.setPreferredSize(dim);
        iResCombo.setMinimumSize(dim);
        iResCombo.setMaximumSize(dim);

        iResUnits = new TGC_TUnitsComboBox(rdUnits);

        // The units combo takes the resolution combo's height so the two sit level in the row,
        // while keeping its own narrower width.
        Dimension unitsDim = iResUnits.getPreferredSize();

        // use the above (combobox) dimension -- the height must be the same
        unitsDim.height = dim.height;
        // then again it's an empiric way
        unitsDim.width = fm.stringWidth("aaaaaaaa");

        iResUnits.setSize(unitsDim);
        iResUnits.setPreferredSize(unitsDim);
        iResUnits.setMinimumSize(unitsDim);
        iResUnits.setMaximumSize(unitsDim);

        ResolutionsRenderer rdRenderer = new ResolutionsRenderer();

        // The renderer starts in ppi, matching the first entry of rdUnits, until update sets the
        // unit read from the model.
        rdRenderer.setUnit("ppi");
        iResCombo.setRenderer(rdRenderer);

        /*************************** LAYOUT **************************/
        JPanel parent = this;
        GridBagLayout layout = new GridBagLayout();

        parent.setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;

        constraints.gridx = 0;
        JLabel resLabel = new JLabel(Loc.translate("frpbi.output.caption.Resolution"),
                SwingConstants.RIGHT);
        layout.setConstraints(resLabel, constraints);
        parent.add(resLabel);

        constraints.gridx = 1;
        layout.setConstraints(iResCombo, constraints);
        parent.add(iResCombo);

        // Only the units combo gets a left inset, leaving a 3-pixel gap after the resolution
        // combo.
        constraints.gridx = 2;
        constraints.insets = new Insets(0, 3, 0, 0);
        layout.setConstraints(iResUnits, constraints);
        parent.add(iResUnits);
        // Selecting a unit writes it to the model. The displayed resolution values change only on
        // the next update, which passes the unit to the renderer.
        iResUnits.addActionListener(new ResUnitsListener());

        TGFS_TDBG.Type(2, " FRPBI_TResolutionGroup: Construction done.");
    }

    /**
     * Updates displayed info.
     * 
     * @throws TGC_EFripInfoException
     */
    public void update() throws TGC_EFripInfoException
    {
        TGFS_TDBG.Type(2, " FRPBI_TResolutionGroup: Update started.");

        // The unit is applied to the units combo before the device check, so it is shown even when
        // no device is known.
        String unit = iOptionsModel.getUnit("ResolutionUnit");
        iResUnits.setSelectedItem(unit);

        String queueName = iOptionsModel.getDevice();

        // With no device, the method returns before reloading the list and before the renderer
        // gets the new unit, so the entries keep their previous unit.
        if (queueName == null)
            return;// no device known yet
        else
            iResCombo.update(queueName);

        ((ResolutionsRenderer) iResCombo.getRenderer()).setUnit(unit);

        // Repainting after setUnit makes the visible entries redraw with the new conversion.
        iResCombo.repaint();
        TGFS_TDBG.Type(2, " FRPBI_TResolutionGroup: Update done.");
    }

    // ----------------------------- INNER CLASSES --------------------------//

    private class ResUnitsListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            String sel = iResUnits.getUnit();
            // A null unit, meaning no selection, leaves the stored option unchanged.
            if (sel == null)
                return;
            iOptionsModel.setOption("ResolutionUnit", sel);
        }
    }

    /**
     * One JLabel instance draws every list cell, so each call resets colors and font before
     * setting the content for that cell.
     */
    private static class ResolutionsRenderer extends JLabel implements
            ListCellRenderer
    {

        /**
         * A 1-pixel empty border keeps the cell padding constant.
         */
        protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        private static final String sKey = "applications.unit.";

        private String iUnit = "ppi";

        public ResolutionsRenderer()
        {
            setOpaque(true);
            setBorder(noFocusBorder);
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus)
        {
            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }

            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            setFont(list.getFont());

            // Icons are shown as they are. Double values are treated as ppi and converted to the
            // current unit for display; any other value shows "0.0".
            if (value instanceof Icon)
            {
                setIcon((Icon) value);
            }
            else if (value instanceof Double)
            {
                if (value == null)
                    setText("0.0");
                else
                {
                    double res = ((Double) value).doubleValue();
                    // With iUnit "ppi" the conversion goes from ppi to ppi; with "ppcm" the stored
                    // ppi value is shown converted to pixels per centimetre.
                    res = UTL_TUnits.convertPixelValue(res, "ppi", iUnit);
                    setText(String.valueOf(res));
                }
            }
            else
                setText("0.0");
            return this;
        }

        public void setUnit(String unit)
        {
            iUnit = unit;
        }

        public String getUnit()
        {
            return iUnit;
        }
    }

    /**
     * When resubmitting a job to the printer a few settings must be disabled
     */
    public void disableForResubmitPanel()
    {
        // Only the units combo is disabled; the resolution combo stays enabled.
        iResUnits.setEnabled(false);
    }

}
