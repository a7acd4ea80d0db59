package belronix;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;
import com.ralletor.bg.core.server.utl.Pattern;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** run a PIT or a ticket on the server
 * <p>
 *  Launch an existing PIT or ticket on the actual files<br>
 *  A separate ticket copy is made and a separate task is created for each input file,
 *  unless the ticket handles multiple inputs or grouping is requested.
 * <p>
 */
public final class TicketLauncher {

	/********************** Members ********************/
	/** Constants for task priorities */
	public static final String sPriorityNormal = "N";
	public static final String sPriorityHigh   = "H";
	public static final String sPriorityLow    = "L";
	private static final String sPriorityImmediate = "I";
	/** pass this parameter in the overruleparams to generate exactly one task,
	 * using all the passed input*/
	public static final String sGroupInputFiles = "_@_JDF_LAPI_GRPINP_@_";
	/** pass a J_TJobWrapper under this key to force the job the tasks are attached to */
	public static final String sForceJID = "_@_JDF_LAPI_JID_@_";
	/** in the parameter passed to Launch, store any errors w.r.t. overruling the parameters of a ticket
	* with XML parameters */
	private static final String sXMLPPError = "AsXMLPP_ERROR";
	
	public static final String sJFTicketPrefix = "jft://";
	static final String sJFTTicketPrefix = "jftt://";
	
	/** Debug output level */
	private static int sDBGLevel = 0; 
	
	/** location of the server running the SmartTM */
	private String                          iHost;
	/** passed to the parameter overruling as the "appcontrol" setting */
	private boolean                         iTryConvert = false;
	/** user the tasks are created for (looked up via the "hotfolder" privilege)
	 */
	private BG_TUserInfo                 iUserInfo;
	/** proxies to the server services */
	private AT_TProxy                  iATProxy;
	private J_TProxy                  iJProxy;
	private TM_TProxy                  iTMProxy;
	private FS_TProxy                   iFSProxy;
	private AT_TTicketContextFactory    iTCFactory;
	/** Tasks known on the server, with their input formats */
	private Hashtable                       iTasks;
	
	private AT_ISWFTPPHelperFactory iSWFTPPHelperFactory;
	
	static { init(); }
	
	private static void init() {
		try {
			// The debug level comes from the "belronix.debug" system property: above 0 prints
			// diagnostics, above 1 also dumps each ticket before launch.
			sDBGLevel = Integer.getInteger("belronix.debug", 0).intValue();
		} catch ( Throwable t ) {}
	}
	
	/** main constructor
	 * 
	 * @param host name of the host with a running JobServer and a running SmartTM
	 * @throws Exception 
	 */
	public TicketLauncher( String host) throws Exception {
		iHost = host;
		
		try {
			Properties systemProperties = System.getProperties();
			
			// This sets the JVM-wide "bg.server" property, so the last launcher created decides
			// its value for everyone in the process.
			systemProperties.put( "bg.server", iHost);
			System.setProperties( systemProperties);
		} catch ( Throwable err) {
			if ( sDBGLevel > 0)
				err.printStackTrace();
		}
		
		InstallProxies();
		ChooseUser(null);
	}
	
	/** free up resources (closing the server connections)
	 * 
	 */
	public void Free() {
		// Each proxy is nulled after cancelling, so calling Free again does nothing.
		if ( iATProxy != null) {
			iATProxy.CancelConnection();
			iATProxy = null;
		}
		if ( iJProxy != null) {
			iJProxy.CancelConnection();
			iJProxy = null;
		}
		if ( iTMProxy != null) {
			iTMProxy.CancelConnection();
			iTMProxy = null;
		}
		if ( iFSProxy != null) {
			iFSProxy.CancelConnection();
			iFSProxy = null;
		}
	}
	
	public void setSWFTPPHelperFactory(AT_ISWFTPPHelperFactory helperFactory) {
		this.iSWFTPPHelperFactory = helperFactory;
	}
	
	/** connect to the server, create the proxies and read the known tasks
	 * 
	 * @exception Exception various connection errors
	 */
	private void InstallProxies() throws Exception {
		iATProxy = new AT_TProxy( iHost);
		iJProxy = new J_TProxy( iHost);
		iTMProxy = new TM_TProxy( iHost);
		iFSProxy = new FS_TProxy( iHost);
		
		CFS_TProxy cfsproxy = new CFS_TProxy( iHost);
		// JP_TSys is initialized once per JVM, through the configuration proxy of the first
		// launcher.
		if ( !JP_TSys.IsInitialized()) {
			JP_TSys.Initialize( cfsproxy);
		}
		
		BG_TTree instances = (BG_TTree)cfsproxy.Get( "Tasks/Instances");
		String[] taskNames = instances.GetChildrenList();
		
		// Capacity is one third of the task count plus one, e.g. 30 tasks give 11.
		iTasks = new Hashtable( 1 + taskNames.length/3);
		BG_TTree task;
		BG_TList inpFmts = null;
		for ( int tx = 0; tx < taskNames.length; tx++) {
			task = instances.GetChild(taskNames[tx]);
			
			if ( task != null)
				inpFmts = (BG_TList)
				   task.GetDataOfChild( "InputFormats", 47);
			else
				inpFmts = null;
			// Tasks without InputFormats are not stored, so Launch treats them as unknown.
			if ( inpFmts != null)
				iTasks.put( taskNames[tx], L2A( inpFmts));
		}
		
		cfsproxy.CancelConnection();
		cfsproxy = null;
	}
	
