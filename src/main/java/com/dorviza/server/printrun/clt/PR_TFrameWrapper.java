/*
 * Holds one print-run frame as a mutable value and records which fields have changed since the
 * last clearDirtyFlags. Each setter compares the old and new values and sets that field's bit in
 * iDirtyFlags only on a real change; getDirtyValues then turns the set bits into a column-name map
 * for updates. The frame also converts to and from a packed binary stream (BG_Pack/BG_UnPack) and
 * a "Tag = value" text form (BG_WriteTo/BG_ReadFrom). The unpack and read paths assign fields
 * directly, so they leave the dirty bits untouched.
 */
package com.dorviza.server.printrun.clt;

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
import java.util.HashMap;
import java.util.Map;

public final class PR_TFrameWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable
{
   /**
    * BG_Pack writes this marker first; BG_UnPack reads it and discards it.
    */
   private static final Short sVersion1 = (short) 1;
   /**
    * Each field has its own bit, 1 through 128. For example, changing the name and then the
    * quantity leaves iDirtyFlags at 4 | 8 = 12.
    */
   private static final int sID = 1 << 0;
   private static final int sPrintRunID = 1 << 1;
   private static final int sName = 1 << 2;
   private static final int sQuantity = 1 << 3;
   private static final int sState = 1 << 4;
   private static final int sState1 = 1 << 5;
   private static final int sState2 = 1 << 6;
   private static final int sStatusDetails = 1 << 7;

   /**
    * Zero means no field has changed. equals and hashCode ignore this value.
    */
   private int iDirtyFlags = 0;
   private String iID;
   private String iPrintRunID;

   private String iName;
   private int iQuantity;
   private int iState;
   private int iState1;
   private int iState2;
   private String iStatusDetails;

   /**
    * Copies the name, quantity, states and status details of the given frame.
    */
   public void update(PR_TFrameWrapper aWrapper)
   {
      // Going through the setters means only fields whose values actually differ get flagged. ID
      // and PrintRunID are not copied, so this frame keeps its identity. A null argument throws
      // NullPointerException.
      setName(aWrapper.getName());
      setQuantity(aWrapper.getQuantity());
      setState(aWrapper.getState());
      setState1(aWrapper.getState1());
      setState2(aWrapper.getState2());
      setStatusDetails(aWrapper.getStatusDetails());
   }

   public void setID(String aID)
   {
      // The comparison is null-safe through the static equals helper. Setting the same value
      // again, including null over null, leaves the flag unchanged.
      if (!equals(iID, aID))
      {
         iID = aID;
         iDirtyFlags |= sID;
      }
   }

   public String getID()
   {
      return iID;
   }

   public void setPrintRunID(String aPrintRunID)
   {
      if (!equals(iPrintRunID, aPrintRunID))
      {
         iPrintRunID = aPrintRunID;
         iDirtyFlags |= sPrintRunID;
      }
   }

   public String getPrintRunID()
   {
      return iPrintRunID;
   }

   public void setName(String aName)
   {
      if (!equals(iName, aName))
      {
         iName = aName;
         iDirtyFlags |= sName;
      }
   }

   public String getName()
   {
      return iName;
   }

   public void setQuantity(int aQuantity)
   {
      // ints are compared directly; assigning the current value does not mark the field dirty.
      if (iQuantity != aQuantity)
      {
         iQuantity = aQuantity;
         iDirtyFlags |= sQuantity;
      }
   }

   public int getQuantity()
   {
      return iQuantity;
   }

   public void setState(int aState)
   {
      if (iState != aState)
      {
         iState = aState;
         iDirtyFlags |= sState;
      }
   }

   public int getState()
   {
      return iState;
   }

   public void setState1(int aState1)
   {
      if (iState1 != aState1)
      {
         iState1 = aState1;
         iDirtyFlags |= sState1;
      }
   }

   public int getState1()
   {
      return iState1;
   }

   public void setState2(int aState2)
   {
      if (iState2 != aState2)
      {
         iState2 = aState2;
         iDirtyFlags |= sState2;
      }
   }

   public int getState2()
   {
      return iState2;
   }

   public void setStatusDetails(String aStatusDetails)
   {
      if (!equals(iStatusDetails, aStatusDetails))
      {
         iStatusDetails = aStatusDetails;
         iDirtyFlags |= sStatusDetails;
      }
   }

   public String getStatusDetails()
   {
      return iStatusDetails;
   }

   /**
    * Clears the dirty flags of this frame.
    */
   public void clearDirtyFlags()
   {
      // Only the change markers are reset; the field values stay as they are.
      iDirtyFlags = 0;
   }

   private boolean isDirty(int aDirtyFlag)
   {
      // The mask tests a single field's bit, for example sQuantity (8) against flags 12 gives
      // true.
      return (iDirtyFlags & aDirtyFlag) != 0;
   }
   
