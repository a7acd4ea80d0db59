/*
 * Runs the folder-watching side of a task service: it first polls the configuration server once a
 * second until the input, output, error, report and work folders can be read, or until ShutDown is
 * called. It then opens a records file of pending tasks, starts a WF_TEngine that polls every five
 * seconds, and restores each stored task by re-registering its profile. Each profile gets one
 * watcher on its output subfolder and one on its error subfolder. When files appear there, they
 * are matched by name to pending tasks and the task's ticket is finished. Unclaimed files are
 * deleted after two minutes. The lock on iProcessed guards the task list, the unknown-file list
 * and record writes, and the lock on iWatchers guards the watcher list.
 */
package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.dbase.BGRecordsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

class WF_TServerWorker implements Runnable
{

	/**
	 * Set by ShutDown and read by run, both under the lock on this.
	 */
	private boolean iIsCanceled = false;
	/**
	 * Becomes true only once every configured folder has been read; isConfigKnown reports it.
	 */
	private boolean iFoldersKnown = false; 
	
	private FS_TProxy ifs = null;
	/**
	 * Lives only during one configuration attempt and is cleared in the finally block after each
	 * try.
	 */
	private  CFS_TProxy icfs = null;
	
	/**
	 * Profile folders are resolved beneath these roots as "./" plus the profile name.
	 */
	private BG_TURL folderOutput, folderError, folderReport, folderInput, folderWork;
	/**
	 * Points to alwan.db in the configured temp directory, or is null if that lookup failed.
	 */
	private BG_TURL iFilePersist ;  
	
	private WF_TEngine iWFEngine  = null;
	/**
	 * Holds one TWatcher per profile and type; guarded by synchronizing on this list.
	 */
	private ArrayList iWatchers = new ArrayList(10);
	/**
	 * Holds pending WF_TTaskInfo entries waiting for their file to arrive; synchronizing on this
	 * list also guards iUnknownFiles and record writes.
	 */
	private ArrayList iProcessed = new ArrayList(10);
	/**
	 * Holds WF_TFileInfo entries for files seen in a watched folder that matched no pending task,
	 * each with the time it was found.
	 */
	private ArrayList iUnknownFiles = new ArrayList(50);
	
	/**
	 * These tags tell a watcher whether its folder holds results to deliver or errors to report.
	 */
	public final static String sWatcherTypeOk     = "Ok";
	public final static String sWatcherTypeError  = "Error"; 
	
	 
	/**
	 * Created lazily by the synchronized copyFile and getFileType methods, then reused.
	 */
	private FS_TProxy iFS = null;
	
		
	/**
	 * Holds the message key of the last folder-creation failure in setProfile; it is not cleared
	 * on success.
	 */
	private String iErrorKey = "";
	/**
	 * Maps each task ID to a packed WF_TTaskInfo; while this is null, tasks are kept in memory
	 * only.
	 */
	private BGRecordsFile iDBF = null;
	
	
	
	/**
	 * Registers WF_TTaskInfo with BG_TBGTypes when this class loads, which is before run reads any
	 * record.
	 */
	static 
	{
		BG_TBGTypes.RegisterBGType("WF_TTaskInfo", "com.ralletor.bg.core.server.workflowtasks.folderwatcher.");
	}
	
	WF_TServerWorker() 
	{
		iFilePersist = null;
	}
	
	
	  
