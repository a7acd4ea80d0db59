/*
 * Loads job-parameter definitions once from a configuration proxy, keeps them as all, barcode-only
 * and non-barcode arrays, and maps each task instance key to the names of definitions whose task
 * pattern matches it. Callers walk a ticket chain. For each ticket that uses job parameters, they
 * pick the supplied parameter wrappers whose names are mapped to its task and pass each value to a
 * ticket context that a factory creates per task name. The results are gathered in a table keyed
 * by task name, which can be printed afterwards. All state is static, so Initialize must run
 * before any lookup; until then lookups return null or fail.
 */
package com.ralletor.bg.core.server.gen.jp;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance holds one definition's strings as read from configuration, and only Initialize
 * creates instances through the private constructor.
 */
public class JP_TSys
{
//----------------- basic kinds
public final static Short sJPDAll = (short) 1;
/**
 * Selector values for GetJobParamDefs(Short): 1 selects all definitions, 2 barcode only, 3 all but
 * barcode.
 */
public final static Short sJPDBCs = (short) 2;
public final static Short sJPDAllExcBCs = (short) 3;
//----------------- basic attribute names
private final static String sBarCodeName    = "BarCode";
/**
 * Configuration paths read by Initialize: the definitions tree, the task instance keys that task
 * patterns are matched against, and the action-to-class bindings for ticket contexts.
 */
private final static String sResJP          = "Resources/JobParameters";
private final static String sTasks         = "Tasks/Instances";
private final static String sTContxs  = "Tools/TicketContext";
/**
 * Child names read inside each definition subtree; a missing name child falls back to the
 * subtree's own key.
 */
private final static String sJPLoc  = "loc";
private final static String sJPNam  = "name";
private final static String sJPTsk  = "task";
private final static String sJPTyp  = "type";
private final static String sJPPan  = "panel";
private final static String sJPTCN  = "tcname";
private final static String sJPHndr  = "hndr";
//----------------- jp definitions
private static JP_TSys[] sJPDSysAll;
/**
 * Split of sJPDSysAll by isBarCode, so each definition lands in exactly one of these two arrays.
 */
private static JP_TSys[] sJPDSysBCs;
private static JP_TSys[] sJPDSysAllExcBCs;
//----------------- all jp names per action
private static Hashtable sJPDsPerAction;
/**
 * Copy of sJPDsPerAction with Vector values; it is built on the first request and never rebuilt.
 */
private static Hashtable sJPDsPerAction_cpp;
//----------------- ArrayList is not usable on C++ so
//                            we construct this only when asked for it
//----------------- An internal ticketcontext factory
//                            to create instances
private static AT_TTicketContextFactory sTCFactory;
//----------------- attributes
private String  iLoc;
private String  iName;
private String  iType;
private String  iTask;
private String  iPanel;
/**
 * Defaults to the name when configuration gives none; this is the key passed to the ticket
 * context's SetParam.
 */
private String  iTCName;
private String  iHndr;
   
private JP_TSys(
  String iLoc,
  String iName,
  String iType,
  String iTask,
  String iPanel,
  String iTCName,
  String iHndr
  )
  {
  this.iLoc = iLoc;
  this.iName = iName;
  this.iType = iType;
  this.iTask = iTask;
  this.iPanel = iPanel;
  this.iTCName = iTCName;
  // A missing tcname falls back to the name, so the context key is set whenever a name is.
  if ( iTCName == null )
    {
    this.iTCName = this.iName;
    }
  this.iHndr = iHndr;
  }  // EO JP_TSys -------------------------------------------------------
   
/**
 * Shows the translated loc key when one is configured, otherwise the raw name.
 */
public String toString()
  { return( this.iLoc != null ? Loc.translate( this.iLoc ) : this.iName ); }  // EO toString -------------------------------------------------------

public String getName()
  { return( this.iName ); }  // EO getName -------------------------------------------------------

public String getType()
  { return( this.iType ); }  // EO getType -------------------------------------------------------

public String getTask()
  { return( this.iTask ); }  // EO getTask -------------------------------------------------------

public String getPanel()
  { return( this.iPanel ); }  // EO getPanel -------------------------------------------------------

public String getTCName()
  { return( this.iTCName ); }  // EO getTCName -------------------------------------------------------

public String getLoc()
  { return( this.iLoc ); }  // EO getLoc -------------------------------------------------------

public String getHndr()
  { return( this.iHndr ); }  // EO getHndr -------------------------------------------------------
   
/**
 * True only for a definition named exactly BarCode, and this decides which split array it joins.
 */
boolean isBarCode()
  { return( sBarCodeName.equals( this.iName ) ); }  // EO isBarCode -------------------------------------------------------

/**
 * Returns the shared array itself, so changes by a caller affect every other caller; it is null
 * before Initialize.
 */
static public JP_TSys[] GetJobParamDefs()
  { return( sJPDSysAll ); }  // EO GetJobParamDefs -------------------------------------------------------

static public JP_TSys[] GetJobParamDefs( Short pDefKind )
  {
  JP_TSys[] lDefs = null;
  // equals compares Short values, so any Short holding 1, 2 or 3 selects an array; null or any
  // other value returns null.
  if ( sJPDAll.equals( pDefKind ) )
    {
    //--------- all jp's
    lDefs = sJPDSysAll;
    }
  else if ( sJPDBCs.equals( pDefKind) )
    {
    //--------- only barcode-based.
    lDefs = sJPDSysBCs;
    }
  else if ( sJPDAllExcBCs.equals( pDefKind) )
    {
    //--------- all but barcode
    lDefs = sJPDSysAllExcBCs;
    }
  return( lDefs );
  }  // EO GetJobParamDefs -------------------------------------------------------

static public JP_TSys GetJobParamDef( String pDef )
  {
  JP_TSys lDef = null;
  if (    pDef     != null
       && sJPDSysAll != null )
    {
    //---------- linear search over the definitions
    for ( int i=0 ; lDef == null && i<sJPDSysAll.length ; i++ )
      {
      if ( pDef.equals( sJPDSysAll[i].iName ) )
        {
        lDef = sJPDSysAll[i];
        }
      }
    }
  return( lDef );
  }  // EO GetJobParamDef -------------------------------------------------------

/**
 * Returns the live list stored in the table for that exact task key, or null when no definition
 * pattern matched the key.
 */
static public ArrayList GetJobParamNamesForAction( String pAction )
  {
  if ( pAction == null )
    {
    return( null );
    }
  if ( sJPDsPerAction == null )
    {
    return( null );
    }
  return( (ArrayList) sJPDsPerAction.get( pAction ) );
  }  // EO GetJobParamNamesForAction -------------------------------------------------------

static public Hashtable GetJobParameterDefinitionsPerAction()
  {
  // The copy is built once, and sJPDsPerAction is only assigned during Initialize, so the two stay
  // in step after a completed Initialize.
  if ( sJPDsPerAction_cpp == null )
    {
    //----------- For C++ we create a Table with vector's out of
    //            the ArrayList's on the fly
    sJPDsPerAction_cpp = new Hashtable();

    for ( Enumeration lEO=sJPDsPerAction.keys();
      lEO.hasMoreElements(); )
      {
      Object lKey = lEO.nextElement();
      Object lObj = sJPDsPerAction.get( lKey );
      // Only ArrayList values are copied into Vectors (capacity one above the size); any other
      // value is put in as it is.
      if ( lObj instanceof ArrayList )
        {
        ArrayList lArr = (ArrayList) lObj;
        Vector lVec = new Vector( 1+lArr.size() );
        lVec.addAll( lArr );
        lObj = lVec;
        }
      sJPDsPerAction_cpp.put( lKey, lObj );
      }
    }
  return( sJPDsPerAction_cpp );
  }  // EO GetJobParameterDefinitionsPerAction -------------------------------------------------------

static public boolean IsSomeJobParamApplicable( AT_TTicket pTicket )
  {
  //---------- Walk over the Ticket-chain and see if there's
  //           an action with corresponding jp's
  //------------------------------------------------------------
  boolean lBool = false;
  // The walk stops at the first ticket that uses job parameters and whose task has mapped names,
  // or when NextStep finds no next ticket.
  for ( AT_TTicket lT = pTicket;
    lT != null && !lBool ;
    lT = NextStep( lT ) )
    {
    if ( lT.IsUseJP() )
      {
      if (    ( GetJobParamNamesForAction( lT.TaskName() ) ) != null )
        {
        lBool = true;
        }
      }
    }
  return( lBool );
  }  // EO IsSomeJobParamApplicable -------------------------------------------------------

static public Hashtable ApplyJobParameters(
  AT_TTicket pFirstTicket,
  J_TJobParamWrapper[] pParams,
  boolean pFollowChain )
  {
  // Stays null when nothing applies, so callers get null both for null input and for a chain where
  // no parameter matched.
  Hashtable lErrsPErr = null;
  if ( pFirstTicket == null )
    {
    return( lErrsPErr );
    }
  if ( pParams == null )
    {
    return( lErrsPErr );
    }
  for ( AT_TTicket lT = pFirstTicket;
    lT != null ;
    lT = NextStep( lT ) )
    {
    if ( lT.IsUseJP() )
      {
      ArrayList lNames = 
        GetJobParamNamesForAction( lT.TaskName() );
      if ( lNames != null )
        {
        //------------ Collect the jp's that apply to this action
        //             and register the results of setting them
        //             for later retrieval.
        //------------------------------------------------------------
        ArrayList lErrsPParams =
          GetJobParametersToApply( lNames, pParams );
        // A task with mapped names but no matching supplied wrapper gets no entry in the result.
        if ( lErrsPParams != null )
          {
          if ( lErrsPErr == null )
            {
            lErrsPErr = new Hashtable( 5 );
            }
          //---------- a new ArrayList for this tickettype
          ArrayList lErrsArr = new ArrayList( lErrsPParams.size() + 1 );
          // Keyed by task name, so two tickets in the chain with the same task use one key, and
          // the later ticket's list replaces the earlier one.
          lErrsPErr.put( lT.TaskName(), lErrsArr );

          // A new context is requested for each ticket; when none comes back, the empty list stays
          // in the result and only a console message records it.
          AT_ITicketContext lTC =
            GetTicketContext( lT.TaskName() );
          if ( lTC != null )
            {
            //--------- signal the ticketcontext on which ticket
            //          we are working.
            //----------------------------------------
            lTC.SetTicket( lT );
            for ( int i=0 ; i< lErrsPParams.size(); i++ )
              {
              J_TJobParamWrapper lW =
                (J_TJobParamWrapper) lErrsPParams.get( i );

              JP_TSys lJP = GetJobParamDef( lW.getName() );
              Hashtable lTabJPErr = lTC.SetParam(
                lJP.getTCName(), lW.getValue() );
              // Each entry is a two-element list, the wrapper and then the table returned by
              // SetParam, which PrAppliedJobParameters reads back by type.
              ArrayList lErrPair = new ArrayList( 2 );
              lErrsArr.add( lErrPair );
              lErrPair.add( lW );
              lErrPair.add( lTabJPErr ); // reports the errors, if any
              } // for-loop over the params
            }
          else
            {
            System.out.println( "ApplyJobParameters:not done:no context for "+lT.TaskName() );
            }
          }
        }
      }
    // With pFollowChain false, only the first ticket is examined, whatever its outcome.
    if ( !pFollowChain )
      {
      break;
      }
    }
  return( lErrsPErr );
  }  // EO ApplyJobParameters -------------------------------------------------------

static public ArrayList GetJobParametersToApply(
  ArrayList pParamNames,
  J_TJobParamWrapper[] pApplicablleParams )
  {
  ArrayList lArr = null;
  if ( pParamNames == null )
    {
    return( null );
    }
  if ( pApplicablleParams == null )
    {
    return( null );
    }
  // Keeps the order of pApplicablleParams and keeps every occurrence, so a wrapper listed twice is
  // applied twice; it returns null, not an empty list, when none match.
  for ( int i=0 ; i<pApplicablleParams.length ; i++ )
    {
    if ( pParamNames.contains( pApplicablleParams[i].getName() ) )
      {
      if ( lArr == null )
        {
        lArr =  new ArrayList( 5 );
        }
      lArr.add( pApplicablleParams[i] );
      }
    }
  return( lArr );
  }  // EO GetJobParametersToApply -------------------------------------------------------

static public void PrAppliedJobParameters( Hashtable pErrorTable )
  {
  // Prints to standard output.
  PrAppliedJobParameters( pErrorTable, System.out );
  }  // EO PrAppliedJobParameters -------------------------------------------------------

static public void PrAppliedJobParameters( Hashtable pErrorTable, PrintStream pPs )
  {
  if ( pErrorTable != null )
    { 
    // Expects the structure built by ApplyJobParameters: task name to a list of
    // wrapper/error-table pairs. Each wrapper's name is printed, then each key of its error table
    // labelled option, and nothing is printed for a null table.
    Iterator lEOkeys=pErrorTable.keySet().iterator();
    pPs.println( "Applied jobparameters" );
    for ( ; lEOkeys.hasNext(); )
      {
      String lTask = (String) lEOkeys.next();
      pPs.println( "  for task:" + lTask );
      ArrayList lArray = (ArrayList) pErrorTable.get( lTask );
      for ( Iterator lItP=lArray.iterator() ; lItP.hasNext() ; )
        {
        ArrayList lErrsArr = (ArrayList) lItP.next();
        for ( Iterator lItErr=lErrsArr.iterator() ; lItErr.hasNext() ; )
          {
          Object lErrObj = lItErr.next();
          // A null error table in a pair fails both instanceof tests and is silently skipped.
          if ( lErrObj instanceof J_TJobParamWrapper )
            {
            pPs.println( "    param:" + ((J_TJobParamWrapper)lErrObj).getName() );
            }
          else if ( lErrObj instanceof Hashtable )
            {
            for ( Enumeration lE=((Hashtable)lErrObj).keys();
              lE.hasMoreElements(); )
              {
              pPs.println( "      option:" + lE.nextElement() );
              }
            } 
          }
        }
      }
    }
  }  // EO PrAppliedJobParameters -------------------------------------------------------

/**
 * Returns null only when no factory exists; otherwise it returns whatever the factory makes for
 * the task name, and ApplyJobParameters treats null as "no context".
 */
static private AT_ITicketContext GetTicketContext( String pTaskname )
  {
  AT_ITicketContext lTC = null;
  if ( sTCFactory == null )
    {
    return( lTC );
    }
  lTC = sTCFactory.NewInstance( pTaskname );
  return( lTC );
  }  // EO GetTicketContext -------------------------------------------------------

/**
 * True after any Initialize call, even one that failed, because the finally block fills in empty
 * arrays.
 */
static public boolean IsInitialized()
  {
  return( sJPDSysAll != null );
  }  // EO IsInitialized -------------------------------------------------------

static public void Initialize(
  CFS_TProxy pProxy )
  {
  // Runs only once; later calls return at once and do not read configuration again.
  if ( sJPDSysAll != null )
    {
    return;
    }
  try
    {
    // Any exception from these reads or casts is printed, and the finally block then leaves empty
    // defaults.
    BG_TTree lTreeJP = (BG_TTree) pProxy.Get( sResJP );
    BG_TList lTree   = pProxy.KeysAt( sTasks );
    BG_TTree lTreeTC = (BG_TTree) pProxy.Get( sTContxs );

    String[] lJPDSch = lTreeJP.GetChildrenList();
    ArrayList lPBCJPDs  = new ArrayList( lJPDSch.length + 1 );
    ArrayList lPNOBCJPDs = new ArrayList( lJPDSch.length + 1 );

    if ( lJPDSch != null )
      {
      JP_TSys[] lJPDs = new JP_TSys[ lJPDSch.length ];
      for ( int i=0 ; i<lJPDSch.length ; i++ )
        {
        BG_TTree lTreeJPD = lTreeJP.GetChild( lJPDSch[i] );
        String lJPName = (String) lTreeJPD.GetDataOfChild( sJPNam, 47 );
        if ( lJPName == null )
          {
          // With no name child, the definition's key in the tree becomes its name.
          lJPName = lJPDSch[i];
          }
        lJPDs[i] = new JP_TSys(
          (String) lTreeJPD.GetDataOfChild( sJPLoc, 47 ),
          lJPName,
          (String) lTreeJPD.GetDataOfChild( sJPTyp, 47 ),
          (String) lTreeJPD.GetDataOfChild( sJPTsk, 47 ),
          (String) lTreeJPD.GetDataOfChild( sJPPan, 47 ),
          (String) lTreeJPD.GetDataOfChild( sJPTCN, 47 ),
          (String) lTreeJPD.GetDataOfChild( sJPHndr, 47 )
          );
        if ( lJPDs[i].isBarCode() )
          {
          lPBCJPDs.add( lJPDs[i] );
          }
        else
          {
          lPNOBCJPDs.add( lJPDs[i] );
          }
        }
      //---------- And now the Arrays are built
      sJPDSysAll  = lJPDs;
      sJPDSysBCs  = new JP_TSys[ lPBCJPDs.size() ];
      lPBCJPDs.toArray( sJPDSysBCs );
      sJPDSysAllExcBCs  = new JP_TSys[ lPNOBCJPDs.size() ];
      lPNOBCJPDs.toArray( sJPDSysAllExcBCs );

      //---------- find the jp's for each action
      sJPDsPerAction = ConstructJPsPerAction( lTree, lJPDs );
      sTCFactory = ConstructTicketContextFactory( lTreeTC );
      }
    }
  catch( Throwable e )
    {
    e.printStackTrace();
    }
  finally
    {
    //---------- protect the used variables
    if ( sJPDSysAll == null )
      {
      sJPDSysAll = new JP_TSys[ 0 ];
      }
    if ( sJPDSysBCs == null )
      {
      sJPDSysBCs = new JP_TSys[ 0 ];
      }
    if ( sJPDSysAllExcBCs == null )
      {
      sJPDSysAllExcBCs = new JP_TSys[ 0 ];
      }
    if ( sJPDsPerAction == null )
      {
      sJPDsPerAction = new Hashtable( 5 );
      }
    if ( sTCFactory == null )
      {
      sTCFactory = AT_TTicketContextFactory.GetInstance();
      }
    }
  }  // EO Initialize -------------------------------------------------------

static private Hashtable ConstructJPsPerAction( BG_TList pElist, JP_TSys[] pJPs )
  {
  // Maps each task instance key to the names of every definition with a task pattern matching that
  // key.
  Hashtable lT = new Hashtable( 20 );
  try
    {
    //--------- walk over the jp's and link the correct task to them.
    //          They duplicate the value-array maybe, but that's
    //          not an issue.
    //--------- Using find instead of construct list
    //          each time.
    for ( int i=0 ; i<pJPs.length ; i++ )
      {
      String lTaskName = pJPs[i].getTask();
      if ( lTaskName != null )
        {
        //--------- more tasks possible for this Jp
        //          to avoid duplication of jp-info, we allow ',' in the task-string
        //          Still not 100% bullet-proof but it should be an easy way out.
        String[] lTasks = lTaskName.split( ",", -1 );
        for ( int j=0 ; j<lTasks.length ; j++ )
          {
          // Each part is a full regular expression that must match the whole key; an invalid
          // pattern throws, and the catch ends the whole build, keeping the entries made so far.
          Pattern p = Pattern.compile( lTasks[j] );
          // One Matcher per pattern, reset for each key rather than recreated.
          Matcher m = p.matcher( "" ); // initialize with empty string
          for ( Enumeration lE=pElist.elements();
            lE.hasMoreElements() ; )
            {
            String lKey = (String) lE.nextElement();
            m.reset( lKey );
            if ( m.matches() )
              {
              ArrayList lJPs = (ArrayList) lT.get( lKey );
              if ( lJPs == null )
                {
                lJPs = new ArrayList( 5 );
                lT.put( lKey, lJPs );
                }
              // A definition whose parts both match the same key, as with "A,A", is added twice to
              // that key's list.
              lJPs.add( pJPs[i].getName() );
              }
            }
          }
        }
      }
    }
  catch( Exception e )
    {
    e.printStackTrace();
    }
  return( lT );
  }  // EO ConstructJPsPerAction -------------------------------------------------------

static private AT_TTicketContextFactory ConstructTicketContextFactory(
  BG_TTree pTreeTC )
  {
//---------- get the factory instance and bind each action to its class
//----------------------------------------------------------
  AT_TTicketContextFactory lTCF = AT_TTicketContextFactory.GetInstance();

  try
    {
    // Each child of the tool tree is an action name and its data is the class name bound to it; a
    // failure stops binding the rest but still returns the factory with the bindings added so far.
    String[] lActions = pTreeTC.GetChildrenList();
    for ( int i=0 ; i<lActions.length; i++ )
      {
      String lClsName = (String) pTreeTC.GetDataOfChild(
        lActions[i], 47 );
      lTCF.AddBinding( lActions[i], lClsName );
      }
    }
  catch ( Throwable e )
    {
    e.printStackTrace();
    }
  return( lTCF );
  }  // EO ConstructTicketContextFactory -------------------------------------------------------

static private AT_TTicket NextStep( AT_TTicket pT )
  {
  AT_TTicket lT = null;
  // Follows only the first value enumerated from the chain table. Hashtable order is not
  // specified, so with several entries the next ticket chosen is not fixed. A null or empty chain
  // ends the walk with null.
  Hashtable lTabChain = pT.TicketChain();
  if ( lTabChain == null )
    {
    return( lT );
    }
  //--------- Normally just one step will be stored.
  //            we get the first from the Hashtable then
  //-------------------------------------------------------------
  Enumeration lEtickets = lTabChain.elements();
  if ( lEtickets.hasMoreElements() )
    {
    lT = (AT_TTicket) lEtickets.nextElement();
    }
  return( lT );
  }  // EO NextStep -------------------------------------------------------
   
}
