package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.editor;

/**
 * Class holding a place holder for an image. This class holds information about
 * the dimensions of the image as well as optional label information and
 * dimensions.
 */
public class PL_TMQImageWidget {
	// parameter
	private double mX, mY;
	/**
	 * Width and height are the unrotated image size. When mRotate is nonzero, height takes the
	 * horizontal axis and width the vertical one in every extent computed below.
	 */
	private double mImageWidth, mImageHeight;
	private double mMarginTop, mMarginBottom, mMarginLeft, mMarginRight;
	private double mSafeDistanceTop, mSafeDistanceBottom, mSafeDistanceLeft, mSafeDistanceRight;
	private int mRotate; // rotation - 0 means not rotated
	private String mLabelPosition, mId;

	// label stuff - adds label spacing to the image extent
	private String mLabel;
	private double mLabelSpacing;

	private boolean mTestForm;
	private boolean mTestStrip;

	/**
	 * These codes are only compared with the result of getLabelOrientationForLongestEdge. They are
	 * separate from the "t" and "l" codes used in mLabelPosition.
	 */
	private static final String LABEL_ORIENTATION_TOP = "0"; //$NON-NLS-1$
	private static final String LABEL_ORIENTATION_LEFT = "1"; //$NON-NLS-1$

	/**
	 * Constructor
	 * 
	 * @param id
	 *            Image id
	 * @param label
	 *            Image label
	 * @param labelPos
	 *            Label position top (t) or left (l)
	 * @param x
	 *            Image x position
	 * @param y
	 *            Image y position
	 * @param width
	 *            Image width
	 * @param height
	 *            Image height
	 * @param marginTop
	 *            Image margin on the top
	 * @param marginLeft
	 *            Image margin on the left
	 * @param marginBottom
	 *            Image margin on the bottom
	 * @param marginRight
	 *            Image margin on the right
	 * @param safeTop
	 *            Image safe distance top
	 * @param safeLeft
	 *            Image safe distance left
	 * @param safeBottom
	 *            Image safe distance bottom
	 * @param safeRight
	 *            Image safe distance right
	 * @param rotate
	 *            Rotation - 0 means not rotated
	 * @param labelSpacing
	 *            Spacing for the label
	 * @param testStrip
	 *            True if is is an autotest strip
	 */
	public PL_TMQImageWidget(String id, String label, String labelPos, double x, double y, double width, double height, double marginTop,
			double marginLeft, double marginBottom, double marginRight, double safeTop, double safeLeft, double safeBottom, double safeRight,
			int rotate, double labelSpacing, boolean testStrip) {
		mId = id;
		mLabel = label;
		mLabelPosition = labelPos;
		mLabelSpacing = labelSpacing;
		mTestStrip = testStrip;
		mImageWidth = width;
		mImageHeight = height;
		// The label fields, the image size and mRotate must all be set before mX is computed,
		// because getLabelSpacingLeft reads them.
		mRotate = rotate;
		// compute margined x,y
		mX = (rotate == 0) ? x - Math.max(marginLeft, getLabelSpacingLeft()) - safeLeft : x - Math.max(marginBottom, getLabelSpacingLeft())
				- safeBottom;
		// mX and mY hold the outer corner, including safe distance and margin. With x=100,
		// marginLeft=5, left label spacing 8 and safeLeft=2, mX is 100-8-2=90. When rotated, the
		// bottom and right values take the place of left and bottom.
		mY = (rotate == 0) ? y - marginBottom - safeBottom : y - marginRight - safeRight;
		mMarginTop = marginTop;
		mMarginBottom = marginBottom;
		mMarginLeft = marginLeft;
		mMarginRight = marginRight;
		mSafeDistanceTop = safeTop;
		mSafeDistanceBottom = safeBottom;
		mSafeDistanceLeft = safeLeft;
		mSafeDistanceRight = safeRight;
		mTestForm = false;
	}

	/**
	 * Returns id
	 * 
	 * @return Returns id
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Returns label
	 * 
	 * @return Returns label
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Returns label position
	 * 
	 * @return Returns label position
	 */
	public String getLabelPosition() {
		return mLabelPosition;
	}

