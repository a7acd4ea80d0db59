/*
 * Package-private callback handed an untyped array of results; it may throw.
 */
package com.ralletor.bg.core.server.ui.tgf;

interface TGFS_IFileSelectionProcessListener
{
	public void FileSelectionProcessed(Object [] results)
			throws Exception;
}
