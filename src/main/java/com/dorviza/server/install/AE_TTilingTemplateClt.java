/*
 * Imports tiling template files for an install script: Process walks echo and cmd children,
 * ProcessCmd accepts only import, and DoImport copies each top-level file of a data folder into
 * dat/tiling under the bg_data_custom root obtained from the configuration proxy. In check-only
 * mode it copies nothing and records a conflict for each template that would replace an existing
 * file of the same name.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TTilingTemplateClt
{
	private static final Logger sLogger = Logger.getLogger(AE_TTilingTemplateClt.class);
	
	private AE_TEnvHandler		iEnvHandler;
	private CFS_TProxy			iCFSProxy;
	
	AE_TTilingTemplateClt(AE_TEnvHandler envHandler, CFS_TProxy cfsProxy)
	{
		iEnvHandler = envHandler;
		iCFSProxy = cfsProxy;
	}
	
	int	Process(Element cmdEl, boolean checkOnly, AE_TConflictCollector conflictCollector) throws Exception
	{
		int				numErrors = 0;
		
		for (Node n = cmdEl.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element	child = (Element)n;
				String	chName = child.getNodeName();
				if ("echo".equals(chName))
				{
					sLogger.info(AE_TUtl.GetElText(child));
				}
				else if ("cmd".equals(chName))
				{
					ProcessCmd(child, checkOnly, conflictCollector);
				}
			}
		}
		
		return numErrors;
	}
	
	private int ProcessCmd(Element cmdEl, boolean checkOnly, AE_TConflictCollector conflictCollector) throws Exception
	{
		int				numErrors = 0;
		
		String	cmdName = cmdEl.getAttribute("nam");
		if ((cmdName == null) || (cmdName.length() <= 0))
		{
			throw new Exception("Problem in tilingtemplateclt element: no cmd specified.");
		}
		else if ("import".equals(cmdName))
		{
			DoImport(cmdEl, checkOnly, conflictCollector);
		}
		else
		{
			throw new Exception("Not implemented: " + cmdName);
		}
		
		return numErrors;
	}
	
	private int DoImport(Element cmdEl, boolean checkOnly, AE_TConflictCollector conflictCollector) throws Exception
	{
		int				numErrors = 0;
		
		String	fn = AE_TUtl.GetTextOfChild(cmdEl, "folder");
		if ((fn == null) || (fn.length() <= 0))
		{
			throw new Exception("Problem in tilingtemplateclt-import element: no folder specified.");
		}
		
		File	folder = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + fn));
		if (! folder.exists())
		{
			throw new Exception("Problem in tilingtemplateclt-import element: cannot find folder " + folder);
		}
		
		// The custom root must already exist; only the dat and tiling folders below it are created
		// on demand.
		BG_TURL	dsFold = iCFSProxy.GetRootDirectory("bg_data_custom");
		File		datCustom = new File(dsFold.LocalName());
		if (! datCustom.exists())
		{
			throw new Exception("Problem in tilingtemplateclt-import element: bg_data_custom folder does not exist: "+ datCustom);
		}
		
		File		dat = new File(datCustom, "dat");
		if (! dat.exists())
		{
			// dat is created even in the check-only pass; only the creation of tiling waits for
			// the install pass.
			dat.mkdirs();
		}
		
		File		tiling = new File(dat, "tiling");
		if (! tiling.exists())
		{
			if (checkOnly)
			{
				// Without a tiling folder no template can be replaced, so the check pass has
				// nothing to report.
				return numErrors;
			}
			
			tiling.mkdirs();
		}
		
		File[]	files = folder.listFiles();
		for (int i = 0; i < files.length; i++)
		{
	        if (files[i].isDirectory()) {
	            continue;
	        }
			
			try
			{
				String	nam = files[i].getName();
				// Each template keeps its file name, so a same-named file already in tiling gets
				// overwritten.
				File		tmpl = new File(tiling, nam);
				
				if (checkOnly)
				{
					if (tmpl.exists())
					{
						if ( conflictCollector != null ) {
							//an existing tiling template will be replaced !
							conflictCollector.addConflict( AE_TConflictCollector.createConflict( 
									AE_TConflictCollector.sCmdAddTilingTemplate, 
									tmpl.toString())); 
						}
					}
				}
				else
				{
					AE_TUtl.CopyFile(files[i], tmpl);
					// The target's existence is the only success check after copying, and a miss
					// is logged at info level without stopping the loop.
					if (tmpl.exists())
						sLogger.info("imported as tiling template: " + tmpl);
					else
						sLogger.info("Problem occured while importing as tiling template: " + tmpl);
				}
			}
			catch (Throwable t)
			{
				// A failure on one file is logged and the remaining files are still processed.
				sLogger.error("Problem installing tiling template from " + 
					files[i]);
			}
		}
		
		return numErrors;
	}
	
	
}
