/*
 * Prints debug messages to standard output, each prefixed with the current thread's name, but only
 * when the static level sLevel is at least the message's level. sLevel is set once at class load
 * from GetInteger with key cfsedt.dbglevel and default 0, and SetLevel can change it later.
 */
package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.ui.general.BGUtilities;

public abstract class CFS_TDBG {
	/**
	 * Returns whatever BGUtilities gives for name and def, and announces the value on standard
	 * output only when it is positive.
	 */
	public static int GetInteger( String name, int def ) {
		int i = BGUtilities.GetInteger( name, def );
		if ( i > 0 ){
			System.out.println( name + " set to " + i );
		}
		return i;
	}

	/**
	 * At the default of 0, only messages of level 0 or below are printed.
	 */
	private static int sLevel = GetInteger( "cfsedt.dbglevel", 0 );
	public static void SetLevel( int i ) { CFS_TDBG.sLevel = i; }
	public static boolean OnLevel( int i ) { return CFS_TDBG.sLevel >= i; }
	public static void Type(int aLevel,String aMesg, String aStatus) {
		if( CFS_TDBG.sLevel < aLevel ){
			return;
		}
		Thread t=Thread.currentThread();
		System.out.println(t.getName() + ">" + aMesg + aStatus);
	}
	/**
	 * This repeats the level check of the four-argument form and then forwards the message with an
	 * empty status, as the other short overloads do.
	 */
	public static void Type(int aLevel,String aMesg) {
		if( CFS_TDBG.sLevel < aLevel ){
			return;
		}
		Type(aLevel, aMesg, "");
	}
	public static void TypeC(int aLevel,Object aObject,String aMesg, String aStatus) {
		if( CFS_TDBG.sLevel < aLevel ){
			return;
		}
		Thread t=Thread.currentThread();
		// Puts the object's class name from BaseClassName between the thread name and the message.
		System.out.println(t.getName() + ">" + CFS_TDBG.BaseClassName(aObject) + ":" + aMesg + aStatus);
	}
	public static void TypeC(int aLevel,Object aObject,String aMesg) {
		if( CFS_TDBG.sLevel < aLevel ){
			return;
		}
		CFS_TDBG.TypeC(aLevel, aObject, aMesg, "");
	}
	public static void DumpStack(int aLevel,String aMesg) {
		if( CFS_TDBG.sLevel < aLevel ){
			return;
		}
		CFS_TDBG.Type(aLevel, aMesg);
		Thread.dumpStack();
	}
	public static void ShowRunningThreads() {
		Thread[] tmpArr=new Thread[Thread.activeCount()];
		Thread.enumerate(tmpArr);
		System.out.println("-Threads:--------");
		for(int i=0;i<tmpArr.length;i++){
			System.out.println(tmpArr[i].toString()+"deamon:"+tmpArr[i].isDaemon()+" alive: "+tmpArr[i].isAlive());
		}
		System.out.println("-----------------");
	}
	/**
	 * Returns "null:" for null; when the class name has no dot, returns the whole name.
	 */
	public static String BaseClassName(Object aObj) {
		if (aObj == null) {
			return "null:";
		}
		String fullName = aObj.getClass().getName();
		int lastDot =fullName.lastIndexOf('.');
		if (lastDot < 0) {
			lastDot = 0;
		}
		return fullName.substring(lastDot);
	}
}
