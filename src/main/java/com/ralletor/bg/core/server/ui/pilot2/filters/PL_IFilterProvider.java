/*
 * Declares what a filter source offers to the UI: a table of filters by ID that can be loaded and
 * stored, a list of recently used filter IDs, copying and resetting favorites between users, and
 * change listeners. PL_TAbstractFilterProvider implements it on the element server's settings.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeListener;

public interface PL_IFilterProvider
{
  public void init(PL_IFrameContext context);

  public Hashtable<String, PL_TFilter> getFilters();

  public Hashtable<String, PL_TFilter> retrieveFilters()
    throws Exception;

  public void storeFilters(Hashtable<String, PL_TFilter> filters)
    throws Exception;

  public void markFilterUsed(String filterID);

  public Vector<String> getRecentlyUsedFilters();

  public void removeRecentlyUsedFilters();

  /**
   * The abstract implementation returns how many system-filter favorites the source user had, not
   * how many were newly added.
   */
  public int copyFavorites(String fromUserID, String toUserID)
    throws Exception;

  public void resetFavorites(String userID)
    throws Exception;

  public String getKey();

  public PL_IFrameContext getFrameContext();

  public void dispose();

  public void addChangeListener(ChangeListener listener);

  public void removeChangeListener(ChangeListener listener);
}
