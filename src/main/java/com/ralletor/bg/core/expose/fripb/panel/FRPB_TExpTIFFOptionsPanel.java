/*
 * Builds the TIFF exposure options panel around FRPB_TExpTIFFOptionsModel. The model's wrapped
 * options model is cast to FRPB_TExpOptionsModel and shared with an FRPB_TExpOutputPanel on an
 * added output tab. update refreshes the inherited panels and the output panel, shows or hides the
 * merge tab to match the merging state, and sets separate inks and auto-rotate to that same state.
 * Hiding the merge tab here leaves the Merge option untouched. Errors from update and launch are
 * printed and reported through Msg.
 */
package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Options panel for TIFF exposure.
 */
//==============================================================================
public class FRPB_TExpTIFFOptionsPanel extends FRPGen_TExpOptionsPanel {

//------------------------------------------------------------------------------
public FRPB_TExpTIFFOptionsPanel() {
	super(new FRPB_TExpTIFFOptionsModel());
	// getModel returns the TIFF model, and the output panel edits the options of the model wrapped
	// inside it.
	FRPB_TExpOptionsModel grsmodel = (FRPB_TExpOptionsModel)
		((FRPB_TExpTIFFOptionsModel)(Object) getModel()).getGRSModel();
	// Databases are added before the output panel is built because its constructor translates
	// captions.
	Loc.addDatabase("FRPB");
	Loc.addDatabase("tgc");

	iOutputPanel = new FRPB_TExpOutputPanel(grsmodel);

	JPanel lOutputTab = new JPanel(new BorderLayout());
	lOutputTab.setOpaque(false);
	lOutputTab.setBorder(new EmptyBorder(5, 5, 5, 5));
	lOutputTab.add("Center",iOutputPanel);
	iTabGroup.addTab(Loc.translate("tgc.tab.output"), lOutputTab);

	setLayout(new BorderLayout());
	add("Center", iTabGroup);
	TGFS_TDBG.Type(2," FRPB_TExpOptionsPanel: Construction done.");
	
	// Separate inks start disabled until update finds merging enabled.
	iInksPanel.setSeparateInksEnabled(false);
}

//------------------------------------------------------------------------------
public void update() {
	TGFS_TDBG.Type(2," FRPB_TExpOptionsPanel: Update started.");
	try{
		super.update();
		iOutputPanel.update();
		FRPB_TExpOptionsModel grsmodel = (FRPB_TExpOptionsModel)
			((FRPB_TExpTIFFOptionsModel)(Object) getModel()).getGRSModel();

		/* show the merge tab only when merging is enabled */
		boolean mergingEnabled = grsmodel.mergingEnabled();
		// indexOfTab returns -1 when the merge tab is not shown.
		int index = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
		if (mergingEnabled && index < 0) {
			// Puts the merge panel's container back at tab position 3, which must not exceed the
			// current tab count.
			iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null,
								iMergePanel.getParent(), "", 3);
		}
		if (!mergingEnabled && index >= 0) {
			iTabGroup.removeTabAt(index);
		}
		iInksPanel.setSeparateInksEnabled(mergingEnabled);

		// autorotate follows the merging state
		if (mergingEnabled) {
			// Auto-rotate follows the merging state, just as separate inks do.
			iGeneralPanel.setAutoRotate(true);
		} else {
			iGeneralPanel.setAutoRotate(false);
		}
	}catch (TGC_EDispatcherNotRunning lEx) {
		lEx.printStackTrace();
		Msg.error(this,lEx.getMnemonic(),new Object[]{lEx.getDispatcherNode(),lEx.getInfoPort()});
    }catch (TGC_EFripInfoException lEx){
		lEx.printStackTrace();
		Msg.error(this,lEx.getMnemonic(),new Object[]{lEx.getKey(),lEx.getReason()});
    }catch(Throwable t) {
	   	t.printStackTrace();
	   	Msg.error(this,"FRPB_TExpOptionsPanel.update:" + t.toString(),new Object[0]);
	}

	TGFS_TDBG.Type(2," FRPB_TExpOptionsPanel: Update done.");
}

/**
 * do launch stuff
 */
//---------------------------------------------------------------------	
public void launch() {
	// Launch failures are printed and shown to the user.
	try {
		super.launch();
		iOutputPanel.launch();
	} catch (Exception e) {
		e.printStackTrace();
		// Unlike update, only Exception is caught here, so errors still propagate to the caller.
		Msg.error(this,"FRPB_TExpOptionsPanel.launch:" + e.toString(),new Object[0]);
	}
}

}
