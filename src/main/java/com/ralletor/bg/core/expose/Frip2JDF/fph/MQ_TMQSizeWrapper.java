/*
 * Holds one row of the MQSizes columns, with strings and boxed doubles as fields, and tracks
 * changed fields in the iDirtyFlags bitmask. The string setters first cut the value to the
 * column's length from the shared static sLengths table, then store it and set the field's flag
 * only when it differs from the current value. GetColsToUpd turns the set flags into a
 * column-name-to-value table, and ToDict copies every non-null field. BG_Pack and BG_UnPack write
 * and read version, flags and fields in one fixed order. Call SetLengths before any setter if
 * limits are wanted; until then no limit applies.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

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
import java.util.Hashtable;

/**
 * This class wraps a row of the DB table MQSizes.
 * <p/>
 * The string setters on this class truncate their values to the lengths set with SetLengths,
 * so they do not overflow the string length of their corresponding DB column.
 */
public final class MQ_TMQSizeWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable {
    /**
     * Indexed by column position in PL_IIF.sMQSizesCols; -1 means no limit. It is shared by all
     * instances, so SetLengths changes truncation for every wrapper at once.
     */
    private static int[] sLengths;
    /**
     * Written first by BG_Pack and BG_WriteTo so that a reader meets the version before the
     * fields.
     */
    private static final Short sVersion1 = 1;

    // Flags for dirty fields.

    public static final int sFId = 0x01;
    /**
     * Each flag is a distinct bit, so several can be set together; for example, changing name and
     * height leaves iDirtyFlags at 0x04 | 0x40 = 0x44.
     */
    public static final int sFMQName = 0x02;
    public static final int sFName = 0x04;
    public static final int sFEnabled = 0x08;
    public static final int sFCDI = 0x10;
    public static final int sFDrum = 0x20;
    public static final int sFHeight = 0x40;
    public static final int sFWidth = 0x80;

    // Field names for the updatable table columns.

    public static final String sName = PL_IIF.sMQSizesCols[2];
    /**
     * These names use positions 2 to 7, the same indexes used in sLengths and ToDict; Id and
     * MQName have no name here, so GetColsToUpd never reports them.
     */
    public static final String sEnabled = PL_IIF.sMQSizesCols[3];
    public static final String sCDI = PL_IIF.sMQSizesCols[4];
    public static final String sDrum = PL_IIF.sMQSizesCols[5];
    public static final String sHeight = PL_IIF.sMQSizesCols[6];
    public static final String sWidth = PL_IIF.sMQSizesCols[7];

    // Variables for the table columns.

    private String iId;
    private String iMQName;
    private String iName;
    /**
     * Holds "Y" or "N" once setEnabled has run; isEnabled treats null or any other string as
     * false.
     */
    private String iEnabled;
    private String iCDI;
    private String iDrum;
    /**
     * Null means unset; getHeight and getWidth report -1 in that case.
     */
    private Double iHeight;
    private Double iWidth;

    // The dirty flags for this instance.

    private int iDirtyFlags = 0;

    static {
        // Fills every slot with -1 so that Truncate leaves strings whole until SetLengths is
        // called.
        sLengths = new int[PL_IIF.sMQSizesCols.length];
        for (int i = 0; i < sLengths.length; ++i)
            sLengths[i] = -1;
    }

    /**
     * Keeps the given array itself, not a copy, so later changes to it affect truncation. It needs
     * at least six entries, because the setters read indexes 1, 2, 4 and 5.
     */
    public static void SetLengths(final int[] lengths) {
        sLengths = lengths;
    }

    @Override
    public boolean equals(final Object aObject) {
        boolean areEqual = false;
        // Equality rests on iId alone, so a wrapper with a null id is equal to nothing, not even
        // itself.
        if ((iId != null) && (aObject != null) &&
                (aObject instanceof MQ_TMQSizeWrapper)) {
            final MQ_TMQSizeWrapper otherMQSize = (MQ_TMQSizeWrapper) aObject;

            areEqual = iId.equals(otherMQSize.getId());
        }
        return areEqual;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the field references and the current dirty flags into the new
        // instance.
        return super.clone();
    }

    public String getId() {
        return iId;
    }

    public String getMQName() {
        return iMQName;
    }

    public String getName() {
        return iName;
    }

    public String getCDI() {
        return iCDI;
    }

    public String getDrum() {
        return iDrum;
    }

    public double getHeight() {
        // setHeight compares against this value, so setHeight(-1) on an unset height counts as no
        // change: the field stays null and no flag is set.
        return (iHeight != null) ? iHeight : -1;
    }

    public double getWidth() {
        return (iWidth != null) ? iWidth : -1;
    }

    public boolean isEnabled() {
        return "Y".equals(iEnabled);
    }

    public void setId(final String id) {
        // The id is stored as given, with no truncation and no dirty flag.
        iId = id;
    }

