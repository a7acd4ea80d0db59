package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;

/**
 * Makes deep copies of objects: tickets, Hashtables and Vectors of options, trees, URLs. The copy
 * shares nothing with the original, so it can be changed (e.g. one ticket per input) without
 * touching the original.
 * <p>
 * The copy is made with Java serialization. An object graph that holds something not
 * serializable is copied through the BG stream format instead (BG types such as BG_IPackable,
 * Hashtable, Vector, String, numbers), and a Cloneable object as a last resort with its clone
 * method, which may be shallow.
 */
public class UTL_TObjectCopier
{
  public UTL_TObjectCopier()
  {
  }

  /**
   * @param aObj the object to copy; null gives null
   * @return a deep copy of aObj
   * @throws IllegalArgumentException when aObj can be copied in none of the ways above
   */
  public static Object Copy(Object aObj)
  {
    if (aObj==null)
      return null;
    // immutable values need no copy
    if (aObj instanceof String || aObj instanceof Boolean || aObj instanceof Character)
      return aObj;

    Exception lFirst=null;
    try
    {
      return SerialCopy(aObj);
    }
    catch (Exception e)
    {
      lFirst=e;
    }
    try
    {
      return BGCopy(aObj);
    }
    catch (Exception e)
    {
      // fall through to clone
    }
    if (aObj instanceof Cloneable)
    {
      try
      {
        Method lClone=aObj.getClass().getMethod("clone");
        return lClone.invoke(aObj);
      }
      catch (Exception e)
      {
        // reported below
      }
    }
    throw new IllegalArgumentException("Cannot copy object of "+aObj.getClass().getName(), lFirst);
  }

  private static Object SerialCopy(Object aObj) throws IOException, ClassNotFoundException
  {
    if (!(aObj instanceof java.io.Serializable))
      throw new NotSerializableException(aObj.getClass().getName());
    ByteArrayOutputStream lBytes=new ByteArrayOutputStream(1024);
    ObjectOutputStream lOut=new ObjectOutputStream(lBytes);
    lOut.writeObject(aObj);
    lOut.close();
    final ClassLoader lLoader=aObj.getClass().getClassLoader();
    ObjectInputStream lIn=new TObjectInputStream(new ByteArrayInputStream(lBytes.toByteArray()), lLoader);
    try
    {
      return lIn.readObject();
    }
    finally
    {
      lIn.close();
    }
  }

  private static Object BGCopy(Object aObj) throws IOException
  {
    ByteArrayOutputStream lBytes=new ByteArrayOutputStream(1024);
    BG_TOutputStream lOut=new BG_TOutputStream(lBytes);
    lOut.WriteObject(aObj);
    lOut.GetDataOutputStream().flush();
    BG_TInputStream lIn=new BG_TInputStream(new ByteArrayInputStream(lBytes.toByteArray()));
    return lIn.ReadObject();
  }

  /**
   * Resolves classes with the loader of the copied object, then the thread's context loader,
   * then the default way, so objects of plug-in classes loaded by their own class loader can be
   * copied too.
   */
  private static final class TObjectInputStream extends ObjectInputStream
  {
    private final ClassLoader iLoader;

    TObjectInputStream(InputStream aIn, ClassLoader aLoader) throws IOException
    {
      super(aIn);
      iLoader=aLoader;
    }

    protected Class<?> resolveClass(ObjectStreamClass aDesc) throws IOException, ClassNotFoundException
    {
      ClassLoader[] lLoaders={iLoader, Thread.currentThread().getContextClassLoader()};
      for (ClassLoader lLoader : lLoaders)
      {
        if (lLoader==null)
          continue;
        try
        {
          return Class.forName(aDesc.getName(), false, lLoader);
        }
        catch (ClassNotFoundException e)
        {
          // try the next loader
        }
      }
      return super.resolveClass(aDesc);
    }
  }
}
