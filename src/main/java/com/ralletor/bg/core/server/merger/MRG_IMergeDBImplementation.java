package com.ralletor.bg.core.server.merger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Storage back end keyed by string. Keyed reads, writes and deletes may throw IOException, while
 * GetDevices and GetTimeLimits declare none. Each delete returns a boolean so callers can tell
 * whether anything was removed. GetTimeLimits returns a table keyed by name whose values are
 * MRG_TTimeLimit.
 */
public interface MRG_IMergeDBImplementation
{

   /**
    * Get an entry from the DB with the given key
    */
   MRG_TEntry GetEntry(String pKey) throws IOException;

   /**
    * Delete an entry from the DB with the given key
    */
   boolean DeleteEntry(String pKey) throws IOException;

   /**
    * Insert an entry from the DB.
    * Will overrule (replace) another entry with the same key
    * @param pEntry
    */
   void UpdateEntry(MRG_TEntry pEntry) throws IOException;

   
   /**
    * Get a pool from the DB with the given key
    */
   MRG_TPool GetPool(String pKey) throws IOException;

   /**
    * Delete an pool from the DB with the given key
    */
   boolean DeletePool(String pKey) throws IOException;

   /**
    * Update the information about this pool
    * @param pPool
    */
   void UpdatePool(MRG_TPool pPool) throws IOException;

   
   /**
    * Get a device from the DB with the given key
    */
   MRG_TDevice GetDevice(String pKey) throws IOException;

   /**
    * Delete an device from the DB with the given key
    */
   boolean DeleteDevice(String pKey) throws IOException;

   /**
    * Update the information about this device
    * @param pNetwork
    */
   void UpdateDevice(MRG_TDevice pNetwork) throws IOException;

   /**
    * Get a list of all devices.
    */
   String[] GetDevices();
   

   /**
    * Get a taskhkp from the DB with the given key
    */
   MRG_TTaskHkp GetTaskHkp(String pKey) throws IOException;

   /**
    * Delete an taskhkp from the DB with the given key
    */
   boolean DeleteTaskHkp(String pKey) throws IOException;

   /**
    * Update the information about this taskhkp
    */
   void UpdateTaskHkp(MRG_TTaskHkp pNetwork) throws IOException;
   
   /**
    * store a new time limit
    */
   void InsertTimeLimit(MRG_TTimeLimit pTimeLimit) throws IOException;
   
   /**
    * delete an existing timelimit
    */
   boolean DeleteTimeLimit(String pName) throws IOException;
   
   /**
    * Get a hashtable with all timelimits.
    * key = name
    * object = MRG_TTimeLimit
    */
   Hashtable GetTimeLimits();
   
   /**
    * produce a human readable dump of the db
    */
   void Dump(PrintWriter pPrintWriter) throws Exception;

}
