/*
 * Carries the facts of one finished RPC call to invocation listeners, with the calling client as
 * the event source. The constructor stores each value once and the getters return them unchanged.
 * The request table is handed out as the same object, so listeners see the caller's table.
 */
package com.ralletor.bg.core.server.bgmware;

import java.util.EventObject;
import java.util.Hashtable;

/**
 * Invocation information
 *
 */
public class BGM_TInvocationEvent extends EventObject 
{

    private int                        mTimeout;
    private Hashtable<String,Object>   mRequest;
    private Object                     mResponse;
    private Object                     mTransformedResponse;
    private boolean                    mIsTransformed;
    private boolean                    mIsZipped;
    private long                       mTotalTime;
    private long                       mServerTotalTime;
    private long                       mServerProcessTime;
    /**
     * Size of the response; the default listener divides it by 1000 and prints it as KB.
     */
    private int                        mResponseSize;
    /**
     * Number of tries the call took; the default listener prints it only when above 1.
     */
    private int                        mAttemptCount;


    /**
     * Argument order matters: serverProcessTime comes before serverTotalProcessTime, which is
     * stored as mServerTotalTime.
     */
    public BGM_TInvocationEvent(Object src, int timeout, Hashtable<String,Object> request, Object response, Object trResponse, boolean isTransformed, boolean isZipped, long totalTime, long serverProcessTime, long serverTotalProcessTime, int responseSize, int attemptCount)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(src);
        
        mTimeout             = timeout;
        mRequest             = request;
        mResponse            = response;
        mTransformedResponse = trResponse;
        mIsTransformed       = isTransformed;
        mIsZipped            = isZipped;
        mTotalTime           = totalTime;
        mServerProcessTime   = serverProcessTime;
        mServerTotalTime     = serverTotalProcessTime;
        mResponseSize        = responseSize;
        mAttemptCount        = attemptCount;
    }


    public int getTimeout() 
    {  
        return mTimeout;
    }
    
    public Hashtable<String,Object> getRequest() 
    { 
        return mRequest; 
    }

    public Object getResponse() 
    { 
        return mResponse; 
    }

    public Object getTransformedResponse() 
    { 
        return mTransformedResponse; 
    }

    public boolean isTransformed() 
    { 
        return mIsTransformed; 
    }
    
    public boolean isZipped() 
    { 
        return mIsZipped; 
    }
   
    public long getTotalTime() 
    { 
        return mTotalTime; 
    }

    public long getServerProcessTime() 
    { 
        return mServerProcessTime; 
    }

    public long getServerTotalTime() 
    { 
        return mServerTotalTime; 
    }

    public int getResponseSize() 
    { 
        return mResponseSize; 
    }
    
    public int getAttemptCount() 
    { 
        return mAttemptCount; 
    }
}
