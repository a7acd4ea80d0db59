/*
 * Holds the mutable list of files to update, which callers fill through getUpdatedFiles, and sums
 * their sizes anew on each call.
 */
package com.dorviza.server.softwareupdate.appl;

import java.util.ArrayList;
import java.util.List;

public class SU_TUpdateInfo {

	private List<SU_TUpdatedFileInfo> iUpdatedFiles = new ArrayList<>();

	public List<SU_TUpdatedFileInfo> getUpdatedFiles() {
		return iUpdatedFiles;
	}

	public long getTotalFileSizeOfUpdatedFiles() {
		long totalFileSize = 0;
		for (SU_TUpdatedFileInfo updatedFile : iUpdatedFiles) {
			totalFileSize = totalFileSize + updatedFile.getFileSize();
		}
		return totalFileSize;
	}

}
