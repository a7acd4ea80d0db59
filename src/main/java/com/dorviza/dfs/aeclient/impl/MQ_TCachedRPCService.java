/*
 * Wraps an RPC merge-queue service with in-memory caches, so repeated reads of merge-queue
 * listings, grouping keys, grouping key values, per-group image lists, image sets, previews,
 * device targets, the device context and the merging configuration reach the delegate only on
 * first use. Read methods fill a cache on a miss and return copies of the cached collections,
 * while most other calls pass straight through to the delegate. The constructor registers two
 * inner listeners with the delegate, and the delegate's events then patch, invalidate or reset the
 * shared caches so they follow server-side changes. Merge results given as XML text or lines are
 * parsed into a DOM document, enriched with the cached images and the merge queue data, then
 * submitted together with the shared device context.
 */
package com.dorviza.dfs.aeclient.impl;

import com.dorviza.dfs.aeclient.MQ_IEventListener;
import com.dorviza.dfs.aeclient.MQ_IService;
import com.dorviza.dfs.aeclient.MQ_IStateEventListener;
import com.dorviza.dfs.aeclient.MQ_TEvent;
import com.dorviza.dfs.aeclient.MQ_TUtilities;
import com.dorviza.dfs.ma.MA_TDeviceContext;
import com.dorviza.dfs.ma.MA_TUtilities;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.awt.Image;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Provides caching around the RPC one.
 */
public class MQ_TCachedRPCService implements MQ_IService {

    /**
     * All remote work goes through this delegate, and every cache below is filled from its
     * answers.
     */
    private MQ_TRPCService mDelegate;
    private EventHandler mEventHandler;
    private MQStateEventHandler mMQStateEventHandler;
    
    /**
     * Null means not yet fetched or dropped by an event; EventHandler edits its entries in place
     * ("Name", "Count") and MQStateEventHandler sets "Busy" on them.
     */
    private Vector<Hashtable<String,Object>> mMergeQueueListing=null;
    /**
     * Per merge queue name, each grouping key name maps to the distinct values seen; imagesDeleted
     * and mergeQueueDeleted drop an entry, while imagesCreated extends it.
     */
    private Hashtable<String,Hashtable<String,Vector<Object>>> mMergeQueueToGroupingKeyValues;
    /**
     * Filled on the first getGroupingKeys call and never reset; the "Name" of each entry selects
     * the image values copied into new image sets and image cache keys.
     */
    private Vector<Hashtable<String,Object>> mGroupingKeys=null;
    /**
     * Keyed by a copy of the group with an added "MQ" entry, so the event handlers can find every
     * cache belonging to one merge queue.
     */
    private Hashtable<Hashtable<String,Object>,Vector<Hashtable<String,Object>>> mImages;
    private LinkedHashMap<String,Image> mPreviews;
    /**
     * Filled by listDevices on every call and by listDrums on a miss; no event here clears it.
     */
    private Hashtable<String,MQ_TTargets> mMergeQueueToTargets;

    /**
     * Null until getImageSets fetches it; imagesCreated patches it, but several events reset it to
     * null rather than patch it.
     */
    private Vector<Hashtable<String,Object>> mImageSets=null;

    private MA_TDeviceContext mDeviceContext; // storing in site to avoid useless re-creation (same cached data)

    private Hashtable<String,Object> mMergingConfig; // storing in site to avoid useless re-fetching (same config)

    /**
     * @see MQ_IService
     */
    public MQ_TCachedRPCService( final MQ_TRPCService aDelegate ) {

        mDelegate = aDelegate;
        
        mEventHandler = new EventHandler();
        mMQStateEventHandler = new MQStateEventHandler();
        
        mMergeQueueToGroupingKeyValues = new Hashtable<>();
        mMergeQueueToTargets = new Hashtable<>();
        mImages = new Hashtable<>();
        // The size limit comes from a system property with a default of 50; a non-numeric value
        // makes Integer.parseInt throw NumberFormatException, so construction fails.
        mPreviews = new LimitedCache<>(Integer.parseInt(System.getProperty("com.dorviza.dfs.merger.previews_cache_size", "50")));

        // Registering the handlers is what keeps the caches in step with the server; without it
        // the cached collections would stay as first fetched.
        mDelegate.setCacheUpdateHandler(mEventHandler);
        mDelegate.setStateCacheUpdateHandler(mMQStateEventHandler);

    }

    /**
     * @see MQ_IService
     */
    @Override
    public Vector<Hashtable<String,Object>> listMergeQueues() throws Exception {
        // Fetched once; later changes arrive only through the event handlers, which edit this
        // vector in place.
        if( mMergeQueueListing == null )
            mMergeQueueListing = mDelegate.listMergeQueues();
        // A copy is returned so callers can change the vector and its maps without touching the
        // cache; the values inside the maps are still shared objects.
        return copy(mMergeQueueListing);
    }

