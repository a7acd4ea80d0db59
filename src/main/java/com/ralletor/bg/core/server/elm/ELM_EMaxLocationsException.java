package com.ralletor.bg.core.server.elm;

/**
 * ELM_E - Element Server Maximum Number of Locations Exception.
 *         This exception is thrown when an element cannot be used because there is another
 *         user allowed to use this element at that same location and that user requests the
 *         most possible instances per location.
 *         Look at class ELM_C for more information.
 */
public class ELM_EMaxLocationsException extends ELM_EException
{

  // constructors
  public ELM_EMaxLocationsException()
  {

    // initial implementation
    super();

  } // ELM_EMaxLocationsException

  /**
   * Carries a message. Because it extends ELM_EException, a handler for ELM_EException also
   * catches this location-limit case.
   */
  public ELM_EMaxLocationsException(String iMsg)
  {

    // initial implementation
    super(iMsg);

  } // ELM_EMaxLocationsException iMsg

} // ELM_EMaxLocationsException
