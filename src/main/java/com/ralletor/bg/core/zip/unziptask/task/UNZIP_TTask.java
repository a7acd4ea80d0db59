package com.ralletor.bg.core.zip.unziptask.task;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The task to unzip a file to a particular directory.
 */
public class UNZIP_TTask extends TW_TTask
{   private static final String sUnzipTaskServerName= "UnzipTask";

    /**
     * Start standalone.
     * The arguments may contain:
     * <pre>
     * --offline     offline execution of the task, No server needed to be launched
     * </pre>
     * Otherwise the task listens at port 40000.
     * @param args the given arguments.
     */
    public static void main(String[] args)
    {   args= PropertyCatcher.CatchProperties(args);

        BGM_TClient.SetClientIdentification(sUnzipTaskServerName);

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

        // -1 means no listening port (offline). Otherwise the task listens on 40000.
        int lPort= (lMustGoOffline ? -1 : 40000);
        TW_TTask.Init(args,UNZIP_TTask.class.getName(),sUnzipTaskServerName,theMultiProcessing,lPort);
    }

    private static final int BUFFER= 4096;

    // If a zipped-file already exists ...
    private       String iExists;
    private       Charset iCharSetInst;

    /**
     *  Provide the basic service of unzipping the named zip-files in the context into subdirectories
     *  of the same parent-directory.
     *
     * @param ticket describes the work this worker will try to accomplish.
     * @return the exit code that should be sent back to the task-developer.
     * @exception Exception when wrongs wrong
     */
     @Override
     public int Execute(AT_TTicket ticket) throws Exception
      {if (!CheckLicense("flzip")) throw new TW_ENoLic("flzip");

            int lRetCode= 0;

            // Unpack the parameters for the unzip-action: what to do with existing files
            // and the character set of the entry names.

            Hashtable lParms= ticket.Parameters();

            // Let's start ...

            iExists= (String)lParms.get("EXISTING");

            if (iExists != null)
               Log("If a file exists: " + iExists + "\n");
            else
               // default action
               iExists = "ERROR";

            String lCharSet= (String)lParms.get("CharSet");

            // An empty CharSet counts as absent, so ZipFile decodes entry names with its default.
            if ("".equals(lCharSet)) lCharSet= null;

            if (lCharSet != null)
               {Log("CharSet: " + lCharSet + "\n");
                // An unknown charset name throws here, before any input is processed.
                iCharSetInst= Charset.forName(lCharSet);
               }



            OutputDir();

            BG_TURL lUrlOut= PrepareOutputDirectory();
      File lFlParent= (lUrlOut == null ? null : new File(lUrlOut.LocalName()));

      TW_TTask.TW_TTaskOutput lOutput= new TW_TTask.TW_TTaskOutput();
      TObserver               lObserver= new TObserver(lOutput);
      boolean                 _oneForAll= false;

            // Without a prepared output directory, each archive is unpacked into the directory
            // that contains it.
            if (lUrlOut == null) _oneForAll= true;

      for(int i= 0; i < NumberTaskInputs(); i++)
         {// Check whether we weren't canceled till now
                 if (Canceled()) WhenCanceled();

                 TW_TTask.TW_TTaskInput lInput= GetTaskInputContext(i);

            BG_TURL lUrlIn= lInput.InputFile();

            if (_oneForAll)
               { // each zip-file is unpacked in the parent directory of its place
                 lUrlOut= lUrlIn.Parent();
                 lFlParent= new File(lUrlOut.LocalName());
               }

                 String lMsg= "Unzipping " + lUrlIn.FileName() ;
                 SetStage(lMsg);
                    AddMessage("INFO",lMsg + " towards " + lUrlOut.toString2());

            // A result of 1 is remembered and the remaining inputs continue. A result of 2 stops
            // all remaining inputs. A later 0 never clears an earlier 1.
            int lRV= Unzip(lObserver
                                 ,new File(lUrlIn.LocalName())
                                 ,lFlParent,lUrlOut);

                    if (lRV == 1)
                      lRetCode= lRV;
                    else
                      if (lRV == 2)
                        {lRetCode= lRV;
                         break;
                        }
                }

            // Add to the output the individual URLs of the unzipped files ...
            AddTaskOutputContext(lOutput);

            // We're ready now ...
            return lRetCode;
      }


