/*
 * Runs the file-operation children of an install-script XML element: echo, copying single files
 * and folder trees, creating folders, deleting files and trees, creating and removing network
 * shares, and importing a data folder. Process walks the children in document order and passes
 * each one, by tag name, to a handler; other tags are ignored. Handlers resolve element text
 * through the shared environment handler and throw when a text is not fully resolved or a hard
 * step fails, while sharing and unsharing only log their problems. The configuration-server proxy
 * maps keys to folders for deletetree and detects shares already redirected elsewhere. The
 * preflight flag reaches only import, which then collects conflicts instead of writing.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TFileOp {

	private static final Logger sLogger = Logger.getLogger(AE_TFileOp.class);

	/**
	 * Resolves variable references in element texts and paths, reports whether a result still
	 * holds unresolved references, and has variables replaced when ProcessShare finds a redirected
	 * share.
	 */
	private AE_TEnvHandler iEnvHandler;
	/**
	 * Configuration-server proxy used to look up folders by key or resource name.
	 */
	private CFS_TProxy iCFSProxy;

	AE_TFileOp(AE_TEnvHandler anEnvHandler, CFS_TProxy aCFSProxy) {
		iEnvHandler = anEnvHandler;
		iCFSProxy = aCFSProxy;
	}

	/**
	 * Non-element children such as text and comments are skipped. The result comes from the last
	 * handler whose value is assigned; every handler here returns 0, so the result is 0. An
	 * exception from any handler stops the remaining children.
	 */
	int Process(Element aNode, boolean aPreflight, AE_TConflictCollector aCollector) throws Exception {
		Node el;
		Element elnod;
		int res = 0;

		el = aNode.getFirstChild();
		while (null != el) {
			if (el.getNodeType() == Node.ELEMENT_NODE) {
				elnod = (Element) el;
				String nam = elnod.getNodeName();
				if ("echo".equals(nam))
					sLogger.info(iEnvHandler.Resolve(AE_TUtl.GetElText(elnod)));
				else if ("copyfile".equals(nam))
					res = ProcessCopyFile(elnod);
				else if ("mkdir".equals(nam))
					res = ProcessMkDir(elnod);
				else if ("copytree".equals(nam))
					res = ProcessCopyTree(elnod);
				else if ("share".equals(nam))
					res = ProcessShare(elnod);
				else if ("unshare".equals(nam))
					res = ProcessUnShare(elnod);
				else if ("deletefile".equals(nam))
					res = ProcessDeleteFile(elnod);
				else if ("deletetree".equals(nam))
					ProcessDeleteTree(elnod);
				else if ("import".equals(nam))
					ProcessImport(elnod, aPreflight, aCollector);
			}
			el = el.getNextSibling();
		}
		return res;
	}

	/**
	 * Children are consumed in pairs, a source element followed by a target element, so for
	 * children a, b, c, d it copies a to b and then c to d. The source text is resolved and passed
	 * through FlipFlop, while the target is resolved as a path.
	 */
	private int ProcessCopyFile(Element aNode) throws Exception {
		Element elnod;
		int res = 0;
		String src, tgt, sor;
		boolean overw, exists;
		Element sel, tel;
		File srcfi, tgtfi;
		boolean ok, oka;

		// Attributes:
		overw = (!"0".equals(aNode.getAttribute("overwrite"))); // "true if overwrite, false otherwise"

		// exists is true, meaning a missing source is an error, unless ifexists is exactly "1";
		// with "1", missing sources are only logged and skipped.
		exists = (!"1".equals(aNode.getAttribute("ifexists"))); // "true if ok if not exists, false
																	// otherwise"
	

		elnod = AE_TUtl.GetFirstElement(aNode); // returns first child element
		while (elnod != null) {
			// resolve contents of current element...
			src = AE_TUtl.FlipFlop(iEnvHandler.Resolve(AE_TUtl.GetElText(elnod)));
			
			if (!iEnvHandler.isFullyResolved(src))
				throw new Exception("Problem in copyfile element: could not resolve(1):" + src);						

			srcfi = new File(src);
			oka = srcfi.exists();
			if (exists) { // the existence of source files is REQUIRED
				if (!oka)
					throw new Exception("Problem in copyfile element: file not found :" + src);
				ok = true;
			} else { // OK when source does not exists
				ok = oka;
				if (!oka)
					sLogger.info("  skipped copying (unexisting file) " + src);
			}

			// get element with tgt info:
			sel = elnod;
			// The following sibling holds the target; it is taken even when the source is skipped,
			// so that the next iteration starts after the pair.
			tel = AE_TUtl.GetNextSiblingElement(sel);
			if (ok) {
				if (tel == null)
					throw new Exception("Problem in copyfile element: no tgt specified.");
				else
					sor = AE_TUtl.GetElText(tel);
				tgt = iEnvHandler.ResolveAsPath(sor);
								
				if (!iEnvHandler.isFullyResolved(tgt))
					throw new Exception("Problem in copyfile element: could not resolve(2):" + tgt);
								
				tgtfi = new File(tgt);
				// With overwrite off, an existing target is left untouched.
				if (overw || (!tgtfi.exists())) {
					AE_TUtl.CopyFile(srcfi, tgtfi);
				}
			}

			elnod = AE_TUtl.GetNextSiblingElement(tel);
		}

		return res;
	}

	/**
	 * Each child element names one folder. Missing folders are created together with any missing
	 * parents, existing ones are left as they are, and any creation error is rethrown with the
	 * folder in the message.
	 */
	private int ProcessMkDir(Element aNode) throws Exception {
		Element elnod;
		int res = 0;
		String sr, ds;
		File dsfi;

		String nam;

		elnod = AE_TUtl.GetFirstElement(aNode); // returns first child element
		while (elnod != null) {
			// resolve contents of current element...
			sr = AE_TUtl.GetElText(elnod);
			
			ds = iEnvHandler.ResolveAsPath(sr);
			
			if (!iEnvHandler.isFullyResolved(ds))
				throw new Exception("Problem in mkdir element: could not resolve:" + ds);			
		
			dsfi = new File(ds);
			if (!dsfi.exists()) {
				try {
					Path folder = Files.createDirectories(dsfi.toPath());
					// createDirectories returns the path, which is logged only when it exists
					// afterwards.
					if (Files.exists(folder)) {
						nam = folder.toString();
						sLogger.info("Created folder " + nam);
					}
				} catch (Throwable t) {
					throw new Exception("Problem in mkdir element: could not create:" + dsfi, t);
				}
			}
			elnod = AE_TUtl.GetNextSiblingElement(elnod);
		}
		return res;
	}

	/**
	 * Each child names one file to delete.
	 */
	private int ProcessDeleteFile(Element aNode) throws Exception {
		Element elnod;
		int res = 0;
		String ds, sr;
		File dsfi;

		elnod = AE_TUtl.GetFirstElement(aNode); // returns first child element
		while (elnod != null) {
			// resolve contents of current element...
			sr = AE_TUtl.GetElText(elnod);
			
			ds = iEnvHandler.ResolveAsPath(sr);
			
			if (!iEnvHandler.isFullyResolved(ds))
				throw new Exception("Problem in deletefile element: could not resolve:" + ds);						

			dsfi = new File(ds);
			// A failed delete counts as an error only while the file still exists, so an already
			// missing file is accepted.
			if (!dsfi.delete()) {
				if (dsfi.exists()) {
					throw new Exception("Problem in deletefile element: could not delete:" + dsfi);
				}
			}
			elnod = AE_TUtl.GetNextSiblingElement(elnod);
		}
		return res;
	}

	/**
	 * Each child names a folder to delete recursively. With lcfskey="1" the text is a key looked
	 * up in the configuration server: a BG_TURL value gives its local name, a String value is used
	 * directly, and a null or other value leaves ds null, so that child is skipped. Otherwise the
	 * text is resolved as a path and must be fully resolved.
	 */
	private int ProcessDeleteTree(Element node) throws Exception {
		String lcfsatt, ds, sr;
		File dsfi;
		Object obj;

		lcfsatt = node.getAttribute("lcfskey");
		boolean usesLCFS = ("1".equals(lcfsatt)); // "true if the element texts are LCFS keys"
		Element elnod = AE_TUtl.GetFirstElement(node); // returns first child
													// element
		while (elnod != null) {
			// Reset for each child so that a key without a usable value is skipped instead of
			// reusing the previous child's folder.
			ds = null;
			// resolve contents of current element...
			sr = AE_TUtl.GetElText(elnod);
			if (usesLCFS) {
				try {
					String lcfsPath = sr;
					obj = iCFSProxy.Get(lcfsPath);
					if (obj != null) {
						if (obj instanceof BG_TURL) {
							BG_TURL u = (BG_TURL) obj;
							ds = u.LocalName();
						} else if (obj instanceof String) {
							ds = (String) obj;
						}
					}
				} catch (Throwable t) {
					throw new Exception("Problem in deletetree element(1): " + sr, t);
				}
			} else {
				ds = iEnvHandler.ResolveAsPath(sr);
				if (!iEnvHandler.isFullyResolved(ds))
					throw new Exception("Problem in deletetree element(2): could not resolve:" + sr);

			}

			if (ds != null) {
				dsfi = new File(ds);
			} else
				dsfi = null;
			if (dsfi != null) {
				try {
					FileUtils.deleteDirectory(dsfi);
				} catch (Throwable t) {
					// Failures of the recursive delete are rethrown with the folder path in the
					// message.
					throw new Exception("Problem deleting the folder tree: " + dsfi, t);
				}
			}
			elnod = AE_TUtl.GetNextSiblingElement(elnod);
		}
		return 0;
	}

	/**
	 * Children come in pairs: a share name followed by a local folder. If the configuration server
	 * already holds a RootDirectory for the name, the pair is not shared; instead the variable
	 * named by the upper-cased share name is set to that folder. Otherwise the folder must exist
	 * and is shared, unless redefine is "0" and a folder is already known for that name.
	 */
	private int ProcessShare(Element aNode) throws Exception {
		Element elnod = null;
		int res = 0;
		boolean remove;
		String sh, ds, sr;
		String curfolder;
		File dsfi;

		boolean doshare;

		BG_TURL.ResetShares();

		// Attributes:
		remove = ("1".equals(aNode.getAttribute("remove"))); 
		// redef is true only for redefine="0"; then a share already known to BG_TURL is kept. With
		// any other value, or none, the share is created.
		boolean redef = ("0".equals(aNode.getAttribute("redefine"))); // "true if an existing share is kept"
		elnod = AE_TUtl.GetFirstElement(aNode); // returns first child element
		while (elnod != null) {
			sr = AE_TUtl.GetElText(elnod);
			
			sh = iEnvHandler.Resolve(sr);
			
			if (!iEnvHandler.isFullyResolved(sh))
				throw new Exception("Problem in share element: could not resolve(1):" + sh);
			
			curfolder = null;
			try {
				// Query key for the share's root folder; for example, share foo gives
				// Resources/foo/RootDirectory. Lookup errors are ignored and mean no redirection.
				String req = "Resources/"+sh+"/RootDirectory";
				Object obj = iCFSProxy.Get(req);
				if (obj!= null) {
					// Only a BG_TURL value counts as a redirection; any other type leaves
					// curfolder null.
					if (obj instanceof BG_TURL)
						curfolder =  ((BG_TURL)obj).toString2();					
				}
			} catch (Throwable t) {
				// ignore
			}
			if (curfolder!=null) {
				sLogger.info("Skipping share for "+sh+ " (redirected to "+curfolder+")");
				// adjust install env var
				sLogger.info("  re-setting for install env var  "+sh+" to "+curfolder);
				iEnvHandler.replEnvVar(sh.toUpperCase(), curfolder);
				// additionally do the same for similar share names (search for _v* suffix!)
				try {
					// For example, sh = docs_v12 matches with group 1 = docs, so DOCS is also set
					// to the redirected folder, while docs alone does not match.
					String pattern = "(.*)_v[0-9]+";
					Pattern r = Pattern.compile(pattern);
					Matcher m = r.matcher(sh);
					if (m.matches()) {
						String basename = m.group(1);
						iEnvHandler.replEnvVar(basename.toUpperCase(), curfolder);
						sLogger.info("  re-set for install env var  "+basename+" to "+curfolder);
					}
				} catch (Throwable t) {
					sLogger.error("Problem resetting env var "+sh, t);
				}
				// Skips this pair, so the pairs after a redirected share in this element are still
				// processed.
				elnod = AE_TUtl.GetNextSiblingElement(elnod);
				// The null check covers a name with no following folder element, which is an error
				// only for a share that is not redirected.
				if (elnod != null)
					elnod = AE_TUtl.GetNextSiblingElement(elnod);
				continue;
			}

			
			
			// get element with Node info:
			elnod = AE_TUtl.GetNextSiblingElement(elnod);
			if (elnod == null)
				throw new Exception("Problem in share element: no dir specified.");
			else
				sr = AE_TUtl.GetElText(elnod);
			ds = iEnvHandler.ResolveAsPath(sr);
			
			doshare = true;
					
			if (! iEnvHandler.isFullyResolved(ds))
				throw new Exception("Problem in share element: could not resolve(2):" + ds);
			
			if (redef) {
				// keep the share if it is already defined
				String folder = null;
				try {					
					folder = BG_TURL.FolderForShareName(sh);
					if (folder != null) {
						doshare = false;
						sLogger.info("Keeping share "+sh+" on "+folder);
					}

				} catch (Throwable th) {
						// If the check fails, the error is logged and doshare stays true, so the
						// share is still created.
						sLogger.error("Problem examining current shares", th);
				}
			}
			
			
			if (doshare) {
				dsfi = new File(ds);
				if (!dsfi.exists()) {
					// error if it does not exist!
					throw new Exception("Problem using (local) folder for sharing: " + dsfi);
				} else {
					// may need to unshare a share first if it points to another
					// path.
					if (remove && !iEnvHandler.isRunningOnMac()) {
						// on OSX we skip the unshare
						DoUnShare(sh);
					}
					// DoShare logs its own failures, so a share that could not be created does not
					// stop the remaining pairs.
					DoShare(sh, dsfi);
				}
			}
			// sibling of sibling...
			elnod = AE_TUtl.GetNextSiblingElement(elnod);
		}
		return res;
	}

	/**
	 * Each child names one share to remove. DoUnShare logs its failures instead of throwing, so
	 * only an unresolved name aborts the element.
	 */
	private int ProcessUnShare(Element aNode) throws Exception {
		Element elnod;
		int res = 0;
		String sr, sh;

		elnod = AE_TUtl.GetFirstElement(aNode); // returns first child element
		while (elnod != null) {
			// resolve contents of current element...
			sr = AE_TUtl.GetElText(elnod);
			sh = iEnvHandler.Resolve(sr);
			if (!iEnvHandler.isFullyResolved(sh))
				throw new Exception("Problem in unshare element: could not resolve(1):" + sh);
						
			DoUnShare(sh);
			elnod = AE_TUtl.GetNextSiblingElement(elnod);
		}
		return res;
	}

	/**
	 * On macOS a shell script built from the template runs create_smb_share. On other systems NET
	 * SHARE name=path is run, first granting Everyone full access and, if that returns a positive
	 * code, again without the grant; BG_TURL is told about the new share only when the final code
	 * is not positive. After that, ffsefc.exe from %BINDIR%, if present, is run with s and the
	 * share name. All errors are logged and 0 is returned.
	 */
	private int DoShare(String sh, File whereto) {
		int res = 0;
		try {
			if (iEnvHandler.isRunningOnMac()) {
				StringBuffer sb = AE_TUtl.getTemplateShellScript(iEnvHandler);
				sb.append("create_smb_share ");
				sb.append(sh);
				sb.append(" ");
				// Each embedded quote becomes '\'' so the folder stays one shell argument; for
				// example, /a/b'c becomes '/a/b'\''c'.
				sb.append("'" + whereto.toString().replace("'", "'\\''") + "'");
				sb.append("\n");
				Object[] aResult = AE_TUtl.ExecuteShellScript_OSX(sb.toString());
				String errStr = (String) aResult[1];
				if ((errStr != null) && (errStr.length() > 0)) {
					sLogger.info(errStr);
				}
				 
			} else {
				// for windows
				String cmdline;
				String sha, path;
				StringBuilder sbb;
				Object[] ar;				

				sha = sh;
				path = "" + whereto; // preceded by path...
				sbb = new StringBuilder();
				sbb.append(sha);
				sbb.append("=");
				sbb.append(path);
				sha = sbb.toString();
				// For example, share data on folder C:\x gives NET SHARE /Y "data=C:\x", with
				// output and errors sent to NUL.
				cmdline = "NET SHARE /Y \"" + sha + "\"";
				sbb.delete(0, sbb.length());
				sbb.append(cmdline);
				sbb.append(" /GRANT:Everyone,FULL ");
				sbb.append(" >NUL 2>NUL");
				ar = AE_TUtl.ExecuteDosCommand(sbb.toString());
				// Element 0 of the result is read as the exit code and element 1 as the error
				// text.
				int retval = (Integer) ar[0];
				if (retval > 0) {
					// retry without the grant option
					ar = AE_TUtl.ExecuteDosCommand(cmdline + " >NUL 2>NUL");
					retval = (Integer) ar[0];
					if (retval > 0) {
						sLogger.error("Problem with sharing " + sh + " (" + whereto + ")");
					}
				}

				if (retval <= 0) {
					BG_TURL.WhenShareAdded(sh, whereto);
				}

				String errStr = (String) ar[1];
				if ((errStr != null) && (errStr.length() > 0)) {
					 sLogger.info(errStr);
				}
				
				// run 'ffsefc.exe' ...
				File ffsefc;
				String bindir;
				bindir = iEnvHandler.Resolve("%BINDIR%");
				// The tool is looked up in the resolved %BINDIR% folder, and its absence is only a
				// warning.
				ffsefc = new File(new File(bindir),"ffsefc.exe");				
				if (ffsefc.exists()) {
					ArrayList<String> lst = new ArrayList<String>(4);
					lst.add("" + ffsefc);					
					lst.add("s");
					lst.add(sh); // share
					AE_TUtl.ExecuteProcess(lst, null);					
				} else {
					String msg = "Problem executing ffsefc: not found";
					sLogger.warn(msg);
				}
				
				
			}
		} catch (Throwable t) {
			sLogger.error("Problem sharing " + sh+" on "+whereto, t);
		}
		return res;
	}

	/**
	 * On macOS runs remove_smb_share through the script template. On other systems runs NET SHARE
	 * /DELETE and tells BG_TURL the share was removed whatever the exit code. Errors are logged,
	 * never thrown, and 0 is returned.
	 */
	private int DoUnShare(String sh) {
		int res = 0;

		try {
			if (iEnvHandler.isRunningOnMac()) {
				StringBuffer sb = AE_TUtl.getTemplateShellScript(iEnvHandler);
				sb.append("remove_smb_share ");
				sb.append(sh);
				sb.append("\n");
				Object[] aResult = AE_TUtl.ExecuteShellScript_OSX(sb.toString());
				String errStr = (String) aResult[1];
				if ((errStr != null) && (errStr.length() > 0)) {
					 sLogger.info(errStr);
				}
				
			} else {
				String cmdline;
				Object[] ar;
				cmdline = "NET SHARE /Y " + sh + " /DELETE >NUL 2>NUL";
				ar = AE_TUtl.ExecuteDosCommand(cmdline);
				// ignore failed delete...
				String msg = BG_TURL.WhenShareRemoved(sh);				
				sLogger.debug("Removed share: "+sh+"="+msg);
				
				String errStr = (String) ar[1];
				if ((errStr != null) && (errStr.length() > 0)) {
					 sLogger.info(errStr);
				}

			}
		} catch (Throwable t) {
			sLogger.error("Problem unsharing "+sh, t);
		}
		return res;
	}

	/**
	 * Copies each source/target pair of child folders with AE_TUtl.CopyTree, counts the files
	 * copied and logs the total. overwrite must be never, always or newer, with always as the
	 * default, and readonlyfiles must be true or false, with false as the default; any other value
	 * throws before anything is copied.
	 */
	private int ProcessCopyTree(Element node) throws Exception {
		Element elnod;
		int res = 0;
		String src, tgt, sor;
		Element sel, tel;
		File srcdi, tgtdi;
		TFileFilter ff = null;

		String namefilt = node.getAttribute("namefilter");
		if ((namefilt != null) && (namefilt.length() > 0)) {
			// A non-empty namefilter limits which files are copied; an invalid regex makes
			// Pattern.compile throw, which aborts the element.
			ff = new TFileFilter(namefilt);
		}
		String mode = "always";
		String  att= node.getAttribute("overwrite"); 
		if ((att != null) && (att.length() > 0)) {
			mode = att;
			if (("never".equals(mode)) ||
					("always".equals(mode)) ||
					("newer".equals(mode))) {
				// OK				
			} else {
				throw new Exception("Unsupported value for overwrite attribute:"+att);
			}
		}
		boolean ronly = false;
		att = node.getAttribute("readonlyfiles");
		if ((att != null) && (!att.isEmpty())) {
			if ("true".equals(att)) {
				ronly = true;
			} else 	if ("false".equals(att)) {
				// OK
			} else {
				throw new Exception("Unsupported value for readonlyfiles attribute:"+att);
			}
		}

		elnod = AE_TUtl.GetFirstElement(node); // returns first child element
		while (elnod != null) {
			// resolve contents of current element...
			sor = AE_TUtl.GetElText(elnod);
			src = AE_TUtl.FlipFlop(iEnvHandler.Resolve(sor)); 
			
			if (!iEnvHandler.isFullyResolved(src))
				throw new Exception("Problem in copytree element: could not resolve(1):" + src);
			

			// get element with Node info:
			sel = elnod;
			tel = AE_TUtl.GetNextSiblingElement(sel);
			if (tel == null)
				throw new Exception("Problem in copytree element: no tgt specified.");
			else
				sor = AE_TUtl.GetElText(tel);
			
			// Unlike in copyfile, the target here is also passed through FlipFlop.
			tgt = AE_TUtl.FlipFlop(iEnvHandler.ResolveAsPath(sor) );
						
			if (!iEnvHandler.isFullyResolved(tgt))
				throw new Exception("Problem in copytree element: could not resolve(2):" + tgt);
			

			tgtdi = new File(tgt);
			srcdi = new File(src);
			// A fresh counter for each pair, so each log line reports only that pair's files.
			AE_TUtl.TCounter count = new AE_TUtl.TCounter();
			AE_TUtl.CopyTree(srcdi, tgtdi, mode, ronly, 
					new AE_TUtl.TSimpleErrReporter(sLogger), 
					count, ff);

			String msg = "Copied " + count.getCount() + " files towards " + tgtdi + " (from " + srcdi + ")";
			sLogger.info(msg);

			// Continues after the target element, so source and target elements alternate.
			elnod = AE_TUtl.GetNextSiblingElement(tel);

		}

		return res;
	}

	/**
	 * Accepts every folder, so the tree is still walked, and any file whose whole name matches the
	 * pattern with case ignored; for example, .*\.xml accepts Data.XML but not a.xml.bak. One
	 * Matcher is reused and reset for each name.
	 */
	private static class TFileFilter implements FileFilter {

		private Pattern iPat;
		private Matcher iMat;

		TFileFilter(String aPat) throws Exception {
			iPat = Pattern.compile(aPat, Pattern.CASE_INSENSITIVE);
			iMat = iPat.matcher("");
		}

		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				return true;
			}
			iMat.reset(pathname.getName());
			return iMat.matches();
		}

	}

	/**
	 * Copies the folder named by the folder child, taken relative to %CURR_DATAFOLDER%, into the
	 * folder named by the tgt child, or unpacks it there with UnPafTree when unpaf is "1". A
	 * missing source returns without doing anything. In preflight a missing target also returns,
	 * and otherwise conflicts are collected instead of files being written.
	 */
	private int ProcessImport(Element aNode, boolean aPreflight, AE_TConflictCollector aCollector) throws Exception {
		int res = 0;

		String folder = AE_TUtl.GetTextOfChild(aNode, "folder");
		if ((folder == null) || (folder.length() <= 0)) {
			throw new Exception("Problem in fileop-import element: no folder specified.");
		}

		File srcdi = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + folder));
		if (!srcdi.exists()) {
				return res;
		} 

		boolean unpaf = ("1".equals(aNode.getAttribute("unpaf"))); // "true if unpaf", default false !

		Element tel = AE_TUtl.GetChildEl(aNode, "tgt");
		if (tel == null)
			throw new Exception("Problem in import element: no tgt specified.");
		String tgt = AE_TUtl.FlipFlop(iEnvHandler.ResolveAsPath(AE_TUtl.GetElText(tel)));

		if (!iEnvHandler.isFullyResolved(tgt))
			throw new Exception("Problem in import element: could not resolve:" + tgt);

		File tgtdi = new File(tgt);
		if (!tgtdi.exists()) {
			if (aPreflight)
				return res;
			tgtdi.mkdirs();
			// If creating the target fails and it ends in \ExampleJobContainer, the folder is
			// tried again on the drive of %PROGROOT%.
			if (!tgtdi.exists()) {
				// if not existing: retry the ExampleJobContainer on the drive of PROGROOT
				String SUFFIX = "\\ExampleJobContainer";
				if (tgt.endsWith(SUFFIX)) {
					// change drive and retry...
					String pgRoot = iEnvHandler.Resolve("%PROGROOT%");
					// Keeps the first three characters; for example, C:\Prog gives C:\ and a new
					// target of C:\\ExampleJobContainer.
					pgRoot = pgRoot.substring(0,3);
					String newTgt = pgRoot+SUFFIX;
					tgtdi = new File(newTgt);
					sLogger.warn("About to use  "+tgtdi+" as unexisting ExampleJobContainer");
					tgtdi.mkdirs();
					if (!tgtdi.exists()) {
						throw new Exception("Problem in fileop-import element: non-existing folder(2) " + tgtdi);						
					}
				} else {
					throw new Exception("Problem in fileop-import element: non-existing folder " + tgtdi);
				}
			}
		}

		AE_TUtl.TSimpleErrReporter ero = new AE_TUtl.TSimpleErrReporter(sLogger);
		AE_TUtl.TSimpleReporter ro = new AE_TUtl.TSimpleReporter(sLogger);

		if (unpaf) {
			UnPafTree(srcdi, tgtdi, ero, ro, aPreflight, aCollector);
		} else {
			if (aPreflight) {
				AE_TUtl.PreflightCopyTree(srcdi, tgtdi, null, aCollector);				
			} else {
				// Outside preflight the plain copy always overwrites.
				AE_TUtl.CopyTree(srcdi, tgtdi, "always", ero, ro, null);
			}
		}
		return res;
	}

	/**
	 * Recursively mirrors aSrc under aDst. Each subfolder is created with
	 * BG_TUtils.CreateDirectoryEx and descended into, and each file is unpacked by AE_TUtl.UnPaf
	 * into the target folder under its decoded name. In preflight only subfolders that already
	 * exist in the target are walked, and each decoded file that already exists is reported to the
	 * collector. Problems go to the error observer and successes to the info observer. Exceptions
	 * for a single file are logged and the walk continues, but a file name without an underscore
	 * aborts it.
	 */
	private static void UnPafTree(File aSrc, File aDst, Observer anErro, Observer anIro, boolean aPreflight, AE_TConflictCollector aCollector)
			throws Exception {
		File[] dir = aSrc.listFiles();
		if (dir == null)
			return;
		for (int i = 0; i < dir.length; i++) {
			File tgt = new File(aDst, dir[i].getName());
			String cstr;
			if (dir[i].isDirectory()) {
				if (aPreflight) {
					// we only consider folders existing relative to dst
					// (!!!)
					if (!tgt.exists())
						continue;
				}
				BG_TUtils.CreateDirectoryEx(tgt, dir[i]);
				if (tgt.exists() && tgt.isDirectory()) {
					UnPafTree(dir[i], tgt, anErro, anIro, aPreflight, aCollector);
				} else {
					if (anErro != null) {
						cstr = "Problem creating folder " + AE_TUtl.MakeDescrFor(tgt);
						anErro.update(null, cstr);
					}
				}
			} else {
				String filename = dir[i].getName();
				// For example, x_ABCD.paf gives x_ABCD, and ABCD, the part after the first
				// underscore, is passed to FromHex. Only the last .paf is cut, and a name that
				// starts with .paf keeps it.
				int inx = filename.lastIndexOf(".paf");
				if (inx > 0) {
					filename = filename.substring(0, inx); // isolate the base
															// file name
				}
				// the part after the first underscore holds the hex-encoded original name
				inx = filename.indexOf("_");
				if (inx < 0) {
					throw new Exception("Problem in fileop-import element: unexpected name: " + filename);
				}

				// decode the original file name
				filename = BG_TURL.FromHex(filename.substring(inx + 1), true);

				try {
					// tgt's parent is aDst, so the decoded file is placed directly in aDst.
					File f = new File(tgt.getParentFile(), filename);
					if (aPreflight) {
						File dstFile = f;
						if (dstFile.exists()) {
							if (aCollector != null) {
								aCollector.addConflict(AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdCopyFile, dstFile.toString()));
							}
						}
					} else {
						AE_TUtl.UnPaf(dir[i], f.getParentFile());
						if (!f.exists()) {
							if (anErro != null) {
								cstr = "Problem unpaffing file " + AE_TUtl.MakeDescrFor(dir[i]);
								anErro.update(null, cstr);
							}
						} else {
							if (anIro != null) {
								cstr = "unpaffed " + AE_TUtl.MakeDescrFor(f);
								anIro.update(null, cstr);
							}
						}
					}
				} catch (Throwable t) {
					sLogger.error("Problem unpaffing " + dir[i]);
				}
			}
		}
	}

}
