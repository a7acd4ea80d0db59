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
 * Node of an FTP listing tree. A dir keeps its files and subdirs in separate arrays and sets
 * itself as their parent. The packed form written by BG_Pack must stay in step with BG_UnPack.
 */
public final class NTF_TFTPFile implements BG_IPackable, BG_IHumanReadable
{
/**
 * Shared by every empty dir and by Vec2Arr. A zero-length array cannot be modified, so sharing it
 * is harmless.
 */
private final static NTF_TFTPFile[] sNoEntries = new NTF_TFTPFile[0];	// empty
/**
 * Created on the first GetPlaceHolder call and reused after that.
 */
private static NTF_TFTPFile sPlaceHolder = null;						// placeholder to make folder expandable

/**
 * Written as an Int8 by BG_Pack, so these values are part of the packed format.
 */
private final static byte sFile = 1;								// element type is a file
private final static byte sDir = 2;									// element type is a dir
/**
 * Indices into iOrderBy and the allowed values of aOrderBy in getChild.
 */
private final static int sOrderByName = 0;							// order by name
private final static int sOrderBySize = 1;							// order by size
private final static int sOrderByDate = 2;							// order by date

/** exception file: delete at exit mode */
public final static int sFlagExp = 1;
/** this file describes a stream (filepointer) and should only be used on the same boot (ec_id), needed for exceptions */
final static int sFlagStreamFP = 2;
/** flag is part of dirtree and can't be deleted */
public final static int sFlagErr10 = 4;

	byte iType = sFile;							// is it file or a dir
	String iNam;								// name of file
	Date iTimeStamp;							// modification time
	long iSize;									// size of file
	
	private NTF_TFTPFile[] iContentsF;			// list of files
	private NTF_TFTPFile[] iContentsD;			// list of Dirs
	/**
	 * Derived by SetFiles and SetDirs from the parent's path, and dirs end in "/". For example,
	 * root "/" gives dir "pub" the path "/pub/" and file "a.txt" inside it the path "/pub/a.txt".
	 * Changing a parent's path later does not update paths already given to its children.
	 */
	private String iFullPath;					// full path of this file/dir excluded name of filesystem
	private Object iParent;						// parent node
	private boolean iIsVague;					// just created, don't know if dir or file
	private int iFlags = 0;						// application specific flags
	private BG_TURL iDownLoadedUrl;				// downloaded url name
	/**
	 * Cached child orderings, one slot per sOrderBy value. WhenContentsChanged clears them.
	 */
	private NTF_TFTPFile[][] iOrderBy = new NTF_TFTPFile[3][];
	
	/** obtain full path
	 * @return				full path excluded name of filesystem
	 */
	public String getFullPath()
	{
		return iFullPath;
	}
	/** set full path
	 * @param aFullPath		full path excluded name of filesystem
	 */
	public void setFullPath(String aFullPath)
	{
		iFullPath = aFullPath;
	}
	public boolean IsDir()
	{
		return iType == sDir;
	}
	public boolean IsVague()
	{
		return iIsVague;
	}
	public boolean IsPlaceHolder()
	{
		// Any node with size -2 counts as the placeholder, not only the instance from
		// GetPlaceHolder.
		return iSize == -2;
	}
	public String getNam()
	{
		return iNam;
	}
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
	private void setParent( Object aParent )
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
		/** is flag set?
	 * @return 				true of flag is set
	 */
	public boolean IsFlagSet( int aFlag )
	{
		return ( iFlags & aFlag ) != 0;
	}
	public void ClearFlag( int aFlag )
	{
		iFlags &= ~aFlag;
	}
	public void SetFlag( int aFlag )
	{
		iFlags |= aFlag;
	}
	/** set at downloading finished */
	void SetDownLoadedURL( BG_TURL aUrl )
	{
		iDownLoadedUrl = aUrl;
	}
	/** get downloaded url */
	public BG_TURL GetDownLoadedURL()
	{
		return iDownLoadedUrl;
	}
	/** create a NTF_TFTPFile
	 * @param aName file name
	 * @param aSize size
	 * @param aTimeStamp last modified timestamp
	 * @return a file
	 */
	static NTF_TFTPFile CreateFile( String aName, long aSize, Date aTimeStamp )
	{
		NTF_TFTPFile file = new NTF_TFTPFile();
		file.iNam = aName;
		file.iSize = aSize;
		file.iTimeStamp = aTimeStamp;
		file.iIsVague = false;
		return file;
	}
	
