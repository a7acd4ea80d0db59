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
 Definition of a jobparameter-type.
 This definition holds the translation-key to be resolved before presenting it
 to the user, the type of the value, the tasks it is applicable to, the panel,
 the ticket-context name and the handler.
 */

/*<rawtree>
 * /Resources/JobParameters/<jobparamname>/<leaves>
 * leaves: name loc type task panel tcname hndr
 *</rawtree>*/
public class JP_TSys
{ 
  /**
   * Codes for GetJobParamDefs(Short): 1 gives all definitions, 2 only BarCode, 3 all except
   * BarCode.
   */
  public final static Short sJPDAll          = new Short((short)1) ;
  
  public final static Short sJPDBCs          = new Short((short)2) ;

  public final static Short sJPDAllExcBCs    = new Short((short)3) ;

  private JP_TSys(
                   String   aLoc,
                   String   aNam,
                   String   aTyp,
                   String   aTsk,
                   String   aPnl,
                   String   aTcn,
                   String   aHnr)
  {
    super();
    
    iLoc = aLoc;
    iName = aNam;
    iType = aTyp;
    iTask = aTsk;
    iPanel = aPnl;
    iTCName = aTcn;
    // Without a tcname leaf, the parameter is set in the ticket context under its own name.
    if (iTCName == null)
    {
      iTCName = iName;
    }
    iHndr = aHnr;

  } 
  
  public String toString()
  {
    // Shows the translated loc key, or the plain name when there is no key.
    return iLoc != null ? Loc.translate(iLoc) : iName;
  }
  
  public String getName()
  {
    return iName;
  }
  
  public String getType()
  {
    return iType;
  }
  
  public String getTask()
  {
    return iTask;
  }
  
  public String getPanel()
  {
    return iPanel;
  }
  
  public String getTCName()
  {
    return iTCName;
  }

  public String getLoc()
  {
    return iLoc;
  }

  public String getHndr()
  {
    return iHndr;
  }

  boolean isBarCode()
  {
    // Only the exact, case-sensitive name "BarCode" counts as the barcode parameter.
    return sBarCodeName.equals(iName);
  }

/*<method group="public">
 * <identifier>GetJobParamDefs()</identifier>
 * <synopsis>all definitions</synopsis>
 * <args>
 * <return>reference to the array of jobparamdefs</return>
 * </args>
*******************************************************************************/
  public static JP_TSys[] GetJobParamDefs()
  {
  	// Returns the shared array itself, so changes made by a caller are seen everywhere. It is null
  	// until Initialize has run.
  	return sJPDSysAll;
  }
  /*<method group="public">
   * <identifier>GetJobParamDefs(Short)</identifier>
   * <synopsis>Get list based on code</synopsis>
   * <args>
   * <arg name = "aCd" type="Short">code for wanted list</arg>
   * <return>reference to the array of jobparamdefs or null</return>
   * </args>
  *******************************************************************************/
    public static JP_TSys[] GetJobParamDefs(Short aCd)
    {
      JP_TSys[] lRet = null;
      
      // A null or unknown code gives null.
      if (JP_TSys.sJPDAll.equals(aCd))
        lRet = sJPDSysAll;
      else if (JP_TSys.sJPDBCs.equals(aCd))
        lRet = sJPDSysBCs;
      else if (JP_TSys.sJPDAllExcBCs.equals(aCd))
        lRet = sJPDSysAllExcBCs;
      
      return lRet;
    }
  /*<method group="public">
   * <identifier>GetJobParamDef/1</identifier>
   * <synopsis>Get a definition by name</synopsis>
   * <args>
   * <arg name = "aNm" type="String">name of jobparameter</arg>
   * <return>the definition or null</return>
   * </args>
   * <processing>looks up the definition in the list of all definitions</processing>
  *******************************************************************************/
   public static JP_TSys GetJobParamDef(String aNm)   
   {
     JP_TSys lRet = null;

  	 if (aNm != null && sJPDSysAll != null)
     {
  	   // The first definition with the name wins, so a later duplicate name is never found.
  	   for (int i = 0; lRet == null && i < sJPDSysAll.length; i++)
  	   {
  	     if (aNm.equals(sJPDSysAll[i].iName))
  	     {
  	       lRet = sJPDSysAll[i];
  	     }
  	   }
     }
  	 
  	 return lRet;
   }

