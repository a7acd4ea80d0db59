/*
 * Holds a user identified by user id and domain, with an optional full name and description. It
 * converts the user to account strings, display strings, a packed binary form and a text form.
 * Equality and hashing ignore case and look only at id and domain. Account and display strings are
 * built on first request and cached in fields that are never packed.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

/**
 * User  repersented by user id and domain
 */
public final class BG_TUserInfo implements Serializable, BG_IPackable, BG_IHumanReadable
{

	private static final long serialVersionUID = 1049665327810350829L;
	
	/**
	 * Cache for toString2; it is neither packed nor read back.
	 */
	private String iAccountName;
	private String iUserId;
	private String iDomain;
	private String iFullName;
	private String iDescription;
	/**
	 * Cache for toUIString(); it is neither packed nor read back.
	 */
	private String iDisplayName;

    public BG_TUserInfo()
    {
    }
     
	public BG_TUserInfo(String aId, String aDomain, String aFullName, String aDescription)
    {
    	iUserId = aId;
    	iDomain = aDomain;
    	iFullName =aFullName;
    	iDescription = aDescription;
    }
	
    public String GetUserId()
    {
    	return iUserId;
    }
    public void setUserId(String theId)
    {
        iUserId = theId;
    }

    public String GetDomain()
    {
    	return iDomain;
    }

    public String GetFullName()
    {
    	return iFullName;
    }
    
	public void setFullName(String iFullName) {
		this.iFullName = iFullName;
	}
    
    public String GetDescription()
    {
    	return iDescription;
    }
    
    /**
     * Builds id@domain, or the bare id when the domain is null or empty, and caches it. Example:
     * id u1 and domain dom give u1@dom.
     */
    public String toString2() {
    	if (iAccountName == null) {
    		iAccountName = iUserId;
    		
    		if(iDomain != null && !iDomain.isEmpty()) {
    			iAccountName += "@" + iDomain;
    		}
    	}
    	
    	return iAccountName;
    }
    
    public String toUIString() {
    	
    	// Prefers the full name with the domain in parentheses, as in Full Name (dom); when the
    	// full name is null or empty, it falls back to the account string.
    	if (iDisplayName == null) {
    		if(iFullName == null || iFullName.equals("")) {
    			iDisplayName = toString2();
    		}
    		else {
	    		StringBuilder sb = new StringBuilder(iFullName);
	    		if(iDomain != null && !iDomain.isEmpty()) {
	    			sb.append(" (");
	    			sb.append(iDomain);
	    			sb.append(")");
	    		}
	    		
	    		iDisplayName = sb.toString();
    		}
    	}
    	
    	return iDisplayName;
    }
    
    public String toUIString(String aDomain) {
    
    	// When this user's domain is absent or matches aDomain ignoring case, the domain is left
    	// out, and the full name, or else the user id, is returned.
    	if(iDomain == null || iDomain.isEmpty() || iDomain.equalsIgnoreCase(aDomain)) {
    	
    		String fullName = iFullName;
    		
        	if(fullName == null || fullName.equals("")) {
    			fullName = iUserId;
    		}
        	
        	return fullName;
    		
    	}
    	
    	return toUIString();
    }
    
    public String toString()
    {
    	return "Id:" + iUserId + " Domain:" + iDomain + " FullName:" + iFullName + " Description:"
    			+ iDescription;
    }
    
    /**
     * Only the case-folded user id is hashed, so ids that equals treats as equal hash the same;
     * leaving out the domain keeps the hash consistent with equals.
     */
    public int hashCode()
    {
        return iUserId != null ? caseInsensitiveHash(iUserId) : 17;
    }
    
    private static int caseInsensitiveHash(String aValue)
    {
        int theHash = 0;
        for (int i = 0; i < aValue.length(); )
        {
            int theCodePoint = aValue.codePointAt(i);
            // Folding each code point to upper case and then to lower case matches how
            // equalsIgnoreCase compares characters, so Ab and aB give the same hash.
            theHash = 31 * theHash + Character.toLowerCase(Character.toUpperCase(theCodePoint));
            i += Character.charCount(theCodePoint);
        }
        return theHash;
    }
    
