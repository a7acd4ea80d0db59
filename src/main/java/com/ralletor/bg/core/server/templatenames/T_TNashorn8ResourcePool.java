package com.ralletor.bg.core.server.templatenames;

import com.dorviza.utl.concur.U_TResourcePool;

import java.lang.reflect.Method;

import javax.script.ScriptEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates Nashorn script engines through the standalone
 * org.openjdk.nashorn factory, looked up via reflection.
 */
public class T_TNashorn8ResourcePool extends U_TResourcePool<ScriptEngine> {
	private static Logger sLogger = LoggerFactory.getLogger(T_TNashorn8ResourcePool.class);

	// Not used: "--global-per-engine", "-scripting" (expect -scripting for
	// shell)
	public static String[] sOptionsStrict = new String[] { "-strict", "--no-java", "--no-syntax-extensions" };

	// The signature is depending on version and therefore it is not possible to
	// compile against javax.script API in a safe manner:
	// org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory
	private Object iFactory;
	// One of the signatures of getScriptEngine(), may be array or single string
	private Object iOptions;

	/**
	 * Throws IllegalArgumentException if no options are given.
	 */
	public T_TNashorn8ResourcePool(int pSize, int pMaxSize, String[] pOpts) {
		super("Nashorn8-Engines", pSize, pMaxSize);
		// Null options are rejected. An empty array is accepted and passed through unchanged.
		if (pOpts == null) {
			throw new IllegalArgumentException();
		}
		iOptions = pOpts;
	}

	@Override
	public ScriptEngine createResource() {
		ScriptEngine result = null;
		// Even if creating and evaluation seem to be thread safe according to
		// java docu, using bindings for the script does not allow for
		// multithreaded usage of a single engine
		synchronized (this) {
			try {
				Class<?> clazzFactory = Class
						.forName("org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory");
				// The overload is chosen by the runtime class of iOptions, which is String[] here.
				Method m = clazzFactory.getMethod("getScriptEngine", iOptions.getClass());
				if (iFactory == null) { // take the no-arg constructor
					iFactory = clazzFactory.getDeclaredConstructor().newInstance();
				}
				result = (ScriptEngine) m.invoke(iFactory, iOptions);
				sLogger.info("Created scripting engine of type Nashorn ({})", clazzFactory.getName());
			} catch (Exception ex) {
				sLogger.error("Problem instantiating Nashorn scripting engine", ex);
			}
		} // sync
		return result;
	}

}
