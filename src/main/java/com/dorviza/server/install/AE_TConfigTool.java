/*
 * Writes configuration values to the config server, either from files holding serialized objects
 * or from XML command elements. The File form of Process reads a key and a value from a file and
 * stores it. Smartname files, whose names start with importsn_ and whose value is a tree, go to
 * the template-name proxy instead. In check-only mode it only records an existing key as a
 * conflict. The Element form of Process logs resolved echo text and dispatches cmd children to
 * set, mkbranch or rm. Keys are slash-separated paths, and parent keys are created with
 * AE_TUtl.EnsureParentKeys before writing.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TProxy;

import java.io.File;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TConfigTool 
{
	private static final Logger sLogger = Logger.getLogger(AE_TConfigTool.class);
	
	private AE_TEnvHandler	iEnvHandler;
	private CFS_TProxy 	    iCFSProxy;
	private T_TProxy		iTProxy;

	AE_TConfigTool(AE_TEnvHandler aEnvHandler, CFS_TProxy aCFSProxy, T_TProxy aTProxy) {
		iEnvHandler = aEnvHandler;
		iCFSProxy = aCFSProxy;
		iTProxy = aTProxy;
		}
	
	int Process(File aFile, boolean aCheckOnly, AE_TConflictCollector aConflictCollector) throws Exception 
	{
		int lResult = 0;
		boolean lIsSmartName = aFile.getName().startsWith("importsn_");
		if(!aCheckOnly && !lIsSmartName)
			sLogger.info("Processing " + aFile);
		// The first object read is cast to the key string, and the second is the value stored
		// under it.
		Object[] lObjs = AE_TUtl.ReadBGObjectsFromFile(aFile, 2);
		String lStr = (String)lObjs[0];
		if(!aCheckOnly)
		{
			// A smartname file whose value is not a tree falls through to the normal config-server
			// write.
			if(lIsSmartName && (lObjs[1] instanceof BG_TTree))
			{
				// smart name trees are imported through the T-Proxy
				iTProxy.importSmartName(lStr, (BG_TTree) lObjs[1]);
			}
			else
			{
				AE_TUtl.EnsureParentKeys(iCFSProxy, lStr, 0);
				iCFSProxy.SetAt(lStr, lObjs[1]);
			}
		}//if
		else
		{
			// Existence is probed with Get, and any throwable counts as a missing key. A readable
			// key becomes an AddSn conflict whatever the file name is.
			boolean lExists = true;
			try {
				iCFSProxy.Get(lStr); 
			} catch(Throwable th) {
				lExists = false;
				}//try
			
			if(lExists && (aConflictCollector!=null))
			{
				aConflictCollector.addConflict(AE_TConflictCollector.createConflict(
						 							AE_TConflictCollector.sCmdAddSn, 
						 							lStr));
			}
		}
		
		if(!aCheckOnly && lIsSmartName)
		{
			// For example, the key /Resources/tname_Foo is logged as Foo.
			String lShortName = lStr.replace("/Resources/tname_", "");
			sLogger.info("imported smartname "+ lShortName );
		}
		
		return lResult;
		}//Process

	/**
	 * Echo text is resolved through the environment handler before logging. Only the result of the
	 * last cmd child is returned.
	 */
	int Process(Element aCmd) throws Exception {
		int lResult = 0;
		Node lNode = aCmd.getFirstChild();
		while (lNode != null) {
			if(lNode.getNodeType() == Node.ELEMENT_NODE) {
				Element lEl = (Element)lNode;
				String lElNam = lEl.getNodeName();
				if("echo".equals(lElNam))
					sLogger.info(iEnvHandler.Resolve(AE_TUtl.GetElText(lEl)));
				else if("cmd".equals(lElNam))
					lResult = this.ProcessCmd(lEl);
				}//if
			lNode = lNode.getNextSibling();
			}//while
		return lResult;
		}//Process

	private int ProcessCmd(Element aCmd) throws Exception {
		int lResult = 0;
		String lCmdNam = aCmd.getAttribute("nam");
		if(lCmdNam == null || lCmdNam.length() <= 0)
			throw new Exception("Problem in configtool element: no cmd specified.");
		if("set".equals(lCmdNam))
			lResult = this.DoSet(aCmd);
		else if("mkbranch".equals(lCmdNam))
			lResult = this.DoMkBranch(aCmd);
		else if("rm".equals(lCmdNam))
			lResult = this.DoRm(aCmd);
		else throw new Exception("Not implemented: " + lCmdNam);
		return lResult;
		}//ProcessCmd
		
	private int DoMkBranch(Element aCmd) throws Exception {
		int lResult = 0;
		String lBase = aCmd.getAttribute("base");
		// A base such as "a/b" becomes "a/b/" so that keys can be appended directly; an empty base
		// counts as none.
		if(lBase != null && lBase.length() > 0)
			{if(lBase.endsWith("/") == false)
				lBase = lBase + "/";
			}
		else lBase = null;
		String lKey;
		if(lBase != null)
			AE_TUtl.EnsureParentKeys(iCFSProxy, lBase, 0);
		for(Element lEl = AE_TUtl.GetFirstElement(aCmd); lEl != null; lEl = AE_TUtl.GetNextSiblingElement(lEl)) {
			lKey = AE_TUtl.GetElText(lEl);
			if(lKey.endsWith("/") == false)
				lKey = lKey + "/";
			// Each child text gets a trailing slash so that it names a branch. With a base, the
			// base plus the key is ensured and the base is passed as the third argument; without a
			// base, the key alone is passed with 0.
			if(lBase == null)
				AE_TUtl.EnsureParentKeys(iCFSProxy, lKey, 0);
			else AE_TUtl.EnsureParentKeys(iCFSProxy, lBase + lKey, lBase);
			}//for
		return lResult;
		}//DoMkBranch

	private int DoRm(Element aCmd) throws Exception {
		int lResult = 0;
		String lKey;
		for(Element lEl = AE_TUtl.GetFirstElement(aCmd); lEl != null; lEl = AE_TUtl.GetNextSiblingElement(lEl)) {
			lKey = AE_TUtl.GetElText(lEl);
			// Children not named pat (case-insensitively) are deleted as literal keys, and any
			// delete failure is swallowed.
			if("pat".equalsIgnoreCase(lEl.getTagName()) == false)
				try { iCFSProxy.Delete(lKey); } catch(Throwable th) {}
			else {
				// key form: <base>/[<regex>]/<term>
				int pos1 = lKey.indexOf("/[");
				int pos2 = lKey.indexOf("]/");
				// A pat key without both "/[" and "]/" makes a substring call throw out of DoRm,
				// because these lines sit outside the try.
				Pattern lPat = Pattern.compile(lKey.substring(pos1 + 2, pos2));
				Matcher lMat = null;
				String lBase = lKey.substring(0, pos1);
				String lTerm = lKey.substring(pos2 + 1);
				// If the base cannot be read as a tree, the error is swallowed and nothing is
				// deleted.
				try {
					BG_TTree lTree = (BG_TTree)iCFSProxy.Get(lBase);
					String[] lKids = lTree.GetChildrenList();
					int len = lKids.length;
					for(int i = 0 ; i < len ; i++) {
						// One matcher is created lazily and reset for each child name. matches()
						// requires the whole child name to fit the pattern.
						if(lMat == null)
							lMat = lPat.matcher(lKids[i]);
						else lMat.reset(lKids[i]);
						if(lMat.matches()) {
							lKey = lBase + "/" + lKids[i] + lTerm;
							try { iCFSProxy.Delete(lKey); } catch(Throwable th) {}
							}//if
						}//for
					} catch (Throwable e) {}
				}//else
			}//for
		return lResult;
		}//DoRm

	private int DoSet(Element aCmd) throws Exception {
		int lResult = 0;
		String lOverWriteExisting = aCmd.getAttribute("overwrite");
		// Overwriting is the default; only an overwrite attribute of exactly "0" keeps existing
		// values.
		boolean lOverWriteRequired = ("0".equals(lOverWriteExisting) == false);
		String lBase = aCmd.getAttribute("base");
		if(lBase != null && lBase.length() > 0)
			{if(lBase.endsWith("/") == false)
				lBase = lBase + "/"; }
		else lBase = null;
		BG_TList lExistingKeys = null;
		Element lNameEl = AE_TUtl.GetFirstElement(aCmd);
		if(lBase != null)
			AE_TUtl.EnsureParentKeys(iCFSProxy, lBase, 0);
		Element lResolvedNameEl;
		// Children must come in pairs: a name element followed by a val element. A missing or
		// differently named second element throws. Both texts are resolved through the environment
		// handler.
		while(lNameEl != null) {
			String lName = AE_TUtl.GetElText(lNameEl);
			lName = iEnvHandler.Resolve(lName);
			lResolvedNameEl = AE_TUtl.GetNextSiblingElement(lNameEl);
			if(lResolvedNameEl == null)
				throw new Exception("Problem in configtool element: no val specified for " + lName);
			if(lResolvedNameEl.getNodeName().equals("val") == false)
				throw new Exception("Problem in configtool element: unexpected element found for " + lName);
			// Values are stored as plain strings unless type is "bg". Then the text is parsed with
			// BG_THumanReadableInputStream, and a null parse result becomes BG_TAnyNull.sInstance.
			boolean lIsStatelessString = !"bg".equals(lResolvedNameEl.getAttribute("type"));
			String lFlipStr = lResolvedNameEl.getAttribute("flipflop");
			boolean lHasToBeFlipFlopped = "1".equals(lFlipStr);
			String lValStr = iEnvHandler.Resolve(AE_TUtl.GetElText(lResolvedNameEl));
			if(lHasToBeFlipFlopped)
				lValStr = AE_TUtl.FlipFlop(lValStr);
			Object lVal;
			if(lIsStatelessString) {
				lVal = lValStr;
				if(lVal == null)
					lVal = ""; }
			else {
				// A bg text starting with BG_TURL is flipped here when lFlipStr is null or
				// flipflop is "1". With flipflop="1" this is a second FlipFlop after the one
				// above.
				if(lValStr.startsWith("BG_TURL") && (lFlipStr == null || lHasToBeFlipFlopped))
					lValStr = AE_TUtl.FlipFlop(lValStr);
				BG_THumanReadableInputStream lRIS = new BG_THumanReadableInputStream(new StringReader(lValStr));
				lVal = lRIS.ReadObject();
				if(lVal == null)
					lVal = BG_TAnyNull.sInstance;
				}//else
			// With overwrite, a name without a base gets its parent keys ensured first. A name
			// under a base relies on the base ensured before the loop.
			if(lOverWriteRequired) {
				if(lBase == null) {
					AE_TUtl.EnsureParentKeys(iCFSProxy, lName, 0);
					iCFSProxy.SetAt(lName, lVal); }
				else iCFSProxy.SetAt(lBase + lName, lVal); }
			else {
				if(lBase == null) {
					boolean lExists = true;
					try {
						iCFSProxy.Get(lName); 
					} catch(Throwable th) {
						lExists = false;
						}//try
					if(lExists == false) {
						AE_TUtl.EnsureParentKeys(iCFSProxy, lName, 0);
						iCFSProxy.SetAt(lName, lVal);
					}//if
				}//if
				else {
					// The base's key list is fetched once and reused for all pairs, and names
					// written by this command are not added to it. A name repeated later in the
					// same command is therefore written again.
					if(lExistingKeys == null)
						lExistingKeys = iCFSProxy.KeysAt(lBase);
					if(lExistingKeys.indexOf2(lName) < 0)
						iCFSProxy.SetAt(lBase + lName, lVal);
					}//else
				}//else
			// The next pair starts at the element after val.
			lNameEl = AE_TUtl.GetNextSiblingElement(lResolvedNameEl);
			lResolvedNameEl = null;
			}//while
		return lResult;
	}//DoSet
}//class AE_TConfigTool
