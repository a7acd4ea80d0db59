/*
 * Rates the size of the task manager's task store. It counts all tasks and tasks older than six
 * months and compares the total with a warning and an error threshold; when neither count is a
 * problem, it also checks whether cleanup rules exist. Thresholds come from configuration-server
 * values. When a value is absent or negative, the defaults depend on whether the task database is
 * SQL Server Express. That is detected once per instance and cached in mIsExpressEdition. execute
 * picks exactly one status from the mix of too-many and old tasks.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.net.ConnectException;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Checks if the number of tasks is below certain thresholds.
 */
public class DI_THealthTasksTest extends DI_TServerTest {

    /**
     * Its value is itself the configuration path of the task database resource, read in
     * isExpressEdition.
     */
    private static final String CFS_TM_DATABASE_PATH = "/Servers/TaskManager/Properties/tm.resource.database";

    /**
     * Optional overrides, stored as strings and parsed as integers in getTasksTestSettings.
     */
    private static final String CFS_DATABASE_SIZE_WARING_PATH = "/Servers/TaskManager/Health/db.size.warningthreshold";
    private static final String CFS_DATABASE_SIZE_ERROR_PATH = "/Servers/TaskManager/Health/db.size.errorthreshold";

    /**
     * Default task-count limits; a full SQL Server has only a warning default, with no error
     * limit.
     */
    private static final int SQL_SERVER_EXPRESS_WARNING_THRESHOLD = 30000;
    private static final int SQL_SERVER_EXPRESS_ERROR_THRESHOLD = 100000;
    private static final int FULL_SQL_SERVER_WARNING_THRESHOLD = 200000;

    /**
     * Age in months beyond which a task counts as old.
     */
    private static final int MONTHS_THRESHOLD = 6;

    /**
     * Null until the edition check runs; it is then set to true or false for good, so the database
     * is contacted at most once per test instance.
     */
    private Boolean mIsExpressEdition;

    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();

