package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

/***************************
* TD_IIF<br>
****************************/
public interface TD_IIF {
String sElemTyp = "todo";
String sServerName = "ToDoServer";
//--DataBase Values--------------------------------------------
String sTodoTable = "TodoTable";
/**
 * Order matters here: each short sCol* constant below is the position of its name in this array,
 * e.g. sColState = 3 selects "State". The array has 24 entries but index constants exist only for
 * positions 0 to 21, so Priority (22) and LocationCategory (23) have no sCol* name in this
 * interface.
 */
String[] sCols = {					// Must correspond with the sCol indexes below
										"ID",				// sColID
										"Type",				// sColType
										"TypeID",			// sColTypeID
										"State",			// sColState
										"JobID",			// sColJobID
										"JobName", 			// sColJobName
										"Application", 		// sColApplication
										"Url",				// sColURL
										"Due",				// sColDueDate
										"ReminderDate",		// sColReminderDate
										"Created",			// sColCreationDate
										"Finished",			// sColFinishedDate
										"OpFrom",			// sColSender
										"OpTo",				// sColReceiver
										"Subject",			// sColSubject
										"Body",				// sColBody
										"SubjectArgs",		// sColSubjectArgs
										"BodyArgs",			// sColBodyArgs
										"AutoRelease",		// sColAutoRelease
										"ReleaseOutput",	// sColReleaseOutput
										"Files",			// sColFiles
										"WFID",				// sColWFID
										"Priority",			// TD_TTodoWrapper.getPriority
										"LocationCategory",	// TD_TTodoWrapper.getLocationCategory (TD_TFilter)
										};
String[] sTodoParameterCols = {"ID","TodoID","Type","Position","Name","Value","Prompt","Info",
                                "Style","Placeholder","DisplayText","CheckBoxOnValue",
                                "CheckBoxOffValue","PredefinedValues"};
/**
 * Declared as short; when used to index sCols the value is widened to int.
 */
final static short sColID = (short)0;
final static short sColType = (short)1;
final static short sColTypeID = (short)2;
final static short sColState = (short)3;
final static short sColJobID = (short)4;
final static short sColJobName = (short)5;
final static short sColApplication = (short)6;
final static short sColURL = (short)7;
final static short sColDueDate = (short)8;
final static short sColReminderDate = (short)9;
final static short sColCreationDate = (short)10;
final static short sColFinishedDate = (short)11;
final static short sColSender = (short)12;
final static short sColReceiver = (short)13;
final static short sColSubject = (short)14;
final static short sColBody = (short)15;
final static short sColSubjectArgs = (short)16;
final static short sColBodyArgs = (short)17;
final static short sColAutoRelease = (short)18;
final static short sColReleaseOutput = (short)19;
final static short sColFiles = (short)20;
final static short sColWFID = (short)21;
/**
 * 99 lies outside the 0 to 23 range of sCols, so unlike the other sCol* values it does not select
 * an entry of that array.
 */
final static short sColOutputs = (short)99;
//--RPC Commands-----------------------------------------------
String sOperation = "Operation";
String sType = "Type";
String sTodo = "Todo";
String sAdded = "Added";
String sRemoved = "Removed";
String sUpdated = "Updated";

/**
 * Each command is a distinct short token; a plain command and its _cpp form (upd and upd_cpp, qa
 * and qa_cpp) are separate tokens.
 */
String sTDropTables = "tddroptables";
String sTodoColInfo = "tci";
String sCreate = "crea";
String sInfo = "info";
String sDelete = "del";
String sUpdate = "upd";
String sUpdate_cpp = "upd_cpp";
String sQueryAll = "qa";
String sQueryAll_cpp = "qa_cpp";
String sGetTodoCount = "gettdc";
String sDeleteSet = "dels";
String sGetRedAlertCount = "getrac";
String sQueryRedAlerts = "qra";
String sDeleteRedAlerts = "dra";

String sTypeCP = "CheckPoint";
String sTypeRA = "RedAlert";
String sTypeMSAc = "MilestoneAction";
String sTypeUserAction = "UserAction";
String sTypeJobAction = "JobAction";


//--ELM TODO Contents-------------------------------------------------
String sApplBS = "Backstage";
String sApplPE = "Packedge";
short sState_Added = 0;
short sState_Handling = 1;
short sState_Finished = 2;
short sState_Aborted = 3;
short sState_Custom = 4;
//--UI State Values--------------------------------------------------
short sUIState_Pending = (short)0;
short sUIState_InProgress = (short)1;
short sUIState_Done = (short)2;
short sUIState_Dummy =  (short)0;
short sUIState_Completed = (short)1;
short sUIState_Aborted = (short)2;
//--Localization keys, use Loc.translate(sSxxx)-------------------------
String sSAnyUser = "todo.caption.anyuser"; //$NON-NLS-1$
String sSTaskOwner = "todo.cap.owner";

//--Special users to indicate sender and receiver----------------
BG_TUserInfo sAnyUser = new BG_TUserInfo("Any user...","","","");  
BG_TUserInfo sTaskOwner = new BG_TUserInfo("Task Owner...","","","");  

//--Due date values----------------------------------------------
short sDue_Immediate =  (short)0;
short sDue_InHalfAnHour =  (short)1;
short sDue_InOneHour =  (short)2;
short sDue_InTwoHours =  (short)3;
short sDue_Today =  (short)4;
short sDue_Tomorrow =  (short)5;
short sDue_WhenIdle =  (short)6;
short sDue_Other =  (short)7;
short sDue_NextMonday =  (short)8;
short sDue_NextTuesday =  (short)9;
short sDue_NextWednesday =  (short)10;
short sDue_NextThursday =  (short)11;
short sDue_NextFriday =  (short)12;
short sDue_NextSaturday =  (short)13;
short sDue_NextSunday =  (short)14;

}// end TD_IIF
