package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * This class represents a file on an FTP server.
 * A file is uniquely identified by its fully qualified path, see getFullPath().
 * Fields:<ul>
 * <li>size:
 * 		<ul><li>A value of -2 stands for ...this is a placeholder... (see GetPlaceHolder())</li>
 * 		<li>All other values are "regular" files sizes.</li>
 * </ul></li>
 * <li>iFullPath is okay for an online-file, but not for a downloaded file.</li>
 * </ul>
 */

public final class NTF_TFTPFile implements BG_IPackable, BG_IHumanReadable
{
    // reuse non-unique stuff.
    private final static NTF_TFTPFile[] sNoEntries = new NTF_TFTPFile[0];
    
    // shared placeholder entry, see GetPlaceHolder().
    private static NTF_TFTPFile sPlaceHolder;

    /**
     * These values are packed as Int8, so changing them breaks already packed data.
     */
    private final static byte sFile = 1;
    private final static byte sDir = 2;

    /**
     * Indices into iOrderBy, which has exactly three slots.
     */
    private final static int sOrderByName = 0;
    private final static int sOrderBySize = 1;
    private final static int sOrderByDate = 2;

    /** constant: flag for exp-files */
    public static final int sFlagExp = 1;
    /** constant: signal we should also stream the full path */
    static final int sFlagStreamFP = 2;
    /** constant: error flag */
    public static final int sFlagErr10 = 4;

    byte iType = sFile;
    String iNam;
    Date iTimeStamp;
    long iSize;

    /**
     * Only directories get these arrays. On a plain file they stay null, so the child methods
     * apply to directories only.
     */
    private NTF_TFTPFile[] iContentsF;
    private NTF_TFTPFile[] iContentsD;
    private String iFullPath;
    private Object iParent;
    
    private boolean iIsVague;
    private int iFlags = 0;
    
	/**
	 * Download-related!!!
	 * The URL from which this file was downloaded from. May be null.
	 * This field has nothing to do with the full path!
	 */
    private BG_TURL iDownLoadedUrl;
    //cached child orderings by name, size and date.
    private NTF_TFTPFile[][] iOrderBy = new NTF_TFTPFile[3][];
    
    /**
	 * @return Returns the full path.
	 */
	public String getFullPath() {
		return iFullPath;
	}

	/**
	 * @param aPath The full path to set.
	 */
	public void setFullPath(String aPath) {
		iFullPath = aPath;
	}

    public boolean IsDir() 
    {
        return (sDir == iType);
    }

    public boolean IsVague()
    {
        return iIsVague;
    }
    
    public boolean IsPlaceHolder()
    {
        return iSize == -2;
    }
    
    /**
     * @return Returns the iNam.
     */
    public String getNam()
    {
        return iNam;
    }

    /**
     * @return Returns the iSize.
     */
    public long getSize()
    {
        return iSize;
    }

    public Date getModified()
    {
        return iTimeStamp;
    }

    public Object getParent()
    {
        return iParent;
    }
    
    private void setParent(Object aParent) 
    {
        iParent = aParent;
    }
    
    NTF_TFTPFile[] GetFiles() 
    {
        return iContentsF;
    }
    
    NTF_TFTPFile[] GetDirs() 
    {
        return iContentsD;
    }
    
    public boolean IsFlagSet(int aFlag)
    {
        return (iFlags & aFlag) != 0;
    }

    public void ClearFlag(int aFlag)
    {
        // Example: iFlags 6 (sFlagStreamFP | sFlagErr10), ClearFlag(2) gives 6 & ~2 = 4.
        final int notFlag = ~aFlag;
        iFlags = (iFlags & notFlag);
    }
    
    public void SetFlag(int aFlag)
    {
        iFlags = (iFlags | aFlag);
    }
    
    void SetDownLoadedURL(BG_TURL aUrl)
    {
        iDownLoadedUrl = aUrl;
    }

    public BG_TURL GetDownLoadedURL()
    {
        return iDownLoadedUrl;
    }

