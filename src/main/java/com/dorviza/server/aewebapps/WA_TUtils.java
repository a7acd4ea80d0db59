package com.dorviza.server.aewebapps;

import com.dorviza.server.aewebapps.json.JSON_TUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.rewrite.handler.HeaderPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.Rule;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;

/**
 * Static helpers for the web apps: request parsing, Jetty handler and session setup, id encoding
 * and file streaming.
 */
public class WA_TUtils {
	public static final String WEB_APPS_FOLDER = "..";
	/**
	 * @param pRequest
	 * @return the pathInfo of the request. By default this returns the part of 
	 * the request path that comes after the servlet mapping. For example
	 * servlet is mapped to "/file/*", then for the request /file/13/1001/image.png it would return:   /13/1001/image.png
	 * When no pathInfo is available, the complete context-relative part of the path is returned:
	 * /file/13/1001/image.png
	 */
	public static String getPathInfo(HttpServletRequest pRequest) {
		// getPathInfo is percent-decoded by the container, but getRequestURI is not, so the two
		// branches can return differently encoded paths.
		String result = pRequest.getPathInfo();
		if (result == null) {
			String uri = pRequest.getRequestURI();
			// Strips the context path from the raw URI, e.g. context "/app" and URI "/app/file/13"
			// give "/file/13".
			result = uri.substring(pRequest.getContextPath().length());
		}
		return result;
	}
	
	/**
	 * Converts Servlet request parameter-map (which is a mapping of name to a string array) to a map 
	 * that maps param-names to single Strings. In the case where an array value is encountered, only 
	 * the first value will be mapped.
	 * @param request In
	 * @return Map from param-names to String values.
	 */
	public static Map<String, String> getRequestParameters(HttpServletRequest request) {
		Map<String, String> result = new Hashtable<String, String>();
    	Enumeration<String> enumeration = request.getParameterNames();
    	while (enumeration.hasMoreElements()) {
    		String paramName = enumeration.nextElement();
    		// Only the first value is kept, so "?a=1&a=2" maps a to "1". Names come from
    		// getParameterNames, so each has at least one value.
    		result.put(paramName, request.getParameterValues(paramName)[0]);
    	}
    	return result;
	}
	
	/**
	 * Sets cache-control headers for static web resources.
	 * @return A RewriteHandler that disables caching for the root and enables long caching
	 * for images, scripts, styles and web libraries.
	 */
	private static RewriteHandler createRewriteHandler() {
        RewriteHandler rwhandler = new RewriteHandler();
        // 31536000 seconds is 365 days (365 * 86400). These rules only add headers; the resource
        // is served by the next handler in the list.
        rwhandler.setRules(new Rule[] {
                new HeaderPatternRule("/", "Cache-Control",         "no-cache, no-store, must-revalidate"),
                new HeaderPatternRule("/images/*", "Cache-Control", "max-age=31536000"),
                new HeaderPatternRule("/js/*", "Cache-Control",     "max-age=31536000"),
                new HeaderPatternRule("/styles/*", "Cache-Control", "max-age=31536000"),
                new HeaderPatternRule("/weblibs/*", "Cache-Control","max-age=31536000")
        });
        return rwhandler;
    }
	
	/**
	 * Add ResourceHandler to the indicated ContextHandler, which is able to resolve static resources in
	 * a folder, and additional 'fall-back' folders.
	 * The folders are layered in the given order: the application folder, the optional layer folder
	 * and finally the common folder.
	 * @param ctx In the ContextHandler
	 * @param indexHtmlFile html file to use as the default file
	 * @param pFrmBasePath Where form folder is located.
	 * @param pMaybeLayerFolderOnBrand optional additional folder, may be null.
	 * @throws MalformedURLException in case of trouble setting up ResourceHandler.
	 * @throws IOException in case of trouble setting up ResourceHandler.
	 */
    public static void addResources(ContextHandler ctx, String indexHtmlFile, String pFrmBasePath, String pMaybeLayerFolderOnBrand) throws MalformedURLException,
                                                                            IOException {
        ResourceHandler resource_handler = new ResourceHandler();
        resource_handler.setDirectoriesListed(true);
        resource_handler.setWelcomeFiles(new String[]{ indexHtmlFile });

        // The base path is appended to ".." without a separator, so it must start with "/", e.g.
        // "/myapp" gives "../myapp". The result is relative to the process working directory.
        Resource appResource = Resource.newResource(WEB_APPS_FOLDER + pFrmBasePath);
        Resource commonResource = Resource.newResource(WEB_APPS_FOLDER + "/common");
        if (pMaybeLayerFolderOnBrand != null) {
            Resource layerResource = Resource.newResource(WEB_APPS_FOLDER + pMaybeLayerFolderOnBrand);
            // A ResourceCollection returns the first folder that holds a path, so app files
            // override the layer, and the layer overrides common.
            resource_handler.setBaseResource(new ResourceCollection(appResource, layerResource, commonResource));
        }
        else {
            resource_handler.setBaseResource(new ResourceCollection(appResource, commonResource));
        }
        
        HandlerList hdlrList = new HandlerList();
        // A HandlerList stops at the first handler that handles the request. The rewrite handler
        // runs first so its headers are set before the resources are written. DefaultHandler
        // answers requests that no folder resolves.
        hdlrList.setHandlers(new Handler[] { createRewriteHandler(), resource_handler, new DefaultHandler() });
        ctx.setHandler(hdlrList);
    }
	
