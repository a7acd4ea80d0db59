/*
 * Holds one transfer-queue entry as boxed fields that start out null, tracks which fields have
 * changed in a bit mask, and moves the entry through a binary stream, a readable text dump and
 * column-indexed table access. Each setter checks the new value against a shared table of column
 * lengths, either rejecting or truncating strings that are too long. A setter stores the value and
 * sets its field's bit only when the value really differs from the current one. BG_Pack writes the
 * version, the mask and every field in a fixed order, and BG_UnPack must read them back in that
 * same order. The mask builds up until ClearDirtyFlags resets it.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * A wrapper class to build up the PQ-Transfer-Queue entry
 */

public class PQ_TQEntryWrapper implements BG_IPackable, BG_IHumanReadable, BG_ICacheData
{
    /**
     * Written first by BG_Pack; BG_UnPack reads it and throws it away, so it takes up one object
     * slot in the stream.
     */
    private final static Short sVersion1 = 1;

    /**
     * Each field owns one bit, from 2^0 up to 2^20, so setDirty can OR any mix of them into one
     * int without a clash.
     */
    private static final int sFId = 1;
    private static final int sFInk = 2;
    private static final int sFFolder = 4;
    private static final int sFFileName = 8;
    private static final int sFSubmitDate = 16;
    private static final int sFResolution = 32;
    private static final int sFGroupId = 64;
    private static final int sFSizeV = 128;
    private static final int sFSizeH = 256;
    private static final int sFPatchWFFile = 512;
    private static final int sFPMTicket = 1024;
    private static final int sFSelProposal = 2048;
    private static final int sFState = 4096;
    private static final int sFCSWidth = 8192;
    private static final int sFCSHeight = 16384;
    private static final int sFCSLeftGap = 32768;
    private static final int sFCSGripperSize = 65536;
    private static final int sFCSCenterOffset = 131072;
    private static final int sFErrorKey = 262144;
    private static final int sFJobId = 524288;
    private static final int sFOrderId = 1048576;

    // Column lengths; a negative value means no limit.
    private static int[] sLengths = new int[PL_IIF.sPQImgsCols.length];

    static {
        // Until setLengths is called, every column has no limit, so no setter truncates or throws
        // for length.
        Arrays.fill(sLengths, -1);
    }

    /**
     * Replaces the limits for every instance, since the array is static. The caller's array is
     * kept as it is, not copied, so later edits to it change the limits too. Setters read indices
     * 0, 1, 2, 3, 6, 9, 10, 12, 18, 19 and 20, so the array must reach index 20.
     */
    public static void setLengths(int[] aLengths) {
        sLengths = aLengths;
    }

    // data members

    private String mId;
    /**
     * Boxed types let null mean "never set"; the getters below turn null into -1, 0.0 or "" for
     * callers.
     */
    private String mInk;
    private BG_TURL mFolder;
    private String mFileName;
    private Date mSubmitDate;
    private Integer mResolution;
    private String mGroupId;
    private Double mSizeV;
    private Double mSizeH;
    private String mPatchWFFile;
    private String mPMTicket;
    private Integer mSelProposal;
    private String mState;
    private Double mCSWidth;
    private Double mCSHeight;
    private Double mCSLeftGap;
    private Double mCSGripperSize;
    private Double mCSCenterOffset;
    private String mErrorKey = new String(); // Initialize as empty string to avoid ErrorKey=null
    private String mJobId;
    private String mOrderId;

    /**
     * Bits from the sF constants, ORed in by setDirty and sent as-is by BG_Pack.
     */
    private int mDirtyFlags;

