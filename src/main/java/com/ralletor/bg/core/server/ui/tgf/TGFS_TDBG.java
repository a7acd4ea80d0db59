package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BGUtilities;

/**
 * Debug output for the ticket GUI framework.<br>
 * The debug level is read from the integer setting "tgf.debug".
 */
public abstract class TGFS_TDBG{

  public static final boolean sReleaseVersion=false;

  /**
   * Read once when the class loads. With the default 0, calls at level 1 or higher print nothing
   * until the setting or SetLevel raises it.
   */
  private static int sLevel=GetInteger("tgf.debug",0); //$NON-NLS$ $NON-NLS-1$

  public static int GetInteger(String aIntegerName,int aDefaultValue){
    return BGUtilities.GetInteger(aIntegerName,aDefaultValue);
  }

  /**
   * Installs a new level. for example to handle the 'off' state
   */

  public static void SetLevel(int aNewLevel){
    sLevel=aNewLevel;
    System.out.println("TGFS_TDBG.sLevel set to "+sLevel); //$NON-NLS$ $NON-NLS-1$
  }

  static int GetLevel(){
    return sLevel;
  }

  public static boolean OnLevel(int aLevel){
    // True when the current level is at least aLevel. For example, level 2 enables output at
    // levels 0, 1 and 2.
    return sLevel >= aLevel;
  }

  /**
   * Typing function, only types if the global variable sLevel is at least
   * as big as aLevel
   */

  public static void Type(int aLevel,String aWhatToOutput){

    if (sLevel < aLevel) return;

    Thread xThread=Thread.currentThread();
    System.out.print(xThread.getName());
    System.out.print(">");

    System.out.println(aWhatToOutput);
  }

  public static void Type(int aLevel,String aExtraString,String aWhatToOutput){

    if (sLevel < aLevel) return;

    Thread xThread=Thread.currentThread();
    System.out.print(xThread.getName());
    System.out.print(">");
    System.out.print(aExtraString);
    System.out.print(" ");

    System.out.println(aWhatToOutput);
  }

  /**
   * Write message with classname from given object in front
   */

  public static void TypeC(int aLevel, Object aObject,String aWhatToOutput){

    if (sLevel < aLevel) return;

    Thread xThread=Thread.currentThread();
    System.out.print(xThread.getName());
    System.out.print(">");
    System.out.print(BaseClassName(aObject));
    System.out.print(":");

    System.out.println(aWhatToOutput);
  }
  /**
   * Write message with classname from given object in front, add object to insert
   *
   */

  public static void TypeC(int aLevel, Object aObject,String aWhatToOutput, Object aObject2){

    if (sLevel < aLevel) return;

    Thread xThread=Thread.currentThread();
    System.out.print(xThread.getName());
    System.out.print(">");
    System.out.print(BaseClassName(aObject));
    System.out.print(":");
    System.out.print(aWhatToOutput);
    System.out.print(" ");
    // A null insert prints as "null" rather than throwing.
    System.out.println(aObject2!=null ? aObject2.toString():"null");
  }

  /**
   * Write message with classname from given object in front, add 2 objects to insert
   */

  public static void TypeC(int aLevel, Object aObject,String aWhatToOutput, Object aObject2,Object aObject3){

    if (sLevel < aLevel) return;

    Thread xThread=Thread.currentThread();
    System.out.print(xThread.getName());
    System.out.print(">");
    System.out.print(BaseClassName(aObject));
    System.out.print(":");
    System.out.print(aWhatToOutput);
    System.out.print(" ");
    System.out.print(aObject2!=null ? aObject2.toString():"null");
    System.out.print(" ");
    System.out.println(aObject3!=null ? aObject3.toString():"null");
  }

  /**
   * Type text and program stack
   */

  public static void DumpStack(final int aLevel,final String aText){

    if (sLevel < aLevel) return;

    Type(aLevel,aText);
    Thread.dumpStack();

  }

  public static void ShowRunningThreads(){
    // A snapshot of the threads at this moment; the count can change between activeCount and
    // enumerate.
    Thread[] xThreads=new Thread[Thread.activeCount()];
    Thread.enumerate(xThreads);
    System.out.println("-Threads:--------");
    for (int i=0;i < xThreads.length;i++){
      System.out.println(xThreads[i].toString()+"deamon:"+xThreads[i].isDaemon()+" alive: "+xThreads[i].isAlive());
    };
    System.out.println("-----------------");
  }

  /**
   * Returns the class name of the object from its last '.' on.
   */

  public static String BaseClassName(final Object aObject) {
    if (aObject == null)
      return "null:"; //$NON-NLS$ $NON-NLS-1$

    String fullName = aObject.getClass().getName();
   final int _positionOfDot = fullName.lastIndexOf('.');
    // The leading dot is kept: "a.b.Foo" gives ".Foo". A name without a dot is returned whole.
    return fullName.substring(_positionOfDot<0 ?0 : _positionOfDot);
  }

}
