/*
 * Downloads each listed file from the server's client folder into the same relative path under a
 * local temporary folder, on a SwingWorker background thread. After every file it publishes the
 * running byte total, which process forwards as a "downloaded" property change. The result is true
 * only when the list is non-empty, every file was fetched without an IOException and no
 * cancellation was seen. Other exceptions propagate and reach callers of get as
 * ExecutionException.
 */
package com.dorviza.server.softwareupdate.appl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.SwingWorker;

public class SU_TUpdateDownloader extends SwingWorker<Boolean, Long> {

	private URL iServerClientFolder;

	private File iLocalTempFolder;

	private List<SU_TUpdatedFileInfo> iUpdatedFiles;

	public SU_TUpdateDownloader(URL aServerClientFolder, File aLocalTmpFolder,
			List<SU_TUpdatedFileInfo> aUpdatedFiles) {
		iServerClientFolder = aServerClientFolder;
		iLocalTempFolder = aLocalTmpFolder;
		iUpdatedFiles = aUpdatedFiles;
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		boolean downloadingSucceeded = false;
		try {
			if (iUpdatedFiles != null && !iUpdatedFiles.isEmpty()) {
				SU_TUtils.logInfo("Downloading updates...");
				long startTime = System.currentTimeMillis();
				int nr = 1;
				int filesTotal = iUpdatedFiles.size();
				long downloadedBytes = 0;
				for (SU_TUpdatedFileInfo updatedFile : iUpdatedFiles) {
					// Cancellation is checked between files, so a file already being fetched is
					// not cut off here.
					if (isCancelled()) {
						break;
					}
					SU_TUtils.logInfo("Downloading " + updatedFile.getFilePath() + " (" + nr + "/" + filesTotal
							+ " - " + updatedFile.getFileSize() + " bytes)...");
					URL fileURL = new URL(iServerClientFolder.toString() + updatedFile.getFilePath());
					// Directory part of the path: "lib/x.jar" gives "lib", and a bare "x.jar"
					// gives "", which places the file directly in the temporary folder.
					String path = updatedFile.getFilePath().contains("/")
							? updatedFile.getFilePath().substring(0, updatedFile.getFilePath().lastIndexOf("/"))
							: "";
					SU_TUtils.downloadFile(fileURL, new File(iLocalTempFolder, path));
					// Counts the size reported by the server, not the bytes actually received.
					downloadedBytes += updatedFile.getFileSize();
					publish(downloadedBytes);
					nr++;
				}
				long endTime = System.currentTimeMillis();
				if (isCancelled()) {
					SU_TUtils.logInfo("Downloading updates was cancelled by the user.");
					SU_TUtils.logInfo("Downloading updates took " + Long.toString(endTime - startTime) + " ms.");
					downloadingSucceeded = false;
				} else {
					SU_TUtils.logInfo("Downloading updates done.");
					SU_TUtils.logInfo("Downloading updates took " + Long.toString(endTime - startTime) + " ms.");
					downloadingSucceeded = true;
				}
			}
		} catch (IOException e) {
			SU_TUtils.logError("Downloading updates failed.", e);
			downloadingSucceeded = false;
		}
		return downloadingSucceeded;
	}

	@Override
	protected void process(List<Long> downloadedBytes) {
		// Published totals are cumulative, so only the newest value in each batch matters; the
		// null old value makes the change fire even when the total repeats.
		firePropertyChange("downloaded", null, downloadedBytes.get(downloadedBytes.size() - 1));
	}

}
