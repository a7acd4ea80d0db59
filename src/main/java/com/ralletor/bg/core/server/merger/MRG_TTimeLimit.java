/*
 * Holds a record that binds its own id to an entry id and a deadline, and persists it in binary or
 * human-readable form. BG_Pack writes the two strings as objects and the deadline as a raw long on
 * the underlying data stream, and BG_UnPack reads them back in the same order. The human-readable
 * form writes the deadline as a boxed Long, which BG_ReadFrom casts back.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public class MRG_TTimeLimit
   implements BG_IPackable, BG_IHumanReadable {
   final static String sPrefix = "T";
   private String iId;
   private String iEntryId;
   private long iDeadLine;

   /**
    * Leaves the fields unset so that BG_UnPack or BG_ReadFrom can fill them.
    */
   public MRG_TTimeLimit() {
   }

   /**
    * Constructor for TTimeLimit.
    */
   MRG_TTimeLimit(String aId, String aEntryId, long aDeadLine) {
      super();
      iId = aId;
      iEntryId = aEntryId;
      iDeadLine = aDeadLine;
   }
   /**
    * Returns the iId.
    * @@return String
    */
   public final String GetId() {
      return iId;
   }
   /**
    * Returns the iEntryId.
    * @@return String
    */
   public final String GetEntryId() {
      return iEntryId;
   }

   /**
    * Returns the iDeadLine.
    * @@return long
    */
   public final long GetDeadLine() {
      return iDeadLine;
   }

   /* (non-Javadoc)
    * @@see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
    */
   public final void BG_Pack(BG_IOutputStream aStream)
               throws IOException {
      aStream.WriteObject(iId);
      aStream.WriteObject(iEntryId);
      // Written as a raw 8-byte long rather than as an object, so the reader must use readLong at
      // this position.
      aStream.GetDataOutputStream().writeLong(iDeadLine);
   }

   /* (non-Javadoc)
    * @@see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
    */
   public final void BG_UnPack(BG_IInputStream aStream)
               throws IOException {
      iId = (String) aStream.ReadObject();
      iEntryId = (String) aStream.ReadObject();
      iDeadLine = aStream.GetDataInputStream().readLong();
   }

   public void BG_WriteTo(PrintWriter aOut) throws IOException {
      BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(aOut);
      lOut.IncrementIndent();
      lOut.WriteObject(iId, false);
      lOut.WriteObject(iEntryId, false);
      // Boxed as a Long so that BG_ReadFrom can read it back with ReadObject.
      lOut.WriteObject(new Long(iDeadLine), false);
      lOut.DecrementIndent();
   }

   public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError {
      BG_THumanReadableInputStream lIn = new BG_THumanReadableInputStream(aIn);
      iId = (String) lIn.ReadObject();
      iEntryId = (String) lIn.ReadObject();
      // Throws a ClassCastException if the third token does not read back as a Long.
      iDeadLine = ((Long) lIn.ReadObject()).longValue();
   }
}
