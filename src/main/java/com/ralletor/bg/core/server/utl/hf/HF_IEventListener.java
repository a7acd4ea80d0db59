package com.ralletor.bg.core.server.utl.hf;

/**
 * Receives the events of the hot folder engine: new input files, errors, and the start, end and
 * completion of scans (see HF_TEvent.GetType).
 */
public interface HF_IEventListener
{
  public void HandleHFEvent(HF_TEvent aEvent);
}