	/** select the user that has the hotfolder privilege set
	 * 
	 * if none is available (or the lookup fails), the user is set to null.
	 * 
	 * @param logonSrv when null, a new proxy to the "Logon" service is created (and canceled 
	 * before returning)
	 */
	private void ChooseUser( Logon_TProxy logonSrv) {
		BG_TUserInfo tmp = null;
		Logon_TProxy altSrv = logonSrv;
		
		boolean localProxy = false;
		try {
			if ( altSrv == null ) {
				altSrv = new Logon_TProxy( iHost);
				localProxy = true;
			}
			// Any failure, including creating the proxy, leaves the user null; a proxy created
			// here is always cancelled.
			tmp = altSrv.GetUserFor( "hotfolder");
		} catch ( Throwable t) {
			t.printStackTrace();
			tmp = null;
		} finally {
			
			if ( localProxy) {
				if ( altSrv != null)
					altSrv.CancelConnection();
				altSrv = null;
			}
		}
		iUserInfo = tmp;
	}
	
	private AT_ITicketContext GetTicketContext( String taskname) {
		if ( iTCFactory == null) {
			synchronized( this) { // re-try to be thread safe
				if ( iTCFactory == null)
					iTCFactory = AT_TTicketContextFactory.GetInstance();
			}
		}
		return iTCFactory.NewInstance( taskname);
	}
	
	/** set the "appcontrol" flag used when overruling the ticket parameters
	 * 
	 * @param tryconvert see name
	 */
	public void SetTryConvert( final boolean tryconvert) {
		iTryConvert = tryconvert;
	}
	
