/*
 * Makes every server call through rpc, which sends it over one BGM_TClient to the server named
 * sServerName on the host. Events come through one EB_TListener whose filter passes only merge
 * queue events, and HandleEvent dispatches them. close clears the client and the listener, and
 * after that every call fails in rpc. The service uses at most one merge queue at a time, tracked
 * in mCurrentMergeQueue. The device methods never call the server: they look the device up by name
 * in the caller's MA_TDeviceContext and read from that. Most query methods cast the server's
 * answer straight to the expected Vector or Hashtable type.
 */
package com.dorviza.dfs.aeclient.impl;

import com.dorviza.dfs.aeclient.MQ_IEventListener;
import com.dorviza.dfs.aeclient.MQ_IStateEventListener;
import com.dorviza.dfs.aeclient.MQ_TEvent;
import com.dorviza.dfs.ma.MA_EImagingTechnology;
import com.dorviza.dfs.ma.MA_TDeviceContext;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.UUID;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * The merge queue service over BGM: each call is a request (PL_IIF.sMQSvc*) to the merge queue
 * plug-in of the Frip2JDF server on the given host; the device information is read through the
 * device context the caller passes. The plug-in's events (Type PL_IIF.sMQEventType) come through
 * the EventBroker of that host and go to the cache handlers first, then to the listeners.
 */
public class MQ_TRPCService implements EB_IHandler
{
	/**
	 * Given to BGM_TClient with the host, so every RPC goes to this server name.
	 */
	public static final String sServerName = "Frip2JDF";

	/**
	 * Shared by every instance: log writes to it at debug level, the constructor logs a listener
	 * failure, and HandleEvent logs listener failures.
	 */
	private static final Logger sLogger = Logger.getLogger(MQ_TRPCService.class);

	/**
	 * Kept only to build a new DEV_TProxy in getDevicesProxy.
	 */
	private final String mHost;
	/**
	 * Sent with every start and stop using call, so both calls name the same client.
	 */
	private final String mClientId;
	/**
	 * Set to null by close; rpc and isClosed both read that as the closed state.
	 */
	private BGM_TClient mClient;
	private EB_TListener mEvents;
	/**
	 * Name of the queue in use. It is set only after the server answered TRUE to a start call, and
	 * cleared by a stop, a release of all queues, or a switch to another queue.
	 */
	private String mCurrentMergeQueue;
	/**
	 * Kept apart from mListeners: HandleEvent puts it in front of the listeners for each event,
	 * and removeEventListener cannot remove it.
	 */
	private MQ_IEventListener mCacheUpdateHandler;
	private MQ_IStateEventListener mStateCacheUpdateHandler;
	private final List<MQ_IEventListener> mListeners = new ArrayList<>();
	private final List<MQ_IStateEventListener> mStateListeners = new ArrayList<>();

	/**
	 * @param aHost the host of the Frip2JDF server (its BGMD)
	 * @param aClientId the client program, null for a generated one
	 */
	public MQ_TRPCService(final String aHost, final String aClientId) throws Exception
	{
		mHost = aHost;
		// With no id given, each instance gets its own, for example "aeclient-" followed by a
		// random UUID.
		mClientId = aClientId != null ? aClientId : "aeclient-" + UUID.randomUUID();
		// Created outside the try, so a failure to create the client ends the constructor with an
		// exception. A failure while setting up events is only logged.
		mClient = new BGM_TClient(aHost, sServerName);
		try
		{
			mEvents = new EB_TListener(aHost);
			// Events pass through the filter below and then reach HandleEvent on this object.
			mEvents.SetHandler(this);
			Hashtable<String, String> filter = new Hashtable<>();
			filter.put(PL_IIF.sTypeKey, PL_IIF.sMQEventType);
			mEvents.AddFilter(filter);
		}
		catch (Exception e)
		{
			// the service answers without events
			sLogger.error("No events from the EventBroker on " + aHost, e);
		}
	}

	static void log(final String aMessage)
	{
		sLogger.debug(aMessage);
	}

	private Object rpc(final String aMethod, final Object... aParameters) throws Exception
	{
		// Reading null here means close has run, so each later call fails before it reaches the
		// server.
		if (mClient == null)
			throw new Exception("The merge queue service is closed");
		Object result = mClient.RPC(60000, aMethod, aParameters);
		// a null answer arrives as the BG_TAnyNull marker
		return result instanceof BG_TAnyNull ? null : result;
	}

	public void setCacheUpdateHandler(final MQ_IEventListener aHandler)
	{
		mCacheUpdateHandler = aHandler;
	}

