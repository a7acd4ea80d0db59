package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.bs.entity.FlatPacker;
import com.ralletor.bg.core.server.products.bs.entity.Packable;
import com.ralletor.bg.core.server.products.bs.entity.SimpleIdentity;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Events travel as dictionaries. "Operation" holds the simple class name that EventFactory uses to
 * instantiate the subclass from this package, so renaming or moving a subclass breaks parsing.
 */
public abstract class AbstractEvent extends ProductEvent
{
    private static final String sType = "Type";
    private static final String sOperation = "Operation";
    public static final String sBSProductsType = "BSProducts";


    /**
     * Create a dictionary representing the event, holding the event type and the operation
     * (the simple class name). Extend this implementation to add more.
     *
     * @return a valid dictionary
     */
    public Hashtable toDict()
    {
        Hashtable lEvent = new Hashtable();
        // EventFactory only builds events whose Type is this value.
        lEvent.put(sType, sBSProductsType);
        lEvent.put(sOperation, getClass().getSimpleName());
        return lEvent;
    }

    /**
     * Parse the dictionary and fill the properties of the event accordingly. No common properties for all events,
     * thus extend this implementation.
     *
     * @param aDict
     *            dictionary representing the event
     */
    protected abstract void parseDict(Hashtable aDict);

    /**
     * Create representation of the event that is usable during unit tests and to debug.
     *
     * @return the event
     */
    @Override
    public String toString()
    {
       Hashtable lOriginal = toDict();
       Hashtable lCopy = new Hashtable();
       // Packable values are replaced by their flat packed buffer in a separate map, so the string
       // shows their fields instead of object identities.
       for (Object lKey : lOriginal.keySet())
       {
           Object lValue = lOriginal.get(lKey);
           if (lValue instanceof Packable)
           {
               Vector lBuf = new Vector();
               ((Packable)lValue).pack(lBuf, null, FlatPacker.get(), SimpleIdentity.get());
               lCopy.put(lKey, lBuf);
           }
           else
           {
               lCopy.put(lKey, lValue);
           }
       }
       return lCopy.toString();
    }
}
