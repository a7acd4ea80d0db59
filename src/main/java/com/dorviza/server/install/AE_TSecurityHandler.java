/*
 * Runs the security element of the installation configuration: each cmd child must be named
 * keytool, and its parsed arguments become the command line of a keytool process. Failures of the
 * tool itself are logged, not thrown, so installation proceeds. A missing or unknown cmd name, a
 * missing cmd argument or a keytool executable that does not exist throws.
 */
package com.dorviza.server.install;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TSecurityHandler {

	private static final Logger sLogger = Logger.getLogger(AE_TSecurityHandler.class);
	
	private AE_TEnvHandler iEnvHandler;
	// ----------------------------------------------------------------------------
	AE_TSecurityHandler(AE_TEnvHandler pEnvHandler) {
		iEnvHandler = pEnvHandler;
	}
	// ----------------------------------------------------------------------------
	int Process(Element pElem) throws Exception {
		int eRet = 0;
		// Only cmd children are handled here; echo and other elements are ignored, unlike in the
		// prcclt and runscriptclt handlers.
		Node node = pElem.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element)node;
				String nam = el.getNodeName();
				if ("cmd".equals(nam)) {
					ProcessCmd(el);
				}
			}
			node = node.getNextSibling();
		}
		return eRet;
	}
	// ----------------------------------------------------------------------------
	private int ProcessCmd(Element pElem) throws Exception {
		int eRet = 0;
		String nam = pElem.getAttribute("nam");
		if (nam == null || nam.length() <= 0)
			throw new Exception("Problem in security element: no cmd specified.");
		if ("keytool".equals(nam)) {
			// The table from ParseArgs is consumed by DoRunKeytool, which removes exe and cmd from
			// it.
			Hashtable<String, String> args = AE_TUtl.ParseArgs(pElem, iEnvHandler);
			eRet = DoRunKeytool(args);
		} else
			throw new Exception("Not implemented: " + nam);
		return eRet;
	}
	// ----------------------------------------------------------------------------
	/**
	 * @param pParams: hash containing 
	 * exe:		executable of keytool
	 * cmd:		command of keytool
	 * other entries will be appended as options [-.. value]
	 * @return 0
	 * @throws Exception
	 */
	private int DoRunKeytool(Hashtable<String, String> pParams) throws Exception {
		int eRet = 0;
		// exe and cmd are removed so that only real options remain for the loop below. Without an
		// exe, keytool.exe from the jre_x64 folder under %PROGROOT% is used.
		String exe = pParams.remove("exe");
		String cmd = pParams.remove("cmd");
		if (cmd == null)
			throw new Exception("Problem in keytool: no cmd specified.");
		if (exe == null)
			exe = iEnvHandler.ResolveAsPath("%PROGROOT%/jre_x64/bin/keytool.exe");
		
    	// Value substituted for the @EPW@ token in option values below.
    	char epw[] = new char[] { 'c','h','a','n','g','e','m','e'}; 
    	
		File fFile = new File(exe);
		if (! fFile.exists())
			throw new Exception("Problem locating keytool: " + exe);
		
		List<String> list = new ArrayList<String>(3 + pParams.size());
		list.add(exe);
		list.add(cmd);
		String nam;
		String val;
		// Each remaining entry adds its key, then its value. Hashtable enumeration order is
		// unspecified, so the pairs may come in any order, but each value stays right after its
		// key. For example, cmd -list with -keystore k.jks and -storepass @EPW@ gives exe, -list,
		// then the two pairs with the token replaced.
		for (Enumeration e = pParams.keys(); e.hasMoreElements();) {
			nam = (String)e.nextElement();
			list.add(nam);
			val = pParams.get(nam);
			// Only values starting with @ are searched for the token, so a value like x@EPW@ is
			// passed unchanged.
			if (val.startsWith("@")) {
				val = val.replace("@EPW@", new String(epw));
			}
			list.add(val);
		}
		
		// No input is passed to the process. The first result is read as the exit status and the
		// second as error text, which is logged only for a nonzero status. The method still
		// returns 0.
		Object[] results = AE_TUtl.ExecuteProcess(list, null);
		int errlvl = ((Number)results[0]).intValue();
		if (errlvl != 0) {
			sLogger.error("exit status for " + cmd + " : " + errlvl);
			sLogger.error(results[1]);
		}
		return eRet;
	}
	// ----------------------------------------------------------------------------
}
