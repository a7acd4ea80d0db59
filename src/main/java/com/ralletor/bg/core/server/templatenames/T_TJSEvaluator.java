package com.ralletor.bg.core.server.templatenames;

import com.dorviza.utl.concur.U_TResourcePool;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates scripts on engines borrowed from the pool and keeps the names of scripts whose
 * evaluation exceeded sLongDurationScript.
 */
public class T_TJSEvaluator {
	private static Logger sLogger = LoggerFactory.getLogger(T_TJSEvaluator.class);

	// Evaluations taking longer than this (ms) are logged and noted down in
	// order to alert the admin.
	private static long sLongDurationScript = Long.getLong("js.script.durationth", 1250L);

	/**
	 * Each script name is added at most once. getDebugInfo hands out these lists themselves, not
	 * copies.
	 */
	private List<String> iProblemDTags; // duration
	private List<String> iProblemSTags; // script
	private U_TResourcePool<ScriptEngine> iResourcePool;

	public T_TJSEvaluator(U_TResourcePool<ScriptEngine> pResourcePool) {
		iProblemDTags = new ArrayList<String>(20);
		iProblemSTags = new ArrayList<String>(20);
		iResourcePool = pResourcePool;
	}

	public Hashtable<String, Object> getDebugInfo() {
		Hashtable<String, Object> result = new Hashtable<String, Object>(3);

		// Most important statistical part:
		result.put("JS-Engines", iResourcePool.getDebugInfo());
		result.put("Problem-Duration", iProblemDTags);
		result.put("Problem-Script", iProblemSTags);

		return result;
	}

	/**
	 * Returns null when name or text is null. Otherwise it returns the result's toString(), or ""
	 * when the script yields null. An exception from eval propagates, but the finally block still
	 * returns the engine and does the bookkeeping.
	 */
	public Object evaluate(String pScriptName, String pScriptText) throws Exception {
		if (pScriptName == null || pScriptText == null) {
			return null;
		}
		Object result = null;

		long duration = 0;
		boolean problemFree = true;

		U_TResourcePool.TResourceWrapper val = null;
		try {
			val = iResourcePool.borrowResource();
			ScriptEngine lEngine = (ScriptEngine) val.getResource();

			/*
			 * Even if creating and evaluation seem to be thread safe according
			 * to java docu, using bindings for the script does not allow for
			 * multithreaded processing of a single engine
			 */
			synchronized (lEngine) {

				// The timing is taken inside the engine lock, so it excludes time spent waiting
				// for another thread's evaluation on the same engine.
				long start = System.currentTimeMillis();
				// Every .eval() call gets now a new, transient binding object
				result = lEngine.eval(pScriptText, lEngine.createBindings());
				// Not reached when eval throws, so duration stays 0 and a failing script is never
				// listed as slow.
				duration = (System.currentTimeMillis() - start);
			}
		} finally {
			if (val != null) {
				iResourcePool.returnResource(val);
			}

			// The comparison is strict: with the default 1250, a run of exactly 1250 ms is not
			// reported.
			if (duration > sLongDurationScript) {
				if (!iProblemDTags.contains(pScriptName)) {
					iProblemDTags.add(pScriptName);
				}
				sLogger.error("USR-PERF SCRIPT LONG OPERATION for evaluating script {} : {} ms", pScriptName, duration);
			}

			if (!problemFree) {
				if (!iProblemSTags.contains(pScriptName)) {
					iProblemSTags.add(pScriptName);
				}
			}

		} // finally

		return (result != null ? result.toString() : "");
	}

	/**
	 * Only keys P0 to P9 are read, and non-String values are ignored. Parts split on "&@&" that
	 * start with "1" and contain "=" add the name and the value as consecutive elements. Example:
	 * "1a=x&@&0b=y&@&1c=z" gives {"a","x","c","z"}.
	 */
	public static String[] parseArgs(Map<String, Object> pParameterTable) {
		ArrayList<String> l = new ArrayList<String>(1 + pParameterTable.size());
		for (int i = 0; i < 10; i++) {
			Object o = pParameterTable.get("P" + i);
			if (o != null && o instanceof String) {
				String s = (String) o;
				String[] as = s.split("&@&");
				for (int j = 0; j < as.length; j++) {
					if (as[j].startsWith("1")) {
						int k = as[j].indexOf('=');
						if (k > 0 && k < s.length() - 1) {
							l.add(as[j].substring(1, k));
							l.add(as[j].substring(k + 1));
						}
					}
				} // for all parts
			} // each P_ is a String
		}
		String as[] = new String[l.size()];
		l.toArray(as);
		return as;
	}

