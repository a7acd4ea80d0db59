/*
 * Sets the private flag iSetBgServer by reflection, passes a bg.server property, and calls the
 * private environment builder to check that its result holds BG_SERVER with that value next to the
 * inherited PATH.
 */
package com.ralletor.bg.core.server.gen.utlos;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class OS_TNTUtilsTest
{
	@Test
	public void bgServerEnvironmentKeepsInheritedVariables() throws Exception
	{
		OS_TNTUtils utils = new OS_TNTUtils();
		Field f = OS_TNTUtils.class.getDeclaredField("iSetBgServer");
		f.setAccessible(true);
		f.setBoolean(utils, true);
		Hashtable<String, Object> attrs = new Hashtable<String, Object>();
		attrs.put("bg.server", "srv");
		utils.SetProperties(attrs);
		Method m = OS_TNTUtils.class.getDeclaredMethod("getEvironmentParameters");
		m.setAccessible(true);
		List<String> env = Arrays.asList((String[]) m.invoke(utils));
		assertTrue(env.contains("BG_SERVER=srv"));
		// When PATH is unset the expected entry is "PATH=null", from string concatenation.
		assertTrue(env.contains("PATH=" + System.getenv("PATH")));
	}
}
