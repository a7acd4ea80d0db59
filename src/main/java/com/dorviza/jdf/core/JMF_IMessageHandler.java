package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.io.File;
import java.util.Hashtable;

/**
 * Handles one incoming JMF message. Made by a JMF_IMessageHandlerFactory; the JMF controller
 * gives it the message, the response prepared for it (queries and commands only), the files
 * that came with the message (MIME parts by content id), its temp folder and the context of
 * the request (for HTTP: "Http.PathInfo", "Http.QueryString", "Http.RemoteAddr"), then calls
 * handle().
 */
public abstract class JMF_IMessageHandler
{
	/** Message handled. */
	private JDFPMessage iMessage;
	/** Response prepared by the controller, null for signals and acknowledges. */
	private JDFPResponse iResponse;
	/** Files that came with the message, by content id. */
	private Hashtable<String, File> iRelatedFiles = new Hashtable<String, File>();
	/** Context of the request. */
	private Hashtable<String, Object> iContext = new Hashtable<String, Object>();
	/** Folder for files of this message. */
	private File iTempDir;

	/**
	 * Handles the message.
	 * @return the response to send back, or null for none
	 * @throws JDF_ENotSupportedException when the message is not supported
	 */
	public abstract JDFPResponse handle() throws JDF_ENotSupportedException;

	public void setMessage(JDFPMessage aMessage)
	{
		iMessage = aMessage;
	}

	public JDFPMessage getMessage()
	{
		return iMessage;
	}

	public void setResponse(JDFPResponse aResponse)
	{
		iResponse = aResponse;
	}

	public JDFPResponse getResponse()
	{
		return iResponse;
	}

	public void setRelatedFiles(Hashtable<String, File> aRelatedFiles)
	{
		iRelatedFiles = aRelatedFiles != null ? aRelatedFiles : new Hashtable<String, File>();
	}

	/**
	 * @return the files that came with the message, by content id (without "cid:")
	 */
	public Hashtable<String, File> getRelatedFiles()
	{
		return iRelatedFiles;
	}

	public void SetContext(Hashtable<String, Object> aContext)
	{
		iContext = aContext != null ? aContext : new Hashtable<String, Object>();
	}

	/**
	 * @param aKey key of the request context, e.g. "Http.PathInfo"
	 * @return its value, or null
	 */
	public Object GetContextObj(String aKey)
	{
		return aKey != null ? iContext.get(aKey) : null;
	}

	public void SetTempDir(File aTempDir)
	{
		iTempDir = aTempDir;
	}

	/**
	 * @return the folder for files of this message (the controller's temp folder)
	 */
	public File GetTempDir()
	{
		if (iTempDir == null)
			iTempDir = new File(System.getProperty("java.io.tmpdir"));
		if (!iTempDir.exists())
			iTempDir.mkdirs();
		return iTempDir;
	}
}
