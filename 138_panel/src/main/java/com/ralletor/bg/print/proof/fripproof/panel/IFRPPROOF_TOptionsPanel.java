/*
 * Builds a tabbed proofing options panel on top of an options model created in the constructor,
 * giving each tab its own sub-panel that reads and writes either the shared GRS model or the
 * model's IMP2GRS model. The constructor wires listeners, creates the sub-panels and then lays out
 * the tabs in a fixed order. update() refreshes every sub-panel and then re-derives tab presence,
 * tab enabled state and a few options. launch() calls launch on each sub-panel, except the ink
 * panel, which gets save(). Changes to ImposeProof or LayerSelection on the IMP2GRS model rerun
 * checkOptions to enable or disable the tiling and mockup tabs.
 */
package com.ralletor.bg.print.proof.fripproof.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpAdvancedPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TColorPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TExpGeneralPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TExpOptionsModel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TExpOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TImposeProofOptionsPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPreRipPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class IFRPPROOF_TOptionsPanel
	extends TGF_TAbstractOptionsPanel
	implements PropertyChangeListener
{

	/**
	 * Enables the ink panel's separate-inks table only while the Composite option is 0; any other
	 * value disables it. update() also sets this flag from the merging state, so whichever runs
	 * last decides.
	 */
	private class Complistener implements PropertyChangeListener
	{

		public void propertyChange(PropertyChangeEvent aevent)
		{
			if(((BG_TUInt32)iGRSModel.getOption("Composite")).intValue() == 0){
                   iInksPanel.setSeparateInksEnabled(true);
			} else {
			    iInksPanel.setSeparateInksEnabled(false);
			}
		}
	}

	/**
	 * Disables scaling while Fit is true and enables it otherwise; update() repeats this check
	 * with a fallback to enabling scale.
	 */
	private class Fitlistener implements PropertyChangeListener
	{

		public void propertyChange(PropertyChangeEvent aevent)
		{
			if((Boolean)iGRSModel.getOption("Fit"))
			{
				iGeneralPanel.setScaleEnabled(false);
			} else {
				iGeneralPanel.setScaleEnabled(true);
			}
		}
	}

	// Members 
	private IFRPPROOF_TOptionsModel iModel;
	/**
	 * Shared by most sub-panels; the impose, mockup and tiling panels use iModel's IMP2GRS model
	 * instead.
	 */
	private FRPProof_TExpOptionsModel iGRSModel;

	// UI 
	protected JTabbedPane iTabGroup; 
	protected FRPProof_TExpGeneralPanel iGeneralPanel; 
	protected FRPGen_TExpAdvancedPanel iAdvancedPanel;
	protected FRPProof_TExpOutputPanel iOutputPanel; 
	protected TGC_InkPanel iInksPanel; 
	protected TGC_TMergePanel iMergePanel;
	protected TGC_TPreRipPanel iPreRipPanel;
	protected TGC_TIMPTilingPanel iTilingPanel;
	protected TGC_TImposeProofOptionsPanel iImposeProofPanel;
	protected TGC_TMockUpPanel iMockUpPanel;
	protected FRPProof_TColorPanel iColorPanel;

	// Ctor

	public IFRPPROOF_TOptionsPanel()
	{
		super(new IFRPPROOF_TOptionsModel());
		
		// Retrieves the model passed to super, so this cast holds by construction.
		iModel = (IFRPPROOF_TOptionsModel)getModel();
		iGRSModel = (FRPProof_TExpOptionsModel)iModel.GetGRSModel();
		// Routes IMP2GRS property changes to this class's propertyChange, which only reacts to
		// ImposeProof and LayerSelection.
		iModel.getIMP2GRSModel().addPropertyChangeListener(this);
		iGRSModel.addPropertyChangeListener("Fit", new Fitlistener());
		iGRSModel.addPropertyChangeListener("Composite", new Complistener());
		// The databases are added before layoutOnPanel translates the tab captions.
		Loc.addDatabase("FRPGen");
		Loc.addDatabase("FRPProof");
		Loc.addDatabase("tgc");
		Loc.addDatabase("FlexProof");

		iGeneralPanel = new FRPProof_TExpGeneralPanel(iGRSModel, true, true);
		iGeneralPanel.enableDistFromFile(false);
		iGeneralPanel.setDistortionVisible(false);
		iGeneralPanel.setAutoRotate(false);
		iAdvancedPanel = new FRPGen_TExpAdvancedPanel(iGRSModel, false);
		iImposeProofPanel = new TGC_TImposeProofOptionsPanel(iModel.getIMP2GRSModel(), iModel.getIMP2GRSModel(), iModel.getIMP2GRSModel());
		iMockUpPanel = new TGC_TMockUpPanel(iModel.getIMP2GRSModel());
		iTilingPanel = new TGC_TIMPTilingPanel(iModel.getIMP2GRSModel());
		iInksPanel = new TGC_InkPanel(iModel.getInkSelection(), "InkSelection", true, true, true, false);
		iInksPanel.addPlugin(getModel().GetIMPPlugIn());
		iInksPanel.setInksFromInputs(true);
		iInksPanel.setInkEditable(false);
		iInksPanel.setScreeningEditable(false);
		iInksPanel.setInkTypeEditable(false);
		iInksPanel.setOptionsVisible(true, false, true, true, true);
		iInksPanel.setHideTechsOptionDefault(false);
		// Separate inks start disabled until the Composite listener or update() changes them.
		iInksPanel.setSeparateInksEnabled(false);
		iInksPanel.setIsLicensed(true);
		iInksPanel.setMergeType(com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel.EMergeType.ALL_INKS);
		iMergePanel = new TGC_TMergePanel(iGRSModel);
		iPreRipPanel = new TGC_TPreRipPanel(iGRSModel);
		iOutputPanel = new FRPProof_TExpOutputPanel(iGRSModel);
		iColorPanel = new FRPProof_TColorPanel(iGRSModel);
		// Must exist before layoutOnPanel, since addTab adds to it.
		iTabGroup = new JTabbedPane();

		layoutOnPanel();
	}

	/**
	 * Wraps the panel in a non-opaque BorderLayout pane with a 5-pixel empty border and adds that
	 * wrapper as the tab. update() relies on the wrapper staying the panel's parent, re-adding
	 * iMergePanel.getParent() after the merge tab has been removed.
	 */
	private JPanel addTab(String aTabIdString, JPanel aPanel)
	{
		JPanel anItemPane = new JPanel(new BorderLayout());
		anItemPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		anItemPane.setOpaque(false);
		aPanel.setOpaque(false);
		anItemPane.add("Center", aPanel);
		iTabGroup.addTab(aTabIdString, anItemPane);
		return anItemPane;
	}

	private void layoutOnPanel()
	{

		// Initial order gives general 0, advanced 1, inks 2, impose 3, mockup 4, merge 5; update()
		// reinserts a removed merge tab at index 3, ahead of the impose tab.
		addTab(Loc.translate("tgc.tab.general"), iGeneralPanel);
		addTab(Loc.translate("tgc.tab.advanced"), iAdvancedPanel);
		addTab(Loc.translate("tgc.tab.inks"), iInksPanel);
		addTab(TGC_TImposeProofOptionsPanel.CaptionForTab(), iImposeProofPanel);
		addTab(TGC_TMockUpPanel.CaptionForTab(), iMockUpPanel);
		addTab(TGC_TMergePanel.CaptionForTab(), iMergePanel);
		addTab(TGC_TPreRipPanel.CaptionForTab(), iPreRipPanel);
		addTab(TGC_TIMPTilingPanel.CaptionForTab(), iTilingPanel);
		addTab(Loc.translate("tgc.tab.output"), iOutputPanel);
		addTab(Loc.translate("tgc.tab.color"), iColorPanel);

		setLayout(new BorderLayout());
		add("Center", iTabGroup);
	}

	public void launch()
	{
		// A failure in one sub-panel is printed, and every later sub-panel in this list is
		// skipped.
		try{
		iGeneralPanel.launch();
		iAdvancedPanel.launch();
		iInksPanel.save();
		iMergePanel.launch();
		iPreRipPanel.launch();
		iOutputPanel.launch();
		iImposeProofPanel.launch();
		iTilingPanel.launch();
		iMockUpPanel.launch();
		iColorPanel.launch();
		}catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void propertyChange(PropertyChangeEvent aevent)
	{
		String aPropLabel = aevent.getPropertyName();
		try{
			if(aPropLabel.equals("ImposeProof"))
			{
			   checkOptions();
			}
			else if(aPropLabel.equals("LayerSelection"))
			{
				checkOptions();
			}
		} catch (Exception aException) {
			aException.printStackTrace();
		}
	}

	private void checkOptions()
	{
		// An impose proof hides the rotate control and disables the tiling tab.
		Boolean isImposeProof = (Boolean)iModel.getIMP2GRSModel().getImposeProofOption("ImposeProof");
		iGeneralPanel.setRotateVisible(!isImposeProof);
		// Tabs are looked up by caption, so earlier insertions or removals of the merge tab do not
		// shift these lookups.
		int Index = iTabGroup.indexOfTab(TGC_TIMPTilingPanel.CaptionForTab());
		iTabGroup.setEnabledAt(Index, !isImposeProof);
		// Mockup only if trim boxes are selected
		Index = iTabGroup.indexOfTab(TGC_TMockUpPanel.CaptionForTab());
		// Mockup is enabled only while trim boxes are selected in the IMP2GRS model.
		iTabGroup.setEnabledAt(Index, iModel.getIMP2GRSModel().isTrimBoxesSelected());             
	}
	public void update()
	{
        // Sub-panels refresh first, then derived state is applied; any exception skips every step
        // after it.
        try{
		iGeneralPanel.update();
		iAdvancedPanel.update();
		iInksPanel.update();
        iMergePanel.update();
        iPreRipPanel.update();
        iOutputPanel.update();
        iImposeProofPanel.update();
		iTilingPanel.update();
		iMockUpPanel.update();
		iColorPanel.update();

		// Show/hide the merge tab depending on the model's merging flag
		boolean mergingEnabled = iGRSModel.mergingEnabled();
		// indexOfTab returns -1 when absent. For example, with merging on and no tab, the tab is
		// inserted; with merging off and the tab at 5, it is removed and Merge is forced to false.
		int mergePos = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
		if (mergingEnabled &&  mergePos<0)
		{
			// add merge tab (always at position 3)
			iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(),null,iMergePanel.getParent(),"",3);
		}
		if (!mergingEnabled && mergePos>=0)
		{
			// remove the merge tab
			iTabGroup.removeTabAt(mergePos);
			iGRSModel.setOption("Merge",Boolean.FALSE);
		}
		// Enable the Ink "Separation Inks" table when Merger is enabled
		iInksPanel.setSeparateInksEnabled(mergingEnabled);
		// Clear registration when there is no merging, else set it to "N"
		if(!mergingEnabled)
			iGRSModel.setOption("Registration", BG_TAnyNull.sInstance);
		else
			iGRSModel.setOption("Registration", "N");

		// Autorotate is disabled here
		iGeneralPanel.setAutoRotate(false);

		// Scale is disabled when the fit option is set
		try
		{
			// The inner catch keeps a failed Fit read from aborting update(), and scaling defaults
			// to enabled.
			if((Boolean)iGRSModel.getOption("Fit"))
			{
				iGeneralPanel.setScaleEnabled(false);
			} else {
				iGeneralPanel.setScaleEnabled(true);
			} 
        } catch (Exception a) {
            iGeneralPanel.setScaleEnabled(true);
        }
		
		// Runs last so the tiling and mockup tabs reflect the impose and trim-box state after
		// every refresh.
		checkOptions();
        } catch (TGC_EDispatcherNotRunning e) {
            e.printStackTrace();
            // Dispatcher and info exceptions report their specific fields, and any other throwable
            // gets a generic message naming this method.
            Msg.error(this, e.getMnemonic(), e.getDispatcherNode(), e.getInfoPort());
        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
            Msg.error(this, e.getMnemonic(), e.getKey(), e.getReason());
           
        } catch (Throwable e) {
            e.printStackTrace();
            Msg.error(this, "IFRPPROOF_TOptionsPanel.update:" + e.toString());
        }
	}
}