	/** get one and only placeholder
	 * @return a file
	 */
	public static NTF_TFTPFile GetPlaceHolder()
	{
		if ( sPlaceHolder == null ) sPlaceHolder = CreateFile( "...", -2, null );
		return sPlaceHolder;
	}
	
	/** create an rootnode of array of dirs and an array of files
	 * @param aDirs dirs at index 0, files at index 1
	 * @return a dir
	 */
	public static NTF_TFTPFile CreateRoot( NTF_TFTPFile[][] aDirs )
	{
		// The root path must be set before SetFilesAndDirs, because children derive their full
		// paths from it.
		NTF_TFTPFile dir = CreateDir( "/", 0, new Date() );
		dir.iFullPath = dir.iNam;
		dir.SetFilesAndDirs( aDirs );
		return dir;
	}
	
	/** create a NTF_TFTPFile as dir
	 * @param aName dir name
	 * @param aSize size ( normally 0 )
	 * @param aTimeStamp last modified timestamp
	 * @return a dir
	 */
	static NTF_TFTPFile CreateDir( String aName, long aSize, Date aTimeStamp )
	{
		NTF_TFTPFile file = CreateFile( aName, aSize, aTimeStamp );
		file.iType = sDir;
		file.iContentsF = sNoEntries;
		file.iContentsD = sNoEntries;
		// A new dir stays vague until SetDirs gives it its subdirs, even if that list is empty.
		file.iIsVague = true;
		return file;
	}
	
	/** add arrays of dirs and files to dir
	 * @param aDirs array of dirs at index 0, array of files at index 1
	 */
	public void SetFilesAndDirs( NTF_TFTPFile[][] aDirs )
	{
		// Index 0 holds dirs and index 1 holds files. A one-element array yields no files, and a
		// null or empty one empties both lists. The elements must be non-null.
		if ( aDirs != null && 0 < aDirs.length )
		{
			SetFiles( aDirs.length >= 2 ? aDirs[1] : sNoEntries );
			SetDirs( aDirs[0] );
		}
		else
		{
			SetFiles( sNoEntries );
			SetDirs( sNoEntries );
		}
	}
	
	/** set the files
	 * @param aFiles array of files
	 */
	void SetFiles( NTF_TFTPFile[] aFiles )
	{
		iContentsF = aFiles;
		// The array is stored as given and its nodes are re-parented to this dir, which also
		// overwrites their full paths.
		for ( int row=0; row<(iContentsF.length); row++)
		{
			iContentsF[row].setFullPath( iFullPath + iContentsF[row].iNam );
			iContentsF[row].setParent( this );
		}
		WhenContentsChanged();
	}
	
	/** add arrays of dirs
	 * @param aDirs array of dirs
	 */
	void SetDirs( NTF_TFTPFile[] aDirs )
	{
		// Setting dirs, even an empty list, is what ends the vague state.
		iIsVague = false;
		iContentsD = aDirs;
		for ( int row=0; row<(iContentsD.length); row++)
		{
			iContentsD[row].setFullPath( iFullPath + iContentsD[row].iNam + "/");
			iContentsD[row].setParent( this );
		}
		WhenContentsChanged();
	}
	
