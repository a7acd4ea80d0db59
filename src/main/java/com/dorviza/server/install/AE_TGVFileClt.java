/*
 * Runs the cmd children of an install-script element, where only nam="import" is supported: it
 * copies the subfolders of a folder under %CURR_DATAFOLDER% into dat/gv below the configured
 * bg_data_custom root. Process dispatches by tag, ProcessCmd checks the command, DoImport resolves
 * source and target, and ImportFolder and ImportFile walk each subfolder; in preflight, existing
 * target files are reported as conflicts instead of being copied.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TGVFileClt {

	private static final Logger sLogger = Logger.getLogger(AE_TGVFileClt.class);

	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;

	AE_TGVFileClt(AE_TEnvHandler anEnvHandler, CFS_TProxy aCFSProxy) {
		iEnvHandler = anEnvHandler;
		iCFSProxy = aCFSProxy;
	}

	/**
	 * Echo text is logged without variable resolution. The result is that of the last cmd, which
	 * is 0.
	 */
	int Process(Element aNode, boolean aPreflight, AE_TConflictCollector aCollector) throws Exception {
		Node el;
		Element elnod;
		int res = 0;

		el = aNode.getFirstChild();
		while (null != el) {
			if (el.getNodeType() == Node.ELEMENT_NODE) {
				elnod = (Element) el;
				String nam = elnod.getNodeName();
				if ("echo".equals(nam))
					sLogger.info(AE_TUtl.GetElText(elnod));
				else if ("cmd".equals(nam))
					res = ProcessCmd(elnod, aPreflight, aCollector);
			}
			el = el.getNextSibling();
		}
		return res;
	}

	private int ProcessCmd(Element aNode, boolean aPreflight, AE_TConflictCollector aCollector) throws Exception {
		int res = 0;

		// Attributes:
		String curcmd = aNode.getAttribute("nam"); 
		if ((curcmd == null) || (curcmd.length() <= 0)) {
			throw new Exception("Problem in gvfileclt element: no cmd specified.");
		}

		// Currently only support for import command:
		if ("import".equals(curcmd)) {
			res = DoImport(aNode, aPreflight, aCollector);
		} else {
			throw new Exception("Not implemented: " + curcmd);
		}

		return res;
	}

	/**
	 * Files keep their relative path; for example, source folder a holding b.gv goes to
	 * aDst/a/b.gv.
	 */
	private void ImportFolder(File aSrc, File aDst, boolean aPreflight, AE_TConflictCollector aColl) throws Exception {
		File[] dir = aSrc.listFiles();
		File tgt = new File(aDst, aSrc.getName());
		for (int i = 0; i < dir.length; i++) {
			if (dir[i].isDirectory()) {
				ImportFolder(dir[i], tgt, aPreflight, aColl);
			} else {
				ImportFile(dir[i], tgt, aPreflight, aColl);
			}
		}
	}

	/**
	 * Errors while copying are logged and swallowed, so one bad file does not stop the import.
	 */
	private void ImportFile(File aSrc, File aDst, boolean aPreflight, AE_TConflictCollector aCollector) throws Exception {
		try {
			String nam = aSrc.getName();

			File tgt = new File(aDst, nam);
			if (aPreflight) {
				if (tgt.exists()) {
					if (aCollector != null) {
						aCollector.addConflict(AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddGVFile, tgt.toString()));
					}
				}
			} else {
				AE_TUtl.CopyFile(aSrc, tgt);
				if (tgt.exists()) {
					sLogger.info("imported as gv-file: " + tgt);					
				} else {
					sLogger.info("Problem occured while importing as gv-file: " + tgt);
				}
			}
		} catch (Throwable t) {
			sLogger.error("Problem installing gv-file from " + aSrc);
		}
	}

	
	/**
	 * Only subfolders of the source are imported; files directly inside it are ignored. dat is
	 * created even in preflight, but gv is created only outside it, and in preflight a missing gv
	 * ends the import with no conflicts.
	 */
	private int DoImport(Element aNode, boolean aPreflight, AE_TConflictCollector aCollector) throws Exception {
		int res = 0;

		String str = AE_TUtl.GetTextOfChild(aNode, "folder");
		if ((str == null) || (str.length() <= 0)) {
			throw new Exception("Problem in gvfileclt-import element: no folder specified.");
		}
		File srcdi = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + str));

		if (!srcdi.exists()) {
			throw new Exception("Problem in gvfileclt-import element: cannot find folder " + srcdi);
		}

		File tgtdi;
		String s;
		Object obj = iCFSProxy.GetRootDirectory("bg_data_custom");
		BG_TURL u = (BG_TURL) obj;
		s = u.LocalName();
		tgtdi = new File(s);
		if (!tgtdi.exists())
			throw new Exception("Problem in gvfileclt-import element: bg_data_custom folder does not exist: " + tgtdi); 

		tgtdi = new File(tgtdi, "dat");
		if (!tgtdi.exists())
			tgtdi.mkdirs(); 
		tgtdi = new File(tgtdi, "gv");
		if (!tgtdi.exists()) {
			if (aPreflight)
				return res;
			tgtdi.mkdirs(); // necessary
		}

		File[] dir = srcdi.listFiles();
		for (int i = 0; i < dir.length; i++) {
			if (dir[i].isDirectory()) {
				ImportFolder(dir[i], tgtdi, aPreflight, aCollector);
			}
		}

		return res;
	}

}
