/*
 * Panel holding a configuration group bound to the expose options model. A listener on the model's
 * Conf option refreshes the group after each change. update also refreshes it, after picking a
 * dispatcher icon from the ticket's Name entry.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JPanel;

public class FRPGen_TExpOutputPanel extends JPanel {
	private static final long	serialVersionUID	= 1L;
	protected TGC_TOptionSource	iDispatcherIcon;
	protected FRPGen_TExpOptionsModel	iOptionsModel;
	protected Hashtable<?, ?>					iExposeMergeOptions;
	protected FRPGen_TConfigurationGroup iConfigurationGroup;
	
	///////////////////////////////////////////////////////////////////////
	// Updates the configuration group when the configuration changes
	private class ExpOutputPropertyChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			TGFS_TDBG.Type(2, " FRPGen_TExpOutputPanel: PropertyChange.");
			boolean proceed = false;
			String propertyName = event.getPropertyName();
			try
			{
			    // proceed is always false at this test, so the group refreshes whenever the name
			    // is null or Conf.
			    if(propertyName == null || !proceed && propertyName.equals("Conf")) {
				    TGFS_TDBG.Type(2, "          Configuration has changed.");
				    iConfigurationGroup.update();
				    proceed = true;
			    }
			}catch (TGC_EDispatcherNotRunning ex) {
				// Refresh errors become message boxes anchored to this panel; any other exception
				// is only printed.
				ex.printStackTrace();
        Msg.error(FRPGen_TExpOutputPanel.this, ex.getMnemonic(), new Object[] {ex.getDispatcherNode(), ex.getInfoPort()});
    	} catch (TGC_EFripInfoException e) {
  			e.printStackTrace();
    		Msg.error(FRPGen_TExpOutputPanel.this, e.getMnemonic(), new Object[] {e.getKey(), e.getReason()});
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The configuration group is built before the Conf listener is registered, because the
	 * listener calls update on it.
	 */
	public FRPGen_TExpOutputPanel(FRPGen_TExpOptionsModel aModel) {
		super();
		setOpaque(false);

		// Initialize the model
		iOptionsModel = aModel;
		
		// Create the Configuration chooser panel
		iConfigurationGroup = new FRPGen_TConfigurationGroup(iOptionsModel); 
		
		// Listen for Configuration changes
		iOptionsModel.addPropertyChangeListener("Conf", new ExpOutputPropertyChangeListener());
		TGFS_TDBG.Type(2, " FRPGen_TExpOutputPanel: Construction done.");
	}

	/**
	 * Unlike the listener, this passes TGC_EFripInfoException to the caller. The ticket info's
	 * Name value is read as a String to choose the icon.
	 */
	public void update() throws TGC_EFripInfoException {
		iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel.getTicketInfo().get("Name"));
		TGFS_TDBG.Type(2, " FRPGen_TExpOutputPanel: Update started.");

		iConfigurationGroup.update();
		TGFS_TDBG.Type(2, " FRPGen_TExpOutputPanel: Update done.");
	}

	/**
	 * Empty: nothing is committed on launch.
	 */
	public void launch() {
	}
}
