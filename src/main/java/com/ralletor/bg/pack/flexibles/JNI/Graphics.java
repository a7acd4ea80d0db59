/*
 * Wraps an existing native graphics object, always with false, that is reached through
 * Appearance.getGraphics. It offers a file spec, existence and status checks, an error code,
 * rotation and a thumbnail image.
 */
package com.ralletor.bg.pack.flexibles.JNI;

import java.awt.image.BufferedImage;

public class Graphics extends jniObject
{
   public Graphics(long pointer)
   {
      setPointer(pointer,false);
   }
   public              Delegate getImageDelegate(){return new Delegate(getImageDelegatePointer());}
   public native long getImageDelegatePointer();
         
   public native String      getFileSpec();
   public native void        setFileSpec(String fileSpec, boolean force);
   public native boolean     isEmpty();
   public native boolean     fileExists();
   public native boolean     fileIsGood();
   public native int         fileErrorCode();
   public native void        rotate(boolean counterclockwise);
   public native BufferedImage getThumbnail();
}