	/**
	 * Returns "" when the key is absent. A value under this key that is not a String throws
	 * ClassCastException.
	 */
	public static String getMainSmartname(Map<String, Object> pArgsTable) {
		String stringName = (String) pArgsTable.get("_#$SN$#_");
		return ((stringName != null) ? stringName : "");
	}

	/**
	 * Adjust the input script so that escaped linefeeds are allowed by the JS
	 * engine.
	 * 
	 * As we have to deal with script code and not JS data structures, we have
	 * to do some small parsing for convenience... in order to treat comments
	 * and string sequences in a special way.
	 */
	public static String parseForLF(String pScript) {
		StringBuilder sb = new StringBuilder(pScript.length() + 10);
		char[] tcPub = new char[pScript.length()];
		pScript.getChars(0, pScript.length(), tcPub, 0);
		boolean changed = false;
		// Only the quote character that opened a literal can close it, so the other quote
		// character inside it leaves the state unchanged.
		byte inString = 0; // 0=not, 1=', 2="

		for (int i = 0; i < tcPub.length; i++) {
			char cNext = tcPub[i];
			// skip special characters of the JS language like ", ', \n or //
			// (if they are not escaped or in a comment)
			if (cNext == '\'') {
				// A quote counts as escaped when the preceding backslash is not itself escaped.
				// For example, with \\' the quote toggles, because the backslash before it is
				// escaped.
				if (i > 0 && tcPub[i - 1] == '\\' && !isEscapedAt(tcPub, i - 1)) {
					// leave in string as is, as it is escaped in other
					// quoting type
				} else {
					if (inString == 1) {
						inString = 0;
					} else if (inString == 0) {
						inString = 1;
					}
				}
			} else if (cNext == '"') {
				if (i > 0 && tcPub[i - 1] == '\\' && !isEscapedAt(tcPub, i - 1)) {
					// leave in string as is, as it is escaped in other
					// quoting type
				} else {
					if (inString == 2) {
						inString = 0;
					} else if (inString == 0) {
						inString = 2;
					}
				}

			} else if (cNext == '\n') {

				// A raw newline inside a literal, not preceded by an unescaped backslash, is
				// replaced by a closing quote, +String.fromCharCode(10)+ and a reopening quote.
				// Example: 'a<NL>b' becomes 'a'+String.fromCharCode(10)+'b'. The newline itself is
				// not copied.
				if (inString > 0 && !(i > 0 && tcPub[i - 1] == '\\' && !isEscapedAt(tcPub, i - 1))) {
					sLogger.debug("Adapted script:escaped NL");
					if (inString == 1) {
						sb.append('\'');
					} else if (inString == 2) {
						sb.append('"');
					}
					sb.append("+String.fromCharCode(10)+");
					if (inString == 1) {
						sb.append('\'');
					} else if (inString == 2) {
						sb.append('"');
					}
					changed = true;
					continue;
				}

				// *** next only if we are not in a "string"
			} else if (cNext == '/' && inString <= 0) {
				if (i + 1 < tcPub.length) {
					// A // at index 0 or right after a backslash is copied unchanged. Otherwise
					// the line comment is dropped, but its terminating newline is kept.
					if (tcPub[i + 1] == '/' && i > 0 && tcPub[i - 1] != '\\') {
						changed = true;
						for (; i < tcPub.length; ++i) {
							if (tcPub[i] == '\n') {
								cNext = tcPub[i];
								break;
							}
						}
						if (i == tcPub.length) {
							break;
						}
					} else if (tcPub[i + 1] == '*') {
						// The whole block comment, including any newlines inside it, is dropped.
						i = i + 2;
						changed = true;
						while (i < tcPub.length) {
							if (tcPub[i] == '*') {
								if (i + 1 < tcPub.length && tcPub[i + 1] == '/') {
									i = i + 2;
									break;
								}
							}
							++i;
						}
						// the loop increment moves on to the character after
						// the comment
						--i;
						continue;
					}
				}
			}
			sb.append(cNext);
		}
		// When nothing was altered, the same instance that was passed in is returned.
		return (changed ? sb.toString() : pScript);
	}

	/**
	 * Assert if even or odd number of preceding escape character means the
	 * character is quoted.
	 */
	private static boolean isEscapedAt(char[] tcPub, int i) {
		// Counts the consecutive backslashes strictly before index i. An odd count means the
		// character at i is escaped.
		int cnt = 0;
		for (; --i >= 0 && tcPub[i] == '\\'; ++cnt) {}
		return (cnt % 2) == 1;
	}
}
