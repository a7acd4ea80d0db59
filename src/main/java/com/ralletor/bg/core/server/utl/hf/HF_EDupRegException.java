package com.ralletor.bg.core.server.utl.hf;

/**
 * The folder is already registered as a hot folder. The message is the folder.
 */
public class HF_EDupRegException extends HF_EException
{
  private static final long serialVersionUID = 1L;

  public HF_EDupRegException(String aFolder)
  {
    super(aFolder);
  }
}
