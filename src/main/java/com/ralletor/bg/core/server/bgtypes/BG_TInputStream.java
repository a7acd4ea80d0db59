/*
 * Decodes a tagged binary stream into Java objects. Each value starts with a type byte that
 * ReadObjectOfType dispatches on: primitives are read through a DataInputStream, unsigned values
 * go into BG_TUInt wrappers, and strings, tables, vectors, dates and packables have their own
 * readers that recurse through ReadObject. A packable carries a class name; a known class is
 * instantiated and unpacks itself by calling back into the Pull, Read and Extract methods, and a
 * -1 byte closes it. All reads on one instance share the scratch buffers, and the intern-keys flag
 * is switched around each packable's unpack.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class BG_TInputStream implements BG_IInputStream {

  /**
   * Class names that ReadPackable turns into built-in Java values (Hashtable, Vector, Date,
   * String) instead of looking up a packable class.
   */
  private static final String sBG_TDict = "BG_TDict".intern();
  private static final String sBG_TArray = "BG_TArray".intern();
  private static final String sBG_TTime = "BG_TTime".intern();
  private static final String sBG_TString = "BG_TString".intern();

  /**
   * Scratch size for fixed-width payloads (at most 9 bytes, tag included) and for class names of
   * up to 40 bytes, which are read without allocating.
   */
  private static final int sBufferLen = 40;
  /**
   * Strings shorter than this are decoded into iBufferC; longer ones get their own char array.
   */
  private static final int sBufferCLen = 256;

  private DataInputStream iInput;

  private byte[] iBuffer = new byte[sBufferLen];
  private char[] iBufferC = new char[sBufferCLen];

  /**
   * When true, ReadHashtable interns String keys; ReadPackable sets it from the class being
   * unpacked and resets it to false afterwards.
   */
  private boolean iInternKeys = false;

  /**
   * Leaves the stream unset, so SetInputStream must be called before any read, or the first read
   * throws NullPointerException.
   */
  public BG_TInputStream() {
    this(null);
  }

  public BG_TInputStream(InputStream pInput) {
    SetInputStream(pInput);
  }

  @Override
  public final DataInputStream GetDataInputStream() {
    return iInput;
  }

  /**
   * An existing DataInputStream is used directly, so its buffered position is shared with the
   * caller; any other stream is wrapped, and null clears the source.
   */
  public final void SetInputStream(InputStream pInput) {
    if (pInput == null) {
      iInput = null;
    } else if (pInput instanceof DataInputStream) {
      iInput = (DataInputStream) pInput;
    } else {
      iInput = new DataInputStream(pInput);
    }
  }

  @Override
  public final void SetHashtableKeysIntern(boolean pValue) {
    iInternKeys = pValue;
  }

  /**
   * Entry point for top-level and nested values: consumes one type byte, then the value it
   * announces.
   */
  @Override
  public final Object ReadObject() throws IOException {
    return ReadObjectOfType(iInput.readByte());
  }

  /**
   * Tag 0 yields null with no payload; 1 to 4 are signed big-endian values boxed as Byte, Short,
   * Integer and Long; 13 and 14 both introduce a packable; 64 to 73 are composite types. An
   * unknown tag is reported as unsigned, so byte -1 prints as 255.
   */
  private final Object ReadObjectOfType(byte pType) throws IOException {
    Object lObject = null;

    switch (pType) {
    case 0:
      break;
    case 1:
      lObject = iInput.readByte();
      break;
    case 2:
      lObject = iInput.readShort();
      break;
    case 3:
      lObject = iInput.readInt();
      break;
    case 4:
      lObject = iInput.readLong();
      break;
    case 5:
      // The tag is already consumed, so only payload bytes go into iBuffer, unlike the
      // PullBG_TUInt methods, which read tag and payload together.
      iInput.readFully(iBuffer, 0, 1);
      lObject = new BG_TUInt8(iBuffer);
      break;
    case 6:
      iInput.readFully(iBuffer, 0, 2);
      lObject = new BG_TUInt16(iBuffer);
      break;
    case 7:
      iInput.readFully(iBuffer, 0, 4);
      lObject = new BG_TUInt32(iBuffer);
      break;
    case 8:
      iInput.readFully(iBuffer, 0, 8);
      lObject = new BG_TUInt64(iBuffer);
      break;
    case 9:
      lObject = (iInput.readBoolean()) ? Boolean.TRUE : Boolean.FALSE;
      break;
    case 10:
      lObject = (char) iInput.readByte();
      break;
    case 11:
      lObject = iInput.readFloat();
      break;
    case 12:
      lObject = iInput.readDouble();
      break;
    case 13:
    case 14:
      lObject = ReadPackable();
      break;
    case 64:
      lObject = ReadAny();
      break;
    case 65:
      lObject = ReadString();
      break;
    case 66:
      lObject = ReadFileInfo();
      break;
    case 67:
      lObject = ReadURL();
      break;
    case 68:
      lObject = ReadUserInfo();
      break;
    case 69:
      lObject = ReadHashtable();
      break;
    case 70:
      lObject = ReadVector();
      break;
    case 71:
      lObject = ReadList();
      break;
    case 72:
      lObject = ReadDate();
      break;
    case 73:
      lObject = ReadTree();
      break;
    default:
      throw new BG_TStreamException("BG_TInputStream.ReadObject:Unknown Object:" + String.valueOf(pType & 0xff));
    }

    return lObject;
  }

  /**
   * Layout: int name length, name bytes decoded with the platform charset, the body, then -1.
   * Known classes are built with their no-arg constructor and BG_UnPack; unknown ones fall back to
   * the first embedded tag-14 packable.
   */
  private final Object ReadPackable() throws IOException {
    String lClassName;
    Object lObject = null;
    Class<?> lClass = null;

    int lLen = iInput.readInt();
    // A 12-byte name is read into iBuffer, while a 50-byte name gets its own array.
    if (lLen > sBufferLen) {
      byte[] lBuffer = new byte[lLen];
      iInput.readFully(lBuffer);
      lClassName = (new String(lBuffer)).intern();
    } else {
      iInput.readFully(iBuffer, 0, lLen);
      lClassName = (new String(iBuffer, 0, lLen)).intern();
    }

    if (lClassName.compareTo(sBG_TDict) == 0) {
      Hashtable lTable = ReadHashtable();
      byte lElement = iInput.readByte(); // Read end marker
      if (lElement != -1) {
        throw new BG_TStreamException("ReadPackable:Hastable<" + lElement + "><-1>");
      }
      return lTable;
    }

    if (lClassName.compareTo(sBG_TArray) == 0) {
      Vector lArray = ReadVector();
      byte lElement = iInput.readByte(); // Read end marker
      if (lElement != -1) {
        throw new BG_TStreamException("ReadPackable:Vector<" + lElement + "><-1>");
      }
      return lArray;
    }

    if (lClassName.compareTo(sBG_TTime) == 0) {
      Date lDate = ReadDate();
      byte lElement = iInput.readByte(); // Read end marker
      if (lElement != -1) {
        throw new BG_TStreamException("ReadPackable:Date:<" + lElement + "><-1>");
      }
      return lDate;
    }

    if (lClassName.compareTo(sBG_TString) == 0) {
      // Older format: the string is wrapped in a packable, so the packable trailer follows it.
      return ReadStringOld();
    }

    // Any lookup failure is treated like an unknown class and takes the fallback branch below.
    try {
      lClass = BG_TBGTypes.GetBGClassFor(lClassName);
    } catch (Exception e) {
      lClass = null;
    }

    if (lClass != null) {
      try {
        lObject = lClass.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new BG_TStreamException(BG_TStreamException.MessageFrom(lClass.getName(), e));
      }

      try {
        // Set before BG_UnPack so that hashtables inside this object's body follow the class's
        // interning setting; the finally block restores false.
        SetHashtableKeysIntern(BG_TBGTypes.GetInternKeyStringsForClass(lClassName));
        ((BG_IPackable) lObject).BG_UnPack(this);

        // read trailing stuff
        byte lElement = iInput.readByte();

        // Values that BG_UnPack did not consume are decoded and discarded up to the -1 marker, so
        // the stream ends positioned after this packable.
        while (lElement != -1) {
          ReadObjectOfType(lElement);
          lElement = iInput.readByte();
        }

        // Records the class name read from the stream on the exception object.
        if (lObject instanceof BG_EException) {
          ((BG_EException) lObject).SetSubClassName(lClassName);
        }

      } catch (IOException e) {
        throw e;
      } finally {
        SetHashtableKeysIntern(false);
      }
    } else {
      // Values are read in order; those before the first tag-14 value are discarded. For [int,
      // tag-14 packable, -1], the embedded packable is returned.
      try {
        // unknown class: the first embedded super class packable becomes the result
        boolean lEndOfPackable = false;

        while (lObject == null && !lEndOfPackable) {
          byte lElement = iInput.readByte();

          switch (lElement) {
          case -1:
            lEndOfPackable = true;
            break;
          case 14:
            lObject = ReadObjectOfType(lElement);
            break;
          default:
            ReadObjectOfType(lElement); // skipped
            break;
          }
        }

        // check trailer without other checks
        while (!lEndOfPackable) {
          // Once a result is found, the remaining values up to -1 are consumed without checks.
          byte lElement = iInput.readByte();

          switch (lElement) {
          case -1:
            lEndOfPackable = true;
            break;
          default:
            ReadObjectOfType(lElement);
            break;
          }
        }

        // With no tag-14 value found, this fails; every exception in this branch, IOException
        // included, is wrapped below with the full class name.
        if (lObject == null) {
          throw new ClassNotFoundException(lClassName);
        }

        if (lObject instanceof BG_EException) {
          ((BG_EException) lObject).SetSubClassName(lClassName);
        }

      } catch (Exception e) {
        throw new BG_TStreamException(BG_TStreamException.MessageFrom("ReadPackable:(super of)" + BG_TBGTypes.GetBGFullClassNameFor(lClassName), e));
      }
    }

    return lObject;
  }

  @Override
  public final long PullBG_TUInt64() throws IOException {
    // Tag byte and payload come in one read (9 = 1 + 8), and BG_UnPackFast decodes from the buffer
    // start; the other unsigned Pull methods read 5, 3 and 2 bytes the same way.
    iInput.readFully(iBuffer, 0, 9);
    return BG_TUInt64.BG_UnPackFast(iBuffer);
  }

  @Override
  public final long PullBG_TUInt32() throws IOException {
    iInput.readFully(iBuffer, 0, 5);
    return BG_TUInt32.BG_UnPackFast(iBuffer);
  }

  @Override
  public final int PullBG_TUInt16() throws IOException {
    iInput.readFully(iBuffer, 0, 3);
    return BG_TUInt16.BG_UnPackFast(iBuffer);
  }

  @Override
  public final short PullBG_TUInt8() throws IOException {
    iInput.readFully(iBuffer, 0, 2);
    return BG_TUInt8.BG_UnPackFast(iBuffer);
  }

  /**
   * The signed Pull methods require the same tags as ReadObjectOfType (4 long, 3 int, 2 short, 1
   * byte, 9 bool, 11 float, 12 double), and a mismatch throws.
   */
  @Override
  public long PullBG_TInt64() throws IOException {
    byte lType = iInput.readByte();
    if (lType != 4) {
      throw new BG_TStreamException("Unexpected value" + lType);
    }
    return iInput.readLong();
  }

  @Override
  public int PullBG_TInt32() throws IOException {
    byte lType = iInput.readByte();
    if (lType != 3) {
      throw new BG_TStreamException("Unexpected value" + lType);
    }
    return iInput.readInt();
  }

  @Override
  public short PullBG_TInt16() throws IOException {
    byte lType = iInput.readByte();
    if (lType != 2) {
      throw new BG_TStreamException("Unexpected value" + lType);
    }
    return iInput.readShort();
  }

  @Override
  public byte PullBG_TInt8() throws IOException {
    byte lType = iInput.readByte();
    if (lType != 1) {
      throw new BG_TStreamException("Unexpected value" + lType);
    }
    return iInput.readByte();
  }

  @Override
  public boolean PullBG_TBool() throws IOException {
    byte lType = iInput.readByte();
    if (lType != 9) {
      throw new BG_TStreamException("Unexpected value" + lType);
    }
    return iInput.readBoolean();
  }

  @Override
  public float PullBG_TFloat() throws IOException {
    byte lType = iInput.readByte();
    if (lType != 11) {
      throw new BG_TStreamException("Unexpected value" + lType);
    }
    return iInput.readFloat();
  }

  @Override
  public double PullBG_TDouble() throws IOException {
    byte lType = iInput.readByte();
    if (lType != 12) {
      throw new BG_TStreamException("Unexpected value" + lType);
    }
    return iInput.readDouble();
  }

