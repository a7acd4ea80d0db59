package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.dorviza.utl.cloader.EG_TClassLoaderFac;

import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

/**
 * Wrapper for loading plugin classes and creating objects of them.
 */
public abstract class PL_TClassLoader
{
   /**
    * Regular expression for jar names such as pilot_x.jar or tgf_x.jar.
    */
   static private final String sPattern = "pilot_.*\\.jar|tgf_.*\\.jar";
   static private ClassLoader sInstance = null;
   static private int sTries = 0;

   /**
    * Returns a class-loader for the pilot and tgf jars. Creation is tried only once.
    * 
    * @return The class-loader, or NULL if it could not be created.
    */
   @Deprecated
   static public ClassLoader GetInstance()
   {
      // Creation is attempted at most once. After a failed attempt every call returns null.
      if (sInstance == null && sTries <= 0)
      {
         synchronized (PL_TClassLoader.class)
         {
            sTries++;
            try
            {
               String tBGC = "bgclient.jar";
               sInstance = EG_TClassLoaderFac.MakeClassLoaderForPattern(tBGC, sPattern, null);
            }
            catch (Throwable x)
            {
               x.printStackTrace();
            }
         }
      }
      return (sInstance);
   }

   /**
    * Same as PL_TClassLoader.LoadClass(GetInstance(), aClass).
    */
   @Deprecated
   static public Class LoadClass(String aClass) throws Exception
   {
      return (LoadClass(GetInstance(), aClass));
   }

   /**
    * Same as PL_TClassLoader.LoadObject4Class(GetInstance(), aClassName).
    */
   @Deprecated
   static public Object LoadObject4Class(String aClassName) throws Exception
   {
      return (LoadObject4Class(GetInstance(), aClassName));
   }

   /**
    * Same as PL_TClassLoader.LoadObject4Class(GetInstance(), aClassName, aArgTypes, aArgs).
    */
   @Deprecated
   static public Object LoadObject4Class(String aClassName, Class[] aArgTypes, Object[] aArgs) throws Exception
   {
      return (LoadObject4Class(GetInstance(), aClassName, aArgTypes, aArgs));
   }

   /**
    * Retrieves a field from a comma-separated parameter string.
    * 
    * @param aParaString Parameter-string with comma-separated fields.
    * @param aArgIndex Index of the desired field, starting with 0.
    * @return The trimmed field, "" if the field is not available, or NULL if <CODE>aArgIndex</CODE> is negative.
    */
   static public String PString(String aParaString, int aArgIndex)
   {
      String tResult = null;
      try
      {
         StringTokenizer tTokens = new StringTokenizer(aParaString, ",", false);
         // The loop runs aArgIndex+1 times. For example, "a, b ,c" with index 1 gives "b". A
         // negative index runs no loop and returns null. An index past the last field, or a null
         // string, ends in the catch and gives "".
         for (int i=-1; i<aArgIndex; i++)
            tResult = tTokens.nextToken();
      }
      catch (Throwable tX)
      {
         tResult = "";
      }
      return((tResult == null) ? tResult : tResult.trim());
   }

   /**
    * Load a class by "loadClass(aClass)" or "Class.forName" if the first one didn't work.
    * 
    * @param aLoader A defined class-loader to load the class. If NULL, Class.forName is used directly.
    * @param aClass The name of the class.
    * @return The loaded class, not NULL.
    */
   static public Class LoadClass(ClassLoader aLoader, String aClass) throws Exception
   {
      // Get the first to succeed:
      Class tClass = null;
      if (aLoader == null)
      { // No way to use defined class-loader:
         tClass = Class.forName(aClass);
      }
      else
      { // Use defined class-loader, fall back to Class.forName on fault:
         try
         {
            // If the given loader cannot load the class, Class.forName is tried before giving up.
            tClass = aLoader.loadClass(aClass);
         }
         catch (Throwable tX)
         {
            try
            {
               tClass = Class.forName(aClass);
            }
            catch (Throwable tXX)
            {
               // The cause is the first failure from the given loader, not the one from
               // Class.forName.
               throw new Exception("Problem loading class " + aClass, tX);
            }
         }
      }
      return tClass;
   }

   /**
    * Load a class as with LoadClass and create an instance of it by Class.newInstance. The class must have an empty
    * constructor.
    * 
    * @param aLoader A defined class-loader to load the class. If NULL, Class.forName is used directly.
    * @param aClassName A class needing no parameter for it's constructor (since Class.newInstance is called later).
    * @return A new object of the requested type, not NULL.
    */
   static public Object LoadObject4Class(ClassLoader aLoader, String aClassName) throws Exception
   {
      // Will be pretty simple, since LoadClass does all the recovery:
      return(LoadClass(aLoader, aClassName).newInstance());
   }
   
   /**
    * Load a class and construct it with parameters. If no constructor matches the argument-types, the empty
    * constructor is used.
    * 
    * @param aLoader A defined class-loader to load the class. If NULL, Class.forName is used directly.
    * @param aClassName A class.
    * @param aArgTypes List of expected argument-types of the constructor.
    * @param aArgs List of corresponding arguments.
    * @return A new object of the requested type, not NULL.
    */
   static public Object LoadObject4Class(ClassLoader aLoader, String aClassName, Class[] aArgTypes, Object[] aArgs) throws Exception
   {
      Class tClass = LoadClass(aLoader, aClassName);

      Object[] tArgs = null;
      Object tObject = null;
      Constructor tConstructor;
      try
      {
         // getConstructor finds only public constructors with exactly these parameter types. Any
         // lookup failure falls back to the no-argument constructor.
         tConstructor = tClass.getConstructor(aArgTypes);
      }
      catch (Throwable tX)
      { // No constructor found:
         tConstructor = null;
      }
      if (tConstructor != null)
         tObject = tConstructor.newInstance(aArgs);
      else
         tObject = tClass.newInstance();
      return(tObject);
   }
}
