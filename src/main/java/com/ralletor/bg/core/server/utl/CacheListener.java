package com.ralletor.bg.core.server.utl;

/**
 * Told by Cache and LRUCache about every entry that leaves the cache, whether it was removed or
 * evicted to make room, so the owner can release what the value holds (e.g. close a file).
 */
public interface CacheListener
{
  public void EntryRemoved(Object aKey, Object aValue);
}
