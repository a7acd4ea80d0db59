/*
 * Shows the patch proposals of one selected queue entry as a wrapping list of rendered preview
 * thumbnails, one cell per proposal with its patch count and used material below. Choosing an
 * entry cancels any running fetch and starts a SwingWorker that reads the page preview image and
 * the proposal set from the proxy. The worker draws each proposal's rectangles under a translucent
 * copy of the page image, and its done step installs a renderer sized from the first thumbnail and
 * loads proposals and thumbnails into the list model. While the size slider is being dragged, the
 * renderer rescales the cached thumbnails and a delayed fetch debounces the full re-render. The
 * slider size, the adjusting flag and the selected entry are shared by the worker, the renderer
 * and the info labels, and setPQProxy must be called before any entry is set.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.patchqueue;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TDFSPatchProposal;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TDFSPatchProposals;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TQEntryWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TFilteredList;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionListener;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.round;

/**
 * A filtered list whose elements are proposals, while the thumbnails are kept beside them in the
 * model and looked up by the same model index.
 */
public class PL_TPQProposalsList extends BG_TFilteredList<PQ_TDFSPatchProposal> {
    private PQ_TProxy mPQProxy;
    private ProposalsListModel mListModel;
    /**
     * Fetcher whose thumbnails are reused for quick rescaling while the slider is dragged; each
     * finished fetch installs itself here.
     */
    private ProposalsFetcher mProposalsFetcher = null;
    /**
     * Fetcher started after a one-second wait during slider dragging; it is replaced on every
     * slider step.
     */
    private ProposalsFetcher mDelayedProposalsFetcher = null;
    private PQ_TQEntryWrapper mSelectedQueueEntry;
    /**
     * Receives every proposal set that is shown, and null when the list is cleared or a fetch
     * fails.
     */
    private Consumer<PQ_TDFSPatchProposals> mProposalsConcumer;

    /**
     * Target length in pixels of the shorter side of each thumbnail, read by the worker, the
     * renderer and the adjusting path.
     */
    private int mPreviewSliderSize = 300;
    /**
     * True while the slider is being dragged, which makes the renderer scale the cached icon on
     * every paint.
     */
    private boolean mAdjusting = false;

    public PL_TPQProposalsList() {
        // A row count of -1 with horizontal wrap fits as many cells into each row as the width
        // allows.
        setVisibleRowCount(-1);
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setFillsViewportHeight(true);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setBackground(BG_TTheme.getOutlookBarBackground());

        mListModel = new ProposalsListModel();
        setModel(mListModel);
    }

    /**
     * Only stores the size; it takes effect at the next fetch or renderer creation.
     */
    public void setPreviewSize(int aSize) {
        mPreviewSliderSize = aSize;
    }

    public void setPreviewSizeIsAdjusting(boolean aIsAdjusting, int aSize) {
        // With no entry there are no thumbnails, so slider changes are ignored.
        if (mSelectedQueueEntry == null)
            return;
        mAdjusting = aIsAdjusting;
        mPreviewSliderSize = aSize;

        // Each slider step drops the previous delayed fetch, so only a step followed by one second
        // of rest triggers a full re-render.
        cancelProposalsFetcher(mDelayedProposalsFetcher);

        // On release the entry is fetched again at once so the thumbnails are redrawn at the final
        // size.
        if (!aIsAdjusting) {
            cancelProposalsFetcher(mProposalsFetcher);
            mProposalsFetcher = new ProposalsFetcher(mSelectedQueueEntry);
            mProposalsFetcher.execute();
        }
        else {
            if (mProposalsFetcher != null) {
                // Stays null until the current fetch has finished building its thumbnails, in
                // which case nothing is rescaled.
                ImageIcon[] lPreviews = mProposalsFetcher.getPreviews();
                if (lPreviews == null)
                    return;
                if (lPreviews.length > 0) {
                    int lW = lPreviews[0].getIconWidth();
                    int lH = lPreviews[0].getIconHeight();
                    // The shorter side is scaled to the slider size, keeping the aspect ratio: a
                    // 400x300 thumbnail with slider 150 gives 300 as the shorter side and a
                    // 200x150 cell.
                    int lS = min(lW, lH);
                    setCellRenderer(new ProposalRenderer(new Dimension(lW * mPreviewSliderSize / lS,
                            lH * mPreviewSliderSize / lS)));
                }
            }
            // Lets the full re-render happen even when the slider rests without being released.
            mDelayedProposalsFetcher = new ProposalsFetcher(mSelectedQueueEntry, 1000);
            mDelayedProposalsFetcher.execute();
        }
    }

