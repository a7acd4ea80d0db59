/*
 * Contract for a repository client that downloads content and deletes by href using a JAX-RS
 * Client and a token. It also keeps user tokens per extended session ID and checks them, reads its
 * settings from a CFS_TProxy, and lends out Client instances through BorrowClient and
 * ReturnClient.
 */
package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.dorviza.server.cloud.map.utl.CM_THttpCall;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

public interface TW_IRepoClient
{
	public abstract Response doDownloadContent(Client theClient, String theToken, String theHref) throws IOException;

	public abstract CM_THttpCall doDel1(Client theClient, String theToken, String theHref) throws IOException;

	public abstract void addUserToken(String theExtendedSessionID, String theToken);
	
	
	public void verifyUserToken(final String theExtendedSessionID) throws Exception;
	
	
	public abstract void extractInfoFromCFS(CFS_TProxy theCFSProxyObject) throws Exception;
	
	public abstract Client BorrowClient();
	
	public abstract void ReturnClient(Client theClient);
	

}
