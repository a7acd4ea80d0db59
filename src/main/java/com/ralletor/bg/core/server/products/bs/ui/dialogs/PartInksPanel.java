/*
 * Adapts a PL_TInkPanel to the PartInk entity model. setInks turns each PartInk into a row of a
 * selected flag and a J_TInkWrapper, and getInks turns the panel's rows back into PartInk objects.
 * Default ink settings move between DefaultInkSettings and the panel the same way. A missing angle
 * or ruling is held in the panel as negative infinity and read back as null. Each setter first
 * resets the panel, so a call replaces whatever an earlier call showed.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.products.bs.entity.DefaultInkSettings;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels.PL_TInkPanel;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class PartInksPanel extends JPanel {

    /**
     * Insets of 10 at the top and 13 on the other three sides, shared by every instance.
     */
    private static final Border PARAMETERS_PANEL_BORDER = new EmptyBorder(
            10, 13, 13, 13);

    /**
     * Positions within each row array handed to the ink panel; getInks reads the wrapper from
     * index 1.
     */
    private static final int DATA_SELECTED = 0;
    private static final int DATA_INK = 1;

    private PL_TInkPanel iInkPanel;

    /**
     * The ink panel fills the center of a border layout with 10-pixel gaps, and both panels are
     * non-opaque so the parent's background shows through.
     */
    public PartInksPanel() {
        iInkPanel = new PL_TInkPanel();
        iInkPanel.setOpaque(false);

        setOpaque(false);
        setBorder(PARAMETERS_PANEL_BORDER);

        setLayout(new BorderLayout(10, 10));

        add(iInkPanel, BorderLayout.CENTER);
    }


    public void setInks (List<PartInk> aInks) {
        // Clearing first means a null or empty list leaves the panel with no rows instead of the
        // previous inks.
        clearInks();
        if(aInks == null || aInks.isEmpty()) {
            return;
        }
        Vector<Object[]> data = new Vector<Object[]>(aInks.size());
        for (PartInk partInk: aInks) {
            // Every row starts selected, and rows follow the order of the given list.
            Object[] rowData = new Object [] {true, getInkWrapper(partInk)};
            data.addElement(rowData);
        }
        iInkPanel.setInks(data);
    }

    /**
     * Returns a new list on each call, empty when the panel has no rows; a row whose wrapper has
     * the color name All is dropped and never becomes a PartInk.
     */
    public List<PartInk> getInks() {
        List<PartInk> inks = new Vector<PartInk>();
        Vector<Object[]> data = iInkPanel.getInks();
        if(data == null || data.isEmpty()) {
            return inks;
        }
        for (Object[] rowData: data) {
            // Every row must hold a J_TInkWrapper at this index, or the cast throws
            // ClassCastException.
            J_TInkWrapper tInkWrapper = (J_TInkWrapper)rowData[DATA_INK];
            if(!tInkWrapper.getColorName().equals("All")) {
                inks.add(getPartInk(tInkWrapper));
            }
        }
        return inks;
    }

    public void setDefaultInkSettings(DefaultInkSettings aDefaultInkSettings) {
        clearDefaultInkSettings();
        if (aDefaultInkSettings == null) {
            return;
        }
        // Negative infinity marks an unset angle or ruling; getDefaultInkSettings maps any
        // infinite value back to null, so a null survives a set-then-get round trip.
        iInkPanel.setDefaultAngle(aDefaultInkSettings.getAngle() == null ? Double.NEGATIVE_INFINITY : aDefaultInkSettings.getAngle());
        iInkPanel.setDefaultPreferredBook(aDefaultInkSettings.getColorBook());
        iInkPanel.setDefaultRuling(aDefaultInkSettings.getFrequency() == null ? Double.NEGATIVE_INFINITY : aDefaultInkSettings.getFrequency());
        iInkPanel.setDefaultDotshape(aDefaultInkSettings.getSpotFunction());
    }

    public DefaultInkSettings getDefaultInkSettings() {
        DefaultInkSettings defaultInkSettings = new DefaultInkSettings();
        defaultInkSettings.setAngle(Double.isInfinite(iInkPanel.getDefaultAngle()) ? null : iInkPanel.getDefaultAngle());
        defaultInkSettings.setColorBook(iInkPanel.getDefaultPreferredBook());
        defaultInkSettings.setFrequency(Double.isInfinite(iInkPanel.getDefaultRuling()) ? null : iInkPanel.getDefaultRuling());
        defaultInkSettings.setSpotFunction(iInkPanel.getDefaultDotshape());
        return defaultInkSettings;
    }

    private void clearInks() {
        Vector<Object[]> data = new Vector<Object[]>(0);
        iInkPanel.setInks(data);
    }

    /**
     * Only angle, ruling and dot shape are reset here; the preferred book changes only when
     * setDefaultInkSettings receives non-null settings.
     */
    private void clearDefaultInkSettings() {
        iInkPanel.setDefaultAngle(Double.NEGATIVE_INFINITY);
        iInkPanel.setDefaultRuling(Double.NEGATIVE_INFINITY);
        iInkPanel.setDefaultDotshape("");
    }

    /**
     * Copies a PartInk into a fresh wrapper field by field, with the part's id becoming the
     * separation name. A null angle or frequency is skipped, leaving the new wrapper's own value;
     * getPartInk writes null whenever isValidAngle or isValidFrequency reports false.
     */
    private static J_TInkWrapper getInkWrapper(PartInk partInk) {
        J_TInkWrapper inkWrapper = new J_TInkWrapper();
        if (partInk.getAngle() != null) {
            inkWrapper.setAngle(partInk.getAngle());
        }
        inkWrapper.setColorBook(partInk.getColorBook());
        inkWrapper.setColorBookEntry(partInk.getColorBookEntry());
        inkWrapper.setColorName(partInk.getColorName());
        inkWrapper.setColorsCMYK(partInk.getColorsCMYK());
        inkWrapper.setColorsRGB(partInk.getColorsRGB());
        inkWrapper.setColorType(partInk.getColorType());
        if(partInk.getFrequency() != null) {
            inkWrapper.setFrequency(partInk.getFrequency());
        }
        inkWrapper.setPrintingMethod(partInk.getPrintingMethod());
        inkWrapper.setScreeningFamily(partInk.getScreeningFamily());
        inkWrapper.setScreeningType(partInk.getScreeningType());
        inkWrapper.setSepName(partInk.getId());
        inkWrapper.setSpotFunction(partInk.getSpotFunction());
        return inkWrapper;
    }

    /**
     * Builds the PartInk from color name, book entry and book through its constructor, then copies
     * the remaining fields, turning the separation name back into the id as the reverse of
     * getInkWrapper.
     */
    private static PartInk getPartInk(J_TInkWrapper inkWrapper) {
        PartInk partInk = new PartInk(
                inkWrapper.getColorName(),
                inkWrapper.getColorBookEntry(),
                inkWrapper.getColorBook());
        partInk.setAngle(inkWrapper.isValidAngle() ? inkWrapper.getAngle() : null);
        partInk.setColorsCMYK(inkWrapper.getColorsCMYK());
        partInk.setColorsRGB(inkWrapper.getColorsRGB());
        partInk.setColorType(inkWrapper.getColorType());
        partInk.setFrequency(inkWrapper.isValidFrequency() ? inkWrapper.getFrequency() : null);
        partInk.setId(inkWrapper.getSepName());
        partInk.setPrintingMethod(inkWrapper.getPrintingMethod());
        partInk.setScreeningFamily(inkWrapper.getScreeningFamily());
        partInk.setScreeningType(inkWrapper.getScreeningType());
        partInk.setSpotFunction(inkWrapper.getSpotFunction());
        return partInk;
    }


}
