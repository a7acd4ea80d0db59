/*
 * Interactive command-line driver for CADX_TProxy: after PropertyCatcher filters the arguments it
 * reads -host (default "localhost") and -help, then opens the proxy. It then prompts repeatedly
 * and reads one line from stdin. It sends "version" or "query <arg>" to the server and prints each
 * reply through BG_THumanReadableOutputStream until "exit" is typed.
 */
package com.ralletor.bg.pack.cadx.javaproxy;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Tester for CADX_TProxy.
 * Appropriate commands:
 * <code>
 *     version
 *     query <file>
 * </code>
 */

class CADX_TProxyTester{
  public static void main(String[] args_) {

        CADX_TProxy cadxProxy;
        String myServerName = "localhost", myCmdName;
        int i1;
        boolean loop=true;
        // parameter processing
        String[] args = PropertyCatcher.CatchProperties(args_);

        i1 = 0;
        // Any argument other than -help or -host reaches PrintUsage, which exits the process, so
        // the loop only continues past recognised options.
        while( i1 < args.length){
            myCmdName = args[i1++];
            if( myCmdName.compareTo("-help") == 0 ) {
                PrintUsage();
                continue;
            }
            if( myCmdName.compareTo("-host") == 0 ) {
              // PrintUsage exits, so a trailing -host with no value never reads past the end of
              // args.
              if (i1 >= args.length) PrintUsage();
              myServerName = args[i1++];
              continue;
            }
            PrintUsage();
        }

  // try to initialize server
        try{
            cadxProxy = new CADX_TProxy(myServerName);

	    if( cadxProxy == null)
		  throw new Exception();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        BG_THumanReadableOutputStream myOut = new BG_THumanReadableOutputStream( System.out);

        while(loop){

	    System.out.println("");
	    System.out.println("Give in the CADX servercall you want to test,");
	    System.out.println("implemented calls:");
	    System.out.println("    version                           ");
	    System.out.println("    query  < file>  ");
	    System.out.println("");
	    System.out.println("Type \"exit\" to terminate ...");
	    System.out.println("");


	    String line = new String("");
            Object o=new Object();

	    try{
		line = stdin.readLine();
	    } catch (IOException e){
		e.printStackTrace();
	    }

	    if (line.equals("exit"))
		break;
	    else if (line.equals("") || (line==null)){ 
		continue;
	    };

	    StringTokenizer names = new StringTokenizer(line);
	    // The first token picks the call; for "query" the next token is its only argument, and if
	    // it is missing nextToken throws, which the handler below prints before prompting again.
	    String command = names.nextToken();
	    System.out.println("Name of first token:  " + command);

            try {

                if (command.equals("query")) {
                    o = cadxProxy.Query(names.nextToken());
                } else if (command.equals("version")) {
                    o = cadxProxy.Version();

		} else{
		    System.out.println("No call found with name " + command + " !!");
		    // Unknown commands jump back to the prompt, so nothing is written for them.
		    continue;
	    	};

	    }catch (Exception e){
                e.printStackTrace();
		continue;
	    }


	    try {
		myOut.WriteObject(o);
	    } catch (IOException e){
                e.printStackTrace();
	    }
	};

	System.exit(0);
        } catch ( Exception exc){
            // Reached when the proxy cannot be created, and also by any exception the inner
            // handlers do not catch; either way the process ends with status 0.
            System.out.println("Failed to initialize cadxProxy ! ");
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

};