    /**
     * @see MQ_IService
     */
    @Override
    public void close() {
        mDelegate.setCacheUpdateHandler(null);
        mDelegate.close();
    }
    
	/**
	 * @see MQ_IService
	 */
	@Override
	public boolean isClosed() {
		return mDelegate.isClosed();
	}

    @Override
    public boolean startUsingMergeQueue(String aMergeQueue) throws Exception {
        return mDelegate.startUsingMergeQueue(aMergeQueue);
    }

    @Override
    public void stopUsingCurrentMergeQueue() throws Exception {
        mDelegate.stopUsingCurrentMergeQueue();
    }

    @Override
    public Vector<Hashtable<String, Object>> getMergeQueueImages(final String aMergeQueue, final Hashtable<String,Object> aGroup) throws Exception {
        // The public overload starts with an empty details table, which reaches the delegate only
        // when the cache misses.
        return getMergeQueueImages(aMergeQueue, aGroup, new Hashtable<String,Hashtable<String,Object>>() );
    }
    
    /**
     * Caches the images per group, keyed by the group plus its merge queue.
     */
    private Vector<Hashtable<String,Object>> getMergeQueueImages(final String aMergeQueue, final Hashtable<String,Object> aGroup, Hashtable<String,Hashtable<String,Object>> aDetails) throws Exception {

        // Copying the group leaves the caller's table unchanged while "MQ" is added; a group that
        // already holds "MQ" has it replaced. Hashtable equality and hashing go by contents, so
        // equal groups for the same queue hit the same entry.
        Hashtable<String,Object> key = new Hashtable<>(aGroup);
        key.put( "MQ", aMergeQueue );
        Vector<Hashtable<String,Object>> images = mImages.get(key);
        if( images == null ) {
            // On a miss the delegate's own vector is stored, so later imagesCreated and
            // imagesDeleted events edit it directly.
            images = mDelegate.getMergeQueueImages(aMergeQueue,aGroup,aDetails);
            mImages.put(key,images);
        }

        return copy(images);
    }

    @Override
    public Vector<Hashtable<String, Object>> getMergeQueueImages(Hashtable<String, Object> anImageSet) throws Exception {
        // The image set is turned into a group and its "MQ" value names the merge queue, so this
        // path shares the cache entries of the group-based overload.
        Hashtable<String,Object> group = MQ_TUtilities.convertImageSetToGroup(anImageSet);
        return getMergeQueueImages((String) anImageSet.get("MQ"), group );
    }

    /**
     * @see MQ_IService
     */
    @Override
    public Hashtable<String,Image> getImagePreviews( final Vector<String> aImageIds, final Observer aCallback ) throws Exception {

        long start = System.currentTimeMillis();

        Hashtable<String,Image> result = new Hashtable<>();
        Vector<String> uncachedImageIds = new Vector<>(aImageIds.size());
        // Cached previews are reported to the callback at once, as a table holding "ImageId" and
        // "Preview", with null as the Observable argument.
        for( String imageId : aImageIds ) {
            Image image = mPreviews.get(imageId);
            if( image == null )
                uncachedImageIds.add(imageId);
            else {
                result.put(imageId,image);
                if( aCallback != null ) {
                    Hashtable<String,Object> update = new Hashtable<>();
                    update.put( "ImageId", imageId );
                    update.put( "Preview", image );
                    aCallback.update(null, update);
                }
            }
        }
        // The delegate is called even when every id was cached, then with an empty vector, and it
        // gets the same callback for the previews it fetches.
        Hashtable<String,Image> uncachedPreviews = mDelegate.getImagePreviews(uncachedImageIds,aCallback);
        // Adding fetched previews can evict the least recently used ones; e.g. with a limit of 50,
        // 45 cached and 10 fetched, the 5 least recently used earlier entries are dropped.
        mPreviews.putAll(uncachedPreviews);
        result.putAll(uncachedPreviews);

        long end = System.currentTimeMillis();
        // The time covers both the cache lookups and the delegate call.
        MQ_TRPCService.log("getImagePreviews for "+aImageIds.size()+" images took "+(end-start)+" ms");

        return result;

    }

    /**
     * @see MQ_IService
     */
    @Override
    public void submitMergeResult( final String aMergeQueue, final String aDocumentXml, final Hashtable<String,Object> aConfiguration, final String aUser ) throws Exception {
        // The parser is configured with external general and parameter entities off and external
        // DTD loading off; a parser lacking one of these features makes setFeature throw
        // ParserConfigurationException.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(new InputSource(new StringReader(aDocumentXml)));
        // The parsed document then follows the same enrichment and submission as a caller-built
        // Document.
        submitMergeResult(aMergeQueue,document,aConfiguration,aUser);
    }

