/*
 * Walks the children of a dfsclt XML element, logging the text of echo elements and running cmd
 * elements. The only command it supports, import1, copies the top-level files of a subfolder of
 * the current data folder into dat/dfs/merger/template under the bg_data_custom root, which it
 * gets from the config-server proxy. With pCheckFirst true nothing is written, and each file that
 * would overwrite an existing target is reported to the collector as a conflict. With it false,
 * missing folders are created and the files are copied. Paths are resolved through the shared
 * AE_TEnvHandler, so CURR_DATAFOLDER must resolve there or in the OS environment before Process
 * runs.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TDFSClt
{
	private static final Logger sLogger = Logger.getLogger(AE_TDFSClt.class);
	
	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;
	
	AE_TDFSClt(AE_TEnvHandler pEnv, CFS_TProxy pCFSProxy)
	{
		iEnvHandler = pEnv;
		iCFSProxy = pCFSProxy;
	}


	/**
	 * Text and comment nodes are skipped, and element names other than echo and cmd are ignored.
	 * An exception from a cmd stops the loop, so later siblings are not run. The returned value is
	 * always 0.
	 */
	int Process(Element pDFSCltEl, boolean pCheckFirst, AE_TConflictCollector pCollector) throws Exception
	{
		int Result = 0;
		
		for(Node n = pDFSCltEl.getFirstChild(); n != null; n = n.getNextSibling())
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

		// DOM getAttribute returns an empty string for a missing attribute, so the length test is
		// what catches an absent nam.
		String CmdNam = pCmdEl.getAttribute("nam");
		if(CmdNam == null || CmdNam.length() <= 0)
			throw new Exception("Problem in dfsclt element: no cmd specified.");
		
		// Only the exact name import1 is accepted; any other name throws, which aborts the whole
		// dfsclt element.
		if("import1".equals(CmdNam))
			DoImportCutWFFiles(pCmdEl, pCheckFirst, pCollector);
		else
			throw new Exception("Not implemented: " + CmdNam);

		return Result;
	}
	
	
	private int DoImportCutWFFiles(Element pImportEl, boolean pCheckFirst, AE_TConflictCollector pCollector) throws Exception
	{
		int Result = 0;
		
		String SubFolder = AE_TUtl.GetTextOfChild(pImportEl, "folder");
		if(SubFolder == null || SubFolder.length() <= 0)
			throw new Exception("Problem in dfsclt-import element: no folder specified.");
		
		// The folder text is appended to the data-folder token and resolved as a path, so a folder
		// value such as wf ends up under the resolved data folder.
		File FromFolder = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + SubFolder));
		if(!FromFolder.exists())
			throw new Exception("Problem in dfsclt-import element: cannot find folder " + FromFolder);
		
		// LocalName turns the root URL from the config server into a local file path, which the
		// java.io.File checks below need.
		BG_TURL RootURL = iCFSProxy.GetRootDirectory("bg_data_custom");
		File RootFol = new File(RootURL.LocalName());
		if(!RootFol.exists())
			throw new Exception("Problem in dfsclt-import element: bg_data_custom folder does not exist: "
					+ RootFol);
		
		File DatFol = new File(RootFol, "dat");
		if(!DatFol.exists()) // should not happen..
			DatFol.mkdirs();

		File DFSFol = new File(DatFol, "dfs");
		if(!DFSFol.exists())
		{
			// In check mode a missing folder means no target file can exist yet, so there is
			// nothing to conflict with; returning early also keeps check mode from creating
			// folders.
			if(pCheckFirst)
				return Result;
			DFSFol.mkdirs();
		}

		File MergerFol = new File(DFSFol, "merger");
		if(!MergerFol.exists())
		{
			if(pCheckFirst)
				return Result;
			MergerFol.mkdirs();
		}

		File TemplateFol = new File(MergerFol, "template");
		if(!TemplateFol.exists())
		{
			if(pCheckFirst)
				return Result;
			TemplateFol.mkdirs();
		}
		

		File[] FromFolContents = FromFolder.listFiles();
		for(int i = 0; i < FromFolContents.length; i++)
		{
			// Only plain files directly inside the source folder are handled; subfolders are
			// skipped.
			if(FromFolContents[i].isDirectory()) // TODO: recursive support..
				continue;
			
			// The try is per file, so one failed copy is logged and the loop goes on with the next
			// file; the exception itself is not logged.
			try
			{
				String Filename = FromFolContents[i].getName();
				File ToF = new File(TemplateFol, Filename);
				if(pCheckFirst)
				{
					// With a null collector, check mode reports nothing and copies nothing.
					if(ToF.exists() && pCollector != null)
					{
						Hashtable<String, Object> Conflict =
							AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddDFSCutWF, ToF.toString());
						pCollector.addConflict(Conflict);
					}
				}
				else
				{
					AE_TUtl.CopyFile(FromFolContents[i], ToF);
					if(ToF.exists())
						sLogger.info("imported as dfs-cutting workflow file: " + ToF);
					else
						sLogger.info("Problem occured while importing as dfs-cutting workflow file: " + ToF);
				}
			}
			catch(Throwable ex)
			{
				sLogger.error("Problem installing dfs-cutting workflow file from "
										+ FromFolContents[i]);
			}
		}

		return Result;
	}
}
