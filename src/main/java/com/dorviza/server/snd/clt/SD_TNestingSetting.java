/*
 * Holds one nesting-setting record of nine fields, each tied to a column name taken from
 * SD_IIF.sSnDNestingSettingsCols and to one bit of a dirty mask. Most setters cut strings to the
 * column lengths set through SetLengths, compare the new value with the current one, and set the
 * field's bit only on a real change. GetColsToUpd then turns the set bits into a column-to-value
 * table for an update. BG_Pack and BG_UnPack move the version, the mask and every field in one
 * fixed order. BG_WriteTo prints them as text, and ToDict copies the non-null fields into a
 * caller's table.
 */
package com.dorviza.server.snd.clt;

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
import java.util.Date;
import java.util.Hashtable;


public final class SD_TNestingSetting implements Cloneable, BG_IPackable, BG_IHumanReadable {
    /**
     * Stream format tags: a version 2 stream carries the Type field after Paused, and a version 1
     * stream ends at Paused.
     */
    private static final Short sVersion1 = (short)1;
    private static final Short sVersion2 = (short)2;

    /**
     * Maximum length for each column, indexed like the column-name array; -1 means no truncation
     * until SetLengths installs real limits.
     */
    private static int[] sLengths = new int[SD_IIF.sSnDNestingSettingsCols.length];
    static {
        for (int i = 0; i < sLengths.length; i++) {
            sLengths[i] = -1;
         }
    }

    /**
     * One bit per field, in the same order as the column names below, so bit i and column i
     * describe the same field.
     */
    public static final int sFId               = 1 << 0;
    public static final int sFSubstrate        = 1 << 1;
    public static final int sFCreationDate     = 1 << 2;
    public static final int sFName             = 1 << 3;
    public static final int sFOptions          = 1 << 4;
    public static final int sFOutputTicket     = 1 << 5;
    public static final int sFDueDateAlarm     = 1 << 6;
    public static final int sFPaused           = 1 << 7;
    public static final int sFType             = 1 << 8;

    public static final String sId               = SD_IIF.sSnDNestingSettingsCols[0];
    public static final String sSubstrate        = SD_IIF.sSnDNestingSettingsCols[1];
    public static final String sCreationDate     = SD_IIF.sSnDNestingSettingsCols[2];
    public static final String sName             = SD_IIF.sSnDNestingSettingsCols[3];
    public static final String sOptions          = SD_IIF.sSnDNestingSettingsCols[4];
    public static final String sOutputTicket     = SD_IIF.sSnDNestingSettingsCols[5];
    public static final String sDueDateAlarm     = SD_IIF.sSnDNestingSettingsCols[6];
    public static final String sPaused           = SD_IIF.sSnDNestingSettingsCols[7];
    public static final String sType             = SD_IIF.sSnDNestingSettingsCols[8];


    private String iId;
    private String iSubstrate;
    private Date iCreationDate;
    private String iName;
    private Hashtable iOptions;
    private String iOutputTicket;
    private Integer iDueDateAlarm;
    private String iPaused;
    private String iType;

    /**
     * Bits of the fields changed since the last clear; setters OR bits in, GetColsToUpd reads
     * them, and BG_Pack sends them with the object.
     */
    private int iDirtyFlags = 0;


    /**
     * Replaces the array reference outright; setters read indices 1, 3, 5 and 8, so the array
     * needs at least nine entries or setType throws.
     */
    public static void SetLengths(int[] aLengths) {
        sLengths = aLengths;
    }

