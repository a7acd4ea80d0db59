package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.dorviza.core.predicate.BG_IPredicate;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Vector;

/**
 * A named group of child objects. The children vector is untyped, so it can hold any packable or
 * human-readable element. Each group carries its own visible and enabled predicates.
 */
public class AT_TPublicParameterGroup implements Serializable, BG_IPackable, BG_IHumanReadable {

    /**
     * Version 1 streams hold only the name and children. Version 2 adds the visible predicate, and
     * version 3 adds the enabled predicate.
     */
    private static final long sVersion = 3;

    // name of group
    private String iName;


    // list of child objects
    private Vector iChildren;

    // visible if predicate
    private BG_IPredicate iVisibleIfPredicate;
    
    // enabled if predicate 
    private BG_IPredicate iEnabledIfPredicate;

    /**
     * This creates a new instance of AT_TPublicParameterGroup
     */
    public AT_TPublicParameterGroup() {
        this("");
    }

    /**
     * This creates a new instance of AT_TPublicParameterGroup
     * 
     * @param parName
     *            The name of the group
     */
    public AT_TPublicParameterGroup(String parName) {
        // Each group gets its own empty children vector.
        this(parName, new Vector());
    }

    /**
     * This creates a new instance of AT_TPublicParameterGroup
     * 
     */
    public AT_TPublicParameterGroup(String parName, Vector parChildren) {
        iName = parName;
        // The given vector is stored, not copied, so the caller and the group share it.
        iChildren = parChildren;
    }

   
    

    /**
     * Get the value of name
     * 
     * @return Returns the name.
     */
    public String getName() {
        return iName;
    }

    /**
     * Set the value of name
     * 
     * @param parName
     *            The name to set.
     */
    public void setName(String parName) {
        iName = parName;
    }

    /**
     * Get the value of children
     * 
     * @return Returns the children.
     */
    public Vector getChildren() {
        return iChildren;
    }

    /**
     * Set the value of children
     * 
     * @param parChildren
     *            The children to set.
     */
    public void setChildren(Vector parChildren) {
        iChildren = parChildren;
    }
    
   
    
    /**
	 * @param parVisibleIfPredicate the visibleIfPredicate to set
	 */
	public void setVisibleIfPredicate(BG_IPredicate parVisibleIfPredicate) {
		iVisibleIfPredicate = parVisibleIfPredicate;
	}
	/**
	 * @return the visibleIfPredicate
	 */
	public BG_IPredicate getVisibleIfPredicate() {
		return iVisibleIfPredicate;
	}
	
	/**
	 * @param parEnabledIfPredicate the enabledIfPredicate to set
	 */
	public void setEnabledIfPredicate(BG_IPredicate parEnabledIfPredicate) {
		iEnabledIfPredicate = parEnabledIfPredicate;
	}
	/**
	 * @return the enabledIfPredicate
	 */
	public BG_IPredicate getEnabledIfPredicate() {
		return iEnabledIfPredicate;
	}



	/*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Name:");
        result.append(iName);
        result.append("\tChildren:");
        result.append(iChildren);
        return result.toString();
    }

    // to be able to check that we do not use old versions
    public void BG_Pack(BG_IOutputStream parToStream) throws IOException {
        // The order must match BG_UnPack: version, name, children, visible predicate, enabled
        // predicate.
        parToStream.WriteObject(sVersion);

        parToStream.WriteObject(iName);
        parToStream.WriteObject(iChildren);
        parToStream.WriteObject(iVisibleIfPredicate);
        parToStream.WriteObject(iEnabledIfPredicate);
    }

    public void BG_UnPack(BG_IInputStream parFromStream) throws IOException {
        Long version = (Long) parFromStream.ReadObject();

        iName = (String) parFromStream.ReadObject();
        iChildren = (Vector) parFromStream.ReadObject();
        // Older streams end before the predicates. Any predicate that is not read keeps its
        // current value.
        if(version>1){
        	iVisibleIfPredicate= (BG_IPredicate) parFromStream.ReadObject();
        }
        if(version>2){
        	iEnabledIfPredicate= (BG_IPredicate) parFromStream.ReadObject();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
     */
    public void BG_ReadFrom(StreamTokenizer parTokenizer) throws IOException, BG_EHRSyntaxError {
        BG_THumanReadableInputStream sis = new BG_THumanReadableInputStream(parTokenizer);

        int t = parTokenizer.nextToken();
        // Reads tag = value pairs in any order until '}'. Absent tags leave their fields
        // unchanged, and an unknown tag is a syntax error.
        while (t != '}') {

            String tag = readTag(parTokenizer, t);

            if ("Name".equals(tag)) {
                iName = (String) sis.ReadObject();
            } else if ("Children".equals(tag)) {
                iChildren = (Vector) sis.ReadObject();
            }else if ("VisibleIf".equals(tag)) {
            	iVisibleIfPredicate= (BG_IPredicate) sis.ReadObject();
            }else if ("EnabledIf".equals(tag)) {
            	iEnabledIfPredicate= (BG_IPredicate) sis.ReadObject();
            } else {
                throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + parTokenizer.lineno());
            }
            t = parTokenizer.nextToken();
        }
        // Returns '}' to the tokenizer so the caller can consume the closing brace.
        parTokenizer.pushBack();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
     */
    public void BG_WriteTo(PrintWriter parWriter) throws IOException {
        BG_THumanReadableOutputStream sos = new BG_THumanReadableOutputStream(parWriter);
        String indent = sos.IncrementIndent();

        sos.WriteRawln("");
        sos.WriteRaw(indent + "Name = ");
        sos.WriteObject(iName);

        // Name and Children are always written, so a text group always names its children.
        sos.WriteRaw(indent + "Children = ");
        sos.WriteObject(iChildren);
        
        // Both predicates are written even when null, unlike the optional tags of
        // AT_TPublicParameter.
        sos.WriteRaw(indent + "VisibleIf = ");
        sos.WriteObject(iVisibleIfPredicate);
        
        sos.WriteRaw(indent + "EnabledIf = ");
        sos.WriteObject(iEnabledIfPredicate);
        sos.DecrementIndent();
    }

    /**
     * Expects a word token, which becomes the tag, followed by '='. Anything else raises a syntax
     * error.
     */
    private String readTag(StreamTokenizer parTokenizer, int t) throws IOException, BG_EHRSyntaxError {
        String tag = null;
        if (t == StreamTokenizer.TT_WORD)
            tag = parTokenizer.sval;
        else
            throw new BG_EHRSyntaxError("Unexpected character at line " + parTokenizer.lineno());

        if (parTokenizer.nextToken() != '=')
            throw new BG_EHRSyntaxError("Missing = at line " + parTokenizer.lineno());

        return tag;
    }
}
