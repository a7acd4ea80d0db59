/*
 * Runs queued tasks one at a time on a single daemon thread carrying the given name, created on
 * demand and ended after sixty idle seconds.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class NamedExecutor extends ThreadPoolExecutor {
   private static class NamedThreadFactory implements ThreadFactory {
      private String mName;

      public NamedThreadFactory(String name) { super(); mName = name; }

      public Thread newThread(Runnable r)
      {
         Thread result = new Thread(r, mName);
         result.setDaemon(true);
         return result;
      }
   }

   public NamedExecutor (String name) {
      // With zero core threads and an unbounded queue, every task waits in the queue, and one
      // worker is started only when none is alive.
      super(0, 1,
            60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new NamedThreadFactory(name));
   }
}
