/*
 * Represents one file-server entry or container as an IResource. It is built either from a file
 * info record, which marks it as existing, or from a URL plus flags or a status. Unless a name is
 * given, the name is the URL's file name. Equality compares only name and URL, so resources built
 * in different ways for the same entry are equal when those two match.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

public class FileResource
implements IResource
{
	private BG_TFileInfo iInfo;
    private BG_TURL iURL;
    private String iName;
    private boolean iExists;
    private boolean iIsLeaf;
    
    private static String sAcc = "ACC";

    public FileResource(BG_TFileInfo prmInfo)
    {
    	iInfo = prmInfo;
        iURL = iInfo.GetURL();
		iName = iURL.FileName();
		iExists = true;
		// A leaf exactly when the info's type code is 1; any other code is treated as a directory.
		iIsLeaf = (iInfo.GetType() == 1);
    }
    
    public FileResource(String prmName, BG_TURL prmURL)
    {
        iInfo = null;
		iURL = prmURL;
		iName = prmName;
		iExists = false;
		iIsLeaf = false;
    }

    public FileResource(String prmName, BG_TURL prmURL, String prmStatus)
    {
        iInfo = null;
		iURL = prmURL;
		iName = prmName;
		// Exists only when the status equals sAcc; a null status, an empty one or any other value
		// gives false.
		if( prmStatus != null && prmStatus.length() >0 && prmStatus.equals(sAcc))
			iExists = true;
		else
			iExists = false;
		iIsLeaf = false;
    }
    
    public FileResource(BG_TURL prmURL)
    {
    	// A bare URL is taken as a leaf that does not exist.
    	this(prmURL, true);
    }	

    public FileResource(BG_TURL prmURL, boolean prmIsLeaf)
    {
    	this(prmURL, prmIsLeaf, false);
    }	

    public FileResource(BG_TURL prmURL, boolean prmIsLeaf, boolean prmExists)
    {
    	iInfo = null;
		iURL = prmURL;
		iName = iURL.FileName();
		iExists = prmExists;
		iIsLeaf = prmIsLeaf;
    }
    
    /**
     * Returns <code>true</code> if the file or directory exists.
     */
    public boolean exists()
    {
        return iExists;
    }

    public boolean isLeaf()
    {
        return iIsLeaf;
    }

    /**
     * Returns the name used to present the file or directory.
     */
    public String getName()
    {
        return iName;
    }

    /**
     * Package-private so that the manager's isRoot can give a matching root's display name to a
     * resource that was built from a URL.
     */
    void setName(String name)
    {
    	iName = name;
    }
    
    /**
     * Returns the name used to present the file or directory.
     */
    public String getLocalizedName()
    {
        return iName;
    }
        /**
     * Returns the name used for sorting
     */
    public String getNameForSorting()
    {
        // Upper-casing gives a name that ignores letter case when compared.
        return iName.toUpperCase();
    }
   
    public BG_TURL getURL()
    {
        return iURL;
    }
    
    public BG_TFileInfo getInfo()
    {
        return iInfo;
    }

    void setInfo(BG_TFileInfo info)
    {
        iInfo = info;
    }

    public boolean equals (Object obj)
    {
   	
    	// Object.equals is identity, so this only short-cuts the case of the very same instance.
    	if (super.equals(obj))
    		return true;

    	if ((obj instanceof FileResource) == false)
    		return false;

    	FileResource resource = (FileResource) obj;
    	
    	// Names must match case-sensitively; the info, leaf and exists flags are never compared.
    	if (iName.compareTo(resource.iName) != 0)
    		return false;

    	if (iURL.equals(resource.iURL) == false)
    		return false;

    	return true;
    }
    
    
    /**
     * Returns <code>true</code> if this resource is a directory.
     */
    public boolean isDirectory()
    {
        return !isLeaf();
    }

    /**
     * Returns <code>true</code> if this resource is an absolute
     * pathname.
     */
    public boolean isAbsolute()
    {
        return true;
    }

    /**
     * Returns the file type.
     */
    public String getType()
    {
        // Resources built without a file info report an empty type.
        return (getInfo()==null)?"":getInfo().GetFileType();
    }
    
    /**
     * Gets the file's pathname.
     */
    public String getPath()
    {
        if(iURL == null)
            return "";
        else
            return iURL.toString();
    }

    public String getLocalizedPath()
    {
        return iURL.toString2();
    }
    
    /**
     * Returns true if the resource can be written to.
     */
    public boolean canWrite()
    {
        // Only directories are reported writable; leaves never are.
        if(isDirectory())
            return true;
        else
            return false;
    }
    
    public String toString()
    {
        return getName();
    }
}
