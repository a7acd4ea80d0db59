package com.dorviza.dfs.ma;

/**
 * Result of a manual arrange job
 */
public final class MA_TManualArrangeResult
{
	private final MA_TImage[] mImages;

	/**
	 * Constructs a new <code>MA_TManualArrangeResult</code>
	 * 
	 * @param images the images that make up the result
	 */
	public MA_TManualArrangeResult(MA_TImage[] images)
	{
		// Copying guards against later changes to the caller's array. The image objects themselves
		// are shared.
		mImages = images.clone();
	}

	/**
	 * Returns a clone of the images that make up the result
	 */
	public MA_TImage[] getImages()
	{
		return mImages.clone();
	}
}