   /*<method group = "public">
   * <identifier>GetJobParamNamesForAction</identifier>
   * <synopsis>Get names for specified action</synopsis>
   * <args>
   * <arg name="aA" type="String">action-string</arg>
   * <return>list of jobparameter names or null</return>
   * </args>
   * <processing>looks up the per-action table</processing>
   *****************************************************************************/
    public static ArrayList GetJobParamNamesForAction(String aA)
   {
      ArrayList lRet = null;

      if (aA != null && sJPDsPerAction != null)
      {
        // Keys are task instance names, values lists of jobparameter names.
        lRet = (ArrayList)sJPDsPerAction.get(aA);
      }

      return lRet;
   }
    
  /*<method group="public">
   * <identifier>GetJobParameterDefinitionsPerAction</identifier>
   * <synopsis>Get exposed JPs per action</synopsis>
   * <args>
   * </args>
   * <return>
   * <return>hashtables plus inner vectors</return>
   * </return>
   * <processing>copy the per-action table once, with the lists turned into
   * vectors</processing>
   ****************************************************************************/
    public static Hashtable GetJobParameterDefinitionsPerAction()
    {
    	// Built once on the first call and cached. Needs Initialize to have run, since
    	// sJPDsPerAction is read without a null check.
    	if (sJPDsPerAction_cpp == null)
    	{
    	  sJPDsPerAction_cpp = new Hashtable();
    		Object lKey, lObj;
    		
    		for (Enumeration i = sJPDsPerAction.keys(); i.hasMoreElements();)
    		{
    			lKey = i.nextElement();
    			lObj = sJPDsPerAction.get(lKey);
    			if (lObj instanceof ArrayList)
    			{
    				ArrayList lTmp = (ArrayList)lObj;
    				Vector lNew = new Vector(1 + lTmp.size());
    				lNew.addAll((ArrayList)lObj);
    				lObj = lNew;
    			}
    			sJPDsPerAction_cpp.put(lKey, lObj);
    		}    		
    	}
    	
      return sJPDsPerAction_cpp;
    }

 /*<method group = "public">
   * <identifier>IsSomeJobParamApplicable</identifier>
   * <synopsis>Test a ticket-chain for references</synopsis>
   * <args>
   * <arg name="aA" type="AT_TTicket">ticket-heart</arg>
   * <return>true if any</return>
   * </args>
   * <processing>walk chain, test job if enabled, get names from hash and return if any</processing>
   *****************************************************************************/
    public static boolean IsSomeJobParamApplicable(AT_TTicket aA)
   {
      boolean lRet = false;
      AT_TTicket lSave = aA;
      
      // Follows the chain until the first step that has job parameters enabled and any names
      // defined for its task.
      while (lSave != null && ! lRet)
      {
        if (lSave.IsUseJP())
        {
          // Only checks that names exist for the task, not that any value was supplied.
          lRet = JP_TSys.GetJobParamNamesForAction(lSave.TaskName()) != null;
        }
        lSave = JP_TSys.NextStep(lSave);
      }

      return lRet;
   }
   
  /*<method group = "public">
   * <identifier>ApplyJobParameters</identifier>
   * <synopsis>Apply jobparameters to a ticket-chain</synopsis>
   * <args>
   * <arg name="aA" type="AT_TTicket">ticket-heart</arg>
   * <arg name = "aUseJP" type="J_TJobParamWrapper[]">jp-array per job</arg>
   * <arg name = "aChained" type="boolean">true if chain needs to be walked</arg>
   * <return>per task a list of applied jobparameters with their results, or null</return>
   * </args>
   * <processing>walk chain, find job parms names per task and set them
   * in the ticket context</processing>
   *****************************************************************************/
   public static Hashtable ApplyJobParameters(AT_TTicket aA, J_TJobParamWrapper[] aUseJP, boolean aChained)
   {
     Hashtable lRet = null, lTmp;
     AT_TTicket lCurr;
     ArrayList lNames, lTmpAl, lEntries, lPair;

     if (aA != null && aUseJP != null)
     {
       lCurr = aA;
       while (lCurr != null)
       {
         if (lCurr.IsUseJP())
         {
           lNames = GetJobParamNamesForAction(lCurr.TaskName());
           if (lNames != null)
           {
             lTmpAl = GetJobParametersToApply(lNames, aUseJP);
             if (lTmpAl != null)
             {
               if (lRet == null)
               {
                 lRet = new Hashtable(5);
               }
               lEntries = new ArrayList(1 + lTmpAl.size());
               // A step whose task name already has an entry replaces it. The entry stays empty
               // when no context is found.
               lRet.put(lCurr.TaskName(), lEntries);
               AT_ITicketContext lContext = GetTicketContext(lCurr.TaskName());
               if (lContext != null)
               {
                 // The context is bound to this step's ticket before any parameter is set.
                 lContext.SetTicket(lCurr);
                 J_TJobParamWrapper lTmpJP;
                 JP_TSys lJPDef;
                 for (int i = 0; i < lTmpAl.size(); i++)
                 {
                   lTmpJP = (J_TJobParamWrapper)lTmpAl.get(i);
                   // Never null here: every name in the per-action table comes from a definition
                   // in sJPDSysAll.
                   lJPDef = GetJobParamDef(lTmpJP.getName());
                   lTmp = lContext.SetParam(lJPDef.getTCName(), lTmpJP.getValue());
                   // Each pair is [wrapper, result of SetParam]; PrAppliedJobParameters expects
                   // this shape.
                   lPair = new ArrayList(2);
                   lEntries.add(lPair);
                   lPair.add(lTmpJP);
                   lPair.add(lTmp);
                 }
               }
               else
               {
                 System.out.println("ApplyJobParameters:not done:no context for " + lCurr.TaskName());
               }
             }
           }
         }

         // If not chained, only the first ticket is handled.
         if (aChained)
         {
           lCurr = NextStep(lCurr);
         }
         else
         {
           lCurr = null;
         }
       }
     }

     return lRet;
   }
   
