package com.ralletor.bg.core.server.taskwrapper;

/**
 * Debug Output class, with diferent levels.
 * The higher the level, the more output. <br>
 * Level can also be specified using the Java property
 * task.dbglevel
 */
abstract class TW_TDBG
{
    /**
     * Higher level prints more; a message with level p_nLev appears only when sLevel >= p_nLev.
     */
    private static int     sLevel;
    static
    {
        sLevel = 0;
        try
        {
            // Integer.getInteger gives the default 0 when the property is unset or not a number.
            sLevel = java.lang.Integer.getInteger("task.dbglevel",
            0).intValue();
            if (sLevel > 0)
                System.out.println("Setting task.dbglevel to " + sLevel);
        }
        catch (java.lang.Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void SetLevel(int alev)
    {
        // The method call and instruction tracing that levels 20 and 30 switched on
        // (Runtime.traceMethodCalls, traceInstructions) are gone from Java 17: the level only
        // sets how much is printed.
        sLevel = alev;
    }

    public static boolean OnLevel(int alev)
    {return sLevel >= alev;}

    public static void Type(
        int p_nLev,
        String msg)
    {
        if (sLevel < p_nLev)
            return ;
        Thread currentThread = Thread.currentThread();
        System.out.println(currentThread.getName() + ">" +msg);
    }

    public static void TypeC(
        int p_nLev,
        Object o,
        String msg)
    {
        if (sLevel < p_nLev)
            return ;
        Thread currentThread = Thread.currentThread();
        System.out.println(currentThread.getName() + ">" + BaseClassName(o)+
            ":"+msg);
    }

    public static void DumpStack(
        int p_nLev,
        String msg)
    {
        if (sLevel < p_nLev)
            return ;
        Type(p_nLev, msg);
        Thread.dumpStack();
    }

    public static void ShowRunningThreads(
        int p_nLev)
    {
        if (sLevel < p_nLev)
            return ;
        // Threads started after activeCount may not fit and are left out; unused slots stay null
        // and are skipped.
        Thread abd[] = new Thread[Thread.activeCount()];
        Thread.enumerate(abd);
        System.out.println("-Threads:--------");
        for (int k = 0; k < abd.length; k++)
            if (abd[k] != null)
                System.out.println(abd[k].toString() + "deamon:" + abd[k].isDaemon()+" alive: "+abd[k].isAlive());
        System.out.println("-----------------");
    }

    public static String BaseClassName(
        Object o)
    {
        if (o == null)
            return "null:";
        java.lang.String rs = o.getClass().getName();
        // The dot is kept: "a.b.Task" gives ".Task"; a name without a package is returned whole.
        int k = rs.lastIndexOf('.');
        if (k < 0)
            k = 0;
        return rs.substring(k);
    }
}
