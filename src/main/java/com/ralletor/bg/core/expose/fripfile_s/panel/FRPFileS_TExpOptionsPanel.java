/*
 * Builds the exposure options panel on a new file-output options model and adds an Output tab
 * holding the output panel. On update it keeps the tabs in step with the model's merge setting.
 * update refreshes the inherited panel first, then the output panel, then shows or hides the merge
 * tab; launch follows the same inherited-then-output order. Errors during update are reported to
 * the user as messages rather than thrown.
 */
package com.ralletor.bg.core.expose.fripfile_s.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class
  FRPFileS_TExpOptionsPanel
extends
  FRPGen_TExpOptionsPanel
{

  private FRPFileS_TExpOptionsModel iOptionsModel;
  private FRPFileS_TExpOutputPanel iOutputTiffPanel;
  protected TGC_TOptionSource iDispatcherIcon;
  private static final long serialVersionUID = 1L;

  public
    FRPFileS_TExpOptionsPanel()
  {
    super(new FRPFileS_TExpOptionsModel());
    setOpaque(false);
    // The constructor passes a new model to the superclass, so the typed reference is fetched back
    // through getModel rather than kept from creation.
    iOptionsModel = (FRPFileS_TExpOptionsModel) getModel();

    // The localization databases are loaded before the Loc.translate call that names the Output
    // tab.
    Loc.addDatabase("tgc");
    Loc.addDatabase("FRPGen");
    Loc.addDatabase("imposesm");

    iOutputTiffPanel = new FRPFileS_TExpOutputPanel(iOptionsModel);
    JPanel outputPanel = new JPanel(new BorderLayout());
    outputPanel.setOpaque(false);
    outputPanel.setBorder(new EmptyBorder(5,5,5,5));
    outputPanel.add(BorderLayout.CENTER,iOutputTiffPanel);
    iTabGroup.addTab(Loc.translate("tgc.tab.output"),outputPanel);

    setLayout(new BorderLayout());
    add(BorderLayout.CENTER,iTabGroup);
  }

  public void
    update()
  {
    try
    {
      // get the name of the dispatcher
      String dispatcherName = (String) iOptionsModel.getTicketInfo().get("Name");
      // select the matching icon
      iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon(dispatcherName);

      super.update();
      iOutputTiffPanel.update();
      boolean mergingEnabled = iOptionsModel.mergingEnabled();
      int mergeTabIx = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
      // The merge tab is inserted at index 3 only when merging is on and no tab with that caption
      // exists. It reuses the merge panel's existing container, so repeated updates add no
      // duplicate tab.
      if (mergingEnabled && mergeTabIx < 0)
        iTabGroup.insertTab(
          TGC_TMergePanel.CaptionForTab(),
          null,
          iMergePanel.getParent(),
          "",
          3
        );
      // Removing the tab is paired with clearing the Merge option, so a hidden tab leaves no merge
      // setting behind.
      if (!mergingEnabled && mergeTabIx >= 0)
      {
        iTabGroup.removeTabAt(mergeTabIx);
        // make sure public param not set
        iOptionsModel.setOption("Merge",Boolean.FALSE);
      }
      // Separate inks are offered only while merging is enabled.
      iInksPanel.setSeparateInksEnabled(mergingEnabled);
    } catch (TGC_EDispatcherNotRunning ex)
    {
      ex.printStackTrace();
      // A dispatcher-not-running error names the dispatcher node and info port, and a FripInfo
      // error names the missing key and its reason; any other Throwable falls back to a generic
      // message.
      Msg.error(this,ex.getMnemonic(),
        new Object[]{ex.getDispatcherNode(),ex.getInfoPort()});
    } catch (TGC_EFripInfoException ex)
    {
      ex.printStackTrace();
      Msg.error(this,ex.getMnemonic(),new Object[]{ex.getKey(),ex.getReason()});
    } catch(Throwable te)
    {
      te.printStackTrace();
      Msg.error(this,"FRPGen_TExpOptionsPanel.update:" + te.toString(), new Object[0]);
    }
  }

public void
  launch()
{
  super.launch();
  iOutputTiffPanel.launch();
}
}
