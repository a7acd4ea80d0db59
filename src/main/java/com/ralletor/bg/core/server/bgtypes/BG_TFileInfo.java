package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Date;

/**
 * 
 * Structure providing details with regard to a file or a directory.
 * 
 */
public final class BG_TFileInfo 
implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable
{
	// required serialVerionUID
	private static final long	serialVersionUID	= 	-6278130086868346860L;
	
	private final static String	sDirectoryKey		=	"DIR";
	private final static String	sFileKey			=	"FILE";
	private final static String	sOwnerKey			=	"OWNER";

	// Type of structured data
	public final static byte 	sDirectory 		=	0;	// It's a directory
	public final static byte 	sFile			=	1;	// It's a file

	private byte				iType;					// type of the file
	private BG_TURL				iURL;					// URL of the file
	private BG_TUserInfo		iOwner;					// Owner User (optional)
	private double				iSize;					// File size
	private Date				iAccessTime;			// Last Acces time
	private Date				iModificationTime;		// Last Modification time
	private Date				iCreationTime;			// Creation Time
	private String				iFileType;				// Type of file	
	
	//
	// Attribute Access methods
	//
	public byte GetType()
	{
		return iType;
	}

	public BG_TURL GetURL()
	{    	
		return iURL;
	}

	public BG_TUserInfo GetOwner()
	{
		return iOwner;
	}

	public double GetSize()
	{
		return iSize;
	}

	public Date GetAccessTime()
	{
		return iAccessTime;
	}

	public Date GetModificationTime()
	{
		return iModificationTime;
	}

	public Date GetCreationTime()
	{
		return iCreationTime;
	}

	public String GetFileType()
	{
		return iFileType;
	}

	//
	// Set Method
	//
	public void SetFileType(String aFileType)
	{
		iFileType = aFileType;
	}
	
	/**
	 * No check is made here; a value other than sDirectory or sFile is still written as FILE.
	 */
	public void SetType(byte aType)
	{
		iType = aType;
	}

	public void SetOwner(BG_TUserInfo aOwner)
	{
		iOwner = aOwner;
	}

	public void SetURL(BG_TURL aURL)
	{
		iURL = aURL;
	}

	public void SetSize(double aSize)
	{
		iSize = aSize;
	}

	public void SetAccessTime(Date aAccessTime)
	{
		iAccessTime = aAccessTime;
	}

	public void SetModificationTime(Date aModificationTime)
	{
		iModificationTime = aModificationTime;
	}

	public void SetCreationTime(Date aCreationTime)
	{
		iCreationTime = aCreationTime;
	}

	//
	// Core object methods
	//
	public String toString()
	{
		return BG_THumanReadableOutputStream.AsString(this);
	}

	public BG_TFileInfo clone()
	{
		BG_TFileInfo lResult = null;
		try
		{
			// Object.clone copies field references, so the URL, owner and Date objects are shared
			// with the copy. Mutating one of those Dates changes both objects.
			lResult = (BG_TFileInfo)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// will never happen...
		}
		return lResult;
	}

	//
	// Packing and Unpacking of Raw Object
	//
	/**
	 * Object comprised of simple attributes that can be SENT
	 * 
	 * @see BG_IPackable
	 */
	final public void BG_Pack(BG_IOutputStream os) throws IOException
	{
		// The field order here is the wire format and must stay identical to BG_UnPack. The type
		// travels as an unsigned 8-bit value and is cast back to byte on reading.
		os.PushBG_TUInt8((short)iType);
		os.WriteObject(iURL);
		os.WriteObject(iOwner);
		os.PushBG_TDouble(iSize);

		os.WriteObject(iAccessTime);
		os.WriteObject(iModificationTime);
		os.WriteObject(iCreationTime);
		os.WriteObject(iFileType);
	}

	final public void BG_UnPack(BG_IInputStream is) throws IOException
	{
		// Fields are read in exactly the order BG_Pack writes them. Reordering either side
		// misreads every field that follows.
		iType = (byte)is.PullBG_TUInt8();
		iURL = (BG_TURL)is.ReadObject();
		iOwner = (BG_TUserInfo)is.ReadObject();
		iSize = is.PullBG_TDouble();

		iAccessTime = (Date)is.ReadObject();
		iModificationTime = (Date)is.ReadObject();
		iCreationTime = (Date)is.ReadObject();
		iFileType = (String)is.ReadObject();
	}

