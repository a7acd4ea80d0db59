/*
 * Wraps a native design of a numbered type. Static queries describe the available types, and each
 * instance offers named numeric fields, content checks and a content preview. The factories create
 * an empty Java shell first and then attach a freshly made native pointer, passing true.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class Design extends jniObject
{
   public static native int getNrOfTypes(  );
   public static native String getTypeDescription( int type );
   public static native String getTypeImagePath( int type );
   public static native boolean isTypeLicensed( int type );
   
   /**
    * Compares the two native objects through nativeEquals; a null other throws
    * NullPointerException at other.getPointer().
    */
   public boolean equals(Design other)
   {
      return nativeEquals(other.getPointer());
   }
   
   public static Design newDesign(int type)
   {
      Design retVal = new Design();
      retVal.setPointer(newDesignPointer(type),true);
      return retVal;
   }
   
   public static Design newDesign(Design other)
   {
      Design retVal = new Design();
      retVal.setPointer(newDesignCopyPointer(other.getPointer()),true);
      return retVal;
   }
   
   public native int getType();
   public native String getFieldImagePath( String fieldName );
   public native boolean hasField( String fieldName );
   public native double getField( String fieldName );
   public native boolean setField( String fieldName, double val );
   public native void drawContentPreview( int imageWidth, int imageHeight );
   public native boolean hasContent();
   public native double getVolumeUpperBound();
   public native double getRigidContentVolume();
   
   static native long  newDesignPointer(int type);
   static native long  newDesignCopyPointer(long other);
   native boolean      nativeEquals(long other);
   
}