	/******************************************* interface BG_Packable *****************************************/
	/** Write the BG_Packable object to a BG_OutputStream
	 * @param aOStream				the output BG_Packed stream
	 * @throws IOException			pass on ioexception of aStream
	 */
	public final void BG_Pack( BG_IOutputStream aOStream ) throws IOException
	{
		// The field order here must match BG_UnPack exactly, since nothing in the stream marks the
		// fields.
		aOStream.PushBG_TInt8(iType);
		aOStream.WriteObject(iNam);
		aOStream.WriteObject(iTimeStamp);
		aOStream.PushBG_TUInt32(iSize);
		aOStream.PushBG_TInt32(iFlags);
		if ( iType == sDir )
		{
			aOStream.WriteObject(iFullPath);
			aOStream.WriteObject( Arr2Vec( iContentsF ) );
			aOStream.WriteObject( Arr2Vec( iContentsD ) );
			aOStream.WriteObject( iIsVague ? Boolean.TRUE : Boolean.FALSE );
		}
		else
		{
			// A file packs its full path only when sFlagStreamFP is set. Otherwise the enclosing
			// dir's SetFiles rebuilds the path on unpack.
			aOStream.WriteObject( iDownLoadedUrl );			// pass backup value
			if ( IsFlagSet( sFlagStreamFP ) ) aOStream.WriteObject(iFullPath);
		}
	}
	/** Initialize a BG_Packable object from a BG_InputStream
	 * @param aIStream				the BG_InputStream to read from
	 * @throws IOException			pass on ioexception of aStream
	 */
	public final void BG_UnPack( BG_IInputStream aIStream) throws IOException
	{
		iType = aIStream.PullBG_TInt8();
		iNam = (String)aIStream.ReadObject();
		iTimeStamp = (Date)aIStream.ReadObject();
		iSize = aIStream.PullBG_TUInt32();
		iFlags = aIStream.PullBG_TInt32();
		if ( iType == sDir )
		{
			// This must be read before SetFiles and SetDirs, which derive the children's paths
			// from it.
			iFullPath = (String)aIStream.ReadObject();
			Vector vec1 = (Vector)aIStream.ReadObject();
			Vector vec2 = (Vector)aIStream.ReadObject();
			SetFiles( Vec2Arr( vec1 ) );
			SetDirs( Vec2Arr( vec2 ) );
			// This is read after SetDirs because SetDirs clears the flag. Reading it here restores
			// the packed value.
			iIsVague = (Boolean)aIStream.ReadObject();
		}
		else
		{
			Object ob = aIStream.ReadObject();			// read backup value
			// Any value that is not a BG_TURL leaves the downloaded URL unchanged.
			if ( ob != null && ob instanceof BG_TURL ) iDownLoadedUrl = (BG_TURL)ob;
			if ( IsFlagSet( sFlagStreamFP ) ) iFullPath = (String)aIStream.ReadObject();
		}
	}
	/******************************************* interface BG_HumanReadable *************************************/
	/** Write the object human readable
	 * @param aOStream				the output writer
	 * @throws IOException			pass on ioexception of aStream
	 */
	public void BG_WriteTo( PrintWriter aOStream ) throws IOException
	{
		// Only the name is written in human-readable form.
		BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream( aOStream );
		hros.IncrementIndent();
		hros.WriteObject( iNam, false);
		hros.DecrementIndent();
	}
	/** init the object human readable
	 * @param aIStream				the input tokenizer
	 * @throws IOException			pass on input failurest of aStream
	 * @throws BG_EHRSyntaxError	thrown if next token does not denote a valid object
	 */
	public void BG_ReadFrom( StreamTokenizer aIStream) throws IOException, BG_EHRSyntaxError
	{
		new BG_THumanReadableInputStream( aIStream );
	}
	/** convert Array of NTF_TFTPFiles to Vector
	 * @param aInput				the input array
	 * @return						a vector with the elements of the array
	 */
	private static Vector Arr2Vec( NTF_TFTPFile[] aInput )
	{
		Vector target = new Vector( aInput.length + 1 );
		synchronized ( target )
		{
			for ( int index=0; index < aInput.length; index++ )
			{
				target.addElement( aInput[index] );
			}
		}
		return target;
	}
	
	/** convert Vector to Array of NTF_TFTPFiles
	 * @param aInput				the input vector, all data are of type NTF_TFTPFile
	 * @return						an array of NTF_TFTPFiles
	 */
	private static NTF_TFTPFile[] Vec2Arr( Vector aInput )
	{
		// An empty vector yields the shared empty array, not a new one.
		if ( aInput.size() <= 0 ) return sNoEntries;
		NTF_TFTPFile[] target = new NTF_TFTPFile[aInput.size()];
		aInput.toArray( target );
		return target;
	}

	/** return nodename
	 * @return			the nodename
	 */
	public String toString()
	{
		return iNam;
	}

	private void WhenContentsChanged()
	{
		// Cached orderings are discarded, so the next getChild sorts again.
		for ( int i = 0; i < iOrderBy.length; i++ ) iOrderBy[i] = null;
	}
	/**
	 * @return			childcount
	 */
	public int getChildCount()
	{
		return iContentsF.length + iContentsD.length;
	}
	
