/*
 * Provides the installer's scripting layer: a javax.script engine manager whose global bindings
 * hold an aemisc helper and any host objects injected by name. EvalScript looks up an engine by
 * language name, binds a variables wrapper over an env handler and evaluates the text.
 * Config-server and ticket proxies reach scripts only through wrappers whose methods swallow
 * errors and return defaults. The helper runs fixed conversions of stored configuration and data.
 * Those touching the config server do nothing until InjectHostObject has supplied a CFS proxy, and
 * ConversionJetty729 also needs setXMLParser.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.utl.dbase.RecordsFile;
import com.dorviza.server.br.BR_TDBIndexer;
import com.dorviza.server.serveradminreact.server.Service;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class AE_TScriptManager {
	
	private static final Logger sLogger = Logger.getLogger(AE_TScriptManager.class);

	private AE_TEnvHandler iEnvHandler;
	/**
	 * The manager's global bindings are shared by every engine it creates, so values put here are
	 * visible to later scripts.
	 */
	private ScriptEngineManager iScriptEngineManager;
	private TAEMisc iAEMisc;
	// ----------------------------------------------------------------------------
	static public class TEnvHandlerWrapper {
		private AE_TEnvHandler iEnvHandler;
		TEnvHandlerWrapper(AE_TEnvHandler pEnvHandler) {
			iEnvHandler = pEnvHandler;
		}
		public String Get(String pName) {
			// Looks the name up as %name%. A value the env handler does not report as fully
			// resolved comes back as an empty string rather than the unresolved text.
			String res = iEnvHandler.Resolve("%" + pName + "%");
			if (iEnvHandler.isFullyResolved(res)) {
				return res;
			}
			return "";
		}
		public void Put(String key, String value) {
			iEnvHandler.setEnvVar(key, value);
		}
	}
	// ----------------------------------------------------------------------------
	static public class TCFSProxyWrapper {
		public CFS_TProxy iCFSProxy;
		TCFSProxyWrapper(CFS_TProxy pCFSProxy) {
			iCFSProxy = pCFSProxy;
		}
		public boolean IsSet(String pName) {
			// IsSet is true exactly when Get does not throw, so an existing entry with a null
			// value still counts as set.
			boolean eRet = true;
			try {
				iCFSProxy.Get(pName);
			} catch (Throwable t) {
				eRet = false;
			}
			return eRet;
		}
		public boolean IsValidRef(String pRef) {
			boolean eRet = true;
			try {
				// The entry at pRef must hold a string that is itself a path. For example, A
				// holding "B" is valid only if B has a non-null value. A non-string entry makes
				// the cast throw, which gives false.
				String refTo = (String)iCFSProxy.Get(pRef);
				Object val = iCFSProxy.Get(refTo);
				if (val == null)
					eRet = false;
			} catch (Throwable t) {
				eRet = false;
			}
			return eRet;
		}
		public Object Get(String pName) {
			Object eRet = null;
			try {
				// Get returns null on any failure, so a script cannot tell a missing entry from an
				// error. Delete below behaves the same way.
				eRet = iCFSProxy.Get(pName);
			} catch (Throwable t) {
			}
			return eRet;
		}
		
		public void Delete(String pPath) {
			try {
				iCFSProxy.Delete(pPath);
			} catch (Throwable t) {
			}
		}
		
		public void CopyTree(String pSrcPath, String pDstPath) {
			try {
				// The destination branch is created before the source tree is stored there. Any
				// failure, including a source that is not a tree, is silently ignored.
				iCFSProxy.BranchAt(pDstPath);
				BG_TTree t = (BG_TTree) iCFSProxy.Get(pSrcPath);
				iCFSProxy.SetAt(pDstPath, t);
			} catch (Throwable t) {
			}
		}
		
		public void MoveEntry(String pSrcPath, String pDstPath) {
			try {
				// The write comes before the delete. If SetAt fails the source is kept, and if
				// only Delete fails the entry ends up at both paths. A null source does nothing.
				Object obj = iCFSProxy.Get(pSrcPath);
				if (obj != null) {
					iCFSProxy.SetAt(pDstPath, obj);
					iCFSProxy.Delete(pSrcPath);
				}
			} catch (Throwable t) {
			}
		}
		
	}
	// ----------------------------------------------------------------------------
	static public class TATProxyWrapper {
		private AT_TProxy iATProxy;
		TATProxyWrapper(AT_TProxy pATProxy) {
			iATProxy = pATProxy;
		}
		public int Count(String pPath, String pPattern) {
			int eRet = 0;
			try {
				// Fetches all tickets at pPath with both filters set to * and counts those whose
				// whole name matches the regex (matches, not find). For example, names a1, b2 and
				// a3 with pattern a.* give 2.
				BG_TList tickets = iATProxy.TicketsAt(pPath, "*", "*");
				if (tickets != null && tickets.size() > 0) {
					Pattern pattern = Pattern.compile(pPattern);
					Matcher m = null;
					String ticket;
					for (Enumeration ee = tickets.elements(); ee.hasMoreElements();) {
						ticket = (String) ee.nextElement();
						// One Matcher is created on first use and reset for each later ticket,
						// instead of allocating one per name.
						if (m == null) {
							m = pattern.matcher(ticket);
						} else {
							m.reset(ticket);
						}
						if (m.matches()) {
							++eRet;
						}
					}
				}
			} catch (Throwable t) {
				// An illegal-path error quietly returns 0. Any other failure, including an invalid
				// regex, is logged and returns the count reached so far.
				if (t instanceof BG_EException && "AT_EIllegalPath".equalsIgnoreCase(((BG_EException)t).GetSubClassName()) ) {
					;
				} else {
					sLogger.error("Problem using TicketsAt in script", t);
				}
			}
			return eRet;
		}
	}
	// ----------------------------------------------------------------------------
	static public class TAEMisc {
		private AE_TEnvHandler iEnvHandler;
		private CFS_TProxy iCFSProxy;
		private static String sDefaultPw = "admin";
		/**
		 * Null until the first canUseDefaultMSSQLServer call, then caches its answer.
		 */
		private Boolean iCanUseDefaultMSSQLServer;
		private DocumentBuilder iXMLParser;
		
		private TAEMisc(AE_TEnvHandler pEnvHandler) {
			iEnvHandler = pEnvHandler;
		}
		private void setCFSProxy(CFS_TProxy pCFSProxy) {
			iCFSProxy = pCFSProxy;
		}
		private void setXMLParser(DocumentBuilder parser) {
			iXMLParser = parser;
		}
		public boolean isDefaultPassword(Object pData) {
			boolean eRet = false;
			// Accepts a plain value equal to the default, or a data block whose decoded, inverted
			// text equals it. Decoding errors give false.
			eRet = sDefaultPw.equals(pData);
			if (! eRet) {
				try {
					if (pData != null && pData instanceof BG_TDataBlock) {
						eRet = sDefaultPw.equals(DataBlock2Str((BG_TDataBlock)pData));
					}
				} catch (Throwable t) {	}
			}	
			return eRet;
		}
		private static String DataBlock2Str(BG_TDataBlock inBlock) {
			String eRet = null;
			try {
				// Reads the first GetSize bytes of the block as UTF-8.
				eRet = new String(inBlock.GetData(), 0, inBlock.GetSize(), "UTF8");
			} catch (Exception e) {
			}
			char xxx[] = new char[eRet.length()];
			eRet.getChars( 0, xxx.length, xxx, 0);
			// stored data is bitwise inverted per character
			for ( int i = 0; i < xxx.length; i++) {
				xxx[i] = (char) (~(short)xxx[i] & 0xffff);
			}
			String unscrambled = new String(xxx);
			return unscrambled;
		}
		public void CnvSn1() {
			if (iCFSProxy == null)
				return;
			String path = "Resources/tname_user_v010";
			try {
				// For each naming that has RemoveSpaces but no FormattingOptions, the flag moves
				// into a new FormattingOptions subtree with DataFormat TEXT, and the naming is
				// written back. Converted namings are skipped, so reruns change nothing. Any error
				// stops the loop silently, leaving earlier namings converted.
				BG_TTree namings = (BG_TTree) iCFSProxy.Get(path);
				String [] keys = namings.GetChildrenList();
				BG_TTree naming;
				for (int idx=0; idx < keys.length; ++idx) {
					naming = namings.GetChild(keys[idx]);
					if (naming.GetDataOfChild("FormattingOptions", '/') == null) {
						Object v = naming.GetDataOfChild("RemoveSpaces", '/');
						if (v != null) {
							Hashtable<String, Object> hash = new Hashtable<String, Object>(4);
							hash.put("DataFormat", "TEXT");
							hash.put("RemoveSpaces", v);
							BG_TTree jan = new BG_TTree();
							jan.SetData(hash);
							naming.Add("FormattingOptions", jan);
							naming.Remove("RemoveSpaces");
							iCFSProxy.SetAt(path + "/" + keys[idx], naming);
						}
					}
				}
			} catch (Throwable t) {
			}
		}
		public void HFPlugin1() {
			if (iCFSProxy == null)
				return;
			String path = "Tools/PilotPlus/Default/Plugins/XX_Hotfolders/type";
			// The plugin is disabled when its type has no 1, when the database file is absent, or
			// when the file has no records. An exception during the check leaves doDisable as it
			// was, so an unreadable database or a missing type keeps the plugin.
			boolean doDisable = false;
			try {
				String ss = (String) iCFSProxy.Get(path);
				if (ss.indexOf("1") < 0) {
					// hotfolders was off
					doDisable = true;
				} else {
					File hfdb = new File(iEnvHandler.ResolveAsPath("%DATAROOT%/HotFolders/db/hfdb.j"));
					if (! hfdb.exists()) {
						// no database, doesn't mean much, but disable it
						doDisable = true;
					} else {
						RecordsFile recFile = new RecordsFile(hfdb.toString(), "r");
						int nrRecords = recFile.getNumRecords();
						if (nrRecords <= 0) {
							doDisable = true;
						} else {
							sLogger.debug("Keeping HotFolders plugin (" + nrRecords + ").");
						}
					}
				}
			} catch (Throwable t) {
				sLogger.info("Problem checking HotFolders plugin.");
			}
			if (doDisable) {
				try {
					// Disabling writes 0,0,0 as the type and removes the hf.manage access right. A
					// failed removal does not undo the type change.
					iCFSProxy.SetAt(path, "0,0,0");
					try {
						iCFSProxy.Delete("Resources/UserAccessRights/hf.manage");
					} catch (Throwable t1) { }
					sLogger.info("Disabled HotFolders plugin.");
				} catch (Throwable t) {
					sLogger.info("Problem checking HotFolders plugin.");
				}
			}
		}
		public void Reindex() {
			try {
				// Runs the indexer over the data root with argument all. Failures are only logged,
				// so the installer carries on.
				BR_TDBIndexer indexer = new BR_TDBIndexer(new File(iEnvHandler.ResolveAsPath("%DATAROOT%")));
				indexer.reindex("all");
			} catch (Throwable t) {
				sLogger.info("Problem while reindexing.", t);
			}
		}
		public boolean canUseDefaultMSSQLServer() {
			// The first call decides and caches the answer. A stopped service is started once and
			// must report RUNNING right afterwards. The finally block turns every other outcome
			// into FALSE, so later calls never retry.
			if (iCanUseDefaultMSSQLServer == null) {
				try {
					Service svc= new Service("MSSQLServer");
					if (Service.ServiceStatus.RUNNING != svc.getStatus()) {
						svc.start();
						if (Service.ServiceStatus.RUNNING == svc.getStatus()) {
							iCanUseDefaultMSSQLServer = Boolean.TRUE;
						}
					} else {
						iCanUseDefaultMSSQLServer = Boolean.TRUE;
					}
				} catch (Throwable t) {
					sLogger.warn("Problem starting service MSSQLServer: " + t.getMessage());
				} finally {
					if (iCanUseDefaultMSSQLServer == null)
						iCanUseDefaultMSSQLServer = Boolean.FALSE;
				}
			}
			return iCanUseDefaultMSSQLServer.booleanValue();
		}
		public void ConversionJetty729() {
			File cfg = new File(iEnvHandler.ResolveAsPath("%DATAROOT%/sync/config"));
			if (! cfg.exists())
				return;
			File xmlFile = new File(cfg, "default_connector.xml");
			if (! xmlFile.exists())
				return;
			try {
				// Copies the text of the first element whose name attribute is port into the
				// ElemServer sync port property, then deletes the XML file. The delete comes after
				// SetAt, so a failed transfer leaves the file in place.
				Document xmlDoc = AE_TUtl.File2XMLDocument(iXMLParser, xmlFile);
				Element rootElem = xmlDoc.getDocumentElement();
				XPath xp = XPathFactory.newInstance().newXPath();
				Element el = (Element)xp.evaluate("//*[@name='port']", rootElem, XPathConstants.NODE);
				String port = AE_TUtl.GetElText(el);
				iCFSProxy.SetAt("Servers/ElemServer/Properties/elm.web.sync.port", port);
				xmlFile.delete();
				sLogger.info("Transferred ElemServer-port from XML to CFS:" + port);
			} catch (Throwable t) {
				sLogger.warn("Problem in conversion jetty7 to jetty9: " + t.getMessage());
			}
		}
	}
	// ----------------------------------------------------------------------------
	AE_TScriptManager(AE_TEnvHandler pEnvHandler) {
		iEnvHandler = pEnvHandler;
		iScriptEngineManager = new ScriptEngineManager();
		iAEMisc = new TAEMisc(pEnvHandler);
		// Put in global scope so every engine obtained later sees aemisc.
		iScriptEngineManager.put("aemisc", iAEMisc);
	}
	// ----------------------------------------------------------------------------
	void InjectHostObject(String pRef, Object pObj) {
		Object inObj = pObj;
		// Config-server and ticket proxies are wrapped so scripts use the error-swallowing methods
		// above. The CFS proxy also goes to aemisc, which needs it for its conversions. Other
		// objects are bound as given, and reusing a name replaces the earlier binding.
		if (pObj instanceof CFS_TProxy) {
			inObj = new TCFSProxyWrapper((CFS_TProxy)pObj);
			iAEMisc.setCFSProxy((CFS_TProxy)pObj);
		} else if (pObj instanceof AT_TProxy) {
			inObj = new TATProxyWrapper((AT_TProxy)pObj);
		}
		iScriptEngineManager.put(pRef, inObj);
	}
	// ----------------------------------------------------------------------------
	void setXMLParser(DocumentBuilder parser) {
		iAEMisc.setXMLParser(parser);
	}
	// ----------------------------------------------------------------------------
	private ScriptEngine GetScriptEngine(String pName) {
		// getEngineByName gives null when no engine is registered for the name, which EvalScript
		// turns into a ScriptException.
		ScriptEngine eRet = iScriptEngineManager.getEngineByName(pName);
		return eRet;
	}
	// ----------------------------------------------------------------------------
	Object EvalScript(String pScriptSyntax, String pScript, AE_TEnvHandler pEnvHandler) throws ScriptException {
		Object eRet = null;
		ScriptEngine engine = GetScriptEngine(pScriptSyntax);
		if (engine != null) {
			// variables is put in the engine's own scope, wrapping the env handler passed to this
			// call rather than the one given to the constructor.
			engine.put("variables", new TEnvHandlerWrapper(pEnvHandler));
			eRet = engine.eval(pScript);
		} else {
			throw new ScriptException("No script engine available for " + pScriptSyntax);
		}
		return eRet;
	}
}
