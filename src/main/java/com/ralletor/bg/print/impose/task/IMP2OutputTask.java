/*
 * Runs an imposition job as a chain of subtasks driven by one sequence ticket. Execute stores the
 * ticket, sets the log level, validates the ticket and creates a per-task temporary output
 * directory under the job directory. It then launches the first sequence ticket as a subtask and,
 * if that ticket's results hold GRI entries, passes them to GRS2OutputLoop. Before the launch,
 * prepareIMP2GRSTicket overwrites paper or tile sizes in that subtask's parameters and keeps the
 * replaced values in fields, which restoreIMP2GRSTicket writes back afterwards, whether the call
 * returned or threw. Scales, rotation, media size, ink remapping, the output loop and ticket
 * upgrading are hooks with neutral defaults here.
 */
package com.ralletor.bg.print.impose.task;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class IMP2OutputTask extends TW_TTask
{
   /**
    * Created on first use in Log2 and reused afterwards; the buffer is emptied at the start of
    * each logged line.
    */
   private SimpleDateFormat iDateFormat = null;
   /**
    * Messages with a level above this are dropped, so at 0 only level-0 messages pass;
    * CalcFlagsFromTicket sets it.
    */
   private int iLogLevel = 0;
   private StringBuffer iBuffer = null;

   /**
    * Values that prepareIMP2GRSTicket replaced in the subtask's parameters, taken from
    * Hashtable.put. They are non-null only between prepare and restore; if a key was absent
    * before, put returns null and restore leaves the new value in place.
    */
   protected BG_TUInt32 iOriginalPaperWidth = null;
   protected BG_TUInt32 iOriginalPaperHeight = null;
   protected BG_TUInt32 iOriginalTileWidth = null;
   protected BG_TUInt32 iOriginalTileHeight = null;

   /**
    * Set at the start of Execute; nearly every other method reads it, so they need Execute to have
    * run first.
    */
   protected AT_TTicket iSequenceTicket;

   //files: note: er is hierarchisch gedacht: output wordt altijd in (sub)directory
   //van input gezet

   protected static final String sTmpGRSDirectory= "tmpgrs";    //idem als grs
   //
   protected static final String sSameDirectory= ".";   //idem als in directory
   protected static final String sParDirectory= "..";  //idem als par directory

   // GRI steps
   protected static final String sGRIResultsKey= "GRI";  //key voor GRI info
   
   // communication with subtask
   protected static final String sASyncMode= "async"; 
   protected static final String sSyncMode= "sync"; 
   
  /**
   * initialize properties and taskid for log
   */
   protected static void Initialize(String aTaskName, String[] aArg) 
   {
      // Passes the caught properties, the task name and the bgm.servername system property to the
      // shared task setup.
      TW_TTask.Init(PropertyCatcher.CatchProperties(aArg),
                    aTaskName,
                    System.getProperty("bgm.servername"),
                    true,
                    60*1000
                   );//end init
   }

   /**
    * Builds one line as TaskID, a colon, an optional day-month-time stamp and the message, then
    * logs the ticket's readable form separately if one is given.
    */
   protected void Log2(int aLevel, boolean aTime, String aMessage, AT_TTicket aTicket) throws Exception
   {
      if (aLevel>iLogLevel){
         return;//geen logging
      }
      if (iDateFormat==null){
         iDateFormat= new SimpleDateFormat("ddMM'-'HH:mm:ss'::'");
      }//end if
      if (iBuffer==null){
         iBuffer= new StringBuffer(400);
      }
      //regel aanmaken voor loggen
      iBuffer.setLength(0);
      iBuffer.append(TaskID()).append(":");
      if (aTime){
         iBuffer.append(iDateFormat.format(new Date()));
      }
      iBuffer.append(aMessage);
      iBuffer.append("\n");
      //eerst naar log
      Log(iBuffer.toString());
      if (aTicket!=null){
         Log(BG_THumanReadableOutputStream.AsString(aTicket)+"\n");
      }//end if
   }//end Log2

   protected void Log2(int aLevel, boolean aTime, String aMessage) throws Exception
   {
      if (aLevel>iLogLevel){
         return;//geen logging
      }
      Log2(aLevel, aTime, aMessage, null);
   }

   /**
    * With debug flag 0 set, the level is the low three bits of the debug level (0 to 7); for
    * example, debug level 13 gives 13&7 = 5. Otherwise it is 0.
    */
   protected void CalcFlagsFromTicket() throws Exception
   {
     // ook voor debugging info
     if (GetDebugFlag((byte)0)) {
        iLogLevel= (int)(GetDebugLevel()&7);
     } else {
        iLogLevel= 0;
     }//end if
   //override with the property task.dbglevel if that's higher
     int lTmp= Integer.getInteger("task.dbglevel", 0).intValue();
      // The task.dbglevel system property can only raise the level, never lower it; the default of
      // 0 leaves it unchanged.
      if (lTmp>iLogLevel){
         iLogLevel= lTmp;
      }//end if
   }//end CalcFlagsFromTicket

 /*
  * Function that sets the output directory from the seq ticket info
  * Will create the temporary created GRS directory for the output of GRI
  */ 
   protected BG_TURL SetupOutputDir() throws Exception
   {
      // The job directory is the parent of the only input, so ValidateInputTicket must have
      // checked the inputs before this runs.
      BG_TURL lJobDirURL= iSequenceTicket.Inputs().elementAt(0).Parent();
      String lStageDir= sTmpGRSDirectory;
      //check dat de jobdir een directory is
      File lJobDirFile= new File(lJobDirURL.LocalName());
      if ((!lJobDirFile.exists())) {
         throw new Exception(getTaskName()+":jobdir non existing");
      }
      if (!lJobDirFile.canRead()) {
         throw new Exception(getTaskName()+":jobdir-cannot read");
      }
      if (!lJobDirFile.canWrite()) {
         throw new Exception(getTaskName()+":jobdir-cannot write");
      }
      //zet eventueel de tmp directory
      File lTmpFile= new File(lJobDirFile, lStageDir);
      if (!lTmpFile.exists()){
         Log2(1, true, "about to make "+lTmpFile.getName());
         if (!lTmpFile.mkdir()){
            throw new Exception(getTaskName()+":tmpdir "+lTmpFile.getAbsolutePath()
                                +":creation failed");
         }//end if
      }//end if
      BG_TURL lTmpURL= new BG_TURL(lJobDirURL, lStageDir);
      //nu de directory voor deze job;
      File lTicketFile= new File(lTmpFile, ShortTaskID());
      if (!lTicketFile.exists()){
         Log2(1, true, "about to make "+lTicketFile.getName());
         if (!lTicketFile.mkdir()){
            throw new Exception(getTaskName()+":tmpdir "+lTicketFile.getAbsolutePath()
                                +":creation failed");
         }//end if
      }//end if
      return new BG_TURL(lTmpURL, ShortTaskID());
   }//end SetupOutputDir
   
   /**
    * Throws at the first failed check and otherwise returns true, so it never returns false.
    */
   protected boolean ValidateInputTicket() throws Exception
   {  if (iSequenceTicket==null){
      // No task name here, because getTaskName reads from this null ticket.
      throw new Exception(":null ticket");
   }
   Vector lVector= iSequenceTicket.Inputs();
   if (lVector.size()!=1){
      throw new Exception(getTaskName()+":Inputs size ?");
   } else{
      if((BG_TURL)lVector.elementAt(0)==null){
         throw new Exception(getTaskName()+":FileSpec null");
      }//end if
   }//end if
   if (iSequenceTicket.Parameters()==null){
      throw new Exception(getTaskName()+":Parameters null");
   }
   Object lObject;
   if ((lObject= iSequenceTicket.SequenceTickets())==null){
      throw new Exception(getTaskName()+":Parameters-Tickets null");
   }
   //type vector;
   if (!(lObject instanceof Vector)){
      throw new Exception(getTaskName()+":Parameters-SequenceTickets-type");
   }
   if (((Vector)lObject).size()<=0){
      throw new Exception(getTaskName()+":Parameters-SequenceTickets-count");
   }
   return true;
   }//end ValidateInputTicket
   //
   /**
    *aMessage is a part of the message producing an exception
    */
   protected AT_TTicket CallSubTask(AT_TTicket aSubTaskTicket,
                                    String aMessage)
           throws Exception
   {
      Log2(0, true, "Creating subtask for " + aSubTaskTicket.TaskName());
      Log2(2, false, "ticket:", aSubTaskTicket);
      AT_TTicket lTicket= LaunchSubTask(aSubTaskTicket);
      int lExitStatus= lTicket.ExecutionStatus();

      Log2(0, true, "Completed LaunchSubTask for " + aSubTaskTicket.TaskName() + " with exitstatus " + lExitStatus);
      Log2(2, false, "When subtask ran, ticket is now as follows:", lTicket);

      // Statuses 0 and 1 hand back the run ticket. Status 3 becomes IMP_ESubTaskEndedWithError,
      // which Execute maps to 2, and status 5 becomes a cancellation. Any other status, say 4 with
      // aMessage "imp", throws "imp:error in chain at <task> : exit status 4".
      switch (lExitStatus) {
         case 0:
            return lTicket;
         case 1:
            return lTicket;
         case 3:
            throw new IMP_ESubTaskEndedWithError(aSubTaskTicket.TaskName());
         case 5:
            throw new TW_ETaskCanceled(getTaskName());
         default:
            throw new Exception(aMessage + ":error in chain at " + aSubTaskTicket.TaskName() + " : exit status " + lExitStatus);

      }
   }

   /**
    * With these defaults, prepareIMP2GRSTicket divides by 1, never swaps tile sizes and, in proof
    * mode, sets zero media sizes.
    */
   public double getVScale() throws Exception
   {
      return 1.0;
   }

   public double getHScale() throws Exception
   {
      return 1.0;
   }

   public int getRotation() throws Exception
   {
      return 0;
   }

   public BG_TUInt32 getMediaWidth() throws Exception
   {
      return null;
   }

   public BG_TUInt32 getMediaHeight() throws Exception
   {
      return null;
   }

   public boolean getScaleToFit() throws Exception
   {
      return false;
   }

   protected AT_TTicket prepareIMP2GRSTicket() throws Exception
   {
      AT_TTicket lTicket = getIMP2GRSTicket();

      // The return value is ignored, so an override must change the ticket in place.
      addInkRemapInfo(lTicket);

      if (isImposeProof()) {
         double hScale = getHScale();
         double vScale = getVScale();
         BG_TUInt32 mediaWidth = getMediaWidth();
         BG_TUInt32 mediaHeight = getMediaHeight();
         // Scale-to-fit zeroes both sizes before scaling. Otherwise each size is divided by its
         // scale when both scales exceed 1e-5, which avoids dividing by zero; the cast truncates,
         // so width 1000 with hScale 3.0 gives 333.
         if ((mediaWidth != null) && (mediaHeight != null)) {
            if (getScaleToFit()) {
               mediaWidth = new BG_TUInt32((long) 0);
               mediaHeight = new BG_TUInt32((long) 0);
            }
            if (hScale > 1.0e-5 && vScale > 1.0e-5) {
               mediaWidth = new BG_TUInt32((long) (mediaWidth.doubleValue() / hScale));
               mediaHeight = new BG_TUInt32((long) (mediaHeight.doubleValue() / vScale));
            }
         }
         else {
            // Zeroes only the missing size and applies no scaling to the other one.
            Log2(1, false, "PaperWidth and/or PaperHeight were found to be null. This may cause problems.");
            if (mediaWidth == null) { mediaWidth = new BG_TUInt32(0L); }
            if (mediaHeight == null) { mediaHeight = new BG_TUInt32(0L); }
         }
         Hashtable params =  lTicket.Parameters();
         // put returns the old size, which is kept so restoreIMP2GRSTicket can put it back.
         iOriginalPaperWidth = (BG_TUInt32) params.put("PaperWidth", mediaWidth);
         iOriginalPaperHeight = (BG_TUInt32) params.put("PaperHeight", mediaHeight);
      }
      else {
         Hashtable params = lTicket.Parameters();
         Boolean tile = (Boolean) params.get("Tile");
         // Tile sizes are changed only when Tile is a Boolean set to true; a missing Tile counts
         // as false.
         if (tile != null && tile.booleanValue()) {
            BG_TUInt32 origTileWidth = (BG_TUInt32) params.get("TileWidth");
            BG_TUInt32 origTileHeight = (BG_TUInt32) params.get("TileHeight");
            double hScale = getHScale();
            double vScale = getVScale();
            int rotation = getRotation();
            // Rotation -1 with unequal scales is refused; Execute catches this and returns 2 with
            // an ERROR message.
            if (rotation == -1 && hScale != vScale) {
               throw new IMP_EOutputTaskException("Auto rotation and anamorphic scaling is not allowed when tiling is active");
            }
            // If the rotation is odd, the specified tile sizes must be swapped.
            if (rotation%2 != 0) {
               BG_TUInt32 origTileWidthTmp = origTileWidth;
               origTileWidth = origTileHeight;
               origTileHeight = origTileWidthTmp;
            }
            // Example: a 2000x1000 tile with rotation 1 is swapped to 1000x2000, and with hScale 2
            // and vScale 1 it becomes 500x2000.
            if (hScale > 1.0e-5 && vScale > 1.0e-5) {
               origTileWidth = new BG_TUInt32((long) (origTileWidth.doubleValue() / hScale));
               origTileHeight = new BG_TUInt32((long) (origTileHeight.doubleValue() / vScale));
            }
            iOriginalTileWidth = (BG_TUInt32) params.put("TileWidth", origTileWidth);
            iOriginalTileHeight = (BG_TUInt32) params.put("TileHeight", origTileHeight);

         }
      }
      return lTicket;
   }
   /**
    * Both ink-remap hooks return their argument unchanged, and their callers ignore the result.
    */
   protected AT_TTicket addInkRemapInfo(AT_TTicket grs2OutputTicket) throws Exception
   {
      return grs2OutputTicket;
   }
   protected AT_TTicket removeInkRemapInfo(AT_TTicket grs2OutputTicket) throws Exception
   {
      return grs2OutputTicket;
   }


   protected AT_TTicket prepareGRS2OutputTicket() throws Exception
   {
      // Changes the second sequence ticket.
      AT_TTicket lTicket = getGRS2OutputTicket();

      removeInkRemapInfo(lTicket);
               
      lTicket.SetUserName(iSequenceTicket.UserName());            
      lTicket.SetJobFolder(jobFolder());
      // Passes the debug level on only when debug flag 2 is set; otherwise the output subtask runs
      // with level 0.
      if (GetDebugFlag((byte)2)) {
         // override loglevel only if explicitly requested by flag 2
         lTicket.SetDebugLevel(GetDebugLevel());
      }
      else {
         lTicket.SetDebugLevel(0L);
      }//end if

      return lTicket;
   }

    protected AT_TTicket prepareAGRS2OutputTicket(int aInxIndex) throws Exception
    {
        // aInxIndex is not used; the result is always the second sequence ticket, unchanged.
        return getGRS2OutputTicket();
    }



   protected boolean isImposeProof()
   {
      AT_TTicket lTicket= getIMP2GRSTicket();
      boolean impProof = false;
      Hashtable params = lTicket.Parameters();
      // A missing ImposeProof parameter counts as false.
      Boolean lProofBool = (Boolean) params.get("ImposeProof");
      if (lProofBool!=null) {
         impProof = lProofBool.booleanValue();
      }
      return impProof;
   }

   protected String jobFolder() throws Exception
   {
      String rVal = iSequenceTicket.JobFolder();
      // Both a missing and an empty job folder give null.
      if (rVal != null && rVal.length() > 0) {
         return rVal;
      } else {
         return null;
      }
   }

   //
   //post processing of the IMP2GRS-ticket (cleaning up what was changed in prepareIMP2GRSTicket)
   protected AT_TTicket restoreIMP2GRSTicket(AT_TTicket aTicket) {
      // Writes back only the values that were saved and clears each one, so calling it again puts
      // nothing back.
      Hashtable params = aTicket.Parameters();
      if (iOriginalPaperWidth != null) {
         params.put("PaperWidth", iOriginalPaperWidth);
         iOriginalPaperWidth = null;
      }
      if (iOriginalPaperHeight != null) {
         params.put("PaperHeight", iOriginalPaperHeight);
         iOriginalPaperHeight = null;
      }
      if (iOriginalTileWidth != null) {
         params.put("TileWidth", iOriginalTileWidth);
         iOriginalTileWidth = null;
      }
      if (iOriginalTileHeight != null) {
         params.put("TileHeight", iOriginalTileHeight);
         iOriginalTileHeight = null;
      }
      return aTicket;
   }


   protected boolean getSyncMode() throws Exception
   {
    boolean rSyncMode=true;
    
    // Any task.callmode value other than "async" means sync. Without the property, a PCCO value of
    // true in the ticket info selects async, and a missing or false value selects sync.
    String lMode=System.getProperty("task.callmode"); 
    if (lMode!=null){
      // extra online mechanisme: hiermee kan de sync mode gekozen worden
      rSyncMode=!sASyncMode.equals(lMode);  //is it NOT async?
    }
    else {
      Boolean lSyncMode=(Boolean)iSequenceTicket.TicketInfo().get("PCCO");
      if (lSyncMode==null){
         lSyncMode=new Boolean(false);
      }
      rSyncMode=!lSyncMode.booleanValue();
   } 
   Log2(0, true, "running in mode:"+(rSyncMode?sSyncMode:sASyncMode));
   return rSyncMode;
  }//end getSyncMode   
   //run the subprocess
   
   protected int IMP2GRS(BG_TURL aOutputURL) throws Exception {
      // The sizes are changed before the try, so the catch below can restore them on any failure
      // of the launch steps.
      AT_TTicket lTicket= prepareIMP2GRSTicket();
      try {
         //the GRS part
         if (!isIMP(iSequenceTicket.Inputs())) {
            lTicket.SetTaskName("ft2pdf");
         }
         lTicket.SetInputs(iSequenceTicket.Inputs()); //can be a file
         lTicket.SetOutputDir(aOutputURL);
         //zet de user info al in de ticket
         lTicket.SetUserName(iSequenceTicket.UserName());
         lTicket.SetJobFolder(jobFolder());
         lTicket.SetOutputName("");  //de waarde is voorlopig niet relevant
         // Debug flag 1 passes the debug level both on the ticket and as its DebugLevel parameter.
         if (GetDebugFlag((byte)1)) {
            lTicket.SetDebugLevel(GetDebugLevel());
            lTicket.Parameters().put("DebugLevel", new BG_TUInt32(GetDebugLevel()));
         } else {
            lTicket.SetDebugLevel(0L);
            lTicket.Parameters().put("DebugLevel", new BG_TUInt32(0L));
         }//end if
         if (Canceled()) {
            throw new TW_ETaskCanceled(getTaskName());
         }
         Log2(2, true, "Setting progress to 10");
         SetProgress(10);
         SetStage(lTicket.TaskName());
         lTicket= CallSubTask(lTicket, getTaskName());
      } catch (Throwable t) {
         lTicket= restoreIMP2GRSTicket(lTicket);
         // Stores the ticket returned by the subtask into slot 0, so Execute reads that ticket's
         // Results.
         setIMP2GRSTicket(lTicket);
         throw t;
      }
      lTicket= restoreIMP2GRSTicket(lTicket);
      setIMP2GRSTicket(lTicket);
      SetProgress(40);
      //set the tempfiles for clean-up (results to ticket and GRS)
      Vector lOutputs= lTicket.Outputs();
      // The subtask outputs and the output directory are registered as temporary files, marked for
      // removal.
      for (int i= 0; i<lOutputs.size(); i++) {
         RegisterTempFile((BG_TURL)lOutputs.elementAt(i), true);
      }//end
      RegisterTempFile(aOutputURL, true);
      if (Canceled()) {
         throw new TW_ETaskCanceled(getTaskName());
      }//end if
      // Only 0 or 1 can arrive here, since CallSubTask throws for every other status.
      return lTicket.ExecutionStatus();
   }//end IMP2GRS

   // true if every non-null input is of type IMP
   private boolean isIMP(Collection<BG_TURL> inputs) throws Exception {
      // Empty or all-null inputs give true; the loop stops at the first input that is not IMP.
      boolean lIMP = true;
      for (BG_TURL lURL : inputs) {
         if (lURL == null) {
            continue;
         }
         lIMP = GetFSProxy().IsOfType(lURL, "IMP");
         if (!lIMP) {
            return false;
         }
      }
      return lIMP;
   }
   
    
   //
   //runs the output step for the GRI results; the base implementation does nothing
   protected int GRS2OutputLoop(Vector aResults) throws Exception {
      // Returning 0 never raises Execute's status.
      return 0;
  }//end GRS2OutputLoop

    //
    ///////////////////////////////////////////////////////////////////////
    //generiek om later te overleven
    //
    public AT_TTicket getSequenceTicket() {
      return iSequenceTicket;
   }//end getSequenceTicket

    /**
     * Slot 0 of SequenceTickets holds the IMP2GRS ticket; getGRS2OutputTicket reads slot 1.
     */
    public AT_TTicket getIMP2GRSTicket() {
      return iSequenceTicket.SequenceTickets().elementAt(0);
   }//end getIMP2GRSTicket   

    public void setIMP2GRSTicket(AT_TTicket aTicket) {
      iSequenceTicket.SequenceTickets().setElementAt(aTicket, 0);
   }//end setIMP2GRSTicket

   public AT_TTicket getGRS2OutputTicket() {
      return iSequenceTicket.SequenceTickets().elementAt(1);
   }//end getGRS2OutputTicket

    public String getTaskName() {
      return iSequenceTicket.TaskName();
   }//end TaskName
   
   /**
    * Runs after validation and before the output directory is set up.
    */
   protected void upgradeInputTicket() throws Exception {
      //nothing extra
   }//end upgradeInputTicket

   @Override
   public int Execute(AT_TTicket aSequenceTicket) throws Exception {
      iSequenceTicket = aSequenceTicket;
      // Holds the highest status seen across the steps; Ticket2TaskStatus converts it at the end.
      int rStatus = 0;
      try {
         try {
             CalcFlagsFromTicket();
             Log2(0, true, getTaskName() + " started.");
             Log2(2, false, "ticket:", iSequenceTicket);
             ValidateInputTicket();
             Log2(1, true, "sequenceTicket validated");
             upgradeInputTicket();
             Log2(1, true, "sequenceTicket upgraded");
               
            int lExitStatus = IMP2GRS(SetupOutputDir());
            
            if (lExitStatus > rStatus) {
               rStatus = lExitStatus;
            }
            AT_TTicket lIMP2GRSTicket = getIMP2GRSTicket();
            // Read from slot 0 after IMP2GRS has stored the subtask's returned ticket there.
            Vector lResults = (Vector) lIMP2GRSTicket.Results().get(sGRIResultsKey);
            if (lResults != null && lResults.size() > 0) {
               lExitStatus = GRS2OutputLoop(lResults);
               if (lExitStatus > rStatus) {
                  rStatus = lExitStatus;
               }//end if
            } else {
                AddMessage("ERROR", "The impositioning process did not generate results");
                // Returns 2 directly, skipping the "stopped" log line and Ticket2TaskStatus.
                return 2;
            }//end if
            Log2(2, true, "Execute done:sequenceticket is now as follows:", iSequenceTicket);
         } catch (Exception e) {
            // Every exception, including the IMP ones handled below, has its stack trace printed
            // before it is passed on.
            e.printStackTrace();
            throw e;
         }//end try-catch
         Log2(0, true, getTaskName() + " stopped.");
      } catch (IMP_ESubTaskEndedWithError e) {
         Log2(0, true, e.getMessage());
         return 2;
      } catch (IMP_EOutputTaskException e) {
         AddMessage("ERROR", e.getMessage());
         return 2;
      }
      return Ticket2TaskStatus(rStatus);
  }//end Execute

}