// String Format:
// BG_UInt32 len; type byte 15; int dimension;
// char[len] string
  private final String ReadString() throws IOException {
    // The length is a tagged UInt32 (5 bytes); each char then comes from readChar as a 2-byte
    // big-endian UTF-16 unit.
    iInput.readFully(iBuffer, 0, 5);
    long lLen = BG_TUInt32.BG_UnPackFast(iBuffer);

    byte lType = iInput.readByte();
    if (lType != 15) {
      throw new BG_TStreamException("ReadString:2:" + String.valueOf(lType & 0xff));
    }

    iInput.readInt(); // dimension, not used

    // A 10-char string fills iBufferC[0..9] and is copied out by the String constructor, so the
    // buffer can be reused.
    if ((int) lLen < sBufferCLen) {
      for (int i = 0; i < lLen; i++) {
        iBufferC[i] = iInput.readChar();
      }
      return new String(iBufferC, 0, (int) lLen);
    } else {
      char[] lBuffer = new char[(int) lLen];
      for (int i = 0; i < lLen; i++) {
        lBuffer[i] = iInput.readChar();
      }
      return new String(lBuffer);
    }
  }

// String Format:
// BG_UInt32 len; type byte 15; int dimension;
// char[len] string
// end marker (-1);
  private final String ReadStringOld() throws IOException {
    // Same layout as ReadString, plus the -1 that closes the enclosing packable, because it is
    // reached from ReadPackable; it always allocates.
    iInput.readFully(iBuffer, 0, 5);
    long lLen = BG_TUInt32.BG_UnPackFast(iBuffer);

    byte lType = iInput.readByte();
    if (lType != 15) {
      throw new BG_TStreamException("ReadStringOld:2");
    }

    iInput.readInt(); // dimension, not used

    char[] lBuffer = new char[(int) lLen];
    for (int i = 0; i < lLen; i++) {
      lBuffer[i] = iInput.readChar();
    }

    lType = iInput.readByte(); // Read end marker
    if (lType != -1) {
      throw new BG_TStreamException("ReadStringOld:3<" + lType + "><-1>");
    }

    return new String(lBuffer);
  }

