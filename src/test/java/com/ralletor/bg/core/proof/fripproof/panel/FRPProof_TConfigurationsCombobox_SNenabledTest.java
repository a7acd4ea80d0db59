/*
 * Builds the configurations combo box over a minimal options object backed by a plain table, with
 * no public parameters model, and checks that it can report a preferred size.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import static org.junit.Assert.assertNotNull;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.util.Hashtable;

import org.junit.Test;

public class FRPProof_TConfigurationsCombobox_SNenabledTest
{
	@Test
	public void buildsWithPlainOptions()
	{
		final Hashtable<String, Object> values = new Hashtable<String, Object>();
		TGF_IOptions options = new TGF_IOptions()
		{
			public Object setOption(String aKey, Object aValue) { return values.put(aKey, aValue); }
			public Object getOption(String aKey) { return values.get(aKey); }
			// The null here is part of the case under test: the box has to build without a public
			// parameters model.
			public TGFS_TPublicParametersModel getPublicParametersModel() { return null; }
		};
		assertNotNull(new FRPProof_TConfigurationsCombobox_SNenabled(options).getPreferredSize());
	}
}
