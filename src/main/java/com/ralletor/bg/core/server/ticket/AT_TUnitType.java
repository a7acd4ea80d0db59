/*
 * Records which unit a value is measured in and whether it is smart, and converts that pair to and
 * from a versioned binary pack and a human-readable "tag = value" block. The nested Unit enum
 * gives each constant a short label and a scale factor, and findByShortName looks a constant up by
 * its label. The binary form stores the unit by ordinal, while the text form stores it by constant
 * name, so both the order and the names of the enum constants are part of the stored formats.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

public class AT_TUnitType implements AT_ITypeInfo, AT_ISmart, BG_IHumanReadable, BG_IPackable, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * BG_Pack writes this first; BG_UnPack reads the Smart flag only from data at version 2 or
     * above.
     */
    private static final long sVersion = 2;

    /**
     * Keep new constants at the end: BG_Pack stores the ordinal and BG_UnPack indexes values()
     * with it, so a shift decodes old data as the wrong unit; renaming a constant breaks text read
     * back through valueOf.
     */
    public enum Unit {
        MM("mm", 1.0 / 0.0254),
        /**
         * 10e0 is ten, so CM's scale is exactly ten times MM's.
         */
        CM("cm", 10e0 / 0.0254),
        MIL("mil", 1.0e0),
        INCH("in", 1.0e3),
        POINT("pt", 13.88888888888889),
        PPI("ppi", 1.0e0),
        PPMM("ppmm", 25.4),
        PPCM("ppcm", 2.54),
        LPI("lpi", 1.0),
        LPMM("lpmm", 25.4),
        LPCM("lpcm", 2.54),
        DEG("deg", 2 * Math.PI / 360),
        RAD("rad", 1),
        Byte("byte", 1),
        KiloByte("KB", 1 << 10),
        MegaByte("MB", 1 << 20),
        GigaByte("GB", 1 << 30),
        /**
         * The long literal is needed because an int shifted by 40 shifts by only 8 (the distance
         * is taken mod 32), giving 256 instead of 2^40.
         */
        TeraByte("TB", 1L << 40),
        Percent("%", 1.0e2),
        /**
         * The empty short name makes findByShortName("") return Fraction.
         */
        Fraction("", 1.0),
        Gupi("gupi", 0.003937007874015748);

        private String iShortName;
        private double iScale;
        private Unit(String aShortName, double aScale) {
            iShortName = aShortName;
            iScale = aScale;
        }

        String getShortName() {
            return iShortName;
        }

        double getScale() {
            return iScale;
        }

        /**
         * Scans in declaration order for an exact, case-sensitive match, so "kb" finds nothing;
         * returns null when nothing matches, including for a null argument; unlike valueOf, it
         * matches labels such as "KB" rather than names such as "KiloByte".
         */
        public static Unit findByShortName(String shortName) {
            Unit res = null;
            for (Unit u : Unit.values()) {
                if (u.getShortName().equals(shortName)) {
                    res = u; break;
                }
            }
            return res;
        }
    }
    /**
     * Default unit for the no-argument constructor.
     */
    private Unit iUnit = Unit.MM;
    private boolean iSmart = false;

    public AT_TUnitType() {
        super();
    }

    public AT_TUnitType(Unit aUnit) {
        super();
        iUnit = aUnit;
    }
    public AT_TUnitType(Unit aUnit, boolean aSmart) {
        super();
        iUnit = aUnit;
        iSmart = aSmart;
    }

    @Override
    public boolean isSmart() {
        return iSmart;
    }

    @Override
    public void setSmart(boolean aSmart) {
        iSmart = aSmart;
    }
    public void setUnit(Unit aUnit) {
        iUnit = aUnit;
    }
    
    public Unit getUnit() {
        return iUnit;
    }

    /**
     * Also returned by getName; prints the constant name, so a default instance gives
     * "Unit=MM,Smart=false".
     */
    public String toString() {
       StringBuilder sb = new StringBuilder(80);
       sb.append("Unit=");
       sb.append(iUnit);
       sb.append(",");
       sb.append("Smart=");
       sb.append(iSmart);
       return sb.toString();
    }

    @Override
    public String getName() {
        return toString();
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (iSmart ? 1231 : 1237);
        result = prime * result + ((iUnit == null) ? 0 : iUnit.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AT_TUnitType other = (AT_TUnitType)obj;
        if (iSmart != other.iSmart) return false;
        // Enum constants are singletons, so an identity comparison is enough.
        if (iUnit != other.iUnit) return false;
        return true;
    }

    /**
     * Consumes the "tag =" prefix of one entry and leaves the tokenizer just past '='; a TT_EOF
     * before the closing brace fails the word check.
     */
    private String readTag(StreamTokenizer stok, int tok) throws IOException,
                                                                 BG_EHRSyntaxError {
        String tag = null;
        if (tok != StreamTokenizer.TT_WORD)
            throw new BG_EHRSyntaxError("Unexpected character at line " + stok.lineno());
        tag = stok.sval;
        tok = stok.nextToken();
        if (tok != '=')
            throw new BG_EHRSyntaxError("Missing = at line " + stok.lineno());
        return tag;
    }

    /**
     * The Unit value must be a constant name such as "KiloByte", not a short name; anything else
     * makes valueOf throw IllegalArgumentException, not BG_EHRSyntaxError, and absent tags keep
     * their current values.
     */
    @Override
    public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError {
        BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(aIn);
        int tok = aIn.nextToken();
        while (tok != '}') {
            String tag = readTag(aIn, tok);
            if ("Unit".equals(tag)) {
                iUnit = Unit.valueOf((String)hris.ReadObject());
            } else if ("Smart".equals(tag)) {
                iSmart = (Boolean)hris.ReadObject();
            } else {
                throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + aIn.lineno());
            }
            tok = aIn.nextToken();
        }
        aIn.pushBack();
    }

    @Override
    public void BG_WriteTo(PrintWriter aOut) throws IOException {
        BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(aOut);
        String indent = hros.IncrementIndent();
        hros.WriteRawln("");
        hros.WriteRaw(indent + "Unit = ");
        // Unit does not override toString, so this writes the constant name that valueOf in
        // BG_ReadFrom expects.
        hros.WriteObject(iUnit.toString());
        hros.WriteRaw(indent + "Smart = ");
        hros.WriteObject(iSmart);
        hros.DecrementIndent();
    }

    @Override
    public void BG_Pack(BG_IOutputStream aOut) throws IOException {
        aOut.WriteObject(sVersion);
        aOut.PushBG_TInt32(iUnit.ordinal());
        aOut.PushBG_TBool(iSmart);
    }

    @Override
    public void BG_UnPack(BG_IInputStream aIn) throws IOException {
        Long version = (Long)aIn.ReadObject();
        int pos      = aIn.PullBG_TInt32();
        // With 21 constants the valid range is 0 to 20, so pos 3 gives INCH and any other
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        iUnit        = Unit.values()[pos];
        // Version-1 data has no Smart flag, so iSmart keeps its previous value.
        if(version >= 2) {
            iSmart    = aIn.PullBG_TBool();
        }
    }

}