    public void setPQProxy(PQ_TProxy aPQProxy) {
        mPQProxy = aPQProxy;
    }

    public void setQueueEntry(PQ_TQEntryWrapper aQueueEntry) {
        // Both pending fetchers are cancelled so a slower fetch for an earlier entry cannot
        // overwrite this one; a null entry clears the list and passes null to the consumer.
        mSelectedQueueEntry = aQueueEntry;
        cancelProposalsFetcher(mProposalsFetcher);
        cancelProposalsFetcher(mDelayedProposalsFetcher);
        if (aQueueEntry == null)
            setProposals(null, null);
        else {
            mProposalsFetcher = new ProposalsFetcher(mSelectedQueueEntry);
            mProposalsFetcher.execute();
        }
    }

    public void setProposalsConsumer(Consumer<PQ_TDFSPatchProposals> aConsumer) {
        mProposalsConcumer = aConsumer;

    }

    public PQ_TQEntryWrapper getQueueEntry() {
        return mSelectedQueueEntry;
    }

    /**
     * Stops pending fetchers; the list content is left as it is.
     */
    public void dispose() {
        cancelProposalsFetcher(mProposalsFetcher);
        cancelProposalsFetcher(mDelayedProposalsFetcher);
    }

    private void updateSelectedProposal(String aQueueEntryId, Number aProposalId) {
        if (mSelectedQueueEntry == null)
            return;

        // Events for other entries are ignored; for the shown entry the whole proposal set is
        // fetched again and the stored selection is applied.
        if (mSelectedQueueEntry.getId().equals(aQueueEntryId)) {
            // current selection was changed, means we need to show new selection state
            setQueueEntry(mSelectedQueueEntry);
        }
    }

    // target to handle dynamic update events
    public void handleEvent(Hashtable<?,?> msgHash) {
        // Only the "pqe-selpropch" operation is handled; the casts below expect a String id and a
        // Number value.
        Object lOperation = msgHash.get("Operation");
        if ("pqe-selpropch".equals(lOperation)) {
            // the queue entry to receive the changed 'selectedProposal' value
            String lQueueEntryId = (String)msgHash.get("pqe-id");
            Number lProposalId = (Number)msgHash.get("newValue");
            updateSelectedProposal(lQueueEntryId, lProposalId);
        }
    }

    private void setProposals(PQ_TDFSPatchProposals aProposals, ImageIcon[] aProposalPreviews) {
        // Selection listeners are detached while the model is replaced and the stored selection is
        // restored, so these programmatic changes reach no listener; they are re-added afterwards
        // in the same order.
        ListSelectionListener[] lListeners = getListSelectionListeners();
        for (ListSelectionListener lL : lListeners)
            removeListSelectionListener(lL);
        mListModel.setProposals(aProposals, aProposalPreviews);
        if (mSelectedQueueEntry != null) {
            // The stored proposal index refers to the model, so it is converted to a view index
            // before selecting; a negative value means no proposal is selected.
            int lProposalId = mSelectedQueueEntry.getSelectedProposal();
            if (lProposalId >= 0) {
                setSelectedIndex(convertToView(lProposalId));
            }
        }
        if (mProposalsConcumer != null) {
            mProposalsConcumer.accept(aProposals);
        }
        for (ListSelectionListener lL : lListeners) {
            addListSelectionListener(lL);
        }
    }

    /**
     * Called from done, so a finished delayed fetcher becomes the source of thumbnails for slider
     * rescaling.
     */
    private void setProposalsFetcher(ProposalsFetcher aFetcher) {
        mProposalsFetcher = aFetcher;
    }

    private void cancelProposalsFetcher(ProposalsFetcher aFetcher) {
        // Only running fetchers are cancelled; cancel(true) interrupts the worker thread, which
        // also ends a delayed fetcher's sleep.
        if (aFetcher != null && !aFetcher.isDone()) {
            aFetcher.cancel(true);
        }
    }

    /**
     * Holds the proposal set and its thumbnail array side by side; the array is expected to have
     * one icon per proposal, in the same order.
     */
    private static class ProposalsListModel extends AbstractListModel<PQ_TDFSPatchProposal> {
        private PQ_TDFSPatchProposals mProposals;
        private ImageIcon[] mProposalPreviews;

