/*
 * Implements the filter provider on the element server's misc settings under one prefix. Each
 * subclass key has four serialized blobs: system filters, the current user's filters, the user's
 * favorite IDs and the user's usage list. getFilters and getRecentlyUsedFilters load lazily and
 * cache the result, and storeFilters writes three blobs and replaces the filter cache. An inner
 * event-broker handler is registered by init and removed by dispose. It clears the caches when a
 * matching misc-setting store arrives or the connection is restored, so the next getter reloads.
 * Subclasses supply only getKey.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public abstract class PL_TAbstractFilterProvider
  implements PL_IFilterProvider
{
  /**
   * Filters by ID. Null means not yet loaded or dropped by the event handler, so getFilters
   * reloads on its next call.
   */
  private Hashtable<String, PL_TFilter> mFilters;
  /**
   * Recently used filter IDs, most recent first. markFilterUsed trims the list to 10 entries, and
   * null means reload on next access.
   */
  private Vector<String> mRecentlyUsedFilters;
  private PL_IFrameContext mContext;
  /**
   * Receives broker events and connection changes. init registers it and dispose unregisters it.
   */
  private EventBrokerHandler mEventBrokerHandler = new EventBrokerHandler();
  /**
   * Created on the first notification and reused for every later one, since its only state is the
   * source.
   */
  private ChangeEvent mChangeEvent;
  private EventListenerList mListeners = new EventListenerList();

  /**
   * A null context is allowed, because getElemServerProxy then falls back to the job server.
   */
  public void init(PL_IFrameContext context)
  {
    this.mContext = context;

    Finder.getEBListener().AddEBListener(this.mEventBrokerHandler);
    Finder.getEBListener().addConnectionListener(this.mEventBrokerHandler);
  }

  public PL_IFrameContext getFrameContext()
  {
    return this.mContext;
  }

  public abstract String getKey();

  /**
   * On a failed load the exception is printed and null is returned. mFilters stays null, so the
   * next call retries. When no proxy exists, retrieveFilters returns an empty table, and that
   * table is cached.
   */
  public Hashtable<String, PL_TFilter> getFilters()
  {
    if (this.mFilters == null)
    {
      try
      {
        this.mFilters = retrieveFilters();
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }

    }

    return this.mFilters;
  }

  /**
   * Moves filterID to the front of the usage list and persists it. For example, [a,b,c] with b
   * gives [b,a,c], and a new id d gives [d,a,b,c]. An id already first returns without storing.
   * The cached vector is edited in place, so the cache changes even if the store fails.
   */
  public void markFilterUsed(String filterID)
  {
    if (filterID == null) {
      return;
    }
    Vector<String> recentlyUsed = getRecentlyUsedFilters();
    int index = recentlyUsed.indexOf(filterID);
    if (index == 0) {
      return;
    }
    if (index > 0) {
      recentlyUsed.remove(index);
    }
    recentlyUsed.add(0, filterID);
    // With 11 entries, subList(10, 11).clear() drops the oldest, leaving the 10 most recent.
    final int maxRecentlyUsed = 10;
    if (recentlyUsed.size() > maxRecentlyUsed) {
      recentlyUsed.subList(maxRecentlyUsed, recentlyUsed.size()).clear();
    }

    ELM_TProxy proxy = getElemServerProxy();
    if (proxy == null)
    {
      System.out.println("ERROR while retrieving filter usage: the proxy could not be made");
      return;
    }
    try
    {
      storeRecentlyUsedFilters(proxy, recentlyUsed);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * When there is no proxy or loading fails, a fresh empty vector is returned without caching it.
   * The next call then retries, and edits made to that vector are not kept.
   */
  public Vector<String> getRecentlyUsedFilters()
  {
    if (this.mRecentlyUsedFilters == null)
    {
      ELM_TProxy proxy = getElemServerProxy();
      if (proxy == null)
      {
        System.out.println("ERROR while retrieving filter usage: the proxy could not be made");
        return new Vector<String>();
      }
      try
      {
        this.mRecentlyUsedFilters = retrieveRecentlyUsedFilters(proxy);
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
        return new Vector<String>();
      }

    }

    return this.mRecentlyUsedFilters;
  }

  /**
   * Stores an empty usage list but leaves mRecentlyUsedFilters as it is. Only the event handler
   * clears that cache, when the broker reports the store to the usage key.
   */
  public void removeRecentlyUsedFilters()
  {
    // Skips the server write when nothing is recorded; on the first call this also loads the
    // cache.
    if (getRecentlyUsedFilters().isEmpty()) {
      return;
    }
    ELM_TProxy proxy = getElemServerProxy();
    if (proxy == null)
    {
      System.out.println("ERROR while removing the filter usage: the proxy could not be made");
      return;
    }
    Vector<String> emptyUsage = new Vector<String>();
    try
    {
      storeRecentlyUsedFilters(proxy, emptyUsage);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public Hashtable<String, PL_TFilter> retrieveFilters()
    throws Exception
  {
    ELM_TProxy proxy = getElemServerProxy();
    if (proxy == null)
    {
      System.out.println("ERROR while retrieving filters: the proxy could not be made");
      return new Hashtable<String, PL_TFilter>(0);
    }
    // The result list is read by position in the order of the requested keys: 0 is system, 1 is
    // user and 2 is favorites. A null entry becomes an empty collection in parseFilters and
    // parseFavorites.
    ArrayList settings = proxy.RetrieveMiscSetting(getPrefix(), new Vector(Arrays.asList(new String[] { getSystemKey(), getUserKey(), getFavoritesKey() })));

    byte[] systemData = (byte[])settings.get(0);
    byte[] userData = (byte[])settings.get(1);
    byte[] favoritesData = (byte[])settings.get(2);
    Hashtable<String, Hashtable<String, Object>> systemFilters = parseFilters(systemData);
    Hashtable<String, Hashtable<String, Object>> userFilters = parseFilters(userData);
    Hashtable<String, PL_TFilter> filters = new Hashtable<String, PL_TFilter>();

    // User filters are put first, so a system filter with the same ID put afterwards replaces it.
    if (userFilters != null) {
      for (Hashtable<String, Object> info : userFilters.values())
      {
        PL_TFilter filter = new PL_TFilter();
        filter.setInfo(info);

        String id = filter.getID();
        if (id == null)
        {
          // An info table with no ID entry is converted by recoverFilterInfo. After that the ID is
          // set, since toFilterID always returns a string.
          recoverFilterInfo(filter);

          id = filter.getID();
        }

        if (id != null) {
          filters.put(id, filter);
        }
      }
    }
    if (systemFilters != null) {
      for (Hashtable<String, Object> info : systemFilters.values())
      {
        PL_TFilter filter = new PL_TFilter();
        filter.setInfo(info);

        String id = filter.getID();
        if (id == null)
        {
          recoverFilterInfo(filter);

          id = filter.getID();
        }

        if (id != null) {
          filters.put(id, filter);
        }
      }
    }
    // Favorite flags come from the ID list, not from the filter info. Listed IDs with no loaded
    // filter are ignored.
    Vector<String> favorites = parseFavorites(favoritesData);

    for (Map.Entry<String, PL_TFilter> entry : filters.entrySet())
    {
      String id = entry.getKey();
      PL_TFilter filter = entry.getValue();

      boolean favorite = favorites.contains(id);
      filter.setFavorite(favorite);
    }

    return filters;
  }

  /**
   * Splits the filters by the user part of their ID. Any non-empty user ID, not only the current
   * user's, goes to the current user's blob, and an empty one goes to the shared system blob.
   * Favorites are always written under the current user's favorites key.
   */
  public void storeFilters(Hashtable<String, PL_TFilter> filters)
    throws Exception
  {
    ELM_TProxy proxy = getElemServerProxy();
    if (proxy == null)
    {
      System.out.println("ERROR while storing filters: the proxy could not be made");
      return;
    }

    Hashtable<String, Hashtable<String, Object>> userFilters = new Hashtable<String, Hashtable<String, Object>>();
    Hashtable<String, Hashtable<String, Object>> systemFilters = new Hashtable<String, Hashtable<String, Object>>();
    Vector<String> favorites = new Vector<String>();

    for (PL_TFilter filter : filters.values())
    {
      if (filter.isFavorite()) {
        favorites.add(filter.getID());
      }

      if (!filter.getUserID().isEmpty())
        userFilters.put(filter.getID(), filter.getInfo());
      else {
        systemFilters.put(filter.getID(), filter.getInfo());
      }

    }

    // These are three separate writes. If one throws, the earlier ones stay stored and mFilters is
    // not replaced.
    storeFilters(proxy, getUserKey(), userFilters);
    storeFilters(proxy, getSystemKey(), systemFilters);
    storeFavorites(proxy, getFavoritesKey(), favorites);

    // The caller's table itself becomes the cache, so later changes to it show through getFilters.
    this.mFilters = filters;
  }

  public int copyFavorites(String fromUserID, String toUserID)
    throws Exception
  {
    ELM_TProxy proxy = getElemServerProxy();
    if (proxy == null)
    {
      System.out.println("ERROR while retrieving filters: the proxy could not be made");
      return 0;
    }

    Vector<String> sourceFavorites = retrieveFavorites(proxy, getFavoritesKey(fromUserID));

    if (sourceFavorites.isEmpty()) {
      return 0;
    }

    // only favorites that refer to system filters (no user part in the ID) are copied
    Vector<String> systemFavorites = new Vector<String>();
    for (String favorite : sourceFavorites)
    {
      String userID = PL_TFilter.toUserID(favorite);
      if (userID.isEmpty())
      {
        systemFavorites.add(favorite);
      }
    }
    if (systemFavorites.isEmpty()) {
      return 0;
    }

    // The target's order is kept, and new entries are appended in source order.
    Vector<String> targetFavorites = retrieveFavorites(proxy, getFavoritesKey(toUserID));

    boolean changed = false;
    for (String favorite : systemFavorites) {
      if (!targetFavorites.contains(favorite)) {
        targetFavorites.add(favorite);
        changed = true;
      }
    }

    if (changed) {
      storeFavorites(proxy, getFavoritesKey(toUserID), targetFavorites);
    }

    return systemFavorites.size();
  }

  public void resetFavorites(String userID)
    throws Exception
  {
    ELM_TProxy proxy = getElemServerProxy();
    if (proxy == null)
    {
      System.out.println("ERROR while retrieving filters: the proxy could not be made");
      return;
    }

    Vector<String> favorites = retrieveFavorites(proxy, getFavoritesKey(userID));

    if (favorites.isEmpty()) {
      return;
    }

    // removes the favorites that refer to system filters
    Vector<String> systemFavorites = new Vector<String>();
    for (String favorite : favorites)
    {
      String filterUserID = PL_TFilter.toUserID(favorite);
      if (filterUserID.isEmpty())
        systemFavorites.add(favorite);
    }
    if (systemFavorites.isEmpty()) {
      return;
    }

    Vector<String> remainingFavorites = new Vector<String>(favorites);
    // removeAll drops every occurrence, so duplicated system IDs are all removed.
    remainingFavorites.removeAll(systemFavorites);

    storeFavorites(proxy, getFavoritesKey(userID), remainingFavorites);
  }

  /**
   * Unregisters both roles of the handler. Cached data stays, but events no longer invalidate it.
   */
  public void dispose()
  {
    Finder.getEBListener().removeConnectionListener(this.mEventBrokerHandler);
    Finder.getEBListener().RemoveEBListener(this.mEventBrokerHandler);
  }

  public void addChangeListener(ChangeListener listener)
  {
    this.mListeners.add(ChangeListener.class, listener);
  }

  public void removeChangeListener(ChangeListener listener)
  {
    this.mListeners.remove(ChangeListener.class, listener);
  }

  /**
   * EventListenerList keeps type and listener pairs in one array. The loop therefore steps by two
   * from the end, so the most recently added listener is told first.
   */
  protected void fireStateChanged()
  {
    if (this.mChangeEvent == null) {
      this.mChangeEvent = new ChangeEvent(this);
    }
    Object[] listeners = this.mListeners.getListenerList();

    for (int i = listeners.length - 2; i >= 0; i -= 2)
      if (listeners[i] == ChangeListener.class)
        ((ChangeListener)listeners[(i + 1)]).stateChanged(this.mChangeEvent);
  }
  /**
   * Null data yields an empty vector. A read failure, or a stored object that is not a Vector,
   * propagates to the caller, unlike in parseFilters.
   */
  private Vector<String> parseFavorites(byte[] data) 
  throws Exception {
	  Vector<String> favorites = null;
	  if (data != null)
	  {
		  ByteArrayInputStream stream = new ByteArrayInputStream(data);

		  favorites = (Vector<String>)new BG_THumanReadableInputStream(stream).ReadObject();
	  }
	  else
	  {
		  favorites = new Vector<String>();
	  }
	  return favorites;
  }


  /**
   * Read errors are printed and swallowed, and any null result becomes an empty table, so an
   * unreadable blob reads as no filters.
   */
  private Hashtable<String, Hashtable<String, Object>> parseFilters(byte[] data)
    throws Exception
  {
    Hashtable<String, Hashtable<String, Object>> filters = null;
    if (data != null)
      try
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);

        filters = (Hashtable<String, Hashtable<String, Object>>)new BG_THumanReadableInputStream(stream).ReadObject();
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    if (filters == null) {
      filters = new Hashtable<String, Hashtable<String, Object>>();
    }
    return filters;
  }

  /**
   * Same rules as parseFavorites: null data gives an empty vector, and read errors propagate.
   */
  private Vector<String> parseRecentlyUsedFilters(byte[] data)
    throws Exception
  {
    Vector<String> recentlyUsed = null;
    if (data != null)
    {
      ByteArrayInputStream stream = new ByteArrayInputStream(data);

      recentlyUsed = (Vector<String>)new BG_THumanReadableInputStream(stream).ReadObject();
    }
    else
    {
      recentlyUsed = new Vector<String>();
    }
    return recentlyUsed;
  }

  private Vector<String> retrieveFavorites(ELM_TProxy proxy, String key)
    throws Exception
  {
    // Reads a single key, so callers can pass another user's favorites key.
    return parseFavorites(proxy.RetrieveMiscSetting(getPrefix(), key));
  }

  private Vector<String> retrieveRecentlyUsedFilters(ELM_TProxy proxy)
    throws Exception
  {
    return parseRecentlyUsedFilters(proxy.RetrieveMiscSetting(getPrefix(), getUsageKey()));
  }

  private void storeFavorites(ELM_TProxy proxy, String key, Vector<String> favorites)
    throws Exception
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    new BG_THumanReadableOutputStream(stream).WriteObject(favorites);

    byte[] data = stream.toByteArray();
    proxy.StoreMiscSetting(getPrefix(), key, data);
  }

  private void storeFilters(ELM_TProxy proxy, String key, Hashtable<String, Hashtable<String, Object>> filters)
    throws Exception
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    new BG_THumanReadableOutputStream(stream).WriteObject(filters);

    byte[] data = stream.toByteArray();
    proxy.StoreMiscSetting(getPrefix(), key, data);
  }

  /**
   * Always writes to the current user's usage key.
   */
  private void storeRecentlyUsedFilters(ELM_TProxy proxy, Vector<String> recentlyUsed)
    throws Exception
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    new BG_THumanReadableOutputStream(stream).WriteObject(recentlyUsed);

    byte[] data = stream.toByteArray();
    proxy.StoreMiscSetting(getPrefix(), getUsageKey(), data);
  }

  /**
   * Every setting of this class is stored under this one prefix, and the event handler ignores
   * stores under any other prefix.
   */
  private String getPrefix()
  {
    return "PILOT";
  }

  private String getUserKey()
  {
    return getUserKey(UserInfo.Who().GetUserId());
  }

  /**
   * For user u1 and key K this gives Users/u1/Filters/K. The favorites and usage keys insert
   * Favorites/ or Usage/ before the subclass key.
   */
  private String getUserKey(String userID)
  {
    return "Users/" + userID + "/Filters/" + getKey();
  }

  private String getFavoritesKey() {
    return getFavoritesKey(UserInfo.Who().GetUserId());
  }

  private String getFavoritesKey(String userID)
  {
    return "Users/" + userID + "/Filters/Favorites/" + getKey();
  }

  private String getUsageKey() {
    return getUsageKey(UserInfo.Who().GetUserId());
  }

  private String getUsageKey(String userID)
  {
    return "Users/" + userID + "/Filters/Usage/" + getKey();
  }

  /**
   * Has no user part, so every user reads and writes the same system blob.
   */
  private String getSystemKey()
  {
    return "System/Filters/" + getKey();
  }

  /**
   * Uses the frame context's element server proxy when init has set a context, otherwise the job
   * server from Finder. Every caller checks the result for null.
   */
  private ELM_TProxy getElemServerProxy()
  {
    if (this.mContext != null) {
      return this.mContext.GetProxyProvider().GetElemServerProxy();
    }
    return Finder.getJobServer();
  }

  // Builds the filter ID from the "name", "scope" and "filter" entries of an info table without ID
  private void recoverFilterInfo(PL_TFilter filter)
  {
    // The info table is edited in place: the name, scope and filter entries are removed and
    // replaced by ID and predicate entries.
    Hashtable info = filter.getInfo();

    String name = (String)info.get("name");
    info.remove("name");
    String scope = (String)info.get("scope");
    info.remove("scope");
    String userID = "";
    // Only scope "user" makes a user filter, owned by whoever is logged in now. Any other or
    // missing scope gives a system filter.
    if ("user".equals(scope)) {
      userID = UserInfo.Who().GetUserId();
    }
    Object predicate = info.get("filter");
    info.remove("filter");

    filter.setUserID(userID);
    filter.setName(name);
    filter.setKey(getKey());
    filter.setPredicate(predicate);
  }
  /**
   * Only invalidates the outer caches and never reloads them; the next getter does that.
   */
  private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {
    private EventBrokerHandler() {  }

    public void HandleEvent(Hashtable<?, ?> eventData) {
      // Only events with type ElemServer, operation miscstore, the PILOT prefix and a non-null key
      // reach the key checks.
      if (!"ElemServer".equals(eventData.get("Type"))) {
        return;
      }
      String operation = (String)eventData.get("Operation");
      if (operation == null) {
        return;
      }
      if (!operation.equals("miscstore")) {
        return;
      }
      String prefix = (String)eventData.get("miscsettingp");
      if ((prefix == null) || (!prefix.equals(PL_TAbstractFilterProvider.this.getPrefix()))) {
        return;
      }
      String key = (String)eventData.get("miscsettingk");
      if (key == null) {
        return;
      }
      // Keys are built for the current user, so stores to other users' settings are ignored. Only
      // a favorites change notifies change listeners; user, system and usage changes just drop a
      // cache.
      if (key.equals(PL_TAbstractFilterProvider.this.getUserKey())) {
        PL_TAbstractFilterProvider.this.mFilters = null;
      } else if (key.equals(PL_TAbstractFilterProvider.this.getFavoritesKey())) {
        PL_TAbstractFilterProvider.this.mFilters = null;
        PL_TAbstractFilterProvider.this.fireStateChanged();
      } else if (key.equals(PL_TAbstractFilterProvider.this.getSystemKey())) {
        PL_TAbstractFilterProvider.this.mFilters = null;
      } else if (key.equals(PL_TAbstractFilterProvider.this.getUsageKey())) {
        PL_TAbstractFilterProvider.this.mRecentlyUsedFilters = null;
      }
    }

    public void connectionLost(EB_TConnectionEvent eventData)
    {
    }

    /**
     * Both caches are dropped so the next getters reload from the server. No listeners are
     * notified.
     */
    public void connectionRestored(EB_TConnectionEvent eventData) {
      PL_TAbstractFilterProvider.this.mFilters = null;
      PL_TAbstractFilterProvider.this.mRecentlyUsedFilters = null;
    }
  }
}
