package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loads images as class path resources below a root path.
 */
public class EG_TJarImageLoader implements EG_IImageResourceLoader
{
    /* The directory to use for searching the images */
    private String iRoot;
    /* All possible file extensions for the images */
    private String[] iExts;
    /* Optional name postfix, tried before the extensions */
    private String iPostFix;

/**
 * Reads the "root", the ';'-separated "extension" list and the optional "postfix".
 */
    @Override
    public void SetProperties(Properties aProperties)
    {
        // The root is prefixed verbatim, so it needs a trailing '/' and no leading one: "images/"
        // + "icon" + ".gif" gives "images/icon.gif".
        iRoot = aProperties.getProperty("root");
        String lExts = aProperties.getProperty("extension");
        iPostFix = aProperties.getProperty("postfix");
        // A missing "extension" property makes StringTokenizer throw NullPointerException.
        StringTokenizer lExtStringTokenizer = new StringTokenizer(lExts, ";");
        ArrayList <Object> lList = new ArrayList <Object> (5);
        while (lExtStringTokenizer.hasMoreTokens())
            lList.add(lExtStringTokenizer.nextToken());
        iExts = (String[])lList.toArray(new String[lList.size()]);
    } // end SetProperties

/**
 * Looks for the image with each extension, then with the postfix and each
 * extension, then by the bare name, all below the root.
 */
    @Override
    public Image CreateImage(String aName) throws Exception
    {
        Image lImage = null;
        // try all possible extensions
        int i = 0;
        while (lImage == null && i < iExts.length)
            lImage = FindImage(iRoot + aName + iExts[i++]);
        // The postfix is tried only after every plain extension has failed, and the root goes in
        // front of the postfixed name.
        if (lImage == null && iPostFix != null)
        {
            String lName = aName + iPostFix;
            i = 0;
            while (lImage == null && i < iExts.length)
                lImage = FindImage(iRoot + lName + iExts[i++]);
        } // end if
        // The bare name comes last, so a name that already has an extension still resolves.
        if (lImage == null)
            lImage = FindImage(iRoot + aName);
        return lImage;
    } // end CreateImage

/**
 * Returns the image for the given resource path, or null if it is not found.
 */
    private Image FindImage(String aName)
    throws Exception
    {
        // This is null when the class was loaded by the bootstrap loader.
        ClassLoader lLoader = getClass().getClassLoader();
        URL lImageURL = null;
        // no class loader: use the system class loader
        if (lLoader == null)
            lImageURL = ClassLoader.getSystemResource(aName);
        else
        {
            // load image through this class's loader
            lImageURL = lLoader.getResource(aName);
            // if the image could not be found, try from the system classloader
            if (lImageURL == null)
                lImageURL = ClassLoader.getSystemResource(aName);
        } // end if

        // Toolkit loads from the URL lazily, so decoding errors do not show up here as null.
        return (lImageURL != null) ? Toolkit.getDefaultToolkit().createImage(lImageURL) : null; 
    } // end FindImage

} // end EG_TJarImageLoader
