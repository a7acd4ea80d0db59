/*
 * Interactive console tester for CMS_TProxy. It reads the host from the command-line options and
 * builds one proxy for that host. It then loops: it reads a line from standard input, sends the
 * first word to the proxy call of the same name with the following words as arguments, and prints
 * the result through a human-readable stream. An error in one call prints a stack trace and
 * returns to the prompt. An exception outside that handling, such as a failure to build the proxy,
 * prints a message and exits.
 */
package com.ralletor.bg.core.color.cms.javaproxy;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Interactive command-line tester for CMS_TProxy.
*/
class CMS_TProxyTester
{
	public static void main( String [] args)
	{
		String[] properties = PropertyCatcher.CatchProperties( args );
		String hostName = new String( "localhost" );

		// The index is advanced inside the body, because "-host" consumes two entries. For the
		// options "-host", "srv1", i goes from 0 to 1 to read the option and then to 2 to read the
		// value, which ends the loop.
		for (int i =0; i < properties.length;)
		{
			String option = properties[i++];
			if( option.compareTo( "-help" ) == 0)
			{
				PrintUsage();
			}
			else if( option.compareTo( "-host" ) == 0) 
			{
				// PrintUsage exits the process, so a trailing "-host" with no value never reaches
				// the array read below.
				if (i >= properties.length) PrintUsage();
				hostName = properties[i ++];
			}
			else
				PrintUsage();
		}

		try
		{
			CMS_TProxy cmsProxy = new CMS_TProxy( hostName );
			if ( cmsProxy == null ) throw new Exception();

			// One reader is shared by all iterations, so buffered input carries over between
			// prompts.
			BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );

			// Human-readable output of the call results
			BG_THumanReadableOutputStream sout = new BG_THumanReadableOutputStream( System.out );
			
			String stopString = "exit";
			String notUnderstoodText = "No call found with name ";
			boolean go = true;
			
			while ( go )
			{
				System.out.println("");
				System.out.println("Give in the CMS servercall you want to test,");
				System.out.println("implemented calls:");
				System.out.println("    ProcessLinksForProduct  <product>                           ");
				System.out.println("    ColorStrategies                                             ");
				System.out.println("    ColorStrategiesForDestinationProcess  <destinationProcess>  ");
			   	System.out.println("    PrintProcesses                                              ");
				System.out.println("    MonitorProcesses                                            ");
				System.out.println("    GetBGCMSMatchNames                                          ");
				System.out.println("    GetICCMatchNames                                            ");
				System.out.println("    GetICCMatches                                               ");
				System.out.println("    IsICCProcess  <processName>                                 ");
				System.out.println("    TIDB_BGNameToGUINameOfInk  <bgBookName> <bgInkName>         ");
				System.out.println("    TIDB_GUINameToBGNameOfInk  <bgBookName> <guiInkName>        ");
				System.out.println("    TIDB_InkExists <bgBookName> <bgInkName>                     ");	
				System.out.println("");
				System.out.println("Type " + '"' + stopString + '"' + " to terminate ...");
				System.out.println("");
				String inputStringOrg;

				try
				{
					// This blocks until a full line arrives; it returns null once standard input
					// is closed.
					inputStringOrg = in.readLine();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// A failed read is turned into an empty line, which skips dispatch and shows
					// the prompt again.
					inputStringOrg = new String( "" );
				}

				// end of input is treated like the stop command
				if( inputStringOrg == null || inputStringOrg.equals( stopString ) ) break;

				if( !inputStringOrg.equals("") )
				{
					// divide in tokens...
					StringTokenizer tokenizer = new StringTokenizer( inputStringOrg );
					String firstToken = tokenizer.nextToken();
					
					System.out.println("Name of first token:  " + firstToken);

					Object cmsResponse;
					
					// If a call is given too few words, nextToken throws NoSuchElementException.
					// The catch below handles it like a server error: it prints a stack trace and
					// prompts again.
					try
					{
						if( firstToken.equals( "ProcessLinksForProduct" ) )
						{
							String product 		= tokenizer.nextToken();
							cmsResponse 		= cmsProxy.ProcessLinksForProduct( product );
						}
						else if( firstToken.equals( "ColorStrategies" ) )
						{
							cmsResponse 		= cmsProxy.ColorStrategies();
						}
						else if( firstToken.equals( "ColorStrategiesForDestinationProcess" ) )
						{
							String process 		= tokenizer.nextToken();
							cmsResponse 		= cmsProxy.ColorStrategiesForDestinationProcess( process );
						}
						else if( firstToken.equals( "PrintProcesses" ) )
						{
							cmsResponse 		= cmsProxy.PrintProcesses();
						}
						else if( firstToken.equals( "MonitorProcesses" ) )
						{
							cmsResponse 		= cmsProxy.MonitorProcesses();
						}
						else if( firstToken.equals( "GetBGCMSMatchNames" ) )
						{
							cmsResponse 		= cmsProxy.GetBGCMSMatchNames();
						}  	
						else if( firstToken.equals( "GetICCMatchNames" ) )
						{
							cmsResponse 		= cmsProxy.GetICCMatchNames();
						}  
						else if( firstToken.equals( "GetICCMatches" ) )
						{
							cmsResponse 		= cmsProxy.GetICCMatches();
						}
						else if( firstToken.equals("IsICCProcess") )
						{
							String process 			= tokenizer.nextToken();
							cmsResponse 		= cmsProxy.IsICCProcess(process);
						}
						else if( firstToken.equals("TIDB_BGNameToGUINameOfInk") )
						{
							String param1 			= tokenizer.nextToken();
							String param2 			= tokenizer.nextToken();
							cmsResponse 		= cmsProxy.TIDB_BGNameToGUINameOfInk( param1, param2 );
						}
						else if( firstToken.equals("TIDB_GUINameToBGNameOfInk") )
						{
							String param1 = tokenizer.nextToken();
							// The second word starts the ink name, and every later word is
							// appended with a single space. For the input
							// "TIDB_GUINameToBGNameOfInk book Warm Red", param1 is "book" and the
							// ink name becomes "Warm Red". Runs of spaces between words collapse
							// to one.
							String tempBuf = tokenizer.nextToken();
							
							// the remaining tokens form the (possibly multi-word) ink name
							try
							{
								do
								{
									// The loop ends only when this throws on running out of
									// tokens; the empty catch treats that as the normal exit.
									String inkNamePart = tokenizer.nextToken();
									tempBuf = tempBuf.concat(" " + inkNamePart);
								} while ( true );
							}
							catch (NoSuchElementException e)
							{
							}
							
							cmsResponse 		= cmsProxy.TIDB_GUINameToBGNameOfInk( param1, tempBuf );
						}
						else if( firstToken.equals("TIDB_InkExists") )
						{
							String param1 = tokenizer.nextToken();
							String param2 = tokenizer.nextToken();
							cmsResponse 		= cmsProxy.TIDB_InkExists( param1, param2 );
						}
						else
						{
							 System.out.println(notUnderstoodText + firstToken + " !!");
							 // The continue skips result printing, which is why cmsResponse is
							 // assigned on every path that reaches it.
							 continue;
						}
					}						
					catch (Exception e )
					{
						 e.printStackTrace();
						 continue;
					}
					
			
					// Handle result
					try
					{
						// Null and nested result types are rendered by the human-readable stream,
						// not by toString.
						sout.WriteObject( cmsResponse );
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}					
				}
			}

			// The loop is left only by break, on "exit" or end of input, so reaching here means a
			// normal stop.
			System.exit(0);
		}
		catch ( Exception e )
		{
			System.out.println( "Failed to initialize cmsProxy ! ");
			System.exit(0);
		}
	}

	/**
	 * This prints the usage text and ends the process with status 0; no caller continues after it.
	 */
	public static void PrintUsage()
	{
		System.out.println( "Usage: [options] ");
		System.out.println( "options:                 " );
		System.out.println( "     -host hostname" );
		System.out.println( "     -help" );
		System.exit( 0 );
	}

		
}
