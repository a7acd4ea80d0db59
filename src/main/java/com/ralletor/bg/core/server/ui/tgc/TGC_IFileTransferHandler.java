package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.List;

/**
 * One handler decides both where a double-clicked file is saved and which files may be
 * double-clicked. Implementations must accept a null role and a null dir.
 */
public interface TGC_IFileTransferHandler 
{
	/**
	 * Open a file to write into.
	 * @param role the role of the file, may be <i>null</i>
	 * @return the URL of the file to write into
	 */
	public BG_TURL getFile(String role);
	
	/**
	 * Get the location of the folder where the double-clicked file is to be saved.
	 * @return the URL of the destination folder
	 */
	public BG_TURL getDestinationFolder();

	/**
	 * Verify whether the given file should be accepted or not<br>
	 * Files that are not accepted cannot be double-clicked in the TGC_FileInsertBrowser
	 * <br>If file == null, 'ok' should be reported if the dir's content is acceptable
	 * <br>If file != null, 'ok' should be reported ONLY if the file is acceptable
	 * @param dir the containing directory, may be <i>null</i>
	 * @param name the file-name
	 * @return TRUE when the file is ok
	 */
	public boolean accept(File dir, String name);

	/**
	 * Return a list of allowed file extensions to be displayed in file chooser
	 * @return a list of extensions or null to allow all files
	 */
	public List<String> getAllowedExtensions();
}