    /** Unpack the complete inputstream of the uploaded file to the destination directory.
     *   Returns 0 if all went ok, 1 is all went ok but a file which must be unpacked already existed and
     *   a warning was given and 2 when all in all it didn't work.
     */
        @SuppressWarnings("unchecked")
            private int Unzip(Observer    pOnlyFilesInTheOutputContext
                                        ,File     pUploadedFile
                                        ,File     pDestinationDir,BG_TURL pDestinationUrl)
   {ZipFile lZipFile= null;

   try {
      if (iCharSetInst == null)
         lZipFile= new ZipFile(pUploadedFile);
      else
         lZipFile= new ZipFile(pUploadedFile,iCharSetInst);
   } catch (Exception lExc)
      {try {AddMessage("ERROR","Problem opening " + pUploadedFile + ": not a valid archive.");
            AddMessage("ERROR","If you downloaded this file, try downloading the file again.");
            Log(lExc);
           } catch (Exception lExp) {lExc.printStackTrace();}

         // 2 means the archive could not be opened. Execute stops on it.
         return 2; // done ...
      }

        int lRV= 0;

   try {
   if (lZipFile != null)   lRV= UnzipEntries(pOnlyFilesInTheOutputContext,lZipFile.entries()
                                                                                          ,lZipFile
                                                                                          ,pDestinationDir,pDestinationUrl);
   } catch(Exception lExc)
      {try {AddMessage("ERROR","Problem extracting the zip file " + pUploadedFile);
            AddMessage("ERROR",lExc.getMessage());
            Log(lExc);
           } catch (Throwable lExp) {}
       return 2; // done
      } finally
         {if (lZipFile != null) try {lZipFile.close();} catch(IOException lExcio) {lExcio.printStackTrace(); }
          lZipFile= null;
         }

        return lRV;
   }

   private int UnzipEntries(Observer pOnlyFilesInTheOutputContext
                                   ,Enumeration pEntries,Object pEntriesContext
                                   ,File pDestinationDir,BG_TURL pDestinationUrl) throws Exception
     {int lRV= 0;

          ZipFile lZipFile= null;

          boolean lIterateOverZipFile= false;

           if ((pEntriesContext instanceof ZipFile))
            {lIterateOverZipFile= true;
                 lZipFile= (ZipFile)pEntriesContext;
            }

         // If the archive contains a file whose path starts from
             // the current directory, make sure that you add its name to the pDestinationUrl
             String lNmEntry= null;

             // The progress message at the extraction step cuts off this many characters. This
             // assumes that the string of pDestinationUrl.Child starts with the destination's own
             // string, so only the entry path remains.
             int lIdxNmDestinationUrl= pDestinationUrl.toString2().length();

             byte data[]= new byte[BUFFER];

         while (pEntries.hasMoreElements())
            {ZipEntry lZipEntry= null;

                 if (lIterateOverZipFile)
                 {lZipEntry= (ZipEntry)pEntries.nextElement();

                         lNmEntry = lZipEntry.getName();
                         // CR and LF are removed before the name is used for both the URL and the
                         // File, so both point to the same target.
                         lNmEntry = lNmEntry.replace("\r","");
                         lNmEntry = lNmEntry.replace("\n","");
                 }

            BG_TURL lBgTUlEntry= pDestinationUrl.Child(lNmEntry);
                File lFileEntry= new File(pDestinationDir,lNmEntry);

            // never write outside the destination directory
            if (!lFileEntry.toPath().toAbsolutePath().normalize()
                    .startsWith(pDestinationDir.toPath().toAbsolutePath().normalize()))
               {AddMessage("ERROR","The entry " + lNmEntry + " lies outside folder " + pDestinationDir);
                lRV= 2;
                continue;
               }

            // Directory entries only create directories. Their parents are made first because
            // mkdir does not create missing ancestors.
            if (lZipEntry.isDirectory())
               {// Assure that we've created all the parent directories in the path

                    CreateParentDirectories(lFileEntry);

                    // make sure the directory is created !
                    if (lFileEntry.exists() && !lFileEntry.isDirectory())
                       {AddMessage("INFO","***Creating directory(2): " +lFileEntry);
                            lFileEntry.mkdir();
                        } else
                        if (!lFileEntry.exists())
                       {AddMessage("INFO","***Creating directory(1): " +lFileEntry);
                            lFileEntry.mkdir();
                            }

                    // next one ...
                    continue;
                }

                 // With "ERROR" (the default), extraction stops at the first existing file and
                 // leaves the earlier entries on disk. "OVERWRITEWARN" overwrites and reports 1.
                 // Any other value overwrites without a message.
                 if (lFileEntry.exists())
            {// DEFAULT:stop with an error
                if ("ERROR".equals(iExists))
                       {AddMessage("ERROR","The entry " + lNmEntry + " already exists in folder " + pDestinationDir);
                return 2;
                       }
                else
                    if ("OVERWRITEWARN".equals(iExists))
                       {AddMessage("INFO","The entry " + lNmEntry + " in folder " + pDestinationDir + " is overwritten");
                            lRV = 1;
                       }
                    }
                else
                    {// Doesn't exist. Is the associated parent-directory there ?

             File lFlParent= lFileEntry.getParentFile();

             // Only the immediate parent is trimmed. The file is redirected into the trimmed
             // directory, so "docs /a.txt" is written as "docs/a.txt". This applies only to files
             // that do not exist yet.
             if (lFlParent.getName().endsWith(" "))
                 {// When you have a directory whose name ends with a
                  // whitespace character, you notice that it isn't the same as the name of a 'trimmed' string.
                  lFlParent= new File(lFlParent.getParentFile(),lFlParent.getName().trim());
                  // ensure that this directory exists ...
                  lFlParent.mkdirs();
                  lFileEntry= new File(lFlParent,lFileEntry.getName());

                  try {Log("***Adapting target directory to : <" + lFlParent.toString() + ">\n");} catch(Throwable lExc){}
                 }

             if (!lFlParent.exists())
                    CreateParentDirectories(lFileEntry); 
                     }

             InputStream lIS= null;
             
             if (lZipFile != null) lIS= lZipFile.getInputStream(lZipEntry);
                     
                     if (lIS != null)
                        {AddMessage("INFO","***Extracting into " + lBgTUlEntry.toString2().substring(lIdxNmDestinationUrl));
                            BufferedInputStream bufIn = new BufferedInputStream(lIS);
                            FileOutputStream fileOut = new FileOutputStream(lFileEntry);
                            BufferedOutputStream bufOut = new BufferedOutputStream(fileOut, BUFFER);

                            // lock the output file while writing it
                            FileChannel lFileChannel= fileOut.getChannel();
                            // This blocks until an exclusive lock on the whole output file is
                            // held. The lock lasts until the copy has finished.
                            FileLock lFileLock= lFileChannel.lock();

                            try {int count;
                                 // This copies up to BUFFER bytes per read, reusing one buffer for
                                 // all entries.
                                 while ((count = bufIn.read(data,0,BUFFER)) != -1)
                                        bufOut.write(data, 0, count);
                                 bufOut.close();
                                } catch (IOException lExc) {try {Log(lExc);}
                                                                                        catch(Throwable lExcEx){}
                                                                  throw lExc;
                                                                  }
                            finally {try {bufIn.close();} catch(Throwable lEx) {}
                                             if (bufOut != null)
                                        {try {bufOut.flush();bufOut.close();} catch (Throwable lTh){}
                                         bufOut= null;
                                        }

                                         try {if (lFileChannel != null) lFileChannel.close();
                                                        lFileChannel= null;
                                                  } catch (Throwable lEx) {}

                                         try {if (lFileLock != null) lFileLock.release();
                                                        lFileLock= null;
                                                  } catch (Throwable lEx) {}
                                        }

                    // set the timestamp iff it is defined
                            if (lZipEntry.getTime() >= 0)
                              lFileEntry.setLastModified(lZipEntry.getTime());

            // show the filename that I have unpacked
            pOnlyFilesInTheOutputContext.update(null,lBgTUlEntry);
                        }
                else
                {AddMessage("ERROR","Problem extracting entry " + lZipEntry.getName());
             AddMessage("ERROR","-->could not obtain an inputstream for this entry.");
             AddMessage("ERROR","(? filename contains non-US ascii characters, not encoded as UTF-8 ?)");
             lRV= 2;
            }
            }

         return lRV;
     }

