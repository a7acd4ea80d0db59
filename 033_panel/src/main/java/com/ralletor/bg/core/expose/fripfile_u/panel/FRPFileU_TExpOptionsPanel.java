/*
 * Builds the export options panel on a new FRPFileU_TExpOptionsModel. The constructor makes the
 * dot shape and screening combos read-only, limits screening to the unscreened items, and adds an
 * Output tab that holds an FRPFileU_TExpOutputPanel sharing the same model. update() refreshes the
 * inherited unscreened controls and the output panel, then adds or removes the merge tab to match
 * the model's merging flag. Update errors are shown to the user through Msg.error instead of being
 * thrown.
 */
package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FRPFileU_TExpOptionsPanel
    extends FRPGen_TExpOptionsPanel {

  private static final long serialVersionUID = 1L;
  FRPFileU_TExpOptionsModel iOptionsModel;

  public FRPFileU_TExpOptionsPanel() {
    super(new FRPFileU_TExpOptionsModel());
    // Keeps a typed reference to the model given to super, so calls such as mergingEnabled() and
    // setOption() can be made on it directly.
    iOptionsModel = (FRPFileU_TExpOptionsModel) getModel();
    Loc.addDatabase("tgc");
    Loc.addDatabase("FRIPFILE_U");
    Loc.addDatabase("imposesm");

    /************ General Options panel ************/
    iGeneralPanel.returnDotGroup().returnDotshapeCombo().setEnabled(
        false);

    iGeneralPanel.returnDotGroup().returnDotshapeCombo().
        setAllowPublicParameterSupport(false);

    // remove other screenings
    iGeneralPanel.returnDotGroup().returnScreeningCombo().
        replaceItemsForUnscreened();

    iGeneralPanel.returnDotGroup().returnScreeningCombo().
        setEnabled(false);
    iGeneralPanel.returnDotGroup().returnScreeningCombo().
        setAllowPublicParameterSupport(false);

    iGeneralPanel.returnDotGroup().returnHighlightsCombo().
        setAllowPublicParameterSupport(false);

    iGeneralPanel.returnDotGroup().returnShadowsCombo().
        setAllowPublicParameterSupport(false);

    iInksPanel.setScreeningEditable(false);

    // The output panel gets the same model instance, so what it shows and edits stays in step with
    // the other tabs.
    iOutputPanel = new FRPFileU_TExpOutputPanel(iOptionsModel);

    // Wraps the output panel in a non-opaque holder with a 5-pixel empty border, which pads the
    // tab and lets the background show through.
    JPanel outputPanel = new JPanel(new BorderLayout());
    outputPanel.setOpaque(false);
    outputPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    outputPanel.add("Center", iOutputPanel);

    iTabGroup.addTab(Loc.translate("tgc.tab.output"), outputPanel);

    setLayout(new BorderLayout());
    add("Center", iTabGroup);
  }

  public void update() {
    try {
      super.unscreenedUpdate();
      iOutputPanel.update();

      boolean mergingEnabled = iOptionsModel.mergingEnabled();
      // indexOfTab returns -1 when the merge tab is not present, so repeated update() calls
      // neither insert it twice nor remove a tab that is missing.
      int idx = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
      if(mergingEnabled && (idx < 0)) {
        // Puts the merge panel's parent container back at tab index 3; JTabbedPane.insertTab
        // throws if fewer than three tabs exist at that point.
        iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null,
                            iMergePanel.getParent(), "", 3);
      }
      if(!mergingEnabled && (idx >= 0)) {
        iTabGroup.removeTabAt(idx);
        // reset to initial value
        iOptionsModel.setOption("Merge", Boolean.FALSE);
      }
      // The separate-inks control is enabled only while merging is enabled.
      iInksPanel.setSeparateInksEnabled(mergingEnabled);
    }
    catch(TGC_EDispatcherNotRunning e) {
      e.printStackTrace();
      // Shows the dispatcher node and info port taken from the exception.
      Msg.error(this, e.getMnemonic(),
                e.getDispatcherNode(), e.getInfoPort());
    }
    catch(TGC_EFripInfoException e) {
      e.printStackTrace();
      Msg.error(this, e.getMnemonic(),
                e.getKey(), e.getReason());
    }
    catch(Throwable e) {
      e.printStackTrace();
      // Any other failure, including Errors, is reported with its toString() text.
      Msg.error(this,
                "FRPGen_TExpOptionsPanel.update:" + e.toString());
    }
  }

  @Override
  public void launch() {
    // Failures during launch are only printed to the stack trace and are not shown to the user.
    try {
      super.launch();
      iOutputPanel.launch();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

}
