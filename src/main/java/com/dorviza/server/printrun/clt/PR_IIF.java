/*
 * Shared constants for the print-run client: an element type tag, notification names, numeric run
 * states, request method names and enums that give database table and column names. PR_TProxy
 * marks every request with sElemTyp and takes its method names from the protocol identifiers and
 * frame operation names below. PR_TFrameWrapper uses FrameCol names as the keys of its
 * changed-value map.
 */
package com.dorviza.server.printrun.clt;

public interface PR_IIF
{

   /**
    * Element Type
    */
   public static final String sElemTyp = "pr";

   /**
    * NOTIFICATION NAMES
    */
   public static final String sPrintRunCreated = "PrintRunCreated";
   public static final String sPrintRunDeleted = "PrintRunDeleted";
   public static final String sPrintRunUpdated = "PrintRunUpdated";
   public static final String sJobTemplateCreated = "JobTemplateCreated";
   public static final String sJobTemplateDeleted = "JobTemplateDeleted";
   public static final String sJobTemplateUpdated = "JobTemplateUpdated";
   public static final String sPrintRunIconSet = "PrintRunIconSet";

   /**
    * PR States
    */
   public static final int sPrintRunStateCreated = 0;
   public static final int sPrintRunStateWaiting = 1;
   public static final int sPrintRunStateRunning = 2;
   public static final int sPrintRunStateCompleted = 3;
   public static final int sPrintRunStateFailed = 4;
   public static final int sPrintRunStateCanceled = 5;
   public static final int sPrintRunStateWarning = 6;
   public static final int sPrintRunStatePaused = 7;

   /**
    * Protocol Identifiers
    */
   public static final String sPRColInfo = "prcolinfo";
   public static final String sPRCreate = "prcrea";
   public static final String sPRFetch = "prget";
   public static final String sPRDelete = "prdel";
   public static final String sPRUpdate = "prupd";
   public static final String sPRQueryStart = "prqs";
   public static final String sPRQueryFetch = "prqf";
   public static final String sPRQueryClose = "prqc";
   public static final String sPRLaunch = "prl";
   public static final String sPRCancel = "prcancel";

   /**
    * These are the method names for the frame operations in PR_TProxy, sent the same way as the
    * print-run identifiers.
    */
   public static final String sAddFrame = "AddFrame";
   public static final String sModifyFrame = "ModifyFrame";
   public static final String sRemoveFrame = "RemoveFrame";
   public static final String sRemoveFrames = "RemoveFrames";
   public static final String sGetFrame = "GetFrame";
   public static final String sGetFrames = "GetFrames";

   /**
    * toString is overridden to return the database table name, so string concatenation with IMAGES
    * yields "PrintRuns2", not "IMAGES".
    */
   public enum TableName
   {
      PRINTRUNS("PrintRuns"),
      IMAGES("PrintRuns2"),
      FRAMES("PrintRunFrames");
      
      private final String iDBTableName;
      
      private TableName(String aDBTableName)
      {
         iDBTableName = aDBTableName;
      }
      
      @Override
      public String toString()
      {
         return iDBTableName;
      }
      
   }
   
   /**
    * This enum does not override toString, so each constant's own name is its column key. Renaming
    * a constant renames that key.
    */
   public enum PrintRunCol
   {
      ID,
      JID,
      Name,
      CreationDate,
      DueDate,
      Description,
      PressMaterial,
      OrderMaterialID,
      ProductionPlan,
      Die,
      RepeatHSize,
      RepeatVSize,
      LeadIn,
      LeadOut,
      RollHeader,
      RollTrailer,
      RollLength,
      FillMode,
      TaskID,
      State,
      State1,
      State2,
      State3,
      StatusDetails,
      NDieRows,
      DieRepeatMode,
      DieOffsetH,
      DieToRepeatAnchor,
      MarkSet,
      ColorStrategy,
      InkSet,
      PressName,
      PressCategory,
      PressTicket,
      CustomerID,
      PressTicketType,
      RunLength,
      LaneInfoData,
      GamutCheckStatus,
      DieCutTrafo,
      TemplateType,
      ProductionType,
      OPID,
      WFID,
      Visible,
      Comments,
      Data,
   }
   
   public enum ImageCol
   {
      PID,
      Type,
      Icon
   }
   
   /**
    * PR_TFrameWrapper.getDirtyValues uses these names through toString (for example "PrintRun" for
    * the print-run ID field). Renaming a constant changes the column the changed value is written
    * under.
    */
   public enum FrameCol
   {
      ID,
      PrintRun,
      Name,
      Quantity,
      State,
      State1,
      State2,
      StatusDetails,
   }
   
   public enum Anchor
   {
      TLTL, TCTC, TRTR
   };

   public enum PressTicketType
   {
      CLASSIC, DYNAMIC
   };

   public enum GamutCheckStatus
   {
      OK, FAIL, ERROR, UNKNOWN
   };

   public enum Transformation
   {
      ROTATE0, ROTATE90, ROTATE180, ROTATE270, FLIP0, FLIP90, FLIP180, FLIP270
   };
   
   public enum TemplateType
   {
      SYSTEM, CUSTOM, NONE
   }

   /**
    * Each constant carries a ticket name, read through getTicketName. toString still returns the
    * constant name, not the ticket name.
    */
   public enum ProductionType
   {
      DIGITAL_LABEL_TO_PRESS("swft/Digital Label Production (Default)"),
      GENERIC_DIGITAL_LABEL("swft/Generic Digital Label Production (Default)"),
      GENERIC_CONVENTIONAL_LABEL("swft/Flexo Label Production (Default)"),
      GENERIC_CONVENTIONAL_LABEL_PDFPLUS("swft/Flexo Label Production PDF+ (Default)");

      private final String iTicketName;
      
      private ProductionType(final String aTicketName)
      {
         iTicketName = aTicketName;
      }
      
      public String getTicketName()
      {
         return iTicketName;
      }
   }

}
