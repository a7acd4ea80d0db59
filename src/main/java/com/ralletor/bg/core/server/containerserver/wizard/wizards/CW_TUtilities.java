package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;

import java.util.Hashtable;

/**
 * Utilities that are consumed by the wizard
 */
public class CW_TUtilities
{
    /**
     * Retrieves the host name out of the specified exception's data
     * 
     * @param   e    The exception to be checked
     * @param   host The original host to connect to
     * @return  The hostname to be used in an UI-info message
     */
    private static String getHost(BG_EException e, String host)
    {
        // An explicit host always wins over the host parsed from the exception data.
        String returnValue = null;
        if (host != null)
        {
            returnValue = host;
        }
        else
        {
            // Expects GetData() to return a Hashtable; anything else throws ClassCastException
            // here.
            String networkResource = (String) ((Hashtable) e.GetData()).get("NetworkResource");
            if (networkResource != null && !networkResource.isEmpty())
            {
                // The Java literal is two backslashes, the UNC prefix, and it must start the
                // string; "srv\data" or "x\\srv" yields null.
                int gotoIndex = networkResource.indexOf("\\\\");
                if (gotoIndex == 0)
                {
                    int slashIndex = gotoIndex + 2;
                    int nextSlash = networkResource.indexOf("\\", slashIndex);
                    // Without a backslash after the host, the rest of the string is the host:
                    // "\\srv" gives "srv", and "\\srv\data" also gives "srv".
                    int lastCharIndex = (nextSlash != -1) ? nextSlash : networkResource.length();
                    returnValue = networkResource.substring(slashIndex, lastCharIndex);
                }
            }
        }
        return returnValue;
    }

    /**
     * Retrieves the share name out of the specified exception's data
     * 
     * @param   e    The exception to be checked
     * @return  The share name to be used in an UI-info message
     */
    private static String getShare(BG_EException e)
    {
        String returnValue = null;
        String networkResource = (String) ((Hashtable) e.GetData()).get("NetworkResource");
        if (networkResource != null && !networkResource.isEmpty())
        {
            int gotoIndex = networkResource.indexOf("\\\\");
            if (gotoIndex == 0)
            {
                int slashIndex = gotoIndex + 2;
                int nextSlash = networkResource.indexOf("\\", slashIndex);
                // The share is everything after the host's backslash, so "\\srv\data\sub" gives
                // "data\sub", while "\\srv" and "\\srv\" give null.
                if (nextSlash != -1)
                {
                    int shareIndex = nextSlash+1;
                    if (shareIndex < networkResource.length())
                    {
                        returnValue = networkResource.substring(shareIndex, networkResource.length());
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Retrieves the account name out of the specified exception's data
     * 
     * @param   e   The exception to be used for checking
     * @return  The account name to be used in an UI-info message
     */
    private static String getAccount(BG_EException e)
    {
        String systemAccount = (String) ((Hashtable) e.GetData()).get("SystemAccount");
        if (systemAccount == null)
        {
            return null;
        }
        int slashIndex = systemAccount.lastIndexOf('\\');
        return systemAccount.substring(slashIndex+1);
    }

    /**
     * Creates an UI-info message for the specified exception
     * 
     * @param   e       The exception to be translated to a user info
     * @param   host    The original host to connect to
     * @return  An UI info message
     */
    public static String exceptionToInfo(Throwable e, String host)
    {
        String returnValue = null;

        if (e instanceof CW_TProxy.CW_EUnknownHostException)
        {
            returnValue = Loc.translate("containerserver.err.inf.COULDNT_FIND", getHost((BG_EException) e, host));
        }
        else if (e instanceof CW_TProxy.CW_EAccessDeniedException)
        {
            CW_TProxy.CW_EAccessDeniedException accessDeniedException = (CW_TProxy.CW_EAccessDeniedException) e;
            String account = getAccount(accessDeniedException);
            String share = getShare(accessDeniedException);
            // With no parsable share, the host-only message is used instead of the share message.
            if (share == null)
            {
                returnValue = Loc.translate("containerserver.err.inf.ACCESS_DENIED_HOST",
                        account, getHost(accessDeniedException, host));
            }
            else
            {
                returnValue = Loc.translate("containerserver.err.inf.ACCESS_DENIED_SHARE",
                        new Object[]{account, getHost(accessDeniedException, host), share});
            }
        }
        else if (e instanceof CW_TProxy.CW_EAccountDisabledException)
        {
            CW_TProxy.CW_EAccountDisabledException accountDisabledException = (CW_TProxy.CW_EAccountDisabledException) e;
            returnValue = Loc.translate("containerserver.err.inf.ACCOUNT_DISABLED",
                    getAccount(accountDisabledException), getHost(accountDisabledException, host));
        }
        else if (e instanceof CW_TProxy.CW_EAccountExpiredException)
        {
            CW_TProxy.CW_EAccountExpiredException accountExpiredException = (CW_TProxy.CW_EAccountExpiredException) e;
            returnValue = Loc.translate("containerserver.err.inf.ACCOUNT_EXPIRED",
                    getAccount(accountExpiredException), getHost(accountExpiredException, host));
        }
        else if (e instanceof CW_TProxy.CW_EAccountLockedOutException)
        {
            CW_TProxy.CW_EAccountLockedOutException accountLockedException = (CW_TProxy.CW_EAccountLockedOutException) e;
            returnValue = Loc.translate("containerserver.err.inf.ACCOUNT_LOCKED_OUT",
                    getAccount(accountLockedException), getHost(accountLockedException, host));
        }
        else if (e instanceof CW_TProxy.CW_ELogonFailureException)
        {
            CW_TProxy.CW_ELogonFailureException logonFailureException = (CW_TProxy.CW_ELogonFailureException) e;
            // This message shows the exception's own text, not the host.
            returnValue = Loc.translate("containerserver.err.inf.LOGON_FAILURE",
                    getAccount(logonFailureException), logonFailureException.GetMessage());
        }
        else
        {
            if (e instanceof BG_EException)
            {
                String msg = ((BG_EException) e).GetMessage();
                if (msg != null)
                {
                    // Matching is case-insensitive only on the message side, so these phrases must
                    // stay lower case.
                    if (msg.toLowerCase().contains("the user's password must be changed before logging on the first time"))
                    {
                        returnValue = Loc.translate("containerserver.err.inf.CHANGE_PWD",
                                getAccount((BG_EException) e), getHost((BG_EException) e, host));
                    }
                    else if (msg.toLowerCase().contains("the network name cannot be found"))
                    {
                        returnValue = Loc.translate("containerserver.err.inf.COULDNT_FIND_SHARE",
                                getShare((BG_EException) e), getHost((BG_EException) e, host));
                    }
                }
            }

            // Also covers a BG_EException whose message matches neither phrase; the result may
            // still be null if getMessage() returns null.
            if (returnValue == null)
            {
                returnValue = e.getMessage();
            }
        }
        return returnValue;
    }

    /**
     * private constructor, prevent instantiation of utilities class
     */
    private CW_TUtilities()
    {

    }
}
