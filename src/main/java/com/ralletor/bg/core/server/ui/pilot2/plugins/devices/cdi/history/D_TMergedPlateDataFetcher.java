/*
 * Fills the shared merged-plate cache on demand from a proxy. Each fetch first keeps only the IDs
 * the cache lacks, requests those in one proxy call, converts the results and merges them into the
 * cache. Previews and plates are guarded by separate static locks: a preview fetch can run
 * alongside a plate fetch, but two fetches of the same kind run one after the other, so the second
 * sees what the first cached. Merged-plate lookup reads plate IDs from the layout description,
 * ensures they are fetched, then reads them back from the cache.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

class D_TMergedPlateDataFetcher {

    private static D_TMergedPlateDataFetcher mInstance = null;
    /**
     * Serializes preview fetches only.
     */
    private final static Object mPreviewLock = new Object();
    /**
     * Serializes plate fetches only.
     */
    private final static Object mPlateLock = new Object();

    private D_TMergedPlateDataFetcher() {
    }

    public static D_TMergedPlateDataFetcher getInstance() {
        if (mInstance == null) {
            mInstance = new D_TMergedPlateDataFetcher();
        }

        return mInstance;
    }

    /**
     * Returns how many IDs were requested from the proxy, not how many images arrived: for [a, b,
     * c] with b cached, it fetches [a, c] and returns 2; 0 means nothing was requested.
     */
    public int getPreviewImages(final PL_TProxy aProxy, final Vector<String> aPlateIDList) throws Exception {
        synchronized (mPreviewLock) {
            final Vector<String> actualPlateIDList = new Vector<String>();
            for (final String id : aPlateIDList) {
                if (D_TMergedPlateCache.getInstance().getPreviewImage(id) == null) {
                    actualPlateIDList.add(id);
                }
            }

            if (!actualPlateIDList.isEmpty()) {
                // MediaTracker needs a component, and the new JPanel serves only that purpose.
                final MediaTracker tracker = new MediaTracker(new JPanel());
                final Hashtable<String, byte[]> images = aProxy.FetchMQImgPreviews(actualPlateIDList);
                final Hashtable<String, Image> previewImages = new Hashtable<String, Image>();
                final Iterator<Map.Entry<String, byte[]>> imagesIterator = images.entrySet().iterator();
                while (imagesIterator.hasNext()) {
                    final Map.Entry<String, byte[]> imageEntry = imagesIterator.next();
                    // The Toolkit decodes the bytes asynchronously; registering each image with
                    // the tracker lets waitForAll below block until every one has finished loading
                    // or failed.
                    final Image imageData = Toolkit.getDefaultToolkit().createImage(imageEntry.getValue());
                    previewImages.put(imageEntry.getKey(), imageData);
                    tracker.addImage(imageData, 0);
                }
                try {
                    // If interrupted, the exception propagates and none of this batch is cached.
                    tracker.waitForAll();
                } catch (InterruptedException ex) {
                    throw ex;
                }

                D_TMergedPlateCache.getInstance().addToPreviewImageCache(previewImages);
            }

            return actualPlateIDList.size();
        }
    }

    /**
     * Same pattern as the preview fetch; IDs the proxy does not return stay absent and are
     * requested again on the next call.
     */
    public int getPlates(final PL_TProxy aProxy, final Vector<String> aPlateIDList) throws Exception {
        synchronized (mPlateLock) {
            final Vector<String> actualPlateIDList = new Vector<String>();
            for (final String id : aPlateIDList) {
                if (D_TMergedPlateCache.getInstance().getPlate(id) == null) {
                    actualPlateIDList.add(id);
                }
            }

            if (!actualPlateIDList.isEmpty()) {
                final Hashtable<String, PL_TPlateSepWrapper> plateBatches = aProxy.GetPlateSep(actualPlateIDList);

                final Vector<PL_TPlateSepWrapper> plates = new Vector<PL_TPlateSepWrapper>();
                // Only the values are used; their order follows the Hashtable enumeration, and
                // that order becomes the cache insertion order.
                for (final Enumeration<String> e = plateBatches.keys(); e.hasMoreElements();) {
                    final String currentKey = e.nextElement();
                    final PL_TPlateSepWrapper currentValue = plateBatches.get(currentKey);
                    plates.add(currentValue);
                }

                if (!plates.isEmpty()) {
                    D_TMergedPlateCache.getInstance().addToPlateCache(plates);
                }
            }

            return actualPlateIDList.size();
        }
    }

    /**
     * Takes no lock itself and relies on the one inside the plate fetch; a null layout description
     * yields an empty list.
     */
    public Vector<PL_TPlateSepWrapper> getPlatesOnMergedPlate(PL_TProxy aProxy, PL_TFlexoPlateWrapper aMergedPlate) throws Exception {
        final Vector<String> plateIDList = new Vector<String>();
        final Vector layoutDesc = aMergedPlate.getLayoutDesc();
        if (layoutDesc != null) {
            final Iterator<Hashtable<String, String>> iterator = layoutDesc.iterator();
            while (iterator.hasNext()) {
                final Hashtable<String, String> layoutInfo = iterator.next();
                // Each layout entry is a string table whose "Id" value is a plate separation ID.
                final String id = layoutInfo.get("Id");
                plateIDList.add(id);
            }
        }

        // The count is ignored; success is judged by reading the cache afterwards.
        getPlates(aProxy, plateIDList);

        final Vector<PL_TPlateSepWrapper> plateList = new Vector<PL_TPlateSepWrapper>();
        // The result follows layout order, and IDs still absent after the fetch are left out.
        for (final String id : plateIDList) {
            final PL_TPlateSepWrapper plate = D_TMergedPlateCache.getInstance().getPlate(id);
            if (plate != null) {
                plateList.add(plate);
            }
        }

        return plateList;
    }
}
