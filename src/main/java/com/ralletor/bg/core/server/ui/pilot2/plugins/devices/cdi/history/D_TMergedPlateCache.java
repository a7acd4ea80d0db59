/*
 * Holds one process-wide store of plate separation wrappers and their preview images, looked up by
 * plate ID. It only ever grows: batches are merged in, and an entry is skipped when its key or an
 * equal plate is already present. Nothing here removes entries. Lookups select plates by ID, by
 * merged-plate flexo ID, or by group ID, and all of them scan the stored plates in insertion
 * order. Every public instance method is synchronized on the single instance, so a batch merge
 * finishes before a lookup runs.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;

import java.awt.Image;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class D_TMergedPlateCache {

    /**
     * Preview images keyed by plate ID; the first image stored for a key is kept.
     */
    private Hashtable<String, Image> mPreviewImagesCache = new Hashtable<String, Image>();
    /**
     * Insertion order is significant because group positions are counted along it.
     */
    private Vector<PL_TPlateSepWrapper> mPlatesCache = new Vector<PL_TPlateSepWrapper>();
    private static D_TMergedPlateCache mInstance = null;

    private D_TMergedPlateCache() {
    }

    public static D_TMergedPlateCache getInstance() {
        if (mInstance == null) {
            mInstance = new D_TMergedPlateCache();
        }
        return mInstance;
    }

    /**
     * Keys already present keep their existing image, so a later batch never replaces a cached
     * preview.
     */
    public synchronized void addToPreviewImageCache(final Hashtable<String, Image> aCache) {
        Iterator<Map.Entry<String, Image>> iter = aCache.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Image> entry = iter.next();
            if (!mPreviewImagesCache.containsKey(entry.getKey())) {
                mPreviewImagesCache.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Linear scan using the wrapper's equals; it is called only from addToPlateCache, which
     * already holds the instance lock.
     */
    private boolean hasPlate(final PL_TPlateSepWrapper aPlate) {
        for (PL_TPlateSepWrapper plate : mPlatesCache) {
            if (plate.equals(aPlate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Duplicates inside one batch are also dropped, because each plate added becomes visible to
     * hasPlate for the plates after it.
     */
    public synchronized void addToPlateCache(final Vector<PL_TPlateSepWrapper> aCache) {
        for (PL_TPlateSepWrapper plate : aCache) {
            if (!hasPlate(plate)) {
                mPlatesCache.add(plate);
            }
        }
    }

    /**
     * Returns the cache's own vector, so changes made through it change the cache.
     */
    public synchronized Vector<PL_TPlateSepWrapper> getPlateCache() {
        return mPlatesCache;
    }

    /**
     * A null result means no preview is cached for that ID, which is how the fetcher decides what
     * to request.
     */
    public synchronized Image getPreviewImage(final String aPlateID) {
        Iterator<Map.Entry<String, Image>> iter = mPreviewImagesCache.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Image> entry = iter.next();
            if (entry.getKey().equals(aPlateID)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Returns the first stored plate whose ID equals aId, or null when none matches.
     */
    public synchronized PL_TPlateSepWrapper getPlate(final String aId) {
        for (final PL_TPlateSepWrapper plate : mPlatesCache) {
            if (plate.getId().equals(aId)) {
                return plate;
            }
        }

        return null;
    }

    /**
     * Plates without a flexo ID are skipped; the result is a new vector in cache order.
     */
    public synchronized Vector<PL_TPlateSepWrapper> getPlatesOnMergedPlate(final PL_TFlexoPlateWrapper aMergedPlate) {
        final Vector<PL_TPlateSepWrapper> plates = new Vector<PL_TPlateSepWrapper>();
        for (final PL_TPlateSepWrapper plate : mPlatesCache) {
            if (plate.getFlexoId() != null) {
                if (plate.getFlexoId().equals(aMergedPlate.getFlexoId())) {
                    plates.add(plate);
                }
            }
        }

        return plates;
    }

    public synchronized int getNrPlatesWithGroupID(final String aGroupID) {
        int number = 0;
        for (final PL_TPlateSepWrapper plate : mPlatesCache) {
            if (plate.getGroupId().equals(aGroupID)) {
                number++;
            }
        }
        return number;
    }

    /**
     * Position is 1-based among plates of the group, in cache order: with A(g1), B(g2), C(g1),
     * asking for C in g1 returns 2; 0 means not found.
     */
    public synchronized int getIndexOfPlateWithGroupID(final String aPlateSepID, final String aGroupID) {
        int index = 0;
        for (final PL_TPlateSepWrapper plate : mPlatesCache) {
            if (plate.getGroupId().equals(aGroupID)) {
                index++;
                if (plate.getId().equals(aPlateSepID)) {
                    return index; // found
                }
            }
        }
        return 0;
    }
}
