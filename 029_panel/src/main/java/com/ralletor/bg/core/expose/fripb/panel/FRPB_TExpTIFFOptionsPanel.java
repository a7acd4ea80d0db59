/*
 * Builds the TIFF exposure options panel. It creates the TIFF model and adds an Output tab bound
 * to the wrapped device-specific model. On update it shows or hides the merge tab according to
 * that model's merge flag. update() refreshes the base panel and the output panel, then aligns the
 * merge tab, the separate-inks option and auto rotate with mergingEnabled(). launch() passes on
 * the settings of the base panel and then the output panel. Errors in either method are reported
 * through Msg.error rather than thrown.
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

public class FRPB_TExpTIFFOptionsPanel extends FRPGen_TExpOptionsPanel
{
	public FRPB_TExpTIFFOptionsPanel()
	{	
		super(new FRPB_TExpTIFFOptionsModel());
	
		FRPB_TExpOptionsModel grsModel = (FRPB_TExpOptionsModel)((FRPB_TExpTIFFOptionsModel)getModel()).getGRSModel();
		
		// The localisation databases are registered before the first translate call in this
		// constructor.
		Loc.addDatabase ("FRPB");
		Loc.addDatabase ("tgc");
		
		iOutputPanel = new FRPB_TExpOutputPanel(grsModel);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);		
		panel.setBorder(new EmptyBorder (5, 5, 5, 5));
		panel.add("Center", iOutputPanel);		
 		iTabGroup.addTab(Loc.translate("tgc.tab.output"), panel);
		
		
		setLayout(new BorderLayout());
		add("Center", iTabGroup);		

		TGFS_TDBG.Type(2, " FRPB_TExpOptionsPanel: Construction done.");
		
		
		// Separate inks stay off until update() reads the merge flag.
		iInksPanel.setSeparateInksEnabled(false);
		
	}
	public void update()
	{
		TGFS_TDBG.Type(2, " FRPB_TExpOptionsPanel: Update started.");

		try
		{
			super.update();
			iOutputPanel.update();
			
			// Here comes stuff for filling special tabpanels and configure extra things
			
			boolean mergingEnabled = ((FRPB_TExpOptionsModel)((FRPB_TExpTIFFOptionsModel) getModel()).getGRSModel()).mergingEnabled();
			// Checking the current index stops repeated updates from inserting a second merge tab
			// or removing an absent one. The tab goes in at position 3 and shows the merge panel's
			// parent container.
			int index = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
			if (mergingEnabled && index < 0)
				iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(),	null,	iMergePanel.getParent(),	"", 3);
			if (!mergingEnabled && index >= 0)
	        	iTabGroup.removeTabAt(index);
			
			// Separate inks and auto rotate both follow the merge flag.
			iInksPanel.setSeparateInksEnabled(mergingEnabled);
			
			if (mergingEnabled) {iGeneralPanel.setAutoRotate(true);}
			else {iGeneralPanel.setAutoRotate(false);}          
			
		}
		catch (TGC_EDispatcherNotRunning e) {e.printStackTrace(); Msg.error(this, e.getMnemonic(), e.getDispatcherNode(), e.getInfoPort());}
		catch (TGC_EFripInfoException e) {e.printStackTrace(); Msg.error(this, e.getMnemonic(), e.getKey(), e.getReason());}
		catch (Throwable t) {t.printStackTrace(); Msg.error(this, "FRPB_TExpOptionsPanel.update:" + t.toString());}
		TGFS_TDBG.Type(2, " FRPB_TExpOptionsPanel: Update done.");
	}
	public void launch()
	{ 
		try
		{
			super.launch();
			iOutputPanel.launch();
			
		}
		catch (Exception e){e.printStackTrace(); Msg.error(this, "FRPB_TExpOptionsPanel.launch:" + e.toString());}	
	}
	
}
