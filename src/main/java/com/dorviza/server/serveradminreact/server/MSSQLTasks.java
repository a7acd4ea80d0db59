/*
 * Administers a Microsoft SQL Server instance through a JDBC Connection supplied by the caller. It
 * checks the engine version and authentication mode, and it creates, attaches, detaches, drops,
 * moves, backs up, restores, checks and repairs databases. It also reads and sets the server
 * memory limit. Public operations build T-SQL text and run it through private helpers. Many of
 * them switch the session's current database with USE via changeDbContext, so the connection's
 * database afterwards depends on which path ran. Server warnings and progress text go to
 * registered Observers through notifySQLWarning and the overridden notifyObservers. After a
 * database is created, attached, reinstalled or repaired, installDBProperties applies its settings
 * and sets up an admin login, user and role memberships, and several paths also relink orphaned
 * users. One static field caches a password that is kept in a file under an environment-configured
 * directory.
 */
package com.dorviza.server.serveradminreact.server;

import com.dorviza.utl.crypto.secdc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * Observers registered on an instance receive plain String messages: server warning texts,
 * progress notes such as "Database detached", and error messages that installDBProperties
 * swallows.
 */
public class MSSQLTasks extends Observable {

    private static Logger sLogger = Logger.getLogger(MSSQLTasks.class);

    /**
     * Used as SIZE for both the data and the log file in CREATE DATABASE. It carries no unit
     * suffix, which SQL Server reads as megabytes.
     */
    private static final int MASTER_DATA_FILE_SIZE = 5;
    /**
     * Used as FILEGROWTH for both files. Like the size it has no suffix, so it is read as
     * megabytes.
     */
    private static final int MASTER_DATA_FILE_GROWTH = 10;

    /**
     * Returns true only when the major version is exactly 10. Any newer engine returns false
     * instead of throwing, so callers that care must check the boolean; reinstallDatabase ignores
     * it.
     */
    public boolean verifyDatabaseEngineCompatibility(final Connection aConnection) throws UnsupportedMSSQLServerVersionException, SQLException {
        int versionNo = getSQLServerMajorVersion(aConnection);
        // For example, productversion "9.00.5000.00" parses to 9 and is rejected here, with the
        // exception message "9".
        if (versionNo <= 9) {
            throw new UnsupportedMSSQLServerVersionException(String.valueOf(versionNo));
        }
        return (versionNo == 10);
    }

    /**
     * Looks for an exact row match in sys.databases. Closing the PreparedStatement also closes its
     * ResultSet, so the ResultSet needs no close of its own.
     */
    public boolean isDatabasePresent(final Connection aConnection, final String aFastServerDatabaseName) throws SQLException {
        boolean dbFound = false;

        String query = "SELECT name FROM sys.databases WHERE name = ?";

        try (PreparedStatement ps = aConnection.prepareStatement(query)) {
            ps.setString(1, aFastServerDatabaseName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                dbFound = true;
            }
        }

        return dbFound;
    }

    /**
     * The WHERE predicate does not depend on the row. The query therefore returns either every
     * database row or none, and a single row is enough to report that HAS_DBACCESS gave 1 for the
     * given name.
     */
    public boolean isDatabaseAccessible(final Connection aConnection, final String aFastServerDatabaseName) throws SQLException {
        boolean dbFound = false;

        String query = "SELECT name FROM sys.databases WHERE HAS_DBACCESS(?) = 1";

        try (PreparedStatement ps = aConnection.prepareStatement(query)) {
            ps.setString(1, aFastServerDatabaseName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                dbFound = true;
            }
        }

        return dbFound;
    }

    public String getSQLServerVersionInfo(final Connection aConnection) throws SQLException {
        String version = null;

        String query = "SELECT @@VERSION AS 'SQL Server Version'";
        try (PreparedStatement ps = aConnection.prepareStatement(query)) {
            ResultSet rs = ps.executeQuery();
            rs.next();

            version = rs.getString("SQL Server Version").trim();
        }

        return version;
    }

    /**
     * SERVERPROPERTY is converted to varchar and read with getInt, so the driver turns "1" into 1.
     * A value of 1 maps to WINDOWS and any other value maps to MIXED. The result stays null only
     * when no row comes back.
     */
    public MSSQLAuthenticationMode getSQLServerAuthenticationMode(final Connection aConnection) throws SQLException {
        MSSQLAuthenticationMode mode = null;

        String query = "SELECT CONVERT(varchar,serverproperty ('IsIntegratedSecurityOnly'))";
        try (PreparedStatement ps = aConnection.prepareStatement(query)) {
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                mode = rs.getInt(1) == 1 ? MSSQLAuthenticationMode.WINDOWS : MSSQLAuthenticationMode.MIXED;
            }
        }