	/**
	 * Returns image top left x coordinate
	 * 
	 * @return Image top left x coordinate
	 */
	public double getImageX() {
		// This reverses the constructor offset and returns the caller's x: 2 + max(5, 8) + 90 =
		// 100.
		return (mRotate == 0) ? mSafeDistanceLeft + Math.max(mMarginLeft, getLabelSpacingLeft()) + mX : mSafeDistanceBottom
				+ Math.max(mMarginBottom, getLabelSpacingLeft()) + mX;
	}

	/**
	 * Returns the top left y coordinate of the image
	 * 
	 * @return Top left y coordinate of the image
	 */
	public double getImageY() {
		return (mRotate == 0) ? mSafeDistanceBottom + mMarginBottom + mY : mSafeDistanceRight + mMarginRight + mY;
	}

	/**
	 * Returns the image width
	 * 
	 * @return Image width
	 */
	public double getImageWidth() {
		return mImageWidth;
	}

	/**
	 * Returns the image height
	 * 
	 * @return IMage height
	 */
	public double getImageHeight() {
		return mImageHeight;
	}

	/**
	 * Returns margin rectangle x coordinate
	 * 
	 * @return Margin rectangle x coordinate
	 */
	public double getMarginX() {
		// The margin rectangle lies just inside the safe distance, so its corner is the outer
		// corner shifted by the safe distance only.
		return (mRotate == 0) ? mX + mSafeDistanceLeft : mX + mSafeDistanceBottom;
	}

	/**
	 * Returns margin rectangle max x coordinate
	 * 
	 * @return Margin rectangle max x coordinate
	 */
	public double getMarginMaxX() {
		return getMarginX() + getMarginWidth();
	}

	/**
	 * Returns margin rectangle y coordinate
	 * 
	 * @return Margin rectangle y coordinate
	 */
	public double getMarginY() {
		return (mRotate == 0) ? mY + mSafeDistanceBottom : mY + mSafeDistanceRight;
	}

	/**
	 * Set x coordinate of the margin rectangle
	 * 
	 * @param x
	 */
	public void setMarginX(double x) {
		if (mRotate == 0) {
			mX = x - mSafeDistanceLeft;
		} else {
			mX = x - mSafeDistanceBottom;
		}
	}

	/**
	 * Set y coordinate of the margin rectangle
	 * 
	 * @param y
	 */
	public void setMarginY(double y) {
		if (mRotate == 0) {
			mY = y - mSafeDistanceBottom;
		} else {
			mY = y - mSafeDistanceRight;
		}
	}

	/**
	 * Returns margin rectangle max y coordinate
	 * 
	 * @return Margin rectangle max y coordinate
	 */
	public double getMarginMaxY() {
		return getMarginY() + getMarginHeight();
	}

	/**
	 * Returns margin rectangle width
	 * 
	 * @return Margin rectangle width
	 */
	public double getMarginWidth() {
		// Margin and label spacing overlap rather than add, because the larger of the two is used
		// on that side.
		return (mRotate == 0) ? Math.max(mMarginLeft, getLabelSpacingLeft()) + mImageWidth + mMarginRight : Math.max(mMarginBottom,
				getLabelSpacingLeft())
				+ mImageHeight + mMarginTop;
	}

	/**
	 * Returns margin rectangle height
	 * 
	 * @return Margin rectangle height
	 */
	public double getMarginHeight() {
		return (mRotate == 0) ? mMarginBottom + mImageHeight + Math.max(mMarginTop, getLabelSpacingTop()) : Math.max(mMarginLeft,
				getLabelSpacingTop())
				+ mImageWidth + mMarginRight;
	}

	/**
	 * Returns x coordinate of the interior rectangle
	 * 
	 * @return x coordinate of the interior rectangle
	 */
	public double getX() {
		return mX;
	}

