/*
 * Locates the client application's folders from the JVM class path. The folder that holds the
 * class path entry naming "softwareupdate.jar" is taken as the classes folder, and the bin folder,
 * the application folder and the application files are derived from it. Where BG_TSystem.MAC_OS_X
 * is set, the application folder and files are two levels above the classes folder instead of one
 * level or none.
 */
package com.dorviza.server.softwareupdate.clientapps;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.io.File;
import java.util.StringTokenizer;

public final class SU_TClientAppUtils {
   public static File getClassesFolder() {
      String classPath = System.getProperty("java.class.path");
      String classFile = null;
      StringTokenizer st = new StringTokenizer(classPath, System.getProperty("path.separator"));

      while (st.hasMoreTokens()) {
         classFile = st.nextToken();
         // Stops at the first entry that names softwareupdate.jar; if no entry matches, classFile
         // keeps the last entry, and that entry's parent is returned instead.
         if (classFile.lastIndexOf("softwareupdate.jar") != -1) {
            break;
         }
      }

      return new File(classFile).getParentFile();
   }

   public static File getBinFolder() {
      File binFolder = null;
      File classesFolder = getClassesFolder();
      if (BG_TSystem.MAC_OS_X) {
         binFolder = new File(classesFolder.getParentFile(), "bin");
      } else {
         // A classes folder name ending in "dbg" selects the sibling folder bin_x64dbg; if the
         // chosen folder does not exist, the working directory is used.
         String name = classesFolder.getName().endsWith("dbg") ? "bin_x64dbg" : "bin";
         binFolder = new File(classesFolder.getParentFile(), name);
      }

      if (!binFolder.exists()) {
         binFolder = new File(System.getProperty("user.dir"));
      }

      return binFolder;
   }

   public static File getClientAppFolder() {
      File clientAppFolder = null;
      File classesFolder = getClassesFolder();
      if (BG_TSystem.MAC_OS_X) {
         clientAppFolder = classesFolder.getParentFile().getParentFile();
      } else {
         clientAppFolder = classesFolder.getParentFile();
      }

      return clientAppFolder;
   }

   public static File getClientAppFile(String fileName) {
      File classesFolder = getClassesFolder();
      File clientAppFile;
      if (BG_TSystem.MAC_OS_X) {
         clientAppFile = new File(classesFolder.getParentFile().getParentFile(), fileName);
      } else {
         clientAppFile = new File(classesFolder, fileName);
      }

      return clientAppFile;
   }

   public static boolean isDebugVersion() {
      return getClassesFolder().getName().endsWith("dbg");
   }

   private SU_TClientAppUtils() {
   }
}
