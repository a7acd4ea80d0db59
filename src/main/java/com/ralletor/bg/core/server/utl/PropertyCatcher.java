package com.ralletor.bg.core.server.utl;

import java.util.ArrayList;

/**
 * Takes the property settings out of a main's command line. Every argument of the form
 * <code>-Dname=value</code> sets the System property name (as the java launcher does for options
 * placed before the class name), so servers and tasks can be given e.g.
 * <code>-Dbgm.servername=HotFolders -Dbg.server=host</code> after the class name as well.
 * <code>-Dname</code> alone sets the property to "". Quotes around the value are removed.
 * <p>
 * All other arguments are returned unchanged and in their order, for the main to read as its own
 * options (<code>--host=x</code>, <code>--offline</code>, applet parameters <code>name=value</code>,
 * file names).
 */
public final class PropertyCatcher
{
  private static final String sPrefix = "-D";

  private PropertyCatcher()
  {
  }

  /**
   * @param aArgs the arguments of main; null is taken as none
   * @return the arguments that are not property settings, never null
   */
  public static String[] CatchProperties(String[] aArgs)
  {
    ArrayList<String> lRest=new ArrayList<String>();
    if (aArgs==null)
      return new String[0];
    for (int i=0; i<aArgs.length; i++)
    {
      String lArg=aArgs[i];
      if (lArg!=null && lArg.startsWith(sPrefix) && lArg.length()>sPrefix.length())
      {
        CatchProperty(lArg.substring(sPrefix.length()));
      }
      else if (lArg!=null)
      {
        lRest.add(lArg);
      }
    }
    return lRest.toArray(new String[lRest.size()]);
  }

  /**
   * Sets one property from "name=value" or "name".
   */
  private static void CatchProperty(String aSetting)
  {
    String lName;
    String lValue;
    int lEq=aSetting.indexOf('=');
    if (lEq<0)
    {
      lName=aSetting;
      lValue="";
    }
    else
    {
      lName=aSetting.substring(0, lEq);
      lValue=Unquote(aSetting.substring(lEq+1));
    }
    lName=lName.trim();
    if (lName.length()==0)
      return;
    System.setProperty(lName, lValue);
  }

  private static String Unquote(String aValue)
  {
    if (aValue.length()>=2)
    {
      char lFirst=aValue.charAt(0);
      char lLast=aValue.charAt(aValue.length()-1);
      if ((lFirst=='"' || lFirst=='\'') && lLast==lFirst)
        return aValue.substring(1, aValue.length()-1);
    }
    return aValue;
  }
}
