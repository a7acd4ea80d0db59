/*
 * Wraps a native delegate, either newly created by the no-argument constructor or an existing
 * pointer.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class Delegate extends jniObject
{

   public Delegate()
   {
      setPointer(getNewDelegate(),true);
   }

   public Delegate(long pointer)
   {
      setPointer(pointer,false);
   }
   
   static native long getNewDelegate();
   

}
