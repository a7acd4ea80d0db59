/*
 * Handles runscriptclt elements: echo children are logged, and each cmd child must be named
 * import. An import takes a folder below the current data folder and either checks it against
 * <DATAROOT>/scripts for conflicts (preflight) or copies it there as a tree. Both branches use the
 * AE_TUtl tree helpers, so the copy rules live there.
 */
package com.dorviza.server.install;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * AE_TRunScriptClt.java : Handles runscriptclt elements, importing script folders into the data root
 *
 */

class AE_TRunScriptClt {

	private static final Logger sLogger = Logger.getLogger(AE_TRunScriptClt.class);
	
	private AE_TEnvHandler iEnvHandler;
	// ----------------------------------------------------------------------------
	AE_TRunScriptClt(AE_TEnvHandler pEnvHandler) {
		iEnvHandler = pEnvHandler;
	}
	// ----------------------------------------------------------------------------
	int Process(Element pElem, boolean pIsPreflight, AE_TConflictCollector pCollector) throws Exception {
		// Same walk as the other client handlers: only direct element children named echo or cmd
		// act, and the result is always 0. An exception from a cmd child ends the walk.
		int eRet = 0;
		Node node = pElem.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element)node;
				String nam = el.getNodeName();
				if ("echo".equals(nam)) {
					sLogger.info(AE_TUtl.GetElText(el));
				} else if ("cmd".equals(nam)) {
					ProcessCmd(el, pIsPreflight, pCollector);
				}
			}
			node = node.getNextSibling();
		}
		return eRet;
	}
	// ----------------------------------------------------------------------------
	private int ProcessCmd(Element pElem, boolean pIsPreflight, AE_TConflictCollector pCollector) throws Exception {
		int eRet = 0;
		// A missing nam attribute comes back as an empty string and is rejected. Any name other
		// than import throws.
		String cmd = pElem.getAttribute("nam");
		if (cmd == null || cmd.length() <= 0)
			throw new Exception("Problem in runscriptclt element: no cmd specified.");

		if ("import".equals(cmd)) {
			DoImport(pElem, pIsPreflight, pCollector);
		} else
			throw new Exception("Not implemented: " + cmd);
		return eRet;
	}
	// ----------------------------------------------------------------------------
	private int DoImport(Element pElem, boolean pIsPreflight, AE_TConflictCollector pCollector) throws Exception {
		int eRet = 0;
		String folder = AE_TUtl.GetTextOfChild(pElem, "folder");
		if (folder == null || folder.length() <= 0)
			throw new Exception("Problem in runscriptclt-import element: no folder specified.");

		// The source is %CURR_DATAFOLDER%/<folder>. A folder that does not exist aborts the whole
		// element.
		File fFile = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + folder));
		if (! fFile.exists())
			throw new Exception("Problem in runscriptclt-import element: cannot read folder " + fFile);

		File fDataRoot = new File(iEnvHandler.ResolveAsPath("%DATAROOT%"));
		// The target is the scripts folder directly under the resolved %DATAROOT%.
		File scriptDir = new File(fDataRoot, "scripts");
		// Preflight passes source, target and collector to PreflightCopyTree so that existing
		// files can be reported. The real run passes copy mode "always" plus error and progress
		// reporters that log to this class's logger.
		if (pIsPreflight)
			AE_TUtl.PreflightCopyTree(fFile, scriptDir, null, pCollector);
		else
			AE_TUtl.CopyTree(fFile, scriptDir, "always", new AE_TUtl.TSimpleErrReporter(sLogger), new AE_TUtl.TSimpleReporter(sLogger), null);
		
		return eRet;
	}
}
