package com.ralletor.bg.core.server.gen.db;

/**
 * An event of a DB_TDB, handed to its DB_IWatchers. The operation is one of the sOp constants;
 * watchers compare it with equals and also broadcast it as the "Operation" of a server event.
 */
public class DB_TEvent {

  /** No connection to the database could be created. */
  public static final String sOpNoConnCreated = "DBNoConnCreated";
  /** A connection failed with an exception and was given up. */
  public static final String sOpException = "DBException";
  /** The database is about to be shut down. */
  public static final String sOpPrepareShutDown = "DBPrepareShutDown";

  private final DB_TDB iSource;
  private final String iOp;

  public DB_TEvent(DB_TDB aSource, String aOp) {
    iSource = aSource;
    iOp = aOp;
  }

  /**
   * @return the operation, one of the sOp constants
   */
  public String GetOp() {
    return iOp;
  }

  /**
   * @return the database that sent the event
   */
  public DB_TDB GetSource() {
    return iSource;
  }

  public String toString() {
    return "DB_TEvent[" + iOp + "]";
  }
}