    @Override
    public void submitMergeResult(final String aDocumentXml, final Hashtable<String,Object> anImageSet, final String aUser) throws Exception {
        // Same parser setup as the merge-queue overload; here the image set must carry an "MQ"
        // entry naming the merge queue.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(new InputSource(new StringReader(aDocumentXml)));
        submitMergeResult(document, anImageSet, aUser );
    }

    /**
     * @see MQ_IService
     */
    @Override
    public void submitMergeResult( final String aMergeQueue, final Document aDocument, final Hashtable<String,Object> aConfiguration, final String aUser ) throws Exception {
        // The details table is filled by getMergeQueue and then handed to getMergeQueueImages,
        // which passes it on only on a cache miss.
        Hashtable<String,Hashtable<String,Object>> details = new Hashtable<>();
        Hashtable<String,Object> mergeQueue = mDelegate.getMergeQueue(aMergeQueue,details);
        // The images come from the cache for the group given by the configuration, so enrichment
        // reflects the cache as patched by events.
        MA_TUtilities.enrichMergeResultDocument(aDocument,
                getMergeQueueImages(aMergeQueue,aConfiguration,details),
                mergeQueue);
        mDelegate.submitMergeResult(aMergeQueue,aDocument,aConfiguration,aUser,getDeviceContext());
    }

    @Override
    public void submitMergeResult(Document aDocument, Hashtable<String, Object> anImageSet, String aUser) throws Exception {

        // The merge queue name comes from the image set's "MQ" entry.
        String mergeQueue = (String) anImageSet.get("MQ");

        Hashtable<String,Hashtable<String,Object>> details = new Hashtable<>();
        Hashtable<String,Object> mergeQueueData = mDelegate.getMergeQueue(mergeQueue,details);
        // The group derived from the image set serves both as the image cache key and as the
        // configuration sent to the delegate.
        Hashtable<String,Object> group = MQ_TUtilities.convertImageSetToGroup(anImageSet);
        MA_TUtilities.enrichMergeResultDocument(aDocument,
                getMergeQueueImages(mergeQueue,group,details),
                mergeQueueData);

        mDelegate.submitMergeResult(mergeQueue,
                aDocument,
                group,
                aUser,
                getDeviceContext());

    }

    /**
     * @see MQ_IService
     */
    @Override
    public void submitMergeResult( final String aMergeQueue, final Hashtable<String,Object> aConfiguration ) throws Exception {
    }

    /**
     * @see MQ_IService
     */
    @Override
    public void submitMergeResult( final Vector<String> aDocumentLines, final Hashtable<String,Object> aConfiguration, final String aUser ) throws Exception {
        // Every line, the last one included, is followed by "\n".
        StringBuilder sb = new StringBuilder();
        for( String line : aDocumentLines ) {
            sb.append(line);
            sb.append( "\n" );
        }
        // With these argument types this call resolves to the overload that takes an image set, so
        // the configuration must carry an "MQ" entry naming the merge queue.
        submitMergeResult(sb.toString(),aConfiguration,aUser);
    }

    /**
     * @see MQ_IService
     */
    @Override
    public Vector<Hashtable<String,Object>> getGroupingKeys() throws Exception {
        // Cached once; no event here clears it.
        if( mGroupingKeys == null )
            mGroupingKeys = mDelegate.getGroupingKeys();
        return copy(mGroupingKeys);
    }

    /**
     * @see MQ_IService
     */
    @Override
    public Hashtable<String, Vector<Object>> getGroupingKeyValues( final String aMergeQueue ) throws Exception {
        // A missing or dropped entry is fetched again; imagesCreated only adds values to an entry
        // that already exists.
        Hashtable<String,Vector<Object>> groupingKeyValues = mMergeQueueToGroupingKeyValues.get(aMergeQueue);
        if( groupingKeyValues == null ) {
            groupingKeyValues = mDelegate.getGroupingKeyValues(aMergeQueue);
            mMergeQueueToGroupingKeyValues.put(aMergeQueue,groupingKeyValues);
        }
        // The copy holds new vectors per key, so callers cannot grow the cached value lists.
        return copy(groupingKeyValues);
    }

    /**
     * @see MQ_IService
     */
    @Override
    public Vector<Hashtable<String, Object>> listDevices(final String aMergeQueue) throws Exception {
        // Targets are always refetched here, which refreshes the entry that listDrums reads.
        MQ_TTargets targets = mDelegate.getMergeQueueTargets(aMergeQueue,getDeviceContext());
        mMergeQueueToTargets.put(aMergeQueue,targets);
        return MQ_TTargets.dictify(targets.getDevices());
    }

