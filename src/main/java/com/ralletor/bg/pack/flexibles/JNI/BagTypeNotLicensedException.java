/*
 * Load failure whose reason is always BAG_TYPE_NOT_LICENSED; it also carries the bag type number
 * found in the file, and its static helper builds one and throws it.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class BagTypeNotLicensedException extends FileLoadException
{
   public BagTypeNotLicensedException(int bag,String file)
   {
      super(Reason.BAG_TYPE_NOT_LICENSED,file);
      iBagInFile = bag;
   }
   public int getBagType()
   {
      return iBagInFile;
   }
   public static void throwBagTypeNotLicensedException(int bag, String file)
      throws BagTypeNotLicensedException
   {
      throw new BagTypeNotLicensedException(bag, file);
   }
   private int iBagInFile;
}