    public void setName(final String name) {
        // Truncating before comparing means the check uses the stored form. With length 5,
        // setName("Standard") stores "Stand"; calling it again compares "Stand" with "Stand" and
        // sets no flag.
        final String lName = Truncate(name, sLengths[2]);
        boolean lDiffer = false;

        // A null-aware comparison: the values differ when both are non-null and unequal, or when
        // exactly one of them is null.
        if (lName != null)
            lDiffer = !lName.equals(iName);
        else
        if (iName != null)
            lDiffer = true;

        if (lDiffer) {
            iName = lName;
            iDirtyFlags |= sFName;
        }
    }

    public void setMQName(final String mqName) {
        // Uses the column 1 length, the same slot that ToDict uses for MQName.
        final String lMQName = Truncate(mqName, sLengths[1]);
        boolean lDiffer = false;

        if (lMQName != null)
            lDiffer = !lMQName.equals(iMQName);
        else
        if (iMQName != null)
            lDiffer = true;

        if (lDiffer) {
            iMQName = lMQName;
            iDirtyFlags |= sFMQName;
        }
    }

    public void setCDI(final String cdi) {
        // Uses the column 4 length; the null-aware comparison is the same as in setName.
        final String lCdi = Truncate(cdi, sLengths[4]);
        boolean lDiffer = false;

        if (lCdi != null)
            lDiffer = !lCdi.equals(iCDI);
        else
        if (iCDI != null)
            lDiffer = true;

        if (lDiffer) {
            iCDI = lCdi;
            iDirtyFlags |= sFCDI;
        }
    }

    public void setDrum(final String drum) {
        // Uses the column 5 length; the null-aware comparison is the same as in setName.
        final String lDrum = Truncate(drum, sLengths[5]);
        boolean lDiffer = false;

        if (lDrum != null)
            lDiffer = !lDrum.equals(iDrum);
        else
        if (iDrum != null)
            lDiffer = true;

        if (lDiffer) {
            iDrum = lDrum;
            iDirtyFlags |= sFDrum;
        }
    }

    public void setHeight(final double height) {
        // Values within 1e-6 count as equal. With a stored 210.0, setHeight(210.0000005) changes
        // nothing and sets no flag.
        final boolean lEq = (Math.abs(getHeight() - height) <= 1.0E-6) ? true : false;

        if (!lEq) {
            iHeight = (Double) height;
            iDirtyFlags |= sFHeight;
        }
    }

    public void setWidth(final double width) {
        final boolean lEq = (Math.abs(getWidth() - width) <= 1.0E-6) ? true : false;

        if (!lEq) {
            iWidth = (Double) width;
            iDirtyFlags |= sFWidth;
        }
    }

    public void setEnabled(final boolean enabled) {
        // If the stored value is "Y", the call is a no-op only when enabled is true. Otherwise,
        // null or "N" included, it is a no-op only when enabled is false. So setEnabled(false) on
        // a null value stores "N" but sets no flag.
        boolean lIsSameValue = !enabled;

        if ("Y".equals(iEnabled))
            lIsSameValue = enabled;

        // The value is stored even when unchanged, which also replaces a null with "N".
        iEnabled = (enabled) ? "Y" : "N";

        if (!lIsSameValue)
            iDirtyFlags |= sFEnabled;
    }

    private boolean IsDirty(final int field) {
        return ((iDirtyFlags & field) != 0) ? true : false;
    }

    public void ClearDirtyFlags() {
        iDirtyFlags = 0;
    }

    public void ClearDirtyFlag(final int field) {
        // Clears every bit in the mask, so an OR of several flags clears them all in one call.
        iDirtyFlags &= ~field;
    }

    public final void BG_Pack(final BG_IOutputStream aStream) throws IOException {
        // The write order must match the read order in BG_UnPack field for field.
        aStream.WriteObject(sVersion1);

        // The flags go out with the data, so the unpacked copy knows which fields were changed.
        aStream.PushBG_TInt32(iDirtyFlags);

        aStream.WriteObject(iId);
        aStream.WriteObject(iMQName);
        aStream.WriteObject(iName);
        aStream.WriteObject(iEnabled);
        aStream.WriteObject(iCDI);
        aStream.WriteObject(iDrum);
        aStream.WriteObject(iHeight);
        aStream.WriteObject(iWidth);
    }

    public final void BG_UnPack(final BG_IInputStream aStream) throws IOException {
        // Reads the version only to advance the stream past it; the fields follow in BG_Pack's
        // order.
        final Short version = (Short) aStream.ReadObject();
        iDirtyFlags = aStream.PullBG_TInt32();
        iId = (String) aStream.ReadObject();
        iMQName = (String) aStream.ReadObject();
        iName = (String) aStream.ReadObject();
        iEnabled = (String) aStream.ReadObject();

        // CDI and Drum are taken only if the object read is a String; any other object leaves the
        // current value unchanged.
        Object lObj = aStream.ReadObject();

        if (lObj instanceof String)
            iCDI = (String) lObj;

        lObj = aStream.ReadObject();

        if (lObj instanceof String)
            iDrum = (String) lObj;

        iHeight = (Double) aStream.ReadObject();
        iWidth = (Double) aStream.ReadObject();
    }