    /**
     * @see MQ_IService
     */
    @Override
    public Vector<String> listDrums( final String aMergeQueue, final String aDevice ) throws Exception {
        DEV_TDevice device = getDeviceContext().getDevice(aDevice);
        // Devices of category "TIFF" are rejected before any targets lookup.
        if( "TIFF".equals(device.getCategory()) )
            throw new Exception("listDrums is not supported for TIFF device "+device.getName());
        // Reuses targets stored by an earlier listDevices or listDrums call for this merge queue.
        MQ_TTargets targets = mMergeQueueToTargets.get(aMergeQueue);
        if( targets == null ) {
            targets = mDelegate.getMergeQueueTargets(aMergeQueue,getDeviceContext());
            mMergeQueueToTargets.put(aMergeQueue,targets);
        }
        // The drums are wrapped in a fresh vector, so caller changes do not reach the cached
        // targets.
        return new Vector<>( Arrays.asList(targets.getDrums(aDevice)) );
    }

    @Override
    public Vector<Hashtable<String, Object>> getImageSets() throws Exception {
        // The next call refetches whenever mergeQueueDeleted, imagesDeleted or a failed patch in
        // imagesCreated has set this to null.
        if( mImageSets == null ) {
            mImageSets = mDelegate.getImageSets();
        }
        return copy(mImageSets);
    }

    @Override
    public Vector<Hashtable<String, Object>> getImageSets(String aMergeQueue) throws Exception {
        // Both filtering overloads work on a copy of the cached full list, so no remote call is
        // made once the image sets are cached.
        return MQ_TRPCService.filterImageSets(getImageSets(),aMergeQueue,null);
    }

    @Override
    public Vector<Hashtable<String, Object>> getImageSets(String aMergeQueue, String aDevice) throws Exception {
        return MQ_TRPCService.filterImageSets(getImageSets(),aMergeQueue,aDevice);
    }

    @Override
    public Hashtable<String, Object> getMergeQueue(String aMergeQueue) throws Exception {
        // Not cached: each call reaches the delegate.
        return mDelegate.getMergeQueue(aMergeQueue);
    }

    /**
     * @see MQ_IService
     */
    @Override
    public Hashtable<String, String> getPlateType(final String aMergeQueue, final String aDevice) throws Exception {
        // Plate type, drum, device property, CDI, plate frame and plate bound calls all reuse the
        // one shared device context.
        return mDelegate.getPlateType(aMergeQueue,aDevice,getDeviceContext());
    }

    /**
     * @see MQ_IService
     */
    @Override
    public String getPlateTypeAsString(final String aMergeQueue, final String aDevice) throws Exception {
        // Goes through getPlateType, so each call still reaches the delegate.
        return MA_TUtilities.toSpaceSeparatedKeyValuePairs(getPlateType(aMergeQueue,aDevice),true);
    }

    @Override
    public Hashtable<String, String> getDrum(String aMergeQueue, String aDevice) throws Exception {
        return mDelegate.getDrum(aMergeQueue,aDevice,getDeviceContext());
    }

    @Override
    public Hashtable<String, String> getDeviceProperties(final String aDevice) throws Exception {
        return mDelegate.getDeviceProperties(aDevice, getDeviceContext());
    }

    @Override
    public org.w3c.dom.Document getDeviceInformationDocument(String aDevice) throws Exception {
        // Device information is the CDI information of the device, from the same delegate call.
        return getCDIInformation(aDevice);
    }

    @Override
    public org.w3c.dom.Document getCDIInformation(final String aDevice) throws Exception {
        return mDelegate.getCDIInformation(aDevice,getDeviceContext());
    }

    @Override
    public Vector<String> getCDIFile(String aDevice, String aName) throws Exception {
        return mDelegate.getCDIFile(aDevice,aName,getDeviceContext());
    }

    /**
     * @see MQ_IService
     */
    @Override
    public double[] getPlateFrames( final String aMergeQueue, final String aDevice ) throws Exception {
        // Plate frames also need the merging configuration, fetched once and shared by later
        // calls.
        return mDelegate.getPlateFrames(aMergeQueue,aDevice,getDeviceContext(),getMergingConfig());
    }

    /**
     * @see MQ_IService
     */
    @Override
    public double[] getPlateBounds( final String aMergeQueue, final String aDevice ) throws Exception {
        return mDelegate.getPlateBounds(aMergeQueue,aDevice,getDeviceContext());
    }

    /**
     * @see MQ_IService
     */
    @Override
    public Hashtable<String, Hashtable<String, Object>> getImageInformation(Vector<String> aImageIds) throws Exception {
        // not cached, always asks the delegate
        return mDelegate.getImageInformation(aImageIds);
    }

