/*
 * Holds the attributes of one ink separation (names, colour-book reference, RGB and CMYK strings,
 * screening settings, angle, frequency and printing method) and records which of them changed
 * since the last reset. The public setters cut strings to per-column limits kept in one static
 * array shared by all instances, and set a bit in a dirty mask. GetColsToUpd turns the dirty,
 * non-null fields into a column-to-value map, while AsDict exports every field that is set,
 * whatever the mask says. The same state is also written and read in a versioned binary form
 * through BG_Pack and BG_UnPack, and in a token-based text form through BG_WriteTo and
 * BG_ReadFrom; each pair relies on one fixed field order. Angle and frequency use negative
 * infinity to mean "not set".
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

final public class J_TInkWrapper implements java.lang.Cloneable, java.io.Serializable, BG_IPackable, BG_IHumanReadable {
   private static final long   serialVersionUID = -3959987898421412339L;
   /**
    * Stream format versions. BG_Pack always writes sVersion2, while BG_UnPack still accepts
    * streams of version 0, which have no CMYK entry, and version 1, which has no printing method
    * entry.
    */
   private static final Short  sVersion0        = (short) 0;
   private static final Short  sVersion1        = (short) 1;
   private static final Short  sVersion2        = (short) 2;
   /**
    * Colour type names that setColorType replaces with other values before storing them.
    */
   private static final String sJDFDieLine      = "DieLine";
   private static final String sJDFTransparent  = "Transparent";
   private static final String sJDFOpaqueIgnore = "OpaqueIgnore";

   /**
    * Maximum string length per column, indexed like J_IIF.sInkCols and shared by every instance.
    * The static block fills each slot with -1, which Truncate treats as no limit, so all values
    * are kept whole until SetLengths is called.
    */
   private static int[]        sLengths         = new int[J_IIF.sInkCols.length];
   static {
      for (int i = 0; i < sLengths.length; i++) {
         sLengths[i] = -1;
      }
   }
   /**
    * Replaces the array reference itself, so every later setter call on any instance uses the
    * given array. The setters read indices 2 to 11 and 14 from it.
    */
   static void SetLengths(int[] tolengths) {
      sLengths = tolengths;
   }

   @Override
   public boolean equals(Object ocomp) {
      // Compares the eleven string fields with TestEq and then angle and frequency with
      // Double.compare, returning false at the first mismatch. iDirtyFlags takes no part, so two
      // wrappers holding the same values but different pending changes are equal.
      boolean lIssamevalue;
      if (!(ocomp instanceof J_TInkWrapper)) {
         lIssamevalue = false;
      } else {
         J_TInkWrapper comp=(J_TInkWrapper)ocomp;
         lIssamevalue = TestEq(iSepName,comp.getSepName());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iColorName,comp.getColorName());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iColorType,comp.getColorType());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iColorBook,comp.getColorBook());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iColorBookEntry,comp.getColorBookEntry());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iColorsRGB,comp.getColorsRGB());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iColorsCMYK,comp.getColorsCMYK());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iScreeningType,comp.getScreeningType());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iScreeningFamily,comp.getScreeningFamily());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iSpotFunction,comp.getSpotFunction());
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = TestEq(iPrintingMethod,comp.getPrintingMethod());
         if (!lIssamevalue ) return lIssamevalue;
         // Double.compare counts NaN equal to NaN and 0.0 different from -0.0, which matches the
         // boxed Double equality that hashCode relies on.
         lIssamevalue = Double.compare(iAngle, comp.getAngle())==0;
         if (!lIssamevalue) return lIssamevalue;
         lIssamevalue = Double.compare(iFrequency, comp.getFrequency())==0;
         if (!lIssamevalue) return lIssamevalue;
      }
      return lIssamevalue; 
   }
   
   /**
    * Hash over the same fields that equals compares.
    */
   @Override
   public int hashCode() {
      // Objects.hash boxes angle and frequency, and Double.hashCode agrees with Double.compare
      // equality, so objects that are equal under equals get the same hash.
      return java.util.Objects.hash(iSepName, iColorName, iColorType, iColorBook, iColorBookEntry, iColorsRGB,
            iColorsCMYK, iScreeningType, iScreeningFamily, iSpotFunction, iPrintingMethod, iAngle, iFrequency);
   }

   /**
    * Null-safe string equality: two nulls are equal, while a null and a non-null value always
    * differ.
    */
   static private boolean TestEq(String t1,String t2) {
      if (t1==null)
        return t2==null;
      if (t2==null)
        return false;
      return t1.equals(t2);
   }


