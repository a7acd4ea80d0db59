/*
 * Helpers for a list backed by a paged scroll model: they select a given element and read the
 * selected elements even when some rows are not cached yet. Selection first searches the model's
 * cache. If the element is not there, a background SwingWorker asks a row provider for the
 * element's row and the model then fetches the page around it; without a row provider the model is
 * refreshed instead. On the row-provider path after a valid row, and on the refresh path, a
 * one-shot ScrollPageHandler selects the element once the next fetched-page event arrives. Reading
 * the selection either keeps only cached elements or fetches missing pages synchronously from the
 * data provider.
 */
package com.ralletor.bg.core.server.ui.general.pagination;

import com.ralletor.bg.core.server.ui.general.BG_TList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BG_TScrollListUtilities {
  
  /**
   * Only rows already in the model's cache are searched. A match by equals is selected and
   * scrolled to at once; otherwise the lookup continues asynchronously and this method returns
   * before any selection happens.
   */
  public static <T> void requestSelectElement(BG_TList<? super T> list, T element) {
    BG_TScrollListModel<? super T> model = (BG_TScrollListModel<? super T>)list.getModel();
    
    int index = -1;
    for (int i = 0; i < model.getSize(); ++i) {
      if (element.equals(model.getCachedElementAt(i))) {
        index = i;
        break;
      }
    }
    
    if (index >= 0) {
      list.setSelectionInterval(index, index);
      list.ensureIndexIsVisible(index);
    } else {
      // Stays -1 on the path without a row provider, so the private overload falls back to a full
      // model refresh instead of fetching one page.
      int row = -1;
      BG_IScrollDataProvider<? super T> dataProvider = model.getScrollDataProvider();
      if (dataProvider instanceof BG_IScrollRowProvider) {
        BG_IScrollRowProvider<T> rowProvider = (BG_IScrollRowProvider<T>)dataProvider;
        // The row lookup runs off the event dispatch thread, and the worker's done callback
        // continues on the EDT.
        new RowProviderWorker(list, rowProvider, element).execute();
      } else {
        requestSelectElement(list, element, row);
      }
    }
  }

  /**
   * Uncached selected rows are skipped, so the result can be shorter than the selection and its
   * positions need not match the selected indices.
   */
  public static <T> List<T> getSelectedCachedElements(BG_TList<T> list) {
    BG_TScrollListModel<T> model = (BG_TScrollListModel<T>)list.getModel();
    int[] indices = list.getSelectedIndices();
    List<T> elements = new ArrayList<T>(indices.length);
    for (int index : indices) {
      T element = model.getCachedElementAt(index);
      if (element != null) {
        elements.add(element);
      }
    }
    return elements;
  }

  public static <T> List<T> getSelectedElements(BG_TList<T> list) {
    BG_TScrollListModel<T> model = (BG_TScrollListModel<T>)list.getModel();
    int[] indices = list.getSelectedIndices();
    return BG_TScrollListUtilities.getElements(model, indices);
  }

  /**
   * Cached elements are used as they are. For each missing one, the data provider is called
   * synchronously on the calling thread for a page starting at that index, sized by the model's
   * maximum fetch size. That page is reused while later indices fall inside it: with fetch size 10
   * and uncached indices 5, 6 and 12, a page covering 5 to 14 serves all three after a single
   * getPage(5, 10).
   */
  public static <T> List<T> getElements(BG_TScrollListModel<T> model, int[] indices) {
    BG_IScrollDataProvider<T> dataProvider = model.getScrollDataProvider();
    int size = model.getMaximumFetchSize();

    BG_TScrollPage<T> scrollPage = null;
    List<T> elements = new ArrayList<T>(indices.length);
    for (int index : indices) {
      T element = model.getCachedElementAt(index);
      if (element == null) {
        if ((scrollPage == null) || !containsIndex(scrollPage, index)) {
          scrollPage = dataProvider.getPage(index, size);
        }
        // Assumes the fetched page covers index; if it does not, the list lookup throws
        // IndexOutOfBoundsException.
        element = getElementAt(scrollPage, index);
      }
      elements.add(element);
    }
    return elements;
  }

  private static <T> boolean containsIndex(BG_TScrollPage<T> page, int index) {
    // Turns the absolute row index into a position in the page's hit list, e.g. index 23 in a page
    // from 20 with 10 hits is position 3.
    int startIndex = index - page.getFrom();
    List<T> elements = page.getHits();
    if ((startIndex >= 0) && (startIndex < elements.size())) return true;
    else return false;
  }

  private static <T> T getElementAt(BG_TScrollPage<T> page, int index) {
    int startIndex = index - page.getFrom();
    List<T> elements = page.getHits();
    return elements.get(startIndex);
  }

  private static <T> void requestSelectElement(BG_TList<? super T> list, T element, int index) {
    BG_TScrollListModel<? super T> model = (BG_TScrollListModel<? super T>)list.getModel();
    // Registered before fetchPage or refresh is called, so it is already listening for any events
    // they fire.
    model.addScrollPageListener(new ScrollPageHandler(list, element));
    if (index >= 0) {
      // ensureIndexIsVisible scrolls to the row while its data may still be loading.
      model.fetchPage(index);
      list.ensureIndexIsVisible(index);
    } else {
      model.refresh();
    }
  }

  /**
   * One-shot listener: it ignores fetched events until it has seen a fetching event, then on the
   * first fetched event removes itself and searches the cache for the element.
   */
  private static class ScrollPageHandler<E> implements BG_IScrollPageListener<E> {
    private BG_TList<? super E> mList;
    private E mElement;
    private boolean mFetchingPage;

    public ScrollPageHandler(BG_TList<? super E> list, E element) {
      mList = list;
      mElement = element;
      mFetchingPage = false;
    }

    public void scrollPageFetching(BG_TScrollPageEvent<E> event) {
      mFetchingPage = true;
    }
        
    public void scrollPageFetched(BG_TScrollPageEvent<E> event) {
      // A fetched event that arrives before any fetching event was seen is skipped, so the search
      // waits for a fetch started after registration.
      if (!mFetchingPage) return;
      BG_TScrollListModel<E> model = (BG_TScrollListModel<E>)event.getSource();
      // Removed before searching, so it acts at most once even when the element is not found.
      model.removeScrollPageListener(this);

      int index = -1;
      for (int i = 0; i < model.getSize(); ++i) {
        Object o = model.getCachedElementAt(i);
        if (mElement.equals(o)) {
          index = i;
          break;
        }
      }

      if (index >= 0) {
        mList.setSelectionInterval(index, index);
        mList.ensureIndexIsVisible(index);
      } else {
        System.out.println("the element " + mElement + " was not found after the page containing the expected index was fetched");
      }
    }
  }

  /**
   * Asks the row provider for the element's absolute row in the background, then on the EDT either
   * starts a page fetch around that row or prints why it cannot.
   */
  private static class RowProviderWorker<T> extends SwingWorker<Integer, Void> {
    private BG_TList<? super T> mList;
    private BG_IScrollRowProvider<T> mScrollRowProvider;
    private T mElement;

    public RowProviderWorker(BG_TList<? super T> list, BG_IScrollRowProvider<T> scrollRowProvider, T element) {
      mList = list;
      mScrollRowProvider = scrollRowProvider;
      mElement = element;
    }

    protected Integer doInBackground() throws Exception {
      return mScrollRowProvider.getRow(mElement);
    }

    protected void done() {
      try {
        Integer row = get();
        if (row == -1) {
          System.out.println("the element " + mElement + " is not part of the paginated list");
        } else {
          BG_TScrollListModel<? super T> model = (BG_TScrollListModel<? super T>)mList.getModel();
          // A negative maximum size is treated as no limit; otherwise a row at or past the limit
          // is rejected, e.g. with a maximum of 100, row 100 is not fetched.
          if ((model.getMaximumSize() < 0) || (row < model.getMaximumSize())) {
            requestSelectElement(mList, mElement, row.intValue());
          } else {
            System.out.println("the element " + mElement + " is not part of the first " + model.getMaximumSize() + " items");
          }
        }
      } catch (InterruptedException e) {
        // do nothing
      } catch (ExecutionException e) {
        e.printStackTrace();
      }
    }
  }
  
  private BG_TScrollListUtilities() {}

}