	/**
	 * @param aIndex		the position in the array (starting at 0), no error checks!
	 * @param aOrderBy		0:byName, 1:bySize, 2:byTime
	 * @param aForward		false: reverse
	 * @return 				the indexed child
	 */
	public NTF_TFTPFile getChild( int aIndex, int aOrderBy, boolean aForward )
	{
		// An aOrderBy outside 0 to 2 fails right here on the iOrderBy index. Each ordering is
		// built once per contents change.
		NTF_TFTPFile[] arr = iOrderBy[aOrderBy];
		if ( arr == null ) 
		{
			switch ( aOrderBy )
			{
			 case sOrderByName: iOrderBy[sOrderByName] = SortByName(); break;
			 case sOrderBySize: iOrderBy[sOrderBySize] = SortBySize(); break;
			 case sOrderByDate: iOrderBy[sOrderByDate] = SortByDate(); break;
			 default:
			}
			arr = iOrderBy[aOrderBy];
		}
		// When reversed, index 0 maps to the last element. For example, with 5 children aIndex 0
		// returns arr[4].
		return aForward? arr[aIndex] : arr[arr.length-1-aIndex];
	}
	private NTF_TFTPFile[] ContentsAsArray( boolean aIncludeDirs )
	{
		// Dirs come first, then files, each in stored order.
		int cnt = iContentsF.length;
		if ( aIncludeDirs ) cnt += iContentsD.length;
		NTF_TFTPFile[] temp = new NTF_TFTPFile[cnt];
		int t= 0;
		if ( aIncludeDirs )
		{
			for ( int i=0; i<iContentsD.length; i++  ) temp[t++] = iContentsD[i];
		}
		for ( int i=0; i<iContentsF.length; i++  ) temp[t++] = iContentsF[i];
		return temp;
	}
	/**
	 * Despite the name, nothing is sorted here: this is dirs then files in stored order.
	 */
	private NTF_TFTPFile[] SortByName()
	{
		return ContentsAsArray( true );
	}
	
	/** dirs first, followed by the files sorted by size */
	private NTF_TFTPFile[] SortBySize()
	{
		// Only the files are sorted, then copied over the file section after the dirs. For
		// example, two dirs and files of size 30 and 10 give dirs, 10, 30. Arrays.sort on objects
		// is stable, so files of equal size keep their stored order.
		NTF_TFTPFile[] farr = ContentsAsArray( false );
		Arrays.sort( farr, new TComparatorSize() );
		NTF_TFTPFile[] temp = ContentsAsArray( true );
		System.arraycopy( farr, 0, temp, iContentsD.length, farr.length );
		return temp;
	}
	private NTF_TFTPFile[] SortByDate()
	{
		// Dirs and files are mixed here and sorted together by modification time, so every child
		// must have a non-null timestamp.
		NTF_TFTPFile[] temp = ContentsAsArray( true );
		Arrays.sort( temp, new TComparatorDate() );
		return temp;
	}
	/** size comparators */
	private static class TComparatorSize implements Comparator
	{
		/** compare one NTF_TFTPFile with another
		 * @param aA NTF_TFTPFile one
		 * @param aB NTF_TFTPFile two
		 * @return -1, 0 or 1
		 */
		public int compare( Object aA, Object aB )
		{
			NTF_TFTPFile a = (NTF_TFTPFile) aA;
			NTF_TFTPFile b = (NTF_TFTPFile) aB;
			// Compared with < and > because subtracting long sizes could overflow the int result.
			if ( a.getSize() < b.getSize() ) return -1;
			if ( a.getSize() > b.getSize() ) return 1;
			return 0;
		}

		/** equal if same comparator type
		 * @param aObj input object
		 * @return true if same type
		 */
		public boolean equals( Object aObj )
		{
			// Equality depends only on the comparator type, since it has no state.
			if ( aObj != null ) return aObj instanceof TComparatorSize;
			return false;
		}
	};
    /** time stamp comparators */
    private static class TComparatorDate implements Comparator
	{
		/** compare one NTF_TFTPFile with another
		 * @param aA NTF_TFTPFile one
		 * @param aB NTF_TFTPFile two
		 * @return the comparison of the modification times
		 */
		public int compare( Object aA, Object aB )
		{
			NTF_TFTPFile a = (NTF_TFTPFile) aA;
			NTF_TFTPFile b = (NTF_TFTPFile) aB;
			return a.getModified().compareTo( b.getModified() );
		}

		/** equal if same comparator type
		 * @param aObj input object
		 * @return true if same type
		 */
		public boolean equals( Object aObj )
		{
			if ( aObj != null ) return aObj instanceof TComparatorDate;
			return false;
		}
	};
}
