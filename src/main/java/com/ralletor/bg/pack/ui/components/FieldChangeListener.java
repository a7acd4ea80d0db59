package com.ralletor.bg.pack.ui.components;

/** Told by a FormattedField when its value (the last good reading) changes. */
public interface FieldChangeListener<T> {
  /** @param new_value the field's new value */
  public void valueChanged(T new_value);
}
