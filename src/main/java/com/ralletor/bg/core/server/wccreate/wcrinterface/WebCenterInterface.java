/*
 * Sends project requests to a remote site, using a parameter map, and turns the text replies into
 * WebCenterResponse arrays. The constructor reads the credentials once and hands them to a
 * WebCenterSDKCaller, Base64-encoded. The password comes either from a smart-name entry or from
 * the stored data block through secdc.decrypt. Each query method calls the caller and passes the
 * reply to a WebCenterResponseParser. createProject copies the project fields from the map into
 * the caller just before the POST. Connection failures are reworded into fixed messages that tell
 * an unreachable site apart from a missing feature.
 */
package com.ralletor.bg.core.server.wccreate.wcrinterface;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.dorviza.utl.crypto.secdc;
import com.dorviza.utl.mime.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class WebCenterInterface{ 
	// Constants:
	private static final String WEB_CENTER_SITE_CONNECTION_FAILED = "WebCenter site connection failed.";

	// Member data:
	private final WebCenterSDKCaller iWebCenterSDKCaller;
	/**
	 * Kept by reference, not copied, so later changes to the map reach createProject and
	 * getProjectStatuses.
	 */
	private final Map<String, Object> iParameters;
	private final WebCenterResponseParser iWebCenterResponseParser;

	// Constructor:
	public WebCenterInterface(Map<String, Object> aParameters, String aSiteRoot) {
		super();
		
		iWebCenterSDKCaller = new WebCenterSDKCaller();
		iWebCenterResponseParser = new WebCenterResponseParser();
		
		iParameters = aParameters;
		iWebCenterSDKCaller.setWebcenterSiteURL(aSiteRoot);
		// UserName must be present; a missing entry throws NullPointerException here.
		iWebCenterSDKCaller.setLogin(iParameters.get("UserName").toString());
		Boolean useexisting = (Boolean) iParameters.get("UseSmartPassword");
		if (useexisting==null)
			useexisting = Boolean.FALSE;
		String password;
		// A null flag counts as false; the default set above keeps unboxing from failing.
		if (useexisting){
			password = (String)iParameters.get("Password SmartName");
		}else{
			Object passValue = iParameters.get("Password");
			if (passValue instanceof BG_TDataBlock)
				password = secdc.decrypt(((BG_TDataBlock) passValue).GetData());
			else
				password = (String) passValue;
		}
		// Example: the password "ab" becomes the UTF-8 bytes 0x61 0x62, which encode to "YWI=".
		iWebCenterSDKCaller.setPassword(Base64.encodeBytes(password.getBytes(StandardCharsets.UTF_8)));
		Object manager = iParameters.get("ProjectManager");
		// Set here so that getCompanyList can ask for this manager's visible objects before any
		// project is created.
		if (manager!=null)
			iWebCenterSDKCaller.setiProjManager(manager.toString());
	}

	// Methods:
	public WebCenterResponse[] getTemplateList() throws Exception{
		return iWebCenterResponseParser.parse(iWebCenterSDKCaller.getTemplateList());
	}

	public WebCenterResponse[] getProjectStatuses() throws Exception{
		return iWebCenterResponseParser.parse(iWebCenterSDKCaller.getProjectStatuses((String)iParameters.get("projecttemplatename")));
	}

	public WebCenterResponse[] createProject(Map<String, Object> jParameters) throws Exception{
		// projectname is required. Every other field falls back to an empty string, and the caller
		// then leaves template, company, location, manager and status out of the form.
		iWebCenterSDKCaller.setiProject(iParameters.get("projectname").toString());
		iWebCenterSDKCaller.setJParameters(jParameters);
		if (iParameters.get("ProjectDescription") == null)
			iWebCenterSDKCaller.setiProjectComment("");
		else
			iWebCenterSDKCaller.setiProjectComment(iParameters.get("ProjectDescription").toString());
		if (iParameters.get("projecttemplatename") == null)
			iWebCenterSDKCaller.setiTemplate("");
		else
			iWebCenterSDKCaller.setiTemplate(iParameters.get("projecttemplatename").toString());

		if (iParameters.get("ProjectCustomerCompany") == null)
			iWebCenterSDKCaller.setiCusCompany("");
		else
			iWebCenterSDKCaller.setiCusCompany(iParameters.get("ProjectCustomerCompany").toString());
		if (iParameters.get("ProjectCustomerLocation") == null)
			iWebCenterSDKCaller.setiCusLocation("");
		else
			iWebCenterSDKCaller.setiCusLocation(iParameters.get("ProjectCustomerLocation").toString());

		if (iParameters.get("ProjectManager") == null)
			iWebCenterSDKCaller.setiProjManager("");
		else
			iWebCenterSDKCaller.setiProjManager(iParameters.get("ProjectManager").toString());

		if (iParameters.get("projectstatus") == null)
			iWebCenterSDKCaller.setiProjStatus("");
		else
			iWebCenterSDKCaller.setiProjStatus(iParameters.get("projectstatus").toString());
		return iWebCenterResponseParser.parse(iWebCenterSDKCaller.createProject());
	}

	public WebCenterResponse[] getCompanyList() throws Exception{
		// The exception from this call is discarded; only the probe below decides which message is
		// thrown.
		try{
			return iWebCenterResponseParser.parse(iWebCenterSDKCaller.getCompanyList());
		}catch(Exception got){
			// determine the cause below
		}
		try{
			getTemplateList();
		}catch(Exception no_conn){
			// The template list fails too, so the site itself is not reachable:
			throw new Exception(WEB_CENTER_SITE_CONNECTION_FAILED);
		}
		// The site is reachable, so its API doesn't support the company list.
		throw new Exception("WebCenter site does not support this functionality currently.");
	}

	public String getWebCenterAPI() throws Exception{
		try {
			String response = iWebCenterSDKCaller.getWebCenterAPI();
			WebCenterResponse[] resp = iWebCenterResponseParser.parse(response);
			// The raw reply is returned only when it parses to exactly one response without error.
			// Two responses, or one flagged with an error, give null. Any exception, including a
			// parse failure, becomes the fixed connection-failure message.
			if(resp.length==1 && !resp[0].haserror())
				return response;
			return null;
		} catch (Exception e) {
			throw new Exception(WEB_CENTER_SITE_CONNECTION_FAILED);
		}
	}

	public String getWebCenterTranslation(String aLocale) throws Exception {
		try {
			String response = iWebCenterSDKCaller.getWebCenterTranslation(aLocale);
			WebCenterResponse[] resp = iWebCenterResponseParser.parse(response);
			// Uses the same acceptance rule as getWebCenterAPI, but the cause is printed before it
			// is replaced.
			if(resp.length==1 && !resp[0].haserror())
				return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(WEB_CENTER_SITE_CONNECTION_FAILED);
		}
		return null;
	}
	
}
