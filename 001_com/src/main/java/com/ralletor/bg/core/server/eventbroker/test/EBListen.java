/*
 * Command-line tool that listens for events from one host and prints them. main turns the
 * arguments into a host, a list of excluded keys, a list of excluded values and a key=value
 * filter. It then builds an EB_TListener, gives it an EBHandlerExcl made from the two exclusion
 * arrays, adds the filter, and blocks the main thread for good so that delivered events keep being
 * handled.
 */
package com.ralletor.bg.core.server.eventbroker.test;

import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;
import java.util.Vector;

class EBListen
  {
    public static void main(String[] args)
        {
        String[] props = PropertyCatcher.CatchProperties(args);
        int index = 0;
        // Stays null when no -host option is given.
        String host = null;
        Vector exlVals = new Vector(20);
        Vector exlKeys = new Vector(20);
        boolean noLoad = false;
        Hashtable filter = new Hashtable(4);

        // Each pass consumes one option token plus its arguments; PrintUsage exits the process, so
        // a missing argument never reaches the read that follows the check.
        while (index < props.length)
        {
            String act = props[index++];
            if (act.compareTo("-help") == 0)
            {
                PrintUsage();
            }
            else if (act.compareTo("-host") == 0)
            {
                if (index >= props.length)
                {
                    PrintUsage();
                }
                host = props[index++];
            }
            else if (act.compareTo("-ek") == 0)
            {
                if (index >= props.length)
                {
                    PrintUsage();
                }
                exlKeys.addElement(props[index++]);
            }
            else if (act.compareTo("-ev") == 0)
            {
                if (index >= props.length)
                {
                    PrintUsage();
                }
                exlVals.addElement((props[index++]));
            }
            else if (act.compareTo("-noload") == 0)
            {
                noLoad = true;
            }
            else if (act.compareTo("-k") == 0)
            {
                // Needs two more tokens: for "-k Type Alarm" the filter gets Type=Alarm and index
                // moves past both.
                if (index + 1 >= props.length)
                {
                    PrintUsage();
                }
                filter.put(props[index],props[index + 1]);
                index += 2;
            }
            else PrintUsage();
        }
        // -noload excludes events that contain the key Load or any value equal to HeartBeat,
        // appended after any -ek and -ev entries.
        if (noLoad)
        {
            exlKeys.addElement("Load");
            exlVals.addElement("HeartBeat");
        }

        String[] exl1 = new String[exlKeys.size()];
        exlKeys.copyInto(exl1);
        String[] exl2 = new String[exlVals.size()];
        exlVals.copyInto(exl2);

        try
        {
            System.out.println("Contacting host " + host);

            EB_TListener client = new EB_TListener(host);
            EBHandlerExcl handler = new EBHandlerExcl(exl1,exl2);
            client.SetHandler(handler);

            client.AddFilter(filter);

            // A fresh local object that nothing else can notify; the loop re-enters wait after any
            // wakeup, so main only leaves through an exception, which is printed.
            Integer wo = new Integer(0x04);
            synchronized(wo)
            {
                while(true)
                {
                    wo.wait();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
        }

    public static void PrintUsage()
        {
        System.out.println("Usage:  [options]");
        System.out.println("options:           ");
        System.out.println("     -host hostname");
        System.out.println("     -noload");
        System.out.println("     -ek <key>         : exclude key");
        System.out.println("     -ev <val>         : exclude value");
        System.out.println("     -k  <key> <value> : key=value");
        System.out.println("     -help");
        System.exit(0);
        }
  }
