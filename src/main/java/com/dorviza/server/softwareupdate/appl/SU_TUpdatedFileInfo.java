/*
 * Describes one file to update by its server folder, its path relative to that folder, and its
 * size in bytes. Equality and the hash code use only the folder and the path, so two entries for
 * the same file with different sizes count as duplicates in sets and maps.
 */
package com.dorviza.server.softwareupdate.appl;

public class SU_TUpdatedFileInfo {
   private String iServerFolder;
   private String iRelativeFilePath;
   private long iFileSize;

   public SU_TUpdatedFileInfo(String serverFolder, String relativeFilePath, long fileSize) {
      iServerFolder = serverFolder;
      iRelativeFilePath = relativeFilePath;
      iFileSize = fileSize;
   }

   public String getServerFolder() {
      return iServerFolder;
   }

   public String getRelativeFilePath() {
      return iRelativeFilePath;
   }

   public String getFilePath() {
      // Joined with a forward slash: "lib" and "a/b.jar" give "lib/a/b.jar", which the installer
      // resolves under its temp folder.
      return iServerFolder + "/" + iRelativeFilePath;
   }

   public long getFileSize() {
      return iFileSize;
   }

   public boolean equals(Object obj) {
      boolean result = false;
      if (obj instanceof SU_TUpdatedFileInfo) {
         SU_TUpdatedFileInfo updatedFile = (SU_TUpdatedFileInfo) obj;
         result = iServerFolder.equals(updatedFile.getServerFolder())
                  && iRelativeFilePath.equals(updatedFile.getRelativeFilePath());
      }

      return result;
   }

   public int hashCode() {
      return iServerFolder.hashCode() * 17 + iRelativeFilePath.hashCode();
   }

   public String toString() {
      return this.getFilePath() + " (" + this.getFileSize() + " bytes)";
   }
}