	/** launch the task-specification TaskOrPit on inputfiles inputfiles
	 * TaskOrPit can be 
	 * - a ticket name known by the AuthTicketManager
	 * - a job ticket name ("jft://..." or "jftt://...")
	 * 
	 * The inputfiles are processed each on their own, except if the ticket
	 * can handle multiple input files at the same time,
	 * or when overruleparams contains the key sGroupInputFiles.
	 * 
	 * When a file is passed that is inside a job, the job info is taken from that file
	 * (or else from the output directory); the jobparameters of the job are applied to the ticket.
	 * 
	 * @param TaskOrPit a ticket name, or a ticket name prefixed with sJFTicketPrefix or sJFTTicketPrefix
	 * @param inputfiles passed as UNC filenames. They will be converted to their BG_TURL equivalent.
	 * @param overruleparams parameter name/value pairs to overrule in the ticket.<br>
	 * this hashtable can have these special keys
	 * <ul>
	 *	<li> sGroupInputFiles (value is the String[] of input files to use; generate exactly one task,
	 *	 with multiple inputs)</li>
	 *	<li> sForceJID (when present, the value must be of type J_TJobWrapper, giving the job to use)
	 *	</li>
	 *	</ul>
	 * @param outputdir overrules the output directory of the ticket
	 * @param outputname overrules the output name of the ticket
	 * @param useroverrule passed in human readable form; when not correct, the attempt
	 *		is simply ignored.
	 * @param when "N", "H", "L" or "I"
	 * @param dryRun passed to the task creation
	 * @return List of strings corresponding to the created tasks (null for skipped files)
	 */
	public String[] Launch( final String TaskOrPit, final String[] inputfiles, Hashtable overruleparams, String outputdir, String outputname, String useroverrule, String when, boolean dryRun) throws Exception {
		String[] result = null;
		
		// Null inputfiles or ticket name gives null rather than an empty array.
		if ( inputfiles == null)
		  return null;
		if ( TaskOrPit == null)
		  return null;
		
		AT_TTicket mainticket = LoadTicket( TaskOrPit, iATProxy, iJProxy, inputfiles, outputdir);
		if ( mainticket == null)
			throw new Exception( "Ticket not found:" + TaskOrPit);
		
		/*
		 * apply the user overrule
		 */
		BG_TUserInfo overruleUser = iUserInfo;
		
		// Restore tickets skip the input type check and take input only when no OrderId is known.
		boolean isRestore = "Restore".equals( mainticket.TaskName());
		
		/*
		 * overrule the ticket/PIT tasks with an alternative outputdir.
		 */
		BG_TURL outputdirURL = null;
		if ( outputdir != null) {
			if ( outputdir.trim().length() > 0) {
				try {
					outputdirURL = UNC2BG_TURL( outputdir);
				} catch ( Throwable t) {
					System.out.println( outputdir + " : ignored as UNC output directory");
				}
				// A blank outputdir is ignored, and one that cannot be converted is reported and
				// ignored. The converted URL is also the fallback for the job lookup below.
				if ( outputdirURL != null)
					OverruleOutputDir( mainticket, outputdirURL);
			}
		}
		if ( outputname != null) {
			if ( outputname.trim().length() > 0) {
				OverruleOutputName( mainticket, outputname);
			}
		}
		
		/*
		 *  when overruleparams has this special entry, we generate exactly one task.
		 */
		boolean doMulti = false;
		String[] actualInpFiles = inputfiles;
		if ( overruleparams != null) {
			// The group entry is removed from the caller's table, and its String[] value replaces
			// inputfiles.
			String[] control =
			  (String[])overruleparams.remove( TicketLauncher.sGroupInputFiles);
			if ( control != null) {
				actualInpFiles = control;
				doMulti = true;
			}
		}
		/*
		 *  otherwise, let the ticket decide whether to pass all files at once
		 */
		if ( !doMulti) {
			doMulti = mainticket.CanHandleMultipleInput();
			// The key is put back with Boolean.TRUE; OverruleParams skips it, so it never reaches
			// the ticket parameters. After the call the caller's table holds a Boolean, not a
			// String[], under this key.
			if ( doMulti && overruleparams != null)
				overruleparams.put( TicketLauncher.sGroupInputFiles, Boolean.TRUE);
		}

		/*
		 * convert all inputfiles
		 */
		BG_TURL[] files = new BG_TURL[ actualInpFiles.length];
		for ( int fx = 0; fx < files.length; fx++) {
			try {
				files[ fx] = UNC2BG_TURL( actualInpFiles[ fx]);
			} catch ( Throwable t) {
				t.printStackTrace();
				files[ fx] = null;
			}
		}
		
		/*
		 * skip the files whose type the task cannot handle
		 */
			String[] inpFormats = (String[])iTasks.get( mainticket.TaskName());
			// When the task is unknown or has no InputFormats, inpFormats is null, InpTypeMatches
			// returns false and every file is skipped. Restore bypasses this check entirely.
			for ( int fx = 0;( !isRestore) && fx < files.length; fx++ ) {
				if ( files[ fx] != null) {
					try {
						String actual = iFSProxy.TrueType( files[ fx]);
						if ( !InpTypeMatches( actual, inpFormats)) {
							if ( sDBGLevel > 0)
								System.out.println( "Task " + mainticket.TaskName() + " cannot be launched for file of type " + actual + " (" + files[fx].toString2() + ").");
							files[ fx] = null;
						}
					} catch ( Throwable t) {
						t.printStackTrace();
						files[ fx] = null;
					}
				}
			}
		
		// The priority is set from when: "N" gives 0, "H" 50, "L" -50, "I" 127. Any other value,
		// including null, keeps the ticket's own priority.
		mainticket.SetSourceType( "belronix.TicketLauncher");

		/*
		 * overrule the priority
		 */
		if ( sPriorityNormal.equals( when))
		  mainticket.SetPriority( 0);
		else if ( sPriorityHigh.equals( when))
		  mainticket.SetPriority( 50);
		else if ( sPriorityLow.equals( when))
		  mainticket.SetPriority( -50);
		else if ( sPriorityImmediate.equals( when))
		  mainticket.SetPriority( 127);
		
		/*
		 * overrule (or apply) the username
		 */
		try {
		  if ( useroverrule != null) {
			BG_TUserInfo parsedUser = new BG_TUserInfo( null, null, "", "");
			// The text is wrapped in quotes so the tokenizer reads it as one string token. Any
			// parse error is ignored and the hotfolder user is kept.
			StreamTokenizer st = new StreamTokenizer(
			  new StringReader( "\"" + useroverrule + "\""));
			BG_THumanReadableInputStream.InstallSyntax( st);
			parsedUser.BG_ReadFrom( st);
			overruleUser = parsedUser;
		  }
		} catch ( Throwable t) {
		} finally {
		  // Runs even after a parse error; with neither an overrule nor a hotfolder user, the
		  // ticket's user name is left as it is.
		  if ( overruleUser != null)
			mainticket.SetUserName( overruleUser);
		}

		result = new String[ files.length];
		BG_TList createdTasks = new BG_TList();
		Vector tmpInput = new Vector( 2);
		for ( int fx = 0; fx < files.length; fx++ ) {
			if ( files[fx] == null)
				result[fx] = null;
			else {
				// Per-file settings below go onto this copy, so mainticket keeps only the settings
				// shared by every file.
				AT_TTicket smartitcket = (AT_TTicket)UTL_TObjectCopier.Copy( mainticket);
				
				// Restore takes the file as input only when no OrderId is known from the ticket (a
				// BG_TAnyNull value counts as absent) or from overruleparams; otherwise the ticket
				// is launched with no inputs.
				if ( "Restore".equals( mainticket.TaskName())) {
					Object oid = mainticket.Parameters().get( "OrderId");
					if ( oid == null || oid instanceof BG_TAnyNull) {
						oid = overruleparams != null ? overruleparams.get( "OrderId") : null;
					}
					if ( oid == null) {
						tmpInput.addElement( files[fx]);
					}
				} else { 
					if (! doMulti) {
					  // =>one job per input file
					  tmpInput.addElement( files[fx]);
					} else {
					  /*
					   *  Add the inputfiles to the ticket
					   */
					  for ( int yx = 0; yx < files.length; yx++) {
						if ( files[yx] == null)
						  continue;
						else
						  tmpInput.addElement( files[yx]);
					  }
					}
				} // Restore
				smartitcket.SetInputs( tmpInput);
				
				String jid = null, orderid = null;
				Object suborderid = null;
				BG_TURL jfolder = null;
				String jobname = null;
				Vector jobparams = null;

				if ( overruleparams != null) {
					if ( overruleparams.containsKey( sForceJID)) {
						J_TJobWrapper jw =
						  (J_TJobWrapper) overruleparams.get( sForceJID);
						if ( jw != null) {
							jid = jw.getJID();
							orderid = jw.getOrderId();
							suborderid = jw.getSubOrderId();
							jfolder = jw.getUrl();
							jobname = jw.getName();
						}
					}
				}

				/*
				 * Job-assignement
				 */
				Boolean fijid = (Boolean)smartitcket.TicketInfo().get( "FIJID");
				// The job is looked up only when FIJID is missing or true and no job was forced
				// through sForceJID. A forced J_TJobWrapper that is null leaves jid null, so the
				// lookup still runs.
				if ( ( (fijid == null)||(fijid.booleanValue()) ) && jid == null) {
				  // look up the job of the input file, falling back to the output folder
				  // result: ok, name, JID, order, joburl[, suborder]
				  jobparams = iJProxy.InsideJob( files[ fx], true, true);
				  if (
					 ( ( jobparams == null)
					 || !( ( (Boolean)(jobparams.elementAt( 0))).booleanValue() ) )
					 && outputdirURL != null
				  ) {
					jobparams =
					  iJProxy.InsideJob( outputdirURL, true, true);
				  }
				} else {
				  jobparams = null;
				}
				
				if ( ( jobparams != null) && ( ( (Boolean)(jobparams.elementAt( 0))).booleanValue() ) ) {
				  jobname = (String)jobparams.elementAt( 1);
				  jid = (String)jobparams.elementAt( 2);
				  orderid = (String)jobparams.elementAt( 3);
				  jfolder = (BG_TURL)jobparams.elementAt( 4);
				  if ( jobparams.size() >= 6)
					suborderid = jobparams.elementAt( 5);
				}

				smartitcket.SetJID( jid);
				smartitcket.SetJobName( jobname);
				smartitcket.SetOrderId( orderid);
				smartitcket.SetSubOrderId( suborderid);
				smartitcket.SetJobFolderURL( jfolder);
				smartitcket.SetCreationTime( new Date());
				
				/*
				 * As long as a job is passed, extract the jobparameters and apply them to the ticket
				 */
				if ( jid != null && JP_TSys.IsSomeJobParamApplicable( smartitcket) ) {
				   // Job parameters are applied before OverruleParams below, so explicit overrule
				   // values are applied last.
				   J_TJobParamWrapper[] jparams = iJProxy.GetJobParameters( jid);
				   if ( jparams != null) {
					 Hashtable jfx = JP_TSys.ApplyJobParameters(
					   smartitcket, jparams, true
					 );
					if ( sDBGLevel > 0) {
					  System.out.println( "Launch-Job:" + jid);
					  if ( jfx != null)
						JP_TSys.PrAppliedJobParameters( jfx);
					  else
						System.out.println( "no job parameters applied");
					}
				  }
				}
				  
				// Only whether anything was overruled matters here, not how many.
				int consumedparams = 0;
				if ( OverruleParams( smartitcket, overruleparams, iTryConvert) > 0)
					   consumedparams = 1;
				
				/* remember the XML plugin problem
				 */
				Object xmlerr = null;
				// Once OverruleParams has stored an error under sXMLPPError it stays in
				// overruleparams, so no task is created for this file or any later file of this
				// call; their results stay null.
				if ( overruleparams != null)
					xmlerr = overruleparams.get( sXMLPPError);
				
				/*
				 * mark the name of a ticket with overruled parameters
				 */
				if ( consumedparams > 0) {
					String lname = smartitcket.Name();
					if ( lname != null) {
						// The "*" mark is added once; an empty name is left unmarked.
						if ( !lname.endsWith( "*")) {
							if ( lname.length() > 0)
								smartitcket.SetName( lname + "*");
						}
					}
				}
				
				/*
				 * print the processed ticket if the debug level is
				 * appropriate
				 */
				if ( sDBGLevel > 1) {
					try {
						BG_THumanReadableOutputStream hr =
						  new BG_THumanReadableOutputStream( System.out);
						hr.WriteRawln( "=========About to launch:");
						hr.WriteObject( smartitcket);
						hr.WriteRawln( "=========");
					} catch ( Throwable t) {
						t.printStackTrace();
					}
				}
				
				// Both ids are cleared on every copy before its task is created.
				smartitcket.SetSWFTID( null);
				smartitcket.SetCanvasId( null);
				
				/*
				 * we only create tasks if no XML-plugin errors
				 * were encountered
				 */
				if ( xmlerr == null) {
					result[ fx] = iTMProxy.CreateTask( smartitcket, createdTasks, dryRun);
				}
				// tmpInput is shared by all iterations and must be emptied after each task, or the
				// next ticket would also get the previous files.
				tmpInput.removeAllElements();
				
				// In grouped mode one ticket gets all non-null files and the method returns after
				// its task is created. Only the result slot of the first non-null file is set; the
				// others stay null.
				if ( doMulti) {
				  return result;
				}
			}
		}
		return result;
	}
	
