package com.ralletor.bg.core.server.bgtypes;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.InputStream;

public class BG_TInputStream implements BG_IInputStream
{
	private static final String sBG_TDict = new String("BG_TDict").intern();
	private static final String sBG_TArray = new String("BG_TArray").intern();
	private static final String sBG_TTime = new String("BG_TTime").intern();
	private static final String sBG_TString = new String("BG_TString").intern();

	private static final int sBufferLen = 40;
	private static final int sBufferCLen = 256;
	
	/** Constructor: gets attached to the datastream/inputstream */
	public BG_TInputStream()
	{
		this(null);
	}

	/** Constructor: gets attached to the datastream/inputstream */
	public BG_TInputStream(InputStream aInput)
	{
		SetInputStream(aInput);
	}

	/** Explicitly get the DataInputStream. DataInputStream wraps and transforms
	 * the InputStream, if necessary. */
	public final DataInputStream GetDataInputStream()
	{
		return iInput;
	}

	/** Explicitly set the InputStream or DataInputStream, if necessary the
	 * DataInputStream wraps and transforms the InputStream. */
	public final void SetInputStream(InputStream aInput)
	{
		if ( aInput == null)
		{
			iInput = null;
		}
		else
		{
			if ( aInput instanceof DataInput)
			{
				iInput = (DataInputStream) aInput;
			}
			else
			{
				iInput = new DataInputStream(aInput);
			}
		}
	}

	public final void SetHashtableKeysIntern(boolean aIntern)
	{
		iInternKeys = aIntern;
	}

	/**
	 * Get an object from the datastream. This call removes type information
	 * if present and returns the wrapped value.
	 */
	public final Object ReadObject() throws java.io.IOException
	{
		return ReadObjectOfType(iInput.readByte());
	}

	private final Object ReadObjectOfType(byte type) throws java.io.IOException
	{
		Object tmpObject = null;

		switch (type)
		{
		case 0: // C_TNull
			break;

		case 1: // C_Int8
			tmpObject = new Byte( (byte) iInput.readByte());
			break;

		case 2: // C_Int16
			tmpObject = new Short( (short) iInput.readShort());
			break;

		case 3: // C_Int32
			tmpObject = new Integer( (int) iInput.readInt());
			break;

		case 4: // C_Int64
			tmpObject = new Long( (long) iInput.readLong());
			break;

		case 5: // C_UInt8
			iInput.readFully(iBuffer, 0, 1);
			tmpObject = new BG_TUInt8(iBuffer);
			break;

		case 6: // C_UInt16
			iInput.readFully(iBuffer, 0, 2);
			tmpObject = new BG_TUInt16(iBuffer);
			break;

		case 7: // C_UInt32
			iInput.readFully(iBuffer, 0, 4);
			tmpObject = new BG_TUInt32(iBuffer);
			break;

		case 8: // C_UInt64
			iInput.readFully(iBuffer, 0, 8);
			tmpObject = new BG_TUInt64(iBuffer);
			break;

		case 9: // C_Bool
			tmpObject = iInput.readBoolean()?Boolean.TRUE:Boolean.FALSE;
			break;

		case 10: // C_Char8
			tmpObject = new Character((char) iInput.readByte());
			break;

		case 11: // C_float
			tmpObject = new Float(iInput.readFloat());
			break;

		case 12: // C_double
			tmpObject = new Double(iInput.readDouble());
			break;

		case 13: // C_Package
			tmpObject = ReadPackable();
			break;

		case 14: // C_Packable
			tmpObject = ReadPackable();
			break;

		case 64: // C_Any
			tmpObject = ReadAny();
			break;

		case 65: // c_string
			tmpObject = ReadString();
			break;

		case 66: // c_FileInfo
			tmpObject = ReadFileInfo();
			break;

		case 67: // c_URL
			tmpObject = ReadURL();
			break;

		case 68: // c_UserInfo
			tmpObject = ReadUserInfo();
			break;

		case 69: // c_Hashtable
			tmpObject = ReadHashtable();
			break;

		case 70: // c_Vector
			tmpObject = ReadVector();
			break;

		case 71: // C_List
			tmpObject = ReadList();
			break;

		case 72: // Date
			tmpObject = ReadDate();
			break;

		case 73: // C_Tree
			tmpObject = ReadTree();
			break;

		default:

			throw new BG_TStreamException("BG_TInputStream.ReadObject:Unknown Object:"+String.valueOf(type & 0xFF));

		}
		return tmpObject;
	}

