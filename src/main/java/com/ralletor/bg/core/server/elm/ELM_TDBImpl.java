/*
 * Stores and queries per-user usage data for the ELM server through the inherited DB_TFSDB
 * helpers, in three tables: element usage marks, ticket usage rows that hold both recently used
 * and favorite tickets, and prefixed key/value settings with binary values. SetupDBSpec must run
 * first, because it verifies the table schemas and builds the ticket insert statement whose
 * parameter positions later inserts depend on. Initialize then prunes old element usage and clears
 * every in-use mark. Most operations build a DB_TFilterSet, render it into a generated SQL
 * statement, bind its values with ResolveWhereClause and run it on a borrowed connection, which is
 * returned in a finally block or given up after an error. Most methods log errors instead of
 * throwing, so callers get empty lists, zero counts or null. Misc settings can be copied to
 * another server by passing each row through an Observer that forwards it to an ELM_TProxy.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implements the database access for the ELM VM.
 */

public class ELM_TDBImpl extends DB_TFSDB {
    
    private static Logger            sLogger                  = Logger.getLogger(ELM_TDBImpl.class);

    /**
     * Counter appended to the temporary names that SwapTicFav uses; it is static, so every
     * instance of this class draws from the same sequence.
     */
    private static int               sSwapCounter             = 0;
    /**
     * These three values are read once from system properties in the static block below; the first
     * two are passed to the superclass constructor.
     */
    private static int               sConnMaxIdleTime;
    private static int               sMaxConn;
    /**
     * Day offset added to the current date to get the cutoff for pruning element usage; the
     * default of -30 puts the cutoff thirty days back.
     */
    private static int               sRecentlyUsedDays;

    private static final String      sElmTable                = "Element";
    private static final String      sElmUseTable             = "ElementUsage";
    private static final String      sTicUseTable             = "TicketUsage";
    private static final String      sMiscSettingsTable       = "MiscSettings";

    private static final String[]    sElmCols                 = { "EID", "Typ", "ID", "ParEID" };
    private static final short       sElmColEID               = 0;
    private static final short       sElmColTyp               = 1;
    private static final short       sElmColID                = 2;
    private static final short       sElmColParEID            = 3;

    /**
     * Column names of the element usage table. The short constants below index this array, and the
     * same constants index the position arrays that MakeSQLSelect fills.
     */
    private static final String[]    sElmUseCols              = { "rid", "Typ", "ID", "usr", "useddate", "state" };
    private static final short       sElmUseColRecId          = 0;
    private static final short       sElmUseColTyp            = 1;
    private static final short       sElmUseColID             = 2;
    private static final short       sElmUseColUsr            = 3;
    private static final short       sElmUseColDate           = 4;
    private static final short       sElmUseColState          = 5;
    /**
     * Values of the state column: Y marks an element as in use by the row's user, and N marks it
     * as not in use.
     */
    private static final String      sInUse                   = "Y";
    private static final String      sNotInUse                = "N";

    /**
     * Column names of the ticket usage table. rid comes first, so FetchTics can read result column
     * 1 as the record id when it selects these columns in order.
     */
    private static final String[]    sTicUseCols              = { "rid", "Typ", "JID", "usr", "useddate", "TicketSpec" };
    private static final short       sTicUseColRecId          = 0;
    private static final short       sTicUseColTyp            = 1;
    private static final short       sTicUseColJID            = 2;
    private static final short       sTicUseColUsr            = 3;
    private static final short       sTicUseColDate           = 4;
    private static final short       sTicUseColTicSpec        = 5;

    /**
     * Typ values that split ticket usage rows into recently used tickets and favorites; both kinds
     * share the same table.
     */
    private static final String      sTypTicLRU               = "3rt";
    private static final String      sTypTicFav               = "6ft";

    /**
     * Filled by MakeSQLInsert in PrepareStmOnTicUseTable with the parameter position of each
     * column in iTicUseInsStm, indexed by the sTicUseCol constants.
     */
    private short[]                  iTicUseInsIdxs           = new short[sTicUseCols.length];
    private String                   iTicUseInsStm;

    private static final String[]    sMiscSettingsCols        = { "eg_prefix", "eg_key", "eg_value" };
    private static final short       sMiscSettingsColPreFix   = 0;
    private static final short       sMiscSettingsColKey      = 1;
    private static final short       sMiscSettingsColVal      = 2;

    /**
     * Schemas set by SetupDBSpec only when the database is reachable; until then they are null.
     */
    private DB_TTableSchema          iElmUseSch;
    private DB_TTableSchema          iTicUseSch;
    private DB_TTableSchema          iMiscSettingsSch;

    /**
     * Ticket spec prefixes that are followed directly by a job folder name, which runs up to the
     * next slash.
     */
    private static final String      sJFTicketPrefix          = "jft://";
    private static final String      sJFTTicketPrefix         = "jftt://";

    static {
        // Integer.getInteger reads a system property and falls back to the given default when the
        // property is missing or is not an integer.
        sConnMaxIdleTime = Integer.getInteger("elm.db.connmaxidletime", 600000).intValue();
        sMaxConn = Integer.getInteger("elm.db.maxconn", 40).intValue();

        sRecentlyUsedDays = Integer.getInteger("elm.db.lrudays", -30).intValue();
    }

    /**
     * Passes the idle time and connection limit taken from the system properties to the superclass
     * before any database work is done.
     */
    ELM_TDBImpl(String storageId) {
        super(storageId, sConnMaxIdleTime, sMaxConn);
        SetDescription("ELM");
        GetAndSetConfigurationOfResource();
    }

    public void CloseDown() {
        super.CloseDown(false);
    }

