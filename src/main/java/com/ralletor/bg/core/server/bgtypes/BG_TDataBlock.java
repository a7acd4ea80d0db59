/*
 * Holds a binary payload either as a whole byte array or, after wrap, as a window of iLength bytes
 * starting at iOffset in a shared array, with -1 in both fields meaning the whole array. Size,
 * equality, hashing and both output forms read only that window, and GetData turns a window into
 * an owned copy. BG_Pack and BG_UnPack use a size prefix, a raw-data marker and the bytes;
 * BG_WriteTo prints four-digit hex groups, eight per line, and BG_ReadFrom parses them back until
 * the closing brace.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Arrays;

/*******************************************************************************
 **
 **  The BG stream data type for binary data
 **
 *****************************************************************************/


public class BG_TDataBlock implements Cloneable, Serializable, BG_IPackable,
    BG_IHumanReadable
  {

  private static final long serialVersionUID = -6500024282040649065L;

  /**
   * A shared zero-length array for empty blocks, so GetSize returns 0 without a null array.
   */
  private static final byte[] sNoData = new byte[0];

  private byte[] iData;
  /**
   * Only wrap sets these two fields to a window; SetData puts both back to -1.
   */
  private int iOffset = -1;
  private int iLength = -1;


  public BG_TDataBlock()
    {
    iData = sNoData;
    }

  public BG_TDataBlock(int length)
    {
    iData = new byte[length];
    }

  /**
   * The given array is kept by reference, not copied, so later writes to it show through in this
   * block.
   */
  public BG_TDataBlock(byte[] iData)
    {
    this.iData = (iData!=null)?iData:sNoData;
    }

  /**
   * For wrap(buf, 10, 4) this returns 4 whatever the length of buf.
   */
  public int GetSize()
    {
    return iLength<0 ? iData.length : iLength;
    }

  /***************************************************************************
   *
   * SetData
   *
   **************************************************************************/

  public void SetData(byte[] aData)
    {
    iData = aData;
    iOffset = -1; 
    iLength = -1; 
    }

  /***************************************************************************
   *
   * GetData
   *
   * REMARK
   *   A wrapped block first gets its data copied into
   *   an array of its own.
   *
   **************************************************************************/

  public synchronized byte[] GetData()
    {
    // A whole-array block returns iData itself. A window from wrap(buf, 10, 4) copies buf[10] to
    // buf[13] into a new 4-byte array, and SetData clears the window, so later calls return that
    // same copy and the block no longer shares buf.
    if (iLength<0 || iData==null)
      return iData;
    
    synchronized (this)
      {
      byte[] data = new byte[iLength];
      System.arraycopy(iData,iOffset,data,0,iLength);
      SetData(data);
      }
    
    return iData;
    }

  public String toString()
    {
    return BG_THumanReadableOutputStream.AsString(this);
    }

  public Object clone()
    {
    // Object.clone copies the fields, so the clone shares iData and any window with the original;
    // the catch is never reached because the class implements Cloneable.
    Object res = null;
    try
      {
      res = super.clone();
      }
    catch(CloneNotSupportedException cnse)
      {
      }
    return res;
    }

  public boolean equals(Object o)
    {
    if (o == null) return false;
    if (o == this) return true;
    if (o instanceof BG_TDataBlock)
      {
      BG_TDataBlock db = (BG_TDataBlock) o;
      // Blocks compare by content within their windows, not by array or offset: wrap(a, 2, 3)
      // equals a block owning a copy of those three bytes, and any two empty blocks are equal.
      if (GetSize() != db.GetSize())  return false;
      if (GetSize() == 0) return true;
      return db.compareWindow(iData, iOffset<0 ? 0 : iOffset, GetSize());
      }
    return false;
    }

  private boolean compareBytes(byte[] data)
    {
    return Arrays.equals(iData, data);
    }

  private boolean compareWindow(byte[] data, int offset, int size)
    {
    int own = iOffset<0 ? 0 : iOffset;
    for (int i = 0; i < size; i++)
      if (iData[own + i] != data[offset + i]) return false;
    return true;
    }

  public int hashCode()
    {
    // Hashes the same window equals compares, so equal contents give equal hashes; bytes are added
    // signed, e.g. {1, 2} gives 31 * (31 * 1 + 1) + 2 = 994.
    if (iData == null) return 0;
    int h = 1;
    int off = iOffset<0 ? 0 : iOffset;
    int size = GetSize();
    for (int i = 0; i < size; i++)
      h = 31 * h + iData[off + i];
    return h;
    }

  /**
   * <b> <em> Do not use in a normal development environment !!!!!!!!! </em>
   * </b> This operation is dangerous and useful in <b> <em> PERFORMANCE
   * CRITICAL !!! </em> </b> internals only. A BG_TDataBlock wrapper is
   * constructed around the argument without duplicating the data in any way.
   */
  public static final BG_TDataBlock wrap(byte[] data, int offset, int size)
    {
    BG_TDataBlock dataBlock = new BG_TDataBlock();
    dataBlock.iData = data;
    dataBlock.iOffset = offset;
    dataBlock.iLength = size;
    return dataBlock;
    }

  // Zero-padding prefixes for the four-digit hex output

  private static final String sPfx[] =
    {
      // The index of the array is the actual string length
        "0000", "000", "00", "0", ""
    };

  public final void BG_Pack(BG_IOutputStream aOut) throws IOException
    {
    // An empty block writes only the size; otherwise a 15 marker, the size again as a four-byte
    // int, and only the window's bytes follow.
    DataOutputStream dst = aOut.GetDataOutputStream();
    int size = GetSize();
    aOut.PushBG_TUInt32(size);
    if (size > 0)
      {
      dst.writeByte(15);
      dst.writeInt(size);
      if (iOffset<0)
        dst.write(iData);
      else
        {
        dst.write(iData,iOffset, iLength);
        }
      }
    }

  public final void BG_UnPack(BG_IInputStream aIn) throws IOException
    {
    DataInputStream src = aIn.GetDataInputStream();
    // The first byte must be 7, the value of sType_TUInt32, followed by a four-byte size; the
    // suffixes 1 to 3 on the exception messages name the check that failed.
    int val = src.readByte();
    if (val!=7) throw new BG_TStreamException("ReadBG_TDataBlock:1");
    int size = src.readInt();
    // A size of zero or less ends reading here, since BG_Pack writes no marker or payload for an
    // empty block.
    if (size <= 0)
      return;
    val = src.readByte();
    if (val!=15) throw new BG_TStreamException("ReadBG_TDataBlock:2");
    // Only this second size decides how many bytes are read.
    size = src.readInt();
    if (size < 0) throw new BG_TStreamException("ReadBG_TDataBlock:3");
    iData = readBytes(src, size);
    }

  private static byte[] readBytes(DataInputStream src, int size) throws IOException
    {
    // Sizes above 64 KiB are read in 64 KiB chunks, so memory grows only as bytes arrive; a size
    // of 150000 reads 65536, 65536 and 18928 bytes, and a short stream fails in readFully with
    // EOFException.
    final int chunk = 65536;
    if (size <= chunk)
      {
      byte[] data = new byte[size];
      src.readFully(data);
      return data;
      }
    ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk);
    byte[] buf = new byte[chunk];
    int remaining = size;
    while (remaining > 0)
      {
      int n = Math.min(remaining, chunk);
      src.readFully(buf, 0, n);
      bos.write(buf, 0, n);
      remaining -= n;
      }
    return bos.toByteArray();
    }

  /**
   * @invariant 0 <= iCount < 8
   */

  public void BG_WriteTo(PrintWriter aOut) throws IOException
    {
    String indent = new BG_THumanReadableOutputStream(aOut).IndentString();
    aOut.println();

    int i = 0;
    int iCount = 0;
    // i counts within the window, and the offset is added on each array access.
    int offset = iOffset<0 ? 0 : iOffset;
    int size = GetSize();
    while (i < size)
      {
      if (iCount == 0)
        aOut.print(indent);
      else
        aOut.print(" ");

      // Masking with 0xff turns a signed byte into 0 to 255, so -1 prints as ff instead of a
      // negative value.
      int j = 0xff & iData[i + offset];
      i++;
      int k = 0;
      boolean flag = false;

      if (i < size)
        {
        k = 0xff & iData[i + offset];
        i++;
        }
      else
        flag = true;

      // Two bytes form one group: 0x0a and 0x05 give 0x0a05, whose hex string is "a05".
      String s = Integer.toHexString(j << 8 | k);
      // sPfx is indexed by the hex string's length, at most 4 since the value is at most 0xffff,
      // so "a05" gets one leading zero and becomes "0a05".
      String s1 = sPfx[s.length()] + s;

      // a trailing odd byte only prints its own two hex digits
      if (flag)
        s1 = s1.substring(0, 2);

      // A trailing odd byte 0x3c is formatted as "3c00" and cut to "3c".
      aOut.print(s1);
      // Eight groups per line means 16 bytes per line.
      if (++iCount == 8)
        {
        aOut.println();
        iCount = 0;
        }
      }

    // Ends the last line; when the byte count is a multiple of 16, or the block is empty, this
    // yields an extra empty line.
    aOut.println();
    }

  //------------------------------------------------------------------------
  public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError
    {
    // Collects bytes from hex words until the closing brace, which is pushed back for the caller
    // to consume.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

    boolean ok = true;
    while (ok) switch (aIn.nextToken())
      {
      case StreamTokenizer.TT_EOF:
        // Input ending before the closing brace is an error.
        throw new EOFException();
      case StreamTokenizer.TT_WORD:
        // A word of four or more hex digits yields two bytes: "0a05" gives 2565, written as 10 and
        // 5. Shorter words such as "3c" yield one byte, 60. A word that is not hex makes parseInt
        // throw NumberFormatException.
        int v = Integer.parseInt(aIn.sval, 16);
        if (aIn.sval.length() >= 4)
          bos.write(v / 256);
        bos.write(v % 256);
        break;
      case StreamTokenizer.TT_EOL:
        break;
      case BG_TBGTypes.sType_EndOfHumanReadable:
        aIn.pushBack();
        ok = false;
        break;
      default:
        throw new BG_EHRSyntaxError("BG_TDataBlock:BG_ReadFrom:UnExpected character <" + aIn.ttype +
            "> at line " + aIn.lineno());
      }
    // The block then owns the collected array as its data.
    iData = bos.toByteArray();
    }

  }
