package com.ralletor.bg.core.server.merger;

/**
 * Hand-off between a worker, which owns the lock from the start, and other threads that call
 * ObtainLock and later ReleaseLock.
 */
class MRG_TWorkLock {
   boolean iSomeOneWantsToWork = false;
   boolean iAmBusy = true;
   synchronized void ObtainLock() {
      iSomeOneWantsToWork = true;
      while (iAmBusy) {
         try {
            wait();
         } catch (Exception e) {
         }
      }
   }
   synchronized void ReleaseLock() {
      iSomeOneWantsToWork = false;
      notify();
   }
   synchronized boolean GiveOthersAChance() {
      boolean ret = false;
      if (iSomeOneWantsToWork) {
         iAmBusy = false;
         notify();
         ret = true;
         while (iSomeOneWantsToWork) {
            try {
               wait();
            } catch (Exception e) {
            }
         }
      }
      // Once the other thread releases, the worker marks itself busy again.
      iAmBusy = true;
      return ret;
   }
}
