package com.ralletor.bg.core.server.mergermon.kernel;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The merger monitor's device tree applying device events.
 */
public class MRGM_TDBTreeModelTest
{
	@After
	public void Drop()
	{
		MRGM_TDBTreeModel.UnRegisterInstance();
	}

	private static Vector Ids(String... pIds)
	{
		Vector ids = new Vector();
		for (String id : pIds)
			ids.addElement(id);
		return ids;
	}

	/** A delete naming a device that is already gone removes the known ones and skips the rest. */
	@Test
	public void deleteOfUnknownDevice()
	{
		MRGM_TDBTreeModel model = MRGM_TDBTreeModel.GetInstance();
		model.DBChanged(new MRGM_TDBEvent(this, MRGM_TDBEvent.sDevicesChanged, Ids("d1", "d2"), null));
		model.DBChanged(new MRGM_TDBEvent(this, MRGM_TDBEvent.sDevicesChanged, null, Ids("d1")));
		model.DBChanged(new MRGM_TDBEvent(this, MRGM_TDBEvent.sDevicesChanged, null, Ids("d1", "d2")));

		assertEquals(0, model.getChildCount(model.getRoot()));
	}
}
