package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.tiff;

import static org.junit.Assert.assertEquals;

import com.dorviza.server.dev.clt.DEV_TDevice;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Editing a TIFF device with the printing method shown keeps the internal printing method name. */
public class D_TTIFFDeviceSettingsPanelTest
{
	@Test
	public void savesInternalPrintingMethod() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker();
			BG_TEBListener.SetHost(StubProcesses.sHost);
			BG_TResourceContainer.setInstance(new PL_TProxyProvider(StubProcesses.sHost));
			CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
			cfs.SetAt("Resources/PilotPlus/MergeQueueSetup/ShowTiffDevicePrintingMethod", Boolean.TRUE);
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put("ImageWidth", 100.0);
			properties.put("ImageHeight", 50.0);
			properties.put("Compression", "LZW");
			properties.put("Negative", Boolean.FALSE);
			properties.put("Mirror", Boolean.FALSE);
			properties.put("PrintingMethod", "flexo");
			DEV_TDevice device = new DEV_TDevice();
			device.setCategory("TIFF");
			device.setName("Tiff1");
			device.setId2("Tiff1");
			device.setProperties(properties);
			AtomicReference<Object> saved = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> saved.set(new D_TTIFFDeviceSettingsPanel(device, null, cfs, null, null, false)
					.createDevice().getProperties().get("PrintingMethod")));
			assertEquals("flexo", saved.get());
		}
	}
}