	/**
	 * Returns max x coordinate of the interior rectangle
	 * 
	 * @return Max x coordinate of the interior rectangle
	 */
	public double getMaxX() {
		// This equals getX() + getWidth(): the full extent, including both safe distances.
		return (mRotate == 0) ? mX + mImageWidth + Math.max(mMarginLeft, getLabelSpacingLeft()) + mMarginRight + mSafeDistanceLeft
				+ mSafeDistanceRight : mX + mImageHeight + Math.max(mMarginBottom, getLabelSpacingLeft()) + mMarginTop + mSafeDistanceBottom
				+ mSafeDistanceTop;
	}

	/**
	 * Set new x coordinate of the interior rectangle
	 * 
	 * @param x
	 */
	public void setX(Double x) {
		mX = x.doubleValue();
	}

	/**
	 * Returns y coordinate of the interior rectangle
	 * 
	 * @return y coordinate of the interior rectangle
	 */
	public double getY() {
		return mY;
	}

	/**
	 * Returns max y coordinate of the interior rectangle
	 * 
	 * @return Max y coordinate of the interior rectangle
	 */
	public double getMaxY() {
		return (mRotate == 0) ? mY + mImageHeight + Math.max(mMarginTop, getLabelSpacingTop()) + mMarginBottom + mSafeDistanceTop
				+ mSafeDistanceBottom : mY + mImageWidth + Math.max(mMarginLeft, getLabelSpacingTop()) + mMarginRight + mSafeDistanceLeft
				+ mSafeDistanceRight;
	}

	/**
	 * Sets new y coordinate of the interior rectangle
	 * 
	 * @param y
	 */
	public void setY(Double y) {
		mY = y.doubleValue();
	}

	/**
	 * Returns width
	 * 
	 * @return Returns width
	 */
	public double getWidth() {
		return (mRotate == 0) ? mSafeDistanceLeft + Math.max(mMarginLeft, getLabelSpacingLeft()) + mImageWidth + mMarginRight
				+ mSafeDistanceRight : mSafeDistanceBottom + Math.max(mMarginBottom, getLabelSpacingLeft()) + mImageHeight + mMarginTop
				+ mSafeDistanceTop;
	}

	/**
	 * Returns height
	 * 
	 * @return Height
	 */
	public double getHeight() {
		return (mRotate == 0) ? mSafeDistanceBottom + mMarginBottom + mImageHeight + Math.max(mMarginTop, getLabelSpacingTop())
				+ mSafeDistanceTop : mSafeDistanceLeft + Math.max(mMarginLeft, getLabelSpacingTop()) + mImageWidth + mMarginRight
				+ mSafeDistanceRight;
	}

	/**
	 * Returns margin top
	 * 
	 * @return Margin top
	 */
	public double getMarginTop() {
		return mMarginTop;
	}

	/**
	 * Returns margin left
	 * 
	 * @return Margin left
	 */
	public double getMarginLeft() {
		return mMarginLeft;
	}

	/**
	 * Returns margin bottom
	 * 
	 * @return Margin bottom
	 */
	public double getMarginBottom() {
		return mMarginBottom;
	}

	/**
	 * Returns margin right
	 * 
	 * @return Margin right
	 */
	public double getMarginRight() {
		return mMarginRight;
	}

	/**
	 * Returns angle of rotation
	 * 
	 * @return Rotation angle
	 */
	public int getRotate() {
		return mRotate;
	}

	/**
	 * Sets a new rotation angle
	 * 
	 * @param rotate
	 *            New rotation
	 */
	public void setRotate(int rotate) {
		// Only the flag changes. mX and mY are kept, so image and margin positions are re-derived
		// around the same outer corner.
		mRotate = rotate;
	}

	/**
	 * Returns true if the image is used as a test image
	 * 
	 * @return The is test image
	 */
	public boolean isTestForm() {
		return mTestForm;
	}

	/**
	 * Sets the test image parameter
	 * 
	 * @param testForm
	 *            New - Is test image
	 */
	public void setTestForm(boolean testForm) {
		mTestForm = testForm;
	}

