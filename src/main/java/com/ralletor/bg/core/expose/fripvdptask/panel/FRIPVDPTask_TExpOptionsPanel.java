/*
 * Builds the tabbed options editor for the VDP task and keeps its tabs in step with one shared
 * options model. The constructor creates each subpanel on that model, registers listeners for the
 * Fit and Composite options, then lays the subpanels out as tabs, with the merge tab removed at
 * first. update refreshes every subpanel in a fixed order, shows or hides the merge tab and sets
 * the Merge and Registration options from the model's merging state, while launch passes the
 * launch on to each subpanel. Between updates the two inner listeners react to changes of Fit and
 * Composite.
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

public class FRIPVDPTask_TExpOptionsPanel
   extends TGF_TAbstractOptionsPanel {

   private static final long serialVersionUID = -8943244744836333688L;

   /**
    * Holds one tab per subpanel; the merge tab is present only while the model reported merging
    * enabled at the last update.
    */
   protected JTabbedPane iTabGroup;
   protected FRPGen_TExpGeneralPanel iGeneralPanel;
   protected FRIPVDPTask_TExpAdvancedPanel iAdvancedPanel;
   protected FRIPVDPTask_TExpOutputPanel iOutputPanel;
   protected TGC_InkPanel iInksPanel;
   protected TGC_TMergePanel iMergePanel;
   protected TGC_TPreRipPanel iPreRipPanel;
   protected FRIPVDPTask_TColorPanel iColorPanel;
   
   /**
    * Typed copy of the model held by TGF_TAbstractOptionsPanel, so that the
    * subpanels don't have to keep on casting it.
    */
   protected FRIPVDPTask_TExpOptionsModel iOptionsModel;


   /**
    * Constructs the panel with a new options model.
    */
   public FRIPVDPTask_TExpOptionsPanel() {
      this(new FRIPVDPTask_TExpOptionsModel());
   }

   
   public FRIPVDPTask_TExpOptionsPanel(FRIPVDPTask_TExpOptionsModel model) {
      // Reading the model back through getModel means this field holds whatever the superclass
      // stored, cast to the task's own model type.
      super(model);

      iOptionsModel =(FRIPVDPTask_TExpOptionsModel)getModel();

      // The localization databases are registered before any subpanel or tab exists, since
      // layoutOnPanel translates its tab captions through Loc right after.
      Loc.addDatabase("FRPGen");
      Loc.addDatabase("FRPProof");
      Loc.addDatabase("tgc");
      Loc.addDatabase("FlexProof");
      Loc.addDatabase("imposesm");
      Loc.addDatabase("FRIPVDPTask");

      // General
      iGeneralPanel  = new FRPGen_TExpGeneralPanel(iOptionsModel, true);
      iGeneralPanel.setDistortionVisible(false);
      iGeneralPanel.setAutoRotate(false);
      iGeneralPanel.setReversePanelVisible(false);
      
      
      // Advanced
      iAdvancedPanel = new FRIPVDPTask_TExpAdvancedPanel(iOptionsModel);

      // Separations
      iInksPanel = createInksPanel();

      // Merging 
      iMergePanel = new TGC_TMergePanel(iOptionsModel);
      
      // PreFlight
      iPreRipPanel = new TGC_TPreRipPanel(iOptionsModel);

      // Output
      iOutputPanel = new FRIPVDPTask_TExpOutputPanel(iOptionsModel);
      
      //COlor
      iColorPanel = new FRIPVDPTask_TColorPanel(iOptionsModel);

      // Assemble the tabbed panes
      iTabGroup = new JTabbedPane();

      // The listeners are added only once every subpanel exists, because they call straight into
      // the general and inks panels.
      iOptionsModel.addPropertyChangeListener("Fit", new Fitlistener());
      iOptionsModel.addPropertyChangeListener("Composite", new Complistener());

      // Must come after all subpanels are built, since it wraps each of them into a tab.
      layoutOnPanel();

      TGFS_TDBG.Type(2, " FRIPVDPTask_TExpOptionsPanel: Construction done.");
   }
   
   
   /**
    * Create the panel for the options on "Separations".
    */
   protected TGC_InkPanel createInksPanel() {
      // The inks table merges all inks, takes its inks from the inputs and locks ink, screening
      // and ink type against editing.
      TGC_InkPanel _inksPanel = new TGC_InkPanel(iOptionsModel, "InkSelection",
            true, true,
            false,
            false);
      
      // The two plug-ins returned by the model's GetGrxPlugIn and GetIMPPlugIn are both attached
      // to the inks panel.
      _inksPanel.addPlugin(getModel().GetGrxPlugIn());
      _inksPanel.addPlugin(getModel().GetIMPPlugIn());
      _inksPanel.setOptionsVisible(true, false, false, false, true);
      _inksPanel.setMergeType(TGC_InkTableModel.EMergeType.ALL_INKS);
      _inksPanel.setInksFromInputs(true);
      _inksPanel.setInkEditable(false);
      _inksPanel.setScreeningEditable(false);
      _inksPanel.setInkTypeEditable(false);
      return _inksPanel;
   }

   
   /**
    * Each subpanel is wrapped in its own BorderLayout pane with a 5-pixel empty border and added
    * as a tab in the order general, inks, advanced, merge, pre-RIP, output, color; update relies
    * on both this order and the wrapper pane when it puts the merge tab back.
    */
   protected void layoutOnPanel() {
      JPanel _generalPane = new JPanel(new BorderLayout());
      _generalPane.setBorder(new EmptyBorder(5,5,5,5));
      _generalPane.add("Center", iGeneralPanel);
      iTabGroup.addTab(Loc.translate("tgc.tab.general"), null, _generalPane, "General Options");
         
      // -- Inks Panel Group --
      JPanel _panes=new JPanel(new BorderLayout());
      _panes.setBorder(new EmptyBorder(5,5,5,5));
      _panes.add("Center", iInksPanel);
      iTabGroup.addTab(Loc.translate("tgc.tab.inks"), _panes);
      
      //  Advanced
      _panes = new JPanel( new BorderLayout());
      _panes.setBorder( new EmptyBorder( 5, 5, 5, 5));
      _panes.add( "Center", iAdvancedPanel);
      iTabGroup.addTab(Loc.translate("tgc.tab.advanced"), _panes);

      // -- Merge Panel --
      _panes = new JPanel(new BorderLayout());
      _panes.setBorder(new EmptyBorder(5,5,5,5));
      _panes.add("Center", iMergePanel);
      iTabGroup.addTab(TGC_TMergePanel.CaptionForTab(), _panes);
      
      // -- (PreRip) Panel --
      _panes = new JPanel(new BorderLayout());
      _panes.setBorder(new EmptyBorder(5,5,5,5));
      _panes.add("Center", iPreRipPanel);
      iTabGroup.addTab(TGC_TPreRipPanel.CaptionForTab(), _panes);
      
       
      // Output
      _panes = new JPanel( new BorderLayout());
      _panes.setBorder( new EmptyBorder( 5, 5, 5, 5));
      _panes.add( "Center", iOutputPanel);
      iTabGroup.addTab(Loc.translate("tgc.tab.output"), _panes);


      // Color
      _panes = new JPanel(new BorderLayout());
      _panes.setBorder(new EmptyBorder(5,5,5,5));
      _panes.add("Center", iColorPanel);
     iTabGroup.addTab(Loc.translate("fripvdptask.color.Tab"), _panes);
     
      setLayout(new BorderLayout());
      add("Center", iTabGroup);
   
      
      // The merge tab is hidden until merging is enabled (see update)
      int _index = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
      // indexOfTab finds the tab just added under the same caption, so the index is valid here;
      // after removal the wrapper pane is still reachable through iMergePanel.getParent().
      iTabGroup.removeTabAt(_index);

      TGFS_TDBG.Type(2, " FRIPVDPTask_TExpOptionsPanel: Construction done.");
    }

   
   /**
    * Update all the (sub)panels
    */
   public void update() {
      TGFS_TDBG.Type(2," FRIPVDPTask_TExpOptionsPanel: Update started.");
      
      // The subpanels refresh in this order inside one try, so an exception from any of them skips
      // the remaining subpanels and the tab and option changes below, and is reported through Msg
      // instead.
      try {
         iGeneralPanel.update();

         iAdvancedPanel.update();

         iInksPanel.update();

         iMergePanel.update();
         
         iPreRipPanel.update();

         iOutputPanel.update();
         
         iColorPanel.update();
                                                           
         // With merging on and no merge tab, the wrapper pane is inserted at index 3, right after
         // general, inks and advanced; with merging off and the tab showing, the tab is removed
         // and Merge is forced to false. A tab already in the matching state is left alone.
         boolean _mergeEnabled = iOptionsModel.mergingEnabled();
         int _index = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
         if (_mergeEnabled && _index < 0) 
            iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", 3);
         
         if (!_mergeEnabled && _index >= 0) {
            iTabGroup.removeTabAt(_index);
            iOptionsModel.setOption("Merge", Boolean.FALSE);
         }        
                        
         // Separate-inks mode follows the merging state here, overriding whatever the Composite
         // listener last set; Registration is cleared to the null value when merging is off and
         // set to "N" when it is on.
         iInksPanel.setSeparateInksEnabled(_mergeEnabled);
         if (_mergeEnabled == false)
            iOptionsModel.setOption("Registration", BG_TAnyNull.sInstance);
         else
            iOptionsModel.setOption("Registration",
                  "N");

         // Auto-rotate is forced off on every update, as in the constructor.
         iGeneralPanel.setAutoRotate(false);

         // Fit true disables scaling and false enables it; a missing or non-Boolean Fit value
         // lands in the catch, which leaves scaling enabled.
         try {
            Boolean _fit =(Boolean)iOptionsModel
                  .getOption("Fit");
            if (_fit.booleanValue())
               iGeneralPanel.setScaleEnabled(false);
            else
               iGeneralPanel.setScaleEnabled(true);
         }
         catch(Exception e) {
            /* no usable "Fit" option: keep scaling enabled */
            iGeneralPanel.setScaleEnabled(true);
         }

      }
      catch(final TGC_EDispatcherNotRunning e) {
         e.printStackTrace();
         // The dispatcher error is shown with its node and info port as the message arguments.
         Msg.error(this, e.getMnemonic(), new Object[]{e.getDispatcherNode(), e.getInfoPort()});
      }
      catch(final TGC_EFripInfoException e) {
         e.printStackTrace();
         // The info error is shown with its key and reason as the message arguments.
         Msg.error(this, e.getMnemonic(), new Object[]{e.getKey(), e.getReason()});
      }
      catch(Throwable t) {
         t.printStackTrace();
         // Any other failure is shown with its toString as the message and no arguments.
         Msg.error(this, "FRIPVDPTask_TExpOptionsPanel.update:" + t.toString(), new Object[0]);
      }
      TGFS_TDBG.Type(2, " FRIPVDPTask_TExpOptionsPanel: Update done.");
   }
  

   /**
    * Called on launch: passes the launch on to all (sub)panels.
    */
   public void launch() {

      TGFS_TDBG.Type(2, " FRIPVDPTask_TExpOptionsPanel: Launch started.");
      
      // One try covers all subpanels, so a failure stops the ones after it and is only printed;
      // the inks panel is saved rather than launched.
      try {         
         iGeneralPanel.launch();
         iAdvancedPanel.launch();
         iInksPanel.save();
         iMergePanel.launch();
         iPreRipPanel.launch();
         iOutputPanel.launch();
         iColorPanel.launch();
       }
      catch(Exception e) {
         e.printStackTrace();
      }
      
      TGFS_TDBG.Type(2, " FRIPVDPTask_TExpOptionsPanel: Launch done.");
   }
   
   
   /**
    * Applies the same rule as update whenever Fit changes: scaling on the general panel is enabled
    * only while Fit is false.
    */
   private class Fitlistener implements PropertyChangeListener
   {
      public void propertyChange(PropertyChangeEvent inEvent)
      {
         if(((Boolean)iOptionsModel.getOption("Fit")).booleanValue())
         {
            iGeneralPanel.setScaleEnabled(false);
         }
         else
         {
            iGeneralPanel.setScaleEnabled(true);
         }
      }                
   }
   

   /**
    * A Composite value of 0 allows separate inks and any other value disallows them; the next
    * update overrides this with the merging state.
    */
   private class Complistener implements PropertyChangeListener
   {
      public void propertyChange(PropertyChangeEvent inEvent)
      {
         int _comp =((BG_TUInt32)iOptionsModel.getOption("Composite")).intValue();
         if (_comp == 0) iInksPanel.setSeparateInksEnabled(true);
         else iInksPanel.setSeparateInksEnabled(false);
      }                
   }

}
