package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Polls each registered hotfolder on its own thread. For each folder with files that can be opened
 * for writing and locked, it queues one event. A separate daemon dispatcher thread delivers the
 * queued events to listeners.
 */
public class WF_TEngine implements Runnable {
    
    
    private ThreadGroup iThreadGroup;
    private boolean iIsCanceled;
    private ArrayList iFolders;
    private ArrayList iListeners;
    private int iSleepPeriod;
    
    private Thread iTheEngine;
    private SimpleQueue iHFEventQueue;
    
    WF_TEngine (String aName) {
        super ();
        
        iThreadGroup = new ThreadGroup (aName);
        iThreadGroup.setDaemon(true);
                
        iIsCanceled = false;
        iFolders = new ArrayList(20);
        iListeners = new ArrayList(20);
        // 1000 ms is both the default and the minimum that setSleepPeriod allows.
        iSleepPeriod = 1000; // every second
        
        iTheEngine = null;
        iHFEventQueue = new SimpleQueue (50, 20);
    }    
    
    public void run () {
        boolean canceled = false;
        while (!canceled) {
            // iFolders stays locked for the whole scan pass, so addHotFolder and removeHotFolder
            // block until the pass ends.
            synchronized (iFolders) {
               Iterator iter = iFolders.iterator();
               while (iter.hasNext()) {
                   File folder = (File) iter.next();
                   ScanFolder (folder);
               }
            }
            
            int sleepPeriod = 0;
            // Read under the same lock that Stop and setSleepPeriod use when writing these fields.
            synchronized (this) {
                canceled = iIsCanceled;
                sleepPeriod = iSleepPeriod;
            }
            if (!canceled) {
                try {
                    // Cancellation is only noticed after the sleep, so Stop can wait up to one
                    // sleep period plus one scan pass.
                    Thread.sleep(sleepPeriod); // just sleep, interruption might occur
                } catch (Exception ex) {
                    // just ignore
                }
            }
        }    
    } 
    
    
    /**
     * Scan folder for files that are available (can be opened for writing and locked)
     * and queue an event with these files.
     */
    private void ScanFolder (File aHotFolder) {
                    // Stays null at the start of every iteration: it is reset after close and in
                    // the catch, and the continue paths never set it.
                    RandomAccessFile lockedFile = null;
                    if (aHotFolder == null)
                        return;
                    
                    File[] files = aHotFolder.listFiles ();
                    
                    if (files != null && files.length > 0) {
                        File[] foundFiles = new File[files.length];
                        int sz = 0;
                        
                        for (int i = 0; i < files.length; ++i) {
                            boolean addFile = false;
                            boolean available = false;

                            try {
                                if (files[i].isDirectory()) {
                                    // just ignore directories
                                    continue;
                                }

                                // open file for writing to check the availability of the data
                                try {
                                    // Opening for writing fails for read-only files; that path
                                    // tries clearing the attribute before giving up.
                                    lockedFile = new RandomAccessFile (files[i], "rw");
                                } catch (Exception ex) {
                                    // ignore...
                                }
                                
                                if (lockedFile == null) {
                                    /*
                                     * File can't be opened, probably because it has the read only attribute:
                                     * try to clear that attribute, so that we can go on...
                                     */
                                    if (!BG_TUtils.SetFileAttribute(files[i], (short) 5, false)) {
                                        continue;
                                    } else {
                                        // retry opening the file
                                        lockedFile = new RandomAccessFile (files[i], "rw");
                                    }
                                }

                                FileChannel channel = lockedFile.getChannel();
                                FileLock lock = null;
                                
                                // The lock is only a probe. It is released at once, and a null
                                // result means someone else holds it, so the file is treated as
                                // not ready.
                                lock  = channel.tryLock();
                                if (lock != null) {
                                    // file can be locked, hence it is available
                                    lock.release();
                                    available = true;
                                }
                                
                                lockedFile.close();
                                lockedFile = null;
                                
                            } catch (Exception gfe) {
                                // ignore, errors will be generated by the java/filesystem
                                lockedFile = null;
                            }
                            addFile = available;

                            if (addFile) {
                               foundFiles[sz++] = files[i];
                            }
                        }
                        //
                        //
                        if (sz <= 0)
                            return;

                        // The copy is trimmed so the event's array holds no null slots.
                        File[] realFoundStreams = new File[sz];
                        
                        for (int k = 0; k < realFoundStreams.length; ++k) {
                            realFoundStreams[k] = foundFiles[k];
                        }    
                        
                        foundFiles = null;
                       
                        // The hotfolder is passed as the work folder as well.
                        WF_TEvent event = new WF_TEvent (aHotFolder, aHotFolder, realFoundStreams);
                        // Nothing records files already reported, so a file that stays in the
                        // folder and stays lockable is queued again on every pass. Listeners must
                        // tolerate repeats.
                        iHFEventQueue.AddQueueEntry (new SimpleQueueEntry(event));      
                    }
    }    
    