	/**
	 * @return new SessionHandler instance whose session data is not persisted.
	 */
	public static SessionHandler createSessionHandler() {
		SessionHandler handler = new SessionHandler();
		// 60*60*12 = 43200 seconds, or 12 hours of inactivity.
		handler.setMaxInactiveInterval(60*60*12);
		
		DefaultSessionCache defSessionChace = new DefaultSessionCache(handler);
		// Session data is never persisted. Sessions live only in the in-memory cache and are lost
		// on restart.
		NullSessionDataStore nullSessionDataStore = new NullSessionDataStore();
		defSessionChace.setSessionDataStore(nullSessionDataStore);
		
		handler.setSessionCache( defSessionChace);
		
		return handler;
	}

	
	
	/**
	 * @return optional proxy representation  
	 */
	private static WA_TProxyProvider sProxyProvider = null;
	public static WA_TProxyProvider getProxyProvider() {
		// Created on the first call. Later changes to the bg.server property have no effect.
		if (sProxyProvider == null) {
			String backgroundServer = System.getProperty("bg.server", "localhost");
			sProxyProvider = new WA_TProxyProvider(backgroundServer);
		}
		return sProxyProvider;
	}
	
	/**
	 * Uses the standard Base64 alphabet, not the URL-safe one. Invalid input throws
	 * IllegalArgumentException, and the decoded bytes are read as UTF-8.
	 */
	public static String base64Decode(String pRequestString) throws UnsupportedEncodingException {
		String unpacked = null;
		byte[] bytes = Base64.getDecoder().decode(pRequestString);
		unpacked = new String(bytes, WA_TUtils.sEncUTF8);
		return unpacked;
	}
	
	/**
	 * Helper method to set the filter-parameters of a Product context in a compact way.
	 * @param pType In
	 * @param pOperation In
	 * @return Type = [pType], Operation = [pOperation]
	 */
	public static Hashtable<String, String> createFilter(String pType, String pOperation) {
		return createFilter(pType, pOperation, "Operation");
	}
	
