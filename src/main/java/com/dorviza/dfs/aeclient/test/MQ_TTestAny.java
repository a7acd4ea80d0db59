/*
 * Command-line tool that sends one request to a server over BGM_TClient and prints the answer.
 * main takes host, port and a request file, and parses the file's text with
 * BG_THumanReadableInputStream into a Hashtable. It sends that Hashtable via RPC and formats the
 * response with getResponseText. The connection is cancelled in finally whenever a client was
 * created.
 */
package com.dorviza.dfs.aeclient.test;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MQ_TTestAny
{
    static
    {
        // Runs once at class load, before main; a failure here is only printed, so main still
        // runs.
        try
        {
            // Register name of this application for debugging purposes
            BGM_TClient.SetClientIdentification("MQ_TTestAny-" + System.getProperty("user.name")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }



    public static void main(String[] args)
    {
        System.out.println();

        String host = args[0];
        String port = args[1];
        String requestFile = args[2];

        BGM_TClient client = null;

        try
        {
            List<String> lines = readAllLines(new File(requestFile), Charset.forName("UTF-8")); //$NON-NLS-1$
            StringBuilder requestBuilder = new StringBuilder();

            // Joins the lines with \n but adds none after the last line, so a three-line file gets
            // two separators; readLine has already stripped the original line endings, whatever
            // they were.
            for (int i = 0; i < lines.size(); ++i)
            {
                requestBuilder.append(lines.get(i));

                if (i + 1 < lines.size())
                {
                    requestBuilder.append("\n"); //$NON-NLS-1$
                }
            }

            String requestText = requestBuilder.toString();

            StringReader requestReader = new StringReader(requestText);
            BG_THumanReadableInputStream input = new BG_THumanReadableInputStream(requestReader);
            // The file must parse to a Hashtable; any other type fails this cast with a
            // ClassCastException, which the catch below prints.
            Hashtable<String, Object> request = (Hashtable<String, Object>) input.ReadObject();

            int timeout = 20000;
            client = new BGM_TClient(host, port);
            Object responseObject = client.RPC(timeout, request);

            System.out.println(getResponseText(responseObject));
            System.out.println();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (null != client)
            {
                client.CancelConnection();
            }
        }
    }



    private static List<String> readAllLines(final File file, final Charset charset)
        throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));

        // Closing in finally releases the file even when readLine throws.
        try
        {
            List<String> result = new ArrayList<String>();
            String line = null;

            while ((line = reader.readLine()) != null)
            {
                result.add(line);
            }

            return result;
        }
        finally
        {
            reader.close();
        }
    }



    private static String getResponseText(final Object responseObject)
        throws IOException
    {
        // A Throwable returned as the response is shown as its stack trace rather than serialized.
        // Any other object goes through BG_THumanReadableOutputStream, the counterpart of the
        // stream that parsed the request.
        if (null == responseObject)
        {
            return ""; //$NON-NLS-1$
        }
        else if (responseObject instanceof Throwable)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ((Throwable) responseObject).printStackTrace(pw);
            return sw.toString();
        }
        else
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            BG_THumanReadableOutputStream output = new BG_THumanReadableOutputStream(byteStream);
            output.WriteObject(responseObject);

            // Converts the bytes with the platform default charset, while the request file was
            // read as UTF-8.
            return byteStream.toString();
        }
    }
}
