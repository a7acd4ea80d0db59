package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TBasicHeader;
import com.dorviza.utl.http.H_TUtl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class encapsulates the interaction with SSO.
 */
abstract class A_TSSO {
    /** the name of the header whose value is the session id */
    private static final String sHeaderField = "AutomationEngine-Session";

    /** name of the attributes in the returned map */
    static final String sAASession = "session.id";
    /**
     * Keys of the login maps. On success the map holds sAASession and sAuthenticator. On failure
     * it holds sStatus, sError and, on a 401 with a body, sErrorExc.
     */
    static final String sAuthenticator = "authenticator";
    static final String sStatus = "status";
    static final String sError = "err";
    static final String sErrorExc = "errExc";

    private A_TSSO() {}

    /** Returns the version info of the server as a JSON object,
     *  <p>or null in case of a problem</p>
     * @param inTrustStore the trust store
     * @param inUrlAEServer the URL of the SSO server
     * @throws Exception in case of an error
     */
    static ObjectNode getVersionInfo(String inTrustStore, String inUrlAEServer) throws Exception
    {
        ObjectNode lResult = null;
        Object[] lReturnedArray = H_TUtl.doHttpsGetCall(inTrustStore, new URI("https://"+inUrlAEServer+"/ae/auth/version.idp").toURL());
        int lStatus = ((Number)lReturnedArray[0]).intValue();
        // Only exactly 200 counts here. Any other status, or a body that is not a JSON object,
        // yields null, while malformed JSON makes readTree throw.
        if (lStatus==HttpURLConnection.HTTP_OK) {
            String lRawJson = (String)lReturnedArray[1];
            ObjectMapper lJacksonMapper = new ObjectMapper();
            JsonNode lJsonNode = lJacksonMapper.readTree(lRawJson);
            if (lJsonNode!=null && lJsonNode.isObject()) lResult = (ObjectNode) lJsonNode;
        }
        return lResult;
    }

    /** Returns the list of authentication methods supported by the current SSO.
     * @param inTrustStore the trust store
     * @param inUrlAEServer the URL of the SSO server
     * @throws exception in case of a problem
     */
    static ArrayNode ListAuthenticationMethods(String inTrustStore, String inUrlAEServer) throws Exception
    {
        ArrayNode lResult = null;
        Object[] lReturnedArray = H_TUtl.doHttpsGetCall(inTrustStore, new URI("https://"+inUrlAEServer+"/ae/auth/auth-methods.idp").toURL());
        int lStatus = ((Number)lReturnedArray[0]).intValue();
        // Only exactly 200 counts. Any other status, or a body that is not a JSON array, yields
        // null.
        if (lStatus==HttpURLConnection.HTTP_OK) {
            String lRawJson = (String)lReturnedArray[1];
            ObjectMapper lJacksonMapper = new ObjectMapper();
            JsonNode lJsonNode = lJacksonMapper.readTree(lRawJson);
            if (lJsonNode!=null && lJsonNode.isArray()) lResult = (ArrayNode) lJsonNode;
        }
        return lResult;
    }

    /** Asks the server to send a mail in order to change the password
     * @param inTrustStore the trust store
     * @param inUrlAEServer the url of the SSO server
     * @param inAEUsername the username
     * @param inLanguage the language in which we do the call
     * @throws Exception
     */
    static boolean sendResetPasswordMail(String inTrustStore, String inUrlAEServer, String inAEUsername, String inLanguage) throws Exception
    {
        Object[] lReturnedArray = H_TUtl.doHttpsPostForm(inTrustStore, new URI("https://"+inUrlAEServer+"/ae/auth/forgotpw.idp").toURL(), "email", inAEUsername, "lang", inLanguage, "lnk", "0");
        int lStatus = ((Number)lReturnedArray[0]).intValue();
        // Any status below 400 counts as success, so a redirect also returns true.
        return (lStatus<HttpURLConnection.HTTP_BAD_REQUEST);
    }

    /** the authenticator used to register an existing session */
    static class TAASessionAuthenticator extends BGM_TAuthenticator {
        /**
         * The server URL given to the constructor is not kept. The same session header is returned
         * for every URL asked about.
         */
        private BGM_TBasicHeader iHeader;

        /** Creates an authenticator that sends the session id in the session header.
         * @param inUrlAEServer the URL of the SSO server
         * @param inAASession the AASession (name, headerfield)
         */
        TAASessionAuthenticator (String inUrlAEServer, String inAASession) {
            super();
            iHeader = new BGM_TBasicHeader(sHeaderField, inAASession);
        }

