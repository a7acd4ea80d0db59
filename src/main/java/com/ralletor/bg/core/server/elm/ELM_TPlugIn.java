/*
 * Runs the element-usage ("elm") plug-in of the element server. Initialize creates the ticket and
 * element usage handlers, registers for internal events and reads one-shot conversion settings
 * from the config. Start waits for the database, runs the statements listed in elm_dbcc, then any
 * pending favorite-ticket conversion. Process picks an operation by the "M" parameter, with
 * positional arguments P1 to P3, and forwards it to the usage handlers or to the database's misc
 * settings. After a misc setting is stored or removed, it broadcasts an event; on a container
 * relocation event it rewrites stored URLs in the "SJL" misc settings.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.templatenames.T_TConditionalHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class ELM_TPlugIn extends ELM_IPlugIn implements EB_IHandler
{
	/**
	 * Assigned in the constructor, not at class load, so it stays null until the first instance is
	 * built.
	 */
	private static Logger sLogger;

	private ELM_TTicUsageHandler iTicUsageHandler;
	private ELM_TElmUsageHandler iElmUsageHandler;
	/**
	 * Holds the "oldServer" and "newServer" values of a FavTickets conversion. Initialize fills it
	 * and RunConversionFavTickets uses it and clears it; null means no conversion is pending.
	 */
	private Hashtable<String,String> iConversionFavTickets;

	public ELM_TPlugIn()
	{
		sLogger = Logger.getLogger(ELM_TPlugIn.class);
	}
	
	/**
	 * Must run before Start and Process, because both usage handlers are created only here.
	 */
	public void Initialize(BG_TTree pConfig)
	{
		iTicUsageHandler = new ELM_TTicUsageHandler(iFW);
		iElmUsageHandler = new ELM_TElmUsageHandler(iFW);

		iFW.AddInternalEventListener(this);

		if (pConfig != null) {
			BG_TTree xConv = pConfig.GetChild("Conversions");
			if (xConv != null) {
				String xKeys[] = xConv.GetChildrenList();
				for (int i = 0; i < xKeys.length; i ++) {
					try {
						BG_TTree xT = xConv.GetChild(xKeys[i]);
						// The config entry is deleted before it is processed, so even if the steps
						// below throw, the conversion is not found and retried on the next
						// startup.
						iFW.GetCFSProxy().Delete("Servers/ElemServer/PlugIns/com.ralletor.bg.core.server.elm.ELM_TPlugIn/Conversions/" + xKeys[i]);	// Remove config item, so it will not run again!
						if ("FavTickets".equals(xKeys[i])) {
							// Only keys that are present are stored; a missing key later reaches
							// the database call as null.
							iConversionFavTickets = new Hashtable<String,String>(4);
							String xConvOldS = "oldServer";
							String xOldN = (String)xT.GetDataOfChild(xConvOldS, '/');
							if (xOldN != null) {
								iConversionFavTickets.put(xConvOldS, xOldN);
							}
							String xConvNewS = "newServer";
							String xNewN = (String)xT.GetDataOfChild(xConvNewS, '/');
							if (xNewN != null) {
								iConversionFavTickets.put(xConvNewS, xNewN);
							}
						} else {
							sLogger.warn("Skipping unknown conversion.");
						}
					} catch (Throwable e) {
						// Each conversion key has its own try, so a failure in one key is logged
						// and the remaining keys are still handled.
						sLogger.error("Problem running conversion " + xKeys[i], e);
					}
				}
			}
		}
	}

	/**
	 * Only the ticket usage handler is shared with other plug-ins, under the key
	 * "TicUsageHandler"; the element usage handler is not exposed.
	 */
	protected Hashtable GetCrossInjectables()
	{
		Hashtable xMap = new Hashtable(2);
		xMap.put("TicUsageHandler", iTicUsageHandler);
		return xMap;
	}

	protected String GetElemTyp()
	{
		return "elm";
	}

	public void HandleEvent(Hashtable pEventMap)
	{
		Object xOp = pEventMap.get("Operation");
		// Every other operation is ignored.
		if ("ContainerRelocated".equals(xOp)) {
			WhenContainerRelocated((BG_TURL)pEventMap.get("OldURL"), (BG_TURL)pEventMap.get("NewURL"));
		}
	}

	/**
	 * Start Queue and check DB for consistency.
	 * <br>The the DB check, a elm_dbcc xml File ins parsed and all contained
	 * statements are executed.
	 *
	 */
	public void Start()
	{
		super.Start();
		// If the database is not reachable, both steps are skipped and iConversionFavTickets is
		// left set, so the conversion stays pending.
		if (iFW.GetDB().WaitUntilReachable(100)) {
			RunDBCC();
			RunConversionFavTickets();
		} else {
			sLogger.error("Skipping DBCC");
		}
	}

	/**
	 * Parses the elm_dbcc xml file and executes all contained statements.
	 **/
	private void RunDBCC() {
		sLogger.info("Running DBCC...");
		try {
			Document xDoc = iFW.GetDB().ParseDBXmlFile("elm_dbcc");
			// Statements run in document order, taken from the children of "WhenStarting". If that
			// element is missing, the exception is logged below, and statements that already ran
			// stay applied.
			Element xRestore = xDoc.getRootElement().getChild("WhenStarting");
			List xCmds = xRestore.getChildren();
			for (Iterator it = xCmds.iterator(); it.hasNext();) {
				Element xCmd = (Element)it.next();
				String xCmdS = xCmd.getText();
				sLogger.info("  DBCC:" + xCmdS);
				iFW.GetDB().RunStatement(xCmdS);
			}
		} catch (Throwable pThrowable) {
			sLogger.error("Problem checking Database consistency for "+iFW.GetDB().GetDBUrl(), pThrowable);
		}
	}

	private void RunConversionFavTickets()
	{
		// Null when no conversion was configured or it has already run.
		if (iConversionFavTickets == null) return;
		try {
			String xOld = iConversionFavTickets.get("oldServer");
			String xNew = iConversionFavTickets.get("newServer");
			sLogger.info("Converting Favorite tickets from "+xOld+" to "+xNew);
			int xCcc=iFW.GetDB().RunConversionFavTickets(xOld,xNew);
			sLogger.info("Favorite/Recently used tickets adapted: "+xCcc);
		} catch (Throwable pThrowable) {
			sLogger.error("Problem converting favorite tickets for new users.", pThrowable);
		}
		// Cleared even after a failure, so the conversion runs at most once per instance.
		iConversionFavTickets=null;
	}


	public Object Process(BGM_TServer pServer, Hashtable pParms) throws Exception
	{
		// Operations that return nothing, and any unknown method name, fall through and return
		// Boolean.TRUE.
		String xMtd = (String)pParms.get("M");
		if ("use".equals(xMtd)) {
			String xESN = (String)pParms.get("P1");
			String xUsr = (String)pParms.get("P2");
			String xPC = (String)pParms.get("P3");
			return iElmUsageHandler.UseElem(xESN, xUsr, xPC);
		} else if ("unuse".equals(xMtd)) {
			String xESN = (String)pParms.get("P1");
			String xUsr = (String)pParms.get("P2");
			String xPC = (String)pParms.get("P3");
			iElmUsageHandler.UnUseElem(xESN, xUsr, xPC);
		} else if ("whouses".equals(xMtd)) {
			String xESN = (String)pParms.get("P1");
			String xObS = (String)pParms.get("P2");
			return iElmUsageHandler.WhoUses(xESN, xObS);
		} else if ("used".equals(xMtd)) {
			String xESN = (String)pParms.get("P1");
			String xUsr = (String)pParms.get("P2");
			// P3 must be an Integer; any other type throws ClassCastException to the caller.
			Integer xT = (Integer)pParms.get("P3");
			return iElmUsageHandler.UsedElem(xESN, xUsr, xT);
		} else if ("Conditional".equals(xMtd)) {
			Object xDefs = pParms.get("Definition");
			Hashtable xConds = (Hashtable)pParms.get("Dependencies");
			return EvaluateConditionalSN(xDefs, xConds);
		} else if ("TLRU".equals(xMtd)) {
			String xUsr = (String)pParms.get("P1");
			Integer xCnt = (Integer)pParms.get("P2");
			String xGrp = (String)pParms.get("P3");
			return iTicUsageHandler.GetTicRecentlyUsed(xUsr, xGrp, xCnt);
		} else if ("TU".equals(xMtd)) {
			String xUsr = (String)pParms.get("P1");
			String xTicSN = (String)pParms.get("P2");
			iTicUsageHandler.MarkTicUsed(xUsr, xTicSN);
		} else if ("TF".equals(xMtd)) {
			String xUsr = (String)pParms.get("P1");
			Integer xCnt = (Integer)pParms.get("P2");
			return iTicUsageHandler.GetTicFavorites(xUsr, xCnt);
		} else if ("ATF".equals(xMtd)) {
			String xUsr = (String)pParms.get("P1");
			Vector xTSNl = (Vector)pParms.get("P2");
			// The Vector of ticket names is copied into an array for the handler; a missing P2
			// throws NullPointerException.
			String[] xTSNs = new String[xTSNl.size()];
			xTSNl.toArray(xTSNs);
			iTicUsageHandler.AddTicFav(xUsr, xTSNs);
		} else if ("RTF".equals(xMtd)) {
			String xUsr = (String)pParms.get("P1");
			Vector xTSNl = (Vector)pParms.get("P2");
			String[] xTSNs = new String[xTSNl.size()];
			xTSNl.toArray(xTSNs);
			iTicUsageHandler.RemTicFav(xUsr, xTSNs);
		} else if ("MTF".equals(xMtd)) {
			String xUsr = (String)pParms.get("P1");
			String xTicSNold = (String)pParms.get("P2");
			String xTicSNnew = (String)pParms.get("P3");
			iTicUsageHandler.ReplTicFav(xUsr, xTicSNold, xTicSNnew);
		} else if ("STF".equals(xMtd)) {
			String xUsr = (String)pParms.get("P1");
			String xTicSNa = (String)pParms.get("P2");
			String xTicSNb = (String)pParms.get("P3");
			iTicUsageHandler.SwapTicFav(xUsr, xTicSNa, xTicSNb);
		} else if ("CTFUsr".equals(xMtd)) {
			String xOldU = (String)pParms.get("P1");
			String xNewU = (String)pParms.get("P2");
			int xTUed = iTicUsageHandler.TakeOverFavTicsUsr(xOldU, xNewU);
			return new Integer(xTUed);

		} else if ("misclist".equals(xMtd)) {
			String xPrefix = (String)pParms.get("P1");
			return iFW.GetDB().ListMiscSetting(xPrefix);
		} else if ("miscretr".equals(xMtd)) {
			String xPrefix = (String)pParms.get("P1");
			Object xObj = pParms.get("P2");
			// A single String key returns one data block or null. A Vector of keys returns one
			// block per entry, in the order of the list the database returns.
			if (xObj instanceof String) { // 1 key, one result
				String xKey = (String)xObj;
				byte[] xB = iFW.GetDB().RetrieveMiscSetting(xPrefix, xKey);
				return xB!=null ? new BG_TDataBlock(xB) : null;
			} else { // Keys and multiple result
				Vector xKeys = (Vector)xObj;
				ArrayList xBAL = iFW.GetDB().RetrieveMiscSetting(xPrefix, xKeys); // returns a List -> conv to vector
				if (xBAL != null) {
					// Capacity is one more than the list size, so adding every element never needs
					// the vector to grow.
					Vector xRet = new Vector(xBAL.size()+1);
					synchronized (xRet) {
						for (byte[] xB : (ArrayList<byte[]>)xBAL) {
							xRet.addElement( new BG_TDataBlock(xB) );
						}
					}
					return xRet;
				} else return null;
			}
		} else if ("miscstore".equals(xMtd)) {
			String xPrefix = (String)pParms.get("P1");
			String xKey = (String)pParms.get("P2");
			BG_TDataBlock xDB = (BG_TDataBlock)pParms.get("P3");
			// P3 must be present, since its data is read without a null check.
			boolean xSucc = iFW.GetDB().StoreMiscSetting(xPrefix, xKey, xDB.GetData());

			if (xSucc) {// create&relay a change event to other elm's
				// The event carries the prefix under "miscsettingp" and the key under
				// "miscsettingk", so other elm instances can tell which setting changed.
				Hashtable xE = iFW.CreateEvent("elm", "miscstore", "miscsettingp", xPrefix);
				xE.put("miscsettingk", xKey);
				iFW.BroadcastEvent(xE);
			}

			return (xSucc) ? Boolean.TRUE : Boolean.FALSE;
		} else if ("miscrem".equals(xMtd)) {
			String xPrefix = (String)pParms.get("P1");
			String xKey = (String)pParms.get("P2");
			// An empty key is handled like an absent one: null is passed on, and the event below
			// then carries no "miscsettingk".
			if (xKey != null && xKey.length() <= 0) xKey = null;
			int xAff = iFW.GetDB().RemoveMiscSetting(xPrefix, xKey);

			// An event is sent only when at least one entry was actually removed.
			if (xAff > 0) {// create&relay a change event to other elm's
				Hashtable xE = iFW.CreateEvent("elm", "miscrem", "miscsettingp", xPrefix);
				if (xKey!=null) xE.put("miscsettingk", xKey);
				iFW.BroadcastEvent(xE);
			}

			return new Integer(xAff);
		} else if ("miscprefixes".equals(xMtd)) {
			return iFW.GetDB().ListMiscPrefixes();
		} else if ("misctrf".equals(xMtd)) {
			String xOldKey = (String)pParms.get("P1");
			String xNewKey = (String)pParms.get("P2");
			int xAff = iFW.GetDB().TransferMiscSetting(xOldKey, xNewKey);

			return new Integer(xAff);
		} else if ("sceval".equals(xMtd)) {
			String xPrg = (String)pParms.get("P1");
			String xArgs = (String)pParms.get("P2");
			System.out.println("EvaluateScript for "+xPrg);
			return iScriptHandler.EvaluateScript(xPrg, xArgs);
		} else if ("droptables".equalsIgnoreCase(xMtd)) {
			try {
				iFW.GetDB().DropTables();
			} catch(Throwable xXc) {
				xXc.printStackTrace();
			}
			return Boolean.TRUE;
		} else if ("CD".equals(xMtd)) {
			return Boolean.TRUE;
		} else if ("debug".equals(xMtd)) {
			String xTopic = (String)pParms.get("P1");
			// A missing P1 throws NullPointerException; any topic other than "db" returns a
			// message string.
			if (xTopic.equalsIgnoreCase("db")) {
				return iFW.GetDB().GetDebugInfo();
			}
			return "ELM_TPlugin:Unknown topic";
		}

		return Boolean.TRUE;
	}


	/**
	 * A stored URL matches only when host and share name are equal, ignoring case; the rest of the
	 * URL is not compared. Example: old host "srvA", share "data" matches stored host "SRVA",
	 * share "DATA", and the stored value is replaced by the whole new URL.
	 */
	private void WhenContainerRelocated(BG_TURL pOldURL, BG_TURL pNewURL)
	{
		String xCat = "SJL";
		String xKeyDJLC = "DefaultJobLocationContainer";
		String xKeyAJL  = "AutoJobLocation";

		// Set to 1 when any record changes, so the AutoJobLocation list is written back only when
		// needed.
		int xCh = 0;
		
		// first object
		try {
			// Each setting has its own try, so a failure on the first does not stop the second.
			byte[] xBA = iFW.GetDB().RetrieveMiscSetting(xCat, xKeyDJLC);
			if (xBA != null) {
				BG_TURL xOldDJLC = (BG_TURL)Bytes2Obj(xBA);
				if (pOldURL.GetHost().equalsIgnoreCase(xOldDJLC.GetHost())
						&& pOldURL.ShareName().equalsIgnoreCase(xOldDJLC.ShareName())) {
					// rewrite old with new
					iFW.GetDB().StoreMiscSetting(xCat, xKeyDJLC, Obj2Bytes(pNewURL));
				}
			}
		} catch (Throwable e) {
			sLogger.info("Problem handling ContainerReleocated(1):"+pOldURL);
			sLogger.debug("", e);
		}

		// second object
		try {
			byte[] xBA = iFW.GetDB().RetrieveMiscSetting(xCat, xKeyAJL);
			if (xBA != null) {
				Vector xAJL = (Vector)Bytes2Obj(xBA);
				// Records are changed in place and the whole list is then saved again as one
				// value.
				for (Hashtable xRec : (Vector<Hashtable>)xAJL) {
					BG_TURL xOldCNT = (BG_TURL)xRec.get("container");
					// Records without a "container" entry are left unchanged.
					if (xOldCNT != null && pOldURL.GetHost().equalsIgnoreCase(xOldCNT.GetHost())
							&& pOldURL.ShareName().equalsIgnoreCase(xOldCNT.ShareName())) {
						// rewrite old with new
						xCh = 1;
						xRec.put("container", pNewURL);
					}
				}

				if (xCh != 0) {
					iFW.GetDB().StoreMiscSetting(xCat, xKeyAJL, Obj2Bytes(xAJL));
				}
			}
		} catch (Throwable e) {
			sLogger.info("Problem handling ContainerReleocated(1):"+pOldURL);
			sLogger.debug("", e);
		}
	}


	/**
	 * Proxy to evaluate conditional definitions.
	 *
	 * @see T_TConditionalHandler#EvaluateConditional(Object, Hashtable)
	 */
	private Object EvaluateConditionalSN(Object pDefs, Hashtable<String,String> pConds) throws Exception
	{
		// A new handler is created for each call, so no state is kept between evaluations.
		return new T_TConditionalHandler().EvaluateConditional(pDefs, pConds);
	}


	/**
	 * Reads an object that Obj2Bytes wrote, using the same human-readable format; the two must
	 * stay paired.
	 */
	private static Object Bytes2Obj(byte[] pBs) throws Exception
	{
		BG_THumanReadableInputStream xIS = new BG_THumanReadableInputStream(new ByteArrayInputStream(pBs));
		return xIS.ReadObject();
	}
	private static byte[] Obj2Bytes(Object pOb)
	{
		BGM_TByteArrayOutputStream xBS = new BGM_TByteArrayOutputStream(1024);
		BG_THumanReadableOutputStream xOS = new BG_THumanReadableOutputStream(xBS);
		try {
			// A write failure is only printed, and whatever was written up to that point is still
			// returned.
			xOS.WriteObject(pOb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xBS.GetBuf();
	}


}
