package com.dorviza.core.measure;

import java.text.Format;

/**
 * Base of the formats that write a Unit as its symbol and read it back. Subclasses supply
 * format(Object, StringBuffer, FieldPosition) and parseObject(String, ParsePosition).
 */
public abstract class UnitFormat extends Format
{
  private static final long serialVersionUID = 1L;
}
