/*
 * Command-line client that sends one HTTP request to an access-point URL using the JAX-RS client
 * API. main reads flag and value pairs into local settings, loads an optional truststore through
 * loadKeyStore and gives it to the client builder, and registers Jersey basic authentication when
 * a user is given. It then issues a GET, or POSTs a file as an octet stream, and prints the status
 * and the body. PrintUsage ends the process, so a missing required argument stops the run before
 * any request is sent.
 */
package com.ralletor.bg.core.server.elm.web;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.security.KeyStore;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Test and demonstration client to post an object to an accesspoint
 *
 */
public class W_TAccessPointClient
{
	/**
	 * -file XXX -url
	 * 
	 * Example:
	 * -url &lt;url&gt;
	 * -file c:\Temp\a.xls
	 * @param aArgs
	 */
	public static void main(String []aArgs)
	{
		String lCmd = "post";
		String lFile = null;
		String lUrl = null;
		String lUsr = null;
		String lPw = null;

		String lKeyStorePath = null;
		String lKeyStorePw = null;
		String lKeyStoreType = "JKS";

		// Each value flag takes the next argument through ++i, which also skips it in the loop;
		// for example, -url X -file Y moves i from 0 to 2 to 4.
		for (int i=0; i<aArgs.length; i++)
		{
			if (aArgs[i].equalsIgnoreCase("-cmd"))
			{
				lCmd = aArgs[++i];
			}
			else if (aArgs[i].equalsIgnoreCase("-file"))
			{
				lFile = aArgs[++i];
			}
			else if (aArgs[i].equalsIgnoreCase("-url"))
			{
				lUrl = aArgs[++i];
			}
			else if (aArgs[i].equalsIgnoreCase("-usr"))
			{
				lUsr = aArgs[++i];
			}
			else if (aArgs[i].equalsIgnoreCase("-pw"))
			{
				lPw = aArgs[++i];
			}
			else if (aArgs[i].equalsIgnoreCase("-ts")) // Truststore
			{
				lKeyStorePath = aArgs[++i];
			}
			else if (aArgs[i].equalsIgnoreCase("-tspw")) // Truststore password
			{
				lKeyStorePw = aArgs[++i];
			}
			else if (aArgs[i].equalsIgnoreCase("-tstp")) // Truststore type
			{
				lKeyStoreType = aArgs[++i];
			}
			else if (aArgs[i].indexOf("help") >= 0)
			{
				// Any argument that contains "help", such as -help or --help, prints usage and
				// exits with status 0.
				PrintUsage();
			}
			else
			{
				// An unknown flag ends the process with status 1 before any connection is
				// attempted.
				System.out.println("unsupported option: " + aArgs[i]);
				System.exit(1); // ERROR Exit
			}
		}

		// The URL is required for every command; PrintUsage exits, so execution never goes on with
		// a null URL.
		if (lUrl == null) PrintUsage();

		Response lResp = null;

		// client...
		Client lClient = null;
		try
		{
			ClientBuilder lClientBuilder = ClientBuilder.newBuilder();

			// Without -ts the builder keeps its default trust settings; with it, the loaded store
			// decides which server certificates HTTPS accepts. Its type comes from -tstp and is
			// JKS by default.
			if (lKeyStorePath != null)
		  {
  			KeyStore lKeyStore = loadKeyStore(lKeyStoreType, new File(lKeyStorePath), lKeyStorePw);
				lClientBuilder.trustStore(lKeyStore);
			}

		  lClient = lClientBuilder.build();

			// A user without a password exits through PrintUsage; a password without a user is
			// ignored, and no authentication is registered.
			if (lUsr != null)
			{
				if (lPw == null) PrintUsage();
				HttpAuthenticationFeature lFeature = HttpAuthenticationFeature.basic(lUsr, lPw);
				lClient.register(lFeature);
			}

			WebTarget lTarget = lClient.target(new URI(lUrl));

			Invocation.Builder lRequest = lTarget.request();

			// Commands are compared case-sensitively; any value other than get or post sends
			// nothing and leaves lResp null, so nothing is printed.
			if (lCmd.equals("get"))
			{
				lResp = lRequest.get();
			}
			else if (lCmd.equals("post"))
			{
				if (lFile == null) PrintUsage();

				System.out.println("HTTP-POST " +  (lUsr == null ? "" : "(BASIC authentication)") + " to " + lTarget.getUri());

				FileInputStream lFIS = null;
				try
				{
					lFIS = new FileInputStream(lFile);
					// The synchronous post sends the stream before it returns, which is why the
					// finally block can close the file right afterwards.
					lResp = lRequest.post(Entity.entity(new BufferedInputStream(lFIS, 8192), MediaType.APPLICATION_OCTET_STREAM_TYPE));
				}
				finally
				{
					if (lFIS != null) lFIS.close();
				}
			}

			if (lResp != null)
			{
				// response...
				System.out.println("Response: ");
				System.out.println(lResp.getStatus());
				System.out.println((String) lResp.readEntity(String.class));
			}

		} catch (Throwable e)
		{
			e.printStackTrace();
			// Any failure, such as a malformed URI, an unreadable file or truststore, or a
			// connection error, prints the stack trace and exits with status 3.
			System.exit(3);
		}
		finally
		{
			if (lClient != null) lClient.close();
		}
	}

	private static void PrintUsage()
	{
		System.out.println("Posting a data-file to an accesspoint over http or https with or without authentication");
		System.out.println("");
		System.out.println("  -file < file> -url <url> [-usr <usr> -pw <pw>]");
		System.out.println("");
		System.out.println("Examples:");
		System.out.println("    -url  \"http://aemaster:4415/ws/AccessPoint1?filename=a.pdf\"");
		System.out.println("    -url \"https://aemaster:4425/ws/AccessPoint1?filename=a.pdf\"");
		System.out.println("    -file c:\\Temp\\a.pdf");
		System.out.println("    -usr admin@aemaster -pw admin");
		System.out.println("");
		// Always ends the JVM with status 0, including when it is called because a required
		// argument is missing.
		System.exit(0);
	}
	private static KeyStore loadKeyStore(String type, File file, String password) throws Exception
	{
		KeyStore lRC = KeyStore.getInstance(type);

		FileInputStream lFIS = null;
		try
		{
			lFIS = new FileInputStream(file);
			// A null password loads the store without an integrity check, which KeyStore.load
			// permits.
			lRC.load(lFIS, (password == null ? null : password.toCharArray()));
		}
		finally
		{
			if (lFIS != null) lFIS.close();
		}

		return lRC;
	}
}
