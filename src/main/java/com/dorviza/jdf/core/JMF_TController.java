package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFResponse;

/**
 * Dispatches incoming JMF to the message handlers. For each message of a JMF the registered
 * factories (JMF_IMessageHandlerFactory) are asked in the order they were added, among those
 * whose family and type match, for a handler; the first handler given handles the message.
 * Queries and commands get a response (return code 5 when no handler takes them or the
 * handler throws JDF_ENotSupportedException, 2 when it fails otherwise); signals and
 * acknowledges get none.
 */
public class JMF_TController
{
	private static Logger sLogger = Logger.getLogger(JMF_TController.class);

	/** JMF return code: success. */
	public static final int sRC_OK = 0;
	/** JMF return code: internal error. */
	public static final int sRC_Internal = 2;
	/** JMF return code: query or command not implemented. */
	public static final int sRC_NotImplemented = 5;

	/** Smart names of the controller. */
	private T_TName iNames;
	/** Services given to the factories. */
	private JDF_TProxyProvider iProxyProvider;
	/** Device managers given to the factories. */
	private DeviceManagerFactory iDeviceManagerFactory;
	/** Folder for the files of incoming messages. */
	private File iTempDir;
	/** Registered factories: {family or null, type or null, factory}. */
	private ArrayList<Object[]> iFactories = new ArrayList<Object[]>();
	/** Messages handled, by family. */
	private Hashtable<String, Integer> iCounts = new Hashtable<String, Integer>();

	/**
	 * @param aNames smart names of the controller, may be null
	 * @param aProxyProvider services given to the factories; null for one made on aNames
	 */
	public JMF_TController(T_TName aNames, JDF_TProxyProvider aProxyProvider)
	{
		iNames = aNames;
		iProxyProvider = aProxyProvider != null ? aProxyProvider : new JDF_TProxyProvider(aNames);
	}

	public T_TName GetNames()
	{
		return iNames;
	}

	public void SetTempDir(File aTempDir)
	{
		iTempDir = aTempDir;
	}

	/**
	 * @return the folder for the files of incoming messages (created when missing)
	 */
	public File GetTempDir()
	{
		if (iTempDir == null)
			iTempDir = new File(System.getProperty("java.io.tmpdir"), "jmf");
		if (!iTempDir.exists())
			iTempDir.mkdirs();
		return iTempDir;
	}

	public void SetDeviceManagerFactory(DeviceManagerFactory aFactory)
	{
		iDeviceManagerFactory = aFactory;
		synchronized (iFactories)
		{
			for (Object[] vEntry : iFactories)
				((JMF_IMessageHandlerFactory) vEntry[2]).setDeviceManagerFactory(aFactory);
		}
	}

	/**
	 * Registers a factory.
	 * @param aFamily family of the messages it handles ("Query", "Command", "Signal", ...), null for all
	 * @param aType type of the messages it handles, null for all
	 * @param aFactory the factory
	 */
	public void AddFactory(String aFamily, String aType, JMF_IMessageHandlerFactory aFactory)
	{
		aFactory.setDeviceManagerFactory(iDeviceManagerFactory);
		aFactory.setProxyProvider(iProxyProvider);
		synchronized (iFactories)
		{
			iFactories.add(new Object[] {Empty2Null(aFamily), Empty2Null(aType), aFactory});
		}
	}

	/**
	 * Removes all factories.
	 */
	public void ClearFactories()
	{
		synchronized (iFactories)
		{
			iFactories.clear();
		}
	}

	/**
	 * Handles a JMF.
	 * @param aJMF the JMF
	 * @param aRelatedFiles files that came with it, by content id; may be null
	 * @param aContext context of the request (e.g. "Http.PathInfo"); may be null
	 * @return the answer JMF, or null when no message asks for one
	 */
	public JDFDoc HandleJMF(JDFDoc aJMF, Hashtable<String, File> aRelatedFiles, Hashtable<String, Object> aContext)
	{
		JDFJMF vJMF = aJMF != null ? aJMF.getJMFRoot() : null;
		if (vJMF == null)
			return null;
		JDFJMF vAnswer = null;
		VElement vMessages = vJMF.getMessageVector();
		for (int i = 0; vMessages != null && i < vMessages.size(); i++)
		{
			JDFMessage vMessage = (JDFMessage) vMessages.get(i);
			JDFResponse vResponse = HandleMessage(vMessage, aRelatedFiles, aContext);
			if (vResponse != null)
			{
				if (vAnswer == null)
				{
					vAnswer = new JDFDoc("JMF").getJMFRoot();
					vAnswer.setSenderID(vJMF.getDeviceID());
				}
				vAnswer.copyElement(vResponse, null);
			}
		}
		return vAnswer != null ? vAnswer.getOwnerDocument_JDFElement() : null;
	}

