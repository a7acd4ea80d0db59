package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.Localization.Loc;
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
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class encapsulates a ToDo thing
 */
public final class TD_TTodoWrapper implements Serializable, BG_IPackable, BG_IHumanReadable {
    // Max. lengths per column, indexed like TD_IIF.sCols
    private static int sLengths[] = new int[TD_IIF.sCols.length];

    static {
        // Putting -1 in every slot turns truncation off until setLengths supplies real limits,
        // because truncate returns the trimmed string unchanged for any negative limit.
        for (int i = 0; i < sLengths.length; i++) sLengths[i] = -1;
    }

    /**
     * Set the max. length allowed in a DB column.
     * Set to <0 to disable truncation
     */
    static void setLengths(int aLengths[]) {
        // Keeps the caller's array itself, shared by all instances. The setters index it at
        // positions 0, 1, 2, 4, 5, 6, 14 and 15, so the array must have at least 16 entries or
        // those setters throw ArrayIndexOutOfBoundsException.
        sLengths = aLengths;
    }

    /**
     * Constructor
     */
    public TD_TTodoWrapper() {
        // Going through setApplication means the default is trimmed and truncated with the current
        // sLengths and sets sFApplication, so a fresh wrapper already has one dirty column.
        setApplication("Backstage");

    }

    //////////////////////////////////////////
    // PUBLIC

    /**
     * Todo Data Accessor
     *
     * @return String
     */
    public String getType() {
        return iType;
    }

    /**
     * Todo Data Accessor
     *
     * @return String
     */
    public String getTypeId() {
        return iTypeId;
    }

    /**
     * Todo Data Accessor
     *
     * @return String
     */
    public String getTodoId() {
        return iTodoID;
    }

    /**
     * Todo Data Accessor
     *
     * @return String
     */
    public String getJobId() {
        return iJobId;
    }

    /**
     * Todo Data Accessor
     *
     * @return String
     */
    public String getJobName() {
        return iJobName;
    }

    /**
     * Todo Data Accessor
     *
     * @return String
     */
    public String getApplication() {
        return iApplication;
    }

    /**
     * Todo Data Accessor
     * Only good for <= 1 URL per todoID scenarios
     *
     * @return The first BG_TURL as BG_TURL
     */
    @Deprecated
    public BG_TURL getFile() {
        // Null when there are no files.
        if (iFiles == null || iFiles.isEmpty()) return null;
        else return iFiles.get(0);
    }

    /**
     * Todo Data Accessor
     *
     * @return BG_TUrl list
     */
    public Vector<BG_TURL> getFiles() {
        return iFiles;
    }

    /**
     * Todo Data Accessor
     *
     * @return count of URLs in the urls vector
     */
    public int getFileCount() {
        // Requires a file vector to exist; iFiles starts null and is only created by setFile,
        // addFiles, setFiles or unpacking.
        return iFiles.size();
    }

    /**
     * Todo Data Accessor
     *
     * @return n'th BG_TURL
     */
    public BG_TURL getFile(int n) {
        // Indexes straight into the vector, so an n outside 0..size-1 throws as Vector.get does.
        return iFiles.get(n);
    }

    /**
     * Todo Data Accessor
     *
     * @return String
     */
    public String getWFID() {
        // A missing workflow id is reported as "" rather than null, so callers can compare it
        // directly.
        if (iWFID == null) return "";
        return iWFID;
    }

    /**
     * Todo Data Accessor
     *
     * @return Schedule Data
     */
    public short getState() {
        return iState;
    }

    /**
     * Todo Data Accessor
     *
     * @return BG_TUserInfo
     */
    public BG_TUserInfo getSender() {
        return iSender;
    }

    /**
     * Todo Data Accessor
     *
     * @return BG_TUserInfo
     */
    public BG_TUserInfo getReceiver() {
        return iReceiver;
    }

    /**
     * Todo Data Accessor
     *
     * @return Due Date
     */
    public java.util.Date getDueDate() {
        return iDueDate;
    }

    /**
     * Todo Data Accessor
     *
     * @return Remail Date
     */
    public java.util.Date getReminderDate() {
        return iReminderDate;
    }

    /**
     * Todo Data Accessor
     *
     * @return Created Date
     */
    public java.util.Date getCreationDate() {
        return iCreationDate;
    }

    /**
     * Todo Data Accessor
     *
     * @return Finished Date
     */
    public java.util.Date getFinishedDate() {
        return iFinishedDate;
    }

    /**
     * Return date for auto-release of this ToDo. Null by default
     *
     * @return Date of auto-release. Null if none defined.
     */
    public java.util.Date getAutoReleaseDate() {
        return iAutoReleaseDate;
    }

    /**
     * Return Name of Output to automatically choosen when auto-release this ToDo
     *
     * @return Name of Output
     */
    public String getReleaseOutput() {
        // Trims on read only; the stored value stays untrimmed, and getReleaseOutputIndex compares
        // that stored value.
        if (iReleaseOutput != null)
            return iReleaseOutput.trim();
        else
            return iReleaseOutput;
    }

    /**
     * Calculates the index of the ReleaseOutput string in the Outputs vector
     *
     * @return Index of the output as defined by the ReleaseOutput variable in the Outputs vector. -1, if none.
     */
    public int getReleaseOutputIndex() {
        int lOutputIndex = -1; //default value.

        // With no outputs or no release output the default -1 is returned without scanning.
        if ((this.iOutputs != null) && (this.iReleaseOutput != null)) {
            //looking for the output.
            int lLen = this.iOutputs.size();
            for (int i = 0; i < lLen; i++) {
                //getting the hashtable and checking the ID of the output
                Hashtable<String, String> lHashTable = this.iOutputs.get(i);
                // Every output table must carry an "ID" entry, since equals is called on it.
                // Example: outputs [{ID=ok}, {ID=retry}] and release output "retry" give index 1.
                String lTableID = lHashTable.get("ID");
                // The match is exact and case-sensitive against the untrimmed stored name, so "
                // retry" would not match "retry".
                if (lTableID.equals(this.iReleaseOutput)) {
                    //found it!
                    lOutputIndex = i; //this is the index
                    break;
                }
            }
        }

        return lOutputIndex;
    }

    /**
     * Todo Data Accessor
     *
     * @return Subject
     */
    public String getSubject() {
        return iSubject;
    }

