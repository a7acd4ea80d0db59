package com.ralletor.bg.core.server.merger;

/**
 * Hand-off between a worker, which owns the lock from the start, and other threads that call
 * ObtainLock and later ReleaseLock.
 */
class MRG_TWorkLock {
   /** Threads that called ObtainLock and have not yet called ReleaseLock. */
   int iWantToWork = 0;
   boolean iAmBusy = true;
   synchronized void ObtainLock() {
      iWantToWork++;
      while (iAmBusy) {
         try {
            wait();
         } catch (Exception e) {
         }
      }
   }
   synchronized void ReleaseLock() {
      iWantToWork--;
      notifyAll();
   }
   synchronized boolean GiveOthersAChance() {
      boolean ret = false;
      if (iWantToWork > 0) {
         iAmBusy = false;
         notify();
         ret = true;
         while (iWantToWork > 0) {
            try {
               wait();
            } catch (Exception e) {
            }
         }
      }
      // Once all other threads release, the worker marks itself busy again.
      iAmBusy = true;
      return ret;
   }
}
