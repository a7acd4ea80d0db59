/*
 * Carries one part id for a parameters-created event. toDict adds it under "PartID" to the base
 * dictionary and parseDict reads it back from that key; the empty constructor lets EventFactory
 * create the event by class name.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

/**
 * Event raised when the parameters of a part were created.
 */
public class PartParametersCreated extends AbstractEvent
{
    private String iPartID;


    public PartParametersCreated()
    {}


    public PartParametersCreated( String partID )
    {
        iPartID = partID;
    }


    @Override
    public Hashtable toDict()
    {
        Hashtable retval = super.toDict();
        retval.put( "PartID", iPartID );
        return retval;
    }


    @Override
    protected void parseDict( Hashtable dict )
    {
        iPartID = (String)dict.get( "PartID" );
    }

}