    public String getId() {return mId;}
    public String getInk() {return mInk;}
    public BG_TURL getFolder() {return mFolder;}
    public String getFileName() {return mFileName;}
    /**
     * Builds a new BG_TURL from the current folder and file name on each call.
     */
    public BG_TURL getFile() throws Exception {return new BG_TURL(mFolder, mFileName);}
    public Date getSubmitDate() {return mSubmitDate;}
    public int getResolution() {return mResolution != null ? mResolution : -1;}
    public String getGroupId() {return mGroupId != null ? mGroupId : mId;} // Use Id as GroupId when GroupId is not filled in.
    public double getSizeV() {return mSizeV != null ? mSizeV : 0.0;}
    public double getSizeH() {return mSizeH != null ? mSizeH : 0.0;}
    public String getPatchWFFile() {return mPatchWFFile != null ? mPatchWFFile : "";}
    public String getJobId() {return mJobId != null ? mJobId : "";}
    public String getOrderId() {return mOrderId != null ? mOrderId : "";}
    public String getPMTicket() {return mPMTicket != null ? mPMTicket : "";}
    public int getSelectedProposal() {return mSelProposal != null ? mSelProposal : -1;}
    public String getState() {return mState;}
    public String getErrorKey() {return mErrorKey;}
    /**
     * Returns -1 when unset, so a stored value of -1 and an unset field look the same to callers.
     */
    public Double getCSWidth() {return mCSWidth != null ? mCSWidth : -1;}
    public Double getCSHeight() {return mCSHeight != null ? mCSHeight : -1;}
    public Double getCSLeftGap() {return mCSLeftGap != null ? mCSLeftGap : -1;}
    public Double getCSGripperSize() {return mCSGripperSize != null ? mCSGripperSize : -1;}
    public Double getCSCenterOffset() {return mCSCenterOffset != null ? mCSCenterOffset : -1;}

    // setters

    public void setId(String aValue)
    {
        // Id, Folder, FileName, GroupId, OrderId, State and ErrorKey reject a value that is too
        // long, while Ink, PatchWFFile, JobId and PMTicket cut it down instead.
        if(isTooLong(aValue, sLengths[0]))
            throw new IllegalArgumentException("ID too long");

        if(!Objects.equals(aValue, mId))
        {
            mId = aValue;
            setDirty(sFId);
        }
    }

    public void setInk(String aValue)
    {
        // The value is truncated before the compare, so a longer value whose prefix matches the
        // stored one leaves the field unchanged and not dirty.
        aValue = truncate(aValue, sLengths[1]);
        if(!Objects.equals(aValue, mInk))
        {
            mInk = aValue;
            setDirty(sFInk);
        }
    }

    public void setFolder(BG_TURL aValue)
    {
        // Setting null over null does nothing. Setting null over a folder goes on: strA is null
        // and strB is not, so the field is cleared and marked dirty.
        if(aValue == null && mFolder == null) return;
        if(aValue != null  && aValue.toString2() == null)
            throw new IllegalArgumentException("Invalid folder URL");

        String strA = aValue != null ? aValue.toString2() : null;
        if(isTooLong(strA, sLengths[2]))
            throw new IllegalArgumentException("Folder URL too long");

        // Folders are compared by their toString2 text, so a different BG_TURL object with the
        // same text counts as no change.
        String strB = mFolder != null ? mFolder.toString2() : null;
        if(!Objects.equals(strA, strB))
        {
            mFolder = aValue;
            setDirty(sFFolder);
        }
    }

    public void setFileName(String aValue)
    {
        if(isTooLong(aValue, sLengths[3]))
            throw new IllegalArgumentException("File name too long");

        if(!Objects.equals(aValue, mFileName))
        {
            mFileName = aValue;
            setDirty(sFFileName);
        }
    }

    public void setSubmitDate(Date aValue)
    {
        if(!Objects.equals(aValue, mSubmitDate))
        {
            mSubmitDate = aValue;
            setDirty(sFSubmitDate);
        }
    }

    public void setResolution(int aValue)
    {
        // Compares with the getter, not the field, so setResolution(-1) on an unset field matches
        // the -1 default and stores nothing.
        if(aValue != getResolution())
        {
            mResolution = aValue;
            setDirty(sFResolution);
        }
    }

    public void setGroupId(String aValue)
    {
        if(isTooLong(aValue, sLengths[6]))
            throw new IllegalArgumentException("Group ID too long");

        if(!Objects.equals(aValue, mGroupId))
        {
            mGroupId = aValue;
            setDirty(sFGroupId);
        }
    }

    public void setSizeV(double aValue)
    {
        // Compares within a tolerance of 1e-6 against the getter's 0.0 default. For example,
        // setSizeV(0.0) on an unset field stores nothing, and 10.0 to 10.0000005 differ by 5e-7,
        // so that is no change either.
        if(!isSizeEqual(getSizeV(), aValue))
        {
            mSizeV = aValue;
            setDirty(sFSizeV);
        }
    }

    public void setSizeH(double aValue)
    {
        if(!isSizeEqual(getSizeH(), aValue))
        {
            mSizeH = aValue;
            setDirty(sFSizeH);
        }
    }

