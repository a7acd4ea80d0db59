/*
 * Holds a record made of an identifier, a task name, two descriptions, a public flag, a list of
 * tags, three opaque values, and a lock flag with its holder, and carries that record through two
 * formats. BG_Pack and BG_UnPack handle a binary stream. BG_WriteTo and BG_ReadFrom handle a
 * human-readable text stream built over a PrintWriter or a StreamTokenizer. Both writers emit the
 * version 8 first and then every field in one fixed order. Both readers take the version first and
 * read only the fields that version includes, so older streams still load. Apart from the ID, the
 * fields are set only by the readers.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Vector;

public class AT_TInfo implements BG_IPackable, BG_IHumanReadable {
    /**
     * Both writers write this first, and the readers branch on the value they read back, so a
     * stream carrying 8 or more supplies every field. Raise it together with any field appended at
     * the end of both writers and guarded in both readers.
     */
    private final static BG_TUInt8 sVersion = new BG_TUInt8(8);

    private String iID; //!< Unique identifier of the object
    private String iTaskName; // type: BG_TString
    private String iDescription; // type: BG_TString
    private boolean iPublic = false; // type: BG_TBool
    private String iUserDescription; // type: BG_TString
    private Vector<String> iTags; // type: BG_TString vector
    /* The next 3 members can hold anything; they are declared as Object
     * so that whatever comes in is tolerated.
     */
    @SuppressWarnings("unused")
    private Object iCreationTime;
    @SuppressWarnings("unused")
    private Object iUserName;
    @SuppressWarnings("unused")
    private Object iCloudAttributes;
    /**
     * Stays false unless a reader meets a version of 7 or later, since nothing else in the class
     * assigns it.
     */
    private boolean iLocked = false;
    /**
     * Opaque value, written with WriteAsBG_TAny in the binary form and read back only from version
     * 8 on.
     */
    private Object iLockedBy;

    public AT_TInfo() {
    }

    public String ID() {
        return iID;
    }

    String TaskName() {
        return iTaskName;
    }

    String Description() {
        return iDescription;
    }

    boolean Public() {
        return iPublic;
    }

    String UserDescription() {
        return iUserDescription;
    }

    Vector<String> Tags() {
        return iTags;
    }

    public void setID(String aID) {
        iID = aID;
    }

    /**
     * The binary order must match BG_UnPack exactly. Booleans go through PushBG_TBool,
     * Object-typed fields through WriteAsBG_TAny, and everything else through WriteObject.
     */
    public void BG_Pack(BG_IOutputStream aOut) throws IOException {
        aOut.WriteObject(sVersion);
        aOut.WriteObject(iID);
        aOut.WriteObject(iTaskName);
        aOut.WriteObject(iDescription);
        aOut.PushBG_TBool(iPublic);
        aOut.WriteObject(iUserDescription);
        aOut.WriteObject(iTags);
        aOut.WriteAsBG_TAny(iCreationTime);
        aOut.WriteAsBG_TAny(iUserName);
        aOut.WriteAsBG_TAny(iCloudAttributes);
        aOut.PushBG_TBool(iLocked);
        aOut.WriteAsBG_TAny(iLockedBy);
    }

    public void BG_UnPack(BG_IInputStream aIn) throws IOException {
        // The version is read first and every later guard depends on it. Example: a version 4
        // stream yields the user description and tags, while creation time, user name, cloud
        // attributes, lock flag and lock holder keep whatever values this object already held.
        BG_TUInt8 vers = (BG_TUInt8) aIn.ReadObject();
        iID = (String) aIn.ReadObject();
        iTaskName = (String) aIn.ReadObject();
        iDescription = (String) aIn.ReadObject();
        iPublic = aIn.PullBG_TBool();
        // Streams before version 3 or 4 lack these two fields, so they are set to an empty string
        // and an empty vector instead; the fields from version 5 onward get no such default.
        if (vers.intValue() >= 3)
            iUserDescription = (String) aIn.ReadObject();
        else
            iUserDescription = "";
        if (vers.intValue() >= 4)
            iTags = (Vector<String>) aIn.ReadObject();
        else
            iTags = new Vector<String>();
        if (vers.intValue() >= 5) {
            iCreationTime = aIn.ReadObject();
            iUserName = aIn.ReadObject();
        }
        if (vers.intValue() >= 6) {
            iCloudAttributes = aIn.ReadObject();
        }
        if (vers.intValue() >= 7) {
            iLocked = aIn.PullBG_TBool();
        }
        if (vers.intValue() >= 8) {
            iLockedBy = aIn.ReadObject();
        }
    }

    /**
     * Uses the same field order as BG_Pack, but every field, booleans included, goes through
     * WriteObject, which matches the casts in BG_ReadFrom.
     */
    public void BG_WriteTo(PrintWriter aOut) throws IOException {
        BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(aOut);
        hros.WriteObject(sVersion);
        hros.WriteObject(iID);
        hros.WriteObject(iTaskName);
        hros.WriteObject(iDescription);
        hros.WriteObject(iPublic);
        hros.WriteObject(iUserDescription);
        hros.WriteObject(iTags);
        hros.WriteObject(iCreationTime);
        hros.WriteObject(iUserName);
        hros.WriteObject(iCloudAttributes);
        hros.WriteObject(iLocked);
        hros.WriteObject(iLockedBy);
    }

    public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError {
        BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(aIn);
        BG_TUInt8 vers = (BG_TUInt8) hris.ReadObject();
        iID = (String) hris.ReadObject();
        iTaskName = (String) hris.ReadObject();
        iDescription = (String) hris.ReadObject();
        // The text form carries booleans as objects, so they are cast to Boolean and unboxed here
        // and again for iLocked below.
        iPublic = (Boolean) hris.ReadObject();
        if (vers.intValue() >= 3)
            iUserDescription = (String) hris.ReadObject();
        else
            iUserDescription = "";
        if (vers.intValue() >= 4)
            iTags = (Vector<String>) hris.ReadObject();
        else
            iTags = new Vector<String>();
        if (vers.intValue() >= 5) {
            iCreationTime = (Object) hris.ReadObject();
            iUserName = (Object) hris.ReadObject();
        }
        if (vers.intValue() >= 6) {
            iCloudAttributes = (Object) hris.ReadObject();
        }
        if (vers.intValue() >= 7) {
            iLocked = (Boolean) hris.ReadObject();
        }
        if (vers.intValue() >= 8) {
            iLockedBy = (Object) hris.ReadObject();
        }
    }
}
