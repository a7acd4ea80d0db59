/*
 * Static helpers for the OAuth2 authorization-code flow over a JAX-RS client. getTokenEndPoint
 * picks the Google or Microsoft token endpoint from a protocol code. The two redeem methods post a
 * form-encoded authorization_code grant to that endpoint, and fetchReceivedCode asks a given
 * server for the code stored under a state key. Each call returns a two-element list, the HTTP
 * status followed by the body read as the requested type, and closes the response in a finally
 * block after the body is read.
 */
package com.dorviza.server.buc.clt;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

public abstract class BUC_TOAuth2 {
    /**
     * {tenantID} is a placeholder filled in by getTokenEndPoint.
     */
    public static final String sMSTokenEndpoint = "https://login.microsoftonline.com/{tenantID}/oauth2/v2.0/token";
    public static final String sGoogleTokenEndpoint = "https://accounts.google.com/o/oauth2/token";
    
    /**
     * GMAIL and GDv3 map to Google; M365 and O4B map to Microsoft with the tenant substituted. Any
     * other code, including null, returns null.
     */
    public static String getTokenEndPoint(String authProtocol, String tenentID) {
        String endPoint = null;
        if ("GMAIL".equals(authProtocol) || "GDv3".equals(authProtocol)) {
            endPoint = sGoogleTokenEndpoint;
        } else if ("M365".equals(authProtocol) || "O4B".equals(authProtocol)) {
            // The braces are escaped because replaceAll takes a regular expression.
            endPoint = sMSTokenEndpoint.replaceAll("\\{tenantID\\}", tenentID);
        } 
        return endPoint;
    }
    
    public static List redeemMSAuthorizationCodeForAccessToken(Client httpClient, Class<?> tokenDataClz, 
    		                                                   String tenentID, String clientID, String clientSecret, 
                                                               String redirectURI, String scope, String authorizationCode) {
        Response response = null;
        try {
        	WebTarget webResource = httpClient.target(getTokenEndPoint("M365", tenentID));
            Form form = new Form();
            form.param("client_id", clientID);
            // client_secret and scope are sent only when non-null; the other four parameters are
            // always sent.
            if (clientSecret != null) form.param("client_secret",  clientSecret);
            if (scope != null) form.param("scope",  scope);
            form.param("code", authorizationCode);
            form.param("redirect_uri", redirectURI);
            form.param("grant_type", "authorization_code");
            // Posts the form as application/x-www-form-urlencoded and asks for JSON back.
            response = webResource.request(MediaType.APPLICATION_JSON_TYPE).post(Entity.form(form));
            List result = new ArrayList(2);
            // Index 0 holds the status as an Integer and index 1 the decoded token body, which is
            // read before the finally block closes the response.
            result.add(response.getStatus());
            result.add(response.readEntity(tokenDataClz));
            return result;
        } finally {
            if (response != null) response.close();
        }
    }
    
    public static List redeemGoogleAuthorizationCodeForAccessToken(Client httpClient, Class<?> tokenDataClz, 
    		                                                       String clientID, String clientSecret, 
                                                                   String redirectURI, String authorizationCode) {
        Response response = null;
        try {
        	// Google needs no tenant, so null is passed for it.
        	WebTarget webResource = httpClient.target(getTokenEndPoint("GMAIL", null));
            Form form = new Form();
            form.param("code", authorizationCode);
            form.param("client_id", clientID);
            form.param("client_secret",  clientSecret);
            form.param("redirect_uri", redirectURI);
            form.param("grant_type", "authorization_code");
            response = webResource.request(MediaType.APPLICATION_JSON_TYPE).post(Entity.form(form));
            List result = new ArrayList(2);
            result.add(response.getStatus());
            result.add(response.readEntity(tokenDataClz));
            return result;
        } finally {
            if (response != null) response.close();
        }
    }
    
    
    public static List fetchReceivedCode(Client httpClient, String serverName, String stateKey) {
        Response response = null;
        // The host comes from serverName over HTTPS; the state key is added below as a query
        // parameter.
        String endPoint = "https://" + serverName + "/ae/auth/app-code.idp";
        try {
            response = httpClient.target(endPoint).queryParam("state",  stateKey).request(MediaType.TEXT_PLAIN_TYPE).get();
            List result = new ArrayList(2);
            result.add(response.getStatus());
            // The body is read as plain text, while the response is still open.
            result.add(response.readEntity(String.class));
            return result;
        } finally {
            if (response != null) response.close();
        }
    }
    
    
    
    
}
