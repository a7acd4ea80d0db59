/*
 * Hands out one merge queue service per queue name and caches each in a map, so repeated lookups
 * reuse the same object until it reports closed. A new service is an RPC service wrapped in a
 * caching layer.
 */
package com.dorviza.dfs.aeclient.impl;

import com.dorviza.dfs.aeclient.MQ_IService;
import com.dorviza.dfs.aeclient.MQ_TServiceFactory;

import java.util.HashMap;

/**
 * Default implementation of MQ_TServiceFactory, caching one service per merge
 * queue.
 */
public class MQ_TDefaultServiceFactory
    extends MQ_TServiceFactory
{
    private HashMap<String, MQ_IService> mServices;



    public MQ_TDefaultServiceFactory()
    {
        mServices = new HashMap<String, MQ_IService>();
    }



    @Override
    public MQ_IService getMergeQueueService(final String mergeQueue)
        throws Exception
    {
        return getMergeQueueService(mergeQueue, null);
    }



    @Override
    public MQ_IService getMergeQueueService(final String mergeQueue, final String aeClientId)
        throws Exception
    {
        MQ_IService service = mServices.get(mergeQueue);

        // A closed service is replaced, not reopened, and aeClientId is used only when a new
        // service is built.
        if (null == service || service.isClosed())
        {
            service = new MQ_TCachedRPCService(new MQ_TRPCService(mergeQueue, aeClientId));
            mServices.put(mergeQueue, service);
        }

        return service;
    }

}
