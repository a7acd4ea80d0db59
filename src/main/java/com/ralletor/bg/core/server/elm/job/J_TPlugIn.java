/*
 * Serves the "job" element type. It takes command strings from a parameter Hashtable, where "M"
 * holds the command and "P1".."P4" hold positional arguments, and routes each one to the matching
 * handler: jobs, job tickets, job params, inks, icons, orders, customers, categories and
 * locations, plus a shared J_TDB database facade. Initialize must run before Start or Process,
 * because it creates J_TDB and wires the handlers to each other. SetCrossInjectable later receives
 * collaborators from other plug-ins and passes them to the handlers, and GetCrossInjectables
 * offers five handlers in return. The C++-facing commands turn wrappers into Hashtables or arrays
 * through the static list helpers, and PrepCpJob and RestoreCriticalData write job data to, or
 * read it from, job config directories and files.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.elm.ELM_TTicUsageHandler;
import com.ralletor.bg.core.server.elm.ms.MS_THandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.jboss.JBoss_TProxy;
import com.ralletor.bg.core.server.products.bs.session.ProductCollaborator;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.server.printrun.clt.PR_IPrintRunHandler;

import java.io.File;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Extends ELM_IPlugIn, which supplies the inherited iFW framework reference and the iScriptHandler
 * used by the ScopeSN commands.
 */
