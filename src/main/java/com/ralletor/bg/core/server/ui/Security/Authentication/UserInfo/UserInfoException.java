/*
 * Checked exception whose message is normally one of the key constants below, optionally with
 * parameters to fill into it. Most constants are dotted keys like those passed to Loc.translate
 * elsewhere. Callers read the parameters back through getParameters.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

public class UserInfoException extends Exception {

    /**
     * Stays null for the no-argument and message-only constructors, so getParameters can return
     * null.
     */
    private Object[] iParams = null;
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
    public static final String sNOT_REQUIRED_MEMBERSHIP = "applications.logon.message.NOT_REQUIRED_MEMBERSHIP";
    public static final String sLOGON_REFUSED = "appl.logon.msg.LOGON_REFUSED";
    public static final String sWRONG_VERSION = "appl.logon.msg.LOGON_WRONG_VERSION";
    public static final String sWRONG_VERSION2 = "appl.logon.msg.WRONG_VERS2";

    /**
     * Constructs an <code>UserInfoException</code> with no detail message.
     */
    public UserInfoException() {
        super();
    }

    /**
     * Constructs an <code>UserInfoException</code> with the specified
     * detail message.
     *
     * @param s the detail message.
     */
    public UserInfoException(String s) {
        super(s);
    }

    public UserInfoException(String s, Object i_param) {
        super(s);

        iParams = new Object[1];
        // A null single parameter becomes the string "unknown", so this one-element array never
        // holds null.
        if (i_param == null)
            i_param = "unknown";

        iParams[0] = i_param;
    }

    /**
     * The array is stored as given, not copied, and may be null or contain nulls.
     */
    public UserInfoException(String s, Object[] i_params) {
        super(s);
        iParams = i_params;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it are seen by anyone who
     * reads it later.
     */
    public Object[] getParameters() {
        return iParams;
    }
}