	/** launch <code>TaskOrPit</code> on inputfiles inputfiles
	 * <p>
	 *  see long form Launch for what this is exactly.
	 * @see Launch
	 */
	public String[] Launch( final String TaskOrPit, final String[] inputfiles) throws Exception {
		return Launch( TaskOrPit, inputfiles, null, null, null, null, sPriorityNormal, false);
	}
	
	/** launch <code>TaskOrPit</code> on inputfiles <code>inputfiles</code>
	 * <p>
	 *  see long form Launch for what this is exactly.
	 * @see Launch
	 * @param overruleparams parameter name/value pairs to overrule in the ticket
	 */
	public String[] Launch( final String TaskOrPit, final String[] inputfiles, Hashtable overruleparams) throws Exception {
		return Launch( TaskOrPit, inputfiles, overruleparams, null, null, null, sPriorityNormal, false);
	}
	
	/** get the parameters of a ticket, including those of its sequence tickets and ticket chain
	 * 
	 * @param ticketorpit the name of something present in the authticketmanager
	 * @return a Hashtable with the parameter names and values (empty when no ticket is found)
	 */
	public Hashtable GetTicketParams( String ticketorpit) throws Exception {
	  Hashtable res = null;
	  
	  res = new Hashtable( 20);
	  
	  AT_TTicket topmost = null;
	  if ( ticketorpit != null) {
		  topmost = LoadTicket( ticketorpit, iATProxy, iJProxy, null, null);
	  }
	  if ( topmost != null)
		this.GetTicketParams( res, topmost);
	  
	  return res;
	}
	
	/** get the parameter value for a parameter named ParameterName
	 * <p>
	 *	The parameter is searched for in the ticket, its sequence tickets and its ticket chain
	 * <p>
	 * @param ticketorpit the name of something present in the authticketmanager
	 * @return the value of the parameter, or null when not found
	 */
	public Object GetTicketParam( String ticketorpit, String ParameterName) throws Exception {
	  Object res = null;

	  AT_TTicket topmost = null;
	  if ( ticketorpit != null) {
		  topmost = LoadTicket( ticketorpit, iATProxy, iJProxy, null, null);
	  }
	  if ( topmost != null) {
		res = GetTicketParam( topmost, ParameterName);
	  }
	  
	  return res;
	}
	
