package com.ralletor.bg.core.server.ui.general.scrolltable;

/**
 * Updater that can be passed to the cache (see {@link BG_TCache#updateObject(Object, BG_ICacheDataUpdater)}).
 * <p>
 * It makes it possible to update the data in the cache while guaranteeing that the data will not change while the updater is being called.
 *
 * @param <E> all data that can be put in the cache implements the {@link BG_ICacheData} interface.
 */
public interface BG_ICacheDataUpdater<E extends BG_ICacheData>
{
    /**
     * Method to be called to update the data.
     * <p>
     * Throwing an exception from that method will leave the cache unchanged.
     * 
     * @param aPreviousData the previous cache data.
     * 
     * @return the new data.
     */
    E updateCacheData(E aPreviousData);
}
