package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Helper methods for BG: command line parameters, document/code base and the
 * loading of the BG properties.
 */
abstract class helper {

	/**
	 * This method tries to extract a value for a given parameter from a list of
	 * string, typically given in the form of <parameter>=<value>. Surrounding
	 * double quotes are stripped from the value.
	 * 
	 * @param     pParameter          the parameter name  
	 * @param     pArgs               the string array where to search
	 *
	 * @return    the value or null when no match found. 
	 */
	static String getParameter(String pParameter, String[] pArgs) {
		String sParam = pParameter + "=";
		String sValue = null;
		int iLength = sParam.length();
		for (int i = 0; i < pArgs.length; i++) {
			try {
				// Matching ignores case and the first match wins. An argument shorter than "name="
				// throws here and is skipped by the empty catch.
				if (sParam.equalsIgnoreCase(pArgs[i].substring(0, iLength))) {
					sValue = pArgs[i].substring(iLength);
					// E.g. "host=\"a b\"" gives a b. A trailing quote is stripped only when a
					// leading one was.
					if (sValue.startsWith("\"")) {
						sValue = sValue.substring(1);
						if (sValue.endsWith("\"")) {
							sValue = sValue.substring(0, sValue.length() - 1);
						}
					}
					break;
				}
			} catch (Throwable t) {
			}
		}

		return sValue;
	}

	// ---------------------------------------------------------------------------------getDocumentBase--------
	// Replaces the appletviewer's getDocumentBase
	static URL getDocumentBase() {
		URL url = null;

		StringBuffer filename = new StringBuffer(System.getProperty("user.dir"));
		int length = filename.length();

		try {
			char oldChar = System.getProperty("file.separator").charAt(0);
			if (oldChar != '/') {
				for (int i = 0; i < length; i++) {
					if (oldChar == filename.charAt(i)) {
						filename.setCharAt(i, '/');
					}
				}
			}
		} catch (StringIndexOutOfBoundsException siobe) {
			// no/invalid separator character, do nothing
		}

		try {
			url = new URL("file:///" + filename + "/");
		} catch (MalformedURLException mfue) {
			// the filename was not usable, url stays null
		}

		return url;
	}

	// ---------------------------------------------------------------------------------getCodeBase--------
	// Replaces the appletviewer's getCodeBase
	static URL getCodeBase() {
		return getDocumentBase();
	}

	static Properties getBGProperties() {
		Properties defaultProps = LoadSystemProperties();

		String fn = "";
		File propFile = null;
		// Values from system.properties act as defaults; entries in the BG file override them.
		Properties props = new Properties(defaultProps);

		try {
			propFile = new File(makeBGPropertiesFileName());

			try {
				fn = propFile.getCanonicalPath();
				propFile = new File(fn);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// The path tried is recorded even when no file exists; it stays empty if the canonical
			// path failed.
			props.put("bg.bgpropertiesfile", fn);

			if (propFile.exists()) {
				BufferedInputStream reader = new BufferedInputStream(new FileInputStream(propFile));
				System.out.println("BG properties loaded: " + propFile);
				props.load(reader);
				reader.close();
			} else {
				System.out.println("No BG properties found, candidate: " + propFile);
			}
		} catch (Exception e) {
			System.out.println("BG properties NOT loaded; (Tried " + propFile + ")");
			System.out.println(e.toString());
		}

		// Try to find out if we live in official client directory structure
		String sAbsRoot = propFile.getParent();
		if (sAbsRoot != null)
			sAbsRoot = new File(sAbsRoot).getParent();
		if (sAbsRoot != null)
			sAbsRoot = new File(sAbsRoot).getParent();
		try
		// if icon directory not there, we try our luck with the .jar sniffer
		{
			if (sAbsRoot != null && !new File(sAbsRoot + File.separatorChar + "dat" + File.separatorChar + "icons").exists())
				sAbsRoot = null;
		} catch (Throwable t) {
			sAbsRoot = null;
		}
		if (sAbsRoot == null) // could not sniff client root: try the .jar sniffer
			sAbsRoot = CalcClientRoot();

		if (sAbsRoot != null) {
			props.put("bg.client.root", sAbsRoot);
		} else {
			System.out.println("bg.properties resides in a non-official client directory structure: " + propFile + "\n");
		}
		return props;
	}

	/**
	 * This method will try to load the system properties as specified with a system
	 * property. If the property is not present or correct an empty property set
	 * will be returned.
	 * 
	 * @return a list of system properties or and empty list in case no property
	 *         "system.properties" is present or a file conforming to this
	 *         property could not be loaded.
	 */
	private static Properties LoadSystemProperties() {
		Properties defaultProps = new Properties();

		String systemPropsSrc = System.getProperty("system.properties");
		// An empty property is treated as absent. Load failures are printed and an empty set is
		// returned.
		if (systemPropsSrc != null && systemPropsSrc.length() > 0) {
			try {
				String fn = new File(systemPropsSrc).getCanonicalPath();
				File sysFile = new File(fn);

				BufferedInputStream reader = new BufferedInputStream(new FileInputStream(sysFile));
				defaultProps.load(reader);
				reader.close();
				System.out.println("System properties loaded: " + sysFile);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return defaultProps;
	}

	/**
	 * Determines the bg properties file name via prioritized method. This can be
	 * one the following: <br>
	 * 1 'hard' properties override: a setting via System property<br>
	 * 2 <client root>/dat/custom/bg.properties, client root found via .jar
	 * sniffing<br>
	 * 3 < user.home>/AppVendor/bg.properties
	 * 
	 * @return the file name of the bg properties file as determined via prioritized
	 *         method.
	 */
	private static String makeBGPropertiesFileName() {

		String bgPropName = "bg.properties";

		// (1) 'hard' properties override: a setting via System property
		String fileName = System.getProperty(bgPropName);
		if (fileName != null && fileName.length() > 0) {
			return fileName;
		}

		// try to guess the client directory from the jar we are running from
		String clientDir = CalcClientRoot();
		if (clientDir != null) {
			try {
				// (2) set via .jar sniffing mechanism
				String bgBranch = new StringBuffer(clientDir) //
						.append(File.separator) //
						.append("dat").append(File.separator) //
						.append("custom") //
						.append(File.separator) //
						.append("bg.properties") //
						.toString(); //

				File f = new File(bgBranch);
				try {
					f = new File(f.getCanonicalPath());
				} catch (Throwable t) {
					t.printStackTrace();
				}
				if (f.exists()) {
					try {
						// The chosen path is stored as a system property, so later calls return it
						// at step 1.
						System.getProperties().setProperty(bgPropName, bgBranch);
					} catch (Throwable t) {

					}
					return bgBranch;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// (3) default: <user.home>/AppVendor/bg.properties
		String bgDefaultConfigFile = System.getProperty("user.home", "c:\\") + File.separator + "AppVendor" + File.separator
				+ "bg.properties";

		try {
			System.getProperties().setProperty(bgPropName, bgDefaultConfigFile);
		} catch (Throwable t) {

		}

		return bgDefaultConfigFile;
	}

	/**
	 * Calculate the client root from the location of bgclient.jar.
	 * 
	 * @return a path to the client root directory
	 */
	private static String CalcClientRoot() {
		return BG_TUtils.CalcRoot("bgclient.jar");
	}
}
