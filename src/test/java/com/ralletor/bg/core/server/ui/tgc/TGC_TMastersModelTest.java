package com.ralletor.bg.core.server.ui.tgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The master layout of the resubmit page (TGC_TMastersModel as TGC_TMasterLayoutPanel paints it)
 * for a job whose Masters option holds no master: no boxes and no outer box.
 */
public class TGC_TMastersModelTest
{
	@Test(timeout = 60000)
	public void aJobWithoutMastersHasNoBoxes()
	{
		final Hashtable<String, Object> options = new Hashtable<String, Object>();
		options.put("Masters", new Hashtable<String, Object>());
		options.put("Order", new Vector<String>());
		TGC_TMastersModel model = new TGC_TMastersModel()
		{
			@Override
			public Hashtable<String, Object> getOptions()
			{
				return options;
			}
		};

		model.update();

		assertEquals(0, model.GetNbrOfBoxes());
		assertNull(model.GetOuterBoxSize());
	}
}
