/*
 * Edits and serves one integer setting, the default data zone depth, kept in the job server's misc
 * settings under STORE_KEY and STORE_DEFAULT_DEPTH. The static getDefaultDepth reads the stored
 * value once and caches it in sDefaultDepth, with -1 meaning "not loaded yet". Consolidate writes
 * the edited value and resets that cache, so the next read fetches the new one. RecallConfigPanel
 * loads the stored value into the edit field. Both methods use iDepthEditField, which exists only
 * after GetConfigPanel has built the panel, so the panel must be requested first.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.datazone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  Configuration of default dataZone depth.
 */

public class ProductDataZoneCFSEdit extends CFS_TDefaultDummyPlugIn {

  /**
   * Public group key for the misc setting, so other code can address the same stored entry.
   */
  public static final String STORE_KEY     = "ProductDataZone";
  /**
   * Besides naming the stored entry, this constant is the lock object that guards sDefaultDepth in
   * getDefaultDepth and Consolidate.
   */
  private static final String STORE_DEFAULT_DEPTH = "DefaultDepth";

  /**
    * The panel to switch the dataZoneDepth at configuration time.
    */
  private JPanel iCfsPanel;

  /**
    * The field to edit the dataZoneDepth at configuration time.
    */
  private BG_TNumericTextField iDepthEditField;

  // buffered value from DB
  private static int sDefaultDepth = -1;

  static {
    Loc.addDatabase("products_cfsedt");
  }

  //=============================================================================================
  public static int getDefaultDepth() {
    // Holding the lock keeps the check, the load and the return consistent with a reset done
    // concurrently by Consolidate.
    synchronized (STORE_DEFAULT_DEPTH) {
      // If nothing is stored or retrieval fails, the cache stays -1 and -1 is returned; each later
      // call then retries the server.
      if (sDefaultDepth == -1) {
        ELM_TProxy jobSrv = Finder.getJobServer();
        try {
          byte[] data = jobSrv.RetrieveMiscSetting(STORE_KEY, STORE_DEFAULT_DEPTH);
          if (data != null) {
            // The stored bytes must deserialize to a Number; a stored Integer 3, for example,
            // caches and returns 3.
            final Number n = (Number)jobSrv.Bytes2Object(data);
            sDefaultDepth = n.intValue();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return sDefaultDepth;
    }
  }


  //=============================================================================================
  public ProductDataZoneCFSEdit() {
    super(Loc.translate("BSProducts.CFSEdit.DataZone"), new BG_TImageIcon("Config_Products"));

  }

  //=============================================================================================
  public String GetLicense() {
    return "bsproducts";
  }

  //=============================================================================================
  public JPanel GetConfigPanel() {
    if (iCfsPanel == null) {
      iCfsPanel = createCfsPanel();
    }
    return iCfsPanel;
  }

  //=============================================================================================
  public String Consolidate() throws Exception {
    ELM_TProxy jobSrv = Finder.getJobServer();
    // Pushes the typed text into the field's value before it is read; if this throws, the
    // exception leaves Consolidate and nothing is stored.
    iDepthEditField.commitEdit();
    jobSrv.StoreMiscSetting(STORE_KEY, STORE_DEFAULT_DEPTH, jobSrv.Object2Bytes(iDepthEditField.getValue()));
    synchronized (STORE_DEFAULT_DEPTH) {
      // Invalidates the cache so the next getDefaultDepth call reads the value just stored.
      sDefaultDepth = -1;
    }
    return null;
  }

  //=============================================================================================
  public void RecallConfigPanel(JPanel panel) {
    try {
      ELM_TProxy jobSrv = Finder.getJobServer();
      byte[] data = jobSrv.RetrieveMiscSetting(STORE_KEY, STORE_DEFAULT_DEPTH);
      Object obj = null;
      if (data != null) {
        obj = jobSrv.Bytes2Object(data);
      }
      // When no setting has been stored yet, the field shows 0.
      if (obj == null) {
        obj = Integer.valueOf(0);
      }
      iDepthEditField.setValue(obj);
    } catch (Exception ex) {
      ex.printStackTrace();
      // Errors are reported in a dialog over the given panel instead of being passed on to the
      // caller.
      Msg.error(panel, Loc.translate("spl.err.recall"), ex);
    }

  }
  
  


  //=============================================================================================
  private JPanel createCfsPanel() {

    BG_TTextArea pGeneralTextArea = new BG_TTextArea();
    pGeneralTextArea. setOpaque(false);
    pGeneralTextArea. setText(Loc.translate("BSProducts.CFSEdit.DataZone.Help"));
    pGeneralTextArea. setBackground(null);
    pGeneralTextArea. setEditable(false);
    pGeneralTextArea. setWrapStyleWord(true);
    pGeneralTextArea. setLineWrap(true);

    // Only sets the field's display width, not the allowed range.
    final int cols = 10; // just some number
    iDepthEditField = new BG_TNumericTextField(cols);
    // Accepted input is limited to whole numbers from 0 to 9, non-empty, so only such values reach
    // Consolidate.
    iDepthEditField.setMin(0);
    iDepthEditField.setMax(9);
    iDepthEditField.setAllowEmpty(false);
    iDepthEditField.setFloat(false);

    final String tooltip = Loc.translate("BSProducts.CFSEdit.DataZone.Depth.Hint");
    iDepthEditField.setToolTipText(tooltip);

    final JLabel dephtLabel = new JLabel();
    dephtLabel.setText(Loc.translate("BSProducts.CFSEdit.DataZone.Depth"));
    dephtLabel.setToolTipText(tooltip);

    //----------------------------------------
    final BG_TParameterGroup pg = new BG_TParameterGroup(true);
    final BG_TPageBox outerPb = new BG_TPageBox();
    outerPb.add(pGeneralTextArea, "Horizontal");
    outerPb.add(BG_TParameterSeparator.createGradientSeparator());
    // Pairs the depth field with its label in one parameter row under the help text and separator.
    outerPb. add(new BG_TParameterContainer(pg, iDepthEditField, dephtLabel));
    return outerPb;
  }
}
