package com.dorviza.core.measure;

import java.text.Format;

/**
 * Base of the formats that write a Measure as text and read it back. Subclasses supply
 * format(Object, StringBuffer, FieldPosition) and parseObject(String, ParsePosition).
 */
public abstract class MeasureFormat extends Format
{
  private static final long serialVersionUID = 1L;
}
