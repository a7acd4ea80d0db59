/*
 * Decides whether a file type name or a folder entry counts as viewable by checking it,
 * case-insensitively, against a fixed set of type names.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FS_TCloudUtilities
{
	private 		 static String[] sViewableFiles        = {"PDFSC", "PDF", "GRS", "CDI_bitmap", "CDI_crystal", "TIFF",
				"BG_CT", "BG_LP", "PS", "EPS", "AI", "DCS", "PDFPLA", "BG_PLA", "PDFSTA", "STA", "PSD", "JFIF", "JPEG",
				"EPF", "ArtP"};
	/**
	 * Filled once at class load with lower-cased names; Locale.ROOT keeps the lower-casing the
	 * same in every default locale.
	 */
	private static Set<String>   sViewableFilesSetLowerCase = new HashSet<>();

	static
	{
		for (String viewableFile : sViewableFiles)
		{
			sViewableFilesSetLowerCase.add(viewableFile.toLowerCase(Locale.ROOT));
		}
	}

	private FS_TCloudUtilities()
	{
	}

	public static boolean isViewable(String folderEntryFileType)
	{
		if ((folderEntryFileType == null) || folderEntryFileType.isEmpty())
		{
			return false;
		}

		return sViewableFilesSetLowerCase.contains(folderEntryFileType.toLowerCase(Locale.ROOT));
	}

	/**
	 * A declared, non-empty file type decides the result by itself. The name's extension is used
	 * only when the type is missing or empty, so report.Pdf gives pdf and matches. A name without
	 * a dot gives false.
	 */
	public static boolean isViewable(CM_TFolderEntry folderEntry)
	{
		if (folderEntry == null)
		{
			return false; // Null is not viewable by any means.
		}

		if (folderEntry.isFolder())
		{
			return false;
		}

		String folderEntryFileType = folderEntry.getFileType();

		if ((folderEntryFileType != null) && !folderEntryFileType.isEmpty())
		{
			return sViewableFilesSetLowerCase.contains(folderEntryFileType.toLowerCase(Locale.ROOT));
		}

		String folderEntryFileName = folderEntry.getName();

		if (folderEntryFileName != null)
		{
			int idx = folderEntryFileName.lastIndexOf('.');
			if (idx >= 0)
			{
				String fileNameType = folderEntryFileName.substring(idx + 1); //doesnt change the case
				return sViewableFilesSetLowerCase.contains(fileNameType.toLowerCase(Locale.ROOT)); //case changed here
			}
		}

		return false;
	}
}
