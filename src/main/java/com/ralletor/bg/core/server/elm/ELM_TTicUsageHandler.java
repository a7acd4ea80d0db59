package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.utl.Cache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**************************************************************************************
 * Helper for dealing with favorite and recently used tics.
 *
 **************************************************************************************/

public class ELM_TTicUsageHandler implements EB_IHandler {
	private static Logger sLogger;
	static {
		sLogger = Logger.getLogger(ELM_TTicUsageHandler.class);
	}
	
	
	private ELM_TFW iFW;
	/* 
	 * Per-user caches of favorite and recently used tics.
	 */
	private Cache iCacheFav, iCacheLRU;
	
	
	ELM_TTicUsageHandler(ELM_TFW fw) {
		iFW = fw;
		iCacheFav = new Cache(Integer.getInteger("elm.usrfavtics.cachesize", 50).intValue());
		iCacheLRU = new Cache(Integer.getInteger("elm.usrlrutics.cachesize", 50).intValue());
		
		iFW.AddInternalEventListener(this);
		InstallEBFilters();
	}

	
	private void Reset() {
		iCacheFav.clear();
		iCacheLRU.clear();
	}

	
	private void InstallEBFilters() {
		try {
			Hashtable flt = new Hashtable(4);
			flt.put("Type", "tgfs");
			flt.put("Operation", "TicketDeleted");
			iFW.ForwardInternally(flt);
			
			flt.remove("Type");
			flt.put("Operation", "TicketRenamed");
			iFW.ForwardInternally(flt);
		
		} catch (Exception e) {
			sLogger.error("", e);
		}
	}
	
	

	
	public void TakeOverFavTics(String srcusr, String dstusr) {
		Hashtable favs = iFW.GetDB().TakeOverFavTics(srcusr, dstusr);
		
		if (favs!=null && favs.size()>0) {
			synchronized(iCacheFav) {
				for (Iterator e=favs.entrySet().iterator(); e.hasNext(); ) {
					Map.Entry ee = (Map.Entry)e.next();
					Object user = ee.getKey();

					Vector vfavs = (Vector)iCacheFav.get(user);
					if (vfavs != null) {
						ArrayList<String> afavs = (ArrayList<String>)ee.getValue();
						for (Iterator jj=afavs.iterator(); jj.hasNext(); ) {
							String p = (String)jj.next();
							if (!vfavs.contains(p))
								vfavs.addElement(p);
						}
					}
				}
			}
			
			iFW.BroadcastEvent(
				iFW.CreateEvent(null, "FavTicketsChanged", null, null));
		}
	}
	
	
	int TakeOverFavTicsUsr(String srcusr, String dstusr) {
		int res = 0;
		try {
			Vector src = GetTicFavorites(srcusr, 1000);
			if (src!=null && src.size()>0) {
				String[] a = new String[src.size()];
				src.toArray(a);
				res = AddTicFav(dstusr, a);
			}
			
		} catch (Throwable t) {
			sLogger.error("", t);
		}
		
		iFW.BroadcastEvent(
			iFW.CreateEvent(null, "FavTicketsChanged", null, null));
		return res;
	}
	
	
	private class TTicUse {
		TTicUse(int size) { iMax = size; }
		
		int iCount = 0;
		int iMax;
		/* 
		 * The user's recently used tics, most recent first.
		 * A Vector, so recency can be handled with insertElementAt()
		 * and remove*.
		 */
		Vector<String> iRecent;
	}

	
	/* Caches at most 200 recently used tics per user and filters them
	 * down to the requested prefix and count.
	 */
	Vector<String> GetTicRecentlyUsed(String user, String prefix, int max) {
		Vector<String> res = null;
		
		synchronized(iCacheLRU) {
			TTicUse tu = (TTicUse)iCacheLRU.get(user);
			if (tu == null) {
				tu = new TTicUse(max);
				tu.iRecent = iFW.GetDB().GetTicRecentlyUsed(user, 200);
				iCacheLRU.put(user, tu);
			}
			
			res = new Vector<String>(max+1);
			
			/* Possible threaded accesses: The cache may be reset, but that
			 * shouldn't cause any trouble, except that the user might eventually
			 * see out-dated data in the UI. Likewise, threaded manipulations
			 * of the result vector are assumed to be consistent under the 
			 * manipulating thread's control flow.
			 */
			synchronized (res) {
				/* tu.iRecent: ordered by recency. res: to become the filtered
				 * list of up to 'max' recently used tics. */
				for (Iterator j=tu.iRecent.iterator(); 
						j.hasNext() && res.size()<max; ) {
					String tic = (String)j.next();
					if (prefix!=null && prefix.length()>0) {
						String k = prefix;
						if (!k.startsWith("/")) k = "/" + k;
						if (!k.endsWith("/")) k = k + "/";
						if (!tic.startsWith(k)) 
							continue;
					}

					if (!res.contains(tic)) {
						res.add(tic);
					}
				}
			}
		}
			
		return res;
	}
	
	
	
