/*
 * Builds the expose options panel for unscreened file output. It creates its own options model and
 * locks the dot-shape and screening controls into unscreened mode. It adds an output tab whose
 * panel is bound to the same model. update refreshes the inherited panels and the output panel,
 * then shows the merge tab only when the model reports merging, and reports failures as error
 * messages instead of throwing. launch runs the inherited launch first and then the output panel's
 * launch.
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

/**
 * Expose options panel for unscreened file output, with an extra output tab.
 */
public class FRPFileU_TExpOptionsPanel extends FRPGen_TExpOptionsPanel
{
  private static final long serialVersionUID = 1L;

  /** The model of this panel, with its specific type. */
    FRPFileU_TExpOptionsModel iOptionsModel;

    public FRPFileU_TExpOptionsPanel()
    { 
	super(new FRPFileU_TExpOptionsModel());

	// The cast holds because the constructor passed this model type to super; the typed reference
	// gives access to mergingEnabled.
	iOptionsModel = (FRPFileU_TExpOptionsModel) getModel();

	// The databases are added before Loc.translate builds the output tab caption below.
	Loc.addDatabase("tgc");
	Loc.addDatabase("FRIPFILE_U");
	Loc.addDatabase("imposesm");

	// Change DotGroup ScreeningCombo to unscreened mode
	iGeneralPanel.returnDotGroup().returnDotshapeCombo().setEnabled(false);
	iGeneralPanel.returnDotGroup().returnDotshapeCombo().setAllowPublicParameterSupport(false);
	iGeneralPanel.returnDotGroup().returnScreeningCombo().replaceItemsForUnscreened();
	iGeneralPanel.returnDotGroup().returnScreeningCombo().setEnabled(false);
	iGeneralPanel.returnDotGroup().returnScreeningCombo().setAllowPublicParameterSupport(false);
	iGeneralPanel.returnDotGroup().returnHighlightsCombo().setAllowPublicParameterSupport(false);
	iGeneralPanel.returnDotGroup().returnShadowsCombo().setAllowPublicParameterSupport(false);
	iInksPanel.setScreeningEditable(false);

	// The output panel shares this model, so it reads the same merging state when it hides or
	// shows the plate size.
	iOutputPanel = new FRPFileU_TExpOutputPanel(iOptionsModel);

	JPanel pxpOutputPanel = new JPanel(new BorderLayout());
	pxpOutputPanel.setOpaque(false);
	pxpOutputPanel.setBorder(new EmptyBorder(5,5,5,5));
	pxpOutputPanel.add("Center",iOutputPanel);
	iTabGroup.addTab(Loc.translate("tgc.tab.output"),pxpOutputPanel);
	
	// Add tabbed panel to main panel
	setLayout(new BorderLayout());
	add("Center",iTabGroup);
    }

    /** 
     * Updates the different panels(super) and disables some buttons according 
     * to the merge-status. 
     */
    public void update()
    {
	try {
	    super.unscreenedUpdate();
	    iOutputPanel.update();

	    boolean mergingEnabled = iOptionsModel.mergingEnabled();
	    // indexOfTab gives -1 when the tab is absent, so the two checks below act only on a change
	    // and never insert the tab twice.
	    int indexOfTab = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
	    if((mergingEnabled) && (indexOfTab < 0))
		{
		    iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), 
			null, iMergePanel.getParent(), "", 3);
		}
	    if((!mergingEnabled) && (indexOfTab >= 0))
		{
		    iTabGroup.removeTabAt(indexOfTab);
		    // When the tab is removed, Merge is also forced to false, so a hidden tab cannot leave
		    // merging switched on.
		    iOptionsModel.setOption("Merge", Boolean.FALSE);
		}
	    
	    // Separate Inks
	    iInksPanel.setSeparateInksEnabled(mergingEnabled);
	}
	catch(TGC_EDispatcherNotRunning e)
	    {
		e.printStackTrace();
		Msg.error(this, e.getMnemonic(), new Object[] 
		    {e.getDispatcherNode(), e.getInfoPort()});
	    }
	catch(TGC_EFripInfoException e)
	    {
		e.printStackTrace();
		Msg.error(this, e.getMnemonic(), new Object[] 
		    {e.getKey(), e.getReason()});
	    }
	catch(Throwable e)
	    {
		// Any other failure is shown with its exception text, so update itself never throws.
		e.printStackTrace();
		Msg.error(this, "FRPGen_TExpOptionsPanel.update:" + e.toString(), new Object[0]);
	    }
    }
  
    /** 
     * Launches the options and the output panel.
     */
    public void launch()
    {
	// An exception from super.launch skips the output panel's launch; it is printed and not passed
	// on.
	try
	    {
		super.launch();
		iOutputPanel.launch();
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
	    }
    }
    
}
