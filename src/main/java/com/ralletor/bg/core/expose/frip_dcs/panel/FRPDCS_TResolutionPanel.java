/*
 * Shows the model's "ActualResolution", stored in ppi, in a numeric field next to a label with the
 * user's preferred resolution unit. The constructor sizes and lays out the field and label.
 * update() converts and formats the value, and nothing in this class writes edits back to the
 * model.
 */
package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.utl.UTL_TUnitFormats;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FRPDCS_TResolutionPanel extends JPanel {

  private FRPGen_IOptionsModel iOptionsModel;

  private static DecimalFormat iResFormat;

  /**
   * Uses a whole-number pattern with limits of 1 to 9,000,000, fixed numbers rather than converted
   * from ppi.
   */
  private BG_TNumericTextField iResEdit;
  private String iPreferredResolutionUnit;
  private JLabel iResUnit;

  /**
   * Constructor.
   * 
   * @param iOptionsModel The model for keeping the values.
   */
  public FRPDCS_TResolutionPanel(FRPGen_IOptionsModel iOptionsModel) {
    super();
    this.iOptionsModel = iOptionsModel;
    DecimalFormat format = new DecimalFormat();
    format.applyPattern(("########0"));
    iResEdit = new BG_TNumericTextField(format);
    FontMetrics fontMetrics = iResEdit.getFontMetrics(getFont());
    Dimension dimensions = iResEdit.getPreferredSize();
    String textlimit = "aaaaaaaaaaaaa";
    dimensions.width = fontMetrics.stringWidth(textlimit);
    iResEdit.setFloat(true);
    iResEdit.setMax(9000000);
    iResEdit.setMin(1);
    iResEdit.setSize(dimensions);
    iResEdit.setPreferredSize(dimensions);
    iResEdit.setMinimumSize(dimensions);
    iResEdit.setMaximumSize(dimensions);

    iPreferredResolutionUnit =
        (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
    // The label's height is matched to the field and its width fixed to an 8-character string, as
    // on the previews panel.
    iResUnit = new JLabel(iPreferredResolutionUnit);
    Dimension unitdims = iResUnit.getPreferredSize();
    unitdims.height = dimensions.height;

    textlimit = "aaaaaaaa";
    unitdims.width = fontMetrics.stringWidth(textlimit);

    iResUnit.setSize(unitdims);
    iResUnit.setPreferredSize(unitdims);
    iResUnit.setMinimumSize(unitdims);
    iResUnit.setMaximumSize(unitdims);

    // ///////////////////////////
    // layout the panel
    // //////////////////////////
    JPanel jPanel = this;
    GridBagLayout layout = new GridBagLayout();
    jPanel.setLayout(layout);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    layout.setConstraints(iResEdit, gridBagConstraints);
    jPanel.add(iResEdit);
    gridBagConstraints.gridx = 1;
    gridBagConstraints.insets = new Insets(0, 3, 0, 0);
    layout.setConstraints(iResUnit, gridBagConstraints);
    jPanel.add(iResUnit);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
  }

  /**
   * Updates the gui from the data model.
   * 
   * @throws TGC_EFripInfoException In case the update of the data went wrong.
   */
  public void update() throws TGC_EFripInfoException {
    String devicename;

    double dispres;

    // Without a device the field keeps its previous text.
    devicename = iOptionsModel.getDevice();

    // Nothing to update without a device.
    if (devicename == null) {
      return;
    }

    // A missing option makes doubleValue() throw a NullPointerException, which is not caught here.
    dispres =
        ((Double) iOptionsModel.getOption("ActualResolution")).doubleValue();

    dispres = UTL_TUnits.convertPixelValue(dispres, "ppi", iPreferredResolutionUnit);
    // Shares the static format with every other instance; it is replaced on each update.
    iResFormat = UTL_TUnitFormats.formatForUnit(iPreferredResolutionUnit);
    iResEdit.setText(iResFormat.format(dispres));

  }

  /**
   * Disables the resolution unit label for the resubmit panel.
   */
  public void disableForResubmitPanel() {
    // Only the unit label is disabled; the field keeps its enabled state.
    iResUnit.setEnabled(false);
  }
}
