/*
 * Caches the custom printing methods as a string array that is loaded on first request and then
 * reused. The constructor asks the event broker for configuration-server events and registers one
 * inner handler for both events and connection changes. The handler sets the cache back to null
 * when a SetAt event names the custom methods path, or when the connection is restored. The next
 * call to getCustomPrintingMethods then reloads the list.
 */
package com.ralletor.bg.core.server.siteprefs.printingmethods;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;

import java.util.Hashtable;
import java.util.Vector;

public class AE_TPrintingMethodsMonitor
{
   private AE_TPrintingMethods iPrintingMethodsProxy;
   private String[] iCustomPrintingMethods;

   /**
    * Gets the instance of this class registered at the given container.
    * 
    * @param container The container to get the instance from
    * 
    * @return The registered instance, or null on failure
    */
   public synchronized static AE_TPrintingMethodsMonitor getRegisteredInstance(BG_IResourceContainer container )
   {
      try
      {
         return container.getResource(AE_TPrintingMethodsMonitor.class);
      }
      catch (final Exception pEx)
      {
         // A null container ends up here too, because the NullPointerException it causes is caught
         // as an Exception.
         pEx.printStackTrace();
      }
      
      return null;
   }

   public String[] getStandardPrintingMethods()
   {
      return AE_TPrintingMethods.getStandardPrintingMethods();
   }

   public String[] getCustomPrintingMethods() throws Exception
   {
      // Null means "not loaded or invalidated". An empty configuration gives a zero-length array,
      // which is not null, so it is cached and not fetched again.
      if (iCustomPrintingMethods == null)
      {
         final Vector customMethods = iPrintingMethodsProxy.getCustomPrintingMethods();
         // The array is sized exactly, so Vector.toArray fills this array in place rather than
         // returning a new one.
         iCustomPrintingMethods = new String[customMethods.size()];
         customMethods.toArray(iCustomPrintingMethods);
      }
      
      // The cached array itself is returned, so a caller that changes an element changes what
      // every later caller sees until the cache is cleared.
      return iCustomPrintingMethods;
   }

   public AE_TPrintingMethodsMonitor(final CFS_TProxy pConfigService, final BG_TEBListener pEventBroker)
   {
      iPrintingMethodsProxy = new AE_TPrintingMethods(pConfigService);
      
      try
      {
         // If adding the filter fails, the error is only printed and the handler is still
         // registered. HandleEvent checks the type again itself.
         final Hashtable filter = new Hashtable();
         filter.put("Type", "CFS");
         pEventBroker.AddFilter(filter);
      }
      catch (final Exception pEx)
      {
         pEx.printStackTrace();
      }
      
      final EventBrokerHandler handler = new EventBrokerHandler();
      pEventBroker.AddEBListener(handler);
      pEventBroker.addConnectionListener(handler);
   }
   
   // Drops the cached custom methods when they change or the connection comes back
   private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
   {
      public void HandleEvent(final Hashtable<?, ?> pEvent)
      {
         if (!"CFS".equals(pEvent.get("Type")))
            return;
         if (!"SetAt".equals(pEvent.get("Action")))
            return;

         // A missing key compares as false. A key that is not a String throws ClassCastException.
         if (AE_TPrintingMethods.CUSTOM_PRINTING_METHODS_PATH.equals((String)pEvent.get("Key")))
         {
            iCustomPrintingMethods = null;
         }
      }
      
      /**
       * Losing the connection leaves the cache as it is, so the last loaded list is still served.
       */
      public void connectionLost(final EB_TConnectionEvent pEvent)
      {
      }
      
      public void connectionRestored(final EB_TConnectionEvent pEvent)
      {
         // Clearing the cache on reconnect forces a fresh read, since a change made while
         // disconnected may not have arrived as an event.
         iCustomPrintingMethods = null;
      }
   }
}
