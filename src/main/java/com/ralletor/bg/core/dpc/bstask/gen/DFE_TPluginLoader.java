package com.ralletor.bg.core.dpc.bstask.gen;

import com.ralletor.bg.core.dpc.bstask.api.DFE_IDfeInfoPanel;
import com.ralletor.bg.core.dpc.bstask.api.DFE_IPressInfoPanel;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.utl.pluginclassloader.PluginClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to load a DFE plug-in (jar) that resides on a
 * UNC share. The share is first mounted as a network disk and the plug-in jar
 * is then loaded with a {@link PluginClassLoader}.
 * <p>
 * The way it works is as follows:
 * <ul>
 * <li>On Windows, the NET USE command is used to mount the UNC share as a
 * network disk, using the username/password that is passed to the constructor.
 * <li>On Mac, the mounting of the network disk is done using mount -t smbfs
 * from the command line, by passing it username and password that are passed to
 * the constructor of this class.
 * </ul>
 * 
 */
public final class DFE_TPluginLoader implements BG_IFreeable {
	private static final Logger sLogger = LoggerFactory.getLogger(DFE_TPluginLoader.class);

	/**
	 * These are plain strings handed to the PluginClassLoader. The compiler does not check them,
	 * so a renamed or new DFE API interface must be updated here by hand.
	 */
	private static final String[] sDfeInterfaces = { "com.ralletor.bg.core.dpc.bstask.api.DFE_IDfeInfoPanel",
			"com.ralletor.bg.core.dpc.bstask.api.DFE_IPressInfoPanel", "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent2", "com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent3",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IUpdateEvent", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent2",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IEventListener", "com.ralletor.bg.core.dpc.dfe_api.DFE_IEventListener2",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEvent", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressStatusEvent",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IPressSubstrateEvent",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEventListener",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IConnectionListener",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory", "com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory2",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory3", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler4", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler5",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler6", "com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler7",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate", "com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy2", "com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate", "com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRGrid",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider", "com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider3",
			"com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider4" };

	/**
	 * Classes the plugin jar must provide. They are created by name through the plugin class
	 * loader.
	 */
	private static final String sDfeInfoPanelClassName = "com.ralletor.bg.core.dpc.bstask.dfe.DFE_TDfeInfoPanel";
	private static final String sPressInfoPanelClassName = "com.ralletor.bg.core.dpc.bstask.dfe.DFE_TPressInfoPanel";
	private static final String sDfeHandlerFactoryClassName = "com.ralletor.bg.core.dpc.dfe_api.DFE_TDfe";

	private URL iPluginJarUrl = null;
	private PluginClassLoader iClassLoader = null;
	private Class<?> iBGMClient = null;

	private JarURLConnection iBSPluginJarConnection = null;

	/**
	 * 
	 * @param pluginJarUrl
	 *            The url of the jar file that must be loaded
	 * 
	 * @throws DFE_ECouldNotLoadPlugin
	 *             Thrown when plugin jar url cannot be opened
	 * 
	 */
	public DFE_TPluginLoader(URL pluginJarUrl, String userName, String password) throws DFE_ECouldNotLoadPlugin {
		// Defaults the client ID to the JVM runtime name, which on common JVMs has the form
		// "pid@hostname".
		this(pluginJarUrl, userName, password, ManagementFactory.getRuntimeMXBean().getName());
	}