    /**
     * Runs a sanity check and prepares the element usage data.
     */
    boolean Initialize() throws Exception {
        boolean rv = true;
        // Any Throwable, not only Exception, is caught and logged, so the caller learns of a
        // failure only through the false result.
        try {
            SanityCheck("Initialize:");

            PrepareElemUsageData();
        } catch (Throwable t) {
            rv = false;
            sLogger.error("Problem in ELM-DB Initialize: ", t);
        }
        return (rv);
    }

    @Override
    public void SetupDBSpec() {
        super.SetupDBSpec();
        // The schemas and the insert statement are set up only if the database answers within
        // WaitUntilReachable(100); otherwise they stay null, and later calls that use them fail.
        if (WaitUntilReachable(100)) {
            sLogger.info("Initializing ELM DB ...");

            iElmUseSch = VerifyTable(sElmUseTable);
            iTicUseSch = VerifyTable(sTicUseTable);
            iMiscSettingsSch = VerifyTable(sMiscSettingsTable);
            // Must come after the VerifyTable call for the ticket usage table, because it builds
            // on iTicUseSch.
            PrepareStmOnTicUseTable();
        } else {
            sLogger.info("Skipping Initializing for ELM DB: not reachable");
        }
    }

    private void PrepareStmOnTicUseTable() {
        // Builds the INSERT once for all ticket usage columns and records each column's parameter
        // position in iTicUseInsIdxs for DoAddTicUsageEntry.
        iTicUseInsStm = iTicUseSch.MakeSQLInsert(sTicUseCols, iTicUseInsIdxs);
    }

    /**
     * Drops the ELM tables.
     */
    void DropTables() throws Exception {
        sLogger.info("DropTables");
        DropTable(sElmUseTable);
        DropTable(sTicUseTable);
        DropTable(sMiscSettingsTable);
    }

    /**
     * Deletes element usage records older than the recently-used period and resets all in-use marks.
     */
    void PrepareElemUsageData() throws Exception {
        // Remove the usage records older than the recently-used period
        Calendar dateFilter = Calendar.getInstance();
        // With the default of -30, this moves the cutoff thirty days back, and usage rows dated
        // before that moment are deleted. A positive property value would put the cutoff in the
        // future.
        dateFilter.add(Calendar.DATE, sRecentlyUsedDays);
        DB_TFilterSet allFilters = new DB_TFilterSet();
        allFilters.Add(new DB_TFilter(sElmUseCols[sElmUseColDate], " < ", dateFilter.getTime()));
        DeleteRecords(iElmUseSch, allFilters);

        // Reset all in-use marks
        DB_TFilterSet fil = new DB_TFilterSet();
        // Every remaining row with state Y is switched to N, so this initialization leaves no
        // element marked as in use.
        fil.Add(new DB_TFilter(sElmUseCols[sElmUseColState], " = ", sInUse));
        Hashtable hsh = new Hashtable(1);
        hsh.put(sElmUseCols[sElmUseColState], sNotInUse);
        UpdateRecords(iElmUseSch, fil, hsh);
    }

    /**
     * Marks or unmarks one element of type aTyp and id aId as in use by aUsr through an updatable
     * result set. An existing row gets its state changed, and its date is refreshed only when
     * marking in use. When no row exists, one is inserted only when marking in use, so unmarking
     * an unknown element does nothing. The result is true on every path, and failures appear only
     * in the log.
     */
    boolean SetElemUse(boolean aSetInUse, String aTyp, String aId, String aUsr) throws Exception {
        Timestamp timGenerated = null;
        Connection conn = null;
        PreparedStatement stm = null;
        if (aSetInUse) { timGenerated = Date2Timestamp(new Date()); }
        try {
			// For update by resultset !
        	DB_TFilterSet fil = new DB_TFilterSet();
        	fil.Add(new DB_TFilter(sElmUseCols[sElmUseColUsr], " = ", aUsr));
        	fil.Add(new DB_TFilter(sElmUseCols[sElmUseColID], " = ", aId));
        	fil.Add(new DB_TFilter(sElmUseCols[sElmUseColTyp], " = ", aTyp));
        	// One AddAnd per filter beyond the first joins the three conditions; every filter set
        	// in this class follows this pattern.
        	fil.AddAnd();
        	fil.AddAnd();
        	// MakeSQLSelect fills idxs with each column's position in the result, indexed by the
        	// sElmUseCol constants, and the update calls below rely on those positions.
        	short[] idxs = new short[sElmUseCols.length];
        	String sql = iElmUseSch.MakeSQLSelect(null, fil.AsWhereClauseString(false), null, sElmUseCols, idxs);
			sLogger.debug(sql);
			conn = BorrowConnection();
			
			// CONCUR_UPDATABLE lets the row be changed or inserted through the result set itself,
			// instead of through separate UPDATE or INSERT statements.
			stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ResolveWhereClause(stm, fil, iElmUseSch);

			ResultSet rs = stm.executeQuery();
			// If several rows match, only the first one is touched.
			if (rs.next()) {
				rs.updateString(idxs[sElmUseColState], aSetInUse
						? sInUse : sNotInUse);
				if (aSetInUse) {
					rs.updateTimestamp(idxs[sElmUseColDate], timGenerated);
				}
				rs.updateRow();
			} else {
				if (aSetInUse) {
					rs.moveToInsertRow();
					rs.updateString(idxs[sElmUseColTyp], aTyp);
					rs.updateString(idxs[sElmUseColID], aId);
					rs.updateString(idxs[sElmUseColState], sInUse);
					rs.updateString(idxs[sElmUseColUsr], aUsr);
					rs.updateTimestamp(idxs[sElmUseColDate], timGenerated);
					rs.insertRow();
				}
			}

			rs.close();
			stm.close();
		} catch (SQLException sqle) {
			sLogger.warn("Failed save elmuse for " + aUsr, sqle);
			// After an error the connection is given up and conn is cleared, so the finally block
			// passes null to ReturnConnection instead of that connection; the other methods here
			// handle errors the same way.
			GiveUpConnection(conn);
			conn = null;
		} catch (Throwable t) {
			sLogger.warn("Failed save elmuse for " + aUsr, t);
			GiveUpConnection(conn);
			conn = null;
		} finally {
			ReturnConnection(conn);
		}
        return true;
    }

