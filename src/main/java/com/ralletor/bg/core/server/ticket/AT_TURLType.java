/*
 * Holds three settings, a file regex, a Smart flag and a Pickable flag, and moves them to and from
 * two forms: a versioned binary pack and a human-readable block of "tag = value" entries. All
 * constructors end in the three-argument one, and equals, hashCode, toString and getName are all
 * built from the same three fields. BG_Pack and BG_UnPack must keep the same field order, and
 * BG_ReadFrom accepts exactly the tags that BG_WriteTo emits.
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

public class AT_TURLType implements AT_ITypeInfo, AT_ISmart, Serializable, BG_IPackable, BG_IHumanReadable {
    private static final long serialVersionUID = 1;
    /**
     * BG_Pack writes this first, and BG_UnPack reads the Pickable flag only when the version is
     * above 1, so appending a field means raising this and guarding its read the same way.
     */
    private static final long sVersion = 2;

    private String iFileRegex = "";
    private boolean iSmart = false;
    private boolean iPickable = true;

    public AT_TURLType() {
        this(false);
    }

    public AT_TURLType(String aFileRegex) {
        this(false, aFileRegex);
    }
    
    public AT_TURLType(boolean aSmart) {
        this(aSmart, "");
    }

    public AT_TURLType(boolean aSmart, String aFileRegex) {
        this(aSmart,aFileRegex, true);
    }
    
    /**
     * Every other constructor ends here, so a no-argument instance has Smart false, an empty regex
     * and Pickable true; going through setFileRegex turns a null regex into "".
     */
    public AT_TURLType(boolean aSmart, String aFileRegex, boolean aPickable) {
        this.setFileRegex(aFileRegex);
        iSmart  = aSmart;
        iPickable = aPickable;
    }

    public boolean isPickable() {
        return iPickable;
    }

    public void setPickable(boolean aRecommended) {
        iPickable = aRecommended;
    }
    public String getFileRegex() {
        return iFileRegex;
    }

    public void setFileRegex(String aFileRegex) {
        iFileRegex = aFileRegex != null ? aFileRegex : "";
    }

    @Override
    public boolean isSmart() {
        return iSmart;
    }

    @Override
    public void setSmart(boolean aSmart) {
        iSmart = aSmart;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // BG_UnPack and BG_ReadFrom assign iFileRegex directly and skip the setter's null guard,
        // so the null check is kept here and in equals; 1231 and 1237 are the values
        // Boolean.hashCode uses.
        result = prime * result + ((iFileRegex == null) ? 0 : iFileRegex.hashCode());
        result = prime * result + (iPickable ? 1231 : 1237);
        result = prime * result + (iSmart ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AT_TURLType other = (AT_TURLType)obj;
        if (iFileRegex == null) {
            if (other.iFileRegex != null) return false;
        } else if (!iFileRegex.equals(other.iFileRegex)) return false;
        if (iPickable != other.iPickable) return false;
        if (iSmart != other.iSmart) return false;
        return true;
    }

    /**
     * Consumes the "tag =" prefix of one entry: tok must already be a word token, and on return
     * the tokenizer sits just past '=', ready for the value read; at end of input tok is TT_EOF,
     * which fails the word check.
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
     * Also returned by getName, so the name changes whenever a field changes; this one-line form
     * is not what BG_ReadFrom parses.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(80);
        sb.append("Smart=");
        sb.append(isSmart());
        sb.append(" FileRegEx=");
        sb.append(getFileRegex());
        sb.append(" Pickable=");
        sb.append(isPickable());
        return sb.toString();
    }

    @Override
    public String getName() {
        return toString();
    }

    @Override
    public void BG_Pack(BG_IOutputStream aOut) throws IOException {
        aOut.WriteObject(sVersion);
        aOut.WriteObject(iFileRegex);
        aOut.PushBG_TBool(iSmart);
        aOut.PushBG_TBool(iPickable);
    }

    @Override
    public void BG_UnPack(BG_IInputStream aIn) throws IOException {
        Long version = (Long)aIn.ReadObject();
        iFileRegex   = (String)aIn.ReadObject();
        iSmart      = aIn.PullBG_TBool();
        // Version-1 data has no Pickable flag, so iPickable keeps its previous value, which is
        // true on a freshly constructed instance.
        if(version > 1) {
            iPickable = aIn.PullBG_TBool();
        }
    }

    /**
     * Reads entries in any order until '}', then pushes the brace back so the caller consumes it;
     * tags that are absent keep their current values, a repeated tag keeps its last value, and an
     * unknown tag throws.
     */
    @Override
    public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError {
        BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(aIn);
        int tok = aIn.nextToken();
        while (tok != '}') {
            String tag = readTag(aIn, tok);
            if ("FileRegex".equals(tag)) {
                iFileRegex = (String)hris.ReadObject();
            } else if ("Smart".equals(tag)) {
                iSmart = (Boolean)hris.ReadObject();
            } else if ("Pickable".equals(tag)) {
                iPickable = (Boolean)hris.ReadObject();
            } else {
                throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + aIn.lineno());
            }
            tok = aIn.nextToken();
        }
        aIn.pushBack();
    }

    /**
     * Starts with an empty line, then writes each tag prefixed by the indent returned from
     * IncrementIndent; the enclosing braces are left to the caller, and the indent must be
     * decremented before returning.
     */
    @Override
    public void BG_WriteTo(PrintWriter aOut) throws IOException {
        BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(aOut);
        String indent = hros.IncrementIndent();
        hros.WriteRawln("");
        hros.WriteRaw(indent + "FileRegex = ");
        hros.WriteObject(iFileRegex);
        hros.WriteRaw(indent + "Smart = ");
        hros.WriteObject(iSmart);
        hros.WriteRaw(indent + "Pickable = ");
        hros.WriteObject(iPickable);
        hros.DecrementIndent();
    }
}
