/*
 * Asks the server which files need updating, once per server folder, on a SwingWorker background
 * thread. Each response is read through BG_THumanReadableInputStream, and its path and size pairs
 * become SU_TUpdatedFileInfo entries in one shared SU_TUpdateInfo, so results from all folders
 * accumulate in order. The worker returns that info, or null when cancelled or when an IOException
 * occurs. A non-OK HTTP status throws instead, and callers see it as ExecutionException.
 */
package com.dorviza.server.softwareupdate.appl;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;


import javax.swing.SwingWorker;

public class SU_TUpdateInfoGatherer extends SwingWorker<SU_TUpdateInfo, Long> {

	public static final String UPDATED_FILES = "updateFiles";

	public static final String FILE_SIZES = "fileSizes";

	public static final String TOTAL_FILE_SIZE = "totalFileSize";

	private String iServerHost;

	private boolean iTunneling;

	private int iPort;

	private boolean iUseHTTPS;

	private String[] iServerFolders;

	private SU_TUpdateInfo iUpdateInfo = new SU_TUpdateInfo();

	public SU_TUpdateInfoGatherer(String aServerHost, boolean aDoTunneling, int aPort, boolean aUseHTTPS,
			String[] aServerFolders) {
		iServerHost = aServerHost;
		iTunneling = aDoTunneling;
		iPort = aPort;
		iUseHTTPS = aUseHTTPS;
		iServerFolders = aServerFolders;
	}

	@Override
	protected SU_TUpdateInfo doInBackground() throws Exception {
		SU_TUpdateInfo result;
		try {
			SU_TUtils.logInfo("Gathering information...");
			long startTime = System.currentTimeMillis();
			// Folders are queried in order, and cancellation is checked only after all of them.
			for (String serverFolder : iServerFolders) {
				getUpdatedFiles(serverFolder);
			}
			long endTime = System.currentTimeMillis();
			if (isCancelled()) {
				SU_TUtils.logInfo("Gathering information was cancelled by the user.");
				SU_TUtils.logInfo("Gathering information took " + Long.toString(endTime - startTime) + " ms.");
				result = null;
			} else {
				SU_TUtils.logInfo("Gathering information done.");
				SU_TUtils.logInfo("Number of updated files: " + iUpdateInfo.getUpdatedFiles().size());
				SU_TUtils.logInfo("Total file size of updated files: " + iUpdateInfo.getTotalFileSizeOfUpdatedFiles()
						+ " bytes");
				SU_TUtils.logInfo("Gathering information took " + Long.toString(endTime - startTime) + " ms.");
				result = iUpdateInfo;
			}
		} catch (IOException e) {
			SU_TUtils.logError("Gathering information failed.", e);
			result = null;
		}
		return result;
	}

	private void getUpdatedFiles(String aServerSubfolder) throws Exception {
		SU_TUtils.logInfo("Getting updated files in " + aServerSubfolder + " folder...");
		HttpURLConnection connection = null;
		try {
			URL url = getCheckUpdatesServletURL(aServerSubfolder);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			// getResponseCode sends the request; an unreachable server throws IOException, which
			// doInBackground turns into a null result.
			int httpStatusCode = connection.getResponseCode();
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(connection.getInputStream());
				// the first object is not used
				in.ReadObject();
				// file paths and file sizes, alternating
				List<?> updatedFiles = (List<?>) in.ReadObject();
				if (updatedFiles != null) {
					// Reads pairs: for [a.jar, 120, b.jar, 40], i = 0 takes a.jar and 120, then i
					// = 2 takes b.jar and 40. The list is expected to have an even length.
					for (int i = 0; i < updatedFiles.size(); i += 2) {
						String updatedFile = (String) updatedFiles.get(i);
						// On macOS, paths ending in .DS_Store or .plist are skipped along with
						// their sizes; matches requires the whole path to fit the pattern.
						if (BG_TSystem.MAC_OS_X && updatedFile.matches(".*\\.DS_Store|.*\\.plist")) {
							continue;
						}
						// Sizes must arrive as Long objects or the cast throws.
						long fileSize = (Long) updatedFiles.get(i + 1);
						SU_TUpdatedFileInfo updatedFileInfo = new SU_TUpdatedFileInfo(aServerSubfolder, updatedFile,
								fileSize);
						iUpdateInfo.getUpdatedFiles().add(updatedFileInfo);
					}
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("Http status code: " + httpStatusCode + " " + connection.getResponseMessage());
				// The error stream is null when the server sent no body, so the normal stream is
				// tried instead.
				InputStream errorStream = connection.getErrorStream();
				if (errorStream == null) {
					errorStream = connection.getInputStream();
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(errorStream, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append('\n').append(line);
				}
				// doInBackground does not catch RuntimeException, so this fails the worker and the
				// dialog logs it from the ExecutionException.
				throw new RuntimeException(sb.toString());
			}
		} finally {
			// Disconnect runs on every path, including the throw above.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private URL getCheckUpdatesServletURL(String aServiceParameters) throws MalformedURLException {
		// Tunneled requests use HTTPS on 443 with an extra "/workspaces" path prefix; the
		// subfolder is appended to the query without URL encoding.
		if (iTunneling) {
			return new URL("https://" + iServerHost + ":" + 443
					+ "/workspaces/services/webappslauncher/actions/checkupdates.client?subfolder=" + aServiceParameters);
		} else {
			String protocol = iUseHTTPS ? "https://" : "http://";
			return new URL(protocol + iServerHost + ":" + iPort
					+ "/services/webappslauncher/actions/checkupdates.client?subfolder=" + aServiceParameters);
		}
	}

}
