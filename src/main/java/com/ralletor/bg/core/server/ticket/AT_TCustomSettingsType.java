/*
 * Holds a share name, sub-folder name, file extension and a vector of preset strings, and moves
 * them through three channels: keyword text read with a StreamTokenizer and written with
 * indentation (BG_ReadFrom/BG_WriteTo), binary packing (BG_Pack/BG_UnPack) and Java serialization.
 * Packing writes a version number and then the four fields in a fixed order, which unpacking must
 * read back in the same order. Text reading accepts the keywords in any order up to a closing
 * brace, which it leaves in the tokenizer for the caller.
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
import java.util.Vector;

/**
 * @ingroup at
 * Custom settings: share name, sub-folder name, extension and presets.
 */
public class AT_TCustomSettingsType implements AT_ITypeInfo, BG_IHumanReadable, BG_IPackable, Serializable
{
    // Container version
	private static final long serialVersionUID = 1L;
	/**
	 * Written first by BG_Pack, but BG_UnPack reads and discards it, so a changed field layout is
	 * not detected on unpacking.
	 */
	private static final long sVersion  = 1;

    // Container properties
    private String iShareName;
    private String iSubFolderName;
    private String iExtension;
    /**
     * Only the no-argument constructor keeps this empty default; the four-argument constructor and
     * setPreSets store whatever they are given, including null, which toString, hashCode and
     * equals all tolerate.
     */
    private Vector<String> iPreSets = new Vector<String>(0);

    public AT_TCustomSettingsType() {
    }
    
    public AT_TCustomSettingsType(String aShareName, String aSubFolderName)  {
    	// Chains to the three-argument constructor with the extension ".*", which in turn supplies
    	// an empty preset vector.
    	this(aShareName, aSubFolderName, ".*");
    }
    
    public AT_TCustomSettingsType(String aShareName, String aSubFolderName, String aExtension)  {
    	this(aShareName, aSubFolderName, aExtension, new Vector<String>(0));
    }
    
    public AT_TCustomSettingsType(String aShareName, String aSubFolderName, String aExtension, Vector<String> aPreSets)  {
    	this.iShareName = aShareName;
    	this.iSubFolderName = aSubFolderName;
    	this.iExtension = aExtension;
    	// The vector reference is stored as given, so later changes by the caller show up in this
    	// object and in its hashCode and equals results.
    	this.iPreSets = aPreSets;
    }

    public String getShareName() {
		return iShareName;
	}
	
	public void setShareName(String aShareName) {
		this.iShareName = aShareName;
	}
	
	public String getSubFolderName() {
		return iSubFolderName;
	}
	
	public void setSubFolderName(String aSubFolderName) {
		this.iSubFolderName = aSubFolderName;
	}
	
	public String getExtension() {
		return iExtension;
	}
	
	public void setExtension(String aExtension) {
		this.iExtension = aExtension;
	}
	
	public Vector<String> getPreSets() {
		return iPreSets;
	}
	
	public void setPreSets(Vector<String> aPreSets) {
		this.iPreSets = aPreSets;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ShareName:");
		sb.append(iShareName);
		sb.append("\tSubFolderName:");
		sb.append(iSubFolderName);
		sb.append("\tExtension:");
		sb.append(iExtension);
		sb.append("\tPreSets:");
		sb.append(iPreSets);
		return sb.toString();
	}

