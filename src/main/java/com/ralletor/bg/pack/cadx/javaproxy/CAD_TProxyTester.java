package com.ralletor.bg.pack.cadx.javaproxy;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
  Class that can be used to test the CAD JavaProxy
*/
class CAD_TProxyTester
{
  //================================================================
  public static void main(String [] args)
  {
    args = PropertyCatcher.CatchProperties(args);

    String lHostName = "localhost";
    int pi=0;

    System.out.println("args"  + args);
    
    while (pi<args.length)
    {
      String lOption = args[pi++];
      System.out.println("arg " + lOption );
      // PrintUsage ends the process, so -help, a -host with no value after it, or any unknown
      // option stops the program before a proxy is created.
      if (lOption.compareTo("-help") == 0)
      {
        PrintUsage();
        continue;
      }
      if (lOption.compareTo("-host") == 0)
      {
        if (pi>=args.length)
          PrintUsage();
        lHostName = args[pi++];
        continue;
      }
      else  // no valid option found
        PrintUsage();
    }

    try
    {
      CAD_TProxy lCadProxy = new CAD_TProxy(lHostName);
      if (lCadProxy == null)
        throw new Exception();

      boolean lStillBusy = true;
      String lCommand    = null;
      Object lReturnval  = null;
      BufferedReader iIn = new BufferedReader(new InputStreamReader(System.in));
      BG_THumanReadableOutputStream iOut =
        new BG_THumanReadableOutputStream(System.out);
  
      while (lStillBusy)
      {
        System.out.println("");
        System.out.println("Give in the CAD servercall you want to test,");
        System.out.println("implemented calls:");
        System.out.println("    version                           ");
        System.out.println("    query  < file>  ");
        System.out.println  ("");
        System.out.println("Type \"exit\" to terminate ...");
        System.out.println  ("");

        String instring = null;
        try
        {
          instring = iIn.readLine();
        }
        catch (IOException e)
        {
          e.printStackTrace();
          // A read error is handled like an empty line, so the prompt is shown again.
          instring = new String("");
        }
        // end of input terminates like "exit"
        if (instring == null || instring.equals("exit"))
          break;
        if (instring.equals("") || instring == null)
          continue;

        StringTokenizer lTokenizer = new StringTokenizer(instring);
        lCommand = lTokenizer.nextToken();
        System.out.println("Name of first token:  " + lCommand);

        try
        {
          if (lCommand.equals("query"))
          {
            // query needs a second token; without one, nextToken throws and the catch below prints
            // the trace and prompts again.
            lReturnval = lCadProxy.Query(lTokenizer.nextToken());
          }

          else if (lCommand.equals("version"))
          {
            lReturnval = lCadProxy.Version();
          }

          else
          {
            System.out.println("No call found with name " + lCommand + " !!");
            continue;
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          continue;
        }

        try
        {
          // lReturnval always holds this iteration's result here, because failed and unknown calls
          // continue before reaching this point.
          iOut.WriteObject(lReturnval);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }


      System.exit(0);
    }

    catch (Exception e)
    {
      // Reached when the proxy constructor throws; the process still exits with status 0.
      System.out.println("Failed to initialize cadProxy ! ");
      System.exit(0);
    }
  }

  public static void PrintUsage()
  {
    System.out.println("Usage: [options] ");
    System.out.println("options:                 ");
    System.out.println("     -host hostname");
    System.out.println("     -help");
    System.exit(0);
  }

}