    //
    //-------------------------------------------------------
    //
    
    public void Start () {
            // start the event queue
            iHFEventQueue.StartWorking();
            /**
            * Start the Event Dispatcher thread
            **/
            Thread dispatcher = new Thread(iThreadGroup, new TEventDispatcher(), iThreadGroup.getName() + "TEventDispatcher");
            // The queue is started before this thread begins checking IsActive. Every Start call
            // creates another dispatcher, while the scan thread is created only once.
            dispatcher.setDaemon(true);
            dispatcher.start();
        
            if (iTheEngine == null) {
                iTheEngine = new Thread (this);
                iTheEngine.start();
            }
        

    }
    
    /**
     * STOP whatever is running, wait
     */
    public void Stop () {
        synchronized (this) {
            // The flag is cleared after the join so the engine can be started again. The queue is
            // stopped only after the scan thread has ended, so no event is added to a stopped
            // queue. If the engine was never started, the queue is not stopped.
            iIsCanceled = true;
        }
        
        if (iTheEngine != null) {
            try {
                iTheEngine.join();
                iTheEngine = null;
            } catch (Exception e) {
                // just ignore
            }
            iIsCanceled = false;
            
            // stop the event queue
            iHFEventQueue.StopWorking();
        }
    }

    public void setSleepPeriod (int aSleepPeriod) {
        synchronized (this) {
            iSleepPeriod = aSleepPeriod;
            // Values below one second are raised to it: 200 becomes 1000.
            iSleepPeriod = (iSleepPeriod < 1000) ? 1000 : iSleepPeriod;
        }
    }
    

    
     /**
      * Adds a hotfolder to the scan list, unless it is already in it.
      * @param aHotFolder hotfolder to scan
      * @return true if the hotfolder has been added
      */
    public boolean addHotFolder (File aHotFolder) {
        boolean result = false;
        synchronized(iFolders) {
           // File.equals compares pathnames, so the same folder written two different ways is
           // added twice.
           if (!iFolders.contains(aHotFolder)) {
               iFolders.add (aHotFolder);
               result = true;
           }
        }
        return result;        
    }
    
    /**
     * One might remove a hotfolder to make the engine perform less expensive
     * @param aHotFolder hotfolder to remove from the scan list
     */
    public void removeHotFolder (File aHotFolder) {
        synchronized(iFolders) {
           if (iFolders.contains(aHotFolder)) {
               iFolders.remove(aHotFolder);
           }
        }    
    }

    
    /**
     * Allows to listen to hotfolder events, provide listener impl...
     * @param aListener listener to add
     */
    public void addHotFolderListener (WF_IEventListener aListener) {
         synchronized (iListeners) {
             iListeners.add (aListener);
         }
    }
    
    /**
     * Removes a hotfolder event listener.
     * @param aListener listener to remove
     */
    public void removeHotFolderListener (WF_IEventListener aListener) {
        synchronized (iListeners) {
            iListeners.remove (aListener);
        }
    }

    
    /**
     * Private class to manage event dispatching
     * 
     * SimpleQueue is used to manage events...
     */
    private class TEventDispatcher implements Runnable {
        
        TEventDispatcher () {
            
        }

        public void run () {
            while (iHFEventQueue.IsActive()) {
                try {
                    // The loop ends when the queue stops or reports that it is not active. Any
                    // other exception is printed and the loop continues.
                    SimpleQueueEntry lTheQueueEntry = iHFEventQueue.GetHeadEntry();
                    
                    WF_TEvent event = (WF_TEvent)lTheQueueEntry.GetTaskDescription();
                    DispatchEvent (event);
                } catch (SimpleQueueNotActiveException snae) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    // just continue...
                }
            } /* endwhile */   
        }

        /**
        * Dispatches the event to all listeners
        */
        private void DispatchEvent(WF_TEvent aEvent) {
            // This size check runs without the lock and is only an early exit; the real list is
            // copied under the lock below.
            if (iListeners.size() <= 0)  
                return;
            
            String msg = null;
            WF_IEventListener[] listeners = null;
            
            // get the current set of listeners (client might as well have added or deleted listeners ...)
            synchronized (iListeners) {
                // Dispatch works on a copy, so listeners may be added or removed during dispatch,
                // and one failing listener does not stop the others.
                listeners = new WF_IEventListener[iListeners.size()];
                iListeners.toArray(listeners);
            }
            
            for (int i = 0; i < listeners.length; ++i) {
                try {
                    listeners[i].HandleHFEvent(aEvent);
                } catch (Throwable t) {
                    // just ignore...
                }
            }
        }

    } 
    

}
