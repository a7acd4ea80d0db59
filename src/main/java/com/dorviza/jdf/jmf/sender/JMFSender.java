package com.dorviza.jdf.jmf.sender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.mail.Multipart;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.XMLDoc;
import org.cip4.jdflib.jmf.JDFCommand;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQueueSubmissionParams;
import org.cip4.jdflib.util.MimeUtil;

/**
 * Posts JMF to a JMF controller (a device or a queue) over HTTP and returns its answer:
 * plain JMF, JMF with a JDF in a MIME package, or a SubmitQueueEntry by reference.
 */
public class JMFSender
{
	private static Logger sLogger = Logger.getLogger(JMFSender.class);
	/** MIME type of JMF. */
	public static final String sJMFMimeType = "application/vnd.cip4-jmf+xml";
	/** System property naming the transfer encoding of MIME parts ("base64", "binary", ...). */
	public static final String sMimeEncodingProp = "jdf.mime.trfencod";
	/** Connect and read time-out, in ms (system property jmf.sender.timeout). */
	private static final int sTimeOut = Integer.getInteger("jmf.sender.timeout", 60000).intValue();

	/** Address of the JMF controller. */
	private URL iController;

	/**
	 * @param aController address of the JMF controller
	 */
	public JMFSender(URL aController)
	{
		iController = aController;
	}

	/**
	 * @return address of the JMF controller
	 */
	public URL GetController()
	{
		return iController;
	}

	/**
	 * Posts a JMF.
	 * @param aJMF the JMF
	 * @param aReadResponse read the answer of the controller
	 * @return {Integer HTTP status, String answer (null when not read or empty)}
	 */
	public Object[] PostRequest(JDFDoc aJMF, boolean aReadResponse) throws IOException
	{
		byte[] vBody = aJMF.write2String(0).getBytes("UTF-8");
		HttpURLConnection vConn = Open(sJMFMimeType);
		OutputStream vOut = vConn.getOutputStream();
		try
		{
			vOut.write(vBody);
		}
		finally
		{
			vOut.close();
		}
		return ReadAnswer(vConn, aReadResponse);
	}

	/**
	 * @param aResponse what PostRequest returned
	 * @return true if the controller answered 2xx
	 */
	public boolean IsOK(Object[] aResponse)
	{
		if (aResponse == null || aResponse.length < 1 || !(aResponse[0] instanceof Integer))
			return false;
		int vCode = ((Integer) aResponse[0]).intValue();
		return vCode >= 200 && vCode < 300;
	}

	/**
	 * Posts a JMF and a JDF together in a MIME package (the JDF and the files it refers to
	 * by local URL when aExtendReferenced is set).
	 * @return the answer JMF, or null when there is none
	 */
	public JDFDoc postMime(JDFDoc aJMF, JDFDoc aJDF, boolean aExtendReferenced) throws Exception
	{
		Multipart vPackage = MimeUtil.buildMimePackage(aJMF, (XMLDoc) aJDF, aExtendReferenced);
		MimeUtil.MIMEDetails vDetails = new MimeUtil.MIMEDetails();
		String vEncoding = System.getProperty(sMimeEncodingProp);
		if (vEncoding != null && vEncoding.length() > 0)
			vDetails.transferEncoding = vEncoding;
		HttpURLConnection vConn = MimeUtil.writeToURL(vPackage, iController.toExternalForm(), vDetails);
		if (vConn == null)
			throw new IOException("Cannot post to " + iController);
		Object[] vAnswer = ReadAnswer(vConn, true);
		if (!IsOK(vAnswer))
			sLogger.error("MIME post to " + iController + " answered " + vAnswer[0]);
		return vAnswer[1] != null ? new JDFParser().parseString((String) vAnswer[1]) : null;
	}

	/**
	 * Submits a JDF file by reference (SubmitQueueEntry with the file URL).
	 * @param aDeviceID the device (queue) to submit to, may be null
	 * @param aJDFFile the JDF file
	 * @param aReturnJMF where the controller returns the processed JDF (ReturnQueueEntry)
	 * @return the answer JMF, or null when there is none
	 */
	public JDFDoc SubmitQueueEntry(String aDeviceID, File aJDFFile, URL aReturnJMF) throws Exception
	{
		JDFJMF vJMF = JDFJMF.createJMF(JDFMessage.EnumFamily.Command, JDFMessage.EnumType.SubmitQueueEntry);
		if (aDeviceID != null)
			vJMF.setDeviceID(aDeviceID);
		JDFCommand vCommand = vJMF.getCommand(0);
		JDFQueueSubmissionParams vParams = vCommand.appendQueueSubmissionParams();
		vParams.setURL(aJDFFile.getCanonicalFile().toURI().toASCIIString());
		if (aReturnJMF != null)
			vParams.setReturnJMF(aReturnJMF);
		Object[] vAnswer = PostRequest(vJMF.getOwnerDocument_JDFElement(), true);
		if (!IsOK(vAnswer))
			sLogger.error("SubmitQueueEntry to " + iController + " answered " + vAnswer[0]);
		return vAnswer[1] != null ? new JDFParser().parseString((String) vAnswer[1]) : null;
	}

	private HttpURLConnection Open(String aContentType) throws IOException
	{
		HttpURLConnection vConn = (HttpURLConnection) iController.openConnection();
		vConn.setConnectTimeout(sTimeOut);
		vConn.setReadTimeout(sTimeOut);
		vConn.setRequestMethod("POST");
		vConn.setDoOutput(true);
		vConn.setRequestProperty("Content-Type", aContentType);
		return vConn;
	}

	private static Object[] ReadAnswer(HttpURLConnection aConn, boolean aRead) throws IOException
	{
		int vCode = aConn.getResponseCode();
		String vBody = null;
		if (aRead)
		{
			InputStream vIn = vCode >= 400 ? aConn.getErrorStream() : aConn.getInputStream();
			if (vIn != null)
			{
				try
				{
					ByteArrayOutputStream vOut = new ByteArrayOutputStream();
					byte[] vBuf = new byte[8192];
					for (int n; (n = vIn.read(vBuf)) > 0; )
						vOut.write(vBuf, 0, n);
					vBody = vOut.toString("UTF-8");
				}
				finally
				{
					vIn.close();
				}
			}
			if (vBody != null && vBody.trim().length() == 0)
				vBody = null;
		}
		aConn.disconnect();
		return new Object[] {Integer.valueOf(vCode), vBody};
	}
}