	/**
	 * @return counts of the messages handled, by family
	 */
	public Hashtable getDebugInfo()
	{
		Hashtable vInfo = new Hashtable(iCounts);
		vInfo.put("factories", Integer.valueOf(iFactories.size()));
		vInfo.put("tempdir", GetTempDir().toString());
		return vInfo;
	}

	/**
	 * Handles one message.
	 * @return its response, null for none
	 */
	private JDFResponse HandleMessage(JDFMessage aMessage, Hashtable<String, File> aRelatedFiles, Hashtable<String, Object> aContext)
	{
		String vFamily = aMessage.getLocalName();
		String vType = aMessage.getType();
		Count(vFamily);
		JDFResponse vResponse = null;
		if ("Query".equals(vFamily) || "Command".equals(vFamily))
		{
			try
			{
				vResponse = aMessage.createResponse().getResponse(0);
			}
			catch (Throwable e)
			{
				sLogger.warn("No response for " + vFamily + " " + vType, e);
			}
		}
		JDFPMessage vMsg = new JDFPMessage(aMessage);
		JMF_IMessageHandler vHandler = null;
		Object[][] vFactories;
		synchronized (iFactories)
		{
			vFactories = iFactories.toArray(new Object[0][]);
		}
		for (int i = 0; vHandler == null && i < vFactories.length; i++)
		{
			if ((vFactories[i][0] == null || vFactories[i][0].equals(vFamily)) &&
				(vFactories[i][1] == null || vFactories[i][1].equals(vType)))
			{
				try
				{
					vHandler = ((JMF_IMessageHandlerFactory) vFactories[i][2]).GetHandler(vMsg);
				}
				catch (Throwable e)
				{
					sLogger.error("Factory " + vFactories[i][2] + " failed for " + vFamily + " " + vType, e);
				}
			}
		}
		if (vHandler == null)
		{
			sLogger.debug("No handler for " + vFamily + " " + vType);
			if (vResponse != null)
			{
				vResponse.setReturnCode(sRC_NotImplemented);
				vResponse.setErrorText(vFamily + " " + vType + " not supported");
			}
			return vResponse;
		}
		vHandler.setMessage(vMsg);
		vHandler.setResponse(vResponse != null ? new JDFPResponse(vResponse) : null);
		vHandler.setRelatedFiles(aRelatedFiles);
		vHandler.SetContext(aContext);
		vHandler.SetTempDir(GetTempDir());
		try
		{
			JDFPResponse vResult = vHandler.handle();
			if (vResult != null && vResult.getResponse() != null)
				vResponse = vResult.getResponse();
		}
		catch (JDF_ENotSupportedException e)
		{
			sLogger.debug(vFamily + " " + vType + " not supported: " + e.getMessage());
			if (vResponse != null)
			{
				vResponse.setReturnCode(sRC_NotImplemented);
				vResponse.setErrorText(String.valueOf(e.getMessage()));
			}
		}
		catch (Throwable e)
		{
			sLogger.error("Handling " + vFamily + " " + vType + " failed", e);
			if (vResponse != null)
			{
				vResponse.setReturnCode(sRC_Internal);
				vResponse.setErrorText(String.valueOf(e));
			}
		}
		return vResponse;
	}

	private void Count(String aFamily)
	{
		synchronized (iCounts)
		{
			Integer vCount = iCounts.get(aFamily);
			iCounts.put(aFamily, Integer.valueOf(vCount == null ? 1 : vCount.intValue() + 1));
		}
	}

	private static String Empty2Null(String aValue)
	{
		return (aValue == null || aValue.length() == 0) ? null : aValue;
	}
}
