package com.ralletor.bg.core.dpc.bstask.gen;

import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URL;

import org.junit.Test;

/**
 * The DFE plug-in jar the build packs (target/dfe/bsplugin.jar) loaded as a press's DFE/PluginJar
 * names it: its handler factory is asked for more than once (the panels and the DFE server each ask
 * again), and each time it comes from the one plug-in class.
 */
public class DFE_TPluginLoaderTest
{
	@Test
	public void givesTheHandlerFactoryAgain() throws Exception
	{
		URL jar = new URL("file://localhost" + new File("target/dfe/bsplugin.jar").getAbsolutePath());
		DFE_TPluginLoader loader = new DFE_TPluginLoader(jar, "", "", "test");
		try
		{
			Class<?> first = loader.getDFEHandlerFactory().getClass();
			assertSame(first, loader.getDFEHandlerFactory().getClass());
		}
		finally
		{
			loader.BGFree();
		}
	}
}
