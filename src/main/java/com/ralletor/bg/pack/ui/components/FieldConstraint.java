package com.ralletor.bg.pack.ui.components;

/** A rule a FormattedField's value must keep (e.g. a range); a value it refuses is not taken. */
public interface FieldConstraint<T> {
  /** @return true when the field may take the value */
  public boolean valueAllowed(T value);
}
