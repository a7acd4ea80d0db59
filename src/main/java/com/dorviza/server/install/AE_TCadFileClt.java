/*
 * Copies CAD files from a folder under the current data folder into the dat/cad subtree of the
 * config server's bg_data_custom root, driven by a DOM element. Process walks the element's
 * children: echo children are logged and cmd children go to ProcessCmd, which accepts only
 * "import" and hands it to DoImport. DoImport copies every plain file of each first-level source
 * subfolder into a same-named subfolder of dat/cad. In check-only mode it copies nothing and
 * reports already existing targets to the conflict collector.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TCadFileClt {
	private static final Logger sLogger = Logger.getLogger(AE_TCadFileClt.class);
	
	private AE_TEnvHandler	iEnvHandler;
	private CFS_TProxy 	    iCFSProxy;

	AE_TCadFileClt(AE_TEnvHandler aEnvHandler, CFS_TProxy aCFSProxy) {
		iEnvHandler = aEnvHandler;
		iCFSProxy = aCFSProxy;
	}
	
	
	/**
	 * Only the result of the last cmd child is returned. A missing or unknown command name throws
	 * out of the loop, so later children are not processed. Echo text is logged as is, without
	 * resolving it through the environment handler.
	 */
	int Process(Element aFile, boolean aCheckOnly, AE_TConflictCollector aConflictCollector) throws Exception {
		int lResult = 0;
		Node lNode = aFile.getFirstChild();
		while (lNode != null) {
			if(lNode.getNodeType() == Node.ELEMENT_NODE) {
				Element lEl = (Element)lNode;
				String lElNam = lEl.getNodeName();
				if("echo".equals(lElNam))
					sLogger.info(AE_TUtl.GetElText(lEl));
				else if("cmd".equals(lElNam))
					lResult = this.ProcessCmd(lEl, aCheckOnly, aConflictCollector);
				}//if
			lNode = lNode.getNextSibling();
			}//while
		return lResult;
		}//Process

	private int ProcessCmd(Element aCmd, boolean aCheckOnly, AE_TConflictCollector aConflictCollector) throws Exception {
		int lResult = 0;
		String lCmdNam = aCmd.getAttribute("nam");
		if(lCmdNam == null || lCmdNam.length() <= 0)
			throw new Exception("Problem in cadfileclt element: no cmd specified.");
		if("import".equals(lCmdNam))
			lResult = DoImport(aCmd, aCheckOnly, aConflictCollector);
		else throw new Exception("Not implemented: " + lCmdNam);
		return lResult;
		}//ProcessCmd
	
	private int DoImport(Element aCmd, boolean aCheckOnly, AE_TConflictCollector aConflictCollector) throws Exception 
	{
		int lResult = 0;
		String lSrcSub = AE_TUtl.GetTextOfChild(aCmd, "folder");
		if( lSrcSub == null || lSrcSub.length() <= 0)
			throw new Exception("Problem in cadfileclt-import element: no folder specified.");
		// The folder text is appended to %CURR_DATAFOLDER%/ and resolved as a path, so folder
		// "cad" becomes the resolved data folder followed by /cad.
		File lSrcFolder = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + lSrcSub));
		if(lSrcFolder.exists() == false)
			throw new Exception("Problem in cadfileclt-import element: cannot find folder " + lSrcFolder);
		BG_TURL lCustomFolderUrl = iCFSProxy.GetRootDirectory("bg_data_custom");
		File lDestRoot = new File(lCustomFolderUrl.LocalName());
		if(lDestRoot.exists() == false)
			throw new Exception("Problem in cadfileclt-import element: bg_data_custom folder does not exist: " +
					lDestRoot);
		// dat is created even in check-only mode; only creation of the inner cad folder is skipped
		// there.
		File lDestFolder = new File(lDestRoot, "dat");
		if(lDestFolder.exists() == false)
			lDestFolder.mkdirs();
		lDestFolder = new File(lDestFolder, "cad");
		if(lDestFolder.exists() == false) {
			// When dat/cad does not exist yet, no target can exist either, so a check has no
			// conflicts to report and returns early.
			if(aCheckOnly)
				return lResult;
			lDestFolder.mkdirs();
			}//if
		//lSrcSub is relative to %CURR_DATAFOLDER%
		//traverse the source folder, import each file of every subfolder
		File[] lSubs = lSrcFolder.listFiles();
		int len = lSubs.length;
		// Only one level is descended: files lying directly in the source folder and folders
		// nested inside a subfolder are skipped. For example, source/x/a.dwg goes to
		// dat/cad/x/a.dwg.
		for(int i = 0 ; i < len ; i++) {
			if(lSubs[i].isDirectory()) {
				File[] lFiles = lSubs[i].listFiles();
				File lTargetFolder = new File(lDestFolder, lSubs[i].getName());
				int lSubLen = lFiles.length;
				for(int j = 0 ; j < lSubLen ; j++) {
					if(lFiles[j].isDirectory())
						continue;
					// Each file has its own try, so a failing file is logged without its exception
					// and the loop continues with the next one.
					try {
						String lanme = lFiles[j].getName();
						File lTarget = new File(lTargetFolder, lanme);
						if(aCheckOnly)
						{
							// An existing target becomes an AddCadFile conflict with the default
							// ignorable flag; with a null collector the check records nothing.
							if(lTarget.exists() && (aConflictCollector != null))
							{
								aConflictCollector.addConflict(
										AE_TConflictCollector.createConflict(
												AE_TConflictCollector.sCmdAddCadFile, 
												lTarget.toString()));
							}
						}
						else
						{
							AE_TUtl.CopyFile(lFiles[j], lTarget);
							// Whether the target exists after the copy decides between the success
							// log and the problem log.
							if(lTarget.exists())
								sLogger.info("imported as cad-file: " + lTarget);
							else sLogger.info("Problem occured while importing as cad-file: " + lTarget);
						}
					} catch (Throwable th) {
						sLogger.error("Problem installing cad-file from " + lFiles[j]);
						}
					}//for
				}//if
			}//for

		return lResult;
		}//DoImport
	}//class AE_TCadFileClt
