package com.dorviza.server.serveradminreact.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 
 * Utility class to load the native serveradmin library and extract it from the
 * jar if they cannot be found on the java.library.path
 */
class NativeLib
{
	private final String iName;
	private File iNativeLib = null;

	/**
	 * Constructor to load a native library. Can handle libraries in a jar or on
	 * the java system library path
	 * 
	 * @param aName
	 *            of the library
	 * @throws UnsatisfiedLinkError
	 */
	public NativeLib(String aName) throws UnsatisfiedLinkError
	{
		// Order matters. Stale leftovers are swept first, then the library path is tried, and only
		// then is the library extracted from the jar.
		iName = aName;

		// cleanup temporary files handed to the OS to delete.
		// See deleteNativeLibrary
		removeTemporaryFiles();

		try
		{
			// if the library is on the java.library path
			System.loadLibrary(iName);
		}
		catch (UnsatisfiedLinkError ignore)
		{
			// otherwise search as a resource
			loadNativeFromJar();
		}
	}

	/**
	 * Dispose the native library
	 */
	public synchronized void dispose()
	{
		if (iNativeLib != null)
		{
			// The marker is removed only together with the library. If the delete fails, the
			// marker stays and a later constructor retries the delete.
			if (iNativeLib.delete())
			{
				getMarkerFile(iNativeLib).delete();
				iNativeLib = null;
			}
		}
	}

	/**
	 * return the temporary directory used to store the native library
	 * 
	 * @return file of the directory
	 */
	private static File getTempDir()
	{
		File lTemp = new File(System.getProperty("java.io.tmpdir"));
		File lWorkDir = new File(lTemp, "esko");
		lWorkDir.mkdirs();
		// If the subdirectory cannot be created, the plain temp directory is used for both
		// extraction and the marker sweep.
		return lWorkDir.exists() ? lWorkDir : lTemp;
	}

	/**
	 * Loads library from JAR File
	 * 
	 * @throws UnsatisfiedLinkError
	 */
	private void loadNativeFromJar() throws UnsatisfiedLinkError
	{
		String lMappedName = System.mapLibraryName(iName);
		String lResourceName = "/" + lMappedName;
		URL lUrl = NativeLib.class.getResource(lResourceName);

		if (lUrl == null)
		{
			throw new UnsatisfiedLinkError("(" + lResourceName + ") not found in ClassPath");
		}

		File lFile = null;
		boolean lExtracted = true;
		// A library that is already a file is loaded in place. It is never deleted or marked.
		if (lUrl.getProtocol().toLowerCase().equals("file"))
		{
			/*
			 * try to construct the file directly from the URL.
			 */
			try
			{
				// set up the URI
				URI lUri = new URI(lUrl.toString());
				lFile = new File(lUri);
			}
			catch (URISyntaxException lException)
			{
				/*
				 * URISyntaxException in constructing a URI implies the file
				 * cannot be represented as an URI. Fall back to the raw path.
				 */
				lFile = new File(lUrl.getPath());
			}
			if (!lFile.exists())
			{
				/*
				 * we were unable to construct the file correctly, bail out.
				 */
				throw new Error("File URL " + lUrl
						+ " could not be properly decoded");
			}
			lExtracted = false;
		}
		else
		{
			byte[] lBuffer = new byte[1024];
			InputStream lInputStream = NativeLib.class.getResourceAsStream(lResourceName);
			if (lInputStream == null)
			{
				throw new Error(lResourceName + " not found");
			}
			FileOutputStream lOutputStream = null;
			try
			{
				try
				{
					File lTempDir = getTempDir();
					// open temporary file
					int lIndex = lMappedName.lastIndexOf('.');
					// Keeping the mapped extension lets the loader accept the copy. A null suffix
					// makes createTempFile use ".tmp".
					String lSuffix = lIndex < 0 ? null
							: lMappedName.substring(lIndex);
					// createTempFile requires a prefix of at least three characters, so shorter
					// library names throw IllegalArgumentException.
					lFile = File.createTempFile(iName, lSuffix, lTempDir);
					lFile.deleteOnExit();
					lOutputStream = new FileOutputStream(lFile);

					int lLength;
					while ((lLength = lInputStream.read(lBuffer, 0, lBuffer.length)) > 0)
					{
						lOutputStream.write(lBuffer, 0, lLength);
					}
				}
				catch (IOException e)
				{
					throw new Error("Failed to create temporary file for library: " + e);
				}
			}
			finally
			{
				// close resources
				try
				{
					lInputStream.close();
				}
				catch (IOException lException)
				{
				}

				if (lOutputStream != null)
				{
					try
					{
						lOutputStream.close();
					}
					catch (IOException lException)
					{
					}
				}
			}
		}

		System.load(lFile.getAbsolutePath());
		if (lExtracted)
		{
			/*
			 * Remember the native library so we can delete it once we are done.
			 */
			iNativeLib = lFile;

			/*
			 * Try to delete the library now; if that fails, mark it so it is
			 * removed on a later load.
			 */
			deleteNativeLibrary(lFile.getAbsolutePath());
		}
	}

	/**
	 * attempt to delete the native side of the library. If the attempt fails,
	 * it delegates to markTemporaryFile().
	 * 
	 * @param aNativeLib
	 *            the fully qualified file name to delete
	 */
	private boolean deleteNativeLibrary(String aNativeLib)
	{
		File lFile = new File(aNativeLib);
		if (lFile.delete())
		{
			return true;
		}
		markTemporaryFile(lFile);
		return false;
	}

	/**
	 * creates a marker file for the native side of the library.
	 * 
	 * @param aFile
	 *            file used for the native library
	 */
	private void markTemporaryFile(File aFile)
	{
		try
		{
			getMarkerFile(aFile).createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private File getMarkerFile(File aFile)
	{
		// Marker name is the library file name plus ".x", in the same directory.
		return new File(aFile.getParentFile(), aFile.getName() + ".x");
	}

	/**
	 * remove the native library if it was marked temporary.
	 */
	private void removeTemporaryFiles()
	{
		File lWorkDir = getTempDir();
		File[] lTempFiles = lWorkDir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File aDir, String aName)
			{
				// Matching is by substring, so markers of other libraries whose name contains
				// iName are swept as well.
				return aName.endsWith(".x") && aName.indexOf(iName) != -1;
			}
		});

		for (int i = 0; lTempFiles != null && i < lTempFiles.length; i++)
		{
			File lMarkerFile = lTempFiles[i];
			String lName = lMarkerFile.getName();
			// Strip the two-character ".x" suffix to get the library file name.
			lName = lName.substring(0, lName.length() - 2);
			File lNativeLibFile = new File(lMarkerFile.getParentFile(), lName);
			// The marker is kept while the library still exists and cannot be deleted, so the
			// cleanup is retried next time.
			if (!lNativeLibFile.exists() || lNativeLibFile.delete())
			{
				lMarkerFile.delete();
			}
		}
	}

}