        try {
            int tasksCount = getAllTasksCount();
            int oldTasksCount = getOldTasksCount();

            boolean hasOldTasks = oldTasksCount > 0;

            TasksTestSettings settings = getTasksTestSettings();
            int warningThreshold = settings.getDatabaseSizeWarningThreshold();
            int errorThreshold = settings.getDatabaseSizeErrorThreshold();

            // True when the count exceeds either threshold; the error threshold then decides
            // between ERROR and WARNING below.
            boolean tooManyTasks = tasksCount > errorThreshold || tasksCount > warningThreshold;

            if (tooManyTasks && hasOldTasks) {
                // The message names the threshold that was crossed: with Express defaults, 40000
                // tasks give WARNING with 30000, and 120000 give ERROR with 100000.
                resultBuilder.setStatus(tasksCount > errorThreshold ? DI_IResult.Status.ERROR : DI_IResult.Status.WARNING);
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.tasks.OLD_TASKS_AND_TOO_MANY_TASKS",
                                                                 tasksCount > errorThreshold ? errorThreshold : warningThreshold,
                                                                 oldTasksCount,
                                                                 MONTHS_THRESHOLD));
            } else if (tooManyTasks) {
                resultBuilder.setStatus(tasksCount > errorThreshold ? DI_IResult.Status.ERROR : DI_IResult.Status.WARNING);
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.tasks.TOO_MANY_TASKS", tasksCount > errorThreshold ? errorThreshold : warningThreshold));
            } else if (hasOldTasks) {
                resultBuilder.setStatus(DI_IResult.Status.WARNING);
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.tasks.OLD_TASKS", tasksCount, oldTasksCount, MONTHS_THRESHOLD));
            } else if (hasCleanupRules()) {
                resultBuilder.setStatus(DI_IResult.Status.OK);
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.tasks.OK", tasksCount));
            } else {
                resultBuilder.setStatus(DI_IResult.Status.WARNING);
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.tasks.WARNING_NO_RULES"));
            }

        } catch (ConnectException e) {
            // A refused connection is reported as an unreachable host, with the exception also
            // attached.
            resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.COULD_NOT_CONNECT", getHost()));
            resultBuilder.setException(e);
        } catch (Throwable e) {
            resultBuilder.setException(e);
        }

        return resultBuilder.toResult();
    }

    private int getAllTasksCount() throws Exception {
        // An empty filter set counts every task.
        DB_TFilterSet filterSet = new DB_TFilterSet();
        return getTasksCount(filterSet);
    }

    private int getOldTasksCount() throws Exception {
        Calendar now = Calendar.getInstance();

        // The border date is now minus six months; Calendar clamps the day when the target month
        // is shorter.
        now.add(Calendar.MONTH, -MONTHS_THRESHOLD);

        Date borderDate = now.getTime();
        DB_TFilterSet filterSet = new DB_TFilterSet();

        // only tasks older than MONTHS_THRESHOLD months
        filterSet.Add(new DB_TFilter(TM_IIF.sWIPCols[12], " < ", borderDate));

        return getTasksCount(filterSet);
    }

    /**
     * Opens a task query only to read its count, and closes it in finally, even when the open
     * throws, so no query stays open on the proxy.
     */
    private int getTasksCount(DB_TFilterSet filterSet) throws Exception {
        TM_TProxy tmProxy = getHelper().getTMProxy();
        try {
            return tmProxy.QueryTasksOpen(filterSet, new short[]{-9});
        } finally {
            tmProxy.QueryTasksClose();
        }
    }

    private boolean hasCleanupRules() throws Exception {
        TM_TProxy tmProxy = getHelper().getTMProxy();
        // Automatic move settings serve as the cleanup rules; null or empty means there are none.
        Vector rules = tmProxy.GetAutoMoveSettings();
        if (rules == null || rules.isEmpty()) {
            return false;
        }
        return true;
    }

    private TasksTestSettings getTasksTestSettings() {
        // -1 marks "not configured" and is replaced by a default below; a configured negative
        // value also falls back to the default.
        int warningThreshold = -1;
        int errorThreshold = -1;

        try {
            // A missing value or path quietly keeps -1; other failures, such as Integer.valueOf
            // throwing NumberFormatException on a non-numeric string, are printed and also keep
            // -1.
            String warningThresholdStr = (String) getHelper().getCFSDataOfChild(CFS_DATABASE_SIZE_WARING_PATH);
            if (warningThresholdStr != null) {
                warningThreshold = Integer.valueOf(warningThresholdStr);
            }
        } catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
            //Threshold is not set, use the default one
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String errorThresholdStr = (String) getHelper().getCFSDataOfChild(CFS_DATABASE_SIZE_ERROR_PATH);
            if (errorThresholdStr != null) {
                errorThreshold = Integer.valueOf(errorThresholdStr);
            }
        } catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
            //Threshold is not set, use the default one
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (warningThreshold < 0) {
            if (isExpressEdition()) {
                warningThreshold = SQL_SERVER_EXPRESS_WARNING_THRESHOLD;
            } else {
                warningThreshold = FULL_SQL_SERVER_WARNING_THRESHOLD;
            }
        }

        if (errorThreshold < 0) {
            if (isExpressEdition()) {
                errorThreshold = SQL_SERVER_EXPRESS_ERROR_THRESHOLD;
            } else {
                // Integer.MAX_VALUE means a full SQL Server can never reach the error status.
                errorThreshold = Integer.MAX_VALUE;
            }
        }

        return new TasksTestSettings(warningThreshold, errorThreshold);
    }

    private Boolean isExpressEdition() {
        if (mIsExpressEdition == null) {
            try {
                // Resolves the database resource through the configured path, then reads the DBMS
                // and JDBC resources needed to open a connection.
                String cfsTasksDatabasePath = (String) getHelper().getCFSDataOfChild(CFS_TM_DATABASE_PATH);
                DI_TDatabaseInfo databaseInfo = DI_TDatabaseUtilities.createDatabaseInfo(getHelper().getCFSChild(cfsTasksDatabasePath));
                BG_TTree dbms = getHelper().getCFSChild("Resources/DBMS");
                BG_TTree jdbcs = getHelper().getCFSChild("Resources/Java/JDBCS");
                // Only SQL Server databases are queried; for any other DBMS the flag stays null
                // and becomes false below.
                if ("MSSQLServer".equalsIgnoreCase(databaseInfo.getDbms())) {
                    // try-with-resources closes the connection once the edition string has been
                    // read.
                    try (Connection conn = DI_TDatabaseUtilities.getConnection(databaseInfo, dbms, jdbcs)) {
                        String[] versionAndEdition = DI_TDatabaseUtilities.getMSSQLVersionAndEdition(conn, dbms, jdbcs);
                        // Element 1 of the returned array is the edition, matched
                        // case-insensitively against "EXPRESS".
                        mIsExpressEdition = versionAndEdition[1].toUpperCase().contains("EXPRESS");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Failures and databases other than SQL Server both end as false, so the full-server
        // defaults apply and the check is not retried.
        if (mIsExpressEdition == null) {
            mIsExpressEdition = Boolean.FALSE;
        }

        return mIsExpressEdition;
    }

    /**
     * Immutable pair of resolved thresholds returned by getTasksTestSettings.
     */
    private class TasksTestSettings {

        private int mDatabaseSizeWarningThreshold;
        private int mDatabaseSizeErrorThreshold;

        public TasksTestSettings(int warning, int error) {
            mDatabaseSizeWarningThreshold = warning;
            mDatabaseSizeErrorThreshold = error;
        }

        public int getDatabaseSizeWarningThreshold() {
            return mDatabaseSizeWarningThreshold;
        }

        public int getDatabaseSizeErrorThreshold() {
            return mDatabaseSizeErrorThreshold;
        }
    }
}
