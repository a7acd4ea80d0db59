/*
 * Runs one daemon worker thread that drains a queue of disk commands: a "D" command deletes one
 * merged plate's temporary folder, and a "C" command removes aged files and day folders below the
 * "output" folder of the configured base folder. The first Submit starts the thread. While it
 * runs, the thread queues a "C" command itself once iCleanEveryHours have passed since
 * iPreviousClean. Configuration comes from the merge-queue setup tree, which is fetched through
 * the config proxy unless it was set directly. Stop halts the queue; run then drains what is left,
 * clears iThread and wakes WaitUntilDone.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;

class PL_TDiskHandler implements Runnable
{
  private static Logger sLogger = Logger.getLogger(PL_TDiskHandler.class);
  private Thread iThread ;
  private SimpleQueue iQueue ;
  /**
   * Cleared only by Stop; once false, Submit drops new commands and the run loop ends.
   */
  private boolean iContinue = true ;
  private CFS_TProxy iCFSProxy ;
  private BG_TTree iMQConfigTree ;
  private URI iStaticWebURI ;
  private SimpleDateFormat iDateFmt ;
  /**
   * Time of the last cleanup; the next one falls due at this time plus iCleanEveryHours.
   */
  private Calendar iPreviousClean ;
  private boolean iCleaningEnabled = true ;
  /**
   * Default used until the config supplies AutoCleanOlderThan.
   */
  private int iCleanOlderThan = 120 ; // hours
  private int iCleanEveryHours = 2 ;

  PL_TDiskHandler ()
  {
    iQueue = new SimpleQueue (100, 20) ;
    iDateFmt = new SimpleDateFormat ("yyyyMMdd") ;
    iPreviousClean = Calendar.getInstance () ;
    // Backdating by one hour makes the first cleanup due about one hour after construction instead
    // of two: previous is now minus 1h, so next is previous plus 2h, which is now plus 1h.
    iPreviousClean.add (Calendar.HOUR_OF_DAY, -1) ;
  }

  void setStaticWebURI (URI anURI)
  {
    iStaticWebURI = anURI ;
  }

  void setCFSProxy (CFS_TProxy aProxy)
  {
    iCFSProxy = aProxy ;
  }

  void setMQConfigTree (BG_TTree aTree)
  {
    iMQConfigTree = aTree ;
  }

  /**
   * Runs before every queued command, so AutoClean and AutoCleanOlderThan are re-read each time;
   * the tree is fetched from the config proxy only while it is still unset, and a failed fetch
   * leaves it null.
   */
  private void initialize ()
  {
    if (iMQConfigTree == null && iCFSProxy != null)
    {
      try
      {
        iMQConfigTree = (BG_TTree)iCFSProxy.Get ("Resources/PilotPlus/MergeQueueSetup") ;
      }
      catch (Throwable th)
      {
        sLogger.error ("Problem fetching config info at Resources/PilotPlus/MergeQueueSetup", th) ;
      }
    }
    if (iMQConfigTree != null)
    {
      // Only an explicit Boolean TRUE enables cleaning; a missing or other value disables it.
      iCleaningEnabled = Boolean.TRUE.equals (iMQConfigTree.GetDataOfChild ("AutoClean")) ;
      Number anInt = (Number)iMQConfigTree.GetDataOfChild ("AutoCleanOlderThan") ;
      iCleanOlderThan = anInt != null ? anInt.intValue () : 120 ;
    }
  }

  /**
   * Returns the last cleanup time as an ISO instant plus the base folder path; any failure, such
   * as no locatable base folder, is swallowed and leaves that entry out.
   */
  Hashtable getDebugInfo ()
  {
    Hashtable aResult = new Hashtable (4) ;
    try
    {
      aResult.put ("Previous", iPreviousClean.toInstant ().toString ()) ;
      aResult.put ("Folder", checkBaseFolder (true).toString ()) ;
    }
    catch (Throwable th)
    { }
    return aResult ;
  }

  /**
   * Queue entry whose task description selects the action; the wrapper is needed for sOmitNow and
   * is null for sClean.
   */
  static class TCmd extends SimpleQueueEntry
  {
    static String sOmitNow = "D" ;
    static String sClean = "C" ;
    
    private PL_TFlexoPlateWrapper iFlexoPlate ;

    TCmd (String aTaskDescription, PL_TFlexoPlateWrapper aWrapper)
    {
      super (aTaskDescription) ;
      iFlexoPlate = aWrapper ;
    }
  }

  void Submit (TCmd aCmd)
  {
    if (iContinue)
    {
      iQueue.AddQueueEntry (aCmd) ;
      Start () ;
    }
  }

  void Start ()
  {
    if (iThread == null)
    {
      iThread = new Thread (this, "PL_TDiskHandler") ;
      iThread.setDaemon (true) ;
      iThread.start () ;
    }
  }

  synchronized void Stop ()
  {
    iContinue = false ;
    iQueue.StopWorking () ;
    notifyAll () ;
  }

  /**
   * With a positive timeout this waits once and returns even if the worker is still running; with
   * zero it blocks until run clears iThread.
   */
  synchronized void WaitUntilDone (long aTimeout)
  {
    while (iThread != null)
    {
      try
      {
        wait (aTimeout) ;
        if (aTimeout > 0)
            break ;
      }
      catch (Throwable th)
      { }
    }
  }

  public void run ()
  {
    // The timed wait in PullFromQueue lets this loop come back and check whether a cleanup is due
    // even when no commands arrive.
    while (iContinue && iQueue.IsActive ())
    {
      Calendar aNow = Calendar.getInstance () ;
      Calendar aNext = (Calendar)iPreviousClean.clone () ;
      aNext.add (Calendar.HOUR_OF_DAY, iCleanEveryHours) ;
      // Example: a previous clean at 08:00 with the two-hour interval makes the next one due after
      // 10:00; Submit starts no second thread here because iThread is already set.
      if (aNow.after (aNext))
      {
        Submit (new TCmd (TCmd.sClean, null)) ;
      }
      PullFromQueue () ;
    }
    // Stop deactivated the queue, so it is reactivated only to drain commands accepted before
    // stopping.
    if (!iQueue.IsEmpty ()) // still commands to be handled
    {
      iQueue.StartWorking () ;
      while (!iQueue.IsEmpty ())
        PullFromQueue () ;
    }
    // Cleared under the lock so that WaitUntilDone, which waits on the same monitor, sees the
    // change when notified.
    synchronized (this)
    {
      iThread = null ;
      notifyAll () ;
    }
  }

  private void PullFromQueue ()
  {
    try
    {
      TCmd aCmd = (TCmd)iQueue.GetHeadEntry (600000L) ; // wait up to 10 mins for one
      if (aCmd != null)
      {
        initialize () ;
        if (TCmd.sOmitNow.equals (aCmd.GetTaskDescription ()))
        {
          if (iStaticWebURI == null)
          {
            sLogger.error ("Problem deleting tmp-files for MergedPlate, no static web url set.") ;
          } 
          else
          {
            File aFolder = checkBaseFolder (false) ;
            if (aFolder == null)
            {
              sLogger.error ("Problem locating tmp-files for MergedPlate, no output url set.") ;
            }
            else
            {
              // The wrapper derives the plate's own folder from the base folder URI and the static
              // web URI.
              aFolder = aCmd.iFlexoPlate.calcDiskFolder (aFolder.toURI ().toString (), iStaticWebURI, false) ;
              if (!aFolder.exists ())
              {
                sLogger.warn ("Problem deleting tmp-folder for MergedPlate, folder does not exist: " + aFolder) ;
              }
              else
              {
                Clean1Folder (aFolder) ;
              }
            }
          }  
        }
        else if (TCmd.sClean.equals (aCmd.GetTaskDescription ()))
        {
          DoClean () ;
        }
      }
    }
    catch (SimpleQueueNotActiveException th)
    {   
    }
    catch (Throwable th)
    {
      sLogger.error ("Problem handling ", th) ;
    }
  }
  
  /**
   * The timestamp is reset before any check, so a disabled, unconfigured or failing cleanup still
   * waits a full interval before the next try.
   */
  private void DoClean () throws Exception
  {
    iPreviousClean = Calendar.getInstance () ;
    if (!iCleaningEnabled)
      return ;
    
    // The long cast keeps the product from overflowing int; the default of 120 hours gives
    // 432,000,000 ms.
    long aMSec = (long)iCleanOlderThan * 60 * 60 * 1000 ;
    File aBaseFld = checkBaseFolder (false) ;
    if (aBaseFld == null)
      return ;
    File aFolder = new File (aBaseFld, "output") ;
    if (!aFolder.exists ())
      return ;
    
    sLogger.info ("Auto-Cleanup started on " + aFolder + "  , removing files older than " + iCleanOlderThan + " hours") ;
    // Today's date in yyyyMMdd names the day folder that must survive.
    TDayCleaner aCleaner = new TDayCleaner (aFolder, aMSec, iDateFmt.format (new Date ())) ;
    aCleaner.Clean () ;
    sLogger.info ("Auto-Cleanup done on " + aFolder + " files/folders deleted: " + aCleaner.iCounter.Value ()) ;
  }
  
  /**
   * Visitor for a walk two levels deep below the output folder: entries at either level that are
   * older than the cutoff are deleted, and first-level directories not named for today are removed
   * once they are empty. iCounter counts every deleted entry.
   */
  private static class TDayCleaner implements FileVisitor <Path>
  {
    private Path iFld ;
    private long iOlderThan ;
    private String iToday ;
    private BG_TUInt32 iCounter ;

    TDayCleaner (File aFolder, long aFileAgeMSec, String aFilterOnFolderNameToday)
    {
      iFld = aFolder.toPath () ;
      // Absolute cutoff in epoch millis; anything last modified before it counts as old.
      iOlderThan = System.currentTimeMillis () - aFileAgeMSec ;
      iToday = aFilterOnFolderNameToday ;
      iCounter = new BG_TUInt32 (0L) ;
    }

    @Override
    public FileVisitResult postVisitDirectory (Path aPath, IOException ex) throws IOException
    {
      // Applies only directly below the root. File.delete fails on a non-empty directory, so this
      // removes only emptied folders, and the root (difference 0) is never deleted here.
      if (aPath.getNameCount () - iFld.getNameCount () == 1) // first level below folder
      {
        if (!aPath.endsWith (iToday))
        {
          if (aPath.toFile ().delete ())
            iCounter.increment (1) ;
        }
      }
      return FileVisitResult.CONTINUE ;
    }

    @Override
    public FileVisitResult preVisitDirectory (Path aPath, BasicFileAttributes aBasicFlle) throws IOException
    {
      return FileVisitResult.CONTINUE ;
    }

    @Override
    public FileVisitResult visitFile (Path aPath, BasicFileAttributes attrs) throws IOException
    {
      // At the maximum depth of 2, Files.walkFileTree also passes directories to visitFile, so old
      // second-level folders are removed whole by DeleteFolder.
      if (attrs.lastModifiedTime ().toMillis () < iOlderThan)
      {
        PL_TDiskHandler.DeleteFolder (aPath.toFile (), iCounter) ;
      }  
      return FileVisitResult.CONTINUE ;
    }

    @Override
    public FileVisitResult visitFileFailed (Path file, IOException exc) throws IOException
    {
      // Unreadable entries are skipped instead of ending the walk.
      return FileVisitResult.CONTINUE ;
    }

    void Clean () throws Exception
    {
      // No FOLLOW_LINKS option, so symbolic links are not followed.
      Files.walkFileTree (iFld, EnumSet.noneOf (FileVisitOption.class), 2, this) ;
    }
  }

  /**
   * Resolves the OutputFolder URL from the config tree to a local directory, and returns null
   * after logging when the tree, the URL or the directory is missing; only a true flag loads the
   * config when the tree is unset.
   */
  File checkBaseFolder (boolean aStillMregeCfg)
  throws Exception
  {
    File aResult = null ;
    if (aStillMregeCfg && iMQConfigTree == null)
      initialize () ;
    if (iMQConfigTree == null)
    {
      sLogger.error ("Problem locating BaseFolder, no configuration found.") ;
      return aResult ;
    }
    BG_TURL anURL = (BG_TURL)iMQConfigTree.GetDataOfChild ("OutputFolder") ;
    if (anURL == null)
    {
      sLogger.error ("Problem locating BaseFolder, no output url specified.") ;
      return aResult ;
    }
    aResult = new File (anURL.LocalName ()) ;
    if (!aResult.exists ())
    {
      sLogger.error ("Problem locating BaseFolder, base folder does not exist: " + aResult) ;
      return null ;
    }
    return aResult ;
  }

  /**
   * Deletes the plate folder, then tries to remove its parent unless the parent is named for
   * today; that delete succeeds only once the parent is empty.
   */
  private void Clean1Folder (File aFolder)
  {
    File aBaseFolder = aFolder.getParentFile () ;
    String aNow = iDateFmt.format (new Date ()) ;
    DeleteFolder (aFolder, new BG_TUInt32 (0L)) ;

    if (!aBaseFolder.getName ().equals (aNow)) // keep today's folder
      aBaseFolder.delete () ;
  }

  /**
   * Tries a direct delete first; if that fails on a directory, it recurses into the children and
   * retries. A file that cannot be deleted gives null from listFiles and is left. Each successful
   * delete, the root included, adds one to aCounter, and exceptions are swallowed.
   */
  private static void DeleteFolder (File aRoot, BG_TUInt32 aCounter)
  {
    sLogger.debug ("DeleteFolder " + aRoot) ;
    try
    {
      boolean aDone = aRoot.delete () ;
      if (!aDone)
      {
        File[] aFiles = aRoot.listFiles () ;
        if (aFiles != null)
        {
          for (int i = 0 ; i < aFiles.length ; ++i)
          {
            DeleteFolder (aFiles [i], aCounter) ;
          }
          aDone = aRoot.delete () ;
        }
      }
      if (aDone)
        aCounter.increment (1) ;
    }
    catch (Throwable th)
    { }
  }
}
