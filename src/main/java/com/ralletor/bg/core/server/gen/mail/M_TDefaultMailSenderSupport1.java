/*
 * Fetches OAuth credentials for an account with an RPC through a BGM_TClient. The client is either
 * supplied or created for the call and connected to the given host. The RPC result is taken as a
 * file path, the file's lines become the credentials, and the file is deleted afterwards.
 */
package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

public class M_TDefaultMailSenderSupport1 implements M_IMailSenderSupport1 {
	private String iHost;
	private BGM_TClient iClient;
	
	public M_TDefaultMailSenderSupport1(String pHost) {
		iHost = pHost;
	}
	
	public M_TDefaultMailSenderSupport1(BGM_TClient pClient) {
		iClient = pClient;
	}
	
	@Override
	public List<String> getOAuthCredentials(String pAccount) throws Exception {
		List<String> vResult = null;
		BGM_TClient vClient = iClient;
		boolean vCloseClient = false;
		// A temporary client is cancelled in the finally block, while a supplied client stays open
		// for later calls.
		if(vClient == null) {
			vCloseClient = true;
			vClient = new BGM_TClient();
			vClient.SetConnectionAddress(iHost, "UploadCenter");
		}
		File vF = null;
		try {
			Hashtable<String, Object> vCommand = new Hashtable<>(3);
			vCommand.put("M", "facfaaid");
			vCommand.put("P1", pAccount);
			vF = new File(vClient.RPC(vCommand).toString());
			vResult = Files.readAllLines(vF.toPath());
		} finally {
			if(vF != null)
				vF.delete();
			if(vCloseClient && vClient != null)
				vClient.CancelConnection();
		}
		return vResult;
	}
}