/** Shallow copy of this wrapper. */   
   @Override
   public Object clone() {
      Object result;
      try {
         // super.clone copies every field value, including the dirty mask, so the copy reports the
         // same pending changes. Because the class implements Cloneable, the catch branch is not
         // expected to run.
         result = super.clone();
      } catch (java.lang.CloneNotSupportedException e) {
         result = null;
         e.printStackTrace();
      }
      return result;      
   }

   
   private String  iSepName;
   private String  iColorName;
   private String  iColorType;
   private String  iColorBook;
   private String  iColorBookEntry;
   private String  iColorsRGB;      // 7
   private String  iColorsCMYK;     // 8
   private String  iScreeningType;  // 9
   private String  iScreeningFamily;// 10
   private String  iSpotFunction;   // 11
   /**
    * Negative infinity is the "not set" marker tested by isValidAngle and isValidFrequency, and
    * clearAngle and clearFrequency restore it.
    */
   private double  iAngle = Double.NEGATIVE_INFINITY;   // 12
   private double  iFrequency=Double.NEGATIVE_INFINITY;  // 13
   private String  iPrintingMethod;
   
   /**
    * One bit per field in iDirtyFlags. Each setter ORs its bit in, and GetColsToUpd tests the bits
    * to decide which columns to report.
    */
   static final private int sFSepName             = 1 << 0;
   static final private int sFColorName           = 1 << 1;
   static final private int sFColorType           = 1 << 2;
   static final private int sFColorBook           = 1 << 3;
   static final private int sFColorBookEntry      = 1 << 4;
   static final private int sFColorsRGB           = 1 << 5;
   static final private int sFColorsCMYK          = 1 << 6;
   static final private int sFScreeningType       = 1 << 7;
   static final private int sFScreeningFamily     = 1 << 8;
   static final private int sFSpotFunction        = 1 << 9;
   static final private int sFAngle               = 1 << 10;
   static final private int sFFrequency           = 1 << 11;
   static final private int sFPrintingMethod      = 1 << 12;

   /**
    * Bit mask of fields set since the last ClearDirtyFlags. It is also written and read by both
    * stream forms, so a restored object keeps the pending changes it had.
    */
   private int    iDirtyFlags=0;
   
   /*---------------------------------------------------------------------------------------------------------
    * Getters / Setters
    *---------------------------------------------------------------------------------------------------------*/
   
   
   /** [<CODE>public</CODE>/dataobject] <b><I>Returns</I></b> the name of this ink wrapper. */
   public String getSepName()         { return iSepName         ; }
   public String getColorName()       { return iColorName       ; }
   public String getColorType()       { return iColorType       ; }
   public String getColorBook()       { return iColorBook       ; }
   public String getColorBookEntry()  { return iColorBookEntry  ; }
   public String getColorsRGB()       { return iColorsRGB       ; }
   public String getColorsCMYK()      { return iColorsCMYK      ; }
   public String getScreeningType()   { return iScreeningType   ; }
   public String getScreeningFamily() { return iScreeningFamily ; }
   public String getSpotFunction()    { return iSpotFunction    ; }
   public String getPrintingMethod()  { return iPrintingMethod  ; }

   /**
    * Takes the colour book entry, falls back to the colour name and then to the separation name
    * whenever the value so far is null, and returns the result only when it is non-empty,
    * otherwise null. For example, with a null entry and colour name "Cyan", the result is "Cyan".
    */
   public String getSignificantName1() {
      String result = this.getColorBookEntry(); 
      if (result ==null || result.length()<0)
         result = this.getColorName(); 
      if (result ==null || result.length()<0)
         result = this.getSepName();
      if (result!=null && result.length()>0)
         return result;
      else
         return null;
   }
   public boolean isValidAngle()      { return isValidDouble(iAngle)     ;  }
   public boolean isValidFrequency()  { return isValidDouble(iFrequency) ;  }
   /**
    * Only negative infinity counts as invalid, so NaN or positive infinity would still be reported
    * as valid values.
    */
   private boolean isValidDouble(double TestDouble) {
      return (Double.NEGATIVE_INFINITY!=TestDouble);
   }
   public double        getAngle()    { return iAngle         ; }
   public double        getFrequency(){ return iFrequency    ; }

   /*---------------------------------------------------------------------------------------------------------
    * package internal
    *---------------------------------------------------------------------------------------------------------*/
   
   /** Takes over the color name of iInkWrapper when that one is set and not empty. */
   public void Merge(J_TInkWrapper iInkWrapper) {
      // Goes through setColorName, so the value is truncated and the colour name dirty bit is set.
      // A null argument throws NullPointerException on this line.
      String Tempfld=iInkWrapper.getColorName(); 
      if (Tempfld!=null && Tempfld.length()>0) {
         setColorName(Tempfld);
      }
  }
   
   private boolean IsDirty(int iFlag) {
      return (iDirtyFlags&iFlag)!=0;
   }   

   void ClearDirtyFlags() { iDirtyFlags=0; }

   /** @return a hashtable, mapping the column with the fields to be updated to their new value, or <CODE>null</CODE> if nothing changed. */
   java.util.Hashtable GetColsToUpd() {
      // Hashtable rejects null values, which is why each string is added only when non-null. Keys
      // come from J_TProxy.InkColumnName with the column numbers noted beside the fields. Angle
      // and frequency are added whenever dirty, so after clearAngle the map holds negative
      // infinity. For example, setColorName("Cyan") followed by setAngle(45) gives two entries,
      // for columns 3 and 12.
      java.util.Hashtable resul = new java.util.Hashtable(5);
      
      if (  IsDirty(sFSepName) && iSepName != null ) resul.put(J_TProxy.InkColumnName((short) 2), iSepName       );
      if (  IsDirty(sFColorName) && iColorName != null ) resul.put(J_TProxy.InkColumnName((short) 3), iColorName       );
      if (  IsDirty(sFColorType) && iColorType != null ) resul.put(J_TProxy.InkColumnName((short) 4), iColorType       );
      if (  IsDirty(sFColorBook) && iColorBook != null ) resul.put(J_TProxy.InkColumnName((short) 5), iColorBook       );
      if (  IsDirty(sFColorBookEntry) && iColorBookEntry != null ) resul.put(J_TProxy.InkColumnName((short) 6), iColorBookEntry       );
      if (  IsDirty(sFColorsRGB) && iColorsRGB != null ) resul.put(J_TProxy.InkColumnName((short) 7), iColorsRGB              );
      if (  IsDirty(sFColorsCMYK) && iColorsCMYK != null ) resul.put(J_TProxy.InkColumnName((short) 8), iColorsCMYK              );
      if (  IsDirty(sFScreeningType) && iScreeningType != null ) resul.put(J_TProxy.InkColumnName((short) 9), iScreeningType           );
      if (  IsDirty(sFScreeningFamily) && iScreeningFamily != null ) resul.put(J_TProxy.InkColumnName((short) 10), iScreeningFamily        );
      if (  IsDirty(sFSpotFunction) && iSpotFunction != null ) resul.put(J_TProxy.InkColumnName((short) 11), iSpotFunction           );
      if (  IsDirty(sFAngle) ) resul.put(J_TProxy.InkColumnName((short) 12), iAngle        );
      if (  IsDirty(sFFrequency) ) resul.put(J_TProxy.InkColumnName((short) 13), iFrequency        );
      if (  IsDirty(sFPrintingMethod) && iPrintingMethod != null ) resul.put(J_TProxy.InkColumnName((short) 14), iPrintingMethod        );
      // An empty map becomes null, so a null return means there is nothing to update.
      if (resul.size() <=0 ) resul = null;
      return resul;
   }
   

   /*---------------------------------------------------------------------------------------------------------
    * Setters
    *---------------------------------------------------------------------------------------------------------*/
   
   public void setSepName(         String ValToSet) { iSepName          =  Truncate(ValToSet,sLengths[2])   ; iDirtyFlags |= sFSepName          ; }
   public void setColorName(       String ValToSet) { iColorName        =  Truncate(ValToSet,sLengths[3])         ; iDirtyFlags |= sFColorName        ;}
   /**
    * Truncation runs before the mapping, so an input is replaced only if it survives the length
    * limit whole. The replacement values are stored without truncation. For example, "DieLine" is
    * stored as "Technical", while any other value is kept as truncated.
    */
   public void setColorType(       String ValToSet) { 
      String mapped=Truncate(ValToSet,sLengths[4]);
      if (sJDFDieLine.equals(mapped))
         mapped = "Technical";
      else if (sJDFTransparent.equals(mapped))
         mapped = "Varnish";
      else if (sJDFOpaqueIgnore.equals(mapped))
         mapped="Opaque";
      iColorType        =  mapped         ; iDirtyFlags |= sFColorType        ;}
   public void setColorBook(       String ValToSet) { iColorBook        =  Truncate(ValToSet,sLengths[5])         ; iDirtyFlags |= sFColorBook        ;}
   public void setColorBookEntry(  String ValToSet) { iColorBookEntry   =  Truncate(ValToSet,sLengths[6])    ; iDirtyFlags |= sFColorBookEntry   ;}
   public void setColorsRGB(       String ValToSet) { iColorsRGB        =  Truncate(ValToSet,sLengths[7])         ; iDirtyFlags |= sFColorsRGB         ;}
   public void setColorsCMYK(      String ValToSet) { iColorsCMYK       =  Truncate(ValToSet,sLengths[8])        ; iDirtyFlags |= sFColorsCMYK       ;}
   public void setScreeningType(   String ValToSet) { iScreeningType    =  Truncate(ValToSet,sLengths[9])     ; iDirtyFlags |= sFScreeningType      ;}
   public void setScreeningFamily( String ValToSet) { iScreeningFamily  =  Truncate(ValToSet,sLengths[10])   ; iDirtyFlags |= sFScreeningFamily      ;}
   public void setSpotFunction(    String ValToSet) { iSpotFunction     =  Truncate(ValToSet,sLengths[11])         ; iDirtyFlags |= sFSpotFunction      ;}
   /**
    * Printing method uses length slot 14, matching the column number that GetColsToUpd and AsDict
    * use for it.
    */
   public void setPrintingMethod(  String ValToSet) { iPrintingMethod   =  Truncate(ValToSet,sLengths[14])     ; iDirtyFlags |= sFPrintingMethod      ;}
   public void setAngle(           double ValToSet) { iAngle             = ValToSet   ;iDirtyFlags |= sFAngle ; }
   /**
    * Marks the angle dirty as well, so clearing it is reported by GetColsToUpd just as a new value
    * would be.
    */
   public void clearAngle()         { iAngle        = Double.NEGATIVE_INFINITY; iDirtyFlags |= sFAngle; }
   public void setFrequency(       double ValToSet) { iFrequency         = ValToSet   ;iDirtyFlags |= sFFrequency ; }
   public void clearFrequency()     { iFrequency    = Double.NEGATIVE_INFINITY; iDirtyFlags |= sFFrequency; }
   
   /*---------------------------------------------------------------------------------------------------------
    * output-oriented methods.
    *---------------------------------------------------------------------------------------------------------*/
   java.util.Hashtable AsDict() {   
      // Keys are the column names in J_IIF.sInkCols at the same indices the setters use for
      // lengths. Strings are added when non-null, and angle and frequency only when they are not
      // the negative-infinity marker.
      String[]           lInkCols = J_IIF.sInkCols;
      java.util.Hashtable resul = new java.util.Hashtable(8);
      synchronized (resul) {
         if (iSepName != null        ) resul.put(lInkCols[2], iSepName          );
         if (iColorName != null      ) resul.put(lInkCols[3], iColorName        );
         if (iColorType != null      ) resul.put(lInkCols[4], iColorType        );
         if (iColorBook != null      ) resul.put(lInkCols[5], iColorBook        );
         if (iColorBookEntry != null ) resul.put(lInkCols[6], iColorBookEntry        );
         if (iColorsRGB != null      ) resul.put(lInkCols[7], iColorsRGB         );
         if (iColorsCMYK != null     ) resul.put(lInkCols[8], iColorsCMYK        );
         if (iScreeningType != null  ) resul.put(lInkCols[9], iScreeningType     );

         if (iScreeningFamily != null) resul.put(lInkCols[10], iScreeningFamily  );
         if (iSpotFunction != null   ) resul.put(lInkCols[11], iSpotFunction     );
         if (isValidAngle()   ) resul.put(lInkCols[12], iAngle              );
         if (isValidFrequency()   ) resul.put(lInkCols[13], iFrequency              );
         if (iPrintingMethod != null   ) resul.put(lInkCols[14], iPrintingMethod              );
      }
      return resul;
   }
   
   
   
   /*---------------------------------------------------------------------------------------------------------
    * utils
    *---------------------------------------------------------------------------------------------------------*/
   /** Truncates the iInput string such as it has at most iLength characters; a negative iLength means no limit.
    * Return <CODE>null</CODE> if the string is empty or <CODE>null</CODE> */ 
   static private final String Truncate(String iInput, int iLength) {
      // Null stays null and an empty string becomes null, so setters never store "". A negative
      // limit keeps the input whole. Otherwise the result has at most iLength characters: "Process
      // Cyan" with limit 7 gives "Process", and a limit of 0 gives "".
      if (iInput == null)
         return iInput;
      String result;
      if (iInput.length() <= 0) {
         result = null;
      } else if (iLength < 0) {
         result = iInput;
      } else if (iInput.length() < iLength) {
         result = iInput;
      } else {
         result = iInput.substring(0, iLength);
      }
      return result;
   }
   
   static final java.util.Vector Arr2Vec_cpp(J_TInkWrapper[] iArr) {
         // Builds one dictionary per element with AsDict, in array order. A null element makes
         // that call throw NullPointerException.
         java.util.Vector lv = new java.util.Vector(1+iArr.length);
         for (int i = 0; i < iArr.length; i++) {
             lv.addElement(iArr[i].AsDict());
          }
         return lv;
      }
   /*---------------------------------------------------------------------------------------------------------
    * Serialization interface
    *---------------------------------------------------------------------------------------------------------*/
   public final void BG_Pack(BG_IOutputStream ioOutStream) throws java.io.IOException {
      // The version object comes first so BG_UnPack can tell the format apart. Every later write
      // must keep the order that BG_UnPack reads in.
      ioOutStream.WriteObject(sVersion2);
      ioOutStream.WriteObject(iSepName     );
      // The dirty mask sits between the separation name and the colour name, so reader and writer
      // must both place it there.
      ioOutStream.PushBG_TInt32(iDirtyFlags   );
      ioOutStream.WriteObject(iColorName   );
      ioOutStream.WriteObject(iColorType   );
      ioOutStream.WriteObject(iColorBook);
      ioOutStream.WriteObject(iColorBookEntry);
      ioOutStream.WriteObject(iColorsRGB   );
      ioOutStream.WriteObject(iColorsCMYK  );
      ioOutStream.WriteObject(iScreeningType);
      ioOutStream.WriteObject(iScreeningFamily);
      ioOutStream.WriteObject(iSpotFunction);
      // Angle and frequency are written as raw doubles, so an unset value travels as negative
      // infinity and reads back as unset.
      ioOutStream.PushBG_TDouble(iAngle         );
      ioOutStream.PushBG_TDouble(iFrequency           );
      ioOutStream.WriteObject(iPrintingMethod           );
   }
      
   public final void BG_UnPack(BG_IInputStream ioInStream) throws java.io.IOException {
      // A stream whose first object is a String carries no version marker. That string is the
      // separation name, and the stream is read as version 0.
      Short   myversion=sVersion0;
      Object  sample = ioInStream.ReadObject();
      if (sample instanceof String ) {
        iSepName = (String)sample;
      } else {
        myversion = (Short)sample;
        iSepName     = (String)ioInStream.ReadObject();
      }

      iDirtyFlags  = ioInStream.PullBG_TInt32();
      iColorName   = (String)ioInStream.ReadObject();
      iColorType   = (String)ioInStream.ReadObject();
      iColorBook   = (String)ioInStream.ReadObject();
      iColorBookEntry   = (String)ioInStream.ReadObject();
      iColorsRGB   = (String)ioInStream.ReadObject();
      if (!myversion.equals(sVersion0)) { // versions 0 did not have the cmyk column, simply set to empty
         iColorsCMYK  = (String)ioInStream.ReadObject();
      } else {
         // Sets CMYK to an empty string, not null, so after reading a version-0 stream the field
         // is non-null and AsDict will export it.
         iColorsCMYK  = ""; 
      }
      iScreeningType = (String)ioInStream.ReadObject();
      iScreeningFamily = (String)ioInStream.ReadObject();
      iSpotFunction = (String)ioInStream.ReadObject();
      iAngle = ioInStream.PullBG_TDouble();
      iFrequency = ioInStream.PullBG_TDouble();
      // Only version 2 or later carries the printing method. For older streams the field keeps
      // whatever value it had before this call.
      if (myversion.intValue()>=sVersion2.intValue())
        iPrintingMethod = (String)ioInStream.ReadObject();
   }

   /*---------------------------------------------------------------------------------------------------------
   * Human-Readable interface
   *---------------------------------------------------------------------------------------------------------*/
  public void BG_WriteTo(java.io.PrintWriter ioOutSt) throws java.io.IOException  {
     // Writes the text form in the same field order as BG_Pack, and BG_ReadFrom reads it back in
     // that order.
     BG_THumanReadableOutputStream lMyOutStream = new BG_THumanReadableOutputStream(ioOutSt);
     lMyOutStream.WriteObject(J_TInkWrapper.sVersion2);
     lMyOutStream.WriteObject(iSepName);
     lMyOutStream.WriteObject(Integer.valueOf(iDirtyFlags));
     lMyOutStream.WriteObject(iColorName);
     lMyOutStream.WriteObject(iColorType);
     lMyOutStream.WriteObject(iColorBook);
     lMyOutStream.WriteObject(iColorBookEntry);
     lMyOutStream.WriteObject(iColorsRGB);
     lMyOutStream.WriteObject(iColorsCMYK);
     lMyOutStream.WriteObject(iScreeningType);
     lMyOutStream.WriteObject(iScreeningFamily);
     lMyOutStream.WriteObject(iSpotFunction);
     // An unset angle is written as the BG_TAnyNull token instead of negative infinity.
     // BG_ReadFrom then skips the assignment because the token is not a Double.
     if (isValidAngle())
        lMyOutStream.WriteObject(Double.valueOf(iAngle));
     else 
        lMyOutStream.WriteObject(BG_TAnyNull.sInstance);
     if (isValidFrequency())
        lMyOutStream.WriteObject(Double.valueOf(iFrequency));
     else 
        lMyOutStream.WriteObject(BG_TAnyNull.sInstance);
     lMyOutStream.WriteObject(iPrintingMethod);

  }

  public void BG_ReadFrom(java.io.StreamTokenizer   ioInSt) throws java.io.IOException, BG_EHRSyntaxError {
     BG_THumanReadableInputStream lMyInStream = new BG_THumanReadableInputStream(ioInSt);
     lMyInStream.ReadObject(); // this line is required to just dismiss the version object
     iSepName = (String)lMyInStream.ReadObject();
     // Casting to Number accepts whichever numeric type the reader produced for the mask before
     // taking its int value.
     iDirtyFlags = ((Number)lMyInStream.ReadObject()).intValue();
     iColorName = (String)lMyInStream.ReadObject();
     iColorType = (String)lMyInStream.ReadObject();
     iColorBook = (String)lMyInStream.ReadObject();
     iColorBookEntry = (String)lMyInStream.ReadObject();
     iColorsRGB = (String)lMyInStream.ReadObject();
     iColorsCMYK = (String)lMyInStream.ReadObject();
     iScreeningType = (String)lMyInStream.ReadObject();
     iScreeningFamily = (String)lMyInStream.ReadObject();
     iSpotFunction = (String)lMyInStream.ReadObject();
     Object lVal;
     lVal = lMyInStream.ReadObject();
     // Any non-Double value, such as the null token, leaves the current angle untouched, so a
     // fresh object keeps its negative-infinity default.
     if(lVal instanceof Double)
        iAngle=((Double)lVal).doubleValue();
     lVal = lMyInStream.ReadObject();
     if(lVal instanceof Double)
        iFrequency=((Double)lVal).doubleValue();
     // Read unconditionally, unlike BG_UnPack, because the text form has no version check.
     iPrintingMethod = (String)lMyInStream.ReadObject();
  }
  
  /**
   * Writes one labelled line per field, each starting with the stream's indent string. Angle and
   * frequency are written as they are, so unset values show as negative infinity. No method in
   * this class reads this output back.
   */
  public void BG_WriteToBeautified(java.io.PrintWriter ioOutSt) throws java.io.IOException  {
     BG_THumanReadableOutputStream lMyOutStream = new BG_THumanReadableOutputStream(ioOutSt);
     String         lIndent = lMyOutStream.IndentString();
     lMyOutStream.WriteRawln("");

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ Version ] = ");
     lMyOutStream.WriteObject(J_TInkWrapper.sVersion2,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ SepName ] = ");
     lMyOutStream.WriteObject(iSepName,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ DirtyFlags ] = ");
     lMyOutStream.WriteObject(Integer.valueOf(iDirtyFlags),true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ ColorName ] = ");
     lMyOutStream.WriteObject(iColorName,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ ColorType ] = ");
     lMyOutStream.WriteObject(iColorType,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ ColorBook ] = ");
     lMyOutStream.WriteObject(iColorBook,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ ColorBookEntry ] = ");
     lMyOutStream.WriteObject(iColorBookEntry,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ ColorsRGB ] = ");
     lMyOutStream.WriteObject(iColorsRGB,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ ScreeningType ] = ");
     lMyOutStream.WriteObject(iScreeningType,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ ScreeningFamily ] = ");
     lMyOutStream.WriteObject(iScreeningFamily,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ SpotFunction ] = ");
     lMyOutStream.WriteObject(iSpotFunction,true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ Angle ] = ");
     lMyOutStream.WriteObject(Double.valueOf(iAngle),true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ Frequency ] = ");
     lMyOutStream.WriteObject(Double.valueOf(iFrequency),true);

     lMyOutStream.WriteRaw(lIndent);
     lMyOutStream.WriteRaw("[ PrintingMethod ] = ");
     lMyOutStream.WriteObject(iPrintingMethod,true);
     
  }
   
}
