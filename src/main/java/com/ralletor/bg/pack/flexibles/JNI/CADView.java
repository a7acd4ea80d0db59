/*
 * A view whose native object is created from the document's pointer at construction, with zoom
 * read and set natively.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class CADView extends View
{
   public CADView(OpenGLCanvas canvas, Document doc)
   {
      super(canvas);
      setPointer(newCADView(doc.getPointer()),true);
   }
   
   public native double getZoom();
   public native void setZoom( double magnification );
   
   private static native long newCADView(long documentPointer);
   
}