    /**
     * Gets the users that have the element specified by aTyp and aId (in the "usage" database) in use.
     * 
     * @param aTyp
     *            the type of element to get.
     * @param aId
     *            the id of the element to get.
     * @return the users of the specified element with in-use status.
     */
    Vector GetElemUsage(String aTyp, String aId) throws Exception {
        Connection conn = null;
        PreparedStatement stm = null;
        Vector res = new Vector(20);
        try {
            // Rows are matched on state Y, id and type, and each match adds its user. A user with
            // several matching rows therefore appears several times, and an error leaves the
            // vector empty or partly filled.
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sElmUseCols[sElmUseColState], " = ", sInUse));
            fil.Add(new DB_TFilter(sElmUseCols[sElmUseColID], " = ", aId));
            fil.Add(new DB_TFilter(sElmUseCols[sElmUseColTyp], " = ", aTyp));
            fil.AddAnd();
            fil.AddAnd();
            String[] selCols = new String[] { sElmUseCols[sElmUseColUsr] };
            String sql = iElmUseSch.MakeSQLSelect(selCols, fil.AsWhereClauseString(false), null);
            sLogger.debug(sql);
            conn = BorrowConnection();

            stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ResolveWhereClause(stm, fil, iElmUseSch);
            ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                // Column 1 is the only selected column, the user.
                res.addElement(getNString(rs, 1));
            }
            rs.close();
            stm.close();
        } catch (SQLException sqle) {
            sLogger.warn("Failed get elmuse for " + aId, sqle);
            GiveUpConnection(conn);
            conn = null;
        } catch (Throwable t) {
            sLogger.warn("Failed get elmuse for " + aId, t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return res;
    }

    /**
     * Fetches the ids of the most recently used elements in the "usage" database up to a maximum
     * of aNum. Surplus records that are not in use are deleted.
     * 
     * @param aTyp
     *            aTyp the type of element to get.
     * @param aUsr
     *            the user for whom elements are fetched. If null elms for all users.
     * @param aNum
     *            the maximum number of items to fetch.
     * @return the most recently used element ids.
     */
    public Vector GetElemUsage(String aTyp, String aUsr, int aNum) throws Exception {
        Connection conn = null;
        PreparedStatement stm = null;
        Vector res = new Vector(20);
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            // Without a user there is a single type filter and no AddAnd is added; with a user,
            // the two filters need one AddAnd.
            if (aUsr != null) {
                fil.Add(new DB_TFilter(sElmUseCols[sElmUseColUsr], " = ", aUsr));
            }
            fil.Add(new DB_TFilter(sElmUseCols[sElmUseColTyp], " = ", aTyp));
            if (aUsr != null) {
                fil.AddAnd();
            }
            // rid is placed last, so its position equals selCols.length, which the fallback below
            // reads.
            String[] selCols = new String[] { sElmUseCols[sElmUseColTyp], sElmUseCols[sElmUseColID], sElmUseCols[sElmUseColState],
                    sElmUseCols[sElmUseColDate], sElmUseCols[sElmUseColRecId] };
            // Rows are sorted newest first, so the first aNum rows are the most recently used
            // ones.
            String sql = iElmUseSch.MakeSQLSelect(selCols, fil.AsWhereClauseString(false), sElmUseCols[sElmUseColDate] + " DESC");

            sLogger.debug(sql);
            conn = BorrowConnection();
            stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            ResolveWhereClause(stm, fil, iElmUseSch);
            ResultSet idsRS = stm.executeQuery();

            ArrayList stale_rec_ids = null;
            boolean update_allowed = true;
            int cnt = 0, rsidx = -1;
            // A driver may return a read-only result set even though an updatable one was
            // requested. In that case surplus rows are collected by id and deleted afterwards.
            if (idsRS.getConcurrency() != ResultSet.CONCUR_UPDATABLE) { update_allowed = false; }
            while (idsRS.next()) {
                // Example with aNum 2 and four rows dated newest first, with states Y, N, N and Y:
                // the first two ids are returned, the third row is deleted because its state is N,
                // and the fourth is kept because it is still in use.
                if (cnt < aNum) {
                    res.addElement(idsRS.getString(2));
                    cnt++;
                } else { // too much, remove the least used elems
                    String status = idsRS.getString(3);
                    if ("N".equals(status)) {
                        if (update_allowed) {
                            try {
                                idsRS.deleteRow();
                            } catch (Throwable t) {
                                sLogger.warn("Apparently, GetElmUsage: no support for Updatable ResultSet", t);
                                // Later surplus rows are collected by id instead of being deleted
                                // in place.
                                update_allowed = false;
                            }
                        } else {
                            if (stale_rec_ids == null) stale_rec_ids = new ArrayList(10);
                            // rsidx is 5 here, the position of rid in selCols.
                            rsidx = selCols.length;
                            stale_rec_ids.add(Integer.valueOf(idsRS.getInt(rsidx)));
                        }
                    }
                }
            }
            idsRS.close();
            stm.close();
            // The collected ids are deleted with one IN filter on the same connection, after the
            // result set has been closed.
            if (stale_rec_ids != null && stale_rec_ids.size() > 0) {
                sLogger.debug("GetElemUsage: No support for Updatable ResultSet");
                DB_TFilter fil2 = new DB_TFilter(sElmUseCols[sElmUseColRecId], " in ", stale_rec_ids.toArray());
                DB_TFilterSet fil3 = new DB_TFilterSet();
                fil3.Add(fil2);
                DeleteRecords(conn, iElmUseSch, fil3);
            }
        } catch (SQLException sqle) {
            sLogger.warn("Failed get elmuse for " + aUsr, sqle);
            GiveUpConnection(conn);
            conn = null;
        } catch (Throwable t) {
            sLogger.warn("Failed get elmuse for " + aUsr, t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return res;
    }

    /**
     * Sets state N on every usage row of the given type, whatever its user; failures are only
     * printed.
     */
    void UnUseAllElem(String aTyp) {
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sElmUseCols[sElmUseColTyp], " = ", aTyp));
            Hashtable hsh = new Hashtable(2);
            hsh.put(sElmUseCols[sElmUseColState], sNotInUse);
            UpdateRecords(iElmUseSch, fil, hsh);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Recently used tickets come newest first, and surplus or duplicate rows are deleted while
     * they are read.
     */
    Vector GetTicRecentlyUsed(String aUsr, int aNum) {
        return FetchTics(aUsr, aNum, sTypTicLRU, true, sTicUseCols[sTicUseColDate] + " DESC ");
    }

    /**
     * Favorites come in ascending date order and are never deleted while they are read.
     */
    Vector GetTicFavorites(String aUsr, int aNum) {
        return FetchTics(aUsr, aNum, sTypTicFav, false, sTicUseCols[sTicUseColDate]);
    }

    /**
     * Returns up to aNum distinct ticket specs of one type for aUsr, in the given order. With
     * aDelete, duplicates of a spec already returned and every row past the limit are removed. The
     * removal goes through the updatable result set, or, when the driver does not allow that, by
     * collecting the rids and deleting them afterwards. Without aDelete, duplicates are skipped
     * and reading stops at the limit.
     */
    private Vector FetchTics(String aUsr, int aNum, String aTyp, boolean aDelete, String aOrderByStm) {
        Connection conn = null;
        PreparedStatement stm = null;
        Vector res = new Vector(20);
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColTyp], " = ", aTyp));
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColUsr], " = ", aUsr));
            fil.AddAnd();
            // All ticket usage columns are selected in array order, so column 1 is rid and column
            // sTicUseColTicSpec + 1 is the spec.
            String sql = iTicUseSch.MakeSQLSelect(sTicUseCols, fil.AsWhereClauseString(false), aOrderByStm);
            sLogger.debug(sql);
            int lastid = -1, cnt = 0;
            conn = BorrowConnection();
            ArrayList stale_rec_ids = null;
            boolean flMayUpdate = true;

            // Only the deleting variant asks for an updatable result set; the favorites read is
            // read-only.
            if (aDelete) {
                stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            } else {
                stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }
            ResolveWhereClause(stm, fil, iTicUseSch);
            ResultSet idsRS = stm.executeQuery();
            if (idsRS.getConcurrency() != ResultSet.CONCUR_UPDATABLE) { flMayUpdate = false; }

            // Example with aNum 2, aDelete true and specs A, A, B, C read newest first: A is
            // returned, the second A is removed as a duplicate, B is returned, and C is removed as
            // surplus, giving [A, B].
            while (idsRS.next()) {
                boolean extra = false;
                if (cnt < aNum) {
                    lastid = idsRS.getInt(1);
                    String ticspec = getNString(idsRS, sTicUseColTicSpec + 1);
                    // Vector.contains compares with equals, so specs that differ only in case or
                    // spacing count as distinct.
                    if (res.contains(ticspec)) {
                        // duplicate ticket name
                        if (aDelete) extra = true;
                    } else {
                        res.addElement(ticspec);
                        cnt++;
                    }
                } else {
                    if (aDelete) {
                        extra = true;
                        // Records the rid of the surplus row so that the fallback can delete it.
                        lastid = idsRS.getInt(1);
                    } else {
                        // newly reached end of list
                        break;
                    }
                }
                if (extra) {
                    if (flMayUpdate) {
                        try {
                            idsRS.deleteRow(); // too much, remove the least
                                                // used elems
                        } catch (Throwable t) {
                            sLogger.warn("Apparently, TicketUsage: no support for Updatable ResultSet", t);
                            flMayUpdate = false;
                        }
                    } else {
                        if (stale_rec_ids == null) stale_rec_ids = new ArrayList(10);
                        // lastid holds the rid of the current row, which was set in one of the
                        // branches above.
                        stale_rec_ids.add(Integer.valueOf(lastid));
                    }
                }
            }
            idsRS.close();
            stm.close();
            if (stale_rec_ids != null && stale_rec_ids.size() > 0) {
                sLogger.debug("TicketUsage: No support for Updatable ResultSet");
                DB_TFilter fil2 = new DB_TFilter(sTicUseCols[sTicUseColRecId], " in ", stale_rec_ids.toArray());
                DB_TFilterSet fil3 = new DB_TFilterSet();
                fil3.Add(fil2);
                DeleteRecords(conn, iTicUseSch, fil3);
            }
        } catch (SQLException sqle) {
            sLogger.warn("Failed FetchTics for " + aUsr, sqle);
            GiveUpConnection(conn);
            conn = null;
        } catch (Throwable t) {
            sLogger.warn("Failed FetchTics for " + aUsr, t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return res;
    }

    /**
     * Each use adds a new row rather than updating an old one; FetchTics later drops duplicates
     * and rows beyond its limit.
     */
    void MarkTicUsed(String aUsr, String aTicSpec) throws Exception {
        String[] tickets = new String[] { aTicSpec };
        AddTicUsageEntry(aUsr, tickets, sTypTicLRU);
    }

    /**
     * Returns the number of rows inserted.
     */
    int AddTicFav(String aUsr, String[] aTicSpecs) throws Exception {
        return AddTicUsageEntry(aUsr, aTicSpecs, sTypTicFav);
    }

    /**
     * If an error occurs, the count stays 0 even if some specs were inserted before it, because
     * res is only increased after DoAddTicUsageEntry returns.
     */
    private int AddTicUsageEntry(String aUsr, String[] aTicSpecs, String aTyp) throws Exception {
        int res = 0;
        Connection conn = null;
        PreparedStatement stm = null;

        try {
            conn = BorrowConnection();
            // SetupDBSpec must have built iTicUseInsStm before this call.
            stm = conn.prepareStatement(iTicUseInsStm);
            res += DoAddTicUsageEntry(stm, aUsr, aTicSpecs, aTyp);
            stm.close();
        } catch (SQLException sqle) {
            sLogger.warn("Failed AddTicUsageEntry for " + aUsr, sqle);
            GiveUpConnection(conn);
            conn = null;
        } catch (Throwable t) {
            sLogger.warn("Failed AddTicUsageEntry for " + aUsr, t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return res;
    }

    /**
     * Inserts one row per spec with the same statement, binding each column at the position held
     * in iTicUseInsIdxs. The JID comes from the spec's job folder, each row gets the current time,
     * and the method returns the sum of the update counts.
     */
    private int DoAddTicUsageEntry(PreparedStatement stm, String aUsr, String[] aTicSpecs, String aTyp) throws Exception {
        int res = 0;
        for (int i = 0; i < aTicSpecs.length; i++) {
            stm.setString(iTicUseInsIdxs[sTicUseColTyp], aTyp);
            stm.setString(iTicUseInsIdxs[sTicUseColJID], JobFolderFromTicketName(aTicSpecs[i]));
            setNString(stm, iTicUseInsIdxs[sTicUseColUsr], aUsr);
            stm.setTimestamp(iTicUseInsIdxs[sTicUseColDate], Date2Timestamp(new Date()));
            setNString(stm, iTicUseInsIdxs[sTicUseColTicSpec], aTicSpecs[i]);
            res += stm.executeUpdate();
        }
        return res;
    }

    /**
     * For each spec, deletes the rows of aUsr that carry that spec, whatever their type, so a
     * matching recently used entry is removed as well.
     */
    void RemTicFav(String aUsr, String[] aTicSpecs) throws Exception {
        Connection conn = null;
        try {
            conn = BorrowConnection();
            DB_TFilter filUsr = new DB_TFilter(sTicUseCols[sTicUseColUsr], " = ", aUsr);
            for (int i = 0; i < aTicSpecs.length; i++) {
                DB_TFilterSet fil = new DB_TFilterSet();
                fil.Add(new DB_TFilter(sTicUseCols[sTicUseColTicSpec], " = ", aTicSpecs[i]));
                // The same user filter object is added to each new filter set.
                fil.Add(filUsr);
                fil.AddAnd();
                DeleteRecords(conn, iTicUseSch, fil);
            }
        } catch (SQLException sqle) {
            sLogger.warn("Failed RemTicFav for " + aUsr, sqle);
            GiveUpConnection(conn);
            conn = null;
        } catch (Throwable t) {
            sLogger.warn("Failed RemTicFav for " + aUsr, t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
    }

    /**
     * Renames aOldTicSpec to aNewTicSpec in all rows of aUsr, of both types. Nothing here catches
     * errors, so they reach the caller.
     */
    void ReplTicFav(String aUsr, String aOldTicSpec, String aNewTicSpec) throws Exception {
        DB_TFilterSet fil = new DB_TFilterSet();
        fil.Add(new DB_TFilter(sTicUseCols[sTicUseColUsr], " = ", aUsr));
        fil.Add(new DB_TFilter(sTicUseCols[sTicUseColTicSpec], " = ", aOldTicSpec));
        fil.AddAnd();
        Hashtable hsh = new Hashtable(2);
        hsh.put(sTicUseCols[sTicUseColTicSpec], aNewTicSpec);
        UpdateRecords(iTicUseSch, fil, hsh);
    }

    /**
     * Swaps two specs with three renames through a temporary name, because renaming the first spec
     * straight to the second would merge both sets of rows. Example with specs X and Y: X becomes
     * TMPSWP_n, Y becomes X, and then TMPSWP_n becomes Y.
     */
    void SwapTicFav(String aUsr, String a1stTicSpec, String a2ndTicSpec) throws Exception {
        sSwapCounter++;
        String temp = "TMPSWP_" + sSwapCounter;
        ReplTicFav(aUsr, a1stTicSpec, temp);
        ReplTicFav(aUsr, a2ndTicSpec, a1stTicSpec);
        ReplTicFav(aUsr, temp, a2ndTicSpec);
    }

    /**
     * Renames a spec for all users, in both favorites and recently used tickets. It returns the
     * favorites count, or -1 when neither type changed a row; for example, 0 favorite rows and 3
     * recently used rows give 0, not 3.
     */
    int ReplTicFav2(String aOld, String aNew) {
        int retvalFav = DoReplTicFav2(aOld, aNew, sTypTicFav);
        int retvalLRU = DoReplTicFav2(aOld, aNew, sTypTicLRU);
        if (retvalFav <= 0 && retvalLRU <= 0) { retvalFav = -1; }
        return retvalFav;
    }

    private int DoReplTicFav2(String aOld, String aNew, String aTyp) {
        int retval = 0;
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColTicSpec], " = ", aOld));
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColTyp], " = ", aTyp));
            fil.AddAnd();
            Hashtable hsh = new Hashtable(2);
            hsh.put(sTicUseCols[sTicUseColTicSpec], aNew);
            // The result is the count from UpdateRecords; an exception leaves it at 0.
            retval = UpdateRecords(iTicUseSch, fil, hsh);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return retval;
    }

    /**
     * Copies every favorite whose job id is aOld into new favorite rows for the same users, with
     * the job folder in the spec replaced by aNew; the old rows stay in place. Returns the new
     * specs grouped by user, or null when no favorite matched or an error came before the first
     * row.
     */
    Hashtable TakeOverFavTics(String aOld, String aNew) {
        Hashtable retval = null;
        Connection conn = null;
        PreparedStatement stm = null;
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColTyp], " = ", sTypTicFav));
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColJID], " = ", aOld));
            fil.AddAnd();
            String[] names = new String[] { sTicUseCols[sTicUseColUsr], sTicUseCols[sTicUseColTicSpec] };
            String sql = iTicUseSch.MakeSQLSelect(names, fil.AsWhereClauseString(false), null);
            sLogger.debug(sql);

            conn = BorrowConnection();
            stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ResolveWhereClause(stm, fil, iTicUseSch);
            ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                if (retval == null) retval = new Hashtable(20);
                String usr = getNString(rs, 1);
                String spec = getNString(rs, 2);
                ArrayList todo = (ArrayList) retval.get(usr);
                if (todo == null) {
                    todo = new ArrayList(50);
                    retval.put(usr, todo);
                }
                // ReplJobInTicketName leaves specs without a job prefix unchanged.
                todo.add(ReplJobInTicketName(spec, aNew));
            }
            rs.close();
            stm.close();

            if (retval != null) {
                // The inserts run on the same connection after the select's result set has been
                // closed, and each new row's JID is derived again from the rewritten spec.
                PreparedStatement instm = conn.prepareStatement(iTicUseInsStm);
                Iterator itr = retval.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    String usr = (String) entry.getKey();
                    ArrayList todo = (ArrayList) entry.getValue();
                    String[] todostr = new String[todo.size()];
                    todo.toArray(todostr);
                    DoAddTicUsageEntry(instm, usr, todostr, sTypTicFav);
                }
                instm.close();
            }
        } catch (SQLException sqle) {
            sLogger.warn("Failed TakeOverTic", sqle);
            GiveUpConnection(conn);
            conn = null;
        } catch (Throwable t) {
            sLogger.warn("Failed TakeOverTic", t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return retval;
    }

    /**
     * Removes every ticket usage row whose job id is aId, of both types and for all users.
     */
    void OmitJobUse(String aId) {
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColJID], " = ", aId));
            DeleteRecords(iTicUseSch, fil);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Removes the element usage rows of type job with id aId, for all users.
     */
    void OmitJobUse2(String aId) {
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sElmUseCols[sElmUseColID], " = ", aId));
            fil.Add(new DB_TFilter(sElmUseCols[sElmUseColTyp], " = ", "job"));
            fil.AddAnd();
            DeleteRecords(iElmUseSch, fil);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Follows the same result rule as ReplTicFav2: the count of deleted favorites, or -1 when
     * nothing of either type was deleted.
     */
    int OmitTicUse(String aTicSpec) {
        int retvalFav = DoOmitTicUse(aTicSpec, sTypTicFav);
        int retvalLRU = DoOmitTicUse(aTicSpec, sTypTicLRU);
        if (retvalFav <= 0 && retvalLRU <= 0) { retvalFav = -1; }
        return retvalFav;
    }

    private int DoOmitTicUse(String aTicSpec, String aTyp) {
        int retval = 0;
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColTicSpec], " = ", aTicSpec));
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColTyp], " = ", aTyp));
            fil.AddAnd();
            retval = DeleteRecords(iTicUseSch, fil);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return retval;
    }

    Vector ListMiscPrefixes() throws Exception {
        Vector retval = new Vector(20);
        Connection conn = null;
        PreparedStatement stm = null;
        try {
            // Fixed SQL without parameters lists each distinct prefix once, and each value is
            // trimmed of surrounding blanks.
            String sql = "select distinct eg_prefix from miscsettings";
            conn = BorrowConnection();
            stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ResultSet idsRS = stm.executeQuery();
            synchronized (retval) {
                while (idsRS.next()) {
                    retval.addElement(getNString(idsRS, 1).trim());
                }
            }
            idsRS.close();
            stm.close();
        } catch (Throwable t) {
            sLogger.warn("Failed ListMiscPrefixes.", t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return retval;
    }

    /**
     * Lists the keys under aPrefix, sorted by key through the ORDER BY clause appended to the
     * generated SELECT.
     */
    Vector ListMiscSetting(String aPrefix) throws Exception {
        Vector retval = new Vector(50);
        Connection conn = null;
        PreparedStatement stm = null;
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix], " = ", aPrefix));
            String[] selCols = new String[] { sMiscSettingsCols[sMiscSettingsColKey] };
            String orderby_str = MakeOrderByClause(sMiscSettingsCols, new short[] { sMiscSettingsColKey });
            String sql = iMiscSettingsSch.MakeSQLSelect(selCols, fil.AsWhereClauseString(false), null) + orderby_str;

            conn = BorrowConnection();
            stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ResolveWhereClause(stm, fil, iMiscSettingsSch);
            ResultSet idsRS = stm.executeQuery();
            synchronized (retval) {
                while (idsRS.next()) {
                    retval.addElement(getNString(idsRS, 1).trim());
                }
            }
            idsRS.close();
            stm.close();
        } catch (SQLException sqle) {
            sLogger.warn("Failed ListMiscSetting for " + aPrefix, sqle);
            GiveUpConnection(conn);
            conn = null;
        } catch (Throwable t) {
            sLogger.warn("Failed ListMiscSetting for " + aPrefix, t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return retval;
    }

    /**
     * Wraps the key in a one-element list. The list version adds an empty array for a missing key,
     * so null comes back only when that list is empty, as after an early error.
     */
    byte[] RetrieveMiscSetting(String aPrefix, String aKey) throws Exception {
        Vector v = new Vector(2);
        v.addElement(aKey);
        ArrayList res = RetrieveMiscSetting(aPrefix, v);
        return res != null && res.size() > 0 ? ((byte[]) res.get(0)) : null;
    }

    /**
     * Runs one prepared query per key and returns the values in key order, with a zero-length
     * array where no row matched, so positions line up with aKeys. If an error stops the loop, the
     * returned list is partial.
     */
    ArrayList<byte[]> RetrieveMiscSetting(String aPrefix, Vector<String> aKeys) throws Exception {
        ArrayList<byte[]> retval = new ArrayList(aKeys.size() + 1);
        Connection conn = null;
        PreparedStatement stm = null;

        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColKey], " = ", ""));
            fil.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix], " = ", aPrefix));
            fil.AddAnd();
            String[] selAtts = new String[] { sMiscSettingsCols[sMiscSettingsColVal] };
            String sql = iMiscSettingsSch.MakeSQLSelect(selAtts, fil.AsWhereClauseString(false), null);

            conn = BorrowConnection();
            stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            ResultSet idsRS;
            for (String aKey : aKeys) {
                // The parameters are bound again for each key before the statement runs.
                setNString(stm, 1, aPrefix);
                setNString(stm, 2, aKey);
                idsRS = stm.executeQuery();
                if (idsRS.next()) {
                    // Only the first matching row is read.
                    retval.add(ReadBLOB(idsRS, 1));
                } else {
                    retval.add(new byte[0]);
                }
                idsRS.close();
            }
            stm.close();
        } catch (Throwable t) {
            sLogger.warn("Problem in RetrieveMiscSetting for " + aPrefix, t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return retval;
    }

    /**
     * Replaces the value for aPrefix and aName by deleting any existing row and then inserting a
     * new one on the same connection. The result is true when the insert changed at least one row.
     */
    boolean StoreMiscSetting(String aPrefix, String aName, byte[] aVal) throws Exception {
        boolean retval = false;
        Connection conn = null;
        PreparedStatement stm = null;

        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColKey], " = ", aName));
            fil.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix], " = ", aPrefix));
            fil.AddAnd();

            // Filled by MakeSQLInsert with each column's parameter position, indexed by the
            // sMiscSettingsCol constants.
            short[] selAtts = new short[sMiscSettingsCols.length];
			String sql = iMiscSettingsSch.MakeSQLInsert(sMiscSettingsCols,
					selAtts);

			conn = BorrowConnection();
            DeleteRecords(conn, iMiscSettingsSch, fil);
            stm = conn.prepareStatement(sql);

            setNString(stm, selAtts[sMiscSettingsColPreFix], aPrefix);
            setNString(stm, selAtts[sMiscSettingsColKey], aName);
            stm.setBytes(selAtts[sMiscSettingsColVal], aVal);
            int aff = stm.executeUpdate();
            if (aff > 0) retval = true;
            stm.close();
        } catch (SQLException sqle) {
            sLogger.warn("Failed StoreMiscSetting for " + aName, sqle);
            GiveUpConnection(conn);
            conn = null;
        } catch (Throwable t) {
            sLogger.warn("Failed StoreMiscSetting for " + aName, t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return retval;
    }

    /**
     * With a null aName only the prefix filter is used, so every setting under that prefix is
     * removed. Returns the number of deleted rows, or 0 after an error.
     */
    int RemoveMiscSetting(String aPrefix, String aName) throws Exception {
        int retval = 0;
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
			if (aName != null) {
				fil.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColKey],
						" = ", aName));
			}
			fil.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix],
					" = ", aPrefix));
			if (aName != null) {
				fil.AddAnd();
			}
			retval = DeleteRecords(iMiscSettingsSch, fil);
        } catch (Throwable t) {
            sLogger.warn("Failed RemoveMiscSetting for " + aName, t);
        }
        return retval;
    }

    /**
     * Receives one misc settings row per update call, as an Object array indexed by the
     * sMiscSettingsCol constants, and stores it on the target through an ELM_TProxy created on the
     * first row. It counts only the stores that report success.
     */
    private class TTransferMiscObserver implements Observer {
        private String   iTarget;
        private int      iProcessedRecords = 0;
        private ELM_TProxy iProxy2Tgt = null;
        private boolean iTried = false;
            
        TTransferMiscObserver(String aTarget) {
            iTarget = aTarget;
        }
        int GetProcessedRecords() {
            return (iProcessedRecords);
        }
        @Override
        public void update(Observable obInstobj, Object aArg) {
            try {
                Object res[] = (Object[]) aArg;
                // After a failure, a proxy that was never created is not attempted again; later
                // rows then fail into the catch and are not counted.
                if (iProxy2Tgt == null && ! iTried) iProxy2Tgt = new ELM_TProxy(iTarget);
                if (iProxy2Tgt.StoreMiscSetting((String) res[sMiscSettingsColPreFix], (String) res[sMiscSettingsColKey], (byte[]) res[sMiscSettingsColVal])) ++iProcessedRecords;
            } catch (Throwable t) {
                sLogger.error("Problem TransferMiscSetting to " + iTarget);
                iTried = true;
            }
        }
    }

    /**
     * A null, empty or * prefix leaves the filter null, so every setting is transferred. Returns
     * how many rows the target accepted.
     */
    int TransferMiscSetting(String aTarget, String aPrefix) throws Exception {
        int retval = 0;
        DB_TFilterSet fil = null;
        if (aPrefix != null && aPrefix.length() > 0 && ! aPrefix.equals("*")) {
            fil = new DB_TFilterSet();
            fil.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix], " = ", aPrefix));
        }
        TTransferMiscObserver obs = new TTransferMiscObserver(aTarget);
        IterateMiscSettings(obs, fil);
        return obs.GetProcessedRecords();
    }

    /**
     * Selects all three columns, optionally filtered, and passes each row to aObs.update with a
     * null Observable. Prefix and key are trimmed, and the value is read as a BLOB.
     */
    private void IterateMiscSettings(Observer aObs, DB_TFilterSet aSet) throws Exception {
        Connection conn = null;
        PreparedStatement stm = null;
        try {
            String wherestr = aSet == null ? null : aSet.AsWhereClauseString(false);
            short selIdx[] = new short[sMiscSettingsCols.length];
            // selIdx receives each column's position in the result, indexed by the
            // sMiscSettingsCol constants.
            String sql = iMiscSettingsSch.MakeSQLSelect(new String[] {}, wherestr, null, sMiscSettingsCols, selIdx);

            conn = BorrowConnection();
            stm = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ResolveWhereClause(stm, aSet, iMiscSettingsSch);
            ResultSet idsRS = stm.executeQuery();
            while (idsRS.next()) {
                Object[] res = new Object[sMiscSettingsCols.length];
                res[sMiscSettingsColPreFix] = getNString(idsRS, selIdx[sMiscSettingsColPreFix]).trim();
                res[sMiscSettingsColKey] = getNString(idsRS, selIdx[sMiscSettingsColKey]).trim();
                res[sMiscSettingsColVal] = ReadBLOB(idsRS, selIdx[sMiscSettingsColVal]);
                aObs.update(null, res);
            }
            idsRS.close();
            stm.close();
        } catch (Throwable t) {
            sLogger.warn("Failed IterateMiscSetting:", t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
    }
    
    private static Object HRString2Obj(String aHRString) throws Exception {
        return (new BG_THumanReadableInputStream(new StringReader(aHRString)).ReadObject());
    }

    /**
     * Gets a JF job name from a JF ticket spec in storage notation.
     * 
     * @param aTixSpec
     *            a Human Readable Storage representation of the ticket.
     * @return the job folder name from that ticket.
     */
    private static final String JobFolderFromTicketName(String aTixSpec) {
        String retval = null;
        int startJobName = -1;
        if (aTixSpec.startsWith(sJFTicketPrefix)) {
            startJobName = sJFTicketPrefix.length();
        } else if (aTixSpec.startsWith(sJFTTicketPrefix)) {
            startJobName = sJFTTicketPrefix.length();
        }
        if (startJobName > 0) {
            retval = aTixSpec.substring(startJobName, aTixSpec.indexOf('/', startJobName));
        }
        return retval;
    }

    private static final String ReplJobInTicketName(String aTixSpec, String aNewJob) {
        String retval = aTixSpec; // if no jft:// stuff in there, don't change a
                                    // thing
        int startJobName = -1;
        if (aTixSpec.startsWith(sJFTicketPrefix)) {
            startJobName = sJFTicketPrefix.length();
        } else if (aTixSpec.startsWith(sJFTTicketPrefix)) {
            startJobName = sJFTTicketPrefix.length();
        }
        if (startJobName > 0) {
            int endJobName = aTixSpec.indexOf('/', startJobName);
            retval = aTixSpec.substring(0, startJobName) + aNewJob + aTixSpec.substring(endJobName);
        }
        return retval;
    }

    int RunConversionFavTickets(String aOldEGDomain, String aNewEGDomain) {
        int retval = 0;
        Connection conn = null;
        Statement sel_stm = null;
        PreparedStatement upd_stm = null;
        try {
            DB_TFilterSet fil = new DB_TFilterSet();
            // The like pattern, % followed by @ and the old domain, matches any user text that
            // ends in @ and that domain.
            fil.Add(new DB_TFilter(sTicUseCols[sTicUseColUsr], " like ", "%@" + aOldEGDomain));
            String[] selAtts = new String[] { sTicUseCols[sTicUseColRecId], sTicUseCols[sTicUseColUsr] };
            String sql_sel = iTicUseSch.MakeSQLSelect(selAtts, fil.AsWhereClauseString(false), null);

            DB_TFilterSet updfil = new DB_TFilterSet();
            updfil.Add(new DB_TFilter(sTicUseCols[sTicUseColRecId], " = ", ""));
            String[] updAtts = new String[] { sTicUseCols[sTicUseColUsr] };
            // The update sets the user column through parameter 1 and matches rid through
            // parameter 2, as bound in the loop below.
            String sql_upd = iTicUseSch.MakeSQLUpdate(updAtts, updfil.AsWhereClauseString(true));

            conn = BorrowConnection();
            sel_stm = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            upd_stm = conn.prepareStatement(sql_upd);

            // The updates run on the same connection while the select's result set is still open.
            ResultSet idsRS = sel_stm.executeQuery(sql_sel);
            while (idsRS.next()) {
                Object[] res = new Object[sMiscSettingsCols.length];
                int recIdx = idsRS.getInt(1);
                String oldUser = getNString(idsRS, 2);
                // Rows with a null user are skipped.
                if (oldUser == null) continue;
                int atidx = oldUser.indexOf('@');
                // Keeps everything up to and including the first @ and appends the new domain; for
                // u1@old this gives u1@new.
                String newUser = oldUser.substring(0, atidx + 1) + aNewEGDomain;

                setNString(upd_stm, 1, newUser);
                upd_stm.setInt(2, recIdx);

                retval += upd_stm.executeUpdate();
            }
            idsRS.close();
            sel_stm.close();
            upd_stm.close();

        } catch (Throwable t) {
            sLogger.warn("RunConversionFavTickets", t);
            GiveUpConnection(conn);
            conn = null;
        } finally {
            ReturnConnection(conn);
        }
        return retval;
    }
}
