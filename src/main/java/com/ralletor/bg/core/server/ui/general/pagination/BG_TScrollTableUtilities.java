package com.ralletor.bg.core.server.ui.general.pagination;

import com.ralletor.bg.core.server.ui.general.BG_TTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Utilities for {@link BG_TScrollTableModel}
 */
public class BG_TScrollTableUtilities {
    private BG_TScrollTableUtilities() {
        // utility class, not meant to be instantiated
    }

    /**
     * Triggers the selection of an element in a table that contains pagination. This may not happen as soon as this
     * method is called, though the element will be selected at some point in the future. If the data provider that
     * is used in the table is a {@link BG_IScrollRowProvider}, then this method can select elements that are not
     * already displayed. Otherwise, it will only be able to select elements that are already present in the table.
     * If the table model contains a limited number of rows ({@link BG_TScrollTableModel#getMaximumRowCount()}), then
     * the element's row must be within the row limit (otherwise the element will not be selected).
     * @param table table
     * @param element element to select
     */
    public static <T> void requestSelectElement(BG_TTable table, T element) {
        // The cast assumes the table's model is a BG_TScrollTableModel, and a different model
        // throws ClassCastException. The element must not be null, because equals is called on it.
        BG_TScrollTableModel<T> model = (BG_TScrollTableModel<T>)table.getModel();

        // check if the row is already in the table
        int selectedRow = -1;
        for (int i = 0; i < model.getRowCount(); ++i) {
            // Rows that are not cached yet return null here, so they never match and are
            // effectively skipped.
            if (element.equals(model.getCachedElementAt(i))) {
                selectedRow = i;
                break;
            }
        }
        // A cached hit is selected right away, with no fetch and no listener.
        if (selectedRow >= 0) {
            table.setRowSelectionInterval(selectedRow, selectedRow);
            table.ensureRowIsVisible(selectedRow);
            return;
        }

        // otherwise, we must fetch the row indices and wait for the row to be fetched
        int row = -1;
        BG_IScrollDataProvider<T>  provider = model.getScrollDataProvider();
        // Only a row provider can locate an element that is not cached. Any other provider falls
        // back to a full refresh and a search after the reload.
        if (provider instanceof BG_IScrollRowProvider) {
            BG_IScrollRowProvider<T> scrollRowProvider = (BG_IScrollRowProvider<T>)provider;
            // The row lookup runs on a SwingWorker background thread. The selection happens later
            // in done() on the event dispatch thread.
            new RowProviderWorker<T>(table, scrollRowProvider, element).execute();
        }
        else {
            // Row is still -1 here, so the overload refreshes the model instead of fetching a
            // specific page.
            requestSelectElement(table, element, row);
        }
    }

    /**
     * Gets the selected cached elements. "Selected cached elements" refers to all rows that are currently selected and
     * a placeholder object does not need to be fetched to build the list. If an element in the table list is not in
     * the model's cache, it will be ignored.
     * @param table table
     * @return elements
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getSelectedCachedElements(BG_TTable table) {
        BG_TScrollTableModel<T> model = (BG_TScrollTableModel<T>)table.getModel();

        int[] rows = table.getSelectedRows();
        List<T> ret = new ArrayList<T>(rows.length);
        for (int row : rows) {
            T element = model.getCachedElementAt(row);
            if (element != null) {
                ret.add(element);
            }
        }
        return ret;
    }

    /**
     * Gets the selected elements. This is usually invoked when clients need to perform operations on a list of
     * selected elements. Since this method may need to fetch pages, it is not recommended to be invoked in the
     * UI thread.
     * @param table table
     * @return elements
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getSelectedElements(BG_TTable table) {
        return getElements((BG_TScrollTableModel<T>)table.getModel(), table.getSelectedRows());
    }

    /**
     * Gets the elements. Elements that are not in the model's cache are fetched. Since this method may need to
     * fetch pages, it is not recommended to be invoked in the UI thread. If an element needs to be fetched,
     * this method will make subsequent requests to the model's data provider.
     * @param model model
     * @param rows rows
     * @return elements
     */
    public static <T> List<T> getElements(BG_TScrollTableModel<T> model, int[] rows) {

        BG_IScrollDataProvider<T> provider = model.getScrollDataProvider();
        int maximumFetchSize = model.getMaximumFetchSize();
        BG_TScrollPage<T> page = null;
        List<T> ret = new ArrayList<T>(rows.length);
        for (int row : rows) {

            // get the element from the table's cache if possible
            T element = model.getCachedElementAt(row);
            if (element == null) {
                // otherwise, check if the current page contains the element
                if (page == null || !containsRow(page, row)) {
                    // otherwise, fetch the page that contains the row
                    page = provider.getPage(row, maximumFetchSize);
                }
                // the current page better contain the row
                element = getElementAt(page, row);
            }
            ret.add(element);
        }
        return ret;
    }