    /**
     * This and the pass-through calls below reach the delegate every time; nothing here is cached.
     */
    @Override
    public int identifyImagingTechnology(String aDeviceName) {
        return mDelegate.identifyImagingTechnology(aDeviceName);
    }

    @Override
    public boolean saveCuttingSpecification(String aName, Vector<String> aLines) throws Exception {
        return mDelegate.saveCuttingSpecification(aName, aLines);
    }

    @Override
    public Vector<String> getCuttingSpecification(String aName) throws Exception {
        return mDelegate.getCuttingSpecification(aName);
    }

    @Override
    public Vector<String> listCuttingSpecifications() throws Exception {
        return mDelegate.listCuttingSpecifications();
    }

    @Override
    public boolean deleteCuttingSpecification(final String aName) throws Exception {
        return mDelegate.deleteCuttingSpecification(aName);
    }

	@Override
	public Hashtable<String, Object> compareVersions() throws Exception {
		return mDelegate.compareVersions();
	}
	
    /**
     * @see MQ_IService
     */
    @Override
    public void addEventListener(final MQ_IEventListener aListener) {
        mDelegate.addEventListener(aListener);
    }

    /**
     * @see MQ_IService
     */
    @Override
    public void removeEventListener(final MQ_IEventListener aListener) {
        mDelegate.removeEventListener(aListener);
    }
    
    /**
     * @see MQ_IService
     */
    @Override
    public void addMergeQueueStateEventListener(final MQ_IStateEventListener aListener) {
        mDelegate.addMergeQueueStateEventListener(aListener);
    }

    /**
     * @see MQ_IService
     */
    @Override
    public void removeMergeQueueStateEventListener(final MQ_IStateEventListener aListener) {
        mDelegate.removeMergeQueueStateEventListener(aListener);
    }
    
    /**
     * Package-private pass-through to the delegate.
     */
    void shutdownFrip2JDFServer() throws Exception {
    	 mDelegate.shutdownFrip2JDFServer();
    }

    /**
     * To share the instance with all usages
     */
    private synchronized MA_TDeviceContext getDeviceContext() throws Exception {
        // Synchronized so that concurrent first calls create only one context.
        if( mDeviceContext == null ) {
            // Built from the delegate's devices proxy; initialize runs once, after the field is
            // set.
            mDeviceContext = new MA_TDeviceContext(mDelegate.getDevicesProxy());
            mDeviceContext.initialize();
        }
        return mDeviceContext;
    }

    /**
     * To share the instance with all usages
     */
    private synchronized Hashtable<String,Object> getMergingConfig() throws Exception {
        // A null answer from the delegate leaves the field null, so the next call fetches again.
        if( mMergingConfig == null ) {
            mMergingConfig = mDelegate.getMergingConfig();
        }
        return mMergingConfig;
    }

    private static Vector<Hashtable<String,Object>> copy( final Vector<Hashtable<String,Object>> aSource ) {
        // A null source gives null, so a null cached value passes through unchanged.
        if( aSource == null ) return null;
        Vector<Hashtable<String,Object>> result = new Vector<>(aSource.size());
        // Each map is copied, but the values in it are the same objects as in the cache.
        for( Hashtable<String,Object> hashtable : aSource )
            result.add(new Hashtable<>(hashtable));
        return result;
    }

    /**
     * Each value vector is copied, while its elements are shared with the cache.
     */
    private static Hashtable<String,Vector<Object>> copy( final Hashtable<String,Vector<Object>> aSource ) {
        if( aSource == null ) return null;
        Hashtable<String,Vector<Object>> result = new Hashtable<>(aSource.size());
        for( Map.Entry<String,Vector<Object>> entry : aSource.entrySet() )
            result.put(entry.getKey(),new Vector<>(entry.getValue()));
        return result;
    }

    /**
     * Has to maintain the following caches:
     * - images for a group (called for each group in the merge queue - uses mImages)
     * - grouping values for the images of a merge queue (called for the merge queue - uses mMergeQueueToGroupingKeyValues)
     * - merge queue listing, with a count of images (called once - uses mMergeQueueListing)
     *
     * Note that all keys in mImages will have a 'MQ' value, which will make it
     * possible to remove them from this hashtable later when events are received.
     */
    private class EventHandler implements MQ_IEventListener {

        @Override
        public void mergeQueueCreated(MQ_TEvent aEvent) {
            // assuming the event will only be fired if the merge queue with this name does not exist
            if( mMergeQueueListing != null ) {
                // The new entry holds only "Name" and "Count" 0; image sets and image caches are
                // left alone, and no "Busy" is set until a state event arrives.
                Hashtable<String, Object> mqMap = new Hashtable<>();
                mqMap.put("Name", aEvent.getMergeQueue().get("Name"));
                mqMap.put("Count", 0);
                mMergeQueueListing.add(mqMap);
            }
        }