        public ProposalsListModel() {
            super();
        }

        public void setProposals(PQ_TDFSPatchProposals aProposals, ImageIcon[] aImages) {
            // The old range is reported as removed after the fields are cleared, so listeners that
            // query the model see it empty, and only then is the new range added.
            int lProposalCount = getSize();
            if (lProposalCount > 0) {
                mProposals = null;
                mProposalPreviews = null;
                fireIntervalRemoved(this, 0, lProposalCount - 1);
            }
            mProposals = aProposals;
            mProposalPreviews = aImages;
            lProposalCount = getSize();
            if (lProposalCount > 0) {
                fireIntervalAdded(this, 0, lProposalCount - 1);
            }
        }

        @Override
        public int getSize() {
            // No proposal set counts as an empty list.
            if (mProposals == null) {
                return 0;
            }
            return mProposals.getProposalCount();
        }

        @Override
        public PQ_TDFSPatchProposal getElementAt(int aIndex) {
            if (mProposals == null) {
                return null;
            }
            return mProposals.getProposals().get(aIndex);
        }

        public ImageIcon getProposalPreview(int aIndex) {
            if (mProposalPreviews == null) {
                return null;
            }
            return mProposalPreviews[aIndex];
        }

    }

    /**
     * Loads one entry's proposals and builds their thumbnails off the event thread; the thumbnails
     * are stored in a field before the result is returned and read again in done.
     */
    private class ProposalsFetcher extends SwingWorker<PQ_TDFSPatchProposals, Void> {
        private PQ_TQEntryWrapper mQueueEntry;
        private ImageIcon[] mProposalPreviews;
        /**
         * A value of zero or less, as set by the one-argument constructor, means no wait.
         */
        private long mDelayInMillis;

        public ProposalsFetcher(PQ_TQEntryWrapper aQueueEntry) {
            this(aQueueEntry, -1);
        }

        public ProposalsFetcher(PQ_TQEntryWrapper aQueueEntry, long aDelayInMillis) {
            mQueueEntry = aQueueEntry;
            mDelayInMillis = aDelayInMillis;
        }

        public ImageIcon[] getPreviews() {
            return mProposalPreviews;
        }

        @Override
        protected PQ_TDFSPatchProposals doInBackground() throws Exception {
            // A cancel during this sleep interrupts it and the thrown InterruptedException ends
            // the task.
            if (mDelayInMillis > 0)
                Thread.sleep(mDelayInMillis);
            // Checked after the wait so a delayed fetch that was superseded while sleeping does
            // not query the proxy.
            if (isCancelled()) {
                throw new CancellationException("Fetching proposals in background was cancelled");
            }
            // The Toolkit decodes the image bytes asynchronously; the tracker lets the method wait
            // for decoding only after the proposals query, so the two overlap.
            byte[] lPreviewBytes = mPQProxy.QueryPQGetPreview(mQueueEntry.getId());
            MediaTracker lTracker = new MediaTracker((Component) PL_TPQProposalsList.this);
            Image lPreview = Toolkit.getDefaultToolkit().createImage(lPreviewBytes);
            lTracker.addImage(lPreview, 0);
            // This empty set is kept if the query throws, so the list then builds thumbnails for
            // an empty set after the error message.
            PQ_TDFSPatchProposals lProposals = new PQ_TDFSPatchProposals();
            try {
                lProposals = mPQProxy.QueryPQGetDFSPatchProposals(mQueueEntry.getId());
            } catch (Exception e) {
                // alert if the stored proposals cannot be read
                Msg.error(null,
                        "Incompatible database version, delete this entry and submit the LEN(X) file to the Plate Patcher again",
                        new Object[0]);
            }
            // Blocks until the page image is fully loaded, since it is drawn into every thumbnail.
            lTracker.waitForAll();
            mProposalPreviews = createProposalPreviews(lProposals, lPreview);
            return lProposals;
        }