	private final Object ReadPackable() throws java.io.IOException
	{
		String tmpPackableName;
		Object tmpPackable = null;
		Class tmpPackableClass = null;
		Object tmpObject = null;
		int tmpLength = iInput.readInt();
		byte tmpByte;
		if ( tmpLength > sBufferLen)
		{
			byte[] tmpBuffer = new byte[tmpLength];
			iInput.readFully(tmpBuffer);
			tmpPackableName = new String(tmpBuffer).intern();
		}
		else
		{
			iInput.readFully(iBuffer, 0, tmpLength);
			tmpPackableName = new String(iBuffer, 0, tmpLength).intern();
		}
		if ( tmpPackableName.compareTo(sBG_TDict) == 0)
		{
			tmpObject = ReadHashtable();
			tmpByte = iInput.readByte();
			if ( tmpByte == -1)
			{
				// correct type
			}
			else
			{
				throw new BG_TStreamException("ReadPackable:Hastable<" + tmpByte +
											   "><" + -1 +	">");
			}
			tmpPackable = tmpObject;
		}
		else if ( tmpPackableName.compareTo(sBG_TArray) == 0)
		{
			tmpObject = ReadVector();
			tmpByte = iInput.readByte();
			if ( tmpByte == -1)
			{
				// correct type
			}
			else
			{
				throw new BG_TStreamException("ReadPackable:Vector<" + tmpByte +
											   "><" + -1 +	">");
			}
			tmpPackable = tmpObject;
		}
		else if ( tmpPackableName.compareTo(sBG_TTime) == 0)
		{
			tmpObject = ReadDate();
			tmpByte = iInput.readByte();
			if ( tmpByte == -1)
			{
				// correct type
			}
			else
			{
				throw new BG_TStreamException("ReadPackable:Date:<" + tmpByte +
											   "><" + -1 + ">");
			}
			tmpPackable = tmpObject;
		}
		else if ( tmpPackableName.compareTo(sBG_TString) == 0)
		{
			tmpObject = ReadStringOld();
			tmpPackable = tmpObject;
		}
		else
		{
			Object tmpSuperObject = null;
			try
			{
				tmpPackableClass = BG_TBGTypes.GetBGClassFor(tmpPackableName);
			}
			catch (Exception e){
				tmpPackableClass = null;
			}
			if (tmpPackableClass != null)
			{
				try
				{
					tmpObject = tmpPackableClass.newInstance();
				}
				catch (Exception e)
				{
					throw new BG_TStreamException(BG_TStreamException.MessageFrom(tmpPackableClass.getName(), e));
				}
				try
				{
					SetHashtableKeysIntern( BG_TBGTypes.GetInternKeyStringsForClass( tmpPackableName) );
					((BG_IPackable) tmpObject).BG_UnPack(this);
					tmpByte = iInput.readByte();
					if ( tmpByte != -1)
					{
						throw new BG_TStreamException("Missing EndOfPackable:"+tmpPackableClass.getName());
					}
					if ( tmpObject instanceof BG_EException)
					{
						((BG_EException)tmpObject).SetSubClassName(tmpPackableName); 
					}
				}
				catch (java.io.IOException ioEx) {
					throw ioEx;
				}
				finally
				{
					SetHashtableKeysIntern( false );
				}
				tmpPackable = tmpObject;
			}
			else
			{
				// unknown class: take the first packed superclass, skip everything else
				try
				{
					boolean tmpDone = false;
					while((tmpSuperObject==null)&&(tmpDone==false))
					{
						tmpByte = iInput.readByte();
						switch (tmpByte)
						{
						case -1: tmpDone = true;
							break;
						case 14: tmpSuperObject = ReadObjectOfType(tmpByte);
							break;
						default:
							ReadObjectOfType(tmpByte);
						}
					}
					while (tmpDone==false)
					{
						tmpByte = iInput.readByte();
						switch (tmpByte)
						{
						case -1: tmpDone = true;
							break;
						default:
							ReadObjectOfType(tmpByte);
						}
					}
					if (tmpSuperObject == null)
					{
						throw new ClassNotFoundException(tmpPackableName);
					}
					else
					{
						tmpPackable = tmpSuperObject;
						if ( tmpPackable instanceof BG_EException)
						{
							((BG_EException)tmpPackable).SetSubClassName(tmpPackableName); 
						}
					}
				}
				catch (Exception e)
				{
					throw new BG_TStreamException(BG_TStreamException.MessageFrom("ReadPackable:(super of)" + BG_TBGTypes.GetBGFullClassNameFor(tmpPackableName), e));
				}
			}
		}
		return tmpPackable;
	}

