/*
 * Builds a Swing panel with two preview rows, RGB and CMYK, each made of a checkbox and a
 * resolution field with a unit label, all bound to keys of the options model's merge model.
 * Resolutions are kept in the options in ppi but shown and edited in the user's preferred
 * resolution unit, which is read once at construction. The two listeners convert edits back to ppi
 * and enable each field only while its checkbox is ticked. update() fills the controls from the
 * options and preview defaults. It then overlays the dispatcher queue settings on the card-layout
 * wrappers.
 */
package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.utl.UTL_TUnitFormats;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRPDCS_TPreviewspanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Shared by the constructor, update() and both listeners as the source and sink of every
     * option value.
     */
    private FRPDCS_IOptionsModel iOptionsModel;
    /**
     * Chosen in update() from the ticket name and passed to the wrappers whenever a dispatcher
     * value is shown.
     */
    private TGC_TOptionSource iDispatcherIcon;
    /**
     * Static, so all instances share it; each update() replaces it with the format for the current
     * preferred unit.
     */
    private static DecimalFormat iResFormat;

    private TGC_TNumericField iRGBResEdit;
    private TGC_TLabelFieldCardLayout iRGBResEditPanel;
    private JLabel iRGBResUnit;

    private TGC_TCheckBox iRGBPrev;
    private TGC_TLabelFieldCardLayout iRGBPrevPanel;

    private TGC_TNumericField iCMYKResEdit;
    private TGC_TLabelFieldCardLayout iCMYKResEditPanel;
    private JLabel iCMYKResUnit;

    private TGC_TCheckBox iCMYKPrev;
    private TGC_TLabelFieldCardLayout iCMYKPrevPanel;

    /**
     * Read once in the constructor, and every ppi conversion in this class goes through it, so a
     * later preference change only affects panels built afterwards.
     */
    private String iPreferredResolutionUnit;

    public FRPDCS_TPreviewspanel(final FRPDCS_IOptionsModel aOptionsModel) {
        super();
        setOpaque(false);
        iOptionsModel = aOptionsModel;

        final DecimalFormat aDecFormat = new DecimalFormat();
        aDecFormat.applyPattern("########0");

        // Both fields take Double values, use 8 columns and store straight into the merge model
        // under their option keys.
        iRGBResEdit = new TGC_TNumericField(iOptionsModel.getMergeModel(), "RGBResolution", 8, Double.class);
        iCMYKResEdit = new TGC_TNumericField(iOptionsModel.getMergeModel(), "CMYKResolution", 8, Double.class);

        final FontMetrics fm = iRGBResEdit.getFontMetrics(getFont());

        final Dimension lDim = iRGBResEdit.getPreferredSize();
        // The width is the width of 13 'a' characters in the panel font, so the field width
        // follows the font rather than the column count; both fields use this Dimension.
        lDim.width = fm.stringWidth("aaaaaaaaaaaaa");

        iRGBPrev = new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc.translate("frpdcs.preview.caption.for_placementonly"), "RGBPreview", false);
        iCMYKPrev = new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc.translate("frpdcs.preview.caption.proofable"), "CMYKPreview", false);

        // Both fields get the same range: a lower bound of 72 ppi and an upper bound of 300 ppi,
        // each converted below into the preferred unit so it compares with the displayed values.
        final double lRGBlogical = 72.0;
        final double lCMYKlogical = 300.0;

        final PL_TPreferenceModel lPreferences = PL_TPreferenceModel.getInstance();
        // The unit preference is looked up for the current user and cast to String.
        iPreferredResolutionUnit = (String) lPreferences.GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");

        final double lRGBMin = UTL_TUnits.convertValue(lRGBlogical, "ppi", iPreferredResolutionUnit);
        final double lCMYKMax = UTL_TUnits.convertValue(lCMYKlogical, "ppi", iPreferredResolutionUnit);

        // Float mode lets the field accept fractional resolutions, which converted units can
        // produce.
        iRGBResEdit.setFloat(true);
        iRGBResEdit.setMax(lCMYKMax);
        iRGBResEdit.setMin(lRGBMin);

        // Setting the size, preferred, minimum and maximum sizes together pins the field so
        // GridBagLayout neither stretches nor shrinks it.
        iRGBResEdit.setSize(lDim);
        iRGBResEdit.setPreferredSize(lDim);
        iRGBResEdit.setMinimumSize(lDim);
        iRGBResEdit.setMaximumSize(lDim);

        iCMYKResEdit.setFloat(true);
        iCMYKResEdit.setMax(lCMYKMax);
        iCMYKResEdit.setMin(lRGBMin);

        iCMYKResEdit.setSize(lDim);
        iCMYKResEdit.setPreferredSize(lDim);
        iCMYKResEdit.setMinimumSize(lDim);
        iCMYKResEdit.setMaximumSize(lDim);

        iRGBResUnit = new JLabel(iPreferredResolutionUnit);
        final Dimension lDim2 = iRGBResUnit.getPreferredSize();
        // The label takes the field's height so it lines up with the field, and its width fits
        // eight 'a' characters.
        lDim2.height = lDim.height;
        lDim2.width = fm.stringWidth("aaaaaaaa");
        iRGBResUnit.setSize(lDim2);
        iRGBResUnit.setPreferredSize(lDim2);
        iRGBResUnit.setMinimumSize(lDim2);
        iRGBResUnit.setMaximumSize(lDim2);

        iCMYKResUnit = new JLabel(iPreferredResolutionUnit);
        // The same Dimension object is reset to the same values before it is applied to the CMYK
        // label.
        lDim2.height = lDim.height;
        lDim2.width = fm.stringWidth("aaaaaaaa");
        iCMYKResUnit.setSize(lDim2);
        iCMYKResUnit.setPreferredSize(lDim2);
        iCMYKResUnit.setMinimumSize(lDim2);
        iCMYKResUnit.setMaximumSize(lDim2);

        // Each control sits in a card layout so update() can show dispatcher-supplied text and an
        // icon in place of the editable control.
        iRGBPrevPanel = new TGC_TLabelFieldCardLayout(iRGBPrev);
        iRGBResEditPanel = new TGC_TLabelFieldCardLayout(iRGBResEdit);
        iCMYKPrevPanel = new TGC_TLabelFieldCardLayout(iCMYKPrev);
        iCMYKResEditPanel = new TGC_TLabelFieldCardLayout(iCMYKResEdit);



        // Must come after the wrappers are built, because layoutonpanel adds the wrappers and not
        // the bare controls.
        layoutonpanel();

        // One instance of each listener serves both rows and tells them apart by event source.
        final ResValueListener resListen = new ResValueListener();
        final CheckBoxListener checkListen = new CheckBoxListener();

        iRGBResEdit.addChangeListener( resListen );
        iCMYKResEdit.addChangeListener( resListen );
        iRGBPrev.addChangeListener( checkListen );
        iCMYKPrev.addChangeListener( checkListen );


    }

    /**
     * Lays out one column of four rows: RGB checkbox, RGB resolution, CMYK checkbox, CMYK
     * resolution. The resolution rows use a left inset of 30 instead of 4, so they sit indented
     * under their checkbox.
     */
    private void layoutonpanel() {
        final GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        final GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        // The fill and the anchor set here carry over to every later row, because the same
        // constraints object is reused and only gridy and insets change.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 4, 4, 2);
        layout.setConstraints(iRGBPrevPanel, c);
        add(iRGBPrevPanel);

        // Res Edit and Unit
        final JPanel subpan = new JPanel();
        subpan.setOpaque(false);
        final GridBagLayout slayout = new GridBagLayout();
        subpan.setLayout(slayout);

        final GridBagConstraints sc = new GridBagConstraints();
        // The field goes in column 0 and the unit label in column 1 of a nested grid, so the pair
        // stays together on one row.
        sc.gridx = 0;
        sc.gridy = 0;
        sc.insets = new Insets(0, 4, 0, 2);
        slayout.setConstraints(iRGBResEditPanel, sc);
        subpan.add(iRGBResEditPanel);

        sc.gridx = 1;
        sc.insets = new Insets(0, 2, 0, 4);
        slayout.setConstraints(iRGBResUnit, sc);

        subpan.add(iRGBResUnit);

        // The subpanel takes the next row of the outer grid.
        c.gridy = 1;
        c.insets = new Insets(2, 30, 4, 2);
        layout.setConstraints(subpan, c);
        add(subpan);


         c.gridy = 2;
        c.insets = new Insets(2, 4, 4, 2);
        layout.setConstraints(iCMYKPrevPanel, c);
        add(iCMYKPrevPanel);

        // Res Edit and Unit
        final JPanel subpan2 = new JPanel();
        subpan2.setOpaque(false);
        final GridBagLayout slayout2 = new GridBagLayout();
        subpan2.setLayout(slayout2);

        final GridBagConstraints sc2 = new GridBagConstraints();
        sc2.gridx = 0;
        sc2.gridy = 0;
        sc2.insets = new Insets(0, 4, 0, 2);
        slayout2.setConstraints(iCMYKResEditPanel, sc2);
        subpan2.add(iCMYKResEditPanel);

        sc2.gridx = 1;
        sc2.insets = new Insets(0, 2, 0, 4);
        slayout2.setConstraints(iCMYKResUnit, sc2);

        subpan2.add(iCMYKResUnit);

        c.gridy = 3;
        c.insets = new Insets(2, 30, 4, 0);
        layout.setConstraints(subpan2, c);
        add(subpan2);


     }

    public void update() {
        // The icon is picked from the "Name" entry of the ticket info.
        iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel.getTicketInfo().get("Name"));
        String lRasterFormat = null;
        double lRasterRgbResolution, lRasterCmykResolution;

        final String aDispatcher = iOptionsModel.getDevice();
        try {
            // With no device, update() returns before any control is touched, so the panel keeps
            // whatever it showed before.
            if (aDispatcher == null) {
                return;
            }

            // Any exception while reading or casting these options, such as a non-Double value or
            // a null value, goes to the catch block. That block reads the preview defaults and
            // writes them back into the options, so the model and the display agree.
            lRasterRgbResolution = ((Double) iOptionsModel.getOption("RGBResolution")).doubleValue();
            lRasterCmykResolution = ((Double) iOptionsModel.getOption("CMYKResolution")).doubleValue();

        } catch (final Exception exp) {
            final PL_TPreferenceModel lPreferences = PL_TPreferenceModel.getInstance();
            final String lDispatcher = iOptionsModel.getDevice();
            final Hashtable lPreviewHash = iOptionsModel.getPreviewOptions();
            lRasterRgbResolution = ((Double) lPreviewHash.get("RGBResolution")).doubleValue();
            lRasterCmykResolution = ((Double) lPreviewHash.get("CMYKResolution")).doubleValue();

            iOptionsModel.setOption("RGBResolution", (Double) lPreviewHash.get("RGBResolution"));
            iOptionsModel.setOption("CMYKResolution", (Double) lPreviewHash.get("CMYKResolution"));

        }


        // The stored ppi value is converted into the preferred unit and formatted with that unit's
        // format before it is put in the field.
        final double lRgbRes = UTL_TUnits.convertPixelValue(lRasterRgbResolution, "ppi", iPreferredResolutionUnit);
        iResFormat = UTL_TUnitFormats.formatForUnit(iPreferredResolutionUnit);
        iRGBResEdit.setText( iResFormat.format( lRgbRes ) );

        final double lCmykRes = UTL_TUnits.convertPixelValue(lRasterCmykResolution, "ppi", iPreferredResolutionUnit);
        iCMYKResEdit.setText( iResFormat.format( lCmykRes ) );

        final Hashtable previews = iOptionsModel.getPreviewOptions();

        // The checkboxes always start from the preview defaults, not from the current options, and
        // those defaults are then copied into the options.
        iRGBPrev.setSelected( ((Boolean) previews.get("RGBPreview")).booleanValue());
        iCMYKPrev.setSelected( ((Boolean) previews.get("CMYKPreview")).booleanValue());

        iOptionsModel.setOption("RGBPreview", (Boolean) previews.get("RGBPreview"));
        iOptionsModel.setOption("CMYKPreview", (Boolean) previews.get("CMYKPreview"));

        iRGBPrev.update();
        iCMYKPrev.update();

        // The same enable rule as CheckBoxListener, applied directly so the fields match the
        // checkboxes after this refresh.
        if( iRGBPrev.isSelected() ) {
            iRGBResEdit.setEnabled( true );
            iRGBResUnit.setEnabled( true );
        } else {
            iRGBResEdit.setEnabled( false );
            iRGBResUnit.setEnabled( false );
        }

        if( iCMYKPrev.isSelected() ) {
            iCMYKResEdit.setEnabled( true );
            iCMYKResUnit.setEnabled( true );
        } else {
            iCMYKResEdit.setEnabled( false );
            iCMYKResUnit.setEnabled( false );
        }

        // Dispatcher Values
        Hashtable dispatcherQueueSettings = new Hashtable();

        // If this call throws, the empty table stays in place and both rows take the branch for a
        // missing key.
        try {
            dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
        }
        final DecimalFormat aFormat = new DecimalFormat();
        // Shows at least one and up to five decimal places, so 300 becomes "300.0" and 72.5 stays
        // "72.5".
        aFormat.applyPattern("###0.0####");

        // There are three cases. With the key absent, both wrappers are reset to the ticket source
        // with empty text. With "yes" in any letter case, the dispatcher's caption and resolution
        // are shown. Any other value shows the negative caption and disables editing.
        if( dispatcherQueueSettings.containsKey("RGBPreview")) {
            if( ((String) dispatcherQueueSettings.get("RGBPreview")).equalsIgnoreCase("yes") ) {

                iRGBPrevPanel.update( iDispatcherIcon, "For Placement Only");

                // The value must be numeric text; otherwise the Double constructor throws and the
                // rest of update() does not run.
                final String lRes = (String) dispatcherQueueSettings.get("RGBResolutions");
                final double lResolution = UTL_TUnits.convertValue(new Double(
                    lRes).doubleValue(),"ppi",iPreferredResolutionUnit);

                final String lResStr = aFormat.format(lResolution);

                iRGBResEditPanel.update( iDispatcherIcon, lResStr+" "+iPreferredResolutionUnit);
                // The unit label is hidden because the dispatcher text already ends with the unit.
                iRGBResUnit.setVisible(false);
            }
            else {
                iRGBPrevPanel.update( iDispatcherIcon, "Not For Placement Only");
                iRGBResEditPanel.update( TGC_TOptionSource.TICKET, "");
                // This overrides the enabled state set from the checkbox earlier in update().
                iRGBResEdit.setEnabled( false );
                iRGBResUnit.setEnabled( false );

            }
        } else {
            iRGBPrevPanel.update( TGC_TOptionSource.TICKET, "");
            iRGBResEditPanel.update( TGC_TOptionSource.TICKET, "");
        }

        // Same three-way logic as the RGB row, using the "CMYKPreview" and "CMYKResolutions" keys.
        if( dispatcherQueueSettings.containsKey("CMYKPreview")) {
            if( ((String) dispatcherQueueSettings.get("CMYKPreview")).equalsIgnoreCase("yes") ) {

                iCMYKPrevPanel.update( iDispatcherIcon, "Proofable Preview");

                final String lRes = (String) dispatcherQueueSettings.get("CMYKResolutions");
                final double lResolution = UTL_TUnits.convertValue(new Double(
                    lRes).doubleValue(),"ppi",iPreferredResolutionUnit);
                final String lResStr = aFormat.format(lResolution);

                iCMYKResEditPanel.update( iDispatcherIcon, lResStr+" "+iPreferredResolutionUnit);

                iCMYKResUnit.setVisible(false);
            }
            else {
                iCMYKPrevPanel.update( iDispatcherIcon, "No Proofable Preview");
                iCMYKResEditPanel.update( TGC_TOptionSource.TICKET, "");
                iCMYKResEdit.setEnabled( false );
                iCMYKResUnit.setEnabled( false );
            }
        } else {
            iCMYKPrevPanel.update( TGC_TOptionSource.TICKET, "");
            iCMYKResEditPanel.update( TGC_TOptionSource.TICKET, "");
        }

    }

    /**
     * Does nothing.
     */
    public void launch() {
    }

    /**
     * Reads the edited value as a Number in the preferred unit, converts it to ppi and stores it
     * as a Double under the matching option key.
     */
    class ResValueListener implements ChangeListener {

        public void stateChanged(final ChangeEvent ce) {

            if( ce.getSource() == iRGBResEdit ) {
                final double aResValue = ((Number) iRGBResEdit.getValue()).doubleValue();
                iOptionsModel.setOption("RGBResolution", new Double( UTL_TUnits.convertPixelValue(aResValue, iPreferredResolutionUnit, "ppi")));
            } else if( ce.getSource() == iCMYKResEdit ) {
                final double aResValue = ((Number) iCMYKResEdit.getValue()).doubleValue();
                iOptionsModel.setOption("CMYKResolution", new Double( UTL_TUnits.convertPixelValue(aResValue, iPreferredResolutionUnit, "ppi")));
            }

        }
    }

    /**
     * Keeps each resolution field and its unit label enabled exactly while the matching checkbox
     * is selected.
     */
    class CheckBoxListener implements ChangeListener {

        public void stateChanged(final ChangeEvent ce) {

            if( ce.getSource() == iRGBPrev ) {
                if( iRGBPrev.isSelected() ) {
                    iRGBResEdit.setEnabled( true );
                    iRGBResUnit.setEnabled( true );
                } else {
                    iRGBResEdit.setEnabled( false );
                    iRGBResUnit.setEnabled( false );
                }
            } else if( ce.getSource() == iCMYKPrev ) {
                if( iCMYKPrev.isSelected() ) {
                    iCMYKResEdit.setEnabled( true );
                    iCMYKResUnit.setEnabled( true );
                } else {
                    iCMYKResEdit.setEnabled( false );
                    iCMYKResUnit.setEnabled( false );
                }
            }
        }
    }


}