        @Override
        protected void done() {
            // A cancelled fetch was superseded, so its result is dropped and the current list
            // stays.
            if (isCancelled()) {
                return;
            }
            try {
                // Rethrows any exception from doInBackground wrapped by SwingWorker; it is caught
                // below and clears the list.
                PQ_TDFSPatchProposals lProposals = get();
                if (mProposalPreviews.length > 0) {
                    int lW = mProposalPreviews[0].getIconWidth();
                    int lH = mProposalPreviews[0].getIconHeight();
                    // Same sizing rule as the adjusting path: the shorter side of the first
                    // thumbnail is scaled to the slider size and all cells take that size.
                    int lS = min(lW, lH);
                    setCellRenderer(new ProposalRenderer(new Dimension(lW * mPreviewSliderSize / lS,
                            lH * mPreviewSliderSize / lS)));
                    // Thumbnails wider than tall wrap across rows; square or taller ones are kept
                    // to one visible row.
                    if (((double)lW / lH) > 1.0) {
                        setVisibleRowCount(-1);
                    } else {
                        setVisibleRowCount(1);
                    }
                }
                PL_TPQProposalsList.this.revalidate();
                setProposals(lProposals, mProposalPreviews);
                // This fetcher becomes the current one, whose thumbnails slider dragging reuses.
                setProposalsFetcher(this);
            }
            catch (Exception lEx) {
                // The list is cleared and the consumer receives null.
                lEx.printStackTrace();
                setProposals(null, null);
            }
        }

        private Rectangle getEnclosingRectangle(double aPageWidth, double aPageHeight,
                                                PQ_TDFSPatchProposals aProposals) {
            // The box starts as the page itself, from the origin to the rounded page size, and
            // grows to include every patch, label, mark label and mark rectangle; its origin can
            // go negative. A 1000x800 page with a patch at x -50 and width 100 gives a box at x
            // -50 with width 1050.
            int lMinX = 0, lMinY = 0;
            int lMaxX = (int)round(aPageWidth), lMaxY = (int)round(aPageHeight);

            // The raw casts turn the loosely typed vectors into rectangle vectors for the loops.
            for (PQ_TDFSPatchProposal lProposal : (Vector<PQ_TDFSPatchProposal>) (Vector) aProposals.getProposals()) {
                for (Rectangle lR : (Vector<Rectangle>) (Vector) lProposal.getPatchRectanglesInDfsSpace()) {
                    lMinX = min(lMinX, lR.x);
                    lMinY = min(lMinY, lR.y);
                    lMaxX = max(lMaxX, lR.x + lR.width);
                    lMaxY = max(lMaxY, lR.y + lR.height);
                }
                for (Rectangle lR : (Vector<Rectangle>) (Vector) lProposal.getLabelRectanglesInDfsSpace()) {
                    lMinX = min(lMinX, lR.x);
                    lMinY = min(lMinY, lR.y);
                    lMaxX = max(lMaxX, lR.x + lR.width);
                    lMaxY = max(lMaxY, lR.y + lR.height);
                }
                for (Rectangle lR : (Vector<Rectangle>) (Vector) lProposal.getMarkLabelRectanglesInDfsSpace()) {
                    lMinX = min(lMinX, lR.x);
                    lMinY = min(lMinY, lR.y);
                    lMaxX = max(lMaxX, lR.x + lR.width);
                    lMaxY = max(lMaxY, lR.y + lR.height);
                }
                for (Rectangle lR : (Vector<Rectangle>) (Vector) lProposal.getMarkRectanglesInDfsSpace()) {
                    lMinX = min(lMinX, lR.x);
                    lMinY = min(lMinY, lR.y);
                    lMaxX = max(lMaxX, lR.x + lR.width);
                    lMaxY = max(lMaxY, lR.y + lR.height);
                }
            }
            return new Rectangle(lMinX, lMinY, lMaxX - lMinX, lMaxY - lMinY);
        }

