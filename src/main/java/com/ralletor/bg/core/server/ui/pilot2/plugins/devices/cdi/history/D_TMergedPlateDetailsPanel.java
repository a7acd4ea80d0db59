/*
 * Shows the details of one merged plate in a Swing pane: an optional preview at the top, then
 * labelled values for name, device, plate type, drum, resolution, size, waste, test strips, plate
 * count and the list of contained plates. setMergedPlate is the entry point. It stores the plate,
 * passes it to the preview, fills the labels and splits the cached plates into test strips and
 * ordinary plates. The whole container stays hidden while no plate is set. The resolution and size
 * formats are built from the current user's unit and precision preferences; they can be replaced
 * later, which refreshes the labels. Contained plates are read only from D_TMergedPlateCache, so
 * they must already be fetched to appear.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TMQImageCutDataWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.dorviza.core.measure.Unit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

class D_TMergedPlateDetailsPanel extends BG_TDetailsPane {

    /**
     * Always created, even when it is not laid out, so filter and cut data are still forwarded to
     * it.
     */
    private D_TMergedPlatePreviewPane mPreviewPane;
    private JLabel mName;
    private JLabel mDevice;
    private JLabel mPlateType;
    private JLabel mDrum;
    private JLabel mResolution;
    private JLabel mPlateBounds;
    private JLabel mWaste;
    private JLabel mTestStrip;
    private JLabel mPlateCount;
    private JList<PL_TPlateSepWrapper> mPlates;
    /**
     * Plate currently shown, or null; the format setters use it to redraw.
     */
    private PL_TFlexoPlateWrapper mMergedPlate;
    private Format mResolutionFormat;
    private BG_TDimensionFormat mDimensionFormat;
    private Format mPercentageFormat;
    /**
     * Holds every visible section and is hidden while no plate is set.
     */
    private BG_TPageBox mContainer;

    public D_TMergedPlateDetailsPanel(boolean aShowPreview) {
        mResolutionFormat = createResolutionFormat();
        mDimensionFormat = createDimensionFormat();
        mPercentageFormat = new BG_TMeasureFormatAdapter(Unit.getPercentageUnit(), Unit.getPercentageUnit());
        mPreviewPane = new D_TMergedPlatePreviewPane();
        mName = createValueComponent("");
        mDevice = createValueComponent("");
        mPlateType = createValueComponent("");
        mDrum = createValueComponent("");
        mResolution = createValueComponent("");
        mPlateBounds = createValueComponent("");
        mWaste = createValueComponent("");
        mTestStrip = createValueComponent("");
        mPlateCount = createValueComponent("");
        mPlates = createValueList();

        // === Preview pane === 
        final BG_TPageBox previewPaneBox = new BG_TPageBox();
        previewPaneBox.setBorder(new EmptyBorder(5, 5, 5, 5)); //top, left, bottom, right
        previewPaneBox.add(mPreviewPane);

        // === Details pane === 
        final BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
        final BG_TPageBox detailsPaneBox = new BG_TPageBox();
        detailsPaneBox.setBorder(new EmptyBorder(5, 5, 5, 5)); //top, left, bottom, right
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mName, createLabel(Loc.translate("devices.label.MERGED_PLATE_NAME")))); // Merged plate Name
        // Vertical struts of 13 pixels separate the sections.
        detailsPaneBox.add(Box.createVerticalStrut(13));
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mDevice, createLabel(Loc.translate("devices.label.DEVICE")))); // Device
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mPlateType, createLabel(Loc.translate("devices.label.PLATE_TYPE")))); // Plate type
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mDrum, createLabel(Loc.translate("devices.label.DRUM")))); // Drum name
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mResolution, createLabel(Loc.translate("devices.label.RESOLUTION")))); // Resolution
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mPlateBounds, createLabel(Loc.translate("devices.label.SIZE")))); // Size
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mWaste, createLabel(Loc.translate("devices.label.WASTE")))); // Waste
        detailsPaneBox.add(Box.createVerticalStrut(13));
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mTestStrip, createLabel(Loc.translate("devices.label.TEST_STRIP")))); // Test strip
        detailsPaneBox.add(Box.createVerticalStrut(13));
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mPlateCount, createLabel(Loc.translate("devices.label.CONTAINS")))); // Number of plates
        detailsPaneBox.add(new BG_TParameterContainer(parameterGroup, mPlates, createLabel(Loc.translate("devices.label.PLATES")))); // List of plates

        // === Build panel === 
        mContainer = new BG_TPageBox();
        // The preview and its separator are included only when requested.
        if (aShowPreview) {
            mContainer.add(previewPaneBox);
            mContainer.add(createSeparator());
        }
        mContainer.add(detailsPaneBox);
        // Stays hidden until setMergedPlate receives a non-null plate.
        mContainer.setVisible(false);

        setLayout(new BorderLayout());
        add(mContainer, BorderLayout.NORTH);
    }

    /**
     * Reads the user's RESOLUTION_UNIT and DIST_PREC preferences; pixels-per-inch values are shown
     * in that unit with at most DIST_PREC fraction digits. The casts expect a String and an
     * Integer.
     */
    private BG_TMeasureFormatAdapter createResolutionFormat() {
        String resolutionUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
        int resolutionPrecision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();

        Unit unit = BG_TMeasureFormatAdapter.toUnit(resolutionUnit);
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(resolutionPrecision);

        BG_TMeasureFormatAdapter format = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), unit);
        format.setNumberFormat(numberFormat);

        return format;
    }

    private BG_TDimensionFormat createDimensionFormat() {
        String unitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int distancePrecision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();

        Unit unit = BG_TMeasureFormatAdapter.toUnit(unitName);
        // Ratio of the millimetre scale to the chosen unit's scale; it equals 1 when the chosen
        // unit is millimetre.
        double conversionFactor = Unit.getMillimeterUnit().getScale() / unit.getScale();
        // The unit symbol follows each value after a space.
        String suffix = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(unit);
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(distancePrecision);
        BG_TDimensionFormat geometryFormat = new BG_TDimensionFormat(conversionFactor, suffix);
        geometryFormat.setNumberFormat(numberFormat);

        return geometryFormat;
    }

    /**
     * The new format takes effect at once when a plate is shown; otherwise it is used at the next
     * setMergedPlate.
     */
    public void setResolutionFormat(final Format aResolutionFormat) {
        mResolutionFormat = aResolutionFormat;
        if (null != mMergedPlate) {
            updateMergedPlateInfo(mMergedPlate);
        }
    }

    public void setDimensionFormat(final BG_TDimensionFormat aDimensionFormat) {
        mDimensionFormat = aDimensionFormat;
        if (null != mMergedPlate) {
            updateMergedPlateInfo(mMergedPlate);
        }
    }

    /**
     * A null plate still reaches the preview, clears the list and count, shows "--" for test
     * strips and hides the container.
     */
    public void setMergedPlate(final PL_TFlexoPlateWrapper aMergedPlate) {
        mMergedPlate = aMergedPlate;
        mPreviewPane.setMergedPlate(aMergedPlate);

        Vector<PL_TPlateSepWrapper> plates = null;
        if (null != aMergedPlate) {
            updateMergedPlateInfo(aMergedPlate);
            // Reads the cache only; nothing is fetched here.
            plates = D_TMergedPlateCache.getInstance().getPlatesOnMergedPlate(aMergedPlate);
        }
        setPlates(plates);

        mContainer.setVisible(aMergedPlate != null);
    }

    /**
     * Test strips become comma-separated file names and other plates fill the list. For [S1 strip,
     * P1, P2] the strip text is S1's file name and the count is 2, because the count excludes
     * strips.
     */
    private void setPlates(final Vector<PL_TPlateSepWrapper> aPlates) {
        StringBuilder strip = new StringBuilder();
        DefaultListModel<PL_TPlateSepWrapper> model = new DefaultListModel<PL_TPlateSepWrapper>();
        if (null != aPlates) {
            for (final PL_TPlateSepWrapper plate : aPlates) {
                if (plate.isTestStrip()) {
                    String stripName = plate.getFileName();
                    if (strip.length() > 0) {
                        strip.append(", ");
                    }
                    strip.append(stripName);
                } else {
                    model.addElement(plate);
                }
            }

            mPlateCount.setText(Loc.translate("devices.sentence.NUMBER_OF_PLATES", Integer.valueOf(model.getSize())));
        } else {
            // With no plate set, the count text is cleared rather than showing zero.
            mPlateCount.setText(null);
        }

        String testContent = strip.toString();
        boolean isEmpty = testContent.isEmpty();
        // "--" marks the absence of strips, as it does for an empty drum name.
        if (isEmpty) {
            testContent = "--";
        }

        mTestStrip.setText(testContent);
        mPlates.setModel(model);
    }

    public void setFilter(final BG_IFilter<? super PL_TPlateSepWrapper> aFilter) {
        mPreviewPane.setFilter(aFilter);
    }

    public D_TMergedPlatePreviewPane getPreviewPane() {
        return mPreviewPane;
    }

    private void updateMergedPlateInfo(final PL_TFlexoPlateWrapper aMergedPlate) {
        String drumName = aMergedPlate.getDrum();
        // A null or empty drum name is shown as "--".
        if (null == drumName || drumName.isEmpty()) {
            drumName = "--";
        }
        mName.setText(aMergedPlate.getFlexoName());
        mDevice.setText(aMergedPlate.getDevice());
        mPlateType.setText(aMergedPlate.getBrand());
        mDrum.setText(drumName);
        // The integer resolution is boxed so the generic Format can handle it.
        mResolution.setText(mResolutionFormat.format(Integer.valueOf(aMergedPlate.getResolution())));
        mPlateBounds.setText(mDimensionFormat.format(aMergedPlate.getWidth(), aMergedPlate.getHeight()));
        mWaste.setText(mPercentageFormat.format(Double.valueOf(aMergedPlate.getWastePct())));
    }

    public void setCutDatas(final Hashtable<String, PL_TMQImageCutDataWrapper> aCutDatas) {
        mPreviewPane.setCutDatas(aCutDatas);
    }

    /**
     * Builds the plate list with a transparent background and a renderer that shows file names.
     */
    private JList<PL_TPlateSepWrapper> createValueList() {
        JList valueList = new JList<PL_TPlateSepWrapper>() {

            @Override
            public Dimension getMinimumSize() {
                // The minimum width is 0 while the height stays preferred, so the layout can
                // narrow the list without shortening it.
                Dimension ps = super.getPreferredSize();
                ps.width = 0;
                return ps;
            }
        };

        // create a transparent list
        valueList.setOpaque(false);
        valueList.setCellRenderer(new PlateCellRenderer());

        return valueList;
    }

    /**
     * Renders each plate by its file name; the list is declared raw, so any non-null value is cast
     * to a plate wrapper.
     */
    private class PlateCellRenderer extends DefaultListCellRenderer {

        public PlateCellRenderer() {
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            final PL_TPlateSepWrapper plate = (PL_TPlateSepWrapper) value;
            // A null value passes through unchanged.
            if (null != plate) {
                value = plate.getFileName();
            }

            // Only selected rows paint a background, so unselected rows show the transparent list.
            setOpaque(isSelected);
            // Passing false for focus keeps the default renderer from drawing its focus border.
            super.getListCellRendererComponent(list, value, index, isSelected, false);

            return this;
        }
    }
}
