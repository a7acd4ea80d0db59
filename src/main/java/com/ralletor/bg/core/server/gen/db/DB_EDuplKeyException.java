package com.ralletor.bg.core.server.gen.db;

/**
 * Thrown for an insert or update that violates a unique key (SQL error code 2601).
 * The message is the message of the SQLException, sometimes followed by the name of
 * the record in parentheses.
 * <p>
 * Over BGM the client sees it as a BG_EException whose sub-class name is
 * "DB_EDuplKeyException", for example when a job or customer id is already in use.
 */
public class DB_EDuplKeyException extends Exception {

  private static final long serialVersionUID = 1L;

  public DB_EDuplKeyException() {
    super();
  }

  public DB_EDuplKeyException(String aMessage) {
    super(aMessage);
  }
}