    public void BG_WriteTo(final PrintWriter aWriter) throws IOException {
        final BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(aWriter);
        // The indent string is written before every field line so that the dump nests under its
        // caller's output.
        final String indentString = lOut.IndentString(); // Get indentation string

        lOut.WriteRawln("");
        lOut.WriteRaw(indentString); lOut.WriteRaw("[ Version ] = ");      lOut.WriteObject(sVersion1);

        lOut.WriteRaw(indentString); lOut.WriteRaw("[ DirtyFlags ] = ");   lOut.WriteObject(iDirtyFlags);

        lOut.WriteRaw(indentString); lOut.WriteRaw("[ Id ] = ");           lOut.WriteObject(iId);
        lOut.WriteRaw(indentString); lOut.WriteRaw("[ MQName ] = ");       lOut.WriteObject(iMQName);
        lOut.WriteRaw(indentString); lOut.WriteRaw("[ Name ] = ");         lOut.WriteObject(iName);
        lOut.WriteRaw(indentString); lOut.WriteRaw("[ Enabled ] = ");      lOut.WriteObject(iEnabled);
        lOut.WriteRaw(indentString); lOut.WriteRaw("[ CDI ] = ");          lOut.WriteObject(iCDI);
        lOut.WriteRaw(indentString); lOut.WriteRaw("[ Drum ] = ");         lOut.WriteObject(iDrum);
        lOut.WriteRaw(indentString); lOut.WriteRaw("[ Height ] = ");       lOut.WriteObject(iHeight);
        lOut.WriteRaw(indentString); lOut.WriteRaw("[ Width ] = ");        lOut.WriteObject(iWidth);
    }

    public void BG_ReadFrom(final StreamTokenizer aTokenizer) throws IOException, BG_EHRSyntaxError {
        new BG_THumanReadableInputStream(aTokenizer);
    }

    /**
     * Returns only the updatable columns whose dirty bit is set and whose value is not null, or
     * null rather than an empty table when nothing changed.
     */
    public Hashtable GetColsToUpd() {
        Hashtable cols = new Hashtable(5);

        if (IsDirty(sFName    ) && iName != null)  cols.put(sName,     iName    );
        // Enabled, Height and Width skip the null check when their flags come from the setters,
        // which always store a value along with the flag.
        if (IsDirty(sFEnabled ))  cols.put(sEnabled,  iEnabled );
        if (IsDirty(sFCDI     ) && iCDI  != null)  cols.put(sCDI,      iCDI     );
        if (IsDirty(sFDrum    ) && iDrum != null)  cols.put(sDrum,     iDrum    );
        if (IsDirty(sFHeight  ))  cols.put(sHeight,   iHeight  );
        if (IsDirty(sFWidth   ))  cols.put(sWidth,    iWidth   );

        // Returns null rather than an empty table, so callers can tell at once that there is
        // nothing to update.
        if (cols.size() <= 0)
            cols = null;

        return cols;
    }

    public void ToDict(final Hashtable aTable) {
        // Locking the caller's table makes all the puts one group for any other code that also
        // synchronizes on it.
        synchronized (aTable) {
            // Null fields are skipped because Hashtable rejects null values.
            if (iId != null)
                aTable.put(PL_IIF.sMQSizesCols[0], iId);

            if (iMQName != null)
                aTable.put(PL_IIF.sMQSizesCols[1], iMQName);

            if (iName != null)
                aTable.put(PL_IIF.sMQSizesCols[2], iName);

            if (iEnabled != null)
                aTable.put(PL_IIF.sMQSizesCols[3],
                        iEnabled);

            if (iCDI != null)
                aTable.put(PL_IIF.sMQSizesCols[4], iCDI);

            if (iDrum != null)
                aTable.put(PL_IIF.sMQSizesCols[5], iDrum);

            if (iHeight != null)
                aTable.put(PL_IIF.sMQSizesCols[6],
                        iHeight);

            if (iWidth != null)
                aTable.put(PL_IIF.sMQSizesCols[7],
                        iWidth);
        }
    }

    // Cuts the string to the given length; a negative length means no limit.
    private static final String Truncate(final String name, final int length) {
        // For example, with length 3, "abcdef" gives "abc"; with length 0, any non-null string
        // becomes empty.
        if (name == null)
            return name;

        if (length < 0)
            return name;

        if (name.length() < length)
            return name;

        return name.substring(0, length);
    }

}
