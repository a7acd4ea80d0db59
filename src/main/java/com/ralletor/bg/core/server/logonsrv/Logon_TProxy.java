package com.ralletor.bg.core.server.logonsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The client proxy to the logon server.
 */
public class Logon_TProxy
{

    /**
     * Compared with GetSubClassName() of a caught BG_EException to decide whether a re-logon and
     * retry are worth trying.
     */
    private static final String sNotLoggedOn = "BG_ENotLoggedOn";

    /**
     * Treated like sNotLoggedOn, but only in getCurrentIDEx.
     */
    private static final String sNoSuchUser = "BG_ENoSuchUser";

    private static final int sTimeOut = 15000;


    /**
     * LogonServer exception
     */
    public static class BG_ELogonServerException extends BG_EException
    {

        private static final long serialVersionUID = 8967048423473456281L;


        @Override
        public void BG_Pack(BG_IOutputStream pStrm) throws IOException
        {
            // Header and trailer carry the parent class name and wrap the parent's data; BG_UnPack
            // must extract them in exactly this order or the stream falls out of step.
            pStrm.InsertClassHeader(BG_EException.class.getSimpleName());
            super.BG_Pack(pStrm);
            pStrm.InsertClassTrailer(BG_EException.class.getSimpleName());

        }


        @Override
        public void BG_UnPack(BG_IInputStream pStrm) throws IOException
        {
            // Mirrors BG_Pack: header, parent data, trailer, all with the same class name.
            pStrm.ExtractClassHeader(BG_EException.class.getSimpleName());
            super.BG_UnPack(pStrm);
            pStrm.ExtractClassTrailer(BG_EException.class.getSimpleName());
        }
    }

    /**
     * Could not create user exception
     */
    public static class BG_ECouldNotCreateUser extends BG_ELogonServerException
    {


        public BG_ECouldNotCreateUser()
        {
            // The sub-class name is the simple class name; server errors are told apart by
            // comparing this string, so renaming the class changes what is matched.
            SetSubClassName(BG_ECouldNotCreateUser.class.getSimpleName());

        }


        @Override
        public void BG_Pack(BG_IOutputStream pStrm) throws IOException
        {
            // Each level adds its own header and trailer around the parent's, so a packed
            // BG_ECouldNotCreateUser nests a BG_ELogonServerException frame around a BG_EException
            // frame.
            pStrm.InsertClassHeader(BG_ELogonServerException.class.getSimpleName());
            super.BG_Pack(pStrm);
            pStrm.InsertClassTrailer(BG_ELogonServerException.class.getSimpleName());

        }


        @Override
        public void BG_UnPack(BG_IInputStream pStrm) throws IOException
        {
            // Must mirror BG_Pack, outer BG_ELogonServerException frame first.
            pStrm.ExtractClassHeader(BG_ELogonServerException.class.getSimpleName());
            super.BG_UnPack(pStrm);
            pStrm.ExtractClassTrailer(BG_ELogonServerException.class.getSimpleName());
        }
    }

    /**
     * Could not delete user exception
     */
    public static class BG_ECouldNotDeleteUser extends BG_ELogonServerException
    {

        public BG_ECouldNotDeleteUser()
        {
            // Same naming rule as BG_ECouldNotCreateUser: the simple class name identifies the
            // error.
            SetSubClassName(BG_ECouldNotDeleteUser.class.getSimpleName());

        }


        @Override
        public void BG_Pack(BG_IOutputStream pStrm) throws IOException
        {
            // Same nesting as BG_ECouldNotCreateUser: this frame wraps the BG_EException frame
            // written by the parent.
            pStrm.InsertClassHeader(BG_ELogonServerException.class.getSimpleName());
            super.BG_Pack(pStrm);
            pStrm.InsertClassTrailer(BG_ELogonServerException.class.getSimpleName());

        }


        @Override
        public void BG_UnPack(BG_IInputStream pStrm) throws IOException
        {
            // Must mirror BG_Pack, outer frame first.
            pStrm.ExtractClassHeader(BG_ELogonServerException.class.getSimpleName());
            super.BG_UnPack(pStrm);
            pStrm.ExtractClassTrailer(BG_ELogonServerException.class.getSimpleName());
        }
    }

    private BGM_TClient iSrv;

    private String iAppName;

    private String iUserName;

    private String iPassWord;

    private String iSessionId;


    /**
     * Constructor. Connects with one attempt.
     * @param pLogonHost host to connect to
     * @exception Exception indicates the connection failed
     */
    public Logon_TProxy(String pLogonHost) throws Exception
    {
        // One connect attempt, with local port 0.
        this(pLogonHost, 1, 0);
    }


