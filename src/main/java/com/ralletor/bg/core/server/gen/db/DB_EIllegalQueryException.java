package com.ralletor.bg.core.server.gen.db;

/**
 * Thrown when a query id names no open query of the database (DB_TDB.QueryForID gives null):
 * the query was closed, timed out, or the server restarted. The message is the query id.
 * <p>
 * Over BGM the client sees it as a BG_EException whose sub-class name is
 * "DB_EIllegalQueryException"; the client then drops its query id and opens a new query.
 */
public class DB_EIllegalQueryException extends Exception {

  private static final long serialVersionUID = 1L;

  public DB_EIllegalQueryException() {
    super();
  }

  public DB_EIllegalQueryException(String aQueryId) {
    super(aQueryId);
  }
}