    public void setPatchWFFile(String aValue)
    {
        aValue = truncate(aValue, sLengths[9]);
        if(!Objects.equals(aValue, mPatchWFFile))
        {
            mPatchWFFile = aValue;
            setDirty(sFPatchWFFile);
        }
    }

    public void setJobId(String aValue)
    {
        // Index 19 in the length table belongs to JobId, which matches its place in the
        // GetDataInColumn numbering.
        aValue = truncate(aValue, sLengths[19]);
        if(!Objects.equals(aValue, mJobId))
        {
            mJobId = aValue;
            setDirty(sFJobId);
        }
    }

    public void setOrderId(String aValue)
    {
        if(isTooLong(aValue, sLengths[20]))
            throw new IllegalArgumentException("OrderId too long");

        if(!Objects.equals(aValue, mOrderId))
        {
            mOrderId = aValue;
            setDirty(sFOrderId);
        }
    }

    public void setPMTicket(String aValue)
    {
        aValue = truncate(aValue, sLengths[10]);
        if(!Objects.equals(aValue, mPMTicket ))
        {
            mPMTicket = aValue;
            setDirty(sFPMTicket);
        }
    }

    public void setSelectedProposal(int aValue)
    {
        // The getter's default is -1, so setting -1 on an unset field stores nothing and sets no
        // bit.
        if(getSelectedProposal() != aValue)
        {
            mSelProposal = aValue;
            setDirty(sFSelProposal);
        }
    }

    public void setState(String aVal)
    {
        if(isTooLong(aVal, sLengths[12]))
            throw new IllegalArgumentException("State too long");

        if(!Objects.equals(aVal, mState))
        {
            mState = aVal;
            setDirty(sFState);
        }
    }

    public void setErrorKey(String aVal)
    {
        if(isTooLong(aVal, sLengths[18]))
            throw new IllegalArgumentException("ErrorKey too long");

        // mErrorKey starts as "", so setting null is a real change and sets the ErrorKey bit.
        if(!Objects.equals(aVal, mErrorKey ))
        {
            mErrorKey = aVal;
            setDirty(sFErrorKey);
        }
    }

    public void setCSWidth(double aValue)
    {
        // The CS setters compare against the getter's -1 default, so setCSWidth(-1) on an unset
        // field stays a no-op.
        if(!isSizeEqual(getCSWidth(), aValue))
        {
            mCSWidth = aValue;
            setDirty(sFCSWidth);
        }
    }

    public void setCSHeight(double aValue)
    {
        if(!isSizeEqual(getCSHeight(), aValue))
        {
            mCSHeight = aValue;
            setDirty(sFCSHeight);
        }
    }

    public void setCSLeftGap(double aValue)
    {
        if(!isSizeEqual(getCSLeftGap(), aValue))
        {
            mCSLeftGap = aValue;
            setDirty(sFCSLeftGap);
        }
    }

    public void setCSGripperSize(double aValue)
    {
        if(!isSizeEqual(getCSGripperSize(), aValue))
        {
            mCSGripperSize = aValue;
            setDirty(sFCSGripperSize);
        }
    }

    public void setCSCenterOffset(double aValue)
    {
        if(!isSizeEqual(getCSCenterOffset(), aValue))
        {
            mCSCenterOffset = aValue;
            setDirty(sFCSCenterOffset);
        }
    }

    /**
     * Serialize this object.
     */
    @Override
    public void BG_Pack(BG_IOutputStream aStream) throws IOException {
        // BG_UnPack reads in exactly this order with no field names, so adding, removing or moving
        // a field needs the same change on both sides.
        aStream.WriteObject(sVersion1);
        // The mask travels with the values, including bits for fields that were later set back to
        // their first value.
        aStream.PushBG_TInt32(mDirtyFlags);

        aStream.WriteObject(mId);
        aStream.WriteObject(mInk);
        aStream.WriteObject(mFolder);
        aStream.WriteObject(mFileName);
        aStream.WriteObject(mSubmitDate);
        aStream.WriteObject(mResolution);
        aStream.WriteObject(mGroupId);
        aStream.WriteObject(mSizeV);
        aStream.WriteObject(mSizeH);
        aStream.WriteObject(mPatchWFFile);
        aStream.WriteObject(mPMTicket);
        aStream.WriteObject(mSelProposal);
        aStream.WriteObject(mState);
        aStream.WriteObject(mCSWidth);
        aStream.WriteObject(mCSHeight);
        aStream.WriteObject(mCSLeftGap);
        aStream.WriteObject(mCSGripperSize);
        aStream.WriteObject(mCSCenterOffset);
        aStream.WriteObject(mErrorKey);
        aStream.WriteObject(mJobId);
        aStream.WriteObject(mOrderId);
    }