  /*<method group = "public">
   * <identifier>GetJobParametersToApply</identifier>
   * <synopsis>Create a short list of usefull entries</synopsis>
   * <args>
   * <arg name = "aNames" type="ArrayList">names defined for the action</arg>
   * <arg name = "aUseJP" type="J_TJobParamWrapper[]">jp-array per job</arg>
   * <return>list of applicable wrappers in array order or null</return>
   * </args>
   * <processing>walk provided array and test list if item is there</processing>
   *****************************************************************************/
   public static ArrayList GetJobParametersToApply(ArrayList aNames, J_TJobParamWrapper[] aUseJP)
   {
     ArrayList lRet = null;
     
     if (aNames != null && aUseJP != null)
     {
       for (int i = 0; i < aUseJP.length; i++)
       { 
         // The result follows the order of aUseJP, and a name that appears twice there is applied
         // twice.
         if (aNames.contains(aUseJP[i].getName()))
         {
           if (lRet == null)
           {
             lRet = new ArrayList(5);
           }
           lRet.add(aUseJP[i]);
         }
       }
     }
     
     return lRet;
   }

  /*<method group = "public">
   * <identifier>PrAppliedJobParameters</identifier>
   * <synopsis>output the table to stdout</synopsis>
   *****************************************************************************/
   public static void PrAppliedJobParameters(Hashtable aTab)
   {
     PrAppliedJobParameters(aTab, System.out);
   }
  /*<method group = "public">
   * <identifier>PrAppliedJobParameters/1</identifier>
   * <synopsis>output the table acc to stream</synopsis>
   * <args>
   * <arg name="aStrm" type="PrintStream">stream to use</arg>
   *****************************************************************************/
   public static void PrAppliedJobParameters(Hashtable aTab, PrintStream aStrm)
   {
     if (aTab != null)
     {
      Iterator lTaskIt = aTab.keySet().iterator();
      Iterator lTmpIt;
      Object lTmpO;
      Hashtable lTmpOp;
      aStrm.println("Applied jobparameters");
      for(;lTaskIt.hasNext();)
      {
        String lTask = (String)lTaskIt.next();
        aStrm.println("  for task:" + lTask);
        for (lTmpIt = ((ArrayList)aTab.get(lTask)).iterator(); lTmpIt.hasNext();)
        {
          for (Iterator i2 = ((ArrayList)lTmpIt.next()).iterator(); i2.hasNext();)
          {
            lTmpO = i2.next();
            if (lTmpO instanceof J_TJobParamWrapper)
            {
            	String lName = ((J_TJobParamWrapper)lTmpO).getName();
            	aStrm.println("    param:" + lName);
            }
            else if (lTmpO instanceof Hashtable)
            {
            	lTmpOp = (Hashtable)lTmpO;
            	// Only the keys of a SetParam result are printed.
            	for (Enumeration i3 = lTmpOp.keys(); i3.hasMoreElements();)
            	{
            		aStrm.println("      option:" + i3.nextElement());
            	}
            }
          }
        }
      }
     }
   }

