package com.ralletor.bg.core.server.templatenames;

/**
 * Thrown when a value does not fit the type of a template name, for example
 * a String given to a Number name. The message names the name or the class
 * of the value.
 */
public class T_EIncompatibleTypeException extends T_EException {

  public T_EIncompatibleTypeException() {
    super();
  }

  public T_EIncompatibleTypeException(String aString) {
    super(aString);
  }
}