	/** collect the parameters of ticket, its sequence tickets and its ticket chain into params
	 */
	public void GetTicketParams( Hashtable params, AT_TTicket ticket) throws Exception {
		// Values from all tickets land in one table; a later ticket overwrites an earlier one with
		// the same parameter name, and the chain order follows Hashtable enumeration.
		FillTicketParams( params, ticket);
		if ( ticket.IsSequence()) {
			Vector subs = ticket.SequenceTickets();
			for ( int sx = 0; sx < subs.size(); sx++)
				GetTicketParams( params, (AT_TTicket)subs.elementAt( sx));
		}
		Hashtable chain = ticket.TicketChain();
		if ( chain != null) {
			for ( Enumeration ex = chain.elements(); ex.hasMoreElements();)
				GetTicketParams( params, (AT_TTicket)ex.nextElement());
		}
	}
	
	/** put the parameters of a single ticket into params
	 * (via the ticket context when there is one, else the plain ticket parameters)
	 */
	private void FillTicketParams( Hashtable params, AT_TTicket ticket) {
		AT_ITicketContext ctx = GetTicketContext( ticket.TaskName());
		synchronized( params) {
			if ( ctx != null) {
				ctx.SetTicket( ticket);
				String[] known = ctx.GetKnownParams();
				for ( int kx = 0; kx < known.length; kx++)
					params.put( known[ kx], ctx.GetParam( known[ kx]));
			} else {
				Hashtable tparams = ticket.Parameters();
				for ( Enumeration ex = tparams.keys(); ex.hasMoreElements();) {
					Object key = ex.nextElement();
					params.put( key, tparams.get( key));
				}
			}
		}
	}
	
	/** get the value of ParameterName from ticket, or else from its sequence tickets or its ticket chain
	 */
	public Object GetTicketParam( AT_TTicket ticket, String ParameterName) {
		// Search order is this ticket, then its sequence tickets depth first, then the chain; the
		// first non-null value wins.
		Object res = GetATicketParam( ticket, ParameterName);
		if ( res == null && ticket.IsSequence()) {
			Vector subs = ticket.SequenceTickets();
			for ( int sx = 0; res == null && sx < subs.size(); sx++)
				res = GetTicketParam( (AT_TTicket)subs.elementAt( sx), ParameterName);
		}
		if ( res == null) {
			Hashtable chain = ticket.TicketChain();
			if ( chain != null) {
				for ( Enumeration ex = chain.elements(); res == null && ex.hasMoreElements();)
					res = GetTicketParam( (AT_TTicket)ex.nextElement(), ParameterName);
			}
		}
		return res;
	}
	
	/** get the value of ParameterName from a single ticket
	 */
	private Object GetATicketParam( AT_TTicket ticket, String ParameterName) {
		Object res;
		AT_ITicketContext ctx = GetTicketContext( ticket.TaskName());
		if ( ctx != null) {
			ctx.SetTicket( ticket);
			res = ctx.GetParam( ParameterName);
		} else {
			res = ticket.Parameters().get( ParameterName);
		}
		return res;
	}
	
	/** get the parameters for the ticket named ticketorpit<br>
	 * AJP is applied with <code>selector</code>; the parameters are taken from the first ticket it returns,
	 * or from the ticket itself when it returns nothing.
	 * @param ticketorpit the name of a ticket
	 * @param selector passed to AJP
	 * @return a vector, whose first element contains the parameter Hashtable, as when <code>GetTicketParams</code> is called,
	 * or null when no ticket is found
	 * @see #GetTicketParams(String)
	 */
	public Vector GetTicketParams( String ticketorpit, String selector) throws Exception {
		Vector res = null;
		
		AT_TTicket topmost = null;
		if ( ticketorpit != null) {
			topmost = LoadTicket( ticketorpit, iATProxy, iJProxy, null, null);
		}
		if ( topmost != null) {
			AT_TTicket result = topmost;
			
			res = iJProxy.AJP( topmost, selector);
			
			// The first ticket returned by AJP replaces topmost; its slot is then overwritten by
			// the parameter table, and any other elements are kept.
			if ( res != null && res.size() > 0) {
				result = (AT_TTicket)res.elementAt(0);
			} else {
				res = new Vector(1);
			}
			
			// Now go and get the parameters for this ticket
			Hashtable addval = new Hashtable( 20);
			this.GetTicketParams( addval, result);
			
			if ( res.size() > 0)
				res.setElementAt( addval, 0);
			else
				res.addElement( addval);
		}

		return res;
	}
	
	/** helper to convert UNC file to a file url
	 * 
	 * @param unc (local os) style
	 * @return unc, converted to BG_TURL, or null, when unc is null
	 */
	static BG_TURL UNC2BG_TURL( String unc) throws Exception {
		BG_TURL res = null;
		
		if ( unc != null) {
			// Backslashes become slashes before BG_TURL.ToHex is applied, e.g. "\\srv\share\a.pdf"
			// is passed on as "//srv/share/a.pdf".
			String nname = "file:" + BG_TURL.ToHex( unc.replace( '\\', '/'));
			res = new BG_TURL( nname);
		}
		
		return res;
	}
	
