/*
 * Runs the server-side folder watcher task. main starts a static server worker thread and installs
 * cancel and shutdown handlers before handing control to the task wrapper's Init; once Init
 * returns, main removes all profiles, stops the worker and waits for its thread. Each Execute call
 * registers the profile with that worker and checks the first input file's type. It then registers
 * a task record and copies the file into the profile's subfolder of the worker's input folder. A
 * copied file yields result 127, so the task waits for processing; otherwise the task ends with 1
 * or 2.
 */
package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class implements the serverside folder watcher WF task...
 * It registers its input file with the server worker under the given profile,
 * copies the file into the input folder of that profile and then waits
 * for the file to be processed.
 */
public class WF_FolderWatcherTask extends TW_TTask {

        private static final String sFolderWatcherTaskName = "FolderWatcherTask";

        private static final String sExceptionFileDoesNotExist = "FS_EFileDoesNotExist";
        private static final String sExceptionFileAlreadyExists = "FS_EFileAlreadyExists";

        
        private boolean scanFolders = true;
        
        private static boolean foldersKnown = false;
        private static BG_TURL folderOutput;
        private static BG_TURL folderReport;
        private static BG_TURL folderInput;
        private static BG_TURL folderWork;
        
        /**
         * The single worker is created in main and shared by every Execute call and by the cancel
         * handler, so Execute depends on main having set it.
         */
        private static WF_TServerWorker iServerWorker;


        public static void main (String[] args) {
            // catch the properties's extra arguments, keep the others
            String[] params = PropertyCatcher.CatchProperties (args);    
            
            
            // Default interval time in ms
            final int sDefaultPollingInterval = 4000;
 
            // Check mode of execution
            int magic = -1; 
            
            // The worker thread starts before Init, so it is already running when tasks execute,
            // and it can be joined at the end.
            iServerWorker = new WF_TServerWorker();
            Thread serverWorker = new Thread(iServerWorker);
            serverWorker.start();
            
            /*
             * Provide Task cancel and shutdown handlers... In case of
             * exit, remove all profiles from serverworker...
             */
            FolderWatcherTaskCancelHandler cancelHandler = new FolderWatcherTaskCancelHandler();
            // The cancel handler gets this same worker instance, so a cancel reaches the tasks
            // that Execute registered with it.
            cancelHandler.setServerWorker(iServerWorker);
            TW_TTask.SetCancelHandler(cancelHandler);
            TW_TTask.SetShutDownHandler(new FolderWatcherTaskShutDownHandler());
            
            // The lines after this call run only once Init returns. They drop all profiles, ask
            // the worker to stop and join its thread, ignoring any exception from the join.
            TW_TTask.Init (params, WF_FolderWatcherTask.class.getName(), sFolderWatcherTaskName, true, magic);
            
            // remove all profiles from serverworker...
            iServerWorker.removeAllProfiles();
            iServerWorker.ShutDown(); // tell worker thread to stop
            
            try {
                serverWorker.join();
            } catch (Exception e) {
                // ignore...
            }
        }

        public WF_FolderWatcherTask () {
            super();
        }
        
        

