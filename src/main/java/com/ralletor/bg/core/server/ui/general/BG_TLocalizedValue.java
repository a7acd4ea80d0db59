package com.ralletor.bg.core.server.ui.general;

import java.util.Objects;

/**
 * Represents a value together with a localized text.
 */
public class BG_TLocalizedValue<T> {

  private T mValue;
  private String mDisplayText;

  /**
   * Constructs a new value.
   * @param value the value of the BG_TLocalizedValue, can be null
   * @param displayText the currently displayed text, can be null
   */
  public BG_TLocalizedValue(T value, String displayText) {
    mValue = value;
    mDisplayText = displayText;
  }

  /**
   * Gets the current value, can be null.
   */
  public T get() {
    return mValue;
  }

  /**
   * Gets the current display text, can be null.
   */
  public String getText() {
    return mDisplayText;
  }

  @Override
  public boolean equals(Object other) {
    // Only the wrapped value counts. The display text is ignored, so any two instances holding
    // null are equal.
    if (other instanceof BG_TLocalizedValue) {
      return Objects.equals(mValue, ((BG_TLocalizedValue)other).mValue);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes only the value, to stay consistent with equals.
    return Objects.hash(mValue);
  }

  @Override
  public String toString() {
    // The default list renderer shows this text. It may be null.
    return mDisplayText;
  }

}
