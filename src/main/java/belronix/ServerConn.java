package belronix;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

// ============================================
// Class ServerConn
// ============================================

/**

A server connection representation to be used by IHI/Aquilon

*/

public final class ServerConn {

	// CONSTANTS ----------------------------------------

	/**
	a prefix to identify that a ticket filename is actually a
	long-lived Active Ticket (separated via host with the actual ticket
	file name)
	*/
	public static final String sJFTicketPrefix = "jft://"; 

	static final String sJFTTicketPrefix = "jftt://";

	// STATIC DATA --------------------------------------

	private static String sLineSeparator;

	// DATA MEMBERS -------------------------------------

	private String iHost;

	/**
	 * Maps a ticket name (the tag later given to Launch) to its own Hashtable of parameter name to
	 * value. Hashtable takes no null key or value, so a null ticket, name or value makes the add
	 * or remove methods throw NullPointerException.
	 */
	private Hashtable iOverruleParams = new Hashtable(20); // hashing (char*)Ticketname->hash(char*)key->(Variant)Val

	/**
	 * Both proxies are bound to iHost and created only on first use. SetHost drops them when the
	 * host changes.
	 */
	private TicketLauncher iTL;
	private TaskReporter iTR;
	/**
	 * iSDP1 and iTZ are set together on the first Str2Date call and then reused.
	 */
	private SimpleDateFormat iSDP1;
	private String           iTZ;

	// PUBLIC METHODS -----------------------------------

	/**

	Sets (or modifies) the host to use for this ServerConn

	@param aHost
	<br>The name/IP address of the host to use

	@return<br>Error when system exception (typically when host could not be
	found; error type is '#Exception'), or "" on success

	*/

