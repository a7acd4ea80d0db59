/*
 * Client wrapper for the authentication service. Each method makes one RPC through a BGM_TClient
 * bound to "AAServer" at the given address, with a per-call timeout in milliseconds, and casts the
 * untyped reply to the type the caller expects. Replies of the wrong kind become exceptions:
 * logins raise "EXC-LOGINFAILED", and user updates or additions raise A_EPasswordException built
 * from the reply list. The paged listings fill a caller-supplied list and return the server's
 * total. CancelConnection lets the owner drop the link.
 */
package com.dorviza.server.aewebapps;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.server.auth.clt.A_EPasswordException;
import com.dorviza.server.auth.clt.A_TGroup;
import com.dorviza.server.auth.clt.A_TUser;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class WA_TAuthProxy
{
	private BGM_TClient iClt;

	
    public WA_TAuthProxy(String pServerAddress)
    {
        super();
        iClt = new BGM_TClient();
        // Tunneling is switched off before any RPC is made.
        iClt.SetConnectionAddress(pServerAddress, "AAServer");
		iClt.setTunnelingEnabled(false);
    }


	public Hashtable<String,Object> login(String username, char[] password) throws Exception
	{
		// This is a 60-second call, and the third argument is always sent as null.
		Object ret = iClt.RPC(60*1000, "aa.login", new Object[]{
			username, password, null
		});
		// Any reply other than a Hashtable is treated as a failed login.
		if (ret instanceof Hashtable) return (Hashtable<String,Object>) ret;
		throw new Exception("EXC-LOGINFAILED");
	}


	public Hashtable<String,Object> loginIdp(String username, String idpToken)
		throws Exception
	{
		Object ret = iClt.RPC(120*1000, "aa.loginidp", new Object[]{ username, idpToken});
		if (ret instanceof Hashtable) return (Hashtable<String,Object>) ret;
		throw new Exception("EXC-LOGINFAILED");
	}


	public boolean logout(String sessionId) throws Exception
	{
		// The reply is ignored, so true is returned whenever the RPC does not throw.
		iClt.RPC(30*1000, "aa.logout", new Object[]{ sessionId });
		return true;
	}


	public List<Map<String,Object>> listAuthenticationMethods() throws Exception
	{
		// No session id is sent, and the reply is cast unchecked to a list of maps.
		return (List<Map<String,Object>>) iClt.RPC(30*1000, "aa.listAuthMeths");
	}


	public int listUsers(String sessionId,List<A_TUser> userList,DB_TFilterSet pFilterSet,short[] pStates,int pPalIdx,int pPalSize)
      throws Exception
    {
        // A null filter set is sent as BG_TAnyNull.sInstance rather than as null, and the states
        // array is sent as a list via Arr2ShortVec; listGroups does the same.
        BGM_TRequest request = BGM_TRequest.builder()
			.timeout(30*1000) 
			.method("aa.listUsers",
						sessionId,
						pFilterSet != null ? pFilterSet : BG_TAnyNull.sInstance, 
						Arr2ShortVec(pStates),
						Integer.valueOf(pPalIdx),
						Integer.valueOf(pPalSize))
			.zipped()
			.build();
        Hashtable<String,Object> result = (Hashtable<String,Object>)iClt.RPC(request);
		// pPalIdx and pPalSize select one page, so the total can exceed the number of hits.
		// userList is emptied before the page is copied in, and a null hits entry leaves it empty.
		int totalEntries  = ((Number)result.get("total")).intValue();
		List<A_TUser> hits = (List<A_TUser>) result.get("hits");
		userList.clear();
		if (hits != null) userList.addAll(hits);
		return totalEntries;
	}


	public int	updateUser(String pSessId, String pUsername, Hashtable<String,Object> pAttributes)
	throws Exception
	{
		Object ret = iClt.RPC(30*1000, "aa.updateUser", new Object[] {
			pSessId,
			pUsername,
			pAttributes,
		});
		// A numeric reply is the success value. Any other reply is cast to a list of Object arrays
		// and carried by the exception.
		if (ret instanceof Number) return ((Number)ret).intValue();
		throw new A_EPasswordException((List<Object[]>)ret);
	}
	

	@Deprecated
	public String addUser(String pSessId, A_TUser pUser, String pPassWord)
      throws A_EPasswordException, Exception
    {
		// Converts the String password to a char array and passes it to the char[] overload.
		return addUser(pSessId, pUser, pPassWord.toCharArray());
	}


	@Deprecated
	public String addUser(String pSessId, A_TUser pUser, char[] pPassWord)
      throws A_EPasswordException, Exception
    {
		// Users for which isAEUser is false are rejected before any RPC is made.
		if(!pUser.isAEUser()) throw new Exception("EXC-UNSUPPORTEDUSERTYPE");
		Object ret = iClt.RPC(30*1000, "aa.addUser", new Object[] {
			pSessId,
			pUser,
			pPassWord
		});
		if (ret instanceof String) return ret.toString();
		throw new A_EPasswordException((List<Object[]>)ret);
	}


	public String addUser(String pSessId, A_TUser pUser)
      throws A_EPasswordException, Exception
    {
		if(!pUser.isAEUser()) throw new Exception("EXC-UNSUPPORTEDUSERTYPE");
		// Unlike the deprecated overloads, this one sends the password argument as null.
		Object ret = iClt.RPC(30*1000, "aa.addUser", new Object[] {
			pSessId,
			pUser,
			null
		});
		
		if (ret instanceof String) return ret.toString();
		throw new A_EPasswordException((List<Object[]>)ret);
	}
	
	
	public int removeUsers(String sessionId, List<String> usernames) throws Exception
    {
		return ((Number)iClt.RPC(30*1000, "aa.removeUser",
			new Object[] { sessionId, usernames })).intValue();
	}
	
	
	public List<Map<String,Object>> listConnectionsOf(String pSessId, String username)
			throws Exception
	{
		// "E" together with the username selects that user's connections. listActiveUsersEx sends
		// the same call with a null session and a null username.
		BGM_TRequest request = BGM_TRequest.builder()
			.timeout(30*1000)
			.method(
				"aa.listActiveUsers",
				pSessId,
				"E",
				username
			)
			.zipped()
			.build();
		return (List<Map<String,Object>>)iClt.RPC(request);
	}
	
	
	public boolean touch(String pSessId) throws Exception
	{
		// Only a reply equal to Boolean.TRUE counts as success; null or any other value gives
		// false.
		return Boolean.TRUE.equals(
			iClt.RPC(30*1000, "aa.touch", new Object[] { pSessId }));
	}


	public void CancelConnection()
	{
		iClt.CancelConnection();
	}


	public boolean sendResetPasswordMail(String emailAdr)
	throws Exception
	{
		// Uses the language of the JVM default locale, and reports the mail as sent when the
		// server returns a number greater than zero.
		return resetPasswordReq1(emailAdr, Locale.getDefault().getLanguage()) > 0;
	}


    public int resetPasswordReq1(String pUser, String pLanguage)
            throws Exception
    {
        // The first argument is always null. A null reply throws NullPointerException at intValue.
        return ((Number)iClt.RPC(40*1000, "aa.resetPwReq1", new Object[] { null, pUser, pLanguage })).intValue();
    }


	public List<A_TUser> listAdmins(String sessionId) throws Exception
	{
		return (List<A_TUser>)iClt.RPC(30*1000, "aa.listAdmins", new Object[] { sessionId });
	}


	/**
	 * aa.listActiveUsers extended version.
	 */
	public List<Map<String,Object>> listActiveUsersEx() throws Exception
	{
		BGM_TRequest request = BGM_TRequest.builder()
			.timeout(30*1000)
			.method("aa.listActiveUsers", null, "E", null)
			.zipped()
			.build();
		return (List<Map<String,Object>>)iClt.RPC(request);
	}
	
	
	public int listGroups(String sessId, List<A_TGroup> pGroupList, DB_TFilterSet pFilterSet, short[] pStates, int palidx, int palsize)
	throws Exception
	{
		short[] shortvec = pStates;
		Hashtable<String,Object> result = (Hashtable<String,Object>)
			iClt.RPC(30*1000, "aa.listGroups", new Object[] {
				sessId,
				(pFilterSet != null) ? pFilterSet : BG_TAnyNull.sInstance, 
				Arr2ShortVec(shortvec),
				Integer.valueOf(palidx),
				Integer.valueOf(palsize)
			});
		
		int totalEntries  = ((Number)result.get("total")).intValue();
		List<A_TGroup> hits = (List<A_TGroup>) result.get("hits");
		pGroupList.clear();
		if (hits != null) pGroupList.addAll(hits);
		return totalEntries;
	}
	
	
	public int addUser2Groups(String pSessId, String pUser, List<String> pGroupNames)
			throws Exception
	{
		return ((Number)iClt.RPC(30*1000, "aa.addg2u",
			new Object[] {	pSessId, pUser, pGroupNames })).intValue();
	}
	
	
	public boolean allowSignin(boolean pOnOff) throws Exception
	{
		return Boolean.TRUE.equals(iClt.RPC(30*1000, "aa.allowsignin", new Object[] { null, Boolean.valueOf(pOnOff) }));
	}
	
	
	/**
	 * @param pId  session id
	 * @return user info (null if no user was returned)
	 */
	public A_TUser getUserOfSession(String pId) throws Exception
	{
		Object ret = iClt.RPC(30*1000, "aa.getuser", new Object[] { pId });
		// Any reply that is not an A_TUser, including null, is returned as null.
		return (ret != null && ret instanceof A_TUser) ? (A_TUser)ret : null;
	}


 	public String reconfigureAD() throws Exception
	{
		// A null reply throws NullPointerException at toString; the same holds for the other
		// reconfigure calls.
		return iClt.RPC(30*1000, "aa.reconfigureAD").toString();
	}


 	public String reconfigureIDP() throws Exception
	{
		return iClt.RPC(30*1000, "aa.reconfigureIDP").toString();
	}


	public String reconfigureWin() throws Exception
	{
		return iClt.RPC(30*1000, "aa.reconfigureWin").toString();
	}


	public String reconfigureSettings() throws Exception
	{
		return iClt.RPC(30*1000, "aa.reconfigureSettings").toString();
	}


    private static List<Number> Arr2ShortVec(short[] pArr) {
        // A null array becomes an empty Vector, so the call always carries a list. Each short is
        // boxed as a Short.
        if(null == pArr) return  new Vector<Number>(1);
        Vector<Number> vec = new Vector<Number>(pArr.length + 1);
        for (int i = 0; i < pArr.length; ++i) vec.addElement(new Short(pArr[i]));
        return vec;
    }

}
