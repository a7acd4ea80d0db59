/*
 * Shared constants for the print-run subsystem: database table names, column name sets for print
 * runs, images and frames, value sets for print-run attributes, event names, integer state codes
 * and the string codes of print-run and frame operations. Nothing here holds state; the only logic
 * is in the two enums that each carry a string, so implementers and callers read the same names
 * and codes from one place.
 */
package com.dorviza.server.printrun.clt;

public interface PR_IIF {
    /**
     * Each print-run command code further down begins with this same two-letter prefix.
     */
    public static final String sElemTyp = "pr";

    enum TableName {
        PRINTRUNS("PrintRuns"),
        IMAGES("PrintRuns2"),
        FRAMES("PrintRunFrames");

        private final String iDBTableName;

        TableName(String pTableName) {
            iDBTableName = pTableName;
        }

        /**
         * Returning the stored name means a constant prints or concatenates as its table name
         * rather than its Java name, so IMAGES becomes "PrintRuns2" while name() still gives
         * "IMAGES".
         */
        @Override
        public String toString() {
            return iDBTableName;
        }
    }

    /**
     * These constants carry no string of their own, so name() is their only text form; renaming
     * one changes that text, and reordering changes every later ordinal().
     */
    enum PrintRunCol {
        ID, JID,
        Name, CreationDate, DueDate,
        Description, PressMaterial,
        OrderMaterialID, ProductionPlan, Die,
        RepeatHSize, RepeatVSize,
        LeadIn, LeadOut, RollHeader, RollTrailer, RollLength,
        FillMode, TaskID,
        State, State1, State2, State3, StatusDetails,
        NDieRows, DieRepeatMode, DieOffsetH, DieToRepeatAnchor,
        MarkSet,
        ColorStrategy, InkSet,
        PressName, PressCategory, PressTicket, CustomerID,
        PressTicketType, RunLength, LaneInfoData,
        GamutCheckStatus,
        DieCutTrafo, TemplateType, ProductionType, OPID, WFID,
        Visible, Comments
    }

    enum ImageCol {
        PID, Type, Icon
    }

    enum FrameCol {
        ID, PrintRun, Name, Quantity, State, State1, State2, StatusDetails
    }

    enum Anchor {
        TLTL, TCTC, TRTR
    }

    enum PressTicketType {
        CLASSIC, DYNAMIC
    }

    enum GamutCheckStatus {
        OK,

        FAIL,

        ERROR,

        UNKNOWN
    }

    enum Transformation {
        ROTATE0, ROTATE90, ROTATE180, ROTATE270,
        FLIP0, FLIP90, FLIP180, FLIP270
    }

    enum TemplateType {
        SYSTEM, CUSTOM, NONE
    }

    enum ProductionType {
        DIGITAL_LABEL_TO_PRESS("swft/Digital Label Production (Default)"),
        GENERIC_DIGITAL_LABEL("swft/Generic Digital Label Production (Default)"),
        GENERIC_CONVENTIONAL_LABEL("swft/Flexo Label Production (Default)");

        private final String iTicketName;

        /**
         * Unlike TableName, toString is not overridden here, so printing a constant gives its Java
         * name and the ticket string is reached only through getTicketName.
         */
        ProductionType(String pTicket) {
            iTicketName = pTicket;
        }

        public String getTicketName() {
            return iTicketName;
        }
    }

    /**
     * Event names are spelled out in full words, unlike the short command codes below.
     */
    public static final String sPrintRunCreated = "PrintRunCreated";
    public static final String sPrintRunDeleted = "PrintRunDeleted";
    public static final String sPrintRunUpdated = "PrintRunUpdated";
    public static final String sJobTemplateCreated = "JobTemplateCreated";
    public static final String sJobTemplateDeleted = "JobTemplateDeleted";
    public static final String sJobTemplateUpdated = "JobTemplateUpdated";
    public static final String sPrintRunIconSet = "PrintRunIconSet";

    /**
     * States are distinct ints from 0 to 7 in declaration order, so a new state needs a value not
     * yet taken.
     */
    public static final int sPrintRunStateCreated = 0;
    public static final int sPrintRunStateWaiting = 1;
    public static final int sPrintRunStateRunning = 2;
    public static final int sPrintRunStateCompleted = 3;
    public static final int sPrintRunStateFailed = 4;
    public static final int sPrintRunStateCanceled = 5;
    public static final int sPrintRunStateWarning = 6;
    public static final int sPrintRunStatePaused = 7;

    public static final String sPRColInfo = "prcolinfo";
    public static final String sPRCreate = "prcrea";
    public static final String sPRFetch = "prget";
    public static final String sPRDelete = "prdel";
    public static final String sPRUpdate = "prupd";
    /**
     * There is one query code for each step a query passes through: start, fetch and close.
     */
    public static final String sPRQueryStart = "prqs";
    public static final String sPRQueryFetch = "prqf";
    public static final String sPRQueryClose = "prqc";
    public static final String sPRLaunch = "prl";
    public static final String sPRCancel = "prcancel";

    /**
     * Frame operation names use whole words and no prefix, unlike the print-run codes above.
     */
    public static final String sAddFrame = "AddFrame";
    public static final String sModifyFrame = "ModifyFrame";
    public static final String sRemoveFrame = "RemoveFrame";
    public static final String sRemoveFrames = "RemoveFrames";
    public static final String sGetFrame = "GetFrame";
    public static final String sGetFrames = "GetFrames";

}
