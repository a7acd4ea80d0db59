/*
 * Turns a looked-up value into its output string, with the formatting path chosen by the type byte
 * given at construction. Handle dispatches on that byte, and each helper checks the object's
 * class, throwing T_EIncompatibleTypeException on a mismatch. Most helpers then read the name's
 * "JFormat" and "Format" settings from the T_TName instance. Java-style formats go through
 * MessageFormat or SimpleDateFormat, and printf-style ones through T_TPrintfFormat or
 * T_TTimeFormatter. An unmatched type yields null, while the internal type yields an empty string.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class T_TGenericTypeHandler 
implements
  T_ITypeHandler
{
  // --- (de)activation ---
  T_TGenericTypeHandler(
    Byte aType)
  {
    iType=aType;
  }
  
  // --- implements T_ITypeHandler ---
  public String Handle(
    String aName,
    T_TName aInstance,
    Object aObject)
  throws
    Exception
  {
    String
      ret=null;
      
    if (T_TName.sNumber.equals(iType)
      || T_TName.sAutoNumber.equals(iType))
    {
      // Number and auto-number share one helper, which tells them apart by checking iType again.
      ret=HandleNumber(aName,aInstance,aObject); 
    }
    else if (T_TName.sName.equals(iType))
    {
      ret=HandleName(aName,aInstance,aObject);
    }
    else if (T_TName.sTime.equals(iType))
    {
      ret=HandleTime(aName,aInstance,aObject);
    }
    else if (T_TName.sURL.equals(iType))
    {
      ret=HandleURL(aName,aInstance,aObject);
    }
    else if (T_TName.sIntern.equals(iType))
    {
      ret="";
    }
    
    return(ret);
  }  
  
  // --- helpers ---  
  private String HandleNumber(
    String aName,
    T_TName aInstance,
    Object aObject)
  throws
    Exception
  {
    Integer
      n=null;
    Object
      args[];
    String
      fmt;
    
    if (aObject instanceof Integer)
    {
      n=(Integer)aObject;
    }
    else
    {
      // Anything other than an Integer is rejected, and the exception names the offending class.
      throw(new T_EIncompatibleTypeException(aObject.getClass().getName()));
    }
  
    // The auto-number path stores the incremented value back, so each call advances the counter: a
    // stored 41 is written back and formatted as 42.
    if (T_TName.sAutoNumber.equals(iType))
    {
      // here i increment the current number and store it 
      // back in the instance.
      n=new Integer(n.intValue()+1);
      aInstance.SetValue(aName,n);
    }
    
    args=new Object[1];
    args[0]=n;
      
    fmt=(String)aInstance.GetV(aName,"JFormat");
    // JFormat is used only when no Format is set, so if both are present Format wins. With neither
    // set, the "%d" default renders 42 as "42".
    if (fmt!=null && aInstance.GetV(aName,"Format")==null)
    {
      return(MessageFormat.format(fmt,args));
    }
    
    fmt=(String)aInstance.GetV(aName,"Format");
    if (fmt==null)
    {
      fmt="%d";
    }
  
    return(new T_TPrintfFormat(fmt).sprintf(args));      
  }
             
  private String HandleName(
    String aName,
    T_TName aInstance,
    Object aObject)
  throws
    Exception
  {
    String
      tmp,
      fmt;
    Object
      args[];
    
    tmp=null;
    if (aObject!=null)
    {
      if (!(aObject instanceof String))
      {
        throw(new T_EIncompatibleTypeException(aObject.getClass().getName()));
      }

      fmt=(String)aInstance.GetV(aName,"JFormat");
      args=new Object[1];
      args[0]=aObject;
      
      // Both formats may apply here, but Format runs second and overwrites the JFormat result, the
      // same precedence as for numbers. With neither set the string passes through unchanged, and
      // a null object yields null.
      if (fmt!=null)
      {
        tmp=MessageFormat.format(fmt,args);
      }
      
      fmt=(String)aInstance.GetV(aName,"Format");
      if (fmt!=null)
      {
        tmp=new T_TPrintfFormat(fmt).sprintf(args);
      }
      if (tmp==null)
      {
        tmp=(String)aObject;
      }
    }
    
    return(tmp);
  }
          
  private String HandleURL(
    String aName,
    T_TName aInstance,
    Object aObject)
  throws
    Exception
  {
    if (aObject==null)
    {
      return(null);
    }
    
    if (!(aObject instanceof BG_TURL))
    {
      throw(new T_EIncompatibleTypeException(aObject.getClass().getName()));
    }
    
    // URLs ignore any format settings, so toString2 alone decides the text.
    return(((BG_TURL)aObject).toString2());
  }    
  
  private String HandleTime(
    String aName,
    T_TName aInstance,
    Object aObject)
  throws
    Exception
  {
    Date
      d;
    String
      s=null,
      fmt;
    DateFormat
      ff;
    
    // A null time means the current moment.
    if (aObject==null)
    {
      d=new Date();
    }
    else if (aObject instanceof Date)
    {
      d=(Date)aObject;
    }
    else
    {
      throw(new T_EIncompatibleTypeException(aObject.getClass().getName()));
    }
        
    fmt=(String)aInstance.GetV(aName,"JFormat");
    if (fmt!=null)
    {
      ff=new SimpleDateFormat(fmt);
      s=ff.format(d);
    }
    
    fmt=(String)aInstance.GetV(aName,"Format");
    if (fmt!=null)
    {
      // Format overrides JFormat here too, and if neither is set the result is null.
      s=T_TTimeFormatter.format(d,fmt);
    }
  
    return(s);
  }
  
  // --- data ---
  private Byte
    iType;
}
