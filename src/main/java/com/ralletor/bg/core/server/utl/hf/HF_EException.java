package com.ralletor.bg.core.server.utl.hf;

/**
 * Base of the problems the hot folder engine reports, either thrown when a hot folder is
 * registered or carried by an error HF_TEvent.
 */
public class HF_EException extends Exception
{
  private static final long serialVersionUID = 1L;

  public HF_EException()
  {
    super();
  }

  public HF_EException(String aMessage)
  {
    super(aMessage);
  }
}
