/*
 * Event callbacks for smart names being added, updated or removed and for changed attributes, each
 * receiving a PL_TSNEvent.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import java.util.EventListener;

public interface PL_ISNListener extends EventListener {
   /**
    * Smart names listener.
    */
   
   public abstract void smartNameAdded(PL_TSNEvent event);

   public abstract void smartNameUpdated(PL_TSNEvent event);

   public abstract void smartNameRemoved(PL_TSNEvent event);
   
   public abstract void attributesChanged(PL_TSNEvent event);
}