	/** Pull an uncompressed BG_TUInt64 from the datastream. To pull an UInt64
	 * as a Object capable of transporting <> bool.TRUE,FALSE,NULL and other
	 * elements included the basic types and objects! </>
	 * ReadObject()
	 */
	public final long PullBG_TUInt64() throws java.io.IOException
	{
		long tmpValue;
		iInput.readFully(iBuffer, 0, 9);
		tmpValue = BG_TUInt64.BG_UnPackFast(iBuffer);
		return tmpValue;
	}

	/** Pull an uncompressed BG_TUInt32 from the datastream. To pull an UInt32
	 * as a Object capable of transporting <> bool.TRUE,FALSE,NULL and other
	 * elements included the basic types and objects! </>
	 * ReadObject()
	 */
	public final long PullBG_TUInt32() throws java.io.IOException
	{
		long tmpValue;
		iInput.readFully(iBuffer, 0, 5);
		tmpValue = BG_TUInt32.BG_UnPackFast(iBuffer);
		return tmpValue;
	}

	/** Pull an uncompressed BG_TUInt16 from the datastream. To pull an UInt16
	 * as a Object capable of transporting <> bool.TRUE,FALSE,NULL and other
	 * elements included the basic types and objects! </>
	 * ReadObject()
	 */
	public final int PullBG_TUInt16() throws java.io.IOException
	{
		int tmpValue;
		iInput.readFully(iBuffer, 0, 3);
		tmpValue = BG_TUInt16.BG_UnPackFast(iBuffer);
		return tmpValue;
	}

	/** Pull an uncompressed BG_TUInt8 from the datastream. To pull an UInt8
	 * as a Object capable of transporting <> bool.TRUE,FALSE,NULL and other
	 * elements included the basic types and objects! </>
	 * ReadObject()
	 */
	public final short PullBG_TUInt8() throws java.io.IOException
	{
		short tmpValue;
		iInput.readFully(iBuffer, 0, 2);
		tmpValue = BG_TUInt8.BG_UnPackFast(iBuffer);
		return tmpValue;
	}

	/** Pull an BG_TInt64 from the datastream. Fails in case of non int64 type. */
	public long PullBG_TInt64() throws java.io.IOException
	{
		long tmpValue = 0;
		byte tmpType;
		tmpType = iInput.readByte();
		if ( tmpType != 4) // C_Int64
			throw new BG_TStreamException("Unexpected value"+tmpType);
		
		tmpValue = iInput.readLong();
		return tmpValue;
	}
	
