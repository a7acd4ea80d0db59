/*
 * Static helpers for the file work of software updates: folder management, downloads with retries,
 * copying and unzipping, text reading and writing, byte-level file comparison and timestamped
 * logging. Helpers that create files go through createNewFile, which makes any missing parent
 * folders first. The only shared state is one date format, used by both log methods.
 */
package com.dorviza.server.softwareupdate.appl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SU_TUtils {
   private static final int MAX_DOWNLOAD_ATTEMPTS = 3;
   /**
    * 2^25 bytes, that is 32 MiB; downloadFile transfers at most this many bytes per transferFrom
    * call.
    */
   private static final int MAX_CHUNK_SIZE = 33554432;
   /**
    * Time of day with milliseconds, placed in front of each log line by logInfo and logError.
    */
   private static final DateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss,SSS");

   public static File createTempFolder() throws IOException {
      // createTempFile reserves a unique name in the system temp folder; deleting that file and
      // calling mkdir on the same path turns the name into a fresh folder.
      File folder = File.createTempFile("esko", "");
      folder.delete();
      folder.mkdir();
      return folder;
   }

   public static boolean deleteFolder(File folder) {
      boolean result = false;
      if (folder.exists() && folder.isDirectory()) {
         // File.delete only removes empty folders, so the contents go first. The result of
         // deleting the contents is ignored, and the folder's own delete decides the return value,
         // which is false for a missing path or a plain file.
         deleteFolderContents(folder);
         result = folder.delete();
      }

      return result;
   }

   public static boolean deleteFolderContents(File folder) {
      boolean result = true;
      if (folder.exists() && folder.isDirectory()) {
         File[] children = folder.listFiles();

         for (File child : children) {
            if (child.isDirectory()) {
               // Because && short-circuits, after the first failed deletion the remaining children
               // are not attempted and false is returned; an empty, missing or non-folder path
               // yields true.
               result = result && deleteFolder(child);
            } else {
               result = result && child.delete();
            }
         }
      }

      return result;
   }

   public static long getFolderSize(File folder) {
      long result = 0L;
      if (folder.exists() && folder.isDirectory()) {
         File[] children = folder.listFiles();

         for (File child : children) {
            if (child.isDirectory()) {
               // Recurses into subfolders and adds the lengths of plain files; a missing path or a
               // plain file gives 0.
               result += getFolderSize(child);
            } else {
               result += child.length();
            }
         }
      }

      return result;
   }

   public static File downloadFile(URL url, File targetFolder) throws IOException {
      int downloadAttempts = 0;

      // Each pass of this loop is one attempt; it ends with a return or when the catch block
      // rethrows.
      while (true) {
         try {
            String path = url.getPath();
            // Keeps the text from the last slash onward, slash included, as the local file name
            // inside targetFolder.
            String fileName = path.substring(path.lastIndexOf("/"));
            File localFile = new File(targetFolder, fileName);
            if (!localFile.exists()) {
               createNewFile(localFile);
            }

            // Spaces are percent-encoded before the URL is reopened, so ".../my file.zip" becomes
            // ".../my%20file.zip".
            String fixedUrl = url.toString().replace(" ", "%20");
            URLConnection connection = new URL(fixedUrl).openConnection();

            try (ReadableByteChannel readableByteChannel = Channels.newChannel(connection.getInputStream());
                     FileOutputStream fileOutputStream = new FileOutputStream(localFile)) {
               long contentLength = connection.getContentLengthLong();
               if (contentLength >= 0L) {
                  long copiedBytes = 0L;

                  long copiedBytesCount;
                  // With a known length, moves at most 32 MiB per call at increasing positions: a
                  // 50 MiB body takes one 32 MiB transfer and one 18 MiB transfer. A call that
                  // moves 0 bytes before the length is reached is treated as a dropped connection,
                  // which leads to a retry.
                  for (; copiedBytes < contentLength; copiedBytes += copiedBytesCount) {
                     copiedBytesCount = fileOutputStream.getChannel().transferFrom(readableByteChannel, copiedBytes,
                              Math.min(33554432L, contentLength - copiedBytes));
                     if (copiedBytesCount == 0L) {
                        throw new IOException("Connection closed after " + copiedBytes + " of " + contentLength + " bytes");
                     }
                  }
               } else {
                  // Unknown content length: transfer in chunks until the end of the stream
                  long position = 0L;
                  long count;
                  while ((count = fileOutputStream.getChannel().transferFrom(readableByteChannel, position, 33554432L)) > 0L) {
                     position += count;
                  }
               }
            }

            return localFile;
         } catch (Exception e) {
            // Attempts 1 and 2 are logged and the loop runs again; the third failure is logged and
            // rethrown to the caller.
            ++downloadAttempts;
            if (downloadAttempts < 3) {
               logError("Retrying to download " + url + " to " + targetFolder + " after " + downloadAttempts + " attempt(s)",
                        e);
            } else {
               logInfo("Failed to download " + url + " to " + targetFolder + " after " + downloadAttempts + " attempts");
               throw e;
            }
         }
      }
   }

   public static File copyFile(File sourceFile, File targetFolder) throws IOException {
      File targetFile = new File(targetFolder, sourceFile.getName());
      // createNewFile also makes missing parent folders, so targetFolder need not exist before the
      // copy; REPLACE_EXISTING then overwrites the empty or older file.
      if (!targetFile.exists()) {
         createNewFile(targetFile);
      }

      Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return targetFile;
   }

   public static void extractFile(ZipFile zipFile, File targetFolder) throws IOException {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();

      while (entries.hasMoreElements()) {
         ZipEntry entry = entries.nextElement();
         // Directory entries are skipped; the folders needed for nested entry names are made by
         // createNewFile through its parent folders.
         if (entry.isDirectory()) {
            continue;
         }

         // The entry name is used as a path under targetFolder, so "docs/a.txt" lands in
         // targetFolder/docs/a.txt.
         File targetFile = new File(targetFolder, entry.getName());
         if (!targetFile.exists()) {
            createNewFile(targetFile);
         }

         InputStream inputStream = null;
         FileOutputStream outputStream = null;

         try {
            inputStream = zipFile.getInputStream(entry);
            outputStream = new FileOutputStream(targetFile);

            while (inputStream.available() > 0) {
               outputStream.write(inputStream.read());
            }
         } finally {
            if (inputStream != null) {
               inputStream.close();
            }

            if (outputStream != null) {
               outputStream.close();
            }
         }
      }
   }

   public static boolean createNewFile(File file) throws IOException {
      boolean result = false;
      // Returns false without touching anything if the file exists; otherwise it makes the parent
      // folders and returns the result of File.createNewFile.
      if (file.exists()) {
         return result;
      } else {
         if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
         }

         result = file.createNewFile();
         return result;
      }
   }

   public static String readFile(File file) {
      String text = "";

      try {
         FileInputStream stream = new FileInputStream(file);

         try {
            FileChannel fc = stream.getChannel();
            // Maps the whole file read-only and decodes it with the platform default charset.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0L, fc.size());
            return Charset.defaultCharset().decode(bb).toString();
         } finally {
            stream.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
         return text;
      }
   }

   public static void writeFile(File file, String text) throws IOException {
      FileWriter writer = null;

      try {
         // FileWriter truncates an existing file and writes with the platform default charset.
         writer = new FileWriter(file);
         writer.write(text);
      } catch (IOException e) {
         e.printStackTrace();
         return;
      } finally {
         if (writer != null) {
            writer.close();
         }

      }

   }

   // Returns -1 if both files have identical content, otherwise the position of the first differing byte
   public static long mismatch(File file1, File file2) throws IOException {
      try (BufferedInputStream stream1 = new BufferedInputStream(new FileInputStream(file1));
               BufferedInputStream stream2 = new BufferedInputStream(new FileInputStream(file2))) {
         long position = 0L;

         while (true) {
            int byte1;
            if ((byte1 = stream1.read()) == -1) {
               // file1 has ended, so the files are identical only if file2 also ends here.
               // Otherwise file2 is longer, and the position of its first extra byte, which equals
               // the length of file1, is returned: "ab" against "abc" gives 2.
               return stream2.read() == -1 ? -1L : position;
            }

            // If file2 ends first, its read returns -1, which never equals a real byte, so a
            // longer file1 also returns the current position.
            if (byte1 != stream2.read()) {
               return position;
            }

            ++position;
         }
      }
   }

   public static void logInfo(String message) {
      System.out
               .println("Software Update " + sDateFormat.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + message);
   }

   public static void logError(String message, Exception e) {
      // Errors go to standard error with the same prefix as in logInfo, followed by the
      // exception's stack trace.
      System.err
               .println("Software Update " + sDateFormat.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + message);
      e.printStackTrace();
   }

   private SU_TUtils() {
   }
}