        @Override
        public BGM_TBasicHeader getAuthorizationHeader(String inUrl)
        {
            return iHeader;
        }
    }

    /** Performs the logout of the Java service client, unregisters the current session on the server.
     * @param inTrustStore the trust store
     * @param inUrlAEServer the URL of the SSO server
     * @param inAASession the AASession (name, headerfield)
     * @return true if succeeded
     * @throws Exception
     */
    static boolean unregisterSession(String inTrustStore, String inUrlAEServer, String inAASession) throws Exception
    {
        Object[] lReturnedArray = H_TUtl.doHttpsGetCall(
            inTrustStore,
            new URI("https://"+inUrlAEServer+"/ae/auth/logout.idp?ur=1").toURL(),
            sHeaderField, inAASession
        );
        // Only an empty response body counts as success; the status code is not looked at.
        String lRawRes = (String)lReturnedArray[1];
        return "".equals(lRawRes);
    }

    /** Performs a login with the provided credentials and returns a hashtable containing :<ul>
     * <li> <code>sAASession</code> : the session id</li>
     * <li> <code>sAuthenticator</code> : the authenticator associated to the session</li>
     * <li> <code>sStatus</code> : integer, http status code if an error</li>
     * <li> <code>sError</code> : string, additional information for the error</li>
     * <li> <code>sErrorExc</code> : string, the exception</li>
     * </ul>
     * @param inTrustStore the trust store
     * @param inUrlAEServer the URL of the SSO server
     * @param inUserName the username
     * @param inPassword the password
     * @param inAppTag the application tag
     * @return a map with stuff
     * @throws Exception
     */
    static Hashtable<String, Object> doLoginAA(String inTrustStore, String inUrlAEServer, String inUserName, String inPassword, String inAppTag) throws Exception
    {
        Object[] lReturnArray;

        lReturnArray = H_TUtl.doHttpsPostForm(inTrustStore, new URI("https://"+inUrlAEServer+"/ae/auth/login.idp").toURL(),
                "user", inUserName, "pw", inPassword, "apptag1", inAppTag);

        int lStatus = ((Number)lReturnArray[0]).intValue();
        String lRawRes = (String) lReturnArray[1];
        return doExtractInfoFromResponse(lStatus, lRawRes);
    }

    /** Performs a login through an identity provider and returns the same map as doLoginAA
     * @param inTrustStore the trust store
     * @param inUrlAEServer the URL of the SSO server
     * @param inIDP the idp name, may be null
     * @param inCode the code, may be null
     * @param inMod the mode, may be null
     * @param inAppTag the app tag (may be null)
     * @return a map with stuff
     * @throws Exception
     */
    static Hashtable<String, Object> doLoginIPDAA(String inTrustStore, String inUrlAEServer, String inIDP, String inCode, String inMod, String inAppTag) throws Exception
    {
        URL lURL = new URI("https://"+inUrlAEServer+"/ae/auth/loginIDP.idp").toURL();
        // only the non-null parameters are sent
        Map lParams = new HashMap();
        // Null arguments are left out of the form entirely, so no empty value is sent for them.
        if (inIDP!=null) lParams.put("idp", inIDP);
        if (inCode!=null) lParams.put("code", inCode);
        if (inMod!=null) lParams.put("mod", inMod);
        if (inAppTag!=null) lParams.put("apptag1", inAppTag);

        Object[] lReturnArray = H_TUtl.doHttpsPostForm(inTrustStore, lURL, lParams);

        int lStatus = ((Number)lReturnArray[0]).intValue();
        String lRawRes = (String) lReturnArray[1];
        return doExtractInfoFromResponse(lStatus, lRawRes);
    }

    /** Asks the server for the logon url of the identity provider
     * @param inTrustStore the trust store
     * @param inUrlAEServer the URL of the SSO server
     * @param inClientId the client id
     * @param inRealm the realm
     * @throws Exception if the idp was not configured
     * @return the url to contact
     * */
    static String getIDPLogonUrl(String inTrustStore, String inUrlAEServer, String inClientId, String inRealm) throws Exception {
        StringBuilder lBuilder = new StringBuilder(80);
        lBuilder.append("https://"); lBuilder.append(inUrlAEServer);
        lBuilder.append("/ae/auth/auth-uri.idp?state="); lBuilder.append(A_IIF.oidcStateParameter(inClientId, inRealm, "tnl"));
        String lUrl = lBuilder.toString();
        Object[] lRes = H_TUtl.doHttpsGetCall(inTrustStore, new URI(lUrl).toURL());
        int lStatus = ((Number) lRes[0]).intValue();
        // Any 2xx returns the raw body as the logon URL. Any other status throws with the code
        // string as message.
        if (lStatus>=HttpURLConnection.HTTP_OK && lStatus<=299)
            return (String)lRes[1];
        else
            throw new Exception("EXC-NOIDPConfigured");
    }