        private ImageIcon[] createProposalPreviews(PQ_TDFSPatchProposals aProposals, Image aImage) {
            // The resolution divided by 25.4 millimetres per inch gives pixels per millimetre,
            // which turns the entry's page sizes into pixel sizes in the same space as the
            // rectangles.
            double lPixelPerMm = mQueueEntry.getResolution() / 25.4d;
            double lWInPx = mQueueEntry.getSizeV() * lPixelPerMm;
            double lHInPx = mQueueEntry.getSizeH() * lPixelPerMm;

            // establish the area covered by the page and all proposal rectangles
            Rectangle lEnclosing = getEnclosingRectangle(lWInPx, lHInPx, aProposals);
            double lW = lEnclosing.getWidth();
            double lH = lEnclosing.getHeight();

            // determine preview size depending on thumb slider
            Dimension lSize = determineDefaultPreviewSize(aProposals, (int)lW, (int)lH);
            int lPreviewWidth = lSize.width;
            int lPreviewHeight = lSize.height;
            // scaling factor is given when the image is squeezed to available space
            double lHScale = lPreviewWidth / lW;
            double lVScale = lPreviewHeight / lH;
            // offset for rectangles lying at negative coordinates
            double lOffsetX = 0d;
            // Content at negative coordinates is shifted right or up by its scaled distance, so
            // the box's left and bottom edges land on the thumbnail's edges.
            if (lEnclosing.x < 0) {
                lOffsetX = -lEnclosing.x * lHScale;
            }
            double lOffsetY = 0d;
            if (lEnclosing.y < 0) {
                lOffsetY = -lEnclosing.y * lVScale;
            }
            ImageIcon[] lProposalIcons = new ImageIcon[aProposals.getProposalCount()];

            // About one thumbnail pixel in rectangle units, truncated: a scale of 0.25 gives 4,
            // and a scale above 1.005 gives 0, so the inner fill then covers the whole patch.
            int lMx = (int)(1.005/lHScale), lMy = (int)(1.005/lVScale);

            // Use translucent color
            Image lImage = grayScaleToTransparency(aImage);

            for (int i = 0; i < lProposalIcons.length; ++i) {
                PQ_TDFSPatchProposal lP = aProposals.getProposals().get(i);
                Vector<Rectangle> lPatchRects = lP.getPatchRectanglesInDfsSpace();
                Vector<Rectangle> lLabelRects = lP.getLabelRectanglesInDfsSpace();
                Vector<Rectangle> lMarkRects = lP.getMarkRectanglesInDfsSpace();
                Vector<Rectangle> lMarkLabelRects = lP.getMarkLabelRectanglesInDfsSpace();

                // An ARGB image leaves undrawn areas transparent, so the label's white or tint
                // background shows through.
                BufferedImage lIconImage = new BufferedImage(lPreviewWidth, lPreviewHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = lIconImage.createGraphics();

                try {
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // adjust orientation in DFS space (top to bottom) to translate (left to right, bottom to top)
                    AffineTransform lPreviousTransform = g2d.getTransform();
                    // Rectangle y grows upwards while image y grows downwards, so the origin moves
                    // to the bottom edge and y is mirrored: a point at y 0 lands at previewHeight
                    // minus the vertical offset.
                    g2d.translate(lOffsetX, lPreviewHeight - lOffsetY);
                    g2d.scale(lHScale, -lVScale);

                    // Each patch is filled twice, the second fill inset by the one-pixel margin,
                    // which leaves a darker outline around a lighter inside.
                    for (Rectangle lR : lPatchRects) {
                        g2d.setColor(new Color(235, 217, 221));
                        g2d.fill(lR);
                        g2d.setColor(new Color(255, 232, 245));
                        g2d.fill(new Rectangle(lR.x + lMx, lR.y + lMy, lR.width - 2*lMx, lR.height - 2*lMy));
                    }
                    // Labels, mark labels and then marks are drawn after the patches, so marks end
                    // up on top.
                    for (Rectangle lR : lLabelRects) {
                        g2d.setColor(Color.BLUE);
                        g2d.fill(lR);
                    }
                    for (Rectangle lR : lMarkLabelRects) {
                        g2d.setColor(Color.BLUE);
                        g2d.fill(lR);
                    }
                    for (Rectangle lR : lMarkRects) {
                        g2d.setColor(Color.GREEN);
                        g2d.fill(lR);
                    }
                    g2d.setTransform(lPreviousTransform);
                    // The page image is drawn last, over the shapes, and its dark parts are
                    // translucent so the shapes stay visible. Its top edge sits at the box height
                    // minus the page height plus the box's y, scaled: with the box equal to the
                    // page this is 0, and content above the page moves the image down.
                    g2d.drawImage(lImage, (int)lOffsetX,
                            (int)((lH - lHInPx + (double)lEnclosing.y) * lVScale),
                            (int)(lWInPx * lHScale),
                            (int)(lHInPx * lVScale),
                            null);
                }
                finally {
                    // The graphics context is released even if drawing throws.
                    g2d.dispose();
                }
                lProposalIcons[i] = new ImageIcon(lIconImage);
            }
            return lProposalIcons;
        }

        private Dimension determineDefaultPreviewSize(PQ_TDFSPatchProposals aProposals, int aW, int aH) {
            // The shorter side is scaled to the slider size with the aspect ratio kept: a
            // 2000x1000 box with slider 300 gives a scale of about 3.33 and a 600x300 thumbnail.
            double lWHD = aW;
            double lHHD = aH;
            double lScale = min(lWHD, lHHD)/mPreviewSliderSize;
            double lWidth = lWHD/lScale; 
            double lHeight = lHHD/lScale;
            return new Dimension((int)round(lWidth), (int)round(lHeight));
        }

        private Image grayScaleToTransparency(Image aImage) {
            GrayScaleToTransparencyFilter lFilter = new GrayScaleToTransparencyFilter();
            // The filter runs lazily on the image source, and wrapping the result in an ImageIcon
            // loads it fully before it is drawn.
            FilteredImageSource lFiltered = new FilteredImageSource(aImage.getSource(), lFilter);
            Image lReturn = Toolkit.getDefaultToolkit().createImage(lFiltered);
            return new ImageIcon(lReturn).getImage();
        }

        // Convert gray scale to transparency: the darker the pixel, the more opaque the black result
        private class GrayScaleToTransparencyFilter extends RGBImageFilter {
            public GrayScaleToTransparencyFilter() {
                // The filter ignores pixel position, so it may be applied to a palette instead of
                // to each pixel.
                canFilterIndexColorModel = true;
            }

            @Override
            public int filterRGB(int aX, int aY, int aRGB)  {
                int r = (aRGB >> 16) & 0xff;
                int g = (aRGB >> 8) & 0xff;
                int b = aRGB & 0xff;
                // The average of the colour channels is inverted into the alpha of a black pixel
                // and the source alpha is dropped: white 255 gives alpha 0, fully transparent, and
                // gray 128 gives alpha 127.
                int a = (r + g + b)/3;
                return (0xff - a) << 24;
            }
        }

    }

