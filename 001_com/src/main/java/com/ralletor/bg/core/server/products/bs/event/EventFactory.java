/*
 * Rebuilds a product event from its dictionary form: when Type marks a BSProducts event, the
 * Operation value names a class in this package, which is created reflectively and filled by
 * parseDict.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class EventFactory
{
    private static Logger logger = Logger.getLogger(EventFactory.class.getName());
    public static AbstractEvent createEvent(Hashtable aDict)
    {
        if (AbstractEvent.sBSProductsType.equals(aDict.get("Type")))
        {
            try
            {
                String lClassName = EventFactory.class.getPackage().getName() + "." + aDict.get("Operation");
                AbstractEvent lEvent = (AbstractEvent)Class.forName(lClassName).newInstance();
                lEvent.parseDict(aDict);
                return lEvent;
            }
            catch (Exception aEx)
            {
                logger.error(aEx);
            }
        }
        // Reached for any other Type or after a logged failure, so callers must handle null.
        return null;
    }
}