	public void run() 
	{
		boolean ready = false;
		boolean canceled = false;
		
	 	do 
		{
			ready = false;
			// A fresh proxy is made on each attempt; if any of the five folder lookups throws,
			// ready stays false and the loop sleeps one second before retrying.
			try { icfs = new CFS_TProxy(TW_TTask.BGServerHost()); 
			      try  {  
			    	     folderInput   = (BG_TURL) icfs.Get("Resources/Tasks/Alwan/InputFolder");
			     
				    	 folderOutput  = (BG_TURL) icfs.Get("Resources/Tasks/Alwan/OutputFolder");
				    	 folderError   = (BG_TURL) icfs.Get("Resources/Tasks/Alwan/ErrorFolder");
				    	 folderReport  = (BG_TURL) icfs.Get("Resources/Tasks/Alwan/ReportFolder");
				    	 folderWork    = (BG_TURL) icfs.Get("Resources/Tasks/Alwan/WorkFolder");
				    	 
				    	 // The temp directory is optional: failing to read it only nulls
				    	 // iFilePersist and does not block readiness.
				    	 try {
				    		 BG_TURL url =  (BG_TURL) icfs.Get("Resources/Tasks/TempDir");
				    		 iFilePersist = new BG_TURL(url, "./alwan.db"); 
				    	 }catch(Exception e) {
				    		 iFilePersist = null;
				    	 }
				    	 
				    	 ready = true;
				     } catch(Exception e) 
			         {
			    	     ready = false;
			         }  
		              finally { icfs = null; } 
			} catch(Exception e) {
				ready = false;
			}
			
			if(!ready) try {
				Thread.sleep(1000);
			} catch(Exception e) {}
			
			
			// Publishes readiness and reads the cancel flag under the same lock that ShutDown and
			// isConfigKnown use.
			synchronized(this) 
			{
				iFoldersKnown = ready;
				canceled = iIsCanceled;
			}
		}
		while(!ready && !canceled);
		
		 
		// if config ready
		if(!canceled) 
		{
				
			try {
			       // If iFilePersist is null, the exception is caught here and iDBF stays null.
			       String persistFile = iFilePersist.LocalName();
			       if((new File(persistFile)).exists()) {
			    	   // An existing file is reopened read-write; otherwise a new file is created
			    	   // with capacity argument 50.
			    	   iDBF = new BGRecordsFile(persistFile, "rw");
			       } else {
			    	   iDBF = new BGRecordsFile(persistFile, 50);
			       }
			} catch(Exception e) {
				iDBF = null;
				
			}
			
			// The engine must be running before tasks are restored, because setProfile registers
			// listeners and hot folders on it.
			iWFEngine = new WF_TEngine("SimpleFolderWatcher");
			iWFEngine.setSleepPeriod(5000);
			iWFEngine.Start();
			
			
			if(iDBF!=null) 
			{
				
				// For each stored task, the profile is re-registered; on success the task is
				// re-added without writing it again, and on failure the profile's watchers are
				// released.
				Enumeration keys = iDBF.enumerateKeys();
			   
				while(keys.hasMoreElements()) 
				{
				  	String key = (String)keys.nextElement();
				   try {
					 
					   WF_TTaskInfo ti = (WF_TTaskInfo) iDBF.GetObject(key);
					   key = ti.getProfile();
			   		   
			   		  if(setProfile(key))  {
					    addTask(ti, false);
			   		  }
			   		  else { removeProfile(key); } 
				   
			   		} catch(Exception e) {
			   			// A record that cannot be read or cast is deleted so it is not retried at
			   			// the next start.
			   			try {
			   			   iDBF.deleteRecord(key);
			   			} catch(Exception e2) {}
			   		}  // inner   
			   			
				}//  while 
			} // if 
			
			
			// Housekeeping loop: it checks cancellation every five seconds, then ages out
			// unclaimed files.
			do
			{ 
				try { Thread.sleep(5000); } catch(Exception e) {}
				synchronized(this) { canceled = iIsCanceled; }
				
				// nettoyage des fichiers non traites
				Date date = new Date();
				long now  = date.getTime();
				long elapsedTime;
				
				// Locks iProcessed because HandleHFEvent adds to iUnknownFiles under that same
				// lock.
				synchronized(iProcessed) 
				{
					 
					 Iterator i = iUnknownFiles.iterator();
					 while(i.hasNext()) 
					 {
						 WF_TFileInfo  fileInfo = (WF_TFileInfo)i.next();
						 File file = fileInfo.getFile();
						 
						 if(file.exists())  
						 {
						   elapsedTime = now - fileInfo.getFoundDate().getTime();
						   // 2*60*1000 = 120000 ms, so a file found at time t is deleted on the
						   // first pass after t+120 s, which is at most about 125 s given the 5 s
						   // sleep.
						   if(elapsedTime>2*60*1000) 
						   {
							   file.delete();
							   i.remove();
						   }
						 }
						 else 
						 {
							 // Drops entries whose file has already disappeared.
							 i.remove();
						 }
					}
				}
				  
				
				
				
			}
			while(!canceled);
			
			// Runs only after cancellation: the engine is stopped first, then the records file is
			// closed.
			if(iWFEngine!=null) 
			{
				iWFEngine.Stop();
				iWFEngine = null;
			}
			
			if(iDBF!=null) try 
			{  iDBF.close();
			
			} catch(Exception e) {}
		}
	}
	
	
	/**
	 * Only raises the flag; run notices it after its current sleep, which lasts up to five
	 * seconds.
	 */
	public void ShutDown() 
	{
		synchronized(this) 
		{
			iIsCanceled = true;
		}
	}
	