	/** Pull an BG_TInt32 from the datastream. Fails in case of non int32 type. */
	public int PullBG_TInt32() throws java.io.IOException
	{
		int tmpValue = 0;
		byte tmpType;
		tmpType = iInput.readByte();
		if ( tmpType != 3) // C_Int32
			throw new BG_TStreamException("Unexpected value"+tmpType);
		
		tmpValue = iInput.readInt();
		return tmpValue;
	}

	/** Pull an BG_TInt16 from the datastream. Fails in case of non int16 type. */
	public short PullBG_TInt16() throws java.io.IOException
	{
		short tmpValue = 0;
		byte tmpType;
		tmpType = iInput.readByte();
		if ( tmpType != 2) // C_Int16
			throw new BG_TStreamException("Unexpected value"+tmpType);
		
		tmpValue = iInput.readShort();
		return tmpValue;
	}

	/** Pull an BG_TInt8 from the datastream. Fails in case of non int8 type. */
	public byte PullBG_TInt8() throws java.io.IOException
	{
		byte tmpValue = 0;
		byte tmpType;
		tmpType = iInput.readByte();
		if ( tmpType != 1) // C_Int8
			throw new BG_TStreamException("Unexpected value"+tmpType);
		
		tmpValue = iInput.readByte();
		return tmpValue;
	}

	/** Pull an BG_TBool from the datastream. Fails in case of non bool type. */
	public boolean PullBG_TBool() throws java.io.IOException
	{
		boolean tmpValue = false;
		byte tmpType;
		tmpType = iInput.readByte();
		if ( tmpType != 9) // C_bool
			throw new BG_TStreamException("Unexpected value"+tmpType);
		
		tmpValue = iInput.readBoolean();
		return tmpValue;
	}
	
	/** Pull an BG_TFloat from the datastream. Fails in case of non float type. */
	public float PullBG_TFloat() throws java.io.IOException
	{
		float tmpValue = 0;
		byte tmpType;
		tmpType = iInput.readByte();
		if ( tmpType != 11) // C_float
			throw new BG_TStreamException("Unexpected value"+tmpType);
		
		tmpValue = iInput.readFloat();
		return tmpValue;
	}

	/** Pull an BG_TDouble from the datastream. Fails in case of non double type. */
	public double PullBG_TDouble() throws java.io.IOException
	{
		double tmpValue = 0;
		byte tmpType;
		tmpType = iInput.readByte();
		if ( tmpType != 12) // C_double
			throw new BG_TStreamException("Unexpected value"+tmpType);
		
		tmpValue = iInput.readDouble();
		return tmpValue;
	}

	private final String ReadString() throws java.io.IOException
	{
		long tmpLen;
		int i;
		byte tmpByte;
		iInput.readFully(iBuffer, 0, 5);
		tmpLen = BG_TUInt32.BG_UnPackFast( iBuffer);
		tmpByte = iInput.readByte();
		if ( tmpByte == 15) // C_char16_t
		{
			tmpByte = (byte) iInput.readInt();
		}
		else
			throw new BG_TStreamException("ReadString:2:"+String.valueOf(tmpByte & 0xFF));

		if ( (int) tmpLen < sBufferCLen)
		{
			for (i = 0; i < tmpLen; i++)
				iBufferC[i] = iInput.readChar();
			return (new String(iBufferC, 0, (int)tmpLen));
		}
		else
		{
			char[] tmpBuffer = new char[(int)tmpLen];
			for (i = 0; i < tmpLen; i++)
				tmpBuffer[i] = iInput.readChar();
			return (new String(tmpBuffer));
		}
	}

