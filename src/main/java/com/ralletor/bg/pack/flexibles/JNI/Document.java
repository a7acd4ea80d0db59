/*
 * Wraps a native document built either from a name and a Design or by loading a file. It gives
 * access to the design, the numbered appearances, the current appearance, undo and redo, saving
 * and debug flags. Replacing the design, adding an appearance, switching the current one, undo,
 * redo and native deletion all run under Appearance.sAnimationLock, so they cannot overlap an
 * animation step.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class Document extends jniObject
{

   public Document(String name, Design design)
   {
      setPointer(newDocument(name,design.getPointer()),true);
      // The caller's Design is released right after its pointer goes to newDocument; replaceDesign
      // follows the same order.
      design.release();
   }
   
   /**
    * If the native load throws one of these FileLoadException subclasses, setPointer is never
    * reached.
    */
   public Document(String fileSpec)
      throws FileNotFoundException, 
             BagTypeNotLicensedException, 
             IncompatibleBagVersionException, 
             MalformedBagFileException
   {
      setPointer(newDocumentFromFile(fileSpec),true);
   }
   
   /**
    * Hides jniObject.deleteObject and performs that same deletion while holding sAnimationLock, so
    * a document is not freed during a locked animation or property call.
    */
   protected static void deleteObject(long pointer)
   {
      synchronized (Appearance.sAnimationLock)
      {
         jniObject.deleteObject(pointer);
      }
   }
   
   public native void saveAs( String filename );
   public native String getName();
   public static native String suggestName();
   public native String getFileSpec();
   public native String getFolder();
   public native boolean fileIsDirty();

   /**
    * Wraps the document's design pointer with false, unlike newDesign, which passes true.
    */
   public final Design getDesign()
   {
      Design retVal = new Design();
      retVal.setPointer(getDesignPointer(),false);
      return retVal;
   }

   public void replaceDesign(Design design,boolean trackUndo)
   {
      synchronized (Appearance.sAnimationLock)
      {
         nativeReplaceDesign(design.getPointer(),trackUndo);
         design.release();
      }
   }
   
   public native int getNrOfAppearances();
   public Appearance getAppearance(int index)
   {
      return new Appearance(getAppearancePointer(index));
   }

   public native void   DeleteAppearance(int index);
   public Appearance newAppearance()
   {
      synchronized (Appearance.sAnimationLock)
      {
         return new Appearance(AddAppearance());
      }
   }

   public native int getCurrentAppearanceIndex();
   public void setCurrentAppearanceIndex(int index)
   {
      synchronized (Appearance.sAnimationLock)
      {
         nativeSetCurrentAppearanceIndex(index);
      }
   }
   /**
    * Reads the index and fetches that appearance in two separate native calls; for example, an
    * index of 2 leads to getAppearancePointer(2).
    */
   public Appearance getCurrentAppearance()
   {
      return getAppearance(getCurrentAppearanceIndex());
   }

   public void undo()
   {
      synchronized (Appearance.sAnimationLock)
      {
         nativeUndo();
      }
   }
   public void redo()
   {
      synchronized (Appearance.sAnimationLock)
      {
         nativeRedo();
      }
   }
   
   public native void nativeSetCurrentAppearanceIndex(int index);
   public native void setUpUndo();
   public native void nativeUndo();
   public native void nativeRedo();
   public native boolean canUndo();
   public native boolean canRedo();
   public native void beginUndoStep();
   public native void endUndoStep();
   public native String getUndoDescription();
   public native String getRedoDescription();
   
   public native void setDebugFlag(String key, boolean val);
   public native boolean getDebugFlag(String key);

   public static native String getFileNamePart(String filespec);

   private native long getAppearancePointer(int index);
   private native long AddAppearance();
   native long getDesignPointer();
   private static native long newDocument(String name, long designPointer);
   private static native long newDocumentFromFile(String filespec) 
      throws FileNotFoundException, 
             BagTypeNotLicensedException, 
             IncompatibleBagVersionException,
             MalformedBagFileException;
   private native void nativeReplaceDesign(long designPointer, boolean trackUndo);
}
