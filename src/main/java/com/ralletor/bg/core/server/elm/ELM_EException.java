package com.ralletor.bg.core.server.elm;

/**
 * ELM_E - Element Server Exception.
 *         This exception is thrown when an error related to the Element server occurs.
 */
public class ELM_EException extends Exception
{

  // constructors
  public ELM_EException()
  {

    // initial implementation
    super();

  } // ELM_EException

  /**
   * Creates the exception with a message that callers can read back through getMessage().
   */
  public ELM_EException(String iMsg)
  {

    // initial implementation
    super(iMsg);

  } // ELM_EException iMsg

} // ELM_EException