    /**
     * Constructor.
     * @param pLogonHost host to connect to
     * @param aNrOfAttemps The number of connect attempts
     * @param pLocalPort the port to connect from
     * @exception Exception indicates the connection failed
     */
    public Logon_TProxy(String pLogonHost, int aNrOfAttemps, int pLocalPort) throws Exception
    {
        this.iSrv = new BGM_TClient();
        // The attempt count must be set before Reconnect, the call that uses it.
        this.iSrv.SetConnectAttempts(aNrOfAttemps);
        iSrv.SetConnectionAddress(pLogonHost, "LogonServer", 0, pLocalPort);
        this.iSrv.Reconnect();
    }


    /**
     * Constructor.
     * @param pLogonHost host to connect to
     * @param pReconnect Do we want to connect right away
     * @exception Exception indicates the connection failed
     */
    public Logon_TProxy(String pLogonHost, boolean pReconnect) throws Exception
    {
        this.iSrv = new BGM_TClient();
        this.iSrv.SetConnectionAddress(pLogonHost, "LogonServer");
        // With false no connection is made here.
        if (pReconnect)
        {
            this.iSrv.Reconnect();
        }
    }


    /**
     * Constructor.
     * @param pSrv BGM_TClient
     */
    public Logon_TProxy(BGM_TClient pSrv)
    {
        // The given client is used as is, not copied.
        this.iSrv = pSrv;
    }


    /**
     * Cancels the connection (i.e. the caller will have to reconnect etc).
     */
    public void CancelConnection()
    {
        // Any later call needs the connection set up again first.
        iSrv.CancelConnection();
    }


    /**
     * Get the host we're contacting
     * @return String the host name
     */
    public String GetHost()
    {
        return iSrv.GetHost();
    }


    /**
     * Is the server tunneling?
     * @return boolean
     */
    public boolean IsTunnelingEnabled()
    {
        return iSrv.isTunnelingEnabled();
    }


    /**
     * Gets the peer certificates associated with the LogonServer.
     * @return array of certificates
     * @exception SSLPeerUnverifiedException if the peer is not verified
     */
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
    {
        return iSrv.getPeerCertificates();
    }


    /**
     * FillIn the user information for when a user is unknown to GMC
     * @return User info
     * @throws Exception indicates a processing exception retrieving the current ID
     */
    public BG_TUserInfo getCurrentID() throws Exception
    {
        // Wildcards for account, domain and group.
        return getCurrentIDEx("*", "*", "*");
    }


    /**
     * FillIn the user information for when a user is unknown to GMC
     * @param pAccountName accountname used for getting the BGUser
     * @param pWindowsDomain Windows domain name
     * @param pWindowsGroup Windows group name
     * @return User info
     * @throws Exception indicates a processing exception retrieving the current ID
     */
    public BG_TUserInfo getCurrentIDEx(String pAccountName, String pWindowsDomain, String pWindowsGroup) throws Exception
    {

        // Stays null if the loop ends without a successful call.
        BG_TUserInfo ret = null;

        for (int i = 0; i < 2; ++i)
        {
            try
            {
                // At most two calls are made; a "not logged on" or "no such user" failure triggers
                // ReLogon and one retry, and any other BG_EException, or a failed ReLogon, is
                // rethrown unchanged.
                ret = (BG_TUserInfo) iSrv.RPC("CurrentID", new Object[] { pAccountName, pWindowsDomain,
                                pWindowsGroup, "*", "*", iSessionId });
            }
            catch (BG_EException e)
            {
                if (sNotLoggedOn.equals(e.GetSubClassName()))
                {
                    // Not logged on anymore >> Log on again...
                    if (ReLogon())
                    {
                        continue;
                    }

                    throw e;
                }

                if (sNoSuchUser.equals(e.GetSubClassName()))
                {
                    // No such user >> Log on again...
                    if (ReLogon())
                    {
                        continue;
                    }

                    throw e;
                }
                throw e;
            }
            // Leaves the loop after a successful call so the RPC is not sent a second time.
            break;
        }
        return ret;
    }


    /**
     * Authenticate a user
     * @return BG_TUserInfo
     * @param pName name to log on with
     * @param pPwd password
     * @exception Exception indicates a processing exception retrieving the Authenticated ID
     */
    public BG_TUserInfo authenticate(String pName, String pPwd) throws Exception
    {
        // Stored before the RPC, so ReLogon uses these values even when this call fails; a null
        // password throws NullPointerException at toCharArray after both fields were set.
        iUserName = pName;
        iPassWord = pPwd;

        // The password goes over the wire as a char array.
        return (BG_TUserInfo) iSrv.RPC(15000, "Authenticate", new Object[] { pName, pPwd.toCharArray() });
    }


    /**
     * Log on
     * @return the user info
     * @param pName name to log on with
     * @param pPwd password
     * @exception Exception indicates a processing exception retrieving the Authenticated ID
     */
    public BG_TUserInfo logon(String pName, String pPwd) throws Exception
    {
        // Stored before the call for ReLogon, as in authenticate.
        iUserName = pName;
        iPassWord = pPwd;

        return (BG_TUserInfo) iSrv.RPC(15000, "Logon", new Object[] { pName, pPwd.toCharArray() });
    }


