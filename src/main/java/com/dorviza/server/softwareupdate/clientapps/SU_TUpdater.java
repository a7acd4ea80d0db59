/*
 * Launches the separate Software Update program that replaces the client app. softwareupdate.jar
 * is first copied into a fresh temporary directory. Its arguments are fixed: app name, locale,
 * host, tunneling flag, port, HTTPS flag, app, classes and bin folders, then the command that
 * relaunches the client app. On macOS the java command is built as a single shell string and run
 * through AppleScript with administrator privileges. Elsewhere it is run through cmd /c with the
 * temporary directory as the working directory. The result is true only if the launch step
 * completes, and on macOS only if the script also returns "true". Any exception gives false.
 */
package com.dorviza.server.softwareupdate.clientapps;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.gen.utlos.OS_TOSXUtils;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.server.softwareupdate.appl.SU_TUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class SU_TUpdater {
	private String iClientAppName;

	private String iServerHost;

	private boolean iTunneling;

	private String[] iLaunchClientAppCommand;

	public SU_TUpdater(String clientAppName, String serverHost, boolean tunneling, String[] launchClientAppCommand) {
		this.iClientAppName = clientAppName;
		this.iServerHost = serverHost;
		this.iTunneling = tunneling;
		this.iLaunchClientAppCommand = launchClientAppCommand;
	}

	/**
	 * @return true if the Software Update application started, false otherwise.
	 */
	public boolean startUpdate() {
		// Stays false unless a branch reaches its own success assignment.
		boolean startSuccess = false;
		try {
			System.out.println("Starting the Software Update application to update the " + iClientAppName
					+ " application...");
			// createTempFile reserves a unique name; deleting the file and then calling mkdir
			// turns that name into an empty directory.
			File tempDirFile = File.createTempFile("softwareupdate", "");
			tempDirFile.delete();
			tempDirFile.mkdir();

			File softwareUpdateJar = new File(SU_TClientAppUtils.getClassesFolder(), "softwareupdate.jar");
			// Both branches expect the copy at tempDir/softwareupdate.jar, and the launched
			// program runs that copy.
			SU_TUtils.copyFile(softwareUpdateJar, tempDirFile);

			// These defaults apply under tunneling; only without tunneling are port and HTTPS read
			// from the host's settings.
			int serverPort = 9000;
			boolean useHTTPS = false;
			if (!iTunneling) {
				SU_TWorkspacesSettings workspacesSettings = SU_TWorkspacesSettings.get(iServerHost);
				serverPort = workspacesSettings.getPort();
				useHTTPS = workspacesSettings.getUseHTTPS();
			}

			if (BG_TSystem.MAC_OS_X) {
				String command = "";
				// path to Pilot.icns
				File iconFile = new File(SU_TClientAppUtils.getClientAppFolder(), "Pilot "
						+ BG_TBuildInfo.GetVersionLabel() + ".app/Contents/Resources/Pilot.icns");
				// specify the java command to start the Software Update application with
				if (BG_TSystem.JRE6 || BG_TSystem.JRE7 || BG_TSystem.JRE8) {
					// Java 6 to 8 use the bundled runtime's jre/bin layout. Other versions use bin
					// directly, and a shell assignment prefix sets AWT_FORCE_HEADFUL for that java
					// process only.
					command += shellQuote(SU_TClientAppUtils.getClassesFolder().getAbsolutePath()
							+ "/../jre/Contents/Home/jre/bin/java") + " ";
				} else {
					command += "AWT_FORCE_HEADFUL=true " + shellQuote(SU_TClientAppUtils.getClassesFolder().getAbsolutePath()
							+ "/../jre/Contents/Home/bin/java") + " ";
				}
				// Every variable value goes through shellQuote, so spaces or quotes in paths and
				// names still reach java as single arguments.
				command = command + "-Xdock:name=" + shellQuote(Loc.translate("su.title")) + " ";
				if (iconFile.exists()) {
					command = command + "-Xdock:icon=" + shellQuote(iconFile.getAbsolutePath()) + " ";
				}
				command = command + "-DSU_LOGDIR=" + shellQuote(System.getProperty("user.home") + "/Library/Logs/Esko") + " ";
				command = command + "-Djava.awt.headless=false ";
				command = command + "-jar ";
				command = command + shellQuote(tempDirFile.getAbsolutePath() + "/softwareupdate.jar") + " ";
				command = command + shellQuote(iClientAppName) + " ";
				command = command + shellQuote(Locale.getDefault().toString()) + " ";
				command = command + shellQuote(iServerHost) + " ";
				command = command + shellQuote(iTunneling ? "1" : "0") + " ";
				command = command + shellQuote(String.valueOf(serverPort)) + " ";
				command = command + shellQuote(useHTTPS ? "1" : "0") + " ";
				command = command + shellQuote(SU_TClientAppUtils.getClientAppFolder().getAbsolutePath()) + " ";
				command = command + shellQuote(SU_TClientAppUtils.getClassesFolder().getAbsolutePath()) + " ";
				command = command + shellQuote(SU_TClientAppUtils.getBinFolder().getAbsolutePath()) + " ";
				// Each relaunch argument is quoted separately and kept in order after the fixed
				// positional arguments.
				for (int i = 0; i < iLaunchClientAppCommand.length; i++) {
					command = command + shellQuote(iLaunchClientAppCommand[i]) + " ";
				}
				// discard the output and run in the background so the shell script returns right away
				command = command + "> /dev/null ";
				command += "2>&1 &";

				// The shell command is embedded in an AppleScript string literal. Backslashes are
				// doubled before quotes are escaped, because the reverse order would double the
				// backslashes added for quotes. Example: a"b becomes a\"b.
				String script = "try\n";
				script += "do shell script \"" + command.replace("\\", "\\\\").replace("\"", "\\\"")
						+ "\" with administrator privileges\n";
				script += "return \"true\"\n";
				// Only error -128, the user cancelling the privilege prompt, becomes "false"; the
				// script handles no other error.
				script += "on error number -128\n";
				script += "return \"false\"\n";
				script += "end try";

				System.out.println(script);
				Object result = null;
				if (BG_TSystem.JRE6 || BG_TSystem.JRE7 || BG_TSystem.JRE8) {
					ScriptEngine engine = new ScriptEngineManager().getEngineByName("AppleScriptEngine");
					if (engine == null) {
						throw new Exception("Script engine for AppleScriptEngine not found");
					}
					result = engine.eval(script);
				} else {
					OS_TOSXUtils utils = new OS_TOSXUtils();
					// The element at index 2 of the returned array is taken as the script's
					// result.
					result = utils.ExecOsaScript(script)[2];
				}
				if ("false".equals(result)) {
					System.out.println("Starting the Software Update application to update the " + iClientAppName
							+ " application was cancelled by the user.");
				} else {
					System.out.println("Starting the Software Update application to update the " + iClientAppName
							+ " application done.");
				}
				// Only an exact "true" counts as success; null or any other value gives false,
				// even though the log above says "done".
				startSuccess = "true".equals(result);
			} else {
				String sunBootLibraryPath = System.getProperty("sun.boot.library.path");
				// javaw.exe from the running JRE's boot library folder is preferred; otherwise
				// "java" is resolved from the PATH.
				File javawFile = new File(sunBootLibraryPath, "javaw.exe");
				// append the java command line
				List<String> cmdarray = new ArrayList<String>();
				cmdarray.add("cmd");
				cmdarray.add("/c");
				// This lone quote token, together with the one added after the last argument,
				// wraps the java command line passed to cmd /c.
				cmdarray.add("\"");
				if (javawFile.exists()) {
					cmdarray.add(javawFile.getAbsolutePath());
				} else {
					cmdarray.add("java");
				}
				cmdarray.add("-jar");
				// A relative name, resolved against tempDirFile, the working directory given to
				// exec.
				cmdarray.add("softwareupdate.jar");
				cmdarray.add(iClientAppName);
				cmdarray.add(Locale.getDefault().toString());
				cmdarray.add(iServerHost);
				cmdarray.add(iTunneling ? "1" : "0");
				cmdarray.add(String.valueOf(serverPort));
				cmdarray.add(useHTTPS ? "1" : "0");
				cmdarray.add(SU_TClientAppUtils.getClientAppFolder().getAbsolutePath());
				cmdarray.add(SU_TClientAppUtils.getClassesFolder().getAbsolutePath());
				cmdarray.add(SU_TClientAppUtils.getBinFolder().getAbsolutePath());
				cmdarray.addAll(Arrays.asList(iLaunchClientAppCommand));
				cmdarray.add("\"");

				System.out.println(cmdarray);

				String[] cmdarray2 = cmdarray.toArray(new String[0]);

				// exec does not wait, so success here only means the process was started, not that
				// the update worked.
				Runtime.getRuntime().exec(cmdarray2, null, tempDirFile);
				System.out.println("Starting the Software Update application to update the " + iClientAppName
						+ " application done.");
				startSuccess = true;
			}
		} catch (Exception e) {
			System.out.println("Starting the Software Update application to update the " + iClientAppName
					+ " application failed.");
			e.printStackTrace();
		}
		return startSuccess;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). Example: it's becomes 'it'\''s'. A null value becomes the text null.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