         /**
          * This recurses up to the first existing ancestor and then creates directories on the way
          * back down, so each mkdir has its parent. For a/b/c/f with only a present, it creates
          * a/b, then a/b/c. pFlEntry itself is never created.
          */
         private void CreateParentDirectories(File pFlEntry)
         {if (pFlEntry == null) return;

          File lFlParent= pFlEntry.getParentFile();

                 if (lFlParent == null) return;
                 if (lFlParent.exists()) return; // done with this thread

              CreateParentDirectories(lFlParent);

                    try {AddMessage("INFO","***Creating directory:  " + lFlParent.toString());
                        }
                        catch(Throwable lEx){}

            lFlParent.mkdir();
         }

         /**
          * The exception ends extraction. Files that were already extracted stay on disk.
          */
         private void WhenCanceled() throws Exception
         {AddMessage("WARNING",MessageFormat.format("I was canceled  on {0}",new Date()));

               throw new TW_ETaskCanceled();
       }



         /**
          * This collects the output URL of each extracted file. The Observable argument is
          * ignored, and pArg must be a BG_TURL.
          */
         private static class TObserver implements Observer
         {private TW_TTask.TW_TTaskOutput iCollect;

	   TObserver(TW_TTask.TW_TTaskOutput pCollect)
          {iCollect= pCollect;
          }

      /**
       * Collects the URL of each unpacked file in the task output.
       *
       * @param   pObserved   the observable object.
       * @param   pArg        the URL of the unpacked file.
       */
      @Override
      public void update(Observable pObserved,Object pArg)
      {     iCollect.AddOutputFile((BG_TURL)pArg);
      }
      }
}
