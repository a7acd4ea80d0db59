package com.ralletor.bg.core.zip.ziptask.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The task to zip the task-input(s) into one output-file.
 */
public class ZIP_TTask extends TW_TTask
{   private static final String sZipTaskServerName= "ZipTask";

        private static final String sZipSeparator= "/"; // separator inside zip entry names

        /**
         * Start standalone.
     * The arguments may contain:
         * <pre>
     * --offline   offline execution of the task, No server needed to be launched
         * </pre>
     * Otherwise the task listens at port 40000.
         * @param args the given arguments.
         */
        public static void main(String[] args)
        {   args= PropertyCatcher.CatchProperties(args);

        BGM_TClient.SetClientIdentification(sZipTaskServerName);

        boolean theMultiProcessing= true;
        // offline or not?
        boolean lMustGoOffline= false;
        for(int i= 0; i < args.length; )
           {String lArg= args[i++];

            if (lArg.compareTo("--offline") == 0)
               lMustGoOffline= true;
            else
               if (lArg.compareTo("MT") == 0) theMultiProcessing= true;
           }

        // -1 means offline without a port. Otherwise the task listens on 40000.
        int lPort= (lMustGoOffline ? -1 : 40000);
        TW_TTask.Init(args,ZIP_TTask.class.getName(),sZipTaskServerName,theMultiProcessing,lPort);
        }

    private int iRetval= 0;

    // The zip-file to create
    private File    iZipFile;

        /**
         *  Provide the basic service of zipping the task inputs into one zip-file.
     *  We should return:
     *   0    when everything went OK
     *   1    when some files could not be read and were left out
     *   2    when the zip file already exists
         * @param ticket describes the work to do
    * @return the exit as defined above
    * @exception Exception whenever wrongs went wrong
         */
        @Override
        public int Execute(AT_TTicket ticket) throws Exception
        {if (!CheckLicense("flzip")) throw new TW_ENoLic("flzip");

             String lReplace= (String)ticket.Parameters().get("EXISTING");

         // Only "REPLACE" allows overwriting. A missing value or any other value refuses an
         // existing zip.
         boolean lFailWhenExists= ("REPLACE".equals(lReplace)? false: true);

         // try to include at least enough information about the directories leading to the files
         // iff there are duplicate file-names
         boolean _fileNameMultipleTimes= isDuplicateFileNames();

             TW_TTaskInput lFirstInput= null;
             if (NumberTaskInputs() > 0)
               lFirstInput= GetTaskInputContext(0);

             // I should try to supply a nice name for the output-file.
             // I can use the output-name that was supplied, or else
             //   inputname.zip

             String _zipFileName  = OutputName();
             // This is where I can start from ... If you impose a path to the output of this task,
             // then I shall listen to you ...

         BG_TURL lUrlOut= PrepareOutputDirectory();
             FileOutputStream lFOS= null;
             BufferedOutputStream lBOS= null;
             ZipOutputStream lZOS= null;
             FileChannel lFileChannel= null;
             FileLock lFileLock= null;
             BG_TURL lUrlZipFile= null;

             try {byte buf[]= new byte[8192];

                  for(int i= 0; i < NumberTaskInputs(); i++)
                     {// Check whether we weren't canceled till now
                          if (Canceled()) WhenCanceled();

                      TW_TTask.TW_TTaskInput lInput= GetTaskInputContext(i);

                        BG_TURL lUrlIn= lInput.InputFile();

                    // The zip is opened lazily at the first input, so its default name and folder
                    // come from that input.
                    if (lZOS == null)
                   {// Choose a name for the zip-file.

                    // For example, input "report.pdf" gives "report.pdf.zip", and output name
                    // "bundle" gives "bundle.zip". A name that already ends in ".zip" is kept as
                    // is.
                    if (_zipFileName == null)
                          _zipFileName= lUrlIn.FileName() + ".zip"; // pick the first one I found
                           else
                            if (!_zipFileName.endsWith(".zip"))
                              _zipFileName= _zipFileName + ".zip";

                    if (lUrlOut == null)
                          lUrlOut= lUrlIn.Parent();  // what is better...

                    lUrlZipFile= new BG_TURL(lUrlOut,_zipFileName);

                        File lFl= new File(lUrlZipFile.LocalName());

                        // an existing zip file is only overwritten with REPLACE
                        if ((lFl.exists()) && lFailWhenExists)
                           {AddMessage("ERROR","Error: The zip file already exists!");
                            return 2; // done with the tour
                           }
                              else
                              iZipFile= lFl;

                        SetStage("Zipping into " + iZipFile.getName());
                           AddMessage("INFO","Writing file " + iZipFile);

                        // This truncates an existing zip, which is reached only with REPLACE.
                        lFOS = new FileOutputStream(iZipFile);
                        lBOS = new BufferedOutputStream(lFOS);
                        lZOS = new ZipOutputStream(lBOS);

                            // lock the zip file while writing it
                            lFileChannel= lFOS.getChannel();
                            // This blocks until the whole zip file is exclusively locked. The lock
                            // is held until the finally block.
                            lFileLock= lFileChannel.lock();
                               }

                     // Before storing the specified file, I want the user to know what I'm doing ...
                                 Add2ZipFile(new File(lUrlIn.LocalName()),lZOS,buf,_fileNameMultipleTimes);
                    }

                  if (lZOS != null) lZOS.close();

                  } catch(TW_ETaskCanceled lExc)
                       {// Is there a zip file to delete
                        // A cancel removes the partially written zip, reports whether the delete
                        // worked, and rethrows.
                        if (iZipFile != null)
                           {try {AddMessage("WARNING","Deleting the zip file " + iZipFile);

                     if (iZipFile.delete())
                        AddMessage("WARNING","Successfully deleted!");
                        else
                        AddMessage("WARNING","Delete failed!");
                               } catch(Exception lEx)
                               {lEx.printStackTrace();
                                AddMessage("WARNING","The zip file could not be deleted!");
                           }
                       }

                      throw lExc;

             } catch(Exception pExc)
                  {pExc.printStackTrace();
               iRetval= 2;
               throw pExc;
               } finally
                  {if (lBOS != null) try {lBOS.flush();} catch(Throwable lExcEx) {}
                   if (lZOS != null) try {lZOS.close();} catch(Throwable lExcEx) {}
                   if (lFOS != null) try {lFOS.close();} catch(Throwable lExcEx) {}

                 try {if (lFileChannel != null) lFileChannel.close();
                      lFileChannel= null;                       
                     } catch (Throwable lEx) {}

                 try {if (lFileLock != null) lFileLock.release();
                      lFileLock= null;
                     } catch (Throwable lEx) {}
                  }


          //
          // zip-file is the only output, don't pass around more information.
          //
          TW_TTask.TW_TTaskOutput lOutput= new TW_TTask.TW_TTaskOutput();

          // The zip is the only output, even when inputs were directories.
          lOutput.AddOutputFile(lUrlZipFile);
          AddTaskOutputContext(lOutput);

          // don't forget the filetype of the output
          AddOutputFileTypePattern(".*\\.zip","ZIP");

          // done with my job
          return iRetval;
        }

