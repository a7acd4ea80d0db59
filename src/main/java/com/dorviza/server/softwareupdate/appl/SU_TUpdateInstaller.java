/*
 * Copies downloaded update files from a temporary folder into the installed client application,
 * skipping any file whose installed copy already has identical bytes. Each SU_TUpdatedFileInfo
 * gives a server folder and a relative path. The file is read from the temp folder under
 * "serverFolder/relativePath" and written to the local folder that is paired with that server
 * folder by index in two parallel arrays. Progress is published as a percentage after every file,
 * and the Boolean result reports whether the list was processed.
 */
package com.dorviza.server.softwareupdate.appl;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingWorker;

public class SU_TUpdateInstaller extends SwingWorker<Boolean, Integer> {
   private File iLocalTempFolder;
   private File iLocalClientAppFolder;
   /**
    * Parallel to iServerFolders: the local folder at index i receives the files that come from the
    * server folder at the same index.
    */
   private String[] iLocalFolders;
   private String[] iServerFolders;
   private List<SU_TUpdatedFileInfo> iUpdatedFiles;

   public SU_TUpdateInstaller(File localTempFolder, File localClientAppFolder, String[] localFolders, String[] serverFolders,
            List<SU_TUpdatedFileInfo> updatedFiles) {
      iLocalTempFolder = localTempFolder;
      iLocalClientAppFolder = localClientAppFolder;
      iLocalFolders = localFolders;
      iServerFolders = serverFolders;
      iUpdatedFiles = updatedFiles;
   }

   protected Boolean doInBackground() throws Exception {
      // Stays false for a null or empty list, so "nothing to install" and "failed" return the same
      // value from get().
      boolean result = false;
      try {
         if (iUpdatedFiles != null && !iUpdatedFiles.isEmpty()) {
            SU_TUtils.logInfo("Installing updates...");
            long startTime = System.currentTimeMillis();
            int fileCounter = 1;
            int fileCount = iUpdatedFiles.size();
            for (SU_TUpdatedFileInfo updatedFile : iUpdatedFiles) {
               File sourceFile = new File(iLocalTempFolder, updatedFile.getFilePath());
               File localFolder = getLocalFolder(updatedFile);
               // The relative path may contain subfolders, so the target is the parent of
               // localFolder/relativePath; for example "a/b.jar" installs into localFolder/a as
               // b.jar.
               File targetFolder = new File(localFolder, updatedFile.getRelativeFilePath()).getParentFile();
               File installedFile = new File(targetFolder, sourceFile.getName());
               boolean needsCopy = true;
               // SU_TUtils.mismatch returns -1 only for byte-identical content, so an unchanged
               // file is left alone, and a file that is not installed yet is always copied.
               if (installedFile.exists() && SU_TUtils.mismatch(sourceFile, installedFile) == -1L) {
                  needsCopy = false;
               }

               if (needsCopy) {
                  SU_TUtils.logInfo("Copying " + updatedFile.getFilePath() + " (" + fileCounter + "/" + fileCount + " - "
                           + updatedFile.getFileSize() + " bytes)...");
                  // copyFile creates missing target folders and overwrites an existing older file.
                  SU_TUtils.copyFile(sourceFile, targetFolder);
               }

               // The counter is one-based and is incremented after use, so with 3 files the
               // progress goes 33, 66, 100.
               int percentage = (int) (fileCounter / (double) fileCount * 100.0);
               setProgress(percentage);
               ++fileCounter;
            }
            long endTime = System.currentTimeMillis();
            SU_TUtils.logInfo("Installing updates done.");
            SU_TUtils.logInfo("Installing updates took " + Long.toString(endTime - startTime) + " ms.");
            result = true;
         }
      } catch (IOException e) {
         SU_TUtils.logError("Installing updates failed.", e);
         result = false;
      }

      return result;
   }

   /**
    * Linear search of iServerFolders; returns null when the file's server folder is not in the
    * list.
    */
   private File getLocalFolder(SU_TUpdatedFileInfo updatedFile) {
      File result = null;

      for (int i = 0; i < iServerFolders.length; ++i) {
         if (iServerFolders[i].equals(updatedFile.getServerFolder())) {
            result = new File(iLocalClientAppFolder, iLocalFolders[i]);
            break;
         }
      }

      return result;
   }
}
