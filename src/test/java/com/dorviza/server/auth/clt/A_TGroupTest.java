package com.dorviza.server.auth.clt;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;

import org.junit.Test;

/**
 * The columns a group update sends: a name set to null goes as the column update's null.
 */
public class A_TGroupTest
{
	@Test
	public void sendsClearedNameAsNull()
	{
		A_TGroup group = new A_TGroup();
		group.setName("editors");
		group.ClearDirtyFlags();
		group.setName(null);

		assertEquals(BG_TAnyNull.sInstance, group.getColsToUpd().get(A_IIF.sAEGroupsCols[1]));
	}
}