	public boolean isConfigKnown() 
	{
		boolean ready = false;
		
		synchronized(this) {
			ready = iFoldersKnown;
		}
		
		return ready;
	}
	
	 
	/**
	 * Appends the task to the pending list; when store is true, it is also persisted under its
	 * task ID. A failed insert leaves the task tracked in memory only.
	 */
	public void addTask(WF_TTaskInfo info, boolean store) 
	{
		synchronized(iProcessed)
		{
			iProcessed.add(info);
			
			if(iDBF!=null) { if(store)  
			
			 try {
				 	iDBF.InsertObject(info.getTaskID(), info);
				 	
				 	int numKeys = iDBF.getNumRecords();
				 
				} catch(Exception e) 
			    {
				 int x = 10;
			    }
			}
		}
	}
	
	/**
	 * Marks the first task with this ID as cancelled and persists the change. The task stays
	 * pending so that its arriving file is deleted instead of delivered. An unknown ID does
	 * nothing.
	 */
	public void cancelTask(String taskID) 
	{
		synchronized(iProcessed)
		{
			Iterator i = iProcessed.iterator(); 
			while(i.hasNext()) 
			{
				WF_TTaskInfo ti = (WF_TTaskInfo)i.next();
				
			if(ti.getTaskID().compareTo(taskID)==0) 
			{
				ti.setCanceled();
				if(iDBF!=null) try {
					iDBF.UpdateObject(ti.getTaskID(), ti);
				} catch(Exception e) { 
				int x = 10; 
				}		
				break;
			}	
			}
		}
	}
	
	/**
	 * Returns the ticket of the first pending task with this ID, or null if there is none.
	 */
	public AT_TTicket getTicket(String taskID) 
	{
		AT_TTicket ticket = null;
 
		synchronized(iProcessed)
		{
		Iterator i = iProcessed.iterator();
		
		while(i.hasNext())
		{
			WF_TTaskInfo ti = (WF_TTaskInfo)i.next();
			if(ti.getTaskID().compareTo(taskID)==0) {
				ticket = ti.getTicket();
				break;
			}
		} }
		
		return ticket;
	}
	
	
	/**
	 * Returns null until run has read the configuration.
	 */
	public BG_TURL getInputFolder() {
		
		return folderInput;
	}
	
