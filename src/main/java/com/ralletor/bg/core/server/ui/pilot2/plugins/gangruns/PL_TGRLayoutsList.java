/*
 * Shows gang-run layouts as a horizontally wrapping list of preview cards, each with a scaled PNG
 * preview and a line of counts, waste and used length. Layouts are nested Hashtables that arrive
 * either in bulk through setLayouts or one at a time from event broker "SnD" events. Both paths
 * filter by the current jobs, copy each layout and add a computed "Waste" fraction before handing
 * it to LayoutsListModel, which ignores duplicates by sheet UUID. Broker callbacks reach the model
 * only through invokeLater on the Swing thread. The renderer asks PreviewManager for a cached icon
 * and starts a fetch when none is cached; the background fetch downloads the preview through the
 * SD proxy, scales it and repaints the list, and dispose cancels fetching and unregisters from the
 * broker.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TPreviewManager;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A BG_TSeparatedList of layout Hashtables; each element is expected to hold a "Sheet" Hashtable
 * with a "UUID", and after hoisting a "Waste" Number, since identity, sorting and rendering all
 * read those keys.
 */
public class PL_TGRLayoutsList extends BG_TSeparatedList<Hashtable<String, Object>>
{
    /**
     * Sort order codes kept in mSortOrder; SortByAction.getOrderByName throws for any other value,
     * while createComparator falls back to the waste comparator.
     */
    public static final int SORT_BY_WASTE = 0;
    public static final int SORT_BY_DUE_DATE = 1;
    
    /**
     * Keys in the component's ActionMap under which the two SortByAction instances are stored;
     * setSortOrder looks them up to keep their selected states in step.
     */
    public static final String sAcSortByWaste = "sortByWaste";
    public static final String sAcSortByDueDate = "sortByDueDate";
    
    private int mSortOrder;
    private String mSubstrateName;
    /**
     * Kept only to be returned by getJobs; the filtering itself uses mFilter.
     */
    private Vector<SD_TJob> mJobs;
    
    /**
     * Null means every layout is included; rebuilt by each setJobs call.
     */
    private LayoutsFilter mFilter;
    private SD_TProxy mSDProxy;
    private PreviewManager mPreviewManager;
    private LayoutsListModel mListModel;
    private EventBrokerHandler mEventBrokerHandler;
    /**
     * Formats the sheet's "UsedLength", read as millimetres, into the preferred unit for the waste
     * line of each card.
     */
    private BG_TMeasureFormatAdapter iDistanceFormat;
    
    /**
     * Finds a layout by the "UUID" of its "Sheet" rather than by Hashtable equality, so a copy or
     * a freshly received layout for the same sheet matches. Returns the first match or -1; the
     * layout and every list element must carry a Sheet with a UUID.
     */
    private static int indexOf(List<Hashtable<String, Object>> layouts, Hashtable<String, Object> layout)
    {
        int index = -1;
        
        String uuid = (String) ((Hashtable<?, ?>) layout.get("Sheet")).get("UUID");
        for (int i = 0; i < layouts.size(); ++i)
        {
            String id = (String) ((Hashtable<?, ?>) layouts.get(i).get("Sheet")).get("UUID");
            if (uuid.equals(id))
            {
                index = i;
                break;
            }
        }
        
        return (index);
    }
    
    /**
     * Adds "Waste" as the fraction of the sheet surface that is waste: WasteSurface /
     * (WasteSurface + UsedSurface). For example 25 waste and 75 used gives 0.25. If both surfaces
     * are zero the division gives NaN.
     */
    private static void hoistLayoutAttributes(Hashtable<String, Object> layout)
    {
        Hashtable<?, ?> sheet = (Hashtable<?, ?>) layout.get("Sheet");

        // Hoist the waste.
        {
            Number wasteSurface = (Number) sheet.get("WasteSurface");
            Number platePrintedSurface = (Number) sheet.get("UsedSurface");

            double waste = wasteSurface.doubleValue() / (wasteSurface.doubleValue() + platePrintedSurface.doubleValue());
            layout.put("Waste", waste);
        }
    }
    
