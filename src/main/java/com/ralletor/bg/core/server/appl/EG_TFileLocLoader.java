/*
 * Loads localization property files from a list of folders. SetProperties splits the "root"
 * property on semicolons, keeps only entries that exist as directories, and builds an
 * EG_TResourceBundle over them; CreateLocalizationData asks that bundle for a group and locale.
 * SetProperties must run first, since iRB is null until then.
 */
package com.ralletor.bg.core.server.appl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

public class EG_TFileLocLoader implements EG_ILocResourceLoader
{
  
  // - attributes [Private] --------------------------------------------------------------------------------------------------------------
  
  private EG_TResourceBundle   iRB = null;
  
  // ============================================================================================================================================
  // ============================================================================================================================================
  
  // == OVERRIDDEN FROM EG_ILocResourceLoader
  
  @Override
  public void SetProperties(Properties  inProps)
  {
    // Get property "root"
    final String   rootDirs    = inProps.getProperty("root");

    // parse the list of root directories and store them as directory files in a list
    StringTokenizer   parser  = new StringTokenizer(rootDirs, ";");
    List<Object>      list    = new ArrayList<Object>(5);
    
    while (parser.hasMoreTokens())
    {
      File tmp = new File(parser.nextToken());
      // Missing paths and plain files are dropped silently. Kept folders stay in property order,
      // and the first folder holding a matching file wins.
      if (tmp.exists() && tmp.isDirectory())
      {
        list.add(tmp);
      }
    }
    
    // construct the internal root directory array
    File roots[] = list.toArray(new File[list.size()]);
    iRB           = new EG_TResourceBundle(roots, ".properties");
  }
  
  // ---------------------------------------------------------------------------------------------------------------------------------------
  
  @Override
  public PropertyResourceBundle CreateLocalizationData(Locale  inLocale, String  inResourceGroup) throws Exception
  {
    // For group "messages" with locale nl_NL and default en_US, this tries messages_nl_NL, then
    // messages_nl, then messages_en_US, messages_en and messages. If none is found it throws
    // MissingResourceException. Results are cached in a static table shared by all bundles.
    PropertyResourceBundle locresource = iRB.getBundle(inResourceGroup, inLocale);
    return locresource;
  }
  
  // ---------------------------------------------------------------------------------------------------------------------------------------
  
  
}