    /**
     * Todo Data Accessor
     *
     * @return SubjectArgs
     */
    public Vector<String> getSubjectArgs() {
        return iSubjectArgs;
    }

    /**
     * Todo Data Accessor
     *
     * @return Body
     */
    public String getBody() {
        return iBody;
    }

    /**
     * Todo Data Accessor
     *
     * @return BodyArgs
     */
    public Vector<String> getBodyArgs() {
        return iBodyArgs;
    }

    /**
     * Todo Data Accessor
     *
     * @return Outputs
     */
    public Vector<Hashtable<String, String>> getOutputs() {
        return iOutputs;
    }

    /**
     * Todo Data Accessor
     *
     * @return Data of the desired todo column
     */
    public Object getDataInColumn(int aCol) {
        switch (aCol) {
            case 0:
                return iTodoID;
            case 1:
                return iType;
            case 2:
                return iTypeId;
            case 3:
                return iState;
            case 4:
                return iJobId;
            case 5:
                return iJobName;
            case 6:
                return iApplication;
            case 7:
                // Column 7 yields the first file or null for an empty vector, and it needs iFiles
                // to be non-null.
                return (iFiles.size() > 0 ? iFiles.get(0) : null);
            case 8:
                return iDueDate;
            case 9:
                return iReminderDate;
            case 10:
                return iCreationDate;
            case 11:
                return iFinishedDate;
            case 12:
                return iSender;
            case 13:
                return iReceiver;
            case 14:
                return iSubject;
            case 15:
                return iBody;
            case 16:
                return iSubjectArgs;
            case 17:
                return iBodyArgs;
            case 18:
                return iAutoReleaseDate;
            case 19:
                return iReleaseOutput;
            case 20:
                return iFiles;
            case 21:
                return iWFID;
            case 22:
                return iPriority;
            case 23:
                return iLocationCategory;

            // An unknown index returns null instead of throwing, so callers cannot tell it apart
            // from a null field.
            default:
                return null;
        }
    }

    // Todo Data Accessor
    protected void setTodoId(String aTodoID) {
        iTodoID = TD_TTodoWrapper.truncate(aTodoID, sLengths[0]);
        iDirtyFlags |= sFTodoID;
    }

    // Todo Data Accessor
    public void setType(String aType) {
        iType = TD_TTodoWrapper.truncate(aType, sLengths[1]);
        iDirtyFlags |= sFType;
    }

    // Todo Data Accessor
    public void setTypeId(String aTypeId) {
        iTypeId = TD_TTodoWrapper.truncate(aTypeId, sLengths[2]);
        iDirtyFlags |= sFTypeId;
    }

    // Todo Data Accessor
    public void setJobId(String aJobId) {
        iJobId = TD_TTodoWrapper.truncate(aJobId, sLengths[4]);
        // A blank id becomes null after trimming, for example "  " → "" → null. getColsToUpd skips
        // a null job id even when it is dirty.
        if (iJobId != null && iJobId.equals("")) iJobId = null;
        iDirtyFlags |= sFJobId;
    }

    // Todo Data Accessor
    public void setJobName(String aJobName) {
        iJobName = TD_TTodoWrapper.truncate(aJobName, sLengths[5]);
        iDirtyFlags |= sFJobName;
    }

    /**
     * Todo Data Accessor
     */
    public void setApplication(String aApplication) {
        iApplication = TD_TTodoWrapper.truncate(aApplication, sLengths[6]);
        iDirtyFlags |= sFApplication;
    }

    /**
     * Todo Data Accessor
     * Sets only the first URL in the vector
     */
    public void setFile(BG_TURL aUrl) {
        // Clears any earlier files so the vector ends up holding exactly this one URL, which may
        // itself be null.
        if (iFiles == null) iFiles = new Vector<BG_TURL>();
        else iFiles.clear();
        iFiles.add(aUrl);
        iDirtyFlags |= sFFiles;
    }

    /**
     * Todo Data Accessor
     */
    public void setFiles(Vector<BG_TURL> aFiles) {
        // Stores the caller's vector by reference, so the caller's later changes show up here;
        // null is accepted.
        iFiles = aFiles;
        iDirtyFlags |= sFFiles;
    }

    /**
     * Todo Data Accessor
     * Add a file to the file vector
     */
    public void addFiles(BG_TURL aUrl) {
        // Creates the vector on first use, so files can be added without calling setFiles first.
        if (iFiles == null) iFiles = new Vector<BG_TURL>();
        iFiles.add(aUrl);
        iDirtyFlags |= sFFiles;
    }

    /**
     * Unlike the string setters above, the workflow id is neither trimmed nor truncated.
     */
    public void setWFID(String aWfId) {
        iWFID = aWfId;
        iDirtyFlags |= sFWFID;
    }

    /**
     * Priority of the todo: 0 normal; a negative value is less urgent (e.g. -10 shows the orange
     * alert icon instead of the red one).
     */
    public int getPriority() {
        return iPriority;
    }

    /**
     * Any int is accepted as given; no range check is made.
     */
    public void setPriority(int aPriority) {
        iPriority = aPriority;
        iDirtyFlags |= sFPriority;
    }

    /**
     * Category of the location of the todo's job (as in J_TJobWrapper), null when none.
     */
    public String getLocationCategory() {
        return iLocationCategory;
    }

    public void setLocationCategory(String aLocationCategory) {
        // Stored as given, without trimming or truncation.
        iLocationCategory = aLocationCategory;
        iDirtyFlags |= sFLocationCategory;
    }

    /**
     * The parameters the receiver fills in (checkpoints with prompts), in their order; null when
     * the todo has none or they were not fetched.
     */
    public List<TD_TTodoParameterWrapper> getParameters() {
        return iParameters;
    }

    public void setParameters(List<TD_TTodoParameterWrapper> aParameters) {
        // Sets no dirty bit, so parameters never appear in getColsToUpd; they travel only through
        // BG_Pack and BG_UnPack.
        iParameters = aParameters;
    }

    /**
     * @return the subject translated in the current locale with its arguments
     */
    public String getLocalizedSubject() {
        // A null subject gives "" without calling Loc. The argument vector, null or not, is passed
        // to Loc.translateV as it is.
        return iSubject == null ? "" : Loc.translateV(iSubject, iSubjectArgs);
    }

    /**
     * @return the body translated in the current locale with its arguments
     */
    public String getLocalizedBody() {
        return iBody == null ? "" : Loc.translateV(iBody, iBodyArgs);
    }

