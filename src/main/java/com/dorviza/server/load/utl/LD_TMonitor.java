/*
 * Launches a Swing monitor for a server chosen by the user. main sets up log4j, parses the
 * arguments and reads an optional default server from a properties file. It then asks a selection
 * dialog for host, user and authentication proxy, and builds a TApp that checks the server with
 * one RPC call, starts a data capturer that feeds a summary, and shows the monitor frame. The main
 * thread blocks in waitUntilFinished until closing the window runs stop, which signals a shared
 * lock. Afterwards main logs out through the proxy, saves the per-user properties, may open a
 * logout URL in the browser, and exits.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBoxLayout;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TUser;
import com.dorviza.server.load.srv.LD_TProxy;

import java.awt.Desktop;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LD_TMonitor
{
	/**
	 * Stays null until main assigns it after SetupLog4j; PrintUsage logs through it, so
	 * parseCommandLine must run only after that assignment.
	 */
	private static Logger sLogger;

	public static void main(String[] args)
	{
		SetupLog4j(LD_TMonitor.class, "log4j_lb.properties");
		sLogger = Logger.getLogger(LD_TMonitor.class);

		TCmd lCmd = parseCommandLine(args);
		String lDefaultHost = null;

		BGM_TClient.SetClientIdentification("LoadMonitor");
		BGM_TClient.SetUserAgent(getMonitorUserAgent());
		// Kept if resolving the local host name throws; the value is added as a tag on the
		// authentication session below.
		String lHostName = "ItisI";
		try
		{
			lHostName = InetAddress.getLocalHost().getHostName();
		}
		catch (Throwable t) {}

		// The file named by the bg.properties system property only supplies bg.server as the
		// dialog's preselected server; a missing or unreadable file is logged and lDefaultHost
		// stays null.
		String lBGPropertiesLocation = System.getProperty("bg.properties");
		if (null != lBGPropertiesLocation)
		{
			FileInputStream lBIS = null;
			try
			{
				lBIS = new FileInputStream(new File(lBGPropertiesLocation));
				Properties lTempProps = new Properties();
				lTempProps.load(lBIS);

				lDefaultHost = lTempProps.getProperty("bg.server");
			}
			catch (Throwable t)
			{
				sLogger.error("Problem bg-properties: " + lBGPropertiesLocation, t);
			}
			finally
			{
				try
				{
					if (null != lBIS)
					{
						lBIS.close();
					}
				}
				catch (Throwable t) {}				
			}
		}
		Properties lProperties = new Properties();
		// Exactly one of the two keys reaches Loc: an explicit dev.dat.locale, or else the
		// computed client root.
		String lLocale = System.getProperty("dev.dat.locale");
		if (null != lLocale)
		{
			lProperties.setProperty("dev.dat.locale", lLocale);
		}
		else
		{
			String lClientRoot = BG_TUtils.CalcRoot(null);
			lProperties.setProperty("bg.client.root", lClientRoot);
		}										

		Loc.SetContextProperties(lProperties);
		Loc.addDatabase("applications");
		// The same object is handed to TApp and its monitor panel, and it is saved after the
		// session ends, so changes made during the run are written back to the user file.
		Properties lUsrProperties = getUsrProperties();
		TApp lApp = null;
		A_TProxy lAAProxy = null;
		String lHost = lCmd.host;
		URI lLogoutAtIdPUrl = null;
		try
		{
			if (lCmd.cmd.equals("view"))
			{
				A_TUser lUser = null;
				A_TProxy lAAProxyObj = null;
				String lSelectedHost = null;

				LD_TSelectServer lDialog = new LD_TSelectServer(null, lDefaultHost);
				BGUtilities.centerWindow(lDialog);

				lDialog.setVisible(true);
				// GetResult returns null when the dialog is cancelled; otherwise index 0 is the
				// host string, 1 the user and 2 the proxy, all cast without checks.
				Object[] lVal = lDialog.GetResult();
				lDialog.dispose();

				if (lVal == null)
				{
					System.exit(0);
				}

				lSelectedHost = (String) lVal[0];
				lUser = (A_TUser) lVal[1];
				lAAProxyObj = (A_TProxy) lVal[2];
				lAAProxy = lAAProxyObj;

				lAAProxyObj.setApplicationName("Load Monitor");
				lAAProxyObj.addTagToSession(lHostName);
				
				BGM_TAuthenticator lAuthenticator = lAAProxyObj.getAuthenticator();
				// When the proxy supplies an authenticator, the tunnel flag is set and the
				// authenticator is installed globally before TApp opens any server connection.
				if (null != lAuthenticator)
				{
					System.setProperty("bgm.usetunnel", "1");
					BGM_TAuthenticator.setInstance(lAuthenticator);
				}
				if (lSelectedHost != null && lSelectedHost.length() > 0)
				{
					lApp = new TApp(lSelectedHost, lUser, lAAProxyObj, lUsrProperties);
					File lRecFolder = lCmd.recFolder;
					// Without -recfolder the folder resolves to the named share if it exists, else
					// c:\Temp if c:\ exists, else <home>/Temp, each followed by a Recordings
					// subfolder; with no share and no c:\, the result is ~/Temp/Recordings.
					if (lRecFolder == null)
					{
						String lFolder = BG_TURL.FolderForShareName("AutomationEngineTmpFolder");
						File lTemp = lFolder != null ? new File(lFolder) : null;
						if (lTemp == null || !lTemp.exists())
						{
							File lFile = new File("c:\\");
							if (!lFile.exists())
							{
								lFile = new File(System.getProperty("user.home"));
							}
							lTemp = new File(lFile, "Temp");
							lTemp.mkdirs();
						}
						lRecFolder = new File(lTemp, "Recordings");
						if (!lRecFolder.exists())
						{
							lRecFolder.mkdirs();
						}
					}
					lApp.setRecordingFolder(lRecFolder);
					lApp.start();
				}
				else
				{
					System.exit(0);
				}
			}
			else if (lCmd.cmd.equals("help"))
			{
				PrintUsage();
			}
						
			// Blocks the main thread until stop runs from the window listener, while the UI keeps
			// running on the event thread.
			if (lApp != null)
			{
				lApp.waitUntilFinished();
			}
		}
		catch (Throwable t)
		{
			sLogger.error("exiting:", t);
			System.exit(3);
		}
		finally
		{
			if (lAAProxy != null)
			{
				// The logout URL is requested before logout() is called, but it is opened in the
				// browser only after the user properties have been saved.
				if (lApp.isLogoutAtIDP())
				{
					sLogger.info("Performing A_TProxy.getlogouturl...");
					try
					{
						String lTemp = lAAProxy.getLogoutUrl();
						lLogoutAtIdPUrl = new URI(lTemp);
					}					
					catch (Throwable t)
					{
						t.printStackTrace();
					}					
				}
				sLogger.info("Performing A_TProxy.logout...");
				try
				{
					lAAProxy.logout();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}

		saveUsrProperties(lUsrProperties);
		sLogger.info("app finished:");
		// Non-null only when the user properties hold LOGOUT@IDP=1 and the returned string parsed
		// as a URI.
		if (lLogoutAtIdPUrl != null)
		{
			try
			{
				Desktop.getDesktop().browse(lLogoutAtIdPUrl);
			}					
			catch (Throwable t)
			{
				t.printStackTrace();
			}					
		}
		// The frame is only hidden, never disposed, so an explicit exit is what ends the process.
		System.exit(0);
	}
	//------------------------------------------------------------
	private static void SetupLog4j(Class pClass, String pDefaultFileName)
	{
		// A log4j.configuration value that starts with "file:" is left for log4j's own startup
		// handling. A plain path to an existing file is rewritten as a file URI. Otherwise the
		// bundled /dat/log4j/<name> resource is loaded, and if that fails BasicConfigurator sets
		// up console logging.
		boolean lIsConfigured = false;
		String lConfigFile = System.getProperty("log4j.configuration");

		if (lConfigFile != null)
		{
			if (lConfigFile.startsWith("file:"))
			{
				lIsConfigured = true;
				// configuration is done by applying the property at startup
			}
			else
			{
				File lFile = new File(lConfigFile);
				if (lFile.exists())
				{
					Properties lProps = System.getProperties();
					lIsConfigured = true;
					lProps.put("log4j.configuration", lFile.toURI().toASCIIString());
				}
			}
		}

		if (lIsConfigured == false)
		{
			try
			{
				Properties lProperties = new Properties();
				lProperties.load(pClass.getResourceAsStream("/dat/log4j/" + pDefaultFileName));
				PropertyConfigurator.configure(lProperties);
			}
			catch (Throwable t)
			{
				BasicConfigurator.configure();
			}
		}
	}
	//------------------------------------------------------------

	static class TCmd
	{
		/**
		 * Defaults: cmd "view", host from the bg.server system property or "localhost", and a null
		 * recFolder, which makes main compute one.
		 */
		String cmd = "view";
		String host = "localhost";
		File recFolder = null;
		TCmd()
		{
			host = System.getProperty("bg.server", "localhost");
		}

	}

	private static TCmd parseCommandLine(String[] args)
	{
		TCmd lCmd = new TCmd();
		// Each option takes "-opt=value" or "-opt value", and the branches are tested in order, so
		// "-cmd=help" is matched by the first branch. Unknown arguments are ignored. Example:
		// "-host srv1 -recfolder /tmp/r" gives host srv1, recFolder /tmp/r and cmd view.
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].startsWith("-cmd="))
			{
				lCmd.cmd = args[i].substring(5);
			}
			else if (args[i].equalsIgnoreCase("-cmd"))
			{
				lCmd.cmd = args[++i];
			}
			else if (args[i].endsWith("help"))
			{
				lCmd.cmd = "help";
			}
			else if (args[i].startsWith("-recfolder="))
			{
				lCmd.recFolder = new File(args[i].substring(11));
			}
			else if (args[i].equalsIgnoreCase("-recfolder"))
			{
				lCmd.recFolder = new File(args[++i]);
			}
			else if (args[i].startsWith("-host="))
			{
				lCmd.host = args[i].substring(6);
			}
			else if (args[i].equalsIgnoreCase("-host"))
			{
				lCmd.host = args[++i];
			}
			else if (args[i].indexOf("help") >= 0)
			{
				PrintUsage();
			}
		}

		// PrintUsage exits the JVM, so these checks mean the command returned to main is always
		// "view".
		if (lCmd.cmd == null)
		{
			PrintUsage();
		}
		if ("help".equalsIgnoreCase(lCmd.cmd))
		{
			PrintUsage();
		}
		
		if (!"view".equals(lCmd.cmd))
		{
			PrintUsage();
		}
		return lCmd;
	}

	/**
	 * Logs the usage text and terminates with status 0, so a caller never continues past this
	 * call.
	 */
	public static void PrintUsage()
	{
		sLogger.info("");
		sLogger.info("  -help");
		sLogger.info("  [-cmd view] [-recfolder <folder>] [-host <host>]");
		sLogger.info("");
		System.exit(0);
	}

	private static Border DEFAULT_LABEL_BORDER;

	/**
	 * macOS and the Windows 7 look-and-feel get plain 5-pixel horizontal padding; any other
	 * platform gets the same padding inside a lowered etched frame.
	 */
	static
	{
		if (BG_TSystem.MAC_OS_X)
		{
			DEFAULT_LABEL_BORDER = new EmptyBorder(0, 5, 0, 5);
		}
		else if (BG_TSystem.useWindows7LookAndFeel())
		{
			DEFAULT_LABEL_BORDER = new EmptyBorder(0, 5, 0, 5);
		}
		else
		{
			DEFAULT_LABEL_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}
	}
	
	/**
	 * One monitoring session. start builds the UI, stop tears it down from the window listener,
	 * and waitUntilFinished waits on iLock until iStopped is set.
	 */
	private static class TApp
	{
		private String iHost;
		private A_TProxy iAAProxy;
		private A_TUser iUser; 
		private Properties iProperties;
		private boolean iTunneled;
		private LD_TRecordingHandler iRecordingHandler;
		private LD_TSummary iSummary;
		private LD_TDataCapturer iDataCapturer;
		private boolean iStopped = false;
		private Object iLock = new Object();
					
		TApp(String pHost, A_TUser pUser, A_TProxy pAAProxy, Properties pProperties)
		{
			iHost = pHost;
			iUser = pUser;
			iAAProxy = pAAProxy;
			iProperties = pProperties;

			// Uses the same authenticator test as main; it only decides whether the "(Tunneled)"
			// label is shown.
			iTunneled = pAAProxy.getAuthenticator() != null;

			iSummary = new LD_TSummary();
			iRecordingHandler = new LD_TRecordingHandler(iHost);
			iRecordingHandler.setSummary(iSummary);			
		}
		
		void setRecordingFolder(File pRecFolder)
		{
			iRecordingHandler.setFolder(pRecFolder);
		}
		
		boolean isLogoutAtIDP()
		{
			// Only the exact string "1" read from the user properties file enables the logout
			// step.
			Object lValue = iProperties.get("LOGOUT@IDP");
			return "1".equals(lValue);
		}
		
		private void checkConnectivity()
		{
			LD_TProxy lProxy = null;
			try
			{
				// Makes one SysInfo call and prints each key and value to standard output. On any
				// failure it shows an error dialog with a localized login-failed message and exits
				// with status 1.
				lProxy = new LD_TProxy(iHost);
				Hashtable lInfo = lProxy.SysInfo();
				Iterator lIter = lInfo.keySet().iterator();
				while(lIter.hasNext())
				{
					String lKey = (String) lIter.next();
					System.out.println(lKey + " : " + lInfo.get(lKey));
				}
			}
			catch (Throwable t)
			{
				sLogger.fatal("Problem doing rpc-calls towards " + iHost, t);

				BG_TAlertDialog lDialog = new BG_TAlertDialog(null);
				lDialog.setIcon(UIManager.getIcon("OptionPane.errorIcon"));

				String lUserName  = iUser != null ? iUser.getName() : "?";
				String lMessage = Loc.translate("applications.logon.error.LOGIN_FAILED", lUserName);
				lDialog.setMessage(lMessage);
				// The exception's message is itself used as the translation key.
				lMessage = Loc.translate(t.getMessage());
				lDialog.setInfo(lMessage);

				lDialog.getYesButton().setVisible(true);

				lDialog.pack();
				lDialog.setLocationRelativeTo(null);
				lDialog.setVisible(true);
				System.exit(1);
			}
			finally
			{
				if (lProxy != null)
				{
					lProxy.CancelConnection();
				}
			}
		}
		
		void start()
		{
			// The connectivity check runs first, so an unreachable server ends the process before
			// any UI is built.
			checkConnectivity();

			LD_TMonitorPanel lMonitorPanel = new LD_TMonitorPanel(iProperties);
			lMonitorPanel.setSummary(iSummary);
			lMonitorPanel.setRecordingHandler(iRecordingHandler);

			iDataCapturer = new LD_TDataCapturer(iHost, iAAProxy);				

			// The summary is registered as a listener before Start, so it receives events from the
			// first capture.
			iDataCapturer.addEventListener(iSummary);

			lMonitorPanel.setDataCapturer(iDataCapturer);

			iDataCapturer.Start();
			
			lMonitorPanel.Recall();

			JPanel lInfoPanel = new JPanel();
			lInfoPanel.setLayout(new BG_TLineBoxLayout());
			BG_TLineBox lLeft = new BG_TLineBox();
			lLeft.add(new JLabel("Server: "));
			lLeft.add(new JLabel(iHost));

			if (iTunneled) 
			{
				lLeft.add(new JLabel(" (Tunneled) "));
			}

			BG_TLineBox lRight = new BG_TLineBox();
			lRight.add(new JLabel("User: "));
			if (iUser != null)
			{
				lRight.add(new JLabel(iUser.getName()));
				lRight.add(new JLabel(" (" + (iUser.isAdmin() ? "admin" : "user") + ") "));
			}
			lLeft.setBorder(DEFAULT_LABEL_BORDER);
			lRight.setBorder(DEFAULT_LABEL_BORDER);

			lInfoPanel.add(lLeft);
			lInfoPanel.add(lRight);

			JFrame lFrame = new JFrame();
			// The string arguments are BorderLayout constraints for the default content pane.
			lFrame.getContentPane().add("Center", lMonitorPanel);

			lFrame.getContentPane().add("South", lInfoPanel);
			lFrame.addWindowListener(new WindowClosingListener());

			JMenu[] lMenus = lMonitorPanel.getJMenus();

			JMenuBar lMenuBar = new JMenuBar();
			for (int i = 0; i < lMenus.length; i++)
			{
				lMenuBar.add(lMenus[i]);
			}
			lFrame.setJMenuBar(lMenuBar);

			lFrame.pack();
			BGUtilities.centerWindow(lFrame);

			lFrame.setTitle("LoadBalancing-Monitor on " + iHost);
			lFrame.setVisible(true);			
		}
		
		void stop()
		{
			// Stops recording, detaches the summary's listener, and stops sampling and the
			// capturer. It then sets iStopped before notifying under iLock, which wakes
			// waitUntilFinished.
			if (iRecordingHandler != null)
			{
				iRecordingHandler.stopRecording(true);
			}
			iSummary.setListener(null);
			iSummary.stopSampling();
			if (iDataCapturer != null) 
			{
				iDataCapturer.Stop();
			}
			sLogger.info("LD_TMonitor stopped.");
			iStopped = true;
			synchronized (iLock)
			{
				iLock.notifyAll();
			}
		}

		private class WindowClosingListener extends WindowAdapter
		{
			public void windowClosing(WindowEvent e)
			{
				e.getWindow().setVisible(false);
				stop();
			}
		}
		
		void waitUntilFinished()
		{
			// The loop re-checks iStopped after every wake-up, so a spurious wake-up or an
			// interrupt, whose exception is swallowed, does not end the wait early.
			while(!iStopped)
			{
				synchronized(iLock)
				{
					try
					{
						iLock.wait();
					}
					catch(Throwable t)
					{
						
					}
				}
			}
		}
	}
	
	private static String getMonitorUserAgent()
	{
		String lProductName = BG_TBuildInfo.GetProductTreeName();
		String lBuildNumber = BG_TBuildInfo.GetBuildNumber();
		String lJVMVersion = System.getProperty("java.version");
		String lOSNameAndVersion = System.getProperty("os.name") + " " + System.getProperty("os.version");
		
		// Produces "<fixed prefix>/<tree>.<build> <client name> Java/<version> (<os name> <os
		// version>)", for example ending in "Java/17 (Linux 5.15)".
		StringBuilder lBuf = new StringBuilder();
		lBuf.append("EskoAutomationEngine").append("/").append(lProductName).append(".").append(lBuildNumber).append(" ");
		lBuf.append("LoadMonitor").append(" ");
		lBuf.append("Java").append("/").append(lJVMVersion);
		lBuf.append(" ");
		lBuf.append("(").append(lOSNameAndVersion).append(")");
		return lBuf.toString();
	}
	
	private static Properties getUsrProperties()
	{
		// A missing file yields empty Properties; a read error is printed and whatever was already
		// loaded is returned.
		Properties lProperties = new Properties();
		File lFile = getUsrPropertiesFile();
		if (lFile.exists())
		{
			try
			{
				lProperties.load(new FileInputStream(lFile));
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		return lProperties;
	}

	private static void saveUsrProperties(Properties pProperties)
	{
		File lFile = getUsrPropertiesFile();
		try
		{
			// Overwrites the whole file with the current properties and writes no header comment,
			// because the comment argument is null.
			pProperties.store(new FileOutputStream(lFile), null);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	private static File getUsrPropertiesFile()
	{
		// Creates ~/.ldmon on demand so that both loading and saving can assume the directory
		// exists.
		File lDir = new File(System.getProperty("user.home"),".ldmon");
		if (!lDir.exists())
		{
			lDir.mkdirs();
		}
		return new File(lDir, "ld_tmonitor");
	}
}
