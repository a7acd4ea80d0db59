package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TMQImageCutDataWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

/**
 * Custom panel that can display the PDF preview of a merge queue entry wrapper.
 * Updating can be delayed and the updated, if a new queue entry wrapper is
 * set before the previous one has completed. This avoids blocking the UI by
 * continuously having to wait for the PDF reader to complete.
 * 
 */
public class PL_TMQImagePreviewPanel extends JPanel {

    /**
     * This image contains the PDF image buffer that is retrieved from the
     * Pilot+ server/PDF reader.
     */
    private Image mPreview;

    /**
     * The cut data that can be drawn over the PDF preview.
     */
    private PL_TMQImageCutDataWrapper mCutData;

    /**
     * The currently selected queue entry wrapper.
     */
    private MQ_TQEntryWrapper mQueueEntry;

    /**
     * This background worker will update the PDF preview image.
     */
    private PreviewUpdater mPreviewUpdater;

    /**
     * This background worker waits for the cut data.
     */
    private CutDataUpdater mCutDataUpdater;

    /**
     * Our preferred maximum dimensions
     */
    private int mMaximumHeight;
    private int mMaximumWidth;

    /**
     * Creates a new, empty image preview panel, with default maximum size
     * properties.
     */
    public PL_TMQImagePreviewPanel() {
        super();

        // Not opaque, so the parent shows through wherever the rotated preview does not cover the
        // panel.
        setOpaque(false);

        // Default bounds used by getPreferredSize and getMaximumSize until the setters change
        // them.
        mMaximumWidth = 300;
        mMaximumHeight = 300;
    }

    public void setQueueEntry(MQ_TQEntryWrapper inQueueEntry) {
        mQueueEntry = inQueueEntry;
    }

    /**
     * Updates the image preview, that is drawn in the bounds of this panel.
     * 
     * @param inPreview
     *            The new PDF image preview.
     */
    public void setPreviewImage(Image inPreview) {
        mPreview = inPreview;

        // The light border is shown only while there is an image.
        if (mPreview != null) {
            setBorder(new LineBorder(new Color(229, 229, 229)));
        } else {
            setBorder(null);
        }
        // revalidate is needed because the preferred size is derived from the preview image.
        repaint();
        revalidate();
    }

    /**
     * Updates the image cut data, that is overlayed over the image preview
     * buffer.
     * 
     * @param inCutData
     *            The new image cut data wrapper.
     */
    public void setCutData(PL_TMQImageCutDataWrapper inCutData) {
        mCutData = inCutData;
        repaint();
        revalidate();
    }

    public void updatePreviewIcon(MQ_TQEntryWrapper inQueueEntry) {

        // As we can't guarantee how long it will take to retrieve the preview
        // from the server and PDF reader, we do it in the background, in a
        // swing worker class.
        // This does mean we have to bother about multiple requests. The
        // request order is not guaranteed, so it could occur that a previous
        // request completes later than a more recent request. In order to
        // prevent this, I cancel the previous workers (which doesn't guarantee
        // that the request is cancelled, or when it will be cancelled), so that
        // the most recent request will overwrite previous requests

        setQueueEntry(inQueueEntry);

        // Cancelling interrupts the old workers' 200 ms sleep, so a quickly replaced entry usually
        // never reaches the server. Their done() then skips, so a stale result cannot overwrite a
        // newer one.
        if (mPreviewUpdater != null) {
            mPreviewUpdater.cancel(true);
        }
        if (mCutDataUpdater != null) {
            mCutDataUpdater.cancel(true);
        }

        // A null entry makes both worker constructors throw NullPointerException, after the
        // previous workers were already cancelled.
        mPreviewUpdater = new PreviewUpdater(inQueueEntry);
        mPreviewUpdater.execute();

        mCutDataUpdater = new CutDataUpdater(inQueueEntry);
        mCutDataUpdater.execute();

    }

