package com.ralletor.bg.core.server.utl;

/**
 * Internal to Cache: a key was not found. iIndex is the hash slot that was searched, so that a
 * put can add the new entry to that slot's chain without hashing again.
 */
class NoEntryException extends Exception
{
  private static final long serialVersionUID = 1L;

  final int iIndex;

  NoEntryException(int aIndexA)
  {
    super("no entry in slot "+aIndexA);
    iIndex=aIndexA;
  }
}