//  seconds as BG_UInt32 or BG_UInt64, then microseconds as BG_UInt32
  private final Date ReadDate() throws IOException {
    long lSec;
    long lMSec;

    // The first byte is the tag: 7 means 4 more bytes of seconds, and any other value means 8
    // more. The tag stays at iBuffer[0], as BG_UnPackFast expects.
    iInput.readFully(iBuffer, 0, 1);
    if (iBuffer[0] == 7) {
      iInput.readFully(iBuffer, 1, 4);
      lSec = BG_TUInt32.BG_UnPackFast(iBuffer);
    } else {
      iInput.readFully(iBuffer, 1, 8);
      lSec = BG_TUInt64.BG_UnPackFast(iBuffer);
    }

    iInput.readFully(iBuffer, 0, 5);
    lMSec = BG_TUInt32.BG_UnPackFast(iBuffer);

    // Seconds 2 and micros 750000 give 2750 ms; micros below 1000 are dropped by integer division.
    return new Date(lSec * (long) 1000 + (lMSec / (long) 1000));
  }

  /**
   * The count is a tagged UInt32; a count of 0 (or one that is negative as an int) gets capacity
   * 1. Keys and values are full tagged objects, a duplicate key keeps the later value, and a null
   * key or value from tag 0 makes Hashtable.put throw NullPointerException.
   */
  private final Hashtable ReadHashtable() throws IOException {
    iInput.readFully(iBuffer, 0, 5);
    long lCount = BG_TUInt32.BG_UnPackFast(iBuffer);
    int lInitialCapacity = (int) lCount;
    if (lInitialCapacity <= 0) {
      lInitialCapacity = 1;
    }

    Hashtable<Object, Object> lHashtable = new Hashtable<>(lInitialCapacity);

    synchronized (lHashtable) {
      Object key;
      Object value;
      for (long i = 0; i < lCount; i++) {
        key = ReadObject();
        value = ReadObject();

        if (!iInternKeys) {
          lHashtable.put(key, value);
        } else {
          try {
            // A non-String key fails the cast and is stored as read.
            lHashtable.put(((String) key).intern(), value);
          } catch (Exception e) {
            lHashtable.put(key, value);
          }
        }
      }
    }
    return lHashtable;
  }

  /*
      dimensions are stored as:
        BG_Int32 <lowerIndex>;
        BG_Int32 <upperIndex>;
        BG_Bool <resizable>;
        BG_Bool <compress>;
   */
  private final Vector ReadVector() throws IOException {
    Vector lVector;
    int lLowerIndex = 0;
    int lUpperIndex = 0;
    Object lElement = null;

    // read dimension
    byte lType = iInput.readByte();
    if (lType != 3) {
      throw new BG_TStreamException("ReadVector:1");
    }

    // Each dimension field is preceded by its own type tag (3 for int, 9 for bool), and a mismatch
    // throws.
    lLowerIndex = iInput.readInt();
    if (lLowerIndex < 0) // negative are currently not supported
    {
      throw new BG_TStreamException("ReadVector:negative indices not supported.");
    }

    lType = iInput.readByte();
    if (lType != 3) {
      throw new BG_TStreamException("ReadVector:2");
    }
    // The upper index is exclusive: lower 2 and upper 5 give [null, null, e2, e3, e4]. If upper is
    // not above lower, only the leading nulls are added.
    lUpperIndex = iInput.readInt();

    lType = iInput.readByte();
    if (lType != 9) {
      throw new BG_TStreamException("ReadVector:3");
    }
    iInput.readBoolean(); // resizable, not used

    lType = iInput.readByte();
    if (lType != 9) {
      throw new BG_TStreamException("ReadVector:4");
    }
    iInput.readBoolean(); // compress, not used

    // resize lVector
    lVector = new Vector(lUpperIndex + 2);

    // fill lVector
    synchronized (lVector) {
      for (int i = 0; i < lLowerIndex; i++) {
        lVector.addElement(null);
      }

      for (int i = lLowerIndex; i < lUpperIndex; i++) {
        lElement = ReadObject();

        // The "no value" marker from ReadAny is stored as a plain null element.
        if (lElement instanceof BG_TAnyNull) {
          lVector.addElement(null);
        } else {
          lVector.addElement(lElement);
        }
      }
    }

    return lVector;
  }

