/*
 * Builds a tabbed options editor whose sub-panels all read and write one shared options model. The
 * constructor loads localization databases, creates every sub-panel, registers two property
 * listeners on the model and then lays out the tabs. The merge tab is built and then removed at
 * once. update() refreshes each sub-panel, then shows or hides the merge tab and sets the
 * "Registration" option according to whether the model reports merging as enabled. launch() hands
 * each sub-panel's edits back in the same fixed order.
 */
package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpGeneralPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPreRipPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Panel for BGExpose variable data server options.
 */
public class FRIPVDPTask_TExpOptionsPanel
    extends TGF_TAbstractOptionsPanel {

  private static final long serialVersionUID = (long) -8943244744836333688L;
  protected JTabbedPane iTabGroup;
  protected FRPGen_TExpGeneralPanel iGeneralPanel;
  protected FRIPVDPTask_TExpAdvancedPanel iAdvancedPanel;
  protected FRIPVDPTask_TExpOutputPanel iOutputPanel;
  protected TGC_InkPanel iInksPanel;
  protected TGC_TMergePanel iMergePanel;
  protected TGC_TPreRipPanel iPreRipPanel;
  protected FRIPVDPTask_TColorPanel iColorPanel;

  protected FRIPVDPTask_TExpOptionsModel iOptionsModel;

  //-----------------------------------------------------------------------

  public FRIPVDPTask_TExpOptionsPanel() {

    this(new FRIPVDPTask_TExpOptionsModel());
  }

  //-----------------------------------------------------------------------

  public FRIPVDPTask_TExpOptionsPanel(FRIPVDPTask_TExpOptionsModel pModel) {

    super(pModel);

    // The cast assumes getModel returns the model passed to super; the default constructor always
    // passes a FRIPVDPTask_TExpOptionsModel.
    this.iOptionsModel = (FRIPVDPTask_TExpOptionsModel) this.getModel();

    // These databases are added before any sub-panel is built and before layoutOnPanel calls
    // Loc.translate for the tab captions.
    Loc.addDatabase("FRPGen");
    Loc.addDatabase("FRPProof");
    Loc.addDatabase("tgc");
    Loc.addDatabase("FlexProof");
    Loc.addDatabase("imposesm");
    Loc.addDatabase("FRIPVDPTask");

    //-------------------------------------------------
    // Panels shown in the tabs
    //-------------------------------------------------

    this.iGeneralPanel = new FRPGen_TExpGeneralPanel(this.iOptionsModel, true);
    // Distortion, auto-rotate and reverse controls are turned off on the general panel for this
    // task.
    this.iGeneralPanel.setDistortionVisible(false);
    this.iGeneralPanel.setAutoRotate(false);
    this.iGeneralPanel.setReversePanelVisible(false);
    this.iAdvancedPanel = new FRIPVDPTask_TExpAdvancedPanel(this.iOptionsModel);
    // createInksPanel reads iOptionsModel, so it must run after the field is assigned above.
    this.iInksPanel = this.createInksPanel();
    this.iMergePanel = new TGC_TMergePanel(this.iOptionsModel);
    this.iPreRipPanel = new TGC_TPreRipPanel(this.iOptionsModel);
    this.iOutputPanel = new FRIPVDPTask_TExpOutputPanel(this.iOptionsModel);
    this.iColorPanel = new FRIPVDPTask_TColorPanel(this.iOptionsModel);

    //-------------------------------------------------

    this.iTabGroup = new JTabbedPane();
    // The listeners touch iGeneralPanel and iInksPanel, which already exist at this point.
    this.iOptionsModel.addPropertyChangeListener("Fit", new Fitlistener());
    this.iOptionsModel.addPropertyChangeListener("Composite", new Complistener());

    // layoutOnPanel needs iTabGroup and every sub-panel to be non-null, so it comes last.
    this.layoutOnPanel();

    TGFS_TDBG.Type(2," FRIPVDPTask_TExpOptionsPanel: Construction done.");

  }

//-----------------------------------------------------------------------

  protected TGC_InkPanel createInksPanel() {
    // The panel gets both plug-ins from the model and takes its inks from the inputs, with all
    // inks merged. Ink, screening and ink type cannot be edited.
    TGC_InkPanel _inkPanel = new TGC_InkPanel(this.iOptionsModel, "InkSelection", true, true, false, false);
    _inkPanel.addPlugin(this.getModel().GetGrxPlugIn());
    _inkPanel.addPlugin(this.getModel().GetIMPPlugIn());
    _inkPanel.setOptionsVisible(true, false, false, false, true);
    _inkPanel.setMergeType(TGC_InkTableModel.EMergeType.ALL_INKS);
    _inkPanel.setInksFromInputs(true);
    _inkPanel.setInkEditable(false);
    _inkPanel.setScreeningEditable(false);
    _inkPanel.setInkTypeEditable(false);

    return _inkPanel;
  }

//-----------------------------------------------------------------------

  protected void layoutOnPanel() {
    JPanel _panel;

    //-------------------------------------------------
    _panel = new JPanel(new BorderLayout());
    // Each sub-panel is wrapped in a BorderLayout holder with a 5-pixel empty border, and the
    // holder becomes the tab's component. update() depends on this when it reinserts
    // iMergePanel.getParent().
    _panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    _panel.add("Center", this.iGeneralPanel);
    iTabGroup.addTab(Loc.translate("tgc.tab.general"), null, _panel, "General Options");

    //-------------------------------------------------
    _panel = new JPanel(new BorderLayout());
    _panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    _panel.add("Center", this.iInksPanel);
    iTabGroup.addTab(Loc.translate("tgc.tab.inks"), _panel);

    //-------------------------------------------------
    _panel = new JPanel(new BorderLayout());
    _panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    _panel.add("Center", this.iAdvancedPanel);
    iTabGroup.addTab(Loc.translate("tgc.tab.advanced"), _panel);

    //-------------------------------------------------
    _panel = new JPanel(new BorderLayout());
    _panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    _panel.add("Center", this.iMergePanel);
    // With General, Inks and Advanced at indexes 0 to 2, the merge tab lands at index 3. update()
    // later reinserts it at that same index.
    iTabGroup.addTab(TGC_TMergePanel.CaptionForTab(), _panel);

    //-------------------------------------------------
    _panel = new JPanel(new BorderLayout());
    _panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    _panel.add("Center", this.iPreRipPanel);
    iTabGroup.addTab(TGC_TPreRipPanel.CaptionForTab(), _panel);

    //-------------------------------------------------
    _panel = new JPanel(new BorderLayout());
    _panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    _panel.add("Center", this.iOutputPanel);
    iTabGroup.addTab(Loc.translate("tgc.tab.output"), _panel);

    //-------------------------------------------------
    _panel = new JPanel(new BorderLayout());
    _panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    _panel.add("Center", this.iColorPanel);
    iTabGroup.addTab(Loc.translate("fripvdptask.color.Tab"), _panel);

    this.setLayout(new BorderLayout());
    this.add("Center", iTabGroup);

    // The merge tab starts hidden. Removing the tab leaves iMergePanel inside its holder, so the
    // holder can be inserted again.
    int _index = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
    iTabGroup.removeTabAt(_index);

    TGFS_TDBG.Type(2," FRIPVDPTask_TExpOptionsPanel: Construction done.");
  }

//-----------------------------------------------------------------------

  public void update() {
    TGFS_TDBG.Type(2," FRIPVDPTask_TExpOptionsPanel: Update started.");
    try {

      // Every sub-panel reloads from the model before the merge state is applied.
      iGeneralPanel.update();
      iAdvancedPanel.update();
      iInksPanel.update();
      iMergePanel.update();
      iPreRipPanel.update();
      iOutputPanel.update();
      iColorPanel.update();

      boolean mergingEnabled = this.iOptionsModel.mergingEnabled();

      // Show or hide the merge tab + enable the inks separation panel
      int _mergeTabIndex = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
      // Merging enabled with the tab absent (index -1): the holder goes back in at index 3.
      // Merging disabled with the tab present: the tab is removed and "Merge" is forced to false.
      // In the other two cases the tabs stay as they are.
      if (mergingEnabled && (_mergeTabIndex < 0))
      {
        iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", 3);
      }

      if (mergingEnabled == false && _mergeTabIndex >= 0)
      {
        iTabGroup.removeTabAt(_mergeTabIndex);
        this.iOptionsModel.setOption("Merge",Boolean.FALSE);
      }

      // Separate-ink selection follows the merging state. The Composite listener may later
      // override it.
      iInksPanel.setSeparateInksEnabled(mergingEnabled);

      if (mergingEnabled == false) {
        // When merging is off, Registration is cleared to the null value; when it is on, it is set
        // to "N".
        this.iOptionsModel.setOption("Registration", BG_TAnyNull.sInstance);
      }
      else {
        this.iOptionsModel.setOption("Registration", "N");
      }
      iGeneralPanel.setAutoRotate(false);
          try {
            // Fit true disables scaling. If reading Fit throws, including when a null value is
            // unboxed, the inner catch leaves scaling enabled.
            if((Boolean)this.iOptionsModel.getOption("Fit") == true) iGeneralPanel.setScaleEnabled(false);
    else iGeneralPanel.setScaleEnabled(true);
    } catch (Exception _e) {
      iGeneralPanel.setScaleEnabled(true);
    }
    }
    catch (TGC_EDispatcherNotRunning _e) {
      // Errors during update are reported to the user and never propagated. Dispatcher and info
      // errors show their own details, and anything else shows a generic message.
      _e.printStackTrace();
      Msg.error(this, _e.getMnemonic(), _e.getDispatcherNode(), _e.getInfoPort());
    }
    catch (TGC_EFripInfoException _e) {
      _e.printStackTrace();
      Msg.error(this, _e.getMnemonic(), _e.getKey(), _e.getReason());
    }
    catch (Throwable _e) {
      _e.printStackTrace();
      Msg.error(this, "FRIPVDPTask_TExpOptionsPanel.update:"+_e.toString());
    }
    TGFS_TDBG.Type(2," FRIPVDPTask_TExpOptionsPanel: Update done.");
  }

//-----------------------------------------------------------------------

  public void launch() {
    TGFS_TDBG.Type(2," FRIPVDPTask_TExpOptionsPanel: Launch started.");
    try {
      iGeneralPanel.launch();
      iAdvancedPanel.launch();
      // The inks panel commits through save() rather than launch().
      iInksPanel.save();
      iMergePanel.launch();
      iPreRipPanel.launch();
      iOutputPanel.launch();
      iColorPanel.launch();
    }
    catch (Exception _e) {
      // The first failure stops the remaining sub-panels from launching, and it is only printed.
      _e.printStackTrace();
    }
    TGFS_TDBG.Type(2," FRIPVDPTask_TExpOptionsPanel: Launch done.");
  }

  /**
   * Applies the same rule as update(): while Fit is true, scaling is disabled.
   */
  private class Fitlistener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      if(((Boolean)iOptionsModel.getOption("Fit")).booleanValue() == true) iGeneralPanel.setScaleEnabled(false);
      else iGeneralPanel.setScaleEnabled(true);
    }
  }
  private class Complistener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      // A Composite value of 0 enables separate inks and any other value disables them. Whichever
      // of this listener and update() runs last decides the final state.
      if(((BG_TUInt32)iOptionsModel.getOption("Composite")).intValue() == 0) iInksPanel.setSeparateInksEnabled(true);
      else iInksPanel.setSeparateInksEnabled(false);
  }
  }
}
