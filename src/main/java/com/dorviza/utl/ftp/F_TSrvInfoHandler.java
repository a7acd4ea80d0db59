package com.dorviza.utl.ftp;

import com.ralletor.bg.core.server.elm.job.J_TCatWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The FTP sites a user fetched files from, kept by the job server as categories of type "FTP",
 * one per site, named "user@host". Only host and user are kept there (no password): a site picked
 * from the list gives the host and the user, the rest is entered again.
 */
public class F_TSrvInfoHandler
{
	/** Category type of the FTP sites. */
	public static final String sCatType = "FTP";

	private J_TProxy iJobProxy;

	/**
	 * @param aJobProxy the job server; null keeps no sites
	 */
	public F_TSrvInfoHandler(J_TProxy aJobProxy)
	{
		iJobProxy = aJobProxy;
	}

	/**
	 * @return the known sites; null when the job server cannot be asked
	 */
	public F_TSrvInfo[] List()
	{
		if (iJobProxy == null)
			return null;
		try {
			J_TCatWrapper[] cats = iJobProxy.GetCategories(sCatType);
			List<F_TSrvInfo> sites = new ArrayList<F_TSrvInfo>(cats.length);
			for (int i = 0; i < cats.length; i++) {
				F_TSrvInfo site = FromCatId(cats[i].getCatId());
				if (site != null)
					sites.add(site);
			}
			return sites.toArray(new F_TSrvInfo[sites.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Adds the site of aInfo to the known sites when it is not there yet.
	 * 
	 * @return the settings of this session (a copy of aInfo); null without a host
	 */
	public F_TSrvInfo Upd(F_TSrvInfo aInfo)
	{
		String host = aInfo.getHost(false);
		if (host == null || host.isEmpty())
			return null;
		F_TSrvInfo result = new F_TSrvInfo(new Hashtable<String, Object>(aInfo.getAllData()));
		if (iJobProxy != null) {
			String catId = aInfo.getUser(true) + "@" + host;
			try {
				if (iJobProxy.GetCategory(sCatType, catId) == null) {
					J_TCatWrapper cat = new J_TCatWrapper();
					cat.setType(sCatType);
					cat.setCatId(catId);
					iJobProxy.AddCategory(cat);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static F_TSrvInfo FromCatId(String aCatId)
	{
		if (aCatId == null)
			return null;
		int at = aCatId.lastIndexOf('@');
		if (at + 1 >= aCatId.length())
			return null;
		F_TSrvInfo site = new F_TSrvInfo();
		site.setUser(aCatId.substring(0, Math.max(at, 0)));
		site.setHost(aCatId.substring(at + 1));
		return site;
	}
}