	/**
	 * If the profile is already watched, checkProfile bumps its counts and true is returned.
	 * Otherwise the output, work and error subfolders are created and an Ok and an Error watcher
	 * are registered. On failure, false is returned, with iErrorKey set for folder-creation
	 * failures.
	 */
	public boolean setProfile(String profile)
	{
		boolean ok = true;
		synchronized(iWatchers)
		{
			if(!checkProfile(profile))
			{
			      TWatcher watcher, errorWatcher;
			      BG_TURL url;
			      File okFolder, kourroumFolder, errorFolder;
			      
			      try {
			    	  url = new BG_TURL(folderOutput, "./"+profile);
			    	  okFolder = new File(url.LocalName());
			    		  if(!okFolder.exists()) okFolder.mkdirs();
			    		  
				    		  if(okFolder.exists()) 
				    		  {
				    			  // OK
					    		  watcher = new TWatcher(profile, sWatcherTypeOk, url);
					    		  // Each listener is added before its hot folder, so the folder's
					    		  // first events have a receiver.
					    		  iWatchers.add(watcher); iWFEngine.addHotFolderListener(watcher);
					    		  
					    			// Work
					    		  url = new BG_TURL(folderWork, "./"+profile);
					    		  // The work folder is only created here, not watched; the profile
					    		  // overload of copyFile reads from it.
					    		  kourroumFolder = new File(url.LocalName());
					    		  if(!kourroumFolder.exists()) kourroumFolder.mkdirs();
					    		  if(!kourroumFolder.exists()) {
					    			  ok = false;
					    			  iErrorKey = "fw.couldnotcreatefolder.workprofile";
					    			  iWFEngine.removeHotFolderListener(watcher);
					    		  
					    		  } 
					    		  else
					    		  try {
					    			  iWFEngine.addHotFolder(okFolder); 
					    		  } catch(Exception e) {
					    		   iWFEngine.removeHotFolderListener(watcher);
					    		   ok = false;
					    		  }
					    			  
				    			  if(ok)
				    			  {
						    			  // Error
						    			  url = new BG_TURL(folderError, "./"+profile);
						    			  errorFolder = new File(url.LocalName());
						    			  if(!errorFolder.exists()) errorFolder.mkdirs();
						    			  
						    			  if(errorFolder.exists()) 
						    			  {
						    				  errorWatcher = new TWatcher(profile, sWatcherTypeError, url);
						    				    
					    						  iWatchers.add(errorWatcher); iWFEngine.addHotFolderListener(errorWatcher);
							    					  try {
									    					 iWFEngine.addHotFolder(errorFolder);
									    				  } catch(Exception e) 
									    				  { 
									    					// If watching the error folder fails, both listeners
									    					// and the output folder registered above are
									    					// removed.
									    					iWFEngine.removeHotFolderListener(errorWatcher);
									    					iWFEngine.removeHotFolderListener(watcher);
									    					iWFEngine.removeHotFolder(okFolder);
									    					ok = false;
									    				  }
					    				  
						    			  }
						    			  else 
						    			  {
						    				  ok = false; iErrorKey = "fw.couldnotcreatefolder.errorprofile";
						    				  iWFEngine.removeHotFolderListener(watcher);
						    				  iWFEngine.removeHotFolder(okFolder);						    				  
						    				  
						    			  
						    			  }
					    			 }
						    	  
					    	  } else { ok = false;   iErrorKey = "fw.couldnotcreatefolder.okprofile"; }
			      
			      } catch(Exception e) {
			    	ok = false;
			      }
			     
			}
		}
		return ok;
	}
	
	public String getErrorKey() {
		return iErrorKey;
	}

	/**
	 * Decrements the count of every watcher of this profile, normally one Ok and one Error
	 * watcher. A watcher is removed from the list and the engine only when its count reaches zero,
	 * which balances the increments made by checkProfile.
	 */
	void removeProfile(String profile)
	{
		synchronized(iWatchers)
		{
			
			Iterator i = iWatchers.iterator();
			while(i.hasNext())
			{
				TWatcher watcher = (TWatcher)i.next();
				if(watcher.iProfile.compareTo(profile)==0) 
				{
					watcher.iRefCount--;
					
					if(watcher.iRefCount==0) 
					{
						i.remove();
						iWFEngine.removeHotFolder(watcher.iF);
						iWFEngine.removeHotFolderListener(watcher);
					}
				}
			}
			
		}
	}
	
