package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicListUI;

/**
 * A sorted and filtered list (see BG_TFilteredList) whose elements are shown in sections: all
 * elements that the section comparator finds equal form one section (e.g. all devices of one
 * category), and each section starts with a header drawn by the section header renderer. The
 * header renderer gets the first element of the section as value and the number of the section
 * as index, so a formatter can show e.g. the category and getSectionElementCount.
 * <p>
 * Elements are sorted by the section comparator first and then by the comparator, so the
 * elements of a section are always together. Without a section comparator or without a section
 * header renderer the list shows no headers.
 * <p>
 * When the list is collapsible, clicking a section header hides or shows the elements of that
 * section. Selection, getModel, getSelectedIndex and the like work on the view: the visible
 * elements in their shown order, without headers; convertToModel and convertToView translate
 * between view indices and indices of the model given to setModel.
 * <p>
 * The list lays out its cells itself: in VERTICAL orientation one element per row, in
 * HORIZONTAL_WRAP orientation as many cells of equal size per row as fit the width, where each
 * section starts on a new row below its header. The intercell spacing puts room between cells.
 * A header renderer set with setHeaderRenderer draws the header of the topmost visible section
 * pinned at the top of the visible area while the list scrolls.
 */
public class BG_TSeparatedList<E> extends BG_TFilteredList<E>
{
    private static final long serialVersionUID = 1L;

    /** room for the disclosure triangle at the right of collapsible headers */
    private static final int sDisclosureWidth = 16;

    private Comparator<? super E> mSectionComparator;
    private Comparator<? super E> mUserComparator;
    private BG_IFilter<? super E> mUserFilter;
    private ListCellRenderer<? super E> mSectionHeaderRenderer;
    private ListCellRenderer<? super E> mHeaderRenderer;
    private boolean mCollapsible;
    /** one element of each collapsed section */
    private List<E> mCollapsedSections = new ArrayList<E>();
    private Dimension mIntercellSpacing = new Dimension(0, 0);

    private List<Section<E>> mSections = new ArrayList<Section<E>>();
    private boolean mSectionsValid;
    private ListDataHandler mListDataHandler;
    private ListModel<E> mObservedModel;
    private ListModel<E> mObservedUserModel;
    private SeparatedListUI mSeparatedUI;

    /**
     * A section as shown: its first element, its number of elements (hidden ones included) and
     * the view indices of its shown elements.
     */
    private static final class Section<E>
    {
        E mFirst;
        int mElementCount;
        int mViewStart;
        int mViewCount;
        boolean mCollapsed;
    }

    public BG_TSeparatedList()
    {
        super();
        initialize();
    }

    public BG_TSeparatedList(ListModel<E> aModel)
    {
        super(aModel);
        initialize();
    }

