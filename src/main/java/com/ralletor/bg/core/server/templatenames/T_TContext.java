package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Used for referencing certain entities of the smart-named component.
 */
public class T_TContext {

  // ID of the job to which the ticket belongs
  private String mJobID;
  // ID of the ticket
  private String mTicketID;
  // ID of the task
  private String mTaskID;
  // file referencing entity (single file only, multipart is not covered)
  private BG_TURL mFile;
  
  /**
   * Updates the ID of the referenced job.
   * @param aJobID the ID of the job
   */
  public void setJobID(String aJobID) {
    // Setters store values as given, with no checks, so every field may be null.
    mJobID = aJobID;
  }

  /**
   * @return null or the scope of the entity addressed
   */
  public String getJobID() {
    return mJobID;
  }

  /**
   * Updates the ID of the ticket.
   * @param aTicketID the ID of the ticket
   */
  public void setTicketID(String aTicketID) {
    mTicketID = aTicketID;
  }

  /**
    * @return null or the scope of the entity addressed
   */
  public String getTicketID() {
    return mTicketID;
  }

  /**
   * Updates the ID of the task.
   * @param aTaskID the ID of the task
   */
  public void setTaskID(String aTaskID) {
    mTaskID = aTaskID;
  }

  /**
    * @return null or the scope of the entity addressed
   */
  public String getTaskID() {
    return mTaskID;
  }

  /**
   * Defines which of the job's file is of interest.
   * @param aFile The referenced file. May be null.
   */
  public void setFile(BG_TURL aFile) {
    mFile = aFile;
  }

  /**
   * Returns the file passed to setFile, or null if none was set.
   */
  public BG_TURL getFile() {
    return mFile;
  }

}
