/*
 * Stores and retrieves byte blobs as files in one base folder, using each key as a file name
 * inside it. setBaseFolder must be called first, because every public operation runs baseCheck,
 * which throws unless the folder is set and exists. Load and Save read or replace a whole file at
 * once through ReadContents and StreamContents.
 */
package com.ralletor.bg.core.server.utl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

public class UTL_TFileResourceMgr {
	private File iBaseFolder;

	// === File Handling ===================================================================================
	
	public void setBaseFolder (File folder) {
		iBaseFolder = folder;
	}

	public File getBaseFolder () {
		return (iBaseFolder);
	}

	/**
	 * Checks only that the folder exists, not that it is a directory.
	 */
	private void baseCheck () throws Exception {
		if (iBaseFolder == null) {
			throw (new Exception ("No base folder set."));
		}
		if (iBaseFolder.exists()) {
			// OK
		}
		else {
			throw (new Exception ("Base folder does not exist: "+iBaseFolder));
		}
	}
	
	/**
	 * Returns the folder's entry names sorted in natural String order, so "a10" sorts before "a9".
	 */
	public Vector<String> List () throws Exception {
		baseCheck ();
		String list[];
		
		list = iBaseFolder.list();
		Arrays.sort (list);
		Vector<String> vList = new Vector<>(1+list.length);
		synchronized (vList) {
			for (int f1 = 0; f1 < list.length; f1++) {
				vList.addElement (list[f1]);
			}
		}
		return (vList);
	}

	
	
	/**
	 * Throws rather than returning null when no file exists for the key.
	 */
	public byte[] Load (String key) throws Exception {
		baseCheck ();
		File f = new File (iBaseFolder, key);
		if (f.exists()) {
			return (ReadContents (f));
		}
		throw (new Exception ("Problem locating resource "+f));
	}

	/**
	 * Replaces any existing file for the key; returns true or throws, never false.
	 */
	public boolean Save (String key, byte value[]) throws Exception {
		baseCheck ();
		File f = new File (iBaseFolder, key);
		return (StreamContents (f, value));
	}

	/**
	 * A key with no file counts as success; false comes only from a failed File.delete.
	 */
	public boolean Delete (String key) throws Exception {
		baseCheck ();
		
		boolean bSuccess = true;
		File f = new File (iBaseFolder, key);
		if (f.exists()) {
			bSuccess = f.delete();
		}
		return (bSuccess);
	}

	public boolean Exists (String key) throws Exception {
		baseCheck ();
		File f = new File (iBaseFolder, key);
		return (f.exists());
	}

	private static boolean StreamContents (File file, byte iByte[]) throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream (file, false);
			fos.write (iByte);
		}
		finally {
			// Runs only if the stream was opened, so a failure to open the file propagates without
			// a second exception.
			if (fos != null) {
				fos.flush();
				fos.close();
			}
		}
		return (true);
	}
	
	private static byte[] ReadContents (File file) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream (8192);

		byte iByte[] = new byte[2048];
		int ncnt = 0;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream (file);
			// read returns -1 at end of file, which ends the loop; each chunk of up to 2048 bytes
			// is appended to a buffer that grows as needed.
			while (ncnt >= 0) {
				ncnt = fis.read (iByte);
				if (ncnt > 0) {
					baos.write (iByte, 0, ncnt);
				}
			}
		}
		finally {
			if (fis != null) {
				fis.close();
			}
		}
		return baos.toByteArray();
	}
}
