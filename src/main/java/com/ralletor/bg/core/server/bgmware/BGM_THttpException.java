package com.ralletor.bg.core.server.bgmware;

/** Http exception carrying the status code, phrase and response.
 */
public class BGM_THttpException extends RuntimeException 
{
	// ----------------
	// NON-STATIC SECTION 
	// ----------------


	/** Constructor
	 */
	public BGM_THttpException(int aStatusCode, String aPhrase, String aResponse)
	{
		// The message looks like "Http status code: 404 Not Found", then a newline and the
		// response body. A null phrase or response shows as "null".
		super("Http status code: " + aStatusCode + " " + aPhrase + "\n" + aResponse); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		mStatusCode = aStatusCode;
		mPhrase = aPhrase;
		mResponse = aResponse;
	}
	
	/** Returns the status code
	 */ 
	public int getStatusCode() 
	{
		return mStatusCode;
	}

	/** Returns the phrase
	 */
	public String getPhrase() 
	{
		return mPhrase;
	}

	/** Returns the response
	 */
	public String getResponse() 
	{
		return mResponse;
	}

	
	// -----------------------
	// NON-STATIC MEMBER DATA 
	// -----------------------
	
	/** status code
     * @see #getStatusCode()
	 */
	private int mStatusCode;
	
	/** phrase
     * @see #getPhrase()
	 */
	private String mPhrase;
	
	/** response
     * @see #getResponse()
	 */
	private String mResponse;

}