    /** Starts a session after a successful IDP login.
     * @param inTrustStore the trust store
     * @param inUrlAEServer the URL of the SSO server
     * @param inIDPName the name of the IDP
     * @param inState the state value returned by the server after a successfull IDP login
     * @param inAppTag the app tag
     * @return a map with stuff
     * @throws Exception
     */
    static Hashtable<String, Object> whenIdpLoginSucceeded(String inTrustStore, String inUrlAEServer,
        String inIDPName, String inState, String inAppTag
    ) throws Exception {
        StringBuilder lBuilder = new StringBuilder(100);
        lBuilder.append("https://");lBuilder.append(inUrlAEServer);lBuilder.append("/ae/auth/startsession.idp?state=");
        lBuilder.append(A_IIF.oidcStateParameter(inIDPName, inState, "tnl"));
        // inAppTag must not be null, or URLEncoder.encode throws a NullPointerException.
        lBuilder.append("&apptag1=");lBuilder.append(URLEncoder.encode(inAppTag, "UTF-8"));
        String lURL = lBuilder.toString();
        Object[] lReturnArray = H_TUtl.doHttpsGetCall(inTrustStore, new URI(lURL).toURL());
        int lStatus = ((Number)lReturnArray[0]).intValue();
        String lRawRes = (String) lReturnArray[1];
        return doExtractInfoFromResponse(lStatus, lRawRes);
    }

    private static Hashtable<String, Object> doExtractInfoFromResponse(int inStatusCode, String inRawRes)
    {
        Hashtable<String, Object> lParams = new Hashtable<String, Object>(3);
        // A 2xx with a null body falls into the error branch, so callers then find sStatus holding
        // that 2xx code.
        if (inStatusCode>=HttpURLConnection.HTTP_OK && inStatusCode<=299 && inRawRes!=null) {
            String lSessionId = null;

            // the session id must not contain line breaks
            String lPlainText = inRawRes.replaceAll("\\n", "");
            // Only '\n' is removed. "abc\n" becomes "abc", but a '\r' would stay in the id.
            lSessionId = lPlainText;

            // so we have a session id, create an authenticator with it
            lParams.put(sAASession, lSessionId);
            // The server URL is passed as null because the authenticator does not use it.
            TAASessionAuthenticator lAuth = new TAASessionAuthenticator(null, lSessionId);
            lParams.put(sAuthenticator, lAuth);
        } else {
            // not ok, put the error code at least
            lParams.put(sStatus, inStatusCode);
            // With no body, sError holds the Integer status instead of a String, so readers of
            // sError must accept both types.
            if (inRawRes==null) lParams.put(sError, inStatusCode);
            else {
                lParams.put(sError, inRawRes);
                if (inStatusCode==HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // extract the exception
                    String lExc = parseLoginExc(inRawRes);
                    lParams.put(sErrorExc, lExc);
                }
            }
        }

        return lParams;
    }

    private final static String parseLoginExc(String inRawRes) {
        // Returned when no "EXC-" marker is found, the match fails, or anything throws.
        String lResultExc = "EXC-LOGINFAILED";
        try {
            final String lExcBegin = "EXC-";
            int lIdx = inRawRes.indexOf(lExcBegin);
            if (lIdx>=0) {
                String lExcString = inRawRes.substring(lIdx); // the exception starts at lExcBegin
                // [a-zA-Z0-9[-]] is the union of letters, digits and '-', so the capture stops at
                // the first other character. "Login error EXC-ABC-1: detail" yields "EXC-ABC-1".
                // If a line break follows, matches() fails because '.' does not match it, and the
                // default is kept.
                Pattern lPattern = Pattern.compile("([a-zA-Z0-9[-]]+).*");
                Matcher lMatcher = lPattern.matcher(lExcString);
                if (lMatcher.matches())
                    lResultExc = lMatcher.group(1);
            }
        } catch (Exception ee) {
            // keep the default exception
        }
        return lResultExc;
    }


}
