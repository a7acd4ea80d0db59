/*
 * Decides in a background SwingWorker whether the server holds client application files that
 * differ from the local installation. Local files are summarized first by size and then by MD5
 * digest, and each summary is posted to a check-updates servlet whose reply map names any
 * differing files. The first difference found ends the search with true. Where BG_TSystem.MAC_OS_X
 * is set, the plist files under mac/apps are checked first, and a difference there also marks a
 * reinstall as required. Callers read isUpdateAvailable and isReinstallRequired after the worker
 * has finished.
 */
package com.dorviza.server.softwareupdate.clientapps;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.server.softwareupdate.utl.SU_TFileDigestCollector;
import com.dorviza.server.softwareupdate.utl.SU_TFileSizeCollector;
import com.dorviza.server.softwareupdate.utl.SU_TUpdateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class SU_TUpdateChecker extends SwingWorker<Boolean, Object> {
   private static final boolean IGNORE_SIZES = false;
   private static final boolean IGNORE_DIGESTS = false;
   private SU_TClientApp iClientApp;
   private String iServerHost;
   private boolean iTunneling;
   private File iClientAppFolder;
   /**
    * Paired with iServerFolders by index; both arrays come from SU_TUpdateUtils and must line up
    * in order, and iServerFolders needs at least as many entries.
    */
   private String[] iLocalFolders;
   private String[] iServerFolders;
   /**
    * Set only in the MAC_OS_X branch of doInBackground and otherwise stays false.
    */
   private boolean iReinstallRequired;

   public SU_TUpdateChecker(SU_TClientApp clientApp, String serverHost, boolean tunneling) {
      iClientApp = clientApp;
      iServerHost = serverHost;
      iTunneling = tunneling;
      iClientAppFolder = SU_TClientAppUtils.getClientAppFolder();
      iLocalFolders = SU_TUpdateUtils.getLocalFolders(SU_TClientAppUtils.isDebugVersion());
      iServerFolders = SU_TUpdateUtils.getServerFolders();
   }

   public boolean isUpdateAvailable() {
      boolean result = false;

      try {
         // Returns false without blocking while the check is running or after it was cancelled;
         // once the check is done, get() returns at once.
         if (!this.isDone() || this.isCancelled()) {
            return result;
         }

         result = this.get();
      } catch (InterruptedException e) {
         // Restores the interrupt flag that catching InterruptedException cleared.
         Thread.currentThread().interrupt();
         e.printStackTrace();
      } catch (ExecutionException e) {
         e.printStackTrace();
      }

      return result;
   }

   public boolean isReinstallRequired() {
      return iReinstallRequired;
   }

   protected Boolean doInBackground() throws Exception {
      boolean result = false;

      try {
         System.out.println("Checking for updates...");
         System.out.println("Check Updates Servlet URL: " + this.getCheckUpdatesServletURL());
         long startTime = System.currentTimeMillis();
         if (BG_TSystem.MAC_OS_X) {
            // Sizes are compared first, and digests are computed only when the sizes show no
            // difference; the main folders below follow the same order.
            result = compareSizes(new File(iClientAppFolder, ""), "mac/apps", ".*\\.plist");
            if (!result) {
               result = compareDigests(new File(iClientAppFolder, ""), "mac/apps", ".*\\.plist");
            }

            // A plist difference means a reinstall, and it also skips the folder checks because
            // result is already true.
            iReinstallRequired = result;
         }

         if (!result) {
            result = compareSizes();
         }

         if (!result) {
            result = compareDigests();
         }

         long endTime = System.currentTimeMillis();
         System.out.println("Checking for updates done.");
         System.out.println("Checking for updates took " + Long.toString(endTime - startTime) + " ms.");
         System.out.println(result ? "New updates available!" : "No updates available.");
      } catch (Exception e) {
         System.out.println("Checking for updates failed.");
         e.printStackTrace();
         result = false;
      }

      return result;
   }

   private boolean compareSizes() throws Exception {
      System.out.println("Checking for updates by comparing sizes...");
      boolean result = false;

      for (int i = 0; i < iLocalFolders.length; ++i) {
         // Stops at the first folder pair with a difference, so the folders after it are not
         // checked.
         result = compareSizes(new File(iClientAppFolder, iLocalFolders[i]), iServerFolders[i]);
         if (result) {
            break;
         }
      }

      System.out.println("Checking for updates by comparing sizes done.");
      return result;
   }

   private boolean compareDigests() throws Exception {
      System.out.println("Checking for updates by comparing digests...");
      boolean result = false;

      for (int i = 0; i < iLocalFolders.length; ++i) {
         result = compareDigests(new File(iClientAppFolder, iLocalFolders[i]), iServerFolders[i]);
         if (result) {
            break;
         }
      }

      System.out.println("Checking for updates by comparing digests done.");
      return result;
   }

   private boolean compareSizes(File localFolder, String serverFolder) throws Exception {
      // Passes a null pattern so that the files are collected without a filter.
      return compareSizes(localFolder, serverFolder, (String) null);
   }

   private boolean compareSizes(File localFolder, String serverFolder, String filePattern) throws Exception {
      if (filePattern != null) {
         System.out.println("Comparing sizes of files matching " + filePattern + " in " + localFolder + " and " + serverFolder
                  + " folder on " + iServerHost + "...");
      } else {
         System.out.println(
                  "Comparing sizes of files in " + localFolder + " and " + serverFolder + " folder on " + iServerHost + "...");
      }

      SU_TFileSizeCollector fileSizeCollector = new SU_TFileSizeCollector();
      fileSizeCollector.setFolder(localFolder);
      fileSizeCollector.setPattern(filePattern);
      List localFilesInfo = fileSizeCollector.Collect();
      // An empty or null list throws below, so a folder with no matching files fails the whole
      // check.
      if (localFilesInfo != null && !localFilesInfo.isEmpty()) {
         // A null reply throws. A reply that contains the key "differentSizes" means at least one
         // file differs, and a reply without that key means all sizes matched.
         Map differentSizes = compareFiles("compareSizes", serverFolder, localFilesInfo);
         if (differentSizes == null) {
            throw new Exception("Could not compare sizes in " + localFolder + " and " + serverFolder + " folder on " + iServerHost);
         } else {
            if (differentSizes.containsKey("differentSizes")) {
               String fileInfo = differentSizes.get("differentSizes").toString();
               // Drops the first and last character of the value's text and counts the items split
               // on ", ": a list that prints as [a.jar, b.jar] logs 2 files.
               fileInfo = fileInfo.substring(1, fileInfo.length() - 1);
               System.out.println("Different sizes found for " + fileInfo.split(", ").length + " file(s): " + fileInfo);
               return true;
            } else {
               return false;
            }
         }
      } else {
         throw new Exception("No files found in " + localFolder);
      }
   }

   private boolean compareDigests(File localFolder, String serverFolder) throws Exception {
      return compareDigests(localFolder, serverFolder, (String) null);
   }

   private boolean compareDigests(File localFolder, String serverFolder, String filePattern) throws Exception {
      if (filePattern != null) {
         System.out.println("Comparing digests of files matching " + filePattern + " in " + localFolder + " and " + serverFolder
                  + " folder on " + iServerHost + "...");
      } else {
         System.out.println(
                  "Comparing digests of files in " + localFolder + " and " + serverFolder + " folder on " + iServerHost + "...");
      }

      SU_TFileDigestCollector fileDigestCollector = new SU_TFileDigestCollector();
      // The digests are MD5, and they are compared with the server's values by the servlet, not
      // here.
      fileDigestCollector.setMessageDigest(MessageDigest.getInstance("MD5"));
      fileDigestCollector.setFolder(localFolder);
      fileDigestCollector.setPattern(filePattern);
      List localFilesInfo = fileDigestCollector.Collect();
      if (localFilesInfo != null && !localFilesInfo.isEmpty()) {
         Map differentDigests = compareFiles("compareDigests", serverFolder, localFilesInfo);
         if (differentDigests == null) {
            throw new Exception("Could not compare digests in " + localFolder + " and " + serverFolder + " folder on " + iServerHost);
         } else {
            // Same handling of the reply as in compareSizes, but with the key "differentDigests".
            if (differentDigests.containsKey("differentDigests")) {
               String fileInfo = differentDigests.get("differentDigests").toString();
               fileInfo = fileInfo.substring(1, fileInfo.length() - 1);
               System.out.println("Different digests found for " + fileInfo.split(", ").length + " file(s): " + fileInfo);
               return true;
            } else {
               return false;
            }
         }
      } else {
         throw new Exception("No files found in " + localFolder);
      }
   }

   private Map<?, ?> compareFiles(String method, String serverFolder, List<?> localFilesInfo) throws Exception {
      Object differentFilesInfo = null;
      HttpURLConnection conn = null;

      try {
         conn = (HttpURLConnection) this.getCheckUpdatesServletURL().openConnection();

         conn.setDoInput(true);
         conn.setDoOutput(true);
         // The request body is a map serialized by BG_THumanReadableOutputStream: M names the
         // servlet operation, P1 the server folder and P2 the list of local file information.
         conn.setRequestMethod("POST");
         Map<String, Object> params = new HashMap<>();
         params.put("M", method);
         params.put("P1", serverFolder);
         params.put("P2", localFilesInfo);
         BG_THumanReadableOutputStream objectOutputStream = new BG_THumanReadableOutputStream(conn.getOutputStream());
         objectOutputStream.WriteObject(params);
         // getResponseCode sends the request and waits for the status; any status other than 200
         // becomes a RuntimeException.
         int responseCode = conn.getResponseCode();
         if (responseCode != 200) {
            StringBuilder sb = new StringBuilder();
            sb.append("Http status code: " + responseCode + " " + conn.getResponseMessage());
            InputStream errorStream = conn.getErrorStream();
            // When no error stream is available, the regular input stream is read instead, and
            // each line of the body is appended to the message.
            if (errorStream == null) {
               errorStream = conn.getInputStream();
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8));

            String line;
            while ((line = br.readLine()) != null) {
               sb.append('\n');
               sb.append(line);
            }

            throw new RuntimeException(sb.toString());
         }

         BG_THumanReadableInputStream objectInputStream = new BG_THumanReadableInputStream(conn.getInputStream());
         // The reply is read back as one object and cast to Map; the caller treats a null reply as
         // a failed comparison.
         differentFilesInfo = (Map) objectInputStream.ReadObject();
      } finally {
         // Disconnect runs both on success and on error, which releases the connection.
         if (conn != null) {
            conn.disconnect();
         }

      }

      return (Map) differentFilesInfo;
   }

   private URL getCheckUpdatesServletURL() throws MalformedURLException {
      // The lowercase enum name becomes the action suffix, so PILOT gives checkupdates.pilot.
      String name = iClientApp.name().toLowerCase(Locale.ROOT);
      String serverUrl;
      if (iTunneling) {
         // Tunneling always uses HTTPS on port 443 and puts /workspaces in front of the services
         // path.
         serverUrl = "https://" + iServerHost + ":443/workspaces/services/webappslauncher/actions/checkupdates." + name;
         return URI.create(serverUrl).toURL();
      } else {
         // Without tunneling, the host's SU_TWorkspacesSettings choose between HTTP and HTTPS and
         // set the port, and the path has no /workspaces prefix.
         SU_TWorkspacesSettings workspacesSettings = SU_TWorkspacesSettings.get(iServerHost);
         String protocol = workspacesSettings.getUseHTTPS() ? "https://" : "http://";
         int port = workspacesSettings.getPort();
         serverUrl = protocol + iServerHost + ":" + port + "/services/webappslauncher/actions/checkupdates." + name;
         return URI.create(serverUrl).toURL();
      }
   }
}