	/**
	 * Removes every watcher regardless of its reference count.
	 */
	void removeAllProfiles() 
	{
		synchronized(iWatchers)
		{
			Iterator i =   iWatchers.iterator();
			while(i.hasNext()) 
			{
				TWatcher watcher = (TWatcher)i.next();
				i.remove();
				iWFEngine.removeHotFolder(watcher.iF);
				iWFEngine.removeHotFolderListener(watcher);
				
			}
		}
	}
	
	
	/**
	 * Has no lock of its own; setProfile calls it while holding iWatchers. One call increments
	 * every matching watcher, so both of a profile's watchers count the same reference.
	 */
	boolean checkProfile(String profile)
	{
		boolean found = false;
		{
			for(TWatcher watcher: (ArrayList<TWatcher>)iWatchers)
			{
				if(watcher.iProfile.compareTo(profile)==0) 
				{
					found = true;
					watcher.iRefCount++;
				}
			}
			
		}
		return found;
	}
	
	
	/**
	 * Returns false only when building the URL or path throws; the result of File.delete is
	 * ignored.
	 */
	private boolean deleteFile(BG_TURL folder, String fileName)
	{
		boolean ok = true;
		BG_TURL url = null;
		
		try {
			String unixPath = "./"+fileName;
			url = new BG_TURL(folder, unixPath);
			  
			File file = new File(url.LocalName());
			file.delete();
		}
		catch(Exception e) { ok = false; }
		return ok;
	}
	
	
	/**
	 * Copies the named file out of the profile's subfolder under the work folder.
	 */
	private boolean copyFile(String profile, String fileName, BG_TURL toFolder, boolean overwrite)
	{
		boolean ok = true;
		BG_TURL url = null;
		
		try {
		url = new BG_TURL(folderWork, "./"+profile+"/"+fileName);
		ok = copyFile(url, toFolder, overwrite);
		}
		catch(Exception e) { ok = false; }
		return ok;
	}
	
	private boolean copyFile(BG_TURL fromFolder, String fileName, BG_TURL toFolder, boolean overwrite)
	{
		boolean ok = true;
		BG_TURL url = null;
		
		try {
		url = new BG_TURL(fromFolder, "./"+fileName);
		ok = copyFile(url, toFolder, overwrite);
		}
		catch(Exception e) { ok = false; }
		return ok;
	}
	
	
	/**
	 * Synchronized on this so that lazy creation of iFS happens once, and copies are serialized
	 * with getFileType. Returns false on any exception.
	 */
	public synchronized boolean copyFile(BG_TURL fromFile, BG_TURL toFile, boolean overwrite) 
	{
		boolean ok = false;
		 try 
		 {
			 if(iFS==null) iFS = new FS_TProxy(TW_TTask.BGServerHost());
			 
			 if(iFS!=null)  ok = iFS.CopyTheFileEx(fromFile, toFile, overwrite);
			 
		 }
		 catch(Exception e) { ok = false; }
		 return ok;
	}
	
	
	/**
	 * Returns "_unknown_" when the proxy cannot be created or TrueType throws.
	 */
	public synchronized String getFileType(BG_TURL file)
	{
		String type = "_unknown_";
		 
		try 
		{
            if(iFS==null) iFS = new FS_TProxy(TW_TTask.BGServerHost());
			 
			 if(iFS!=null) type = iFS.TrueType(file);
			 
		}
		catch(Exception e) { type = "_unknown_"; }
		 
		return type;
	}
	

	
	/**
	 * Listens for one profile folder of one type; iRefCount starts at 1 for the setProfile call
	 * that created it.
	 */
	class TWatcher implements WF_IEventListener 
	{
		private BG_TURL iUrl;
	    private File iF;
	    private String iProfile;
	    private String iType;
	    private int iRefCount;
			
		TWatcher(String profile,  String type, BG_TURL url) throws Exception  
		{
		  iUrl = url;
		  iF = new File(url.LocalName());
		  iProfile = profile;
		  iType = type;
		  iRefCount = 1;
		
		}
			
