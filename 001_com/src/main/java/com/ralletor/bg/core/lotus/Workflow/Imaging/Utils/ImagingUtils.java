package com.ralletor.bg.core.lotus.Workflow.Imaging.Utils;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ImagingUtils {

	public static boolean containsIgnoreCase(Vector<String> list, String value) {
		for (String listValue : list){
			if (listValue.equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	/**
	 * Indicates if there's an ignore case match between the value of the given key in the entry and the values of that key in the list
	 * @param list the Vector<Hashtable<String, Object>> for which to find out if it contains the given key, even if by ignore case
	 * @param entry the Hashtable<String, Object> entry for which to find out if it is to be found in the list, ignoring the case
	 * @param key the key to be retrieved from the entry and checked from the list, ignoring the case
	 * @return true if there's an ignor case match, false otherwise
	 */
	public static boolean containsIgnoreCase(Vector<Hashtable<String, Object>> list, Hashtable<String, Object> entry, String key) {
		Iterator<Hashtable<String, Object>> itr = list.iterator();
		while( itr.hasNext() ) {
			String entryValue = (String) entry.get(key);
			Hashtable<String, Object> htSample = itr.next();
			String obj = (String) htSample.get(key);
			if (obj.equalsIgnoreCase(entryValue))
				return true;
		}
		return false;
	}

	public static boolean containsIgnoreCase(String[] array, String value) {
		for (String arrayValue : array){
			if (arrayValue.equalsIgnoreCase(value))
				return true;
		}
		return false ;
	}

	/**
	 * Returns the Automation Engine Temp Folder plus a given sub directory, creating it if needed
	 * @param subDirectory the sub directory within the temp folder
	 * @return the complete path name of the desired folder
	 */
	public static String getAutomationEngineTempFolder(String subDirectory)
	{
		String targetFolder = null;

		try{
			// make sure the given subDirectory
			// starts with '/' and ends with '/'
			String tempPathName = subDirectory;
			if (tempPathName.charAt(0) != '/')
				tempPathName = "/" + tempPathName;
			if (tempPathName.charAt(tempPathName.length()-1) != '/')
				tempPathName = tempPathName + "/";

			// get the Automation Engine Temp Folder base path
			BG_TURL tempURL;
			tempURL = BG_TURL.LocalToBG_TURL("AutomationEngineTmpFolder");

			// convert file:xxxxx to xxxxx which will allow us to modify it
			targetFolder = tempURL.toString().split("file:")[1];

			// append subDirectory to the tempFolder
			targetFolder = targetFolder + tempPathName;

			// if the directory does not already exist then create it
			File folder = new File(targetFolder);
			if (!folder.exists()) {
				folder.mkdirs();

				// set the access attribute of the new folder
				BG_TUtils.SetFileAttribute(folder, (short) 6, true);
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		return targetFolder;
	}


	public static BG_TURL copyFile(BG_TURL srcUrl, String targetFolder) throws Exception{
		BG_TURL targetUrl = null;
		File src = new File(srcUrl.ToURI());
		File target = new File(targetFolder, srcUrl.FileName());

		targetUrl = BG_TURL.FromURI(target.toURI());
		copyFile(src, target);
		return targetUrl;
	}


	private static void copyFile(File srcFile, File destFile) throws IOException {
		FileInputStream in = new FileInputStream(srcFile);
		FileOutputStream out = new FileOutputStream(destFile);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}


	public static BG_TURL moveFile(BG_TURL srcUrl, String targetFolder, boolean avoidEverwrite) throws Exception{
		BG_TURL targetUrl = null;
		File src = new File(srcUrl.ToURI());
		File target = new File(targetFolder, srcUrl.FileName());

		if (avoidEverwrite){
			int i=1;
			while (target.exists() && i<100){
				target = new File(targetFolder, srcUrl.FilePart() + String.valueOf(i) + srcUrl.Extension());
				i++;
			}
		}

		targetUrl = BG_TURL.FromURI(target.toURI());


		if (src.renameTo(target)){
			return targetUrl;
		}
		else{
			return null;
		}
	}
}
