package com.ralletor.bg.core.server.bgtypes;

import java.util.Collections;
import java.util.List;

/**
 * Stands for a failed remote call whose answer is a partial result: the server did part of the
 * work and sent back what it has, with exceptions in place of the parts that failed (for example
 * a table from id to value or exception). BG_TUtils.toResultException makes one for a failure
 * answer that is not an exception itself; callers catch it and look through getPartialResult.
 */
public class BG_TPartialResultException extends Exception
{
  private static final long serialVersionUID = -2718845026372217437L;

  private final Object iPartialResult;
  private final List<Throwable> iExceptions;

  /**
   * @param aPartialResult  The partial result as the server sent it.
   * @param aExceptions     The throwables found inside it, or null when there are none. The first
   *                        one becomes the cause.
   */
  public BG_TPartialResultException(Object aPartialResult, List<Throwable> aExceptions)
  {
    super(MessageFor(aExceptions));
    iPartialResult = aPartialResult;
    iExceptions = (aExceptions == null) ? Collections.<Throwable>emptyList() : aExceptions;
    if (!iExceptions.isEmpty())
      initCause(iExceptions.get(0));
  }

  /**
   * @return  The partial result as the server sent it.
   */
  public Object getPartialResult()
  {
    return iPartialResult;
  }

  /**
   * "Partial result", then the count of failures and the message of each, one a line.
   */
  private static String MessageFor(List<Throwable> aExceptions)
  {
    StringBuilder b = new StringBuilder("Partial result");
    if (aExceptions != null && !aExceptions.isEmpty())
    {
      b.append(": ").append(aExceptions.size()).append(" failed");
      for (Throwable t : aExceptions)
      {
        b.append(System.lineSeparator());
        String msg = t.getMessage();
        b.append((msg != null) ? msg : t.getClass().getName());
      }
    }
    return b.toString();
  }
}