	/** open ticket TaskOrPit on the authticketmanager or the job server
	 * job tickets are accessed using a ticket name starting with "jft://" or "jftt://"<br>
	 * these embed a job id; when it is empty, it is resolved using the job of the first file passed in inputfiles
	 * or of outputdir<br>
	 * @param TaskOrPit
	 * @param ATProxy
	 * @param JProxy
	 * @param inputfiles
	 * @param outputdir
	 */
	static private AT_TTicket LoadTicket( String TaskOrPit, AT_TProxy ATProxy, J_TProxy JProxy, String[] inputfiles, String outputdir) throws Exception {
		AT_TTicket result = null;
		
		String tmpTorpit = null;
		String parmJID = TicketLauncher.JidFromTicketName( TaskOrPit);
		if ( parmJID != null) {
		  String tmpJid = null;
		  // length of the embedded JID plus the "/" following it
		  int prefixlen = parmJID.length() + 1;
		  // An empty JID is resolved from the job of the first input file, then from that of
		  // outputdir; the loop stops as soon as a JID is found. When neither lookup finds one,
		  // the job ticket is loaded with the empty JID.
		  if ( prefixlen <= 1) {
			
			for ( int ix = 0; prefixlen <= 1 && ix < 2; ix++ ) {
			  tmpJid = null;
			  tmpTorpit = null;
			  if ( ix == 0) {
				if ( inputfiles != null && inputfiles.length > 0) {
				  tmpTorpit = inputfiles[0];
				} else
				  continue;
			  } else { // ix==1
				tmpTorpit = outputdir;
			  }
			  
			  if ( tmpTorpit != null) {
				try {
				  Vector tmpres = null;
					tmpres = JProxy.InsideJob(
					  TicketLauncher.UNC2BG_TURL( tmpTorpit), true, true);
					if ( tmpres != null) {
					  if ( ( (Boolean)(tmpres.elementAt( 0))).booleanValue() ) {
						tmpJid = (String)tmpres.elementAt( 2);
					  }
					}
					if ( tmpJid != null) {
					  TaskOrPit = TicketLauncher.ReplaceJIDInTicketName( TaskOrPit, tmpJid);
					  parmJID = TicketLauncher.JidFromTicketName( TaskOrPit);
					  if ( parmJID != null)
					    prefixlen = parmJID.length() + 1;
					}
				  } catch ( Throwable f) {
					 f.printStackTrace();
				  }
				}

			  }
		  }
		
		  if ( TaskOrPit.startsWith( TicketLauncher.sJFTicketPrefix)) {
			result = JProxy.LoadJobTicket( parmJID,
			  TaskOrPit.substring(
				prefixlen + TicketLauncher.sJFTicketPrefix.length()
			  )
			);
		  } else {
			result = JProxy.LoadJobTicket( parmJID,
			  TaskOrPit.substring(
				prefixlen + TicketLauncher.sJFTTicketPrefix.length()
			  )
			);
		  }
		} else {
		  result = ATProxy.Load( TaskOrPit);
		}
		
		return result;
	}
	
	/** extract the Job ID embedded in a ticketname
	 * return null when no JID present at all
	 */
	static final private String JidFromTicketName( String TicketName) {
	  String parmJID = null;
	  int prefixlen = -1;
	  if ( TicketName.startsWith( TicketLauncher.sJFTicketPrefix)) {
		prefixlen = TicketLauncher.sJFTicketPrefix.length();
	  } else if ( TicketName.startsWith( TicketLauncher.sJFTTicketPrefix)) {
		prefixlen = TicketLauncher.sJFTTicketPrefix.length();
	  }
	  
	  if ( prefixlen > 0) {
		parmJID = TicketName.substring(
		  prefixlen,
		  TicketName.indexOf( '/', prefixlen)
		);
	  }

	  return parmJID;
	}
	
	/** substitute the embedded JID in a ticketname
	 */
	static final private String ReplaceJIDInTicketName( String TicketName, String replacedJID) {
	  String nix = TicketName;
	  int prefixlen = -1;
	  if ( TicketName.startsWith( TicketLauncher.sJFTicketPrefix)) {
		prefixlen = TicketLauncher.sJFTicketPrefix.length();
	  } else if ( TicketName.startsWith( TicketLauncher.sJFTTicketPrefix)) {
		prefixlen = TicketLauncher.sJFTTicketPrefix.length();
	  }
	  
	  if ( prefixlen > 0) {
		int posofs = TicketName.indexOf( '/', prefixlen);
		nix =
		  TicketName.substring( 0, prefixlen)
		  + replacedJID
		  + TicketName.substring( posofs) // starts with "/"
		;
	  }
	  
	  return nix;
	}
	
	/** overrule the output folder of the ticket
	 * <p>
	 * The tickets in a ticket chain are overruled instead of the chaining ticket
	 *  
	 * @param ticket the ticket where we must overrule the output
	 * @param outputdir the new output directory for that ticket. If it is null, nothing happens
	 */
	private void OverruleOutputDir( AT_TTicket ticket, BG_TURL outputdir) {
		if ( outputdir == null)
			return;
		
		// Only the leaves of a ticket chain get the output folder; the chaining ticket itself is
		// not changed. The "OutputDir_TE" entry is dropped before the folder is set.
		Hashtable subtickets = ticket.TicketChain();
		if ( subtickets != null) {
			for ( Enumeration ex = subtickets.elements(); ex.hasMoreElements();)
				OverruleOutputDir( (AT_TTicket)ex.nextElement(), outputdir);
		} else {
			ticket.TaskInfo().remove( "OutputDir_TE");
			ticket.SetOutputDir( outputdir);
		}
	}
	
	/** overrule the output name of the ticket
	 * <p>
	 * The tickets in a ticket chain are overruled instead of the chaining ticket
	 * 
	 * @param ticket the ticket where we must overrule the output
	 * @param outputname the new basic name for that ticket. If it is null, nothing happens
	 */
	private void OverruleOutputName( AT_TTicket ticket, String outputname) {
		if ( outputname == null)
			return;
		
		Hashtable subtickets = ticket.TicketChain();
		if ( subtickets != null) {
			for ( Enumeration ex = subtickets.elements(); ex.hasMoreElements();)
				OverruleOutputName( (AT_TTicket)ex.nextElement(), outputname);
		} else {
			ticket.TaskInfo().remove( "OutputName_TE");
			ticket.SetOutputName( outputname);
		}
	}
	
