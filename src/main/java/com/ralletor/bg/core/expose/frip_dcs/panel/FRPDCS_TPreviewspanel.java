/*
 * Builds a panel with two preview choices, RGB and CMYK. Each choice is a check box plus a
 * resolution field and unit label, and the field and label are enabled only while the check box is
 * selected. The constructor creates and sizes the controls, lays them out and attaches listeners.
 * update() loads resolutions stored in ppi, falling back to the job's preview options when they
 * can't be read, and shows them in the user's preferred resolution unit. It also copies the
 * preview flags into the model and applies the dispatcher queue settings to the card-layout
 * wrappers. Edits flow back through ResValueListener, which converts the entered value to ppi
 * before storing it.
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
   * Shared source and sink of all values: update() reads from it and the listeners write into it.
   */
  private FRPDCS_IOptionsModel iOptionsModel;
  /**
   * The icon matching the dispatcher of the current ticket.
   */
  private TGC_TOptionSource iDispatcherIcon;

  /**
   * Static, so every instance shares it; each update() replaces it with the format for the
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
   * Read once in the constructor. Every conversion on this panel runs between ppi and this unit,
   * so a later change of the preference only shows after the panel is rebuilt.
   */
  private String iPreferredResolutionUnit;

  /**
   * Constructor.
   * 
   * @param iOptionsModel The model for keeping the data
   */
  public FRPDCS_TPreviewspanel(FRPDCS_IOptionsModel iOptionsModel) {
    super();
    setOpaque(false);
    this.iOptionsModel = iOptionsModel;

    double dbgres;
    DecimalFormat format = new DecimalFormat();
    format.applyPattern(("########0"));

    // ////////////////////////
    // textlimit is used to get the dimension of the edit fields
    // via the font metrics
    // ////////////////////////////
    // GUI for RGB proof
    // ////////////////////////////
    iRGBResEdit =
        new TGC_TNumericField(iOptionsModel.getMergeModel(), "RGBResolution", 8, Double.class);
    // Both fields are bound to the merge model under their option keys, holding Double values in
    // up to 8 characters.
    iCMYKResEdit =
        new TGC_TNumericField(iOptionsModel.getMergeModel(), "CMYKResolution", 8, Double.class);
    String textlimit = "aaaaaaaaaaaaa";

    // The field width is the width of a 13-character string in the panel font; both fields share
    // this Dimension.
    FontMetrics fontMetrics = iRGBResEdit.getFontMetrics(getFont());
    Dimension dimensions = iRGBResEdit.getPreferredSize();
    dimensions.width = fontMetrics.stringWidth(textlimit);

    // Bound to the "RGBPreview" key of the merge model, unchecked by default.
    iRGBPrev =
        new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc
            .translate("frpdcs.preview.caption.for_placementonly"), "RGBPreview", false);

    // ////////////////////////////
    // GUI for CMYK proof
    // ////////////////////////////

    iCMYKPrev =
        new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc
            .translate("frpdcs.preview.caption.proofable"), "CMYKPreview", false);

    // The limits are fixed in ppi (72 to 300) and converted to the preferred unit; with "ppi" as
    // the unit they stay 72 and 300.
    dbgres = 72.0;
    double maxres = 300.0;

    // To get the latest resolution unit.
    iPreferredResolutionUnit =
        (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");

    // set min and max values for the resolution fields.
    double minres = UTL_TUnits.convertValue(dbgres, "ppi", iPreferredResolutionUnit);
    double dbgmax = UTL_TUnits.convertValue(maxres, "ppi", iPreferredResolutionUnit);
    // Both fields get identical limits and a fixed size so the two rows line up.
    iRGBResEdit.setFloat(true);
    iRGBResEdit.setMax(dbgmax);
    iRGBResEdit.setMin(minres);
    iRGBResEdit.setSize(dimensions);
    iRGBResEdit.setPreferredSize(dimensions);
    iRGBResEdit.setMinimumSize(dimensions);
    iRGBResEdit.setMaximumSize(dimensions);

    iCMYKResEdit.setFloat(true);
    iCMYKResEdit.setMax(dbgmax);
    iCMYKResEdit.setMin(minres);
    iCMYKResEdit.setSize(dimensions);
    iCMYKResEdit.setPreferredSize(dimensions);
    iCMYKResEdit.setMinimumSize(dimensions);
    iCMYKResEdit.setMaximumSize(dimensions);

    iRGBResUnit = new JLabel(iPreferredResolutionUnit);
    // The unit label takes the field's height so it aligns with the field, and a width of an
    // 8-character string.
    Dimension unitdims = iRGBResUnit.getPreferredSize();
    unitdims.height = dimensions.height;
    textlimit = "aaaaaaaa";
    unitdims.width = fontMetrics.stringWidth(textlimit);
    iRGBResUnit.setSize(unitdims);
    iRGBResUnit.setPreferredSize(unitdims);
    iRGBResUnit.setMinimumSize(unitdims);
    iRGBResUnit.setMaximumSize(unitdims);

    iCMYKResUnit = new JLabel(iPreferredResolutionUnit);
    // The same Dimension object is set to the same values again for the CMYK label.
    unitdims.height = dimensions.height;
    unitdims.width = fontMetrics.stringWidth(textlimit);
    iCMYKResUnit.setSize(unitdims);
    iCMYKResUnit.setPreferredSize(unitdims);
    iCMYKResUnit.setMinimumSize(unitdims);
    iCMYKResUnit.setMaximumSize(unitdims);

    // The layout adds these wrappers, not the bare controls, so they must exist before
    // layoutonpanel() runs.
    iRGBPrevPanel = new TGC_TLabelFieldCardLayout(iRGBPrev);
    iRGBResEditPanel = new TGC_TLabelFieldCardLayout(iRGBResEdit);
    iCMYKPrevPanel = new TGC_TLabelFieldCardLayout(iCMYKPrev);
    iCMYKResEditPanel = new TGC_TLabelFieldCardLayout(iCMYKResEdit);

    layoutonpanel();

    // Add listeners.

    ResValueListener lis = new ResValueListener();
    CheckBoxListener cblis = new CheckBoxListener();

    // One listener instance serves both fields and tells them apart by the event source.
    iRGBResEdit.addChangeListener(lis);
    iCMYKResEdit.addChangeListener(lis);

    iRGBPrev.addChangeListener(cblis);
    iCMYKPrev.addChangeListener(cblis);

  }

  /**
   * Lays out all sub-panels.
   */
  private void layoutonpanel() {
    // Four rows in one column: RGB check box (row 0), RGB field group (row 1), CMYK check box (row
    // 2), CMYK field group (row 3).
    GridBagLayout gbl = new GridBagLayout();
    this.setLayout(gbl);
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(0, 4, 4, 2);
    gbl.setConstraints(iRGBPrevPanel, gbc);
    this.add(iRGBPrevPanel);

    // START OF GROUP PANEL
    JPanel rgbgrp = new JPanel();
    // A nested GridBag panel keeps the field and its unit label side by side within one cell of
    // the outer grid.
    rgbgrp.setOpaque(false);
    GridBagLayout rgbgbl = new GridBagLayout();
    rgbgrp.setLayout(rgbgbl);
    GridBagConstraints rgbgbc = new GridBagConstraints();

    rgbgbc.gridx = 0;
    rgbgbc.gridy = 0;
    rgbgbc.insets = new Insets(0, 4, 0, 2);
    rgbgbl.setConstraints(iRGBResEditPanel, rgbgbc);
    rgbgrp.add(iRGBResEditPanel);

    rgbgbc.gridx = 1;
    rgbgbc.insets = new Insets(0, 2, 0, 4);
    rgbgbl.setConstraints(iRGBResUnit, rgbgbc);
    rgbgrp.add(iRGBResUnit);

    // The same constraints object is reused, so fill and anchor carry over from row 0; the
    // 30-pixel left inset indents the group under its check box.
    gbc.gridy = 1;
    gbc.insets = new Insets(2, 30, 4, 2);
    gbl.setConstraints(rgbgrp, gbc);
    this.add(rgbgrp);
    // END OF RGB GROUP PANEL

    gbc.gridy = 2;
    gbc.insets = new Insets(2, 4, 4, 2);

    gbl.setConstraints(iCMYKPrevPanel, gbc);
    this.add(iCMYKPrevPanel);

    // START OF CMYK GROUP PANEL
    JPanel cmykgrp = new JPanel();
    cmykgrp.setOpaque(false);
    GridBagLayout cmykgbl = new GridBagLayout();
    cmykgrp.setLayout(cmykgbl);
    GridBagConstraints cmykgbc = new GridBagConstraints();

    cmykgbc.gridx = 0;
    cmykgbc.gridy = 0;
    cmykgbc.insets = new Insets(0, 4, 0, 2);
    cmykgbl.setConstraints(iCMYKResEditPanel, cmykgbc);
    cmykgrp.add(iCMYKResEditPanel);

    cmykgbc.gridx = 1;
    cmykgbc.insets = new Insets(0, 2, 0, 4);
    cmykgbl.setConstraints(iCMYKResUnit, cmykgbc);
    cmykgrp.add(iCMYKResUnit);

    gbc.gridy = 3;
    // Same indent as the RGB group but with a right inset of 0 instead of 2.
    gbc.insets = new Insets(2, 30, 4, 0);
    gbl.setConstraints(cmykgrp, gbc);
    this.add(cmykgrp);
    // END OF CMYK GROUP PANEL
  }

  /**
   * Launches the panel; nothing to do here.
   */
  public void launch() {
  }

  /**
   * Updates the gui from the data model.
   */
  public void update() {
    // Chosen from the ticket's "Name" entry before the device check, so it is refreshed even when
    // update() returns early.
    iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel
        .getTicketInfo().get("Name"));

    double rgbres;
    double cmykres;

    String devicename = iOptionsModel.getDevice();
    try {
      // Without a device the fields keep whatever they showed before.
      if (devicename == null) {
        return;
      }
      // If an option is missing, unboxing null throws and control goes to the fallback below.
      rgbres = (Double) iOptionsModel.getOption("RGBResolution");
      cmykres = (Double) iOptionsModel.getOption("CMYKResolution");
    }
    catch (Exception ex) {
      // No resolution options yet: take them from the job's preview options.
      PL_TPreferenceModel.getInstance();
      // The fallback copies the job's preview resolutions into the model so later reads succeed;
      // exceptions raised here leave update().
      devicename = iOptionsModel.getDevice();
      Hashtable hash = iOptionsModel.getPreviewOptions();
      rgbres = (Double) hash.get("RGBResolution");
      cmykres = (Double) hash.get("CMYKResolution");
      iOptionsModel.setOption("RGBResolution", (Double) hash.get("RGBResolution"));
      iOptionsModel.setOption("CMYKResolution", (Double) hash.get("CMYKResolution"));
    }

    // Converts the stored ppi value to the preferred unit; with "ppi" as the unit, 300 is shown as
    // 300 in that unit's format.
    double dispres = UTL_TUnits.convertPixelValue(rgbres, "ppi", iPreferredResolutionUnit);
    iResFormat = UTL_TUnitFormats.formatForUnit(iPreferredResolutionUnit);
    iRGBResEdit.setText(iResFormat.format(dispres));

    dispres = UTL_TUnits.convertPixelValue(cmykres, "ppi", iPreferredResolutionUnit);
    iCMYKResEdit.setText(iResFormat.format(dispres));

    Hashtable hash;
    hash = iOptionsModel.getPreviewOptions();
    // The preview flags always come from the job's preview options, not the model's current
    // option, and are then written into the model. A missing flag throws on unboxing.
    iRGBPrev.setSelected(((Boolean) hash.get("RGBPreview")).booleanValue());
    iCMYKPrev.setSelected(((Boolean) hash.get("CMYKPreview")).booleanValue());
    iOptionsModel.setOption("RGBPreview", (Boolean) hash.get("RGBPreview"));
    iOptionsModel.setOption("CMYKPreview", (Boolean) hash.get("CMYKPreview"));

    iRGBPrev.update();
    iCMYKPrev.update();

    // Same enabling rule as CheckBoxListener, applied once after loading.
    if (iRGBPrev.isSelected()) {
      iRGBResEdit.setEnabled(true);
      iRGBResUnit.setEnabled(true);
    }
    else {
      iRGBResEdit.setEnabled(false);
      iRGBResUnit.setEnabled(false);
    }
    if (iCMYKPrev.isSelected()) {
      iCMYKResEdit.setEnabled(true);
      iCMYKResUnit.setEnabled(true);
    }
    else {
      iCMYKResEdit.setEnabled(false);
      iCMYKResUnit.setEnabled(false);
    }

    // Starts empty so that when fetching the queue settings fails, both previews take the "not
    // set" branches below.
    Hashtable htable = new Hashtable();
    try {
      htable = iOptionsModel.getDispatcherQueueSettings();
    }
    catch (TGC_EFripInfoException e3) {
      e3.printStackTrace();
    }
    DecimalFormat format = new DecimalFormat();
    // Queue resolutions are shown with one to five decimals, independent of the unit's own format.
    format.applyPattern("###0.0####");

    // Queue values are strings compared to "yes" ignoring case. The resolution sits under the
    // plural key "RGBResolutions" and must parse as a number, or a NumberFormatException is
    // thrown.
    if (htable.containsKey("RGBPreview") == true) {
      if (((String) htable.get("RGBPreview")).equalsIgnoreCase("yes")) {
        iRGBPrevPanel.update(iDispatcherIcon, "For Placement Only");

        String tempres;
        tempres =
            format.format(UTL_TUnits.convertValue((new Double((String) htable
                .get("RGBResolutions"))).doubleValue(), "ppi", iPreferredResolutionUnit));
        // The text already carries the unit, so the separate unit label is hidden.
        iRGBResEditPanel.update(iDispatcherIcon, tempres + " " + iPreferredResolutionUnit);
        iRGBResUnit.setVisible(false);
      }
      else {
        // When the queue says no, the field wrapper returns to the ticket source and the field and
        // label are disabled whatever the check box state.
        iRGBPrevPanel.update(iDispatcherIcon, "Not For Placement Only");
        iRGBResEditPanel.update(TGC_TOptionSource.TICKET, "");
        iRGBResEdit.setEnabled(false);
        iRGBResUnit.setEnabled(false);
      }
    }
    else {
      // With no queue setting, both wrappers go back to the ticket source and enabling stays as
      // the check box set it.
      iRGBPrevPanel.update(TGC_TOptionSource.TICKET, "");
      iRGBResEditPanel.update(TGC_TOptionSource.TICKET, "");
    }
    // Same handling as RGB, using the "CMYKPreview" and "CMYKResolutions" queue keys.
    if (htable.containsKey("CMYKPreview") == true) {
      if (((String) htable.get("CMYKPreview")).equalsIgnoreCase("yes")) {
        iCMYKPrevPanel.update(iDispatcherIcon, "Proofable Preview");

        String tempres =
            format.format(UTL_TUnits.convertValue((new Double((String) htable
                .get("CMYKResolutions"))).doubleValue(), "ppi", iPreferredResolutionUnit));
        iCMYKResEditPanel.update(iDispatcherIcon, tempres + " " + iPreferredResolutionUnit);
        iCMYKResUnit.setVisible(false);
      }
      else {
        iCMYKPrevPanel.update(iDispatcherIcon, "No Proofable Preview");
        iCMYKResEditPanel.update(TGC_TOptionSource.TICKET, "");
        iCMYKResEdit.setEnabled(false);
        iCMYKResUnit.setEnabled(false);
      }
    }
    else {
      iCMYKPrevPanel.update(TGC_TOptionSource.TICKET, "");
      iCMYKResEditPanel.update(TGC_TOptionSource.TICKET, "");
    }

  }

  /**
   * Converts the entered value from the preferred unit back to ppi before storing, so the model
   * always holds ppi as update() expects.
   */
  class ResValueListener implements ChangeListener {
    @Override
    public void stateChanged(ChangeEvent ce) {
      double resval;

      if (ce.getSource() == iRGBResEdit) {
        resval = ((Number) iRGBResEdit.getValue()).doubleValue();
        iOptionsModel.setOption("RGBResolution", UTL_TUnits.convertPixelValue(resval,
            iPreferredResolutionUnit, "ppi"));
      }
      else if (ce.getSource() == iCMYKResEdit) {
        resval = ((Number) iCMYKResEdit.getValue()).doubleValue();
        iOptionsModel.setOption("CMYKResolution", UTL_TUnits.convertPixelValue(resval,
            iPreferredResolutionUnit, "ppi"));
      }

    }
  }

  /**
   * Only toggles the enabled state of the matching field and unit label; it writes nothing to the
   * model.
   */
  class CheckBoxListener implements ChangeListener {
    @Override
    public void stateChanged(ChangeEvent ce) {

      if (ce.getSource() == iRGBPrev) {
        if (iRGBPrev.isSelected()) {
          iRGBResEdit.setEnabled(true);
          iRGBResUnit.setEnabled(true);
        }
        else {
          iRGBResEdit.setEnabled(false);
          iRGBResUnit.setEnabled(false);
        }
      }
      else if (ce.getSource() == iCMYKPrev) {
        if (iCMYKPrev.isSelected()) {
          iCMYKResEdit.setEnabled(true);
          iCMYKResUnit.setEnabled(true);
        }
        else {
          iCMYKResEdit.setEnabled(false);
          iCMYKResUnit.setEnabled(false);
        }
      }
    }
  }

}