    /**
     * Log on with account name, windows domain and windows group
     * @param pName name to log on with
     * @param pPwd password
     * @param pAccountName account name to
     * @param pWindowsDomain
     * @param pWindowsGroup
     * @return the user info
     * @throws Exception
     */
    public BG_TUserInfo logonEx(String pName, String pPwd, String pAccountName, String pWindowsDomain,
                    String pWindowsGroup) throws Exception
    {
        // Stored before the call for ReLogon; the account, domain and group given here are not
        // kept, so ReLogon uses its own values.
        iUserName = pName;
        iPassWord = pPwd;

        return (BG_TUserInfo) iSrv.RPC(15000, "Logon", new Object[] { pName, pPwd.toCharArray(), pAccountName,
                        pWindowsDomain, pWindowsGroup });
    }


    /**
     * Log on with account name, windows domain, windows group, authentication host and terminal name
     * @param pName name to log on with
     * @param pPwd password
     * @param pAccountName account name to
     * @param pWindowsDomain
     * @param pWindowsGroup
     * @param pAuthenticationHost
     * @param pTerminalName
     * @return the user info
     * @throws Exception
     */
    public BG_TUserInfo logonEx2(String pName, String pPwd, String pAccountName, String pWindowsDomain, String pWindowsGroup,
                    String pAuthenticationHost, String pTerminalName) throws Exception
    {
        iUserName = pName;
        iPassWord = pPwd;
        // Map form of a request: "M" holds the method name and P1 to P7 hold the arguments in
        // position order. Hashtable rejects null values, so any null argument throws
        // NullPointerException before anything is sent.
        Hashtable<Object, Object> lTMSG = new Hashtable<>(8);

        lTMSG.put("M", "Logon");
        lTMSG.put("P1", pName);
        lTMSG.put("P2", pPwd.toCharArray());
        lTMSG.put("P3", pAccountName);
        lTMSG.put("P4", pWindowsDomain);
        lTMSG.put("P5", pWindowsGroup);
        lTMSG.put("P6", pAuthenticationHost);
        lTMSG.put("P7", pTerminalName);

        return (BG_TUserInfo) iSrv.RPC(15000, lTMSG);
    }


    /**
     * Log on with a session; the session id is kept for later calls
     * @param pName name to log on with
     * @param pPwd password
     * @param pAccountName account name to
     * @param pWindowsDomain
     * @param pWindowsGroup
     * @return the result list, whose first element is the session id
     * @throws Exception
     */
    public List<Object> logonSession(String pName, String pPwd, String pAccountName, String pWindowsDomain, String pWindowsGroup)
                    throws Exception
    {
        iUserName = pName;
        iPassWord = pPwd;

        // Same map form as logonEx2; P6 and P7 are wildcards, P8 is TRUE and P9 is the local host
        // address. A null argument throws NullPointerException, and an unresolvable local host
        // throws before the call.
        Hashtable<Object, Object> lTMSG = new Hashtable<>(8);

        lTMSG.put("M", "Logon");
        lTMSG.put("P1", pName);
        lTMSG.put("P2", pPwd.toCharArray());
        lTMSG.put("P3", pAccountName);
        lTMSG.put("P4", pWindowsDomain);
        lTMSG.put("P5", pWindowsGroup);
        lTMSG.put("P6", "*");
        lTMSG.put("P7", "*");
        lTMSG.put("P8", Boolean.TRUE);
        lTMSG.put("P9", InetAddress.getLocalHost().getHostAddress());

        List<Object> retVal = (List<Object>) iSrv.RPC(15000, lTMSG);
        // The first element of the result is kept as the session id that later calls send and that
        // ReLogon uses to choose the session path.
        iSessionId = (String) retVal.get(0);
        return retVal;
    }


    /**
     * Log off a session initialized using logonSession
     * @throws Exception
     */
    public void logoffSession() throws Exception
    {
        // Sends the id kept by logonSession; the field keeps its value after this call.
        iSrv.RPC("Logoff", new Object[] {
                        iSessionId
        });
    }