    /**
     * Deserialize this object.
     */
    @Override
    public void BG_UnPack(BG_IInputStream aStream) throws IOException {
        aStream.ReadObject(); // version is currently not used

        // The sender's mask replaces the local one, with no OR.
        mDirtyFlags = aStream.PullBG_TInt32();

        // Id, Folder, FileName and SubmitDate are cast directly, so an object of another type here
        // throws ClassCastException.
        mId = (String) aStream.ReadObject();
        // The other fields go through readOptionalObject, which gives null when the type does not
        // match but still uses up the object, so the reads that follow stay in step.
        mInk = readOptionalObject(aStream, String.class);
        mFolder = (BG_TURL) aStream.ReadObject();
        mFileName = (String) aStream.ReadObject();
        mSubmitDate = (Date) aStream.ReadObject();
        mResolution = readOptionalObject(aStream, Integer.class);

        mGroupId = readOptionalObject(aStream, String.class);
        mSizeV = readOptionalObject(aStream, Double.class);
        mSizeH = readOptionalObject(aStream, Double.class);
        mPatchWFFile = readOptionalObject(aStream, String.class);
        mPMTicket = readOptionalObject(aStream, String.class);
        mSelProposal = readOptionalObject(aStream, Integer.class);
        mState = readOptionalObject(aStream, String.class);
        mCSWidth = readOptionalObject(aStream, Double.class);
        mCSHeight = readOptionalObject(aStream, Double.class);
        mCSLeftGap = readOptionalObject(aStream, Double.class);
        mCSGripperSize = readOptionalObject(aStream, Double.class);
        mCSCenterOffset = readOptionalObject(aStream, Double.class);
        // May set mErrorKey to null, which undoes its "" start value; getErrorKey then returns
        // null, while GetDataInColumn(18) still gives "".
        mErrorKey = readOptionalObject(aStream, String.class);
        mJobId = readOptionalObject(aStream, String.class);
        mOrderId = readOptionalObject(aStream, String.class);
    }

    /**
     * Write the object in a human readable way.
     */
    @Override
    public void BG_WriteTo(PrintWriter aWriter) throws IOException
    {
        BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(aWriter);
        // Starts a fresh line so the first field line does not join whatever the writer already
        // holds.
        stream.WriteRawln("");

        writeHumanReadableLine(stream, "Version", sVersion1);
        writeHumanReadableLine(stream, "DirtyFlags", mDirtyFlags);
        writeHumanReadableLine(stream, "Id", mId);
        writeHumanReadableLine(stream, "Ink", mInk);
        writeHumanReadableLine(stream, "Folder", mFolder);
        writeHumanReadableLine(stream, "FileName", mFileName);
        writeHumanReadableLine(stream, "SubmitDate", mSubmitDate);
        writeHumanReadableLine(stream, "Resolution", mResolution);
        writeHumanReadableLine(stream, "GroupId", mGroupId);
        writeHumanReadableLine(stream, "SizeV", mSizeV);
        writeHumanReadableLine(stream, "SizeH", mSizeH);
        writeHumanReadableLine(stream, "PatchWFFile", mPatchWFFile);
        writeHumanReadableLine(stream, "PMTicket", mPMTicket);
        writeHumanReadableLine(stream, "SelProposal", mSelProposal);
        writeHumanReadableLine(stream, "State", mState);
        writeHumanReadableLine(stream, "CSWidth", mCSWidth);
        writeHumanReadableLine(stream, "CSHeight", mCSHeight);
        writeHumanReadableLine(stream, "CSLeftGap", mCSLeftGap);
        writeHumanReadableLine(stream, "CSGripperSize", mCSGripperSize);
        writeHumanReadableLine(stream, "CSCenterOffset", mCSCenterOffset);
        writeHumanReadableLine(stream, "ErrorKey", mErrorKey);
        writeHumanReadableLine(stream, "JobId", mJobId);
        writeHumanReadableLine(stream, "OrderId", mOrderId);
    }

    /**
     * Reads a human readable version of the message.
     */
    @Override
    public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException, BG_EHRSyntaxError {
    }

