package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Use this class to move files and folders from one location to another.
 */
public class BG_TFileMover
{
  /**
   * Host for the FS_TProxy that each worker opens for itself.
   */
  private String iHost;
  private Window iOwner;

  /**
   * aOwner parents the permission and overwrite dialogs and is passed to the activity window.
   */
  public BG_TFileMover(Window aOwner, String aHost)
  {
    iOwner=aOwner;
    iHost=aHost;
  }

  /**
   * Moves the specified files and folders asynchronously to the specified folder.
   * Even though the move action is done asynchronously, parts of it, like validation, are performed synchronously.
   * @return a CompletableFuture for List of BG_TURL, containing the URLs of the moved files. Does not contain items that could not be moved. Can be null!
   */
  public CompletableFuture<List<BG_TURL>> moveFilesAsync(BG_TURL[] aSourceFiles,BG_TURL aDestinationFolder)
  {
    // Both checks run on the calling thread before any worker starts. A refused permission or a
    // declined overwrite returns null rather than a future, so callers must test for null.
    if(!BG_TPerm.UAR("files.manage"))  {BG_EUARException.Msg(iOwner,new BG_EUARException("files.manage")); return null;}
    if(!isMoveAllowedByUser(iOwner,aSourceFiles,aDestinationFolder)) {return null;}
    
    CompletableFuture<List<BG_TURL>> result=new CompletableFuture<>(); 
    
    MoveFilesPanel panel= new MoveFilesPanel();
    MoveFilesWorker worker=new MoveFilesWorker(panel,aSourceFiles,aDestinationFolder,result);
    // The panel must know its worker before execute(), because the panel's cancel() casts its
    // worker and stops it.
    panel.setSwingWorker(worker);
    worker.execute();
    // The activity is added after execute(), so the move is already running when it appears.
    panel.requestAddActivity(iOwner);
    
    return result; 
  }
  
  /**
   * Use this method to rename files. Use the other moveFilesAsync signature if you want to move files and folders to a folder.
   * The difference between this method and the other moveFilesAsync signature is that this
   * signature takes the source folder and the full target URLs of the items.
   * Furthermore, this method does not ask the end user for permission to overwrite items.
   * @return a CompletableFuture for List of BG_TURL, containing the URLs of the moved files. Does not contain items that could not be moved. Can be null!
   */
  public CompletableFuture<List<BG_TURL>> moveFilesAsync(BG_TURL aSourceFolder,BG_TURL[] aDestinationFiles)
  {
    // Unlike the other overload, this one shows no overwrite prompt before the worker starts.
    if(!BG_TPerm.UAR("files.manage")) {BG_EUARException.Msg(iOwner,new BG_EUARException("files.manage"));return null;}
   
    CompletableFuture<List<BG_TURL>> result=new CompletableFuture<>();
    
    MoveFilesPanel panel= new MoveFilesPanel();
    MoveFilesWorker worker=new MoveFilesWorker(panel,aSourceFolder,aDestinationFiles,result);
    panel.setSwingWorker(worker);
    worker.execute();
    panel.requestAddActivity(iOwner);

    return result; 
  }

  /**
   * Asks the server which names already exist in the destination and, if any do, asks the user
   * whether to replace them. Returns true to go ahead. Returns false when the user declines, or
   * when the check throws, in which case a move-failed error is shown.
   */
  private boolean isMoveAllowedByUser(Window owner,BG_TURL[] sourceItems,BG_TURL destinationFolder)
  {
    try
    {
      NTF_TProxy notify = BG_TResourceContainer.getInstance().getResource(NTF_TProxy.class);
      List<String> fileNamesToMove=new ArrayList<String>(sourceItems.length);
      for(BG_TURL sourceItem : sourceItems)
      {
        fileNamesToMove.add(sourceItem.FileName());
      }
      Vector files = notify.VerifyOverwrite(destinationFolder,fileNamesToMove);
      if(files == null || files.isEmpty())//There are no files to overwrite, move the files
      {
        return true;
      }
      
      //There are 1 or more files that would be overwritten
      int option;
      // A single item gets a message that names it; several items get a generic message.
      if(fileNamesToMove.size() == 1)
        option = Msg.yesc(owner, Loc.translate("applications.message.replacewithcopy", fileNamesToMove.get(0)), Loc.translate("applications.info.replacewithcopy"), Loc.translate("applications.caption.REPLACE"));
      else
        option = Msg.yesc(owner, Loc.translate("applications.message.replacewithcopies"), Loc.translate("applications.info.replacewithcopies"), Loc.translate("applications.caption.REPLACE"));
      // Only option 2 declines; every other value returned by Msg.yesc counts as consent.
      if(option != 2)//User agrees to overwrite, move the files
      {
        return true;
      }

      return false; // User does not want to overwrite
    }
    catch(Exception e)
    {
      e.printStackTrace();
      Msg.err(owner,Loc.translate("applications.message.movefailed"),Loc.translate("applications.info.movefailed"));
      return false;
    }
  }