    /**
     * Todo Data Accessor
     */
    public void setState(short aState) {
        iState = aState;
        iDirtyFlags |= sFState;
    }

    /**
     * Todo Data Accessor
     */
    public void setSender(BG_TUserInfo aSender) {
        // getColsToUpd calls toString2 on the sender when this flag is set, so a sender must be
        // present by the time the dirty columns are collected.
        iSender = aSender;
        iDirtyFlags |= sFSender;
    }

    /**
     * Todo Data Accessor
     */
    public void setReceiver(BG_TUserInfo aReceiver) {
        // A null receiver may be set. getColsToUpd then leaves the receiver column out even though
        // it is flagged.
        iReceiver = aReceiver;
        iDirtyFlags |= sFReceiver;
    }

    /**
     * Todo Data Accessor
     */
    public void setDueDate(Date aDueDate) {
        iDueDate = aDueDate;
        iDirtyFlags |= sFDueDate;
    }

    /**
     * Todo Data Accessor
     */
    public void setReminderDate(Date aReminderDate) {
        iReminderDate = aReminderDate;
        iDirtyFlags |= sFReminderDate;
    }

    /**
     * Todo Data Accessor
     */
    public void setCreationDate(Date aCreationDate) {
        iCreationDate = aCreationDate;
        iDirtyFlags |= sFCreationDate;
    }

    /**
     * Todo Data Accessor
     */
    public void setFinishedDate(Date aFinishedDate) {
        iFinishedDate = aFinishedDate;
        iDirtyFlags |= sFFinishedDate;
    }

    /**
     * Set date for auto-release of this ToDo
     *
     * @param aAutoReleaseDate
     */
    public void setAutoReleaseDate(Date aAutoReleaseDate) {
        iAutoReleaseDate = aAutoReleaseDate;
        iDirtyFlags |= sFAutoReleaseDate;
    }

    /**
     * Set output to automatically choose when auto-released
     *
     * @param aReleaseOutput
     */
    public void setReleaseOutput(String aReleaseOutput) {
        // Not trimmed on write. getReleaseOutput trims only when reading, and
        // getReleaseOutputIndex uses the value exactly as stored here.
        iReleaseOutput = aReleaseOutput;
        iDirtyFlags |= sFReleaseOutput;
    }

    /**
     * Todo Data Accessor
     */
    public void setSubject(String aSubject) {
        // Index 14 of sLengths is the subject column; this string is used as a key by
        // getLocalizedSubject.
        iSubject = TD_TTodoWrapper.truncate(aSubject, sLengths[14]);
        iDirtyFlags |= sFSubject;
    }

    /**
     * Todo Data Accessor
     */
    public void setSubjectArgs(Vector<String> aSubjectArgs) {
        // Stored by reference. getColsToUpd joins the elements with plain commas and no escaping,
        // and string2Vec splits on every comma.
        iSubjectArgs = aSubjectArgs;
        iDirtyFlags |= sFSubjectArgs;
    }

    /**
     * Todo Data Accessor
     */
    public void setBody(String aBody) {
        // Index 15 of sLengths is the body column.
        iBody = TD_TTodoWrapper.truncate(aBody, sLengths[15]);
        iDirtyFlags |= sFBody;
    }

    /**
     * Todo Data Accessor
     */
    public void setBodyArgs(Vector<String> aBodyArgs) {
        iBodyArgs = aBodyArgs;
        iDirtyFlags |= sFBodyArgs;
    }

    /**
     * Todo Data Accessor
     */
    public void setOutputs(Vector<Hashtable<String, String>> aOutputs) {
        iOutputs = aOutputs;
        iDirtyFlags |= sFOutputs;
    }

    //////////////////////////////////////////
    // DIRTY
    private boolean isDirty(int aFlag) {
        // Each sF constant is a single distinct bit, so a field is dirty exactly when its bit
        // survives the AND.
        return (0 != (iDirtyFlags & aFlag));
    }

    void clearDirtyFlags() {
        // After this call getColsToUpd returns null until some setter runs again.
        iDirtyFlags = 0;
    }

    /**
     * Will return null if no column is dirty
     */
    Hashtable<String, Object> getColsToUpd() {
        // The capacity of 5 is only a sizing hint; the table grows as more dirty columns are
        // added.
        Hashtable<String, Object> columns = new Hashtable<String, Object>(5);

        if (isDirty(sFTodoID)) columns.put(TD_TProxy.TodoColumnName((short) 0), iTodoID);
        if (isDirty(sFType)) columns.put(TD_TProxy.TodoColumnName((short) 1), iType);
        if (isDirty(sFTypeId)) columns.put(TD_TProxy.TodoColumnName((short) 2), iTypeId);
        // The state is stored as a boxed Short to match its short column.
        if (isDirty(sFState)) columns.put(TD_TProxy.TodoColumnName((short) 3), new Short(iState));
        // The sender is written as its toString2 text, not as the object.
        if (isDirty(sFSender)) columns.put(TD_TProxy.TodoColumnName((short) 12), iSender.toString2());
        // A dirty receiver that is null is skipped, so the stored column keeps its old value
        // rather than being cleared.
        if (isDirty(sFReceiver) && iReceiver != null)
            columns.put(TD_TProxy.TodoColumnName((short) 13), iReceiver.toString2());
        if (isDirty(sFDueDate)) columns.put(TD_TProxy.TodoColumnName((short) 8), iDueDate);
        if (isDirty(sFReminderDate))
            columns.put(TD_TProxy.TodoColumnName((short) 9), iReminderDate);
        if (isDirty(sFCreationDate)) columns.put(TD_TProxy.TodoColumnName((short) 10), iCreationDate);
        if (isDirty(sFFinishedDate)) columns.put(TD_TProxy.TodoColumnName((short) 11), iFinishedDate);
        // A null job id is skipped even when it is dirty, and setJobId turns blank ids into null.
        if (isDirty(sFJobId) && iJobId != null) columns.put(TD_TProxy.TodoColumnName((short) 4), iJobId);
        if (isDirty(sFJobName)) columns.put(TD_TProxy.TodoColumnName((short) 5), iJobName);
        if (isDirty(sFApplication)) columns.put(TD_TProxy.TodoColumnName((short) 6), iApplication);
        if (isDirty(sFSubject)) columns.put(TD_TProxy.TodoColumnName((short) 14), iSubject);
        if (isDirty(sFSubjectArgs))
            columns.put(TD_TProxy.TodoColumnName((short) 16), vec2ArgsString(iSubjectArgs));
        if (isDirty(sFBody)) columns.put(TD_TProxy.TodoColumnName((short) 15), iBody);
        // iType must be non-null here because equals is called on it. Column 17 gets body
        // arguments unless the type is exactly "CheckPoint".
        if ((!iType.equals("CheckPoint")) && isDirty(sFBodyArgs))
            columns.put(TD_TProxy.TodoColumnName((short) 17), vec2ArgsString(iBodyArgs));
        // Example: a CheckPoint with dirty outputs [{ID=a b}] stores "ID=a%20b " in column 17, the
        // trailing space coming from hash2ArgsString.
        if (iType.equals("CheckPoint") && isDirty(sFOutputs))
            columns.put(TD_TProxy.TodoColumnName((short) 17), vecHash2ArgsString(iOutputs));
        if (isDirty(sFAutoReleaseDate)) columns.put(TD_TProxy.TodoColumnName((short) 18), iAutoReleaseDate);
        if (isDirty(sFReleaseOutput)) columns.put(TD_TProxy.TodoColumnName((short) 19), iReleaseOutput);
        // Each file's toString2 text is escaped before the commas are added, so string2VecFiles
        // can split the column on commas and rebuild the list.
        if (isDirty(sFFiles)) columns.put(TD_TProxy.TodoColumnName((short) 20), vecFiles2ArgsString(iFiles));
        if (isDirty(sFWFID)) columns.put(TD_TProxy.TodoColumnName((short) 21), iWFID);

        // An empty map becomes null, which tells callers that no column needs updating.
        if (columns.size() <= 0) columns = null;
        return columns;
    }

