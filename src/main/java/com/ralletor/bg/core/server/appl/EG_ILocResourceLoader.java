package com.ralletor.bg.core.server.appl;

import java.util.Locale;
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
      * Returns the bundle of the given table for the given locale. Lookup failures are thrown as exceptions.
      */
     PropertyResourceBundle CreateLocalizationData(Locale aLocale, String strTableName) throws Exception;
}