    /**
     * Call this method to cancel any pending preview fetches and clear out any
     * older cut data and preview. It will set queue entry wrapper to null.
     */
    public void cancel() {
        if (mPreviewUpdater != null) {
            mPreviewUpdater.cancel(true);
        }
        if (mCutDataUpdater != null) {
            mCutDataUpdater.cancel(true);
        }

        setQueueEntry(null);
        setPreviewImage(null);
        setCutData(null);
    }

    public void setMaximumWidth(int inWidth) {
        mMaximumWidth = inWidth;
        validate(); // note: would be better to add a maximum size property
    }

    public void setMaximumHeight(int inHeight) {
        mMaximumHeight = inHeight;
        validate(); // note: would be better to add a maximum size property
    }

    @Override
    public Dimension getPreferredSize() {
        // The image is drawn rotated by a quarter turn, so its height becomes the displayed width.
        // For a 600x400 preview with 300x300 bounds, the factors are 0.75 and 0.5, giving a size
        // of 200 wide by 300 high.
        if (mPreview != null) {
            int previewHeight = mPreview.getHeight(null);
            int previewWidth = mPreview.getWidth(null);

            double heightFactor = 1;
            if (previewHeight > mMaximumWidth) {
                heightFactor = (double) mMaximumWidth / (double) previewHeight;
            }
            double widthFactor = 1;
            if (previewWidth > mMaximumHeight) {
                widthFactor = (double) mMaximumHeight / (double) previewWidth;
            }

            double factor = Math.min(heightFactor, widthFactor);
            if (factor != 1) {
                return new Dimension((int) (previewHeight * factor),
                        (int) (previewWidth * factor));

            } else {
                return new Dimension(previewHeight, previewWidth);
            }
        } else {
            // reserve some space for us to be painted on.
            return new Dimension(1, 1);
        }
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(mMaximumWidth, mMaximumHeight);
    }

    @Override
    protected void paintComponent(Graphics inGraphics) {
        super.paintComponent(inGraphics); // clear background if it's opaque

        // If the preview image isn't available
        // there is nothing to paint
        if (mPreview == null) {
            return;
        }

        // The graphics object is copied so the transforms and hint below do not leak into the
        // caller's graphics. The finally block disposes it, also on the early return.
        Graphics2D g2 = (Graphics2D) inGraphics.create();
        try {
            double previewHeight = mPreview.getHeight(null);
            double previewWidth = mPreview.getWidth(null);

            double componentHeight = getHeight();
            double componentWidth = getWidth();

            double previewRatio = previewWidth / previewHeight;
            double componentRatio = componentHeight / componentWidth;

            // note that we do the transformations before painting the image,
            // so that the drawImage call is always the same

            double translateX = 0d;
            double translateY = 0d;

            double scale = 1d;
            // For a 600x400 preview in a 300x300 panel, 1.5 > 1, so the scale is 0.5. translateX
            // is then 250 and the rotated image spans x 50 to 250.
            if (previewRatio > componentRatio) {
                // The image is limiting the scale, based on the width of
                // our component
                scale = componentHeight / previewWidth;

                // centre horizontally; the rotated image extends to the left
                // of the translation point
                translateX = (componentWidth + (scale * previewHeight)) / 2;
            } else {
                // The width of our component is limiting the scale
                scale = componentWidth / previewHeight;

                double unusedHeight = componentHeight
                        - (scale * previewWidth);
                translateY = unusedHeight / 2;
                // The rotated image extends left of the origin, so shifting by its scaled width
                // (the full component width) brings it into view.
                translateX = translateX + (scale * previewHeight);
            }
            // size after scaling is still included in translateX,Y
            g2.translate(translateX, translateY);

            g2.rotate(Math.PI / 2);
            g2.scale(scale, scale);

            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            g2.drawImage(mPreview, 0, 0, null);

            if (mQueueEntry == null || mCutData == null) {
                return;
            }

            // Mirror the image. PDF images have their origin below left,
            // but graphics2D will have it left top. When painting the cut data
            // on the preview, you have to reverse this.

            // Reset rotation
            g2.rotate(-Math.PI / 2);
            // Undoing the rotation leaves the uniform scale in place. This translate and flip put
            // the origin at the preview's bottom-left with y growing upward, matching PDF
            // coordinates.
            g2.translate(-previewHeight, previewWidth);
            g2.scale(1, -1);

            // Scale the preview to fit in our component
            double mqFormatWidthH = mQueueEntry.getSizeH();
            double mqFormatHeightH = mQueueEntry.getSizeV();

            scale = previewHeight / mqFormatWidthH;
            // Maps queue-entry format units onto the preview pixels, using separate horizontal and
            // vertical factors.
            g2.scale(scale, previewWidth / mqFormatHeightH);

            mCutData.drawStaggeredCutLines(g2, true, mqFormatHeightH);

        } finally {
            g2.dispose();
        }
    }