    /**
     * The order of these writes is the wire format read back by BG_UnPack; moving or inserting a
     * field shifts every later field on the reading side.
     */
    public final void BG_Pack(BG_IOutputStream aStream) throws IOException {
        aStream.WriteObject(iTodoID);
        aStream.WriteObject(iType);
        aStream.WriteObject(iTypeId);
        // The dirty mask is packed with the record, so the unpacked copy reports the same dirty
        // columns from getColsToUpd.
        aStream.PushBG_TInt32(iDirtyFlags);

        aStream.WriteObject(iJobId);
        aStream.WriteObject(iJobName);
        aStream.WriteObject(iApplication);
        // BG_UnPack still reads this slot, so it must stay here to keep later positions aligned.
        aStream.WriteObject(null); // legacy single-URL slot, always empty

        // The state goes out as a raw 16-bit value rather than an object, matching PullBG_TInt16
        // in BG_UnPack.
        aStream.PushBG_TInt16(iState);
        aStream.WriteObject(iDueDate);
        aStream.WriteObject(iReminderDate);
        aStream.WriteObject(iCreationDate);
        aStream.WriteObject(iFinishedDate);

        aStream.WriteObject(iSender);
        aStream.WriteObject(iReceiver);

        aStream.WriteObject(iSubject);
        aStream.WriteObject(iSubjectArgs);
        aStream.WriteObject(iBody);
        aStream.WriteObject(iBodyArgs);

        aStream.WriteObject(iOutputs);

        aStream.WriteObject(iAutoReleaseDate);
        aStream.WriteObject(iReleaseOutput);

        aStream.WriteObject(iFiles);
        aStream.WriteObject(iWFID);

        // Priority is boxed as an Integer; the reader accepts any Number.
        aStream.WriteObject(Integer.valueOf(iPriority));
        aStream.WriteObject(iLocationCategory);
        // A copy is written as a Vector, and null is written as null; the reader accepts any List
        // and copies it again.
        aStream.WriteObject(iParameters == null ? null : new Vector<TD_TTodoParameterWrapper>(iParameters));
    }

    /**
     * Each slot is accepted only when its object has the expected type. A null or differently
     * typed slot leaves that field unchanged, so unpacking into an already used wrapper keeps its
     * old values there.
     */
    public final void BG_UnPack(BG_IInputStream aStream) throws IOException {
        Object lO = aStream.ReadObject();
        if (lO instanceof String) iTodoID = (String) lO;
        lO = aStream.ReadObject();
        if (lO instanceof String) iType = (String) lO;
        lO = aStream.ReadObject();
        if (lO instanceof String) iTypeId = (String) lO;
        // A raw 32-bit read that pairs with PushBG_TInt32 in BG_Pack.
        iDirtyFlags = aStream.PullBG_TInt32();

        lO = aStream.ReadObject();
        if (lO instanceof String) iJobId = (String) lO;
        lO = aStream.ReadObject();
        if (lO instanceof String) iJobName = (String) lO;
        lO = aStream.ReadObject();
        if (lO instanceof String) iApplication = (String) lO;
        lO = aStream.ReadObject(); // legacy single-URL slot
        // A URL found here is appended to the current vector; a files vector read later in the
        // stream replaces the whole vector.
        if (lO instanceof BG_TURL) iFiles.add((BG_TURL) lO);

        // Reads the raw 16-bit state that pairs with PushBG_TInt16 in BG_Pack.
        iState = aStream.PullBG_TInt16();

        lO = aStream.ReadObject();
        if (lO instanceof Date) iDueDate = (Date) lO;
        lO = aStream.ReadObject();
        if (lO instanceof Date) iReminderDate = (Date) lO;
        lO = aStream.ReadObject();
        if (lO instanceof Date) iCreationDate = (Date) lO;
        lO = aStream.ReadObject();
        if (lO instanceof Date) iFinishedDate = (Date) lO;

        lO = aStream.ReadObject();
        if (lO instanceof BG_TUserInfo) iSender = (BG_TUserInfo) lO;
        lO = aStream.ReadObject();
        if (lO instanceof BG_TUserInfo) iReceiver = (BG_TUserInfo) lO;

        lO = aStream.ReadObject();
        if (lO instanceof String) iSubject = (String) lO;
        lO = aStream.ReadObject();
        // The cast is unchecked, so element types are not verified here; a wrongly typed element
        // only fails when it is used.
        if (lO instanceof Vector) iSubjectArgs = (Vector<String>) lO;
        lO = aStream.ReadObject();
        if (lO instanceof String) iBody = (String) lO;
        lO = aStream.ReadObject();
        if (lO instanceof Vector) iBodyArgs = (Vector<String>) lO;
        // Every read from the outputs slot onward is inside this try. A BG_TStreamException stops
        // reading there, and that field and all later ones keep their current values.
        try
        {

            lO = aStream.ReadObject();
            if (lO instanceof Vector) iOutputs = (Vector<java.util.Hashtable<String, String>>) lO;

            lO = aStream.ReadObject();
            if (lO instanceof Date) iAutoReleaseDate = (Date) lO;

            lO = aStream.ReadObject();
            if (lO instanceof String) iReleaseOutput = (String) lO;

            lO = aStream.ReadObject();
            if (lO instanceof Vector) iFiles = (Vector<BG_TURL>) lO;

            lO = aStream.ReadObject();
            if (lO instanceof String) iWFID = (String) lO;

            lO = aStream.ReadObject();
            // Any Number is accepted, for example Integer or Short. A Long outside the int range
            // is narrowed by intValue.
            if (lO instanceof Number) iPriority = ((Number) lO).intValue();

            lO = aStream.ReadObject();
            if (lO instanceof String) iLocationCategory = (String) lO;

            lO = aStream.ReadObject();
            // The list is copied into this wrapper's own ArrayList, so later changes to the list
            // read from the stream do not reach iParameters.
            if (lO instanceof List) iParameters = new ArrayList<TD_TTodoParameterWrapper>((List<TD_TTodoParameterWrapper>) lO);
        }
        catch (BG_TStreamException iOE)
        {
        }
    }

