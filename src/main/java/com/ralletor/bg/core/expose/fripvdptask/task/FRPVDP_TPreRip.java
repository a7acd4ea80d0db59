/*
 * Decides for each input file whether preripping is needed, using file server properties looked up
 * through one shared proxy. NeedPreRip dispatches on the lowercased Type: a missing type gives
 * false, the four PDF types go to NeedPreRipPDFsc, and any other type goes to NeedPreRipGRO, which
 * always answers true.
 */
package com.ralletor.bg.core.expose.fripvdptask.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.prerip.PreRip;

import java.util.Hashtable;

public class FRPVDP_TPreRip extends PreRip
{
	// props queried from the file server for the prerip check

	protected static final Hashtable sInterestedIn = new Hashtable(2);
	static 
	{
		sInterestedIn.put("Version",  BG_TAnyNull.sInstance);
		sInterestedIn.put("Flags",    BG_TAnyNull.sInstance);
		sInterestedIn.put("Type",     BG_TAnyNull.sInstance);	// file type, selects the prerip check
		sInterestedIn.put("PDFN",     BG_TAnyNull.sInstance);
	}

	/**
	 * Built from the server name of the first call and reused by every later call.
	 */
	protected static FS_TProxy sFSProxy = null;
	
	public static boolean NeedPreRip(String aServer, BG_TURL aInput, String aStage, Hashtable aPreRipParams) throws Exception
	{
		// Only the keys in sInterestedIn are requested; their values are placeholders.
		Hashtable props = GetFSProxy(aServer).Query(aInput, sInterestedIn);
		boolean rv = false;
		String t = (String) props.get("Type");
		if (t == null)
		{
			rv = false;
		}
		else if ((t = t.toLowerCase()).equals("pdfsc") ||
				 t.equals("pdfpla") ||
				 t.equals("pdfsta") ||
				 t.equals("pdf"))
		{
			rv = NeedPreRipPDFsc(aServer, props, aStage, aPreRipParams);
		}
		else	
		{
			rv = NeedPreRipGRO(aServer, props, aStage, aPreRipParams);
		}
		
		return rv;
	}
		
	public static boolean NeedPreRipGRO(String aServer, Hashtable aProps, String aStage, Hashtable aPreRipParams) throws Exception
	{
		return true;
	}
	
	protected static FS_TProxy GetFSProxy(String aServer) throws Exception
	{
		if (sFSProxy == null)
		{
			sFSProxy = new FS_TProxy(aServer);
		}
		return sFSProxy;
	}
}