	/**
	 * Returns true if the label is extending the image size
	 * 
	 * @return Label extends image or not
	 */
	public boolean isLabelExtendingImage() {
		return getLabelSpacingLeft() > 0.0 || getLabelSpacingTop() > 0.0;
	}

	/**
	 * Translates the image by dx and dy
	 * 
	 * @param dx
	 * @param dy
	 */
	public void translate(double dx, double dy) {
		// All derived coordinates are offsets from mX and mY, so moving them shifts every
		// rectangle together.
		mX += dx;
		mY += dy;
	}

	/**
	 * Returns true if this image intersects with another image
	 * 
	 * @param img
	 *            Other image
	 * @return Intersects or not
	 */
	public boolean intersects(PL_TMQImageWidget img) {
		// Edges closer than e count as touching, not overlapping. Images placed exactly edge to
		// edge therefore do not intersect.
		double e = 0.0001;
		if (img.getY() > getMaxY() - e)
			return false;
		if (img.getX() > getMaxX() - e)
			return false;
		if (img.getMaxX() < getX() + e)
			return false;
		if (img.getMaxY() < getY() + e)
			return false;
		return true;
	}

	/**
	 * Returns true if the image is clipped by the form rectangle
	 * 
	 * @param clipX
	 *            Rectangle x
	 * @param clipY
	 *            Rectangle y
	 * @param clipWidth
	 *            Rectangle width
	 * @param clipHeight
	 *            Rectangle height
	 * @return Clipped or not
	 */
	public boolean clipped(double clipX, double clipY, double clipWidth, double clipHeight) {
		// An overshoot of up to e is tolerated, so rounding does not flag an image that sits
		// exactly on the form edge.
		double e = 0.0001;
		if (getX() < clipX - e)
			return true;
		if (getY() < clipY - e)
			return true;
		if (getMaxX() > clipWidth + clipX + e)
			return true;
		if (getMaxY() > clipHeight + clipY + e)
			return true;
		return false;
	}

	private double getLabelSpacingLeft() {
		// Spacing applies only with a positive spacing value and a non-null, non-empty label.
		if (mLabelSpacing <= 0 || mLabel == null || mLabel.isEmpty()) {
			return 0.0;
		}
		double size = 0.0;
		// Test strips place the label on the longest edge and ignore mLabelPosition. Other images
		// follow the explicit "l" code.
		if (mTestStrip) {
			if (LABEL_ORIENTATION_LEFT.equals(getLabelOrientationForLongestEdge(mImageWidth, mImageHeight, mRotate))) {
				size = mLabelSpacing;
			}
		} else {
			if ("l".equals(mLabelPosition)) {
				size = mLabelSpacing;
			}
		}
		return size;
	}

	private double getLabelSpacingTop() {
		if (mLabelSpacing <= 0 || mLabel == null || mLabel.isEmpty()) {
			return 0.0;
		}
		double size = 0.0;
		if (mTestStrip) {
			// The top spacing mirrors getLabelSpacingLeft, so for a test strip exactly one of the
			// two spacings is nonzero.
			if (LABEL_ORIENTATION_TOP.equals(getLabelOrientationForLongestEdge(mImageWidth, mImageHeight, mRotate))) {
				size = mLabelSpacing;
			}
		} else {
			if ("t".equals(mLabelPosition)) {
				size = mLabelSpacing;
			}
		}
		return size;
	}

	/**
	 * Any nonzero rotate counts as rotated and swaps the answer. A square image gets left when
	 * unrotated and top when rotated. For example, 20 wide and 50 high, unrotated, gives left.
	 */
	private static String getLabelOrientationForLongestEdge(double width, double height, int rotate) {
		if (rotate == 0) {
			// take the longer length and use it for the label always on the
			// longest edge
			if (height >= width) {
				return LABEL_ORIENTATION_LEFT;
			}
			return LABEL_ORIENTATION_TOP;
		} else {
			// take the longer length and use it for the label always on the
			// longest edge
			if (height >= width) {
				return LABEL_ORIENTATION_TOP;
			}
			return LABEL_ORIENTATION_LEFT;
		}
	}
}