	//
	// Human Readable Output Methods
	//
	public void BG_WriteTo(PrintWriter out) throws IOException
	{
		BG_THumanReadableOutputStream os = 
			new BG_THumanReadableOutputStream(out);

		String lIndent = os.IndentString();

		os.WriteRawln("");
		// Any type other than sDirectory is written as FILE, so reading it back yields sFile.
		os.WriteRaw(lIndent);

		// Directory or File keyword
		if (this.GetType() == BG_TFileInfo.sDirectory)
			os.WriteRaw(sDirectoryKey + " ");
		else
			os.WriteRaw(sFileKey + " ");

		// URL  
		os.WriteObject(iURL);

		if( iOwner != null)
		{
			os.WriteRaw( lIndent + sOwnerKey + " ");
			os.WriteObject(iOwner);
		}

		// Size, times and file type are written only when an access time is set. Without one,
		// BG_ReadFrom sees no block and leaves those fields as they were.
		if(iAccessTime != null)
		{
			os.WriteRaw(lIndent + "{");
			// Size is written boxed as a Double because BG_ReadFrom casts the object it reads back
			// to Double.
			os.WriteObject(new Double(iSize));

			os.WriteRaw(lIndent);
			os.WriteObject(iAccessTime);				

			os.WriteRaw(lIndent);
			os.WriteObject(iModificationTime);				

			os.WriteRaw(lIndent);
			os.WriteObject(iCreationTime);				

			os.WriteRaw(lIndent);
			os.WriteObject(iFileType);				

			os.WriteRaw(lIndent);
			os.WriteRawln("}");
		}
	}

	//
	// Human Readable Input Methods
	//
	public void BG_ReadFrom(StreamTokenizer in)
	throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream is = 
			new BG_THumanReadableInputStream(in);

		// Read Keyword 
		switch(in.nextToken())
		{
		case StreamTokenizer.TT_WORD:
			// Keyword will indicate whether a "Directory" or a "File"
			// is being parsed
			if(in.sval.compareTo(sDirectoryKey) == 0)
				iType = sDirectory;
			else if(in.sval.compareTo(sFileKey) == 0)
				iType = sFile;
			else
				// not good...
				throw new BG_EHRSyntaxError(
						"ParseBG_TFileInfo:UnExpected keyword <" +
						in.sval +
						"> at line " +
						String.valueOf(in.lineno()));

			// get the required BG_TURL
			iURL = (BG_TURL)is.ReadObject();

			boolean lExpectingManyKeywords = true;
			// OWNER and the '{' block may come in any order and may repeat, and the last one read
			// wins. The loop ends only on a '}', so this object must sit inside an enclosing
			// block. End of input reaches the default case and throws.
			while(lExpectingManyKeywords)
			{
				switch(in.nextToken())
				{
				case StreamTokenizer.TT_WORD:
					if(in.sval.compareTo(sOwnerKey) == 0)
					{
						// Parse the optional BG_TUserInfo information
						iOwner = (BG_TUserInfo)is.ReadObject();
					}
					else
						throw new BG_EHRSyntaxError(
								"ParseBG_TFileInfo:UnExpected keyword <" +
								in.sval +
								"> at line " +
								String.valueOf(in.lineno()));
					break;
				case '{':
					iSize = ((Double)is.ReadObject()).doubleValue();
					iAccessTime = (Date)is.ReadObject();
					iModificationTime = (Date)is.ReadObject();
					iCreationTime = (Date)is.ReadObject();
					iFileType = (String)is.ReadObject();
					// the block must be closed by '}'
					if(in.nextToken() != '}')
						throw new BG_EHRSyntaxError(
								"ParseBG_TFileInfo:UnExpected character <" +
								String.valueOf(in.ttype) +
								"> at line " +
								String.valueOf(in.lineno()));
					break;
				case '}':
					// end of the enclosing block: leave it to the caller
					in.pushBack();
					lExpectingManyKeywords = false;
					break;
				default:
					throw new BG_EHRSyntaxError(
							"ParseBG_TFileInfo:UnExpected character <" +
							String.valueOf(in.ttype) +
							"> at line " +
							String.valueOf(in.lineno()));
				}
			}
			break;
		default:
			// Not good...
			throw new BG_EHRSyntaxError(
					"ParseBG_TFileInfo:UnExpected character <" +
					String.valueOf(in.ttype) +
					"> at line " +
					String.valueOf(in.lineno()));
		}
	}
}