	/** pass overruleparams into a tree of tickets
	 * 
	 * @param starting the ticket where we must start (sub-)overruling the parameters in
	 * @param overruleparams the ticket parameter name/value tuples that the ticket (or one of the subtickets) should have.
	 *  If it is null, nothing happens
	 * @param appcontrol passed to the parameter replacement
	 * @return how many overrule operations were performed
	 */
	private int OverruleParams( AT_TTicket starting, Hashtable overruleparams, boolean appcontrol) {
		int res = 0;
		
		if ( overruleparams == null)
			return res;
		
		AT_ITicketContext ctx =
		  this.GetTicketContext( starting.TaskName());
		if ( ctx != null)
			ctx.SetTicket( starting);
		
		try {
			// A value under "__@source@__" that is not a BG_TURL is ignored.
			BG_TURL sourcefile = (BG_TURL)overruleparams.get( "__@source@__");
			if ( sourcefile != null)
				starting.SetSource( sourcefile);
		} catch ( Throwable t) {
		}
		
		String xmlname = "AsXMLPP";
		for ( Enumeration ex = overruleparams.keys(); ex.hasMoreElements();) {
			String kname = (String)ex.nextElement();
			Object kval = overruleparams.get( kname);
			
			if ( xmlname.equals( kname)) {
				try {
					// AsXMLPP is applied only when a helper factory has been set; otherwise it is
					// dropped without an error. Attribute pairs use local names and are merged
					// with the PublicParameter pairs, which win on equal names.
					if ( this.iSWFTPPHelperFactory!=null) {
						Hashtable trueParams = TicketLauncher.CalcXMLAttr( kval, true);
						Hashtable suggestedPubParms = TicketLauncher.ParseForPublicParams(kval);
						
						if ( trueParams == null) {
							trueParams = suggestedPubParms;
						} else {
							if ( suggestedPubParms != null)
								trueParams.putAll( suggestedPubParms);
						}
						
						if ( trueParams != null) {
							Iterator it = trueParams.entrySet().iterator();
							String name = null;
							Hashtable single = new Hashtable( 2);
							Object value = null;
							
							// apply the public parameters one at a time, collecting the failures
							while ( it.hasNext()) {
								Map.Entry eki = ( Map.Entry)it.next();
								single.clear();
								name = (String)eki.getKey();
								value = eki.getValue();
								single.put( name, value);
								
								// A failure here stops only this parameter; the rest are still
								// applied.
								try {
									AT_TPublicParameterHelper.applyPublicParameterValues(
										starting,
										single,
										iSWFTPPHelperFactory
									);
								} catch ( Throwable t) {
									String errormsg = t.getMessage();
									if ( errormsg == null)
										errormsg = t.getClass().getName();
									Exception xml_plugin_problem = new Exception( "Problem applying public parameter:" + name + "\n" + errormsg, t);
									// Failures collect as a Vector under sXMLPPError, which Launch
									// checks before creating the task.
									Vector errorvct = (Vector)overruleparams.get( sXMLPPError);
									if ( errorvct == null) {
										errorvct = new Vector( 5);
										overruleparams.put( sXMLPPError, errorvct);
									}
									errorvct.addElement( xml_plugin_problem);
								}
							}
						}
					}
				} catch ( Throwable t) {
					// A failure outside the per-parameter loop stores the Throwable itself under
					// sXMLPPError, replacing any Vector already there.
					overruleparams.put( sXMLPPError, t);
				}
				continue;
			}
			
			if ( sGroupInputFiles.equals( kname))
				continue;
			if ( sXMLPPError.equals( kname))
				continue;
			
			// With a ticket context every remaining key goes to the context, and "AsXML" gets no
			// special treatment; the count is the size of what the context reports as consumed.
			if ( ctx != null) {
				Hashtable consumed = ctx.SetParam( kname, kval);
				if ( consumed != null)
					res += consumed.size();
				continue;
			}

			if( "AsXML".equals( kname)) {
				// AsXML attributes are taken by qualified name and overruled through a recursive
				// call on the same ticket.
				Hashtable asXMLModifications = TicketLauncher.CalcXMLAttr( kval, false);
				if ( asXMLModifications != null)
					res += OverruleParams( starting, asXMLModifications, appcontrol);
			} else {
				if ( UTL_TTicketContext.ReplaceParam( starting.Parameters() ,kname, appcontrol, kval)) 
					res++;
			}
		}
		
		// The same overruleparams are passed to every sequence and chain ticket, and their counts
		// are added up.
		if ( starting.IsSequence()) {
			Vector subs = starting.SequenceTickets();
			for ( int sx = 0; sx < subs.size(); sx++)
				res += OverruleParams(
					(AT_TTicket)subs.elementAt(sx),
					overruleparams, appcontrol
				);
		}
		
		Hashtable subs = starting.TicketChain();
		if ( subs != null) {
			for ( Enumeration se = subs.elements(); se.hasMoreElements();)
				res += OverruleParams(
					(AT_TTicket)se.nextElement(), overruleparams, appcontrol
				);
		}

		return res;
	}
	
	/** extract parameter value pairs defined as XML attributes from a DOM element
	 * <p>
	 * @param couldbeXML an element
	 * @param useLocal use the local name instead of the fully qualified one when getting the name of the attributes
	 * @return a hashtable with name value pairs, null when type does not match or no attributes exist
	 */
	private static Hashtable CalcXMLAttr( Object couldbeXML, boolean useLocal) {
		Hashtable res = null;
		try {
			NamedNodeMap attrs = null;
			if ( couldbeXML == null || !( couldbeXML instanceof org.w3c.dom.Element) ) {
			} else {
				 attrs = ( ( org.w3c.dom.Element)couldbeXML).getAttributes();
				 if ( attrs != null) {
					for ( int ix = 0; ix < attrs.getLength(); ix++ ) {
						if ( res == null)
							res = new Hashtable( 6);
						Attr ax = (Attr)attrs.item( ix);
						if ( !useLocal)
							res.put( ax.getName(), ax.getValue());
						else
							res.put( ax.getLocalName(), ax.getValue());
					}
				 }
			}
		} catch ( Throwable t) {
		}
		
		// No attributes gives null, not an empty table.
		if ( res != null && res.size() <= 0)
			res = null;
		
		return res;
	}
	
