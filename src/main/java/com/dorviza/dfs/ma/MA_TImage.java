/*
 * Describes one image for a plate as an immutable value whose arrays are copied on the way in and
 * never handed out. Its extent is position plus frame plus clip size, with clip width and height
 * swapped only when rotate is exactly 90, and the overlap and bounds checks build on that extent
 * with a 0.0001 tolerance. Changed copies come from withPosition and withFrame through a private
 * copying constructor.
 */
package com.dorviza.dfs.ma;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * An image that either is to be placed in a plate or has been placed in a plate
 */
public final class MA_TImage
{
	private final String mFileName;
	private final double[] mPosition;
	private final int mRotate;
	private final boolean mAllowRotate;
	private final boolean mTestStrip;
	private final double[] mClip;
	private final MA_TFrame mFrame;
	private final String mLabel;
	private final double[] mLabelPosition;
	private final double[] mLabelSize;
	private final String mLabelOrientation;
	private final boolean mPositioned;
	private final String mId;
	private final BG_TURL mFolder;
	private final boolean mForceOut;
	private final boolean mHD;
	private final String mOrderId;

	/**
	 * Constructs a new <code>MA_TImage</code>
	 * 
	 * @param fileName name of the image file
	 * @param position image position (x and y)
	 * @param rotate rotation in degrees
	 * @param allowRotate can image be rotated?
	 * @param testStrip is this a testStrip?
	 * @param clip image clip (x, y, width and height)
	 * @param frame image frame (top, left, bottom and right)
	 * @param label image label
	 * @param labelPosition image label position (x and y)
	 * @param labelSize image label size (width and height)
	 * @param labelOrientation image label orientation
	 * @param positioned true if the image has been positioned
	 * @param id image id string
	 */
	public MA_TImage(String fileName, double[] position, int rotate, boolean allowRotate, boolean testStrip,
			double[] clip, MA_TFrame frame, String label, double[] labelPosition, double[] labelSize,
			String labelOrientation, boolean positioned, String id, BG_TURL folder, boolean forceOut, boolean hd,
			String orderId)
	{
		// Lengths are checked before any field is set: position and labelPosition need 2 entries,
		// clip 4 and labelSize 2, else IllegalArgumentException; a null array fails here with
		// NullPointerException, while the other reference arguments are stored unchecked.
		if (position.length != 2)
		{
			throw new IllegalArgumentException("length of position array is not 2");
		}

		if (clip.length != 4)
		{
			throw new IllegalArgumentException("length of clip array is not 4");
		}

		if (labelPosition.length != 2)
		{
			throw new IllegalArgumentException("length of labelPosition array is not 2");
		}

		if (labelSize.length != 2)
		{
			throw new IllegalArgumentException("length of labelSize array is not 2");
		}

		mFileName = fileName;
		// Arrays are cloned so later writes to the caller's arrays cannot move or resize this
		// image; getters return single elements, so these copies never leave the object.
		mPosition = position.clone();
		mRotate = rotate;
		mAllowRotate = allowRotate;
		mTestStrip = testStrip;
		mClip = clip.clone();
		mFrame = frame;
		mLabel = label;
		mLabelPosition = labelPosition.clone();
		mLabelSize = labelSize.clone();
		mLabelOrientation = labelOrientation;
		mPositioned = positioned;
		mId = id;
		mFolder = folder;
		mForceOut = forceOut;
		mHD = hd;
		mOrderId = orderId;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public double getPositionX()
	{
		return mPosition[0];
	}

	public double getPositionY()
	{
		return mPosition[1];
	}

	/**
	 * Returns the maximum x value in this rect
	 */
	public double getMaxX()
	{
		// Sums in BigDecimal so the result is the exact decimal sum of each part's shortest double
		// text, e.g. 0.1 plus 0.2 gives 0.3. Example: x 10, frame left 2 and right 3, clip 100 by
		// 50 gives 115 unrotated and 65 at rotate 90. Needs a non-null frame.
		return BigDecimal.valueOf(getPositionX()).add(BigDecimal.valueOf(getFrame().getLeft()))
				.add(BigDecimal.valueOf(getRotate() == 90 ? getClipHeight() : getClipWidth()))
				.add(BigDecimal.valueOf(getFrame().getRight())).doubleValue();
	}

	/**
	 * Returns the maximum y value in this rect
	 */
	public double getMaxY()
	{
		// Vertical counterpart of getMaxX using frame bottom and top; with the numbers above and y
		// 0, bottom 1, top 4 it gives 55 unrotated and 105 at rotate 90.
		return BigDecimal.valueOf(getPositionY()).add(BigDecimal.valueOf(getFrame().getBottom()))
				.add(BigDecimal.valueOf(getRotate() == 90 ? getClipWidth() : getClipHeight()))
				.add(BigDecimal.valueOf(getFrame().getTop())).doubleValue();
	}

	public int getRotate()
	{
		return mRotate;
	}

	public boolean intersects(MA_TImage otherImage)
	{
		// The tolerance makes images that touch or overlap by under 0.0001 count as apart: if this
		// image ends at x 115 and the other starts at 115, then 115 > 114.9999 and the result is
		// false.
		final double epsilon = 0.0001;

		if (otherImage.getPositionY() > getMaxY() - epsilon)
		{
			return false;
		}

		if (otherImage.getPositionX() > getMaxX() - epsilon)
		{
			return false;
		}

		// These two tests compare the other image's far edges with this image's start, so each of
		// the four tests rules out one side; only when none does are the rectangles taken to
		// overlap.
		if ((otherImage.getMaxX() < getPositionX() + epsilon))
		{
			return false;
		}

		if ((otherImage.getMaxY() < getPositionY() + epsilon))
		{
			return false;
		}

		return true;
	}

	public boolean clipped(double imageAreaLeft, double imageAreaTop, double imageAreaWidth, double imageAreaHeight)
	{
		// Here the tolerance lets an image stick out by up to 0.0001: with area left 0 and width
		// 200, a max x of 200.00005 is not clipped, while 200.001 is.
		final double epsilon = 0.0001;

		if (this.getPositionX() < imageAreaLeft - epsilon)
		{
			return true;
		}

		if (this.getPositionY() < imageAreaTop - epsilon)
		{
			return true;
		}

		if (this.getMaxX() > imageAreaWidth + imageAreaLeft + epsilon)
		{
			return true;
		}

		if (this.getMaxY() > imageAreaHeight + imageAreaTop + epsilon)
		{
			return true;
		}

		return false;
	}

	public boolean isAllowRotate()
	{
		return mAllowRotate;
	}

	public boolean isTestStrip()
	{
		return mTestStrip;
	}

	/**
	 * The clip array holds x, y, width and height at indices 0 to 3; the constructor's length
	 * check keeps these reads in range.
	 */
	public double getClipX()
	{
		return mClip[0];
	}

	public double getClipY()
	{
		return mClip[1];
	}

	public double getClipWidth()
	{
		return mClip[2];
	}

	public double getClipHeight()
	{
		return mClip[3];
	}

	public MA_TFrame getFrame()
	{
		return mFrame;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public double getLabelPositionX()
	{
		return mLabelPosition[0];
	}

	public double getLabelPositionY()
	{
		return mLabelPosition[1];
	}

	public double getLabelSizeWidth()
	{
		return mLabelSize[0];
	}

	public double getLabelSizeHeight()
	{
		return mLabelSize[1];
	}

	public String getLabelOrientation()
	{
		return mLabelOrientation;
	}

	public boolean isPositioned()
	{
		return mPositioned;
	}

	public String getId()
	{
		return mId;
	}

	public BG_TURL getFolder()
	{
		return mFolder;
	}

	public boolean isForceOut()
	{
		return mForceOut;
	}

	public boolean hasHD()
	{
		return mHD;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("MA_TImage [mFileName=");
		builder.append(this.mFileName);
		builder.append(", mPosition=");
		builder.append(Arrays.toString(this.mPosition));
		builder.append(", mRotate=");
		builder.append(this.mRotate);
		builder.append(", mAllowRotate=");
		builder.append(this.mAllowRotate);
		builder.append(", mTestStrip=");
		builder.append(this.mTestStrip);
		builder.append(", mClip=");
		builder.append(Arrays.toString(this.mClip));
		builder.append(", mFrame=");
		builder.append(this.mFrame);
		builder.append(", mLabel=");
		builder.append(this.mLabel);
		builder.append(", mLabelPosition=");
		builder.append(Arrays.toString(this.mLabelPosition));
		builder.append(", mLabelSize=");
		builder.append(Arrays.toString(this.mLabelSize));
		builder.append(", mLabelOrientation=");
		builder.append(this.mLabelOrientation);
		builder.append(", mPositioned=");
		builder.append(this.mPositioned);
		builder.append(", mId=");
		builder.append(this.mId);
		builder.append(", mFolder=");
		builder.append(this.mFolder);
		builder.append(", mForceOut=");
		builder.append(this.mForceOut);
		builder.append(", mHD=");
		builder.append(this.mHD);
		builder.append(", mOrderId=");
		builder.append(this.mOrderId);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns a copy of this image with the position changed
	 */
	public MA_TImage withPosition(double newX, double newY)
	{
		// Writing into result.mPosition leaves this image untouched because the private
		// constructor gave the copy its own cloned array.
		final MA_TImage result = new MA_TImage(this, mFrame);
		result.mPosition[0] = newX;
		result.mPosition[1] = newY;
		return result;
	}

	public MA_TImage withFrame(MA_TFrame newFrame)
	{
		return new MA_TImage(this, newFrame);
	}

	/**
	 * Copies every field, cloning the four arrays and reusing all other references; the frame
	 * comes from the argument so withFrame can swap it while withPosition passes the current one.
	 */
	private MA_TImage(MA_TImage original, MA_TFrame frame)
	{
		mFileName = original.mFileName;
		mPosition = original.mPosition.clone();
		mRotate = original.mRotate;
		mAllowRotate = original.mAllowRotate;
		mTestStrip = original.mTestStrip;
		mClip = original.mClip.clone();
		mFrame = frame;
		mLabel = original.mLabel;
		mLabelPosition = original.mLabelPosition.clone();
		mLabelSize = original.mLabelSize.clone();
		mLabelOrientation = original.mLabelOrientation;
		mPositioned = original.mPositioned;
		mId = original.mId;
		mFolder = original.mFolder;
		mForceOut = original.mForceOut;
		mHD = original.mHD;
		mOrderId = original.mOrderId;
	}
}
