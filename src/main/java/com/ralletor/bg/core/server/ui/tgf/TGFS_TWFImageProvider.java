/*
 * Supplies the workflow editor with its images, cursors and icon insets. Each image is fetched by
 * name through BG_TImageIcon on every call.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.wf.editor2.loc.WFE_IImageProvider;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

class TGFS_TWFImageProvider implements WFE_IImageProvider {
    /**
     * Each image getter passes a fixed icon key to BG_TImageIcon and unwraps the AWT Image from
     * the returned icon.
     */
    public Image getCloseFeedbackImage() {
        return BG_TImageIcon.LoadImageFor("close_button").getImage();
    }

    public Image getWarningImage() {
        return BG_TImageIcon.LoadImageFor("warning").getImage();
    }

    public Image getOperationImage() {
        return BG_TImageIcon.LoadImageFor("task_file").getImage();
    }

    public Image getOperationOnHoldImage() {
        return BG_TImageIcon.LoadImageFor("task_file_hold").getImage();
    }

    public Image getOperationOnHoldUntilImage() {
        return BG_TImageIcon.LoadImageFor("task_file_hold_until").getImage();
    }

    public Image getEditStickyNoteImage() {
        return BG_TImageIcon.LoadImageFor("sticky-note-edit").getImage();
    }

    public Image getCloseStickyNoteImage() {
        return BG_TImageIcon.LoadImageFor("sticky-note-close").getImage();
    }

    public Image getDoneEditingStickyNoteImage() {
        return BG_TImageIcon.LoadImageFor("sticky-note-ok").getImage();
    }

    public Image getResizeStickyNoteImage() {
        return BG_TImageIcon.LoadImageFor("sticky-note-resize").getImage();
    }

    /**
     * Insets run top, left, bottom, right, so the operation image gets 2 pixels of space below it
     * and 6 pixels to its right.
     */
    public Insets getOperationImageInsets() {
        return new Insets(0, 0, 2, 6);
    }

    /**
     * A new cursor is built on each call. The hotspot at (6, 6) is the click point, measured from
     * the image's top-left corner.
     */
    public Cursor getZoomInCursor() {
        return Toolkit.getDefaultToolkit().createCustomCursor(BG_TImageIcon.LoadImageFor("cursor_zoom_in").getImage(),
                new Point(6, 6), "zoom in");
    }

    public Cursor getZoomOutCursor() {
        return Toolkit.getDefaultToolkit().createCustomCursor(BG_TImageIcon.LoadImageFor("cursor_zoom_out").getImage(),
                new Point(6, 6), "zoom in");
    }
}