    static NTF_TFTPFile CreateFile(String aName, long aSize, Date aTimeStamp)
    {
        NTF_TFTPFile newFile = new NTF_TFTPFile();
        newFile.iNam = aName;
        newFile.iSize = aSize;
        newFile.iTimeStamp = aTimeStamp;
        newFile.iIsVague = false;
        
        return newFile;
    }

    /**
     * creates a shared placeholder file.
     * @return NTF_TFTPFile
     */
    public static NTF_TFTPFile GetPlaceHolder() {
        // Created on first use and then shared, so every caller gets the same object and sees
        // changes made to it.
        if (sPlaceHolder == null) {
            sPlaceHolder = NTF_TFTPFile.CreateFile("...", -2, null);
        }
        return sPlaceHolder;
    }

    /**
     * creates a dir with the given set of files and dirs.
     * @return NTF_TFTPFile
     */
    public static NTF_TFTPFile CreateRoot(final NTF_TFTPFile[][] aFileList) {
        //create dir depth == 0
        NTF_TFTPFile rootDir = NTF_TFTPFile.CreateDir("/", 0, new Date());
        // The root path must be set before the children are added, because their paths are built
        // from it. A file "a.txt" becomes "/a.txt", a dir "pub" becomes "/pub/".
        rootDir.iFullPath = rootDir.iNam;
        
        //now that we have a dir, add the dirs!
        rootDir.SetFilesAndDirs(aFileList);
        
        return rootDir;
    }

    /**
     * Es wird ein Dir mit VAGUE Option erzeugt.
     * Dh: man kann NICHT die files oder dirs auslesen.
     * @param name
     * @param size
     * @param timeStamp
     * @return NTF_TFTPFile
     */
    static NTF_TFTPFile CreateDir(String name, long size, Date timeStamp)
    {
        NTF_TFTPFile newDir = NTF_TFTPFile.CreateFile(name, size, timeStamp);
        newDir.iType = NTF_TFTPFile.sDir;//manual override!!!
        newDir.iContentsF = sNoEntries;//set old to empty.
        newDir.iContentsD = sNoEntries;//set old to empty.
        // The directory stays vague until SetDirs runs. SetFiles alone leaves it vague.
        newDir.iIsVague = true;
        
        return newDir;
    }


    /**
     * @param aFileList the list of files of the dir. 
     * list[0]=dirs, list[1]=files.
     * if aFileList is null or 1 entry, files and dirs are set to empty arrays.
     */
    public void SetFilesAndDirs(NTF_TFTPFile[][] aFileList)
    {
        // A one-element list is treated like null, so any dirs it holds are discarded. Past this
        // check aFileList[1] always exists.
        if(aFileList == null || aFileList.length <= 1) {
            this.SetFiles(sNoEntries);
            this.SetDirs(sNoEntries);
        }
        else {
            this.SetFiles((aFileList.length >= 2) ? aFileList[1] : sNoEntries);
            this.SetDirs(aFileList[0]);
        }
    }
    
    /**
     * Will set the files in the dir. BY AN ARRAY!!!
     * @param files
     */
    void SetFiles(final NTF_TFTPFile[] files)
    {
        // Set this directory's full path first: children get iFullPath + name, and a null path
        // would make them "null" + name. Paths are only computed here and do not follow later
        // changes.
        this.iContentsF = files;
        for (int i = 0; i < this.iContentsF.length; ++i)
        {
            this.iContentsF[i].setFullPath(iFullPath + this.iContentsF[i].iNam);
            this.iContentsF[i].setParent(this);
        }
        this.WhenContentsChanged();
    }
    
    /**
     * Will set the dirs in the dir. BY AN ARRAY!!!
     * @param dirs
     */
    void SetDirs(final NTF_TFTPFile[] dirs)
    {
        iIsVague = false;
        this.iContentsD = dirs;
        for (int i = 0; i < this.iContentsD.length; ++i)
        {
            this.iContentsD[i].setFullPath(iFullPath + this.iContentsD[i].iNam + "/");
            this.iContentsD[i].setParent(this);
        }
        this.WhenContentsChanged();
    }


