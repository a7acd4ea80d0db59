// Starts, in one process, the stand-ins for the authentication server "AAServer" and the logon
// server "LogonServer" (not in the Java code), which share the users of stubs/logon/logon.properties
// and the sessions.
package com.ralletor.bg.stubs.logon;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Date;

/**
 * Starts the AAServer stand-in (LOGON_TAAServer), then the LogonServer stand-in
 * (LOGON_TLogonServer), each registered with the BGMD of this machine; both serve until the
 * process ends.
 * <p>
 * Start: {@code bin/stubs start LogonServer=com.ralletor.bg.stubs.logon.LOGON_TServers}, or
 * {@code bin/run com.ralletor.bg.stubs.logon.LOGON_TServers} with the BGMD stand-in running.
 * Arguments -Dname=value set properties: logon.settings (the settings file, default
 * stubs/logon/logon.properties).
 * </p>
 */
public final class LOGON_TServers
{
	private LOGON_TServers()
	{
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " " + s);
	}

	/** Waits up to 'millis' until the server has its instance from the BGMD (0: not registered). */
	static int WaitRegistered(BGM_TServer server, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (server.GetInstance() == 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		return server.GetInstance();
	}

	private static void Register(BGM_TServer server, String name) throws InterruptedException
	{
		server.Bind(name, new BG_TUInt32(BG_TUtils.ProcessID()));
		int inst = WaitRegistered(server, 15000);
		Print(inst > 0 ? "registered with the BGMD as " + name + "-" + inst + ", port " + server.Port()
				: name + " not registered with the BGMD (is it running?)");
		server.SetTimeOut(-1);
	}

	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			LOGON_TSettings settings = LOGON_TSettings.Load();
			Print("users from " + settings.GetFile() + ": " + settings.Users().size()
					+ "; licences: none (every licence question is answered: not licensed)");

			LOGON_TAAServer aa = new LOGON_TAAServer(settings);
			Register(aa, LOGON_TAAServer.sServerName);
			Thread aaLoop = new Thread(() -> {
				try
				{
					aa.EventLoop();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				Print(LOGON_TAAServer.sServerName + " stopped");
				System.exit(0);
			}, "AAServer-EventLoop");
			aaLoop.setDaemon(true);
			aaLoop.start();

			LOGON_TLogonServer logon = new LOGON_TLogonServer(settings);
			Register(logon, LOGON_TLogonServer.sServerName);
			logon.EventLoop();
			Print(LOGON_TLogonServer.sServerName + " stopped");
			System.exit(0);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
