package com.ralletor.bg.core.server.ui.tgc.panel;

import java.util.Objects;

/**
 * TGC_ILocker is used by the TGC_TParameterManager to determine if an element is locked or not. It is used in specific
 * windows to complete advanced synchronisation between different components.
 * 
 */
@FunctionalInterface
public interface TGC_ILocker
{
  /**
   * Return whether the parameter is locked or not.
   * @return true if the parameter is locked.
   */
  boolean isLocked();


  /**
   * other is checked when the locker is combined. Both lockers are asked again on every call, with
   * short-circuit evaluation.
   */
  default TGC_ILocker and(final TGC_ILocker other)
  {
    Objects.requireNonNull(other);
    return () -> isLocked() && other.isLocked();
  }


  default TGC_ILocker or(final TGC_ILocker other)
  {
    Objects.requireNonNull(other);
    return () -> isLocked() || other.isLocked();
  }


  /**
   * The result is evaluated lazily, so it follows later changes of this locker.
   */
  default TGC_ILocker negate()
  {
    return () -> !isLocked();
  }
}
