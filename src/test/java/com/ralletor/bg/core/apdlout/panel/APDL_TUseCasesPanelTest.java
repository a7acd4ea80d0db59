package com.ralletor.bg.core.apdlout.panel;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The factory settings of the PostScript output options, chosen in the use-case combo box. */
public class APDL_TUseCasesPanelTest
{
	/**
	 * The viewing use case puts its default profile in only while the ticket has none: a profile
	 * the user chose afterwards stays when the same use case is chosen again.
	 */
	@Test(timeout = 60000)
	public void aChosenProfileStaysWhenTheUseCaseIsChosenAgain() throws Exception
	{
		// the model asks the context for its server host (none answers here)
		Context.setContext(new IContext() {
			public Properties getBGProperties() { return System.getProperties(); }
			public boolean isApplication() { return true; }
			public boolean isApplet() { return false; }
			public URL getCodeBase() { return null; }
			public URL getDocumentBase() { return null; }
			public String getServerHost() { return "localhost"; }
			public void setServerHost(String aServerHost) { }
			public String getParameter(String aName) { return null; }
		});
		final Hashtable<String, Object> options = new Hashtable<String, Object>();
		String[] profile = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			PSOut_TOptionsModel model = new PSOut_TOptionsModel()
			{
				@Override
				public Hashtable<String, Object> getOptions()
				{
					return options;
				}
			};
			model.update();
			TGF_TAbstractOptionsPanel parent = new TGF_TAbstractOptionsPanel(model)
			{
				@Override
				public void update()
				{
				}
			};
			APDL_TUseCasesPanel panel = new APDL_TUseCasesPanel(model, parent);
			TGC_TComboBox useCases = null;
			for (Component c : ((Container) panel.getComponent(0)).getComponents())
			{
				if (c instanceof TGC_TComboBox)
				{
					useCases = (TGC_TComboBox) c;
				}
			}
			// PS viewing/proofing on a ticket without profiles: the defaults come in
			useCases.setSelectedItem(2);
			assertEquals("crom_offs", model.getOption("sourceprofile"));
			// the user picks a profile of his own, then the same use case once more
			model.setOption("sourceprofile", "MyPress");
			useCases.setSelectedItem(2);
			profile[0] = (String) model.getOption("sourceprofile");
		});
		assertEquals("MyPress", profile[0]);
	}
}
