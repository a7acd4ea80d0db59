/*
 * Stores printing conditions in a relational database through DB_TDB and a PC_TDataDBSchema
 * helper. The constructor links to the database, borrows one Connection that later methods share,
 * verifies the tables named in Tables.csv, builds the schema for Printing_Condition and applies
 * FixedData.csv. Write methods and getPrintingCondition turn auto-commit off, call the schema,
 * commit in a finally block and restore auto-commit; errors are printed, not thrown. A condition
 * keeps its print units by storing their record ids in its own columns, so changing units means
 * deleting old unit records, inserting new ones and writing their ids back.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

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

public class PC_TDataDB implements PC_IData {
    private DB_TDB iTdb = null;
    private Connection iCon = null;
    private String iBasePath = null;
    /**
     * Cleared only when modifyPrintingCondition completes every step; addPrintingCondition reads
     * it right after calling modify to decide whether to give back the new id.
     */
    private boolean iModifyFailed = false;

    private static String sFixedData = "FixedData.csv";
    private static String sTables = "Tables.csv";

    private static String sDbResource = "/Resources/Databases/Database_PC";
    /**
     * Static, so it is shared by every instance and replaced by each constructor that reaches the
     * database; the constructor's success test below looks at this field.
     */
    private static PC_TDataDBSchema sSchema = null;

    private static String sPrintingCondition = "Printing_Condition";
    private static String sPrintUnit = "Print_Unit";
    private static String sPrintingConditionName = "Printing_Condition_Name";

    /**
     * aBasePath is the directory holding Tables.csv and FixedData.csv.
     */
    public PC_TDataDB(String aBasePath) throws Exception {
        iBasePath = aBasePath;

        try {
            // The resource path is set before linking; a null result from Link2DB skips the rest
            // of the setup.
            DB_TConfigurator configurator = new DB_TConfigurator(null);
            configurator.SetBSResource(sDbResource);

            iTdb = configurator.Link2DB();
            if (iTdb != null) {
                iCon = iTdb.BorrowConnection();

                // Runs before the connection check, since it only uses iTdb.
                verifyTables();

                if (iCon != null) {
                    sSchema = new PC_TDataDBSchema(iCon, sPrintingCondition);

                    updateFixedData();
                }
            }
        }
        catch (Exception e) {
            // Setup errors are printed and swallowed, so a failure shows only through the sSchema
            // test below.
            e.printStackTrace();
        }

        if (sSchema == null) {
            throw new Exception("No connection to PrintingConditions Database.");
        }
    }

    @Override
    public void export(String aFilePath, boolean aCsvFormat) {
        sSchema.export(aFilePath, aCsvFormat);
    }

    @Override
    public Vector<Hashtable<String , Object>> getPrintingConditions(Vector<String> aSelectIds) {
        return getPrintingConditions(aSelectIds, 0, -1, "");
    }

    @Override
    public Vector<Hashtable<String , Object>> getPrintingConditions(Vector<String> aSelectIds, int aOffset, int aCount, String aOrderBy) {
        return sSchema.selectRecords(sPrintingCondition, aSelectIds, aOffset, aCount, aOrderBy);
    }

    @Override
    public Hashtable<String , Object> getPrintingCondition(String aId, Vector<String> aSelectIds) {
        Hashtable<String , Object> myHashTable = null;

        Vector<String> myPrintingConditionSelectIds = new Vector<String>();
        Vector<String> myPrintUnitSelectIds = new Vector<String>();

        // Splits the requested ids by owner. For example, [Printing_Condition_Name, Ink_Name, Foo]
        // gives [Printing_Condition_Name] for the condition row and [Ink_Name] for the print
        // units, and Foo is dropped.
        for(String id : aSelectIds) {
            if (Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(id)) {
                myPrintingConditionSelectIds.add(id);
            }
            else if (Arrays.asList(PC_IServer.sPrintingUnitKeys).contains(id)) {
                myPrintUnitSelectIds.add(id);
            }
        }

        try {
            // The reads run in one transaction; the old auto-commit mode is kept so the finally
            // block can restore it.
            boolean bAutoCommit = iCon.getAutoCommit();

            try {
                if (bAutoCommit) {
                    iCon.setAutoCommit(false);
                }

                myHashTable = sSchema.selectRecord(aId, sPrintingCondition, myPrintingConditionSelectIds);

                // Print units are read only when at least one print-unit key was asked for.
                if (!myPrintUnitSelectIds.isEmpty()) {
                    Vector<Hashtable<String, Object>> myPrintUnits = new Vector<Hashtable<String, Object>>();

                    // Holds one entry per unit slot; an empty string marks an unused slot and is
                    // skipped.
                    String[] myPrintUnitIds = sSchema.getPrintUnitIds(aId);

                    for (int i = 0; i < myPrintUnitIds.length; i++) {
                        if (!myPrintUnitIds[i].isEmpty()) {
                            Hashtable<String , Object> myPrintUnit = sSchema.selectRecord(myPrintUnitIds[i], PC_TDataDBSchema.sPrintUnit, myPrintUnitSelectIds);

                            myPrintUnits.add(myPrintUnit);
                        }
                    }

                    // The Print_Unit entry is a Vector of unit maps, added only when at least one
                    // unit was found.
                    if (!myPrintUnits.isEmpty())
                        myHashTable.put(PC_TDataDBSchema.sPrintUnit, myPrintUnits);
                }

            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                // The commit runs even after an SQLException; if the commit itself throws, the
                // outer catch prints it and whatever was read is still returned.
                iCon.commit();

                if (bAutoCommit) {
                    iCon.setAutoCommit(bAutoCommit);
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return myHashTable;
    }

    @Override
    public boolean isValidPrintingConditionName(String aPrintingConditionName) {
        // A name is valid only when no stored condition already has it, ignoring case: with "Gloss
        // A" stored, "gloss a" gives false.
        boolean bOkay = true;
        Vector<String> myPrintingConditionSelectIds = new Vector<String>();

        myPrintingConditionSelectIds.add(sPrintingConditionName);

        // Reads only the name column of every condition, through the unpaged overload.
        for(Hashtable<String , Object> ht : this.getPrintingConditions(myPrintingConditionSelectIds)) {
            String value = (String)ht.get(sPrintingConditionName);
            if(value.equalsIgnoreCase(aPrintingConditionName)) {
                bOkay = false;
                break;
            }
        }

        return bOkay;
    }

    @Override
    public boolean isLockedPrintingCondition(String aId) {
        boolean bOkay = false;

        return bOkay;
    }

    @Override
    public void lockPrintingCondition(String aId) {

    }

    @Override
    public void unlockPrintingCondition(String aId) {

    }

    @Override
    public void removePrintingCondition(String aId) {
        // Uses the same transaction pattern as getPrintingCondition, but here the outer block
        // catches any Exception, not only SQLException.
        try {
            boolean bAutoCommit = iCon.getAutoCommit();

            try {
                if (bAutoCommit) {
                    iCon.setAutoCommit(false);
                }

                sSchema.deleteRecord(aId, sPrintingCondition);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                iCon.commit();

                if (bAutoCommit) {
                    iCon.setAutoCommit(bAutoCommit);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String addPrintingCondition(Hashtable<String , Object> aProperties) {
        String sId = null; //* Null not valid id

        try {
            boolean bAutoCommit = iCon.getAutoCommit();

            try {
                if (bAutoCommit) {
                    iCon.setAutoCommit(false);
                }

                Object myObj = aProperties.get(PC_TDataDBSchema.sPrintUnit);
                // When print units come as an array or Vector, the condition row is inserted first
                // without them so that it has an id; modifyPrintingCondition then creates the unit
                // records and links them.
                if (myObj instanceof Object[] || myObj instanceof Vector) {
                    //* Add Print_Unit after the Printing_Condition is inserted
                    Hashtable<String , Object> myHt = (Hashtable<String , Object> )aProperties.clone();

                    // myHt is a shallow clone, so this remove leaves the caller's map unchanged.
                    myHt.remove(PC_TDataDBSchema.sPrintUnit);
                    sId = sSchema.insertRecord(sPrintingCondition, myHt);

                    Hashtable<String , Object> myHtNew = new Hashtable<String , Object>();
                    myHtNew.put(PC_TDataDBSchema.sPrintUnit, myObj);

                    // Auto-commit is already off here, so modify leaves the mode alone. Its commit
                    // also makes the inserted condition row permanent, while an SQLException
                    // inside it rolls that row back and leaves iModifyFailed true.
                    modifyPrintingCondition(sId, myHtNew);
                    if (iModifyFailed) {
                        sId = null;
                    }
                }
                else {
                    // Any other Print_Unit value goes to the schema unchanged in a single insert.
                    sId = sSchema.insertRecord(sPrintingCondition, aProperties);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                iCon.commit();

                if (bAutoCommit) {
                    iCon.setAutoCommit(bAutoCommit);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return sId;
    }

    @Override
    public void modifyPrintingCondition(String aId, Hashtable<String , Object> aProperties) {
        // Set first, so any exit before the last update leaves the failure flag on.
        iModifyFailed = true;
        try {
            boolean bAutoCommit = iCon.getAutoCommit();

            try {
                if (bAutoCommit) {
                    iCon.setAutoCommit(false);
                }

                Object myObj = aProperties.get(PC_TDataDBSchema.sPrintUnit);

                Vector<Object> myVector = null;
                // A Vector is used as is and an array is copied into a new Vector; any other value
                // leaves myVector null and the unit slots untouched.
                if (myObj instanceof Vector) {
                    myVector = (Vector<Object>)myObj;
                }
                if (myObj instanceof Object[]) {
                    Object[] myArray = (Object[])myObj;

                    myVector = new Vector<Object>();
                    for (Object aMyArray : myArray) {
                        myVector.add(aMyArray);
                    }
                }

                if (myVector != null) {
                    Hashtable<String , Object> myHt = new Hashtable<String , Object>();
                    Hashtable<String , Object> myHtExtra = new Hashtable<String , Object>();   //* For extra Print_Unit in Printing_Condition

                    // Slot layout: indexes 0 to sNumPrintUnits-1 hold ordinary units, and spot
                    // units go from sNumPrintUnits upward.
                    String[] myPrintUnitIds = sSchema.getPrintUnitIds(aId);

                    //* First delete all the Print_Units belonging to this Printing_Condition
                    for (int i = 0; i < myPrintUnitIds.length; i++) {
                        if (!myPrintUnitIds[i].isEmpty()) {
                            // Every existing unit record is deleted before any new one is
                            // inserted, so units left out of the new list are gone.
                            sSchema.deleteRecord(myPrintUnitIds[i], sPrintUnit);
                            myPrintUnitIds[i] = "";   //* Mark the slot as free
                        }
                    }

                    int myIndex = 0;
                    int myExtraIndex = 0;

                    int iPos = 0;
                    for (Object aMyVector : myVector) {
                        if (aMyVector instanceof Hashtable) {
                            Hashtable<String , Object> aHt = (Hashtable<String , Object>) aMyVector;

                            boolean bExtra = false;
                            // Only a Boolean isSpot marks a spot unit; a missing key or a value of
                            // any other type counts as ordinary.
                            Object myValue = aHt.get("isSpot");
                            if (myValue instanceof Boolean) {
                                bExtra = (boolean) myValue;
                            }

                            int iOffSet;
                            if (bExtra) {
                                iOffSet = PC_TDataDBSchema.sNumPrintUnits;
                                iPos = myExtraIndex;
                            }
                            else {
                                iOffSet = 0;
                                iPos = myIndex;
                            }

                            // Each kind takes at most sNumPrintUnits units and further ones are
                            // skipped; entries that are not Hashtables use no index.
                            if (iPos < PC_TDataDBSchema.sNumPrintUnits) {
                                myPrintUnitIds[iOffSet + iPos] = sSchema.insertRecord(PC_TDataDBSchema.sPrintUnit, aHt);

                                if (bExtra) {
                                    // The column is numbered from 1 within its kind, so the second
                                    // spot unit gets number 2 and slot sNumPrintUnits+1.
                                    String mySelectId = PC_TDataDBSchema.sExtra + PC_TDataDBSchema.sSeparator + PC_TDataDBSchema.sPrintUnit + PC_TDataDBSchema.sSeparator + String.valueOf(myExtraIndex + 1) + PC_TDataDBSchema.sIdentifier;

                                    myHtExtra.put(mySelectId, myPrintUnitIds[iOffSet + iPos]);
                                    myExtraIndex++;
                                }
                                else {
                                    //* The index must start with 1
                                    String mySelectId = PC_TDataDBSchema.sPrintUnit + PC_TDataDBSchema.sSeparator + String.valueOf(myIndex + 1) + PC_TDataDBSchema.sIdentifier;

                                    // With an offset of 0, iPos is the same slot as iOffSet+iPos.
                                    myHt.put(mySelectId, myPrintUnitIds[iPos]);
                                    myIndex ++;
                                }
                            }
                        }
                    }

                    // Ordinary and spot unit columns are written in two separate updates of the
                    // condition row.
                    if (!myHt.isEmpty())
                        sSchema.updateRecord(aId, sPrintingCondition, myHt);

                    if (!myHtExtra.isEmpty())
                        sSchema.updateRecord(aId, sPrintingCondition, myHtExtra);
                }

                // The full property map is applied last, and the flag is cleared only after it
                // succeeds.
                sSchema.updateRecord(aId, sPrintingCondition, aProperties);
                iModifyFailed = false;
            } catch (SQLException ex) {
                // Rolls back this transaction's deletes and inserts before the error is printed,
                // so the commit in finally has none of them to write.
                iCon.rollback();
                ex.printStackTrace();
            } finally {
                iCon.commit();

                if (bAutoCommit) {
                    iCon.setAutoCommit(bAutoCommit);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Hashtable<String, Object> getKeyProperties(String aKeyName) {
        Hashtable<String , Object> listOfProperties = new Hashtable<String , Object>();

        // When getKeyProperty gives null, the result is an empty map.
        PC_TDataDBSchema.NodeProperty myKeyProperty = sSchema.getKeyProperty(aKeyName);
        if (myKeyProperty != null) {
            // The type is sent as text via toString, while mandatory and fixed are stored as the
            // objects given.
            listOfProperties.put(PC_IServer.sType, myKeyProperty.type.toString());
            listOfProperties.put(PC_IServer.sMandatory, myKeyProperty.mandatory);
            listOfProperties.put(PC_IServer.sFixed, myKeyProperty.fixed);
        }

        return listOfProperties;
    }

    @Override
    public Vector<String> getKeyValues(String aKeyName) {
        Vector<String> values = null;

        // The key name is passed as both arguments.
        Vector<?> myValues = sSchema.getValues(aKeyName, aKeyName);

        PC_TDataDBSchema.NodeProperty myProperty = sSchema.getKeyProperty(aKeyName);
        // Float, Integer, Date and Boolean values are turned into strings with String.valueOf, a
        // Date taking its Date.toString form; any other type is cast to a Vector of Strings as
        // returned.
        switch (myProperty.type) {
            case Float:
                values = new Vector<String>();
                for (Float myValue : (Vector<Float>)myValues) {
                    values.add(String.valueOf(myValue));
                }
                break;
            case Integer:
                values = new Vector<String>();
                for (Integer myValue : (Vector<Integer>)myValues) {
                    values.add(String.valueOf(myValue));
                }
                break;
            case Date:
                values = new Vector<String>();
                for (Date myDate : (Vector<Date>)myValues) {
                    values.add(String.valueOf(myDate));
                }
                break;
            case Boolean:
                values = new Vector<String>();
                for (Boolean myValue : (Vector<Boolean>)myValues) {
                    values.add(String.valueOf(myValue));
                }
                break;
            default:
                values = (Vector<String>)myValues;
                break;
        }

        return values;
    }

    @Override
    public void shutDown() {
        // After the first call iCon is null, so a second call does nothing.
        if (iCon != null) {
            iTdb.ReturnConnection(iCon);
            iCon = null;
        }
    }

    /**
     * Each line of Tables.csv goes unchanged to VerifyTable. A failing line is printed and the
     * rest still run, and a missing file just skips verification.
     */
    private void verifyTables(){
        BufferedReader myBR = null;

        try {
            File myFile = new File(iBasePath + File.separator + sTables);
            FileReader myFR = new FileReader(myFile);
            myBR = new BufferedReader(myFR);

            String myLine;
            while((myLine = myBR.readLine()) != null) {
                try {
                    iTdb.VerifyTable(myLine);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (myBR != null) {
                try {
                    myBR.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private void updateFixedData() {
        BufferedReader myBR = null;

        try {
            File myFile = new File(iBasePath + File.separator + sFixedData);
            FileReader fileReader = new FileReader(myFile);
            myBR = new BufferedReader(fileReader);

            String myLine;
            while((myLine = myBR.readLine()) != null) {
                try {
                    // Each line needs at least three comma-separated, double-quoted fields:
                    // "A","B","C" gives key A, select id B and value C. A line that does not split
                    // that way throws, is printed and is skipped.
                    ArrayList<String> myparams = new ArrayList<String>(Arrays.asList(myLine.split(",")));

                    //* remove the quotes added by the csv file format
                    String key = myparams.get(0).split("\"")[1];
                    String selectId = myparams.get(1).split("\"")[1];
                    String value = myparams.get(2).split("\"")[1];

                    // The key goes in both the first and third argument, as in getKeyValues.
                    sSchema.updateValue(key, selectId, key, value);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (myBR != null) {
                try {
                    myBR.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
