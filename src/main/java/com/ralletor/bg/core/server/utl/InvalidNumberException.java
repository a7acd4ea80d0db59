package com.ralletor.bg.core.server.utl;

/**
 * Thrown by NumberSelection.parse for a number that is not one of the valid numbers, e.g. a page
 * that the document does not have. getNumber gives the offending number.
 */
public class InvalidNumberException extends Exception
{
  private static final long serialVersionUID = 1L;

  private int iNumber;

  public InvalidNumberException(int aNumber)
  {
    super("Invalid number: "+aNumber);
    iNumber=aNumber;
  }

  public int getNumber()
  {
    return iNumber;
  }
}
