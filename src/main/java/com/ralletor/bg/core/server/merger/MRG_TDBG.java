/*
 * Prints level-gated debug messages to standard output. The threshold comes from the system
 * property task.dbglevel, defaults to 0, and can be changed with SetLevel. A message is printed
 * only when the current level is at least the message's level, so level 0 messages always show.
 * Each line starts with the current thread's name and ">", and every print ends with a flush and a
 * yield.
 */
package com.ralletor.bg.core.server.merger;

public abstract class MRG_TDBG {

	/**
	 * Not read by any method in this class.
	 */
	public static final boolean sReleaseVersion = false;
	
	private static int sLevel; 


	static {
		try {
			// Integer.getInteger returns the default 0 when the property is missing or not a
			// number.
			sLevel = Integer.getInteger("task.dbglevel", 0).intValue();
		} catch (Exception aException) {
			aException.printStackTrace();
			sLevel = 0;
		}
		if (sLevel > 0) {
			System.out.println("MRG_TDBG level set to " + sLevel);	
		}
	}
	
	public static void SetLevel (int aLevel){
		sLevel = aLevel;
	}

	public static int GetLevel (){
		return sLevel;
	}

	public static boolean OnLevel (int aLevel){
		return (sLevel >= aLevel);
	}
	public static void Type(int aLevel, String aString) {

		if (sLevel < aLevel) {
			return;	
		}
	
		// The shorter overloads pass empty strings to the full form, which checks the level again.
		Type(aLevel, aString, "", "");		
	}

	public static void Type(int aLevel, String aString1, String aString2) {

		if (sLevel < aLevel) {
			return;	
		}
	
		Type(aLevel, aString1, aString2, "");		
	}
	

	public static void Type(int aLevel, String aString1, String aString2, String aString3) {

		if (sLevel < aLevel) {
			return;	
		}
		
		Thread aCurrentThread = Thread.currentThread();
		System.out.print(aCurrentThread.getName());
		System.out.print(">");
		System.out.print(aString1);
		System.out.print(aString2);
		System.out.println(aString3);
		TypeEnd();		
	}

	public static void TypeC(int aLevel, Object  aOwner, String aString) {

		if (sLevel < aLevel) {
			return;	
		}
	
		TypeC(aLevel, aOwner, aString, "");		
	}

	public static void TypeC(int aLevel, Object  aOwner, String aString, String aString2) {
		
		if (sLevel < aLevel) {
			return;	
		}
		Thread aCurrentThread = Thread.currentThread();
		System.out.print(aCurrentThread.getName());
		System.out.print(">");
		// The owner's class name is cut from its last dot, which is kept, e.g. "a.b.Foo" prints
		// ".Foo" and a null owner prints "null:".
		System.out.print(BaseClassName(aOwner));
		System.out.print(":");
		System.out.print(aString);
		System.out.println(aString2);
		TypeEnd();		
	}


    public static void DumpStack(int aLevel, String aString1) {

		if (sLevel < aLevel) {
			return;	
		}
		
		Type(aLevel, aString1);		
		// Prints the caller's stack trace to standard error, while the message line goes to
		// standard output.
		Thread.dumpStack();
		TypeEnd();		
    }

	public static void ShowRunningThreads() {
		// activeCount is only an estimate, so the loop stops at the count that enumerate actually
		// filled.
		Thread aTP[] = new Thread[ Thread.activeCount()];
		int aCount = Thread.enumerate( aTP );

		System.out.println("-Threads:--------");
		for (int i=0; i<aCount; i++) {
			System.out.println( aTP[i].toString() +
								"deamon:" + aTP[i].isDaemon() + 
								" alive: " + aTP[i].isAlive() );
		}
		System.out.println("-----------------");
		TypeEnd();		
	}

    public static String BaseClassName(Object aObject) {

    	String aFullName = null;
    	int aIndex = -1;

		if (aObject == null) {
			return "null:";
		}

		aFullName = aObject.getClass().getName();
        	aIndex = aFullName.lastIndexOf('.');
		// A class with no package keeps its whole name, since the substring then starts at 0.
		if (aIndex < 0) {
			aIndex = 0;
		}
        return aFullName.substring( aIndex );

    }

	private static void TypeEnd() {
		System.out.flush();
		// The yield gives other threads a chance to run between debug lines.
		Thread.yield();
	}
}
