/*
 * Shared constants for the print run module: column and table names, event names, integer print
 * run states, request method names and small value enums. In the shown code, PR_TProxy puts
 * sElemTyp under the "ElemType" key of every request and passes the method name strings as the
 * function to call. PR_TFrameWrapper uses FrameCol names as the keys of its map of changed values.
 */
package com.dorviza.server.printrun.clt;

/**
 * PrintRunServer interface definitions.
 * 
 */
public interface PR_IIF {
	/**
	 * Each constant's toString() is its declared name, so renaming a constant changes any key
	 * string built from it.
	 */
	enum PrintRunCol {
		ID, JID, Name, CreationDate, DueDate, Description, PressMaterial, OrderMaterialID, ProductionPlan, Die, RepeatHSize, RepeatVSize, LeadIn, LeadOut, RollHeader, RollTrailer,
		RollLength, FillMode, TaskID, State, State1, State2, State3, StatusDetails, NDieRows, DieRepeatMode,  DieOffsetH, DieToRepeatAnchor, MarkSet, ColorStrategy, InkSet, PressName, PressCategory,
		PressTicket, CustomerID, PressTicketType, RunLength, LaneInfoData, GamutCheckStatus, DieCutTrafo
	};

	/**
	 * PR_TFrameWrapper.getDirtyValues uses these names as map keys; its print run ID goes under
	 * "PrintRun", not "PrintRunID".
	 */
	enum FrameCol {
		ID, PrintRun, Name, Quantity, State, State1, State2, StatusDetails
	};

	/**
	 * Element type of this module.
	 */
	public static final String sElemTyp = "pr";

	public static final String sPrintRunCreated = "PrintRunCreated";
	public static final String sPrintRunDeleted = "PrintRunDeleted";
	public static final String sPrintRunUpdated = "PrintRunUpdated";

	/**
	 * Printrun state.
	 */
	public static final int sPrintRunStateCreated = 0;
	/**
	 * Plain int codes from 0 to 7; nothing in the type keeps a state field within this range.
	 */
	public static final int sPrintRunStateWaiting = 1;
	public static final int sPrintRunStateRunning = 2;
	public static final int sPrintRunStateCompleted = 3;
	public static final int sPrintRunStateFailed = 4;
	public static final int sPrintRunStateCanceled = 5;
	public static final int sPrintRunStateWarning = 6;
	public static final int sPrintRunStatePaused = 7;

	/**
	 * Database info.
	 */
	public enum TableName {
		/**
		 * toString() returns the database table name, so string concatenation yields "PrintRuns"
		 * rather than "PRINTRUNS", while name() still returns the constant name.
		 */
		PRINTRUNS("PrintRuns"), FRAMES("PrintRunFrames");

		private final String iDBTableName;

		private TableName(String theDBTableName) {
			iDBTableName = theDBTableName;
		}

		public String toString() {
			return iDBTableName;
		}

	};

	/**
	 * Methods.
	 */
	public static final String sPRColInfo = "prcolinfo";
	/**
	 * Each string names the operation a request asks for; PR_TProxy passes it to buildRequest, so
	 * changing a value changes what the client sends.
	 */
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
	 * Frame operation names used by PR_TProxy's frame methods, in the same way as the print run
	 * method names above.
	 */
	public static final String sAddFrame = "AddFrame";
	public static final String sModifyFrame = "ModifyFrame";
	public static final String sRemoveFrame = "RemoveFrame";
	public static final String sRemoveFrames = "RemoveFrames";
	public static final String sGetFrame = "GetFrame";
	public static final String sGetFrames = "GetFrames";
	

	public enum GamutCheckStatus{
		OK, FAIL, ERROR, UNKNOWN		
	}
	
	public enum Anchor {
		TLTL, TCTC, TRTR
	};
	
	public enum Transformation {
		ROTATE0, ROTATE90, ROTATE180, ROTATE270, FLIP0, FLIP90, FLIP180, FLIP270
	};

	public enum PressTicketType {
		CLASSIC, DYNAMIC
	};
	
}