  /**
   * Pairs the server's info for one item with the folder it should go to. The target URL is that
   * folder plus the item's own file name.
   */
  private static class MoveFileInfo
  {
    private BG_TFileInfo iFileInfo;
    private BG_TURL iDestinationFolder;

    public MoveFileInfo(BG_TFileInfo aFileInfo, BG_TURL aDestinationFolder)
    {
      iFileInfo=aFileInfo;
      iDestinationFolder=aDestinationFolder;
    }

    public BG_TFileInfo getFileInfo()     {return iFileInfo;}
    public BG_TURL getDestinationFolder() {return iDestinationFolder;}
  }

  /**
   * Moves items off the event thread, reports through property changes and completes iResult in
   * done(). Only one source/destination pair is set, depending on the constructor. doInBackground
   * picks the matching overload by whether iSourceFiles is null.
   */
  private class MoveFilesWorker extends SwingWorker<List<BG_TURL>, Void>
  {
    private volatile boolean iStopped = false;
    private BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> iActivityPanel;
    private BG_TURL[] iSourceFiles;
    private BG_TURL iDestinationFolder;
    private BG_TURL iSourceFolder;
    private BG_TURL[] iDestinationFiles;
    private CompletableFuture<List<BG_TURL>> iResult;

    /**
     * @param aSourceFiles These are the source files that will be moved to the specified destination folder.
     * @param aDestinationFolder The destination folder.
     */
    public MoveFilesWorker(BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> aActivityPanel, BG_TURL[] aSourceFiles, BG_TURL aDestinationFolder, CompletableFuture<List<BG_TURL>> aResult)
    {
      iActivityPanel=aActivityPanel;
      iSourceFiles=aSourceFiles;
      iDestinationFolder=aDestinationFolder;
      iResult=aResult;
    }

    /**
     * @param aSourceFolder The folder which contains the files that will be moved.
     * @param aDestinationFiles These destination files specify the full URL of the files after the move action is completed. 
     */
    public MoveFilesWorker(BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> aActivityPanel, BG_TURL aSourceFolder, BG_TURL[] aDestinationFiles, CompletableFuture<List<BG_TURL>> aResult)
    {
      iActivityPanel=aActivityPanel;
      iSourceFolder=aSourceFolder;
      iDestinationFiles=aDestinationFiles;
      iResult=aResult;
    }

    /**
     * The flag is read only before each item, so an item already moving always finishes.
     * done() then completes the future normally with the items moved so far.
     */
    public void stop() {iStopped=true;}