  /*<method group = "private">
   * <identifier>GetTicketContext</identifier>
   * <synopsis>return context to action</synopsis>
   * <args>
   * <arg name="aTskNm" type="String">task name</arg>
   * <return>determined context or null</return>
   * </args>
   *****************************************************************************/
   private static AT_ITicketContext GetTicketContext(String aTskNm)
   {
     AT_ITicketContext lRet = null;

     // Before Initialize there is no factory, so no context is returned.
     if (sTCFactory != null)
     {
       lRet = sTCFactory.NewInstance(aTskNm);
     }

     return lRet;
   }

  /*<method group="public">
   * <identifier>IsInitialized</identifier>
   * <synopsis>test state</synopsis>
   * <args></args>
   * <return>true if content is there</return>
   *****************************************************************************/
    public static boolean IsInitialized()
  {
    return sJPDSysAll != null;
  }

  /*<method group="public">
   * <identifier>Initialize</identifier>
   * <synopsis>Set-up from configserver</synopsis>
   * <args>
   * <arg name="aCfsrv" type="CFS_TProxy">ref to cfs</arg>
   * <return></return>
   * </args>
   * <processing>on failure all tables are left empty</processing>
   *****************************************************************************/
   public static void Initialize(CFS_TProxy aCfsrv)
   {
     // Runs only once. The finally block always leaves sJPDSysAll non-null, so a failed setup is
     // never retried and IsInitialized still returns true.
     if (sJPDSysAll == null)
     {
       try
       {
         // All three config reads come before any static is assigned, so a failed read leaves
         // every table at the empty defaults.
         BG_TTree lPressIn = (BG_TTree)aCfsrv.Get(sResJP);
         BG_TList lTskSs = aCfsrv.KeysAt(sTasks);

         BG_TTree lTContxs = (BG_TTree)aCfsrv.Get(sTContxs);

         String[] lKeys = lPressIn.GetChildrenList();
    
         ArrayList lBCs = new ArrayList(1 + lKeys.length);
         ArrayList lExc = new ArrayList(1 + lKeys.length);
         if (lKeys != null)
         {
           JP_TSys[] lWrk = new JP_TSys[lKeys.length];
           BG_TTree lTmp;
           String lTmpNm;
           
           for (int i = 0; i < lKeys.length; i++)
           {
             lTmp = lPressIn.GetChild(lKeys[i]);
             // The name leaf is optional; the tree key is used when it is missing.
             lTmpNm = (String)lTmp.GetDataOfChild(sJPNam, (int)'/');
             if (lTmpNm == null)
             {
             	lTmpNm = lKeys[i];
             }
             lWrk[i] = new JP_TSys((String)lTmp.GetDataOfChild(sJPLoc, (int)'/'),
                                   lTmpNm,
                                   (String)lTmp.GetDataOfChild(sJPTyp, (int)'/'),
                                   (String)lTmp.GetDataOfChild(sJPTsk, (int)'/'),
                                   (String)lTmp.GetDataOfChild(sJPPan, (int)'/'),
                                   (String)lTmp.GetDataOfChild(sJPTCN, (int)'/'),
                                   (String)lTmp.GetDataOfChild(sJPHndr, (int)'/'));
             if (lWrk[i].isBarCode())
             {
              lBCs.add(lWrk[i]);
             }
             else
             {
              lExc.add(lWrk[i]);
             }
            }
            // The statics are assigned only after the loop has finished, so a failing entry leaves
            // none of them set.
            sJPDSysAll = lWrk;
            sJPDSysBCs = new JP_TSys[lBCs.size()];
            lBCs.toArray(sJPDSysBCs);
            sJPDSysAllExcBCs = new JP_TSys[lExc.size()];
            lExc.toArray(sJPDSysAllExcBCs);
            sJPDsPerAction = ConstructJPsPerAction(lTskSs, sJPDSysAll);
            sTCFactory = ConstructTicketContextFactory(lTContxs);
          }
       }
       catch (Throwable e)
       {
         e.printStackTrace();
       }
       finally
       {
        // After this, none of the tables is null, whatever failed.
        if (sJPDSysAll == null)
        {
          sJPDSysAll = new JP_TSys[0];
        }
        if (sJPDSysBCs == null)
        {
          sJPDSysBCs = new JP_TSys[0];
        }
        if (sJPDSysAllExcBCs == null)
        {
          sJPDSysAllExcBCs = new JP_TSys[0];
        }
        if (sJPDsPerAction == null)
        {
          sJPDsPerAction = new Hashtable(5);
        }
        if (sTCFactory == null)
        {
        	// Falls back to the factory instance with no bindings added from configuration.
        	sTCFactory = AT_TTicketContextFactory.GetInstance();
        }
       }
      }
   }