    /**
     * Try to log on again ...
     * @return true if success
     */
    private boolean ReLogon()
    {
        // Used only by the retry loops; returns false rather than throwing, so the caller rethrows
        // the original server exception.
        boolean ret = false;

        // Credentials exist only after authenticate, logon, logonEx, logonEx2 or logonSession has
        // run; without them there is nothing to retry with.
        if (iUserName == null || iPassWord == null)
        {
            return false;
        }

        // A kept session id means the earlier logon went through logonSession, so a new session is
        // opened with wildcard account, domain and group, and iSessionId is replaced for the
        // retried call.
        if (iSessionId != null)
        {
            try
            {
                Hashtable<Object, Object> lTMSG = new Hashtable<>(8);

                lTMSG.put("M", "Logon");
                lTMSG.put("P1", iUserName);
                lTMSG.put("P2", iPassWord.toCharArray());
                lTMSG.put("P3", "*");
                lTMSG.put("P4", "*");
                lTMSG.put("P5", "*");
                lTMSG.put("P6", "*");
                lTMSG.put("P7", "*");
                lTMSG.put("P8", Boolean.TRUE);
                lTMSG.put("P9", InetAddress.getLocalHost().getHostAddress());

                // The first element of the result is the new session id; the retried RPC reads
                // iSessionId again, so it sends the replaced value.
                List<Object> retVal = (List<Object>) iSrv.RPC(15000, lTMSG);
                iSessionId = (String) retVal.get(0);
                ret = true;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                System.out.println("Logon failed for " + iUserName + " : " + t.getMessage());
            }
            return ret;
        }

        // Without a session the plain two-argument Logon is repeated with the stored name and
        // password.
        try
        {
            iSrv.RPC(15000, "Logon", new Object[] { iUserName, iPassWord.toCharArray() });
            ret = true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.out.println("Logon failed for " + iUserName + " : " + t.getMessage());
        }
        return ret;

    }


    /**
     * Get all connection information
     * @return GMC connection server specific information
     * @throws Exception
     */
    public Hashtable<String, Map<String, Map<String, Object>>> GetConnections() throws Exception
    {
        return GetConnections(false);
    }


    /**
     * Get all connection information
     * @return GMC connection server specific information
     * @throws Exception
     */
    public Hashtable<String, Map<String, Map<String, Object>>> GetConnections(boolean pAsIp) throws Exception
    {
        // pAsIp picks IP addresses over machine names, as in connectionsAsIP and connections.
        return (Hashtable<String, Map<String, Map<String, Object>>>) iSrv.RPC(15000, "GetConnections", new Object[] {
                        Boolean.valueOf(pAsIp)
        });
    }


    /**
     * Get ALL user information
     * @return BG_TList the list
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public BG_TList<BG_TUserInfo> users() throws Exception
    {
        return ((BG_TList<BG_TUserInfo>) iSrv.RPC(15000, "GetUsers"));
    }


    /**
     * Get active user information
     * @return BG_TList the list
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public BG_TList<BG_TUserInfo> activeUsers() throws Exception
    {
        return ((BG_TList<BG_TUserInfo>) iSrv.RPC(15000, "GetActiveUsers"));
    }


    /**
     * Get ALL BGUSers
     * @return the list of BG_TUserInfo
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public BG_TList<BG_TUserInfo> GetBGUsers() throws Exception
    {
        return ((BG_TList<BG_TUserInfo>) iSrv.RPC(15000, "GetBGUsers"));
    }


    /**
     * Get ALL BGAdmins
     * @return the list of BG_TUserInfo
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public BG_TList<BG_TUserInfo> GetBGAdmins() throws Exception
    {
        return ((BG_TList<BG_TUserInfo>) iSrv.RPC(15000, "GetBGAdmins"));
    }


    /**
     * Get the user for a name
     * @return the info
     * @throws Exception
     */
    public BG_TUserInfo GetUserFor(String pTName) throws Exception
    {
        return (BG_TUserInfo) iSrv.RPC(15000, "GetUserFor", new Object[] {
                        pTName
        });
    }


    /**
     * Get the user for a windows username and domainname
     * @return the info
     * @throws Exception
     */
    public BG_TUserInfo GetUserFor(String pTName, String pDomainName) throws Exception
    {
        return (BG_TUserInfo) iSrv.RPC(15000, "GetUserFor", new Object[] {
                        pTName, pDomainName
        });
    }


    /**
     * See if a user is an administrator of the system
     * @return true if administrator. false if not or on timeout
     * @exception Exception indicates result unknown
     */
    public boolean IsAdministrator() throws Exception
    {
        boolean ret = false;

        for (int i = 0; i < 2; ++i)
        {
            try
            {
                // Sends the session id, which is null unless logonSession ran.
                ret = ((Boolean) iSrv.RPC(15000, "IsAdministrator", new Object[] {
                                iSessionId
                })).booleanValue();
                return ret;
            }
            catch (BG_EException e)
            {
                // Only "not logged on" leads to a re-logon and a retry; every other server error
                // propagates.
                if (sNotLoggedOn.equals(e.GetSubClassName()))
                {
                    // Not logged on anymore >> Log on again...
                    if (ReLogon())
                    {
                        continue;
                    }

                    throw e;
                }
                throw e;
            }
            catch (InterruptedIOException e)
            {
                // A timeout is answered with false instead of an exception.
                System.out.println("Logon_TProxy:IsAdministrator timed out: assuming false");
                // Pushes the counter past the loop bound so no retry follows a timeout.
                i = 100; // don't try again
            }
        }

        return ret;
    }