    public PL_TGRLayoutsList()
    {
        // Must agree with the action below that starts selected and with the waste comparator set
        // further down.
        this.mSortOrder = SORT_BY_WASTE;

        // Paint the selection background even when the list is inactive.
        this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
 
        // Prepare the sort by actions.
        SortByAction sortByWaste = new SortByAction(SORT_BY_WASTE);
        // Only the waste action starts selected, mirroring mSortOrder; setSortOrder updates both
        // actions afterwards.
        sortByWaste.putValue(Action.SELECTED_KEY, Boolean.TRUE);

        SortByAction sortByDueDate = new SortByAction(SORT_BY_DUE_DATE);
        
        this.getActionMap().put(PL_TGRLayoutsList.sAcSortByWaste, sortByWaste);
        this.getActionMap().put(PL_TGRLayoutsList.sAcSortByDueDate, sortByDueDate);
        
        // Configure the JList that displays the layouts.
        this.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        this.setFillsViewportHeight(true);
        this.setCellRenderer(new LayoutRenderer());

        // Configure the sort details.
        this.setComparator(new PL_TGRLayoutsList.WasteComparator());

        // Create a preview manager to fetch the previews.
        this.mPreviewManager = new PreviewManager();
        
        // Create the list model.
        this.mListModel = new LayoutsListModel();
        this.setModel(this.mListModel);
        
        // Listen for layout added/removed events.
        this.mEventBrokerHandler = new EventBrokerHandler();
        // If registration fails the exception is only printed, and the list then receives no added
        // or removed events and no connection callbacks.
        try
        {
            BG_TEBListener.GetInstance().AddEBListener(this.mEventBrokerHandler);
            BG_TEBListener.GetInstance().addConnectionListener(mEventBrokerHandler);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        
        // Create the formats for convenience.
        this.iDistanceFormat = new BG_TMeasureFormatAdapter("mm", "mm");
        // Defaults in use until setPreferredDistanceUnit and setPreferredDistancePrecision are
        // called.
        this.iDistanceFormat.setMinimumValue(0.0);
        this.iDistanceFormat.setMinimumFractionDigits(0);
    }
    
    /**
     * Replaces the format with a new millimetre-to-unit adapter, so a precision given earlier to
     * setPreferredDistancePrecision went to the old adapter and must be set again. updateAll makes
     * every cell render again with the new format.
     */
    public void setPreferredDistanceUnit(Unit distanceUnit)
    {
        this.iDistanceFormat = new BG_TMeasureFormatAdapter(Unit.getMillimeterUnit(), distanceUnit);
        mListModel.updateAll();
    }
    
    /**
     * Changes the current adapter in place, so call it after setPreferredDistanceUnit rather than
     * before.
     */
    public void setPreferredDistancePrecision(int digits)
    {
        this.iDistanceFormat.setMaximumFractionDigits(digits);        
        mListModel.updateAll();
    }

    /**
     * Needed before any preview is fetched; PreviewManager downloads through this proxy, and any
     * failure there is stored as the error image.
     */
    public void setSDProxy(SD_TProxy sdProxy)
    {
        this.mSDProxy = sdProxy;
    }

    /**
     * Returns early on an unchanged order so no comparator is rebuilt. Otherwise both actions'
     * SELECTED_KEY are set so only the chosen one is on, and configureList hands the base list a
     * new comparator.
     */
    public void setSortOrder(int sortOrder)
    {
        if (sortOrder == this.mSortOrder)
            return;

        this.mSortOrder = sortOrder;

        // Keep the actions in sync.
        String sortByWaste = PL_TGRLayoutsList.sAcSortByWaste;
        this.getActionMap().get(sortByWaste).putValue(Action.SELECTED_KEY, sortOrder == SORT_BY_WASTE);
        
        String sortByDueDate = PL_TGRLayoutsList.sAcSortByDueDate;
        this.getActionMap().get(sortByDueDate).putValue(Action.SELECTED_KEY, sortOrder == SORT_BY_DUE_DATE);
        
        this.configureList();
    }
    
    public int getSortOrder()
    {
        return this.mSortOrder;
    }

    /**
     * Switching substrate drops the job filter first and then empties the list, so layouts for the
     * new substrate must be supplied again through setJobs and then setLayouts.
     */
    public void setSubstrate(String substrate)
    {
        this.mSubstrateName = substrate;
        this.setJobs(null);
        this.setLayouts(null);
    }
    
    public String getSubstrate()
    {
        return this.mSubstrateName;
    }
    
    /**
     * The filter affects only layouts passed later to setLayouts or arriving in "nfsadded" events;
     * layouts already in the model are not filtered again. Null jobs means no filtering, while an
     * empty vector builds a filter that excludes every layout.
     */
    public void setJobs(Vector<SD_TJob> jobs)
    {
        this.mJobs = jobs;

        LayoutsFilter filter = null;
        if (jobs != null)
        {
            filter = new LayoutsFilter();
            filter.setJobs(jobs);
        }
        this.mFilter = filter;
    }

    public Vector<SD_TJob> getJobs()
    {
        return this.mJobs;
    }
    
    /**
     * Replaces the whole model content with filtered, hoisted copies of the given layouts, in the
     * given order; null clears it. mFilter is read here, so setJobs must come first.
     */
    public void setLayouts(Vector<Hashtable<String, Object>> layouts)
    {
        // Handle the case where the layouts are cleared.
        if (layouts == null)
        {
            mListModel.setLayouts(null);
            return;
        }
        
        // Filter and hoist the important layout attributes.
        Vector<Hashtable<String, Object>> filteredLayouts = new Vector<Hashtable<String, Object>>(layouts.size());
        for (Hashtable<String, Object> layout : layouts)
        {
            if ((this.mFilter != null) && (!this.mFilter.include(layout)))
                continue;
            
            // Shallow copy: the hoisted "Waste" goes into the copy only, while the nested "Sheet"
            // is still shared with the caller's layout.
            Hashtable<String, Object> layoutCopy = new Hashtable<String, Object>(layout);
            hoistLayoutAttributes(layoutCopy);
            
            filteredLayouts.add(layoutCopy);
        }
        
        mListModel.setLayouts(filteredLayouts);
        
        // Sort a copy of the layouts.
        Vector<Hashtable<String, Object>> sortedLayouts = new Vector<Hashtable<String, Object>>(filteredLayouts);
        Collections.sort(sortedLayouts, new WasteComparator());
    }
    
    /**
     * Drops cached error and placeholder previews, then repaints; the repaint renders each visible
     * cell again, and the renderer starts a fetch for any layout that has no cached icon.
     */
    public void refresh()
    {
        this.mPreviewManager.refresh();
        this.repaint();
    }

    /**
     * Call when the list is discarded. Each step has its own try so a failure while cancelling the
     * preview fetch still lets the broker listeners be removed.
     */
    public void dispose()
    {
        try
        {
            this.mPreviewManager.cancel(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            BG_TEBListener.GetInstance().RemoveEBListener(this.mEventBrokerHandler);
            BG_TEBListener.GetInstance().removeConnectionListener(mEventBrokerHandler);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    private void configureList()
    {
        Comparator<Hashtable<String, Object>> comparator = this.createComparator();
        this.setComparator(comparator);
    }

    /**
     * In due-date order, waste breaks ties, so two layouts due at the same moment list the lower
     * waste first. Any other order value gets the waste comparator alone.
     */
    private Comparator<Hashtable<String, Object>> createComparator()
    {
        Comparator<Hashtable<String, Object>> comparator;
        switch (this.mSortOrder)
        {
        case SORT_BY_DUE_DATE:
            Comparator<Hashtable<String, Object>> primary = new DueDateComparator();
            Comparator<Hashtable<String, Object>> secondary = new WasteComparator();
            comparator = new BG_TCompoundComparator<Hashtable<String, Object>>(primary, secondary);
            break;
        default:
            comparator = new WasteComparator();
        }
        return (comparator);
    }
    
    /**
     * Runs on the Swing event thread, posted there by EventBrokerHandler with invokeLater, so it
     * may change the list model directly. It checks the event type again and applies one added or
     * removed layout.
     */
    private class EventHandler implements Runnable
    {
        private Hashtable<?, ?> mEvent;
        
        public EventHandler(Hashtable<?, ?> event)
        {
            this.mEvent = event;
        }

        @Override
        public void run()
        {
            if (!"SnD".equals(mEvent.get("Type")))
                return;

            Object operation = mEvent.get("Operation");
            // A new layout must pass the current job filter; addElement ignores it if a layout
            // with the same sheet UUID is already listed.
            if ("nfsadded".equals(operation))
            {
                Hashtable<String, Object> inst = (Hashtable<String, Object>) mEvent.get("nfsinst");
                
                if ((mFilter == null) || mFilter.include(inst))
                {
                    // Hoist the necessary layout attributes.
                    Hashtable<String, Object> instCopy = new Hashtable<>(inst);
                    hoistLayoutAttributes(instCopy);

                    // Add it to the list.
                    mListModel.addElement(instCopy);

                    Vector<Hashtable<String, Object>> layoutsCopy = new Vector<>(1);
                    layoutsCopy.add(instCopy);
                }
            }
            else if ("nfsremoved".equals(operation))
            {
                Hashtable<String, Object> inst = (Hashtable<String, Object>) mEvent.get("nfsinst");

                String substrate = (String) inst.get("Substrate");
                // A removal reaches the model only when mSubstrateName equals the layout's
                // "Substrate" or the all-queues marker; it is false whenever no substrate is set.
                boolean dontCheckCurrentSubstrate = (mSubstrateName != null) 
                        && (mSubstrateName.equals(substrate) 
                        || mSubstrateName.equals("@@ALL_SUBSTRATE_QUEUEUS@@"));

                if (dontCheckCurrentSubstrate)
                {
                    mListModel.removeElement(inst);
                }

                // The cached preview is dropped for every removal, whether or not the model was
                // changed above.
                String layoutId = (String) ((Hashtable<?, ?>) inst.get("Sheet")).get("UUID");
                mPreviewManager.remove(layoutId);
            }
        }
    }
    
    /**
     * Called on the broker's thread, so it does no model work itself: it only decides whether an
     * event matters and forwards it to the event thread.
     */
    private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
    {
        @Override
        public void HandleEvent(Hashtable<?, ?> htEvent)
        {
            if (!"SnD".equals(htEvent.get("Type")))
                return;
            
            Object operation = htEvent.get("Operation");
            if (("nfsadded".equals(operation)) || ("nfsremoved".equals(operation)))
            {
                Hashtable<?, ?> inst = (Hashtable<?, ?>) htEvent.get("nfsinst");

                String substrate = (String) inst.get("Substrate");
                // Removals always pass here and are narrowed by substrate later in EventHandler;
                // additions pass only for the current substrate or when the all-queues marker is
                // selected. mSubstrateName is read here off the Swing thread.
                boolean dontCheckCurrentSubstrate = ("nfsremoved".equals(operation))
                        ||( (mSubstrateName != null) 
                            && (mSubstrateName.equals(substrate) 
                            || mSubstrateName.equals("@@ALL_SUBSTRATE_QUEUEUS@@")));
                
                if (dontCheckCurrentSubstrate)
                {
                    SwingUtilities.invokeLater(new EventHandler(htEvent));
                }
            }
        }

        @Override
        public void connectionLost(EB_TConnectionEvent e)
        {
            // Drops all cached previews, so each is fetched again when its cell is next rendered.
            PL_TGRLayoutsList.this.mPreviewManager.clear();
        }

        @Override
        public void connectionRestored(EB_TConnectionEvent e)
        {
            // Do nothing.
        }
    }
    
    /**
     * Supplies preview icons keyed by sheet UUID: fetchInBackground fills them and the renderer
     * reads them through get.
     */
    private class PreviewManager extends BG_TPreviewManager<Hashtable<String, Object>>
    {
        /**
         * An ImageIcon with no image, stored for any preview that fails to load; refresh
         * recognises it by identity, and the renderer treats its null image as no preview.
         */
        private ImageIcon mErrorImage;
        private int mImageCellWidth;
        private int mImageCellHeight;
        
        public PreviewManager()
        {
            this.mErrorImage = new ImageIcon();
            // Same cell size as LayoutRenderer, so a scaled preview fits inside the card together
            // with its border.
            this.mImageCellWidth = 400;
            this.mImageCellHeight = 300;
        }
        
        public void refresh()
        {
            // Identity comparisons, so only the shared error icon and the prototype icon are
            // removed and real previews stay cached.
            this.removeIf((entry, icon) -> ((icon == mErrorImage) || (icon == this.getPrototypeImageIcon())));
        }
        
        @Override
        protected Map<String, ImageIcon> fetchInBackground(List<Entry<Hashtable<String, Object>>> entries) throws Exception
        {
            Map<String, ImageIcon> imageMap = new HashMap<>();
            
            for (Entry<Hashtable<String, Object>> entry : entries)
            {
                // The outer try covers a layout whose sheet or UUID cannot be read: it is printed
                // and gets no icon at all, unlike download or decode failures below, which store
                // the error image.
                try
                {
                    Hashtable<?, ?> layout = (Hashtable<?, ?>) entry.getValue();
                    Hashtable<?, ?> sheet = (Hashtable<?, ?>) layout.get("Sheet");
                    
                    BG_TURL url = (BG_TURL) sheet.get("PNGPreview");
                    String layoutId = (String) sheet.get("UUID");
                    
                    ImageIcon imageIcon;
                    try
                    {
                        byte[] array = mSDProxy.downloadPreview(url).GetData();
                        imageIcon = new ImageIcon(array);
                        
                        Image image = imageIcon.getImage();
                        if (image == null)
                            throw new RuntimeException("ImageIcon could not be created for " + url);
                            
                        // Scale the image.
                        int imageWidth = imageIcon.getIconWidth();
                        int imageHeight = imageIcon.getIconHeight();
                        
                        // Account for the border.
                        int borderWidth = (14 + 14);
                        int borderHeight = (14 + 14);
                        
                        // Determine the image's new size.
                        double widthScale = (mImageCellWidth - borderWidth) / (double) imageWidth;
                        double heightScale = (mImageCellHeight - borderHeight) / (double) imageHeight;

                        double scale = Math.min(widthScale, heightScale);

                        int width = (int) (imageWidth * scale);
                        int height = (int) (imageHeight * scale);

                        // Create a smooth image.
                        image = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
                        // The scaled icon replaces the original, so the cached icon's size is what
                        // ImageComponent reports as its preferred size.
                        imageIcon = new ImageIcon(image);
                        if (imageIcon.getImage() == null)
                            throw new RuntimeException("Scaled ImageIcon could not be created for " + url);

                        imageMap.put(layoutId, imageIcon);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        imageMap.put(layoutId, this.mErrorImage);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            return (imageMap);
        }

        @Override
        protected void process(List<Entry<Hashtable<String, Object>>> entries)
        {
            // Tell the top level to repaint.
            PL_TGRLayoutsList.this.repaint();
        }
        
    }
    
    /**
     * One shared component stamps every cell: each getListCellRendererComponent call reconfigures
     * it for one layout, so nothing set for one cell may be relied on for the next.
     */
    private class LayoutRenderer extends JPanel implements ListCellRenderer<Hashtable<String, Object>>
    {
        private PreviewPanel mPreviewPanel;
        private InfoPanel mInfoPanel;

        /**
         * Used by PreviewPanel and ImageComponent for the card size; it matches PreviewManager's
         * values so scaled previews fit.
         */
        private int mImageCellWidth;
        private int mImageCellHeight;

        public LayoutRenderer()
        {
            this.setOpaque(false);

            this.mImageCellWidth = 400;
            this.mImageCellHeight = 300;
            
            this.mPreviewPanel = new PreviewPanel();
            this.mInfoPanel = new InfoPanel();

            this.setLayout(new BorderLayout());
            this.add(mPreviewPanel, BorderLayout.CENTER);
            this.add(mInfoPanel, BorderLayout.SOUTH);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Hashtable<String, Object>> list, Hashtable<String, Object> value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // A null value returns the component as it was last configured.
            if (value == null)
            {
                return (this);
            }

            // Save some useful references to unwrap the value.
            Hashtable<String, Object> layout = value;
            Hashtable<?, ?> sheet = (Hashtable<?, ?>) layout.get("Sheet");
            String layoutId = (String) sheet.get("UUID");

            // Prefetch the image icon if need be.
            ImageIcon imageIcon = PL_TGRLayoutsList.this.mPreviewManager.get(layoutId);
            // A missing icon starts a fetch and this cell is drawn without a preview; the repaint
            // after fetching draws it again with the icon.
            if (imageIcon == null)
            {
                PL_TGRLayoutsList.this.mPreviewManager.fetch(PL_TGRLayoutsList.this, layoutId, value);
            }
            
            // The error image, or any icon without an image, counts as no preview, so
            // ImageComponent falls back to its default size and paints nothing.
            if ((imageIcon != null) && (imageIcon.getImage() == null))
            {
                imageIcon = null;
            }

            // Determine the selection color.
            Color selectionColor = null;
            // Unselected cells keep a null color, which makes SelectionBorder draw only the
            // outline and background without a ring.
            if (isSelected)
            {
                Boolean inactiveSelection = (Boolean) list.getClientProperty("paintInactiveSelectionBackground");
                // The inactive color is used only when the list opts in through the client
                // property set in the constructor and BG_TFocusColor reports the list as not
                // active.
                if ((inactiveSelection != null) && inactiveSelection && !BG_TFocusColor.isActive(list))
                    selectionColor = BG_TFocusColor.getInactiveSelectionBackground();
                else
                    selectionColor = list.getSelectionBackground();
            }

            // Configure the preview panel.
            this.mPreviewPanel.setSelectionBorder(new SelectionBorder(selectionColor, list.getBackground()));
            this.mPreviewPanel.setPreviewImage(imageIcon);

            // Configure the information panel.
            this.mInfoPanel.setLayout(layout);
            
            return (this);
        }
        
        /**
         * Limits hit testing to the preview image: a point inside the cell counts only when it
         * also falls on the ImageComponent, with coordinates moved into each child's space in
         * turn.
         */
        @Override
        public boolean contains(int x, int y)
        {
            boolean contains = super.contains(x, y);
            if (contains)
            {
                x -= mPreviewPanel.getX();
                y -= mPreviewPanel.getY();
                contains = mPreviewPanel.contains(x, y);
            }
            
            return (contains);
        }

        /**
         * A fixed 400x300 area with the bordered image container centred by GridBagLayout; the
         * container is the image plus 14 pixels of border per side, so a fully scaled 372x272
         * preview fills it exactly.
         */
        private class PreviewPanel extends JPanel
        {
            private JPanel mImageContainer;
            private ImageComponent mImageComponent;
            
            public PreviewPanel()
            {
                this.setOpaque(false);
                
                this.mImageComponent = new ImageComponent();

                this.mImageContainer = new JPanel();
                this.mImageContainer.setOpaque(false);
                this.mImageContainer.setLayout(new BorderLayout());
                this.mImageContainer.add(this.mImageComponent, BorderLayout.CENTER);

                GridBagLayout layout = new GridBagLayout();
                this.setLayout(layout);
                
                // Put the image in the middle.
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.anchor = GridBagConstraints.CENTER;
                
                this.add(this.mImageContainer, constraints);
            }

            /**
             * Both are revalidated because the image's preferred size, and with it the
             * container's, changes with each layout rendered.
             */
            public void setPreviewImage(ImageIcon imageIcon)
            {
                this.mImageComponent.setImageIcon(imageIcon);
                mImageContainer.revalidate();
                this.revalidate();
            }

            public void setSelectionBorder(Border border)
            {
                this.mImageContainer.setBorder(border);
            }
            
            @Override
            public Dimension getPreferredSize()
            {
                Dimension preferredSize = new Dimension(mImageCellWidth, mImageCellHeight);
                return (preferredSize);
            }
            
            /**
             * Translates from this panel through the container into the image component's space,
             * so only the image area, not the border around it, counts as inside.
             */
            @Override
            public boolean contains(int x, int y)
            {
                x -= this.mImageContainer.getX();
                y -= this.mImageContainer.getY();
                
                x -= this.mImageComponent.getX();
                y -= this.mImageComponent.getY();
                
                boolean contains = this.mImageComponent.contains(x, y);
                return (contains);
            }
            
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
            }
        }
        
        private class ImageComponent extends JPanel 
        {
            private ImageIcon mImage;
            
            public ImageComponent()
            {
                this.setOpaque(false);
            }
            
            public void setImageIcon(ImageIcon imageIcon)
            {
                this.mImage = imageIcon;
            }
            
            /**
             * Without an image it reserves the whole area inside the border, 372x272 for a 400x300
             * cell, so cards without previews keep the same size; with an image it takes the
             * icon's already scaled size.
             */
            @Override
            public Dimension getPreferredSize()
            {
                // Account for the border.
                int borderWidth = (14 + 14);
                int borderHeight = (14 + 14);
                
                int width = mImageCellWidth - borderWidth;
                int height = mImageCellHeight - borderHeight;
                
                if (this.mImage != null)
                {
                    width = this.mImage.getIconWidth();
                    height = this.mImage.getIconHeight();
                }
                
                Dimension preferredSize = new Dimension(width, height);
                return (preferredSize);
            }
            
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                
                if (this.mImage != null)
                    this.mImage.paintIcon(this, g, 0, 0);
            }
        }

        /**
         * Three centred value labels: substrate size, then copies, graphics and placed items, then
         * waste with the optional used length.
         */
        private class InfoPanel extends BG_TPageBox
        {
            private JLabel mPlacedGraphics;
            private JLabel mSize;
            private JLabel mWaste;

            public InfoPanel()
            {
                this.setOpaque(false);

                this.mPlacedGraphics = BG_TDetailsPane.createValueComponent("");
                this.mPlacedGraphics.setHorizontalAlignment(JLabel.CENTER);

                this.mSize = BG_TDetailsPane.createValueComponent("");
                this.mSize.setHorizontalAlignment(JLabel.CENTER);

                this.mWaste = BG_TDetailsPane.createValueComponent("woot");
                this.mWaste.setHorizontalAlignment(JLabel.CENTER);

                this.add(this.mSize);
                this.add(this.mPlacedGraphics);
                this.add(this.mWaste);
            }

            /**
             * Overloads setLayout with a layout Hashtable and does not set a layout manager. It
             * reads the hoisted "Waste", so it must be given hoisted copies.
             */
            public void setLayout(Hashtable<String, Object> layout)
            {
                DecimalFormat format = new DecimalFormat();

                Number waste = (Number) layout.get("Waste");
                String substrateSize = (String) layout.get("SubstrateSize");

                Hashtable<?, ?> sheet = (Hashtable<?, ?>) layout.get("Sheet");
                Vector<?> jobs = (Vector<?>) sheet.get("Jobs");
                // The graphic count is the number of job entries on the sheet, and placedItems
                // sums each job's "QuantityPlaced"; jobs placing 3 and 5 give 2 graphics and 8
                // placed items.
                int graphicCount = jobs.size();
                int copies = ((Number) sheet.get("Quantity")).intValue();

                // Count the placed items over all jobs.
                int placedItems = 0;
                for (Object obj : jobs)
                {
                    Hashtable<?, ?> job = (Hashtable<?, ?>) obj;
                    placedItems += ((Number) job.get("QuantityPlaced")).intValue();
                }

                StringBuilder placedText = new StringBuilder();
                // Singular keys are used for exactly one; the plural keys take the count as their
                // argument.
                if (copies == 1)
                    placedText.append(Loc.translate("gangruns.sentence.onecopy"));
                else
                    placedText.append(Loc.translate("gangruns.sentence.numberofcopies", Integer.valueOf(copies)));
                placedText.append(", ");
                if (graphicCount == 1)
                    placedText.append(Loc.translate("gangruns.sentence.onegraphic"));
                else
                    placedText.append(Loc.translate("gangruns.sentence.numberofgraphics", Integer.valueOf(graphicCount)));
                placedText.append(", ");
                placedText.append(Loc.translate("gangruns.sentence.placeditems", Integer.valueOf(placedItems)));

                // A waste fraction of 0.25 becomes "25%" through the default DecimalFormat.
                String wastePercentage = format.format(waste.doubleValue() * 100.0) + "%";

                this.mSize.setText(substrateSize);
                this.mPlacedGraphics.setText(placedText.toString());

                StringBuilder wasteText = new StringBuilder();
                wasteText.append(Loc.translate("gangruns.sentence.wastepercentage", wastePercentage));
                // Used length is optional; when present it is formatted by the current distance
                // adapter and appended after a comma.
                if (sheet.containsKey("UsedLength"))
                {
                    Number usedLength = (Number) sheet.get("UsedLength");
                    wasteText.append(", ");
                    wasteText.append(PL_TGRLayoutsList.this.iDistanceFormat.format(Double.valueOf(usedLength.doubleValue())));
                }
                this.mWaste.setText(wasteText.toString());

                this.revalidate();
            }
        }

        /**
         * Draws the card frame around the image container: a light gray outline, the list
         * background inside it, and for selected cells a rounded ring in the selection color just
         * outside the image.
         */
        private class SelectionBorder implements Border
        {
            private Color mColor;
            private Color mBackground;

            public SelectionBorder(Color color, Color background)
            {
                this.mColor = color;
                this.mBackground = background;
            }

            @Override
            public Insets getBorderInsets(Component c)
            {
                // 14 pixels on each side; ImageComponent and PreviewManager subtract the same 28
                // pixels per axis.
                int radius = 14;
                return new Insets(radius, radius, radius, radius);
            }

            @Override
            public boolean isBorderOpaque()
            {
                return (true);
            }

            /**
             * Example for an area 400 wide at x 0: the gray outline fills 12 to 388, the
             * background 13 to 387, the ring is filled 10 to 390 and its inside cleared back to
             * background over 13 to 387, leaving a 3-pixel ring that covers the gray outline.
             */
            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
            {
                // Works on a copy so the antialiasing hint and any translation do not leak to the
                // caller's Graphics; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Insets insets = this.getBorderInsets(c);
               
                // Fill in the background, leaving a border of one pixel of the outline.
                this.paintOutline(c, g2, x, y, width, height);
                
                g2.setColor(mBackground);
                // Starts one pixel inside the gray rectangle, so one pixel of the light gray
                // outline stays visible on each side.
                g2.fillRect(x + (insets.left - 1), y + (insets.top - 1), width - insets.left - insets.right + 2, height - insets.top - insets.bottom + 2);

                if (mColor != null)
                {
                    // Outline the area.
                    int strokeWidth = 3;
                    int spaceWidth = 1;
                    
                    x += (insets.left - strokeWidth - spaceWidth);
                    y += (insets.top - strokeWidth - spaceWidth);
                    width -= (insets.left + insets.right - 2 * (strokeWidth + spaceWidth));
                    height -= (insets.top + insets.bottom - 2 * (strokeWidth + spaceWidth));
                    
                    int arcWidth = 6;
                    int arcHeight = 6;
                    
                    g2.setColor(mColor);
                    
                    // Under Quartz rendering the drawing shifts half a pixel up and left; the
                    // translation stays on g2, so the inner fill below is shifted too.
                    if (BG_TSystem.QUARTZ_RENDERING)
                    {
                        g2.translate(-0.5, -0.5);
                    }
                    
                    g2.fillRoundRect(x, y, width, height, arcWidth, arcHeight);

                    // Leave a background-colored area inside.
                    x += strokeWidth;
                    y += strokeWidth;
                    width -= (2 * strokeWidth);
                    height -= (2 * strokeWidth);

                    arcWidth = 2;
                    arcHeight = 2;
                    
                    g2.setColor(mBackground);
                    g2.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
                }

                g2.dispose();
            }

            private void paintOutline(Component c, Graphics2D g2, int x, int y, int width, int height)
            {
                Insets insets = this.getBorderInsets(c);

                int outerBorderWidth = 2;
                
                g2.setColor(Color.LIGHT_GRAY);
                g2.fillRect(x + (insets.left - outerBorderWidth), y + (insets.top - outerBorderWidth), width - insets.left - insets.right + outerBorderWidth + outerBorderWidth, 
                        height - insets.top - insets.bottom + outerBorderWidth + outerBorderWidth);                
            }
        }
    }
    
    /**
     * One action per sort order, stored in the ActionMap; performing it marks itself selected, and
     * setSortOrder then sets both actions' states and rebuilds the comparator.
     */
    private class SortByAction extends AbstractAction
    {
        private int mOrderPolicy;
        
        public SortByAction(int orderPolicy)
        {
            this.mOrderPolicy = orderPolicy;
            // The name is a translated menu label; an unknown order throws here, at construction.
            this.putValue(AbstractAction.NAME, this.getOrderByName(orderPolicy));
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Set first so a toggle-style control stays checked even when setSortOrder returns
            // early because the order is unchanged.
            this.putValue(Action.SELECTED_KEY, Boolean.TRUE);

            PL_TGRLayoutsList.this.setSortOrder(mOrderPolicy);
        }
        
        private String getOrderByName(int orderBy)
        {
            String name;
            switch (orderBy)
            {
            case PL_TGRLayoutsList.SORT_BY_WASTE:
                name = Loc.translate("gangruns.menu.waste");
                break;
            case PL_TGRLayoutsList.SORT_BY_DUE_DATE:
                name = Loc.translate("gangruns.menu.duedate");
                break;
            default:
                throw new RuntimeException("Unknown sort order: " + orderBy);
            }
            
            return (name);
        }
    }

    /**
     * Earlier due dates first; layouts with no "DueDate" sort after all dated ones, and two
     * undated layouts compare equal.
     */
    private static class DueDateComparator implements Comparator<Hashtable<String, Object>>
    {
        @Override
        public int compare(Hashtable<String, Object> layout1, Hashtable<String, Object> layout2)
        {
            int comparison;

            Map<?, ?> sheet1 = (Map<?, ?>) layout1.get("Sheet");
            Map<?, ?> sheet2 = (Map<?, ?>) layout2.get("Sheet");

            Date dueDate1 = (Date) sheet1.get("DueDate");
            Date dueDate2 = (Date) sheet2.get("DueDate");

            if ((dueDate1 == null) && (dueDate2 == null))
            {
                comparison = 0;
            }
            else if (dueDate1 == null)
            {
                comparison = 1;
            }
            else if (dueDate2 == null)
            {
                comparison = -1;
            }
            else
            {
                comparison = dueDate1.compareTo(dueDate2);
            }

            return comparison;
        }
    }

    /**
     * Lower waste fraction first, for example 0.1 before 0.3. Reads the hoisted "Waste", so both
     * layouts must have been through hoistLayoutAttributes; Double.compare places NaN after every
     * number.
     */
    private static class WasteComparator implements Comparator<Hashtable<String, Object>>
    {
        @Override
        public int compare(Hashtable<String, Object> layout1, Hashtable<String, Object> layout2)
        {
            Number waste1 = (Number) layout1.get("Waste");
            Number waste2 = (Number) layout2.get("Waste");
            
            // Sort in ascending order.
            int comparison = Double.compare(waste1.doubleValue(), waste2.doubleValue());
            return comparison;
        }
    }

    /**
     * Keeps a layout when any job on its sheet has an "Id" among the selected job ids; with no ids
     * set it keeps everything.
     */
    private static class LayoutsFilter implements BG_IFilter<Hashtable<String, Object>>
    {
        private HashSet<String> mJobIds;
        
        public LayoutsFilter()
        {
            this.mJobIds = null;
        }
        
        public void setJobs(Vector<SD_TJob> jobs)
        {
            // Null disables filtering; an empty job vector leaves an empty set, which excludes
            // every layout.
            if (jobs == null)
            {
                this.mJobIds = null;
            }
            else
            {
                this.mJobIds = new HashSet<String>(jobs.size());
                for (SD_TJob job : jobs)
                {
                    String id = job.getId();
                    this.mJobIds.add(id);
                }
            }
        }
        
        @Override
        public boolean include(Hashtable<String, Object> layout)
        {   
            boolean include = true;

            if (include && (this.mJobIds != null))
            {
                include = false;
                
                Hashtable<?, ?> sheet = (Hashtable<?, ?>) layout.get("Sheet");
                // Example: ids {A, B} include a sheet whose jobs are C and B, and exclude a sheet
                // whose only job is C.
                Vector<?> jobInstances = (Vector<?>) sheet.get("Jobs");
                for (Object obj : jobInstances)
                {
                    Hashtable<?, ?> jobInst = (Hashtable<?, ?>) obj;
                    String jobInstId = (String) jobInst.get("Id");
                    if (this.mJobIds.contains(jobInstId))
                    {
                        // This layout contains at least one of the jobs. Leave it in the list.
                        include = true;
                        break;
                    }
                }
            }

            return include;
        }
    }
    
    /**
     * Holds the displayed layouts in a Vector and fires the matching Swing list events for each
     * change; the code shown calls it only on the event thread.
     */
    private static class LayoutsListModel extends AbstractListModel<Hashtable<String, Object>>
    {
        private Vector<Hashtable<String, Object>> iLayouts;

        public LayoutsListModel()
        {
            this.iLayouts = new Vector<Hashtable<String, Object>>();
        }

        /**
         * Fires a removal over the whole old range before adding, then one addition over the whole
         * new range; an empty list before or after fires nothing for that side.
         */
        public void setLayouts(Vector<Hashtable<String, Object>> layouts)
        {
            // Clear the existing layouts.
            int size = this.getSize();
            if (size > 0)
            {
                this.iLayouts.clear();
                
                this.fireIntervalRemoved(this, 0, size - 1);
            }

            // Add in the new layouts.
            if (layouts != null)
            {
                this.iLayouts.addAll(layouts);
            }

            size = this.getSize();
            if (size > 0)
            {
                this.fireIntervalAdded(this, 0, size - 1);
            }

        }

        @Override
        public int getSize()
        {
            return (this.iLayouts.size());
        }

        @Override
        public Hashtable<String, Object> getElementAt(int index)
        {
            return (this.iLayouts.get(index));
        }

        /**
         * Fires one change over every row so cells render again, for example after the distance
         * format changes; the layouts themselves are untouched.
         */
        public void updateAll()
        {
            int lastIndex = this.iLayouts.size() - 1;
            if (lastIndex >= 0)
            {
                this.fireContentsChanged(this, 0, lastIndex);
            }
        }
        
        /**
         * A layout whose sheet UUID is already present is ignored; otherwise it is appended at the
         * end of the model.
         */
        public void addElement(Hashtable<String, Object> layout)
        {
            if (this.indexOf(layout) != -1)
                return;
            
            this.iLayouts.add(layout);
            
            int index = this.iLayouts.size() - 1;
            this.fireIntervalAdded(this, index, index);
        }
        
        /**
         * Matches by sheet UUID, so the layout passed need not be the object that was added; an
         * unknown UUID changes nothing and fires no event.
         */
        public void removeElement(Hashtable<String, Object> layout)
        {
            int index = this.indexOf(layout);
            if (index >= 0)
            {
                this.iLayouts.remove(index);
                this.fireIntervalRemoved(this, index, index);
            }
        }
        
        private int indexOf(Hashtable<String, Object> layout)
        {
            return (PL_TGRLayoutsList.indexOf(this.iLayouts, layout));
        }
    }
}