public final class J_TPlugIn extends ELM_IPlugIn
  {
	private static Logger sLogger = Logger.getLogger(J_TPlugIn.class);

	/**
	 * One shared empty Hashtable that jinfo_cpp and cinfo_cpp return when there is nothing to
	 * report, so every such reply is the same instance rather than a fresh table.
	 */
	private static final Hashtable sEmptyHt = new Hashtable(1);

	// if true: "prepcpjob" also backs up the job's JBoss data (-Djob.ft.stream > 0)
	private static boolean sPrepCpJobFTData;

	static
	  {
			// Integer.getInteger yields the default 0 when the property is absent or not an
			// integer, which leaves the flag false; for example -Djob.ft.stream=1 turns it on and
			// -Djob.ft.stream=abc leaves it off.
			sPrepCpJobFTData = Integer.getInteger("job.ft.stream", 0).intValue() > 0;
		}

	// the PlugIn's "real" implementation, just a few references directly here...
	private J_TDB iDB;

	// handlers (knowing how it works...)
	private J_TJobHandler iJobHandler;

	/**
	 * Linked both ways with iJobHandler in Initialize: each holds a reference to the other.
	 */
	private J_TJobParamHandler iJobParamHandler;

	/**
	 * Given to iJobHandler. PrepCpJob also uses it directly to stream a job's inks.
	 */
	private J_TJobInkHandler iJobInkHandler;

	/**
	 * Not shared with iJobHandler. Process uses it directly for the jic_* commands, and PrepCpJob
	 * reads the preview bytes through it.
	 */
	private J_TJobIconHandler iJobIconHandler;

	/**
	 * Created with iJobHandler and then handed back to it, so the ticket and job handlers
	 * reference each other.
	 */
	private J_TJobTicketHandler iJTHandler;

	private J_TOrderHandler iOrderHandler;

	private J_TCustomerHandler iCustomerHandler;

	private J_TCatHandler iCatHandler;

  /**
   * Receives only the DB in Initialize; Process injects the script handler before each ScopeSN
   * command.
   */
  private J_TScopeSNHandler iScopeSNHandler;

	/**
	 * Stays null until SetCrossInjectable delivers one, which is why PrepCpJob checks it before
	 * use.
	 */
	private ProductCollaborator iProductCollaborator;

	/**
	 * Stays null until injected. PrepCpJob streams milestones only when it is present.
	 */
	private MS_THandler iMSHandler;

	/**
	 * if true: the product has a dedicated JobFlex licencse
	 */
	private boolean iFLJELic = true;

	// lock df "CloseDanglingJobs"
	private Byte iLockCDJ;

	/**
	 * Stays null until injected. PrepCpJob backs up print runs only when it is present.
	 */
	private PR_IPrintRunHandler iPrintRunHandler;


	public J_TPlugIn()
	  {
			super();
			
			// Each plug-in instance gets its own monitor object, so "cdj" requests on one instance
			// run one at a time.
			iLockCDJ = new Byte((byte)2);


		} // J_TPlugIn

	/**
	 * @see ELM_IPlugIn#GetElemTyp()
	 */
	protected String GetElemTyp()
	  {
			return "job";
		} // GetElemTyp

	/**
	 * @see ELM_IPlugIn#Initialize(BG_TTree)
	 */
	public void Initialize(BG_TTree aPluginDefs)
	  {
			// The licence flag is read once here. When it is false, most job commands return a
			// neutral value (null, FALSE, "", -1 or an empty Vector) and never reach the handlers,
			// while customer, order, category and location commands run regardless.
			iFLJELic = BG_TUtils.FlexInfo("fljobenabled");

			// J_TDB is built first because every handler below except the ScopeSN handler takes it
			// in its constructor.
			iDB = new J_TDB(iFW.GetDB());

			iJobHandler = new J_TJobHandler(iFW, iDB);

			iJTHandler = new J_TJobTicketHandler(iFW, iJobHandler);
			// The ticket handler gets the job handler through its constructor, and the job handler
			// gets the ticket handler through this setter; without it, the job handler would hold
			// no ticket handler.
			iJobHandler.SetJobTicketHandler(iJTHandler);

			iJobParamHandler = new J_TJobParamHandler(iFW, iDB);
			iJobHandler.SetJobParamHandler(iJobParamHandler);
			// Same two-way link for params: the job handler and the param handler each need the
			// other.
			iJobParamHandler.setJobHandler(iJobHandler);

			iJobInkHandler = new J_TJobInkHandler(iFW, iDB);
			iJobHandler.SetJobInkHandler(iJobInkHandler);

			// The order handler reaches jobs through the job handler, not only through the DB.
			iOrderHandler = new J_TOrderHandler(iFW, iDB, iJobHandler);

			iCustomerHandler = new J_TCustomerHandler(iFW, iDB);

			iCatHandler = new J_TCatHandler(iFW, iDB);
			// The job handler shares this category handler, so a cache reset through "fdbc"
			// affects what it sees too.
			iJobHandler.SetCatHandler(iCatHandler);

			iJobIconHandler = new J_TJobIconHandler(iFW, iDB);

			iScopeSNHandler = new J_TScopeSNHandler();
			// Gets its DB through a setter rather than a constructor argument, unlike the other
			// handlers.
			iScopeSNHandler.SetDB( iDB);

		} // Initialize
	
	public void Start ()
	  {
	    // The base class starts first; then the icon handler runs its startup work, which relies
	    // on Initialize having created it.
	    super.Start();
	    
			// init stuff that takes a bit...
			iJobIconHandler.Start();
		}


	/**
	 * @see ELM_IPlugIn#SetCrossInjectable(String, Object)
	 */
	protected void SetCrossInjectable(String aName, Object aObj)
	  {
			// Null injections are ignored, so a missing collaborator leaves the current field
			// unchanged.
			if (aObj == null)
				return; // sanity
			// The object is dispatched by its runtime type, and aName is only logged. Only the
			// first matching branch applies, so an object implementing several of these types goes
			// to the ProductCollaborator, usage, milestone, print-run branches in that order;
			// objects of any other type are silently ignored.
			if (aObj instanceof ProductCollaborator)
			  {
					sLogger.info("receiving IOC:" + aName);
					iProductCollaborator = ((ProductCollaborator)aObj);
					// Both the job and customer handlers receive the product collaborator, and the
					// field copy is kept for PrepCpJob's backup step.
					iJobHandler.SetProductCollaborator(iProductCollaborator);
					iCustomerHandler.SetProductCollaborator(iProductCollaborator);
				} // ProductCollaborator
			else 
		  if ( aObj instanceof ELM_TTicUsageHandler)
		    {
					// The ticket usage handler goes only to the job handler and is not kept in a
					// field here.
					iJobHandler.SetTicUsageHandler( (ELM_TTicUsageHandler)aObj);
		    }
			else
		  if ( aObj instanceof MS_THandler)
		    {
				  iMSHandler = (MS_THandler)aObj;
			    // Kept in iMSHandler as well, so PrepCpJob can stream milestones into the job
			    // config directory.
			    iJobHandler.SetMilestoneHandler( iMSHandler);
		    }
			else
		  if ( aObj instanceof PR_IPrintRunHandler)
		    {
				  iPrintRunHandler = (PR_IPrintRunHandler)aObj;
			    // Kept in iPrintRunHandler as well, so PrepCpJob can back up print runs.
			    iJobHandler.SetPrintRunHandler( iPrintRunHandler);
		    }
		} // SetCrossInjectable

	/**
	 * @see ELM_IPlugIn#GetCrossInjectables()
	 */
	protected Hashtable GetCrossInjectables()
	  {
			// Offers five handlers by name; the ticket, order, icon and ScopeSN handlers are not
			// offered to other plug-ins.
			Hashtable lCIs = new Hashtable(5);

			lCIs.put("JobHandler", iJobHandler);

			lCIs.put("JobParamHandler", iJobParamHandler);

			lCIs.put("JobInkHandler", iJobInkHandler);

			lCIs.put("CustomerHandler", iCustomerHandler);

			lCIs.put("CategoryHandler", iCatHandler);

			return lCIs;
		} // GetCrossInjectables

	/**
	 * A use or unuse request of ElemServer's own plug-in for a job (as ELM_TProxy sends it).
	 */
	private static Hashtable UsageRequest(String aMethod, String aJID, String aUser)
	  {
			// Builds a request in the same layout Process reads. For example, UsageRequest("use",
			// "J1", "u1") gives {ElemType=elm, M=use, P1=job, P2=J1, P3=u1}. P3 is left out
			// entirely when the user is null.
			Hashtable lReq = new Hashtable(6);
			lReq.put("ElemType", "elm");
			lReq.put("M", aMethod);
			lReq.put("P1", "job");
			lReq.put("P2", aJID);
			if (aUser != null)
				lReq.put("P3", aUser);
			return lReq;
		} // UsageRequest

	/**
	 * @see ELM_IPlugIn#Process(BGM_TServer, Hashtable)
	 */
	public Object Process(BGM_TServer aServer, Hashtable aParams) throws Exception
	  {
			// Stays TRUE for commands that do their work without setting a result, such as jpupd,
			// jpdel, jpadd, ca, jiset, jidel, jic_s, japplytempl and fdbc.
			Object result = Boolean.TRUE;

			String lCMD = (String)aParams.get("M");

			sLogger.debug(lCMD);

			// Matched case-insensitively and handled before the DB readiness check, so it works
			// even when the DB is not usable. Any failure is printed and TRUE is still returned.
			if ("droptables".equalsIgnoreCase(lCMD))
			  {
					try
					  {
							iDB.DropTables();
						} // try 
					catch (Throwable t)
					  {
							t.printStackTrace();
						} // catch
					return Boolean.TRUE;
				} // droptables

			// Readiness is read once per call. The four commands that follow answer with a neutral
			// value when the DB is not ready; every command in the final else branch throws
			// instead.
			boolean lDBIsOK = iDB.IsOK();

			if ("ij".equals(lCMD))
			  {
					if (!iFLJELic || !lDBIsOK)
					  {
							// An unlicensed or DB-less ij returns a Vector holding just FALSE, not
							// a bare Boolean.
							Vector lRes = new Vector(2);
							lRes.addElement(Boolean.FALSE);
							return lRes;
						} // 

					BG_TURL lJobTURL = (BG_TURL)aParams.get("P1");
					// P2 gets no default, unlike P3 and P4, so callers must always send it or the
					// unboxing below fails.
					Boolean lFix = (Boolean)aParams.get("P2");
					Boolean lRepair = (Boolean)aParams.get("P3");
					Boolean lSharedJob = (Boolean)aParams.get("P4");

					if (lRepair == null)
						lRepair = Boolean.FALSE; // safety first
					if (lSharedJob == null)
						lSharedJob = Boolean.TRUE; // hu, this may be the safer

					// The three flags are unboxed here, after the null defaults have been applied
					// to P3 and P4.
					result = iJobHandler.InsideJob( lJobTURL, lFix.booleanValue(),
							                            lRepair.booleanValue(),
						                              lSharedJob.booleanValue());
				} // InsideJob
			else
		  if ("ifoj".equals(lCMD))
		    {
		    if (!iFLJELic || !lDBIsOK)
		      {
			    return "";
		      }

		    BG_TURL lJobTURL = (BG_TURL)aParams.get("P1");
		    // ifoj answers with the folder id, or with "" when the URL belongs to no job folder or
		    // the command cannot run.
		    String lFolderId = iDB.IsFolderOfJob( lJobTURL);

		    result = (( lFolderId != null) ? lFolderId : "");
		    
		    } // ifoj
			else
		  if ("lsjn".equals(lCMD))
				// searches for jobs w/ url=<param> ;)
			  {
					if (!iFLJELic || !lDBIsOK)
					  {
							return null;
						} // 

					BG_TURL lJobTURL = (BG_TURL)aParams.get("P1");
					// lsjn asks for every match with both flags off, while cj below caps the
					// result at 10 with both flags on.
					result = iDB.ContainsJob( lJobTURL, Integer.MAX_VALUE, false, false);
				} // ContainsJob
			else if ("cj".equals(lCMD))
			  {
					if (!iFLJELic || !lDBIsOK)
					  {
							return null;
						} // 

					BG_TURL lJobTURL = (BG_TURL)aParams.get("P1");
					result = iDB.ContainsJob( lJobTURL, 10, true, true);
				} // ContainsJob verbose & similar only
			else
			  {
					// Every remaining command needs a ready DB; a caller gets this exception
					// instead of a neutral value.
					if (!lDBIsOK)
						throw new Exception("ElemServer-DB not ready.");

					if ("jtg".equals(lCMD)) // jobtickets get
					  {
							if (!iFLJELic)
								return null;

							String lJobID = (String)aParams.get("P1");
							Object lObj = aParams.get("P2");
							BG_TURL lJobURL = null;
							// P2 is optional. Anything other than a BG_TURL, including null, is
							// passed on as a null URL.
							if (lObj instanceof BG_TURL)
								lJobURL = (BG_TURL)lObj; 

							result = iJTHandler.GetJobTickets( lJobID, lJobURL);
						} // jtg
					else if ("jtl".equals(lCMD)) // jobtickets load (+state)
					  {
							if (!iFLJELic)
								return null;

							String lJobID = (String)aParams.get("P1");
							String lJobTicketName = (String)aParams.get("P2");

							result = iJTHandler.LoadJobTicket( lJobID, lJobTicketName);
						} // jtl
					else if ("jtag".equals(lCMD)) // jobtickets get attributes only, and w/o touching the state
					  {
							// jtag and j1tag skip the licence check, so attribute reads work
							// without the JobFlex licence.
							String lJobTicketURN = (String)aParams.get("P1");

							result = iJTHandler.GetJobTicketAttributes( lJobTicketURN);
						} // jtag
					else if ("j1tag".equals(lCMD)) // get attributes of 1 ticket only !
					  {
							String lJobTicketFolDir = (String)aParams.get("P1");
							String lTicketName = (String)aParams.get("P2");

							result = iJTHandler.Get1JobTicketAttributes( lJobTicketFolDir, lTicketName);
						} // j1tag
					else if ("jts".equals(lCMD)) // jobtickets save
					  {
							if (!iFLJELic)
								return Boolean.FALSE;

							String lJobID = (String)aParams.get("P1");
							String lJobTicketName = (String)aParams.get("P2");
							AT_TTicket lTicket = (AT_TTicket)aParams.get("P3");

							// The handler's boolean becomes one of the shared Boolean constants so
							// it can be returned as an Object over RPC.
							result = (iJTHandler.SaveJobTicket( lJobID, lJobTicketName, lTicket)) ? Boolean.TRUE : Boolean.FALSE;
						} // jts
					else if ("jtd".equals(lCMD)) // jobtickets delete
					  {
							if (!iFLJELic)
								return Boolean.FALSE;

							String lJobID = (String)aParams.get("P1");
							String lJobTicketName = (String)aParams.get("P2");

							result = (iJTHandler.DeleteJobTicket( lJobID, lJobTicketName)) ? Boolean.TRUE : Boolean.FALSE;
						} // jtd
					else if ("jtr".equals(lCMD)) // jobtickets rename
					  {
							if (!iFLJELic)
								return Boolean.FALSE;

							String lJobID = (String)aParams.get("P1");
							String lJobTicketOldName = (String)aParams.get("P2");
							String lJobTicketNewName = (String)aParams.get("P3");

							result = (iJTHandler.RenameJobTicket( lJobID, lJobTicketOldName, lJobTicketNewName)) ? Boolean.TRUE : Boolean.FALSE;
						} // jtr
					else if ("jtc".equals(lCMD)) // jobtickets copy
					  {
							// The destination comes first (P1, P2) and the source second (P3, P4).
							// Like jtag, this command has no licence check.
							String lDstJobID = (String)aParams.get("P1");
							String lDstJobTicketName = (String)aParams.get("P2");
							String lSrcJobID = (String)aParams.get("P3");
							String lSrcJobTicketName = (String)aParams.get("P4");

							result = (iJTHandler.CopyJobTicket( lDstJobID, lDstJobTicketName, lSrcJobID, lSrcJobTicketName)) ? Boolean.TRUE : Boolean.FALSE;
						} // jtc
					else if ("jcrea".equals(lCMD))
					  { // job create

							if (!iFLJELic)
								return null;

							J_TJobWrapper lNewJob = (J_TJobWrapper)aParams.get("P1");
							Boolean lOnlyTry = (Boolean)aParams.get("P2");
							String lDestinationCat = (String)aParams.get("P3");
							Vector lTicketsVec = (Vector)aParams.get("P4");

							result = iJobHandler.CreateJob( lNewJob, lOnlyTry, lDestinationCat, lTicketsVec, true);
						} // jcrea
					else if ("rsj".equals(lCMD))
					  { // resurrect job from its /jobconfig/job.bin

							if (!iFLJELic)
								return null;

							// Resurrects the job from the folder at P1 into category P2, passing
							// along the optional wrapper from P3.
							BG_TURL lFolderURL = (BG_TURL)aParams.get("P1");
							String lCatId = (String)aParams.get("P2");
							J_TJobWrapper lJobW = (J_TJobWrapper)aParams.get("P3");

								result = iJobHandler.ResurrectJob( lFolderURL, lCatId, lJobW);
					  } // rsj
					else if ("rsj_cpp".equals(lCMD))
					  { // resurrect job from its /jobconfig/job.bin

							if (!iFLJELic)
								return null;

							BG_TURL lFolderURL = (BG_TURL)aParams.get("P1");
							String lCatId = (String)aParams.get("P2");
							// Passes a null wrapper. The result becomes a Hashtable through
							// ToDict, or an empty Hashtable when nothing was resurrected, so the
							// C++ caller never receives null.
							J_TJobWrapper lJobW = iJobHandler.ResurrectJob( lFolderURL, lCatId, null);

							result = (lJobW != null) ? lJobW.ToDict() : new Hashtable(2);
					  } // rsj_cpp
					else if ("jinfo".equals(lCMD))
					  {
							if (!iFLJELic)
								return null;

							String lJobID = (String)aParams.get("P1");

								result = iJobHandler.GetJobInfo( lJobID);
					  } // jinfo
					else if ("gjbn".equals(lCMD))
					  {
							if (!iFLJELic)
								return null;

							// Looks up the job by the name in P1; like jinfo, it returns null when
							// unlicensed.
							result = iJobHandler.GetJobByName( (String)aParams.get("P1"));
					  } // gjbn
					else if ("switchj".equals(lCMD))
					  {
							if (!iFLJELic)
								return null;

							// P1 the job to release (null: none), P2 the job to open, P3 the user:
							// the use marks are set as ELM_TProxy's unuse and use requests set them
							String lOldJID = (String)aParams.get("P1");
							// The job to open.
							String lNewJID = (String)aParams.get("P2");
							String lUsr = (String)aParams.get("P3");
							// The old job is released first, even when the new job later turns out
							// to be unknown. Going through iFW.Process sends the request down the
							// same path a client's request would take.
							if (lOldJID != null)
								iFW.Process( aServer, UsageRequest( "unuse", lOldJID, lUsr));
							result = iJobHandler.GetJobInfo( lNewJID);
							// A "use" mark is set only when the new job was found; otherwise
							// switchj returns null and the new job stays unmarked.
							if (result != null)
								iFW.Process( aServer, UsageRequest( "use", lNewJID, lUsr));
					  } // switchj
					else if ("jinfobycloudid".equals(lCMD))
					{
					    // No licence check, unlike jinfo.
					    result = iJobHandler.GetJobInfoByCloudId((String)aParams.get("P1"));
					} // jinfobycloudid
					else if ("jdel".equals(lCMD))
					  {
							if (!iFLJELic)
								return Boolean.FALSE;

							String lJobID = (String)aParams.get("P1");
							Vector lVec = (Vector)aParams.get("P2");
							// P2 must be a non-null Vector. toArray into a Boolean[] throws
							// ArrayStoreException if any element is not a Boolean.
							Boolean[] lParams = new Boolean[lVec.size()];
							lVec.toArray( lParams);
							result = (iJobHandler.DeleteJob( lJobID, lParams)) ? Boolean.TRUE : Boolean.FALSE;
					  } // jdel
					else if ("jrel".equals(lCMD))
					  { // job relocate
							if (!iFLJELic)
								return Boolean.FALSE;

							String lJobID = (String)aParams.get("P1");
							BG_TURL lColDir = (BG_TURL)aParams.get("P2");
							// P3 and P4 are unboxed directly, so both must be present.
							boolean lPreserveSubPath = ((Boolean)aParams.get("P3")).booleanValue();
							boolean lNewUID = ((Boolean)aParams.get("P4")).booleanValue();

							result = (iJobHandler.ReLocateJob( lJobID, lColDir, lPreserveSubPath, lNewUID)) ? Boolean.TRUE : Boolean.FALSE;

					  } // jrel
					else if ("jdem".equals(lCMD))
					  { // job demote
							if (!iFLJELic)
								return Boolean.FALSE;

							String lJobID = (String)aParams.get("P1");
								// Unlike most job commands, no extra flags come from the request;
								// the second argument is fixed to true.
								result = (iJobHandler.DemoteJob( lJobID, true)) ? Boolean.TRUE : Boolean.FALSE;

					  } // jdem
					else if ("jarch".equals(lCMD))
					  { // job archive
							if (!iFLJELic)
								return Boolean.FALSE;

							String lJobID = (String)aParams.get("P1");
							String lPW = (String)aParams.get("P2");

							result = (iJobHandler.ArchiveJob( lJobID, lPW)) ? Boolean.TRUE : Boolean.FALSE;
					  } // jarch
					else if ("gstinfo".equals(lCMD))
					  { // get streamed info, returns a Hashtable
						  // A static framework call that reads streamed info from the job config
						  // directory at P1. It has no licence check.
						  result = ELM_TFW.GetStreamedInfoFromJobConfigDir((BG_TURL)aParams.get("P1"),
						                                                   (String)aParams.get("P2"));
					  } // gstinfo
					else if ("japplytempl".equals(lCMD))
					  { // apply template job
							if (!iFLJELic)
								return Boolean.FALSE;

							String lTemplJobID = (String)aParams.get("P1");
							String lJobID = (String)aParams.get("P2");
							Vector lVec = (Vector)aParams.get("P3");
						  // The result stays TRUE whatever ApplyTemplJob does, unless it throws.
						  iJobHandler.ApplyTemplJob( lTemplJobID, lJobID, lVec);
					  } // japplytempl
					else if ("jupd".equals(lCMD))
					  { // job update
							// An unlicensed update is reported as Integer -1 rather than null or
							// FALSE.
							if (!iFLJELic)
								return new Integer(-1);

							String lJobID = (String)aParams.get("P1");
							Hashtable lUpdates = (Hashtable)aParams.get("P2");

							// Only an explicit Boolean.FALSE suppresses the server event. An
							// absent P3 (null) or any other value fires it, so {P3=null} gives
							// true.
							boolean lFireSrvEvent = (!Boolean.FALSE.equals( aParams.get("P3")));

							result = iJobHandler.UpdateJob( lJobID, lUpdates, lFireSrvEvent);
					  } // jupd
					else if ("jsetinvited".equals(lCMD))
					  { // job set invited users
							String jobID = (String)aParams.get("P1");
							List invitedUsers = (List)aParams.get("P2");
							// No licence check; the List in P2 is handed to the handler unchanged.
							result = iJobHandler.setJobInvited(jobID, invitedUsers);
					  } // jsetinvited
					else if ("juncloudify".equals(lCMD))
					  { // job uncloudify
							String jobID = (String)aParams.get("P1");
							String targetContainer = (String)aParams.get("P2");
							// No licence check; P2 names the target container.
							result = iJobHandler.Uncloudify(jobID, targetContainer);
					  } // juncloudify
					else if ("jqs".equals(lCMD)) 
					  // job query start: setup filter set, get back a "handle" (qid) and
					  // count
					  {
							if (!iFLJELic)
							  {
									// Unlicensed callers get [-1, 0], matching the
									// handle-and-count shape of a real start reply, so they can
									// read both elements without a special case.
									Vector lRet = new Vector(3);
									lRet.addElement(new Integer(-1));
									lRet.addElement(new Integer(0));
									return lRet;
								} // 
							DB_TFilterSet lFS = (DB_TFilterSet)aParams.get("P1");
							Vector lRows = (Vector)aParams.get("P2");

							// retrieve client id to register this query.
							BGM_IClientConnection cnx = aServer.ClientConnectionOf(aParams);

							// The client connection id is registered with the query, which is why
							// the server must be non-null here.
							result = iDB.JQueryStart( lFS, lRows, cnx.GetID());

					  } // jqs
					else
				  if ("jqg".equals(lCMD))
					  { // job query get (id, row offset, count)
							Vector lGot;
							if (!iFLJELic)
							  {
									// Unlicensed callers get an empty Vector, which still passes
									// through the P4 conversion below.
									lGot = new Vector(1);
							  } // 
							else
							  {
									Integer lQID = (Integer)aParams.get("P1");
									Integer lOffset = (Integer)aParams.get("P2");
									Integer lCount = (Integer)aParams.get("P3");

									lGot = iDB.JQuery( lQID, lOffset, lCount);
							  } // 

							final Boolean lMustReturnF = (Boolean)aParams.get("P4");

							// With P4 TRUE, each job wrapper is turned into a Hashtable through
							// Lst2JW_cpp. With P4 absent or FALSE, the Vector of wrappers is
							// returned as it is.
							if (lMustReturnF != null && lMustReturnF.booleanValue())
								result = Lst2JW_cpp(lGot); // w/ ToDict()

							else
								result = lGot; // just returning the JWrapper's list over RPC

					  } // jqg
					else if ("jqjcs".equals(lCMD)) 
					  // jobC query start: setup filter set & order by, get back a "handle" (qid) and
					  // count
					  {
							if (!iFLJELic)
							  {
									Vector lRet = new Vector(3);
									lRet.addElement(new Integer(-1));
									lRet.addElement(new Integer(0));
									return lRet;
								} // 
							DB_TFilterSet lFS = (DB_TFilterSet)aParams.get("P1");
							// Unlike jqs, P2 here is an ordering spec, not a list of rows.
							DB_TOrderBy lJS = (DB_TOrderBy)aParams.get("P2");

							// retrieve client id to register this query.
							BGM_IClientConnection cnx = aServer.ClientConnectionOf(aParams);

							result = iDB.JQueryJCStart( lFS, lJS, cnx.GetID());

					  } // jqjcs
					else
				  if ("jqjcg".equals(lCMD))
					  { // job query get (id, row offset, count)
							if (!iFLJELic)
							  {
									// Unlike jqg, jqjcg returns at once when unlicensed and has no
									// conversion option.
									return new Vector(1);
							  } // 
							else
							  {
									Integer lQID = (Integer)aParams.get("P1");
									Integer lOffset = (Integer)aParams.get("P2");
									Integer lCount = (Integer)aParams.get("P3");

									result = iDB.JQueryJC( lQID, lOffset, lCount);
							  } // 

					  } // jqjcg
				  else if ("jqc".equals(lCMD))
					  { // job query close
							if (!iFLJELic)
							  {
									return Boolean.FALSE;
							  } // 
							Integer lQID = (Integer)aParams.get("P1");

							// Closes the query whose handle is in P1.
							result = iDB.JQueryClose( lQID);
					  } // jqc
					else if ("jqa".equals(lCMD)) // job query easy access
					  { // setup filterset & projection set in a single call, get results
							if (!iFLJELic)
							  {
									return new Vector(1);
							  } // 
							DB_TFilterSet lFS = (DB_TFilterSet)aParams.get("P1");
							Vector lRows = (Vector)aParams.get("P2");

							// retrieve client id to register this query.
							BGM_IClientConnection cnx = ((aServer != null) ? aServer.ClientConnectionOf(aParams) : null);
							// Callers may pass a null server; the query then runs with a null
							// client id instead of failing.
							result = iDB.JQueryAll( lFS, lRows, (cnx != null) ? cnx.GetID() : null);

					  } // jqa
					else if ("jqacpp".equals(lCMD)) // job query easy access for c++ clients: returns direvtly 
					                                // vec[ht()]
					  {
							if (!iFLJELic)
							  {
									return new Vector(1);
							  } // 
							DB_TFilterSet lFS = (DB_TFilterSet)aParams.get("P1");
							Vector lRows = (Vector)aParams.get("P2");

							// retrieve client id to register this query.
							BGM_IClientConnection cnx = aServer.ClientConnectionOf(aParams);

							// Same query as jqa, but each wrapper is converted to a Hashtable, and
							// a server is required here.
							result = Lst2JW_cpp( iDB.JQueryAll( lFS, lRows, cnx.GetID()));

					  } // jqacpp
					else if ("jcf".equals(lCMD))
					  { // jobs copy entire FOLDER of files to a new job container
							String lSrcJobId = (String)aParams.get("P1");
							String lDstContainer = (String)aParams.get("P2");
							Boolean lMoveOnly = (Boolean)aParams.get("P3");
							
							// P3 may be null and is passed through as it is.
							result = iJobHandler.CopyJobFiles( lSrcJobId, lDstContainer, lMoveOnly);
					  } // jcf
					else if ("jic_h".equals(lCMD))
					  { // job icon has 
							String lJobId = (String)aParams.get("P1");
							result = (iJobIconHandler.HasJobIcon( lJobId) ? Boolean.TRUE : Boolean.FALSE);
					  } // jic_h
					else if ("jic_g".equals(lCMD)) // job icon retrieve blob data
					  {
							String lJobId = (String)aParams.get("P1");
							byte[] lB2Tx = iJobIconHandler.GetJobIcon( lJobId);

							// A missing icon comes back as the BG_TAnyNull singleton instead of
							// null; otherwise the bytes are wrapped in a BG_TDataBlock.
							result = ((lB2Tx == null) ? (Object)BG_TAnyNull.sInstance : (Object)new BG_TDataBlock(lB2Tx));
					  } // jic_g
					else if ("jic_c".equals(lCMD)) // job icon candidate check (+set if null, +returns icon-file to use)
					  {
							String lJobId = (String)aParams.get("P1");
							BG_TURL lIconCandidate = (BG_TURL)aParams.get("P2");
							
							Boolean lForce = (Boolean) aParams.get("P3");

							// P3 may be null and is handed over unchanged.
							boolean lSet = iJobIconHandler.SetJobIconCandidate( lJobId, lIconCandidate, lForce);
							if (lSet)
								iJobHandler.FireJobIconSet( lJobId);
							result = (lSet ? Boolean.TRUE : Boolean.FALSE);
					  } // jic_c
					else if ("jic_s".equals(lCMD)) // job icon save buffer
					  {
							byte[] lBufSaved = null;
							String lJobId = (String)aParams.get("P1");
							Object lTemp = aParams.get("P2");
							if (lTemp instanceof BG_TDataBlock)
							  {
									BG_TDataBlock dblock = (BG_TDataBlock)lTemp; 
									lBufSaved = dblock.GetData();
									
								} // in case of a null buffer...
							
							// If P2 is not a BG_TDataBlock, for example null, the icon is set with
							// a null buffer. The icon-set event fires in both cases.
							iJobIconHandler.SetJobIcon( lJobId, lBufSaved);
							iJobHandler.FireJobIconSet( lJobId);
							
					  } // jic_s
				  else if ("jpget".equals(lCMD) || "jpgetcpp".equals(lCMD)) // job param's get per
					                                                          // job
					  {
							Vector lJPs;
							if (!iFLJELic)
							  {
									lJPs = new Vector(1);
							  } // 
							else
							  {
									String lJobID = (String)aParams.get("P1");
									Short lUsageVal = (Short)aParams.get("P2");
									if (lUsageVal == null)
										lUsageVal = J_TProxy.sJPAll;
									lJPs = iJobParamHandler.GetJobParams( lJobID, lUsageVal.shortValue());
								} // 
							if ("jpget".equals(lCMD))
								result = lJPs; // via RPC returning a list of JPs.
							else 
								result = Lst2JP_cpp( lJPs); // returning an array of
							// arrays to a c+ clien
					  } // jpget
					else if ("jpget1".equals(lCMD)) // jp getquick single param of a Job
							                                                                  // by
					                                                                      // name
					  {
							String lJobID = (String)aParams.get("P1");
							String lName = (String)aParams.get("P2");
							// No licence check; returns the single param named P2 of job P1.
							result = iJobParamHandler.Get1JobParam( lJobID, lName);
					  } // jpget1
					else if ("jpgetn".equals(lCMD)) // get job param NAMES only
					  {
							Vector lJPs;
							if (!iFLJELic)
							  {
									lJPs = new Vector(1);
							  } // 
							else
							  {
									String lJobID = (String)aParams.get("P1");
									Short lUsageVal = (Short)aParams.get("P2");
									if (lUsageVal == null)
										lUsageVal = J_TProxy.sJPAll;
									lJPs = iJobParamHandler.GetJobParamNames( lJobID, lUsageVal.shortValue());
								} // 

							result = lJPs;
					  } // jpgetn
					else if ("jpupd".equals(lCMD))
					  { // job param update
							List lJPs = (List)aParams.get("P1");
							// List2JP turns a null list into a null array, which is passed on to
							// the handler.
							iJobParamHandler.UpdJobParams( List2JP( lJPs));
					  } // jpupd
					else if ("jpdel".equals(lCMD))
					  { // job param delete
							List lJPs = (List)aParams.get("P1");
							iJobParamHandler.DelJobParams( List2JP( lJPs));
					  } // jpdel
					else if ("jpadd".equals(lCMD))
					  { // job param add
							// Of the three param-edit commands, only add checks the licence.
							if (!iFLJELic)
								return Boolean.FALSE;
							List lJPs = (List)aParams.get("P1");
							iJobParamHandler.AddJobParams( List2JP( lJPs));
					  } // jpadd
					else if ("jprepl".equals(lCMD))
					  { // job param replace
							// only produces sensible results performed on 1 folder or
							// all folders
							String lFolderId = (String)aParams.get("P1");
							String lName = (String)aParams.get("P2");
							List lJPs = (List)aParams.get("P3");

							int lDeleted = iJobParamHandler.ReplJobParams( lFolderId, lName, List2JP( lJPs));
							// The inserted count is the size of the incoming list, not a figure
							// from the handler. For example, replacing 5 stored params with 3
							// gives [5, 3] when the handler reports 5 deleted.
							int lInserted = ((lJPs != null) ? lJPs.size() : 0);

							Vector lInformation = new Vector(3);
							lInformation.addElement(new Integer(lDeleted));
							lInformation.addElement(new Integer(lInserted));
							result = lInformation;
					  } // jprepl
					else if ("jiget".equals(lCMD)) // job ink's get
					  {
							if (!iFLJELic)
							  {
									return new Vector(1);
							  } 
							String lJobId = (String)aParams.get("P1");
							result = iJobInkHandler.GetJobInks( lJobId);
					  } // jiget
					else if ("jiset".equals(lCMD)) // job ink's set
					  {
							String lJobId = (String)aParams.get("P1");
							Vector lJIs = (Vector)aParams.get("P2");

							J_TJobWrapper lJob = iJobHandler.GetJobInfo( lJobId);
							// Vec2JInk copies the Vector into a typed array, so any element that
							// is not a J_TInkWrapper raises ArrayStoreException.
							iJobInkHandler.SetJobInks( lJobId, Vec2JInk( lJIs));

					  } // jiset
					else if ("jidel".equals(lCMD)) // job ink's delete all
					  {
							String lJobId = (String)aParams.get("P1");
							J_TJobWrapper lJob = iJobHandler.GetJobInfo( lJobId);
							iJobInkHandler.DelJobInks( lJobId);
					  } // jidel
					else if ("jigetcpp".equals(lCMD)) // job ink's get for c++
					  {
							String lJobId = (String)aParams.get("P1");
							// Unlike jiget, there is no licence check here; each ink is converted
							// with AsDict.
							result = Lst2JInk_cpp( iJobInkHandler.GetJobInks( lJobId)); // returns
							// vec[ht()]
					  } // jigetcpp
					else if ("storejdf".equals(lCMD)) // store a JDF-InlineFile to
							                                                                // folderdi
					  { // store job-jdf
							String lJobID = (String)aParams.get("P1");
							String lJDFLocalName = (String)aParams.get("P2");
							BG_TDataBlock lJDFBlock = (BG_TDataBlock)aParams.get("P3");
							Boolean lNoOverwrite = (Boolean)aParams.get("P4");

							// P3 must be a non-null BG_TDataBlock, because its raw bytes are read
							// here. P4 may be null.
							result = iJobHandler.StoreJobJDF( lJobID, lJDFLocalName, lJDFBlock.GetData(),
									lNoOverwrite);
					  } // storejdf
					else if ("ccrea".equals(lCMD))
					  { // customer create
							J_TCustomerWrapper lNewCustomer = (J_TCustomerWrapper)aParams.get("P1");
							result = iCustomerHandler.CreateCustomer( lNewCustomer);
					  } // ccrea
					else if ("cinfo".equals(lCMD))
					  { // customer info query for dynamic stuff
							String lCustomerID = (String)aParams.get("P1");
							result = iCustomerHandler.GetCustomerInfo( lCustomerID);
					  } // cinfo
				  else if ("cinfovcid".equals(lCMD))
				    { // customer info query for dynamic stuff
				      result = iCustomerHandler.GetCustomerInfoViaCloudId((String)aParams.get("P1"));
				    } // cinfovcid
				  else if ("cdel".equals(lCMD))
					  { // customer delete
							String lCustomerID = (String)aParams.get("P1");
							result = (iCustomerHandler.DeleteCustomer( lCustomerID)) ? Boolean.TRUE : Boolean.FALSE;
					  } // cdel
					else if ("cupd".equals(lCMD)) // customer update
					  {
							String lCustomerID = (String)aParams.get("P1");
							Hashtable lUpdates = (Hashtable)aParams.get("P2");
							// The handler's int is boxed into an Integer for the RPC reply.
							result = new Integer( iCustomerHandler.UpdateCustomer( lCustomerID, lUpdates));
					  } // cupd
					else if ("cqs".equals(lCMD)) // customer query start: setup filter set
					                                                  // & projection set,
					  // get back a "handle" (qid) and count
					  {
							DB_TFilterSet lFS = (DB_TFilterSet)aParams.get("P1");
							Vector lRows = (Vector)aParams.get("P2");

							// retrieve client id to register this query.
							BGM_IClientConnection cnx = aServer.ClientConnectionOf(aParams);

							// Like jqs, this needs a server so it can register the client
							// connection id with the query.
							result = iDB.CQueryStart( lFS, lRows, cnx.GetID());
					  } // cqs
					else if ("cqg".equals(lCMD))
					  { // customer query get code(id, row offset, count)
							Integer lQID = (Integer)aParams.get("P1");
							Integer lOffset = (Integer)aParams.get("P2");
							Integer lCount = (Integer)aParams.get("P3");

							result = iDB.CQuery( lQID, lOffset, lCount);
					  } // cqg
					else if ("cqf".equals(lCMD))
					  { // customer query find code (id, customerid)
							// case insensitive
							Integer lQID = (Integer)aParams.get("P1");
							String lCustomerID = (String)aParams.get("P2");

							result = iDB.CQueryFind( lQID, lCustomerID);
					  } // cqf
					else
				  if ("cqc".equals(lCMD))
					  { // customer query close code (id)
							Integer lQID = (Integer)aParams.get("P1");
							result = iDB.CQueryClose( lQID);
					  } // cqc
					else if ("ocrea".equals(lCMD)) // order create
					  {
							J_TOrderWrapper lNewOrder = (J_TOrderWrapper)aParams.get("P1");
							// Order commands run regardless of the JobFlex licence.
							result = iOrderHandler.CreateOrder( lNewOrder);
					  } // ocrea
					else if ("oinfo".equals(lCMD)) // order info
					  {
							String lOrderID = (String)aParams.get("P1");
							result = iOrderHandler.GetOrderInfo( lOrderID);
					  } // oinfo
					else if ("odel".equals(lCMD)) // order delete
					  {
							String lOrderID = (String)aParams.get("P1");
							result = (iOrderHandler.DeleteOrder( lOrderID)) ? Boolean.TRUE : Boolean.FALSE;
					  } // odel
					else if ("oupd".equals(lCMD))
					  { // order update
							String lOrderID = (String)aParams.get("P1");
							Hashtable lUpdates = (Hashtable)aParams.get("P2");
							// The handler's int is boxed into an Integer for the RPC reply.
							result = new Integer( iOrderHandler.UpdateOrder( lOrderID, lUpdates));
					  } // oupd
					else if ("oqs".equals(lCMD)) 
					  // order query start: setup filter set & projection set,
					  // get back a "handle" (qid) and count
					  {
							DB_TFilterSet lFS = (DB_TFilterSet)aParams.get("P1");
							Vector lRows = (Vector)aParams.get("P2");

							// retrieve client id to register this query.
							BGM_IClientConnection cnx = aServer.ClientConnectionOf(aParams);

							// Registers the query under the caller's connection id, like jqs and
							// cqs.
							result = iDB.OQueryStart( lFS, lRows, cnx.GetID());
					  } // oqs
					else if ("oqg".equals(lCMD)) 
					  // order query get code(id, row offset, count)
					  {
							Integer lQID = (Integer)aParams.get("P1");
							Integer lOffset = (Integer)aParams.get("P2");
							Integer lCount = (Integer)aParams.get("P3");

							result = iDB.OQuery( lQID, lOffset, lCount);
					  } // oqg
					else if ("oqc".equals(lCMD)) 
					  // order query close code (id)
					  {
							Integer lQID = (Integer)aParams.get("P1");
							result = iDB.OQueryClose( lQID);
					  } // oqc
					else
				  if ("GetJobResourceURL".equals(lCMD)) 
					  // job resources
					  {
							String lJobID = (String)aParams.get("P1");
							String lResourceFiNa = (String)aParams.get("P2");
							// Resolves the URL of the resource file P2 inside job P1.
							result = iJobHandler.GetResourceURL( lJobID, lResourceFiNa);
					  } // GetJobResourceURL
					else
				  if ("jci".equals(lCMD))
					  { // col-infos
							// The col-info commands return the DB's column descriptions for each
							// table kind and take no parameters.
							result = iDB.JobColInfo();
					  } // jci
					else
				  if ("oci".equals(lCMD))
					  {
							result = iDB.OrdColInfo();
					  } // oci
					else
				  if ("jpci".equals(lCMD))
					  {
							result = iDB.JobParamColInfo();
					  } // jpci
					else if ("cuci".equals(lCMD)) // customers col-infos
					  {
							result = iDB.CusColInfo();
					  } // cuci
					else if ("cci".equals(lCMD)) // categorie col-infos
					  {
							result = iDB.CatColInfo();
					  } // cci
				  else if ("inkci".equals(lCMD)) // ink col-infos
				    {
				      result = iDB.InkColInfo();
				    } // inkci
				  else if ("lci".equals(lCMD)) // location col-infos
				    {
				      result = iDB.LocColInfo();
				    } // lci
					else
				  if ("cga".equals(lCMD)) 
					  // cat "get id" "get whole" >> get all in category "this"
					  {
							String lCatId = (String)aParams.get("P1");
							// Returns all categories under the category id in P1.
							result = iCatHandler.GetCategories( lCatId);
					  } // cga
					else
				  if ("cg".equals(lCMD)) // cat "get id" "get name" >> get
					                      {
							String lCatId = (String)aParams.get("P1");
							String lCatName = (String)aParams.get("P2");
							result = iCatHandler.GetCategory( lCatId, lCatName);
					  } // cg
					else
				  if ("ca".equals(lCMD)) // cat add
					  {
							J_TCatWrapper lCat = (J_TCatWrapper)aParams.get("P1");
							// The result stays TRUE; adding a category reports no outcome of its
							// own.
							iCatHandler.AddCategory( lCat);
					  } // ca
					else
				  if ("cd".equals(lCMD)) // cat delete
					  {
							J_TCatWrapper lCat = (J_TCatWrapper)aParams.get("P1");
							result = (iCatHandler.DelCategory( lCat)) ? Boolean.TRUE : Boolean.FALSE;
					  } // cd
					else
				  if ("ll".equals(lCMD)) // locations list, a page from P1 to P2
					  {
							// P1 and P2 are unboxed directly, so both page bounds must be present.
							result = iDB.ListLocations( ((Integer)aParams.get("P1")).intValue(),
							                            ((Integer)aParams.get("P2")).intValue());
					  } // ll
					else
				  if ("al".equals(lCMD)) // location add
					  {
							J_TLocationWrapper lLoc = (J_TLocationWrapper)aParams.get("P1");
							result = iDB.AddLocation( lLoc) ? Boolean.TRUE : Boolean.FALSE;
							// The location-created event is broadcast only when the DB insert
							// succeeded; the event carries the wrapper under "Location".
							if (Boolean.TRUE.equals( result))
								iFW.BroadcastEvent( iFW.CreateEvent( J_IIF.sLocationCreated, "Location", lLoc));
					  } // al
					else
				  if ("dl".equals(lCMD)) // location delete
					  {
							String lLoc = (String)aParams.get("P1");
							result = iDB.DeleteLocation( lLoc) ? Boolean.TRUE : Boolean.FALSE;
							// The removal event carries the location id string, not a wrapper.
							if (Boolean.TRUE.equals( result))
								iFW.BroadcastEvent( iFW.CreateEvent( J_IIF.sLocationRemoved, "Location", lLoc));
					  } // dl
					else
				  if ("CD".equals(lCMD))
					  {
							// The match is case-sensitive, so this upper-case "CD" is a separate
							// command from the category delete "cd". It does nothing and returns
							// TRUE.
							result = Boolean.TRUE;
					  } // CD
					else
				  if ("RestoreCriticalData".equals(lCMD))
					  {
							Object pval = aParams.get("P1");
							// P1 must be a String naming what to restore. Any other value,
							// including null, is logged and answered with FALSE.
							if (pval instanceof String)
								result = RestoreCriticalData( (String)pval, aParams.get("P2"));

							else
							  {
									sLogger.debug(lCMD + ":not for me");
									result = Boolean.FALSE;
								} // 
					  } // RestoreCriticalData
					else
				  if ("SaveCriticalData".equals(lCMD))
					  {
							sLogger.warn(lCMD + ":not implemented");
							result = Boolean.FALSE;
					  } // SaveCriticalData
					// C++ ----------------------------------------------------------------------------
					else
				  if ("jpaddcpp".equals(lCMD))
					  { // job param add, get cpp params as leg
					  // the caster MUST pass a vec[vec<jp>] !
							Vector lJPs = (Vector)aParams.get("P1");
							try
							  {
									// JP_cpp2Vec skips entries whose name cannot be read. Any
									// other conversion or add failure is logged and reported as
									// FALSE instead of an exception.
									iJobParamHandler.AddJobParams( JP_cpp2Vec( lJPs));
									result = Boolean.TRUE;
								} // try
							catch (Exception x)
							  {
									sLogger.error("", x);
									result = Boolean.FALSE;
								} // catch
					  } // jpaddcpp
					else
				  if ("jpupdcpp".equals(lCMD))
					  { // job param update
					  // the caster MUST pass a vec[vec<jp>] !
							Vector lJPs = (Vector)aParams.get("P1");
							try
							  {
									iJobParamHandler.UpdJobParams( JP_cpp2Vec( lJPs));
									result = Boolean.TRUE;
								} // try
							catch (Exception x)
							  {
									// Same as jpaddcpp, except that the failure is not logged.
									result = Boolean.FALSE;
								} // catch
					  } // jpupdcpp
					else if ("cdj".equals(lCMD)) // close dangling jobs
					  {
							synchronized (iLockCDJ)
							  {
									// The steps run in this order under the lock: get the handler,
									// iterate every job that passes its filter with writeback
									// enabled, call WhenDone, then collect the URLs of the jobs
									// removed.
									J_TJobHandler.TDanglingJobsHandler lDJH = iJobHandler.GetDanglingJobsHandler();
									iDB.IterateJobs( lDJH, lDJH.GetFilter(), true);
									lDJH.WhenDone();
									result = lDJH.GetRemovedJobUrls();
								} // 
					  } // cdj
					else if ("cgl".equals(lCMD))
					  { // cat get from list: merges the first level text nodes of the given XML
						  String lListOfCatsBuff = (String)aParams.get("P1");
							BG_TURL lTURLOfNamedBuff = (BG_TURL)aParams.get("P2");
							sLogger.debug(lCMD + " handling " + lTURLOfNamedBuff);

							// Collects the first-level text nodes of the XML at P2 and merges them
							// with the list in P1; the result is the merged count as an Integer.
							Vector lCats = (new J_TXMLHandler()).CollectFirstLevelTextNodes( lTURLOfNamedBuff);

							int lMerged = iCatHandler.MergeCategories( lListOfCatsBuff,
									lCats);
							result = new Integer( lMerged);
					  } // cgl
					else if ("listxml".equals(lCMD)) // debugging / testing
					  {
							BG_TURL lTURLOfXMLFile = (BG_TURL)aParams.get("P1");
							sLogger.debug(lCMD + " handling " + lTURLOfXMLFile);
							// Returns the text nodes of the XML file at P1.
							result = (new J_TXMLHandler()).ListXMLTextNodes( lTURLOfXMLFile);
					  } // listxml
					else if ("apjp_cpp".equals(lCMD))
					  { // apply job param
							AT_TTicket lTicketOfPrintPar = (AT_TTicket)aParams.get("P1");
							String lJobID = (String)aParams.get("P2");
							Hashtable lApplyJPResult = null; // default: no JP
						  // JP_TSys is initialized lazily with the config server proxy, on first
						  // use by apjp_cpp or jpdefs_cpp.
						  if (!JP_TSys.IsInitialized())
						    JP_TSys.Initialize( iFW.GetCFSProxy());
						
							// Params are applied only when the ticket has some applicable param
							// and the job has at least one stored param; otherwise lApplyJPResult
							// stays null.
							if (JP_TSys.IsSomeJobParamApplicable( lTicketOfPrintPar))
							  {
									Vector lErsatzJPs = iJobParamHandler.GetJobParams( lJobID);
									// returning an empty vector is ok
									if (lErsatzJPs != null && lErsatzJPs.size() > 0)
									  {
											lApplyJPResult = JP_TSys.ApplyJobParameters( lTicketOfPrintPar,
												List2JP( lErsatzJPs), true);

											if (lApplyJPResult != null)
											  {
													// need to ersetz the modified arraylists by vectors
													Iterator il = lApplyJPResult.keySet().iterator();
													while (il.hasNext())
													  {
															Object ko = il.next();
															ArrayList l = (ArrayList)lApplyJPResult.get( ko);

															Vector v = new Vector( l.size() + 1);
															lApplyJPResult.put( ko, v);

															for (int i = 0; i < l.size(); i++)
															  {
																	ArrayList l2 = (ArrayList)l.get( i);

																	Vector v2 = new Vector( 2);
																	v2.addElement( ((J_TJobParamWrapper)l2.get( 0)).AsArray());
																	v2.addElement( l2.get( 1));

																	v.addElement( v2);
																} // for
														} // while
												} // != null

										} // size() > 0
								  } // IsSomeJPApp
							// The reply is an empty Vector when nothing was applied, or [ticket,
							// converted map] otherwise; the ticket is the same object that was
							// passed to ApplyJobParameters.
							Vector res0 = new Vector( 2);
							if (lApplyJPResult != null)
							  {
									res0.addElement( lTicketOfPrintPar); // ampdended
									res0.addElement( lApplyJPResult); // 
								} // 
							result = res0;
					  } // apjp_cpp
					else if ("jpdefs_cpp".equals(lCMD))
					  { // return JP defs as a HT
					    if (!JP_TSys.IsInitialized())
					      JP_TSys.Initialize( iFW.GetCFSProxy());
					    // Returns directly, so the trailing "done" debug log is skipped, as it is
					    // for every early return.
					    return JP_TSys.GetJobParameterDefinitionsPerAction();
					  } // jpdefs_cpp
				  else if ("jinfo_cpp".equals(lCMD)) // job info wrapped as HT instead
					                                                            // of JW
					                                                                              // instance (cpp)
					  {
							if (!iFLJELic)
								return sEmptyHt;

							String lJobID = (String)aParams.get("P1");

							J_TJobWrapper lJob = iJobHandler.GetJobInfo( lJobID);

							// An unknown job yields the shared empty table instead of null.
							result = (lJob == null) ? sEmptyHt : (Object)lJob.ToDict();

					  } // jinfo_cpp
					else if ("jcrea_cpp".equals(lCMD))
					  { // job create, then open by C++ client (wrapped
							// parameterset+returning jobid only)

							if (!iFLJELic)
								return "";

							Hashtable lNewJobHT = (Hashtable)aParams.get("P1");
							// P2 is unboxed directly and must be present; the job is created with
							// no destination category and no tickets.
							boolean lOnlyTry = ((Boolean)aParams.get("P2")).booleanValue();
							J_TJobWrapper lNewJob = new J_TJobWrapper();
							lNewJob.FromDict( lNewJobHT);
							// Returns whatever CreateJob returns; an unlicensed call gets ""
							// instead.
							result = iJobHandler.CreateJob( lNewJob, lOnlyTry, null, null, true);
					  } // jcrea_cpp
					else if ("cinfo_cpp".equals(lCMD))
					  { // customer info query for dynamic stuff wrapped as HT
							// instead of JW-instance
							String lCustomerID = (String)aParams.get("P1");
							J_TCustomerWrapper lCust = iCustomerHandler.GetCustomerInfo( lCustomerID);

							// An unknown customer yields the shared empty table; there is no
							// licence check.
							result = (lCust == null) ? sEmptyHt : (Object)lCust.ToDict();
					  } // cinfo_cpp
					else
				  if ("creloc".equals(lCMD)) 
					  // container relocate simple
					  {
							BG_TURL lCurrURL = (BG_TURL)aParams.get("P1");

							BG_TURL lNewURL = (BG_TURL)aParams.get("P2");

							// Host and share name are compared case-insensitively. For example,
							// moving from \\srv\a to \\SRV\A counts as the same place and throws.
							if (lCurrURL.GetHost().equalsIgnoreCase( lNewURL.GetHost())
									&& lCurrURL.GetShareName().equalsIgnoreCase( lNewURL.GetShareName()))
								throw new Exception("No actual relocation specified");

							int lMoved = iJobHandler.ContainerRelocated( lCurrURL, lNewURL);
							result = new Integer( lMoved);
					  } // creloc
					else
				  if ("creloc2".equals(lCMD)) // calls both the usual and the deep
					                                                                  // relocation for data in ACS/DB
					  {
							BG_TURL lCurrURL = (BG_TURL)aParams.get("P1");
							BG_TURL lNewURL = (BG_TURL)aParams.get("P2");
							// creloc2 skips the same-location check. It updates the DB first and
							// the fileserver tree in the config server second, so a failure in the
							// second step leaves the DB already moved.
							int lMoved = iJobHandler.ContainerRelocated( lCurrURL, lNewURL);

							RelocateContainerInfo( lCurrURL, lNewURL);
							result = new Integer( lMoved);
					  } // creloc2
					else
				  if ("IterateJobs".equals(lCMD)) 
					  // iterate jobs FROM -INSIDE WITH THE SERVER-DOMAIN-
					  {
							Boolean lWriteback = (Boolean)aParams.get("P1");
							Observer lObserver = (Observer)aParams.get("P2");
							DB_TFilterSet lFS = (DB_TFilterSet)aParams.get("P3");
							// Without an observer nothing happens and the result stays TRUE; with
							// one, P1 must be non-null for the unboxing.
							if (lObserver != null)
							  {
									iDB.IterateJobs( lObserver, lFS, lWriteback.booleanValue());
								} // 
					  } // IterateJobs
					else if ( "ScopeSNSelJobURL".equals( lCMD) || "ScopeSNScript".equals( lCMD))
					{
					  // The current script handler is injected before every resolve, so the
					  // ScopeSN handler always uses the one this plug-in holds at that moment.
					  iScopeSNHandler.InjectScriptHandler( iScriptHandler);
					  result = iScopeSNHandler.Resolve( lCMD, aParams);					  
					} // SelJobURL
					else if ("prepcpjob".equals(lCMD))
					{
					  // TRUE when the job was found and had a container URL, FALSE otherwise.
					  result = PrepCpJob( (String)aParams.get("P1")) ? Boolean.TRUE : Boolean.FALSE;
					} // prepcpjob
					else if ("fdbc".equals(lCMD)) // flush DB caches: cats/customers!
					  {
							sLogger.info("Flushing DB caches...");
							iCatHandler.ResetCache();
							iCustomerHandler.ResetCache();
							// After both caches are reset, an internal event named after the
							// command is broadcast with no payload.
							iFW.BroadcastInternalEvent( iFW.CreateEvent( lCMD, null, null));
						}
					else
				  if ("debug".equals(lCMD))// debugging "higher level
					                  {
							String lParam = (String)aParams.get("P1");
							// P1 must be non-null; topics are matched case-insensitively, and
							// anything unknown gets a plain text answer.
							if (lParam.equalsIgnoreCase("db"))
							  {
									result = iDB.GetDebugInfo();
								} // 
							else if (lParam.equalsIgnoreCase("ij"))
								result = iJobHandler.GetDebugInfo( lParam);

							else
								result = "J_TPlugin:Unknown topic";
					  } // debug
					else if("existsjdfsmartnamejps".equals(lCMD))
					  {
				      result = iDB.ExistsjdfsmartnameJPs();					    
					    
					  } // existsjdfsmartnamejps
					else
				  if ("testing".equals(lCMD))// debugging "higher level
					  {
							result = iDB.Testing();
					  } // testing
					else
				  if (lCMD.equals("DoTest1"))// debugging "higher level
					  {
						  String lCreateOrUpdate = (String)aParams.get("P1");
						  // Parameters arrive as strings; missing ones default to 30 and 10000000,
						  // and a non-numeric value throws NumberFormatException.
						  int lCreate = (lCreateOrUpdate != null) ? Integer.parseInt(lCreateOrUpdate) : 30; 

						  String lSeed = (String)aParams.get("P2");
						  int lSeedI = (lSeed != null) ? Integer.parseInt(lSeed) : 10000000;
						  
						  iDB.DoTest1( lCreate, lSeedI);

					  } // DoTest1
					else
				    throw new Exception("Que? " + lCMD);

			  } // DBOK
			// Any command not matched above reaches the "Que?" exception, so this line runs only
			// for recognized commands that did not return early.
			sLogger.debug(lCMD + " done");
			return result;

		} // Process

	// ===========================================================================

	private Boolean RestoreCriticalData(String aWhat, Object aUrl)
	  throws Exception
	  {
			// aWhat is matched case-insensitively. The method returns TRUE for every outcome,
			// including an unreadable file or an unrelated aWhat; only exceptions from the restore
			// itself reach the caller.
			if (aWhat.equalsIgnoreCase("jobfolders") || aWhat.equalsIgnoreCase( "templates"))
			  {
					BG_TURL lURL = (BG_TURL)aUrl;
					// The restore reads from the local file path behind the URL, so the file must
					// be reachable from this server.
					File lAbsFNa = new File( lURL.LocalName());
					if (lAbsFNa.exists() && lAbsFNa.canRead())
					  {
							if (aWhat.equalsIgnoreCase( "jobfolders"))
							  {
									// The target category is prepared before the restore runs.
									PrepareCategory( "IMPORT12_JF");
									// create a default category named "IMPORT12_JF"
									// if missing
									iJobHandler.RestoreJobFoldersFrom12( lAbsFNa);
								} // 
							else
							  {
									PrepareCategory( "Template Job");
									// create a default category named "Template Job"
									// if missing
									iJobHandler.RestoreTemplatesFrom12( lAbsFNa);
								} // 
						} // 
					else
					  {
							try
							  {
									// getCanonicalPath can throw an IOException; the empty catch
									// keeps a failed warning from turning into a failed restore.
									sLogger.warn("RCD:" + aWhat + ":cannot read :" + lAbsFNa.getCanonicalPath());
								} // try
							catch (Exception x) {
							} // catch
						} // 
				} // 
			else
				sLogger.warn("RCD:not for me");

			return Boolean.TRUE;

		} // RestoreCriticalData

	private void PrepareCategory(String aCatId)
	  {
			// Any Throwable from AddCategory is ignored, so PrepareCategory never aborts the
			// restore that follows it.
			try
			  {
					J_TCatWrapper catW = new J_TCatWrapper();
					catW.setCatId( aCatId);
					iCatHandler.AddCategory( catW);
				} // 
			catch (Throwable x)
			{
			}
		} // PrepareCategory

	// ===========================================================================

	private static J_TJobParamWrapper[] List2JP(List aJPs)
	  {
			// A null list gives a null array rather than an empty one.
			J_TJobParamWrapper[] lJPs = null;
			if (aJPs != null)
			  {
					// The typed target array makes toArray throw ArrayStoreException when an
					// element is not a J_TJobParamWrapper.
					lJPs = (J_TJobParamWrapper[])aJPs.toArray( new J_TJobParamWrapper[aJPs.size()]);
				} // 

			return lJPs;
		} // List2JP

	private static J_TInkWrapper[] Vec2JInk(Vector aJIs)
	  {
			// The array is sized exactly to the Vector; copyInto throws ArrayStoreException for
			// any element that is not a J_TInkWrapper.
			J_TInkWrapper[] lJIs = new J_TInkWrapper[aJIs.size()];
			aJIs.copyInto( lJIs);

			return lJIs;
		} // Vec2JInk

	private static Vector Lst2JP_cpp(AbstractList aJPs)
	  {
			Vector lJPs = new Vector( aJPs.size());
			synchronized (lJPs)
			  {
					for (Iterator lJPI = aJPs.iterator(); lJPI.hasNext();)
					  {
							J_TJobParamWrapper lJP = (J_TJobParamWrapper)lJPI.next();
							// The input order is kept; each param becomes its array form through
							// AsArray.
							lJPs.addElement( lJP.AsArray());
						} // while lJPs
				} // synch

			return lJPs;
		} // Lst2JP_cpp

	/**
	 * C++ ONLY
	 */
	private static Vector Lst2JW_cpp(AbstractList aJWs)
	  {
			Vector lJPs = new Vector( aJWs.size() + 1); // INT(+1*R)+1
			synchronized (lJPs)
			  {
					for (Iterator lJPI = aJWs.iterator(); lJPI.hasNext();)
					  {
							J_TJobWrapper lJW = (J_TJobWrapper)lJPI.next();
							// Each job wrapper becomes a Hashtable through ToDict, in list order.
							lJPs.addElement( lJW.ToDict());
						} // while aJWs
				} // synch

			return lJPs;
		} // Lst2JW_cpp

	/**
	 * C++ ONLY
	 */
	private static Vector Lst2JInk_cpp(AbstractList aJWs)
	  {
			Vector lJIs = new Vector( aJWs.size() + 1); // INT(+1*R)+1
			synchronized (lJIs)
			  {
					for (Iterator lJPI = aJWs.iterator(); lJPI.hasNext();)
					  {
							J_TInkWrapper lJW = (J_TInkWrapper)lJPI.next();
							// Each ink becomes a Hashtable through AsDict, in list order.
							lJIs.addElement( lJW.AsDict());
						} // while aJWs
				} // synch

			return lJIs;
		} // Lst2JInk_cpp

	/**
	 * C++ ONLY
	 */
	private static J_TJobParamWrapper[] JP_cpp2Vec(Vector aJP_cpp)
	  {
			// Each input element must be a Vector laid out as [name, type, task name, value, job
			// id, created date string].
			ArrayList lWrapped = new ArrayList( 1 + aJP_cpp.size());
			for (Iterator lJPI = aJP_cpp.iterator(); lJPI.hasNext();)
			  {
				  J_TJobParamWrapper lJPWrap = new J_TJobParamWrapper();
					Vector lJP = (Vector)lJPI.next();
					String lTmpStr;
					try
					  {
					    lTmpStr = (String)lJP.elementAt(0);
					  	lJPWrap.setName(lTmpStr);
					  } 
					catch (Throwable x)
					  {
					    // A missing or non-String name is logged and that entry is skipped; the
					    // rest of the list is still converted.
					    sLogger.error(x.getMessage());
					    continue;
					  } 
					
					// Elements 1 to 4 are not guarded. A missing index or a non-String value
					// throws out of the method, and jpaddcpp and jpupdcpp turn that into FALSE.
					lJPWrap.setType((String)lJP.elementAt(1));
					lJPWrap.setTaskName((String)lJP.elementAt(2));
					lJPWrap.setValue((String)lJP.elementAt(3));
					lJPWrap.setJID((String)lJP.elementAt(4));
					try
					  {
					    // Parsed with the default locale's date format. Any failure, such as a
					    // 5-element vector where elementAt(5) throws, sets the created date to
					    // now.
					    lJPWrap.setCreated(DateFormat.getDateInstance().parse((String)lJP.elementAt( 5)));
					  }
					catch (Throwable ex)
					  {
					    // unparsable date: use now
					    lJPWrap.setCreated(new Date());
					  }
					lWrapped.add( lJPWrap);
					}
			
			// The array holds only the converted entries; for example, 3 inputs with one
			// unreadable name give an array of 2.
			J_TJobParamWrapper[] jps = new J_TJobParamWrapper[lWrapped.size()];
			lWrapped.toArray( jps);

			return jps;
		} // JP_cpp2Vec

	/**
	 * relocates the matching share among the root nodes of the fileserver tree;
	 * shuts the container server down on a hit
	 * 
	 * @param aOldCon
	 * @param aNewCon
	 * @throws Exception
	 */
	private static void RelocateContainerInfo(BG_TURL aOldCon, BG_TURL aNewCon)
	  throws Exception
	  {
			boolean lHit = false;
			// The config server host comes from the bg.server property, defaulting to localhost;
			// PrepCpJob uses the same lookup.
			String lHost = System.getProperty("bg.server", "localhost");
			String lTreeR = "Servers/FileServer/RootNodes";

			CFS_TProxy lP = new CFS_TProxy(lHost);
			// Reads the fileserver root-node subtree from the config server; each child is
			// expected to hold a BG_TURL.
			BG_TTree FSRootNodesSubTree = (BG_TTree)lP.Get( lTreeR);

			String FSSubshareN[] = FSRootNodesSubTree.GetChildrenList();

			// The loop stops at the first hit, so at most one root node is rewritten.
			for (int i = 0; !lHit && i < FSSubshareN.length; i++)
			  {
					BG_TURL lContainerHit = (BG_TURL)FSRootNodesSubTree.GetDataOfChild( FSSubshareN[i],
							47);

					// RelocateShare returns true when it changed the URL, and only then is the
					// updated URL written back under that child's path.
					lHit = lContainerHit.RelocateShare( aOldCon.GetHost(), aNewCon.GetHost(),
							aOldCon.ShareName(), aNewCon.ShareName());
					if (lHit)
						lP.SetAt( lTreeR + "/" + FSSubshareN[i], lContainerHit);

				} // for FSShareN

			// The config connection is closed before the shutdown RPC, whether or not anything was
			// relocated.
			lP.CancelConnection();

			if (lHit)
			  {
					// The container server is shut down only when a root node was actually
					// rewritten.
					BGM_TClient lClient = new BGM_TClient(lHost, "Containerserver");
					lClient.RPC( "Shutdown");
					lClient.CancelConnection();
				} // 

		} // RelocateContainerInfo

	private boolean PrepCpJob(String aJobId)
	  throws Exception
	  {
	    boolean lRet = false;
			// Returns false without writing anything when the job is unknown or has no container
			// URL.
			J_TJobWrapper lJob = iJobHandler.GetJobInfo( aJobId);
			if (lJob != null)
			  {
					BG_TURL lJobURL = lJob.getUrl(); // job container!
					if (lJobURL != null)
					  {
							// The job record goes into job.bin first, the file that "rsj"
							// resurrects jobs from; params, inks, the preview, milestones and
							// other backups follow into the same directory.
							ELM_TFW.Stream2JobConfigDir( lJobURL, "job.bin", lJob);

							iJobParamHandler.StreamAllJobParams( aJobId, lJobURL);

							iJobInkHandler.StreamAllJobInks( aJobId, lJobURL);

							byte[] lPreview = iJobIconHandler.GetJobIcon( aJobId);
							if (lPreview != null)
							  {
									ELM_TFW.Stream2JobConfigDir( lJobURL, "jobprvw.bin",
											new BG_TDataBlock( lPreview));
								} // 

							if (iMSHandler != null)
							  {
							    iMSHandler.StreamAllMilestones( aJobId, lJobURL);
							  } // 

							if (iProductCollaborator != null)
							  {
									try
									  {
											// A failing product backup is only logged, so the
											// remaining steps still run; a print-run backup
											// failure below is not caught and ends the method with
											// an exception.
											iProductCollaborator.JobBackup( aJobId, lJobURL);
										} // try
									catch (Throwable x)
									  {
											sLogger.warn("",x);
										} // catch
								}

              if (iPrintRunHandler != null)
                {
                  iPrintRunHandler.BackupPrintRun( aJobId, lJobURL);
								} // 
							if (sPrepCpJobFTData)
								try
								  {
										// Only when job.ft.stream is greater than 0, the JBoss
										// data for the job is backed up into jobft.bin next to
										// job.bin; failures are logged and ignored.
										new JBoss_TProxy(System.getProperty("bg.server", "localhost")).backupJob( aJobId, new BG_TURL(
												lJobURL, "jobft.bin"));
									} // try
								catch (Throwable x)
								  {
										sLogger.warn("", x);
									} // 
							// true means every step was attempted, including those whose failures
							// were only logged.
							lRet = true;
					  } // lJobURL

			} // LJob

		 return lRet;
		} // PrepCpJob

  } // J_TPlugIn
