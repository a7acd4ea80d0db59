package com.ralletor.bg.core.server.bgtypes;

/**
 * Thrown when text in the human-readable form (BG_THumanReadableInputStream, BG_IHumanReadable
 * BG_ReadFrom, the FromString parsers) is not well formed. The message says what was expected and
 * mostly the line where it was not found.
 */
public class BG_EHRSyntaxError extends Exception
{
  private static final long serialVersionUID = 4861239907431562210L;

  public BG_EHRSyntaxError(String aMessage)
  {
    super(aMessage);
  }
}
