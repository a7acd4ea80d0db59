/*
 * Runs a diagnostics client in its own frame. main sets the client identity, checks the options
 * and hands a new applet to BG_TAppletFrame. When not run as an applet, init asks for a server and
 * exits if the choice is cancelled. If a logon proxy comes back, init installs its authenticator
 * for services and client connections and starts a keep-alive that touches the session every five
 * minutes. init then builds the main panel for the host and puts its menus on the applet, or on
 * the enclosing JFrame on Mac. start and stop forward to the panel, and destroy logs out and frees
 * the content pane.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TApplet;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.mail.M_TMailSendMgr;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.server.auth.clt.A_TProxy;

import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.ComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * Diagnostics applet: lets the user select a server, logs on and shows the diagnostics main panel.
 */
public class BGM_TApplet extends BG_TApplet implements Msg.IActiveWindowMgr
{
	/**
	 * Only reported through getParameterInfo; nothing shown here reads its value.
	 */
	private static final String sPARAM_BGColor                   = "bgcolor";

	/**
	 * Matched as a prefix, so both "--host" and "--host=xxx" pass the option loop.
	 */
	private static final String sPARAM_HOST                      = "--host";

	private BGM_TMainPanel iMainPanel;

	private A_TProxy iLogonProxy;

	/**
	 * Holds one daemon thread while a logon session is kept alive.
	 */
	private ScheduledExecutorService iKeepSessionAliveService;

