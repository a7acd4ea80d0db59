package com.ralletor.bg.core.server.ui.pilot2.filters;

import java.util.Hashtable;

public class PL_TFilter
{
  private static final String SCHEME = "filter://";
  private boolean mFavorite = false;
  private Hashtable<String, Object> mInfo = new Hashtable();

  public static String toUserID(String filterID) {
    if (filterID == null)
      return "";
    if (!filterID.startsWith("filter://"))
      return "";
    int userEnd = filterID.indexOf("/", "filter://".length());
    if (userEnd < 0)
      return "";
    return filterID.substring("filter://".length(), userEnd);
  }

  public static String toKey(String filterID)
  {
    if (filterID == null)
      return "";
    if (!filterID.startsWith("filter://"))
      return "";
    int userEnd = filterID.indexOf("/", "filter://".length());
    if (userEnd < 0)
      return "";
    int keyEnd = filterID.indexOf("/", userEnd + 1);
    if (keyEnd < 0)
      return "";
    return filterID.substring(userEnd + 1, keyEnd);
  }

  public static String toName(String filterID) {
    if (filterID == null)
      return "";
    if (!filterID.startsWith("filter://"))
      return "";
    int userEnd = filterID.indexOf("/", "filter://".length());
    if (userEnd < 0)
      return "";
    int keyEnd = filterID.indexOf("/", userEnd + 1);
    if (keyEnd < 0)
      return "";
    // The name is everything after the second slash, so it may contain slashes itself. A slash
    // inside the user or key would shift the parts.
    return filterID.substring(keyEnd + 1);
  }

  public static String toFilterID(String userID, String key, String name) {
    // A null part is appended as the text "null", since StringBuffer does that for null strings.
    StringBuffer buffer = new StringBuffer(40);
    buffer.append("filter://").append(userID).append("/").append(key).append("/").append(name);
    return buffer.toString();
  }

  public String getUserID() {
    return toUserID(getID());
  }

  public void setUserID(String userID) {
    setID(toFilterID(userID, getKey(), getName()));
  }

  public String getKey() {
    return toKey(getID());
  }

  public void setKey(String key) {
    setID(toFilterID(getUserID(), key, getName()));
  }

  public String getName() {
    return toName(getID());
  }

  public void setName(String name) {
    setID(toFilterID(getUserID(), getKey(), name));
  }

  public String getID() {
    return (String)this.mInfo.get("ID");
  }

  public void setID(String id) {
    this.mInfo.put("ID", id);
  }

  public boolean isFavorite() {
    return this.mFavorite;
  }

  public void setFavorite(boolean favorite) {
    this.mFavorite = favorite;
  }

  public Object getPredicate() {
    return this.mInfo.get("predicate");
  }

  public void setPredicate(Object predicate) {
    if (predicate == null)
      this.mInfo.remove("predicate");
    else
      this.mInfo.put("predicate", predicate);
  }

  /**
   * Keeps the caller's table rather than a copy, so the setters edit that table.
   */
  public void setInfo(Hashtable<String, Object> info) {
    this.mInfo = info;
  }

  public Hashtable<String, Object> getInfo() {
    return this.mInfo;
  }
}