    /**
     * Checks whether a page contains the row. If a page starts at 100 and has 10 elements, then it will contain
     * rows 100-109 inclusively. This method will return true if the row is within the inclusive range.
     * @param page page
     * @param row row
     * @return if the page contains the row
     */
    private static <T> boolean containsRow(BG_TScrollPage<T> page, int row) {
        int start = page.getFrom();
        // For example, with from 100 and 10 hits, row 105 gives index 5 (true), row 110 gives
        // index 10 (false) and row 99 gives index -1 (false).
        int index = row - start;
        List<T> elements = page.getHits();
        return index >= 0 && index < elements.size();
    }

    /**
     * Gets the element at the row in the page
     * @param page page
     * @param row row
     * @return element
     */
    private static <T> T getElementAt(BG_TScrollPage<T> page, int row) {
        int start = page.getFrom();
        int index = row - start;
        List<T> elements = page.getHits();
        // There is no range check here. Callers must make sure the page covers the row, or
        // List.get throws IndexOutOfBoundsException.
        return elements.get(index);
    }

    /**
     * Requests that an element be selected
     * @param table table
     * @param element element
     * @param row row, -1 if unknown
     */
    private static <T> void requestSelectElement(BG_TTable table, T element, int row) {
        @SuppressWarnings("unchecked")
        BG_TScrollTableModel<T> model = (BG_TScrollTableModel<T>)table.getModel();

        // The listener is registered before the fetch or refresh starts, so the fetching event it
        // relies on cannot be missed.
        model.addScrollPageListener(new ScrollPageHandler<T>(table, element));

        // trigger the row fetch
        if (row >= 0){
            // A known row only needs its own page fetched, and the row is scrolled into view so
            // the table requests it.
            model.fetchPage(row);
            table.ensureRowIsVisible(row);
        }
        else {
            // With no known row, the whole model reloads and the listener searches the refreshed
            // rows.
            model.refresh();
        }
    }

    private static class ScrollPageHandler<E> implements BG_IScrollPageListener<E> {
        private BG_TTable mTable;
        private E mElement;
        /**
         * This flag makes a fetched event that was already in flight when the listener was added
         * be ignored. Only a fetched event that follows a fetching event counts.
         */
        private boolean mFetchingPage;

        public ScrollPageHandler(BG_TTable table, E element) {
            mTable = table;
            mElement = element;
            mFetchingPage = false;
        }

        @Override
        public void scrollPageFetching(BG_TScrollPageEvent<E> event) {
            // set the flag that page has been fetching so that we can verify it later
            mFetchingPage = true;
        }

        @Override
        public void scrollPageFetched(BG_TScrollPageEvent<E> event) {
            // verify that the fetching event was fired
            if (!mFetchingPage) {
                return;
            }

            // clean up the listener
            BG_TScrollTableModel<E> model = (BG_TScrollTableModel<E>)event.getSource();
            // The listener removes itself after its first valid fetched event, so there is exactly
            // one attempt and no retry if the element is still missing.
            model.removeScrollPageListener(this);

            // check if the row was fetched
            int selectedRow = -1;
            for (int i = 0; i < model.getRowCount(); ++i) {
                E elementAtRow = model.getCachedElementAt(i);
                if (mElement.equals(elementAtRow)) {
                    selectedRow = i;
                    break;
                }
            }

            if (selectedRow >= 0) {
                mTable.setRowSelectionInterval(selectedRow, selectedRow);
                mTable.ensureRowIsVisible(selectedRow);
            }
            else {
                System.out.println("the element " + mElement + " was not found after the page containing " +
                        "the expected row was fetched");
            }
        }
    }

    /**
     * Worker that makes a call to the row provider to get the row index of the element
     * @param <T> type
     */
    private static class RowProviderWorker<T> extends SwingWorker<Integer, Void> {
        private BG_TTable mTable;
        private BG_IScrollRowProvider<T> mScrollRowProvider;
        private T mElement;

        /**
         * Creates a row provider worker
         * @param table table
         * @param scrollRowProvider row provider
         * @param element element
         */
        public RowProviderWorker(BG_TTable table, BG_IScrollRowProvider<T> scrollRowProvider, T element) {
            mTable = table;
            mScrollRowProvider = scrollRowProvider;
            mElement = element;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            // ask the row provider for the row of this element
            return mScrollRowProvider.getRow(mElement);
        }

        @Override
        protected void done() {
            try {
                // The Integer from doInBackground is unboxed here. A value of -1 means the
                // provider does not know the element.
                int row = get();
                if (row == -1) {
                    System.out.println("the element " + mElement + " is not part of the paginated list");
                    return;
                }

                // attempt to select the element's row (the selection does not occur if the actual row index
                // exceeds the maximum row count)
                @SuppressWarnings("unchecked")
                BG_TScrollTableModel<T> model = (BG_TScrollTableModel<T>)mTable.getModel();
                // A negative maximum row count means there is no row limit.
                if (model.getMaximumRowCount() >= 0 && row >= model.getMaximumRowCount()) {
                    System.out.println("the element " + mElement + " is not part of the first " +
                            model.getMaximumRowCount() + " rows");
                    return;
                }
                requestSelectElement(mTable, mElement, row);
            } catch (InterruptedException e) {
                // If the worker is interrupted, nothing is selected.
                return;
            } catch (ExecutionException e) {
                e.printStackTrace();
                // unexpected exception, but cannot controllably handle at this time
                return;
            }
        }
    }
}
