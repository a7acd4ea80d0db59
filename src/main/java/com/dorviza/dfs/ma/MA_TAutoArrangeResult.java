package com.dorviza.dfs.ma;

/**
 * Result of an auto arrange job
 */
public final class MA_TAutoArrangeResult
{
	private final double mFillRate;
	private final MA_TImage[] mImages;

	/**
	 * Constructs a new <code>MA_TAutoArrangeResult</code>
	 * 
	 * @param fillRate fill rate of the final result
	 * @param images the images that make up the result
	 */
	public MA_TAutoArrangeResult(double fillRate, MA_TImage[] images)
	{
		mFillRate = fillRate;
		// Copying the array keeps later changes to the caller's array out of this result. A null
		// array throws NullPointerException here.
		mImages = images.clone();
	}

	/**
	 * Returns the fill rate of the final result
	 * 
	 * @return fill rate
	 */
	public double getFillRate()
	{
		return mFillRate;
	}

	/**
	 * Returns a clone of the images that make up the result
	 */
	public MA_TImage[] getImages()
	{
		return mImages.clone();
	}

	/**
	 * Returns whether or not this result contains any forced out images that are positioned
	 */
	public boolean containsPositionedForceOutImages()
	{
		// An empty result returns false. A null entry in the array would throw here.
		for (MA_TImage img : mImages)
		{
			if (img.isForceOut() && img.isPositioned())
			{
				return true;
			}
		}

		return false;
	}
}
