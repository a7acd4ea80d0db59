package com.ralletor.bg.core.server.gen.db;

/**
 * Watches the state of a DB_TDB (AddDBWatcher / RemoveDBWatcher). The servers that hold a
 * database use it to broadcast database problems and to shut down when the database is lost.
 */
public interface DB_IWatcher {

  /**
   * Called on the notifier thread of the database, in the order the events happened.
   *
   * @param aEvent the event; GetOp tells what happened (DB_TEvent.sOp...)
   */
  public void HandleEvent(DB_TEvent aEvent);
}
