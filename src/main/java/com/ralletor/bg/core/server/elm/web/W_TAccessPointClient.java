/*
 * Command-line HTTP client that sends one GET, DELETE, POST or PUT request to a URL and prints the
 * response status and body. main reads the options into local variables and builds a Jersey
 * client, optionally with a trust store or with a context that trusts every certificate. It adds
 * basic authentication, a token header, a User-Agent and one optional custom header, then
 * dispatches on the command. Request bodies come from a file stream or from inline text, and
 * responses are printed or copied to a file, optionally gunzipped. The exit status is 0 after
 * usage output, 1 for an unknown option and 3 for any failure during the request.
 */
package com.ralletor.bg.core.server.elm.web;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

public class W_TAccessPointClient {

	public W_TAccessPointClient() {
	}

	/**
	 * Each option that takes a value consumes the following argument through ++i, so the loop
	 * skips that value and never tests it as an option itself.
	 */
	public static void main(String[] args) {
		// -cmd <delete|get|post|put> -file <file>  [-out <file>] -[ae]token <file> -text <json>  -url <url> [-usr <usr> -pw <pw>] [-unzip] [-trustall] [-help] [-verbose]

		String cmd = "post";
		String sSourceToFile = null;
		String sOutToFile = null;
		String sText = null;
		String sUrl = null;
		String sUsr = null;
		String sPw = null;
		String sTokenFile = null;
		// True only for -aetoken, and it selects the AutomationEngine-Token header instead of a
		// Bearer Authorization header; a later -token changes the file but does not reset this
		// flag.
		boolean bTokenFileSpecified = false;
		String sTrustStoreFile = null;
		String sTrustStorePw = null;
		String sTrustStoreTp = "JKS";
		String sUA = null;
		String sHeaderName = null;
		String sHeaderValue = null;
		boolean bTrustAll = false;
		boolean bVerbose = false;
		boolean bUnzip = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-cmd")) {
				cmd = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-file")) {
				sSourceToFile = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-out")) {
				sOutToFile = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-text")) {
				sText = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-url")) {
				sUrl = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-usr")) {
				sUsr = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-pw")) {
				sPw = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-ts")) {
				sTrustStoreFile = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-tspw")) {
				sTrustStorePw = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-tstp")) {
				sTrustStoreTp = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-token")) {
				sTokenFile = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-aetoken")) {
				sTokenFile = args[++i];
				bTokenFileSpecified = true;
			}
			else if (args[i].equalsIgnoreCase("-ua")) {
				sUA = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-trustall")) {
				bTrustAll = true;
			}
			else if (args[i].equalsIgnoreCase("-verbose")) {
				bVerbose = true;
			}
			else if (args[i].equalsIgnoreCase("-unzip")) {
				bUnzip = true;
			}
			else if (args[i].indexOf("help") >= 0) {
				W_TAccessPointClient.PrintUsage(true);
			}
			else if (args[i].equalsIgnoreCase("-header")) {
				sHeaderName = args[++i];
				sHeaderValue = args[++i];
			}
			else {
				System.out.println("unsupported option: " + args[i]);
				System.exit(1);
			}
		}

		// PrintUsage ends the process, so nothing below runs without a URL.
		if (sUrl == null) {
			W_TAccessPointClient.PrintUsage();
		}
		String sHostInfo = "";
		// The lookup is best effort: on failure sHostInfo stays empty and the default User-Agent
		// becomes "APClient () Jersey".
		try {
			InetAddress addr = InetAddress.getLocalHost();
			sHostInfo = addr.getCanonicalHostName() + " " + addr.getHostAddress();
		}
		catch (Throwable t) {
		};

		// Prompts only when a user is given without -pw; an empty entry prints usage and exits.
		if (sUsr != null && sPw == null) {
			System.out.print("Password: ");
			char[] cPw = System.console().readPassword();
			if (cPw == null || cPw.length <= 0)
				W_TAccessPointClient.PrintUsage();
			sPw = new String(cPw);
		}

		Response response = null;
		Client client = null;
		try {
			ClientBuilder cb = ClientBuilder.newBuilder();
			if (sTrustStoreFile != null) {
				cb.trustStore(loadKeyStore(sTrustStoreTp, new File(sTrustStoreFile), sTrustStorePw));
			}

			// With -trustall, a TLS context whose trust manager accepts every chain and a verifier
			// that accepts every host name are both set on the builder.
			if (bTrustAll) {
				SSLContext sslct = SSLContext.getInstance("TLS");
				sslct.init(null, new X509TrustManager[] { new TrustAllManager() }, null);
				cb.sslContext(sslct);
				cb.hostnameVerifier(new TrustAllHosts());
			}

			client = cb.build();
			if (sUsr != null) {
				if (sPw == null) {
					W_TAccessPointClient.PrintUsage();
				}
				client.register(HttpAuthenticationFeature.basic(sUsr, sPw));
			}

			String sToken = null;
			if (sTokenFile != null) {
				File flToken = new File(sTokenFile);
				if (!flToken.exists()) {
					throw new Exception("File not found: " + sTokenFile);
				}
				// Line breaks are stripped, so a token file containing "abc\r\n" yields the header
				// value "abc".
				sToken = new String(java.nio.file.Files.readAllBytes(flToken.toPath())).replace("\n", "").replace("\r", "");
			}

			WebTarget target = client.target(new URI(sUrl));
			Invocation.Builder builder = target.request();
			if (sUA != null) {
				builder.header("User-Agent", sUA);
			}
			else {
				builder.header("User-Agent", "APClient (" + sHostInfo + ") Jersey");
			}
			if (sToken != null) {
				if (bTokenFileSpecified) {
					builder.header("AutomationEngine-Token", sToken);
				}
				else {
					builder.header("Authorization", "Bearer " + sToken);
				}
			}
			// Only one custom header is kept; a repeated -header leaves the last name and value
			// pair.
			if (sHeaderName != null) {
				// Allow generic Header
				builder.header(sHeaderName, sHeaderValue);
			}
			if (cmd.equals("get")) {
				response = builder.get();
			}
			else if (cmd.equals("delete")) {
				response = builder.delete();
			}
			else if (cmd.equals("post") || cmd.equals("put")) {
				// Either -file or -text is required, and when both are given the file is sent.
				if (sSourceToFile == null && sText == null)
					W_TAccessPointClient.PrintUsage();

				System.out.println((cmd.equals("post") ? "HTTP-POST " : "HTTP-PUT ") + (sUsr == null ? "" : "(BASIC authentication)") + " to " + target.getUri());
				FileInputStream iStream = null;
				try {
					if (sSourceToFile != null) {
						iStream = new FileInputStream(sSourceToFile);
						if (cmd.equals("post")) {
							// The file is streamed through an 8192-byte buffer as
							// application/octet-stream and is closed in the finally block once the
							// call returns.
							response = builder.post(Entity.entity(new BufferedInputStream(iStream, 8192), MediaType.APPLICATION_OCTET_STREAM_TYPE));
						}
						else {
							response = builder.put(Entity.entity(new BufferedInputStream(iStream, 8192), MediaType.APPLICATION_OCTET_STREAM_TYPE));
						}
					}
					else if (sText != null) {
						if (cmd.equals("post")) {
							response = builder.post(Entity.text(sText));
						}
						else {
							response = builder.put(Entity.text(sText));
						}
					}
				}
				finally {
					if (iStream != null)
						iStream.close();
				}
			}
			// response stays null when cmd matched none of the four commands.
			if (response != null) {
				System.out.println("Response: ");
				System.out.println(response.getStatus());

				if (bVerbose) {
					Map<String, NewCookie> mCookies = response.getCookies();
					if (mCookies != null && mCookies.size() > 0) {
						Set<String> sKeys = mCookies.keySet();
						for (String key : sKeys) {
							NewCookie nc = mCookies.get(key);
							System.out.println("Cookie " + key + " : " + nc.toString());
						}
					}
				}

				// Without -out the whole body is read into a String and printed; with -out it is
				// streamed to the file, replacing any existing one, and -unzip takes effect only
				// on this path.
				if (sOutToFile == null) {
					String sMsg = response.readEntity(String.class);
					System.out.println(sMsg);
				}
				else {
					InputStream is = response.readEntity(InputStream.class);
					if (bUnzip)
						is = new GZIPInputStream(is);
					java.nio.file.Files.copy(is, new File(sOutToFile).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (Throwable t) {
			// Any Throwable, including a missing token file or a bad URI, ends here with exit
			// status 3.
			t.printStackTrace();
			System.exit(3);
		}
		finally {
			// Runs after a normal finish; System.exit in the catch block ends the JVM before this
			// block runs.
			if (client != null) {
				client.close();
			}
		}
	}

	/**
	 * Never throws from either check, so every certificate chain is accepted; it is used only when
	 * -trustall is given.
	 */
	private static class TrustAllManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	/**
	 * Returns true for every host name, so the name is not matched against the certificate.
	 */
	private static class TrustAllHosts implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	private static void PrintUsage() {
		PrintUsage(false);
	}

	/**
	 * Always ends with System.exit(0), so every caller stops the program here; examples adds the
	 * extra report-download sample.
	 */
	private static void PrintUsage(boolean examples) {
		System.out.println("Posting a data-file to an accesspoint over http or https with or without authentication");
		System.out.println("");
		System.out.println("  -file < file> -url <url> [-usr <usr> -pw <pw>] [-trustall]");
		System.out.println("");
		System.out.println("Examples:");
		System.out.println("    -url  \"http://aemaster:4415/ws/AccessPoint1?filename=a.pdf\"");
		System.out.println("    -url \"https://mydatacenter.example/ws/AccessPoint1?filename=a.pdf\"");
		System.out.println("    -file c:\\Temp\\a.pdf");
		System.out.println("    -out c:\\Temp\\outputfile.txt");
		System.out.println("    -usr admin@aemaster -pw <pw>");
		System.out.println("    -[ae]token <tokenfile>");
		System.out.println("    -header <nam> <val>");
		System.out.println("    -verbose");

		if (examples) {
			System.out.println("");
			System.out.println("");
			System.out.println("Other examples of usage:");
			System.out.println("");
			System.out.println("Get a wf report (tunneled)");
			System.out.println("-cmd get -url https://aemaster.example/ae/resources/wfreports/[wfid].gzip -usr [usr] -pw [pw] -trustall -out [file] -unzip");
		}

		System.out.println("");

		System.exit(0);
	}

	/**
	 * The type comes from -tstp and defaults to JKS; a null password is passed through as null,
	 * and the stream is closed even if load throws.
	 */
	private static KeyStore loadKeyStore(String type, File fl, String pw) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		FileInputStream iStream = null;
		try {
			iStream = new FileInputStream(fl);
			keyStore.load(iStream, pw == null ? null : pw.toCharArray());
		}
		finally {
			if (iStream != null)
				iStream.close();
		}
		return keyStore;
	}
}