    /**
     * See if a user has access to the AccessRight pTName.
     * @return true if access granted. false if not or on timeout
     * @param pTName name of access right
     * @exception Exception indicates the request failed
     */
    public boolean HasAccessRight(String pTName) throws Exception
    {
        boolean ret = false;

        for (int i = 0; i < 2; ++i)
        {
            try
            {
                // Sends the access right name together with the session id, null unless
                // logonSession ran.
                ret = ((Boolean) iSrv.RPC(15000, "HasAccessRight", new Object[] {
                                pTName, iSessionId
                })).booleanValue();
                return ret;
            }
            catch (BG_EException e)
            {
                if (sNotLoggedOn.equals(e.GetSubClassName()))
                {
                    // Not logged on anymore >> Log on again...
                    if (ReLogon())
                    {
                        continue;
                    }

                    throw e;
                }
                throw e;
            }
            catch (InterruptedIOException e)
            {
                System.out.println("Logon_TProxy:HasAccessRight for " + pTName + " timed out: assuming false");
                // Ends the loop after a timeout; false is returned.
                i = 100; // don't try again
            }
        }

        return ret;
    }


    /**
     * Get the granted roles for a UAR
     * @param pUARName UAR you want the roles of
     * @return list of String
     * @throws Exception
     */
    public BG_TList<String> GetGrantedRoles(String pUARName) throws Exception
    {
        return (BG_TList<String>) iSrv.RPC("GetGrantedRoles", new Object[] {
                        pUARName
        });
    }


    /**
     * Get the granted users of a role
     * @param pRole role you want to granted users
     * @return BG_TUserInfo's for all the granted users of the role
     * @throws Exception
     */
    public BG_TList<BG_TUserInfo> GetGrantedUsers(String pRole) throws Exception
    {
        return (BG_TList<BG_TUserInfo>) iSrv.RPC("GetGrantedUsers", new Object[] {
                        pRole
        });
    }


    /**
     * Get the granted UAR's for a user
     * @param pInfo BG_TUserInfo to get the granted UAR's for
     * @return the granted UAR names
     * @throws Exception
     */
    public BG_TList<String> GetGrantedUARs(BG_TUserInfo pInfo) throws Exception
    {

        return (BG_TList<String>) iSrv.RPC("GetGrantedUARs", pInfo);
    }


    /**
     * Save granted users for a role
     * @param pRole rolename you want to save the users for
     * @param pInfo the BG_TUserInfo-es to save
     * @return always true
     * @throws Exception
     */
    public boolean SaveGrantedUsers(String pRole, BG_TList<BG_TUserInfo> pInfo) throws Exception
    {
        // Retries once after a re-logon, like IsAdministrator, but a timeout is not caught here.
        for (int i = 0; i < 2; ++i)
        {
            try
            {
                iSrv.RPC("SaveGrantedUsers", new Object[] {
                                pRole, pInfo, iSessionId
                });

            }
            catch (BG_EException e)
            {
                if (sNotLoggedOn.equals(e.GetSubClassName()))
                {
                    // Not logged on anymore >> Log on again...
                    if (ReLogon())
                    {
                        continue;
                    }

                    throw e;
                }

                throw e;
            }
            break;
        }

        // Success is only ever reported as true; every failure arrives as an exception.
        return true;

    }


    /**
     * See if you can access a FlexLM product
     * @return true if access granted. false if not, on timeout
     * @param pFeature name of product
     * @exception Exception indicates the request failed
     */
    public boolean FlexInfo(String pFeature) throws Exception
    {
        boolean ret = false;

        try
        {
            // A longer timeout than the 15000 ms used elsewhere; only a timeout turns into false,
            // and other failures propagate.
            ret = ((Boolean) iSrv.RPC(120000, "FlexInfo", new Object[] {
                            pFeature
            })).booleanValue();
        }
        catch (InterruptedIOException e)
        {
            System.out.println("Logon_TProxy:FlexInfo for " + pFeature + " timed out: assuming false");
            ret = false;
        }

        return (ret);
    }


    /**
     * See if you can access several FlexLM products in one request.
     * @return a vector of true/false.
     * @param pFeatures names of products
     * @exception Exception indicates the request failed
     */
    public Vector<Boolean> FlexInfos(Vector<String> pFeatures) throws Exception
    {
        Vector<Boolean> ret = (Vector<Boolean>) iSrv.RPC(120000, "FlexInfos", new Object[] {
                        pFeatures
        });

        // One answer per requested feature is expected; any other count is rejected rather than
        // returned.
        if (ret.size() != pFeatures.size())
        {
            throw (new RuntimeException("FlexInfos returning " + ret.size() + " licenses when " + pFeatures.size()
                            + " were requested"));
        }

        return (ret);
    }


    /**
     * Get the application name
     * @return The application name
     */
    public String GetApplicationName()
    {
        return (iAppName);
    }


    /**
     * Set the application name
     * @param pName Name of application to put in the user table
     * @return true if no error
     * @exception Exception indicates the request failed
     */
    public boolean SetApplicationName(String pName) throws Exception
    {
        // Stored before the RPC, so GetApplicationName returns the new name even when the call
        // fails.
        iAppName = pName;
        return ((Boolean) iSrv.RPC("SetApplicationName", new Object[] {
                        iAppName, iSessionId
        })).booleanValue();
    }


