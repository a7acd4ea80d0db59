package com.dorviza.wf.editor2.loc;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;

/**
 * Gives the images and cursors of the workflow editor. The application sets one with
 * WFE_TWorkflowHandler.setImageProvider.
 */
public interface WFE_IImageProvider
{
	public Image getCloseFeedbackImage();

	public Image getWarningImage();

	public Image getOperationImage();

	public Image getOperationOnHoldImage();

	public Image getOperationOnHoldUntilImage();

	public Image getEditStickyNoteImage();

	/**
	 * @return the image of the button that changes a note's color; by default the edit image
	 */
	public default Image getEditColorStickyNoteImage()
	{
		return getEditStickyNoteImage();
	}

	public Image getCloseStickyNoteImage();

	public Image getDoneEditingStickyNoteImage();

	public Image getResizeStickyNoteImage();

	/**
	 * @return the space around the operation image in a feedback list
	 */
	public Insets getOperationImageInsets();

	public Cursor getZoomInCursor();

	public Cursor getZoomOutCursor();
}
