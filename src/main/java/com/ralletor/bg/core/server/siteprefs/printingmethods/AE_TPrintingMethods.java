/*
 * Exposes the site's printing methods as two sets: a fixed list of standard names, and a custom
 * list read from and written to the configuration server at one path.
 */
package com.ralletor.bg.core.server.siteprefs.printingmethods;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Vector;

public class AE_TPrintingMethods
{
   public static final String CUSTOM_PRINTING_METHODS_PATH = "/Site Preferences/Printing Methods";

   private CFS_TProxy iConfigServer;

   public AE_TPrintingMethods(final CFS_TProxy pConfigServer)
   {
      iConfigServer = pConfigServer;
   }

   public static String[] getStandardPrintingMethods()
   {
      // The array initializer builds a new array on every call, so a caller that edits the result
      // does not change what later callers get.
      final String[] result =
      {
         "offset", "gravure", "flexo", "letterpress", "screen", "inkjet", "toner", "thermaltransfer", "other", "unknown"
      };

      return result;
   }

   public Vector<String> getCustomPrintingMethods() throws Exception
   {
      // Starting from an empty vector means an unset configuration value yields an empty list
      // instead of an exception.
      Vector<String> result = new Vector<String>();
      try
      {
         // The stored value is cast to BG_TList; a value of any other type throws
         // ClassCastException, which is not caught here and reaches the caller.
         result = ((BG_TList)iConfigServer.Get(CUSTOM_PRINTING_METHODS_PATH)).toVector();
      }
      catch (final CFS_TProxy.CFS_EValueNotSet pEx)
      {
         // no custom methods configured yet: return the empty list
      }

      return result;
   }

   public void setCustomPrintingMethods(final Vector<String> pNewPrintingMethods) throws Exception
   {
      // Replaces the whole stored list in one SetAt at the same path that the monitor compares
      // against in incoming events.
      iConfigServer.SetAt(CUSTOM_PRINTING_METHODS_PATH, new BG_TList(pNewPrintingMethods));
   }
}