    public boolean equals(Object anObject)
    {
        // Object.equals compares identity, so this line returns early for the same instance.
        if (super.equals(anObject)) return true;
        if (!(anObject instanceof BG_TUserInfo)) return false;
        BG_TUserInfo anotherUserInfo = (BG_TUserInfo) anObject;
        if (iUserId != null)
        {
            if (!iUserId.equalsIgnoreCase(anotherUserInfo.iUserId)) return false;
        }
        else if (anotherUserInfo.iUserId != null) return false;

        if (iDomain != null)
        {
            if (!iDomain.equalsIgnoreCase(anotherUserInfo.iDomain)) return false;
        }
        else if (anotherUserInfo.iDomain != null) return false;
        
        return true;
    }
    
    /**
     * Writes the four fields in a fixed order that BG_UnPack reads back; the cached strings are
     * not written.
     */
    public void BG_Pack(BG_IOutputStream aOutput) throws IOException
    {
    	aOutput.WriteObject(iUserId);
    	aOutput.WriteObject(iDomain);
    	aOutput.WriteObject(iFullName);
    	aOutput.WriteObject(iDescription);
    }
    
    public void BG_UnPack(BG_IInputStream aInput) throws IOException
    {
    	iUserId = (String)aInput.ReadObject();
    	iDomain = (String)aInput.ReadObject();
    	iFullName = (String)aInput.ReadObject();
    	iDescription = (String)aInput.ReadObject();
    }
    
    /**
     * Writes the text form id@domain, which BG_ReadFrom splits again.
     */
    public void BG_WriteTo(PrintWriter aOut) throws IOException
    {
    	BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(aOut);
    	
    	if(iDomain != null && !iDomain.isEmpty()) {
    		out.WriteObject(iUserId + "@" + iDomain, false);
    	} else {
    		out.WriteObject(iUserId, false);
    	}
    }
    
    public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError
    {
        BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(aIn);
        
        
        String theJoinedId = (String) in.ReadObject();
        
        // Splits at the first @, so in a@b@c the id is a and the domain is b@c; full name and
        // description become empty strings.
        int theDomainIndex = theJoinedId.indexOf('@');
        
        if(theDomainIndex >= 0) {
        	iUserId = theJoinedId.substring(0, theDomainIndex);
        	iDomain = theJoinedId.substring(theDomainIndex + 1);
        }
        else {
        	iUserId = theJoinedId;
        	iDomain = "";
        }
        
        iFullName = "";
        iDescription = "";
    }

	/**
	 * Returns null, after printing the stack trace, if packing throws.
	 */
	public byte[] ToBGBinary() {
    	byte[] theRes = null;

		try {
	    	ByteArrayOutputStream theStream = new ByteArrayOutputStream(256);
	    	BG_TOutputStream theOut = new BG_TOutputStream(theStream);
	    	BG_Pack(theOut);
	    	theRes = theStream.toByteArray();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    	return theRes;	
	}
	
	public boolean IsLossProne()
	{
		return false;
	}
    
	/**
	 * Returns null for null input; otherwise splits at the first @ like BG_ReadFrom and leaves
	 * missing parts as empty strings.
	 */
	public static BG_TUserInfo FromString(String aValue) {
    	BG_TUserInfo theRes = null;
    	
    	if(aValue != null) {
	        int theDomainIndex = aValue.indexOf('@');
	        
	        String theUserId = "", theDomain = "", theFullName = "", theDescription = "";
	        
	        if(theDomainIndex >= 0) {
	        	theUserId = aValue.substring(0, theDomainIndex);
	        	theDomain = aValue.substring(theDomainIndex + 1);
	        }
	        else {
	        	theUserId = aValue;
	        }
	        
	        theRes = new BG_TUserInfo(theUserId, theDomain, theFullName, theDescription);
    	}
        
        return theRes;
	}	
	
    /**
     * Returns null, after printing the stack trace, if unpacking throws.
     */
    public static BG_TUserInfo FromBGBinary(byte[] aValue) {
    	BG_TUserInfo theRes = null;

		try {
			BG_TUserInfo theUserInfo = new BG_TUserInfo();
	    	ByteArrayInputStream theStream = new ByteArrayInputStream(aValue);
	    	BG_TInputStream theIn = new BG_TInputStream(theStream);
	    	theUserInfo.BG_UnPack(theIn);
	    	theRes = theUserInfo;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    	return theRes;
    }
}
