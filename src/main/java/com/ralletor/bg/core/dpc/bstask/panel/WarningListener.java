package com.ralletor.bg.core.dpc.bstask.panel;

/**
 * Told by a WarningProducer when its minor warning is raised or cleared.
 */
public interface WarningListener
{
  public void raiseMinorWarning(WarningProducer producer);

  public void clearMinorWarning(WarningProducer producer);
}
