package com.ralletor.bg.core.server.utl.hf;

/**
 * The work folder of a hot folder cannot be created or is not writable.
 */
public class HF_EWDException extends HF_EException
{
  private static final long serialVersionUID = 1L;

  public HF_EWDException(String aMessage)
  {
    super(aMessage);
  }
}
