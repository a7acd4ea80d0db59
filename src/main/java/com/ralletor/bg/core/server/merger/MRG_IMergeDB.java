/*
 * Looks up entries, pools and devices by name, and lists the device names and time limits.
 */
package com.ralletor.bg.core.server.merger;

import java.util.Hashtable;

public interface MRG_IMergeDB
{
   MRG_TEntry GetEntry(String pName);
   MRG_TPool GetPool(String pName);
   MRG_TDevice GetDevice(String pName); 
   String [] GetDevices(); 
   Hashtable GetTimeLimits();

}
