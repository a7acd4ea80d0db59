/*
 * Handles prcclt elements of the installation configuration: echo children are logged, and each
 * cmd child must be named import. An import copies each entry that is not a directory from a
 * folder below the current data folder into dat/prc under the bg_data_custom root, which the
 * config-server proxy reports. In preflight mode nothing is copied into prc. Instead, each target
 * file that already exists is reported to the conflict collector.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * AE_TPrcClt.java : Handles prcclt elements, importing prc files into the bg_data_custom folder
 *
 */

class AE_TPrcClt {

	private static final Logger sLogger = Logger.getLogger(AE_TPrcClt.class);
	
	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;
	// ----------------------------------------------------------------------------
	AE_TPrcClt(AE_TEnvHandler pEnvHandler, CFS_TProxy pCFSProxy) {
		iEnvHandler = pEnvHandler;
		iCFSProxy = pCFSProxy;
	}
	// ----------------------------------------------------------------------------
	int Process(Element pElem, boolean pIsPreflight, AE_TConflictCollector pCollector) throws Exception {
		// Walks only the direct children, ignoring text, comments and unknown element names. The
		// result is always 0 because nothing assigns eRet. An exception from a cmd child stops the
		// walk, so later siblings are not processed.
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
		// getAttribute gives an empty string for a missing attribute, so the length check is what
		// catches an absent nam. Only import is supported, and any other name throws.
		String cmd = pElem.getAttribute("nam");
		if (cmd == null || cmd.length() <= 0)
			throw new Exception("Problem in prcclt element: no cmd specified.");

		if ("import".equals(cmd)) {
			DoImport(pElem, pIsPreflight, pCollector);
		} else
			throw new Exception("Not implemented: " + cmd);
		return eRet;
	}
	// ----------------------------------------------------------------------------
	private int DoImport(Element pElem, boolean pIsPreflight, AE_TConflictCollector pCollector) throws Exception {
		int eRet = 0;
		// The folder is relative to %CURR_DATAFOLDER%. For example, folder prc_std is resolved as
		// %CURR_DATAFOLDER%/prc_std through the env handler.
		String folder = AE_TUtl.GetTextOfChild(pElem, "folder");
		if (folder == null || folder.length() <= 0)
			throw new Exception("Problem in prcclt-import element: no folder specified.");

		File fFile = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + folder));
		if (! fFile.exists())
			throw new Exception("Problem in prcclt-import element: cannot find folder " + fFile);

		BG_TURL urlDataCustom = iCFSProxy.GetRootDirectory("bg_data_custom");
		File fDataCustom = new File(urlDataCustom.LocalName());
		if (! fDataCustom.exists())
			throw new Exception("Problem in prcclt-import element: bg_data_custom folder does not exist: " + fDataCustom);

		// dat is created even in preflight mode, but prc is created only when installing. If prc
		// is missing during preflight, no file there can conflict, so the method returns early.
		File fDatCustom = new File(fDataCustom, "dat");
		if (! fDatCustom.exists())
			fDatCustom.mkdirs();
		File fPrcs = new File(fDatCustom, "prc");
		if (! fPrcs.exists()) {
			if (pIsPreflight)
				return eRet;
			fPrcs.mkdirs();
		}

		// Subfolders are skipped, so the import is flat: only files directly inside the source
		// folder are handled.
		File[] files = fFile.listFiles();
		for (int idx=0; idx < files.length; idx++) {
			if (files[idx].isDirectory())
				continue;
			
			// Each file is guarded on its own, so a failed copy is logged and the loop goes on
			// with the rest. The caller never sees these failures.
			try {
				String fname = files[idx].getName();
				File fOut = new File(fPrcs, fname);
				
				// Preflight only records an existing target as an sCmdAddPrc conflict, and only
				// when a collector is given. It never copies.
				if (pIsPreflight) {
					if (fOut.exists() && pCollector != null)
						pCollector.addConflict(AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddPrc, fOut.toString()));
					continue;
				}
				
				AE_TUtl.CopyFile(files[idx], fOut);
				// Success is judged only by the target existing after the copy.
				if (fOut.exists())
					sLogger.info("imported as prc: " + fOut);
				else
					sLogger.info("Problem occured while importing as prc: " + fOut);
			} catch (Throwable t) {
				sLogger.error("Problem installing prc from " + files[idx]);
			}
		}
		
		return eRet;
	}
}