    public final void BG_Pack(BG_IOutputStream aStream) throws IOException 
    {
        aStream.PushBG_TInt8(iType);
        aStream.WriteObject(iNam);
        aStream.WriteObject(iTimeStamp);
        aStream.PushBG_TUInt32(iSize);//protokoll
		aStream.PushBG_TInt32(iFlags);
        // Directories always carry their full path, their children and the vague flag. Files carry
        // the full path only when sFlagStreamFP is set. BG_UnPack must read in exactly this order.
        if (iType == sDir)
        {
		    aStream.WriteObject(iFullPath);
            aStream.WriteObject(Arr2Vec(iContentsF));
            aStream.WriteObject(Arr2Vec(iContentsD));
            aStream.WriteObject((iIsVague ? Boolean.TRUE : Boolean.FALSE));
        }
        else
        { 
            //Downloaded url
            aStream.WriteObject(iDownLoadedUrl);
            if(this.IsFlagSet(NTF_TFTPFile.sFlagStreamFP))
            {
                //the full path is only streamed when the flag is set.
		        aStream.WriteObject(iFullPath);
            }
        }
    }

    public final void BG_UnPack(BG_IInputStream aStream)
        throws IOException
    {
        iType = aStream.PullBG_TInt8();
        iNam = (String) aStream.ReadObject();
        iTimeStamp = (Date) aStream.ReadObject();
        iSize = aStream.PullBG_TUInt32();//protokoll
		// Flags must be read before the type-specific part, since sFlagStreamFP decides whether a
		// path follows.
		iFlags = aStream.PullBG_TInt32();
        if (iType == sDir)
        {
			// Read before SetFiles and SetDirs so child paths build on it. SetDirs clears
			// iIsVague, so the streamed value must be applied after it.
			iFullPath = (String) aStream.ReadObject();
            NTF_TFTPFile[] files = Vec2Arr((Vector) aStream.ReadObject());
            NTF_TFTPFile[] dirs = Vec2Arr((Vector) aStream.ReadObject());
            this.SetFiles(files);
            this.SetDirs(dirs);
            iIsVague = ((Boolean) aStream.ReadObject()).booleanValue();
        }
        else
        {
        	//Downloaded url
            final Object downloaded = aStream.ReadObject();
            // A value that is not a BG_TURL leaves iDownLoadedUrl unchanged.
            if (downloaded != null && downloaded instanceof BG_TURL )
                iDownLoadedUrl = (BG_TURL) downloaded;
            if(this.IsFlagSet(NTF_TFTPFile.sFlagStreamFP))
            {
                //the full path is only streamed when the flag is set.
				iFullPath = (String) aStream.ReadObject();
            }
        }
    }

    public void BG_WriteTo(PrintWriter writer) throws java.io.IOException
    {
        BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(writer);

        hros.IncrementIndent();
        hros.WriteObject(iNam, false);
        hros.DecrementIndent();
    }

    public void BG_ReadFrom(StreamTokenizer tok)
        throws java.io.IOException, BG_EHRSyntaxError
    {
        new BG_THumanReadableInputStream(tok);
    }

    /**
     * Convert an Array of NTF_TFTPFile to a Vector of NTF_TFTPFile
     */
    private static Vector Arr2Vec(final NTF_TFTPFile[] aArray)
    {
        Vector v = new Vector(aArray.length + 1);
        synchronized (v)
        {
                for (int i = 0; i < aArray.length; ++i)
                    v.addElement(aArray[i]);
        }
        return v;
    }

    /**
     * Convert a Vector of NTF_TFTPFile to an Array of NTF_TFTPFile
     */
    private static NTF_TFTPFile[] Vec2Arr(final Vector aVector)
    {
        // The vector must not be null. An empty one maps to the shared empty array.
        if (aVector.size() <= 0)
            return sNoEntries;
        NTF_TFTPFile[] files = new NTF_TFTPFile[aVector.size()];
        aVector.toArray(files);
        return files;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return iNam;
    }

    /*
     * Contents have changed, so cleanup any caches we may have.
     * The caches are the sorted child arrays in iOrderBy.
     */
    private void WhenContentsChanged()
    {
        for (int i = 0; i < iOrderBy.length; ++i)
            iOrderBy[i] = null;
    }
    