        @Override
        public void mergeQueueDeleted(MQ_TEvent aEvent) {

            // has to be done at once even if imageSet hashtable is complicated
            // because it involves more than the mImages cache
            mImageSets = null;

            // This name is used to purge every cache tied to the deleted queue.
            String mqName = (String) aEvent.getMergeQueue().get("Name");

            // handle marking removed the merge queue
            if( mMergeQueueListing != null ) {
                // Only the first listing entry with that name is removed; the loop stops right
                // after removing it.
                for( int i=0; i<mMergeQueueListing.size(); i++ ) {
                    if( mMergeQueueListing.get(i).get("Name").equals(mqName)) {
                        mMergeQueueListing.remove(i);
                        break;
                    }
                }
            }

            // just get rid of the hashtable and let it be rebuilt
            mMergeQueueToGroupingKeyValues.remove(mqName);

            // Get rid of all filtered caches
            Vector<Hashtable<String,Object>> filtersToRemove = new Vector<>();
            // Keys are collected first and removed afterwards, because removing from mImages while
            // iterating its key set would make the iterator throw ConcurrentModificationException.
            for( Hashtable<String,Object> mi : mImages.keySet() ) {
                if( mi.get("MQ").equals(mqName) )
                    filtersToRemove.add(mi);
            }
            for( Hashtable<String,Object> filter : filtersToRemove ) {
                mImages.remove(filter);
            }
        }

        @Override
        public void imagesCreated(MQ_TEvent aEvent) {
            // Shared by every image in this event when the merge queue is fetched for enrichment.
            Hashtable<String,Hashtable<String,Object>> queryParameters = new Hashtable<>();
            for (Hashtable<String, Object> image : aEvent.getImages()) {
                // must update the image sets
                if( mImageSets != null ) {
                    boolean added = false;
                    for (Hashtable<String, Object> imageSet : mImageSets) {
                        // The group built from the image set gets the set's merge queue under
                        // "MQName", the key the image uses for its own queue.
                        Hashtable<String, Object> group = MQ_TUtilities.convertImageSetToGroup(imageSet);
                        group.put("MQName",imageSet.get("MQ")); // missing in the image set
                        if (MQ_TEvent.imageBelongsToGroup(image, group)) {
                            addImageToImageSet(image, imageSet);
                            // imageSets are supposed to be mutually exclusive
                            // (first encountered should be the only impacted one)
                            added = true;
                            break;
                        }
                    }
                    // With no matching set, a new one holding only this image is appended; any
                    // failure sets mImageSets to null for a full refetch.
                    if( !added ) {
                        try {
                            // we have to create a whole new imageSet (throws if one part is missing)
                            Hashtable<String, Object> imageSet = createImageSetFromImage(image);
                            mImageSets.add(imageSet);
                        } catch( Exception e ) {
                            e.printStackTrace();
                            // couldn't add the imageSet, do not fake it
                            // (better have them rebuilt from scratch later)
                            mImageSets = null;
                        }
                    }
                }
                // must increment the count in the merge queue listing
                String mqName = (String) image.get("MQName");
                // A matching entry has its count raised, e.g. 4 to 5; a queue missing from the
                // listing drops the whole listing so the next listMergeQueues refetches it.
                if( mMergeQueueListing != null ) {
                    Hashtable<String,Object> mqMap = getMergeQueueListingElement(mqName);
                    if( mqMap == null )
                        mMergeQueueListing = null;
                    else
                        mqMap.put("Count",((Number) mqMap.get("Count")).intValue()+1 );
                }
                // must add new grouping key values associated with the merge queue
                Hashtable<String,Vector<Object>> gkValues = mMergeQueueToGroupingKeyValues.get(mqName);
                // Only a value list already built for this queue is extended; a null value or one
                // already present is skipped, keeping each list distinct.
                if( gkValues != null ) {
                    for (Map.Entry<String, Vector<Object>> entry : gkValues.entrySet() ) {
                        Object value = image.get(entry.getKey());
                        Vector<Object> set = entry.getValue();
                        if( value != null && !set.contains(value) ) // ok to add if used
                            set.add(value);
                    }
                }
                // must add image to all caches matching its criteria
                try {
                    // The key holds "MQ" plus each grouping key value of the image; a missing
                    // value makes Hashtable.put throw NullPointerException, which lands in the
                    // catch below.
                    Hashtable<String, Object> filter = createImageCacheKeyFromImage(image);
                    Vector<Hashtable<String, Object>> cachedImages = mImages.get(filter);
                    // Only a cache whose key equals this one exactly is updated; groups never
                    // requested stay unbuilt and are fetched complete on first use.
                    if (cachedImages != null) { // only if initialized
                        // must enrich the image with laying data
                        // since it will be missing from image[]
                        mDelegate.enrichImage(image,mDelegate.getMergeQueue((String) image.get("MQName"),queryParameters));
                        cachedImages.add(image);
                    }
                } catch( Exception e ) {
                    e.printStackTrace();
                    // Any failure clears every image cache of every queue, so all of them are
                    // refetched on demand.
                    mImages.clear(); // couldn't add the image, do not fake it
                }
            }
        }