   /**
    * Return if any of the flags has the dirty flag set
    */
   public boolean isDirty()
   {
      // Only bits 0 to 7 are ever set, so the value is never negative, and a value above zero
      // means at least one field changed.
      return iDirtyFlags > 0;
   }


   /**
    * Get a map with the changed values, for queries
    * 
    * @return Map with the column name as key, and the changed value as value
    */
   public Map<String, Object> getDirtyValues()
   {
      // A fresh map is built on each call, holding only the flagged fields. If nothing changed it
      // is empty, never null.
      Map<String, Object> map = new HashMap<String, Object>();

      if (isDirty(sID))
         map.put(PR_IIF.FrameCol.ID.toString(), iID);
      if (isDirty(sPrintRunID))
         map.put(PR_IIF.FrameCol.PrintRun.toString(), iPrintRunID);
      if (isDirty(sName))
         map.put(PR_IIF.FrameCol.Name.toString(), iName);
      // The int fields are autoboxed to Integer as they go into the map.
      if (isDirty(sQuantity))
         map.put(PR_IIF.FrameCol.Quantity.toString(), iQuantity);
      if (isDirty(sState))
         map.put(PR_IIF.FrameCol.State.toString(), iState);
      if (isDirty(sState1))
         map.put(PR_IIF.FrameCol.State1.toString(), iState1);
      if (isDirty(sState2))
         map.put(PR_IIF.FrameCol.State2.toString(), iState2);
      if (isDirty(sStatusDetails))
         map.put(PR_IIF.FrameCol.StatusDetails.toString(), iStatusDetails);

      return map;
   }

