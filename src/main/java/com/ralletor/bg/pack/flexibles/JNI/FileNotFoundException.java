/*
 * Load failure fixed to the FILE_NOT_FOUND reason; within this package the simple name refers to
 * this class, not java.io's.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class FileNotFoundException extends FileLoadException
{
   public FileNotFoundException(String filen)
   {
      super(FileLoadException.Reason.FILE_NOT_FOUND,filen);
   }
   public static void throwFileNotFoundException(String filen)
      throws FileNotFoundException
   {
      throw new FileNotFoundException(filen);
   }
}
