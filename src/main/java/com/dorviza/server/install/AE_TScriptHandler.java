/*
 * Runs script elements of the installation configuration, choosing a runner from the
 * case-insensitive type attribute. JavaScript text goes to the script manager along with the env
 * handler. bat runs a named batch file from the setup folder, but only on Windows. mysql_osx and
 * sh pass the element text to external processes, but only on macOS. An unknown type throws, while
 * a known type on the wrong platform is skipped without notice.
 */
package com.dorviza.server.install;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * AE_TScriptHandler.java : Runs script elements of the installation configuration
 *
 */

class AE_TScriptHandler {

	private static final Logger sLogger = Logger.getLogger(AE_TScriptHandler.class);
	private static final String sJavaScript = "JavaScript";
	private static final String sBatFile = "bat";
	private static final String sShellScript = "sh";
	private static final String sMySqlOSX = "mysql_osx";
	
	private AE_TEnvHandler iEnvHandler;
	private AE_TScriptManager iScriptManager;
	// ----------------------------------------------------------------------------
	AE_TScriptHandler(AE_TEnvHandler pEnvHandler, AE_TScriptManager pScriptManager) {
		iEnvHandler = pEnvHandler;
		iScriptManager = pScriptManager;
	}
	// ----------------------------------------------------------------------------
	int Process(Element pElem) throws Exception {
		int eRet = 0;
		// type selects the runner. The element text is the script body for JavaScript, mysql_osx
		// and sh. bat ignores the text and uses the nam attribute to pick a file.
		String sType = pElem.getAttribute("type");
		String sContent = AE_TUtl.GetElText(pElem);
		if (sJavaScript.equalsIgnoreCase(sType)) {
			iScriptManager.EvalScript(sJavaScript, sContent, iEnvHandler);
		} else if (sBatFile.equalsIgnoreCase(sType)) {
			// Platform-bound types are silently skipped on other systems, so one configuration can
			// hold Windows and macOS steps side by side.
			if (iEnvHandler.isRunningOnWin()) {
				ExecuteBatFile(pElem.getAttribute("nam"));
			}
		} else if (sMySqlOSX.equalsIgnoreCase(sType)) {
			if (iEnvHandler.isRunningOnMac()) {
				ExecuteMySQLFile_OSX(sContent);
			}
		} else if (sShellScript.equalsIgnoreCase(sType)) {
			if (iEnvHandler.isRunningOnMac()) {
				ExecuteSh_OSX(sContent);
			}
		} else {
			throw new Exception("Problem supporting script of type " + sType);
		}
		return eRet;
	}
	// ----------------------------------------------------------------------------
	private void ExecuteBatFile(String pNam) throws Exception {
		String progRoot = iEnvHandler.Resolve("%PROGROOT%");
		// For example, nam initdb gives <PROGROOT>/dat/setup/initdb.bat.
		File f = new File(progRoot + File.separator + "dat" + File.separator + "setup" + File.separator + pNam + ".bat");
		// A missing batch file is logged, not thrown, so installation continues.
		if (! f.exists()) {
			sLogger.error("Problem executing " + f + " : file not found.");
			return;
		}
		// The second result entry is read as the process's error text and logged at info level.
		// The exit status is not checked.
		Object[] results = AE_TUtl.ExecuteDosCommand(f.toString());
		String err = (String)results[1];
		if (err != null && err.length() > 0)
			sLogger.info(err);
	}
	// ----------------------------------------------------------------------------
	private void ExecuteMySQLFile_OSX(String pCommand) throws Exception {
		List<String> list = new ArrayList<String>(4);
		// The command line is just mysql -u root. The SQL text is not put on the command line but
		// handed to ExecuteProcess separately.
		list.add("mysql");
		list.add("-u");
		list.add("root");
		Object[] results = AE_TUtl.ExecuteProcess(list, pCommand);
		String err = (String)results[1];
		if (err != null && err.length() > 0)
			sLogger.info(err);
	}
	// ----------------------------------------------------------------------------
	private void ExecuteSh_OSX(String pCommand) throws Exception {
		// The whole script text is passed in. As with the other runners, only the error text is
		// logged.
		Object[] results = AE_TUtl.ExecuteShellScript_OSX(pCommand);
		String err = (String)results[1];
		if (err != null && err.length() > 0)
			sLogger.info(err);
	}
}
