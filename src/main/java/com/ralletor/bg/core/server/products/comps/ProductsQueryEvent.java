/*
 * Carries one query status change: the event source, a type code (one of the three constants
 * below) and an optional exception. A listener reads these back through the two getters.
 */
package com.ralletor.bg.core.server.products.comps;

import java.util.EventObject;

@SuppressWarnings("serial")
public class ProductsQueryEvent extends EventObject
{
    public static final int QUERY_INITIALIZING = 1;
    public static final int QUERY_INITIALIZED = 2;
    public static final int QUERY_FAILED = 3;

    private Exception mException;
    private int mType;

    public ProductsQueryEvent(Object source, int type, Exception e)
    {
        super(source);
        mType = type;
        mException = e;
    }

    public Exception getException()
    {
        return mException;
    }

    public int getType()
    {
        return mType;
    }
}
