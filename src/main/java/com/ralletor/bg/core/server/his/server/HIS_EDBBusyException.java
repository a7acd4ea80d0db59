/*
 * Checked exception that only passes an optional message on to Exception.
 */
package com.ralletor.bg.core.server.his.server;

public class HIS_EDBBusyException extends Exception
{
   public HIS_EDBBusyException()
   {
      super();
   }

   public HIS_EDBBusyException(
      String pMsg
   )
   {
      super(pMsg);
   }
}
