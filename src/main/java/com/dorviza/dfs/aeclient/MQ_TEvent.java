package com.dorviza.dfs.aeclient;

import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Represents a Merge Queue event.
 * 
 */
public final class MQ_TEvent extends EventObject
{
	/**
	 * Get the eventID for when a merge queue was created.
	 */
	public static final int MERGE_QUEUE_CREATED = 0;
	
	/**
	 * Get the eventID for when a merge queue was deleted.
	 */
	public static final int MERGE_QUEUE_DELETED = 1;
	
	/**
	 * Get the eventID for when images were created.
	 */
	public static final int IMAGES_CREATED = 2;
	
	/**
	 * Get the eventID for when images were deleted.
	 */
	public static final int IMAGES_DELETED = 3;

	/**
	 * Get the eventID for when merge queue becomes not available.
	 */
	public static final int MERGE_QUEUE_BUSY = 4;
	
	/**
	 * Get the eventID for when merge queue becomes available.
	 */
	public static final int MERGE_QUEUE_AVAILABLE = 5;
	
	/**
	 * The eventID.
	 */
	private final int mID;

	/**
	 * The mergequeue.
	 */
	private final Hashtable<String, Object> mMergeQueue;
	
	/**
	 * The images in the mergequeue.
	 */
	private final Vector<Hashtable<String, Object>> mImages;

	/**
	 * Creates a new Merge Queue event for the given source merge queue where the
	 * event presents a change in that merge queue.
	 * @param iSource The source of the event.
	 * @param iID Its eventID.
	 * @param iMergeQueue The merge queue that was modified in some way.
	 */
	public MQ_TEvent(Object iSource, int iID, Hashtable<String, Object> iMergeQueue)
	{
		// Images stay null, so the filtering getImages overloads can only be used on events built
		// with an image vector.
		this(iSource, iID, iMergeQueue, null);
	}
	
	/**
	 * Creates a new Image event for the given set of Images where the
	 * event presents a change in that Image.
	 * @param iSource The source of the event.
	 * @param iID Its eventID.
	 * @param iImages The images that were modified in some way.
	 */
	public MQ_TEvent(Object iSource, int iID, Vector<Hashtable<String, Object>> iImages)
	{
		// The merge queue stays null, so getMergeQueue returns null for image-only events.
		this(iSource, iID, null, iImages);
	}

	/**
	 * Creates a new Merge Queue event for the given source merge queue where the
	 * event presents a change in that merge queue.
	 * @param iSource The source of the event.
	 * @param iID Its eventID.
	 * @param iMergeQueue The merge queue that was modified in some way.
	 * @param iImages
	 */
	public MQ_TEvent(Object iSource, int iID, Hashtable<String, Object> iMergeQueue, Vector<Hashtable<String, Object>> iImages)
	{
		super(iSource);

		// The event keeps the caller's table and vector, not copies, so later changes to them show
		// through the getters.
		mID = iID;
		mMergeQueue = iMergeQueue;
		mImages = iImages;
	}

	/**
	 * Gets the eventID.
	 * 
	 * @return The eventID.
	 */
	public int getID()
	{
		return mID;
	}

	/**
	 * Gets the source Merge Queue.
	 * 
	 * @return The source Merge Queue.
	 */
	public Hashtable<String, Object> getMergeQueue()
	{
		return mMergeQueue;
	}
		
	/**
	 * Gets the source Images.
	 * 
	 * @return The source Images.
	 */
	public Vector<Hashtable<String, Object>> getImages()
	{
		return mImages;
	}

	/**
	 * Gets the Images for this event that belong to the given imageset.
	 * 
	 * @param iImageSet The image set to get the images for.
	 * 
	 * @return The Images for this event that belong to the given imageset.
	 */
	public Vector<Hashtable<String, Object>> getImages(Hashtable<String, Object> iImageSet)
	{
		// Image sets name their queue under "MQ", while images carry it under "MQName". The
		// conversion drops "MQ" and the "C-" fields so that they are not matched against image
		// fields.
		return getImages((String)iImageSet.get("MQ"), MQ_TUtilities.convertImageSetToGroup(iImageSet));
	}
	
	/**
	 * Gets the Images for this event that belong to the given image group.
	 * 
	 * @param iMergeQueueName The mergequeue to get the images from.
	 * @param iImageGroup The Image group to get the images for.
	 * 
	 * @return The Images for this event that belong to the given Image group.
	 */
	public Vector<Hashtable<String, Object>> getImages(String iMergeQueueName, Hashtable<String, Object> iImageGroup)
	{
		// Sized to all images, since the matches can never exceed them.
		Vector<Hashtable<String, Object>> result = new Vector<Hashtable<String, Object>>(mImages.size());
		Hashtable<String, Object> group;
		
		for (Hashtable<String, Object> image : mImages)
		{
			group = image;
			// iMergeQueueName must not be null. Images without an "MQName" entry never match.
			if (iMergeQueueName.equals(group.get("MQName")))
			{
				if (imageBelongsToGroup(image, iImageGroup))
				{
					result.add(image);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the Images for this event that belong to the given mergequeue.
	 * 
	 * @param iMergeQueueName The mergequeue to get the images from.
	 * 
	 * @return The Images for this event that belong to the given mergequeue.
	 */
	public Vector<Hashtable<String, Object>> getImages(String iMergeQueueName)
	{
		// An empty group matches every image, so this returns all images of the named queue.
		return getImages(iMergeQueueName, new Hashtable<String, Object>());
	}
	
	/**
	 * Determines if the given image belongs to the given image group.
	 * 
	 * @param iImage The image to test.
	 * @param iGroup The image group in which to test for the image.
	 * 
	 * @return A value which is true if, and only if, the given image belongs to the given image group.
	 */
	public static boolean imageBelongsToGroup(Hashtable<String, Object> iImage, Hashtable<String, Object> iGroup)
	{
		// Starts true so that an empty group matches any image.
		boolean result = true;
		Object this_object;
		
		for (Map.Entry<String, Object> entry : iGroup.entrySet())
		{
			// A key missing from the image gives null, which never equals a group value. For
			// example, group {Device=A} matches {Device=A, Res=2400} but not {Res=2400}.
			this_object = iImage.get(entry.getKey());
			if (!entry.getValue().equals(this_object))
			{
				result = false;
				break;
			}
		}
		
		return result;
	}
}