    private void initialize()
    {
        mListDataHandler = new ListDataHandler();
        observeModel();
        addPropertyChangeListener("model", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent aEvent)
            {
                observeModel();
                invalidateSections();
            }
        });
        addComponentListener(new ComponentAdapter()
        {
            private int mLastWidth = -1;

            @Override
            public void componentResized(ComponentEvent aEvent)
            {
                // the wrapped layout depends on the width
                if (getWidth() != mLastWidth)
                {
                    mLastWidth = getWidth();
                    if (getLayoutOrientation() != VERTICAL)
                    {
                        invalidateLayout();
                    }
                }
            }
        });
        updateUI();
    }

    private void observeModel()
    {
        if (mListDataHandler == null)
        {
            return;
        }
        if (mObservedModel != null)
        {
            mObservedModel.removeListDataListener(mListDataHandler);
        }
        mObservedModel = getModel();
        if (mObservedModel != null)
        {
            mObservedModel.addListDataListener(mListDataHandler);
        }
        // elements of collapsed sections change the counts without changing the view
        if (mObservedUserModel != null)
        {
            mObservedUserModel.removeListDataListener(mListDataHandler);
        }
        mObservedUserModel = getUserModel();
        if (mObservedUserModel != null && mObservedUserModel != mObservedModel)
        {
            mObservedUserModel.addListDataListener(mListDataHandler);
        }
    }

    @Override
    public void updateUI()
    {
        // BG_TList and JList call this before this list is initialized; the own UI comes with the
        // call from initialize
        if (mListDataHandler == null)
        {
            super.updateUI();
            return;
        }
        mSeparatedUI = new SeparatedListUI();
        setUI(mSeparatedUI);
        ListCellRenderer<? super E> renderer = getCellRenderer();
        if (renderer instanceof Component)
        {
            javax.swing.SwingUtilities.updateComponentTreeUI((Component) renderer);
        }
    }

    // ------------------------------------------------------------------ sorting, filtering

    /**
     * Sets the order of the elements within a section; null keeps the model's order.
     */
    @Override
    public void setComparator(Comparator<? super E> aComparator)
    {
        mUserComparator = aComparator;
        applyComparator();
    }

    @Override
    public Comparator<? super E> getComparator()
    {
        return mUserComparator;
    }

    /**
     * Sets which elements form one section; null puts all elements in one section without
     * header.
     */
    public void setSectionComparator(Comparator<? super E> aSectionComparator)
    {
        mSectionComparator = aSectionComparator;
        mCollapsedSections.clear();
        applyFilter();
        applyComparator();
    }

    public Comparator<? super E> getSectionComparator()
    {
        return mSectionComparator;
    }

    /**
     * Sets which elements are shown; null shows all.
     */
    @Override
    public void setFilter(BG_IFilter<? super E> aFilter)
    {
        mUserFilter = aFilter;
        applyFilter();
    }

    @Override
    public BG_IFilter<? super E> getFilter()
    {
        return mUserFilter;
    }

    private void applyComparator()
    {
        final Comparator<? super E> section = mSectionComparator;
        final Comparator<? super E> user = mUserComparator;
        Comparator<E> comparator;
        if (section == null && user == null)
        {
            comparator = null;
        }
        else
        {
            comparator = new Comparator<E>()
            {
                @Override
                public int compare(E aLeft, E aRight)
                {
                    int result = (section == null) ? 0 : section.compare(aLeft, aRight);
                    if (result == 0 && user != null)
                    {
                        result = user.compare(aLeft, aRight);
                    }
                    return result;
                }
            };
        }
        super.setComparator(comparator);
        invalidateSections();
    }

    private void applyFilter()
    {
        final BG_IFilter<? super E> user = mUserFilter;
        if (user == null && mCollapsedSections.isEmpty())
        {
            super.setFilter(null);
        }
        else
        {
            super.setFilter(new BG_IFilter<E>()
            {
                @Override
                public boolean include(E aElement)
                {
                    return (user == null || user.include(aElement)) && !isInCollapsedSection(aElement);
                }
            });
        }
        invalidateSections();
    }

    private boolean isInCollapsedSection(E aElement)
    {
        if (mSectionComparator == null)
        {
            return false;
        }
        for (E collapsed : mCollapsedSections)
        {
            if (mSectionComparator.compare(collapsed, aElement) == 0)
            {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ sections

    /**
     * Sets the renderer of the section headers; null shows no headers.
     */
    public void setSectionHeaderRenderer(ListCellRenderer<? super E> aRenderer)
    {
        mSectionHeaderRenderer = aRenderer;
        invalidateLayout();
    }

    public ListCellRenderer<? super E> getSectionHeaderRenderer()
    {
        return mSectionHeaderRenderer;
    }

    /**
     * Sets the renderer of the header that stays at the top of the visible area and shows the
     * section of the topmost visible element; null for none. The renderer should be opaque, as it
     * is drawn over the elements.
     */
    public void setHeaderRenderer(ListCellRenderer<? super E> aRenderer)
    {
        mHeaderRenderer = aRenderer;
        if (aRenderer != null && getParent() instanceof JViewport)
        {
            // a pinned header cannot be moved by copying the screen area while scrolling
            ((JViewport) getParent()).setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        }
        repaint();
    }

    public ListCellRenderer<? super E> getHeaderRenderer()
    {
        return mHeaderRenderer;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        if (mHeaderRenderer != null && getParent() instanceof JViewport)
        {
            ((JViewport) getParent()).setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        }
    }

    /**
     * Sets whether clicking a section header collapses and expands the section. Making the list
     * not collapsible expands all sections.
     */
    public void setCollapsible(boolean aCollapsible)
    {
        mCollapsible = aCollapsible;
        if (!aCollapsible && !mCollapsedSections.isEmpty())
        {
            mCollapsedSections.clear();
            applyFilter();
        }
        invalidateLayout();
    }

    public boolean isCollapsible()
    {
        return mCollapsible;
    }

    /**
     * @return whether the section of aElement is collapsed
     */
    public boolean isSectionCollapsed(E aElement)
    {
        return isInCollapsedSection(aElement);
    }

    /**
     * Collapses or expands the section of aElement; does nothing when the list has no sections.
     */
    public void setSectionCollapsed(E aElement, boolean aCollapsed)
    {
        if (mSectionComparator == null || isInCollapsedSection(aElement) == aCollapsed)
        {
            return;
        }
        if (aCollapsed)
        {
            mCollapsedSections.add(aElement);
        }
        else
        {
            for (int i = mCollapsedSections.size() - 1; i >= 0; i--)
            {
                if (mSectionComparator.compare(mCollapsedSections.get(i), aElement) == 0)
                {
                    mCollapsedSections.remove(i);
                }
            }
        }
        applyFilter();
        invalidateLayout();
    }

    /**
     * @return the number of elements (that pass the filter) in the section of aElement, shown or
     *         collapsed; without sections the number of all such elements
     */
    public int getSectionElementCount(E aElement)
    {
        validateSections();
        if (mSectionComparator == null)
        {
            int count = 0;
            for (Section<E> section : mSections)
            {
                count += section.mElementCount;
            }
            return count;
        }
        for (Section<E> section : mSections)
        {
            if (mSectionComparator.compare(section.mFirst, aElement) == 0)
            {
                return section.mElementCount;
            }
        }
        return 0;
    }

    /**
     * @return the number of sections
     */
    public int getSectionCount()
    {
        validateSections();
        return mSections.size();
    }

    /**
     * @return the first element of the section with the given number
     */
    public E getSectionElement(int aSection)
    {
        validateSections();
        return mSections.get(aSection).mFirst;
    }

    private boolean hasSectionHeaders()
    {
        return mSectionComparator != null && mSectionHeaderRenderer != null;
    }

    private void invalidateSections()
    {
        mSectionsValid = false;
    }

    /**
     * Lays the list out again, e.g. after the sections changed.
     */
    protected void invalidateLayout()
    {
        invalidateSections();
        if (mSeparatedUI != null && getUI() == mSeparatedUI)
        {
            mSeparatedUI.invalidateLayoutState();
        }
        revalidate();
        repaint();
    }

    /**
     * Computes the sections from the model and the filter, and where their shown elements are in
     * the view.
     */
    private void validateSections()
    {
        if (mSectionsValid)
        {
            return;
        }
        mSectionsValid = true;
        mSections = new ArrayList<Section<E>>();

        // all elements that pass the user's filter, also those of collapsed sections
        ListModel<E> userModel = getUserModel();
        List<E> elements = new ArrayList<E>();
        if (userModel != null)
        {
            for (int i = 0; i < userModel.getSize(); i++)
            {
                E element = userModel.getElementAt(i);
                if (mUserFilter == null || mUserFilter.include(element))
                {
                    elements.add(element);
                }
            }
        }
        if (mSectionComparator == null)
        {
            Section<E> section = new Section<E>();
            section.mFirst = elements.isEmpty() ? null : elements.get(0);
            section.mElementCount = elements.size();
            section.mViewStart = 0;
            section.mViewCount = getModel().getSize();
            if (section.mElementCount > 0 || section.mViewCount > 0)
            {
                mSections.add(section);
            }
            return;
        }

        final Comparator<? super E> sectionComparator = mSectionComparator;
        elements.sort(new Comparator<E>()
        {
            @Override
            public int compare(E aLeft, E aRight)
            {
                int result = sectionComparator.compare(aLeft, aRight);
                if (result == 0 && mUserComparator != null)
                {
                    result = mUserComparator.compare(aLeft, aRight);
                }
                return result;
            }
        });
        Section<E> current = null;
        for (E element : elements)
        {
            if (current == null || sectionComparator.compare(current.mFirst, element) != 0)
            {
                current = new Section<E>();
                current.mFirst = element;
                current.mCollapsed = isInCollapsedSection(element);
                mSections.add(current);
            }
            current.mElementCount++;
        }

        // the view holds the shown elements in the same section order
        ListModel<E> view = getModel();
        int viewIndex = 0;
        int viewSize = view.getSize();
        for (Section<E> section : mSections)
        {
            section.mViewStart = viewIndex;
            while (viewIndex < viewSize && sectionComparator.compare(section.mFirst, view.getElementAt(viewIndex)) == 0)
            {
                viewIndex++;
            }
            section.mViewCount = viewIndex - section.mViewStart;
        }
    }

    // ------------------------------------------------------------------ layout properties

    /**
     * Sets the room between cells: the width between cells of one row (HORIZONTAL_WRAP) and the
     * height between rows.
     */
    public void setIntercellSpacing(Dimension aSpacing)
    {
        mIntercellSpacing = (aSpacing == null) ? new Dimension(0, 0) : new Dimension(aSpacing);
        invalidateLayout();
    }

    public Dimension getIntercellSpacing()
    {
        return new Dimension(mIntercellSpacing);
    }

    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        if (getLayoutOrientation() != VERTICAL)
        {
            // the cells wrap at the width of the view
            return getParent() instanceof JViewport;
        }
        return super.getScrollableTracksViewportWidth();
    }

    @Override
    public void setLayoutOrientation(int aLayoutOrientation)
    {
        super.setLayoutOrientation(aLayoutOrientation);
        invalidateLayout();
    }

    @Override
    public void setCellRenderer(ListCellRenderer<? super E> aCellRenderer)
    {
        super.setCellRenderer(aCellRenderer);
        invalidateLayout();
    }

    // ------------------------------------------------------------------ mouse

    /**
     * @return the number of the section whose header is at aPoint, -1 when there is none
     */
    public int sectionHeaderAtPoint(Point aPoint)
    {
        if (mSeparatedUI != null && getUI() == mSeparatedUI)
        {
            return mSeparatedUI.headerAt(aPoint);
        }
        return -1;
    }

    @Override
    protected void processMouseEvent(MouseEvent aEvent)
    {
        // clicks on a section header do not select elements; they collapse or expand the section
        if (aEvent.getButton() == MouseEvent.BUTTON1 && !aEvent.isPopupTrigger())
        {
            int header = sectionHeaderAtPoint(aEvent.getPoint());
            if (header >= 0)
            {
                if (aEvent.getID() == MouseEvent.MOUSE_PRESSED && mCollapsible)
                {
                    E element = getSectionElement(header);
                    setSectionCollapsed(element, !isSectionCollapsed(element));
                }
                if (aEvent.getID() == MouseEvent.MOUSE_PRESSED
                    || aEvent.getID() == MouseEvent.MOUSE_RELEASED
                    || aEvent.getID() == MouseEvent.MOUSE_CLICKED)
                {
                    aEvent.consume();
                    return;
                }
            }
        }
        super.processMouseEvent(aEvent);
    }

    private class ListDataHandler implements ListDataListener
    {
        @Override
        public void intervalAdded(ListDataEvent aEvent)
        {
            changed(aEvent);
        }

        @Override
        public void intervalRemoved(ListDataEvent aEvent)
        {
            changed(aEvent);
        }

        @Override
        public void contentsChanged(ListDataEvent aEvent)
        {
            changed(aEvent);
        }

        private void changed(ListDataEvent aEvent)
        {
            invalidateSections();
            // a change of the model alone (e.g. in a collapsed section) changes the headers
            if (aEvent.getSource() != getModel())
            {
                invalidateLayout();
            }
        }
    }

    // ------------------------------------------------------------------ UI

    /**
     * Lays out and paints the headers and cells of the list.
     */
    private class SeparatedListUI extends BasicListUI
    {
        private Rectangle[] mCellBounds = new Rectangle[0];
        private Rectangle[] mHeaderBounds = new Rectangle[0];
        private Dimension mPreferredSize = new Dimension(0, 0);
        private CellRendererPane mHeaderPane;

        void invalidateLayoutState()
        {
            updateLayoutStateNeeded |= modelChanged;
        }

        @Override
        public void installUI(JComponent aComponent)
        {
            super.installUI(aComponent);
            mHeaderPane = new CellRendererPane();
            aComponent.add(mHeaderPane);
        }

        @Override
        public void uninstallUI(JComponent aComponent)
        {
            if (mHeaderPane != null)
            {
                aComponent.remove(mHeaderPane);
                mHeaderPane = null;
            }
            super.uninstallUI(aComponent);
        }

        @Override
        protected void updateLayoutState()
        {
            // BasicListUI's own state serves its keyboard navigation
            super.updateLayoutState();
            validateSections();

            ListModel<E> model = getModel();
            int size = model.getSize();
            mCellBounds = new Rectangle[size];
            Insets insets = getInsets();
            int width = getWidth() - insets.left - insets.right;
            int hgap = mIntercellSpacing.width;
            int vgap = mIntercellSpacing.height;
            boolean vertical = getLayoutOrientation() == VERTICAL;
            boolean headers = hasSectionHeaders();

            // cell sizes
            ListCellRenderer<? super E> renderer = getCellRenderer();
            int fixedWidth = getFixedCellWidth();
            int fixedHeight = getFixedCellHeight();
            int[] heights = new int[size];
            int maxWidth = 0;
            int maxHeight = 0;
            for (int i = 0; i < size; i++)
            {
                Dimension preferred = cellSize(renderer, model.getElementAt(i), i);
                heights[i] = (fixedHeight > 0) ? fixedHeight : preferred.height;
                maxWidth = Math.max(maxWidth, (fixedWidth > 0) ? fixedWidth : preferred.width);
                maxHeight = Math.max(maxHeight, heights[i]);
            }
            int cellWidth = maxWidth;

            // header sizes
            int sections = mSections.size();
            mHeaderBounds = new Rectangle[headers ? sections : 0];
            int headerWidth = 0;
            int[] headerHeights = new int[mHeaderBounds.length];
            for (int s = 0; s < mHeaderBounds.length; s++)
            {
                Component component = mSectionHeaderRenderer.getListCellRendererComponent(
                    BG_TSeparatedList.this, mSections.get(s).mFirst, s, false, false);
                Dimension preferred = component.getPreferredSize();
                headerHeights[s] = preferred.height;
                headerWidth = Math.max(headerWidth, preferred.width + (mCollapsible ? sDisclosureWidth : 0));
            }

            if (width <= 0)
            {
                width = Math.max(cellWidth, headerWidth);
            }
            int columns = 1;
            if (!vertical)
            {
                columns = Math.max(1, (width + hgap) / Math.max(1, cellWidth + hgap));
            }

            int y = insets.top;
            int prefWidth = Math.max(cellWidth, headerWidth);
            List<Section<E>> layoutSections = mSections;
            if (layoutSections.isEmpty() && size > 0)
            {
                // no sections known (should not happen): lay out all cells as one
                Section<E> all = new Section<E>();
                all.mViewStart = 0;
                all.mViewCount = size;
                layoutSections = new ArrayList<Section<E>>();
                layoutSections.add(all);
            }
            for (int s = 0; s < layoutSections.size(); s++)
            {
                Section<E> section = layoutSections.get(s);
                if (headers && s < mHeaderBounds.length)
                {
                    mHeaderBounds[s] = new Rectangle(insets.left, y, width, headerHeights[s]);
                    y += headerHeights[s];
                }
                int end = Math.min(size, section.mViewStart + section.mViewCount);
                if (vertical)
                {
                    for (int i = section.mViewStart; i < end; i++)
                    {
                        mCellBounds[i] = new Rectangle(insets.left, y, width, heights[i]);
                        y += heights[i] + vgap;
                    }
                }
                else
                {
                    int column = 0;
                    for (int i = section.mViewStart; i < end; i++)
                    {
                        if (column == columns)
                        {
                            column = 0;
                            y += maxHeight + vgap;
                        }
                        mCellBounds[i] = new Rectangle(insets.left + column * (cellWidth + hgap), y, cellWidth, maxHeight);
                        column++;
                    }
                    if (end > section.mViewStart)
                    {
                        y += maxHeight + vgap;
                    }
                }
            }
            // cells that no section holds (cannot happen) get an empty place at the end
            for (int i = 0; i < size; i++)
            {
                if (mCellBounds[i] == null)
                {
                    mCellBounds[i] = new Rectangle(insets.left, y, width, 0);
                }
            }
            if (vertical && size > 0)
            {
                y -= vgap;
            }
            mPreferredSize = new Dimension(prefWidth + insets.left + insets.right, y + insets.bottom);
        }

        private Dimension cellSize(ListCellRenderer<? super E> aRenderer, E aValue, int aIndex)
        {
            if (aRenderer == null)
            {
                return new Dimension(0, 0);
            }
            Component component = aRenderer.getListCellRendererComponent(BG_TSeparatedList.this, aValue, aIndex, false, false);
            rendererPane.add(component);
            Dimension size = component.getPreferredSize();
            rendererPane.remove(component);
            return size;
        }

        @Override
        public Dimension getPreferredSize(JComponent aComponent)
        {
            maybeUpdateLayoutState();
            return new Dimension(mPreferredSize);
        }

        @Override
        public Rectangle getCellBounds(JList<?> aList, int aIndex1, int aIndex2)
        {
            maybeUpdateLayoutState();
            int first = Math.min(aIndex1, aIndex2);
            int last = Math.max(aIndex1, aIndex2);
            if (first < 0 || last >= mCellBounds.length)
            {
                return null;
            }
            Rectangle bounds = new Rectangle(mCellBounds[first]);
            for (int i = first + 1; i <= last; i++)
            {
                bounds = bounds.union(mCellBounds[i]);
            }
            return bounds;
        }

        @Override
        public Point indexToLocation(JList<?> aList, int aIndex)
        {
            maybeUpdateLayoutState();
            if (aIndex < 0 || aIndex >= mCellBounds.length)
            {
                return null;
            }
            return mCellBounds[aIndex].getLocation();
        }

        /**
         * The cell at the point, or else the nearest cell; -1 for an empty list.
         */
        @Override
        public int locationToIndex(JList<?> aList, Point aLocation)
        {
            maybeUpdateLayoutState();
            int nearest = -1;
            long nearestDistance = Long.MAX_VALUE;
            for (int i = 0; i < mCellBounds.length; i++)
            {
                Rectangle bounds = mCellBounds[i];
                if (bounds.contains(aLocation))
                {
                    return i;
                }
                long dx = (aLocation.x < bounds.x) ? bounds.x - aLocation.x
                    : (aLocation.x >= bounds.x + bounds.width) ? aLocation.x - bounds.x - bounds.width + 1 : 0;
                long dy = (aLocation.y < bounds.y) ? bounds.y - aLocation.y
                    : (aLocation.y >= bounds.y + bounds.height) ? aLocation.y - bounds.y - bounds.height + 1 : 0;
                // rows count before columns
                long distance = dy * 1000000L + dx;
                if (distance < nearestDistance)
                {
                    nearestDistance = distance;
                    nearest = i;
                }
            }
            return nearest;
        }

        int headerAt(Point aPoint)
        {
            maybeUpdateLayoutState();
            for (int s = 0; s < mHeaderBounds.length; s++)
            {
                if (mHeaderBounds[s] != null && mHeaderBounds[s].contains(aPoint))
                {
                    return s;
                }
            }
            return -1;
        }

        @Override
        public void paint(Graphics aGraphics, JComponent aComponent)
        {
            maybeUpdateLayoutState();
            Rectangle clip = aGraphics.getClipBounds();
            if (clip == null)
            {
                clip = new Rectangle(0, 0, getWidth(), getHeight());
            }
            ListModel<E> model = getModel();
            ListCellRenderer<? super E> renderer = getCellRenderer();
            ListSelectionModel selection = getSelectionModel();
            int lead = selection.getLeadSelectionIndex();

            // headers
            for (int s = 0; s < mHeaderBounds.length; s++)
            {
                Rectangle bounds = mHeaderBounds[s];
                if (bounds != null && bounds.intersects(clip) && s < mSections.size())
                {
                    paintHeader(aGraphics, mSectionHeaderRenderer, s, bounds);
                }
            }

            // cells
            @SuppressWarnings("unchecked")
            ListCellRenderer<Object> rawRenderer = (ListCellRenderer<Object>) (ListCellRenderer<?>) renderer;
            @SuppressWarnings("unchecked")
            ListModel<Object> rawModel = (ListModel<Object>) (ListModel<?>) model;
            if (renderer != null)
            {
                int size = Math.min(model.getSize(), mCellBounds.length);
                for (int i = 0; i < size; i++)
                {
                    Rectangle bounds = mCellBounds[i];
                    if (bounds.height > 0 && bounds.intersects(clip))
                    {
                        paintCell(aGraphics, i, bounds, rawRenderer, rawModel, selection, lead);
                    }
                }
            }
            rendererPane.removeAll();

            paintPinnedHeader(aGraphics);
        }

        private void paintHeader(Graphics aGraphics, ListCellRenderer<? super E> aRenderer, int aSection, Rectangle aBounds)
        {
            Section<E> section = mSections.get(aSection);
            Component component = aRenderer.getListCellRendererComponent(
                BG_TSeparatedList.this, section.mFirst, aSection, false, false);
            int width = aBounds.width - (mCollapsible ? sDisclosureWidth : 0);
            mHeaderPane.paintComponent(aGraphics, component, BG_TSeparatedList.this,
                aBounds.x, aBounds.y, width, aBounds.height, true);
            mHeaderPane.removeAll();
            if (mCollapsible)
            {
                paintDisclosure(aGraphics, aBounds.x + aBounds.width - sDisclosureWidth, aBounds.y,
                    sDisclosureWidth, aBounds.height, section.mCollapsed, component.getForeground());
            }
        }

        /**
         * A small triangle: pointing right for a collapsed section, down for an expanded one.
         */
        private void paintDisclosure(Graphics aGraphics, int aX, int aY, int aWidth, int aHeight, boolean aCollapsed, Color aColor)
        {
            Graphics2D g2 = (Graphics2D) aGraphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(aColor != null ? aColor : Color.GRAY);
            double cx = aX + aWidth / 2.0;
            double cy = aY + aHeight / 2.0;
            Path2D.Double triangle = new Path2D.Double();
            if (aCollapsed)
            {
                triangle.moveTo(cx - 2, cy - 4);
                triangle.lineTo(cx + 3, cy);
                triangle.lineTo(cx - 2, cy + 4);
            }
            else
            {
                triangle.moveTo(cx - 4, cy - 2);
                triangle.lineTo(cx + 4, cy - 2);
                triangle.lineTo(cx, cy + 3);
            }
            triangle.closePath();
            g2.fill(triangle);
            g2.dispose();
        }

        /**
         * Draws the header of the section of the topmost visible cell at the top of the visible
         * area; the next section's header pushes it up as it comes near.
         */
        private void paintPinnedHeader(Graphics aGraphics)
        {
            if (mHeaderRenderer == null || mSections.isEmpty() || mSectionComparator == null)
            {
                return;
            }
            Rectangle visible = getVisibleRect();
            if (visible.height <= 0)
            {
                return;
            }
            // the section of the topmost visible cell or header
            int section = -1;
            for (int s = 0; s < mSections.size(); s++)
            {
                Section<E> current = mSections.get(s);
                int top = (s < mHeaderBounds.length && mHeaderBounds[s] != null) ? mHeaderBounds[s].y
                    : (current.mViewCount > 0 ? mCellBounds[current.mViewStart].y : Integer.MAX_VALUE);
                if (top <= visible.y)
                {
                    section = s;
                }
            }
            if (section < 0)
            {
                return;
            }
            Component component = mHeaderRenderer.getListCellRendererComponent(
                BG_TSeparatedList.this, mSections.get(section).mFirst, section, false, false);
            int height = component.getPreferredSize().height;
            int y = visible.y;
            if (section + 1 < mHeaderBounds.length && mHeaderBounds[section + 1] != null)
            {
                y = Math.min(y, mHeaderBounds[section + 1].y - height);
            }
            mHeaderPane.paintComponent(aGraphics, component, BG_TSeparatedList.this,
                visible.x, y, visible.width, height, true);
            mHeaderPane.removeAll();
        }
    }
}