    @Override
    protected List<BG_TURL> doInBackground() throws Exception
    {
      List<BG_TURL> movedFiles=new ArrayList<>();
      // One proxy serves the whole run and is closed in the finally block, even if the listing or
      // a move throws.
      FS_TProxy proxy=new FS_TProxy(iHost);
      try
      {
        List<MoveFileInfo> filesToMove;

        if(iSourceFiles!=null)  {filesToMove=getFilesToMove(iSourceFiles,iDestinationFolder,proxy);}
        else                    {filesToMove=getFilesToMove(iSourceFolder,iDestinationFiles,proxy);}
        
        // Compute the total size of the files and folders that are going to be moved.
        long totalSize=0;
        // Folders count with whatever size their info reports, so progress is measured in bytes,
        // not in items.
        for(MoveFileInfo info : filesToMove) {totalSize+=info.getFileInfo().GetSize();}

        DecimalFormat df=new DecimalFormat("0.0");
        long movedSize=0;
        for(int itemIndex=0; itemIndex<filesToMove.size(); itemIndex++)
        {
          final MoveFileInfo info=filesToMove.get(itemIndex);

          BG_TFileInfo fileToUpload=info.getFileInfo();
          long itemSize=(long) fileToUpload.GetSize();
          final BG_TURL sourceItem=fileToUpload.GetURL();
          BG_TURL targetItem=info.getDestinationFolder().Child(sourceItem.FileName());

          String movingText;
          int itemsToMoveCount=filesToMove.size()-itemIndex; // Only count those that still have to move, including the current one.

          // Sizes are shown in MiB with one decimal: 1572864 bytes gives 1.5.
          String movedSizeStr=df.format(movedSize/Math.pow(1024,2));
          String totalSizeStr=df.format(totalSize/Math.pow(1024,2));

          if(fileToUpload.GetType()==1) // Type 1 is a file, anything else is treated as a folder
          {
            if(itemsToMoveCount==1) {movingText=Loc.translate("applications.move.moving1file");}
            else                    {movingText=Loc.translate("applications.move.movingxfiles",itemsToMoveCount);}

            firePropertyChange("message","",movingText);
            firePropertyChange("stage","",Loc.translate("applications.move.movingfile",sourceItem.FileName()));
            firePropertyChange("progressInfo","",Loc.translate("applications.move.moveprogress",movedSizeStr,totalSizeStr));

            // Stopping here ends the loop and returns the files moved so far as a normal result.
            if(iStopped) {break;}
            try
            {
              if(!proxy.MoveTheFileEx(sourceItem,targetItem,false)) {throw new RuntimeException("Move failed");} // Move one file at a time so the user can be told which file failed to move.
              // Only files are added to the result; moved folders never appear in it.
              movedFiles.add(targetItem);
            }
            catch(Exception e)
            {
              e.printStackTrace();
              // invokeAndWait blocks this worker until the message has run on the event thread, so
              // the next item waits. The panel is added to the activity window first, so
              // getWindowAncestor finds a parent for the message.
              SwingUtilities.invokeAndWait(new Runnable()
              {
                @Override
                public void run()
                {
                  String fileName=sourceItem.FileName();
                  BG_TActivityWindow.addActivity(iOwner,iActivityPanel);
                  Msg.err(SwingUtilities.getWindowAncestor(iActivityPanel),Loc.translate("applications.message.couldnotmovefile",fileName),Loc.translate("applications.info.couldnotmovefile"));
                }
              });
            }
          }
          else
          {
            if(itemsToMoveCount==1) {movingText=Loc.translate("applications.move.moving1folder");}
            else                    {movingText=Loc.translate("applications.move.movingxfolders",itemsToMoveCount);}

            firePropertyChange("message","",movingText);
            firePropertyChange("stage","",Loc.translate("applications.move.movingfolder",sourceItem.FileName()));
            firePropertyChange("progressInfo","",Loc.translate("applications.move.moveprogress",movedSizeStr,totalSizeStr));

            // Folder items check the stop flag and then the thread's interrupt status. The exception
            // thrown on interrupt reaches callers as an exceptionally completed future.
            if(iStopped) {break;}
            if(Thread.interrupted()) {throw new CancellationException();}
            try
            {
              if(!proxy.MoveTheFolder(fileToUpload.GetURL(),targetItem,false)) {throw new RuntimeException("Move failed");}
            }
            catch(Exception e)
            {
              e.printStackTrace();
              SwingUtilities.invokeAndWait(new Runnable()
              {
                @Override
                public void run()
                {
                  BG_TActivityWindow.addActivity(iOwner,iActivityPanel);
                  Msg.err(SwingUtilities.getWindowAncestor(iActivityPanel),Loc.translate("applications.message.couldnotmovefolder",sourceItem.FileName()),Loc.translate("applications.info.couldnotmovefolder"));
                }
              });
            }
          }

          // Added even when the move failed, so the progress text counts the bytes attempted.
          movedSize+=itemSize;
        }

        return movedFiles;
      }
      finally
      {
        // Runs whether the loop finished, stopped or threw.
        if(proxy!=null) {proxy.CancelConnection();}
      }
    }

    @Override
    protected void done()
    {
      try
      {
        List<BG_TURL> movedItems=get(); // Note: This call might throw an exception.
        iResult.complete(movedItems);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        // A thrown lookup or move error reaches callers only through this exceptional completion.
        // get() wraps it in an ExecutionException, and a cancelled worker gives a
        // CancellationException.
        iResult.completeExceptionally(e);
      }
    }

