/*
 * Sends HTTP requests to a remote project site and returns each reply body as one string. Every
 * public query first sets the shared iDoPost flag. That flag decides both the URL shape in getUrl
 * and whether getConnection prepares a GET or a multipart POST, so it must be set before the
 * request chain runs. Credentials and project fields sit in fields filled by setters.
 * createProject needs the template, customer, manager and status fields and the attribute map to
 * be non-null, because getInputStream compares or iterates them. Replies are read line by line
 * through a UTF-8 reader and joined without line breaks.
 */
package com.ralletor.bg.core.server.wccreate.wcrinterface;

import com.dorviza.utl.mime.Base64;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class WebCenterSDKCaller {
	/**
	 * Written with two leading dashes before each form part; sEndTransmission is written once
	 * after all parts.
	 */
	private static final String sBOUNDARY = "---------------------------7d31732a30332";
	private static final String sEndTransmission = "-----------------------------7d31732a30332--";
	private static final String sEnc = "UTF-8";

	// Interface for application, param data:
	private String iWebcenterSiteURL;
	private String iLogin;
	/**
	 * Sent in the query string of every request, so getUrl URL-encodes it.
	 */
	private String iPassword;
	private String iProject;
	private String iProjectComment;
	private String iTemplate;
	private String iCusCompany;
	private String iCusLocation;
	private String iProjManager;
	private String iProjStatus;
	private Map<String, Object> iJParameters;

	/**
	 * Set by each public request method before it builds the URL. False means GET with query
	 * parameters; true means POST with a multipart body.
	 */
	private boolean iDoPost = false;

	/**
	 * Returns null when there is no site root; the caller then concatenates "null" into the URL,
	 * so the URL constructor fails and the failure is wrapped in getInputStream.
	 */
	public String getUrl(String cgi) throws UnsupportedEncodingException {
		if (iWebcenterSiteURL == null) {
			return null;
		} else {
			String url = iWebcenterSiteURL + '/' + cgi;
			url += '?';
			url += "username=" + encode(iLogin);
			url += "&password=" + encode(iPassword);
			// Example: root R, cgi "GetTemplateList.jsp", login "u" and password "cA==" give
			// "R/GetTemplateList.jsp?username=u&password=cA%3D%3D&" for GET, so callers append
			// their parameters directly. POST leaves out the trailing "&".
			if (!iDoPost) {
				url += "&";
			}
			return url;
		}
	}

	private void setUpProxy(URLConnection aConnection) {
		String proxyUser = System.getProperty("http.proxyUser");
		// Proxy credentials come from JVM system properties. The password is appended only when it
		// is non-empty, giving "user:pass" or just "user". That text is Base64-encoded and
		// prefixed by http.proxyAuth or "Basic ".
		if ((null != proxyUser) && (0 < proxyUser.length())) {
			String proxyPassword = System.getProperty("http.proxyPassword");
			if ((null != proxyPassword) && (0 < proxyPassword.length())) {
				proxyUser += ':' + proxyPassword;
			}
			String basicAuth = Base64.encodeBytes(proxyUser.getBytes(StandardCharsets.UTF_8));
			String authType = System.getProperty("http.proxyAuth", "Basic ");
			aConnection.setRequestProperty("Proxy-Authorization", authType + basicAuth);
		}
	}

	private void setUpConnection(HttpURLConnection aConnection) throws ProtocolException {
		aConnection.setDoOutput(true);
		aConnection.setDoInput(true);
		aConnection.setUseCaches(false);
		aConnection.setDefaultUseCaches(false);
		aConnection.setRequestMethod("GET");
		// Connecting gives up after 10 seconds and each read after 120 seconds; the POST setup
		// sets no timeouts and keeps the connection's defaults.
		aConnection.setConnectTimeout(10 * 1000);
		aConnection.setReadTimeout(120 * 1000);
		setUpProxy(aConnection);
	}

	private void setUpConnectionPOST(HttpURLConnection aConnection) throws ProtocolException {
		aConnection.setDoOutput(true);
		aConnection.setDoInput(true);
		aConnection.setUseCaches(false);
		aConnection.setDefaultUseCaches(false);
		aConnection.setRequestMethod("POST");
		// The boundary in this header must match the one AddFormParameter and AddFormAttribute
		// write before each part.
		aConnection.setRequestProperty("Content-Type", ContentTypeString());
		aConnection.setRequestProperty("Content-Transfer-Encoding", "binary");
		setUpProxy(aConnection);
	}

	public String ContentTypeString() {
		return "MULTIPART/FORM-DATA;boundary=" + sBOUNDARY;
	}

	private HttpURLConnection getConnection(String aUrl) throws IOException {
		URL url = new URL(aUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (iDoPost)
			setUpConnectionPOST(connection);
		else
			setUpConnection(connection);
		return connection;
	}

	private HttpURLConnection getConnection(String aCGI, String aParameters) throws IOException {
		// aParameters is appended unencoded, so callers encode user values themselves, as
		// getCompanyList and getProjectStatuses do.
		return getConnection(getUrl(aCGI) + aParameters);
	}

	private java.io.InputStream getInputStream(String aCGI, String aParameters) throws Exception {
		HttpURLConnection url = null;
		DataOutputStream myDataOutputStream = null;

	    try {
	    	url = getConnection(aCGI, aParameters);
			// The output stream is opened in both modes; in GET mode only the end marker is
			// written to it.
			myDataOutputStream = new DataOutputStream(url.getOutputStream());

			if(iDoPost){
				myDataOutputStream.write(AddFormParameter("ProjectName", iProject).getBytes(StandardCharsets.UTF_8));
				myDataOutputStream.write(AddFormParameter("ProjectDescription", iProjectComment).getBytes(StandardCharsets.UTF_8));

				// An empty string means the field is absent: these five fields are then left out
				// of the form, while name and description are always sent.
				if (! iTemplate.equals(""))
					myDataOutputStream.write(AddFormParameter("ProjectTemplateName", iTemplate).getBytes(StandardCharsets.UTF_8));
				
				if (! iCusCompany.equals(""))
					myDataOutputStream.write(AddFormParameter("customercompanyname", iCusCompany).getBytes(StandardCharsets.UTF_8));
				
				if (! iCusLocation.equals(""))
					myDataOutputStream.write(AddFormParameter("customerlocationname", iCusLocation).getBytes(StandardCharsets.UTF_8));
				
				if (! iProjManager.equals(""))
					myDataOutputStream.write(AddFormParameter("managername", iProjManager).getBytes(StandardCharsets.UTF_8));				
				
				if (! iProjStatus.equals(""))
					myDataOutputStream.write(AddFormParameter("newprojectstatus", iProjStatus).getBytes(StandardCharsets.UTF_8));
				
				// Each map entry becomes its own part named "attribute".
				if(!iJParameters.isEmpty()){
					for (Map.Entry<String, Object> entry : iJParameters.entrySet()) {
						myDataOutputStream.write(AddFormAttribute(entry.getKey(), entry.getValue().toString()).getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			// Written after all parts; the reply stream is taken only once the body is complete.
			myDataOutputStream.write(sEndTransmission.getBytes(StandardCharsets.UTF_8));			
			return url.getInputStream();
	    } catch (Exception e) {
	        throw new Exception("Webcenter site connection failed", e);
	    } finally {
	        // Runs after the reply stream has been obtained; that stream stays open for the caller
	        // to read.
	        if(myDataOutputStream != null){
	        	myDataOutputStream.flush();
	        	myDataOutputStream.close();
			}
	    }
	} // getInputStream


	/**
	 * Each part is a boundary line, a disposition header, a blank line, the value and a CRLF; the
	 * value is written unescaped.
	 */
	public String AddFormParameter(String name, String value) {
	    StringBuilder sb = new StringBuilder();

	    sb.append("--" + sBOUNDARY);
	    sb.append("\r\n");
	    sb.append(String.format("Content-Disposition: form-data; name=\"%s\"\r\n", name));
	    sb.append("\r\n");
	    sb.append(value);
	    sb.append("\r\n");
	    return sb.toString();
	 }
	

	public String AddFormAttribute(String key, String value) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("--" + sBOUNDARY);
	    sb.append("\r\n");
	    sb.append("Content-Disposition: form-data; name=\"attribute\"\r\n");
	    sb.append("\r\n");
	    // Colons are doubled in both key and value so that the single separating colon stays
	    // unambiguous; for example, key "a:b" and value "c" give "a::b:c".
	    sb.append(key.replace(":","::")+":"+value.replace(":","::"));
	    sb.append("\r\n");
	    return sb.toString();
	 }
	
	private java.io.BufferedReader getReader(String aCGI, String aParameters) throws  Exception {
		return new java.io.BufferedReader(new java.io.InputStreamReader(getInputStream(aCGI, aParameters), StandardCharsets.UTF_8));
	}

	private StringBuilder getBuffer(String aCGI, String aParameters) throws Exception {
		java.io.BufferedReader reader = getReader(aCGI, aParameters);
		StringBuilder buffer = new StringBuilder();
		String line;

		// readLine drops line endings, so the lines are joined with nothing between them; for
		// example, "<a>\n<b>" becomes "<a><b>".
		while (null != (line = reader.readLine())) {
			buffer.append(line);
		}

		reader.close();
		return buffer;
	}

	private String get(String aCGI, String aParameters) throws Exception {
		return getBuffer(aCGI, aParameters).toString();
	}

	private String getJSP(String aJSP, String aParameters) throws Exception {
		return get(aJSP, aParameters);
	}

	public String getTemplateList() throws Exception {
		iDoPost = false;
		return getJSP("GetTemplateList.jsp", "");
	}

	public String createProject() throws Exception {
		iDoPost = true;

		return get("CreateProject.jsp", "");
	}

	public String getCompanyList() throws Exception {
		iDoPost = false;
		
		String manager = getiProjManager();
		// Without a manager, the query carries the literal text null as the user name; otherwise
		// the manager is URL-encoded. For example, "a b" gives "askedusername=a+b&locations=1".
		String userName = "askedusername=" + (manager == null ? null : encode(manager));
		return get("GetUserVisibleObjects.jsp", userName + "&locations=1");
	}

	public String getProjectStatuses(String projectTemplate) throws Exception{
		iDoPost = false;
		String params = "action=LoadProject";
		// The project name parameter is added only for a non-empty template; otherwise only
		// action=LoadProject is sent.
		if(projectTemplate != null && projectTemplate.length() > 0){
			params += "&projectname=" + encode(projectTemplate);
		}
		return get("GetProjectCreationInfo.jsp", params);
	}
	
	public String getWebCenterAPI() throws Exception{
		iDoPost = false;
		return getJSP("GetWebCenterAPI.jsp", "");
	}
	
	public String getWebCenterTranslation(String aLocale) throws Exception {
		iDoPost = false;
		// The locale goes into the path unencoded; for example, "en" requests
		// languages/wcstrings_en.xml under the site root.
		return get("languages/wcstrings_" + aLocale + ".xml", "");
	} // getWebCenterTranslation

	public void setWebcenterSiteURL(String aWebcenterSiteURL) {
		this.iWebcenterSiteURL = aWebcenterSiteURL;
	}

	public String getLogin() {
		return iLogin;
	}

	public void setLogin(String login) {
		this.iLogin = login;
	}

	public String getPassword() {
		return iPassword;
	}

	public void setPassword(String password) {
		this.iPassword = password;
	}

	public String getiProject() {
		return iProject;
	}

	public void setiProject(String aProject) {
		this.iProject = aProject;
	}

	public String getiProjectComment() {
		return iProjectComment;
	}

	public void setiProjectComment(String aProjectComment) {
		this.iProjectComment = aProjectComment;
	}

	public String getiTemplate() {
		return iTemplate;
	}

	public void setiTemplate(String aTemplate) {
		this.iTemplate = aTemplate;
	}

	public String getiCusCompany() {
		return iCusCompany;
	}

	public void setiCusCompany(String aCusCompany) {
		this.iCusCompany = aCusCompany;
	}

	public String getiCusLocation() {
		return iCusLocation;
	}

	public void setiCusLocation(String aCusLocation) {
		this.iCusLocation = aCusLocation;
	}

	public String getiProjManager() {
		return iProjManager;
	}

	public void setiProjManager(String aProjManager) {
		this.iProjManager = aProjManager;
	}

	public String getiProjStatus() {
		return iProjStatus;
	}

	public void setiProjStatus(String aProjStatus) {
		this.iProjStatus = aProjStatus;
	}

	public void setJParameters(Map<String, Object> aJParameters) {
		this.iJParameters = aJParameters;
	}

	private String encode(final String aString) throws UnsupportedEncodingException {
		// Uses form encoding, so spaces become '+' and reserved characters become percent escapes;
		// a null argument throws.
		return java.net.URLEncoder.encode(aString, sEnc);
	}

}