   @Override
   public String toString()
   {
      final StringBuilder builder = new StringBuilder();
      // The output includes the dirty flags, which equals and hashCode leave out.
      builder.append("PR_TFrameWrapper [iDirtyFlags=").append(iDirtyFlags).append(", iID=").append(iID)
         .append(", iPrintRunID=").append(iPrintRunID).append(", iName=").append(iName).append(", iQuantity=")
         .append(iQuantity).append(", iState=").append(iState).append(", iState1=").append(iState1)
         .append(", iState2=").append(iState2).append(", iStatusDetails=").append(iStatusDetails).append("]");
      return builder.toString();
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // This combines the same eight fields that equals compares, so equal frames get equal hash
      // codes whatever their dirty state.
      result = prime * result + ((iID == null) ? 0 : iID.hashCode());
      result = prime * result + ((iName == null) ? 0 : iName.hashCode());
      result = prime * result + ((iPrintRunID == null) ? 0 : iPrintRunID.hashCode());
      result = prime * result + iQuantity;
      result = prime * result + iState;
      result = prime * result + iState1;
      result = prime * result + iState2;
      result = prime * result + ((iStatusDetails == null) ? 0 : iStatusDetails.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      PR_TFrameWrapper other = (PR_TFrameWrapper) obj;
      // Each String field is compared null-safely: two nulls match, and a null never matches a
      // non-null value.
      if (iID == null)
      {
         if (other.iID != null)
            return false;
      }
      else if (!iID.equals(other.iID))
         return false;
      if (iName == null)
      {
         if (other.iName != null)
            return false;
      }
      else if (!iName.equals(other.iName))
         return false;
      if (iPrintRunID == null)
      {
         if (other.iPrintRunID != null)
            return false;
      }
      else if (!iPrintRunID.equals(other.iPrintRunID))
         return false;
      if (iQuantity != other.iQuantity)
         return false;
      if (iState != other.iState)
         return false;
      if (iState1 != other.iState1)
         return false;
      if (iState2 != other.iState2)
         return false;
      if (iStatusDetails == null)
      {
         if (other.iStatusDetails != null)
            return false;
      }
      else if (!iStatusDetails.equals(other.iStatusDetails))
         return false;
      return true;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      PR_TFrameWrapper copy = null;
      try
      {
         // super.clone makes a shallow copy that includes iDirtyFlags. The fields are Strings and
         // ints, so the copies share no mutable state.
         copy = (PR_TFrameWrapper) super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         // ignore
      }
      return copy;
   }

   /*
    * Implement the BG_IHumanReadable interface
    */
   public void BG_WriteTo(PrintWriter aOut) throws IOException
   {
      // The output is a line break, then one indented "Tag = value" entry per field. The tags must
      // match the names BG_ReadFrom accepts.
      BG_THumanReadableOutputStream theOut = new BG_THumanReadableOutputStream(aOut);
      String theIndent = theOut.IncrementIndent();

      theOut.WriteRawln("");
      theOut.WriteRaw(theIndent + "ID = ");
      theOut.WriteObject(iID);
      theOut.WriteRaw(theIndent + "PrintRunID = ");
      theOut.WriteObject(iPrintRunID);
      theOut.WriteRaw(theIndent + "Name = ");
      theOut.WriteObject(iName);
      theOut.WriteRaw(theIndent + "Quantity = ");
      theOut.WriteObject(iQuantity);
      theOut.WriteRaw(theIndent + "State = ");
      theOut.WriteObject(iState);
      theOut.WriteRaw(theIndent + "State1 = ");
      theOut.WriteObject(iState1);
      theOut.WriteRaw(theIndent + "State2 = ");
      theOut.WriteObject(iState2);
      theOut.WriteRaw(theIndent + "StatusDetails = ");
      theOut.WriteObject(iStatusDetails);
      theOut.DecrementIndent();
   }

   /**
    * The method expects a word token followed by '=' and returns the word. Any other token, or a
    * missing '=', throws BG_EHRSyntaxError with the line number.
    */
   private String readTag(StreamTokenizer aIn, int aToken) throws IOException, BG_EHRSyntaxError
   {
      String theTag = null;
      if (aToken == StreamTokenizer.TT_WORD)
      {
         theTag = aIn.sval;
         aToken = aIn.nextToken();
         if (aToken != '=')
            throw new BG_EHRSyntaxError("Missing = at line " + aIn.lineno());
      }
      else
      {
         throw new BG_EHRSyntaxError("Unexpected character at line " + aIn.lineno());
      }
      return theTag;
   }

   public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError
   {
      BG_THumanReadableInputStream theIn = new BG_THumanReadableInputStream(aIn);

      // Tag/value pairs are read until a '}' token, in any order. A field that is not mentioned
      // keeps its previous value.
      for (int theToken = aIn.nextToken(); theToken != '}'; theToken = aIn.nextToken())
      {
         String theTag = readTag(aIn, theToken);

         if ("ID".equals(theTag)) { iID = (String) theIn.ReadObject(); continue; }
         if ("PrintRunID".equals(theTag)) { iPrintRunID = (String) theIn.ReadObject(); continue; }
         if ("Name".equals(theTag)) { iName = (String) theIn.ReadObject(); continue; }
         // The value is cast to Integer. A value of another type throws ClassCastException, and a
         // null value throws NullPointerException.
         if ("Quantity".equals(theTag)) { iQuantity = ((Integer) theIn.ReadObject()).intValue(); continue; }
         if ("State".equals(theTag)) { iState = ((Integer) theIn.ReadObject()).intValue(); continue; }
         if ("State1".equals(theTag)) { iState1 = ((Integer) theIn.ReadObject()).intValue(); continue; }
         if ("State2".equals(theTag)) { iState2 = ((Integer) theIn.ReadObject()).intValue(); continue; }
         if ("StatusDetails".equals(theTag)) { iStatusDetails = (String) theIn.ReadObject(); continue; }

         // An unrecognized tag stops parsing at once rather than being skipped.
         throw new BG_EHRSyntaxError("Unknown keyword " + theTag + " at line " + aIn.lineno());
      }

      // The closing '}' is pushed back so the caller can consume it.
      aIn.pushBack();
   }

   /*
    * Implement the BG_IPackable interface
    */
   public void BG_Pack(BG_IOutputStream aOut) throws IOException
   {
      // The order is version, three Strings, four int32 values, then StatusDetails. BG_UnPack
      // reads in exactly this order, so the two must change together.
      aOut.WriteObject(sVersion1);
      aOut.WriteObject(iID);
      aOut.WriteObject(iPrintRunID);
      aOut.WriteObject(iName);
      aOut.PushBG_TInt32(iQuantity);
      aOut.PushBG_TInt32(iState);
      aOut.PushBG_TInt32(iState1);
      aOut.PushBG_TInt32(iState2);
      aOut.WriteObject(iStatusDetails);
   }

   public void BG_UnPack(BG_IInputStream aIn) throws IOException
   {
      // version marker, not used
      aIn.ReadObject();
      // Fields are assigned directly, so unpacking does not mark them dirty.
      iID = (String) aIn.ReadObject();
      iPrintRunID = (String) aIn.ReadObject();
      iName = (String) aIn.ReadObject();
      iQuantity = aIn.PullBG_TInt32();
      iState = aIn.PullBG_TInt32();
      iState1 = aIn.PullBG_TInt32();
      iState2 = aIn.PullBG_TInt32();
      iStatusDetails = (String) aIn.ReadObject();
   }

   private static boolean equals(Object aObj1, Object aObj2)
   {
      // Returns true when both are the same reference, including both null. Otherwise it uses
      // aObj1.equals, with null never equal to a non-null value.
      return (aObj1 == aObj2) || (aObj1 != null && aObj1.equals(aObj2));
   }

}