     /**
      * Test each input for its name.
      */
     private boolean isDuplicateFileNames()
       {ArrayList lTest= new ArrayList(1 + NumberTaskInputs());

        // This compares only the last name component, so /a/x.txt and /b/x.txt count as
        // duplicates. Two inputs under equally named parents still give identical entry names.
        for(int i= 0; i < NumberTaskInputs(); i++)
           {TW_TTask.TW_TTaskInput lInput= GetTaskInputContext(i);

            BG_TURL lUrlIn= lInput.InputFile();
        String lNm= lUrlIn.FileName();

        if (lTest.contains(lNm)) return true; // I'm ready
        lTest.add(lNm);
           }

        return false;
       }

        private void Add2ZipFile(File pFile,ZipOutputStream pZos,byte pData[],boolean pFileNameMultipleTimes) throws Exception
        {String lNmOtherPrefix= null;

             // Once any duplicate exists, every input gets its parent's name as prefix, for
             // example "a/x.txt" and "b/x.txt".
             if (pFileNameMultipleTimes)
              {// prefix is parent-name to the '/' separator
                  File lFlParent= pFile.getParentFile();

                  if (lFlParent != null)
                       lNmOtherPrefix= lFlParent.getName() + sZipSeparator;
             }

             if (pFile.isDirectory())
            {// Walk the complete directory structure.
            Vector lFile= listRecursive(pFile);
            Enumeration lEnum= lFile.elements();
            while(lEnum.hasMoreElements())
                       {// Check whether we weren't canceled till now
                      if (Canceled()) WhenCanceled();

               String lNmNext= (String)lEnum.nextElement();

               // Names are relative to pFile's parent, so entries start with the directory's own
               // name. /data/photos/a.jpg becomes "photos/a.jpg", or "data/photos/a.jpg" with the
               // prefix.
               File lNextFile= new File(pFile.getParent(),lNmNext);

               AddMessage("INFO","  adding: " + lNmNext);

                           // overwrite OS-dependent file-separator by the sZipSeparator
                           lNmNext= lNmNext.replace(File.separatorChar,sZipSeparator.charAt(0));

                           if (lNmOtherPrefix != null)
                                  lNmNext= lNmOtherPrefix + lNmNext;

                           if (lNextFile.isFile())
                              {AddZipEntry(pZos,lNmNext,lNextFile,pData);
                         }
                       else
                          {ZipEntry lZe= new ZipEntry(lNmNext + sZipSeparator);
                      pZos.putNextEntry(lZe);
                           }
            }
        } else
        {// In case of a file
                    AddMessage("INFO","  adding: " + pFile.getName());

                        String lNmEntry= pFile.getName();

                        if (lNmOtherPrefix != null) lNmEntry= lNmOtherPrefix + lNmEntry;

                    AddZipEntry(pZos,lNmEntry,pFile,pData);
             }
        }