	public String SetHost(String aHost){
		String Result;

		Result = "";

		try{
			if(aHost == null){
				throw new IllegalArgumentException("Host must be specified!");
			}
			// Setting the same host again keeps the existing proxies. A different host drops both
			// and creates the launcher at once, so an unreachable host shows up as the result
			// here. The TaskReporter is still made lazily, on the first task query. If creating
			// the launcher fails, iHost already holds the new host and iTL stays null, so the next
			// use tries again.
			if(!aHost.equals(iHost)){
				iTL = null;  // reset old proxy
				iTR = null;  // reset old proxy

				iHost = aHost;
				this.GetTicketLauncher();
			}
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}

	private TicketLauncher GetTicketLauncher()
		throws Exception {

		TicketLauncher Result = this.iTL;

		if (Result == null){
			if(iHost == null){
				throw new Exception("Host is not yet specified!");
			}
			Result = new TicketLauncher(this.iHost);
			Result.SetTryConvert(true);
			this.iTL = Result;
		}

		return Result;
	}

	private TaskReporter GetTaskReporter()
		throws Exception {

		TaskReporter Result = this.iTR;

		if (Result == null){
			if(iHost == null){
				throw new Exception("Host is not yet specified!");
			}
			Result = new TaskReporter(this.iHost);
			this.iTR = Result;
		}

		return Result;
	}

	/**

	Adds (or overrules, when it already exists) the given parameter
	(combi) for the given Ticket

	@param aTicket
	<br>The Ticket name

	@param aParamName
	<br>The name of the paramter to add/overrule

	@param aParamVal
	<br>The value of the paramter to add/overrule

	*/

	public void AddOverruleParam(String aTicket, String aParamName, String aParamVal){
		// The per-ticket table is created with the first parameter added for that ticket.
		Hashtable sParamVals = (Hashtable)iOverruleParams.get(aTicket);

		if(sParamVals == null){
			sParamVals = new Hashtable(10);
			iOverruleParams.put(aTicket, sParamVals);
		}

		sParamVals.put(aParamName, aParamVal);
	}

	/**

	Removes (when it exists) the given parameter for the given Ticket

	@param aTicket
	<br>The Ticket name

	@param aParamName
	<br>The name of the paramter to remove

	*/

	public void RemoveOverruleParam(String aTicket, String aParamName){
		Hashtable sParamVals = (Hashtable)iOverruleParams.get(aTicket);

		if(sParamVals != null) {
			sParamVals.remove(aParamName);
		}
	}

	/**

	Clears (i.e. removes) all parameters for the given Ticket

	@param aTicket
	<br>The Ticket name

	*/

	public void ClearOverruleParams(String aTicket){
		// Drops the whole per-ticket table, so a later Launch with this tag passes no overrule
		// parameters.
		iOverruleParams.remove(aTicket);
	}

	/**

	Launches the given ServerScenario as a Single Process with the
	given parameters

	@param aTicket
	<br>The name of a short-lived Active Ticket file as
	'server:{drive|share|mapped drive|more}:\dir\more.bgp'

	@param aInput
	<br>The input file spec

	@param aParamTag
	<br>The tag to indicate temporary parameter setting for this launch
	(used to overrule command line parameters of the ticket itself)
	Might be empty or null (={no special params})

	@return<br>Error when system exception (typically when Ticket could
	not be run; error type is '#Exception'), or output filename on success

	*/

	public String Launch(String aTicket, String aInput, String aParamTag){
		return Launch(aTicket, aInput, aParamTag, null, null);
	}

	/**

	Launches the given ServerScenario as a Single Process with the
	given parameters

	@param aTicket
	<br>The name of a short-lived Active Ticket file as
	'server:{drive|share|mapped drive|more}:\dir\more.bgp'

	@param aInput
	<br>The input file spec (typically, on whatever server)

	@param aParamTag
	<br>The tag to indicate temporary parameter setting for this launch
	(used to overrule command line parameters of the ticket itself)
	Might be empty or null (={no special params})

	@param aOverruleCmdLine
	<br>The overrule parameters to pass to this launch (might be null)

	@param aTaskName
	<br>The name for the task to be generated (or empty/null for
	default name)

	@return<br>Error when system exception (typically when Ticket could
	not be run; error type is '#Exception'), or output filename on success

	*/

	public String Launch(String aTicket, String aInput, String aParamTag, String aOverruleCmdLine, String aTaskName){
		// Only one input is sent, and only the first output name is returned. A returned text
		// starting with "ERROR" means failure.
		String Result;
		String[] sInputs = null;
		String[] sOutputs = null;

		try{
			TicketLauncher sTL = this.GetTicketLauncher();

			sInputs = new String[1];

			sInputs[0] = aInput;
			// A null tag, or a tag with no added parameters, both pass null.
			Hashtable HT = (aParamTag != null) ? (Hashtable)iOverruleParams.get(aParamTag): null;

			sOutputs = sTL.Launch(aTicket, sInputs,  HT, 
				aOverruleCmdLine, aTaskName, null, null, false);
			// A null array and a null first element are reported as different errors.
			if(sOutputs == null){
				throw new Exception("Wrong Arguments");
			}
			if(sOutputs[0] == null){
				throw new Exception("Could not handle input file specification");
			}

			Result = sOutputs[0];
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}

	/**

	Gets the (current) status of the given Task

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>Error when system exception (typically when Task could
	not be found; error type is '#Exception'), or the status text
	on success

	*/

	public String GetTaskStatus(String aTaskID){
		String Result;
		int sStatus;
		Object[] Dummy = null;

		try{
			sStatus = this.GetTaskReporter().GetTaskStatus(aTaskID);

			// The decimal text of a TaskReporter STATE_ value, e.g. "6" for STATE_OK.
			Result = String.valueOf(sStatus);
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}

	/**

	Gets the summary information as known to the Task Manager

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>Error when system exception (typically when Task could
	not be found; error type is '#Exception'), or the summary information
	on success

	*/

	public String GetTaskInfo(String aTaskID){
		String Result;
		Hashtable sTaskInfo = null;
		Object Dummy[] = null;

		try{
			sTaskInfo = this.GetTaskReporter().GetTaskInfo(aTaskID);

			Result = Hash2Str(sTaskInfo);
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}

	/**

	Gets the ticket information as known to Active_Ticket

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>Error when system exception (typically when Task could
	not be found; error type is '#Exception'), or the summary information
	on success

	*/

	public String GetTaskInfoEx(String aTaskID){
		String Result;
		Hashtable sTaskInfo = null;
		Object Dummy[] = null;

		try{
			sTaskInfo = this.GetTaskReporter().GetTaskInfoEx(aTaskID);

			Result = Hash2Str(sTaskInfo);
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}

	/**

	Returns the messages for this Task 

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>Error when system exception (typically when Task could
	not be found; error type is '#Exception'), or the messages on success

	*/

	public String GetTaskMessages(String aTaskID){
		String Result;
		String[] sTaskMessages = null;

		try{
			sTaskMessages = this.GetTaskReporter().GetTaskMessages(aTaskID);

			Result = StrArr2Str(sTaskMessages);
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}

	/**

	Returns the number of lines of the log for this Task 

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>The number of lines in the log, or in case
	of an exception, it returns -1

	*/

	public int GetTaskLogSize(String aTaskID){
		// Any failure, including an unknown host, is swallowed and gives -1.
		int Result = -1;

		try{
			Result = this.GetTaskReporter().GetTaskLogSize(aTaskID);
		}
		catch (Exception theException){
		}

		return Result;
	}

	/**

	Returns a part of the lines of the log for this Task 

	@param aTaskID
	<br>The GUID name of the Task

	@param aLinesStart
	<br>The line nr to start with (starts with 1)

	@param aNrOfLines
	<br>The number of lines to get

	@return<br>The log lines if succcessful<br>
	Error when system exception (typically when Task log 
	not be found/not be read; error type is '#Exception')

	*/

	public String GetTaskLogLines(String aTaskID, int aLinesStart, int aNrOfLines){
		String Result;
		String sTaskLogLines = null;

		try{
			sTaskLogLines = this.GetTaskReporter().GetTaskLogLines(aTaskID, aLinesStart, aNrOfLines);

			Result = sTaskLogLines;
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}

	/**

	Creates history report for the given time range

	@param aXMLDestination
	<br>The XML destination file on server accessed through UNC path

	@param aStartDateTimeUTC
	<br>Start of this time range (yyyyMMddHHmmss, optionally followed by a GMT zone)

	@param aEndDateTimeUTC
	<br>End of this time range (yyyyMMddHHmmss, optionally followed by a GMT zone)

	@return<br>Empty String when job was successfully started by History server <br>
	Error when system exception (typically when History Server couldn't be found; error type is '#Exception')

	*/

	public String CreateHistoryReport(String aXMLDestination, String aStartDateTimeUTC, String aEndDateTimeUTC){
		String Result;

		Result = "";

		try{
			// The History Server's int result is discarded, so "" only means no exception was
			// thrown.
			this.GetTaskReporter().CreateHistoryReport(
				aXMLDestination, this.Str2Date(aStartDateTimeUTC), this.Str2Date(aEndDateTimeUTC));
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}


	/**

	Creates history xml archive for the given time range

	@param aXMLDestination
	<br>The XML destination file on server accessed through UNC path

	@param aStartDateTimeUTC
	<br>Start of this time range (yyyyMMddHHmmss, optionally followed by a GMT zone)

	@param aEndDateTimeUTC
	<br>End of this time range (yyyyMMddHHmmss, optionally followed by a GMT zone)

	@return<br>Empty String when job was successfully started by History server <br>
	Error when system exception (typically when History Server couldn't be found; error type is '#Exception')

	*/
	public String CreateHistoryArchive(String aXMLDestination, String aStartDateTimeUTC, String aEndDateTimeUTC) throws Exception
	{
		String Result;
		Result = "";

		try{
			// Every exception is caught here, so the declared throws clause never fires, and the
			// int result is discarded.
			this.GetTaskReporter().CreateHistoryArchive(   
				aXMLDestination, this.Str2Date(aStartDateTimeUTC), this.Str2Date(aEndDateTimeUTC));
		}
		catch (Exception theException){
			Result = Exc2Str(theException);
		}

		return Result;
	}

	// PRIVATE METHODS ----------------------------------

	// parses yyyyMMddHHmmss; GMT is appended when no GMT zone is given
	private synchronized Date Str2Date(String aDateTimeUTC) 
		throws Exception {

		// The input is UTC, so the default zone name is GMT, independent of the local zone.
		// The method is synchronized because the shared
		// SimpleDateFormat keeps parse state.
		if(iSDP1 == null){
			iSDP1 = new SimpleDateFormat("yyyyMMddHHmmssz");
			iTZ = "GMT";
		} // if
		// Only a "GMT" found after position 0 counts as a given zone. Otherwise the GMT
		// zone name is appended to the 14 digits before parsing. A null argument throws
		// NullPointerException, which the callers turn into an error text.
		if(aDateTimeUTC.indexOf("GMT") > 0){
			return iSDP1.parse(aDateTimeUTC);
		} // if
		return iSDP1.parse(aDateTimeUTC + iTZ);
	}

	/**
	 * A null array gives "". Every element, including the last, is followed by the platform line
	 * separator. Capacity is a guess of 90 chars per line.
	 */
	private static String StrArr2Str(String[] aStrings){
		String Result;
		int i;
		StringBuffer sResult;

		if(aStrings == null){
			Result = "";
		}
		else{
			sResult = new StringBuffer(aStrings.length * 90);

			for(i = 0; i < aStrings.length; i++){
				sResult.append(aStrings[i]);
				sResult.append(GetLineSeparator());
			}

			Result = sResult.toString();
		}

		return Result;
	}

	/**
	 * Writes one "key = value" line per entry, then a "===" line. Order follows Hashtable
	 * enumeration, not insertion. String[] values become separator-joined lines, Dates become
	 * yyyyMMddHHmmss in the default zone, and anything else uses toString. Keys must be Strings. A
	 * null table throws NullPointerException.
	 */
	static String Hash2Str(Hashtable aVectors){
		String Result;

		StringWriter sResult = new StringWriter();
		PrintWriter  sPW     = new PrintWriter(sResult, true);

		SimpleDateFormat sSDF = new SimpleDateFormat("yyyyMMddHHmmss");
		String sKey;
		Object sVal;

		for(Enumeration e = aVectors.keys(); e.hasMoreElements();){
			sKey = (String)e.nextElement();
			sPW.print(sKey);
			sPW.print(" = ");

			sVal = aVectors.get(sKey);
			if(sVal instanceof String[]){
				sPW.println(StrArr2Str((String[])sVal));
			}
			else if(sVal instanceof java.util.Date){
				sPW.println(sSDF.format((java.util.Date)sVal));
			}
			else{
				sPW.println(sVal.toString());
			}

			sPW.println("===");
		}

		sPW.flush();
		sPW.close();

		return sResult.toString();
	}

	/**
	 * The result always begins with an "ERROR" line, followed by the stack trace. This prefix is
	 * what lets callers tell a failure from a normal text result.
	 */
	private static String Exc2Str(Exception aException){
		StringWriter sResult;
		PrintWriter sPW;

		sResult = new StringWriter();
		sPW = new PrintWriter(sResult, true);

		sPW.println("ERROR");
		aException.printStackTrace(sPW);
		sPW.flush();
		sPW.close();

		return sResult.toString();
	}

	private static String GetLineSeparator(){
		String Result;

		// Cached after the first read. Falls back to "\n" only when reading the property throws.
		if(sLineSeparator == null){
			try{
				sLineSeparator = System.getProperty("line.separator");
			}
			catch (Throwable theThrowable){
				/*
				No problem: we can do without it!
				*/

				sLineSeparator = "\n";
			}
		}

		Result = sLineSeparator;

		return Result;
	}

	// STUBS TO TEST SERVER CONN ------------------------

	/**

	Starts the ServerConn with either
	<br>
	0.args[0] = launch
	<br>
	1.args[1] = Server host
	<br>
	2.args[2] = Ticket ID
	<br>
	3.args[3] = Launch file
	<br>
	or
	<br>
	0.args[0] = Info
	<br>
	1.args[1] = Server host
	<br>
	2.args[2] = Task ID

	@param args
	<br>See above

	*/

	public static void main(String[] args) {

		try{
			// Missing arguments throw ArrayIndexOutOfBoundsException, which is caught and printed
			// below.
			String sAssignment = args[0];
			String sHost       = args[1];

			ServerConn sSC = new ServerConn();

			String sMessage;

			// The result is ignored; a bad host shows up as an "ERROR" text from Launch or
			// GetTaskInfo.
			sSC.SetHost(sHost);

			if(sAssignment.equals("launch")){
				String sMsg;

				sMessage = args[2];
				sMsg = args[3];

				System.out.println("Generated task on " + args[1] + " for " + args[2] + ":");

				sMsg = sSC.Launch(sMessage, sMsg, null);

				System.out.println(sMsg);
			}
			else{
				String sTaskID = args[2];

				System.out.println("Info for task " + sTaskID);

				sMessage = sSC.GetTaskInfo(sTaskID);
				System.out.println(sMessage);

				sMessage = sSC.GetTaskInfoEx(sTaskID);
				System.out.println(sMessage);
			}
		}
		catch (Throwable theThrowable){
			theThrowable.printStackTrace();
		}
	}

}
