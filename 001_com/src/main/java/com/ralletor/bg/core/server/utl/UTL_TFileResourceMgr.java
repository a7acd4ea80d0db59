package com.ralletor.bg.core.server.utl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *<p>Class to handle the management of a group of files on the host OS's file system.</p>
 */

public class UTL_TFileResourceMgr 
{
	private static Logger sLogger = Logger.getLogger(UTL_TFileResourceMgr.class);

	
	private File iBaseFolder;

	
	/**
	 *<p>Sets the folder in the file system in the context of which this resource manager is to operate.</p>
	 * 
	 * @param aFolder the containing folder for all the files for this class.
	 */
	public void setBaseFolder(File aFolder)
	{
		iBaseFolder = aFolder;
	}
	
	/**
	 *<p>Returns the base folder for this {@link UTL_TFileResourceMgr}.</p>
	 */
	public File getBaseFolder()
	{
		return iBaseFolder;
	}
	
	/**
	 * Every public operation calls this first: a base folder must be set and exist, or a plain
	 * Exception is thrown.
	 */
	private void baseCheck() throws Exception
	{
		if(iBaseFolder==null)
			throw(new Exception("No base folder set."));
		
		if(!iBaseFolder.exists())
			throw(new Exception("Base folder does not exist: "+iBaseFolder));
	}
	
	/**
	 *<p>Produces a sorted list of all the files currently stored in the folder represented by this
	 * {@link UTL_TFileResourceMgr}.</p>
	 * 
	 * @return a {@link Vector} containing the names of each file.
	 */
	public Vector<String> List() throws Exception
	{
		baseCheck();

		String[] lFlist = iBaseFolder.list();
		// String order is case-sensitive, so upper-case names sort before lower-case ones.
		Arrays.sort(lFlist);
		
		Vector<String> lHTMLList = new Vector<String>(1+lFlist.length);
		
		synchronized(lHTMLList)
		{
			for(int n=0; n<lFlist.length; ++n)
				lHTMLList.addElement(lFlist[n]);
		}
		
		return lHTMLList;
	}

	/**
	 *<p>Returns the contents of the file whose name is specified.</p>
	 * 
	 * @param aName the name of the file to be read.
	 * 
	 * @return the contents of the file, returned as an array.
	 */
	public byte[] Load(String aName) throws Exception
	{
		baseCheck();
		
		File lTarget = new File(iBaseFolder, aName);
		// A missing file throws instead of returning an empty array.
		if(!lTarget.exists())
			throw(new Exception("Problem locating resource "+lTarget));
		
		byte[] lData = ReadContents(lTarget);
		return lData;
	}
	
	/**
	 *<p>Writes the contents of a byte array to the specified
	 * file in this {@link UTL_TFileResourceMgr}'s folder.</p>
	 * 
	 * @param aName the name of the file to be written.
	 * 
	 * @param aBuff the desired contents for the file.
	 * 
	 * @return true iff the contents of the file were successfully updated.
	 */
	
	public boolean Save(String aName, byte[] aBuff) throws Exception
	{
		baseCheck();

		File lTarget = new File(iBaseFolder, aName);
		// Returns true or throws. An existing file is overwritten.
		return StreamContents(lTarget, aBuff);
	}
	
	public boolean Delete(String aName) throws Exception
	{
		baseCheck();

		// A name that does not exist counts as deleted. Only a failed delete returns false.
		boolean lSuccess=true;
		File lTarget = new File(iBaseFolder, aName);
		if(lTarget.exists())
		{
			lSuccess = lTarget.delete();
		}
		return lSuccess;
	}

	/**
	 *<p>Returns true iff the file whose name is specified exists.</p>
	 * 
	 * @param aName the name of the file we're interested in.
	 * 
	 * @return true iff the named file exists within this {@link UTL_TFileResourceMgr}'s folder.
	 */
	
	public boolean Exists(String aName) throws Exception
	{
		baseCheck();

		File lTarget = new File(iBaseFolder, aName);
		return lTarget.exists();
	}
	


	/**
	 *<p>Replaces the contents of the named file with those of the passed buffer, creating
	 * the file if it does not exist.</p>
	 * 
	 * @param aPath the {@link File} instance representing the location of the file in its filesystem.
	 * 
	 * @param aBuff the desired contents for the file.
	 * 
	 * @return true iff the update completed successfully.
	 */
	private static boolean StreamContents(File aPath, byte[] aBuff) throws Exception
	{
		FileOutputStream lFOW = null;
		
		try
		{
			// false means truncate: the whole previous content is replaced. The file is created if
			// it is absent.
			lFOW = new FileOutputStream(aPath, false);
			lFOW.write(aBuff);
		}
		finally
		{
			if(lFOW!=null)
			{
				// Runs in finally so the handle is released even when the write throws.
				lFOW.flush();
				lFOW.close();
			}
		}
		
		return true;
	}

	
	/**
	 *<p>Returns the full contents of the named file.</p>
	 * 
	 * @param aPath the full path of the file to be read.
	 * 
	 * @return the contents of the file, as an array.
	 */
	private static byte[] ReadContents(File aPath) throws Exception
	{
		// 8192 is only the starting capacity; the buffer grows to any file size.
		ByteArrayOutputStream  lBAOS = new ByteArrayOutputStream(8192);
		byte[] lReadbuff = new byte[2048];
		int lBytesRead=0;
		FileInputStream lFIS=null;

		try
		{
			lFIS = new FileInputStream(aPath);
			// Stops only when read returns -1. A zero-byte read loops again.
			while(lBytesRead>= 0)
			{
				lBytesRead = lFIS.read(lReadbuff);
				if(lBytesRead > 0)
					lBAOS.write(lReadbuff, 0, lBytesRead);
			}
		}

		finally
		{
			if(lFIS!=null)
			{
				lFIS.close();
			}
		}

		byte[] lData = lBAOS.toByteArray();
		return lData;
	}
	
	
	
}
