/*
 * Notification the scroll model sends when a page fetch starts and when it ends. It carries the
 * requested start index, the total known at that time, and either the fetched hits or the failure.
 */
package com.ralletor.bg.core.server.ui.general.pagination;

import java.util.EventObject;
import java.util.List;

public class BG_TScrollPageEvent<T> extends EventObject {
  
  private int mType;
  public static final int SCROLL_PAGE_FETCHING = 1;
  public static final int SCROLL_PAGE_FETCHED = 2;

  private T mParent;
  private int mTotal;
  private int mFrom;
  private List<T> mHits;
  private Exception mException;

  /**
   * Used for a failed fetch: the hits stay null and getHits rethrows the exception.
   */
  public BG_TScrollPageEvent(Object source, int type, T parent, int from, int total, Exception exception) {
      super(source);
      mType = type;
      mParent = parent;
      mFrom = from;
      mTotal = total;
      mException = exception;
  }

  public BG_TScrollPageEvent(Object source, int type, T parent, int from, int total, List<T> hits) {
      super(source);
      mType = type;
      mParent = parent;
      mFrom = from;
      mTotal = total;
      mHits = hits;
  }
  
  public Exception getException() {
      return mException;
  }

  public int getType() {
      return mType;
  }

  public T getParent() {
      return mParent;
  }

  public int getFrom() { 
      return mFrom; 
  }
  
  public int getTotal() {
      return mTotal; 
  }
  
  public List<T> getHits() { 
      // Reading the hits of a failure event throws a RuntimeException wrapping the cause;
      // getException lets callers check first.
      if (mException != null) {
          throw new RuntimeException(mException);
      }
      return mHits; 
  }

}
