package com.ralletor.bg.core.server.bgmware;

/** One http request header field (name and value), e.g. the authorization
 * header a BGM_TAuthenticator hands out.
 * toString gives the header line without line end: "name: value".
 */
public class BGM_TBasicHeader
{
	// ----------------
	// NON-STATIC SECTION 
	// ----------------

	/** Constructor
	 *  @param aName header field name, e.g. "Authorization";
	 *  @param aValue header field value, e.g. "Bearer ...".
	 */
	public BGM_TBasicHeader(String aName, String aValue)
	{
		if (aName == null)
		{
			throw new IllegalArgumentException("header name is null");
		}
		mName = aName;
		mValue = aValue;
	}

	/** Returns the header field name
	 */
	public String getName()
	{
		return mName;
	}

	/** Returns the header field value
	 */
	public String getValue()
	{
		return mValue;
	}

	/** Returns the header line "name: value" (no line end)
	 */
	@Override
	public String toString()
	{
		return mName + ": " + (mValue == null ? "" : mValue);
	}


	// -----------------------
	// NON-STATIC MEMBER DATA 
	// -----------------------

	/** header field name
	 */
	private final String mName;

	/** header field value
	 */
	private final String mValue;
}
