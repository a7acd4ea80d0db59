package com.ralletor.bg.core.server.appl;

import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
*    This file contains the description for the localization.
*/
public interface EG_ILocResourceLoader
{
     /** Passes the loader specific configuration properties to the loader.
     */
     public void SetProperties(Properties theProperties);

     /**
      * Returns the bundle for the given table name. Lookup failures are thrown as exceptions.
      */
     PropertyResourceBundle CreateLocalizationData(String strTableName) throws Exception;
}