	/** extract parameter value pairs defined as <code>PublicParameter</code> child elements
	 * (with <code>name</code> and <code>value</code> child elements) from a DOM element
	 * <p>
	 * @param couldbeXML an element
	 * @return a hashtable with name value pairs, null when type does not match or no pairs exist
	 */
	private static Hashtable ParseForPublicParams( Object couldbeXML) {
		Hashtable res = null;
		try {
			if ( couldbeXML == null) return null;
			if (!( couldbeXML instanceof org.w3c.dom.Element )) return null;
			
			Node another = ( ( org.w3c.dom.Element)couldbeXML).getFirstChild();
			while ( another!=null ) {
				if ( another.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					 // Matching on the local name needs a namespace-aware DOM; otherwise
					 // getLocalName returns null and no PublicParameter is found.
					 if ( "PublicParameter".equals( another.getLocalName())) {
						// accept both "swft:PublicParameter" and "PublicParameter"
						String pkey = GetTextOfChild( (org.w3c.dom.Element)another, "name");
						String pval = GetTextOfChild( (org.w3c.dom.Element)another, "value");
						
						if ( res == null)
							res = new Hashtable( 6);
						
						// A pair missing its name or value text is left out.
						if ( pkey!=null && pval!=null ) {
							res.put( pkey, pval);
						}
					}
				}
				another = another.getNextSibling();
			}
		} catch ( Throwable t) {
		}
		
		if ( res != null && res.size() <= 0)
			res = null;
		
		return res;
	}
	
	/** get the value of the first text node under an element
	 */
	private static String GetElText( Element subel) {
		String res = null;
		
		Node tmp = subel.getFirstChild();
		// Only the first text child counts; an element without one gives null.
		while ( res==null && tmp!=null) {
			if ( tmp.getNodeType() == Node.TEXT_NODE) {
				res = ((Text)tmp).getNodeValue();
			} else {
				tmp = tmp.getNextSibling();
			}
		}

		return res;
	}
	
	/** get the first child element with a given elementname
	 * <p>
	 * both names and local names are matched
	 */
	private static Element GetChildEl( Node parent, String name) {
		return TicketLauncher.GetChildEl( parent, name, null, null);
	}
	
	/** get the first child element with a given elementname that matches some attribute value
	 * <p>
	 * e.g. <code>&lt;swft:Something someattrib="value"&gt; blah &lt;/swft:Something&gt;</code>
	 * <p>
	 * both names and local names are matched
	 */
	private static Element GetChildEl( Node parent, String name, String attrname, String attrval) {
		Element res = null;
		
		Node tmp = parent.getFirstChild();
		while ( tmp!=null) {
			if ( tmp.getNodeType() == Node.ELEMENT_NODE) {
				if ( name.equals( tmp.getLocalName()) || name.equals( tmp.getNodeName())) {
					// When attrname is given, attrval must not be null.
					if ( attrname == null || attrval.equals( ( ( Element)tmp).getAttribute( attrname)) ) {
						res = (Element)tmp;
						break;
					}
				}
			}
			tmp = tmp.getNextSibling();
		}

		return res;
	}
	
	/** get the text of a named child under an element
	 */
	private static String GetTextOfChild( Element parent, String childname) {
		return TicketLauncher.GetElText( TicketLauncher.GetChildEl( parent, childname));
	}
	
	/** return true when the type of the inputfile matches with one of the
	 * input masks.
	 * <p>
	 * The source matches if we find an exact match, or else a pattern match
	 * <p>
	 * @param source the type of the input file
	 * @param inputtypes a list of masks
	 * @return true on match, else false
	 */
	private static boolean InpTypeMatches( String source, String[] inputtypes) {
		boolean bReturn = false;
		if ( inputtypes != null) { 
			if ( source != null) {
				// Exact matches are tried over all masks before any pattern match; a null type or
				// mask list never matches.
				for ( int ix = 0;( !bReturn) && ix < inputtypes.length; ix++ )
					bReturn = inputtypes[ ix].equals( source);
				for ( int ix = 0;( !bReturn) && ix < inputtypes.length; ix++ )
					bReturn = Pattern.matches( source, inputtypes[ ix]);
			}
		}
		return bReturn;
	}

	/** convert a list of strings into an array
	 * 
	 */
	private static String[] L2A( BG_TList strlist) {
		String[] res = new String[ strlist.size()];
		
		int lx = 0;
		// Every list entry must be a String, or the cast throws.
		for ( Enumeration ex = strlist.elements(); ex.hasMoreElements();res[lx++] = (String)ex.nextElement());
		
		return res;
	}
	
	/** main program: args: server,tickname and the rest of the args are input files
	 */
	public static void main( String[] args) {
		try {
			// With fewer than two arguments the array size is negative; the exception is caught
			// and printed.
			String[] inps = new String[ args.length -2];
			for ( int ax = 2; ax < args.length; ax++ )
				inps[ ax -2] = args[ ax];
			
			TicketLauncher tc = new TicketLauncher( args[ 0]);
			String[] res = tc.Launch( args[ 1], inps);
			
			System.out.println( "Generated tasks on " + args[0] + " for " + args[1] + ":");
			for ( int rx = 0; rx < res.length; System.out.println( res[ rx++] ) );
		} catch ( Throwable t) {
			t.printStackTrace();
		}
	}
}
