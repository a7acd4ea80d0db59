package com.ralletor.bg.core.server.bgmware;

import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Authenticator that uses a user name and password.
 * In this case the Basic Authentication Header is used and/or the HttpURLConnection Authenticator. 
 */
public class BGM_TPasswordAuthenticator extends BGM_TAuthenticator
{
	// ----------------
	// NON-STATIC SECTION 
	// ----------------
	
	/** Constructor
	 *  @param aRealm https realm protection; not used;
	 *  @param aName server-side user name;
	 *  @param aPassword server-side user password.
	 */
	public BGM_TPasswordAuthenticator(String aRealm, String aName, char[] aPassword)
	{
		mUserName = aName;
		mPassword = aPassword;
		// The header is built once here. It is not recomputed later, even if the password array is
		// changed afterwards.
		String basic = mUserName + ":" + new String(mPassword);
		// Example: name "user" and password "pw" give "user:pw", which is sent as "Basic
		// dXNlcjpwdw==". The UTF-8 bytes are encoded.
		String encoded = "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8));
		mAuthorizationHeader = new BGM_TBasicHeader("Authorization", encoded);
	}
	
	/** {@inheritDoc} 
	 *  @param aRealm https realm protection; not used;
	 */
	@Override
	public BGM_TBasicHeader getAuthorizationHeader(String aRealm)
	{
		// The realm is ignored, so every realm gets the same header.
		return mAuthorizationHeader;
	}

	/** Returns the user name and password.
	 *  @param aRealm https realm protection; not used;
	 */
	public PasswordAuthentication getPasswordAuthentication(String aRealm)
	{
		// The password array held by this object is passed on as it was given to the constructor.
		return new PasswordAuthentication(mUserName,mPassword);
	}
	
	
	// -----------------------
	// NON-STATIC MEMBER DATA 
	// -----------------------
	
	/** server-side user name;
	 */
	private String mUserName;
	
	/** server-side user password;
	 */
	private char[] mPassword;
	
	/** Basic authorization header
	 */
	private BGM_TBasicHeader mAuthorizationHeader;
}