    /**
     * This worker class will update the preview image and trigger a repaint on
     * the preview area.
     */
    private class PreviewUpdater extends SwingWorker<Image, Image> {

        /**
         * The queue entry wrapper that contains the layout info to fetch the
         * correct preview image.
         */
        private MQ_TQEntryWrapper entryWrapper;

        /**
         * Create a new preview updater for the provided entry wrapper.
         * 
         * @param inEntryWrapper
         *            The queue entry wrapper that contains the layout info to
         *            fetch the correct preview image.
         */
        public PreviewUpdater(MQ_TQEntryWrapper inEntryWrapper) {
            // Checked here so a null entry fails at once instead of inside the background thread.
            if (inEntryWrapper == null) {
                throw new NullPointerException(
                        "inEntryWrapper should not be null");
            }
            entryWrapper = inEntryWrapper;
        }

        @Override
        protected Image doInBackground() throws Exception {
            // avoid making lots of remote service requests while the user is
            // scrolling through the queue
            Thread.sleep(200);

            String entryId = entryWrapper.getId();

            byte[] imageBuf = getPLProxy().FetchMQImgPreview(entryId);

            // it may take a while to do this. The buffer isn't loaded until
            // you request data from it.
            // by using a MediaTracker, you block until the image is done
            MediaTracker imageTracker = new MediaTracker(
                    PL_TMQImagePreviewPanel.this);
            Image resultImage = Toolkit.getDefaultToolkit().createImage(
                    imageBuf);
            imageTracker.addImage(resultImage, 0);
            // Blocks this background thread until the image is decoded, so getWidth and getHeight
            // return real sizes when painting instead of -1.
            imageTracker.waitForAll();

            return resultImage;
        }

        @Override
        protected void done() {
            // A cancelled worker must not replace the image of a newer request.
            if (isCancelled()) {
                return;
            }

            try {
                Image resultImage = get();
                setPreviewImage(resultImage);

            } catch (InterruptedException e) {
                // On failure the previous preview stays displayed; the error is only printed.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This worker class will fetch the new cut data and repaint the preview
     * panel.
     */
    private class CutDataUpdater
            extends
                SwingWorker<PL_TMQImageCutDataWrapper, Void> {

        private MQ_TQEntryWrapper mEntryWrapper;

        public CutDataUpdater(MQ_TQEntryWrapper inEntryWrapper) {
            if (inEntryWrapper == null) {
                throw new NullPointerException(
                        "inEntryWrapper should not be null");
            }
            mEntryWrapper = inEntryWrapper;
        }

        @Override
        protected PL_TMQImageCutDataWrapper doInBackground() throws Exception {
            // Avoid making lots of remote service requests while the user
            // is scrolling through the queue
            Thread.sleep(200);

            return (getPLProxy()
                    .FetchMQImgCutData(mEntryWrapper.getId()));
        }

        @Override
        protected void done() {
            if (isCancelled()) {
                return;
            }

            try {
                PL_TMQImageCutDataWrapper cutData = get();
                setCutData(cutData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    private PL_TProxy getPLProxy() {
        try {
            PL_TProxy result = BG_TResourceContainer
                    .getInstance().getResource(PL_TProxy.class);
            return result;
        } catch (Exception e) {
            // Report the failure and return null.
            e.printStackTrace();
            // A null proxy makes the workers fail with an exception, which is reported in their
            // done() method.
            return null;
        }
    }

}
