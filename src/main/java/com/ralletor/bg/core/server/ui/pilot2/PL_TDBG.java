/*
 * Static debug-trace helpers that print to standard output only when a message's level is at or
 * below one shared level. That level is read from the "pilotplus.dbglevel" setting when the class
 * loads and can be changed later with SetLevel. Each print method returns early when the shared
 * level is lower than the message's level. Otherwise it prefixes the line with the current
 * thread's name.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.ui.general.BGUtilities;

public abstract class PL_TDBG
{
	/**
	 * Defaults to 0, so only messages of level 0 or below print until SetLevel raises it.
	 */
	private static int sLevel = GetInteger("pilotplus.dbglevel",0);  
						//Debug level, shared by all classes 
						//that use PL_TDBG	 	
	
	
	//=============================================
	public static int GetInteger (String key, int defaultValue)
	{
		int value = BGUtilities.GetInteger(key,defaultValue);
		// Only positive values are echoed, so a zero or negative setting prints nothing.
		if (value > 0) System.out.println(key + " set to " + value );
		return value;
	}

	//===========================================================
	public static void SetLevel(int level){
		sLevel = level;
	}
	
	public static boolean OnLevel(int level){
		// Example: with level 2, OnLevel(1) and OnLevel(2) are true and OnLevel(3) is false.
		return sLevel >= level;
	}
	
	public static void Type (int level, String category){
		if (sLevel < level){
			return;
		}
		Type (level, category, "");
	}
	
	//==========================================
	public static void Type (int level, String category, String text)
	{
		if (sLevel < level){
			return;
		}
		Thread currentThread = Thread.currentThread();
		System.out.println(currentThread.getName() + ">" + category + " : " + text);
	}
	
	//==========================================
	public static void TypeC (int level, Object aSource, String category){
		if (sLevel < level){
			return;
		}
		TypeC ( level,  aSource,  category, "");
	}
	
	//==========================================
	public static void TypeC (int level, Object aSource, String category, String text)
	{
		if (sLevel < level){
			return;
		}
		Thread currentThread = Thread.currentThread();
		// Category and text are joined with no separator, unlike Type, which puts " : " between
		// them.
		System.out.println(currentThread.getName() + ">" + BaseClassName(aSource) + ":" + category + text);
	}
	
	//==========================================
	public static void DumpStack (int level, String aDescription){
		
		if (sLevel < level){
			return;
		}
		
		Type(level, aDescription);
		// The description line goes to standard output, while the stack trace goes to standard
		// error.
		Thread.dumpStack();
	}
	
	//==========================================
	public static void ShowRunningThreads ()
	{
		// activeCount is only an estimate, so enumerate may fill fewer slots or leave some threads
		// out.
		Thread[] threads = new Thread[Thread.activeCount()];

		// threads may end in between, so only the filled entries are used
		int count = Thread.enumerate(threads);

		System.out.println("-Threads:--------");

		for (int index = 0; index < count; index++)
		{
			System.out.println(threads[index].toString() + "deamon:" + threads[index].isDaemon() + " alive: " + threads[index].isAlive());
		}

		System.out.println("-----------------");
	}

	//==========================================
	public static String BaseClassName (Object obj)
	{
		if (obj == null)
		{
			return "null:";
		}
	
		String name = obj.getClass().getName();
	
		int i = name.lastIndexOf('.');
	
		if (i < 0)
		{
			i = 0;
		}
	
		// The dot is kept, so "a.b.Foo" gives ".Foo". A name with no package is returned whole.
		return name.substring(i);
	}

}
