package com.ralletor.bg.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import org.junit.After;
import org.junit.Test;

/**
 * The device server stand-in ("Devices") through DEV_TProxy: two devices added, kept in the config
 * tree, listed by category with their state, one renamed and one removed; a description cleared;
 * a job removed from an imager sent as a removal.
 */
public class DEV_TDeviceServerTest
{
	private StubProcesses iRun;

	@After
	public void stop() throws Exception
	{
		if (iRun != null)
		{
			iRun.close();
		}
	}

	/**
	 * Id2 follows the name: Device("CDI", "Imager") gets "press-Imager".
	 */
	private static DEV_TDevice Device(String category, String name)
	{
		DEV_TDevice d = new DEV_TDevice();
		d.setCategory(category);
		d.setName(name);
		d.setId2("press-" + name);
		return d;
	}

	@Test
	public void keepsDevices() throws Exception
	{
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartCFS().StartEventBroker().StartServer(DEV_TDeviceServer.sServerName, DEV_TDeviceServer.class.getName());
		DEV_TProxy dev = new DEV_TProxy(StubProcesses.sHost);
		CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
		try
		{
			DEV_TDevice cdi = dev.addDevice(Device("CDI", "Imager"));
			DEV_TDevice idp = dev.addDevice(Device("HPIDP", "Press"));
			// The device is stored under Devices/Categories/<category>/<id>, using the id the
			// server assigned.
			assertEquals("Imager", cfs.Get("Devices/Categories/CDI/" + cdi.getId() + "/Name"));
			// with the imager the config tree ships (cdi1)
			assertEquals(3, dev.listDevices("ALL", false).size());
			DEV_TDevice listed = dev.listDevices("HPIDP", false).get(0);
			assertEquals("Press", listed.getName());
			// A new device that nothing reaches reports Offline, both in its listed properties and
			// through the JDF status call.
			assertEquals("Offline", listed.getPropertiesEx().get(DEV_TDevice.sPropEx_STATE));
			assertEquals("Offline", dev.getJDFDeviceStatus(listed).get(DEV_TDevice.sPropEx_STATE));

			listed.setName("Press 2");
			// Returns 1 for the one device updated.
			assertEquals(1, dev.updateDevice(listed));
			assertEquals("Press 2", dev.findDeviceByID(idp.getId()).getName());
			dev.removeDevice("CDI", cdi.getId());
			assertNull(dev.findDeviceByID(cdi.getId()));
			// Three devices before, minus the removed imager, leaves 2.
			assertEquals(2, dev.listDevices(null, true).size());
		}
		finally
		{
			dev.CancelConnection();
			cfs.CancelConnection();
		}
	}

	@Test
	public void clearsADescription() throws Exception
	{
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartCFS().StartEventBroker().StartServer(DEV_TDeviceServer.sServerName, DEV_TDeviceServer.class.getName());
		DEV_TProxy dev = new DEV_TProxy(StubProcesses.sHost);
		try
		{
			DEV_TDevice press = Device("HPIDP", "Press");
			press.setDescription("Hall 2");
			// The returned device is kept, because only it carries the id used below.
			press = dev.addDevice(press);

			// Clearing the field must reach the server: after the update it reads back as null,
			// not as "Hall 2".
			press.setDescription(null);
			assertEquals(1, dev.updateDevice(press));
			assertNull(dev.findDeviceByID(press.getId()).getDescription());
		}
		finally
		{
			dev.CancelConnection();
		}
	}

	@Test
	public void removesAJobFromAnImagerAsARemoval() throws Exception
	{
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartCFS().StartEventBroker().StartServer(DEV_TDeviceServer.sServerName, DEV_TDeviceServer.class.getName());
		DEV_TProxy dev = new DEV_TProxy(StubProcesses.sHost);
		try
		{
			// no imager is reached from here: the stand-in refuses the command it was sent
			dev.removeJobDeviceCDI("cdi1", "job1");
			fail("no imager is reached from here");
		}
		catch (Exception e)
		{
			// String.valueOf turns a null message into "null", so a failure without a message
			// fails the assertion instead of throwing a NullPointerException; the message must
			// name the command that was sent.
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("CMD_CDIRMJOB2"));
		}
		finally
		{
			dev.CancelConnection();
		}
	}
}
