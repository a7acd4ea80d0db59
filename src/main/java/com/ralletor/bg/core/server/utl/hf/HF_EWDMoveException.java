package com.ralletor.bg.core.server.utl.hf;

/**
 * Some files of the hot folder could not be moved into its work folder; the error event that
 * carries this exception lists them.
 */
public class HF_EWDMoveException extends HF_EException
{
  private static final long serialVersionUID = 1L;

  public HF_EWDMoveException()
  {
    super("Files could not be moved to the work folder");
  }
}
