/*
 * Startup entry point for a software-update window. main creates the singleton and runs init on
 * the Swing event thread with invokeAndWait, then queues start with invokeLater, so the update
 * begins only after init has finished and the dialog is visible. init reads nine fixed positional
 * arguments plus a trailing launch command, sets the default locale, loads localization and the
 * look and feel, then builds the update dialog. start depends on the dialog that init creates.
 */
package com.dorviza.server.softwareupdate.appl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SU_TApplication {

	private static SU_TApplication sInstance;

	private SU_TUpdateDialog iUpdateDialog;

	/**
	 * Standard output and error are redirected into a log file before the first log call below.
	 */
	public SU_TApplication() {
		SU_TLogger.initialize();
		SU_TUtils.logInfo("Creating SU_TApplication");
	}

	/**
	 * Argument order is app name, locale, server host, license flag, port, 32-bit flag, client app
	 * folder, classes folder, bin folder. Fewer than nine arguments throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException; both
	 * reach the catch in main.
	 */
	public void init(String[] inArguments) throws Exception {
		SU_TUtils.logInfo("Initializing SU_TApplication");
		SU_TUtils.logInfo("Current Version: " + BG_TBuildInfo.GetMajorVersion() + " build " + BG_TBuildInfo.GetBuildNumber());

		String lClientAppName = inArguments[0];
		String lClientLocale = inArguments[1];
		String lServerHost = inArguments[2];
		String lAcceptLicense = inArguments[3];
		int lServerPort = Integer.parseInt(inArguments[4]);
		String lEnforce32Bit = inArguments[5];
		File lClientAppFolder = new File(inArguments[6]);
		File lClassesFolder = new File(inArguments[7]);
		File lBinFolder = new File(inArguments[8]);
		String[] lLaunchClientAppCmd = getLaunchClientAppCommand(inArguments);

		SU_TUtils.logInfo("Client App name: " + lClientAppName);
		SU_TUtils.logInfo("Client App locale: " + lClientLocale);
		SU_TUtils.logInfo("Server host: " + lServerHost);
		SU_TUtils.logInfo("Client app folder: " + lClientAppFolder);
		SU_TUtils.logInfo("Classes folder: " + lClassesFolder);
		SU_TUtils.logInfo("Bin folder: " + lBinFolder);
		SU_TUtils.logInfo("Launch client app command: " + Arrays.toString(lLaunchClientAppCmd));

		Locale lClientLoc = Locale.getDefault();
		// "nl_NL" gives language "nl" and country "NL", and any third part is ignored; "de" gives
		// a language-only locale.
		String[] lLocParts = lClientLocale.split("_");
		if (lLocParts.length >= 2)
			lClientLoc = new Locale(lLocParts[0], lLocParts[1]);
		else if (lLocParts.length == 1) {
			lClientLoc = new Locale(lLocParts[0]);
		}
		// Setting the JVM default here means later lookups that use the default locale follow the
		// client's locale.
		Locale.setDefault(lClientLoc);

		Loc.addDatabase("softwareupdate");
		setLookAndFeel();

		// Both flags are true only for the exact string "1"; any other value counts as false.
		iUpdateDialog = new SU_TUpdateDialog(lClientAppName, lServerHost, "1".equals(lAcceptLicense), lServerPort, "1".equals(lEnforce32Bit), lClientAppFolder, lClassesFolder, lBinFolder, lLaunchClientAppCmd);
		iUpdateDialog.setVisible(true);
	}

	public void start() {
		SU_TUtils.logInfo("Starting SU_TApplication");
		iUpdateDialog.startUpdate();
	}

	public static void main(final String[] inArguments) {

		// initialize swing
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						// initialize main singleton
						sInstance = new SU_TApplication();
						sInstance.init(inArguments);
					} catch (Exception e) {
						e.printStackTrace();
						// Any init failure shows a translated error dialog and ends the process
						// with status 0, so start is never run.
						Msg.error((Component) null, Loc.translate("su.fatalerror.message", e.toString()), e);
						System.exit(0);
					}
				}
			});
		} catch (InterruptedException e) {
			SU_TUtils.logError(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			SU_TUtils.logError(e.getMessage(), e);
		}

		// Do the rest in the GUI thread because we need it there for all the
		// swing objects
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// This runs after invokeAndWait has returned, so the dialog already exists when
				// start uses it.
				sInstance.start();
			}
		});

	}

	private String[] getLaunchClientAppCommand(String[] inArguments) {
		List<String> lCmdList = new ArrayList<String>();
		// Arguments from index 9 onward form the launch command. With exactly nine arguments, the
		// command is an empty array.
		for (int i = 9; i < inArguments.length; i++) {
			lCmdList.add(inArguments[i]);
		}
		return lCmdList.toArray(new String[0]);
	}

	private void setLookAndFeel() {
		try {
			String lKeyForSystemLAF = UIManager.getSystemLookAndFeelClassName();

			UIManager.setLookAndFeel(lKeyForSystemLAF);

			// On the Windows system look and feel, text areas take the label font.
			if (lKeyForSystemLAF.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
				UIManager.put("TextArea.font", UIManager.getFont("Label.font"));
			}

		} catch (Exception e) {
			// A failure here is only logged, and Swing keeps its current look and feel.
			SU_TUtils.logError(e.getMessage(), e);
		}
	}
}
