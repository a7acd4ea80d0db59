/*
 * Builds the expose options panel around an FRPB_TExpOptionsModel, adds an output tab, and keeps
 * the merge tab and the separate-inks setting in step with the model's merging state. The
 * constructor registers localization databases before it creates the output panel, whose
 * constructor translates captions. update refreshes the inherited panels first, then the output
 * panel, then shows or hides the merge tab. Any failure is printed and reported through Msg rather
 * than thrown. launch calls the inherited launch and then the output panel's.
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

public class FRPB_TExpOptionsPanel extends FRPGen_TExpOptionsPanel {

	/** Generated default Serial Version Id */
	private static final long	serialVersionUID	= 1L;

	/** Constructor.
	 */
//------------------------------------------------------------------------------
	public FRPB_TExpOptionsPanel() {
		super(new FRPB_TExpOptionsModel());
		// The cast through Object reads the inherited model as the concrete FRPB_TExpOptionsModel
		// passed to super, and this same model is shared with the output panel.
		FRPB_TExpOptionsModel grsmodel = (FRPB_TExpOptionsModel) (Object) getModel();
		Loc.addDatabase("FRPB");
		Loc.addDatabase("tgc");
		Loc.addDatabase("imposesm");
		iOutputPanel = new FRPB_TExpOutputPanel(grsmodel);

		// Wrapping the output panel in a transparent panel with an empty border gives the tab a
		// 5-pixel margin on every side.
		JPanel lOutputTab = new JPanel(new BorderLayout());
		lOutputTab.setOpaque(false);
		lOutputTab.setBorder(new EmptyBorder(5, 5, 5, 5));
		lOutputTab.add("Center",iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), lOutputTab);

		setLayout(new BorderLayout());
		add("Center", iTabGroup);
		TGFS_TDBG.Type(2," FRPB_TExpOptionsPanel: Construction done.");
		
		// Separate inks start disabled, and update enables them again only while merging is
		// enabled.
		iInksPanel.setSeparateInksEnabled(false);
	}

//------------------------------------------------------------------------------
	public void update() {
		TGFS_TDBG.Type(2," FRPB_TExpOptionsPanel: Update started.");
		try{	
			super.update();
			FRPB_TExpOptionsModel grsmodel = (FRPB_TExpOptionsModel) (Object) getModel();
			iOutputPanel.update();

			/* show the merge tab only when merging is enabled */
			boolean mergingEnabled = grsmodel.mergingEnabled();
			// indexOfTab returns -1 when the merge tab is absent, so index shows whether the tab
			// is currently visible.
			int index = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
			if (mergingEnabled && index < 0) {
				// Puts the merge panel's container back at tab position 3, which must not exceed
				// the current tab count.
				iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null,
						iMergePanel.getParent(), "", 3);
			}
			if (!mergingEnabled && index >= 0) {
				iTabGroup.removeTabAt(index);
				// Hiding the tab also clears the Merge option, so an earlier merge choice is not
				// kept while merging is unavailable.
				grsmodel.setOption("Merge",Boolean.FALSE);
			}
			iInksPanel.setSeparateInksEnabled(mergingEnabled);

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
//	------------------------------------------------------------------------------
	public void launch(){
		try {
			super.launch();
			iOutputPanel.launch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
