/*
 * Maps smart-name storage onto the configuration server: each scope is a tree at Resources/<scope>
 * and each smart name a subtree at Resources/<scope>/<name>. Reads fetch whole scopes in one
 * batch, while writes, deletes and imports address one name at a time through the same path
 * scheme. setProxy must be called before any other method, because each one goes through
 * iCFSProxy.
 */
package com.ralletor.bg.core.server.templatenames.server;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * 
 * class to provide the CFS functionality to the smartname server
 * 
 */
class T_TCFS
{
    /**
     * Prepended to every path that is written and stripped from the keys of scopes that are read.
     */
    private final static String RESOURCES_PATH = "Resources/";

    private CFS_TProxy iCFSProxy;

    /**
     * @param pCFSProxy
     *            The cFSProxy to set.
     */
    public void setProxy(CFS_TProxy pCFSProxy)
    {
        iCFSProxy = pCFSProxy;
    }
    
    /**
     * @return HashTable of scope to smartnames
     */
    public Hashtable<String, BG_TTree> getSmartNames(Vector<String> pScopes) throws Exception
    {
        // All scopes are fetched in one Get call with a vector of paths.
        Vector lNames = new Vector(pScopes.size());
        for (String lScope : pScopes)
        {
            lNames.add(RESOURCES_PATH + lScope);
        }
        Hashtable lSmartNames = iCFSProxy.Get(lNames);

        Hashtable<String, BG_TTree> lResult = new Hashtable<String, BG_TTree>(lSmartNames.size());
        for (Iterator i = lSmartNames.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry lEntry = (Map.Entry)i.next();
            // Entries whose value is not a BG_TTree are skipped, so a scope with no tree is simply
            // absent from the result.
            if (lEntry.getValue() instanceof BG_TTree)
            {
                // Strips the prefix back off, for example "Resources/Global" becomes "Global".
                lResult.put(((String)lEntry.getKey()).substring(RESOURCES_PATH.length()),
                            (BG_TTree)lEntry.getValue());
            }
        }
        return lResult;
    }


    public void addSmartName(String pName,
                             String pScope,
                             BG_TTree pData) throws Exception
    {
        // Example: name "X" in scope "Global" is written at "Resources/Global/X". Add and update
        // both go through SetAt on the same path.
        String lCFSPath = RESOURCES_PATH + pScope + "/" + pName;
        iCFSProxy.SetAt(lCFSPath, pData);
    }


    public void deleteSmartName(String pName,
                                String pScope) throws Exception
    {
        String lCFSPath = RESOURCES_PATH + pScope + "/" + pName;
        iCFSProxy.Delete(lCFSPath);
    }


    public void updateSmartName(String pName,
                                String pScope,
                                BG_TTree pData) throws Exception
    {
        String lCFSPath = RESOURCES_PATH + pScope + "/" + pName;
        iCFSProxy.SetAt(lCFSPath, pData);
    }


    /**
     * Writes the new tree and returns the one it replaced, or null when reading the old value
     * failed.
     */
    public BG_TTree importSmartName(String pName,
                                    String pScope,
                                    BG_TTree pData) throws Exception
    {
        String lCFSPath = RESOURCES_PATH + pScope + "/" + pName;
        BG_TTree lOldData = null;
        try
        {
            // A value that is not a tree also lands in the catch through the cast, and the write
            // still goes ahead.
            lOldData = (BG_TTree)iCFSProxy.Get(lCFSPath);
        }
        catch (Exception e)
        {
            // ignore failures to read the old data
        }
        iCFSProxy.SetAt(lCFSPath, pData);
        return lOldData;
    }
    
    
    public void updateSmartNameAttributes(String pName,
                                          String pScope,
                                          Hashtable<String, Object> pAttributes) throws Exception
    {
        String lCFSPath = RESOURCES_PATH + pScope + "/" + pName;
        // Each attribute is a separate SetAt at <path>/<key>. If one write throws, the attributes
        // written before it stay written and the rest are not written.
        for (Iterator i=pAttributes.entrySet().iterator(); i.hasNext() ;)
        {
            Map.Entry lEntry = (Map.Entry)i.next();
            String lCFSSubPath = lCFSPath + "/" + (String)lEntry.getKey();
            iCFSProxy.SetAt(lCFSSubPath, lEntry.getValue());
        }
    }

}
