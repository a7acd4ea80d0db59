package com.ralletor.bg.core.server.utl;

/**
 * Thrown by NumberSelection.parse for a range that is open at a place where that is not allowed:
 * "-5" after the first part or "5-" before the last one. getRange gives the range as written.
 */
public class InvalidRangeException extends Exception
{
  private static final long serialVersionUID = 1L;

  private String iRange;

  public InvalidRangeException(String aRange)
  {
    super("Invalid range: "+aRange);
    iRange=aRange;
  }

  public String getRange()
  {
    return iRange;
  }
}