    /**
     * Get a list of names of the machines on which user(s) are logged in to GMC
     * @see #connectionsAsIP() connectionsAsIP
     * @return Hashtable containing all machine names
     * @exception Exception indicates the request failed
     */
    public Hashtable connections() throws Exception
    {
        // Same request as GetConnections(false).
        return (Hashtable) iSrv.RPC(15000, "GetConnections", new Object[] {
                        Boolean.FALSE
        });
    }


    /**
     * Get a list of all the IP Addresses of the machines on which user(s) are logged in to GMC
     * @see #connections() connections
     * @return Hashtable containing all IP Addresses
     * @exception Exception indicates the request failed
     */
    public Hashtable connectionsAsIP() throws Exception
    {
        // Same request as GetConnections(true).
        return (Hashtable) iSrv.RPC(15000, "GetConnections", new Object[] {
                        Boolean.TRUE
        });
    }


    /**
     * Call to indicate that no new logons are allowed.
     * @return true if no error
     * @exception Exception indicates the request failed
     */
    public boolean RefuseLogon() throws Exception
    {
        return ((Boolean) iSrv.RPC("RefuseLogon")).booleanValue();
    }


    /**
     * Call to indicate that logons are allowed.
     * @return true if no error
     * @exception Exception indicates the request failed
     */
    public boolean AllowLogon() throws Exception
    {
        return ((Boolean) iSrv.RPC("AllowLogon")).booleanValue();
    }


    /**
     * Can you logon?
     * @return boolean true if can logon
     * @exception Exception indicates the request failed
     */
    public boolean CanLogon() throws Exception
    {
        return ((Boolean) iSrv.RPC("CanLogon")).booleanValue();
    }


    /**
     * Allocate a pilot connection
     * @return true if access granted. false if not, or on timeout
     * @exception Exception indicates the request failed
     */
    public boolean AllocPilot() throws Exception
    {
        boolean value;
        try
        {
            // A timeout turns into false; other failures propagate.
            value = ((Boolean) iSrv.RPC(15000, "AllocPilot", new Object[] {
                            iSessionId
            }));
        }
        catch (InterruptedIOException e)
        {
            System.out.println("Logon_TProxy:AllocPilot timed out: assuming false");
            value = false;
        }

        return (value);
    }


    /**
     * Allocate a shuttle connection
     * @return true if access granted. false if not, or on timeout
     * @exception Exception indicates the request failed
     */
    public boolean AllocShuttle() throws Exception
    {
        boolean value;

        try
        {
            // A timeout turns into false; other failures propagate.
            value = ((Boolean) iSrv.RPC(15000, "AllocShuttle", new Object[] {
                            iSessionId
            })).booleanValue();
        }
        catch (InterruptedIOException e)
        {
            System.out.println("Logon_TProxy:AllocShuttle timed out: assuming false");
            value = false;
        }

        return (value);
    }


    /**
     * Allocate a feature
     * @return true if access granted. false if not, or on timeout
     * @param pFeature feature to test
     * @exception Exception indicates the request failed
     */
    public boolean FlexAlloc(String pFeature) throws Exception
    {
        boolean value;
        try
        {
            // Sends the feature and the session id; only a timeout turns into false.
            value = ((Boolean) iSrv.RPC(15000, "FlexAlloc", new Object[] {
                            pFeature, iSessionId
            })).booleanValue();
        }
        catch (InterruptedIOException e)
        {
            System.out.println("Logon_TProxy:FlexAlloc for " + pFeature + " timed out: assuming false");
            value = false;
        }

        return (value);
    }


    /**
     * Free a feature
     * @return true if deallocated. false if not, or on timeout
     * @exception Exception indicates the request failed
     */
    public boolean FlexFree(String pFeature) throws Exception
    {
        boolean value;
        try
        {
            // Sends the feature and the session id; only a timeout turns into false.
            value = ((Boolean) iSrv.RPC(15000, "FlexFree", new Object[] {
                            pFeature, iSessionId
            })).booleanValue();
        }
        catch (InterruptedIOException e)
        {
            System.out.println("Logon_TProxy:FlexFree for " + pFeature + " timed out: assuming false");
            value = false;
        }

        return (value);
    }


    /**
     * Insert a Role object
     * @param r role name
     * @return whether the role was added
     * @exception Exception indicates problems adding the role
     */
    public boolean AddRole(String r) throws Exception
    {
        return ((Boolean) iSrv.RPC("AddRole", new Object[] {
                        r
        })).booleanValue();
    }


    /**
     * Insert a Role object
     * @param r role name
     * @param o role "userrights"
     * @return whether the role was inserted
     * @exception Exception problems inserting the role
     */
    public boolean AddRole(String r, Hashtable<String, Object> o) throws Exception
    {
        return ((Boolean) iSrv.RPC("AddRole", new Object[] {
                        r, o
        })).booleanValue();
    }


