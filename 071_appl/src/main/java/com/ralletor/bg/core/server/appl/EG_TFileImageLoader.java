package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loads images from files in a set of root directories.
 */
public class EG_TFileImageLoader implements EG_IImageResourceLoader
{
    /* The directories to use for searching the images */
    private File[] iRoots;
    /* All possible file extensions for the images */
    private String[] iExts;
    /* Optional name postfix, tried before the extensions */
    private String iPostFix;

/**
 * Reads the ';'-separated "extension" and "root" lists and the optional "postfix".
 * Only existing directories are kept as roots.
 */
    @Override
    public void SetProperties(Properties aProperties)
    {
        String lExts = aProperties.getProperty("extension");
        String lDirs = aProperties.getProperty("root");
        iPostFix = aProperties.getProperty("postfix");
        // A missing "extension" or "root" property makes StringTokenizer throw
        // NullPointerException, so both must be set.
        StringTokenizer lExtStringTokenizer = new StringTokenizer(lExts, ";");
        ArrayList <Object> lList = new ArrayList <Object> (5);
        while (lExtStringTokenizer.hasMoreTokens())
            lList.add(lExtStringTokenizer.nextToken());
        // Extensions are appended verbatim, so they need their dot: ".gif;.png" turns "icon" into
        // "icon.gif". Empty tokens are skipped.
        iExts = (String[])lList.toArray(new String[lList.size()]);
        lList.clear();
        StringTokenizer lDirStringTokenizer = new StringTokenizer(lDirs, ";");
        while (lDirStringTokenizer.hasMoreTokens())
        {
            File lFile = new File(lDirStringTokenizer.nextToken());
            // Missing roots are dropped silently; with none left, every lookup returns null.
            if (lFile.exists() && lFile.isDirectory())
                lList.add(lFile);
        } // end while
        iRoots = (File[])lList.toArray(new File[lList.size()]);
    } // end SetProperties

/**
 * Looks for the image with each extension, then with the postfix and each
 * extension, then by the bare name.
 */

    @Override
    public Image CreateImage(String aName) throws Exception
    {
        Image lImage = null;
        // try all possible extensions
        int i = 0;
        // Each extension is tried in all roots before the next extension, so list order outranks
        // root order.
        while (lImage == null && i < iExts.length)
            lImage = FindImage(aName + iExts[i++]);
        if (lImage == null && iPostFix != null)
        {
            // With postfix "_s", "icon" becomes "icon_s.gif".
            String lName = aName + iPostFix;
            i = 0;
            while (lImage == null && i < iExts.length)
                lImage = FindImage(lName + iExts[i++]);
        } // end if
        // The bare name comes last, so a name that already has an extension still resolves.
        if (lImage == null)
            lImage = FindImage(aName);
        return lImage;
    } // end CreateImage

/**
 * Returns the image from the first root that contains the given file, or null.
 */
    private Image FindImage(String aName)
    throws Exception
    {
        Image lImage = null;
        File lImgFile = null;
        int i = 0;
        while (lImage == null && i < iRoots.length)
        {
            lImgFile = new File(iRoots[i++], aName);
            // Only existence is checked; Toolkit loads the file lazily, so an unreadable image
            // still gives a non-null result.
            if (lImgFile.exists())
                lImage = Toolkit.getDefaultToolkit().createImage(lImgFile.getCanonicalPath());
        } // end while
        return lImage;
    } // end FindImage

} // end EG_TFileImageLoader
