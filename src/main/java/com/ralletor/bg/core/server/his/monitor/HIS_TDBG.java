/*
 * Prints debug output to standard output, gated by a single static level read once from the BG
 * property "his.dbglevel" when the class loads. Each output method prints only when that level is
 * at least the level it is given. TypeC prefixes each line with the current thread name and the
 * object's class name in padded columns.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;

import java.util.Properties;

public abstract class HIS_TDBG {
	private static int sLevel;
	private static int COLUMN1= 17;
	private static int COLUMN2= 23;
	
	static {
		// Runs at class load, so a later change to the property has no effect unless SetLevel is
		// called.
		sLevel= GetInteger("his.dbglevel", 0);
	}
	
	public static int GetInteger(String key, int Default)
	{
		// Try to retrieve it from the BG properties
		int result= Default;
		IContext ctx= Context.getContext();
		if(ctx != null) {
			Properties p= ctx.getBGProperties();
			if(p != null) {
				String stringResult= p.getProperty(key);
				if(stringResult != null) {
					try {
						// A value that does not parse is ignored and the default is kept.
						result= Integer.valueOf(stringResult).intValue();
					}
					catch(Throwable t) {
					}
				}
			}
		}
		// Only positive results are echoed.
		if(result > 0) {
			System.out.println(key + " set to " + result);
		}
		return result;
	}
	
	
	public static void SetLevel(int LevelValue)
	{
		System.out.println("HIS_TDBG : set debug level to " + LevelValue);
		sLevel= LevelValue;
	}
	
	public static boolean OnLevel(int Level)
	{
		return sLevel >= Level;
	}
	
	public static void Type(int Level, String inText)
	{
		if(sLevel < Level)
			return;
		System.out.println(inText);
	}

	public static void TypeC(int Level, Object inObject, String inText)
	{
		if(sLevel < Level)
			return;
		Thread thread= Thread.currentThread();
		String threadname= thread.getName();
		int idx= threadname.length();
		StringBuffer text= new StringBuffer(threadname);
		// Pads the thread name to 17 characters, so "main" gets 13 spaces; longer names get no
		// padding.
		while(idx++ < COLUMN1) {
			text.append(" ");
		}
		text.append(">");
		text.append(BaseClassName(inObject));
		idx= BaseClassName(inObject).length();
		while(idx++ < COLUMN2) {
			text.append(" ");
		}
		text.append(":");
		text.append(inText);
			
		System.out.println(text.toString());
	}
	
	public static void DumpStack(int Level, String inText)
	{
		if(sLevel < Level)
			return;
		Type(Level, inText);
		Thread.dumpStack();
	}

	public static void ShowRunningThreads()
	{
		Thread[] threads= new Thread[Thread.activeCount()];
		Thread.enumerate(threads);
		System.out.println("-Threads:--------");
		for(int t= 0; t < threads.length; t++) {
			System.out.println(threads[t].toString() + "deamon:" + threads[t].isDaemon() +
						" alive: " + threads[t].isAlive());
		}
		System.out.println("-----------------");
	}
	

	public static String BaseClassName(Object inObject)
	{
		if(inObject == null)
			return "null:";
		 
		String name= inObject.getClass().getName();
		int idx= name.lastIndexOf('.');
		if(idx < 0)
			idx= 0;
		// The returned name keeps the leading dot, so "java.lang.String" gives ".String"; a class
		// without a package is returned whole.
		return name.substring(idx);
	}

}
