package com.dorviza.jdf.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.util.UrlUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers of the JDF environment: element text, XML text of a node, reading files and
 * fetching the files a JMF message refers to (cid:, file:, http:, ftp:), temp folders.
 */
public class JDF_TUtl
{
	private static Logger sLogger = Logger.getLogger(JDF_TUtl.class);

	private JDF_TUtl()
	{
	}

	/**
	 * @param aElement an element
	 * @return the text it holds (all its text and CDATA children), trimmed; "" for none
	 */
	public static String GetElText(Element aElement)
	{
		StringBuilder vText = new StringBuilder();
		if (aElement != null)
		{
			for (Node vChild = aElement.getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
			{
				if (vChild.getNodeType() == Node.TEXT_NODE || vChild.getNodeType() == Node.CDATA_SECTION_NODE)
					vText.append(vChild.getNodeValue());
			}
		}
		return vText.toString().trim();
	}

	/**
	 * @param aNode a node
	 * @return the node as indented XML text, without XML declaration; "" for null
	 */
	public static String Node2String(Node aNode) throws Exception
	{
		if (aNode == null)
			return "";
		Transformer vTransformer = TransformerFactory.newInstance().newTransformer();
		vTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		vTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter vWriter = new StringWriter();
		vTransformer.transform(new DOMSource(aNode), new StreamResult(vWriter));
		return vWriter.toString();
	}

	/**
	 * @param aFile a text file
	 * @param aEncoding its encoding, e.g. "UTF-8"
	 * @return the whole text of the file
	 */
	public static String File2String(File aFile, String aEncoding) throws IOException
	{
		InputStream vIn = new FileInputStream(aFile);
		try
		{
			ByteArrayOutputStream vOut = new ByteArrayOutputStream((int) Math.max(16, aFile.length()));
			Copy(vIn, vOut);
			return vOut.toString(aEncoding);
		}
		finally
		{
			vIn.close();
		}
	}

	/**
	 * @param aFile a JDF or JMF file
	 * @return the parsed document, or null if it can't be parsed
	 */
	public static JDFDoc File2JDF(File aFile)
	{
		return new JDFParser().parseFile(aFile);
	}

	/**
	 * @param aCidURL "cid:xxx" (or a bare content id)
	 * @param aRelatedFiles the files that came with the message, by content id
	 * @return the file of that content id, or null
	 */
	public static File CidURL2File(String aCidURL, Hashtable<String, File> aRelatedFiles)
	{
		if (aCidURL == null || aRelatedFiles == null)
			return null;
		String vCid = aCidURL.startsWith("cid:") ? aCidURL.substring(4) : aCidURL;
		File vFile = aRelatedFiles.get(vCid);
		if (vFile == null && vCid.startsWith("<") && vCid.endsWith(">"))
			vFile = aRelatedFiles.get(vCid.substring(1, vCid.length() - 1));
		if (vFile == null)
			vFile = aRelatedFiles.get("<" + vCid + ">");
		return vFile;
	}

	/**
	 * @param aFileURL a file: URL
	 * @return the local file it names
	 */
	public static File FileURL2File(String aFileURL)
	{
		return UrlUtil.urlToFile(aFileURL);
	}

	/**
	 * Creates a folder in a parent folder.
	 * @param aParent the parent folder (created when missing)
	 * @param aName name of the folder
	 * @param aUnique when the folder exists already, make a new one named aName_1, aName_2, ...
	 * @return the folder
	 */
	public static File CreaTempDir(File aParent, String aName, boolean aUnique) throws IOException
	{
		String vName = (aName == null || aName.length() == 0) ? "tmp" : aName.replaceAll("[\\\\/:*?\"<>|]", "_");
		File vDir = new File(aParent, vName);
		for (int i = 1; aUnique && vDir.exists(); i++)
			vDir = new File(aParent, vName + "_" + i);
		if (!vDir.exists() && !vDir.mkdirs())
			throw new IOException("Cannot create folder " + vDir);
		return vDir;
	}

	/**
	 * Fetches an http: URL into a file.
	 * @return true if the server answered 2xx and the file was written
	 */
	public static boolean HttpURL2File(String aURL, File aFile)
	{
		try
		{
			URLConnection vConn = new URL(aURL).openConnection();
			if (vConn instanceof HttpURLConnection)
			{
				int vCode = ((HttpURLConnection) vConn).getResponseCode();
				if (vCode < 200 || vCode >= 300)
				{
					sLogger.error("GET " + aURL + " answered " + vCode);
					return false;
				}
			}
			return Stream2File(vConn.getInputStream(), aFile);
		}
		catch (Exception e)
		{
			sLogger.error("Fetching " + aURL + " failed", e);
			return false;
		}
	}

	/**
	 * Fetches an ftp: URI into a file.
	 * @return true if the file was written
	 */
	public static boolean FtpURL2File(URI aURI, File aFile)
	{
		try
		{
			return Stream2File(aURI.toURL().openStream(), aFile);
		}
		catch (Exception e)
		{
			sLogger.error("Fetching " + aURI + " failed", e);
			return false;
		}
	}

	/**
	 * Deletes a folder if it holds nothing but empty folders.
	 * @return true if it was deleted
	 */
	public static boolean DeleteEmptyDirs(File aDir)
	{
		if (aDir == null || !aDir.isDirectory())
			return false;
		File[] vChildren = aDir.listFiles();
		boolean vEmpty = true;
		if (vChildren != null)
			for (int i = 0; i < vChildren.length; i++)
				if (!DeleteEmptyDirs(vChildren[i]))
					vEmpty = false;
		return vEmpty && aDir.delete();
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 * @return true if nothing is left
	 */
	public static boolean DeleteFile(File aFile)
	{
		if (aFile == null || !aFile.exists())
			return true;
		File[] vChildren = aFile.isDirectory() ? aFile.listFiles() : null;
		if (vChildren != null)
			for (int i = 0; i < vChildren.length; i++)
				DeleteFile(vChildren[i]);
		return aFile.delete();
	}

	/**
	 * Writes a stream into a file and closes the stream.
	 */
	static boolean Stream2File(InputStream aIn, File aFile) throws IOException
	{
		try
		{
			File vParent = aFile.getAbsoluteFile().getParentFile();
			if (vParent != null && !vParent.exists())
				vParent.mkdirs();
			OutputStream vOut = new FileOutputStream(aFile);
			try
			{
				Copy(aIn, vOut);
			}
			finally
			{
				vOut.close();
			}
			return true;
		}
		finally
		{
			aIn.close();
		}
	}

	static void Copy(InputStream aIn, OutputStream aOut) throws IOException
	{
		byte[] vBuf = new byte[8192];
		for (int n; (n = aIn.read(vBuf)) > 0; )
			aOut.write(vBuf, 0, n);
	}
}
