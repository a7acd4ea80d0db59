package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.dorviza.utl.concur.U_TResourcePool;

import javax.script.ScriptEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class T_TScriptEngineConfig {

	private static Logger sLogger = LoggerFactory.getLogger(T_TScriptEngineConfig.class);

	// Tree Ref to configured Engines
	public static final String sKey = "Resources/Scripting";

	/**
	 * Returns null when the chosen engine has neither a "default" child nor the class
	 * T_TNashorn8ResourcePool.
	 */
	public static U_TResourcePool<ScriptEngine> getScriptEnginePool(String pExecEnv, BG_TTree pTS,
			int pExpectedSize, int pMaxSize) {
		U_TResourcePool<ScriptEngine> result = null;

		// Check whether we are running on java version 21, which uses the
		// "v8+" defaults
		String version = System.getProperty("java.version");
		// Only versions starting with "21" select "v8+". For example "21.0.2" gives v8+, while
		// "17.0.9" gives v8.
		boolean isPreJava11 = true;
		if (version != null) {
			if (version.startsWith("21")) {
				isPreJava11 = false;
			}
		}

		// Example: exec env "email" on Java 21 reads "Defaults/v8+/email". The key must be
		// configured, because toString() is called on it unconditionally.
		Object key = pTS.GetDataOfChild(
				"Defaults" + (isPreJava11 ? "/v8/" : "/v8+/") + pExecEnv,
				47);

		// load jscript engine
		BG_TTree chosenEngine = pTS.GetChild("Engines/" + key.toString(), 47);
		BG_TTree defaultEngine = chosenEngine.GetChild("default" );
		if(defaultEngine != null) {
			if (isPreJava11) {
				result = new T_TDefaultScriptEngineResourcePool(defaultEngine.GetData().toString(), pExpectedSize,
						pMaxSize);
			} else {
				// Under "v8+" the data of "default" is ignored and Nashorn gets an empty options
				// array.
				result = new T_TNashorn8ResourcePool(pExpectedSize, pMaxSize, new String[0]);
			}
		} else if ("T_TNashorn8ResourcePool".equals(chosenEngine.GetDataOfChild("class").toString())) {
			String engineOptions = (String) chosenEngine.GetDataOfChild("options");
			String[] options = null;
			if (engineOptions != null) {
				options = engineOptions.split(",");
			} else {
				// When no options entry exists, the strict option set is used.
				options = T_TNashorn8ResourcePool.sOptionsStrict;
			}
			result = new T_TNashorn8ResourcePool(pExpectedSize, pMaxSize, options);
		}

		return result;

	}

	// Possible settings:
	// - key to not provide at all, using default chosen by component
	// - <=> default <engineName>
	// - email: default javascript+priority,timeout /* rhino platform */
	//
	// - trigger: default javascript
	//
	// - baljowebtricks: default javascript,,-strict
	// - BGServerNA: default javascript
}
