package com.ralletor.bg.core.dpc.bstask.panel;

/**
 * A component that can report a warning (blocking) or a minor warning (informative) about the
 * options it shows; the registered listener is told when a minor warning is raised or cleared.
 */
public interface WarningProducer
{
  /** The warning text, or null when there is none. */
  public String getWarningMessage();

  /** The minor warning text, or null when there is none. */
  public String getMinorWarningMessage();

  public void registerWarningListener(WarningListener listener);
}
