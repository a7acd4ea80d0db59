/*
 * Dispatches requests for the printing conditions service to a data backend. Process reads the
 * method name from entry M and its arguments from P1 to P4, checks their types, filters or rejects
 * keys with isValidKey, and returns the backend's result; an unknown or missing method name
 * returns a help list. Add, modify and remove first check the license on the server set through
 * setServer, so setServer must be called before those requests. Any exception is printed and
 * rethrown through BG_EException.ThrowExc.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

//
//
//--- PC_TServerHandler : Server handler -----------------------------------------------------
//
public class PC_TServerHandler implements BGM_IHandler
{
    /**
     * Backend that performs every data operation; set once at construction.
     */
    private PC_IData iPCDB;
    /**
     * Stays null until setServer is called; Shutdown checks for null, the license checks do not.
     */
    private PC_TServer iServer = null;
    
    //
    //--- PC_TServerHandler() : Constructor of Server handler ------------------------------
    //
    public PC_TServerHandler(PC_IData aData)
    {
        iPCDB = aData;
    }
    public void setServer(PC_TServer aServer)
    {
        iServer = aServer;
    }
    
    //
    //--- BGM_IHandler implementation -----------------------------------------------
    //
    @Override public Object Process(BGM_TServer aServer,Hashtable aProperties) throws Exception
    {
        try
        {
            // A missing M gives null, which matches no branch and yields the help list.
            String M = (String)aProperties.get("M");
            
            //--- GetPrintingConditions ---
            if ( "GetPrintingConditions".equals(M))
            {
                Object PO = aProperties.get("P1");
                Vector<String> keys = null;
                // P1 must be a Vector of keys; any other value, null included, is rejected.
                if (PO instanceof Vector)
                {
                    keys = (Vector<String>) PO;
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
                // Invalid keys are dropped quietly, not rejected, so a request with only bad keys
                // still runs with an empty key list.
                Vector<String> check = new Vector<>();
                for (String key:keys)
                {
                    if (isValidKey(key))
                        check.add(key);
                }
                keys = check;
                
                PO = aProperties.get("P2");
                // Without P2 the backend's default paging is used; with P2 present, each of P2, P3
                // and P4 is used only if it has the right type, otherwise its default stays.
                // Example: P2 = 10 with P3 missing gives start 10, number -1 and an empty order.
                if (PO == null)
                {
                    return iPCDB.getPrintingConditions(keys);
                }
                else
                {
                    int start = 0;
                    int number = -1;
                    String order = "";

                    if (PO instanceof Integer)
                        start = (Integer)PO;
                    PO = aProperties.get("P3");
                    if (PO instanceof Integer)
                        number = (Integer)PO;
                    PO = aProperties.get("P4");
                    if (PO instanceof String)
                        order =(String)PO;
                    
                    return iPCDB.getPrintingConditions(keys,start,number,order);
                }
            }
            //--- GetPrintingCondition ---
            else if ("GetPrintingCondition".equals(M))
            {
                Object PO1 = aProperties.get("P1");
                Object PO2 = aProperties.get("P2");
                String id = null;
                Vector<String> keys = null;

                // The id string and the key Vector are both required; either one wrong rejects the
                // request.
                if (PO1 instanceof String && PO2 instanceof Vector)
                {
                    id = (String)PO1;
                    keys = (Vector<String>) PO2;
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);

                Vector<String> check = new Vector<>();
                for (String key:keys)
                {
                    if (isValidKey(key))
                        check.add(key);
                }
                keys = check;
                
                return iPCDB.getPrintingCondition(id,keys);
            }
            
            //--- IsValidPrintingConditionName ---
            else if ("IsValidPrintingConditionName".equals(M))
            {
                Object PO = aProperties.get("P1");
                String id = null;

                if (PO instanceof String)
                {
                    id = (String)PO;
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);

                return iPCDB.isValidPrintingConditionName(id);
            }
            //--- AddPrintingCondition ---
            else if ("AddPrintingCondition".equals(M))
            {
                // The license is checked before the parameters are read, so an unlicensed request
                // fails even with valid arguments.
                if (!iServer.CheckLicense())
                    throw new Exception("No license for PrintingConditions Database.");
                Object PO = aProperties.get("P1");
                Hashtable<String,Object> properties;

                if (PO instanceof Hashtable)
                {
                    properties = (Hashtable<String,Object>) PO;
                    // Invalid keys are collected first and removed afterwards, because removing
                    // from a Hashtable while iterating its key set would throw
                    // ConcurrentModificationException; the removal changes the caller's table
                    // itself.
                    Vector<String> unvalid = new Vector<>();

                    for (String key:properties.keySet())
                    {
                        if (!isValidKey(key))
                            unvalid.add(key);
                    }
                    for (String key:unvalid)
                        properties.remove(key);
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);

                // Returns the id the backend produced, which PC_TDataDB leaves null when its
                // insert fails.
                return iPCDB.addPrintingCondition(properties);
            }
            //--- ModifyPrintingCondition ---
            else if ("ModifyPrintingCondition".equals(M))
            {
                if (!iServer.CheckLicense())
                    throw new Exception("No license for PrintingConditions Database.");
                Object PO1 = aProperties.get("P1");
                Object PO2 = aProperties.get("P2");
                String id = null;
                Hashtable<String,Object> properties;

                if (PO1 instanceof String && PO2 instanceof Hashtable)
                {
                    id = (String)PO1;
                    properties = (Hashtable<String,Object>) PO2;
                    
                    Vector<String> unvalid = new Vector<>();

                    for (String key:properties.keySet())
                    {
                        if (!isValidKey(key))
                            unvalid.add(key);
                    }
                    for (String key:unvalid)
                        properties.remove(key);
                    
                    iPCDB.modifyPrintingCondition(id, properties);
                    // Returns true once the backend call returns; PC_TDataDB prints and swallows
                    // its own errors, so true does not confirm a stored change.
                    return true;
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
            }
            //--- RemovePrintingCondition ---
            else if ("RemovePrintingCondition".equals(M))
            {
                if (!iServer.CheckLicense())
                    throw new Exception("No license for PrintingConditions Database.");
                Object PO = aProperties.get("P1");
                String id;

                if (PO instanceof String)
                {
                    id = (String)PO;
                    
                    iPCDB.removePrintingCondition(id);
                    return true;
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
            }
            //--- GetKeyValues ---
            else if ("GetKeyValues".equals(M))
            {
                Object PO = aProperties.get("P1");
                String key;

                if (PO instanceof String)
                {
                    key = (String)PO;
                    // Unlike the record requests, single-key requests reject an invalid key with
                    // an exception instead of filtering it.
                    if (!isValidKey(key))
                        throw new Exception("Invalid Key: "+key);
                    return iPCDB.getKeyValues(key);
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
            }
            //--- GetKeyProperties ---
            else if ("GetKeyProperties".equals(M))
            {
                Object PO = aProperties.get("P1");
                String key;

                if (PO instanceof String)
                {
                    key = (String)PO;
                    if (!isValidKey(key))
                        throw new Exception("Invalid Key: "+key);
                    return iPCDB.getKeyProperties(key);
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
            }
            //--- LockPrintingCondition ---
            else if ("LockPrintingCondition".equals(M))
            {
                Object PO = aProperties.get("P1");
                String id;

                if (PO instanceof String)
                {
                    id = (String)PO;
                    
                    iPCDB.lockPrintingCondition(id);
                    return true;
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
            }
            //--- UnlockPrintingCondition ---
            else if ("UnlockPrintingCondition".equals(M))
            {
                Object PO = aProperties.get("P1");
                String id;

                if (PO instanceof String)
                {
                    id = (String)PO;
                    
                    iPCDB.unlockPrintingCondition(id);
                    return true;
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
            }
            //--- IsLockedPrintingCondition ---
            else if ("IsLockedPrintingCondition".equals(M))
            {
                Object PO = aProperties.get("P1");
                String id;

                if (PO instanceof String)
                {
                    id = (String)PO;
                    
                    return iPCDB.isLockedPrintingCondition(id);
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
            }
            //--- Shutdown ---
            else if ("Shutdown".equals(M))
            {
                // The backend's connection is released first; the server is shut down only if one
                // was set, and the return value tells whether that happened.
                iPCDB.shutDown();
                boolean shutdown = false;
                if( iServer != null)
                {
                    iServer.Shutdown();
                    shutdown = true;
                }
                return shutdown;
            }
            //--- Export ---
            else if ("Export".equals(M))
            {
                Object PO = aProperties.get("P1");
                String fileName;

                if (PO instanceof String)
                {
                    fileName = (String)PO;
                    // Export is always asked for without the scratch directory.
                    iPCDB.export(fileName, false);
                    return true;
                }
                else
                    throw new Exception("Invalid Type of parameter for " + M);
            }
            
            //--- Help ---
            else
            {
                // Reached for any method name not matched above; entries alternate between a
                // command's syntax and its description.
                Vector<Object> V_Help = new Vector<Object>();
                V_Help.addElement("GetKeyProperties <key>");
                V_Help.addElement("  Get following properties for a key: Type, Mandatory, Fixed");
                V_Help.addElement("GetKeyValues <key>");
                V_Help.addElement("  Get values for a key");
                V_Help.addElement("GetPrintingConditions [<key>] (<start> <number> <order>)");
                V_Help.addElement("  Get an array of Printing Conditions with values for the keys");
                V_Help.addElement("GetPrintingCondition <id> [<key>]");
                V_Help.addElement("  Get the values for the keys of a Printing Condition");
                V_Help.addElement("IsValidPrintingConditionName <name>");
                V_Help.addElement("  Check if the name is unique");
                V_Help.addElement("AddPrintingCondition [<key>,<value>]");
                V_Help.addElement("  Add a new Printing Condition with the values for the keys, returns the id");
                V_Help.addElement("LockPrintingCondition <id>");
                V_Help.addElement("  Lock the Printing Condition");
                V_Help.addElement("UnlockPrintingCondition <id>");
                V_Help.addElement("  Unlock the Printing Condition");
                V_Help.addElement("IslockedPrintingCondition <id>");
                V_Help.addElement("  Check if the Printing Condition is locked");
                V_Help.addElement("ModifyPrintingCondition <id> [<key>,<value>]");
                V_Help.addElement("  Modify the Printing Condition with the values for the keys");
                V_Help.addElement("RemovePrintingCondition <id>");
                V_Help.addElement("  Remove the Printing Condition");
                V_Help.addElement("Export < file>");
                V_Help.addElement("  Export Database tables to file containing SQL-script");
                V_Help.addElement("Shutdown");
                return V_Help;
            }
        }
        catch (Exception Exc)
        {
            Exc.printStackTrace();
            // The exception is printed here and then handed to BG_EException.ThrowExc, whose
            // result is thrown to the caller.
            throw BG_EException.ThrowExc(Exc);
        }
    }
    
    /**
     * Accepts the condition id key and any key from the condition or print unit key lists;
     * matching is exact and case-sensitive, and a null key throws NullPointerException.
     */
    private boolean isValidKey(String aKey)
    {
        boolean valid = false;
        if (aKey.equals("Printing_Condition_ID"))
            valid = true;
        else if (Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(aKey))
            valid = true;
        else if (Arrays.asList(PC_IServer.sPrintingUnitKeys).contains(aKey))
            valid = true;

        return valid;
    }
}
