/*
 * Config-editor page that picks a ticket for the batchbrix.psin task and stores it in the config
 * server under the NormOnTheFly key. GetConfigPanel builds the panel lazily and must run before
 * RecallConfigPanel, which loads the stored ticket into the "norm" option that the combo box is
 * bound to. Any action on the combo box marks the page dirty, and Consolidate writes the option
 * back only while dirty and after the user's answer to the save prompt. BGFree drops the widgets
 * so the next GetConfigPanel builds them again.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.processing;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PR_TAutoNorm extends CFS_TDefaultDummyPlugIn {

  private static final String CFS_KEY_NORM_ON_THE_FLY = "Resources/Brix/NormOnTheFly";

  private static final String TASK_PSIN = "batchbrix.psin";

  private JPanel iPanel;

  /**
   * Shared with the combo box: its "norm" option is what the combo box shows and edits, and
   * Consolidate reads the choice back from here.
   */
  private TGF_TSimpleOptionsModel iOptions = new TGF_TSimpleOptionsModel();

  private TGC_TTicketComboBox iTicNorm;

  /**
   * Set by any action event from the combo box, cleared after each load and each successful save.
   */
  private boolean iDirty;

  PR_TAutoNorm() {
    super(Loc.translate("pr.tit.autonorm"));
  }

  @Override
  public JPanel GetConfigPanel() {
    if (iPanel == null) {
      iPanel = createConfigPanel();
    }
    return iPanel;
  }

  @Override
  public void RecallConfigPanel(JPanel panel) {
    // iTicNorm is created by GetConfigPanel, so that must run first; an exception from Get is
    // printed and the combo box keeps its previous selection.
    String norm = null;
    try {
      CFS_TProxy cfs = Finder.getConfigServer(); // config server proxy

      norm = (String) cfs.Get(CFS_KEY_NORM_ON_THE_FLY);
      // A leading slash is dropped before the value reaches the options model, e.g. "/Norms/A"
      // becomes "Norms/A".
      if (norm != null && norm.startsWith("/")) {
        norm = norm.substring(1);
      }

      iOptions.setOption("norm", norm);
      iTicNorm.update();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Cleared last, even after a failure, so any action event the update fires is not counted as a
    // user edit.
    setDirty(false);
  }

  @Override
  public String Consolidate() throws Exception {
    String msg = null;

    // every answer except 1 saves the changes
    if (isDirty() && Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save"), new Object[0]) != Msg.NO) {
      try {
        String norm = (String) iOptions.getOption("norm");
        final CFS_TProxy cfs = Finder.getConfigServer(); // config server proxy
        // A null option (nothing selected) leaves the stored value unchanged.
        if (norm != null) {
          cfs.SetAt(CFS_KEY_NORM_ON_THE_FLY, norm);
        }
        setDirty(false);
      } catch (Throwable e) {
        // A failed write is only printed; the flag is still set, so the next Consolidate asks
        // again.
        e.printStackTrace();
      }
    }

    return msg;
  }

  @Override
  public void BGFree() {
    // Both references are cleared so GetConfigPanel builds a fresh combo box and panel on its next
    // call.
    if (iTicNorm != null) {
      iTicNorm.BGFree();
    }
    iTicNorm = null;

    if (iPanel != null) {
      BG_TFree.BGFree(iPanel);
    }
    iPanel = null;
  }

  private void setDirty(boolean dirty) {
    iDirty = dirty;
  }

  private boolean isDirty() {
    return iDirty;
  }

  private JPanel createConfigPanel() {
    TGFS_TTicketMonitor tm = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());

    // Binds the combo box to the "norm" option and fills it with tickets of the psin task from the
    // ticket monitor registered for the resource container.
    iTicNorm = new TGC_TTicketComboBox(iOptions, "norm");
    iTicNorm.setUpdatePolicy(TGC_TTicketComboBox.UpdatePolicy.NullSelection);
    iTicNorm.start(tm, TASK_PSIN, TGFS_TTicketFilterModel.TicketFilter.Global);
    iTicNorm.setTaskName(TASK_PSIN);
    iTicNorm.addActionListener(new ActionHandler());

    TGC_TParameterGroup pg = new TGC_TParameterGroup(true);

    BG_TParameterBox box = new BG_TParameterBox();
    box.setLayout(new BG_TPageBoxLayout());

    // Caption, a 13-pixel gap, then the labelled combo box, stacked by the page layout.
    box.add(new JLabel(Loc.translate("pr.cap.norm")), "Horizontal");
    box.add(Box.createVerticalStrut(13));
    box.add(new TGC_TParameterContainer(pg, iTicNorm, Loc.translate("pr.cap.normtic")));

    return box;
  }

  private class ActionHandler implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      setDirty(true);
    }
  }
}
