/*
 * Walks a value and collects the smart names that the strings inside it depend on. processObject
 * dispatches on runtime type: Vector, Hashtable, BG_TList, public parameter groups, parameters and
 * restricted values are unpacked element by element back into processObject. Each String goes to
 * T_TName.GetDependencies, and other types are ignored. Results build up in one set across calls
 * until clearUsage, so a single instance can gather usage over several objects.
 */
package com.ralletor.bg.core.server.templatenames.server;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * class to extract the 'smartnames' that are used by (or referenced from) an object
 * 
 */
class T_TObjectProcessor
{
    /**
     * Duplicates collapse, so each dependency appears once however often it is referenced.
     */
    private HashSet<String> mUsage;
    
    
    public T_TObjectProcessor()
    {
        mUsage = new HashSet<String>();
    }
    
    
    /**
     * process an object (collects the used smartnames from the object)
     */
    public void processObject(Object pObject)
    {
        // Each nested processObject call has its own catch, so an exception inside one element is
        // printed and its siblings are still processed.
        try
        {
            // smartnames can only be inside a vector, hashtable, BG_TList, smartname or a public parameter object
            if (pObject instanceof Vector)
            {
                process((Vector)pObject);
            }
            else if (pObject instanceof Hashtable)
            {
                process((Hashtable)pObject);
            }
            else if (pObject instanceof BG_TList)
            {
                process((BG_TList)pObject);
            }
            else if (pObject instanceof String)
            {
                process((String)pObject);
            }
            else if (pObject instanceof AT_TPublicParameterGroup)
            {
                process((AT_TPublicParameterGroup)pObject);
            }
            else if (pObject instanceof AT_TPublicParameter)
            {
                process((AT_TPublicParameter)pObject);
            }
            else if (pObject instanceof AT_TRestrictedValue)
            {
                process((AT_TRestrictedValue)pObject);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * clear the collected smartnames
     */
    public void clearUsage()
    {
        mUsage.clear();
    }
    
    
    /**
     * retrieve the collected smartnames
     */
    public HashSet<String> getUsage()
    {
        // Returns the live set, not a copy; a later clearUsage empties the set the caller holds
        // too.
        return mUsage;
    }
    
    
    private void process(Hashtable pHashTable)
    {
        // Only the values of a Hashtable are scanned, never its keys.
        process(pHashTable.elements());
    }
    
    
    private void process(Vector pVector)
    {
        process(pVector.elements());
    }


    private void process(Enumeration pValues)
    {
        while (pValues.hasMoreElements())
        {
            processObject(pValues.nextElement());
        }
    }
    
    
    private void process(BG_TList pList)
    {
        process(pList.elements());
    }

    
    /**
     * Hands the group's children to whichever process overload matches their container type, which
     * leads back to processObject for each element.
     */
    private void process(AT_TPublicParameterGroup pGroup)
    {
        process(pGroup.getChildren());
    }
    
    
    private void process(AT_TPublicParameter pParameter)
    {
        process(pParameter.getRestrictedValues());
    }
    
    
    private void process(AT_TRestrictedValue pRestricted)
    {
        process(pRestricted.getValues());
    }
    
    
    private void process(String pSmartName)
    {
        addSmartName(pSmartName);
    }
    
    
    private void addSmartName(String pSmartName)
    {
        // A null result adds nothing; otherwise every dependency returned is added to the usage
        // set.
        Vector lDependencies = T_TName.GetDependencies(pSmartName);
        if (lDependencies != null)
        {
            mUsage.addAll(lDependencies);
        }
    }
    
}
