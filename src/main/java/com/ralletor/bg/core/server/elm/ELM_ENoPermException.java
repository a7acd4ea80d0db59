package com.ralletor.bg.core.server.elm;

/**
 * ELM_E - Element Server No Permission Exception.
 *         This exception is thrown when an element cannot be used because there is another
 *         user allowed to use this element at that same location and that user requests that
 *         only he can use this element at this location.
 *         Look at class ELM_C for more information.
 */
public class ELM_ENoPermException extends ELM_EException
{

  // constructors
  public ELM_ENoPermException()
  {

    // initial implementation
    super();

  } // ELM_ENoPermException

  /**
   * Carries a message. Because it extends ELM_EException, a handler for ELM_EException also
   * catches this permission case.
   */
  public ELM_ENoPermException(String iMsg)
  {

    // initial implementation
    super(iMsg);

  } // ELM_ENoPermException iMsg

} // ELM_ENoPermException