	@Override
	public Object GetDataInColumn(int aCol)
	{
        aCol = toDBColumnIndex(aCol);
        // Columns 0 to 20 line up with the sLengths indices. Column 7 returns SizeH and column 8
        // returns SizeV, which is the reverse of their sF bit order. Any other index gives null.
        switch(aCol)
        {
        case 0: return mId;
        case 1: return mInk;
        case 2: return mFolder;
        case 3: return mFileName;
        case 4: return mSubmitDate;
        case 5: return mResolution;
        case 6: return mGroupId;
        case 7: return mSizeH;
        case 8: return mSizeV;
        case 9: return mPatchWFFile;
        case 10: return mPMTicket;
        case 11: return mSelProposal;
        case 12: return mState;
        // Unset CS, ErrorKey, JobId and OrderId values show as "", but unset values in columns 0
        // to 12 come back as null.
        case 13: return mCSWidth != null ? mCSWidth : "";
        case 14: return mCSHeight != null ? mCSHeight : "";
        case 15: return mCSLeftGap != null ? mCSLeftGap : "";
        case 16: return mCSGripperSize != null ? mCSGripperSize : "";
        case 17: return mCSCenterOffset != null ? mCSCenterOffset : "";
        case 18: return mErrorKey != null ? mErrorKey : "";
        case 19: return mJobId != null ? mJobId : "";
        case 20: return mOrderId != null ? mOrderId : "";
        default: return null;
        }
    }

	@Override
	public Object GetUniqueID()
	{
        // The Id, not GroupId, marks this row as unique, so two entries with the same Id count as
        // the same row.
        return mId;
	}

    /**
     * Adds the dirty 'flag' to the current list of dirty instances.
     */
    private void setDirty(int aFlag)
    {
        // Flags add up and are never cleared here. For example, setId followed by setFolder gives
        // 1 | 4 = 5.
        mDirtyFlags |= aFlag;
    }

    /**
     * Removes the dirty flags.
     */
    public void ClearDirtyFlags()
    {
        // Only this call clears the mask. BG_Pack leaves it as it is, so bits stay set across
        // repeated packs until this is called.
        mDirtyFlags = 0;
    }

    /**
     * Maps a column index to the index of the corresponding DB column.
     * @param aIndex Column index.
     * @return The column index of corresponding DB column in actual schema.
     */
    private short toDBColumnIndex(int aIndex)
    {
        return (short)aIndex; // The column index of corresponding DB column in actual schema
    }

    /**
      * Truncates a string value according to the column size.
      * @param aStr The string value to be truncated
      * @param aColSize The column size
      * @return Truncated string if the number of characters in the given string exceeds the column size,
      *         Original string otherwise
      */
    private static String truncate(String aStr, int aColSize)
    {
        // For example, "ABCDEFG" with a column size of 5 becomes "ABCDE". A null string, or a
        // negative size, is returned unchanged.
        return isTooLong(aStr, aColSize) ? aStr.substring(0, aColSize) : aStr;
    }

    /**
     * Checks if the number of characters in the given string exceeds the column size.
     */
    private static boolean isTooLong(String aStr, int aColSize)
    {
        // A null string never counts as too long, and any negative column size means no limit.
        return aStr != null && aColSize >= 0 && aStr.length() > aColSize;
    }

    /**
     * @param aStream from which the next object is to be read if it is of the expected class
     * @param aPInto the expected class
     * @return the next object from the given stream, if it is of the expected class; null otherwise.
     */
    @SuppressWarnings("unchecked")
    private static <T>T readOptionalObject(BG_IInputStream aStream, Class<T> aPInto) throws IOException
    {
        // Reads one object whatever its type, which keeps the stream in step even when the result
        // is thrown away.
        Object o = aStream.ReadObject();
        return aPInto.isInstance(o) ?  (T)o : null;
    }

    private static void writeHumanReadableLine(
            BG_THumanReadableOutputStream aStream, String aName, Object aValue)
            throws IOException
    {
        // Each field comes out as an indented "[ Name ] = " prefix followed by the stream's own
        // text for the value.
        aStream.WriteRaw(aStream.IndentString());
        aStream.WriteRaw("[ " + aName + " ] = ");
        aStream.WriteObject(aValue);
    }

    private static boolean isSizeEqual(double aCurrent, double aNew)
    {
        // Values within one millionth count as equal, which stops tiny floating-point differences
        // from setting a dirty bit.
        final double sCompensator = 0.000001;
        return Math.abs(aCurrent - aNew) <= sCompensator;
    }
}
