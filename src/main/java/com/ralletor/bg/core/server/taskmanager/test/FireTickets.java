/*
 * Command-line load generator that reads every ticket file in a directory and submits each ticket
 * to a task manager through TM_TProxy. It repeats the whole set a chosen number of times, with an
 * optional pause after each submission. main first strips properties with PropertyCatcher, then
 * parses the directory and options, loads the tickets once with TicketsFromDir, and loops; a
 * failed submission is printed and the loop goes on. A file whose name contains "_onhold" is
 * submitted with the on-hold flag set.
 */
package com.ralletor.bg.core.server.taskmanager.test;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

class FireTickets
{
    /**
     * Prints the options and ends the process with exit status 0, so -help and every parse error
     * stop the program here without sending anything.
     */
    static void PrintUsage()
    {
        System.out.println("Usage: <directory> [options] ");
        System.out.println("options:                     ");
        System.out.println("  -host <hostname>           ");
        System.out.println("  -times <number>            ");
        System.out.println("  -delay <millis>            ");
        System.out.println("  -help                      ");
        System.exit(0);
    }

    public static void main(String[] argv)
    {
        argv = PropertyCatcher.CatchProperties(argv);

        String dir = null;
        String host = "localhost";
        int times = 1;
        long delay = 0;
        int i;

        // The directory must be the first argument; options start at index 1, and each option that
        // takes a value consumes the next argument.
        if (argv.length > 0)
            dir = argv[0];
        else
            PrintUsage();
        for (i = 1; i < argv.length; )
        {
            String opt = argv[i++];
            if (opt.compareTo("-help") == 0)
                PrintUsage();
            else if (opt.compareTo("-host") == 0)
            {
                // An option given without its value, such as a trailing -host, prints usage.
                if (i < argv.length)
                    host = argv[i++];
                else
                    PrintUsage();
            }
            else if (opt.compareTo("-times") == 0)
            {
                if (i < argv.length)
                    times = Integer.parseInt(argv[i++]);
                else
                    PrintUsage();
            }
            else if (opt.compareTo("-delay") == 0)
            {
                if (i < argv.length)
                    delay = Long.parseLong(argv[i++]);
                else
                    PrintUsage();
            }
            else
                PrintUsage();
        }
        try
        {
            FT[] fts = TicketsFromDir(dir);
            System.out.println("About to send " + fts.length + " tickets");
            TM_TProxy tmproxy = new TM_TProxy (host);
            // The same empty list is passed as the second argument on every call.
            BG_TList dummy = new BG_TList();
            for (i = 0; i < times; i++)
            {
                // Progress is printed every 100 iterations and on the last one, or on every
                // iteration when times is below 100; with times 250 it prints at 0, 100, 200 and
                // 249.
                if (i % 100 == 0 || times < 100 || i == times -1 )
                    System.out.println("iteration:" + i);
                for (int j = 0; j < fts.length; j++)
                {
                    try
                    {
                        tmproxy.CreateTask(fts[j].iTicket, dummy, fts[j].iOnHold);
                        if (delay > 0)
                            Thread.sleep(delay);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
        }
        catch (Exception t1)
        {
            t1.printStackTrace();
        }
    }

    /**
     * Pairs a loaded ticket with its on-hold flag.
     */
    private static class FT
    {
        AT_TTicket iTicket;
        boolean iOnHold;

        FT (AT_TTicket t, boolean b)
        {
            iTicket = t;
            iOnHold = b;
        }
    }

   /**
    * Reads each non-directory entry of aDir with BG_THumanReadableInputStream and keeps only
    * objects that are tickets; files holding other types are skipped, while a file that cannot be
    * read or parsed throws and aborts the whole load.
    */
   static FT[] TicketsFromDir(String aDir) throws Exception
    {
        File dir = new File(aDir);
        if (!dir.exists())
            throw new Exception(aDir + " non existing");
        String contents[] = dir.list();
        Vector ftvec = new Vector(contents.length);
        for (int i = 0; i < contents.length; i++)
        {
            File file = new File(dir, contents[i]);
            if (!file.isDirectory())
            {
                FileInputStream fin = new FileInputStream(file);
                Object obj = new BG_THumanReadableInputStream(fin).ReadObject();
                fin.close();
                if (obj instanceof AT_TTicket)
                {
                    // lastIndexOf >= 0 is just a containment test, so both "a_onhold.tkt" and
                    // "x_onhold" count as on hold.
                    boolean onhold = (contents[i].lastIndexOf("_onhold") >= 0);
                    ftvec.addElement(new FT((AT_TTicket)obj, onhold));
                }
            }
        }
        FT[] result = new FT[ftvec.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (FT) ftvec.elementAt(i);
        }
        return result;
    }
}
