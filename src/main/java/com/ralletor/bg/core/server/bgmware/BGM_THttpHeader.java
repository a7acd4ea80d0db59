package com.ralletor.bg.core.server.bgmware;

/** Http connection header info (version, status code, phrase, content length).
 */ 
public class BGM_THttpHeader
{
	// ----------------
	// NON-STATIC SECTION 
	// ----------------

	
	/** Sets the version
	 */
	public void setVersion(String aVersion)
	{
		mVersion = aVersion;
	}

	/** Returns the version
	 */
	public String getVersion()
	{
		return mVersion;
	}
	
	/** Sets the status code
	 */
	public void setStatusCode(int aStatusCode)
	{
		// The status code stays 0 until it is set.
		mStatusCode = aStatusCode;
	}

	/** Returns the status code
	 */
	public int getStatusCode()
	{
		return mStatusCode;
	}
	
	/** Sets the phrase
	 */
	public void setPhrase(String aPhrase)
	{
		mPhrase = aPhrase;
	}

	/** Returns the phrase
	 */
	public String getPhrase()
	{
		return mPhrase;
	}
	
	/** Sets the content length
     * If the content length is unknown, the value is -1. 
	 */
	public void setContentLength(long aContentLength)
	{
		// -1 marks an unknown length and is also the value until this is called. Callers must
		// check for -1 before using the value as a byte count.
		mContentLength = aContentLength;
	}

	/** Returns the content length
     * If the content length is unknown, the value is -1. 
	 */ 
	public long getContentLength()
	{
		return mContentLength;
	}

	
	// -----------------------
	// NON-STATIC MEMBER DATA 
	// -----------------------
	
	/** version
	 */
	private String mVersion;

	/** status code
	 */
	private int mStatusCode;

	/** phrase
	 */
	private String mPhrase;

	/** content length
     * If the content length is unknown, the value is -1. 
	 */
	private long mContentLength = -1;
}