        return mode;
    }

    /**
     * Switches the session to master and calls xp_readerrorlog with no arguments. Every row
     * becomes one text line: each column value is followed by a space and each row ends with CRLF.
     * A NULL column is appended as the text "null", because StringBuffer.append(Object) does that.
     */
    public String getSQLServerLogs(final Connection aConnection) throws SQLException {
        CallableStatement cs = null;
        String report = null;

        changeDbContext(aConnection, "master");
        try {
            cs = aConnection.prepareCall("{call xp_readerrorlog}");
            cs.execute();

            ResultSet logs = cs.getResultSet();
            int cols = logs.getMetaData().getColumnCount();
            StringBuffer output = new StringBuffer();

            while (logs.next()) {
                for (int i = 1; i <= cols; i++) {
                    output.append(logs.getObject(i)).append(" ");
                }
                output.append("\r\n");
            }

            report = output.toString();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return report;
    }

    /**
     * Process-wide cache shared by every instance. Null means the value is not loaded yet or the
     * last load or store failed, so the next getDefaultSAPassword call reads the file again.
     */
    private static String defaultSAPassword = null;

    /**
     * The path is built by concatenation with Windows backslashes. If the environment variable is
     * unset, fsdir is null and the prefix becomes the literal text "null".
     */
    private static File getSAPasswordFile() {
        String fsdir = System.getenv("BG_DATA_FASTSERVER_V100");
        return new File(fsdir + "\\SECURE\\dbms_mssqlserver.pwd");
    }

    /**
     * Returns the cached value when there is one. A missing file yields the fixed fallback string
     * without caching it, so every later call checks the file again. Otherwise only the first line
     * is read and trimmed, one pair of surrounding double quotes is removed, and the text is
     * passed to secdc.str_decrypt with secdc.str_ecdckey(). The result is then cached. Any
     * exception, including an empty file whose blank line makes charAt(0) throw, is logged, clears
     * the cache and returns the fallback.
     */
    public static String getDefaultSAPassword() {
        if (defaultSAPassword != null)
            return defaultSAPassword;
        try {
            File F = getSAPasswordFile();
            if (!F.exists()) {
                return "<DEFAULT_SA_PASSWORD>";
            } else {
                String dummy = "";
                BufferedReader R = null;
                try {
                    R = new BufferedReader(new InputStreamReader(new FileInputStream(F)));
                    String line = R.readLine();
                    if (line != null) {
                        dummy = line.trim();
                    }
                } finally {
                    if (R != null) {
                        R.close();
                    }
                }
                // Strips the quotes only when both the first and the last character are double
                // quotes: a line "abc" wrapped in quotes becomes abc. A line holding a single
                // quote character passes both tests, and substring(1, 0) then throws, so the
                // fallback is returned.
                if (dummy.charAt(0) == '"' && dummy.charAt(dummy.length() - 1) == '"') {
                    dummy = dummy.substring(1, dummy.length() - 1);
                }
                // The cache is set only after decryption succeeds, so a failing decrypt leaves
                // nothing cached.
                String res = secdc.str_decrypt(dummy, secdc.str_ecdckey());
                sLogger.info("** Picking up persisted SQL Server instance configuration");
                defaultSAPassword = res;
                return res;
            }
        } catch (Exception E) {
            sLogger.error("getDefaultSAPassword failed:", E);
            defaultSAPassword = null;
            return "<DEFAULT_SA_PASSWORD>";
        }

    }

    /**
     * Encrypts the value with secdc.str_encrypt and secdc.str_ecdckey() and overwrites the file
     * with that single line, without quotes or a trailing newline; the reader accepts both forms.
     * The cache is updated only after the writer closes without error. On any failure the error is
     * logged, the cache is cleared and nothing is rethrown, so callers cannot tell a failed store
     * from a successful one.
     */
    public static void setDefaultSAPassword(String aDefaultSAPassword) {
        try {
            File F = getSAPasswordFile();
            String dummy = secdc.str_encrypt(aDefaultSAPassword, secdc.str_ecdckey());
            BufferedWriter W = null;
            try {
                W = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(F)));

                W.write(dummy);
            } finally {
                if (W != null) {
                    W.close();
                }
            }
            defaultSAPassword = aDefaultSAPassword;
        } catch (Exception E) {
            sLogger.error("setDefaultSAPassword failed:", E);
            defaultSAPassword = null;
        }
    }

    // Return value elements:
    // 0: current value
    // 1: minimum
    // 2: maximum
    public int[] getSQLServerMaxMemory(final Connection aConnection) throws SQLException {
        CallableStatement cs = null;
        // All three entries stay 0 when sp_configure returns no row.
        int[] val = new int[3];

        Statement stmt = null;
        // 'max server memory' is an advanced option, so advanced options are shown first. If that
        // step fails, the failure is only logged and the read below is still attempted.
        try {
            // Enable access to advanced settings
            try {
                cs = aConnection.prepareCall("{call sp_configure('show advanced option', '1')}");
                cs.execute();
                notifySQLWarning(cs.getWarnings());
                cs.close();
                cs = null;

                stmt = aConnection.createStatement();
                stmt.executeUpdate("reconfigure with override");
                notifySQLWarning(stmt.getWarnings());
                stmt.close();
                stmt = null;
            } catch(SQLException e) {
                sLogger.warn("Enabling showing advanced SQL server options failed", e);
                if (cs != null)
                    cs.close();
                if (stmt != null)
                    stmt.close();
            }

            // Values are in megabytes. run_value is the value currently in effect, which can
            // differ from a configured value that has not been applied yet.
            cs = aConnection.prepareCall("{call sp_configure('max server memory')}");
			ResultSet rs = cs.executeQuery();

			if (rs.next()) {
				val[0] = rs.getInt("run_value");
				val[1] = rs.getInt("minimum");
				val[2] = rs.getInt("maximum");
			}
            cs.close();
            cs = null;

        } finally {
            if (cs != null) {
                cs.close();
            }

            if (stmt != null) {
                stmt.close();
            }
        }

        return val;
    }

    /**
     * The order matters: advanced options must be visible and reconfigured before sp_configure
     * accepts 'max server memory'. The second RECONFIGURE WITH OVERRIDE then applies the new value
     * without a restart. aMemorySize is in megabytes. Unlike the getter, any failure propagates,
     * and the finally block closes whichever statement was still open.
     */
    public void setSQLServerMaxMemory(final Connection aConnection, final int aMemorySize) throws SQLException {
        CallableStatement cs = null;
        Statement stmt = null;

        changeDbContext(aConnection, "master");

        try {
            // Enable access to advanced settings
            cs = aConnection.prepareCall("{call sp_configure('show advanced option', '1')}");
            cs.execute();
            notifySQLWarning(cs.getWarnings());
            cs.close();
            cs = null;

            stmt = aConnection.createStatement();
            stmt.executeUpdate("reconfigure with override");
            notifySQLWarning(stmt.getWarnings());
            stmt.close();
            stmt = null;

            // Set max memory parameter
            cs = aConnection.prepareCall("{call sp_configure('max server memory', ?)}");
            cs.setInt(1, aMemorySize);
            cs.execute();
            notifySQLWarning(cs.getWarnings());
            cs.close();
            cs = null;

            stmt = aConnection.createStatement();
            stmt.executeUpdate("reconfigure with override");
            notifySQLWarning(stmt.getWarnings());
            stmt.close();
            stmt = null;
        } finally {
            if (cs != null) {
                cs.close();
            }

            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * File names come from the database name. "Shop" in directory D:\data gives
     * D:\data\Shop_DAT.mdf and D:\data\Shop_LOG.ldf. If the database already exists, only its
     * properties are reapplied. If creation is refused because the files cannot be created, the
     * existing files are attached instead and orphaned users are relinked. Warnings from the
     * create or attach are not forwarded to observers here.
     */
    public void reinstallDatabase(final Connection aConnection, final String aDatabaseName, final File aDataDirectory) throws SQLException, UnsupportedMSSQLServerVersionException {

        verifyDatabaseEngineCompatibility(aConnection);

        File masterFile = new File(aDataDirectory, aDatabaseName + "_DAT.mdf");
        File transactionLogFile = new File(aDataDirectory, aDatabaseName + "_LOG.ldf");
        try {
            createDatabase(aConnection, aDatabaseName, masterFile, transactionLogFile, false);
        } catch(DatabaseAlreadyExistsException e) {
        } catch(DatabaseFilesCannotBeCreatedException e) {
            try {
                attachDB(aConnection, aDatabaseName, masterFile, transactionLogFile);
                installDBProperties(aConnection, aDatabaseName);
                checkUsersLogins(aConnection);
            } catch(SQLException f) {
                // Keeps the create failure as a suppressed exception, so the thrown attach error
                // still shows why attaching was tried.
                f.addSuppressed(e);
                throw f;
            }
        }

        // In the attach branch this runs a second time after the call inside the catch.
        installDBProperties(aConnection, aDatabaseName);
    }

    /**
     * Creates new files at the given paths, using the collation override when the server's
     * collation contains TURKISH. Creation warnings are forwarded to observers before
     * installDBProperties runs.
     */
    public void createDatabase(final Connection aConnection, final String aDatabaseName, final File aMasterFile, final File aTransactionLogFile)
            throws SQLException, DatabaseAlreadyExistsException, DatabaseFilesCannotBeCreatedException {
        notifySQLWarning(createDatabase(aConnection, aDatabaseName, aMasterFile, aTransactionLogFile, false));
        installDBProperties(aConnection, aDatabaseName);
    }

    /**
     * Attaches existing files with FOR ATTACH. The users stored in them may not match this
     * server's logins, so checkUsersLogins relinks them afterwards. Observers receive the attach
     * warnings first.
     */
    public void attachDatabaseFiles(final Connection aConnection, final String aDatabaseName, final File aMasterFile, final File aTransactionLogFile)
            throws SQLException, DatabaseAlreadyExistsException, DatabaseFilesCannotBeCreatedException {
        notifySQLWarning(createDatabase(aConnection, aDatabaseName, aMasterFile, aTransactionLogFile, true));
        installDBProperties(aConnection, aDatabaseName);
        checkUsersLogins(aConnection);
    }

    /**
     * getUserDatabases excludes system databases and List.contains compares case-sensitively. A
     * name differing only in case therefore reaches the RESTORE, where REPLACE overwrites the
     * existing database.
     */
    public void createDatabaseFromBackup(final Connection aConnection, final String aDatabaseName, final File aBackupFile, final File aMasterFile,
                                         final File aTransactionLogFile) throws SQLException, DatabaseAlreadyExistsException, DatabaseFilesCannotBeCreatedException {
        List<String> dbs = getUserDatabases(aConnection);
        if (dbs.contains(aDatabaseName)) {
            throw new DatabaseAlreadyExistsException(aDatabaseName);
        } else {
            createDBFromBackup(aConnection, aDatabaseName, aBackupFile, aMasterFile, aTransactionLogFile);
        }
    }
    
    // Create database from backup files, on default location
    private void createDBFromBackup(final Connection aConnection, final String aDatabaseName, final File aBackupFile) throws DatabaseFilesCannotBeCreatedException, SQLException {
    	createDBFromBackup(aConnection, aDatabaseName, aBackupFile, null, null);
    }
    
    /**
     * Builds a statement such as RESTORE DATABASE [Shop] FROM DISK= 'C:\b\shop.bak' WITH MOVE
     * 'Shop_DAT' TO 'D:\d\Shop_DAT.mdf' , MOVE 'Shop_LOG' TO 'D:\d\Shop_LOG.ldf' , REPLACE, STATS.
     * The logical names come from the first two FILELISTONLY rows, read in getBackupInfo. The
     * restore runs from master, and then the session switches into the restored database so
     * checkUsersLogins acts on its users. Error codes 5105 and 5133 become
     * DatabaseFilesCannotBeCreatedException carrying the requested paths, which are null when the
     * backup's own paths were used.
     */
    private void createDBFromBackup(final Connection aConnection, final String aDatabaseName, final File aBackupFile,
                                    final File aMasterFile, final File aTransactionLogFile)
            throws DatabaseFilesCannotBeCreatedException, SQLException {
        Statement stmt = null;
        StringBuffer sb = new StringBuffer();

        sb.append("RESTORE DATABASE ");
        sb.append(quoteIdentifier(aDatabaseName));
        sb.append(" FROM DISK= '");
        sb.append(escapeLiteral(aBackupFile.toString()));
        sb.append("'");

        try {
            BackupInfo info = getBackupInfo(aConnection, aBackupFile);

            sb.append(" WITH MOVE '");
            sb.append(escapeLiteral(info.getMasterName()));
            sb.append("' TO '");
            sb.append(escapeLiteral(aMasterFile == null ? info.getMasterFile().toString() : aMasterFile.toString()));
            sb.append("' , MOVE '");
            sb.append(escapeLiteral(info.getTransactionLogName()));
            sb.append("' TO '");
            sb.append(escapeLiteral(aTransactionLogFile == null ? info.getTransactionLogFile().toString() : aTransactionLogFile.toString()));
            sb.append("' ,");
            sb.append(" REPLACE");
            sb.append(", STATS");

            changeDbContext(aConnection, "master");
            stmt = aConnection.createStatement();

            // STATS progress messages arrive as warnings and are forwarded only after the whole
            // restore statement has returned.
            stmt.executeUpdate(sb.toString());
            notifySQLWarning(stmt.getWarnings());

            changeDbContext(aConnection, aDatabaseName);
            checkUsersLogins(aConnection);
        } catch(SQLException e) {
            switch (e.getErrorCode()) {
                case 5105:
                case 5133:
                    throw new DatabaseFilesCannotBeCreatedException(aMasterFile, aTransactionLogFile, e);

                default:
                    throw e;
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Passes aClearUsers as false, so other sessions are not disconnected and a drop or detach
     * fails while the database is in use.
     */
    @Deprecated
    public void removeDatabase(final Connection aConnection, final String aDatabaseName, final boolean aDropFlag) throws SQLException {
        removeDatabase(aConnection, aDatabaseName, aDropFlag, false);
    }

    /**
     * aDropFlag true drops the database, removing its files. False detaches it and leaves the
     * files on disk. With aClearUsers the database is first forced to single-user mode, and it is
     * switched back to multi-user if the drop or detach fails.
     */
    public void removeDatabase(final Connection aConnection, final String aDatabaseName, final boolean aDropFlag,
    		final boolean aClearUsers) throws SQLException {
        SQLWarning warning;

        if (aDropFlag) {
            warning = dropDB(aConnection, aDatabaseName, aClearUsers);
        } else {
            warning = detachDB(aConnection, aDatabaseName, aClearUsers);
        }

        // notify messages
        notifySQLWarning(warning);
    }

    /**
     * Passes aClearUsers as false, so the detach fails while other sessions use the database.
     */
    @Deprecated
    public void moveDatabase(final Connection aConnection, final String aDatabaseName, final File aMasterDir,
            final File aTransactionLogDir, final File aOldMasterFile, final File aOldTransactionLogFile) throws SQLException {
        moveDatabase(aConnection, aDatabaseName, aMasterDir, aTransactionLogDir, aOldMasterFile, aOldTransactionLogFile, false);
    }

    /**
     * Moves the data and log files by running server-side shell commands: enable xp_cmdshell,
     * detach, copy both files, attach the copies, then delete the originals. The copies keep the
     * original file names in the new directories. Every path is resolved on the SQL Server
     * machine, not on the JVM's host. If copying or attaching fails, the original files are
     * attached again before the error is rethrown, so the database stays usable from its old
     * location.
     */
    public void moveDatabase(final Connection aConnection, final String aDatabaseName, final File aMasterDir,
                             final File aTransactionLogDir, final File aOldMasterFile, final File aOldTransactionLogFile, boolean aClearUsers) throws SQLException {
        enableCommandShell(aConnection);

        // Attempt to detach the db.
        // If this fails, quit before starting to copy the files.
        SQLWarning ws = detachDB(aConnection, aDatabaseName, aClearUsers);
        notifySQLWarning(ws);

        notifyObservers("Database detached");

        try {
            // Copy the database files
            notifyObservers(copyDBFile(aConnection, aOldMasterFile, aMasterDir));
            notifyObservers(copyDBFile(aConnection, aOldTransactionLogFile, aTransactionLogDir));
            notifyObservers("Database files copied");
        } catch(SQLException e) {
            // Copying failed for some reason, attempt to reattach the database
            try {
                attachDB(aConnection, aDatabaseName, aOldMasterFile, aOldTransactionLogFile);
            } catch(SQLException e1) {
                sLogger.error("Failed to attach old db files", e1);
            }
            // Quit
            throw e;
        }

        try {
            // Attach the database files in the new directories
            changeDbContext(aConnection, "master");
            // The new paths are built from the target directories and the old file names, matching
            // where copyDBFile placed the copies.
            ws = attachDB(aConnection, aDatabaseName, new File(aMasterDir, aOldMasterFile.getName()), new File(aTransactionLogDir, aOldTransactionLogFile.getName()));
            notifySQLWarning(ws);
            notifyObservers("Database attached");
        } catch(SQLException e) {
            // File copying succeeded but we failed to attach the files, attempt
            // to reattach the database from the original files
            try {
                attachDB(aConnection, aDatabaseName, aOldMasterFile, aOldTransactionLogFile);
            } catch(SQLException e1) {
                sLogger.error("Failed to attach old db files", e1);
            }
            // Attempt to remove the newly copied files
            try {
                changeDbContext(aConnection, "master");
                deleteDBFile(aConnection, new File(aMasterDir, aOldMasterFile.getName()));
                deleteDBFile(aConnection, new File(aTransactionLogDir, aOldTransactionLogFile.getName()));
            } catch(SQLException e1) {
                // Nothing to do
                sLogger.warn("Failed to delete new db files", e1);
            }
            // Quit
            throw e;
        }

        // When deleting the originals throws, the error is not rethrown. The catch tries attaching
        // the old files under the same database name and logs any failure of that attempt.
        try {
            // Delete original files (the new files are already in use)
            changeDbContext(aConnection, "master");
            deleteDBFile(aConnection, aOldMasterFile);
            deleteDBFile(aConnection, aOldTransactionLogFile);
            notifyObservers("Old database files deleted");
        } catch(SQLException e) {
            // Failed to delete old files, attempt to reattach the database from
            // those files
            try {
                attachDB(aConnection, aDatabaseName, aOldMasterFile, aOldTransactionLogFile);
            } catch(SQLException e1) {
                sLogger.error("Failed to attach old db files", e1);
            }
        }
    }

    /**
     * Returns null when DBCC CHECKPRIMARYFILE option 0 does not report the file as a valid primary
     * data file. Otherwise it reads the database name with option 2 and a log file path with
     * option 3, so the server opens the file three times.
     */
    public MasterFileInfo getMasterFileInfo(final Connection aConnection, final File aMasterFile) throws SQLException {
        MasterFileInfo info = null;

        if (isValidMdfFile(aConnection, aMasterFile)) {
            info = new MasterFileInfo();
            info.setDatabaseName(getDbNameFromMdf(aConnection, aMasterFile));
            info.setTransactionLogFile(getLdfnameFromMdf(aConnection, aMasterFile));
        }

        return info;
    }

    /**
     * A database in SUSPECT status has its status reset with sp_resetstatus and then goes through
     * DBCC DBRECOVER, both run from master. In any other status only orphaned users are relinked
     * inside the database. Both paths end with installDBProperties. A name missing from
     * getUserDatabases raises DatabaseNotFoundException before anything is changed.
     */
    public void repairDatabase(final Connection aConnection, final String aDatabaseName) throws SQLException, DatabaseNotFoundException {
        SQLWarning warning = null;

        changeDbContext(aConnection, "master");

        List<String> dbs = getUserDatabases(aConnection);

        if (dbs.contains(aDatabaseName)) {

            changeDbContext(aConnection, "master");

            // Database status, based on the DATABASEPROPERTYEX definitions:
            // "ONLINE" - Database is available for access.
            // "OFFLINE" - Database is unavailable.
            // "RESTORING" - One or more files are being restored, or syncing.
            // "RECOVERING" - Database consistency is being verified.
            // "RECOVERY_PENDING" - SQL Server has encountered a resource-related error during recovery. The database will not load on a startup but can be used for diagnosis.
            // "SUSPECT" - Database is suspect.
            // "EMERGENCY" - Database is in emergency state.
            if ("SUSPECT".equals(getDBProperty(aConnection, aDatabaseName, "Status"))) {
                warning = resetDBStatus(aConnection, aDatabaseName);
                notifySQLWarning(warning);
                warning = dbrecovery(aConnection, aDatabaseName);
                notifySQLWarning(warning);
            } else {
                // Fix users/logins
                changeDbContext(aConnection, aDatabaseName);
                checkUsersLogins(aConnection);
            }

            installDBProperties(aConnection, aDatabaseName);
        } else {
            throw new DatabaseNotFoundException(aDatabaseName);
        }
    }

    /**
     * Unlike most operations, this returns the DBCC CHECKDB warning chain to the caller instead of
     * forwarding it to observers. NO_INFOMSGS suppresses informational messages, so a clean
     * database usually yields null.
     */
    public SQLWarning checkDatabase(final Connection aConnection, final String aDatabaseName) throws SQLException, DatabaseNotFoundException {
        SQLWarning warning = null;

        changeDbContext(aConnection, "master");

        List<String> dbs = getUserDatabases(aConnection);

        if (dbs.contains(aDatabaseName)) {

            // Launch consistency checker
            changeDbContext(aConnection, "master");
            warning = dbcheck(aConnection, aDatabaseName);
        } else {
            throw new DatabaseNotFoundException(aDatabaseName);
        }

        return warning;
    }

    /**
     * dbid > 4 skips the four system databases master, tempdb, model and msdb. Names come back in
     * server order. Callers test membership with List.contains, which is exact and case-sensitive.
     */
    public List<String> getUserDatabases(final Connection aConnection) throws SQLException {
        PreparedStatement ps = null;
        List<String> dbs = new ArrayList<>();

        try {
            ps = aConnection.prepareStatement("SELECT name, dbid FROM master.dbo.sysdatabases WHERE dbid > 4");

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                dbs.add(rs.getString(1));
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return dbs;
    }

    /**
     * Fills the properties in four steps. The creation date comes from master.dbo.sysdatabases as
     * text in the driver's formatting. Inside the database, sp_spaceused gives the database size
     * from column 2 of its first result set and the used size from column 2 of its second.
     * sysfiles gives the data and log paths. DATABASEPROPERTYEX gives the status. The session
     * stays in aDatabaseName afterwards.
     */
    public DatabaseProperties getDatabaseProperties(final Connection aConnection, final String aDatabaseName) throws SQLException {
        PreparedStatement pst = null;
        CallableStatement cs = null;

        DatabaseProperties properties = new DatabaseProperties();

        try {
            changeDbContext(aConnection, "master");

            pst = aConnection.prepareStatement("SELECT crdate from master.dbo.sysdatabases where name=?");
            pst.setString(1, aDatabaseName);

            ResultSet rs = pst.executeQuery();

            rs.next();

            properties.iCreationDate = rs.getString(1);
            pst.close();
            pst = null;

            changeDbContext(aConnection, aDatabaseName);

            cs = aConnection.prepareCall("{call sp_spaceused}");
            cs.execute();

            rs = cs.getResultSet();
            rs.next();

            properties.iDBSize = rs.getString(2);

            // sp_spaceused without arguments returns two result sets; getMoreResults advances to
            // the second, whose column 2 is the data figure.
            cs.getMoreResults();
            rs = cs.getResultSet();
            rs.next();

            properties.iDBUsedSize = rs.getString(2);
            cs.close();
            cs = null;

            pst = aConnection.prepareStatement("select filename from sysfiles");

            rs = pst.executeQuery();

            // The first sysfiles row is taken as the data file and the second as the log file.
            // With more files, the rest are ignored.
            rs.next();

            // sysfiles.filename is fixed-width nchar, so trailing padding is trimmed before the
            // File is built.
            properties.iMasterFile = new File(rs.getString(1).trim());

            rs.next();

            properties.iTransactionLogFile = new File(rs.getString(1).trim());

            pst.close();
            pst = null;

            pst = aConnection.prepareStatement("select cast(DATABASEPROPERTYEX(?, 'Status') as nvarchar(128))");
            pst.setString(1, aDatabaseName);

            rs = pst.executeQuery();
            rs.next();

            properties.iStatus = rs.getString(1);

            pst.close();
            pst = null;
        } finally {
            if (pst != null) {
                pst.close();
            }

            if (cs != null) {
                cs.close();
            }
        }

        return properties;
    }

    /**
     * Lists every file of the database in sysfiles order. restoreDB depends on index 0 being the
     * data file and index 1 the log. Leaves the session in aDatabaseName.
     */
    public List<File> getDatabaseFiles(final Connection aConnection, final String aDatabaseName) throws SQLException {
        PreparedStatement ps = null;
        List<File> files = new ArrayList<>(2);

        changeDbContext(aConnection, aDatabaseName);

        try {
            ps = aConnection.prepareStatement("SELECT filename FROM sysfiles");

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {

                files.add(new File(rs.getString("filename").trim()));
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return files;
    }

    /**
     * The database name and the path are bound as parameters rather than spliced into the text.
     * stats = 1 makes the server report progress every percent; those messages are forwarded to
     * observers only after the backup completes.
     */
    public void backupDatabase(final Connection aConnection, final String aDatabaseName, final File aBackupFile) throws SQLException {
        try (PreparedStatement ps = aConnection.prepareStatement("BACKUP DATABASE ? TO DISK=? with stats = 1")) {
            ps.setString(1, aDatabaseName);
            ps.setString(2, aBackupFile.toString());

            ps.executeUpdate();

            notifySQLWarning(ps.getWarnings());
        }
    }

    /**
     * Defaults aClearUsers to true, so other sessions are disconnected before the restore. The
     * removal and move overloads default it to false.
     */
    public void restoreDatabase(final Connection aConnection, final String aDatabaseName, final File aBackupFile) throws SQLException, DatabaseNotFoundException {
        restoreDatabase(aConnection, aDatabaseName, aBackupFile, true);
    }
    
    /**
     * Only restores over a database that already exists; a missing name raises
     * DatabaseNotFoundException. restoreOrCreateDatabase covers the other case.
     */
    public void restoreDatabase(final Connection aConnection, final String aDatabaseName, final File aBackupFile, final boolean aClearUsers)
    		throws SQLException, DatabaseNotFoundException {
        List<String> dbs = getUserDatabases(aConnection);

        if (dbs.contains(aDatabaseName)) {
            restoreDB(aConnection, aDatabaseName, aBackupFile, aClearUsers);
        } else {
            throw new DatabaseNotFoundException(aDatabaseName);
        }
    }

    /**
     * DBLocker puts the database in single-user mode for the whole restore, and its close returns
     * it to multi-user mode even when the restore throws. The backup's logical file names are
     * moved onto the database's current physical files, so the restore overwrites those files in
     * place. REPLACE lets it overwrite a database whose name or origin differs from the backup's.
     * The restore runs from master, and the session then switches into the database to relink
     * orphaned users.
     */
    private void restoreDB(final Connection aConnection, final String aDatabaseName, final File aBackupFile, final boolean aClearUsers) throws SQLException {
        try (DBLocker locker = new DBLocker(aConnection, aDatabaseName, aClearUsers)) {
            try (Statement stmt = aConnection.createStatement()) {
                BackupInfo info = getBackupInfo(aConnection, aBackupFile);
                // getDatabaseFiles switches into the target database. In single-user mode this
                // session holds the only allowed connection, so the switch works.
                List<File> files = getDatabaseFiles(aConnection, aDatabaseName);
                StringBuffer sb = new StringBuffer();

                changeDbContext(aConnection, "master");

                sb.append("RESTORE DATABASE ");
                sb.append(quoteIdentifier(aDatabaseName));
                sb.append(" FROM DISK= '");
                sb.append(escapeLiteral(aBackupFile.toString()));
                sb.append("'");
                sb.append(" WITH MOVE '");
                sb.append(escapeLiteral(info.getMasterName()));
                sb.append("' TO '");
                sb.append(escapeLiteral(files.get(0).toString()));
                sb.append("' , MOVE '");
                sb.append(escapeLiteral(info.getTransactionLogName()));
                sb.append("' TO '");
                sb.append(escapeLiteral(files.get(1).toString()));
                sb.append("' ,"); 
                sb.append(" REPLACE");
                sb.append(", STATS");

                stmt.executeUpdate(sb.toString());

                notifySQLWarning(stmt.getWarnings());
                stmt.close();

                changeDbContext(aConnection, aDatabaseName);

                // Remove potential login/orphan user issues.
                checkUsersLogins(aConnection);
            }
        }
    }

    /**
     * Runs from master so this session does not hold the database while it changes mode. ROLLBACK
     * IMMEDIATE rolls back other sessions' open transactions and disconnects them instead of
     * waiting.
     */
    private void forceSingleUserAccess(final Connection aConnection, final String aDatabaseName) throws SQLException {
        Statement stmt = null;

        try {
            changeDbContext(aConnection, "master");
            String sql = "ALTER DATABASE " + quoteIdentifier(aDatabaseName) + " SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
            stmt = aConnection.createStatement();

            stmt.executeUpdate(sql);
            stmt.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Also uses ROLLBACK IMMEDIATE and runs from master, which leaves the session in master after
     * DBLocker.close or a failed drop or detach.
     */
    private void forceMultiUserAccess(final Connection aConnection, final String aDatabaseName) throws SQLException {
        Statement stmt = null;

        try {
            changeDbContext(aConnection, "master");
            String sql = "ALTER DATABASE " + quoteIdentifier(aDatabaseName) + " SET MULTI_USER WITH ROLLBACK IMMEDIATE";
            stmt = aConnection.createStatement();

            stmt.executeUpdate(sql);
            stmt.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * An existing database is restored into its current files, with other sessions disconnected. A
     * new one is restored to the file paths recorded in the backup. Membership uses the same
     * exact, case-sensitive name comparison as getUserDatabases callers.
     */
    public void restoreOrCreateDatabase(final Connection aConnection, final String aDatabaseName, final File aBackupFile) throws SQLException, DatabaseFilesCannotBeCreatedException {
        List<String> dbs = getUserDatabases(aConnection);

        if (dbs.contains(aDatabaseName)) {
            restoreDB(aConnection, aDatabaseName, aBackupFile, true);
        } else {
            createDBFromBackup(aConnection, aDatabaseName, aBackupFile);
        }
    }

    /**
     * Reads the first backup set's header and file list from the file on the server. The first
     * FILELISTONLY row is taken as the data file and the second as the log; further files are
     * ignored. The physical paths are those stored when the backup was taken, which may not exist
     * on this server.
     */
    public BackupInfo getBackupInfo(final Connection aConnection, final File aBackupFile) throws SQLException {
        PreparedStatement ps = null;
        BackupInfo info = new BackupInfo();

        try {
            changeDbContext(aConnection, "master");

            ps = aConnection.prepareStatement("restore headeronly from disk = ?");
            ps.setString(1, aBackupFile.toString());

            ResultSet rs = ps.executeQuery();

            // Database name: DatabaseName
            // Server name: ServerName
            // Backup start date: BackupStartDate
            rs.next();

            info.setDatabaseName(rs.getString("DatabaseName"));
            info.setServerName(rs.getString("ServerName"));
            info.setBackupStartDate(rs.getString("BackupStartDate"));

            // The first statement is closed before the variable is reused, so the finally block
            // only has to close the second one.
            ps.close();

            ps = aConnection.prepareStatement("restore filelistonly from disk = ?");
            ps.setString(1, aBackupFile.toString());
            rs = ps.executeQuery();

            // Master file: PhysicalName, LogicalName
            rs.next();

            info.setMasterFile(new File(rs.getString("PhysicalName")));
            info.setMasterName(rs.getString("LogicalName"));

            // Transaction file: PhysicalName, LogicalName
            rs.next();

            info.setTransactionLogFile(new File(rs.getString("PhysicalName")));
            info.setTransactionLogName(rs.getString("LogicalName"));
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return info;
    }

    /**
     * DBCC CHECKPRIMARYFILE option 2 returns property and value pairs. They are captured by INSERT
     * ... EXECUTE into the global temporary table ##tmp_db, which every session can see, and the
     * 'Database name' row is then selected. The finally block drops the table whenever a statement
     * was created.
     */
    private String getDbNameFromMdf(final Connection aConnection, final File aMdfFile) throws SQLException {
        Statement stmt = null;
        StringBuffer query = new StringBuffer();
        String res = null;

        try {
            // Collect the primary file properties in a temporary 2 column table
            // and read the database name from it
            query.append("CREATE TABLE ##tmp_db (PROP sql_variant, VAL sql_variant)");

            stmt = aConnection.createStatement();
            stmt.executeUpdate(query.toString());
            stmt.close();

            query.setLength(0);
            query.append("INSERT ##tmp_db EXECUTE('dbcc checkprimaryfile (''");
            // The path sits in a literal nested inside another literal, so quotes are doubled
            // twice. C:\it's.mdf becomes it''''s here; the outer literal reduces that to it''s
            // inside EXECUTE's string, which in turn reads it as it's.
            query.append(escapeLiteral(escapeLiteral(aMdfFile.toString())));
            query.append("'',2)')");

            stmt = aConnection.createStatement();
            stmt.executeUpdate(query.toString());
            stmt.close();

            query.setLength(0);
            query.append("DECLARE @dbname1 nvarchar(255)");

            stmt = aConnection.createStatement();
            stmt.executeUpdate(query.toString());
            stmt.close();

            query.setLength(0);
            query.append("SELECT CONVERT(nvarchar(255), VAL) from ##tmp_db where PROP = 'Database name'");

            stmt = aConnection.createStatement();

            ResultSet rs = stmt.executeQuery(query.toString());

            if (rs.next()) {
                res = rs.getString(1);
            }
        } finally {
            if (stmt != null) {
                stmt.close();

                stmt = null;
                query.setLength(0);
                query.append("DROP TABLE ##tmp_db");

                try {
                    stmt = aConnection.createStatement();

                    stmt.executeUpdate(query.toString());
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }

        }

        return res;
    }

    /**
     * Option 3 lists the database's files. The scan keeps the latest filename and stops at the
     * first one ending in "ldf". endsWith is case-sensitive, so a path ending in .LDF does not
     * stop the scan, and without a match the last listed file is returned. An empty list returns
     * null.
     */
    private File getLdfnameFromMdf(final Connection aConnection, final File aMdfFile) throws SQLException {
        Statement stmt = null;
        StringBuffer query = new StringBuffer();
        String res = "";

        query.append("DBCC checkprimaryfile ('");
        query.append(escapeLiteral(aMdfFile.toString()));
        query.append("', 3)");

        try {
            stmt = aConnection.createStatement();
            ResultSet rs = stmt.executeQuery(query.toString());

            while (rs.next()) {
                res = rs.getString("filename").trim();
                if (res.endsWith("ldf")) {
                    break;
                }
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return res.length() == 0 ? null : new File(res);
    }

    /**
     * Option 0 returns one integer column; any nonzero value counts as a valid primary file. No
     * row gives false. A path the server cannot open makes DBCC raise an error, which surfaces as
     * an SQLException rather than false.
     */
    private boolean isValidMdfFile(final Connection aConnection, final File aMdfFile) throws SQLException {
        Statement stmt = null;
        StringBuffer query = new StringBuffer();
        boolean res = false;

        query.append("DBCC checkprimaryfile ('");
        query.append(escapeLiteral(aMdfFile.toString()));
        query.append("', 0)");

        try {
            stmt = aConnection.createStatement();
            ResultSet rs = stmt.executeQuery(query.toString());

            if (rs.next()) {
                res = rs.getInt(1) != 0;
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return res;
    }

    /**
     * Works on the current database's orphaned users as reported by sp_change_users_login. When a
     * user has no login of the same name, one is created: "admin" gets the password "admin", and
     * any other name gets 24 random bytes in Base64, which is 32 characters with no padding. Every
     * user except dbo and guest is then linked to that login by name with auto_fix.
     */
    private void checkUsersLogins(final Connection aConnection) throws SQLException {
        Collection<String> users = usersLoginReport(aConnection);
        SQLWarning warning = null;

        for (String user : users) {
            if (!checkLoginExists(aConnection, user)) {
                // The built-in "admin" login keeps the default password that installDBProperties gives it.
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                warning = createLogin(aConnection, user, "admin".equals(user) ? "admin" : Base64.getEncoder().encodeToString(bytes));
                notifySQLWarning(warning);
            }

            // The "dbo" and "guest" users can exist without linking to any
            // login account, so we shouldn't bother trying to fix it.
            if (!("dbo".equals(user) || "guest".equals(user))) {
                warning = fixUsersLogins(aConnection, user);
            }
            notifySQLWarning(warning);
        }
    }

    /**
     * sp_change_users_login with auto_fix links the named user in the current database to the
     * login with the same name. The action keyword is passed unquoted inside the call escape.
     */
    private SQLWarning fixUsersLogins(final Connection aConnection, final String aLogin) throws SQLException {
        CallableStatement cs = null;

        try {
            cs = aConnection.prepareCall("{call sp_change_users_login (auto_fix, ?)}");
            cs.setString(1, aLogin);
            cs.execute();
            return cs.getWarnings();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    /**
     * sp_resetstatus clears the database's suspect flag. repairDatabase calls it from master,
     * before DBCC DBRECOVER.
     */
    private SQLWarning resetDBStatus(final Connection aConnection, final String aDatabaseName) throws SQLException {
        CallableStatement cs = null;

        try {
            cs = aConnection.prepareCall("{call sp_resetstatus (?)}");
            cs.setString(1, aDatabaseName);
            cs.execute();
            return cs.getWarnings();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    /**
     * Builds, for example, DBCC CHECKDB([Shop]) WITH NO_INFOMSGS, with the name bracket-quoted.
     */
    private SQLWarning dbcheck(final Connection aConnection, final String aDatabaseName) throws SQLException {
        StringBuffer query = new StringBuffer();

        query.append("DBCC CHECKDB(");
        query.append(quoteIdentifier(aDatabaseName));
        query.append(") WITH NO_INFOMSGS");

        try (Statement stmt = aConnection.createStatement()) {
            stmt.execute(query.toString());

            return stmt.getWarnings();
        }
    }

    /**
     * Builds, for example, DBCC DBRECOVER([Shop]) and returns any warnings the server raised.
     */
    private SQLWarning dbrecovery(final Connection aConnection, final String aDatabaseName) throws SQLException {
        Statement stmt = null;
        StringBuffer query = new StringBuffer();

        query.append("DBCC DBRECOVER(");
        query.append(quoteIdentifier(aDatabaseName));
        query.append(")");

        try {
            stmt = aConnection.createStatement();
            stmt.executeUpdate(query.toString());

            return stmt.getWarnings();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * DATABASEPROPERTYEX returns sql_variant, so it is cast to nvarchar(128) to be read as a
     * string. An unknown database or property gives SQL NULL, which comes back as null.
     */
    private String getDBProperty(final Connection aConnection, final String aDatabaseName, final String aPropertyName) throws SQLException {
        PreparedStatement ps = null;
        String value = null;

        try {
            ps = aConnection.prepareStatement("select cast(DATABASEPROPERTYEX(?, ?) as nvarchar(128))");
            ps.setString(1, aDatabaseName);
            ps.setString(2, aPropertyName);

            ps.execute();

            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                value = rs.getString(1);
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return value;
    }

    /**
     * Checks the server-wide login catalog, so the result does not depend on the current database.
     */
    private boolean checkLoginExists(final Connection aConnection, final String aLogin) throws SQLException {
        boolean result = false;
        StringBuffer query = new StringBuffer();

        query.append("SELECT name FROM master.dbo.syslogins WHERE name = ?");

        try (PreparedStatement ps = aConnection.prepareStatement(query.toString())) {
            ps.setString(1, aLogin);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * sysusers belongs to the current database, so callers must switch into the target database
     * first; installDBProperties does so before calling this.
     */
    private boolean checkUserExists(final Connection aConnection, final String aUser) throws SQLException {
        PreparedStatement ps = null;
        boolean result = false;

        try {
            StringBuffer query = new StringBuffer();

            query.append("SELECT name FROM sysusers WHERE name = ?");

            ps = aConnection.prepareStatement(query.toString());
            ps.setString(1, aUser);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                result = true;
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return result;
    }

    /**
     * Servers with major version 9 or higher get CREATE LOGIN with check_policy=off, so Windows
     * password policy is not applied and short passwords such as "admin" are accepted. Older
     * servers use sp_addlogin with bound parameters. The variable is typed Statement, so the
     * single finally block closes either kind.
     */
    private SQLWarning createLogin(final Connection aConnection, final String aLogin, final String aPassword) throws SQLException {
        int sqlVersion = getSQLServerMajorVersion(aConnection);
        Statement stmt = null;

        try {
            StringBuffer query = new StringBuffer();

            if (sqlVersion >= 9) {
                query.append("create login ");
                query.append(quoteIdentifier(aLogin));
                query.append(" with password = '");
                query.append(escapeLiteral(aPassword));
                query.append("', check_policy=off");

                stmt = aConnection.createStatement();
                stmt.executeUpdate(query.toString());
            } else {
                stmt = aConnection.prepareCall("{call sp_addlogin (?, ?)}");
                ((CallableStatement) stmt).setString(1, aLogin);
                ((CallableStatement) stmt).setString(2, aPassword);
                ((CallableStatement) stmt).execute();
            }

            return stmt.getWarnings();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * sp_change_users_login with report lists users in the current database that are not linked to
     * a login. The HashSet drops duplicate names, and its iteration order is unspecified.
     */
    private Collection<String> usersLoginReport(final Connection aConnection) throws SQLException {
        CallableStatement cs = null;
        Collection<String> users = new HashSet<>();

        try {
            cs = aConnection.prepareCall("{call sp_change_users_login (report)}");
            cs.execute();

            ResultSet rs = cs.getResultSet();
            while (rs.next()) {
                users.add(rs.getString("UserName"));
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return users;
    }

    /**
     * Runs xp_fileexist through a nested EXECUTE string, so the path is quote-escaped twice, as in
     * getDbNameFromMdf. The first column is parsed as an integer, and values above 0 mean the file
     * exists. No row gives false.
     */
    private boolean fileExists(final Connection aConnection, final File file) throws SQLException {
        PreparedStatement ps = null;
        boolean exists = false;
        changeDbContext(aConnection, "master");
        try {
            ps = aConnection.prepareStatement("execute ('master..xp_fileexist ''" + escapeLiteral(escapeLiteral(file.toString())) + "''')");
            ps.execute();

            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                exists = (Integer.parseInt(rs.getString(1)) > 0);
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return exists;
    }

    /**
     * Wraps the two checked exceptions of createDatabase in SQLException, keeping the message and
     * the cause. The rollback paths in moveDatabase and reinstallDatabase then only need to catch
     * SQLException.
     */
    private SQLWarning attachDB(final Connection aConnection, final String aDatabaseName, final File aMasterFile, final File aTransactionLogFile) throws SQLException {
        SQLWarning warning = null;

        try {
            warning = createDatabase(aConnection, aDatabaseName, aMasterFile, aTransactionLogFile, true);
        } catch(DatabaseAlreadyExistsException e) {
            throw new SQLException(e.getMessage(), e);
        } catch(DatabaseFilesCannotBeCreatedException e) {
            throw new SQLException(e.getMessage(), e);
        }

        return warning;
    }

    /**
     * Enables xp_cmdshell on every call, then runs del with the path in double quotes so spaces
     * are allowed. The shell output is not read, so a failed delete raises nothing.
     */
    private void deleteDBFile(final Connection aConnection, final File file) throws SQLException {
        CallableStatement cs = null;
        enableCommandShell(aConnection);
        String command = "del \"" + file.toString() + "\"";

        changeDbContext(aConnection, "master");
        try {
            cs = aConnection.prepareCall("{call xp_cmdshell (?)}");
            cs.setString(1, command);
            cs.execute();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    /**
     * Copies with the destination given as a directory, so the copy keeps the source file name;
     * moveDatabase relies on this when it attaches from the new directories. Returns the first
     * line of the shell output, trimmed, and nothing checks it for success.
     */
    private String copyDBFile(final Connection aConnection, final File aSource, final File aDest) throws SQLException {
        CallableStatement cs = null;
        StringBuffer result = new StringBuffer();

        String command = "copy \"" + aSource.toString() + "\" \"" + aDest.toString() + "\"";

        changeDbContext(aConnection, "master");
        try {
            cs = aConnection.prepareCall("{call xp_cmdshell (?)}");
            cs.setString(1, command);
            cs.execute();

            ResultSet rs = cs.getResultSet();
            rs.next();
            result.append(rs.getString("output").trim());
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return result.toString();
    }

    /**
     * xp_cmdshell can only be switched on after advanced options are shown and reconfigured, hence
     * the order. Error 15123 while enabling it is logged at debug level and ignored, so later
     * shell calls proceed as if it were available. Any other error is rethrown. Statements left
     * open by the inner try are closed in the finally block.
     */
    private void enableCommandShell(final Connection aConnection) throws SQLException {
        CallableStatement cs = null;
        Statement stmt = null;

        try {
            changeDbContext(aConnection, "master");

            // Enable access to advanced settings
            cs = aConnection.prepareCall("{call sp_configure('show advanced option', '1')}");
            cs.execute();
            notifySQLWarning(cs.getWarnings());
            cs.close();
            cs = null;

            stmt = aConnection.createStatement();
            stmt.executeUpdate("reconfigure with override");
            notifySQLWarning(stmt.getWarnings());
            stmt.close();
            stmt = null;

            // Enable cmdshell
            try {
                cs = aConnection.prepareCall("{call sp_configure('xp_cmdshell', '1')}");
                cs.execute();
                notifySQLWarning(cs.getWarnings());

                stmt = aConnection.createStatement();
                stmt.executeUpdate("reconfigure with override");
                notifySQLWarning(stmt.getWarnings());
            } catch(SQLException e) {
                if (e.getErrorCode() == 15123) {
                    sLogger.debug("Enabling cmdshell failed.  Probably old SQL Server", e);
                } else {
                    throw e;
                }
            }

        } finally {
            if (cs != null) {
                cs.close();
            }

            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * With aClearUsers, the database is forced to single-user mode before the drop. If the drop
     * fails it is switched back to multi-user mode, and a failure of that switch is attached as a
     * suppressed exception. Returns the DROP statement's warnings.
     */
    private SQLWarning dropDB(final Connection aConnection, final String aDatabaseName, final boolean aClearUsers) throws SQLException {
        Statement stmt = null;
        SQLWarning ex = null;

        if (aClearUsers) {
            forceSingleUserAccess(aConnection, aDatabaseName);
        }

        try {
            changeDbContext(aConnection, "master");

            String sql = "DROP DATABASE " + quoteIdentifier(aDatabaseName);

            stmt = aConnection.createStatement();

            stmt.executeUpdate(sql);
            ex = stmt.getWarnings();
            stmt.close();
        } catch(SQLException e) {
            // Attempt to restore the database to multi-user mode
            if (aClearUsers) {
                try {
                    forceMultiUserAccess(aConnection, aDatabaseName);
                } catch(SQLException e2) {
                    e.addSuppressed(e2);
                }
            }

            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return ex;
    }

    /**
     * Same single-user handling as dropDB, but sp_detach_db is run with the name as a bound
     * parameter, so the files stay on disk and can be attached later.
     */
    private SQLWarning detachDB(final Connection aConnection, final String aDatabaseName, final boolean aClearUsers) throws SQLException {
        CallableStatement cs = null;
        SQLWarning ex = null;

        if (aClearUsers) {
            forceSingleUserAccess(aConnection, aDatabaseName);
        }

        try {
            changeDbContext(aConnection, "master");

            cs = aConnection.prepareCall("{call sp_detach_db (?)}");
            cs.setString(1, aDatabaseName);
            cs.execute();

            ex = cs.getWarnings();
            cs.close();
            cs = null;
        } catch(SQLException e) {
            // Attempt to restore the database to multi-user mode
            try {
                if (aClearUsers) {
                    forceMultiUserAccess(aConnection, aDatabaseName);
                }
            } catch(SQLException e2) {
                e.addSuppressed(e2);
            }

            throw e;
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return ex;
    }

    /**
     * Uses the class defaults: 5 MB initial size and 10 MB growth for both the data and the log
     * file.
     */
    private SQLWarning createDatabase(final Connection aConnection, final String aDatabaseName, final File aMasterFile, final File aTransactionLogFile, boolean aAttach) throws SQLException, DatabaseAlreadyExistsException, DatabaseFilesCannotBeCreatedException {
        return createDatabase(aConnection, aDatabaseName, aMasterFile, aTransactionLogFile, aAttach, MASTER_DATA_FILE_SIZE,
                MASTER_DATA_FILE_GROWTH);
    }

    /**
     * The collation override applies only to new databases. Attached files keep their own
     * collation, and when no override is chosen the clause is omitted so the server default is
     * used. For "Shop" this builds CREATE DATABASE [Shop] ON PRIMARY ( NAME = 'Shop_DAT', FILENAME
     * = '...', SIZE = 5, MAXSIZE = UNLIMITED, FILEGROWTH = 10 ) LOG ON ( NAME = 'Shop_LOG', ... ),
     * plus FOR ATTACH or COLLATE. Error 1801 becomes DatabaseAlreadyExistsException, 1802 and 5170
     * become DatabaseFilesCannotBeCreatedException, and any other code is rethrown.
     */
    private SQLWarning createDatabase(final Connection aConnection, final String aDatabaseName, final File aMasterFile, final File aTransactionLogFile, boolean aAttach,
                                      final int aMasterDataSize, final int aMasterDataGrowth) throws SQLException, DatabaseAlreadyExistsException, DatabaseFilesCannotBeCreatedException {
        String collation = aAttach ? null : getOverruledCollation(aConnection);

        try (Statement stmt = aConnection.createStatement()) {
            StringBuffer sb = new StringBuffer("CREATE DATABASE");
            sb.append(" " + quoteIdentifier(aDatabaseName));

            // Add mdf file
            sb.append(" ON PRIMARY");
            // The logical file names are derived from the database name with _DAT and _LOG
            // suffixes, independently of the physical file names.
            sb.append(" ( NAME = '").append(escapeLiteral(aDatabaseName)).append("_DAT");
            sb.append("', FILENAME = '").append(escapeLiteral(aMasterFile.toString()));
            sb.append("', SIZE = ").append(aMasterDataSize);
            sb.append(", MAXSIZE = UNLIMITED");
            sb.append(", FILEGROWTH = ").append(aMasterDataGrowth);
            sb.append(" )");

            // Add transaction log file
            sb.append(" LOG ON");
            sb.append(" ( NAME = '").append(escapeLiteral(aDatabaseName)).append("_LOG");
            sb.append("', FILENAME = '").append(escapeLiteral(aTransactionLogFile.toString()));
            sb.append("', SIZE = ").append(aMasterDataSize);
            sb.append(", MAXSIZE = UNLIMITED");
            sb.append(", FILEGROWTH = ").append(aMasterDataGrowth);
            sb.append(")");

            if (aAttach) {
                sb.append(" FOR ATTACH");
            } else {
                if (collation != null) {
                    sb.append(" COLLATE ").append(collation);
                }
            }

            stmt.executeUpdate(sb.toString());
            return stmt.getWarnings();
        } catch(SQLException e) {
            switch (e.getErrorCode()) {
                case 1801:
                    throw new DatabaseAlreadyExistsException(aDatabaseName, e);
                case 1802:
                case 5170:
                    throw new DatabaseFilesCannotBeCreatedException(aMasterFile, aTransactionLogFile, e);
                default:
                    throw e;
            }
        }
    }

    /**
     * Each step is in its own try, so a failing ALTER or grant only sends its message to observers
     * and the log before the next step runs. The exception is the USE switch, whose failure
     * propagates. The switch must come before the login, user and role steps, because sysusers,
     * sp_grantdbaccess and sp_addrolemember act on the current database. The ALTER DATABASE
     * settings name the database explicitly and run from whatever context the session is in.
     */
    private void installDBProperties(final Connection aConnection, final String aDatabaseName) throws SQLException {
        try {
            notifySQLWarning(setDBProperty(aConnection, aDatabaseName, "recovery", "simple"));
            notifyObservers("recovery mode set");
        } catch(SQLException e) {
            notifyObservers(e.getMessage());
            sLogger.debug("Failed to set database recovery mode", e);
        }

        try {
            notifySQLWarning(setDBProperty(aConnection, aDatabaseName, "auto_shrink", "off"));
            notifyObservers("auto_shrink set");
        } catch(SQLException e) {
            notifyObservers(e.getMessage());
            sLogger.debug("Failed to set database auto_shrink", e);
        }

        try {
            notifySQLWarning(setDBProperty(aConnection, aDatabaseName, "auto_close", "off"));
            notifyObservers("auto_close set");
        } catch(SQLException e) {
            notifyObservers(e.getMessage());
            sLogger.debug("Failed to set database auto_close", e);
        }

        notifySQLWarning(changeDbContext(aConnection, aDatabaseName));

        try {
            // The admin login is created at server level with the password "admin" only when
            // missing, and an existing login is left untouched.
            if (!checkLoginExists(aConnection, "admin")) {
                notifySQLWarning(createLogin(aConnection, "admin", "admin"));
                notifyObservers("login admin created");
            }
        } catch(SQLException e) {
            notifyObservers(e.getMessage());
            sLogger.warn("Failed to create server login admin", e);
        }

        try {
            if (!checkUserExists(aConnection, "admin")) {
                notifySQLWarning(grantDatabaseAccess(aConnection));
                notifyObservers("user admin added");
            }
        } catch(SQLException e) {
            notifyObservers(e.getMessage());

            sLogger.warn("Failed to create database user admin in database  " + aDatabaseName, e);

        }

        // One try surrounds the whole loop, so the first failing role addition skips every
        // remaining role.
        try {
            List<String> roles = getDBFixedRoles(aConnection);
            for (String role : roles) {
                // Skip the deny roles
                if (!("db_denydatawriter".equals(role) || "db_denydatareader".equals(role))) {
                    notifySQLWarning(addRoleMember(aConnection, role));
                    notifyObservers("role member added:" + role);
                }
            }
        } catch(SQLException e) {
            notifyObservers(e.getMessage());
            sLogger.warn("Setting database roles failed", e);
        }
    }

    // Return the major version number
    private int getSQLServerMajorVersion(final Connection aConnection) throws SQLException {
        // For a productversion such as 15.0.2000.5, the substring before the first dot is "15",
        // which parses to 15.
        String versionstr = getSQLServerMajorMinorBuild(aConnection);

        return Integer.parseInt(versionstr.substring(0, versionstr.indexOf(".")));
    }

    // Return the major minor & build in the form of "MajorVer.MinorVer.Build".
    private String getSQLServerMajorMinorBuild(final Connection aConnection) throws SQLException {
        PreparedStatement ps = null;
        String versionstr = null;

        try {
            String query = "SELECT CONVERT(varchar,serverproperty ('productversion'))";
            ps = aConnection.prepareStatement(query);

            ResultSet rs = ps.executeQuery();

            // Stays null when no row is returned, which makes getSQLServerMajorVersion throw a
            // NullPointerException.
            if (rs.next()) {
                versionstr = rs.getString(1);
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return versionstr;
    }

    /**
     * Returns the server's default collation name, which getOverruledCollation inspects before a
     * database is created.
     */
    public static String getServerPropertyCollation(final Connection aConnection) throws SQLException {
        return getServerPropertyVarChar(aConnection, "Collation");
    }

    /**
     * The property name is a bound parameter. CONVERT to varchar without a length yields at most
     * 30 characters, so longer property values come back truncated. Returns null when no row is
     * returned or the property is unknown.
     */
    public static String getServerPropertyVarChar(final Connection aConnection, final String aProperty) throws SQLException {
        PreparedStatement ps = null;
        String property = null;

        try {
            ps = aConnection.prepareStatement("SELECT CONVERT(varchar,serverproperty (?))");
            ps.setString(1, aProperty);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                property = rs.getString(1);
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return property;
    }

    /**
     * Case-insensitive substring test: Turkish_CI_AS and TURKISH_100_CS_AS both return true, while
     * Latin1_General_CI_AS returns false.
     */
    private static boolean isUnsupportableCollation(String aCollation) {
        boolean mustOverrule = false;

        if (aCollation.toUpperCase().indexOf("TURKISH") >= 0) {
            mustOverrule = true;
        }
        return mustOverrule;
    }

    /**
     * Returns SQL_Latin1_General_CP1_CI_AS only when the server collation contains TURKISH.
     * Otherwise it returns null, meaning no COLLATE clause. Any Throwable during the lookup is
     * logged and also gives null, so a failed lookup never blocks database creation.
     */
    private static String getOverruledCollation(Connection aConnection) {
        String overruledCollation = null;
        try {
            String collation = getServerPropertyCollation(aConnection);
            if (collation != null && isUnsupportableCollation(collation)) {
                overruledCollation = "SQL_Latin1_General_CP1_CI_AS";
            }
        } catch(Throwable th) {
            sLogger.error("Problem verifying collation support.", th);
        }

        return overruledCollation;
    }

    /**
     * Only the database name is quoted; the property and value are appended as given.
     * installDBProperties passes fixed words, producing for example ALTER DATABASE [Shop] SET
     * recovery simple.
     */
    private SQLWarning setDBProperty(final Connection aConnection, final String aDatabaseName, final String aDBProperty, final String aDBPropertyValue) throws SQLException {
        Statement stmt = null;

        try {
            stmt = aConnection.createStatement();

            StringBuffer sqlCmdDBprop = new StringBuffer("ALTER DATABASE");
            sqlCmdDBprop.append(" " + quoteIdentifier(aDatabaseName));
            sqlCmdDBprop.append(" SET ");
            sqlCmdDBprop.append(aDBProperty);
            sqlCmdDBprop.append(" ");
            sqlCmdDBprop.append(aDBPropertyValue);

            stmt.executeUpdate(sqlCmdDBprop.toString());

            return stmt.getWarnings();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Sends the message of every warning in the chain to observers, in order. A null chain sends
     * nothing, so callers can pass getWarnings() results directly.
     */
    private void notifySQLWarning(SQLWarning aWarning) {
        while (aWarning != null) {
            notifyObservers(aWarning.getMessage());
            aWarning = aWarning.getNextWarning();
        }
    }

    // Delimit an identifier in brackets, doubling any closing bracket
    private static String quoteIdentifier(final String aName) {
        // Brackets delimit the name and each ] is doubled: a]b becomes [a]]b]. An opening bracket
        // needs no escaping.
        return "[" + aName.replace("]", "]]") + "]";
    }

    // Escape a value for use inside a single-quoted string literal
    private static String escapeLiteral(final String aValue) {
        // Only single quotes are doubled, O'Brien becomes O''Brien, and backslashes pass through
        // unchanged. Nested literals must call this once per nesting level.
        return aValue.replace("'", "''");
    }

    @SuppressWarnings("resource")
    private SQLWarning changeDbContext(final Connection aConnection, final String aDatabaseName) throws SQLException {
        Statement stmt = null;

        try {
            stmt = aConnection.createStatement();

            StringBuffer sb = new StringBuffer("USE \"");
            sb.append(aDatabaseName.replace("\"", "\"\""));
            sb.append("\"");

            stmt.executeUpdate(sb.toString());
            return stmt.getWarnings();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public void notifyObservers(Object aArg) {
        // java.util.Observable ignores notifyObservers unless the changed flag is set, and it
        // clears the flag after each delivery. Setting the flag on every call is what gets each
        // message delivered.
        setChanged();
        super.notifyObservers(aArg);
    }

    /**
     * Creates the database user admin for the login admin in the current database.
     */
    private static SQLWarning grantDatabaseAccess(final Connection aConnection) throws SQLException {
        CallableStatement cs = null;

        try {
            cs = aConnection.prepareCall("{call sp_grantdbaccess (?)}");
            cs.setString(1, "admin");
            cs.executeUpdate();
            return cs.getWarnings();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    /**
     * Collects the first column of every row, which holds the fixed database role names such as
     * db_owner; the deny roles among them are filtered out by the caller.
     */
    private List<String> getDBFixedRoles(final Connection aConnection) throws SQLException {
        CallableStatement cs = null;
        List<String> roles = new ArrayList<>();

        try {
            cs = aConnection.prepareCall("{call sp_helpdbfixedrole}");
            ResultSet rs = cs.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
        return roles;
    }

    /**
     * Adds the admin user of the current database to the given role and returns the procedure's
     * warnings.
     */
    private SQLWarning addRoleMember(final Connection aConnection, final String aRoleName) throws SQLException {
        try (CallableStatement cs = aConnection.prepareCall("{call sp_addrolemember (?,?)}")) {
            cs.setString(1, aRoleName);
            cs.setString(2, "admin");
            cs.executeUpdate();

            return cs.getWarnings();
        }
    }

    /**
     * Built only by getMasterFileInfo through the private constructor and setters. Callers receive
     * the name and log path read from a data file that is not attached.
     */
    public static class MasterFileInfo {
        private String iDatabaseName;
        private File iTransactionLogFile;

        private MasterFileInfo() {
        }

        public String getDatabaseName() {
            return iDatabaseName;
        }

        public File getTransactionLogFile() {
            return iTransactionLogFile;
        }

        private void setDatabaseName(String aDatabaseName) {
            iDatabaseName = aDatabaseName;
        }

        private void setTransactionLogFile(File aTransactionLogFile) {
            iTransactionLogFile = aTransactionLogFile;
        }
    }

    /**
     * Filled only by getBackupInfo. The file paths are the ones recorded in the backup, as they
     * were on the server that made it, while the logical names are what RESTORE ... WITH MOVE must
     * refer to.
     */
    public static class BackupInfo {
        private String iDatabaseName;
        private String iServerName;
        private String iBackupStartDate;
        private File iMasterFile;
        private String iMasterName;
        private File iTransactionLogFile;
        private String iTransactionLogName;

        private BackupInfo() {

        }

        public String getDatabaseName() {
            return iDatabaseName;
        }

        public String getServerName() {
            return iServerName;
        }

        public String getBackupStartDate() {
            return iBackupStartDate;
        }

        public File getMasterFile() {
            return iMasterFile;
        }

        public String getMasterName() {
            return iMasterName;
        }

        public File getTransactionLogFile() {
            return iTransactionLogFile;
        }

        public String getTransactionLogName() {
            return iTransactionLogName;
        }

        private void setDatabaseName(String aDatabaseName) {
            iDatabaseName = aDatabaseName;
        }

        private void setServerName(String aServerName) {
            iServerName = aServerName;
        }

        private void setBackupStartDate(String aBackupStartDate) {
            iBackupStartDate = aBackupStartDate;
        }

        private void setMasterFile(File aMasterFile) {
            iMasterFile = aMasterFile;
        }

        private void setMasterName(String aMasterName) {
            iMasterName = aMasterName;
        }

        private void setTransactionLogFile(File aTransactionLogFile) {
            iTransactionLogFile = aTransactionLogFile;
        }

        private void setTransactionLogName(String aTransactionLogName) {
            iTransactionLogName = aTransactionLogName;
        }

        @Override
        public String toString() {
            return "BackupInfo [iDatabaseName=" + iDatabaseName + ", iServerName=" + iServerName + ", iBackupStartDate=" + iBackupStartDate + ", iMasterFile=" + iMasterFile
                    + ", iMasterName=" + iMasterName + ", iTransactionLogFile=" + iTransactionLogFile + ", iTransactionLogName=" + iTransactionLogName + "]";
        }

    }

    /**
     * getDatabaseProperties assigns the fields directly, which the enclosing class may do with a
     * nested class's private fields. The sizes are kept as the text sp_spaceused returns, unit
     * suffix included.
     */
    public static class DatabaseProperties {
        private String iCreationDate;
        private String iDBSize;
        private String iDBUsedSize;
        private File iMasterFile;
        private File iTransactionLogFile;
        private String iStatus;

        private DatabaseProperties() {
        }

        public String getCreationDate() {
            return iCreationDate;
        }

        public String getDBSize() {
            return iDBSize;
        }

        public String getDBUsedSize() {
            return iDBUsedSize;
        }

        public File getMasterFile() {
            return iMasterFile;
        }

        public File getTransactionLogFile() {
            return iTransactionLogFile;
        }

        public String getStatus() {
            return iStatus;
        }

        @Override
        public String toString() {
            return "DatabaseProperties [iCreationDate=" + iCreationDate + ", iDBSize=" + iDBSize + ", iDBUsedSize="
                    + iDBUsedSize + ", iMasterFile=" + iMasterFile + ", iTransactionLogFile=" + iTransactionLogFile
                    + ", iStatus=" + iStatus + "]";
        }

    }

    /**
     * WINDOWS is returned when the server accepts Windows authentication only, MIXED when it also
     * accepts SQL Server logins.
     */
    public enum MSSQLAuthenticationMode {
        WINDOWS, MIXED
    };

    // Private helper class to close other connections (single-user mode) and set back to multi-user mode
    private class DBLocker implements AutoCloseable {
        private final Connection iConnection;
        private final String iDbName;
        private final boolean iCloseConnections;

        /**
         * With aCloseConnections true, the constructor forces single-user mode at once. Used in
         * try-with-resources, close then restores multi-user mode even when the body throws. If
         * the constructor itself throws, close never runs. The class is an inner class because it
         * calls the enclosing instance's force methods.
         */
        public DBLocker(final Connection aConnection, final String aDbName, final boolean aCloseConnections) throws SQLException {
            iConnection = aConnection;
            iDbName = aDbName;
            iCloseConnections = aCloseConnections;

            if (iCloseConnections) {
                forceSingleUserAccess(iConnection, iDbName);
            }
        }

        @Override
        public void close() throws SQLException {
            // Does nothing when connections were not closed, so a database that was already
            // single-user before the block stays that way.
            if (iCloseConnections) {
                forceMultiUserAccess(iConnection, iDbName);
            }
        }

    }

    //
    // Exceptions
    //
    public static class UnsupportedMSSQLServerVersionException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * The message is only the rejected major version as text, for example "9".
         */
        private UnsupportedMSSQLServerVersionException(String aVersion) {
            super(aVersion);
        }
    }

    public static class DatabaseNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;
        private String iDatabaseName;

        /**
         * The message quotes the requested name, for example The database 'Shop' does not exist.
         */
        private DatabaseNotFoundException(String aDatabaseName) {
            super("The database '" + aDatabaseName + "' does not exist");
            iDatabaseName = aDatabaseName;
        }

        public String getDatabaseName() {
            return iDatabaseName;
        }
    }

    public static class DatabaseAlreadyExistsException extends Exception {
        private static final long serialVersionUID = 1L;
        private String iDatabaseName;

        private DatabaseAlreadyExistsException(String aDatabaseName) {
            super("The database '" + aDatabaseName + "' already exists");
            iDatabaseName = aDatabaseName;
        }

        /**
         * Used by createDatabase with the server error as cause; the one-argument form is used by
         * the explicit pre-check in createDatabaseFromBackup.
         */
        private DatabaseAlreadyExistsException(String aDatabaseName, Throwable aCause) {
            super("The database '" + aDatabaseName + "' already exists", aCause);
            iDatabaseName = aDatabaseName;
        }

        public String getDatabaseName() {
            return iDatabaseName;
        }
    }

    /**
     * The paths are the ones the failed operation requested. They are null when createDBFromBackup
     * was told to use the backup's own locations.
     */
    public static class DatabaseFilesCannotBeCreatedException extends Exception {
        private static final long serialVersionUID = 1L;
        private File iMasterFile;
        private File iTransactionLogFile;

        private DatabaseFilesCannotBeCreatedException(File aMasterFile, File aTransactionLogFile) {
            super("Database files cannot be created");
            iMasterFile = aMasterFile;
            iTransactionLogFile = aTransactionLogFile;
        }

        private DatabaseFilesCannotBeCreatedException(File aMasterFile, File aTransactionLogFile, Throwable aCause) {
            super("Database files cannot be created", aCause);
            iMasterFile = aMasterFile;
            iTransactionLogFile = aTransactionLogFile;
        }

        public File getMasterFile() {
            return iMasterFile;
        }

        public File getTransactionLogFile() {
            return iTransactionLogFile;
        }
    }

}
