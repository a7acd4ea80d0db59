/*
 * Builds the paper data panel of the CIP3 options on the Swing event thread, from a model whose
 * options turn the HDM paper parameters off, then walks the panel's component tree to collect each
 * HDM field still enabled; none are expected. The context and a running colour engine server come
 * first because the model asks for the server host and a colour proxy.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.stubs.CMS_TColorEngine;
import com.ralletor.bg.stubs.StubProcesses;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The paper data tab of the CIP3 output options. */
public class CIP3_PaperDataPanelTest
{
	/** A ticket saved with the HDM paper parameters off opens with their fields disabled. */
	@Test(timeout = 120000)
	public void hdmFieldsOfATicketWithHdmOffAreDisabled() throws Exception
	{
		// the model asks the context for its server host, and the colour server for its proxy
		Context.setContext(new IContext() {
			public Properties getBGProperties() { return System.getProperties(); }
			public boolean isApplication() { return true; }
			public boolean isApplet() { return false; }
			public URL getCodeBase() { return null; }
			public URL getDocumentBase() { return null; }
			public String getServerHost() { return StubProcesses.sHost; }
			public void setServerHost(String aServerHost) { }
			public String getParameter(String aName) { return null; }
		});
		final Hashtable<String, Object> options = new Hashtable<String, Object>();
		// The value is the string "false", as a saved ticket holds it, not a Boolean.
		options.put("CIP3HDMEnablePaperHDMParams", "false");
		List<String> enabled = new ArrayList<String>();
		try (StubProcesses p = new StubProcesses(null))
		{
			p.StartBGMD().StartCFS().StartServer(CMS_TColorEngine.sServerName, CMS_TColorEngine.class.getName());
			// invokeAndWait blocks until the panel is built, updated and walked, so enabled holds
			// its final contents before the processes close and the assertion runs.
			SwingUtilities.invokeAndWait(() -> {
				CIP3_OptionsModel model = new CIP3_OptionsModel()
				{
					@Override
					public Hashtable getOptions()
					{
						return options;
					}
				};
				CIP3_PaperDataPanel panel = new CIP3_PaperDataPanel(model);
				// update reads the model's options into the fields, which is where their enabled
				// state is set from the ticket.
				panel.update();
				Collect(panel, enabled);
			});
		}
		assertEquals("[]", enabled.toString());
	}

	/** The HDM name field and combo boxes that are enabled. */
	private static void Collect(Container c, List<String> enabled)
	{
		for (Component child : c.getComponents())
		{
			// Only these two field types carry an option name; any other component yields "" and
			// never matches the prefix.
			String option = child instanceof TGC_TTemplateTextField ? ((TGC_TTemplateTextField) child).getOptionName()
					: child instanceof TGC_TSmartCombo ? ((TGC_TSmartCombo) child).getOptionName() : "";
			if (option.startsWith("CIP3HDM") && child.isEnabled())
			{
				enabled.add(option);
			}
			// Recursing into every container reaches fields nested in sub-panels.
			if (child instanceof Container)
			{
				Collect((Container) child, enabled);
			}
		}
	}
}
