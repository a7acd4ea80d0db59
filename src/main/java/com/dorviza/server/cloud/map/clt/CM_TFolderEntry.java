/*
 * Describes one repository entry that is either a folder or a file, with its location, operator,
 * size, modification date and a derived file type.
 */
package com.dorviza.server.cloud.map.clt;

import java.util.Date;

public final class CM_TFolderEntry extends CM_TRepoEntry {
	/**
	 * The type equals this value exactly when the entry is a folder; the parser also maps a
	 * matching aspect to it.
	 */
	final static String sFolder = "FOLDER";
	final static String sUnknown = "";

	private String iType;
	private String iLocation;
	private String iOperator;
	private String iFileType;
	/**
	 * Stays 0 until setFileSize is called, and is -1 after a null size is passed.
	 */
	private long iFileSize;
	private Date iFileModificationDate;

	public boolean isFolder() {
		return sFolder.equals(iType);
	}

	public String getLocation() {
		return iLocation;
	}

	public String getOperator() {
		return iOperator;
	}

	public long getFileSize() {
		return iFileSize;
	}

	/**
	 * The file type is taken in this order: an explicit type, "FOLDER" for folders, the text after
	 * the last dot of the name, then an empty string; "a.tar.gz" gives "gz", while ".profile" and
	 * "readme" both give "".
	 */
	public String getFileType() {
		if (iFileType != null) {
			return iFileType;
		}
		if (isFolder()) {
			return sFolder;
		}
		if (iName != null) {
			int idx = iName.lastIndexOf(".");
			// An index above 0 skips a dot at the start of the name, so such a name is not treated
			// as all extension.
			if (idx > 0) {
				return iName.substring(idx + 1);
			}
		}
		return sUnknown;
	}

	public void setType(String aType) {
		iType = aType;
	}

	public void setLocation(String aLocation) {
		iLocation = aLocation;
	}

	public void setOperator(String aOperator) {
		iOperator = aOperator;
	}

	public void setFileType(String aFileType) {
		iFileType = aFileType;
	}

	public void setFileSize(Long aFileSize) {
		iFileSize = aFileSize != null? aFileSize : -1;
	}

	public Date getFileModificationDate() {
		return iFileModificationDate;
	}

	public void setFileModificationDate(Date aFileModificationDate) {
		iFileModificationDate = aFileModificationDate;
	}

}
