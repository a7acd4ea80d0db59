package com.ralletor.bg.core.server.ui.GenChooser;

/**
 * Source of roots and contents for the chooser. FileResourceMgr treats a root as its own parent
 * and holds one current resource.
 */
public interface IResourceMgr {

	/**
	 * Returns the current directory
	 */
	public abstract IResource getCurrentResource();

	/**
	 * Sets the current directory.
	 */
	public abstract void setCurrentResource(IResource resource);

	/**
	 * Gets a list of the files and directories contained in the directory
	 * specified by prmDirectory.
	 */
	public abstract IResource[] getResources(IResource prmDirectory,
			boolean prmFilesOnly);

	/**
	 * FileResourceMgr resolves prmPath against the current resource and returns null on failure.
	 */
	public abstract IResource createFileObject(String prmPath);

	public abstract IResource createFileObject(IResource prmBaseDirectory,
			String prmPath);

	/**
	 * Get the roots
	 */
	public abstract IResource[] getRoots();

	public abstract boolean isRoot(IResource resource);

	/**
	 * Get the parent directory of prmDirectory.
	 */
	public abstract IResource getParentDirectory(IResource prmDirectory);

	public abstract IResource createNewFolder(IResource resource)
			throws Exception;

	public abstract IResource createNewFolder(IResource prmDirectory,
			String prmName) throws Exception;

	/**
	 * Get the default name for a new folder.
	 */
	public abstract String getDefaultNewFolder();

	/**
	 * Set the default name for a new folder.
	 */
	public abstract void setDefaultNewFolder(String prmName);

	/**
	 * Rename the resource.
	 * 
	 * @param newName
	 *            The new name
	 */
	public abstract void rename(IResource resource, String newName) throws Exception;

	/**
	 * FileResourceMgr re-reads the roots and throws when none exist.
	 */
	public abstract void refresh() throws Exception;
}
