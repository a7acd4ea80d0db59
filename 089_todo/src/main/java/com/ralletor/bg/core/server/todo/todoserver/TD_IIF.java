package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

public
interface TD_IIF
{
   String sElemTyp    = "todo";
   String sServerName = "ToDoServer";

   //name of tabel in database
   String sTodoTable = "TodoTable";

   /**
    * Column names in table order. Each sCol constant below is the position of its name here, for
    * example sColWFID = 21 picks "WFID". The array has 22 entries, so a new column needs both a
    * name here and an index constant.
    */
   String sCols[] = {"ID", "Type", "TypeID", "State", "JobID", "JobName", "Application", "Url", "Due", "ReminderDate", "Created", "Finished", "OpFrom", "OpTo", "Subject", "Body", "SubjectArgs", "BodyArgs", "AutoRelease", "ReleaseOutput", "Files", "WFID" };
   short sColID              = 0;
   short sColType            = 1;
   short sColTypeID          = 2;
   short sColState           = 3;
   short sColJobID           = 4;
   short sColJobName         = 5;
   short sColApplication     = 6;
   short sColURL             = 7;
   short sColDueDate         = 8;
   short sColReminderDate    = 9;
   short sColCreationDate    = 10;
   short sColFinishedDate    = 11;
   short sColSender          = 12;
   short sColReceiver        = 13;
   short sColSubject         = 14;
   short sColBody            = 15;
   short sColSubjectArgs     = 16;
   short sColBodyArgs        = 17;
   short sColAutoRelease     = 18;
   short sColReleaseOutput   = 19;
   short sColFiles           = 20;
   short sColWFID            = 21;

   /**
    * This is not a position in sCols, whose valid indexes are 0 to 21. Lookups by column index
    * with this value go out of bounds.
    */
   short sColOutputs         = 99;

   String sOperation         = "Operation";
   String sType              = "Type";

   //references for the operation  column
   String sTodo              = "Todo";
   String sAdded             = "Added";
   String sRemoved           = "Removed";
   String sUpdated           = "Updated";

   String sTodoType          = "TodoType";
   String sTypeRedAlert      = "RedAlert";

   //RPC's specific for Todo Server
   String sTDropTables       = "tddroptables";
   String sTodoColInfo       = "tci";
   String sCreate            = "crea";
   String sInfo              = "info";
   String sDelete            = "del";
   String sForward           = "forward";
   String sUpdate            = "upd";
   String sUpdate_cpp        = "upd_cpp";
   String sQueryAll          = "qa";
   String sQueryAll_cpp      = "qa_cpp";
   String sGetTodoCount      = "gettdc";
   String sDeleteSet         = "dels";
   String sGetRedAlertCount  = "getrac";
   String sQueryRedAlerts    = "qra";
   String sDeleteRedAlerts   = "dra";

   //available task types
   String sTypeCP            = "CheckPoint";
   /**
    * Same string as sTypeRedAlert.
    */
   String sTypeRA            = "RedAlert";
   String sTypeMSAc          = "MilestoneAction";
   String sTypeUserAction    = "UserAction";
   String sTypeJobAction     = "JobAction";

   //available applications tasks
   String sApplBS            = "Backstage";
   String sApplPE   	       = "Packedge";

   //possible states to asign to a ToDo(IDs)
   short sState_Added        = 0;
   short sState_Handling     = 1;
   short sState_Finished     = 2;
   short sState_Aborted      = 3;
   short sState_Custom       = 4;

   //indexes of departmetn of the combo box, according to C++ enum
   short sUIState_Pending    = 0;
   short sUIState_InProgress = 1;
   short sUIState_Done       = 2;

   //UI possible states to asign to a ToDo(IDs)
   short sUIState_Dummy      = 0;
   short sUIState_Completed  = 1;
   short sUIState_Aborted    = 2;


   //task Receiver
   String sSAnyUser          = "todo.caption.anyuser"; //used to notify all clients and save them to DB,
                                                       // changes must be in is the same as in C++!
   BG_TUserInfo sAnyUser     = new BG_TUserInfo("Any user...", "", "", ""); //used to only to be displayed in the UI and translated
   String sSTaskOwner        = "todo.cap.owner"; //used to notify all clients and save them to DB,
                                                       // changes must be in is the same as in C++!
   BG_TUserInfo sTaskOwner   = new BG_TUserInfo("Task Owner...", "", "", ""); //used to only to be displayed in the UI and translated

   /////////////////////Constants relating to DUE

   //indexes of departmetn of the combo box, according to C++ enum
   short sDue_Immediate      = 0;
   short sDue_InHalfAnHour   = 1;
   short sDue_InOneHour      = 2;
   short sDue_InTwoHours     = 3;
   short sDue_Today          = 4;
   short sDue_Tomorrow       = 5;
   short sDue_WhenIdle       = 6;
   short sDue_Other          = 7;
   short sDue_NextMonday     = 8;
   short sDue_NextTuesday    = 9;
   short sDue_NextWednesday  = 10;
   short sDue_NextThursday   = 11;
   short sDue_NextFriday     = 12;
   short sDue_NextSaturday   = 13;
   short sDue_NextSunday     = 14;
}
