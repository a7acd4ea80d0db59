/*
 * Reads the JVM's os.name once at class load to detect macOS, and takes the leading major.minor of
 * os.version as a double, or 0 otherwise.
 */
package com.ralletor.bg.pack.ui.components;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformUtils {
	public final static boolean isMac = System.getProperty("os.name")
		.toLowerCase().startsWith("mac os x");
	public final static double macOSVersion = getMacOSVersion();

	private static double getMacOSVersion() {
		if (!isMac)
			return 0;

		String str = System.getProperty("os.version");
		// For "10.15.7" group 1 is "10.15", which gives 10.15.
		Pattern pattern = Pattern.compile("(\\d+\\.\\d+).*");
		Matcher matcher = pattern.matcher(str);
		if (matcher.matches()) {
			try {
				return Double.valueOf(Double.parseDouble(matcher.group(1)));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		return 0;
	}
}