        /**
         * For now, an imageSet can be tagged with a merge queue even if that is useless,
         * and that simplifies the processing here since it is present in the event.
         */
        @Override
        public void imagesDeleted(MQ_TEvent aEvent) {

            // has to be done at once
            mImageSets = null;

            // Image sets were dropped above, so the loop only updates the listing, the grouping
            // values and the image caches.
            for( Hashtable<String,Object> image : aEvent.getImages() ) {

                // must decrement the count in the merge queue listing
                // note that the merge queue name is inside the image, implying
                // there is only one merge queue involved (no need to loop)
                String mqName = (String) image.get("MQName");
                if( mMergeQueueListing != null ) {
                    Hashtable<String,Object> mqMap = getMergeQueueListingElement(mqName);
                    // A matching entry has its count lowered, e.g. 5 to 4; a queue missing from
                    // the listing drops the whole listing, as in imagesCreated.
                    if( mqMap == null )
                        mMergeQueueListing = null;
                    else
                        mqMap.put("Count",((Number) mqMap.get("Count")).intValue()-1 );
                }

                // just get rid of the hashtable and let it be rebuilt
                mMergeQueueToGroupingKeyValues.remove(mqName);

                // must remove image from all caches matching its key
                for (Map.Entry<Hashtable<String, Object>, Vector<Hashtable<String, Object>>> entry : mImages.entrySet()) {
                    // Only caches of the image's queue are searched, matching entries by "Id".
                    Hashtable<String, Object> filter = entry.getKey();
                    if (filter.get("MQ").equals(mqName)) {
                        Vector<Hashtable<String, Object>> cachedImages = entry.getValue();
                        int i = 0;
                        while ((i < cachedImages.size()) && !cachedImages.get(i).get("Id").equals(image.get("Id")))
                            i++; // slow - hopefully small loop
                        if (i < cachedImages.size()) { // image found in this group cache
                            cachedImages.remove(i);
                            // Only the first cache holding the id is changed; the loop then moves
                            // on to the next image.
                            break; // all groups are mutually exclusive
                        }
                    }
                }
            }
        }

        /**
         * Linear search by "Name"; callers check first that mMergeQueueListing is not null.
         */
        private Hashtable<String,Object> getMergeQueueListingElement( String aMergeQueue ) {
            for( Hashtable<String,Object> hashtable : mMergeQueueListing )
                if( hashtable.get("Name").equals(aMergeQueue) )
                    return hashtable;
            return null;
        }

        private void addImageToImageSet( Hashtable<String,Object> anImage, Hashtable<String,Object> anImageSet ) {
            // The cached image set is updated in place: count, surface, earliest due date,
            // distinct customers and file names.
            anImageSet.put("C-Count",((Number)anImageSet.get("C-Count")).intValue()+1);

            Number w = (Number) anImage.get("Width");
            Number h = (Number) anImage.get("Height");
            // Surface is width times height divided by one million; e.g. 2000 by 3000 adds 6.0 to
            // "C-Surface".
            double surface = w.doubleValue()*h.doubleValue()/1000000.0;
            anImageSet.put("C-Surface",((Number)anImageSet.get("C-Surface")).doubleValue()+surface);

            Date due = (Date) anImage.get("DueDate");
            Date mqDue = (Date) anImageSet.get("C-Due");
            // Keeps the earliest due date: an image due before "C-Due", or any dated image when
            // none is set, replaces it.
            if( due != null && (mqDue == null || due.before(mqDue)) )
                anImageSet.put("C-Due",due);

            String customerId = (String) anImage.get("CustomerId");
            // Null or empty customer ids are ignored; others are added once.
            if( (customerId != null) && !customerId.isEmpty() ) {
                Vector<String> mqCustomerIds = (Vector<String>) anImageSet.get("C-Customers");
                if( !mqCustomerIds.contains(customerId) )
                    mqCustomerIds.add(customerId);
            }

            String fileName = (String) anImage.get("FileName");
            Vector<String> mqFileNames = (Vector<String>) anImageSet.get("C-FileNames");
            // File names are appended with no duplicate check, one per added image.
            mqFileNames.add(fileName);
            
        }