    /**
     * Delete a Role object
     * @return whether the Role was removed
     * @param r role name
     * @exception Exception indicates problems deleting the role
     */

    public boolean DeleteRole(String r) throws Exception
    {
        return ((Boolean) iSrv.RPC("DeleteRole", new Object[] {
                        r
        })).booleanValue();
    }


    /**
     * Get a list of possible roles
     * @return String[] the list of roles, empty on error.
     */

    public String[] GetRoles()
    {
        try
        {
            @SuppressWarnings("unchecked")
            BG_TList<String> sres = (BG_TList<String>) iSrv.RPC("GetRoles");

            // The array is sized from the list, so an empty list gives an empty array.
            String[] res = new String[sres.size()];
            int c = 0;
            Enumeration<String> elements = sres.elements();
            while (elements.hasMoreElements())
            {
                res[c++] = elements.nextElement();
            }

            return res;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new String[0];
        }
    }


    /**
     * Get the access rights defined for that role
     * @param r Role to get the UARs of
     * @exception Exception indicates problems while getting UARs
     * @return String[] array with the UAR names
     */

    public String[] GetAccessRightsForRole(String r) throws Exception
    {

        @SuppressWarnings("unchecked")
        BG_TList<String> sres = (BG_TList<String>) iSrv.RPC("GetAccessRightsForRole", new Object[] {
                        r
        });
        // Copied in enumeration order; an empty list gives an empty array.
        String[] res = new String[sres.size()];
        int c = 0;
        Enumeration<String> elements = sres.elements();
        while (elements.hasMoreElements())
        {
            res[c++] = elements.nextElement();
        }

        return res;
    }


    /**
     * Get the users for a role
     * @param r Role name to get the users of
     * @exception Exception indicates problem getting users for a role
     * @return BG_TUserInfo[] the list of users
     */
    public BG_TUserInfo[] GetUsersForRole(String r) throws Exception
    {
        @SuppressWarnings("unchecked")
        BG_TList<BG_TUserInfo> sres = (BG_TList<BG_TUserInfo>) iSrv.RPC("GetUsersForRole", new Object[] {
                        r
        });
        // Copied in enumeration order; an empty list gives an empty array.
        BG_TUserInfo[] bgui = new BG_TUserInfo[sres.size()];

        int c = 0;
        Enumeration<BG_TUserInfo> elements = sres.elements();
        while (elements.hasMoreElements())
        {
            bgui[c++] = elements.nextElement();
        }

        return bgui;
    }


    /**
     * Get a dump of role infos
     * @param rn The role
     * @exception Exception indicates a problem getting the Role
     * @return dump from GetRole, or null if the result is not a Hashtable
     */
    public Hashtable GetRole(String rn) throws Exception
    {
        Object res = iSrv.RPC("GetRole", new Object[] {
                        rn
        });

        // Any other kind of result, including null, gives null rather than a ClassCastException.
        if (res instanceof Hashtable)
        {
            return (Hashtable) res;
        }
        return null;

    }


    /**
     * Get a dump of uar infos
     * @exception Exception indicates a problem getting UAR info
     * @return dump from DumpUAR
     */
    public Hashtable GetAllUARInfo() throws Exception
    {
        return (Hashtable) iSrv.RPC("DumpUAR");
    }


    /**
     * Get a dump of roles infos
     * @exception Exception indicates a problem getting role info
     * @return dump from DumpRoles
     */
    public Hashtable GetAllRoleInfo() throws Exception
    {
        return (Hashtable) iSrv.RPC("DumpRoles");
    }


    /**
     * Get the roles for a user
     * @param u BG_TUserInfo
     * @return list of roles for the user
     * @exception Exception indicates a problem getting roles
     */
    public String[] GetRolesForUser(BG_TUserInfo u) throws Exception
    {
        @SuppressWarnings("unchecked")
        BG_TList<String> sres = (BG_TList<String>) iSrv.RPC("GetRolesForUser", u);
        // Copied in enumeration order; an empty list gives an empty array.
        String[] bgui = new String[sres.size()];

        int c = 0;
        Enumeration<String> elements = sres.elements();
        while (elements.hasMoreElements())
        {
            bgui[c++] = elements.nextElement();
        }

        return bgui;
    }


    /**
     * Add a right to a Role
     * @param r Role
     * @param right AccessRight
     * @return true if role inserted OK
     * @exception Exception indicates a problem adding access rights
     */
    public boolean AddAccessRightToRole(String r, String right) throws Exception
    {
        return ((Boolean) iSrv.RPC("AddAccessRightToRole", new Object[] {
                        r, right
        })).booleanValue();
    }


    /**
     * Remove a right from a Role
     * @param r Role
     * @param right AccesRight
     * @return true if removed OK
     * @exception Exception indicates a problem while removing the access right
     */
    public boolean RemoveAccessRightFromRole(String r, String right) throws Exception
    {
        return ((Boolean) iSrv.RPC("RemoveAccessRightFromRole", new Object[] {
                        r, right
        })).booleanValue();
    }


