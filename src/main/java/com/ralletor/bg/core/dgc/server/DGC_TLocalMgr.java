/*
 * Stores each resource as one file under a root directory and maps a type code and name to a path.
 * The layout depends on iVersion. Version 0 gives each type its own subfolder and uses the name as
 * the file name. Version 1 keeps most types in the root and tells them apart by extension, while
 * reference resources always live in the refdgc subfolder. Get, Save and Delete resolve paths
 * through Name2File, which refuses names that leave the type's folder, and List filters names,
 * optionally strips and groups them, then sorts them.
 */
package com.ralletor.bg.core.dgc.server;

import com.ralletor.bg.core.server.utl.UTL_TFileNameTailFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DGC_TLocalMgr implements DGC_IResourceMgr {
	// version 0 uses a separate folder per resource type, version 1 one folder with file extensions
	private short			iVersion;
	private File			iRootDirectory;
	private File			iDGCDirectory;
	private File			iScrDGCDirectory;
	private File			iRefDGCDirectory;
	private File			iDGCStrategyDirectory;
	private File			iPressSyncStratDirectory;

	/**
	 * Used only in version 1 to select files by their name ending; in version 0 they stay null.
	 */
	private UTL_TFileNameTailFilter	iDGCFilter;
	private UTL_TFileNameTailFilter	iScrDGCFilter;
	private UTL_TFileNameTailFilter	iRefDGCFilter;
	private UTL_TFileNameTailFilter	iDGCStrategyFilter;
	private UTL_TFileNameTailFilter	iPressSyncStratFilter;

	/**
	 * DGC and REF types share .dgc; in version 1 their files are kept apart because REF files sit
	 * in the refdgc subfolder, not the root.
	 */
	private static final String		sDGCExtension			= ".dgc";
	private static final String		sScrDGCExtension		= ".scrdgc";
	private static final String		sRefDGCExtension		= ".dgc";
	private static final String		sDGCStrategyExtension	= ".icpro";
	private static final String		sPressSyncStratExtension= ".prsync";

	public DGC_TLocalMgr(File aRoodDirectory) throws FileNotFoundException {
		// Passes sDGC, whose value is 1, as the version, so this constructor sets up the extension
		// layout.
		this(aRoodDirectory, DGC_IResourceMgr.sDGC);
	}

	public DGC_TLocalMgr(File aRoodDirectory, short aVersion) throws FileNotFoundException {
		super();
		iVersion = aVersion;
		iRootDirectory = aRoodDirectory;
		iRefDGCDirectory = new File(iRootDirectory,"refdgc");
		if (iVersion == 0){
			iDGCDirectory = new File(iRootDirectory,"dgc");
			iScrDGCDirectory = new File(iRootDirectory,"scrdgc");			
			iDGCStrategyDirectory = new File(iRootDirectory,"icpro");
			iPressSyncStratDirectory = new File(iRootDirectory,"prsync");			
			iDGCFilter = null;			
			iScrDGCFilter = null;						
			iRefDGCFilter = null;										
			iDGCStrategyFilter = null;													
			iPressSyncStratFilter = null;																
		} else if (iVersion == 1){
			iDGCDirectory = iRootDirectory;
			iScrDGCDirectory = iRootDirectory;			
			iDGCStrategyDirectory = iRootDirectory;
			iPressSyncStratDirectory = iRootDirectory;
			iDGCFilter = new UTL_TFileNameTailFilter(sDGCExtension);
			iScrDGCFilter = new UTL_TFileNameTailFilter(sScrDGCExtension);
			iRefDGCFilter = new UTL_TFileNameTailFilter(sRefDGCExtension);
			iDGCStrategyFilter = new UTL_TFileNameTailFilter(sDGCStrategyExtension);
			iPressSyncStratFilter = new UTL_TFileNameTailFilter(sPressSyncStratExtension);
		}
		// mkdir creates only one level, so the root's parent must already exist; a failure is
		// raised as FileNotFoundException.
		if (!iRootDirectory.exists()) {
			if (!iRootDirectory.mkdir())
				throw new FileNotFoundException(iRootDirectory.getAbsolutePath());			
		}		
		// Both layouts need the refdgc subfolder.
		if (!iRefDGCDirectory.exists()) {
			if (!iRefDGCDirectory.mkdir())
				throw new FileNotFoundException(iRefDGCDirectory.getAbsolutePath());			
		}
		// Only version 0 needs a separate subfolder for each type.
		if (iVersion == 0){
			if (!iDGCDirectory.exists ()) {
				if (!iDGCDirectory.mkdir ())
					throw new FileNotFoundException(iDGCDirectory.getAbsolutePath ());
			}
			if (!iScrDGCDirectory.exists ()) {
				if (!iScrDGCDirectory.mkdir ())
					throw new FileNotFoundException(iScrDGCDirectory.getAbsolutePath ());
			}	
			if (!iDGCStrategyDirectory.exists ()) {
				if (!iDGCStrategyDirectory.mkdir ())
					throw new FileNotFoundException(iDGCStrategyDirectory.getAbsolutePath ());
			}
			if (!iPressSyncStratDirectory.exists ()) {
				if (!iPressSyncStratDirectory.mkdir ())
					throw new FileNotFoundException(iPressSyncStratDirectory.getAbsolutePath ());
			}
		}
	}

	/**
	 * Reads the whole file into memory one byte at a time through a buffer; a missing file makes
	 * the stream constructor throw FileNotFoundException.
	 */
	public byte[] Get (short aResourceType, String aResourceName) throws Exception {
		FileInputStream fileInput = null;
		BufferedInputStream buffer = null;
		try {
			File file = Name2File(aResourceType, aResourceName);
			fileInput = new FileInputStream(file);
			buffer = new BufferedInputStream(fileInput);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
			int c;
			while (true) {
				c = buffer.read();
				if (c < 0)
					break;
				bytes.write(c);
			}
			return bytes.toByteArray();
		} finally {
			// Closing the file stream releases the buffer's source; a close error is only printed,
			// so it cannot replace the result or an earlier exception.
			try {
				if (fileInput != null) {
					fileInput.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Creates or truncates the file and writes the whole array.
	 */
	public void Save  (short aResourceType, String aResourceName,byte[] aBuff) throws Exception {
		FileOutputStream fileOutput = null;
		try {
			File file = Name2File (aResourceType,aResourceName);
			fileOutput = new FileOutputStream (file);
			BufferedOutputStream buffer = new BufferedOutputStream (fileOutput);
			buffer.write(aBuff);
			buffer.flush ();
			// Closing the buffered stream also closes fileOutput; the close in finally covers the
			// case where write throws first.
			buffer.close ();
			fileOutput.flush ();
		} finally {
			try {
				if (fileOutput != null)
					fileOutput.close ();
			} catch (Exception ex) {
				ex.printStackTrace ();
			}
		}
	}

	public void Delete (short aResourceType,String aResourceName) throws Exception {
		File file = Name2File (aResourceType,aResourceName);
		// The boolean that delete returns is ignored, so deleting a missing resource reports
		// nothing.
		file.delete();
	}
	
	public String[] List (short aResourceType) throws Exception {
		return List(aResourceType, false, false);		
	}

	/**
	 * Returns the names for a type in ascending String.compareTo order; if the directory is absent
	 * it returns an empty array.
	 */
	public String[] List (short aResourceType, boolean aStripExtension, boolean aShowShiftHint) throws Exception {
		String[] files = null;
		File aDirectory = DirectoryFor(aResourceType);
		int extensionLength;
		if (aDirectory.exists()) {
			// Version 0 lists every entry in the type's folder and ignores both flags.
			if (iVersion == 0){
				files = aDirectory.list();
			} else if (iVersion == 1){
				String[] list = null;
				String[] list2 = null;
				String[] list3 = null;				
				int i,j,k;
				switch (aResourceType){
					case sDGC:
						extensionLength = sDGCExtension.length();
						list = aDirectory.list(iDGCFilter);
						// applyOptions gets the negated flag: aStripExtension false removes the
						// extension, and true keeps it.
						files = applyOptions (list,!aStripExtension,extensionLength, false);
						break;
					case sREFDGC:
						extensionLength = sRefDGCExtension.length();
						list = aDirectory.list(iRefDGCFilter);
						files = applyOptions (list,!aStripExtension,extensionLength,false);
						break;
					case sSCRDGC:
						extensionLength = sScrDGCExtension.length();
						list = aDirectory.list(iScrDGCFilter);
						// Only SCRDGC names, alone or within the combined types, get shift-hint
						// grouping.
						files = applyOptions (list,!aStripExtension,extensionLength,aShowShiftHint);
						break;
					case sDGCSTRATEGY:
						extensionLength = sDGCStrategyExtension.length();
						list = aDirectory.list(iDGCStrategyFilter);
						files = applyOptions (list,!aStripExtension,extensionLength,false);
						break;
					case sPRESSSYNCSTRAT:
						extensionLength = sPressSyncStratExtension.length();
						list = aDirectory.list(iPressSyncStratFilter);
						files = applyOptions (list,!aStripExtension,extensionLength,false);
						break;
					// Joins the SCRDGC and strategy lists; for example, a.scrdgc and b.icpro with
					// extensions removed give [a, b] before sorting.
					case sScrDgcIcPro:
						extensionLength = sScrDGCExtension.length();
						list = aDirectory.list(iScrDGCFilter);
						list = applyOptions (list,!aStripExtension,extensionLength,aShowShiftHint);
						extensionLength = sDGCStrategyExtension.length();
						list2 = aDirectory.list(iDGCStrategyFilter);
						list2 = applyOptions (list2,!aStripExtension,extensionLength,false);
						files = new String[list.length+list2.length];
						int pos = 0;
						for (i=0;i<list.length;i++) files[pos++] = list[i];
						for (j=0;j<list2.length;j++) files[pos++] = list2[j];						
						break;
					// Like the case above, with press-sync files as a third list.
					case sAllStrategy:
						extensionLength = sScrDGCExtension.length();
						list = aDirectory.list(iScrDGCFilter);
						list = applyOptions (list,!aStripExtension,extensionLength,aShowShiftHint);
						extensionLength = sDGCStrategyExtension.length();
						list2 = aDirectory.list(iDGCStrategyFilter);
						list2 = applyOptions (list2,!aStripExtension,extensionLength,false);
						extensionLength = sPressSyncStratExtension.length();
						list3 = aDirectory.list(iPressSyncStratFilter);
						list3 = applyOptions (list3,!aStripExtension,extensionLength,false);
						files = new String[list.length+list2.length+list3.length];
						int counter = 0;
						for (i=0;i<list.length;i++) files[counter++] = list[i];
						for (j=0;j<list2.length;j++) files[counter++] = list2[j];						
						for (k=0;k<list3.length;k++) files[counter++] = list3[k];						
						break;
				}
			}
			BubbleSort(files);
		}
		else {
			files = new String[0];
		}
		return files;
	}

	/**
	 * When stripping, this changes aList in place, since returnList points to the same array. With
	 * shift hints, names ending in _c, _m, _y or _k in either case become one _* entry per base,
	 * and all other names are dropped. For example, with extensions kept, p_C.scrdgc and
	 * p_m.scrdgc both become p_*.scrdgc, while q.scrdgc disappears.
	 */
	private String[] applyOptions(String[] aList,boolean aStripExtension,int aExtensionLength, boolean aShowShiftHint){
		int i;
		String[] returnList = aList;
		if (aStripExtension){
			for (i=0;i<aList.length;i++){
				// Drops the last aExtensionLength characters; for example, x.icpro with length 6
				// becomes x.
				returnList[i] = aList[i].substring(0,aList[i].length() - aExtensionLength);
			}
		}
		if (aShowShiftHint){
			Set tmpList = new HashSet(); 
			for (i=0;i<returnList.length;i++){
				String tmp = returnList[i];
				String tail = tmp;
				if (!aStripExtension){
					tail = tail.substring(0,tail.length() - aExtensionLength);
				}
				if (tail.endsWith("_c") || tail.endsWith("_C") || 
					tail.endsWith("_m") || tail.endsWith("_M") ||
					tail.endsWith("_y") || tail.endsWith("_Y") ||
					tail.endsWith("_k") || tail.endsWith("_K")){
					String key = tail.substring(0,tail.length() - 2)+"_*";
					if (!aStripExtension){
						key = key + tmp.substring(tmp.length()- aExtensionLength);
					}
					tmpList.add(key);
				}					 
			}
			// The HashSet removes duplicate keys but keeps no order; the caller sorts afterwards.
			returnList = new String[tmpList.size()];
			int counter = 0;
			Iterator iter = tmpList.iterator();
			while (iter.hasNext()){
				returnList[counter] = (String) iter.next();
				counter++;
			}
		}
		return returnList;
	}

	/**
	 * Version 0 uses the name as the file name, and version 1 adds the type's extension.
	 */
	private File Name2File (short aResourceType,String aShortName){
		File file = null;
		File aDirectory = DirectoryFor(aResourceType);
		if (iVersion == 0){
			file = new File(aDirectory,aShortName);
		} else if (iVersion == 1){
			String tail = null;
			switch (aResourceType){
				case sDGC:
					tail = sDGCExtension;
					break;
				case sREFDGC:
					tail = sRefDGCExtension;
					break;
				case sSCRDGC:
					tail = sScrDGCExtension;
					break;
				case sDGCSTRATEGY:
					tail = sDGCStrategyExtension;
					break;	
				case sPRESSSYNCSTRAT:
					tail = sPressSyncStratExtension;
					break;
			}
			file = new File(aDirectory,aShortName + tail);
		}
		// Refuses any name whose normalised absolute path leaves the type's directory or equals
		// it, such as ../x, or an empty name or . in version 0; this runs for every Get, Save and
		// Delete.
		if (file != null) {
			if (aDirectory == null)
				throw new IllegalArgumentException(aShortName);
			Path dir = aDirectory.toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			if (!target.startsWith(dir) || target.equals(dir))
				throw new IllegalArgumentException(aShortName);
		}
		return file;
	}

	/**
	 * Types 6 and 7 map to the strategy directory, which List checks for existence; in version 1
	 * that directory is the root, which holds all their files.
	 */
	private File DirectoryFor (short aResourceType){
	 	File file = null;
		switch (aResourceType){
			case sDGC:
				file = iDGCDirectory;
				break;				
			case sSCRDGC:
				file = iScrDGCDirectory;			
				break;
			case sREFDGC:
				file = iRefDGCDirectory;			
				break;
			case sDGCSTRATEGY:
				file = iDGCStrategyDirectory;			
				break;	
			case sPRESSSYNCSTRAT:
				file = iPressSyncStratDirectory;
				break;
			case sScrDgcIcPro:
				file = iDGCStrategyDirectory;
				break;
			case sAllStrategy:
				file = iDGCStrategyDirectory;
				break;
		}
		return file;
	}
	
	/**
	 * Sorts in place by String.compareTo, so in ASCII uppercase comes before lowercase, and it
	 * stops after a pass with no swaps. A null array or one with fewer than two names is left as
	 * is. For example, [b, a, c] has one swap on the first pass, and the second pass has none and
	 * ends.
	 */
	private static void BubbleSort (String[] aFiles) {
		if (aFiles != null) {
			if (aFiles.length > 1) {
				for (int i = 0; i <= aFiles.length - 2; i++) {
					boolean sorted = true;
					for (int j = 0; j <= aFiles.length - 2 - i; j++) {
						if (aFiles[j].compareTo(aFiles[j+1]) > 0) {
							String temp = aFiles[j+1];
							aFiles[j+1] = aFiles[j];
							aFiles[j] = temp; 
							sorted = false;
						}
					}
					if (sorted) {
						break;
					}
				}			
			}
		}
	}
		
}