	/**
	 * 
	 * @param pluginJarUrl
	 *            The url of the jar file that must be loaded
	 * @param clientIdentification
	 *            Client ID to be used.
	 * 
	 * @throws DFE_ECouldNotLoadPlugin
	 *             Thrown when plugin jar url cannot be opened
	 * 
	 */
	public DFE_TPluginLoader(URL pluginJarUrl, String userName, String password, String clientIdentification)
			throws DFE_ECouldNotLoadPlugin {

		try {
			String host = pluginJarUrl.getHost();
			// Share name is the jar's parent path without its first character. For example,
			// "/plugins/dfe.jar" gives "plugins" and "/a/b/x.jar" gives "a/b". A jar at the share
			// root gives "".
			String shareName = new File(pluginJarUrl.getFile()).getParentFile().toString().substring(1); // remove
			// leading
			// '/'
			if (BG_TUtils.RunningOnMac()) {
				// Set before anything can fail, so the catch below reports the caller's URL.
				iPluginJarUrl = pluginJarUrl;
				String localPath = null;
				try {
					BG_TURL remoteURL = new BG_TURL(pluginJarUrl.toString());
					// A non-null local name is taken to mean the share is already mounted.
					localPath = remoteURL.LocalName();
				} catch (Exception e) {
					sLogger.debug("Checking existance of " + pluginJarUrl.toString() + " failed", e);
				}
				if (localPath != null) {
					sLogger.info("{} is already mounted", localPath);
				}

				if (localPath == null) {
					// For example, host "srv" and share "plugins" give "<user home>/mnt/srv_plugins".
					String localFolder = System.getProperty("user.home") + "/mnt/" + host + "_" + shareName;
					String mkdirCommand = "mkdir -p " + localFolder;

					sLogger.debug("Executing command line: {}", mkdirCommand);

					Map<String, String> result = executeCommand(new String[] { "mkdir", "-p", localFolder });
					String err = result.get("stderr");
					if (err.length() > 0) {
						sLogger.debug("Result: {}", err);
					}

					String mountSource = "//";
					// User name forms and their results: "x;y" is kept as is; "CORP\jdoe" gives
					// "jdoe;CORP"; "jdoe@corp" gives "corp;jdoe"; "jdoe" gives "srv;jdoe". The
					// password is always hex-encoded by ToHex. An empty user name adds no
					// credentials.
					if (!userName.isEmpty()) {
						if (userName.contains(";")) {
							mountSource += userName + ":" + BG_TURL.ToHex(password);
						} else if (userName.contains("\\")) {
							int domainSeparator = userName.indexOf('\\');
							mountSource += userName.substring(domainSeparator + 1) + ";"
									+ userName.substring(0, domainSeparator) + ":" + BG_TURL.ToHex(password);
						} else if (userName.contains("@")) {
							int domainSeparator = userName.indexOf('@');
							mountSource += userName.substring(domainSeparator + 1) + ";"
									+ userName.substring(0, domainSeparator) + ":" + BG_TURL.ToHex(password);
						} else {
							mountSource += host + ";" + userName + ":" + BG_TURL.ToHex(password);
						}
					}
					// For example, the result is "//corp;jdoe:<hex>@srv/plugins".
					mountSource += "@" + host + "/" + shareName;
					String mountCommand = "mount -t smbfs " + mountSource + " " + localFolder;
					// The encoded password must not end up in the log
					String maskedMountCommand = userName.isEmpty() ? mountCommand
							: hide(mountCommand, ":" + BG_TURL.ToHex(password) + "@", ":********@");

					sLogger.debug("Executing command line: {}", maskedMountCommand);

					result = executeCommand(new String[] { "mount", "-t", "smbfs", mountSource, localFolder });
					err = result.get("stderr");
					if ((err.length() > 0) && !err.trim().endsWith("Resource busy") && !err.trim().endsWith("File exists")) {
						sLogger.error("Result: {}", err);
						sLogger.error("Error executing command line: {}", maskedMountCommand);
						String deleteCommand = "rmdir " + localFolder;

						sLogger.debug("Executing command line: {}", deleteCommand);

						// Removes the mount folder created above before failing. Errors from rmdir
						// are only logged.
						result = executeCommand(new String[] { "rmdir", localFolder });
						String err2 = result.get("stderr");
						sLogger.debug("err2={}", err2);

						throw new Exception(err);
					}
					try {
						// Resolved again after mounting. If it is still null, the remote URL is
						// used unchanged.
						BG_TURL remoteURL = new BG_TURL(pluginJarUrl.toString());
						localPath = remoteURL.LocalName();
					} catch (Exception e) {
						sLogger.debug("Checking existance of " + pluginJarUrl.toString() + " failed", e);
					}
				}

				if (localPath != null) {
					File file = new File(localPath);
					// Loads from the mounted file rather than the smb URL.
					iPluginJarUrl = file.toURI().toURL();
				}
			} else if (File.separatorChar == '/') {
				// Another unix file system (Linux) has no shares to mount: the jar is the file the url
				// names on this machine (BG_TURL's local name, e.g. "file://<this host>/opt/dfe/x.jar" is
				// "/opt/dfe/x.jar").
				iPluginJarUrl = new File(new BG_TURL(pluginJarUrl.toString()).LocalName()).toURI().toURL();
			} else {
				iPluginJarUrl = pluginJarUrl;
				// UNC path such as "\\srv\plugins". exists() is false until the share is reachable
				// with current credentials.
				File smbFolder = new File("\\\\" + host + "\\" + shareName);
				sLogger.debug("Check if share '{}' is already mounted...", smbFolder);
				if (!smbFolder.exists()) {
					sLogger.debug("Not mounted yet, mount it...");
					String cmd = "NET USE " + smbFolder;
					String userArg = null;
					if (!userName.isEmpty()) {
						// "CORP\jdoe" is passed unchanged, "jdoe@corp" becomes "/user:corp\jdoe",
						// and "jdoe" becomes "/user:srv\jdoe".
						if (userName.contains("\\")) {
							userArg = "/user:" + userName;
						} else if (userName.contains("@")) {
							int domainSeparator = userName.indexOf('@');
							userArg = "/user:" + userName.substring(domainSeparator + 1) + "\\"
									+ userName.substring(0, domainSeparator);
						} else {
							userArg = "/user:" + host + "\\" + userName;
						}
						// cmd is only for logging and error text. The process runs from the
						// argument array below. cmd holds the password, so it goes out only
						// through hide().
						cmd += " " + userArg + " " + password;
					}

					// Masks " "+password. A blank password leaves the text unmasked because hide()
					// skips it.
					sLogger.debug("Executing commandline: {}", hide(cmd, " " + password, " ********"));

					String[] cmdArgs = (userArg == null) ? new String[] { "NET", "USE", smbFolder.toString() }
							: new String[] { "NET", "USE", smbFolder.toString(), userArg, password };
					Map<String, String> result = executeCommand(cmdArgs);
					String err = result.get("stderr");
					// Any stderr output counts as failure. The exit code is not examined.
					if (err.length() > 0) {
						throw new Exception(
								"Failed to execute command " + hide(cmd, " " + password, " ********") + ": " + err);
					}
					String out = result.get("stdout");
					if (out.length() > 0) {
						sLogger.debug("Executed command {} : {}", hide(cmd, " " + password, " ********"), out);
					}
				} else {
					sLogger.debug("{} is already mounted.", smbFolder);
				}
			}

			sLogger.debug("Testing plugin jar '{}'...", iPluginJarUrl);
			// Builds "jar:<url>!/", for example "jar:file:/Users/x/mnt/srv_plugins/dfe.jar!/".
			URL BS_plugin_jar_url = new URL("jar", "", iPluginJarUrl + "!/");
			// Reading the manifest forces the jar to open, so a missing or unreadable jar fails
			// here and is wrapped below.
			iBSPluginJarConnection = (JarURLConnection) BS_plugin_jar_url.openConnection();
			// Check if plugin jar exists...
			iBSPluginJarConnection.getMainAttributes();
		} catch (Exception e) {
			// iPluginJarUrl may be null if pluginJarUrl itself was null. It may also already be
			// the local file URL.
			throw new DFE_ECouldNotLoadPlugin(iPluginJarUrl, e);
		}

		sLogger.debug("Initializing plugin class loader...");
		// The parent is this class's loader. Created only after the jar was opened successfully.
		iClassLoader = new PluginClassLoader(new URL[] { iPluginJarUrl }, getClass().getClassLoader(), sDfeInterfaces);

		try {
			// Only ClassNotFoundException aborts construction. Other reflection failures are
			// logged and ignored.
			initClientIdentification(clientIdentification);
		} catch (ClassNotFoundException e) {
			throw new DFE_ECouldNotLoadPlugin(iPluginJarUrl, e);
		}

		// Enabled with -DDFE.EnableRPCLogging=true. Has no effect when the client class was not
		// set up.
		if (Boolean.getBoolean("DFE.EnableRPCLogging")) {
			setRPCLogging(true);
		}
	}