    /**
     * Equality rests on the id alone: two settings match only when this one has a non-null id
     * equal to the other's, so an object with a null id equals nothing, not even itself.
     */
    public boolean equals(Object aObj) {
        boolean result = false;
        if (null != iId && null != aObj && aObj instanceof SD_TNestingSetting )
            result = iId.equals( ((SD_TNestingSetting)aObj).getId() );
        return result;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the same Hashtable and Date and keeps
     * the same dirty bits.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getId() {
        return iId;
    }

    public String getSubstrate() {
        return iSubstrate;
    }

    public Date getCreationDate() {
        return iCreationDate;
    }

    public String getName() {
        return iName;
    }

    public Hashtable getOptions() {
        return iOptions;
    }

    public String getOutputTicket() {
        return iOutputTicket;
    }

    public int getDueDateAlarm() {
        // An unset alarm reads as 0, so unset and zero cannot be told apart here.
        return ( iDueDateAlarm != null ? iDueDateAlarm.intValue() : 0 );
    }

    public boolean isPaused() {
        return "Y".equals(iPaused);
    }

    public boolean isPlano() {
        // Anything other than "R", null included, counts as plano.
        return !"R".equals(iType);
    }

    public boolean isRoto() {
        return "R".equals(iType);
    }

    public String getType() {
        // Normalises the stored code: null or any value other than "R" is reported as "P".
        return ( isRoto() ? "R" : "P" );
    }


    public void setId(String aId) {
        this.iId = aId;
    }

    public void setName(String aName) {
        // The value is truncated before the comparison, so with a limit of 4, "Alpha" is stored as
        // "Alph", and a second call with "Alpha" finds no change and sets no bit. Null equals
        // null, so clearing an already-null name stays clean.
        aName = Truncate(aName, sLengths[3]);
        boolean same = false;
        if (null != aName) {
            same = aName.equals(this.iName);
        }
        else if (null == iName) {
            same = true;
        }
        if (!same) {
            iName = aName;
            iDirtyFlags |= sFName;
        }
    }

    public void setSubstrate(String aSubstrate) {
        aSubstrate = Truncate(aSubstrate, sLengths[1]);
        boolean same = false;
        if (null != aSubstrate) {
            same = aSubstrate.equals(this.iSubstrate);
        }
        else if (null == iSubstrate) {
            same = true;
        }
        if (!same) {
            iSubstrate = aSubstrate;
            iDirtyFlags |= sFSubstrate;
        }
    }

    /**
     * Dates are not truncated; Date.equals compares the millisecond time.
     */
    public void setCreationDate(Date aCreationDate) {
        boolean same = false;
        if (null != aCreationDate) {
            same = aCreationDate.equals(this.iCreationDate);
        }
        else if (null == this.iCreationDate) {
            same = true;
        }
        if (!same) {
            iCreationDate = aCreationDate;
            iDirtyFlags |= sFCreationDate;
        }
    }

    public void setOptions(Hashtable aOptions) {
        // Stores the caller's table reference and always marks the field dirty, even when the same
        // table is passed again.
        iOptions = aOptions;
        iDirtyFlags |= sFOptions;
    }

    public void setOutputTicket(String aOutputTicket) {
        aOutputTicket = Truncate(aOutputTicket, sLengths[5]);
        boolean same = false;
        if (null != aOutputTicket) {
            same = aOutputTicket.equals(this.iOutputTicket);
        }
        else if (null == iOutputTicket) {
            same = true;
        }
        if (!same) {
            iOutputTicket = aOutputTicket;
            iDirtyFlags |= sFOutputTicket;
        }
    }

    public void setDueDateAlarm(int aDueDateAlarm) {
    	// The comparison goes through the getter, so a null alarm counts as 0; setDueDateAlarm(0)
    	// on an unset field sets no bit and leaves the field null, so GetColsToUpd leaves it out.
    	boolean same = ( getDueDateAlarm() - aDueDateAlarm == 0 );
    	if ( !same ) {
    		iDueDateAlarm = aDueDateAlarm;
    		iDirtyFlags |= sFDueDateAlarm;
    	}
    }

    public void setPaused(boolean aPaused) {
    	boolean same;
    	// Only "Y" counts as paused: with null or "N", setPaused(false) changes nothing and sets
    	// no bit, while setPaused(true) stores "Y".
    	if ( "Y".equals(iPaused) ) {
    		same = aPaused;
    	}
    	else {
    		same = !aPaused;
    	}
    	if ( !same ) {
    		iPaused = ( aPaused ? "Y" : "N" );
    		iDirtyFlags |= sFPaused;
    	}
    }

    /**
     * Goes through setType, so the column-length cut and the change check apply to this fixed code
     * too.
     */
    public void setRoto() {
    	setType("R");
    }

    public void setPlano() {
        setType("P");
    }

    public void setType(String aType) {
        aType = Truncate(aType, sLengths[8]);
        boolean same = false;
        if (null != aType) {
            same = aType.equals(this.iType);
        }
        else if (null == iType) {
            same = true;
        }
        // Assigned even when unchanged; only the dirty bit depends on the comparison.
        iType = aType;
        if (!same) {
            iDirtyFlags |= sFType;
        }
    }


    private boolean IsDirty(int aFlag) {
        return ( 0 != (iDirtyFlags & aFlag) );
    }

    public void ClearDirtyFlags() {
        iDirtyFlags = 0;
    }

    public void ClearDirtyFlag(int iFlag) {
        // Clears only the given bits, so a mask such as sFName | sFType can be cleared in one
        // call.
        iDirtyFlags &= ~iFlag;
    }

    public Hashtable GetColsToUpd() {
        return GetColsToUpd(false);
    }

    /**
     * When aAllCols is true the dirty bits are ignored; null fields are skipped either way, and
     * Id, Substrate and CreationDate are never included. If only the name changed, the result is
     * {sName: name}. An empty result comes back as null, so callers must check for null.
     */
    public Hashtable GetColsToUpd(boolean aAllCols) {
        Hashtable result = new Hashtable(5);
        if ( ( aAllCols || IsDirty(sFOptions) ) && null != iOptions ) {
            result.put(sOptions, iOptions);
        }
        if ( ( aAllCols || IsDirty(sFName) ) && null != iName ) {
            result.put(sName, iName);
        }
        if ( ( aAllCols || IsDirty(sFOutputTicket) ) && null != iOutputTicket ) {
            result.put(sOutputTicket, iOutputTicket);
        }
        if ( ( aAllCols || IsDirty(sFDueDateAlarm) ) && null != iDueDateAlarm ) {
        	result.put(sDueDateAlarm, iDueDateAlarm);
        }
        if ( ( aAllCols || IsDirty(sFPaused) ) && null != iPaused ) {
        	result.put(sPaused, iPaused);
        }
        if ( ( aAllCols || IsDirty(sFType) ) && null != iType ) {
            result.put(sType, iType);
        }

        if (result.size() <= 0) {
            result = null;
        }

        return result;
    }


    public final void BG_Pack(BG_IOutputStream aOutStream)
            throws IOException {
        // The version goes first so the reader knows whether a Type value follows.
        aOutStream.WriteObject(sVersion2);

        // The dirty mask travels with the data so the receiving side can still work out which
        // columns changed.
        aOutStream.PushBG_TInt32(iDirtyFlags);
        aOutStream.WriteObject(iId);
        aOutStream.WriteObject(iSubstrate);
        aOutStream.WriteObject(iCreationDate);
        aOutStream.WriteObject(iName);
        aOutStream.WriteObject(iOptions);
        aOutStream.WriteObject(iOutputTicket);
        aOutStream.WriteObject(iDueDateAlarm);
        aOutStream.WriteObject(iPaused);
        aOutStream.WriteObject(iType);
    }

    public final void BG_UnPack(BG_IInputStream aInStream)
            throws IOException {
        // The version decides the last read: for a version 1 stream no Type is read, so iType
        // keeps whatever it held before, which is null on a fresh object and then reads as plano.
        Short version = (Short)aInStream.ReadObject();

        iDirtyFlags = aInStream.PullBG_TInt32();
        iId = (String)aInStream.ReadObject();
        iSubstrate = (String)aInStream.ReadObject();
        iCreationDate = (Date)aInStream.ReadObject();
        iName = (String)aInStream.ReadObject();
        iOptions = (Hashtable)aInStream.ReadObject();
        iOutputTicket = (String)aInStream.ReadObject();
        iDueDateAlarm = (Integer)aInStream.ReadObject();
        iPaused = (String)aInStream.ReadObject();

        if ( sVersion2.equals(version) ) {
        	iType = (String)aInStream.ReadObject();
        }
    }

    public void BG_WriteTo(PrintWriter aWriter)
            throws IOException {
        String indent;

        // Writes one labelled line per field in the same order as BG_Pack, always under version 2.
        BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(aWriter);
        indent = hros.IndentString();

        hros.WriteRawln("");

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Version ] = ");
        hros.WriteObject(sVersion2);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ DirtyFlags ] = ");
        hros.WriteObject(Integer.valueOf(iDirtyFlags), true);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Id ] = ");
        hros.WriteObject(iId);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Substrate ] = ");
        hros.WriteObject(iSubstrate);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ CreationDate ] = ");
        hros.WriteObject(iCreationDate);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Name ] = ");
        hros.WriteObject(iName);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Options ] = ");
        hros.WriteObject(iOptions);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ OutputTicket ] = ");
        hros.WriteObject(iOutputTicket);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ DueDateAlarm ] = ");
        hros.WriteObject(iDueDateAlarm);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Paused ] = ");
        hros.WriteObject(iPaused);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Type ] = ");
        hros.WriteObject(iType);
    }

    public void BG_ReadFrom(StreamTokenizer aStokenizer)
            throws IOException, BG_EHRSyntaxError {
        new BG_THumanReadableInputStream(aStokenizer);
    }


    public void ToDict(Hashtable aDict) {
        // The lock on the target table is held while all fields are added; null fields are
        // skipped, so any entries already under those keys stay.
        synchronized(aDict) {
            if (null != iId) {
                aDict.put(sId, iId);
            }
            if (null != iSubstrate) {
                aDict.put(sSubstrate, iSubstrate);
            }
            if (null != iCreationDate) {
                aDict.put(sCreationDate, iCreationDate);
            }
            if (null != iName) {
                aDict.put(sName, iName);
            }
            if (null != iOptions) {
                aDict.put(sOptions, iOptions);
            }
            if (null != iOutputTicket) {
                aDict.put(sOutputTicket, iOutputTicket);
            }
            if (null != iDueDateAlarm) {
                aDict.put(sDueDateAlarm, iDueDateAlarm);
            }
            if (null != iPaused) {
                aDict.put(sPaused, iPaused);
            }
            if (null != iType) {
                aDict.put(sType, iType);
            }
        }
    }


    /**
     * A negative limit turns truncation off, and a null string is returned as is. With a limit of
     * 4, "Alpha" becomes "Alph" while "Alp" comes back unchanged.
     */
    private static final String Truncate(String aString, int aLen) {
        String result = aString;
        if (null != result) {
            if (aLen >= 0) {
                if (aString.length() >= aLen) {
                    result = aString.substring(0, aLen);
                }
            }
        }
        return result;
    }
}
