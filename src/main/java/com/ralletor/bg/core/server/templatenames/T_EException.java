package com.ralletor.bg.core.server.templatenames;

/**
 * Base of the exceptions of the template (smart) names: a name that is not
 * defined, a value of the wrong type, a dependency that is not met.
 */
public class T_EException extends Exception {

  public T_EException() {
    super();
  }

  public T_EException(String aString) {
    super(aString);
  }

  public T_EException(String aString, Throwable aCause) {
    super(aString, aCause);
  }
}
