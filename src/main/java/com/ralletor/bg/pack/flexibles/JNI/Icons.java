/*
 * Loads Swing icons by name through the native icon path lookup and caches each one found.
 */
package com.ralletor.bg.pack.flexibles.JNI;

import java.util.HashMap;

import javax.swing.ImageIcon;

public class Icons
{
   public static ImageIcon getIcon(String imagename)
   {
      // Only found icons enter the cache, so a missing name repeats the native lookup on every
      // call and returns null each time.
      ImageIcon cached = iCache.get(imagename);
      if (cached != null) return cached;

      String file = ApplicationResources.getPathForIcon(imagename);

      // an empty path means the icon could not be found
      if ("".equals(file)) return null;
      
      ImageIcon icon = new ImageIcon(file);
      iCache.put(imagename,icon);
      return icon;
   }

   private static HashMap<String, ImageIcon> iCache = new HashMap<String,ImageIcon>();
}