    /**
     * One panel is reused for every cell: the thumbnail in the centre and the patch count and used
     * area below it.
     */
    private class ProposalRenderer extends JPanel implements ListCellRenderer<PQ_TDFSPatchProposal> {
        private PreviewPanel mPreviewPanel;
        private InfoPanel mInfoPanel;
        private Dimension mPreviewSize;

        public ProposalRenderer(Dimension aPreviewSize) {
            mPreviewSize = aPreviewSize;
            mPreviewPanel = new PreviewPanel();
            mInfoPanel = new InfoPanel();
            setOpaque(false);
            setLayout(new BorderLayout());
            add(mPreviewPanel, BorderLayout.CENTER);
            add(mInfoPanel, BorderLayout.SOUTH);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends PQ_TDFSPatchProposal> aList, PQ_TDFSPatchProposal aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus) {
            // no expansion of the panel to null value
            if (aValue == null) {
                // A null value only gets a border in the list background colour and keeps whatever
                // the panel showed last.
                mPreviewPanel.setBorder(createSelectionBorder(aList.getBackground()));
                return this;
            }
            // The list passes a view index, while the thumbnails are stored by model index.
            int lModelIndex = convertToModel(aIndex);
            ImageIcon lIcon = mListModel.getProposalPreview(lModelIndex);
            Color lBgColor;
            if (aIsSelected) {
                if (PL_TPQProposalsList.this.isEnabled()) {
                    // When the list asks for it and is not active, a selected cell uses the
                    // inactive selection colour.
                    Boolean lPaint = (Boolean)aList.getClientProperty("paintInactiveSelectionBackground");
                    if (lPaint != null && lPaint && !BG_TFocusColor.isActive(aList)) {
                        lBgColor = BG_TFocusColor.getInactiveSelectionBackground();
                    }
                    else {
                        lBgColor = aList.getSelectionBackground();
                    }
                }
                else {
                    // A disabled list shows the selection in a darker inactive colour.
                    lBgColor = BG_TFocusColor.getInactiveSelectionBackground().darker();
                }
            }
            else {
                lBgColor = aList.getBackground();
            }
            mPreviewPanel.setBorder(createSelectionBorder(lBgColor));
            // Adjustment of size
            if (mAdjusting) {
                int lW = lIcon.getIconWidth();
                int lH = lIcon.getIconHeight();
                int lS = min(lW, lH);
                int lPreviewWidth = lW * mPreviewSliderSize / lS;
                int lPreviewHeight = lH * mPreviewSliderSize / lS;
                Image lImage = lIcon.getImage().getScaledInstance(lPreviewWidth, lPreviewHeight, Image.SCALE_FAST);
                lIcon = new ImageIcon(lImage);
                mPreviewPanel.setPreviewImage(lIcon);
            }
            else {
                mPreviewPanel.setPreviewImage(lIcon);
            }
            // Selection state
            mPreviewPanel.setSelected(aIsSelected);
            // Information
            mInfoPanel.setPatchProposal(aValue);

            return this;
        }

