package com.ralletor.bg.core.server.ui.tgc.panel;

import java.util.Objects;

/**
 * TGC_IRevealer is used by the TGC_TParameterManager to determine if an element is visible or not. It is used in
 * specific windows to complete advanced synchronisation between different components.
 * 
 */
@FunctionalInterface
public interface TGC_IRevealer
{
  /**
   * Return whether the parameter is visible or not.
   * @return true if the parameter is visible.
   */
  boolean isVisible();
  /**
   * other is checked when the revealer is combined. Both revealers are asked again on every call,
   * with short-circuit evaluation.
   */
  default TGC_IRevealer and(final TGC_IRevealer other)
  {
    Objects.requireNonNull(other);
    return () -> isVisible() && other.isVisible();
  }

  default TGC_IRevealer or(final TGC_IRevealer other)
  {
    Objects.requireNonNull(other);
    return () -> isVisible() || other.isVisible();
  }

  /**
   * The result is evaluated lazily, so it follows later changes of this revealer.
   */
  default TGC_IRevealer negate()
  {
    return () -> !isVisible();
  }}