    // -----------------------------------------------------------------------
    // Adds the contents of one file as a zip entry with the given name


        private static void AddZipEntry(ZipOutputStream pZos,String pName,File pFile,byte pData[]) throws Exception
        {      ZipEntry lZe= new ZipEntry(pName);
               lZe.setTime(pFile.lastModified());
               pZos.putNextEntry(lZe);

          FileInputStream lFileIs= null;
             BufferedInputStream lIs= null;

             try {lFileIs     = new FileInputStream(pFile);
                  lIs         = new BufferedInputStream(lFileIs);
         int cnt= 0;
             do {// reading from the stream
                 // At most 4096 bytes are read per call, even though the buffer holds 8192.
                 cnt= lIs.read(pData, 0, 4096);

             if (cnt != -1)
                {// writing to the zip-file
             pZos.write(pData, 0, cnt);
                }
            } while(cnt != -1);

            } finally
               {if (lFileIs != null) lFileIs.close();
               }
        }

    // -----------------------------------------------------------------------
    // Lists all readable files and all subdirectories below pDir, with names
    // relative to the parent of pDir: a directory is explored further,
    // a file is added to lIndex.
    //-----------------------------------------------------------------------
    private Vector listRecursive(File pDir) throws Exception
    {Stack  lStack= new Stack(); // to keep track of all subdirectories
     String lDirName;
        Vector lIndex= new Vector();

        String lParent= pDir.getParent();
        lDirName= pDir.getName();
        lStack.push(lDirName);

        while (!lStack.empty())
                {// at the beginning of this depth.
         // Check first whether we\'ve been canceled for preventing a wild loop
                 if (Canceled()) WhenCanceled();

                 lDirName= (String)lStack.pop();


           File lCurrentDir= new File(lParent,lDirName);

                // Keep push and pop-ing untill not more directories are
                // found. Files and directories are collected in the 'lIndex' vector;
                // directories come out of the stack once they have been listed.

              String lEntries[]= lCurrentDir.list();
              // list() returns null for unreadable directories. Their contents are left out
              // without a message.
              if (lEntries != null)
                {File   lFlEntry;
              for(int i= 0; i < lEntries.length; i++)
                         {lFlEntry= new File(lCurrentDir,lEntries[i]);

                  // Only directories are indexed from this branch. The zip being written is
                  // skipped even when it lies inside an input directory, so it never adds itself.
                  if (!lFlEntry.isFile() || lFlEntry.equals(iZipFile))
                            {if (lFlEntry.isDirectory())
                               {lIndex.addElement(lDirName + File.separator + lEntries[i]);
                      // The stack makes the walk depth-first. A directory is indexed when it is
                      // found, so its entry comes before its contents.
                      lStack.push(lDirName + File.separator + lFlEntry.getName());
                     }
                            }
                        else
                            if (!lFlEntry.canRead())
                                   {AddMessage("WARNING","Warning: permission denied on the file. This file will not be added to the zip file  " + lFlEntry.getPath());
                                    // Unreadable files are skipped. The task still returns 1
                                    // unless it fails outright.
                                    iRetval = 1;
                               }
                            else
                                lIndex.addElement(lDirName + File.separator + lEntries[i]);

                     }
                }
              }

             return lIndex;
    } // end listRecursive


        private void WhenCanceled() throws Exception
        {AddMessage("WARNING",MessageFormat.format("I was canceled  on {0}",new Date()));

              throw new TW_ETaskCanceled();
      }


}
