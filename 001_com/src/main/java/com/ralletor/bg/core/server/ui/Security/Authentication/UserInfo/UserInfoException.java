package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

/**
 * All exceptions thrown from the UserInfo object are transformed to exceptions
 * of type UserInfoException.
 *
 */
public class UserInfoException extends Exception
{
	// resource key supported
	public static final String sBIND_FAILED					= "applications.logon.message.BIND_FAILED";
	/**
	 * The exception message is a resource key, and the parameters fill its %n substitutions.
	 */
	public static final String sVERSION_CONFLICT			= "applications.message.VERSION_CONFLICT";
	/**
	 * Unlike the other constants, this one is plain text rather than a dotted resource key.
	 */
	public static final String sACCESS_DENIED				= "Access forbidden";
	// error messages
	public static final String sFATAL_ERROR					= "applications.logon.message.FATAL_ERROR";
	// logon failure messages
	public static final String sILLEGAL_USER_OR_PASSWORD	= "applications.logon.message.ILLEGAL_USER_OR_PASSWORD";
	public static final String sACCOUNT_DISABLED			= "applications.logon.message.ACCOUNT_DISABLED";
	public static final String sACCOUNT_LOCKED_OUT			= "applications.logon.message.ACCOUNT_LOCKED_OUT";
	public static final String sACCOUNT_EXPIRED				= "applications.logon.message.ACCOUNT_EXPIRED";
	public static final String sPASSWORD_MUST_CHANGE		= "applications.logon.message.PASSWORD_MUST_CHANGE";
	public static final String sLOGON_TYPE_NOT_GRANTED		= "applications.logon.message.LOGON_TYPE_NOT_GRANTED";
	public static final String sNO_SERVER_LICENSE			= "applications.logon.message.NO_SERVER_LICENSE";
	public static final String sLOGON_REFUSED				= "appl.logon.msg.LOGON_REFUSED";
	public static final String sWRONG_VERSION				= "appl.logon.msg.LOGON_WRONG_VERSION";
	public static final String sWRONG_VERSION2				= "appl.logon.msg.WRONG_VERS2";

	/**
	 * Null when the exception was built without parameters.
	 */
	private Object[] iParams = null;

	/**
	 * Constructs a new UserInfoException with no key.
	 */
	public UserInfoException()
	{
		super();
	}

	/**
	 * Constructs a new UserInfoException with the specified key message.
	 *
	 * @param pKey
	 *            the key message (without language specification).
	 */
	public UserInfoException(String pKey)
	{
		super(pKey);
	}

	/**
	 * Constructs a new UserInfoException with a single specified parameter
	 * that is used to format the error message.
	 *
	 * @param pKey
	 *            the key to the error message.
	 * @param pDetails
	 *            the detailed info to be put in the %0 substitution.
	 */
	public UserInfoException(String pKey, Object pDetails)
	{
		super(pKey);
		iParams = new Object[1];
		// A null detail becomes "unknown" so that %0 always has a value.
		iParams[0] = pDetails == null ? "unknown" : pDetails;
	}

	/**
	 * Constructs a new UserInfoException with specified parameters to format the error message.
	 *
	 * @param pKey   the key to the error message.
	 * @param pParam the detailed info to be put in the substitutions.
	 */
	public UserInfoException(String pKey, Object[] pParam)
	{
		super(pKey);
		// The array is stored as given, not copied. A null array leaves getParameters returning
		// null.
		iParams = pParam;
	}

	/**
	 * Get the parameters that are used to format the error message.
	 *
	 * @return an Object array containing the parameters.
	 *         <b>null</b> if there are no parameters.
	 */
	public Object[] getParameters()
	{
		return iParams;
	}

} // eof UserInfoException class