	public void setStateCacheUpdateHandler(final MQ_IStateEventListener aHandler)
	{
		mStateCacheUpdateHandler = aHandler;
	}

	/**
	 * Both fields are checked before use, so calling close a second time does nothing more.
	 */
	public synchronized void close()
	{
		if (mEvents != null)
			mEvents.Stop();
		if (mClient != null)
			mClient.CancelConnection();
		mEvents = null;
		mClient = null;
	}

	public synchronized boolean isClosed()
	{
		return mClient == null;
	}

	@SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Object>> listMergeQueues() throws Exception
	{
		return (Vector<Hashtable<String, Object>>) rpc(PL_IIF.sMQSvcList);
	}

	/**
	 * Uses one merge queue at a time: the one used before is given back first.
	 */
	public boolean startUsingMergeQueue(final String aMergeQueue) throws Exception
	{
		// For example, with "A" in use, a call for "B" first sends a stop for "A" and then a start
		// for "B". A repeated call for "A" sends only the start again.
		if (mCurrentMergeQueue != null && !mCurrentMergeQueue.equals(aMergeQueue))
			stopUsingCurrentMergeQueue();
		// Only an answer equal to Boolean.TRUE counts. A null or any other answer gives false and
		// leaves mCurrentMergeQueue as the earlier steps left it, which is null after a switch.
		boolean using = Boolean.TRUE.equals(rpc(PL_IIF.sMQSvcStartUsing, aMergeQueue, mClientId));
		if (using)
			mCurrentMergeQueue = aMergeQueue;
		return using;
	}

	public void stopUsingCurrentMergeQueue() throws Exception
	{
		if (mCurrentMergeQueue != null)
			rpc(PL_IIF.sMQSvcStopUsing, mCurrentMergeQueue, mClientId);
		// Reached only when the stop call did not throw, so a failed stop leaves the name set.
		mCurrentMergeQueue = null;
	}

	void shutdownFrip2JDFServer() throws Exception
	{
		rpc(PL_IIF.sMQSvcReleaseAll);
		// The name is dropped without a stop call, because the release above covers every queue.
		mCurrentMergeQueue = null;
	}

	public Hashtable<String, Object> getMergeQueue(final String aMergeQueue) throws Exception
	{
		// The table is new on each call, so this overload always asks the server.
		return getMergeQueue(aMergeQueue, new Hashtable<String, Hashtable<String, Object>>());
	}

	/**
	 * @param aDetails queues already fetched for one caller, by name
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getMergeQueue(final String aMergeQueue, final Hashtable<String, Hashtable<String, Object>> aDetails) throws Exception
	{
		// aDetails serves as a cache for one caller. The first lookup of a name sends sMQSvcGet
		// and stores the answer, and later lookups return the stored table. A null answer is not
		// stored, so the next lookup asks again.
		Hashtable<String, Object> mergeQueue = aDetails.get(aMergeQueue);
		if (mergeQueue == null)
		{
			mergeQueue = (Hashtable<String, Object>) rpc(PL_IIF.sMQSvcGet, aMergeQueue);
			if (mergeQueue != null)
				aDetails.put(aMergeQueue, mergeQueue);
		}
		return mergeQueue;
	}

	/**
	 * The queue's laying data that the images of the listing lack (its rotation and plate type).
	 */
	public void enrichImage(final Hashtable<String, Object> anImage, final Hashtable<String, Object> aMergeQueue)
	{
		// Values already in the image are kept. For example, an image that has Rotation, on a
		// queue with both PlateType and Rotation, gets only PlateType.
		for (String key : new String[] { "PlateType", "Rotation" })
			if (aMergeQueue.get(key) != null && !anImage.containsKey(key))
				anImage.put(key, aMergeQueue.get(key));
	}

