/*
 * Builds the FRPBI options panel on the generic FRP panel, with an FRPBI_TExpOptionsModel as its
 * model and an Output tab holding an FRPBI_TExpOutputPanel. update refreshes the base and output
 * panels, then adds or removes the merge tab and enables separate inks according to the model's
 * merge flag. launch lets the base and output panels write their choices to the model and gives
 * GenerateCIP a default. Both report failures through Msg.error instead of throwing.
 */
package com.ralletor.bg.core.expose.fripbi.panel;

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
 * Contains FRPBI options that can be set for a task.
 */
public class FRPBI_TExpOptionsPanel extends FRPGen_TExpOptionsPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of class FRPBI_TExpOptionsPanel.
	 */
	public FRPBI_TExpOptionsPanel()
	{
		super(new FRPBI_TExpOptionsModel());

		// The cast holds because the super call above was given an FRPBI_TExpOptionsModel.
		FRPBI_TExpOptionsModel iOptionsModel = (FRPBI_TExpOptionsModel)getModel();

		// Added before the output panel is created, since its groups call Loc.translate while
		// being constructed.
		Loc.addDatabase("FRPBI");
		Loc.addDatabase("tgc");
		Loc.addDatabase("imposesm");

		// create and add the output panel
		iOutputPanel = new FRPBI_TExpOutputPanel(iOptionsModel);
		JPanel aOutputPanel = new JPanel(new BorderLayout());
		aOutputPanel.setOpaque(false);
		aOutputPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		aOutputPanel.add("Center", iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), aOutputPanel);

		// Layout panel
		setLayout(new BorderLayout());
		add("Center", iTabGroup);

		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsPanel: Construction done.");

		// Separate inks start disabled; update turns them on only when merging is enabled.
		iInksPanel.setSeparateInksEnabled(false);
	}

	/**
	 * Update the options panel. This means update called for all subcomponenents
	 */
	public void update()
	{
		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsPanel: Update started.");

		try
		{
		    super.update();

			FRPBI_TExpOptionsModel iOptionsModel = (FRPBI_TExpOptionsModel)getModel();

			// forward update to basic sub-panels/groups
			iOutputPanel.update();
			boolean aMergingEnabled = iOptionsModel.mergingEnabled();

			// When merging is on and the tab is missing, the merge panel's parent is inserted at
			// index 3; when off and present, the tab is removed and the Merge option is reset to
			// FALSE.
			int aMergeTabIndex = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
			if(aMergingEnabled && (aMergeTabIndex < 0))
				iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", 3);

			if(!aMergingEnabled && (aMergeTabIndex >= 0))
			{
				iTabGroup.removeTabAt(aMergeTabIndex);
				iOptionsModel.setOption("Merge", Boolean.FALSE);
			}
			iInksPanel.setSeparateInksEnabled(aMergingEnabled);
		}
		catch (TGC_EDispatcherNotRunning aException)
		{
			aException.printStackTrace();
			Msg.error(this, aException.getMnemonic(), new Object[]{aException.getDispatcherNode(), aException.getInfoPort()});
		}
		catch (TGC_EFripInfoException aException)
		{
			aException.printStackTrace();
			Msg.error(this, aException.getMnemonic(), new Object[]{aException.getKey(), aException.getReason()});
		}
		catch (Throwable aException)
		{
			aException.printStackTrace();
			Msg.error(this, "FRPBI_TExpOptionsPanel.update:" + aException.toString(), new Object[0]);
		}
		TGFS_TDBG.Type(2, " FRPBI_TExpOptionsPanel: Update done.");
	}

	/**
	 * Launch the options panel. This means launch called for all subcomponenents
	 */
	public void launch()
	{
		try
		{
			super.launch();
			// forward launch to sub-panels/groups
			iOutputPanel.launch();
			// set GenerateCIP to false when it is missing or no Boolean
			try {
				if ((Boolean)((FRPBI_TExpOptionsModel)getModel()).getOption("GenerateCIP")) {
				}
			} catch (Exception e) {
				((FRPBI_TExpOptionsModel)getModel()).setOption("GenerateCIP", false);
			}
		}
		catch (Exception aException)
		{
			// Failures from the base or output launch, such as a non-numeric beams value, end here
			// and are shown through Msg.error.
			aException.printStackTrace();
			Msg.error(this, "FRPBI_TExpOptionsPanel.launch:" + aException.toString(), new Object[0]);
		}

	}
}