	/**
	 * Helper method to set the filter-parameters of a Product context in a compact way.
	 * @param pType In
	 * @param pOperation In
	 * @param pOperationKey In: key under which the operation is stored.
	 * @return Type = [pType], pOperationKey = [pOperation]
	 */
	public static Hashtable<String, String> createFilter(String pType, String pOperation, String pOperationKey) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		result.put("Type", pType);
		result.put(pOperationKey, pOperation);
		return result;
	}
	
	/**
	 * Example: "ab" encodes to "YWI=", which becomes "YWI" plus "1", giving "YWI1". Base64 never
	 * pads more than two '=', so the last character is always 0, 1 or 2. Uses the platform default
	 * charset, matched by safeIdDecode.
	 */
	public static String safeIdEncode(String pPlainId) {
		//URL-safe Base64 without trailing '=' padding; the number of removed '=' is appended as last character
		String base64ForHref = Base64.getUrlEncoder().encodeToString(pPlainId.getBytes());
		int lengthBeforeSafing = base64ForHref.length();
		String tmp = base64ForHref.replaceAll("=+$", ""); //remove any number of '=' characters at the end of the string
		int diff = lengthBeforeSafing - tmp.length();
		
		//diff can be 0, 1 or 2: that we can encode as '0', '1' and '2':
		String count = "0";
		if (diff == 1)
			count = "1";
		else if (diff == 2)
			count = "2";
		return  tmp + count;
	}
	
	/**
	 * An empty input throws StringIndexOutOfBoundsException. Any last character other than '1' or
	 * '2' is treated as no padding.
	 */
	public static String safeIdDecode(String pSafeId) {
		//Last character holds the number of removed '=' characters:
		String count = pSafeId.substring(pSafeId.length() - 1);
		String safeIdWithoutCount = pSafeId.substring(0, pSafeId.length() - 1);
		
		String tmp = safeIdWithoutCount;
		if (count.equals("1")) {
			tmp += "=";
		}
		else if (count.equals("2")) {
			tmp += "==";
		}
		return new String (Base64.getUrlDecoder().decode(tmp));
	}
	
	/**
	 * Converts upper case percent-encoded hex characters to lower case.
	 * @param pIn In
	 * @return same string but with hex chars corrected.
	 */
	public static String normalizeHexChars(String pIn) {
		StringBuffer outBuff = new StringBuffer();
		// Only pairs whose two hex characters are both uppercase or digits match. For example,
		// "%2F" becomes "%2f", while "%Af" stays unchanged.
		Pattern p = Pattern.compile("(%[A-F0-9][A-F0-9])");  // finds all the two char hex characters
		Matcher m = p.matcher(pIn);

		while (m.find()) {
			// The replacement is '%' plus hex characters, so it holds no '$' or '\' for
			// appendReplacement to interpret.
			m.appendReplacement(outBuff, m.group(1).toLowerCase());
		}

		m.appendTail(outBuff);
		return outBuff.toString();
	}
	
	/**
	 * @param pRequest In
	 * @return User that was set after successful logon pHttpServletRequest or null when not found/not logged on.
	 */
	public static JSON_TUser getSessionUser(HttpServletRequest pRequest) {
		JSON_TUser result = null;
		// false: anonymous requests do not create a session as a side effect.
		HttpSession httpSession = pRequest.getSession(false);
		if (httpSession != null) {
			// The attribute must be a JSON_TUser, or the cast throws ClassCastException.
			result = (JSON_TUser) httpSession.getAttribute("User");
		}
		return result;
	}
	
	/**
	 * @param pRequest pRequest In
	 * @return Session id that was set after successful logon or null when not found/not logged on.
	 */
	public static String getSessionId(HttpServletRequest pRequest) {
		String result = null;
		HttpSession httpSession = pRequest.getSession(false);
		if (httpSession != null) {
			result = (String) httpSession.getAttribute("AESession");
		}
		return result;
	}
	
	private static final String sEncUTF8 = "UTF-8";
	private static final String sContentDisposition = "Content-Disposition";
	
	/**
	 * Stream the content of am existing File as the content of the HttpServletResponse. 
	 * Will try to guess the content type. 
	 * @param pFile In
	 * @param pResponse In/Out
	 * @param pSetContentInline In: determines the value that will be assigned as disposition.  
	 * @throws IOException when introuble streaming content.
	 * @throws ParseException .
	 */
	public static void streamFile(File pFile, HttpServletResponse pResponse, boolean pSetContentInline) throws IOException, ParseException {
		// The stream is opened before the try, so finally closes it only once it exists. A missing
		// file throws FileNotFoundException.
		InputStream inputStream = new FileInputStream(pFile);
		try {
			String contentType = URLConnection.guessContentTypeFromName(pFile.getName());
			// The guess uses only the file name extension.
			if ((contentType == null) || (contentType.length() == 0))
				contentType = "application/octet-stream";
			pResponse.setContentType(contentType);
			pResponse.setHeader("Content-Length", String.valueOf(pFile.length()));
			ParameterList params = new ParameterList();
			//File name is encoded as UTF-8:
			params.set("filename", pFile.getName(), WA_TUtils.sEncUTF8);
			String dispositionType = pSetContentInline ? "inline" : "attachment"; 
			// All headers are set before the body is written. Once output is committed, header
			// changes are ignored.
			pResponse.setHeader(WA_TUtils.sContentDisposition, new ContentDisposition(dispositionType, params).toString());
			streamFileContent(inputStream, pResponse.getOutputStream());
		}
		finally {
			inputStream.close();
		}
	}
	
	/**
	 * Copies until end of stream. Neither stream is closed or flushed here.
	 */
	private static void streamFileContent(InputStream pInputStream, OutputStream pOutputStream) throws IOException {
		int BUFFER_SIZE = 8192; 
		byte[] buffer = new byte[BUFFER_SIZE];
		int offset = 0, length = 0;
		while ((length = pInputStream.read(buffer)) != -1) {
			pOutputStream.write(buffer, offset, length);
		}
	}
	
}