	     /**
	      * Handles only type-1 events whose hot folder is this watcher's folder. Each file's name
	      * is matched to a pending task, which is removed from memory and the records file before
	      * acting, so it is processed once. A cancelled task's file is deleted without finishing
	      * the ticket. An Ok file is copied to the destination without overwriting: on success it
	      * sets status 0 and the outputs, and on failure it sets status 2 and leaves the file. An
	      * Error file is deleted with status 2.
	      */
	     public void HandleHFEvent(WF_TEvent  ev)  
	     {
	    	 boolean found = false;
	    	 
	    	 // type 1: directory update
	    	 if(1==ev.GetType())  {
	    		 
	    		 if(iF.equals(ev.GetHotFolder()))
	    		 {
	    			   
	    			 synchronized(iProcessed) 
	    			 {
	    				 File files[] = ev.GetFiles();
	    				 int num = files.length;
	    				 
	    				 for(int i=0; i<num;i++) 
	    				 {
	    					found = false; 
	    					 	
	    				    String fileName = files[i].getName();
	    				    Iterator iter = iProcessed.iterator();
	    				    
	    				    while(iter.hasNext()) 
	    				    {
	    				    	WF_TTaskInfo ti = (WF_TTaskInfo)iter.next();
	    				    	
	    				    	// Matching uses the bare file name, so the same name in either of
	    				    	// the profile's folders finishes the same task.
	    				    	if(ti.getFile().compareTo(fileName)==0) 
	    				    	{
	    				    		found = true;
	    				    		
	    				    		String taskID = ti.getTaskID();
	    				    		TW_TTask task = new TW_TTask(taskID);
	    				    		AT_TTicket ticket = ti.getTicket();
	    				     
	    				    	         iter.remove();
	    				    	         if(iDBF!=null) try {
	    				    	        	 iDBF.deleteRecord(taskID);
	    				    	         } catch(Exception e) {
	    				    	        	int x = 10; 
	    				    	         }
	    				    	         
	    				    		try 
	    				    		{
	    				    		   if(ti.isCanceled()) 
	    				    		   {
	    				    			    deleteFile(iUrl, fileName);
	    				    		   }
	    				    		   else 
	    				    		   {
	    				    			   if(iType.compareTo(sWatcherTypeOk)==0) 
	    				    			   {
	    				    				  BG_TURL destinationFile = ti.getDestinationFile();
	    				    				  
	    				    				  if(copyFile(iUrl, fileName, destinationFile, false)) 
	    				    				  {
	    				    					    deleteFile(iUrl, fileName);
	    				    					    task.AddMessage("INFO", "fw.ok");
	    				    					    ticket.SetExecutionStatus(0);
	    				    					    Vector outs = new Vector(1); outs.add(destinationFile);
	    				    					    ticket.SetOutputs(outs);
	    				    				  }
	    				    				  else 
	    				    				  { 
	    				    					  task.AddMessage("INFO", "fw.copyerror");
	    				    					  ticket.SetExecutionStatus(2); 
	    				    				  }
	    				    			   }
	    				    			   else 
	    				    			   {
	    				    				   deleteFile(iUrl, fileName);
	    				    				   task.AddMessage("INFO", "fw.error");
	    				    				   ticket.SetExecutionStatus(2);
	    				    			   }
	    				    			   
	    				    			   TW_TTask.FinishTask(taskID, ticket);
	    				    		   }
	    				    		   
	    				    		}
	    				    		catch(Exception e) {}
	    				    	         
	    				    		break;
	    				    	}   
	    				    } 
	    				    
	    				    // An unmatched file is recorded once per path with the time it was
	    				    // found, so the run loop can delete it two minutes later.
	    				    if(!found)
	    				    { 
	    				    	boolean existing = false;
		    				    for(WF_TFileInfo fileInfo : (ArrayList<WF_TFileInfo>)iUnknownFiles) 
		    				    {
		    				    	if(fileInfo.getFile().getPath().compareTo(files[i].getPath())==0) 
		    				    	{
		    				    		existing = true;
		    				    		break;
		    				    	}
		    				    }
		    				    if(!existing)
	    				    	{
		    				    	WF_TFileInfo fi = new WF_TFileInfo(files[i], new Date());
		    				    	iUnknownFiles.add(fi);
	    				    	}
	    				     } 
	    				 } // for
	    			 }
	    			}
	    	 	}
	        	 
	     }
	   }

	
}
