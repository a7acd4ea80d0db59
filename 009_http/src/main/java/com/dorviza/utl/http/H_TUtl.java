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

import javax.net.ssl.HttpsURLConnection;

/** static https utilities not included in H_TPosterFactory. */
public class H_TUtl
{
    /**
     * do a get on an https url and return the connection status and response content if available.
     *
     * @param ua the useragent 
     * @param url the url to get 
     * @return  array of 2 objects, integer responsecode, String errormessage on error case, String response otherwise 
     * @throws Exception on unrecoverable exception
     */
    public static Object[] doHttpsGetCall(String ua,URL url) throws Exception
    {
        return doHttpsGetCall(ua,url,null,null);
    }

    /**
     * do a get on an https url and return the connection status and response content if available.
     *
     * @param ua the useragent 
     * @param url the url to get 
     * @param headerName additional header name or null
     * @param headerValue additional header value or null
     * @return  array of 2 objects, integer responsecode, String errormessage on error case, String response otherwise 
     * @throws Exception on unrecoverable exception
     */
    public static Object[] doHttpsGetCall(String ua,URL url,String headerName,String headerValue) throws Exception
    {
        Object[] ret = new Object[2];
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if ("1".equals(System.getProperty("bgm.trustall", "0").toString()))
        {
            connection.setSSLSocketFactory(SSLTrustAll.getSSLSocketFactory());
            connection.setHostnameVerifier(SSLTrustAll.getHostnameVerifier());
        }
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent",ua);
        if (headerName != null)
            connection.setRequestProperty(headerName,headerValue);
        connection.setDoOutput(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(180000);
        int responseCode = -1;
        try
        {
            connection.connect();
            responseCode = connection.getResponseCode();
            ret[0] = responseCode;
            if (responseCode >= 400)
            {
                ret[1] = connection.getResponseMessage();
            }
            else
            {
                Object content = connection.getContent();
                ret[1] = readResponse((InputStream) content);
            }
        }
        finally
        {
            connection.disconnect();
        }
        return ret;
    }

    /**
     * do a multiparameter form post and return the connection status and response content if available.
     *
     * @param ua the useragent
     * @param url the url to post to
     * @param p1name inputparameter name
     * @param p1value inputparameter value
     * @param p2name inputparameter name or null
     * @param p2value inputparameter value
     * @return  array of 2 objects, integer responsecode, String errormessage on error case, String response otherwise
     * @throws Exception on unrecoverable exception
     */
    public static Object[] doHttpsPostForm(String ua,URL url,String p1name,String p1value,String p2name,String p2value) throws Exception
    {
        return doHttpsPostForm(ua,url,p1name,p1value,p2name,p2value,null,null);
    }

    /**
     * do a multiparameter form post and return the connection status and response content if available.
     *
     * @param ua the useragent
     * @param url the url to post to
     * @param p1name inputparameter name
     * @param p1value inputparameter value
     * @param p2name inputparameter name or null
     * @param p2value inputparameter value
     * @param p3name inputparameter name or null
     * @param p3value inputparameter value or null
     * @return  array of 2 objects, integer responsecode, String errormessage on error case, String response otherwise
     * @throws Exception on unrecoverable exception
     */
    public static Object[] doHttpsPostForm(String ua,URL url,String p1name,String p1value,String p2name,String p2value,String p3name,String p3value)
            throws Exception
    {
        Object[] ret = new Object[2];

        StringBuilder postData = new StringBuilder(256);

        postData.append(URLEncoder.encode(p1name,"UTF-8"));
        postData.append('=');
        postData.append(URLEncoder.encode(p1value,"UTF-8"));
        if (p2name != null)
        {
            postData.append('&').append(URLEncoder.encode(p2name,"UTF-8")).append('=').append(URLEncoder.encode(p2value,"UTF-8"));
            if (p3name != null)
            {
                postData.append('&').append(URLEncoder.encode(p3name,"UTF-8")).append('=').append(URLEncoder.encode(p3value,"UTF-8"));
            }
        }

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if ("1".equals(System.getProperty("bgm.trustall", "0").toString()))
        {
            connection.setSSLSocketFactory(SSLTrustAll.getSSLSocketFactory());
            connection.setHostnameVerifier(SSLTrustAll.getHostnameVerifier());
        }
        connection.setRequestMethod("POST");
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setConnectTimeout(25000);
        connection.setReadTimeout(180000);
        connection.setRequestProperty("User-Agent",ua);
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        connection.setFixedLengthStreamingMode(postData.length());

        int responseCode = -1;
        try
        {
            connection.connect();
            connection.getOutputStream().write(postData.toString().getBytes());

            responseCode = connection.getResponseCode();
            ret[0] = responseCode;
            // redirects are returned without content
            if (responseCode < 300 || responseCode > 399)
            {
                if (responseCode >= 400)
                {
                    ret[1] = connection.getResponseMessage();
                }
                else
                {
                    ret[1] = readResponse((InputStream) connection.getContent());
                }
            }
        }
        catch (HttpRetryException e)
        {
            ret[0] = e.responseCode();
            ret[1] = "" + ret[0];
        }
        catch (IOException e)
        {
            if (responseCode >= 400)
                ret[1] = e.getMessage();
            else
                throw e;
        }
        finally
        {
            connection.disconnect();
        }
        return ret;
    }

    private static String readResponse(InputStream in) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8)))
        {
            for (String line; (line = r.readLine()) != null;)
            {
                sb.append(line);
            }
        }
        return sb.toString();
    }

}