	@SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Object>> getMergeQueueImages(final String aMergeQueue, final Hashtable<String, Object> aGroup,
		final Hashtable<String, Hashtable<String, Object>> aDetails) throws Exception
	{
		// The images are fetched first and the queue details second, through aDetails, so several
		// calls that share one aDetails fetch each queue's details once.
		Vector<Hashtable<String, Object>> images = (Vector<Hashtable<String, Object>>) rpc(PL_IIF.sMQSvcImages, aMergeQueue, aGroup);
		Hashtable<String, Object> mergeQueue = getMergeQueue(aMergeQueue, aDetails);
		for (Hashtable<String, Object> image : images)
			enrichImage(image, mergeQueue);
		return images;
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Hashtable<String, Object>> getImageInformation(final Vector<String> aImageIds) throws Exception
	{
		return (Hashtable<String, Hashtable<String, Object>>) rpc(PL_IIF.sMQSvcImageInfo, aImageIds);
	}

	/**
	 * The previews arrive as PNG data; the observer hears of each one as it is made.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Image> getImagePreviews(final Vector<String> aImageIds, final Observer aCallback) throws Exception
	{
		Hashtable<String, Image> result = new Hashtable<>();
		// An empty id list returns an empty table without a server call.
		if (aImageIds.isEmpty())
			return result;
		Hashtable<String, byte[]> previews = (Hashtable<String, byte[]>) rpc(PL_IIF.sMQSvcPreviews, aImageIds);
		for (Map.Entry<String, byte[]> entry : previews.entrySet())
		{
			Image image = Toolkit.getDefaultToolkit().createImage(entry.getValue());
			result.put(entry.getKey(), image);
			if (aCallback != null)
			{
				// The observer is called on the caller's thread, once per preview and before this
				// method returns. It gets a null Observable and a table with ImageId and Preview.
				Hashtable<String, Object> update = new Hashtable<>();
				update.put("ImageId", entry.getKey());
				update.put("Preview", image);
				aCallback.update(null, update);
			}
		}
		return result;
	}

	public void submitMergeResult(final String aMergeQueue, final Document aDocument, final Hashtable<String, Object> aConfiguration,
		final String aUser, final MA_TDeviceContext aDeviceContext) throws Exception
	{
		StringWriter xml = new StringWriter();
		// Turns the DOM into XML text with a default Transformer, because the server call takes
		// the XML as a string.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(aDocument), new StreamResult(xml));
		// A null user is sent as an empty string.
		rpc(PL_IIF.sMQSvcSubmit, aMergeQueue, xml.toString(), aConfiguration, aUser != null ? aUser : "");
	}

	@SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Object>> getGroupingKeys() throws Exception
	{
		return (Vector<Hashtable<String, Object>>) rpc(PL_IIF.sMQSvcGroupingKeys);
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Vector<Object>> getGroupingKeyValues(final String aMergeQueue) throws Exception
	{
		return (Hashtable<String, Vector<Object>>) rpc(PL_IIF.sMQSvcGroupingKeyValues, aMergeQueue);
	}

	@SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Object>> getImageSets() throws Exception
	{
		return (Vector<Hashtable<String, Object>>) rpc(PL_IIF.sMQSvcImageSets);
	}

	/**
	 * Copies of the image sets of the queue (all when null) whose device is the given one (any
	 * when null).
	 */
	static Vector<Hashtable<String, Object>> filterImageSets(final Vector<Hashtable<String, Object>> anImageSets, final String aMergeQueue,
		final String aDevice)
	{
		Vector<Hashtable<String, Object>> result = new Vector<>();
		// Keeps a set when it matches both filters by its "MQ" and "Device" entries, and copies it
		// into a new Hashtable, so the caller can change the result without changing the input
		// tables.
		for (Hashtable<String, Object> imageSet : anImageSets)
			if ((aMergeQueue == null || aMergeQueue.equals(imageSet.get("MQ"))) && (aDevice == null || aDevice.equals(imageSet.get("Device"))))
				result.add(new Hashtable<>(imageSet));
		return result;
	}

	/**
	 * The devices and drums of the frames configured for the queue; a frame for any device
	 * stands for each device of the context, a frame for any drum for the device's drum.
	 */
	@SuppressWarnings("unchecked")
	public MQ_TTargets getMergeQueueTargets(final String aMergeQueue, final MA_TDeviceContext aDeviceContext) throws Exception
	{
		MQ_TTargets targets = new MQ_TTargets(aMergeQueue);
		// Each target is checked against each device of the context. For example, a target with an
		// empty Device and an empty Drum, in a context with devices D1 and D2, adds D1 with D1's
		// drum NAME and D2 with D2's drum NAME. A target that names D1 adds only D1.
		for (Hashtable<String, Object> target : (Vector<Hashtable<String, Object>>) rpc(PL_IIF.sMQSvcTargets, aMergeQueue))
		{
			String deviceName = (String) target.get("Device");
			for (DEV_TDevice device : aDeviceContext.getCdiDevices())
			{
				if (deviceName.isEmpty() || MA_TDeviceContext.isEqualDevice(deviceName, device))
				{
					String drum = (String) target.get("Drum");
					targets.addTarget(device, drum.isEmpty() ? aDeviceContext.getDrum(device).get("NAME") : drum);
				}
			}
		}
		return targets;
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getMergingConfig() throws Exception
	{
		return (Hashtable<String, Object>) rpc(PL_IIF.sMQSvcMergingConfig);
	}

	public DEV_TProxy getDevicesProxy()
	{
		// Builds a new proxy for the same host on each call.
		return new DEV_TProxy(mHost);
	}

	private static DEV_TDevice device(final String aDevice, final MA_TDeviceContext aDeviceContext) throws Exception
	{
		// Turns an unknown name into an exception that names the device, so each device method
		// below fails in the same way instead of going on with null.
		DEV_TDevice device = aDeviceContext.getDevice(aDevice);
		if (device == null)
			throw new Exception("No device " + aDevice);
		return device;
	}

	public Hashtable<String, String> getPlateType(final String aMergeQueue, final String aDevice, final MA_TDeviceContext aDeviceContext)
		throws Exception
	{
		// The queue's PlateType comes from getMergeQueue without a cache, so each call asks the
		// server for the queue. A null map from the context stays null, and any other map is
		// copied into a Hashtable.
		Map<String, String> plateType = aDeviceContext.getPlateType(device(aDevice, aDeviceContext),
			(String) getMergeQueue(aMergeQueue).get("PlateType"));
		return plateType != null ? new Hashtable<>(plateType) : null;
	}

	public Hashtable<String, String> getDrum(final String aMergeQueue, final String aDevice, final MA_TDeviceContext aDeviceContext) throws Exception
	{
		return aDeviceContext.getDrum(device(aDevice, aDeviceContext));
	}

	public Hashtable<String, String> getDeviceProperties(final String aDevice, final MA_TDeviceContext aDeviceContext) throws Exception
	{
		return aDeviceContext.getConf(device(aDevice, aDeviceContext));
	}

	public Document getCDIInformation(final String aDevice, final MA_TDeviceContext aDeviceContext) throws Exception
	{
		return aDeviceContext.createCDIInformationDocument(device(aDevice, aDeviceContext));
	}

	public Vector<String> getCDIFile(final String aDevice, final String aName, final MA_TDeviceContext aDeviceContext) throws Exception
	{
		return aDeviceContext.getCDIFile(device(aDevice, aDeviceContext), aName);
	}

	/**
	 * The frame configured (Frames of the merging config) for the device's drum: {top, left,
	 * bottom, right}.
	 */
	public double[] getPlateFrames(final String aMergeQueue, final String aDevice, final MA_TDeviceContext aDeviceContext,
		final Hashtable<String, Object> aMergingConfig) throws Exception
	{
		DEV_TDevice device = device(aDevice, aDeviceContext);
		// A merging config without a Frames entry is passed on as an empty Vector.
		List<?> frames = (List<?>) aMergingConfig.get("Frames");
		return MA_TDeviceContext.getPlateFrames(device, aDeviceContext.getDrum(device).get("NAME"),
			frames != null ? frames : new Vector<Object>());
	}

	/**
	 * The bounds need the device's plate topology, which the device context does not give.
	 */
	public double[] getPlateBounds(final String aMergeQueue, final String aDevice, final MA_TDeviceContext aDeviceContext) throws Exception
	{
		// Every call throws, whatever the arguments.
		throw new Exception("Undefined plate topology for device " + aDevice);
	}

	/**
	 * The ordinal of the imaging technology with that option name, -1 for none.
	 */
	public int identifyImagingTechnology(final String aName)
	{
		// Compares each technology's toString with the name, ignoring case, and returns the first
		// match. A name that matches none gives -1.
		for (MA_EImagingTechnology technology : MA_EImagingTechnology.values())
			if (technology.toString().equalsIgnoreCase(aName))
				return technology.ordinal();
		return -1;
	}

	public boolean saveCuttingSpecification(final String aName, final Vector<String> aLines) throws Exception
	{
		return Boolean.TRUE.equals(rpc(PL_IIF.sMQSvcCutSpecSave, aName, aLines));
	}

	@SuppressWarnings("unchecked")
	public Vector<String> getCuttingSpecification(final String aName) throws Exception
	{
		return (Vector<String>) rpc(PL_IIF.sMQSvcCutSpecGet, aName);
	}

	@SuppressWarnings("unchecked")
	public Vector<String> listCuttingSpecifications() throws Exception
	{
		return (Vector<String>) rpc(PL_IIF.sMQSvcCutSpecList);
	}

	public boolean deleteCuttingSpecification(final String aName) throws Exception
	{
		return Boolean.TRUE.equals(rpc(PL_IIF.sMQSvcCutSpecDelete, aName));
	}

	/**
	 * Result "Match" when the server runs the client's version and build.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> compareVersions() throws Exception
	{
		// ClientVersion and ClientBuildNumber are put in first, so the Result line can read them
		// back from the table.
		Hashtable<String, Object> server = (Hashtable<String, Object>) rpc(PL_IIF.sMQSvcVersion);
		Hashtable<String, Object> result = new Hashtable<>();
		result.put("ClientVersion", BG_TBuildInfo.GetMajorVersion());
		result.put("ClientBuildNumber", BG_TBuildInfo.GetBuildNumber());
		result.put("ServerVersion", server.get("Version"));
		result.put("ServerBuildNumber", server.get("BuildNumber"));
		// "Match" needs both the version and the build number to be equal under equals. Any
		// difference gives "Mismatch".
		result.put("Result", result.get("ClientVersion").equals(server.get("Version"))
			&& result.get("ClientBuildNumber").equals(server.get("BuildNumber")) ? "Match" : "Mismatch");
		return result;
	}

	/**
	 * These four methods take the same lock that HandleEvent holds while it copies the lists.
	 */
	public synchronized void addEventListener(final MQ_IEventListener aListener)
	{
		mListeners.add(aListener);
	}

	public synchronized void removeEventListener(final MQ_IEventListener aListener)
	{
		mListeners.remove(aListener);
	}

	public synchronized void addMergeQueueStateEventListener(final MQ_IStateEventListener aListener)
	{
		mStateListeners.add(aListener);
	}

	public synchronized void removeMergeQueueStateEventListener(final MQ_IStateEventListener aListener)
	{
		mStateListeners.remove(aListener);
	}

	/**
	 * An event of the merge queue plug-in, as an MQ_TEvent to the cache handler and then to the
	 * listeners.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void HandleEvent(final Hashtable anEvent)
	{
		String operation = (String) anEvent.get(PL_IIF.sOpKey);
		// Gets a Name only when the event carries a merge queue id, because a Hashtable does not
		// accept null values.
		Hashtable<String, Object> mergeQueue = new Hashtable<>();
		if (anEvent.get(PL_IIF.sMQId) != null)
			mergeQueue.put("Name", anEvent.get(PL_IIF.sMQId));
		Vector<Hashtable<String, Object>> images = (Vector<Hashtable<String, Object>>) anEvent.get("Images");
		List<MQ_IEventListener> listeners;
		List<MQ_IStateEventListener> stateListeners;
		// The lists are copied under the lock, so listeners can be added or removed while an event
		// is being handled. The callbacks run on the copies, outside the lock.
		synchronized (this)
		{
			listeners = new ArrayList<>(mListeners);
			stateListeners = new ArrayList<>(mStateListeners);
		}
		// Put at index 0 of the copy, so the cache handlers see each event before every listener.
		if (mCacheUpdateHandler != null)
			listeners.add(0, mCacheUpdateHandler);
		if (mStateCacheUpdateHandler != null)
			stateListeners.add(0, mStateCacheUpdateHandler);
		try
		{
			// Entry events go to the image listeners and merging events to the state listeners.
			// Any other operation reaches nobody.
			if (PL_IIF.sMQEntryCreated.equals(operation))
			{
				MQ_TEvent event = new MQ_TEvent(this, MQ_TEvent.IMAGES_CREATED, mergeQueue, images);
				for (MQ_IEventListener listener : listeners)
					listener.imagesCreated(event);
			}
			else if (PL_IIF.sMQEntryDeleted.equals(operation))
			{
				MQ_TEvent event = new MQ_TEvent(this, MQ_TEvent.IMAGES_DELETED, mergeQueue, images);
				for (MQ_IEventListener listener : listeners)
					listener.imagesDeleted(event);
			}
			else if (PL_IIF.sMQMergingStarted.equals(operation))
			{
				MQ_TEvent event = new MQ_TEvent(this, MQ_TEvent.MERGE_QUEUE_BUSY, mergeQueue);
				for (MQ_IStateEventListener listener : stateListeners)
					listener.mergeQueueBusy(event);
			}
			else if (PL_IIF.sMQMergingStopped.equals(operation))
			{
				MQ_TEvent event = new MQ_TEvent(this, MQ_TEvent.MERGE_QUEUE_AVAILABLE, mergeQueue);
				for (MQ_IStateEventListener listener : stateListeners)
					listener.mergeQueueAvailable(event);
			}
		}
		catch (Exception e)
		{
			// An exception from one listener skips the remaining listeners for this event. It is
			// logged and does not reach the EventBroker.
			sLogger.error("Problem handling " + anEvent, e);
		}
	}
}
