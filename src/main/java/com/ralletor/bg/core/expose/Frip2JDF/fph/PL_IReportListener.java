package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

//@[Javadoc]@vv
//@[File] The PL_IReportListener interface is the callback for generated reports.
//@^^
public interface PL_IReportListener{
  //@[Technical Requirements]@vv
  // Each listener must implement the method WhenReportGenerated.
  //^^
  
  //@[Usage]@vv
  // WhenReportGenerated is called when a report has been generated.
  //^^
  public void WhenReportGenerated (BG_TURL templateUrl, String ticket,
                                   BG_TTree instance, BG_TURL valueUrl);
  
  /**
   * Merge queue setup resource path. The sMP codes that follow are case-sensitive strings:
   * sMPReadyForCutting has two characters, all others have one.
   */
  public final static String sResource1 = "Resources/PilotPlus/MergeQueueSetup" ;
  public final static String sMPSubmitted = "S";
  public final static String sMPExposed = "E";
  public final static String sMPCut = "C";
  public final static String sMPJobDone = "J";
  public final static String sMPReadyForCutting = "rc";



}
