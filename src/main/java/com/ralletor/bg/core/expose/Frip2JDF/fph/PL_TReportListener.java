/*
 * Turns a report-generated event into a workflow task. The report mode selects a config key whose
 * value names a ticket; that ticket is loaded, given the report as its only input plus any job
 * context, and submitted as a task. Every call ends with one info log line naming the action
 * taken, failures included. The proxies must be set before events arrive, and the config proxy is
 * used only when no tree is passed in.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Vector;

import org.apache.log4j.Logger;

public class PL_TReportListener implements PL_IReportListener
{
  private static Logger sLogger = Logger.getLogger (PL_TReportListener.class) ;

  /**
   * Only ticket URLs with this prefix are acted on; the rest of the URL is the ticket name.
   */
  private static final String sActionTicket = "ticket://" ;

  private CFS_TProxy iCFSProxy ;
  private TM_TProxy iTMProxy ;
  private AT_TProxy iATProxy ;
  private J_TProxy iJobProxy ;

  public PL_TReportListener ()
  {
    super () ;
  }

  public void setCFSProxy (CFS_TProxy anArg)
  {
    iCFSProxy = anArg ;
  }

  public void setTMProxy (TM_TProxy anArg)
  {
    iTMProxy = anArg ;
  }

  public void setATProxy (AT_TProxy anArg)
  {
    iATProxy = anArg ;
  }

  public void setJobProxy (J_TProxy anArg)
  {
    iJobProxy = anArg ;
  }

  @Override
  public void WhenReportGenerated (BG_TURL aReport, String aMode, BG_TTree aTree, BG_TURL aJobUrl)
  {
    String anAction = null ;

    try
    {
      String aWhen = null ;
      // Any mode starting with "rc" maps to whenReadyForCutting; a null mode fails at startsWith
      // and is logged as an exception.
      if ("S".equals (aMode))
      {
        aWhen = "whenSubmitted" ;
      }
      else if ("E".equals (aMode))
      {
        aWhen = "whenExposed" ;
      }
      else if ("C".equals (aMode))
      {
        aWhen = "whenCut" ;
      }
      else if ("J".equals (aMode))
      {
        aWhen = "whenJobDone" ;
      }
      else if (aMode.startsWith ("rc"))
      {
        aWhen = "whenReadyForCutting" ;
      }
      if (aWhen != null)
      {
        BG_TTree aTreeToUse = aTree ;
        if (aTreeToUse == null)
        {
          // Reread the config
          aTreeToUse = (BG_TTree)iCFSProxy.Get ("Resources/PilotPlus/MergeQueueSetup") ;
        }
        // An empty or missing value means no action is configured for this event.
        String aTicketUrl = (String)aTreeToUse.GetDataOfChild (aWhen) ;
        if (aTicketUrl != null && aTicketUrl.length () > 0)
        {
          if (aTicketUrl.startsWith (sActionTicket))
          {
            String aTicketName = aTicketUrl.substring (sActionTicket.length ()) ;
            AT_TTicket aTic = iATProxy.Load (aTicketName) ;
            aTic.TicketInfo().put ("FFIQ", "@ADMIN") ;
            // Cleared so the report becomes the ticket's only input.
            aTic.Inputs ().clear () ;
            aTic.Inputs ().addElement (aReport) ; // report triggers ticket
            EnrichTicWithJobInfo (aTic, aJobUrl) ;
            // The two characters after "rc" are skipped and the rest is the source, so mode
            // "rc01Cutter" gives source "Cutter"; a mode of four characters or fewer carries no
            // source.
            if (aMode.startsWith ("rc") && aMode.length () > ("rc".length () + 2))  // mode carries a source
            {
              aTic.SetSourceType ("MP-CUTWF") ;
              aTic.SetSource (aMode.substring ("rc".length () + 2)) ;
            }
            iTMProxy.CreateTask (aTic) ;
            anAction = "launched task for " + aTicketName ;
          }
          else
          {
            anAction = "unsupported url: " + aTicketUrl ;
          }
        }
        else
        {
          anAction = "none (not defined)" ;
        }
      }
      else
      {
        anAction = "unknown mode " + aMode ;
      }
    }
    catch (Throwable th)
    {
      anAction = "Exception occured" ;
      sLogger.error ("Problem launching action for " + aReport.toString2 (), th) ;
    }
    sLogger.info ("Report generated (" + aMode + "), action taken: " + anAction + " on " + aReport.toString2 ()) ;
  }

  /**
   * If Plate report, it may have a jobcontext - add corresponding info in ticket
   */
  private void EnrichTicWithJobInfo (AT_TTicket aTic, BG_TURL aJobUrl)
  {
    // Job fields are cleared first so a loaded ticket keeps no job data from elsewhere; they stay
    // null when no job URL is given, the report is outside a job, or the lookup fails.
    aTic.SetJID (null) ;
    aTic.SetJobFolderURL (null) ;
    aTic.SetJobName (null) ;
    aTic.SetOrderId (null) ;
    aTic.SetSubOrderId (null) ;
    if (aJobUrl != null)
    {
      try
      {
        // Element 0 tells whether the URL lies inside a job; elements 1 to 4 hold job name, JID,
        // order id and job folder, and element 5, when present, holds the sub-order id.
        Vector aV = iJobProxy.InsideJob (aJobUrl, true) ;
        if (Boolean.TRUE.equals (aV.elementAt (0)))
        {
          aTic.SetJobName ((String)aV.elementAt (1)) ;
          aTic.SetJID ((String)aV.elementAt (2)) ;
          aTic.SetOrderId ((String)aV.elementAt (3)) ;
          aTic.SetJobFolderURL ((BG_TURL)aV.elementAt (4)) ;
          if (aV.size () >= 6)
            aTic.SetSubOrderId (aV.elementAt (5)) ;
        }
      }
      catch (Throwable th)
      {
        sLogger.error ("Problem determining possible jobcontext for WF-launching.", th) ;
      }
    }
  }
}
