/*
 * Checks that two pools made without a name, each creating plain objects and accepting every one,
 * can both hand out a resource.
 */
package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class DB_TResourcePoolTest
{
	private static class TPool extends DB_TResourcePool<Object>
	{
		TPool() { super(-1, -1, 2); }
		@Override public Object CreateResource() { return new Object(); }
		@Override public boolean ValidateResource(Object resource) { return true; }
		@Override public void ExpireResource(Object resource) { }
	}

	@Test
	public void twoUnnamedPoolsBothWork()
	{
		TPool first = new TPool();
		TPool second = new TPool();
		try {
			assertNotNull(first.CheckOut());
			assertNotNull(second.CheckOut());
		} finally {
			// ShutDown runs in finally so both pools end even when a check-out fails.
			first.ShutDown(-1);
			second.ShutDown(-1);
		}
	}
}