        /**
         * This method is always called when the task is initiated, parameter contains the input,
         * output and so on...
        */
        public int Execute (AT_TTicket aTicket) throws Exception {
            // Result codes used below are 1 when the file type is rejected, 2 on any failure, and
            // 127 when the file was copied and the task waits for processing.
            int result = 0;
            
            StringBuffer asb = new StringBuffer (80);

            boolean OK = true;
            boolean copyOK = false;

            int copiedFiles   = 0, rejected = 0;

            /////////////////////////////////////////////////////////
            // Check if licensed for this task
            //
            if(CheckLicense("flalwan") == false)
                throw new TW_ENoLic("flalwan");
            /////////////////////////////////////////////////////////
            try {    
                // The license check above runs outside the try, so TW_ENoLic reaches the caller
                // instead of becoming result 2, and the exit log in finally is skipped.
                String entryMsg = this.getClass().getName() + ":Execute started !";

                // Get the task parameters :
                Hashtable params = aTicket.Parameters();
        
                // A missing FAILIFEXISTS parameter counts as false, and the value is passed
                // unchanged to copyFile at the copy step.
                Boolean failIfExists = (Boolean)params.get("FAILIFEXISTS");
        
                if(failIfExists == null)
                    failIfExists = Boolean.FALSE;
        
                String profile = (String)params.get ("Profile");        
        
                // Create output container 
                TW_TTaskOutput out = new TW_TTaskOutput ("file");
            
                String errorKey = null;
                
                boolean abort = false;

                // Without a known configuration nothing is registered or copied: abort skips every
                // later step and the result stays 2.
                if (!iServerWorker.isConfigKnown()) {
                    this.AddMessage ("ERROR", "fw.notconfigured");
                
                    abort = true;
                    result = 2; 
                }
                
                try {
                    
                    if (!abort) {
                        // create profile to make sure it exists...
                        if (!iServerWorker.setProfile(profile)) {

                            errorKey = iServerWorker.getErrorKey();

                            // remove profile again
                            iServerWorker.removeProfile (profile);

                            // notify that user that it is not possible to register a specific profile
                            this.AddMessage ("ERROR", "fw.couldnotcreateprofile");
                            this.AddMessage ("ERROR", errorKey);

                            abort = true;
                            result = 2; 
                        }
                                            
                        if (!abort) {
                            SetProgress (0);
                           
                            // get task input files
                            BG_TURL afile = GetTaskInputContext(0).InputFile();
                            
                            // Only the first task input is handled, so copiedFiles and rejected
                            // never exceed 1.
                            String newName = afile.FileName();
                            
                            // remove extension
                            int n = newName.indexOf(".");
                            if (n >= 0)
                                newName = newName.substring(0, n);

                            // prepare the output directory (if not existing) and get the full path...
                            BG_TURL outputdirectoryfile = this.PrepareOutputDirectory();
                            String outputdirectoryname = this.OutputName();
                                                                                                
                            String sshortTaskID = ShortTaskID();
                            
                            // For example, base 'scan' with short ID 'A1' gives 'scan_A1' followed
                            // by whatever Extension() returns for the input.
                            String newFileName = newName + "_" + sshortTaskID + afile.Extension();      
                            // The remote name joins the output name with the input's extension
                            // inside the prepared output directory, and the resulting file goes
                            // into the task record.
                            String remotename = outputdirectoryname + afile.Extension();  
                            
                            BG_TURL remotefile = new BG_TURL(outputdirectoryfile, remotename);
                            
                            WF_TTaskInfo taskInfo = new WF_TTaskInfo (newFileName, profile, TaskID(), aTicket, remotefile);
                            
                            // register the task with the server worker
                            iServerWorker.addTask(taskInfo, true);
                            
                            // The input folder is read from the worker after addTask and stored in
                            // a static field shared by all task instances.
                            folderInput= iServerWorker.getInputFolder();
                            
                            // The copy target is the profile-named subfolder of the input folder,
                            // using the new file name.
                            BG_TURL tempFile = new BG_TURL (folderInput, "./" + profile + "/" + newFileName);
                            
                            AddMessage("INFO", "fw.filetoprocess", afile.toString2()); 
                                
                            /*
                             * Check filetype of incoming file
                             */         
                            SetStage("fw.stage.checkfiletype");
                            
                            boolean filetypeok = false;
                    
                            Hashtable taskParams = aTicket.Parameters();
                            Vector fileTypesVec = null;
                            if(taskParams.containsKey("FileTypes") && taskParams.get("FileTypes") instanceof Vector)
                                fileTypesVec = (Vector)taskParams.get("FileTypes");

                            String tfiletype = null;
                    
                            // Without a FileTypes vector every file is accepted. Otherwise the
                            // worker's detected type must equal one entry, ignoring case, and the
                            // loop stops at the first match.
                            if(fileTypesVec != null) {
                                tfiletype = iServerWorker.getFileType(afile);
                            
                                for(Iterator iter = fileTypesVec.iterator(); !filetypeok && iter.hasNext();) {                    
                                    String filetype = (String)iter.next();
                                    if (tfiletype.equalsIgnoreCase(filetype)) {
                                        filetypeok = true;
                                    }
                                }
                            } else {
                                filetypeok = true;
                            }
                            
                            // A rejected file is only counted: nothing is copied and the result
                            // becomes 1 below.
                            if (!filetypeok) {
                                AddMessage ("INFO", "fw.filetypenotok", tfiletype);
                                ++ rejected;
                            } else {
                                // copy file from hotfolder to input folder of task profile...

                                SetStage ("fw.stage.copyfiletoinput");
                                
                                asb.setLength(0);
                                
                                asb.append("Source file: ").append(afile.toString2()).append("\n");

                                this.Log(asb.toString());
                                
                                this.AddMessage("INFO", "fw.targetfile", tempFile.toString2()); 
                                
                                asb.setLength(0);
                                
                                asb.append("Target file: ").append(tempFile.toString2()).append("\n");

                                this.Log(asb.toString());
                                
                                OK = true;
                                copyOK = true;
                                
                                this.AddMessage ("INFO", "fw.copyfile.alwanin");
                                
                                // The preset true is replaced by copyFile's result, and the
                                // FAILIFEXISTS flag is passed through.
                                copyOK = iServerWorker.copyFile (afile, tempFile, failIfExists);
                                
                                if (!copyOK) {
                                    
                                    AddMessage ("ERROR", "fw.problemfileserver");
                                    OK = false;
                                    result = 2;      
                                    abort = true;
                                                                        
                                } else {
                                    abort = false; // do not abort...
                                    
                                    AddMessage ("INFO", "fw.copyfile.alwanin.ok");
                                    ++copiedFiles;                                                                      
                                }
                            }
                                                        
                            // A copied file yields 127 and sets the waiting stage, and a rejected
                            // type yields 1. A failed copy leaves both counters at zero and yields
                            // 2, matching the value already set.
                            if (copiedFiles > 0) {
                                AddMessage ("INFO", "fw.waitforfileprocessed");
                                SetStage ("fw.stage.waitforfileprocessed");
                                result = 127; 
                            } else if (rejected > 0) {
                                result = 1;
                            } else {
                                result = 2; 
                            }    
                        }
                    }
                                            
                } catch (Exception e) {
                    // Exceptions from the registration and copy steps are caught here without any
                    // message and turned into result 2.
                    result = 2; // exit with error...
                }

            } catch (Exception x) {
                // Other exceptions in the try print only their message to standard output before
                // returning 2.
                System.out.println (x.getMessage());
                result = 2; // exit with error...
            } finally {
                // The exit line is logged on every path through the try, including both error
                // paths.
                String exitMsg = this.getClass().getName() + ":Execute Done !";
                asb.setLength(0);
                
                asb.append("Log:").append(exitMsg).append("\n");

                this.Log(asb.toString());
            }
            
            return result;
        }
}
