package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

//*****************************************************************************************
// This class includes the constants and data that form the common API between the
// ToDoServer and the proxy (client class)
// ****************************************************************************************
public interface TD_IIF {

    // ELM-defines
    public final static String        sElemTyp               = "todo";
    public final static String        sServerName            = "ToDoServer";

	// Table defines
	public final static String sTodoTable      = "TodoTable";
	public final static String[] sCols        = {"ID","Type","TypeID","State","JobID","JobName","Application","Url","Due","ReminderDate",
	                                              "Created","Finished","OpFrom","OpTo","Subject","Body","SubjectArgs",
	                                              "BodyArgs","AutoRelease","ReleaseOutput","Files", "WFID"};
	public final static short        sColID                 = 0;
	public final static short        sColType               = 1;
	public final static short        sColTypeID             = 2;
	public final static short        sColState              = 3;
	public final static short        sColJobID              = 4;
	public final static short        sColJobName            = 5;
	public final static short        sColApplication        = 6;
	public final static short        sColURL                = 7;
	public final static short        sColDueDate            = 8;
	public final static short        sColReminderDate       = 9;
	public final static short        sColCreationDate       = 10;
	public final static short        sColFinishedDate       = 11;
	public final static short        sColSender             = 12;
	public final static short        sColReceiver           = 13;
	public final static short        sColSubject            = 14;
	public final static short        sColBody               = 15;
	public final static short        sColSubjectArgs        = 16;
	public final static short        sColBodyArgs           = 17;
	public final static short        sColAutoRelease        = 18;
	public final static short        sColReleaseOutput      = 19;
	public final static short        sColFiles              = 20;
	public final static short        sColWFID               = 21;
	public final static short        sColOutputs            = 99;


    public final static String[] sTodoParameterCols = {"ID","TodoID","Type","Position","Name","Value","Prompt","Info",
                                                        "Style","Placeholder","DisplayText","CheckBoxOnValue",
                                                        "CheckBoxOffValue","PredefinedValues"};       
    public final static short    sTodoParameterColID             =  0;
    public final static short    sTodoParameterColTodoID         =  1;
    public final static short    sTodoParameterColType           =  2;
    public final static short    sTodoParameterColPosition       =  3;
    public final static short    sTodoParameterColName           =  4;
    public final static short    sTodoParameterColValue          =  5;
    public final static short    sTodoParameterColPrompt         =  6;
    public final static short    sTodoParameterColInfo           =  7;
    public final static short    sTodoParameterColStyle          =  8;
    public final static short    sTodoParameterColPlaceholder    =  9;
    public final static short    sTodoParameterColDisplayText    = 10;
    public final static short    sTodoParameterColCheckBoxOnValue= 11;
    public final static short    sTodoParameterColCheckBoxOffValue=12;
    public final static short    sTodoParameterColValues         = 13;

    //values for TodoParameter column "Type"
    public final static String   sParameterTypeWorkflow          = "Workflow";
    public final static String   sParameterTypeInfo              = "Info";
    public final static String   sParameterTypeLink              = "Link";
    
    //values for TodoParameter column "Style"
    public final static String   sStyleTextBox                   = "TextBox";
    public final static String   sStyleCheckBox                  = "CheckBox";
    public final static String   sStyleComboBox                  = "ComboBox";


    // Other defines (server method names)
    public final static String sTDropTables ="tddroptables";
    public final static String sTodoColInfo     = "tci";
    public final static String sGetTodoParameterColInfo = "tpci";
    public final static String sCreate       = "crea";
	public final static String sInfo         = "info";
	public final static String sDelete       = "del";
	public final static String sForward      = "forward";
	public final static String sUpdate       = "upd";
	public final static String sUpdate_cpp   = "upd_cpp";
	public final static String sQueryAll     = "qa";
	public final static String sQueryAll_cpp = "qa_cpp";
	public final static String sGetTodoCount      = "gettdc";
	public final static String sDeleteSet    = "dels";
	public final static String sGetRedAlertCount  = "getrac";
    public final static String sQueryRedAlerts    = "qra";
    public final static String sDeleteRedAlerts   = "dra";
    public final static String sGetTodoParameters = "getparams";

    public final static String   sTodoParameterTable   = "TodoParameter";

	public final static String  sOperation  = "Operation";
	public final static String  sType       = "Type";
	public final static String  sTodo       = "Todo";
	public final static String  sAdded      = "Added";
	public final static String  sRemoved    = "Removed";
	public final static String  sUpdated    = "Updated";
	
	//Default Type of Type column of the todo table
	public final static String  sTodoType   = "TodoType";
	public final static String  sTypeCP     = "CheckPoint";   //type of inter-milestone functional issue
	public final static String  sTypeRA     = "RedAlert";     //type of red alert (real critical issue that requires real attention!)
	public final static String  sTypeMSAc   = "MilestoneAction";//type of inter-milestone action for additional test 
	public final static String  sTypeUserAction = "UserAction";//type of inter-milestone action of user
	public final static String  sTypeJobAction  = "JobAction";//type of inter-milestone action of a job
	
    //value of Application column for Backstage (or empty!)
    public final static String  sApplBS     = "Backstage";
    //value of Application column for Packedge
    public final static String  sApplPE     = "Packedge";

    
	public final static short sState_Added       = 0; // added TODO event (might be not handled/released yet)
	public final static short sState_Handling    = 1; // TODO was released and is handled by Packedge
	public final static short sState_Finished    = 2; // TODO finished
	public final static short sState_Aborted     = 3; // TODO was (partially) processed but can't be processed further/can be deleted
	public final static short sState_Custom      = 4; // TODO is an unknown, custom state (not added, handling, finished) known to other applications (e.g. Todos created by application X with state Y)
	
	// predefined user-modifiable UI Todo-states
	public final static short sUIState_Pending    = 0; // pending TODO event (might be not handled yet)
    public final static short sUIState_InProgress = 1; // currently handled TODO event
    public final static short sUIState_Done       = 2; // finished TODO event
    public final static short sUIState_Completed  = 1;
    public final static short sUIState_Aborted    = 2;
    
	public final static short sUIState_Dummy     = 0; // dummy filter to enable all states
	
	public final static String sSAnyUser   = "todo.caption.anyuser"; // descriptional string for any user
	public final static String sSTaskOwner = "todo.cap.owner"; // descriptional string for task owner

	public final static String  sTypeRedAlert  = "RedAlert";
	public final static BG_TUserInfo  sAnyUser   = new BG_TUserInfo("Any user...", "","",""); // user data for any user
	public final static BG_TUserInfo  sTaskOwner = new BG_TUserInfo("Task Owner...", "","",""); // user data for owner of task


	// due date selections

	public final static short sDue_Immediate    =  0;
	public final static short sDue_InHalfAnHour =  1;
	public final static short sDue_InOneHour    =  2;
	public final static short sDue_InTwoHours   =  3;
	public final static short sDue_Today        =  4;
	public final static short sDue_Tomorrow     =  5;
	public final static short sDue_WhenIdle     =  6;
	public final static short sDue_Other        =  7;
	public final static short sDue_NextMonday       =  8;
	public final static short sDue_NextTuesday      =  9;
	public final static short sDue_NextWednesday    = 10;
	public final static short sDue_NextThursday     = 11;
	public final static short sDue_NextFriday       = 12;
	public final static short sDue_NextSaturday     = 13;
	public final static short sDue_NextSunday       = 14;

}
