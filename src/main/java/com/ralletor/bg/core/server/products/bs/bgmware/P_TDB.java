/*
 * Prepares the product tables in the database behind DB_TDB. verifyTables waits for the database,
 * verifies each table in sTables, then runs two data conversions, recording each by name once it
 * succeeds so it is not run again. dropTables drops the same tables.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.gen.db.DB_TDB;

import org.apache.log4j.Logger;

class P_TDB {

    private static final String[] sTables = new String[] { "bsproduct", "bsproductpart",
            "bsproductusage", "bsparameter", "bspart", "bsproductparameter", "bspartink",
            "bsexpansionparams" };

    private static Logger sLogger = Logger.getLogger(P_TDB.class);
    private DB_TDB iDB;

    P_TDB(DB_TDB pDB) {

        iDB = pDB;
    }

    boolean verifyTables() {

        // If the database is not reachable, initialization is skipped without touching any table.
        if (!iDB.WaitUntilReachable(100)) {
            sLogger.error("Skipping DB-Product initialization.");

            return false;
        }

        boolean lRet = true;

        //verify tables
        for (String lTable : sTables) {
            // The first table that fails verification ends the method before any conversion runs.
            if (null == iDB.VerifyTable(lTable)) {
                sLogger.fatal("Verification of table " + lTable + " failed");
                return false;
            }
        }

        //run conversion for translating BaseURL to BaseUrl and Url fields
        String lConversionName = "BaseURL";
        // A failed conversion is not recorded, so it is retried on the next call. It makes the
        // result false, but the second conversion is still tried.
        if (!iDB.IsConversionRan(lConversionName)) {
            if (runBaseURLConversion(lConversionName)) {
                iDB.AddConversionRan(lConversionName);
            }
            else {
                lRet = false;
            }
        }

        //run conversion for translating BaseURL to BaseUrlHelper field
        lConversionName = "BaseURLHelper";
        if (!iDB.IsConversionRan(lConversionName)) {
            if (runBaseURLHelperConversion(lConversionName)) {
                iDB.AddConversionRan(lConversionName);
            }
            else {
                lRet = false;
            }
        }

        return lRet;
    }

    void dropTables() throws Exception {

        sLogger.info("DropTables");

        for (String lTable : sTables) {

            // An exception from DropTable ends the loop and leaves the later tables in place.
            iDB.DropTable(lTable);
        }
    }

    private boolean runBaseURLConversion(final String pConName) {

        boolean lConverted = false;

        // For any other DBMS this counts as converted with no SQL, so the conversion is recorded
        // as ran.
        if ("MSSQLServer".equals(iDB.GetDBMS())) {

            sLogger.info("running conversion " + pConName);
            final String lSql= new StringBuilder().append("update BSPart set")
                                             .append(" BaseUrl=substring(Url, 1, len(Url) - charindex('/', reverse(Url))+1),")
                                             .append(" Url=substring(Url, len(Url) - charindex('/', reverse(Url)) + 2, len(Url))")
                                             .append(" where BaseUrl is null and Url is not null").toString();

            try {
                int lRowsAffected = iDB.RunUpdStatement(lSql);
                sLogger.info(lRowsAffected + " records converted by " + pConName);
                lConverted = true;
            }
            catch (Exception e) {
                sLogger.error("Failed to run database conversion " + pConName, e);
            }
        }
        else {
            lConverted = true;
        }

        return lConverted;
    }

    private boolean runBaseURLHelperConversion(final String pConName) {

        boolean lConverted = false;
        sLogger.info("running conversion " + pConName);
        final String lSql;
        
        // Unlike the first conversion, this runs on every DBMS, choosing lower or lcase by
        // dialect, and it rewrites each row that has a BaseUrl.
        if("MSSQLServer".equals(iDB.GetDBMS())) {
            lSql = "update BSPart set BaseUrlHelper=lower(BaseUrl) where BaseUrl is not null";
        }
        else {
            lSql = "update BSPart set BaseUrlHelper=lcase(BaseUrl) where BaseUrl is not null";
        }
        
        try {
            int lRowsAffected = iDB.RunUpdStatement(lSql);
            sLogger.info(lRowsAffected + " records converted by " + pConName);
            lConverted = true;
        }
        catch (Exception e) {
            sLogger.error("Failed to run database conversion " + pConName, e);
        }

        return lConverted;
    }
}
