package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;

import java.util.Properties;

/******************************
* TDV_TDBG<br>
******************************/
public abstract class TDV_TDBG{

/**
 * Read once when the class loads. After that, only SetLevel changes it.
 */
static private int sLevel;
private static int COLUMN1 = 17; // column where the class name starts
private static int COLUMN2 = 23; // length of objects name
static{
	// With the default 0, only Type, TypeC and DumpStack calls at level 0 or below print.
	int level = GetInteger("viewer.dbglevel",0);    //$NON-NLS-1$
	sLevel = level;
}


//----------------------------------------------------------
/**
 * GetInteger
 * Reads an integer property from the BG properties, falling back
 * to the given default if it is missing or not a number.
 */
//--------------------------------------------------------------
public static int GetInteger(String inName, int inDefault) {
	// A missing context, missing properties, a missing key or a non-numeric value all leave
	// inDefault.
	int result = inDefault;
    IContext context = Context.getContext();
	if (context != null) {
		Properties p = context.getBGProperties();
		if (p != null) {
			String lvl = p.getProperty(inName);
			if (lvl != null){
				try {
					// Catching Throwable means a NumberFormatException quietly keeps the default.
					result = Integer.valueOf(lvl).intValue();
				} catch (Throwable ex) {}
			}
		}
	}

	// Only values above 0 are echoed, so a level of 0 or below stays silent.
	if (result > 0) {
		System.out.println(inName + " set to " + result); //$NON-NLS-1$
	}

	return result;
}



/******
* SetLevel
******************************/
public static void SetLevel(int inLevel)
{
	System.out.println("TDV_TDBG : set debug level to "+ inLevel);    //$NON-NLS-1$
	sLevel=inLevel;
}


/******
* OnLevel
******************************/
public static boolean OnLevel(int inLevel){

	if(sLevel >= inLevel){
		return true;
	}else{
		return false;
	}

}// end OnLevel

/*****************************
* Type(int l,String s) to replace System.out.println
* s = message to print.
******************************/
public static void Type(int level,  String type) {
	if(sLevel < level) {
		return;
	}
	System.out.println(type);

}//end Type

/**
 * TypeC
 * Display a message prefaced with the name of the thread that invoked it
 * and the base name of the class of the given object, padded so that
 * the columns line up.
 */
public static void TypeC(int inLevel,Object inObj, String inType){
	if(sLevel < inLevel) {
		return;
	}
	Thread t = Thread.currentThread();
	int c=t.getName().length();
	StringBuffer sb = new StringBuffer(t.getName());
	// force the class name to start at similar columns
	while(c++<COLUMN1){
		sb.append(" "); //$NON-NLS-1$
	}
	sb.append(">");  //$NON-NLS-1$
	sb.append(BaseClassName(inObj));
	// force the separator also for uniformity
	c=BaseClassName(inObj).length();
	while(c++<COLUMN2){
		sb.append(" "); //$NON-NLS-1$
	}
	sb.append(":"); //$NON-NLS-1$
	sb.append(inType);
	System.out.println(sb.toString());
}//end TypeC


/*****************************
* DumpStack
******************************/
public static void DumpStack(int level,  String type) {
	if(sLevel < level) {
		return;
	}
	Type(level,type ); // a message
	Thread.dumpStack(); // the stack

}//end DumpStack

/******
* For use in debugging. Show the current running threads in the VM.
* ShowRunningThreads()
*******************************************************/
public static void ShowRunningThreads(){

    // activeCount is only an estimate. enumerate silently leaves out threads beyond the array's
    // length.
    Thread[] tarr = new Thread[Thread.activeCount()];
    Thread.enumerate(tarr);
	// show threads
	System.out.println("-Threads:--------"); //$NON-NLS-1$
	for(int i=0; i<tarr.length; i++){
		System.out.println(tarr[i].toString()+"deamon:"+tarr[i].isDaemon()+ " alive: " + tarr[i].isAlive()); //$NON-NLS-1$ //$NON-NLS-2$
	}
   	System.out.println("-----------------"); //$NON-NLS-1$

}// end ShowRunningThreads

/*****************************
* BaseClassName
******************************/
public static String BaseClassName(Object in){

	// handle special case first
	if(in==null)
		return "null:"; //$NON-NLS-1$
    // periods that mark start of name
    int dot;
    String full = in.getClass().getName();
    // substring(dot) keeps the dot, so "java.lang.String" gives ".String". For a class with no
    // package the full name is returned.
    dot = full.lastIndexOf('.');
    if (dot < 0){
        dot = 0;
	}
    String want = full.substring(dot);
    return want;
}// end BaseClassName

}// end class TDV_TDBG