// tags 0 and 1 mean no value (BG_TAnyNull), otherwise an object follows
  private final Object ReadAny() throws IOException {
    // The discriminator must itself arrive as a UInt8 (tag 5).
    byte lType = iInput.readByte();

    if (lType != 5) {
      throw new BG_TStreamException("ReadAny:1");
    }

    byte lTag = iInput.readByte();

    if (lTag == 0) {
      return BG_TAnyNull.sInstance;
    } else if (lTag == 1) {
      return BG_TAnyNull.sInstance;
    } else {
      return ReadObject();
    }
  }

  /**
   * These types unpack themselves from this stream in their own layout; no -1 trailer is read
   * here, unlike ReadPackable.
   */
  private final BG_TFileInfo ReadFileInfo() throws IOException {
    BG_TFileInfo p = new BG_TFileInfo();
    p.BG_UnPack(this);
    return p;
  }

  private final BG_TURL ReadURL() throws IOException {
    BG_TURL p = new BG_TURL();
    p.BG_UnPack(this);
    return p;
  }

  private final BG_TUserInfo ReadUserInfo() throws IOException {
    BG_TUserInfo p = new BG_TUserInfo();
    p.BG_UnPack(this);
    return p;
  }

  private final BG_TTree ReadTree() throws IOException {
    BG_TTree p = new BG_TTree();
    p.BG_UnPack(this);
    return p;
  }

  private final BG_TList ReadList() throws IOException {
    BG_TList p = new BG_TList();
    p.BG_UnPack(this);
    return p;
  }

  @Override
  public void ExtractClassHeader(String pClassName) throws IOException {
    // Reads tag 14 and a 4-byte big-endian name length together. The bytes 0E 00 00 00 0C give
    // length 12, built from two 16-bit halves.
    iInput.readFully(iBuffer, 0, 5);

    if (iBuffer[0] != 14) {
      throw new BG_TStreamException("Superclass expected:" + iBuffer[0]);
    }

    long lLen = ((long) (((iBuffer[1] & 0xff) << 8) | (iBuffer[2] & 0xff)) & 0xffffffffl) << 16;
    lLen |= ((((iBuffer[3] & 0xff) << 8) | (iBuffer[4] & 0xff)) & 0xffffl);

    // Names of up to 40 bytes reuse iBuffer, which the header bytes no longer need.
    byte[] lBuffer = (lLen > sBufferLen) ? new byte[(int) lLen] : iBuffer;
    iInput.readFully(lBuffer, 0, (int) lLen);

    String s = new String(lBuffer, 0, (int) lLen);
    // A name that differs from the expected class name aborts the unpack, and the message shows
    // both names.
    if (!pClassName.equals(s)) {
      throw new BG_TStreamException(pClassName + "<>" + s);
    }
  }

  @Override
  public void ExtractClassTrailer(String localClassName) throws BG_TStreamException, IOException {
    // Pairs with ExtractClassHeader: the section it opened must close with -1.
    if (iInput.readByte() != -1) {
      throw new BG_TStreamException("End of packable expected");
    }
  }
}
