package com.dorviza.dfs.ma;

/**
 * Stores the measurements around the actual image for an image (left, right, top, bottom)
 */
public final class MA_TFrame
{
	public static final String ROTATE_DIRECTION_CW = "cw";
	public static final String ROTATE_DIRECTION_CCW = "ccw";

	private final double mTop;
	private final double mLeft;
	private final double mBottom;
	private final double mRight;
	private final boolean mExposeRight;

	/**
	 * Constructs a new <code>MA_TFrame</code>
	 * 
	 * @param top the frame measurement top
	 * @param left the frame measurement left
	 * @param bottom the frame measurement bottom
	 * @param right the frame measurement right
	 */
	public MA_TFrame(double top, double left, double bottom, double right)
	{
		this(top, left, bottom, right, false);
	}

	/**
	 * Constructs a new <code>MA_TFrame</code>
	 * 
	 * @param top the frame measurement top
	 * @param left the frame measurement left
	 * @param bottom the frame measurement bottom
	 * @param right the frame measurement right
	 * @param exposeRight whether or not the right side of the image is (partially) exposed
	 */
	public MA_TFrame(double top, double left, double bottom, double right, boolean exposeRight)
	{
		mTop = top;
		mLeft = left;
		mBottom = bottom;
		mRight = right;
		mExposeRight = exposeRight;
	}

	/**
	 * Returns the top frame measurement
	 */
	public double getTop()
	{
		return mTop;
	}

	/**
	 * Returns the left frame measurement
	 */
	public double getLeft()
	{
		return mLeft;
	}

	/**
	 * Returns the bottom frame measurement
	 */
	public double getBottom()
	{
		return mBottom;
	}

	/**
	 * Returns the right frame measurement
	 */
	public double getRight()
	{
		return mRight;
	}

	/**
	 * Returns the widest of the four sides. For example, top 1, left 4, bottom 2 and right 3 give
	 * 4.
	 */
	public double getMaxSide()
	{
		return Math.max(Math.max(mTop, mBottom), Math.max(mLeft, mRight));
	}

	/**
	 * Returns whether or not the right side of the image is (partially) exposed
	 */
	public boolean isExposeRight()
	{
		return mExposeRight;
	}

	/**
	 * Returns the total area of the frame
	 * 
	 * @param clipWidth width of the clip
	 * @param clipHeight height of the clip
	 * @return area of the frame
	 */
	public double getArea(double clipWidth, double clipHeight)
	{
		// The left and right strips span the full clip height. The top and bottom strips span only
		// the width between them, so each corner is counted once. For example, a 10 x 20 clip with
		// all sides 1 gives 1*20 + 1*20 + 1*8 + 1*8 = 56.
		final double d1 = clipWidth - getLeft() - getRight();
		final double d2 = clipHeight;
		return getLeft() * d2 + getRight() * d2 + getBottom() * d1 + getTop() * d1;
	}

	public MA_TFrame max(MA_TFrame otherFrame)
	{
		final double top = Math.max(mTop, otherFrame.getTop());
		final double left = Math.max(mLeft, otherFrame.getLeft());
		final double bottom = Math.max(mBottom, otherFrame.getBottom());
		final double right = Math.max(mRight, otherFrame.getRight());
		// The exposeRight flag is not carried over and is always false here, as it also is in
		// rotate and add.
		return new MA_TFrame(top, left, bottom, right);
	}

	public MA_TFrame rotate(String direction)
	{
		if (ROTATE_DIRECTION_CCW.equalsIgnoreCase(direction))
		{
			// Counter-clockwise: the new top is the old right, the new left is the old top, the
			// new bottom is the old left and the new right is the old bottom.
			return new MA_TFrame(mRight, mTop, mLeft, mBottom);
		}
		else
		{
			// Any direction other than "ccw" (case ignored), including null, is treated as
			// clockwise. The new top is the old left, the new left is the old bottom, the new
			// bottom is the old right and the new right is the old top.
			return new MA_TFrame(mLeft, mBottom, mRight, mTop);
		}
	}

	public MA_TFrame add(MA_TFrame otherFrame)
	{
		final double top = mTop + otherFrame.getTop();
		final double left = mLeft + otherFrame.getLeft();
		final double bottom = mBottom + otherFrame.getBottom();
		final double right = mRight + otherFrame.getRight();

		return new MA_TFrame(top, left, bottom, right);
	}

	public boolean isZero()
	{
		// Exact comparison: -0.0 counts as zero, NaN does not.
		return mTop == 0 && mLeft == 0 && mBottom == 0 && mRight == 0;
	}

	public static MA_TFrame getFrame(double allSides)
	{
		return new MA_TFrame(allSides, allSides, allSides, allSides);
	}

	@Override
	public String toString()
	{
		return "[t:" + mTop + "; l:" + mLeft + "; b:" + mBottom + "; r:" + mRight + "]";
	}
}
