package com.dorviza.server.auth.clt;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;

import org.junit.Test;

/**
 * The columns a token update sends: tags cleared to null go as the column update's null.
 */
public class A_TUTokenTest
{
	@Test
	public void sendsClearedTagsAsNull()
	{
		A_TUToken token = new A_TUToken();
		token.setId("t1");
		token.setTags("build");
		token.ClearDirtyFlags();
		token.setTags(null);

		assertEquals(BG_TAnyNull.sInstance, token.getColsToUpd().get(A_IIF.sAEUTokensCols[4]));
	}
}
