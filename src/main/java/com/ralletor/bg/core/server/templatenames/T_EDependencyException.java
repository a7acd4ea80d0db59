package com.ralletor.bg.core.server.templatenames;

/**
* Thrown when name dependency is not met.
*
*/
public class T_EDependencyException extends T_EException {

  /**
   * Both constructors only pass on to T_EException; no state is added.
   */
  public T_EDependencyException() {
    super();
  }

  public T_EDependencyException(String aString) {
    super(aString);
  }
}
