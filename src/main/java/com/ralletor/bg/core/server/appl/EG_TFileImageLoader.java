package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loads images from files under the configured root directories. A name is tried with each
 * extension, then with the postfix plus each extension, and last as given.
 */
public class EG_TFileImageLoader implements EG_IImageResourceLoader
{

  // - attributes [Private] --------------------------------------------------------------------------------------------------------------

  private File              iRoots[];

  /**
   * Extensions are appended to the id unchanged, so each must include its own separator such as
   * ".png". Their order in the property is the search order.
   */
  private String            iExts[];

  private String            iPostFix;

  // ==============================================================================================================================================
  // ==============================================================================================================================================
  // == OVERRIDDEN FROM EG_IImageResourceLoader

  @Override
  public void SetProperties(Properties inProps)
  {
    // Get property "extension" and "root" and "postfix"
    final String     value      = inProps.getProperty("extension");
    final String     rootDirs    = inProps.getProperty("root");
                          // The postfix may be absent; when it is null the postfix pass is
                          // skipped.
                          iPostFix   = inProps.getProperty("postfix");

    // parse the extension value and store it in an array of strings
    StringTokenizer  parser     = new StringTokenizer(value, ";");
    List<Object>     list       = new ArrayList<Object>(5);
    while (parser.hasMoreTokens())
    {
      list.add(parser.nextToken());
    }
    iExts = list.toArray(new String[list.size()]);

    
    // parse the list of root directories and store them as directory files in a list
    parser = new StringTokenizer(rootDirs, ";");
    list.clear();
    while (parser.hasMoreTokens())
    {
      File tmp = new File(parser.nextToken());
      // Entries that are missing or are not directories are dropped, so a bad entry only narrows
      // the search.
      if (tmp.exists() && tmp.isDirectory())
      {
        list.add(tmp);
      }
    }
    
    // construct the internal root directory array
    iRoots = list.toArray(new File[list.size()]);
    
  }

  // ---------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public Image CreateImage(String inId) throws Exception
  {
    Image image = null;

    // first try to find an image with each of the specified extensions
    for (int i = 0; (image == null && i < iExts.length); i++)
    {
      image = FindImage(inId + iExts[i]);
    }

    // if not yet found, try finding it again with the postfix
    if ((image == null) && (iPostFix != null))
    {
      // With id "logo", postfix "_hi" and extensions ".png;.gif", the order is logo.png, logo.gif,
      // logo_hi.png, logo_hi.gif, then logo. Each name is tried in every root before the next
      // name.
      String      nameWithPostFix = inId + iPostFix;
      for (int i = 0; (image == null && i < iExts.length); i++)
      {
        image = FindImage(nameWithPostFix + iExts[i]);
      }
    }

    if (image == null)
    {
      // Last resort for ids that already carry their extension.
      image = FindImage(inId);
    }

    return image;
  }

  // ---------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public Image CreateImage(String inId, double inDensity) throws Exception {
      return null;
  }

  // ---------------------------------------------------------------------------------------------------------------------------------------
  // - private helper methods
  // ---------------------------------------------------------------------------------------------------------------------------------------

  private Image FindImage(String inId) throws Exception
  {
    Image image = null;
    Image tmpImage;

    // iterate over rootDirs
    for (int i = 0; image == null && i < iRoots.length; i++)
    {
      File fileTemplate = new File(iRoots[i], inId);

      // does the qualified "User" image exists?
      if (fileTemplate.exists())
      {
        // Toolkit.createImage does not decode the file here, so an existing but unreadable file
        // still yields a non-null Image.
        tmpImage = Toolkit.getDefaultToolkit().createImage(fileTemplate.getCanonicalPath());
      }
      else
      {
        tmpImage = null;
      }

      if (tmpImage != null)
      {
        image = tmpImage;
      }

    }

    return image;
  }

  // ---------------------------------------------------------------------------------------------------------------------------------------

}
