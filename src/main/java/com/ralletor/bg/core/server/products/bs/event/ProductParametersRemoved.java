/*
 * Carries one product id for a parameters-removed event. toDict stores it under the "PartID" key
 * and parseDict reads that same key, so both sides must agree on it; the empty constructor serves
 * EventFactory's recreation by name.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

/**
 * Event raised when the parameters of a product were removed.
 */
public class ProductParametersRemoved extends AbstractEvent
{
    private String iProductID;


    public ProductParametersRemoved()
    {}


    public ProductParametersRemoved( String partID )
    {
        iProductID = partID;
    }


    @Override
    public Hashtable toDict()
    {
        Hashtable retval = super.toDict();
        retval.put( "PartID", iProductID );
        return retval;
    }


    @Override
    protected void parseDict( Hashtable dict )
    {
        iProductID = (String)dict.get( "PartID" );
    }

}
