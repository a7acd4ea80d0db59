/*
 * Holds one approval entry, with id, creation date, domain, path, local URL and task id, plus a
 * bit set of the fields set since the flags were last cleared. Length limits come from a static
 * array shared by all instances, sized to CM_IIF.sApprovalEntryCols and filled with -1 until
 * SetLengths replaces it; too-long Domain and Path values are rejected, while TaskId is cut.
 * BG_Pack writes a version number, then the fields and dirty flags in a fixed order that BG_UnPack
 * reads back in the same order. Equality and hashing use only the trimmed id.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;

public final class CM_TApprovalEntry 
    implements BG_IPackable, BG_IHumanReadable 
{
    private static final Short sVersion1 = Short.valueOf((short) 1);
    
    /**
     * Indexed by the CM_IIF column positions. For Domain and Path a limit of zero or below
     * disables the check; for TaskId only a negative limit does, as Truncate shows.
     */
    private static int[] sLengths   = new int[CM_IIF.sApprovalEntryCols.length]; // length of each col type
    
    static {
        for(int i = 0; i < sLengths.length; i++) {
            sLengths[i] = -1;
        }
    }
    
    /**
     * Replaces the shared array for every instance, existing ones included; it needs at least six
     * entries, since the setters read up to index 5 and would otherwise throw
     * ArrayIndexOutOfBoundsException.
     */
    static void SetLengths(int[] aLens) {
         sLengths = aLens;
    }
    
    // Dirty flags
    //
    private static final int sFId                  = 1 << 0;
    /**
     * One bit per field in column order, bit 0 for Id up to bit 5 for TaskId; setting Domain and
     * Path gives 4 + 8 = 12.
     */
    private static final int sFCreated             = 1 << 1;
    private static final int sFDomain              = 1 << 2;
    private static final int sFPath                = 1 << 3;
    private static final int sFLocalUrl            = 1 << 4;
    private static final int sFTaskId              = 1 << 5;
    
    /**
     * Gathers the bits of each setter called since construction, unpacking or ClearDirtyFlags.
     */
    private int         iDirtyFlags         = 0;
    // member variables
    private String       iId;
    private Date         iCreated;
    private String       iDomain;   
    private String       iPath;
    private BG_TURL      iLocalUrl; 
    private String       iTaskId; 
   
    @Override
    public boolean equals(Object aO) 
    {
        boolean sRet = false;
        // Compares only the trimmed ids, so entries with ids " A1" and "A1" count as equal; the
        // other fields play no part.
        if((iId == null) || (aO == null) || (!(aO instanceof CM_TApprovalEntry))) 
        {
            //
            //  Failure causes
            //
            sRet = false;
        }
        else
        {
            sRet = getId().equals(((CM_TApprovalEntry) aO).getId());
        }
        
        return sRet;
    }

    @Override
    public int hashCode()
    {
        // Hashes the trimmed id, matching equals, so ids that differ only by surrounding
        // whitespace give the same hash.
        return iId == null ? 0 : getId().hashCode();
    }

    public CM_TApprovalEntry()
    {
        
    }
    
    public String getId() {
        // Trims only on read; the field keeps the text as set, and BG_Pack writes it untrimmed.
        return iId != null ? iId.trim() : null; 
    }
    
    public Date getCreated() {
        return iCreated; 
    }

    public String getDomain() {
        return iDomain;
    }    
    
    public String getPath() {
        return iPath;
    }    
  
    public String getTaskId() {
        return iTaskId;
    }
    
    public BG_TURL getLocalUrl() {
        return iLocalUrl; 
    }
    
    public void setId(final String anId) {
        iId = anId; 
        iDirtyFlags |= sFId;
    }
    
    /**
     * Marks Created dirty only on a real change: null to null or an equal Date leaves the flags
     * alone, while the other setters mark their bit on every call.
     */
    public void setCreated(final Date aCreated) {
        boolean sSame = false;
        if(aCreated != null) {
            sSame = aCreated.equals(iCreated);
        } else if(iCreated == null) {
           sSame = true;
        }
        
        if(!sSame) {
            iCreated = aCreated;
            iDirtyFlags |= sFCreated;
        }
    }
    
    public void setPath(final String aPath) {
        // Throws only when a positive limit is set: with limit 10, an 11-character path throws,
        // while null or any length under the default -1 passes.
        if(aPath != null && aPath.length() > sLengths[3] && 0 < sLengths[3]) {
            throw new IllegalArgumentException("Path too long: " + aPath.length());
        }
       
        iPath = aPath;
        iDirtyFlags |= sFPath;
    }
    
    public void setDomain(final String aDomain) {
        if(aDomain != null && aDomain.length() > sLengths[2] && 0 < sLengths[2]) {
            throw new IllegalArgumentException("Domain too long: " + aDomain.length());
        }
        
        iDomain = aDomain;
        iDirtyFlags |= sFDomain;
    }
    
    public void setTaskId(final String aTaskId) {
        // Over-long task ids are cut rather than rejected; with a limit of 8, a 12-character id
        // keeps its first 8 characters.
        iTaskId = Truncate(aTaskId, sLengths[5]);
        iDirtyFlags |= sFTaskId;
    }
    
    
    public void setLocalUrl(final BG_TURL aLocalURI) 
    {
        iLocalUrl = aLocalURI; 
        iDirtyFlags |= sFLocalUrl;
    }
    
    /**
     * True when any bit of the mask is set, so a mask of several flags asks whether at least one
     * is dirty.
     */
    private boolean IsDirty(final int aDirtyFlag) {
        return (iDirtyFlags & aDirtyFlag) != 0;
    }
    
    public void ClearDirtyFlags() 
    {
        iDirtyFlags = 0;
    }
    
    public final void BG_Pack(final BG_IOutputStream aOut) 
        throws IOException 
    {
        aOut.WriteObject(sVersion1);
        
        aOut.WriteObject(iId);
        aOut.PushBG_TInt32(iDirtyFlags);
        aOut.WriteObject(iCreated);
        aOut.WriteObject(iDomain);
        aOut.WriteObject(iPath);
        aOut.WriteObject(iLocalUrl);
        aOut.WriteObject(iTaskId);
    } 

    public final void BG_UnPack(final BG_IInputStream aIn) 
        throws IOException 
    {
        // The version is read first to keep the following reads aligned with BG_Pack's order; each
        // cast throws ClassCastException if the stream holds another type at that place.
        final Number sNoVersion = (Number) aIn.ReadObject();
        final short sShNoVersion = sNoVersion.shortValue();
        
        iId = (String) aIn.ReadObject();
        iDirtyFlags = aIn.PullBG_TInt32();
        iCreated = (Date) aIn.ReadObject();
        iDomain = (String) aIn.ReadObject();
        iPath = (String) aIn.ReadObject();
        iLocalUrl = (BG_TURL) aIn.ReadObject();
        iTaskId = (String) aIn.ReadObject();
    }
    
    public void BG_WriteTo(final PrintWriter aWriter)
        throws IOException 
    {
        final BG_THumanReadableOutputStream aHROStream = new BG_THumanReadableOutputStream(aWriter);
        // After an initial blank line, each field line starts with the stream's indentation
        // string.
        final String sId = aHROStream.IndentString();
        
        aHROStream.WriteRawln("");
        
        aHROStream.WriteRaw(sId);
        aHROStream.WriteRaw("[ Version ] = ");
        aHROStream.WriteObject(sVersion1);
        
        aHROStream.WriteRaw(sId);
        aHROStream.WriteRaw("[ Id ] = ");
        aHROStream.WriteObject(iId);
    
        aHROStream.WriteRaw(sId);
        aHROStream.WriteRaw("[ DirtyFlags ] = ");
        aHROStream.WriteObject(iDirtyFlags);
        
        aHROStream.WriteRaw(sId);
        aHROStream.WriteRaw("[ Created ] = ");
        aHROStream.WriteObject(iCreated);
        
        aHROStream.WriteRaw(sId);
        aHROStream.WriteRaw("[ Domain ] = ");
        aHROStream.WriteObject(iDomain);
        
        aHROStream.WriteRaw(sId);
        aHROStream.WriteRaw("[ Path ] = ");
        aHROStream.WriteObject(iPath);
        
        aHROStream.WriteRaw(sId);
        aHROStream.WriteRaw("[ LocalUrl ] = ");
        aHROStream.WriteObject(iLocalUrl);
      
        aHROStream.WriteRaw(sId);
        aHROStream.WriteRaw("[ TaskId ] = ");
        aHROStream.WriteObject(iTaskId);
    }
    
    public void BG_ReadFrom(final StreamTokenizer aIn) 
        throws IOException, BG_EHRSyntaxError 
    {
        final BG_THumanReadableInputStream sHRIStream = new BG_THumanReadableInputStream(aIn);
        
    }
    
    /**
     * Null stays null and an empty string becomes null; a negative limit or a string shorter than
     * the limit comes back unchanged; otherwise the first aMaxLength characters are kept, so
     * "abcdef" gives "abcd" with 4 and an empty string with 0.
     */
    private static final String Truncate(final String aSource, final int aMaxLength) {
        if(aSource == null) {
            return aSource;
        }
        if(aSource.length() <= 0) {
            return null;
        }
        if(aMaxLength < 0) {
            return aSource;
        }
        if(aSource.length() < aMaxLength) {
            return aSource;
        }
        return aSource.substring(0, aMaxLength);
    }
}
