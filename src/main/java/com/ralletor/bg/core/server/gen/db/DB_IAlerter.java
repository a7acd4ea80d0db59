package com.ralletor.bg.core.server.gen.db;

import java.util.Vector;

/**
 * Sends an alert about a database problem, for example through the EventBroker
 * (DB_TBSAlerter). A DB_TDB gets its alerter from GetAlerter and calls it from SendAlert
 * when the database becomes unknown or unreachable.
 */
public interface DB_IAlerter {

  /**
   * Sends the alert. An alerter does not throw: failures to send are only logged.
   *
   * @param aAlertType the class of the alert, may be null
   * @param aSubject the subject; null for a default subject
   * @param aSendToList the addresses to send to, may be null
   * @param aMessage the message text
   * @param aExampleData data that goes with the alert, may be null
   * @param aException the exception that caused the alert, may be null
   */
  public void SendAlert(String aAlertType, String aSubject, Vector aSendToList, String aMessage, Vector aExampleData, Exception aException);
}
