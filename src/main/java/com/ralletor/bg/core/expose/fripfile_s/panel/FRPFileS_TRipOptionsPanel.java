/*
 * Builds the RIP options panel and switches its output tab between two output panels, chosen by
 * the dispatcher type read from the config server for the model's device. Both output panels share
 * the one options model. update() first refreshes the base panel, then keeps exactly the matching
 * output tab in the tab group and refreshes that panel. launch() reads the type again and forwards
 * only to the matching panel.
 */
package com.ralletor.bg.core.expose.fripfile_s.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsPanel;
import com.ralletor.bg.core.expose.fripcdi.panel.FRPCDI_TRipOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 *
 * @short  FileStore RIP options.
 *
 */
public class FRPFileS_TRipOptionsPanel extends FRPGen_TRipOptionsPanel {
	private static final long serialVersionUID = 1L;

	private FRPFileS_TRipOptionsModel	iOptionsModel;
	private FRPFileS_TRipOutputPanel	iOutputTiffPanel;
	private FRPCDI_TRipOutputPanel		iOutputLenPanel;

	public FRPFileS_TRipOptionsPanel(){
		super(new FRPFileS_TRipOptionsModel());
		Loc.addDatabase("tgc");
		Loc.addDatabase("frpcdi");

		// The same model instance is handed to both output panels, so their edits land in one
		// place.
		iOptionsModel = (FRPFileS_TRipOptionsModel)getModel();
        iOutputLenPanel = new FRPCDI_TRipOutputPanel(iOptionsModel);
		iOutputTiffPanel = new FRPFileS_TRipOutputPanel(iOptionsModel);

		JPanel iOutputTabPanel = new JPanel( new BorderLayout( ));
		iOutputTabPanel.setOpaque(false);
		iOutputTabPanel.setBorder(new EmptyBorder(5,5,5,5));
		iOutputTabPanel.add( "Center", iOutputTiffPanel );
		// Only the tiff tab is present after construction, so until update() runs the tab group
		// shows the tiff output.
		iTabGroup.addTab( Loc.translate("tgc.tab.output"), iOutputTabPanel);

		// The len tab panel is only inserted into the tab group on update.
		JPanel iOutputLenTabPanel = new JPanel( new BorderLayout( ));
		iOutputLenTabPanel.setOpaque(false);
		iOutputLenTabPanel.setBorder(new EmptyBorder(5,5,5,5));
		iOutputLenTabPanel.add( "Center", iOutputLenPanel );

		TGFS_TDBG.Type(2, " FRPFileS_TRipOptionsPanel: Construction done.");
	}

	// Tiff tab vs len tab, depending on the dispatcher type.
	@Override
	public void update() {
		// Empty default: if the config lookup throws, no prefix matches and the tabs are left as
		// they are.
		String dispType = "";

		try{
			super.update();

			String device = iOptionsModel.getDeviceName();

		   	CFS_TProxy cs = Finder.getConfigServer();
	   		// For device "X" the key is "Devices/Instances/X/Rip/Dispatcher/Type".
	   		String entry = "Devices/Instances/" + device + "/Rip/Dispatcher/Type";
			try{
				dispType = (String)cs.Get(entry);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// The len panel replaces the tiff tab at the tiff tab's former index, or at index 2 if
			// the tiff tab was absent.
			if( dispType.startsWith("FlexRipC")){
				
				// The tab group holds the wrapper panels, not the output panels themselves, so
				// lookups go through getParent().
				int tiffTabIndex = iTabGroup.indexOfComponent(iOutputTiffPanel.getParent());
				if( tiffTabIndex >= 0){
					iTabGroup.removeTabAt(tiffTabIndex);
				}
				
				int lenTabIndex = iTabGroup.indexOfComponent(iOutputLenPanel.getParent());
				// Skipping insertion when the tab is already there keeps repeated updates from
				// adding a duplicate tab.
				if( lenTabIndex < 0){
					iTabGroup.insertTab(Loc.translate("tgc.tab.output"), null, iOutputLenPanel.getParent(), null, tiffTabIndex >= 0 ? tiffTabIndex : 2);
				}
				
				iOutputLenPanel.update();
            }
			else if( dispType.startsWith("FlexRipT4")){
            
				int lenTabIndex = iTabGroup.indexOfComponent(iOutputLenPanel.getParent());
				if( lenTabIndex >= 0){
					iTabGroup.removeTabAt(lenTabIndex);
				}
				
				int tiffTabIndex = iTabGroup.indexOfComponent(iOutputTiffPanel.getParent());
				if( tiffTabIndex < 0){
					// lenTabIndex was read before removal, so the tiff tab takes the len tab's old
					// slot.
					iTabGroup.insertTab(Loc.translate("tgc.tab.output"), null, iOutputTiffPanel.getParent(), null, lenTabIndex >= 0 ? lenTabIndex : 2);
				}
				
				iOutputTiffPanel.update();
				
				// This is in an other tab.
				iOptionsModel.setFireEvent("Resolution", false);
				iOptionsModel.setFireEvent("ResolutionUnit", false);
			}
		}
		catch (TGC_EDispatcherNotRunning e) {
			e.printStackTrace();
			Msg.error(this, e.getMnemonic(), new Object[]{e.getDispatcherNode(), e.getInfoPort()});
		}
		catch (TGC_EFripInfoException e) {
			e.printStackTrace();
			Msg.error(this, e.getMnemonic(), new Object[]{e.getKey(), e.getReason()});
		} catch (Throwable e) {
			e.printStackTrace();
			Msg.error(this, "FRPGen_TExpOptionsPanel.update:" + e.toString(), new Object[0]);
		}
	}

	// Forward launch to the output panel of the dispatcher type.
	@Override
	public void launch(){
		super.launch();

	    // The dispatcher type is read again here, not cached from update(), so launch follows the
	    // current configuration.
	    String device = iOptionsModel.getDeviceName();

	   	CFS_TProxy cs = Finder.getConfigServer();
   		String entry = "Devices/Instances/" + device + "/Rip/Dispatcher/Type";
   		String dispType = "";
		try{
			dispType = (String)cs.Get(entry);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if( dispType.startsWith("FlexRipC")){
			iOutputLenPanel.launch();
        }
		else if( dispType.startsWith("FlexRipT4")){
			iOutputTiffPanel.launch();
		}
	}
}
