package com.ralletor.bg.core.server.ui.general;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JFileChooser;

/**
 * A utility class for managing icons for file types.
 */
public class BG_TFileIconProvider {

	/**
	 * One chooser and one cache are shared by all callers; cache entries are never removed.
	 */
	private static JFileChooser sFileChooser = new JFileChooser();
	private static HashMap<String, Icon> sFileTypeIcons = new HashMap<String, Icon>();

	/**
	 * Gives the icon for the provided <code>iFile</code> (including folders)
	 *
	 * @param iFile the file or folder to get the icon for
	 * @return the icon, or null if it could not be retrieved
	 */
	public static Icon getIcon(File iFile) {
		Icon result = null;
		try {
			result = sFileChooser.getIcon(iFile);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Could not get icon for file: " + iFile);
		}
		return result;
	}

	/**
	 * Returns the <code>Icon</code> for the provided <code>iFileExtension</code>.
	 *
	 * @param iFileExtension the extension of the file.
	 * @return the icon that should be associated with files of the given file extension.
	 */
	public static Icon getIcon(String iFileExtension) {

		if (iFileExtension == null) {
			throw new IllegalArgumentException("The extension cannot be null.");
		}

		Icon result = null;
		// Keys are the exact extension strings, so "TXT" and "txt" are cached separately.
		if (sFileTypeIcons.containsKey(iFileExtension)) {
			// Return previously stored icon
			result = sFileTypeIcons.get(iFileExtension);
		} else {
			// Icon is not yet retrieved for this file type.
			File tempFile = null;
			try {
				// Create a temporary file with the requested file type.
				tempFile = File.createTempFile("tmpicon",
						(iFileExtension.isEmpty() ? "" : "." + iFileExtension));

				// Get Icon for the file type from the file chooser.
				result = sFileChooser.getIcon(tempFile);

				// Store the icon for future calls.
				sFileTypeIcons.put(iFileExtension, result);
			} catch (IOException e) {
				// On failure null is returned and nothing is cached, so the next call tries again.
				e.printStackTrace();
			} finally {
				// The temp file is only needed to look up the icon and is deleted right away.
				if ((tempFile != null) && (tempFile.exists())) {
					tempFile.delete();
				}
			}
		}
		return result;
	}
}
