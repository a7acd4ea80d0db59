package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.editor;

import java.util.EventObject;

/**
 * Event describing a change of image widgets.
 */
public class PL_TMQImageWidgetEvent extends EventObject {
	/**
	 * These are the values for getOperation. The constructors do not check that operation is one
	 * of them.
	 */
	public static final int INSERTED = 0;
	public static final int REMOVED = 1;
	public static final int MOVED = 2;
	public static final int ROTATED = 3;
	public static final int CHANGED = 4;

	private int mOperation;
	private PL_TMQImageWidget[] mImages;
	private boolean mGroupRotate;

	/**
	 * Constructor
	 * 
	 * @param source
	 *            Source object
	 * @param operation
	 *            Operation
	 * @param images
	 *            Images
	 */
	public PL_TMQImageWidgetEvent(Object source, int operation, PL_TMQImageWidget[] images) {
		// Group rotation defaults to false.
		this(source, operation, images, false);
	}

	/**
	 * Constructor
	 * 
	 * @param source
	 *            Source object
	 * @param operation
	 *            Operation
	 * @param images
	 *            Images
	 * @param is_group_rotation_rotate
	 *            Is group rotation rotate
	 */
	public PL_TMQImageWidgetEvent(Object source, int operation, PL_TMQImageWidget[] images, boolean is_group_rotation_rotate) {
		super(source);
		mOperation = operation;
		// The array reference is stored and returned as is by getImages, so later changes to it by
		// either side are visible to the other.
		mImages = images;
		mGroupRotate = is_group_rotation_rotate;
	}

	/**
	 * Returns operation
	 * 
	 * @return Operation
	 */
	public int getOperation() {
		return mOperation;
	}

	/**
	 * Returns images
	 * 
	 * @return Images
	 */
	public PL_TMQImageWidget[] getImages() {
		return mImages;
	}

	/**
	 * Returns true if the group is rotated
	 * 
	 * @return Is group rotated
	 */
	public boolean isGroupRotate() {
		return mGroupRotate;
	}

}