        private class PreviewPanel extends JPanel {
            private JLabel mImageComponent = new JLabel();

            public PreviewPanel() {
                mImageComponent.setOpaque(true);
                mImageComponent.setBackground(Color.WHITE);
                setOpaque(false);
                setLayout(new GridBagLayout());
                GridBagConstraints lC = new GridBagConstraints();
                lC.anchor = GridBagConstraints.CENTER;
                add(mImageComponent, lC);
            }

            public void setPreviewImage(ImageIcon aIcon) {
                mImageComponent.setIcon(aIcon);
                revalidate();
            }

            public void setSelected(boolean aSelected) {
                if (aSelected) {
                    mImageComponent.setBackground(new Color(249, 255, 250));
                } else {
                    mImageComponent.setBackground(Color.WHITE);
                }
            }

            /**
             * The size comes from the renderer's fixed preview size plus the border insets, not
             * from the icon, so every cell has the same size; it uses the border the renderer sets
             * before returning the panel.
             */
            @Override
            public Dimension getPreferredSize() {
                Insets lInsets = getBorder().getBorderInsets(this);
                return new Dimension(mPreviewSize.width + lInsets.left + lInsets.right,
                        mPreviewSize.height + lInsets.top + lInsets.bottom);
            }
        }

        /**
         * The result is a 6 pixel empty margin, a 3 pixel rounded line in the given colour and a 1
         * pixel gray inner line, which gives insets of 10 pixels on each side.
         */
        private Border createSelectionBorder(Color aForegroundColor) {
            Border lInsideBorder = BorderFactory.createLineBorder(new Color(224, 224, 224), 1);

            Border lOutsideBorder = BorderFactory.createLineBorder(aForegroundColor, 3, true);

            return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6), BorderFactory.createCompoundBorder(lOutsideBorder, lInsideBorder));
        }

        private class InfoPanel extends BG_TPageBox {
            private JLabel mCount;
            private JLabel mUsed;
            private DecimalFormat mUsedFormat;

            public InfoPanel() {
                setOpaque(false);
                mUsedFormat = new DecimalFormat();
                // Used areas are shown with at most two decimals.
                mUsedFormat.setMaximumFractionDigits(2);
                mCount = BG_TDetailsPane.createValueComponent("");
                mCount.setHorizontalAlignment(SwingConstants.CENTER);
                mCount.setFont(mCount.getFont().deriveFont(Font.BOLD));
                mUsed = BG_TDetailsPane.createValueComponent("");
                mUsed.setHorizontalAlignment(SwingConstants.CENTER);
                add(mCount);
                add(mUsed);
            }

            private void setPatchProposal(PQ_TDFSPatchProposal aProposal) {
                int lCount = aProposal.getPatchCount();
                // Exactly one patch takes the singular caption, every other count the plural one.
                if (lCount == 1) {
                    mCount.setText(Loc.translate("patchqueue.caption.PATCH", lCount));
                }
                else {
                    mCount.setText(Loc.translate("patchqueue.caption.PATCHES", lCount));
                }
                if (mSelectedQueueEntry != null) {
                    // The area is computed with pixels per millimetre from the shown entry's
                    // resolution and is shown in square metres for the mm and cm units.
                    double lArea = aProposal.getUsedArea(mSelectedQueueEntry.getResolution()/25.4d);
                    String lUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
                    String lAreaString;
                    if (lUnit.equals("mm") || lUnit.equals("cm")) {
                        lAreaString = mUsedFormat.format(lArea) + " m\u00B2";
                    }
                    else {
                        // Any other unit gets square inches, multiplying by 39.37 inches per metre
                        // twice: 0.5 m² gives 775 inch².
                        lAreaString = mUsedFormat.format(lArea * 39.37007874015748 * 39.37007874015748) + " inch\u00B2";
                    }
                    mUsed.setText(Loc.translate("patchqueue.sentence.USED_MATERIAL", lAreaString));
                }
                else {
                    // With no entry the used-area line is left blank.
                    mUsed.setText("");
                }
            }
        }

    }
}
