/*
 * Wraps a native appearance object so Java code can step its animation and read or change how it
 * is rendered: gloss, colors, floor reflection, roundness, wrinkle level and frozen parts. Almost
 * every property accessor forwards to a private native method while holding the class-wide
 * sAnimationLock. As a result, these calls, animation steps and the locked operations in Document
 * run one at a time across threads. The name accessors and the getters that return MeshAnimator,
 * Delegate and Graphics wrappers take no lock, and each of those wrappers is rebuilt from a native
 * pointer on every call.
 */
package com.ralletor.bg.pack.flexibles.JNI;

import java.util.concurrent.locks.ReentrantLock;

public class Appearance extends jniObject
{
   /**
    * A single static monitor shared by every Appearance and every Document, so it serialises calls
    * across all instances and not per object. Here it is only used in synchronized blocks, so it
    * behaves as an ordinary Java monitor.
    */
   public static Object sAnimationLock = new ReentrantLock(true);
   
   /**
    * Wraps a pointer fetched from elsewhere, so it passes false; classes in this package pass true
    * only for pointers they have just created natively.
    */
   public Appearance(long pointer)
   {
      setPointer(pointer, false);
   }
   
   public native       String getName ();
   public native       void   setName (String aName);
   /**
    * Builds a new MeshAnimator around the native animator pointer on each call, without taking
    * sAnimationLock.
    */
   public              MeshAnimator getAnimator(){return new MeshAnimator(getMeshAnimatorPointer());}
   private native      long   getMeshAnimatorPointer();
   
   public void animate()
   {
      // Holding the lock stops an animation step from overlapping a property change, a document
      // undo or redo, or a document deletion made on another thread.
      synchronized (sAnimationLock)
      {
         nativeAnimate();
      }
   }
   
   public void setAnimating( boolean val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetAnimating( val );
      }
   }
   
   public boolean isAnimating()
   {
      synchronized (sAnimationLock)
      {
         return nativeIsAnimating();
      }
   }
   
   public boolean isAnimationStalled()
   {
      synchronized (sAnimationLock)
      {
         return nativeIsAnimationStalled();
      }
   }
   
   public boolean isAnimationStable()
   {
      synchronized (sAnimationLock)
      {
         return nativeIsAnimationStable();
      }
   }
   
   public void setGloss( boolean val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetGloss( val );
      }
   }
   
   public boolean getGloss()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetGloss();
      }
   }
   
   public void setBackgroundColor( float[] val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetBackgroundColor( val );
      }
   }
   
   /**
    * Returns void, so the color arrives by the native side writing into the array the caller
    * supplies and sizes.
    */
   public void getBackgroundColor( float[] val )
   {
      synchronized (sAnimationLock)
      {
         nativeGetBackgroundColor( val );
      }
   }
   
   public void setMaterialColor( float[] val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetMaterialColor( val );
      }
   }
   
   /**
    * Fills the caller's array the same way getBackgroundColor does.
    */
   public void getMaterialColor( float[] val )
   {
      synchronized (sAnimationLock)
      {
         nativeGetMaterialColor( val );
      }
   }
   
   public void setFloorReflection( double val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetFloorReflection( val );
      }
   }
   
   public double getFloorReflection()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetFloorReflection();
      }
   }
   
   /**
    * Passes key and val straight through to native code; no matching getter exists, only the
    * read-only getMinFloorDistance and getFloorAngle below.
    */
   public void setFloor( double key, double val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetFloor( key, val );
      }
   }
   
   public double getMinFloorDistance()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetMinFloorDistance();
      }
   }
   
   public double getFloorAngle()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetFloorAngle();
      }
   }
   
   public void setReflectionShadows( double val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetReflectionShadows( val );
      }
   }
   
   public double getReflectionShadows()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetReflectionShadows();
      }
   }
   
   public void setReflectionHighlights( double val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetReflectionHighlights( val );
      }
   }
   
   public double getReflectionHighlights()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetReflectionHighlights();
      }
   }
   
   public void setRoundness( double val )
   {
      synchronized (sAnimationLock)
      {
         nativeSetRoundness( val );
      }
   }
   
   public double getRoundness()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetRoundness();
      }
   }
   
   public double getWrinklyness()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetWrinklyness();
      }
   }
   
   public double getMinimumWrinklyness()
   {
      synchronized (sAnimationLock)
      {
         return nativeGetMinimumWrinklyness();
      }
   }
   
   /**
    * The wrinkle level is written through this reset call, which takes the new value; it is read
    * back through getWrinklyness and getMinimumWrinklyness.
    */
   public void resetWrinklyness(double val)
   {
      synchronized(sAnimationLock)
      {
         nativeResetWrinklyness(val);
      }
   }
   
   public void defrost()
   {
      synchronized (sAnimationLock)
      {
         nativeDefrost();
      }
   }
   public boolean hasFrozenParts()
   {
      synchronized (sAnimationLock)
      {
         return nativeHasFrozenParts();
      }
   }
   
   /**
    * Wraps the settings pointer with the Delegate constructor that takes an existing pointer;
    * getSettingsPointer is public, so the raw pointer can also be read directly.
    */
   public              Delegate getSettings(){return new Delegate(getSettingsPointer());}
   public native       long   getSettingsPointer();
   
   public              Graphics getGraphics(){return new Graphics(getGraphicsPointer());}
   
   public boolean isGraphicsActive()
   {
      synchronized (sAnimationLock)
      {
         return nativeIsGraphicsActive();
      }
   }
   
   public void setGraphicsActive( boolean active )
   {
      synchronized ( sAnimationLock )
      {
         nativeSetGraphicsActive( active );
      }
   }
   private native      long   getGraphicsPointer();
   
   /**
    * These natives are private, so they are reachable only through the public wrappers above, and
    * each of those wrappers holds sAnimationLock.
    */
   private native boolean nativeIsAnimating();
   private native boolean nativeIsAnimationStalled();
   private native boolean nativeIsAnimationStable();
   private native void   nativeAnimate();
   private native void   nativeSetAnimating(boolean val);
   private native void   nativeResetWrinklyness(double val);
   private native double nativeGetWrinklyness();
   private native double nativeGetMinimumWrinklyness();
   private native void   nativeDefrost();
   private native boolean nativeHasFrozenParts();
   private native void   nativeSetGloss(boolean val);
   private native boolean nativeGetGloss();
   private native void   nativeSetBackgroundColor(float[] val);
   private native void   nativeGetBackgroundColor(float[] val);
   private native void   nativeSetMaterialColor(float[] val);
   private native void   nativeGetMaterialColor(float[] val);
   private native void   nativeSetFloorReflection(double val);
   private native double nativeGetFloorReflection();
   private native void   nativeSetFloor(double key, double val);
   private native double nativeGetMinFloorDistance();
   private native double nativeGetFloorAngle();
   private native void   nativeSetReflectionShadows(double val);
   private native double nativeGetReflectionShadows();
   private native void   nativeSetReflectionHighlights(double val);
   private native double nativeGetReflectionHighlights();
   private native void   nativeSetRoundness(double val);
   private native double nativeGetRoundness();
   private native boolean nativeIsGraphicsActive();
   private native void   nativeSetGraphicsActive(boolean active);

}
