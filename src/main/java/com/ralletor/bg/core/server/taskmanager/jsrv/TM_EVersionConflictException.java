package com.ralletor.bg.core.server.taskmanager.jsrv;

/**
 * exception thrown when a row is attempted to update, but its modification date is not the same anymore than that the client thinks it is; throwing such an
 * exception is also known as 'optimistic row locking'
 */
public class TM_EVersionConflictException extends Exception {
  /**
   * callers tell a version conflict apart by this type alone; no message is set here.
   */
  public TM_EVersionConflictException() {
  }

  public TM_EVersionConflictException(String inMessage) {
    super(inMessage);
  }
}
