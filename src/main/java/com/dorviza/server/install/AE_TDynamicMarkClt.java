/*
 * Walks the children of a dynamic-marks XML element, logging echo text and running cmd elements
 * whose only accepted name is import. The import copies the top-level files of a subfolder of the
 * current data folder into a DynamicMarks folder under the bg_data_marks root, which it gets from
 * the config-server proxy. The pCheckFirst flag picks between reporting overwrite conflicts to the
 * collector without writing anything, and creating the target folder and copying. Source paths
 * resolve through the shared AE_TEnvHandler.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Import Dynamic Mark files into the bg_data_marks folder.
 * 
 */
class AE_TDynamicMarkClt
{
	private static final Logger sLogger = Logger.getLogger(AE_TDynamicMarkClt.class);
	
	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;
	
	AE_TDynamicMarkClt(AE_TEnvHandler pEnv, CFS_TProxy pCFSProxy)
	{
		iEnvHandler = pEnv;
		iCFSProxy = pCFSProxy;
	}

	
	/**
	 * Non-element nodes and unknown element names are skipped. Any exception from a cmd ends the
	 * loop. The result is always 0.
	 */
	int Process(Element pAALCltEl, boolean pCheckFirst, AE_TConflictCollector pCollector) throws Exception
	{
		int Result = 0;
		
		for(Node n = pAALCltEl.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n.getNodeType() == Element.ELEMENT_NODE)
			{
				Element e = (Element) n;
				String Nam = e.getNodeName();
				
				if("echo".equals(Nam))
					sLogger.info(AE_TUtl.GetElText(e));
				else if("cmd".equals(Nam))
					ProcessCmd(e, pCheckFirst, pCollector);
			}
		}
		
		return Result;
	}
	
	
	private int ProcessCmd(Element pCmdEl, boolean pCheckFirst, AE_TConflictCollector pCollector) throws Exception
	{
		int Result = 0;

		String CmdNam = pCmdEl.getAttribute("nam");
		// A missing nam attribute comes back from DOM as an empty string, which the length test
		// rejects.
		if(CmdNam == null || CmdNam.length() <= 0)
			throw new Exception("Problem in aalclt element: no cmd specified.");
		
		// Any name other than import throws and aborts processing of the remaining children.
		if("import".equals(CmdNam))
			DoImport(pCmdEl, pCheckFirst, pCollector);
		else
			throw new Exception("Not implemented: " + CmdNam);

		return Result;
	}
	

	private int DoImport(Element pImportEl, boolean pCheckFirst, AE_TConflictCollector pCollector)
							throws Exception
	{
		int Result = 0;

		String SubFolder = AE_TUtl.GetTextOfChild(pImportEl, "folder");
		if(SubFolder == null || SubFolder.length() <= 0)
			throw new Exception("Problem in dynamicmarksclt-import element: no folder specified.");

		// The source is the folder text under the resolved CURR_DATAFOLDER, resolved as a path.
		File FromFolder = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + SubFolder));
		if(!FromFolder.exists())
			throw new Exception("Problem in dynamicmarksclt-import element: cannot read folder "
									+ FromFolder);

		BG_TURL AALURL = iCFSProxy.GetRootDirectory("bg_data_marks");
		File AALFol = new File(AALURL.LocalName());
		if(!AALFol.exists())
			throw new Exception("Problem in dynamicmarksclt-import element: bg_data_marks folder does not exist: "
					+ AALFol);

		File DestBaseFolder = new File(AALFol, "DynamicMarks");
		if(!DestBaseFolder.exists())
		{
			// If the target folder does not exist yet, no file in it can clash, so check mode
			// returns without reporting anything or creating the folder.
			if(pCheckFirst)
				return Result;
			DestBaseFolder.mkdirs();
		}


		File[] FromFolContents = FromFolder.listFiles();
		for(int i = 0; i < FromFolContents.length; i++)
		{
			// Subfolders of the source are not copied; only files directly in it are.
			if(FromFolContents[i].isDirectory()) // TODO: recursive support..
				continue;
			
			// Each file has its own try, so one failure is logged with its source path and the
			// remaining files are still handled.
			try
			{
				String Filename = FromFolContents[i].getName();
				File ToF = new File(DestBaseFolder, Filename);
				if(pCheckFirst)
				{
					// A conflict is recorded only when the target already exists and a collector
					// was given.
					if(ToF.exists() && pCollector != null)
					{
						Hashtable<String, Object> Conflict =
							AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddDynamicMark,
																								ToF.toString());
						pCollector.addConflict(Conflict);
					}
				}
				else
				{
					// After the copy, the target's existence is the only check used to pick the
					// success or problem message.
					AE_TUtl.CopyFile(FromFolContents[i], ToF);
					if(ToF.exists())
						sLogger.info("imported Dynamic Mark: " + ToF);
					else
						sLogger.info("Problem occured while importing Dynamic Mark: " + ToF);
				}
			}
			catch(Throwable ex)
			{
				sLogger.error("Problem installing Dynamic Mark from "
										+ FromFolContents[i]);
			}
		}

		return Result;
	}
}
