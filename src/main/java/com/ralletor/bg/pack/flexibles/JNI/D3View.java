/*
 * A 3D view whose native object is created from the document's pointer; it exposes the view mode,
 * a camera reset and the shown appearance, wrapped anew on each getAppearance call.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class D3View extends View
{
   public D3View(OpenGLCanvas canvas, Document doc)
   {
      super(canvas);
      setPointer(newD3View(doc.getPointer()),true);
   }
   
   public Appearance getAppearance(){return new Appearance(getAppearancePointer());}
   
   public native void setViewMode( int mode );
   public native void resetCamera();
   
   private native void setAppearancePointer(long pointer);
   private native long getAppearancePointer();
   
   private static native long newD3View(long documentPointer);
   
}
