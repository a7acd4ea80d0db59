package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public final class TD_TTodoWrapper implements BG_IPackable,
                                              BG_IHumanReadable {

   /**
    * Maximum length per column, indexed like TD_IIF.sCols and shared by all instances. -1 means no
    * limit, and every entry holds -1 until setLengths replaces the array. The setters read indices
    * 0, 1, 2, 4, 5, 6, 14 and 15.
    */
   private static int[] sLengths= new int[TD_IIF.sCols.length];

   // Dirty flags, one bit per field
   private static final int sFTodoID= 1;
   private static final int sFType= 2;
   private static final int sFTypeId= 4;
   private static final int sFState= 8;
   private static final int sFJobId= 16;
   private static final int sFJobName= 32;
   private static final int sFApplication= 64;
   private static final int sFSender= 256;
   private static final int sFReceiver= 512;
   private static final int sFDueDate= 1024;
   private static final int sFReminderDate= 2048;
   private static final int sFCreationDate= 4096;
   private static final int sFFinishedDate= 8192;
   private static final int sFBody= 16384;
   private static final int sFSubject= 32768;
   private static final int sFSubjectArgs= 65536;
   private static final int sFBodyArgs= 131072;
   private static final int sFOutputs= 262144;
   private static final int sFAutoReleaseDate= 524288;
   private static final int sFReleaseOutput= 1048576;
   private static final int sFFiles= 2097152;
   /**
    * sFFiles covers two columns in getColsToUpd: the single-file column 7 and the file list column
    * 20.
    */
   private static final int sFWFID= 4194304;

   private String iType;
   private String iTypeId;
   private short iState;
   private String iJobId;
   private String iJobName;
   private String iApplication;
   private BG_TUserInfo iSender;
   private BG_TUserInfo iReceiver;
   private Date iDueDate;
   private Date iReminderDate;
   private Date iCreationDate;
   private Date iFinishedDate;
   private String iBody;
   private Vector<String> iBodyArgs;
   private String iSubject;
   private Vector<String> iSubjectArgs;
   private Vector<Hashtable<String, String>> iOutputs;
   private Date iAutoReleaseDate;
   private String iReleaseOutput;
   private String iTodoID;
   private Vector<BG_TURL> iFiles;
   private String iWFID;
   /**
    * Bitmask of the sF* flags for fields set since the last clearDirtyFlags. BG_Pack sends it, and
    * BG_UnPack overwrites it with the mask that was packed.
    */
   private int iDirtyFlags= 0;

   static {
      // Filling the initial array with -1 makes truncate only trim until real limits are
      // installed.
      for (int i= 0; i < sLengths.length; i++) {
         sLengths[i]= -1;
      }
   }

   /**
    * Installs the limits by reference for every instance, so a later change to the caller's array
    * also takes effect. The array must have at least 16 entries because the setters index up to
    * 15.
    */
   static void setLengths(int[] aLengths)
   {
      sLengths= aLengths;
   }

   public TD_TTodoWrapper() {
	  // Because this goes through the setter, a new wrapper starts with the application field
	  // dirty, and getColsToUpd writes it even if nothing else was set.
	  setApplication("Backstage");
   }

   public String getType() {
      return iType;
   }

   public String getTypeId() {
      return iTypeId;
   }

   public String getTodoId() {
      return iTodoID;
   }

   public String getJobId() {
      return iJobId;
   }

   public String getJobName() {
      return iJobName;
   }

   public String getApplication() {
      return iApplication;
   }

   /**
    * @return only the first url in every case
    */
   public BG_TURL getFile() {
      // Null when there are no files; otherwise the first element of iFiles.
      if (iFiles == null || iFiles.isEmpty()) {
         return null;
      }
      return iFiles.get(0);
   }

   /**
    * @return all url's in a vector
    */
   public Vector<BG_TURL> getFiles() {
      return iFiles;
   }
   
   public int getFileCount() {
      // Unlike getFile, this reads iFiles with no null check, so files must have been set, added
      // or unpacked first.
      return iFiles.size();
   }
   
   public BG_TURL getFile(int aIndex) {
      // Has the same precondition as getFileCount, and aIndex must lie between 0 and size minus
      // one.
      return iFiles.get(aIndex);
   }
   
   public String getWFID() 
   {
      // A missing workflow id reads as an empty string here, while toString and toDict see the raw
      // null.
      return iWFID == null ? "" : iWFID;
   }   

   public short getState() {
      return iState;
   }

   public BG_TUserInfo getSender() {
      return iSender;
   }

   public BG_TUserInfo getReceiver() {
      return iReceiver;
   }

   public Date getDueDate() {
      return iDueDate;
   }

   public Date getReminderDate() {
      return iReminderDate;
   }

   public Date getCreationDate() {
      return iCreationDate;
   }

   public Date getFinishedDate() {
      return iFinishedDate;
   }
   
   /**
    * @return auto release date
    */   
   public Date getAutoReleaseDate() {
      return iAutoReleaseDate;
   }
   
   /**
    * @return auto release output
    */   
   public String getReleaseOutput() {
      if (iReleaseOutput != null) {
         // Only the returned value is trimmed. The stored value, which getReleaseOutputIndex and
         // getColsToUpd use, keeps its spaces.
         return iReleaseOutput.trim();
      }
      return iReleaseOutput;
   }
   
   /**
    * @return index of the auto release output within the outputs, or -1
    */   
   public int getReleaseOutputIndex() {
      int rv = -1;
      if (iOutputs != null && iReleaseOutput != null) {
         // Searches in order for the first output whose ID entry equals the untrimmed release
         // output. For outputs with IDs a and b and release output b, the result is 1. Every
         // output table searched must carry an ID key, because the lookup result is dereferenced.
         for (int i = 0; i < iOutputs.size(); i++) {
            Hashtable<String, String> hashInput = iOutputs.get(i);
            if (hashInput.get("ID").equals(iReleaseOutput)) {
               rv = i;
               break;
            }
         }
      }
      return rv;
   }   

   public String getSubject() {
      return iSubject;
   }

   public Vector<String> getSubjectArgs() {
      return iSubjectArgs;
   }

   public String getBody() {
      return iBody;
   }

   public Vector<String> getBodyArgs() {
      return iBodyArgs;
   }

   /**
    * @return Vector<Hashtable<String,String>> of outputs
    */   
   public Vector<Hashtable<String, String>> getOutputs() {
      return iOutputs;
   }   

   protected void setTodoId(String aValue) {
      // Cuts the value to the limit at index 0. With the default limit of -1 the value is only
      // trimmed.
      iTodoID= truncate(aValue, sLengths[0]);

      iDirtyFlags|= sFTodoID;
   }

   public void setType(String aValue) {
      iType= truncate(aValue, sLengths[1]);

      iDirtyFlags|= sFType;
   }

   public void setTypeId(String aValue) {
      iTypeId= truncate(aValue, sLengths[2]);

      iDirtyFlags|= sFTypeId;
   }

   public void setJobId(String aJobId) {
      iJobId= truncate(aJobId, sLengths[4]);

      // A job id that is blank after trimming becomes null. getColsToUpd leaves out a null job id,
      // so this setter cannot write an empty job id to its column.
      if (iJobId != null && iJobId.equals("")) {
         iJobId= null;
      }

      iDirtyFlags|= sFJobId;
   }

   public void setJobName(String aValue) {
      iJobName= truncate(aValue, sLengths[5]);

      iDirtyFlags|= sFJobName;
   }

   public void setApplication(String aValue) {
      iApplication= truncate(aValue, sLengths[6]);

      iDirtyFlags|= sFApplication;
   }

   /**
    * Replaces all files with the given one.
    */
   public void setFile(BG_TURL aValue) {
      // Clears the existing vector in place rather than replacing it, so a vector passed earlier
      // to setFiles is emptied as well.
      if (iFiles == null) {
         iFiles = new Vector<BG_TURL>();
      } else {
         iFiles.clear();
      }
      iFiles.add(aValue);

      iDirtyFlags|= sFFiles;
   }

   public void setFiles(Vector<BG_TURL> aValue) {
      // Stores the caller's vector itself, so later setFile and addFiles calls change that same
      // vector.
      iFiles= aValue;

      iDirtyFlags|= sFFiles;
   }

   public void addFiles(BG_TURL aValue) {
      if (iFiles == null) {
         iFiles = new Vector<BG_TURL>();
      }
      iFiles.add(aValue);

      iDirtyFlags|= sFFiles;
   }
   
   public void setWFID(String aValue) 
   {
      // Unlike the string setters above, this applies no trimming or length limit, and neither do
      // setReleaseOutput, setSubjectArgs or setBodyArgs.
      iWFID = aValue;
      
      iDirtyFlags|= sFWFID;   
   }   

   public void setState(short aState) {
      iState= aState;

      iDirtyFlags|= sFState;
   }

   public void setSender(BG_TUserInfo aSender) {
      iSender= aSender;

      iDirtyFlags|= sFSender;
   }

   public void setReceiver(BG_TUserInfo aReceiver) {
      iReceiver= aReceiver;

      iDirtyFlags|= sFReceiver;
   }

   public void setDueDate(Date aDueDate) {
      iDueDate= aDueDate;

      iDirtyFlags|= sFDueDate;
   }

   public void setReminderDate(Date aReminderDate) {
      iReminderDate= aReminderDate;

      iDirtyFlags|= sFReminderDate;
   }

   public void setCreationDate(Date aCreationDate) {
      iCreationDate= aCreationDate;

      iDirtyFlags|= sFCreationDate;
   }

   public void setFinishedDate(Date aFinishedDate) {
      iFinishedDate= aFinishedDate;

      iDirtyFlags|= sFFinishedDate;
   }

   public void setAutoReleaseDate(Date aAutoReleaseDate) {
      iAutoReleaseDate= aAutoReleaseDate;

      iDirtyFlags|= sFAutoReleaseDate;
   }
   
   public void setReleaseOutput(String aReleaseOutput) {
      iReleaseOutput= aReleaseOutput;

      iDirtyFlags|= sFReleaseOutput;
   }   

   public void setSubject(String aValue) {
      iSubject= truncate(aValue, sLengths[14]);

      iDirtyFlags|= sFSubject;
   }

   public void setSubjectArgs(Vector<String> aArgs) {
      iSubjectArgs= aArgs;

      iDirtyFlags|= sFSubjectArgs;
   }

   public void setBody(String aValue) {
      iBody= truncate(aValue, sLengths[15]);

      iDirtyFlags|= sFBody;
   }

   public void setBodyArgs(Vector<String> aArgs) {
      iBodyArgs= aArgs;

      iDirtyFlags|= sFBodyArgs;
   }
   
   public void setOutputs(Vector<Hashtable<String, String>> aArgs) {
      iOutputs= aArgs;

      iDirtyFlags|= sFOutputs;
   }

   private boolean isDirty(int aFlag) {
      // True when any bit of aFlag is set; every caller passes a single flag.
      return (iDirtyFlags & aFlag) != 0;
   }

   void clearDirtyFlags() {
      // Package-private. Until it is called, getColsToUpd keeps reporting every field set so far.
      iDirtyFlags= 0;
   }

   Hashtable<String, Object> getColsToUpd() {
      Hashtable<String, Object> lColsToUpd= new Hashtable<String, Object>(5);

      if (isDirty(sFTodoID)) {
         // Each dirty field maps the column name for its index to the value to store. Strings go
         // as they are, the state as a Short, users as their toString2 text and dates as Date.
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 0), iTodoID);
      }

      if (isDirty(sFType)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 1), iType);
      }

      if (isDirty(sFTypeId)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 2), iTypeId);
      }

      if (isDirty(sFState)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 3),
                        new Short(iState));
      }

      if (isDirty(sFSender)) {
         // There is no null check here, unlike for the receiver, so a dirty sender must be
         // non-null.
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 12),
                        iSender.toString2());
      }

      // A receiver set to null is skipped, so its column keeps the stored value; a Hashtable
      // cannot hold a null value.
      if (isDirty(sFReceiver) && iReceiver != null) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 13),
                        iReceiver.toString2());
      }

      if (isDirty(sFDueDate)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 8), iDueDate);
      }

      if (isDirty(sFReminderDate)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 9),
                        iReminderDate);
      }

      if (isDirty(sFCreationDate)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 10),
                        iCreationDate);
      }

      if (isDirty(sFFinishedDate)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 11),
                        iFinishedDate);
      }

      if (isDirty(sFJobId) && iJobId != null) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 4), iJobId);
      }

      if (isDirty(sFJobName)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 5), iJobName);
      }

      if (isDirty(sFApplication)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 6),
                        iApplication);
      }

      // The single-file column is cleared: a Hashtable takes no null, BG_TAnyNull goes as SQL NULL.
      if (isDirty(sFFiles)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 7), BG_TAnyNull.sInstance);
      }

      if (isDirty(sFSubject)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 14),
                        iSubject);
      }

      if (isDirty(sFSubjectArgs)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 16),
                        vec2ArgsString(iSubjectArgs));
      }

      if (isDirty(sFBody)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 15),
                        iBody);
      }

      // CheckPoint todos store their outputs in the body args column instead.

      if ( ! iType.equals("CheckPoint")) {
         // Calling iType.equals requires a type to have been set or unpacked before getColsToUpd
         // runs.
         if(isDirty(sFBodyArgs)) {
            lColsToUpd.put(TD_TProxy.TodoColumnName((short) 17),
                           vec2ArgsString(iBodyArgs));
         }
      }

      // For CheckPoint, the outputs are encoded by vecHash2ArgsString into column 17 and dirty
      // body args are dropped. For any other type, dirty outputs are not written at all.
      if(iType.equals("CheckPoint") && isDirty(sFOutputs)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 17),
                        vecHash2ArgsString(iOutputs));
      }

      if(isDirty(sFAutoReleaseDate)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 18),
                        iAutoReleaseDate);
      }
      if(isDirty(sFReleaseOutput)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 19),
                        iReleaseOutput);
      }
      
      if (isDirty(sFFiles)) {
         // The file list is escaped and comma-joined into column 20, while column 7 above receives
         // the null marker.
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 20), vecFiles2ArgsString(iFiles));
      }
      
      if (isDirty(sFWFID)) {
         lColsToUpd.put(TD_TProxy.TodoColumnName((short) 21), iWFID);
      }      

      if(lColsToUpd.size() <= 0) {
         // An empty map comes back as null, so callers can test for nothing to update.
         lColsToUpd= null;
      }

      return lColsToUpd;
   }

   // BG_IPackable Implementation

   public final void BG_Pack(BG_IOutputStream aOS) throws IOException {
      // The order here must match BG_UnPack read for read. The fields after iBodyArgs are the ones
      // BG_UnPack reads inside its try block.
      aOS.WriteObject(iTodoID);
      aOS.WriteObject(iType);
      aOS.WriteObject(iTypeId);
      // The dirty mask is placed between type id and job id, so the receiver gets it along with
      // the values.
      aOS.PushBG_TInt32(iDirtyFlags);
      aOS.WriteObject(iJobId);
      aOS.WriteObject(iJobName);
      aOS.WriteObject(iApplication);
      aOS.WriteObject(null); // single file slot, always written empty
      // State is written as a 16-bit integer rather than as an object, so BG_UnPack pulls it with
      // PullBG_TInt16 instead of ReadObject.
      aOS.PushBG_TInt16(iState);
      aOS.WriteObject(iDueDate);
      aOS.WriteObject(iReminderDate);
      aOS.WriteObject(iCreationDate);
      aOS.WriteObject(iFinishedDate);
      aOS.WriteObject(iSender);
      aOS.WriteObject(iReceiver);
      aOS.WriteObject(iSubject);
      aOS.WriteObject(iSubjectArgs);
      aOS.WriteObject(iBody);
      aOS.WriteObject(iBodyArgs);

      aOS.WriteObject(iOutputs);

      aOS.WriteObject(iAutoReleaseDate);

      aOS.WriteObject(iReleaseOutput);
      
      aOS.WriteObject(iFiles);
      
      aOS.WriteObject(iWFID);
   }

   public final void BG_UnPack(BG_IInputStream aIS) throws IOException {
      Object lObj;

      // Each read assigns only when the object has the expected type. A null or any other value in
      // the stream leaves the field as it was before unpacking.
      lObj= aIS.ReadObject();

      if (lObj instanceof String) {
         iTodoID= (String)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof String) {
         iType= (String)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof String) {
         iTypeId= (String)lObj;
      }

      // Replaces the local mask with the packed one; the two are not merged.
      iDirtyFlags= aIS.PullBG_TInt32();

      lObj= aIS.ReadObject();

      if (lObj instanceof String) {
         iJobId= (String)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof String) {
         iJobName= (String)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof String) {
         iApplication= (String)lObj;
      }

      lObj= aIS.ReadObject();

      // A URL in the single-file slot is appended to the list. The later file vector, when
      // present, replaces the whole list.
      if (lObj instanceof BG_TURL) {
         if (iFiles == null) {
            iFiles = new Vector<BG_TURL>();
         }
         iFiles.add((BG_TURL)lObj);
      }

      iState= aIS.PullBG_TInt16();

      lObj= aIS.ReadObject();

      if (lObj instanceof Date) {
         iDueDate= (Date)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof Date) {
         iReminderDate= (Date)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof Date) {
         iCreationDate= (Date)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof Date) {
         iFinishedDate= (Date)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof BG_TUserInfo) {
         iSender= (BG_TUserInfo)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof BG_TUserInfo) {
         iReceiver= (BG_TUserInfo)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof String) {
         iSubject= (String)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof Vector) {
         // The vector's elements are not checked here; they are taken to be strings.
         iSubjectArgs= (Vector)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof String) {
         iBody= (String)lObj;
      }

      lObj= aIS.ReadObject();

      if (lObj instanceof Vector) {
         iBodyArgs= (Vector)lObj;
      }
      
      // The remaining fields may be missing from the stream
      try
      {
         // A BG_TStreamException on any of these reads ends unpacking silently, leaving that field
         // and every later one unchanged.
         lObj= aIS.ReadObject();

         if (lObj instanceof Vector) {
            iOutputs= (Vector<Hashtable<String, String>>)lObj;
         }
         
         lObj = aIS.ReadObject();
         
         if (lObj instanceof Date) {
            iAutoReleaseDate = (Date)lObj;
         }
         
         lObj = aIS.ReadObject();
         
         if (lObj instanceof String) {
            iReleaseOutput = (String)lObj;
         }
         
         lObj = aIS.ReadObject();         
         if (lObj instanceof Vector) {
            iFiles= (Vector<BG_TURL>)lObj;
         }
         
         lObj = aIS.ReadObject();         
         if (lObj instanceof String) {
            iWFID = (String)lObj;
         }
      } catch (BG_TStreamException e) {}
   }

   // BG_IHumanReadable Implementation

   public void BG_WriteTo(PrintWriter aFile) throws IOException {
      // Writes the same fields in the same order as BG_Pack, with the dirty mask and state boxed
      // as Integer and Short for the text stream.
      BG_THumanReadableOutputStream lOS= new BG_THumanReadableOutputStream(aFile);

      lOS.WriteObject(iTodoID, false);
      lOS.WriteObject(iType, false);
      lOS.WriteObject(iTypeId, false);
      lOS.WriteObject(new Integer(iDirtyFlags), true);
      lOS.WriteObject(iJobId, true);
      lOS.WriteObject(iJobName, true);
      lOS.WriteObject(iApplication, true);
      lOS.WriteObject(null, true); // single file slot, always written empty
      lOS.WriteObject(new Short(iState), true);
      lOS.WriteObject(iDueDate, true);
      lOS.WriteObject(iReminderDate, true);
      lOS.WriteObject(iCreationDate, true);
      lOS.WriteObject(iFinishedDate, true);
      lOS.WriteObject(iSender, true);
      lOS.WriteObject(iReceiver, true);
      lOS.WriteObject(iSubject, true);
      lOS.WriteObject(iSubjectArgs, true);
      lOS.WriteObject(iBody, false);
      lOS.WriteObject(iBodyArgs, true);
      lOS.WriteObject(iOutputs, true);
      lOS.WriteObject(iAutoReleaseDate, true);
      lOS.WriteObject(iReleaseOutput, true);
      lOS.WriteObject(iFiles, true);
      lOS.WriteObject(iWFID, true);
      lOS.DecrementIndent();
   }

   public void BG_ReadFrom(StreamTokenizer aStream) throws IOException,
                                                           BG_EHRSyntaxError {}

   public String toString() {
      StringBuffer lRet= new StringBuffer();

      // Builds multi-line text with each value in single quotes. Each label line closes the
      // previous quote, and a final quote is appended at the end.
      lRet.append("TD_TTodoWrapper : ");
      lRet.append("\n id = '").append(iTodoID);
      lRet.append("'\n jobid = '").append(iJobId);
      lRet.append("'\n jobname = '").append(iJobName);
      lRet.append("'\n application = '").append(iApplication);
      lRet.append("'\n type = '").append(iType);
      lRet.append("'\n type id = '").append(iTypeId);
      lRet.append("'\n WF id = '").append(iWFID);
      lRet.append("'\n state = '").append(iState);
      lRet.append("'\n duedate = '");

      // Dates use the default locale's date-time format, and a missing due date prints as null.
      lRet.append((iDueDate == null) ? " null "
                                     : DateFormat.getDateTimeInstance()
                                                  .format(iDueDate));

      if (iSender != null) {
         lRet.append("'\n Sender = '").append(iSender.toString2());
      }

      if (iReceiver != null) {
         lRet.append("'\n Receiver = '").append(iReceiver.toString2());
      }

      lRet.append("'\n Subject = '").append(iSubject);
      lRet.append("'\n Body = '").append(iBody);

      if (iOutputs != null) {
    	  boolean lFirst= true;
	      lRet.append("'\n Outputs = '");
	      for (Hashtable<String, String> myOutput: iOutputs) {
	      	 if (!lFirst) {
	      		lRet.append("'\n           '");
	      	 }
	      	 lFirst= false;
	         // Only the Name and Description entries of each output are shown, and each further
	         // output continues on an indented line.
	         lRet.append(myOutput.get("Name")).append("' -- '").append(myOutput.get("Description"));
	      }
      }
      if(iAutoReleaseDate != null) {
          lRet.append("'\n AutoReleaseTime = '");
          lRet.append(DateFormat.getDateTimeInstance().format(iAutoReleaseDate));
       }
       if(iReleaseOutput != null) {
          lRet.append("'\n AutoReleaseOutput = '").append(iReleaseOutput);
       }
       
       if (iFiles != null) {
	       boolean lFirst= true;
	       lRet.append("'\n Files = '");
	       Iterator<BG_TURL> lFileIt= iFiles.iterator();
	       while(lFileIt.hasNext()) {
	    	  if (!lFirst) {
	    		 lRet.append("'\n         '");
	    	  }
	    	  lFirst= false;
		      // Files print through toString2, one per line.
		      lRet.append(lFileIt.next().toString2());
	       }
       }

      lRet.append("'");

      return lRet.toString();
   }

   Hashtable<String, Object> toDict() {
      String[] lCols= TD_IIF.sCols;
      Hashtable<String, Object> lRet= new Hashtable<String, Object>(8);

      synchronized (lRet) {
         // Only non-null fields are put, because a Hashtable rejects null values.
         if (iTodoID != null) {
            lRet.put(lCols[0], iTodoID);
         }

         if (iType != null) {
            lRet.put(lCols[1], iType);
         }

         if (iTypeId != null) {
            lRet.put(lCols[2], iTypeId);
         }

         if (iJobId != null) {
            lRet.put(lCols[4], iJobId);
         }

         if (iJobName != null) {
            lRet.put(lCols[5], iJobName);
         }

         if (iApplication != null) {
            lRet.put(lCols[6], iApplication);
         }

         if (iSender != null) {
            // Values are stored as objects, users and vectors included, unlike the string forms
            // used in getColsToUpd.
            lRet.put(lCols[12], iSender);
         }

         if (iReceiver != null) {
            lRet.put(lCols[13], iReceiver);
         }

         if (iCreationDate != null) {
            lRet.put(lCols[10], iCreationDate);
         }

         if (iReminderDate != null) {
            lRet.put(lCols[9], iReminderDate);
         }

         if (iFinishedDate != null) {
            lRet.put(lCols[11], iFinishedDate);
         }

         if (iDueDate != null) {
            lRet.put(lCols[8], iDueDate);
         }

         if (iFiles != null && iFiles.size() > 0) {
            // Column 7 gets only the first file, while column 20 below gets the whole vector.
            lRet.put(lCols[7], iFiles.get(0));
         }

         if (iBody != null) {
            lRet.put(lCols[15], iBody);
         }

         if (iBodyArgs != null) {
            lRet.put(lCols[17], iBodyArgs);
         }

         if (iSubject != null) {
            lRet.put(lCols[14], iSubject);
         }

         if (iSubjectArgs != null) {
            lRet.put(lCols[16], iSubjectArgs);
         }

         if (iOutputs != null) {
        	// Outputs are keyed by the literal name Outputs, not by an entry of sCols.
        	lRet.put("Outputs", iOutputs);              
         }
         
         if(iAutoReleaseDate != null) {
            lRet.put(lCols[18], iAutoReleaseDate);              
         }
         if(iReleaseOutput != null) {
            lRet.put(lCols[19], iReleaseOutput);              
         }
         
         if (iFiles != null) {
            lRet.put(lCols[20], iFiles);
         }
         
         if (iWFID != null) {
            lRet.put(lCols[21], iWFID);
         }         
         
         // This sits outside any null check, so the map always has a state entry, which is 0 when
         // the state was never set.
         lRet.put(lCols[3], new Short(iState));
      }

      return lRet;
   }

   // Private Utility Methods

   /**
    * Trim aS and truncate it to aLength; a negative aLength means no limit.
    *
    * @param aS
    * @param aLength
    *
    * @return the trimmed and truncated string, or null if aS is null
    */
   private static final String truncate(String aS, int aLength) {
      String lRet= aS;

      if (lRet == null) {
         return lRet;
      }

      lRet= aS.trim();

      if (aLength < 0) {
         return lRet;
      }

      // Strings shorter than the limit pass unchanged; otherwise the first aLength characters are
      // kept. With limit 4, the input '  abcdef ' becomes 'abcd', and a limit of 0 gives an empty
      // string.
      if (lRet.length() < aLength) {
         return lRet;
      }

      return lRet.substring(0, aLength);
   }
   
   /**
    * Get a String aS that contains several tokens Separated by ',' and return
    * a Vector containing each token as a seperate String
    *
    * @param aS String to split into tokens
    *
    * @return Vector of the tokens, or null if aS is null
    */
   static public Vector<String> string2Vec(String aS) {
      if (aS == null) {
         return null;
      }

      // StringTokenizer drops empty tokens, so 'a,,b' gives [a, b] and an empty string gives an
      // empty vector. No unescaping happens here.
      StringTokenizer lTok= new StringTokenizer(aS, ",");
      Vector<String> lRet= new Vector<String>();

      while (lTok.hasMoreElements()) {
         lRet.addElement(lTok.nextToken());
      }

      return lRet;
   }   

   /**
    * Transform the Args from Vec to String non escaped.
    *
    *@param aValVec Vector with Args
    *@return String
    */
      static public String vec2ArgsString(Vector<String> aValVec) {
      if (aValVec == null) {
         return "";
      }

      // Elements are joined as they are, with no escaping, so an element containing a comma comes
      // back as two elements from string2Vec. [x, y] gives 'x,y', and an empty vector gives an
      // empty string.
      StringBuffer lRetSB= new StringBuffer();
      Iterator<String> lValVecI= aValVec.iterator();

      if (lValVecI.hasNext()) {
         lRetSB.append((String)lValVecI.next());
      }

      while (lValVecI.hasNext()) {
         lRetSB.append(",");
         lRetSB.append((String)lValVecI.next());
      }

      return lRetSB.toString();
   }
   
   /**
    * Transform a String into a Vector of Hashtables.
    * 
    * The String contains one or more Hashtables, divided by ','; each part
    * is converted by string2Hash(String).
    * The Vector returns the values from top to down of the given string.
    *
    * @param aS String to build a vector from. The String must contain all the
    * information from the underlying hashtables.
    *
    * @return the resulting Vector, or null if aS is null
    * @see string2Hash(String)
    */
    static public Vector<Hashtable<String, String>> string2VecHash(String aS) {
    	if (aS == null) {
    		return null;
    	}
    	// Splitting on commas works for input from vecHash2ArgsString, because hash2ArgsString
    	// escapes commas inside keys and values.
    	Vector<String> lV= string2Vec(aS);
      
    	Vector<Hashtable<String,String>> lRetVec= new Vector<Hashtable<String,String>>();
    	for (String lS : lV) {
    		lRetVec.add(string2Hash(lS));
    	}
    	return lRetVec;
    }
    
    /**
     * Transform a vector of hashtables to a String, divided by ',' by calling
     * hash2ArgsString(Hashtable) for every entry.
     *
     * @param aVecHash Vector with Hashtables
     *@return String
     * @see hash2ArgsString(Hashtable)
     */
      static public String vecHash2ArgsString(Vector<Hashtable<String, String>> aVecHash)
      {
    	if (aVecHash == null) {
    		return "";
    	}
      	Iterator<Hashtable<String, String>> lValVecI= aVecHash.iterator();
    	Vector<String> lRet= new Vector<String>();
    	while(lValVecI.hasNext()){
    		// Each table becomes a space-separated name=value list with a trailing space. [{ID: a
    		// b}, {ID: c}] therefore gives 'ID=a%20b ,ID=c '.
    		String lS= hash2ArgsString(lValVecI.next());
    		lRet.add(lS);
    	}
      return vec2ArgsString(lRet);
   }   
    
   /**
    * Get a String aS that contains several escaped tokens Separated by ',' and
    * return a Vector containing each token as a seperate BG_TURL. Tokens that
    * cannot be parsed are skipped.
    *
    * @param aS String to split into tokens
    *
    * @return Vector<BG_TURL>
    */
   static public Vector<BG_TURL> string2VecFiles(String aS) {
      if (aS == null) {
         return null;
      }

      StringTokenizer lTok= new StringTokenizer(aS, ",");
      Vector<BG_TURL> lRet= new Vector<BG_TURL>();
      while (lTok.hasMoreElements()) {
         try {
        	// Each token is unescaped before parsing, reversing vecFiles2ArgsString. Because
        	// rejected tokens are dropped, the result can hold fewer URLs than there were tokens.
        	String lT  = unescapeString(lTok.nextToken());
            lRet.addElement(BG_TURL.FromString2(lT));
         } catch (BG_EHRSyntaxError e) { }
      }
      return lRet;
   }     

   /**
    * Transform the files from Vec to a ',' separated String of escaped urls.
    *
    *@param aValVec Vector with files
    *@return String
    */
   static public String vecFiles2ArgsString(Vector<BG_TURL> aValVec)
   {
      if (aValVec == null) {
         return "";
      }

      StringBuffer lRetSB= new StringBuffer();
      Iterator<BG_TURL> lValVecI= aValVec.iterator();

      if (lValVecI.hasNext()) {
         // Escaping each URL's text turns its commas into %2C, so the comma separators stay
         // unambiguous for string2VecFiles.
         lRetSB.append(escapeString(((BG_TURL)lValVecI.next()).toString2()));
      }

      while (lValVecI.hasNext()) {
         lRetSB.append(",");
         lRetSB.append(escapeString(((BG_TURL)lValVecI.next()).toString2()));
      }

      return lRetSB.toString();
   }    
   
   /**
    * Transform a String into a Hashtable of Name, Value pairs. The String
    * must be like this:
    * "force=... state=..." 
    *
    * - get's a name-value listed String and returns a Hashtable containing them.
    *
    * @param aS String to build a hashtable from. Must have defined delimiters.
    *
    * @return Hashtable with the avaiable values
    *
    * @see string2Vec(String)
    * @see hash2ArgsString(Hashtable)
    */
   static public Hashtable<String, String> string2Hash (String aS) {
      if (aS == null) {
         return null;
      }
      Hashtable<String, String> lRet= new Hashtable<String, String>();

      // Splits on single spaces, and String.split drops trailing empty parts, so the trailing
      // space from hash2ArgsString adds nothing. Parts without exactly one '=' are ignored, so
      // 'force=1 x ID=a%20b' gives {force: 1, ID: a b}.
      String lArgVal[]= aS.split(" ");
      for (int i= 0; i < lArgVal.length; i++) {
         String lEntry[]= lArgVal[i].split("=");
         if (lEntry.length == 2) {
            lRet.put(unescapeString(lEntry[0]), unescapeString(lEntry[1]));
         }
      }
      return lRet;
   }
   
   /**
    * Transform a Hash String with NameValue pairs to a Args
    * string.
    *
    *@param aNameValTab a hash table with NameValue pairs.
    *@return A Args String
    */   
   static public String hash2ArgsString(Hashtable<String, String> aNameValTab)
   {
     if(aNameValTab==null) return "";
     StringBuffer lRetSB= new StringBuffer();
     // Pairs come out in the Hashtable's enumeration order, which is not insertion order.
     Enumeration<String> lKeys= aNameValTab.keys();

     while(lKeys.hasMoreElements()){
         String lK= (String)lKeys.nextElement();
         //Escape the key and the value
        
         String lV= (String)aNameValTab.get(lK);
         // A Hashtable never holds null values. Values are trimmed before escaping, while keys
         // keep their spaces.
         lV= lV.trim();
         lRetSB.append(escapeString(lK)).append("=").append(escapeString(lV)).append(" ");
     }
     return lRetSB.toString();
   }  
   
   /**
    * Escaping a String. replaces all the " ", "%", "," and "=" to %XX references.
    * 
    * @param  aName
    * @return the escaped String
    */
   static public String escapeString(String aName) {
      StringBuffer lResult= new StringBuffer();
      StringCharacterIterator lIterator= new StringCharacterIterator(aName);
      char lCharacter=  lIterator.first();
      while (lCharacter != CharacterIterator.DONE )  {
         // Each of the four characters becomes % plus its two-digit hex code, so 'a,b c' gives
         // 'a%2Cb%20c'. Escaping '%' itself stops literal percent signs from being read as codes
         // by unescapeString.
         switch(lCharacter) {
            case ',': /* comma */
               lResult.append("%2C");break;
            case '=': /* equals */ 
               lResult.append("%3D");break;
            case '%':
               lResult.append("%25");break;
             case ' ':
               lResult.append("%20");break;  
            default : 
                  lResult.append(lCharacter);
         }
         lCharacter= lIterator.next();
      } 
     
      return lResult.toString();
   }
   
   /**
    * Unescapes a String. Replaces all the %XX references by their characters.
    * 
    * @param  aName
    * @return the unescaped String
    */
   static public String unescapeString(String aName) {
      StringBuffer lResult= new StringBuffer();
      StringCharacterIterator lIterator= new StringCharacterIterator(aName);
      char lCharacter=  lIterator.first();
      while (lCharacter != CharacterIterator.DONE )  {
         // A '%' with at least two characters after it is read as a two-digit hex code. Nearer the
         // end it is kept literally, so 'ab%4' stays 'ab%4'.
         if(lCharacter == '%' && lIterator.getIndex()+2 <aName.length()){
            
            // The two characters after '%' must be hex digits, otherwise Short.parseShort throws
            // NumberFormatException. 'a%2Cb' gives 'a,b'.
            char lC = (char)Short.parseShort(aName.substring(lIterator.getIndex()+1,lIterator.getIndex()+3),16);
            lResult.append(lC);
            // Moves onto the second hex digit, so the next() below steps past the whole escape.
            lIterator.setIndex(lIterator.getIndex()+2);
         }
         else lResult.append(lCharacter);
         lCharacter= (char)lIterator.next();
      }
      return lResult.toString();
   }
}
