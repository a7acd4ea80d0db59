package com.ralletor.bg.core.server.utl.hf;

/**
 * The hot folder does not exist or cannot be reached.
 */
public class HF_ENotExistException extends HF_EException
{
  private static final long serialVersionUID = 1L;

  public HF_ENotExistException(String aMessage)
  {
    super(aMessage);
  }
}
