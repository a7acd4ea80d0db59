package com.ralletor.bg.core.server.templatenames;

/**
 * Thrown when a template name is not defined in the T_TName instance.
 * The message is the name that was asked for.
 */
public class T_ENoSuchKeyException extends T_EException {

  public T_ENoSuchKeyException() {
    super();
  }

  public T_ENoSuchKeyException(String aKey) {
    super(aKey);
  }
}