    /**
     * Items are moved in the HashMap's iteration order, not in the order of aSourceFiles. Items
     * the server returns nothing for are left out.
     */
    private List<MoveFileInfo> getFilesToMove(BG_TURL[] aSourceFiles, BG_TURL aDestinationFolder, FS_TProxy aFSProxy) throws Exception
    {
      Map<BG_TURL,BG_TFileInfo> fileInfos=getFileInfos(aSourceFiles,aFSProxy);
      List<MoveFileInfo> result=new ArrayList<>(aSourceFiles.length);
      for(BG_TFileInfo fileInfo : fileInfos.values())
      {
        result.add(new MoveFileInfo(fileInfo,aDestinationFolder));
      }
      
      return result;
    }

    /**
     * Each source is looked up in aSourceFolder under the destination's file name, and the
     * destination's parent becomes the target folder. The result keeps the order of
     * aDestinationFiles and skips items without info.
     */
    private List<MoveFileInfo> getFilesToMove(BG_TURL aSourceFolder, BG_TURL[] aDestinationFiles, FS_TProxy aFSProxy) throws Exception
    {
      BG_TURL[] tempSourceFiles=new BG_TURL[aDestinationFiles.length];
      for(int itemIndex=0; itemIndex<aDestinationFiles.length; itemIndex++)
      {
        tempSourceFiles[itemIndex]=aSourceFolder.Child(aDestinationFiles[itemIndex].FileName());
      }

      Map<BG_TURL,BG_TFileInfo> fileInfos=getFileInfos(tempSourceFiles,aFSProxy);
      List<MoveFileInfo> result=new ArrayList<>(aDestinationFiles.length);
      for(int fileIndex=0; fileIndex<tempSourceFiles.length; fileIndex++)
      {
        BG_TFileInfo info=fileInfos.get(tempSourceFiles[fileIndex]);
        if(info!=null)
        {
          // This is the destination's parent, used as the target folder.
          BG_TURL sourceFolder=aDestinationFiles[fileIndex].Parent();
          result.add(new MoveFileInfo(info,sourceFolder));
        }
      }

      return result;
    }

    /**
     * Fetches BasicInfo for all items in a single query. Items missing from the response are
     * reported to the user one at a time and left out, so the map can be smaller than aFiles, or
     * even empty.
     */
    private Map<BG_TURL,BG_TFileInfo> getFileInfos(BG_TURL[] aFiles, FS_TProxy aFSProxy) throws Exception
    {
      Map<BG_TURL,BG_TFileInfo> result=new HashMap<BG_TURL,BG_TFileInfo>(aFiles.length);

      Hashtable<String,Serializable> query=new Hashtable<String,Serializable>();
      query.put("BasicInfo",BG_TAnyNull.sInstance);
      Hashtable<BG_TURL,Hashtable<String,Object>> response=aFSProxy.Query(new Vector<BG_TURL>(Arrays.asList(aFiles)),query,false);
      for(final BG_TURL file : aFiles)
      {
        // The lookup depends on the response being keyed by the same URLs that were requested.
        Hashtable<String,Object> fileInfo=response.get(file);
        if(fileInfo!=null)  {result.put(file,(BG_TFileInfo) fileInfo.get("BasicInfo"));}
        else
        {
          System.out.println("Moving "+file+" failed. Could not get BasicInfo.");
          SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              BG_TActivityWindow.addActivity(iOwner,iActivityPanel);
              Msg.err(SwingUtilities.getWindowAncestor(iActivityPanel),Loc.translate("applications.message.couldnotmoveitem",file.FileName()),Loc.translate("applications.info.itemtomoveismissing"));
            }
          });
        }
      }

      return result;
    }
  }

  /**
   * Starts indeterminate with the preparing texts until the worker's property changes replace
   * them.
   */
  private class MoveFilesPanel extends BG_TSwingWorkerActivityPanel<List<BG_TURL>,Void>
  {
    public MoveFilesPanel()
    {
      super();
      setMessage(Loc.translate("applications.message.preparing"));


      setStage(Loc.translate("applications.stage.preparingmove"));
      getProgressBar().setIndeterminate(true);
    }

    @Override
    public void cancel()
    {
      // Stops through the flag rather than SwingWorker.cancel, so done() still receives the
      // partial list instead of a CancellationException.
      MoveFilesWorker worker=(MoveFilesWorker) getSwingWorker();
      worker.stop();
    }
  }
}
