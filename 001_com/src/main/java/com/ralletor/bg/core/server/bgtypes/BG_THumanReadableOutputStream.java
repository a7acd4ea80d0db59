/*
 * Turns Java values into readable text on a PrintWriter. WriteObject picks a format by runtime
 * type: numbers get suffix tags, strings and chars are quoted with escapes, and maps and lists
 * become indented blocks. Objects implementing BG_IHumanReadable write their own body between
 * braces. WriteHashtable and WriteVector call WriteObject again for each element and turn off iNL
 * while they do, so each entry stays on one line. The nesting depth is a static counter that all
 * instances share, and AsString runs the whole path into a String.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BG_THumanReadableOutputStream {
   /**
    * Fixed CRLF separator that PrNL writes on every platform.
    */
   private static final String sNewLineSep="\r\n";
   /**
    * Nesting depth, static and so shared by every instance; each level is three spaces in
    * IndentString.
    */
   private static int sIndent=0;
   private static boolean sCharOct=false;
   private static SimpleDateFormat sDateFormatter;

   static{
      // Day, month, minute and second are not zero-padded, so seven minutes prints as "7", not
      // "07".
      sDateFormatter=new SimpleDateFormat("d/M/yyyy HH:m:s.SSS");
      sDateFormatter.setTimeZone(TimeZone.getDefault());
      sCharOct=Integer.getInteger("bg.hr.charoct",0)>0;
   }
   /** The writer Output */
   private PrintWriter iOutput;
   /** True if to write New line after each value in Hashtable and Vector */
   private boolean iNL;
   /** If true append blank after each value when not using NL */
   private boolean iAppendBlank=true;
   private boolean iIndentEnabled=true;
   /**
    * One-char scratch buffer, created on first use by the octal escape path and reused after that.
    */
   private char[] iCharArr;

   public BG_THumanReadableOutputStream(OutputStream pOutput){
      // The PrintWriter's autoflush only acts on println, printf and format, so PrNL flushes
      // explicitly after each print.
      this(new PrintWriter(new BufferedWriter(new OutputStreamWriter(pOutput)),true));
   }

   public BG_THumanReadableOutputStream(PrintWriter pOutput){
      iOutput=pOutput;
      // Starts true, so top-level values end with a newline.
      iNL=true;
   }

   public void SetAppendBlank(boolean pAppendBlank){
      iAppendBlank=pAppendBlank;
   }

   public void SetIndentEnabled(boolean pIndentEnabled){
      iIndentEnabled=pIndentEnabled;
   }

   @SuppressWarnings("unchecked")
   public final void WriteObject(Object pObject) throws IOException{
      WriteObject(pObject,true);

   }

   @SuppressWarnings("unchecked")
   public final synchronized void WriteObject(Object pObject,boolean pWriteNLIfNL) throws IOException{
      if(pObject==null){
         iOutput.print("NULL");
      }
      else if(pObject instanceof String)
         WriteString((String)pObject);
      else if(pObject instanceof BG_TUInt8)
         iOutput.print(((BG_TUInt8)pObject).intValue()+"UB");
      else if(pObject instanceof BG_TUInt16)
         iOutput.print(((BG_TUInt16)pObject).intValue()+"US");
      else if(pObject instanceof BG_TUInt32)
         iOutput.print(((BG_TUInt32)pObject).longValue()+"UL");
      else if(pObject instanceof BG_TUInt64)
         iOutput.print(((BG_TUInt64)pObject).longValue()+"UX");
      else if(pObject instanceof Boolean){
         if((Boolean)pObject)
            iOutput.print("TRUE");
         else
            iOutput.print("FALSE");
      }
      else if(pObject instanceof Character)
         WriteCharacter((Character)pObject);
      else if(pObject instanceof java.lang.Byte)
         iOutput.print(((Byte)pObject).intValue()+"B");
      else if(pObject instanceof java.lang.Short)
         iOutput.print(((Short)pObject).intValue()+"S");
      else if(pObject instanceof java.lang.Integer)
         iOutput.print(((Integer)pObject).intValue());
      else if(pObject instanceof Long){
         long aVal=((Long)pObject).longValue();
         iOutput.print(aVal+"X");
      }
      else if(pObject instanceof Double)
         iOutput.print(((Double)pObject).doubleValue()+"L");
      else if(pObject instanceof Float)
         iOutput.print(((Float)pObject).floatValue());
      else if(pObject instanceof Date)
         WriteDate((Date)pObject);
      else if(pObject instanceof BG_IHumanReadable)
         WriteHumanReadable((BG_IHumanReadable)pObject);
      else if(pObject instanceof Map<?,?>)
         synchronized(pObject){
            WriteHashtable((Map<?,?>)pObject);
         }
      else if(pObject instanceof List<?>)
         synchronized(pObject){
            WriteVector((List<?>)pObject);
         }
      else if(pObject instanceof BG_TAnyNull)
         iOutput.print("ILLEGAL");
      else if(pObject instanceof Throwable)
         WriteHumanReadable(BG_EException.ThrowExc((Throwable)pObject));
      else{
         final String aClassName=pObject.getClass().getName();
         // Classes whose name contains this substring print nothing except the trailing separator;
         // every other unsupported type throws.
         if(aClassName.indexOf("BGM_TClientHandler")<0)
            throw new BG_TStreamException("BG_THumanReadableOutputStream.WriteObject:Unsupported Object:"+aClassName);
      }

      // Each value ends with a newline and flush when both flags are true, or else with a blank if
      // iAppendBlank is set.
      if(iNL&&pWriteNLIfNL)
         PrNL();
      else if(iAppendBlank)
         iOutput.print(" ");
   }

   public final void WriteRaw(String pStr){
      iOutput.print(pStr);
   }

   public final void WriteRawln(String pStr){
      iOutput.print(pStr);
      PrNL();
   }

   private void PrNL(){
      iOutput.print(sNewLineSep);
      iOutput.flush();
   }

   private final void WriteDate(Date pDate){
      iOutput.print("BG_TTime   {  ");
      // SimpleDateFormat is not thread-safe and this instance is static, so calls to it are
      // serialized.
      synchronized(sDateFormatter){
         iOutput.print(sDateFormatter.format(pDate));
      }
      iOutput.print("  }");
   }

   private final void WriteString(String pStr) throws IOException{
      final int aLen=pStr.length();
      iOutput.print("\"");
      // i moves forward inside the body. Runs of printable ASCII go out as one substring, and
      // other chars are escaped one at a time. For example, "ab<TAB>c" prints ab, then \t, then c.
      for(int i=0;i<aLen;){
         final char aChar=pStr.charAt(i++);
         if(aChar=='"')
            iOutput.print("\\\"");
         else if((aChar>=' ')&&(aChar<0x7F)&&(aChar!='\\')&&(aChar!='\''))

         {
            // i has already passed aChar, so the run starts at i-1. The inner loop stops i at the
            // next char that needs escaping, and the outer loop then handles it.
            final int aStartPos=i-1;
            int aEndP=0;
            for(;i<aLen;i++){
               final char aCh=pStr.charAt(i);
               if((aCh<' ')||(aCh>=0x7F)||(aCh=='"')||(aCh=='\\')||(aCh=='\''))
                  break;
            }
            iOutput.print(pStr.substring(aStartPos,i));
         }
         else
            WriteCharacter_(aChar);
      }
      iOutput.print("\"");
   }

   private final void WriteCharacter(Character pChar) throws IOException{
      iOutput.print("'");
      WriteCharacter_(pChar);
      iOutput.print("'");
   }

   private final void WriteCharacter_(char pChar) throws IOException{
      if(pChar=='\\')
         iOutput.print("\\\\");
      else if(pChar=='\'')
         iOutput.print("\\'");
      else if((pChar>=' ')&&(pChar<0x7F))
         iOutput.print(pChar);
      else if(pChar=='\n')
         iOutput.print("\\n");
      else if(pChar=='\r')
         iOutput.print("\\r");
      else if(pChar=='\b')
         iOutput.print("\\b");
      else if(pChar=='\t')
         iOutput.print("\\t");
      else if(sCharOct){
         // Encodes the char as UTF-8 and prints each byte as three octal digits: U+00E9 gives
         // bytes C3 A9, written as \303\251.
         if(iCharArr==null)
            iCharArr=new char[1];
         iCharArr[0]=pChar;
         final String aStr=new String(iCharArr);
         final byte[] aBytes=aStr.getBytes("UTF8");
         for(int i=0;i<aBytes.length;i++){
            // Masking with 0xFF turns the signed byte into 0..255, so the octal form has at most
            // three digits.
            final String aOctStr=Integer.toOctalString(aBytes[i]&0xFF);
            final int aLen=aOctStr.length();
            iOutput.print("\\");
            if(aLen==1)
               iOutput.print("00");
            else if(aLen==2)
               iOutput.print("0");
            iOutput.print(aOctStr);
         }
      }
      else{
         final String aHexStr=Integer.toHexString(pChar);
         final int aLen=aHexStr.length();
         iOutput.print("\\u");
         if(aLen==1)
            iOutput.print("000");
         else if(aLen==2)
            iOutput.print("00");
         else if(aLen==3)
            iOutput.print("0");
         iOutput.print(aHexStr);
      }
   }

   @SuppressWarnings("unchecked")
   private final void WriteHashtable(Map<?,?> pHash) throws IOException{
      iOutput.print("BG_TDict   {");
      PrNL();
      final String aIndent=IncrementIndent();
      // iNL is restored in finally, so an exception does not leave the stream in single-line mode.
      final boolean aSaveNL=iNL;
      String aStartIndent;
      try{
         // While iNL is false, keys and values end with a blank instead of a newline, and the PrNL
         // below ends the entry line, e.g. [ "a" ] = 1 followed by CRLF.
         iNL=false;
         Iterator iterator = pHash.entrySet().iterator();
         while(iterator.hasNext()){
            Map.Entry<Object,Object> entry = (Map.Entry<Object, Object>) iterator.next();
            iOutput.print(aIndent);
            iOutput.print("[ ");
            Object aKey=entry.getKey();
            WriteObject(aKey);
            iOutput.print(" ] = ");
            WriteObject(entry.getValue());
            PrNL();
         }
      }
      finally{
         iNL=aSaveNL;
         // The closing brace uses the indent returned after decrementing, so it lines up with the
         // parent level.
         aStartIndent=DecrementIndent();
      }
      iOutput.print(aStartIndent+"}");
   }

   private final void WriteVector(List<?> pVector) throws IOException{
      iOutput.print("BG_TArray  {");
      PrNL();
      final String aIndent=IncrementIndent();
      String aStartIndent;
      try{
         // Unlike WriteHashtable, the saved iNL is restored only after the loop finishes normally,
         // and iNL is set true after each element.
         final boolean aSaveNL=iNL;
         for(int i=0;i<pVector.size();i++){
            final Object aMember=pVector.get(i);
            iOutput.print(aIndent);
            // The index shown is the zero-based list position.
            iOutput.print("[ "+i+" ] = ");
            iNL=false;
            WriteObject(aMember);
            PrNL();

            iNL=true;
         }
         iNL=aSaveNL;
      }
      finally{
         aStartIndent=DecrementIndent();
      }
      iOutput.print(aStartIndent+"}");
   }

   private final void WriteHumanReadable(BG_IHumanReadable pHumanReadable) throws IOException{
      final String aClassName=pHumanReadable.getClass().getName();
      // Only the simple class name is printed before the brace, and a class with no package
      // throws.
      final int aLastQIdx=aClassName.lastIndexOf('.');
      if(aLastQIdx<0)
         throw new BG_TStreamException("BG_THumanReadableOutputStream.WriteHumanReadable:wrong package:"+aClassName);
      iOutput.print(aClassName.substring(aLastQIdx+1)+"   "+"{");
      // The returned indent is ignored, but the higher depth is still in effect for any
      // indentation done during BG_WriteTo.
      IncrementIndent();
      String aStartIndent;
      try{
         pHumanReadable.BG_WriteTo(iOutput);
      }
      finally{
         aStartIndent=DecrementIndent();
      }
      iOutput.print(aStartIndent+"}");
   }

   public final String IncrementIndent(){
      sIndent++;
      if(iIndentEnabled)
         return IndentString();
      else
         return " ";
   }

   public final String DecrementIndent(){
      sIndent--;
      // Clamps at zero, so an extra decrement cannot produce a negative array size in
      // IndentString.
      if(sIndent<0)
         sIndent=0;
      if(iIndentEnabled)
         return IndentString();
      else
         return " ";
   }

   public final String IndentString(){
      // Three spaces per level: depth 2 gives six spaces.
      final byte[] aArr=new byte[sIndent*3];
      for(int i=0;i<aArr.length;i++)
         aArr[i]=0x20;
      return new String(aArr);
   }

   public static final String AsString(Object pObject){
      ByteArrayOutputStream aOut=new ByteArrayOutputStream(1024);
      BG_THumanReadableOutputStream aHOut=new BG_THumanReadableOutputStream(aOut);
      try{
         aHOut.WriteObject(pObject);
      }
      catch(Exception e){
         e.printStackTrace();
      }
      // Decodes with the platform default charset, the same one the OutputStreamWriter used to
      // encode.
      return aOut.toString();
   }
}
