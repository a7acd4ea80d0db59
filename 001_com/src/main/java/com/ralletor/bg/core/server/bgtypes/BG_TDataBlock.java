/*
 * Wraps a byte array and converts it to and from two forms. BG_Pack and BG_UnPack use a binary
 * form: a tagged count, then for a non-empty block a raw tag, the length and the bytes. BG_WriteTo
 * and BG_ReadFrom use a text form of hex words, and toString goes through that text form. The
 * array is held by reference: the constructor, GetData and SetData share it, and clone is shallow,
 * so a clone shares the same array.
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

public class BG_TDataBlock implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable
{

   // private const static stuff ...

   private final static byte[] sNoData = {};

   /**
    * Zero padding chosen by hex string length so every word prints as four digits: a length of 1
    * gets "000", 3 gets "0".
    */
   private final static String[] sPfx = { "0000", "000", "00", "0", "" };


   // private (non-static) stuff ...

   private   byte[]  iData;


   // public stuff ...

   public BG_TDataBlock() { iData = sNoData; }  // "ctor"
   /**
    * The array starts filled with zero bytes; a negative size throws NegativeArraySizeException.
    */
   public BG_TDataBlock(int pSize) { iData = new byte[pSize]; }  // "ctor"


   public BG_TDataBlock(byte[] pData) { iData = pData; }  // "ctor"



   public byte[] GetData() { return iData; }
   public int    GetSize() { return iData.length; }

   public void   SetData(byte[] pData) { iData = pData; }



   // Object's method implementations

   public String toString()
   {
      return BG_THumanReadableOutputStream.AsString(this);
   }

   public Object clone()
   {
      Object lObj = null;
      try
      {
         lObj = super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         // This should never happen because this class implements Cloneable
      }
      return lObj;
   }

   //////////////////////////////////////
   //                                  //
   // Exercise BG_IPackable interface  //
   //                                  //
   //////////////////////////////////////

   public final void BG_Pack(BG_IOutputStream pStream) throws IOException
   {
      DataOutputStream lStream = pStream.GetDataOutputStream();
      // BG_UnPack reads this header as an sType_TUInt32 tag followed by a 4-byte count; an empty
      // block writes nothing after it.
      pStream.PushBG_TUInt32(iData.length);
      if (iData.length > 0)
      {
         lStream.writeByte(BG_TBGTypes.sType_Raw);
         lStream.writeInt(iData.length);
         lStream.write(iData);
      }
   }

   public final void BG_UnPack(BG_IInputStream pStream) throws IOException
   {
      DataInputStream lStream = pStream.GetDataInputStream();
      byte    lType = lStream.readByte();
      // Any other tag means the stream is not at a data block, and a BG_TStreamException is
      // thrown.
      if (lType != BG_TBGTypes.sType_TUInt32)
         throw new BG_TStreamException("ReadBG_TDataBlock:1");

      int lElmCnt = lStream.readInt();
      // With a count of zero or less, iData keeps whatever it held before.
      if (lElmCnt > 0)
      {
         lType = lStream.readByte();
         if (lType != BG_TBGTypes.sType_Raw)
            throw new BG_TStreamException("ReadBG_TDataBlock:2");

         // The second count, not the header count, sets the array size; readFully throws
         // EOFException if the stream has fewer bytes.
         lElmCnt = lStream.readInt();
         iData = new byte[lElmCnt];
         lStream.readFully(iData);
      }
   }

   //////////////////////////////////////
   //                                  //
   // Exercise BG_IHumanReadable iface //
   //                                  //
   //////////////////////////////////////


   public void BG_WriteTo(PrintWriter pPW) throws IOException
   {
      BG_THumanReadableOutputStream lHRStream = new BG_THumanReadableOutputStream(pPW);
      // The indent prefix is printed at the start of each output row.
      String lPfx = lHRStream.IndentString();

      int lCurPos = 0;

      pPW.println();
      // Bytes are taken in pairs as 16-bit words, eight words per row with spaces between: bytes
      // 0x0A, 0xFF make 0x0AFF, printed "0aff".
      for(int i = 0; i < iData.length;)
      {
         if (lCurPos != 0)
            pPW.print(" ");
         else
            pPW.print(lPfx);

         int lHi = (int)((iData[i++] & 0xff));
         int lLo = 0;
         boolean lOdd = false;
         if (i < iData.length)
         {
            lLo = (int)((iData[i++] & 0xff));
         }
         else
         {
            // A last byte with no partner goes in the high half with zero below, e.g. 0x07 becomes
            // 0x0700.
            lOdd = true;
         }

         int lWord = (lHi << 8) | lLo;
         String lStr = Integer.toHexString(lWord);

         // A word is at most 0xFFFF, so toHexString gives one to four characters and the table
         // index stays in range: "aff" becomes "0aff".
         lStr = sPfx[lStr.length()] + lStr;

         // An odd last byte keeps only its two high digits: "0700" becomes "07".
         if (lOdd)
            lStr = lStr.substring(0,2);

         pPW.print(lStr);

         // Eight words means 16 bytes per row.
         if (++lCurPos == 8)
         {
            pPW.println();
            lCurPos = 0;
         }
      }
      // Ends the last row; when the length is a multiple of 16 the row is already ended, so this
      // prints a blank line.
      pPW.println();
   }


   public void BG_ReadFrom(StreamTokenizer pST) throws IOException, BG_EHRSyntaxError
   {
      boolean lMore = true;
      // Bytes gather here until the closing brace, then become iData in one step.
      ByteArrayOutputStream lBAOS = new ByteArrayOutputStream(1024);   // data will first land here
      while( lMore )
      {
         int lTt;
         lTt = pST.nextToken();
         switch( lTt )
         {
         default:
            // Any other token type, such as a number token or a stray character, is a syntax
            // error.
            throw new BG_EHRSyntaxError("BG_TDataBlock:BG_ReadFrom:UnExpected character <" + String.valueOf(pST.ttype) + "> at line " + String.valueOf(pST.lineno()));

         // Reaching the end of input before '}' means the block was cut short.
         case StreamTokenizer.TT_EOF:  throw new EOFException();

         // End-of-line tokens are skipped, so row breaks in the text don't matter.
         case StreamTokenizer.TT_EOL:  break;

         case StreamTokenizer.TT_WORD:

            // A token of four or more characters gives two bytes, a shorter one a single byte:
            // "0aff" gives 10 then 255, and "07" gives 7. A non-hex token throws
            // NumberFormatException.
            int lInt = Integer.parseInt(pST.sval,16);
            if (pST.sval.length() >= 4)
            {
               int lHi = lInt / 256;
               lBAOS.write(lHi);
            }
            lBAOS.write(lInt % 256);
            break;

         case BG_TBGTypes.sType_EndOfHumanReadable:
            // The '}' is pushed back so the caller can read the closing brace itself.
            pST.pushBack();
            lMore = false;
            break;
         }
      }

      // Replaces the old array with the bytes read.
      iData = lBAOS.toByteArray();
   }


}