    public static void main(String[] args)
    {
        BGM_TClient.SetClientIdentification("Diagnostics");
        BGM_TClient.SetUserAgent("Diagnostics");
        // The array returned by CatchProperties replaces args, so the option loop and the frame
        // both see only that array.
        args = PropertyCatcher.CatchProperties(args);
        int i = 0;
        while (i < args.length)
        {
            String uArgs = args[i++];
            // An argument starting with --host is let through. Any other argument, "--help"
            // included, reaches PrintUsage, which exits the process, so no frame is shown.
            if (uArgs.startsWith(sPARAM_HOST)) {}
            else if (uArgs.startsWith("--help"))
            {
                PrintUsage();
            }
            else
            {
                PrintUsage();
            }
        }
        BG_TAppletFrame aFrame = new BG_TAppletFrame("bgm.title.MON", new BGM_TApplet(), args, "f_fdiagnicon");
        aFrame.Show();
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralletor.bg.core.server.ui.Message.Msg.IActiveWindowMgr#GetActiveWindow()
	 */
	public Window GetActiveWindow()
	{
		// Follows the main panel up to its window; before init creates the panel, the field is
		// still null.
		Window sResult = BGUtilities.WindowForComponent(iMainPanel);
		return sResult;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.applet.Applet#init()
	 */
	public void init()
	{
		// Registered before the dialog title below is translated.
		Loc.addDatabase("bgm");

		// Determine the host name:
		Frame aParentFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
		String aHost = null;

		// As an applet, aHost stays null and the main panel is built with a null host.
		if (!isApplet())
		{
			// Make this the 'current' logon parameters:
			Object[] aPreviousData = BGUtilities.GetPreviousLogonData();
			// Only the first element of the previous logon data is used, as the list of earlier
			// logons offered in the dialog.
			ComboBoxModel aPreviousLogons = (ComboBoxModel) aPreviousData[0];

			BGM_TSelectServer loginDialog = new BGM_TSelectServer(aParentFrame, aPreviousLogons);
			loginDialog.setTitle(Loc.translate("bgm.title.MON"));
			loginDialog.setLocationRelativeTo(null);
			loginDialog.setVisible(true);

			aHost = loginDialog.getHost();

			// Server selection was cancelled:
			if (aHost == null)
			{
				// Exits the JVM with status 0, so no panel or menu is ever built.
				System.exit(0);
			}
			// With a null proxy, no authenticator is installed, no keep-alive runs and destroy
			// skips the logout.
			iLogonProxy = loginDialog.getLogonProxy();
			if (iLogonProxy != null)
			{
				// Make sure that services know where to authenticate:
				BGM_TAuthenticator.setInstance(iLogonProxy.getAuthenticator());
				// Make sure that client connections know where to
				// authenticate:
				UserInfo.setAuthenticateServer(iLogonProxy);
				// Make sure that session is alive:
				scheduleSessionAliveService();
			}
			// Called whether or not a logon proxy was obtained.
			setServerHost(aHost);
		}

		iMainPanel = new BGM_TMainPanel(aHost);
		getContentPane().add("Center", iMainPanel);
		// The panel is already in the content pane when its init runs, and its menus are read only
		// afterwards.
		iMainPanel.init();

		// initialise menu
		JMenu[] aMenu = iMainPanel.GetJMenus(true);
		JMenuBar aJMenuBar = new JMenuBar();
		for (int ii = 0; ii < aMenu.length; ii++)
			aJMenuBar.add(aMenu[ii]);

		JFrame jFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);

		if (!BG_TUtils.RunningOnMac())
		{
			this.setJMenuBar(aJMenuBar);
		}
		else
		{
			// On Mac the menu bar goes on the enclosing JFrame instead of the applet.
			jFrame.setJMenuBar(aJMenuBar);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.applet.Applet#start()
	 */
	public void start()
	{
		// Does nothing if init has not yet created the panel.
		if (iMainPanel != null)
		{
			iMainPanel.start(true);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.applet.Applet#stop()
	 */
	public void stop()
	{
		if (iMainPanel != null)
		{
			iMainPanel.Stop();
		}
		// The mail sender is stopped even when no panel exists.
		M_TMailSendMgr.StopIt();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.applet.Applet#destroy()
	 */
	public void destroy()
	{
		try
		{
			if (iLogonProxy != null)
			{
				iLogonProxy.logout();
			}
		}
		catch (Exception e)
		{
			// A failed logout is only printed, so the content pane below is still freed.
			e.printStackTrace();
		}
		BG_TFree.BGFree(getContentPane());
	}

	// -----------------------------------------------------------------------------------
	// Methods Context and Parameter information
	// -----------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 *
	 * @see java.applet.Applet#getAppletInfo()
	 */
	public String getAppletInfo()
	{
		return "Name: BGM_TApplet\r\n" + "Author: ABC\r\n" + "Diagnostics";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.applet.Applet#getParameterInfo()
	 */
	public String[][] getParameterInfo()
	{
		String[][] aInfo = { { sPARAM_BGColor, "String", "Background Color" } };

		return aInfo;
	}

	private void scheduleSessionAliveService()
	{
		if (iKeepSessionAliveService != null)
		{
			// Shuts down any earlier scheduler first, so repeated calls leave a single keep-alive
			// thread.
			iKeepSessionAliveService.shutdownNow();
			iKeepSessionAliveService = null;
		}
		iKeepSessionAliveService = Executors.newScheduledThreadPool(1, new KeepSessionAliveThreadFactory());
		// The first touch comes 5 minutes after scheduling, then one every 5 minutes.
		iKeepSessionAliveService.scheduleAtFixedRate(new KeepSessionAliveWorker(), 5, 5, TimeUnit.MINUTES); // 5 minutes
	}

	private void shutdownSessionAliveService()
	{
		try
		{
			if (iKeepSessionAliveService != null)
			{
				iKeepSessionAliveService.shutdownNow();
				iKeepSessionAliveService = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void sessionExpired(Exception pE)
	{
		// Once the session is treated as expired, no further touches are sent.
		shutdownSessionAliveService();
	}

	private class KeepSessionAliveWorker implements Runnable
	{
		public void run()
		{
			try
			{
				if (iLogonProxy != null)
				{
					iLogonProxy.touch();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Runs on the scheduler's own thread, so shutdownNow cancels every later run after
				// the first failed touch.
				sessionExpired(e);
			}
		}
	}

	private static class KeepSessionAliveThreadFactory implements ThreadFactory
	{
		public Thread newThread(Runnable pR)
		{
			Thread sThread = new Thread(pR, "LogonSession-KeepAlive");
			// Daemon, so the keep-alive thread does not keep the JVM running after the frame ends.
			sThread.setDaemon(true);
			return sThread;
		}
	}

	private static void PrintUsage()
	{
		System.out.println("Usage: <options>");
		System.out.println("Possible options:");
		System.out.println("--host=xxx  ");
		System.out.println("--help");
		System.exit(0);
	}

}
