package com.dorviza.utl.http;

import com.dorviza.utl.ssl.SSLTrustAll;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpRetryException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class H_TUtl {

	/**
	 * Same basic call for 'entryGet' calls - all data attached in
	 * QueryParameters
	 * 
	 * @param pUserAgent
	 * @param pUrl
	 * @return HttpStatus as integer, the content in String
	 * @throws Exception
	 */
	public static Object[] doHttpsGetCall(String pUserAgent,URL pUrl) throws Exception {
		return doHttpsGetCall(pUserAgent,pUrl,null,null);
	}

	/**
	 * Same basic call for 'entryGet' calls - all data attached in
	 * QueryParameters
	 * 
	 * @param pUserAgent
	 * @param pUrl
	 * @param pTrustAll
	 * @return HttpStatus as integer, the content in String
	 * @throws Exception
	 */
	public static Object[] doHttpsGetCall(String pUserAgent,URL pUrl, boolean pTrustAll) throws Exception {
		return doHttpsGetCall(pUserAgent,pUrl,null,null,pTrustAll);
	}


	/**
	 * Same basic call for 'entryGet' calls - all data attached in
	 * QueryParameters. Certificate trust is taken from the system property
	 * "bgm.trustall" (default "0").
	 * 
	 * @param pUserAgent
	 * @param pUrl
	 * @param pHeaderParam
	 * @param pHeaderValue
	 * @return HttpStatus as integer, the content in String
	 * @throws Exception
	 */
	public static Object[] doHttpsGetCall(String pUserAgent,URL pUrl,String pHeaderParam,String pHeaderValue) throws Exception {
		return doHttpsGetCall(pUserAgent,pUrl,pHeaderParam,pHeaderValue,"1".equals(System.getProperty("bgm.trustall", "0")));
	}

	/**
	 * Same basic call for 'entryGet' calls - all data attached in
	 * QueryParameters
	 * 
	 * @param pUserAgent
	 * @param pUrl
	 * @param pHeaderParam
	 * @param pHeaderValue
	 * @param pTrustAll
	 * @return HttpStatus as integer, the content in String
	 * @throws Exception
	 */
	public static Object[] doHttpsGetCall(String pUserAgent,URL pUrl,String pHeaderParam,String pHeaderValue,boolean pTrustAll
		) throws Exception {

		Object[] res=new Object[2];


		// Open a new connection

		HttpsURLConnection con = (HttpsURLConnection) pUrl.openConnection();

		if(pTrustAll==true) {
			con.setSSLSocketFactory(SSLTrustAll.getSSLSocketFactory());
			con.setHostnameVerifier(SSLTrustAll.getHostnameVerifier());  
		}


		// Set method as GET
		con.setRequestMethod("GET");

		con.setRequestProperty("User-Agent", pUserAgent);

		// add header
		if(pHeaderParam!=null) con.setRequestProperty(pHeaderParam, pHeaderValue);

		con.setDoOutput(true);

		con.setConnectTimeout(5000);
		con.setReadTimeout(180000);

		int iHttpStatus=-1;
		try {
			// Send data
			con.connect();


			// get http status
			iHttpStatus =con.getResponseCode();
			res[0]=iHttpStatus;

			if (iHttpStatus>=400) {
				String tErrMessage=null;
				// check X-AE header for error message
				tErrMessage=con.getHeaderField("X-AE-ERR");
				if (tErrMessage==null) tErrMessage=con.getResponseMessage();
				if (tErrMessage==null) tErrMessage=readResponse(con.getErrorStream());
				res[1]=tErrMessage;
			}
			else
			// Read response
			res[1]=readResponse((InputStream) con.getContent());

		} finally {
			// Disconnect the connection
			con.disconnect();
		}
		return res;
	}

	/**
	 * Posts up to two form fields as application/x-www-form-urlencoded
	 * 
	 * @param pUserAgent
	 * @param pUrl
	 * @param pField1
	 * @param pValue1
	 * @param pField2
	 * @param pValue2
	 * @return HttpStatus as integer, the content in String
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked" })
	public static Object[] doHttpsPostForm(String pUserAgent,URL pUrl,
		String pField1,String pValue1,
		String pField2,String pValue2) throws Exception {

		return doHttpsPostForm(pUserAgent, pUrl, 
				pField1, pValue1, 
				pField2, pValue2, null,null);

	}



	/**
	 * Posts up to three form fields as application/x-www-form-urlencoded.
	 * Fields with a null name are skipped.
	 * 
	 * @param pUserAgent
	 * @param pUrl
	 * @param pField1
	 * @param pValue1
	 * @param pField2
	 * @param pValue2
	 * @param pField3
	 * @param pValue3
	 * @return HttpStatus as integer, the content in String
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked" })
	public static Object[] doHttpsPostForm(String pUserAgent,URL pUrl,
		String pField1,String pValue1,
		String pField2,String pValue2,
		String pField3,String pValue3
		) throws Exception {

		Map tParams=new HashMap();
		if (pField1!=null) tParams.put(pField1, pValue1);
		if (pField2!=null) tParams.put(pField2, pValue2);
		if (pField3!=null) tParams.put(pField3, pValue3);

		return doHttpsPostForm(pUserAgent, pUrl, tParams);

	}

	/**
	 * 
	 * Method provide a wrapper for HTTP POST of url-encoded form data
	 * 
	 * @param pUserAgent - User-Agent header value
	 * @param pUrl - target url
	 * @param pData - form field names and values
	 * @return HttpStatus as integer, the content in String
	 * @throws Exception
	 */

	public static Object[] doHttpsPostForm(String pUserAgent,URL pUrl, Map<String, String> pData) throws Exception {

		String tDataString;

		Object[] res=new Object[2];

		StringBuilder dataBuff = new StringBuilder(256);
		boolean bFirst = true;
		String     key;
		String     value;
		Map.Entry  entry;
		for (Iterator iter = pData.entrySet().iterator(); iter.hasNext(); ) {
			entry = (Map.Entry)iter.next();
			key = (String) entry.getKey();
			value = (String)entry.getValue();
			if (bFirst) {
				bFirst = false;
			} else {
				dataBuff.append('&');
			}
			dataBuff.append(URLEncoder.encode(key, "UTF-8"));
			dataBuff.append('=');
			dataBuff.append(URLEncoder.encode(value, "UTF-8"));
		}
		tDataString=dataBuff.toString();

		// Open a new connection


		HttpsURLConnection con = (HttpsURLConnection) pUrl.openConnection();

		if("1".equals(System.getProperty("bgm.trustall", "0"))) {
			con.setSSLSocketFactory(SSLTrustAll.getSSLSocketFactory());
			con.setHostnameVerifier(SSLTrustAll.getHostnameVerifier());  
		}


		// Set method as POST
		con.setRequestMethod("POST");
		con.setInstanceFollowRedirects(false);
		con.setDoOutput(true);

		con.setConnectTimeout(25000);
		con.setReadTimeout(180000);

		//
		// For Post than header must be provided
		//
		con.setRequestProperty("User-Agent", pUserAgent);

		con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		con.setFixedLengthStreamingMode(tDataString.length());

		int iHttpStatus=-1;
		try {
			// Send data 
			con.connect();
			con.getOutputStream().write(tDataString.getBytes());

			iHttpStatus = con.getResponseCode();

			res[0]=iHttpStatus;

			if (iHttpStatus>=300 && iHttpStatus<=399) {
				// redirects are not followed, no content is read
			} else
				if (iHttpStatus>=400) {
					String tErrMessage=null;
					// check X-AE header for error message
					tErrMessage=con.getHeaderField("X-AE-ERR");
					if (tErrMessage==null) tErrMessage=con.getResponseMessage();
					res[1]=tErrMessage;

				}
				else {
					// process response only if status is below 300

					// Read response
					res[1]=readResponse((InputStream) con.getContent());

				}
		} catch(HttpRetryException e) {
			res[0]=e.responseCode();
			res[1]=res[0]+"";

			return res;
		} catch(IOException e) {
			if (iHttpStatus>=400) {
				res[1]=e.getMessage();
				return res;
			} else 
				throw e;

		} finally {
			// Disconnect the connection
			con.disconnect();
		}

		return res;
	}

	/**
	 * read responses from inputstream
	 * @param pInputStream
	 * @return the content with line breaks removed
	 * @throws Exception
	 */
	private static String readResponse(InputStream pInputStream) throws Exception {
		StringBuilder tContent= new StringBuilder();

		// Read response
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(pInputStream , StandardCharsets.UTF_8))) {
			String tBuffer=null;
			while ((tBuffer = in.readLine()) != null) {
				tContent.append(tBuffer);
			}
		}

		return tContent.toString();

	} 

}
