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

/**
 * Type information for the selection of ink parameters. It holds which parts of the
 * selection (screening, dotshape, merge) are editable and whether the type is composite.
 */
public class AT_TInkSelectionType implements AT_ITypeInfo, BG_IHumanReadable, BG_IPackable, Serializable{
	        
    /**
     * Current version; versions above 1 contain the composite flag
     */
    private static final long sVersion = 2;

	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each flag adds 1231 for true and 1237 for false, the values Boolean.hashCode uses.
		// equals compares the same four flags, so equal objects hash alike.
		result = prime * result + (iComposite ? 1231 : 1237);
		result = prime * result + (iDotshapeEditable ? 1231 : 1237);
		result = prime * result + (iMergeEditable ? 1231 : 1237);
		result = prime * result + (iScreeningEditable ? 1231 : 1237);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AT_TInkSelectionType other = (AT_TInkSelectionType) obj;
		if (iComposite != other.iComposite)
			return false;
		if (iDotshapeEditable != other.iDotshapeEditable)
			return false;
		if (iMergeEditable != other.iMergeEditable)
			return false;
		if (iScreeningEditable != other.iScreeningEditable)
			return false;
		return true;
	}

	/**
	 * construct selection type with all selections enabled.
	 */
	public AT_TInkSelectionType() {
		this(true, true, true);
	}
	
	/**
	 * construct selection type with the provided enablement settings, not composite.
	 * @param aScreeningEditable true if the screening is editable
	 * @param aDotshapeEditable true if the dotshape is editable
	 * @param aMergeEditable true if the merge is editable
	 */
	public AT_TInkSelectionType(boolean aScreeningEditable, boolean aDotshapeEditable, boolean aMergeEditable) {
		this(aScreeningEditable, aDotshapeEditable, aMergeEditable, false);
	}
	
	/**
	 * construct selection type with the provided enablement settings and composite flag.
	 */
	public AT_TInkSelectionType(boolean aScreeningEditable, boolean aDotshapeEditable, boolean aMergeEditable, boolean aComposite) {
		iScreeningEditable = aScreeningEditable;
		iDotshapeEditable = aDotshapeEditable;
		iMergeEditable = aMergeEditable;
		iComposite = aComposite;
	}
	
	
	
	/**
	 * @return the iScreeningEditable
	 */
	public boolean isScreeningEditable() {
		return iScreeningEditable;
	}


	/**
	 * @param aScreeningEditable the iScreeningEditable to set
	 */
	public void setScreeningEditable(boolean aScreeningEditable) {
		iScreeningEditable = aScreeningEditable;
	}


	/**
	 * @return the iDotshapeEditable
	 */
	public boolean isDotshapeEditable() {
		return iDotshapeEditable;
	}


	/**
	 * @param aDotshapeEditable the iDotshapeEditable to set
	 */
	public void setDotshapeEditable(boolean aDotshapeEditable) {
		iDotshapeEditable = aDotshapeEditable;
	}


	/**
	 * @return the iMergeEditable
	 */
	public boolean isMergeEditable() {
		return iMergeEditable;
	}


	/**
	 * @param aMergeEditable the iMergeEditable to set
	 */
	public void setMergeEditable(boolean aMergeEditable) {
		iMergeEditable = aMergeEditable;
	}


	/**
	 * @return the iComposite
	 */
	public boolean isComposite() {
		return iComposite;
	}


	/**
	 * @param aComposite the iComposite to set
	 */
	public void setComposite(boolean aComposite) {
		iComposite = aComposite;
	}


	private boolean iScreeningEditable;
	private boolean iDotshapeEditable;
	private boolean iMergeEditable;
	private boolean iComposite;
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ticket.AT_ITypeInfo#getName()
	 */
	@Override
	public String getName() {
		// Every instance has the same name, whatever its flags.
		return this.getClass().getSimpleName();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */
	@Override
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException,
			BG_EHRSyntaxError {
		
		BG_THumanReadableInputStream inputStream = new BG_THumanReadableInputStream(aTokenizer);
		
		// This reads "Name = value" pairs until the closing brace. Tags may come in any order and
		// any may be left out; a flag not named keeps its current value. An unknown tag raises a
		// syntax error that carries the line number.
		int token = aTokenizer.nextToken();
		// If input ends before the brace, nextToken returns TT_EOF, which readTag rejects as an
		// unexpected character.
		while (token != '}'){
			String tagname = readTag(aTokenizer, token);
			if("ScreeningEditable".equals(tagname)){
				iScreeningEditable = (Boolean)inputStream.ReadObject();
				
			}else if("DotshapeEditable".equals(tagname)){
				iDotshapeEditable = (Boolean)inputStream.ReadObject();
				
			}else if("MergeEditable".equals(tagname)){
				iMergeEditable = (Boolean)inputStream.ReadObject();
			
			}else if("Composite".equals(tagname)){
				iComposite = (Boolean)inputStream.ReadObject();
			
			}else{
				throw new BG_EHRSyntaxError("Unknown keyword "+tagname+" at line "+aTokenizer.lineno());
			}
		
			token = aTokenizer.nextToken();
		}
		// The closing brace is pushed back, so the next nextToken call returns it again for the
		// caller.
		aTokenizer.pushBack();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
	 */
	@Override
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(aWriter);
		// Each flag is written on its own indented line in the "Name = value" form that
		// BG_ReadFrom parses. No braces are written here.
		String indent = out.IncrementIndent();
		out.WriteRawln("");
		out.WriteRaw(indent + "ScreeningEditable = ");
		out.WriteObject(Boolean.valueOf(iScreeningEditable));
		out.WriteRaw(indent + "DotshapeEditable = ");
		out.WriteObject(Boolean.valueOf(iDotshapeEditable));
		out.WriteRaw(indent + "MergeEditable = ");
		out.WriteObject(Boolean.valueOf(iMergeEditable));
		out.WriteRaw(indent + "Composite = ");
		out.WriteObject(Boolean.valueOf(iComposite));
		out.DecrementIndent();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	@Override
	public void BG_Pack(BG_IOutputStream aOutputStream) throws IOException {
		// Version 2 is always written, so the composite flag always follows the three editable
		// flags.
		aOutputStream.WriteObject(new Long(sVersion));
		aOutputStream.WriteObject(iScreeningEditable);
		aOutputStream.WriteObject(iDotshapeEditable);
		aOutputStream.WriteObject(iMergeEditable);
		aOutputStream.WriteObject(iComposite);
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	@Override
	public void BG_UnPack(BG_IInputStream aInputStream) throws IOException {
		
		// The order must match BG_Pack: version, screening, dotshape, merge, then composite if
		// present.
		Long version = (Long)aInputStream.ReadObject();
		iScreeningEditable = (Boolean) aInputStream.ReadObject();
		iDotshapeEditable =  (Boolean) aInputStream.ReadObject();
		iMergeEditable =  (Boolean) aInputStream.ReadObject();
		
		// the composite flag is only present after version 1
		if (version > 1){
			iComposite = (Boolean) aInputStream.ReadObject();
		}else{
			iComposite = false;
		}
	}

	/**
	 * This accepts only a word token followed by '=' and returns the word, leaving the tokenizer
	 * just past the '='. Anything else, including a quoted string or end of input, raises
	 * BG_EHRSyntaxError with the line number.
	 */
	private String readTag(StreamTokenizer aTokenizer, int aToken) throws IOException, BG_EHRSyntaxError {
		String tagname = null;
		switch(aToken){
			case StreamTokenizer.TT_WORD:
				tagname = aTokenizer.sval;
				// next token should be the =
				int token = aTokenizer.nextToken();
				if(token == '='){
					return tagname;
				}else{
					throw new BG_EHRSyntaxError("Missing = at line "+aTokenizer.lineno());
				}

			default:
				throw new BG_EHRSyntaxError("Unexpected character at line "+aTokenizer.lineno());
		}
	}
	
	
}
