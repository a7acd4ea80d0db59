/*
 * Signals a failed user-information or logon step, carrying one of the message constants below
 * plus optional parameters for the message.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

public class UserInfoException extends Exception
{
  /**
   * Constants used as the exception message; most are dotted keys, while sACCESS_DENIED is plain
   * text.
   */
  public static final String sBIND_FAILED = "applications.logon.message.BIND_FAILED";
  public static final String sVERSION_CONFLICT = "applications.message.VERSION_CONFLICT";
  public static final String sACCESS_DENIED = "Access forbidden";
  public static final String sFATAL_ERROR = "applications.logon.message.FATAL_ERROR";
  public static final String sILLEGAL_USER_OR_PASSWORD = "applications.logon.message.ILLEGAL_USER_OR_PASSWORD";
  public static final String sACCOUNT_DISABLED = "applications.logon.message.ACCOUNT_DISABLED";
  public static final String sACCOUNT_LOCKED_OUT = "applications.logon.message.ACCOUNT_LOCKED_OUT";
  public static final String sACCOUNT_EXPIRED = "applications.logon.message.ACCOUNT_EXPIRED";
  public static final String sPASSWORD_MUST_CHANGE = "applications.logon.message.PASSWORD_MUST_CHANGE";
  public static final String sLOGON_TYPE_NOT_GRANTED = "applications.logon.message.LOGON_TYPE_NOT_GRANTED";
  public static final String sNO_SERVER_LICENSE = "applications.logon.message.NO_SERVER_LICENSE";
  public static final String sWRONG_SIGN_IN = "applications.logon.message.WRONG_SIGN_IN";
  public static final String sMAXIMUM_SESSIONS_REACHED = "applications.logon.message.MAXIMUM_SESSIONS_REACHED";
  public static final String sLOGON_REFUSED = "appl.logon.msg.LOGON_REFUSED";
  public static final String sWRONG_VERSION = "appl.logon.msg.LOGON_WRONG_VERSION";
  public static final String sWRONG_VERSION2 = "appl.logon.msg.WRONG_VERS2";
  /**
   * Stays null when one of the first two constructors is used, so callers of getParameters must
   * handle null.
   */
  private Object[] iParams = null;

  public UserInfoException()
  {
  }

  public UserInfoException(String message)
  {
    super(message);
  }

  public UserInfoException(String message, Object parameter)
  {
    super(message);
    this.iParams = new Object[1];
    // A null parameter is stored as "unknown", so this constructor always yields a one-element
    // array with no null entry.
    this.iParams[0] = (parameter != null ? parameter : "unknown");
  }

  public UserInfoException(String message, Object[] parameters)
  {
    super(message);
    // The caller's array is stored as given, so it may be null or contain nulls, and later changes
    // to it show through getParameters.
    this.iParams = parameters;
  }

  public Object[] getParameters()
  {
    // Returns the stored array itself rather than a copy.
    return this.iParams;
  }
}