	private final String ReadStringOld() throws java.io.IOException
	{
		long tmpLen;
		int i;
		byte tmpByte;
		iInput.readFully(iBuffer, 0, 5);
		tmpLen = BG_TUInt32.BG_UnPackFast( iBuffer);
		tmpByte = iInput.readByte();
		if ( tmpByte == 15) // C_char16_t
		{
			tmpByte = (byte) iInput.readInt();
		}
		else
			throw new BG_TStreamException("ReadStringOld:2");

		char[] tmpBuffer = new char[(int)tmpLen];
		for (i = 0; i < tmpLen; i++)
			tmpBuffer[i] = iInput.readChar();

		tmpByte = iInput.readByte();
		if ( tmpByte == -1)
		{
			// correct type
		}
		else
		{
			throw new BG_TStreamException("ReadStringOld:3<" + tmpByte +
										   "><" + -1 + ">");
		}
		
		return (new String(tmpBuffer));
	}

	private final java.util.Date ReadDate() throws java.io.IOException
	{
		long tmpSecs;
		int tmpMilli;

		iInput.readFully(iBuffer, 0, 1);
		if ( iBuffer[0] == 7)
		{ // UInt32
			iInput.readFully(iBuffer, 1, 4);
			tmpSecs = BG_TUInt32.BG_UnPackFast( iBuffer);
		}
		else
		{ // UInt64
			iInput.readFully(iBuffer, 1, 8);
			tmpSecs = BG_TUInt64.BG_UnPackFast( iBuffer);
		}
		iInput.readFully(iBuffer, 0, 5);
		tmpMilli = (int)(BG_TUInt32.BG_UnPackFast( iBuffer) / 1000); // microseconds to milliseconds
		return (new java.util.Date( tmpSecs * 1000L + tmpMilli));
	}

	private final java.util.Hashtable ReadHashtable() throws java.io.IOException
	{
		long tmpLen;
		java.util.Hashtable tmpHash;
		long tmpIndex;
		int tmpCapacity;

		iInput.readFully(iBuffer, 0, 5);
		tmpLen = BG_TUInt32.BG_UnPackFast( iBuffer);
		tmpCapacity = (int) tmpLen;
		if ( tmpCapacity <= 0)
			tmpCapacity = 1;
		tmpHash = new java.util.Hashtable(tmpCapacity);
		synchronized ( tmpHash)
		{
			for (tmpIndex = 0; tmpIndex < tmpLen; tmpIndex++)
			{
				Object tmpKey;
				Object tmpValue;
				tmpKey = ReadObject();
				tmpValue = ReadObject();
				if ( iInternKeys == false)
				{
					tmpHash.put(tmpKey, tmpValue);
				}
				else
				{
					try
					{
						tmpHash.put( ((String)tmpKey).intern() , tmpValue);
					}
					catch( Exception e) { tmpHash.put(tmpKey, tmpValue); }//for instance Hashtables, but intern will always work on String objects
				}
			}
		}
		return (tmpHash);
	}

	private final java.util.Vector ReadVector() throws java.io.IOException
	{
		long tmpLen;
		int tmpChildsSize;
		java.util.Vector tmpVector = null;
		int tmpIndex;
		byte tmpByte;
		tmpByte = iInput.readByte();
		if ( tmpByte == 3)
		{ // Int32
			tmpLen = iInput.readInt();
		}
		else
			throw new BG_TStreamException("ReadVector:1");

		if ( tmpLen < 0)
			throw new BG_TStreamException("ReadVector:negative indices not supported.");

		tmpByte = iInput.readByte();
		if ( tmpByte == 3)
		{ // Int32
			tmpChildsSize = iInput.readInt();
		}
		else
			throw new BG_TStreamException("ReadVector:2");

		tmpByte = iInput.readByte();
		if ( tmpByte == 9)
		{ // bool
			iInput.readBoolean();
		}
		else
			throw new BG_TStreamException("ReadVector:3");

		tmpByte = iInput.readByte();
		if ( tmpByte == 9)
		{ // bool
			iInput.readBoolean();
		}
		else
			throw new BG_TStreamException("ReadVector:4");

		tmpVector = new java.util.Vector( (int)(tmpChildsSize+2));
		synchronized ( tmpVector)
		{
			Object tmpObject;
			for (tmpIndex = 0; tmpIndex < tmpLen; tmpIndex++)
			{
				tmpVector.addElement(null);
			}
			for (tmpIndex = (int) tmpLen; tmpIndex < tmpChildsSize; tmpIndex++)
			{
				tmpObject = ReadObject();
				if ( tmpObject instanceof BG_TAnyNull)
					tmpVector.addElement(null);
				else
					tmpVector.addElement(tmpObject);
			}
		}
		return (tmpVector);
	}

