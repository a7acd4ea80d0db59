/*
 * Load failure fixed to the INCOMPATIBLE_BAG_VERSION reason that also keeps the version text read
 * from the file; its static helper constructs one and always throws it.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class IncompatibleBagVersionException extends FileLoadException
{
   public IncompatibleBagVersionException(String versionInFile,String file)
   {
      super(Reason.INCOMPATIBLE_BAG_VERSION,file);
      iVersionInFile = versionInFile;
   }
   public String versionInFile()
   {
      return iVersionInFile;
   }
   public static void throwIncompatibleBagVersionException(String versionInFile,String file)
      throws IncompatibleBagVersionException
   {
      throw new IncompatibleBagVersionException(versionInFile, file);
   }
   private String iVersionInFile;
}
