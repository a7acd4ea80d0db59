package com.dorviza.jdf.core;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.node.JDFNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The JDF environment: makes the JDFPProcess of a JDF (by node type) and gives the processes
 * the names they write (JDF_IMiscInfoProvider).
 * <p>
 * Configuration file (ParseConfigFile), e.g. JDFP.xml:
 * <pre>
 * &lt;JDFP&gt;
 *   &lt;Process Type="ImageSetting" Class="com.dorviza.jdf.mod.JDFPImageSetting"/&gt;
 * &lt;/JDFP&gt;
 * </pre>
 * A process class has a constructor (JDFNode, JDF_TMiscFactory). Types without a class of
 * their own get JDFPProcess; ImageSetting is known without configuration.
 */
public class JDF_TMiscFactory
{
	private static Logger sLogger = Logger.getLogger(JDF_TMiscFactory.class);

	/** Class name of the process by node type. */
	private Hashtable<String, String> iProcessClasses = new Hashtable<String, String>();
	/** Loader of the process classes. */
	private ClassLoader iClassLoader;
	/** Names written into the JDF. */
	private JDF_IMiscInfoProvider iMiscInfoProvider;

	public JDF_TMiscFactory()
	{
		iProcessClasses.put("ImageSetting", "com.dorviza.jdf.mod.JDFPImageSetting");
	}

	public void SetClassLoader(ClassLoader aLoader)
	{
		iClassLoader = aLoader;
	}

	public void SetMiscInfoProvider(JDF_IMiscInfoProvider aProvider)
	{
		iMiscInfoProvider = aProvider;
	}

	public JDF_IMiscInfoProvider GetMiscInfoProvider()
	{
		return iMiscInfoProvider;
	}

	/**
	 * Reads the process classes from a configuration file.
	 */
	public void ParseConfigFile(File aConfigFile) throws Exception
	{
		JDFDoc vDoc = new JDFParser().parseFile(aConfigFile);
		if (vDoc == null)
			throw new Exception("Cannot parse " + aConfigFile);
		KElement vRoot = vDoc.getRoot();
		List<KElement> vProcesses = vRoot.getChildrenByTagName("Process", null, null, false, true, 0);
		for (KElement vProcess : vProcesses)
		{
			String vType = vProcess.getAttribute("Type", null, null);
			String vClass = vProcess.getAttribute("Class", null, null);
			if (vType != null && vClass != null)
			{
				iProcessClasses.put(vType, vClass);
				sLogger.debug("process " + vType + ": " + vClass);
			}
		}
	}

	/**
	 * @param aJDFFile a JDF file
	 * @return the process of its first node of a configured type (the root first), else of its
	 *         root; null if the file can't be parsed
	 */
	public JDFPProcess MakeProcess(File aJDFFile) throws Exception
	{
		JDFDoc vDoc = new JDFParser().parseFile(aJDFFile);
		return vDoc != null ? MakeProcess(vDoc) : null;
	}

	/**
	 * @param aJDF a JDF as text
	 * @return the process (see MakeProcess(File)); null if the text can't be parsed
	 */
	public JDFPProcess MakeProcess(String aJDF) throws Exception
	{
		JDFDoc vDoc = new JDFParser().parseString(aJDF);
		return vDoc != null ? MakeProcess(vDoc) : null;
	}

	/**
	 * @param aNode a JDF node
	 * @return the process of that node
	 */
	public JDFPProcess MakeProcess(JDFNode aNode) throws Exception
	{
		String vClassName = iProcessClasses.get(aNode.getType());
		if (vClassName == null)
			return new JDFPProcess(aNode, this);
		ClassLoader vLoader = iClassLoader != null ? iClassLoader : getClass().getClassLoader();
		Class<?> vClass = Class.forName(vClassName, true, vLoader);
		Constructor<?> vCtor = vClass.getConstructor(JDFNode.class, JDF_TMiscFactory.class);
		return (JDFPProcess) vCtor.newInstance(aNode, this);
	}

	private JDFPProcess MakeProcess(JDFDoc aDoc) throws Exception
	{
		JDFNode vRoot = aDoc.getJDFRoot();
		if (vRoot == null)
			return null;
		JDFNode vNode = FindNode(vRoot);
		return MakeProcess(vNode != null ? vNode : vRoot);
	}

	/** @return the first node of a configured type in document order, or null */
	private JDFNode FindNode(JDFNode aNode)
	{
		if (iProcessClasses.containsKey(aNode.getType()))
			return aNode;
		for (Node vChild = aNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
		{
			if (vChild instanceof JDFNode)
			{
				JDFNode vFound = FindNode((JDFNode) vChild);
				if (vFound != null)
					return vFound;
			}
		}
		return null;
	}
}
