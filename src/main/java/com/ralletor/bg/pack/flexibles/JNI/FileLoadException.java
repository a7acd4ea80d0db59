/*
 * Checked exception for a failed document load, holding one of four reasons and the file name. Its
 * static helper always throws instead of returning; subclasses fix the reason and add detail.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class FileLoadException extends Exception
{
   public enum Reason { FILE_NOT_FOUND, BAG_TYPE_NOT_LICENSED, INCOMPATIBLE_BAG_VERSION, MALFORMED_BAG_FILE };

   public FileLoadException(Reason reason, String filename)
   {
      iReason = reason;
      iFilename = filename;
   }
   public Reason failureType()
   {
      return iReason;
   }
   public String filename()
   {
      return iFilename;
   }
   public static void throwFileLoadException(Reason reason, String filename)
      throws FileLoadException
   {
      throw new FileLoadException(reason, filename);
   }
   private Reason iReason;
   private String iFilename;
}
