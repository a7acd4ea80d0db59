package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for recreating products events.
 */
public class EventFactory
{
    private static Logger logger = LoggerFactory.getLogger( EventFactory.class.getName() );


    /**
     * Recreate product event from hashtable that was used for messaging.
     *
     * @param dict the event dictionary; "Operation" names the event class in this package
     * @return the recreated event, or null if the dictionary is no products event or recreation failed
     */
    public static AbstractEvent createEvent( Hashtable dict )
    {
        // Only dictionaries whose "Type" is "BSProducts" are recreated; any other type, including
        // a missing one, yields null.
        if ( "BSProducts".equals( dict.get( "Type" ) ) ) {
            try {
                // "Operation" must be the simple name of a class in this package with a public
                // no-argument constructor. The fields are then filled by parseDict rather than by
                // a constructor.
                AbstractEvent retval = (AbstractEvent)Class.forName( EventFactory.class.getPackage().getName() + "." + dict.get( "Operation" )).newInstance();
                retval.parseDict( dict );
                return retval;
            }
            catch ( Exception ex ) {
                // Failures are logged and swallowed, so callers only see a null return. These
                // include an unknown operation, a failed cast or an error in parseDict.
                logger.error( "Failed to recreate products event", ex );
            }
        }
        return null;
    }


}