	/**
	 * Creates a new instance of the plugin's handler factory.
	 * 
	 * @return an implementation of the {@link DFE_IHandlerFactory} interface
	 * @throws DFE_ECouldNotLoadPluginClass
	 *             Thrown when the class {@link #sDfeHandlerFactoryClassName}
	 *             cannot be loaded
	 */
	public DFE_IHandlerFactory getDFEHandlerFactory() throws DFE_ECouldNotLoadPluginClass {
		// A class that does not implement the interface fails this cast with ClassCastException,
		// not DFE_ECouldNotLoadPluginClass.
		return (DFE_IHandlerFactory) getInstanceOfClass(sDfeHandlerFactoryClassName);
	}

	/**
	 * Creates a new instance of the plugin's DFE info panel.
	 * 
	 * @return an implementation of the {@link DFE_IDfeInfoPanel} interface
	 * @throws DFE_ECouldNotLoadPluginClass
	 *             Thrown when the class {@link #sDfeInfoPanelClassName} cannot
	 *             be loaded
	 */
	public DFE_IDfeInfoPanel getDfeInfoPanel() throws DFE_ECouldNotLoadPluginClass {
		return (DFE_IDfeInfoPanel) getInstanceOfClass(sDfeInfoPanelClassName);
	}

	/**
	 * Creates a new instance of the plugin's press info panel.
	 * 
	 * @return an implementation of the {@link DFE_IPressInfoPanel} interface
	 * @throws DFE_ECouldNotLoadPluginClass
	 *             Thrown when the class {@link #sPressInfoPanelClassName}
	 *             cannot be loaded
	 */
	public DFE_IPressInfoPanel getPressInfoPanel() throws DFE_ECouldNotLoadPluginClass {
		return (DFE_IPressInfoPanel) getInstanceOfClass(sPressInfoPanelClassName);
	}