    /**
     * Writes a readable dump with one labelled field per line. It covers fewer fields than
     * BG_Pack: priority, location category and parameters are not shown.
     */
    public void BG_WriteTo(PrintWriter aStream) throws IOException {
        BG_THumanReadableOutputStream iOs = new BG_THumanReadableOutputStream(aStream);
        // The stream's indent string is written before every label so each field starts on its own
        // indented line.
        String iI = iOs.IndentString();

        // A leading empty line separates the dump from whatever precedes it on the writer.
        iOs.WriteRawln("");

        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ ID ] = ");
        iOs.WriteObject(iTodoID);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Type ] = ");
        iOs.WriteObject(iType);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ TypeID ] = ");
        iOs.WriteObject(iTypeId);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ DirtyFlags ] = ");
        iOs.WriteObject(new Integer(iDirtyFlags));

        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ JobID ] = ");
        iOs.WriteObject(iJobId);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ JobName ] = ");
        iOs.WriteObject(iJobName);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Application ] = ");
        iOs.WriteObject(iApplication);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Url ] = ");
        iOs.WriteObject(null); // legacy single-URL slot, always empty

        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ State ] = ");
        // The state is boxed so it goes through the same WriteObject path as the other fields.
        iOs.WriteObject(new Short(iState));
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Due ] = ");
        iOs.WriteObject(iDueDate);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ ReminderDate ] = ");
        iOs.WriteObject(iReminderDate);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Created ] = ");
        iOs.WriteObject(iCreationDate);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Finished ] = ");
        iOs.WriteObject(iFinishedDate);

        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ OpFrom ] = ");
        iOs.WriteObject(iSender);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ OpTo ] = ");
        iOs.WriteObject(iReceiver);

        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Subject ] = ");
        iOs.WriteObject(iSubject);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ SubjectArgs ] = ");
        iOs.WriteObject(iSubjectArgs);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Body ] = ");
        iOs.WriteObject(iBody);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ BodyArgs ] = ");
        iOs.WriteObject(iBodyArgs);

        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Outputs ] = ");
        iOs.WriteObject(iOutputs);

        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ AutoRelease ] = ");
        iOs.WriteObject(iAutoReleaseDate);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ ReleaseOuput ] = ");
        iOs.WriteObject(iReleaseOutput);

        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ Files ] = ");
        iOs.WriteObject(iFiles);
        iOs.WriteRaw(iI);
        iOs.WriteRaw("[ WFID ] = ");
        iOs.WriteObject(iWFID);
    }

    public void BG_ReadFrom(StreamTokenizer aStream) throws IOException, BG_EHRSyntaxError {
    }

    /**
     * Convert to a String representation
     *
     * @return String representation.
     */
    public String toString() {
        // Builds one quoted value per line. Sender, receiver, outputs, auto-release date, release
        // output and files appear only when non-null, while the earlier fields print "null" when
        // they are missing.
        StringBuilder ret = new StringBuilder();
        ret.append("TD_TTodoWrapper : ");
        ret.append("\n id = '").append(iTodoID);
        ret.append("'\n jobid = '").append(iJobId);
        ret.append("'\n jobname = '").append(iJobName);
        ret.append("'\n application = '").append(iApplication);
        ret.append("'\n type = '").append(iType);
        ret.append("'\n type id = '").append(iTypeId);
        ret.append("'\n WF id = '").append(iWFID);
        ret.append("'\n state = '").append(iState);
        // A null due date prints as " null "; otherwise it uses the default locale's date-time
        // format.
        ret.append("'\n duedate = '").append((iDueDate == null) ? " null " :
                DateFormat.getDateTimeInstance().format(iDueDate));
        if (iSender != null) ret.append("'\n Sender = '").append(iSender.toString2());
        if (iReceiver != null) ret.append("'\n Receiver = '").append(iReceiver.toString2());
        ret.append("'\n Subject = '").append(iSubject);
        ret.append("'\n Body = '").append(iBody);
        if (iOutputs != null) {
            ret.append("'\n Outputs = '");
            boolean first = true;
            // Each output is shown as its Name and Description. Continuation lines reopen the
            // quote so the entries line up under the first one.
            for (Hashtable<String, String> output : iOutputs) {
                if (!first) ret.append("'\n           '");
                first = false;
                ret.append(output.get("Name")).append("' -- '").
                        append(output.get("Description"));
            }
        }
        if (iAutoReleaseDate != null) {
            ret.append("'\n AutoReleaseTime = '").append(
                    DateFormat.getDateTimeInstance().format(iAutoReleaseDate));
        }
        if (iReleaseOutput != null)
            ret.append("'\n AutoReleaseOutput = '").append(iReleaseOutput);

        if (iFiles != null) {
            ret.append("'\n Files = '");
            boolean first = true;
            for (BG_TURL file : iFiles) {
                if (!first) ret.append("'\n         '");
                first = false;
                // Files are listed through their toString2 text, one per line.
                ret.append(file.toString2());
            }
        }

        // Closes the quote left open by the last field appended.
        ret.append("'");

        return ret.toString();
    }

    /**
     * This method returns null if the Map Entry's value is an
     * {@link BG_TAnyNull}; otherwise the same value is returned.
     */
    private static Object getOptionalValue(Map.Entry<?, ?> aEntry) {
        Object lValue = aEntry.getValue();
        // Calls equals on the marker instance, so a plain null value also comes back as null.
        return BG_TAnyNull.sInstance.equals(lValue) ? null : lValue;
    }

    /**
     * Copies only the keys present in the map and ignores unknown ones. It sets no dirty bits,
     * does no truncation, and each value must have the type it is cast to or a ClassCastException
     * is thrown.
     */
    public void takeValues(Hashtable<String, Object> aDict) {
        // Names are looked up by the same column positions as getDataInColumn, so the map keys
        // must be exactly the TD_IIF.sCols strings.
        String names[] = TD_IIF.sCols;
        Iterator<Map.Entry<String, Object>> iE = aDict.entrySet().iterator();
        Map.Entry<String, Object> iEntry;

        while (iE.hasNext()) {
            iEntry = iE.next();
            if (names[0].equals(iEntry.getKey())) {
                iTodoID = (String) getOptionalValue(iEntry);

            } else if (names[1].equals(iEntry.getKey())) {
                iType = (String) getOptionalValue(iEntry);
            } else if (names[2].equals(iEntry.getKey())) {
                iTypeId = (String) getOptionalValue(iEntry);

            } else if (names[4].equals(iEntry.getKey())) {
                iJobId = (String) getOptionalValue(iEntry);
            } else if (names[5].equals(iEntry.getKey())) {
                iJobName = (String) getOptionalValue(iEntry);
            } else if (names[6].equals(iEntry.getKey())) {
                iApplication = (String) getOptionalValue(iEntry);

            } else if (names[12].equals(iEntry.getKey())) {
                iSender = (BG_TUserInfo) getOptionalValue(iEntry);
            } else if (names[13].equals(iEntry.getKey())) {
                iReceiver = (BG_TUserInfo) getOptionalValue(iEntry);

            } else if (names[10].equals(iEntry.getKey())) {
                iCreationDate = (Date) getOptionalValue(iEntry);
            } else if (names[9].equals(iEntry.getKey())) {
                iReminderDate = (Date) getOptionalValue(iEntry);
            } else if (names[11].equals(iEntry.getKey())) {
                iFinishedDate = (Date) getOptionalValue(iEntry);
            } else if (names[8].equals(iEntry.getKey())) {
                iDueDate = (Date) getOptionalValue(iEntry);

            } else if (names[7].equals(iEntry.getKey())) {
                // Replaces only an existing first file; with no vector or an empty one the value is dropped.
                if (iFiles != null && iFiles.size() > 0) iFiles.set(0, (BG_TURL) getOptionalValue(iEntry));

            } else if (names[15].equals(iEntry.getKey())) {
                iBody = (String) getOptionalValue(iEntry);
            } else if (names[17].equals(iEntry.getKey())) {
                iBodyArgs = (Vector<String>) getOptionalValue(iEntry);

            } else if (names[14].equals(iEntry.getKey())) {
                iSubject = (String) getOptionalValue(iEntry);
            } else if (names[16].equals(iEntry.getKey())) {
                iSubjectArgs = (Vector<String>) getOptionalValue(iEntry);
            } else if ("Outputs".equals(iEntry.getKey())) {
                // Outputs use the literal key "Outputs" rather than a TD_IIF.sCols name, matching
                // the key toDict writes.
                iOutputs = (Vector<java.util.Hashtable<String, String>>) getOptionalValue(iEntry);
            } else if (names[18].equals(iEntry.getKey())) {
                iAutoReleaseDate = (Date) getOptionalValue(iEntry);
            } else if (names[19].equals(iEntry.getKey())) {
                iReleaseOutput = (String) getOptionalValue(iEntry);
            } else if (names[20].equals(iEntry.getKey())) {
                iFiles = (Vector<BG_TURL>) getOptionalValue(iEntry);
            } else if (names[21].equals(iEntry.getKey())) {
                iWFID = (String) getOptionalValue(iEntry);
            } else if (names[3].equals(iEntry.getKey())) {
                // Any Number is narrowed to short. For example, Integer 70000 becomes 70000 −
                // 65536 = 4464.
                iState = ((Number) getOptionalValue(iEntry)).shortValue();

            }
        }
    }

    /**
     * The unforced form puts only non-null fields into the map, plus the state, which is always
     * included.
     */
    Hashtable<String, Object> toDict() {
        return toDict(false);
    }

    /**
     * When forced, every listed key is present and nulls become BG_TAnyNull. Priority, location
     * category and parameters are never included. Example: after new and setType("Mail"), the
     * unforced map has the type, the application "Backstage" and the state.
     */
    Hashtable<String, Object> toDict(boolean aForced) {
        String col[] = TD_IIF.sCols;
        Hashtable<String, Object> ret = new Hashtable<String, Object>(8);

        synchronized (ret) {
            if (aForced || null != iTodoID)
                ret.put(col[0], iTodoID != null ? (Object) iTodoID : BG_TAnyNull.sInstance);
            if (aForced || null != iType)
                ret.put(col[1], iType != null ? (Object) iType : BG_TAnyNull.sInstance);
            if (aForced || null != iTypeId)
                ret.put(col[2], iTypeId != null ? (Object) iTypeId : BG_TAnyNull.sInstance);

            if (aForced || null != iJobId)
                ret.put(col[4], iJobId != null ? (Object) iJobId : BG_TAnyNull.sInstance);
            if (aForced || null != iJobName)
                ret.put(col[5], iJobName != null ? (Object) iJobName : BG_TAnyNull.sInstance);
            if (aForced || null != iApplication)
                ret.put(col[6], iApplication != null ? (Object) iApplication : BG_TAnyNull.sInstance);

            if (aForced || null != iSender)
                ret.put(col[12], iSender != null ? (Object) iSender : BG_TAnyNull.sInstance);
            if (aForced || null != iReceiver)
                ret.put(col[13], iReceiver != null ? (Object) iReceiver : BG_TAnyNull.sInstance);

            if (aForced || null != iCreationDate)
                ret.put(col[10], iCreationDate != null ? (Object) iCreationDate : BG_TAnyNull.sInstance);
            if (aForced || null != iReminderDate)
                ret.put(col[9], iReminderDate != null ? (Object) iReminderDate : BG_TAnyNull.sInstance);
            if (aForced || null != iFinishedDate)
                ret.put(col[11], iFinishedDate != null ? (Object) iFinishedDate : BG_TAnyNull.sInstance);
            if (aForced || null != iDueDate)
                ret.put(col[8], iDueDate != null ? (Object) iDueDate : BG_TAnyNull.sInstance);

            // Evaluated as aForced || (vector non-empty). When forced, an absent or empty vector,
            // or a null first element, becomes BG_TAnyNull.
            if (aForced || iFiles != null && iFiles.size() > 0)
                ret.put(col[7], (iFiles != null && iFiles.size() > 0 && iFiles.get(0) != null) ? (Object) iFiles.get(0) : BG_TAnyNull.sInstance);

            if (aForced || null != iBody)
                ret.put(col[15], iBody != null ? (Object) iBody : BG_TAnyNull.sInstance);
            if (aForced || null != iBodyArgs)
                ret.put(col[17], iBodyArgs != null ? (Object) iBodyArgs : BG_TAnyNull.sInstance);

            if (aForced || null != iSubject)
                ret.put(col[14], iSubject != null ? (Object) iSubject : BG_TAnyNull.sInstance);
            if (aForced || null != iSubjectArgs)
                ret.put(col[16], iSubjectArgs != null ? (Object) iSubjectArgs : BG_TAnyNull.sInstance);
            if (aForced || null != iOutputs)
                ret.put("Outputs", iOutputs != null ? (Object) iOutputs : BG_TAnyNull.sInstance);
            if (aForced || null != iAutoReleaseDate)
                ret.put(col[18], iAutoReleaseDate != null ? (Object) iAutoReleaseDate : BG_TAnyNull.sInstance);
            if (aForced || null != iReleaseOutput)
                ret.put(col[19], iReleaseOutput != null ? (Object) iReleaseOutput : BG_TAnyNull.sInstance);
            if (aForced || null != iFiles)
                ret.put(col[20], iFiles != null ? (Object) iFiles : BG_TAnyNull.sInstance);
            if (aForced || null != iWFID)
                ret.put(col[21], iWFID != null ? (Object) iWFID : BG_TAnyNull.sInstance);

            // The state is a primitive and is never null, so it is always added, whatever the
            // other fields hold.
            ret.put(col[3], new Short(iState));
        }
        return ret;
    }

    //////////////////////////////////////////
    // PRIVATE
    // Makes sure the String is not bigger that the maximum length we reserved for it in the corresponding table column.
    // If so, the String gets truncated.
    private static final String truncate(String aToTruncate, int aMaxLength) {
        // Null passes through and is not measured against the limit.
        if (aToTruncate == null)
            return aToTruncate;

        // Trims before measuring so surrounding blanks do not use up the limit. Example: "  abcd
        // " with limit 3 → "abcd" → "abc".
        String l = aToTruncate.trim();

        if (aMaxLength < 0)
            return l;
        // A string exactly at the limit falls through to substring, which returns it whole, so the
        // result is the same.
        if (l.length() < aMaxLength)
            return l;
        return l.substring(0, aMaxLength);
    }

    /**
     * StringTokenizer skips empty tokens, so "a,,b" gives [a, b] and "" gives an empty vector.
     * Tokens are neither trimmed nor unescaped.
     */
    static public Vector<String> string2Vec(String aSubjectArgs) {
        if (aSubjectArgs == null) return null;
        StringTokenizer st = new StringTokenizer(aSubjectArgs, ",");
        Vector<String> l = new Vector<String>();
        while (st.hasMoreElements()) {
            l.addElement(st.nextToken());
        }

        return l;
    }

    static public String vec2ArgsString(List<String> aStringVec) {
        // Null becomes "", which string2Vec reads back as an empty vector rather than null.
        if (aStringVec == null) return "";
        StringBuilder carray = new StringBuilder();
        Iterator it = aStringVec.iterator();
        // Example: [a, b, c] → "a,b,c". Elements are joined with no escaping.
        if (it.hasNext()) carray.append((String) it.next());
        while (it.hasNext()) {
            carray.append(",");
            carray.append((String) it.next());
        }
        return carray.toString();
    }

    /**
     * Splits on commas and then parses each piece with string2Hash. Example: "ID=a ,ID=b " →
     * [{ID=a}, {ID=b}].
     */
    static public Vector<Hashtable<String, String>> string2VecHash(String aSubjectArgs) {
        if (aSubjectArgs == null) return null;
        Vector<String> args = string2Vec(aSubjectArgs);
        Vector<Hashtable<String, String>> outputLst = new Vector<Hashtable<String, String>>();

        for (String output : args) {
            outputLst.add(string2Hash(output));
        }

        return outputLst;
    }

    /**
     * Each table becomes space-separated key=value pairs via hash2ArgsString, and the tables are
     * then joined with commas by vec2ArgsString.
     */
    static public String vecHash2ArgsString(Vector<Hashtable<String, String>> aOutputLst) {
        if (aOutputLst == null) return "";
        Iterator it = aOutputLst.iterator();
        List<String> lstOfStr = new ArrayList<String>();
        while (it.hasNext()) {
            lstOfStr.add(hash2ArgsString((Hashtable<String, String>) it.next()));
        }
        return vec2ArgsString(lstOfStr);
    }

    /**
     * Each token is unescaped before parsing. Tokens that BG_TURL.FromString2 rejects are dropped
     * silently, so the result can be shorter than the token count.
     */
    static public Vector<BG_TURL> string2VecFiles(String aSubjectArgs) {
        if (aSubjectArgs == null) return null;
        StringTokenizer st = new StringTokenizer(aSubjectArgs, ",");
        Vector<BG_TURL> l = new Vector<BG_TURL>();
        while (st.hasMoreElements()) {
            try {
                l.addElement(BG_TURL.FromString2(unescapeString(st.nextToken())));
            }
            catch (BG_EHRSyntaxError e) {
                continue;
            }
        }
        return l;
    }

    /**
     * Escaping turns commas inside a URL's text into %2C, so the only raw commas are the
     * separators between files.
     */
    static public String vecFiles2ArgsString(Vector<BG_TURL> aOutputFiles) {
        if (aOutputFiles == null) return "";
        StringBuilder lStr = new StringBuilder();
        Iterator<BG_TURL> it = aOutputFiles.iterator();
        if (it.hasNext()) lStr.append(TD_TTodoWrapper.escapeString(it.next().toString2()));
        while (it.hasNext()) {
            lStr.append(",");
            lStr.append(TD_TTodoWrapper.escapeString(it.next().toString2()));
        }
        return lStr.toString();
    }

    /**
     * Pairs are separated by single spaces. A piece without exactly one '=' is ignored, for
     * example the empty piece that a double space produces.
     */
    static public Hashtable<String, String> string2Hash(String aJustOneOutput) {
        if (aJustOneOutput == null) return null;
        Hashtable<String, String> ret = new Hashtable<String, String>();
        String lOutHashAttrib[] = aJustOneOutput.split(" ");
        for (int j = 0; j < lOutHashAttrib.length; j++) {
            String lHashKeyValue[] = lOutHashAttrib[j].split("=");
            if (lHashKeyValue.length == 2) ret.put(unescapeString(lHashKeyValue[0]), unescapeString(lHashKeyValue[1]));
        }
        return ret;
    }

    /**
     * Key order follows Hashtable enumeration, not insertion order. Values are trimmed and every
     * pair is followed by a space. Example: {ID=x y} → "ID=x%20y ".
     */
    static public String hash2ArgsString(Hashtable<String, String> aOneHash) {
        if (aOneHash == null) return "";
        StringBuilder hashArgString = new StringBuilder();

        String lKey, lVal;
        Enumeration en = aOneHash.keys();
        while (en.hasMoreElements()) {
            lKey = (String) en.nextElement();
            lVal = aOneHash.get(lKey).trim();
            hashArgString.
                    append(TD_TTodoWrapper.escapeString(lKey)).
                    append("=").
                    append(TD_TTodoWrapper.escapeString(lVal)).
                    append(" ");
        }
        return hashArgString.toString();
    }

    /**
     * Encodes the four delimiter characters as '%' plus two hex digits. Because '%' is escaped
     * too, unescapeString can read every '%' as the start of a code. Example: "a b,c" →
     * "a%20b%2Cc".
     */
    static public String escapeString(String aStringToEscape) {
        StringBuilder sb = new StringBuilder();
        CharacterIterator cop = new StringCharacterIterator(aStringToEscape);
        for (char c = cop.first(); c != CharacterIterator.DONE; c = cop.next()) {
            switch (c) {
                case ',':
                    sb.append("%2C");
                    break;
                case ' ':
                    sb.append("%20");
                    break;
                case '=':
                    sb.append("%3D");
                    break;
                case '%':
                    sb.append("%25");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    static public String unescapeString(String aStringToUnescape) {
        StringBuilder sb = new StringBuilder();
        CharacterIterator cop = new StringCharacterIterator(aStringToUnescape);
        for (char c = cop.first(); c != CharacterIterator.DONE; c = cop.next()) {
            // A '%' is decoded only when two characters follow it; otherwise it is copied as it
            // is. Non-hex digits make parseShort throw NumberFormatException. Example: "%2C" →
            // 0x2C → ','.
            if ((c == '%') && (cop.getIndex() + 2 < aStringToUnescape.length()))    {
                char bas = (char)(Short.parseShort(aStringToUnescape.substring(cop.getIndex()+1, cop.getIndex()+3),16));
                sb.append(bas);
                // Moves to the second hex digit; the loop's next() then steps past it.
                cop.setIndex(cop.getIndex()+2);
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    //////////////////////////////////////////
    // DATA
    private String iType; // Not null
    private String iTypeId; // Not null;
    private short iState; // Not null;
    private String iJobId; // May be null;
    private String iJobName; // May be null;
    private String iApplication; // Not Null; Defaults to "Backstage"

    private BG_TUserInfo iSender; // Not null;
    private BG_TUserInfo iReceiver; // May be null

    private Date iDueDate; // Not null
    private Date iReminderDate;
    private Date iCreationDate; // Not null
    private Date iFinishedDate; // May be null

    private String iBody; // Not null
    private Vector<String> iBodyArgs; // May be null
    private String iSubject; // May be null
    private Vector<String> iSubjectArgs;

    /**
     * Each table describes one output. getReleaseOutputIndex reads its "ID" entry, and toString
     * reads "Name" and "Description".
     */
    private Vector<Hashtable<String, String>> iOutputs;

    private Date iAutoReleaseDate; // May be null
    private String iReleaseOutput; // May be null

    private String iTodoID; // May be null
    /**
     * Starts null; setFile, addFiles, setFiles or unpacking provide the vector.
     */
    private Vector<BG_TURL> iFiles;
    private String iWFID; // May be null
    private int iPriority; // 0: normal
    private String iLocationCategory; // May be null
    private List<TD_TTodoParameterWrapper> iParameters; // May be null

    /**
     * Being transient, the mask is dropped by Java serialization, while BG_Pack writes it
     * explicitly.
     */
    private transient int iDirtyFlags = 0;

    /**
     * Each constant is one distinct bit, so several fields can be dirty at once within a single
     * int.
     */
    private static final int sFTodoID = 0x00000001;
    private static final int sFType = 0x00000002;
    private static final int sFTypeId = 0x00000004;
    private static final int sFState = 0x00000008;
    private static final int sFJobId = 0x00000010;
    private static final int sFJobName = 0x00000020;
    private static final int sFApplication = 0x00000040;
    private static final int sFSender = 0x00000100;
    private static final int sFReceiver = 0x00000200;
    private static final int sFDueDate = 0x00000400;
    private static final int sFReminderDate = 0x00000800;
    private static final int sFCreationDate = 0x00001000;
    private static final int sFFinishedDate = 0x00002000;
    private static final int sFBody = 0x00004000;
    private static final int sFSubject = 0x00008000;
    private static final int sFSubjectArgs = 0x00010000;
    private static final int sFBodyArgs = 0x00020000;
    private static final int sFOutputs = 0x00040000;
    private static final int sFAutoReleaseDate = 0x00080000;
    private static final int sFReleaseOutput = 0x00100000;
    private static final int sFFiles = 0x00200000;
    private static final int sFWFID = 0x00400000;
    private static final int sFPriority = 0x00800000;
    private static final int sFLocationCategory = 0x01000000;
}
