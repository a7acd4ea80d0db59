/*
 * Stores and reads printing conditions and their print units in a relational database through one
 * pooled connection. The constructor links to the database, checks each table named in a CSV file
 * under the base path, builds the schema helper, loads fixed values from a second CSV file and
 * runs a consistency checker; the public methods then delegate to that schema helper. Writes and
 * the single-condition read run with auto-commit switched off and commit in a finally block,
 * restoring auto-commit only when they turned it off. The connection is held from construction
 * until shutDown returns it to the pool.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

import com.ralletor.bg.core.server.gen.db.DB_TCChecker;
import com.ralletor.bg.core.server.gen.db.DB_TConfigurator;
import com.ralletor.bg.core.server.gen.db.DB_TDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

//
//
//--- PC_TDataDB : Database for PrintingConditions ------------------------------------------------
//
public class PC_TDataDB implements PC_IData
{
    /**
     * Database handle from the configurator; it supplies the connection and is also handed to the
     * table check and the consistency checker.
     */
    private DB_TDB iTdb = null;
    /**
     * Borrowed once in the constructor and reused by every transactional method until shutDown
     * returns it and sets this to null.
     */
    private Connection iCon = null;
    /**
     * Directory that holds both the tables file and the fixed data file read at startup.
     */
    private String iBasePath = null;

    private static String sFixedData = "FixedData.csv";
    private static String sTables = "Tables.csv";
    private static String sDbResource = "/Resources/Databases/Database_PC";
    /**
     * Static, so one schema helper is shared by all instances of this class; the constructor's
     * final null check passes whenever any instance has set it.
     */
    private static PC_TDataDBSchema sSchema = null;
    /**
     * Table used for every condition read and write, and also passed to the schema helper's
     * constructor.
     */
    private static String sPrintingCondition = "Printing_Condition";
    private static String sPrintUnit = "Print_Unit";
    private static String sPrintingConditionName = "Printing_Condition_Name";

    //
    //--- PC_TDataDB() : Constructor of Database ------------------------------
    //
    public PC_TDataDB (String BasePath) throws Exception
    {
        iBasePath = BasePath;
        try
        {
            // The configurator is pointed at the database resource before Link2DB; a null handle
            // skips all setup and leads to the exception below.
            DB_TConfigurator DBConf = new DB_TConfigurator(null);
            DBConf.SetBSResource(sDbResource);
            iTdb = DBConf.Link2DB();
            if (iTdb != null)
            {
                iCon = iTdb.BorrowConnection();
                // Runs before the connection null check, so tables are checked through the handle
                // even when no connection was borrowed.
                verifyTables();
                if (iCon != null)
                {
                    // The schema helper must exist before updateFixedData, which writes through
                    // it.
                    sSchema = new PC_TDataDBSchema(iCon, sPrintingCondition);
                    updateFixedData();
                    // The consistency checker runs on the same handle as the last startup step,
                    // after the fixed data is loaded.
                    DB_TCChecker CC = new DB_TCChecker(iTdb,"pc_dbcc","WhenStarting");
                    CC.run();
                }
            }
        }
        catch (Exception Exc)
        {
            // Setup failures are only printed; whether construction fails is decided only by the
            // schema check below.
            Exc.printStackTrace();
        }
        if (sSchema == null)
            throw new Exception("No connection to PrintingConditions Database.");
    }

    //
    //--- export() : Export a database containing SQL-Script ------------------
    //
    public void export(String aFileName, boolean useScratchDir)
    {
        sSchema.export(aFileName, useScratchDir);
    }
    
    //
    //--- getPrintingConditions() : Get an array of Printing Conditions with values for the keys ---------------------
    //
    public Vector<Hashtable<String, Object>> getPrintingConditions(Vector<String> aKeys)
    {
        // Passes start 0, number -1 and an empty order, the same defaults the server handler keeps
        // when paging parameters are missing or of the wrong type.
        return getPrintingConditions(aKeys, 0, -1, "");
    }

    public Vector<Hashtable<String, Object>> getPrintingConditions(Vector<String> aKeys, int aStart, int aNumber, String aOrder)
    {
        // Reads straight from the schema helper without changing auto-commit.
        return sSchema.selectRecords(sPrintingCondition, aKeys, aStart, aNumber, aOrder);
    }

    //
    //--- getPrintingCondition() : Get the values for the keys of a Printing Condition ----------------------
    //
    public Hashtable<String, Object> getPrintingCondition(String aID, Vector<String> aKeys)
    {
        Hashtable<String,Object> result = null;
        Vector<String> recordKeys = new Vector<>();
        Vector<String> unitKeys = new Vector<>();
        
        // Sorts the requested keys: condition keys go to the record read, print unit keys to each
        // unit read. A key in both lists counts as a condition key, and a key in neither is
        // dropped.
        for (String key:aKeys)
        {
            if (Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(key))
                recordKeys.add(key);
            else if (Arrays.asList(PC_IServer.sPrintingUnitKeys).contains(key))
                unitKeys.add(key);
        }
        
        try
        {
            // Auto-commit is saved so that the finally block restores it only when this method
            // turned it off; a caller that already turned it off keeps its setting.
            boolean autoCommit = iCon.getAutoCommit();
            try
            {
                if (autoCommit)
                    iCon.setAutoCommit(false);
                result = sSchema.selectRecord(aID, sPrintingCondition, recordKeys);
                if (!unitKeys.isEmpty())
                {
                    Vector<Hashtable<String, Object>> printUnits = new Vector<>();
                    // Unit ids come from the condition record; blank slots are skipped, so the
                    // returned list holds one table per stored unit with no gaps.
                    String[] ids = sSchema.getPrintUnitIds(aID);
                    for (int i=0;i<ids.length;i++)
                    {
                        if (!ids[i].isEmpty())
                        {
                            printUnits.add(sSchema.selectRecord(ids[i], PC_TDataDBSchema.sPrintUnit, unitKeys));
                        }
                    }
                    // The unit list is attached under the print unit key only when at least one
                    // unit was found.
                    if (!printUnits.isEmpty())
                        result.put(PC_TDataDBSchema.sPrintUnit, printUnits);
                }
            }
            catch (SQLException e)
            {
                // A SQL failure is printed and the finally block still commits; the result is
                // whatever was read before the failure, possibly null.
                e.printStackTrace();
            }
            finally
            {
                iCon.commit();
                if (autoCommit)
                    iCon.setAutoCommit(autoCommit);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    //
    //--- isValidPrintingConditionName() : Check if the name of the Printing Condition is unique ---
    //
    public boolean isValidPrintingConditionName(String aName)
    {
        boolean result = true;
        
        Vector<String> keys = new Vector<>();
        keys.add(sPrintingConditionName);
        
        // Reads every condition's name and compares ignoring case, so "Alpha" and "ALPHA" clash;
        // with no stored conditions any name is valid.
        for (Hashtable<String, Object> record: getPrintingConditions(keys))
        {
            if (((String)record.get(sPrintingConditionName)).equalsIgnoreCase(aName))
            {
                result = false;
                break;
            }
        }
        
        return result;
    }

    //
    //--- isLockedPrintingCondition() : Check if the Printing Condition is locked---
    //
    public boolean isLockedPrintingCondition(String aID)
    {
        return false;
    }
    public void lockPrintingCondition(String aID)
    {
    }
    public void unlockPrintingCondition(String aID)
    {
    }
    
    //
    //--- removePrintingCondition() : Remove a Printing Condition --------------------------
    //
    public void removePrintingCondition(String aID)
    {
        try
        {
            boolean autoCommit = iCon.getAutoCommit();
            try
            {
                if (autoCommit)
                    iCon.setAutoCommit(false);
                sSchema.deleteRecord(aID, sPrintingCondition);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The commit runs even after a caught error, so work done before the failure is
                // kept.
                iCon.commit();
                if (autoCommit)
                    iCon.setAutoCommit(autoCommit);
            }
        }
        catch (Exception Exc)
        {
            Exc.printStackTrace();
        }
    }
    
    //
    //--- addPrintingCondition() : Add a Printing Condition ----------------------------
    //
    public String addPrintingCondition(Hashtable<String,Object> aProperties)
    {
        String result = null;
        try
        {
            boolean autoCommit = iCon.getAutoCommit();
            try
            {
                if (autoCommit)
                    iCon.setAutoCommit(false);
                // Units given as an array or Vector are stored separately: the condition is
                // inserted without them to get its id, then modifyPrintingCondition inserts the
                // units and writes their ids into that record.
                Object punits = aProperties.get(PC_TDataDBSchema.sPrintUnit);
                if (punits instanceof Object[] || punits instanceof Vector)
                {
                    // The shallow clone leaves the caller's table intact when the unit entry is
                    // removed.
                    Hashtable<String,Object> clone = (Hashtable<String,Object>) aProperties.clone();
                    clone.remove(PC_TDataDBSchema.sPrintUnit);
                    result = sSchema.insertRecord(sPrintingCondition, clone);
                    Hashtable<String,Object> units = new Hashtable<>();
                    units.put(PC_TDataDBSchema.sPrintUnit, punits);
                    // Runs inside this transaction because auto-commit is already off, so the
                    // nested call leaves auto-commit alone; its finally block still commits the
                    // condition insert and the units before this method's own commit.
                    modifyPrintingCondition(result, units);
                }
                else
                {
                    // A unit value that is neither an array nor a Vector stays in the properties
                    // and goes to insertRecord unchanged.
                    result = sSchema.insertRecord(sPrintingCondition, aProperties);
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            finally
            {
                iCon.commit();
                if (autoCommit)
                    iCon.setAutoCommit(autoCommit);
            }
        }
        catch (Exception Exc)
        {
            Exc.printStackTrace();
        }
        
        return result;
    }
    
    //
    //--- modifyPrintingCondition() : Modify the Printing Condition ----------------------------
    //
    public void modifyPrintingCondition(String aID, Hashtable<String,Object> aProperties)
    {
        try
        {
            boolean autoCommit = iCon.getAutoCommit();
            try
            {
                if (autoCommit)
                    iCon.setAutoCommit(false);
                // Units may arrive as a Vector, used as is, or as an array, copied into a new
                // Vector; any other value leaves units null and skips the unit rewrite.
                Object punits = aProperties.get(PC_TDataDBSchema.sPrintUnit);
                Vector<Object> units = null;
                if (punits instanceof Vector)
                    units = (Vector<Object>) punits;
                if (punits instanceof Object[])
                {
                    units = new Vector<>();
                    for (Object unit:(Object[]) punits)
                    {
                        units.add(unit);
                    }
                }
                if (units != null)
                {
                    Hashtable<String,Object> uhash = new Hashtable<>();
                    Hashtable<String,Object> exhash = new Hashtable<>();
                    // Stored units are replaced, not merged: each one is deleted, its slot
                    // blanked, and the blank queued for the column named with the 1-based position
                    // i+1.
                    String[] ids = sSchema.getPrintUnitIds(aID);
                    for (int i=0;i<ids.length;i++)
                    {
                        if (!ids[i].isEmpty())
                        {
                            sSchema.deleteRecord(ids[i], sPrintUnit);
                            ids[i] = "";
                            uhash.put(PC_TDataDBSchema.sPrintUnit + PC_TDataDBSchema.sSeparator + String.valueOf(i+1) + PC_TDataDBSchema.sIdentifier, ids[i]);
                        }
                    }
                    // no and ns count regular and spot units; the post-increment gives the 0-based
                    // slot in ii and leaves the counter at the 1-based number used in the column
                    // name.
                    int no = 0;
                    int ns = 0;
                    // Example with N = sNumPrintUnits and units [A, spot S, B]: A gets ii 0,
                    // ids[0] and column number 1; S gets jj N, ii 0, ids[N] and extra column
                    // number 1; B gets ii 1, ids[1] and column number 2.
                    for (Object unit:units)
                    {
                        // Entries that are not tables are skipped without moving either counter; a
                        // missing or non-Boolean isSpot counts as a regular unit.
                        if (unit instanceof Hashtable)
                        {
                            Hashtable<String,Object> pu = (Hashtable<String,Object>) unit;
                            boolean spot = false;
                            Object isSpot = pu.get("isSpot");
                            if (isSpot instanceof Boolean)
                                spot = (Boolean)isSpot;
                            // spot units are stored after the regular print units
                            int jj = (spot) ? PC_TDataDBSchema.sNumPrintUnits:0;
                            int ii = (spot) ? ns++:no++;
                            // Units past the first N of each kind are counted but not stored.
                            if (ii < PC_TDataDBSchema.sNumPrintUnits)
                            {
                                ids[jj+ii] = sSchema.insertRecord(PC_TDataDBSchema.sPrintUnit, pu);
                                // A regular unit's entry reuses the column name queued while
                                // blanking, so a reused slot ends up holding the new id instead of
                                // the blank.
                                if (spot)
                                    exhash.put(PC_TDataDBSchema.sExtra + PC_TDataDBSchema.sSeparator
                                            + PC_TDataDBSchema.sPrintUnit + PC_TDataDBSchema.sSeparator
                                            + String.valueOf(ns) + PC_TDataDBSchema.sIdentifier, ids[jj+ii]);
                                else
                                    uhash.put(PC_TDataDBSchema.sPrintUnit + PC_TDataDBSchema.sSeparator + String.valueOf(no) + PC_TDataDBSchema.sIdentifier, ids[ii]);
                            }
                        }
                    }
                    // Unit id columns are written before the remaining properties.
                    if (!uhash.isEmpty())
                        sSchema.updateRecord(aID, sPrintingCondition, uhash);
                    if (!exhash.isEmpty())
                        sSchema.updateRecord(aID, sPrintingCondition, exhash);
                }
                // The full properties table, unit entry included, is passed to this update.
                sSchema.updateRecord(aID, sPrintingCondition, aProperties);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Rollback happens only when this method turned auto-commit off; when nested
                // inside addPrintingCondition it is skipped, and the finally block commits in
                // either case.
                if (autoCommit)
                    iCon.rollback();
            }
            finally
            {
                iCon.commit();
                if (autoCommit)
                    iCon.setAutoCommit(autoCommit);
            }
        }
        catch (Exception Exc)
        {
            Exc.printStackTrace();
        }
    }
    
    //
    //--- getKeyProperties() : Get following properties: Mandatory, Type and Fixed ------------------------
    //
    public Hashtable<String, Object> getKeyProperties(String aKey)
    {
        // Returns an empty table for a key the schema does not know; otherwise it holds Type as
        // text plus the Mandatory and Fixed values.
        Hashtable<String, Object> result = new Hashtable<>();
        PC_TDataDBSchema.NodeProperty prop = sSchema.getKeyProperty(aKey);
        if (prop != null)
        {
            result.put("Type",prop.type.toString());
            result.put("Mandatory",prop.mandatory);
            result.put("Fixed",prop.fixed);
        }
        return result;
    }
    
    //
    //--- getKeyValues() : Get values for a specific key -------------------------------
    //
    public Vector<String> getKeyValues(String aKey)
    {
        Vector<String> result = null;
        // The key is passed as both arguments to getValues.
        Vector<?> array = sSchema.getValues(aKey, aKey);
        PC_TDataDBSchema.NodeProperty prop = sSchema.getKeyProperty(aKey);
        // Integer, Float, Boolean and Date values are turned into text with String.valueOf; any
        // other type is assumed to hold strings already and is returned as is. Where default sits
        // among the cases does not change which case matches.
        switch(prop.type)
        {
            case Integer: result = new Vector<>();
                for (Integer value: (Vector<Integer>) array)
                    result.add(String.valueOf(value));
                break;
            case Float: result = new Vector<>();
                for (Float value: (Vector<Float>) array)
                    result.add(String.valueOf(value));
                break;
            default: result = (Vector<String>) array; break;
            case Boolean: result = new Vector<>();
                for (Boolean value: (Vector<Boolean>) array)
                    result.add(String.valueOf(value));
                break;
            case Date: result = new Vector<>();
                for (Date value: (Vector<Date>) array)
                    result.add(String.valueOf(value));
                break;
        }
        return result;
    }

    //
    //--- shutDown() : Return the database connection --------------------------
    //
    public void shutDown()
    {
        // The guard makes a second call do nothing; after this the transactional methods have no
        // connection to use.
        if (iCon != null)
        {
            iTdb.ReturnConnection(iCon);
            iCon = null;
        }
    }

    //
    //--- verifyTables() : Verify each table listed in the tables file ----------
    //
    private void verifyTables()
    {
        BufferedReader brTables = null;
        try
        {
            String sCurrentLine = "";
            // Each line of Tables.csv is passed whole to VerifyTable; a failing line is printed
            // and the rest are still checked, and a missing file is printed without stopping the
            // constructor.
            File fTables = new File(iBasePath + File.separator + sTables);
            FileReader frTables = new FileReader(fTables);
            brTables = new BufferedReader(frTables);
            while ((sCurrentLine = brTables.readLine()) != null)
            {
                try
                {
                    iTdb.VerifyTable(sCurrentLine);
                }
                catch (Exception Exc)
                {
                    Exc.printStackTrace();
                }
            }
        }
        catch (Exception Exc)
        {
            Exc.printStackTrace();
        }
        finally
        {
            if (brTables != null)
            {
                try
                {
                    brTables.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    //
    //--- updateFixedData() : Update the values listed in the fixed data file ---
    //
    private void updateFixedData()
    {
        BufferedReader brFixedData = null;
        try
        {
            String sCurrentLine = "";
            File fFixedData = new File(iBasePath + File.separator + sFixedData);
            FileReader frFixedData = new FileReader(fFixedData);
            brFixedData = new BufferedReader(frFixedData);
            while ((sCurrentLine = brFixedData.readLine()) != null)
            {
                try
                {
                    // Each line needs at least three comma-separated fields with their text in
                    // double quotes: for "T","K","V" the split on quotes gives ["", T] and index 1
                    // is T. Every comma splits a field, and a line that does not fit throws and is
                    // skipped.
                    ArrayList<String> values = new ArrayList<>(Arrays.asList(sCurrentLine.split(",")));
                    String table = values.get(0).split("\"")[1];
                    String key = values.get(1).split("\"")[1];
                    String value = values.get(2).split("\"")[1];

                    // The table name is passed twice, as the first and the third argument.
                    sSchema.updateValue(table, key, table, value);
                }
                catch (Exception Exc)
                {
                    Exc.printStackTrace();
                }
            }
        }
        catch (Exception Exc)
        {
            Exc.printStackTrace();
        }
        finally
        {
            if (brFixedData != null)
            {
                try
                {
                    brFixedData.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
}