	private final Object ReadAny() throws java.io.IOException
	{
		byte tmpByte;
		tmpByte = iInput.readByte();

		Object tmpAny;
		if ( tmpByte == 5)
		{ // UInt8
			tmpByte = iInput.readByte();
			switch( tmpByte)
			{
			case 0:
				tmpAny = BG_TAnyNull.sInstance;
				break;

			case 1:
				tmpAny = BG_TAnyNull.sInstance;
				break;
			default:
				tmpAny = ReadObject();
			}
		}
		else
		{
			throw new BG_TStreamException("ReadAny:1");
		}
		return (tmpAny);
	}

	private final BG_TFileInfo ReadFileInfo() throws java.io.IOException
	{
		BG_TFileInfo tmpValue = new BG_TFileInfo();
		tmpValue.BG_UnPack(this);
		return tmpValue;
	}

	private final BG_TURL ReadURL() throws java.io.IOException
	{
		BG_TURL tmpValue = new BG_TURL();
		tmpValue.BG_UnPack(this);
		return tmpValue;
	}

	private final BG_TUserInfo ReadUserInfo() throws java.io.IOException
	{
		BG_TUserInfo tmpValue = new BG_TUserInfo();
		tmpValue.BG_UnPack(this);
		return tmpValue;
	}

	private final BG_TTree ReadTree() throws java.io.IOException
	{
		BG_TTree tmpValue = new BG_TTree();
		tmpValue.BG_UnPack(this);
		return tmpValue;
	}

	private final BG_TList ReadList() throws java.io.IOException
	{
		BG_TList tmpValue = new BG_TList();
		tmpValue.BG_UnPack(this);
		return tmpValue;
	}

	public void ExtractClassHeader(String aClassName) throws java.io.IOException
	{
		// header: packable type byte followed by the 32-bit length of the class name
		iInput.readFully(iBuffer, 0, 5);
		if (iBuffer[0] != 14)
		{
			throw new BG_TStreamException("Superclass expected:"+iBuffer[0]);
		}
		long tmpLen =
			((0xFF& iBuffer[1])<<8 | 0xFF&iBuffer[2]) <<16 &0xFFFFFFFFL |
			((0xFF& iBuffer[3])<<8 | 0xFF&iBuffer[4]) &0x0000FFFFL;

		byte[] tmpBuffer = (tmpLen > sBufferLen) ? new byte[(int)tmpLen] : iBuffer;
		iInput.readFully(tmpBuffer, 0, (int)tmpLen);
		String tmpReadClassName = new String(tmpBuffer, 0, (int)tmpLen);
		if (aClassName.equals(tmpReadClassName) != true)
			throw new BG_TStreamException(aClassName + "<>" + tmpReadClassName);
	}

	public void ExtractClassTrailer(String aClassName) throws BG_TStreamException,java.io.IOException
	{
		short tmpListValue = iInput.readByte();
		if (tmpListValue != -1)
		{
			throw new BG_TStreamException("End of packable expected");
		}
	}

	// --------------------------- members variable ----------------------------
	private DataInputStream iInput;  // is wrapped inputstream/ has InputStream interface methods
    private byte[] iBuffer = new byte[sBufferLen];	// multiple-use buffer, 8 bytes 64-bit, 5 bytes 32-bit, speed-up
    private char[] iBufferC = new char[sBufferCLen];	// speedup for string-handling at use
    private boolean iInternKeys = false;  // Only intern strings for key-strings of hashtables
}
