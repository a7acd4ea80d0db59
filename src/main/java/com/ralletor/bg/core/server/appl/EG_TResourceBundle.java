package com.ralletor.bg.core.server.appl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A resourcebundle which can contains extra information on 
 * how to append _locale to the file name
 * 
 * Also differs in resource loading method
 */
class EG_TResourceBundle
{
    private File[] iRoots;
    private String iExt;
    
    /**
     * Cache marker for names known to have no file. Hits are compared by identity, so only this
     * exact object marks a miss.
     */
    private static final Integer NOTFOUND = -1;

    
    /**
     * Shared by all instances and keyed by base name plus locale suffix. A value is either a
     * loaded bundle or NOTFOUND, and this class never removes entries.
     */
    private static Hashtable cacheList = new Hashtable();
    
    private static class EG_TPropertyResourceBundle extends PropertyResourceBundle
    {
        EG_TPropertyResourceBundle(InputStream inStream) throws IOException
        {
            super(inStream);
        }
        
        /**
         * Overridden to make setParent callable from getBundle, since ResourceBundle declares it
         * protected.
         */
        @Override
        public void setParent(ResourceBundle inParent)
        {
            super.setParent(inParent);
        }
        
        EG_TPropertyResourceBundle getParent()
        {
            // Parents are only ever set from findBundle results, which are this type or null.
            return (EG_TPropertyResourceBundle)parent;
        }
    }

    private static void debug(int inLevel, String string)
    {
        // debug output is disabled
    }


    EG_TResourceBundle(File aRoots[], String ainExt)
    {

        iRoots = aRoots;
        iExt   = ".properties";
    }
    
    
    /**
     * Get a resource bundle for the given baseName and locale
     * @param baseName
     * @param inLocale
     * @throws MissingResourceException if no matching resource is found.
     */
    synchronized PropertyResourceBundle getBundle(String   baseName, Locale   inLocale) throws MissingResourceException
    {
        EG_TPropertyResourceBundle resourceBundle;
        // Locale nl_BE gives "_nl_BE".
        StringBuffer        locId       = new StringBuffer("_").append(inLocale.toString());
        
        // first check for locale specific resourcebundle
        resourceBundle = findBundle(baseName, locId, false);
        // if not found, check for the default locale
        if (resourceBundle==null)
        {
            // locId is set to the default locale
            locId.setLength(0);
            locId.append("_").append(Locale.getDefault().toString());
            // With default en_US this tries base_en_US, then base_en, then base.
            resourceBundle = findBundle(baseName, locId, true); // at lowest we want to search for the default locale with fallback to the base name
            if(resourceBundle==null)
            {
                throw new MissingResourceException("can't find resource for "+ baseName + "_" + inLocale, baseName + "_" + inLocale,"");
            }
        }
        
        // fill in the fallback linking
        
        // first look if all parents are already set
        EG_TPropertyResourceBundle i = resourceBundle;
        // Links parents upward until a bundle that already has a parent is reached. Cached bundles
        // keep their links, so repeat calls stop at once.
        while (i != null && i.getParent() == null)
        {
            // not yet set, get parent
            int n = locId.toString().lastIndexOf('_');
            // After a cache hit locId is empty, so no parent is searched for.
            if (n != -1)
            {
                // strip the last _ part to search for the parent bundle
                // and link parents
                
                locId.setLength(n);
                
                debug(10, "Searching for parent " + baseName + locId);
                
                (i).setParent(findBundle(baseName, locId, true));
            }
            i = i.getParent();
        }
        
        
        return resourceBundle;
    }
    
    /*
     * This method looks for a bundle
     * @return bundle the found bundle, or null if none was found
     */
    private EG_TPropertyResourceBundle findBundle(String baseName, StringBuffer locId, boolean inCheckRoot)
    {
        // fileName and locId are shortened together, one "_" segment per step.
        String       fileName = locId.toString(); //locId contains full suffix
        Object      r        = null;
        // Collects every name tried in this call so they can all be cached against the same
        // result.
        Vector      pchain   = new Vector();
        for (;;)
        {
            String fullName     = baseName+fileName;
            String resourceName = fullName;
            // check cache
            r    = cacheList.get(resourceName);
            if (r == NOTFOUND)
            {
                // reset locId
                locId.setLength(0);
                debug(0, "Found " + fullName + " in cache as NOTFOUND");
                break;
            }
            else if (r != null)
            {
                // reset locId
                locId.setLength(0);
                debug(5, "Found " + fullName + " in cache");
                break;
            }
            else
            {
                // not in cache, load it!
                // add it to the parentchain, will be containing base resourceclass (for example baseName)
                pchain.addElement(resourceName);
                InputStream inStream = loadPropertyStreamApplication(baseName, fileName);
                if(inStream!=null)
                {
                    // Create tempstream
                    BufferedInputStream bin = new BufferedInputStream(inStream);
                    // A file that fails to parse counts as absent, and the next shorter name is
                    // tried.
                    try // try to create the bundle, resource files can be corrupted
                    {
                        r = new EG_TPropertyResourceBundle(bin);
                        break; // found bundle!
                    }
                    catch (Exception e) 
                    {
                    }
                    finally
                    {
                        try
                        {
                            bin.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                    
                }
            }
            // we didn't find the file yet
            
            int i2 = fileName.lastIndexOf('_');

            // i2 == 0 means one segment is left, e.g. "_nl"; without the root check the bare base
            // name is skipped. i2 == -1 means the base name itself was just tried.
            if ((i2 == 0) && (!inCheckRoot) || i2 == -1)
            {
                // we can't split the locId
                break;
            }
            if (r==null)
            {
                fileName = fileName.substring(0,i2);//locId e.g. NL_nl
                locId.setLength(i2);
            }
        }
        
        if(r!=null)
        {
            // we found a bundle
            // all ancestors should point to this one
            for (int i1 = 0; i1 < pchain.size(); i1++)
            {
                // Each longer name maps to the bundle actually found, so base_nl_BE resolves
                // straight to the base_nl bundle next time.
                cacheList.put(pchain.elementAt(i1),r);
                
                debug(1, "Adding " + pchain.elementAt(i1) + " to cache" + (r == NOTFOUND ? " as NOTFOUND." : "."));
            }
        }
        else if (inCheckRoot)
        {
            // Misses are cached only when the search reached the base name. A miss without the
            // root check is left uncached.
            for (int i1 = 0; i1 < pchain.size(); i1++)
            {
                cacheList.put(pchain.elementAt(i1), NOTFOUND);
                
                debug(1, "Adding " + pchain.elementAt(i1) + " to cache as NOTFOUND.");
            }
        }
        
        // answer return
        if (r == NOTFOUND || r==null)
            return null;
        else
            return (EG_TPropertyResourceBundle)r;
        
    }
    
    
    
    private InputStream loadPropertyStreamApplication(String inBaseName,String inFileName)
    {
        InputStream stream = null;

        // loop over the root dirs
        for (int i = 0; stream == null && i < iRoots.length; i++)
        {
            // try to open the file

            File fileTemplate = new File(iRoots[i], inBaseName + inFileName + iExt);

            if (fileTemplate.exists())
            {
                try
                {
                    stream = new FileInputStream(fileTemplate);
                }
                catch (Throwable t)
                {
                    // "could not open template"
                }
            }
        }

        return stream;
    }
}
