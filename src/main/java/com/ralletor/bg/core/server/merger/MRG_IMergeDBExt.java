/*
 * Adds factory methods to the lookup interface that build entries, pools and devices from their
 * separate attributes. An entry is given its pool and a pool its device as arguments, which links
 * the three into a hierarchy, so the objects a new one refers to must already exist.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

public interface MRG_IMergeDBExt extends MRG_IMergeDB
{
   
   MRG_TEntry CreateEntry(
      MRG_TPool pPool,
      BG_TURL pOutputTicket,
      Object pJobName,
      Vector pHeaders,
      int pCurrentPage,
      Vector pPages,
      int pWidth,
      int pHeight,
      boolean pReady,
      Hashtable pOutputOptions,
      String pName,
      String pGuid,
      boolean pAutoUpdate,
      long pLastModified
   );
   MRG_TPool CreatePool(
      MRG_TDevice pDevice,
      int pSize,
      int pQueueSize,
      boolean pActive,
      String pRef,
      double pXcut,
      double pYcut,
      Hashtable pTimeAttributes,
      boolean pLocked,
      boolean pTurning,
      int pTurnRotationSpeed
   );

   MRG_TDevice CreateDevice(String pRef); 

}
