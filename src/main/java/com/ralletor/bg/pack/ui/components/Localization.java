package com.ralletor.bg.pack.ui.components;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Obtains translations from the components resource bundle for the default locale */
class Localization {
  public static Locale getLocale() {
    return Locale.getDefault();
  }
  
  /** Returns an internationalized string, giving fallback on the given string when no
   * translation is found. */
  public static String translate(String translation_key,
                                 String fallback_language) {
    // Starts as the fallback, so a missing bundle or key returns it.
    String result = fallback_language;
    try {
      ResourceBundle bundle = ResourceBundle.getBundle("dat.localization.components",
                                                       getLocale());
      result = bundle.getString(translation_key);
    } catch (MissingResourceException e) {
      // A null fallback serves as a quiet probe for whether a key exists, as InchUnit does.
      if (fallback_language != null)
        e.printStackTrace();
    }
    
    return result;
  }
  
  /** Returns an internationalized string, falling back on the key itself when no
   * translation is found. */
  public static String translate(String fallback_language) {
    // The key doubles as the fallback, so an untranslated key shows as itself.
    return translate(fallback_language, fallback_language);
  }
}