    public int getChildCount() 
    {
        return iContentsF.length + iContentsD.length;
    }
    
    /**
     * sortmode must be 0 to 2 and idx 0 to getChildCount()-1. Descending reverses the whole order:
     * with 3 children, idx 0 gives result[2]. Each order is cached until the contents change.
     */
    public NTF_TFTPFile getChild(int idx, int sortmode, boolean ascending) 
    {
        NTF_TFTPFile nf;
        int mode = sortmode;
        NTF_TFTPFile[] result = iOrderBy[mode];
        if (result == null)
        {
            switch (mode)
            {
                case sOrderByName :
                    iOrderBy[sOrderByName] = this.SortByName();
                    break;
                    
                case sOrderBySize :
                    iOrderBy[sOrderBySize] = this.SortBySize();
                    break;

                case sOrderByDate :
                    iOrderBy[sOrderByDate] = this.SortByDate();
                    break;

            }
            result = iOrderBy[mode];
        }
        nf = (ascending) ? result[idx] : result[result.length - 1 - idx];
        return nf;
    }
    
    /**
     * Directories come first, then files, each in stored order.
     */
    private NTF_TFTPFile[] ContentsAsArray(final boolean includeDirs)
    {
        int size = this.iContentsF.length;
        if (includeDirs)
            size += this.iContentsD.length;
        
        NTF_TFTPFile[] astxtos = new NTF_TFTPFile[size];
        int at = 0;
        if (includeDirs)
            for (int i = 0; i < this.iContentsD.length; ++i)
                astxtos[at++] = this.iContentsD[i];
        
        for (int i = 0; i < this.iContentsF.length; ++i)
            astxtos[at++] = this.iContentsF[i];        
        return astxtos;
    }

    /**
     * Name order is the stored order: dirs, then files as given.
     */
    private NTF_TFTPFile[] SortByName()
    {
        return this.ContentsAsArray(true);
    }
    
    /**
     * Only files are sorted. The dirs keep their place at the front. Example: dirs d1, d2 and file
     * sizes 5, 1 give [d1, d2, 1, 5]. Arrays.sort on objects is stable, so equal sizes keep their
     * stored order.
     */
    private NTF_TFTPFile[] SortBySize()
    {
        NTF_TFTPFile[] astxtos = this.ContentsAsArray(false);
        Arrays.sort(astxtos, new TComparatorSize());
        
        NTF_TFTPFile[] dirsnfiles = this.ContentsAsArray(true);
        System.arraycopy(astxtos, 0, dirsnfiles, this.iContentsD.length, astxtos.length);
        return dirsnfiles;
    }

    private NTF_TFTPFile[] SortByDate()
    {
        NTF_TFTPFile[] astxtos = this.ContentsAsArray(true);
        // Dirs and files are mixed here, and every child needs a non-null timestamp; the
        // placeholder has none.
        Arrays.sort(astxtos, new TComparatorDate());
        return astxtos;
    }
    
    private static class TComparatorSize implements Comparator
    {
        public int compare(Object o1, Object o2) 
        {
            NTF_TFTPFile f1 = (NTF_TFTPFile) o1;
            NTF_TFTPFile f2 = (NTF_TFTPFile) o2;
            if (f1.getSize() < f2.getSize())
                return -1;
            
            if (f1.getSize() > f2.getSize())
                return 1;
            
            return 0;
        }
        
        /**
         * All instances compare alike, so any two are equal.
         */
        public boolean equals(Object obj)
        {
            if (obj != null)
                return (obj instanceof TComparatorSize);
            return false;
        }
    }
    
    private static class TComparatorDate implements Comparator
    {
        public int compare(Object o1, Object o2) 
        {
            NTF_TFTPFile f1 = (NTF_TFTPFile) o1;
            NTF_TFTPFile f2 = (NTF_TFTPFile) o2;
            return f1.getModified().compareTo(f2.getModified());
        }

        public boolean equals(Object obj)
        {
            if (obj != null)
                return (obj instanceof TComparatorDate);
            return false;
        }
    }    
}