	void MarkTicUsed(String user, String ticspec) throws Exception {
		ticspec = EnsureTicSpec(ticspec);
		
		synchronized(iCacheLRU) {
			/* First, make sure it's promoted to the beginning of the list. */
			TTicUse tu = (TTicUse)iCacheLRU.get(user);
			if (tu!=null && tu.iRecent!=null) {
				tu.iRecent.removeElement(ticspec);
				tu.iRecent.insertElementAt(ticspec, 0);
			
				tu.iCount++;
				/* Every 100 uses, drop the entry so it gets reloaded
				 * from the database. */
				if (tu.iCount % 100 == 0) {
					iCacheLRU.remove(user);
				}
			}
			
			/* Now update the database. */
			iFW.GetDB().MarkTicUsed(user, ticspec);
		}
	}
	
	
	Vector GetTicFavorites(String user, int max) {
		Vector res = null;
		
		synchronized(iCacheFav) {
			res = (Vector)iCacheFav.get(user);
			if (res == null) {
				res = iFW.GetDB().GetTicFavorites(user, max);
				iCacheFav.put(user, res);
			}
		}
		
		return res;
	}				
	
				
	int AddTicFav(String user, String[] favs) throws Exception {
		for (int j=0; j<favs.length; j++) {
			favs[j] = EnsureTicSpec(favs[j]);
		}
		
		// Invalidate the cache of this user's favorites.
		iCacheFav.remove(user);
		return iFW.GetDB().AddTicFav(user, favs);	
	}
	

	void RemTicFav(String user, String[] favs) throws Exception {
		for (int j=0; j<favs.length; j++) {
			favs[j] = EnsureTicSpec(favs[j]);
		}

		synchronized(iCacheFav) {
			Vector res = (Vector)iCacheFav.get(user);
			if (res != null) {
				for (int j=0; j<favs.length; j++) {
					res.remove(favs[j]);
				}
			}
		}
		iFW.GetDB().RemTicFav(user, favs);	
	}
	
	
	void ReplTicFav(String user, String oldfav, String newfav) throws Exception {
		oldfav = EnsureTicSpec(oldfav);
		newfav = EnsureTicSpec(newfav);
		
		synchronized(iCacheFav) {
			Vector res = (Vector)iCacheFav.get(user);
			if (res != null) {
				int ix = res.indexOf(oldfav);
				if (ix >= 0)
					res.set(ix, newfav);
			}
		}
		
		iFW.GetDB().ReplTicFav(user, oldfav, newfav);
	}
	
	
	void SwapTicFav(String user, String fav1, String fav2) throws Exception {
		fav1 = EnsureTicSpec(fav1);
		fav2 = EnsureTicSpec(fav2);

		synchronized(iCacheFav) {
			Vector res = (Vector)iCacheFav.get(user);
			if (res != null) {
				int ix1 = res.indexOf(fav1), ix2=res.indexOf(fav2);
				if (ix1>=0 && ix2>=0 && ix2 <= (res.size()-1)) {
					res.set(ix1, fav2);
					res.set(ix2, fav1);
				}
			}
		}
		
		iFW.GetDB().SwapTicFav(user, fav1, fav2);
	}
	
		
	// 
	// EB_IHandler 
	// 
	
	public void HandleEvent(Hashtable h) {
		String op = (String)h.get("Operation");
		if (op == null) return;
		
		// 
		// Clean up when tickets and jobs are deleted or tickets are renamed.
		// 
		if ("JobDeleted".equals(op))
			WhenJobDeleted((String)h.get("ID"));
		else if ("TicketDeleted".equals(op))
			WhenTicketDeleted((String)h.get("ID"));
		else if ("TicketRenamed".equals(op))
			WhenTicketRenamed((String)h.get("ID"), (String)h.get("NewName"));
	}
	
	private void WhenJobDeleted(String jid) {
		sLogger.debug("WhenJobDeleted:" + jid);
		iFW.GetDB().OmitJobUse(jid);
		Reset();
	}
	
	private void WhenTicketDeleted(String tgxs) {
		sLogger.debug("WhenTicketDeleted:" + tgxs);
		tgxs = EnsureTicSpec(tgxs);
		
		int m = iFW.GetDB().OmitTicUse(tgxs);
		if (m >= 0)
			Reset();
		if (m > 0)
			iFW.BroadcastEvent(
				iFW.CreateEvent(null, "FavTicketsChanged", null, null));
	}
	
	private void WhenTicketRenamed(String tgx1, String tgx2) {
		tgx1 = EnsureTicSpec(tgx1);
		tgx2 = EnsureTicSpec(tgx2);
		sLogger.debug("WhenTicketRenamed:" + tgx1 + " " + tgx2);
		
		int m = iFW.GetDB().ReplTicFav2(tgx1, tgx2);
		if (m >= 0)
			Reset();
		if (m > 0)
			iFW.BroadcastEvent(
				iFW.CreateEvent(null, "FavTicketsChanged", null, null));
	}
	
	/*
	 * Normalizes a tic spec: jft:// specs and absolute paths are kept,
	 * int:// specs are rejected, anything else is made absolute.
	 */
	private static String EnsureTicSpec(String ticspec) {
		if (ticspec.startsWith("jft://"))
			return ticspec;
		
		if (ticspec.startsWith("/")) {
			return ticspec;
			
		} else if (ticspec.startsWith("int://"))
			throw new IllegalArgumentException(ticspec);
		
		else {
			return "/" + ticspec;
		}
	}
}
