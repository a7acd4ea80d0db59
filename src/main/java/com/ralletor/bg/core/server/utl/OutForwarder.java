package com.ralletor.bg.core.server.utl;

/**
 * Receives the lines written to System.out or System.err while an OutRedirector is started with
 * this forwarder, e.g. to add them to the log of the task that is running.
 */
public interface OutForwarder
{
  /**
   * @param aLine one complete line of output, without its line end
   */
  public void println(String aLine);
}
