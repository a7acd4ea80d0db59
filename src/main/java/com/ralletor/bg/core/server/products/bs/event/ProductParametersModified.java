/*
 * Carries one product id for a parameters-modified event. toDict stores it under the "ProductID"
 * key and parseDict reads that same key, so both sides must agree on it; the empty constructor
 * serves EventFactory's recreation by name.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

/**
 * Event raised when the parameters of a product were modified.
 */
public class ProductParametersModified extends AbstractEvent
{
    private String iProductID;


    public ProductParametersModified()
    {}


    public ProductParametersModified( String partID )
    {
        iProductID = partID;
    }


    @Override
    public Hashtable toDict()
    {
        Hashtable retval = super.toDict();
        retval.put( "ProductID", iProductID );
        return retval;
    }


    @Override
    protected void parseDict( Hashtable dict )
    {
        iProductID = (String)dict.get( "ProductID" );
    }

}