    /**
     * Add a User to a Role
     * @param r Role
     * @param u BG_TUserInfo
     * @return whether the operation completed OK
     * @exception Exception indicates a problem when adding users to roles
     */
    public boolean AddUserToRole(String r, BG_TUserInfo u) throws Exception
    {
        return ((Boolean) iSrv.RPC("AddUserToRole", new Object[] {
                        r, u
        })).booleanValue();
    }


    /**
     * Remove a User from a Role
     * @param u BG_TUserInfo
     * @param r Role
     * @return whether the operation completed OK
     * @exception Exception indicates a problem when removing users from roles
     */
    public boolean RemoveUserFromRole(String r, BG_TUserInfo u) throws Exception
    {
        return ((Boolean) iSrv.RPC("RemoveUserFromRole", new Object[] {
                        r, u
        })).booleanValue();
    }


    /**
     * Try to create the windows user on the host it is logged on
     * @param pUserName name of the user to be created
     * @param pPassWord password of the user
     * @param pMustChangePassWord Does user hafta change his password?
     * @return the info of the created user
     * @exception Exception indicates a problem creating the windows user
     */
    public BG_TUserInfo CreateWindowsUser(String pUserName, String pPassWord, boolean pMustChangePassWord)
                    throws BG_ECouldNotCreateUser, Exception
    {
        // The user name fills both the fourth and fifth slots, which CreateWindowsUserEx fills
        // with domain and group.
        return (BG_TUserInfo) iSrv.RPC("CreateWindowsUser", new Object[] { 
                        pUserName, pPassWord, Boolean.valueOf(pMustChangePassWord), pUserName, pUserName });
    }


    /**
     * Try to create the windows user on the host it is logged on
     * @param pUserName name of the user to be created
     * @param pPassWord password of the user
     * @param pMustChangePassWord Does user hafta change his password?
     * @param pWindowsDomain required windows domain
     * @param pWindowsGroup required windows group
     * @return the info of the created user
     * @exception Exception indicates a problem creating the windows user
     */
    public BG_TUserInfo CreateWindowsUserEx(String pUserName, String pPassWord, boolean pMustChangePassWord,
                    String pWindowsDomain, String pWindowsGroup) throws BG_ECouldNotCreateUser, Exception
    {
        // Same request as CreateWindowsUser, with domain and group given explicitly.
        return (BG_TUserInfo) iSrv.RPC("CreateWindowsUser", new Object[] {
                        pUserName, pPassWord, Boolean.valueOf(pMustChangePassWord), pWindowsDomain, pWindowsGroup });
    }


    /**
     * Try to delete the windows user on the host it is logged on
     * @param pUserName name of the user
     * @return whether the operation completed OK
     * @exception Exception indicates a problem deleting user
     */
    public boolean DeleteWindowsUser(String pUserName) throws Exception
    {
        return ((Boolean) iSrv.RPC("DeleteWindowsUser", new Object[] {
                        pUserName
        })).booleanValue();
    }


    /**
     * Try to delete the windows user reperesented by pUserName on the host it is logged
     * @param pUserName BG_TUserInfo
     * @return whether the operation completed OK
     * @exception Exception indicates a problem deleting windows user
     */
    public boolean DeleteWindowsUser(BG_TUserInfo pUserName) throws BG_ECouldNotDeleteUser, Exception
    {
        return ((Boolean) iSrv.RPC("DeleteWindowsUser", pUserName)).booleanValue();
    }


    /**
     * Return the GMC Session ID used by this client
     * @return String representation of the Session ID
     * @exception Exception indicates problem getting the session id
     */
    public String GetSessionID() throws Exception
    {
        return ((String) iSrv.RPC("GetSessionID"));
    }


    /**
     * Return the GMC version info
     * @return version info
     * @throws Exception
     */
    public String GetVersionInfo() throws Exception
    {
        return ((String) iSrv.RPC("GetVersionInfo"));
    }


    /**
     * Return the GMC version info for clients
     * @return version info
     * @exception Exception indicates problem getting version info for client
     */
    public String GetVersionInfoForClient() throws Exception
    {
        return ((String) iSrv.RPC("GetVersionInfoForClient"));
    }


    /**
     * Get the License server name /port used by the LogonServer
     * @return Flex license server:port
     * @throws Exception
     */
    public String GetLicenseServerName() throws Exception
    {
        // false asks for the license server name and true for its address.
        return ((String) iSrv.RPC("GetLicenseServer", Boolean.valueOf(false)));
    }


    /**
     * Get the License server address /port used by the LogonServer
     * @return Flex license server:port
     * @throws Exception
     */
    public String GetLicenseServerAddress() throws Exception
    {
        return ((String) iSrv.RPC("GetLicenseServer", Boolean.valueOf(true)));
    }
}
