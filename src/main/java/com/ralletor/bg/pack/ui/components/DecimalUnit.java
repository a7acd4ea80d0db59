package com.ralletor.bg.pack.ui.components;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A unit whose quantities are decimal numbers followed by a suffix, e.g. "12.5 mm". The number
 * is printed with at most three decimals and the display suffix; parsing accepts a comma as the
 * decimal separator and any of the parse suffixes (the display suffix and the unit's name among
 * them), compared trimmed and lower-cased.
 */
public class DecimalUnit extends MultiSuffixUnit {
  /** A quantity of this unit. */
  public class DecimalQuantity extends Quantity {
    private final double value;

    DecimalQuantity(double value_) {
      value = value_;
    }

    public String getCanonicalForm() {
      return decFormat.format(value) + " " + suffix;
    }

    public double getMagnitude() {
      return value;
    }

    public Unit getUnit() {
      return DecimalUnit.this;
    }
  }

  private static final DecimalFormat decFormat = new DecimalFormat("0.###");
  private static final Pattern numberPattern = Pattern.compile("\\s*(-?)(\\d*\\.?\\d*)(.*)");

  private final String suffix;

  /**
   * @param name the unit's name
   * @param suffix the suffix printed after the number
   */
  public DecimalUnit(String name, String suffix) {
    super(name);
    this.suffix = suffix;
    addParseSuffix(suffix);
    addParseSuffix(name);
  }

  public String getSuffix() {
    return suffix;
  }

  /** @return the quantity, or null when the text is no number with a suffix of this unit */
  @Override public Quantity parse(String disp_form) {
    Matcher m = numberPattern.matcher(disp_form.replace(',', '.'));
    if (!m.matches() || !getParseSuffixes().contains(m.group(3).trim().toLowerCase()))
      return null;
    String valstr = m.group(2);
    if (valstr.isEmpty() || valstr.equals("."))
      return null;
    if (valstr.startsWith("."))
      valstr = "0" + valstr;
    if (valstr.endsWith("."))
      valstr += "0";
    double value = Double.parseDouble(valstr);
    return new DecimalQuantity("-".equals(m.group(1)) ? -value : value);
  }

  @Override public Quantity quantity(double magnitude) {
    return new DecimalQuantity(magnitude);
  }
}