	@Override
	public String getName() {
		return "CustomSettingsType";
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, with a null field counting as 0, so
		// equal objects always get equal hash codes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((iExtension == null) ? 0 : iExtension.hashCode());
		result = prime * result
				+ ((iPreSets == null) ? 0 : iPreSets.hashCode());
		result = prime * result
				+ ((iShareName == null) ? 0 : iShareName.hashCode());
		result = prime * result
				+ ((iSubFolderName == null) ? 0 : iSubFolderName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		AT_TCustomSettingsType other = (AT_TCustomSettingsType) obj;
		if (iExtension == null) {
			if (other.iExtension != null)
				return false;
		} else if (!iExtension.equals(other.iExtension))
			return false;
		if (iPreSets == null) {
			if (other.iPreSets != null)
				return false;
		} else if (!iPreSets.equals(other.iPreSets))
			return false;
		if (iShareName == null) {
			if (other.iShareName != null)
				return false;
		} else if (!iShareName.equals(other.iShareName))
			return false;
		if (iSubFolderName == null) {
			if (other.iSubFolderName != null)
				return false;
		} else if (!iSubFolderName.equals(other.iSubFolderName))
			return false;
		return true;
	}

	/**
	 * Expects a word token followed by '='. On return the tokenizer has consumed the '=', so the
	 * next ReadObject call reads the value: "ShareName = ..." yields "ShareName".
	 */
	private String readTag(StreamTokenizer iS, int c)
			throws IOException, BG_EHRSyntaxError {
		String tag = null;

		if (c == StreamTokenizer.TT_WORD) {
			tag = iS.sval;

			if (iS.nextToken() != '=') {
				throw new BG_EHRSyntaxError("Missing = at line "
						+ iS.lineno());
			}
		} else {
			throw new BG_EHRSyntaxError ("Unexpected character at line " + iS.lineno());
		}
		
		return tag;
	}
	
    /**
     * Read from human-readable stream.
     *
     * @param  iS Stream to read from.
     * @exception BG_EHRSyntaxError
     * @exception java.io.IOException
     */
    public void BG_ReadFrom(StreamTokenizer iS)
        throws IOException, BG_EHRSyntaxError
    {
        String tag;

        BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(iS);

        // Fields that are absent keep their current values, and a repeated keyword overwrites the
        // earlier value. If the stream ends before '}', the end token is not a word, so readTag
        // throws its unexpected-character error.
        int c=iS.nextToken();
        while (c != '}') {
        	tag = readTag(iS, c);
        	if("ShareName".equals(tag)) iShareName=(String)in.ReadObject();
        	else if("SubFolderName".equals(tag)) iSubFolderName=(String)in.ReadObject();
        	else if("Extension".equals(tag)) iExtension=(String)in.ReadObject();
        	else if("PreSets".equals(tag)) iPreSets=(Vector<String>)in.ReadObject();
        	else {
        		throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + iS.lineno());
        	}
        	
        	c = iS.nextToken();
        } 
        
        // Returns the '}' to the tokenizer so that the enclosing reader can consume the closing
        // brace itself.
        iS.pushBack();
    }

    /**
     * Write to human-readable stream.
     *
     * @exception java.io.IOException
     */
    public void BG_WriteTo(PrintWriter iP) throws IOException
    {
        BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(iP);

        // Increment indent level
        String tabs = out.IncrementIndent();
        out.WriteRawln("");
        
        out.WriteRaw(tabs + "ShareName = "); out.WriteObject(iShareName);
        out.WriteRaw(tabs + "SubFolderName = "); out.WriteObject(iSubFolderName);
        // PreSets is skipped when null or empty, so reading the text back leaves iPreSets at the
        // reading object's own value, an empty vector for a default-constructed object. The order
        // of fields differs from BG_Pack, which is harmless because BG_ReadFrom accepts any order.
        if(iPreSets!=null && iPreSets.isEmpty()==false) {
        	out.WriteRaw(tabs + "PreSets = "); out.WriteObject(iPreSets);
        }
        out.WriteRaw(tabs + "Extension = ");  out.WriteObject(iExtension);
        
        // Decrement indent level
        out.DecrementIndent();
    }

    /**
     * Pack contents to output stream.
     *
     * @param  o Stream to write to.
     * @exception java.io.IOException
     */
    public void BG_Pack(BG_IOutputStream o)
        throws IOException
    {
        // Pack version
        o.WriteObject(sVersion);

        // BG_UnPack reads these fields in exactly this order. Unlike BG_WriteTo, the presets are
        // written even when null or empty.
        o.WriteObject (iShareName);
        o.WriteObject (iSubFolderName);
        o.WriteObject (iExtension);
        o.WriteObject (iPreSets);
    }

    /**
     * UnPack members from an input stream.
     *
     * @param  i  Stream to read from.
     */
    public void BG_UnPack(BG_IInputStream i)
        throws IOException
    {
        // UnPack version (not used)
        i.ReadObject();

        // Must mirror the write order in BG_Pack; if the two orders differ, values land in the
        // wrong fields or the casts fail.
        iShareName = (String)i.ReadObject();
        iSubFolderName = (String)i.ReadObject();
        iExtension = (String)i.ReadObject();
        iPreSets = (Vector<String>)i.ReadObject();
    }
}