  // Maps each task instance name to the names of the jobparameters whose
  // comma separated task patterns match it.
  private static Hashtable ConstructJPsPerAction(BG_TList aTasks, JP_TSys[] aJPRef)
  {
    Hashtable lHash = new Hashtable(20);
    try
    {
      String lLbl;
      ArrayList lTmp;
      String[] lTsks;
      Matcher lRgx;
      Enumeration lTaNms;

      for (int i = 0; i < aJPRef.length; i++)
      {
        lLbl = aJPRef[i].getTask();
        if (lLbl != null)
        {
        	// Each comma-separated piece is a regular expression, and a task name matches only as
        	// a whole. For example, "Print.*,Proof" matches "Print1" and "Proof" but not
        	// "MyProof". With -1, empty pieces are kept, and an empty piece matches only an empty
        	// name.
        	lTsks = lLbl.split(",", -1);
        	for (int j = 0; j < lTsks.length; j++)
        	{
        		// An invalid pattern throws here. The catch below then ends the whole build, and
        		// only the entries added so far are returned.
        		lRgx = Pattern.compile(lTsks[j]).matcher("");
        		lTaNms = aTasks.elements();
        		while (lTaNms.hasMoreElements())
        	  {
        			lLbl = (String)lTaNms.nextElement();
        			lRgx.reset(lLbl);
        			if (lRgx.matches())
        			{
        				lTmp = (ArrayList)lHash.get(lLbl);
        				if (lTmp == null)
        				{
        					lTmp = new ArrayList(5);
        					lHash.put(lLbl, lTmp);
        				}
        				// If several of a parameter's patterns match the same task, its name is
        				// added once for each match.
        				lTmp.add(aJPRef[i].getName());
        			}
        	    
        		}
        	}
        }
      }
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }

    return lHash;
  }

  private static AT_TTicketContextFactory ConstructTicketContextFactory(BG_TTree aTree)
  {
  	AT_TTicketContextFactory lRet = AT_TTicketContextFactory.GetInstance();
  	
  	try
  	{
  	  // Binds each child of Tools/TicketContext to its leaf data. After a failure, the bindings
  	  // added so far are kept.
  	  String[] lTmp = aTree.GetChildrenList();
  	  
  	  for (int i = 0; i < lTmp.length; i++)
  	  {
  	  	lRet.AddBinding(lTmp[i], (String)aTree.GetDataOfChild(lTmp[i], (int)'/'));
  	  }
  	}
  	catch (Throwable e)
  	{
  		e.printStackTrace();
  	}
  	
  	return lRet;
  }

  /** Follow ticket chains.
   @param aCurr ticket from which to start.
   @return new ticket.
   */
  private static AT_TTicket NextStep (AT_TTicket aCurr)

    {
      AT_TTicket lTmpT = null;
      // Takes an arbitrary element of the chain table, since Hashtable order is not fixed. A null
      // or empty chain gives null and ends the walk.
      Hashtable lStkCrr = aCurr.TicketChain();
      
      if (lStkCrr == null)
        {

        }
      else
        {
          for (Enumeration i = lStkCrr.elements() ; i.hasMoreElements() ;)
            {

              lTmpT = (AT_TTicket)i.nextElement();
              break;
            }
        }

      return lTmpT;
    }

  private        String     iLoc;
  private        String     iName;
  private	       String     iType;
  private        String     iTask;
  private        String     iPanel;
  private        String     iTCName; // ticket-context binding name
  private        String     iHndr;

  /**
   * Null until Initialize; never null after it.
   */
  private static JP_TSys[]  sJPDSysAll,
                            sJPDSysBCs,
                            sJPDSysAllExcBCs;
  private static Hashtable  sJPDsPerAction;
  /**
   * Vector-based copy of sJPDsPerAction, built lazily.
   */
  private static Hashtable  sJPDsPerAction_cpp;
  private static AT_TTicketContextFactory
                            sTCFactory;

  private static final String sBarCodeName = "BarCode";

  private static final String sResJP = "Resources/JobParameters";
  private static final String sTasks = "Tasks/Instances";
  private static final String sTContxs = "Tools/TicketContext";
  private static final String sJPLoc = "loc";
  private static final String sJPNam = "name";
  private static final String sJPTsk = "task";
  private static final String sJPTyp = "type";
  private static final String sJPPan = "panel";
  private static final String sJPTCN = "tcname";
  private static final String sJPHndr = "hndr";

}