        /**
         * Builds a new image set holding only the given image.
         */
        private Hashtable<String,Object> createImageSetFromImage( Hashtable<String,Object> anImage ) throws Exception {
            // Uses the same fields as addImageToImageSet so later images can be merged into it:
            // count 1, surface from width and height, due date only if present.
            Hashtable<String, Object> imageSet = new Hashtable<>();
            imageSet.put("MQ", anImage.get("MQName"));
            imageSet.put("C-Count",1);
            // A missing width or height gives a NullPointerException, which the caller catches and
            // turns into a reset of mImageSets.
            Number w = (Number) anImage.get("Width");
            Number h = (Number) anImage.get("Height");
            double surface = w.doubleValue()*h.doubleValue()/1000000.0;
            imageSet.put("C-Surface",surface);
            Date due = (Date) anImage.get("DueDate");
            if( due != null )
                imageSet.put("C-Due",due);
            Vector<String> mqCustomerIds = new Vector<>();
            String customerId = (String) anImage.get("CustomerId");
            if( (customerId != null) && !customerId.isEmpty() ) {
                mqCustomerIds.add(customerId);
            }
            imageSet.put("C-Customers",mqCustomerIds);
            Vector<String> mqFileNames = new Vector<>();
            String fileName = (String) anImage.get("FileName");
            mqFileNames.add(fileName);
            imageSet.put("C-FileNames",mqFileNames);
            // add primary properties (other ones will be empty)
            for( Hashtable<String,Object> hashtable : getGroupingKeys() ) {
                // A grouping key the image lacks makes Hashtable.put throw NullPointerException,
                // handled by the caller the same way.
                String key = (String) hashtable.get("Name");
                imageSet.put(key,anImage.get(key));
            }
            return imageSet;
        }

        private Hashtable<String,Object> createImageCacheKeyFromImage( Hashtable<String,Object> anImage ) throws Exception {
            Hashtable<String, Object> imageCacheKey = new Hashtable<String, Object>();
            // "MQ" takes the image's "MQName", matching the keys getMergeQueueImages builds for
            // that queue name.
            imageCacheKey.put("MQ", anImage.get("MQName"));
            for (Hashtable<String, Object> hashtable : getGroupingKeys()) {
                String key = (String) hashtable.get("Name");
                imageCacheKey.put(key, anImage.get(key));
            }
            return imageCacheKey;
        }

    }    
    
    /**
     * Keeps the "Busy" flag of cached listing entries in step with merge queue state events, and
     * does nothing when the listing is not cached or the queue is absent from it.
     */
    private class MQStateEventHandler implements MQ_IStateEventListener {
    	/**
    	 * update internal merge queue state (mark it busy)
    	 */
    	@Override
    	public void mergeQueueBusy(MQ_TEvent aEvent) {
    		Hashtable<String, Object> mqState = getMQListingElement((String) aEvent.getMergeQueue().get("Name"));
    		if (mqState != null) {
    			mqState.put("Busy", true);
    		}
    	}
    	
    	/**
    	 * update internal merge queue state (mark it not busy)
    	 */
        @Override
        public void mergeQueueAvailable(MQ_TEvent aEvent) {
        	Hashtable<String, Object> mqState = getMQListingElement((String) aEvent.getMergeQueue().get("Name"));
        	if (mqState != null) {
        		mqState.put("Busy", false);
        	}
        }
        
    	/**
    	 * Same search by "Name" as getMergeQueueListingElement, but returns null when the listing
    	 * is not cached.
    	 */
    	private Hashtable<String,Object> getMQListingElement( String aMergeQueue ) {
    		if( mMergeQueueListing != null ) {
    	            for (int i = 0; i < mMergeQueueListing.size(); i++) {
    	               if (mMergeQueueListing.get(i).get("Name").equals(aMergeQueue)) {
    	                    return mMergeQueueListing.get(i);
    	                }
    	            }
    		}
            return null;
        }
    }

    /**
     * A cache that gets rid of old elements when its size gets over a limit.
     *
     * @param <K> the key type.
     * @param <V> the value type.
     */
    private static class LimitedCache<K,V> extends LinkedHashMap<K,V> {

        /**
         * Maximum number of entries kept.
         */
        private int mLimit;

        /**
         * The map size will be constrained based on a limit defined by the user.
         * When the limit is reached and an element is added, then the oldest gets
         * discarded.
         *
         * @see LinkedHashMap
         */
        public LimitedCache(final int aLimit) {
            // The third argument selects access order, so each get moves an entry to the end and
            // the eldest is the least recently used, not the first inserted.
            super(16, 0.75f, true);
            mLimit = aLimit;
        }

        /**
         * @see LinkedHashMap
         */
        @Override
        protected boolean removeEldestEntry( final Map.Entry<K,V> aElement ) {
            // LinkedHashMap calls this after each insertion; e.g. with a limit of 50, the 51st
            // distinct key raises the size to 51, so the least recently used entry is removed.
            return size() > mLimit;
        }

    }

}
