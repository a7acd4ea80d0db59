/*
 * Creates ticket context objects by name and caches in iContexts which class each name resolves
 * to. A name not yet cached is looked up in a class-path resource. A found class name is stored as
 * a String, and a miss is stored as Boolean.FALSE so later calls skip the lookup. AddBinding sets
 * or replaces a mapping directly, and GetInstance hands out the one shared factory.
 */
package com.ralletor.bg.core.server.ticket;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class AT_TTicketContextFactory {

	/**
	 * volatile lets the double-checked creation in GetInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile AT_TTicketContextFactory sInstance;

	private Hashtable iContexts = new Hashtable(20);

	private AT_TTicketContextFactory() {
		// use GetInstance()
	}

    public static AT_TTicketContextFactory GetInstance() {
		if (sInstance == null) {
			synchronized (AT_TTicketContextFactory.class) {
				if (sInstance == null) {
					sInstance = new AT_TTicketContextFactory();
				}
			}
		}
		return sInstance;
	}

	public AT_ITicketContext NewInstance(String aTicketContextName) {
		AT_ITicketContext iContext = null;
		Object iMapping = iContexts.get(aTicketContextName);
		String iClassName = null;
		if (iMapping == null) {
			iClassName = FindRegisteredClass(aTicketContextName);
			if (iClassName != null) {
				AddBinding(aTicketContextName, iClassName);
			} else {
				// Negative entry: later calls for this name return null without reading the
				// resource, until AddBinding replaces it.
				iContexts.put(aTicketContextName, Boolean.FALSE);
			}
		} else {
			if (iMapping instanceof String) {
				iClassName = (String) iMapping;
			}
		}
		if (iClassName != null) {
			try {
				ClassLoader aLoader = this.getClass().getClassLoader();
				Class aClass = null;
				if (aLoader == null) {
					// can only happen when using bootstrap classloader
					aClass = Class.forName(iClassName);
				} else {
					aClass = aLoader.loadClass(iClassName);
				}

				iContext = (AT_ITicketContext) aClass.newInstance();
			} catch (Exception e) {
				// Dropping the entry makes the next call repeat the resource lookup; this call
				// returns null.
				iContexts.remove(aTicketContextName);
				e.printStackTrace();
			}
		}
		return iContext;
	}

	public void AddBinding(String aTicketContextName, String aClassName) {
		iContexts.put(aTicketContextName, aClassName);
	}

	private String FindRegisteredClass(String aTicketContextName) {
		// The class name is the first line of the resource for this name, e.g. ".../ctx/Print" for
		// "Print". A missing resource gives null.
		String aClassName = null,
		aResourceName = "META-INF/services/ticket/ctx/"
				+ aTicketContextName;
		try {
			ClassLoader aLoader = this.getClass().getClassLoader();
			InputStream aStream = null;
			if (aLoader == null) {
				// running in bootstrap loader
				aStream = ClassLoader.getSystemResourceAsStream(aResourceName);
			} else {
				aStream = aLoader.getResourceAsStream(aResourceName);
			}
			if (aStream != null) {
				BufferedReader aReader = new BufferedReader(
						new InputStreamReader(aStream));
				aClassName = aReader.readLine();
				aReader.close();
			}
		} catch (Throwable e) {
			// not fatal, but print the stacktrace in case it's a real error
			e.printStackTrace();
		}
		return aClassName;
	}
}