	// ---------------------------------------------------------------------------

	/**
	 * Frees all dynamically allocated resources
	 */
	@Override
	public void BGFree() {
		// Each resource is released in its own try, so one failure does not skip the rest. Nulling
		// the fields makes a second BGFree call a no-op.
		try {
			if (iBGMClient != null) {
				// The Class object is passed as receiver, so this only works if FreeResources is
				// static. The same applies to the other reflective calls on iBGMClient.
				iBGMClient.getMethod("FreeResources").invoke(iBGMClient);
				iBGMClient = null;
			}
		} catch (Exception e) {
			sLogger.warn("Failed to free resources", e);
		}
		try {
			if (iClassLoader != null) {
				iClassLoader.close();
				iClassLoader = null;
			}
		} catch (Exception e) {
			sLogger.warn("Failed to close classloader", e);
		}
		try {
			if (iBSPluginJarConnection != null) {
				// Closes the JarFile behind the connection opened by the existence check in the
				// constructor.
				JarFile jarFile = iBSPluginJarConnection.getJarFile();
				if (jarFile != null) {
					jarFile.close();
				}
				iBSPluginJarConnection = null;
			}
		} catch (Exception e) {
			sLogger.warn("Faled to close plugin jar", e);
		}
		// Only a hint to the JVM. Collection is not guaranteed.
		System.gc();
	}

	// ----------------------------------------------------------------------------------------

	private void initClientIdentification(String clientIdentification) throws ClassNotFoundException {
		try {
			// Loaded by name through the plugin loader, so the call reaches whichever BGM_TClient
			// that loader resolves.
			iBGMClient = iClassLoader.loadClass(BGM_TClient.class.getName());
			Method method = iBGMClient.getMethod("SetClientIdentification", String.class);
			method.invoke(iBGMClient, clientIdentification);
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			// Ignore and continue:
			sLogger.debug("Failed to initialize ClientIdentication", e);
		}
	}

	private void setRPCLogging(boolean bEnable) {
		try {
			if (iBGMClient != null) {
				Method method = iBGMClient.getMethod("SetRPCLogging", boolean.class);
				method.invoke(iBGMClient, bEnable);
			}
		} catch (Exception e) {
			// Ignore and continue:
			sLogger.debug("Failed to set RPCLogging", e);
		}
	}

	// ----------------------------------------------------------------------------------------

	private Object getInstanceOfClass(String className) throws DFE_ECouldNotLoadPluginClass {
		try {
			Class<?> classObject = iClassLoader.loadClass(className);
			// Needs an accessible no-arg constructor. Any failure is wrapped with the class name.
			Object objectInstance = classObject.newInstance();
			return objectInstance;
		} catch (Exception e) {
			throw new DFE_ECouldNotLoadPluginClass(className, e);
		}
	}

	private static Map<String, String> executeCommand(String command) throws Exception {
		return collectOutput(Runtime.getRuntime().exec(command));
	}

	private static Map<String, String> executeCommand(String[] command) throws Exception {
		return collectOutput(Runtime.getRuntime().exec(command));
	}

	private static Map<String, String> collectOutput(Process process) throws Exception {
		StringBuilder err = new StringBuilder();
		StringBuilder out = new StringBuilder();
		process.waitFor();
		BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		try {
			String line;
			while ((line = error.readLine()) != null) {
				err.append(line + "\n");
			}
		} finally {
			error.close();
		}
		BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = input.readLine()) != null) {
				out.append(line + "\n");
			}
		} finally {
			input.close();
		}

		// Both keys are always present. Each value is "" when there is no output, otherwise every
		// line ends with "\n".
		Map<String, String> result = new HashMap<String, String>();
		result.put("stdout", out.toString());
		result.put("stderr", err.toString());

		return result;
	}

	private static String hide(String originalString, String hideString, String showString) {
		// Returns the input unchanged for a null or blank hideString or an empty original.
		// Otherwise every occurrence is replaced.
		if ((hideString == null) || hideString.trim().isEmpty() || originalString.isEmpty()) {
			return originalString;
		}
		return originalString.replace(hideString, showString);
	}
}
