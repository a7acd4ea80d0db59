package com.ralletor.bg.core.expose.fripvdptask.panel;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** The advanced tab of the VDP expose options stores what it shows when the options are launched. */
public class FRIPVDPTask_TExpAdvancedPanelTest
{
	/** Extra options typed without pressing Enter still reach the model on launch. */
	@Test(timeout = 30000)
	public void launchStoresTypedExtraOptions()
	{
		// the options kept in a plain table, as the merge ticket of an opened expose ticket keeps them
		FRIPVDPTask_TExpOptionsModel model = new FRIPVDPTask_TExpOptionsModel()
		{
			private final Hashtable<String, Object> iMerge = new Hashtable<>();

			@Override
			public Object setOption(String key, Object value)
			{
				return iMerge.put(key, value);
			}

			@Override
			public Object getOption(String key)
			{
				return iMerge.get(key);
			}
		};
		FRIPVDPTask_TExpAdvancedPanel panel = new FRIPVDPTask_TExpAdvancedPanel(model);
		panel.iExtraOptions.iField.setText("-noflip");

		panel.launch();

		assertEquals("-noflip", model.getOption("ExtraOptions"));
	}
}
