package com.ralletor.bg.pack.ui.components;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** US units of inches (& fractions thereof). */
public class InchUnit extends MultiSuffixUnit {
  /**
   * Keeps either the decimal or the whole-plus-fraction form, so the canonical form matches how
   * the value was entered.
   */
  public class InchQuantity extends Quantity {
    private boolean usesDecimalPoint;
    private double decimalValue;
    
    private boolean positive;
    private int whole;
    private int numerator, denominator;
    
    InchQuantity(double val) {
      decimalValue = val;
      usesDecimalPoint = true;
    }
    
    InchQuantity(boolean positive_, int whole_, int numerator_, int denominator_) {
      assert(denominator_ != 0);
      
      positive = positive_;
      whole = whole_;
      numerator = numerator_;
      denominator = denominator_;
      
      usesDecimalPoint = false;
      // A negative 1 and 3/4 gives -1.75.
      decimalValue = whole + ((double) numerator)/denominator;
      if (!positive_)
        decimalValue *= -1;
    }
    
    public String getCanonicalForm() {
      if (usesDecimalPoint) {
        return decFormat.format(decimalValue) + " " + suffix;
      } else {
        String ostr = positive ? "" : "-";
        // The whole part is printed even when zero: 3/4 renders as "0 3/4 " followed by the
        // suffix.
        ostr += String.valueOf(whole) + " ";
        
        if (numerator != 0)
          ostr += String.valueOf(numerator) + "/" + String.valueOf(denominator) + " ";
          
        ostr += suffix;
        return ostr;
      }
    }

    /** Returns the magnitude as a decimal. */
    public double getMagnitude() {
      return decimalValue;
    }
  
    public Unit getUnit() {
      return InchUnit.this;
    }
  }
  
  
  @Override public InchQuantity parse(String disp_form) {
    // A comma is accepted as the decimal separator.
    disp_form = disp_form.replace(',', '.');
        
    // Groups: 1 sign, 4 optional whole part with trailing space, 6/7 numerator and denominator, 8
    // decimal, 9 integer, 10 the rest. "1 3/4 in" gives 4 "1 ", 6 "3", 7 "4", 10 " in".
    Pattern fracpattern = Pattern.compile("\\s*(-?)(((\\d+\\s+)?((\\d+)/(\\d+)))|(\\d*\\.\\d*)|(\\d+))(.*)", // the (\d+)/(\d+) means the differentiation between to groups: match an optional integer + white space followed by a fraction as well as simply matching a fraction
      Pattern.CASE_INSENSITIVE);
    
    Matcher m = fracpattern.matcher(disp_form);
    // The suffix is compared trimmed and lower-cased; a bare number has an empty suffix, which
    // must also be registered to parse.
    if (m.matches() &&
        m.group(10) != null &&  // there exists a suffix ...
        getParseSuffixes().contains(m.group(10).trim().toLowerCase())) // ... and it is one we recognize
    {
      InchQuantity pres = null;
      boolean positive = m.group(1) == null || !m.group(1).equals("-");
      
      // Only the fraction alternative can contain '/'.
      if (m.group(2).indexOf('/') != -1) {
        // a fraction
        
        // if there's a whole part, add it in
        int wholepart = 0,
          numerator = 0,
          denominator = 1; // trivial default result in lieu of a fraction part
        
        // do we have a whole number?
        String wholestr = m.group(4);
        if (wholestr != null) {
          wholestr = wholestr.trim();
          if (!wholestr.equals("")) {
            wholepart = Integer.parseInt(wholestr);
          }
        }
        
        numerator = Integer.parseInt(m.group(6));
        denominator = Integer.parseInt(m.group(7));
        // A zero denominator yields null rather than a quantity.
        if (denominator != 0) {
          pres = new InchQuantity(positive, wholepart, numerator, denominator);
        }
      } else {
        // an integer or simple fraction. we will parse out a double
        
        String valstr = m.group(2);
        // now there's a problem parsing '.' as a floating point, so reject it as invalid input
        
        if (!valstr.equals(".")) {
          // parsing "." as a double will lead to an error
          if (valstr.startsWith("."))
            valstr = "0" + valstr;
          
          // Bare dots are padded, so ".5" parses as 0.5 and "5." as 5.0.
          if (valstr.endsWith("."))
            valstr += "0";
          
          double value = Double.parseDouble(valstr);
          if (!positive)
            value = -value;
          
          pres = new InchQuantity(value);
        }
      }
      
      // Null here means a lone "." or a zero denominator.
      return pres;
    } else
      return null;
  }
  
  @Override public Quantity quantity(double magnitude) {
    return new InchQuantity(magnitude);
  }
  
  /**
   * At most three decimals, e.g. 1.23456 is formatted as "1.235".
   */
  private static DecimalFormat decFormat = new DecimalFormat("0.###");
  private String suffix = Localization.translate("units.in0");
  
  public InchUnit() {
    super(Localization.translate("units.inches"));
    
    // Typographic quote variants are accepted alongside the ASCII ones.
    String[] suffixes = new String[] {
      suffix,
      "\"",
      "''",
      "”",
      "“",
      "‘‘",
      "’’"
    };
    
    for (String suffix : suffixes)
      addParseSuffix(suffix);
    
    addParseSuffix(Localization.translate("units.inches")); // the translation of the word "inches"
    // further suffixes from the "units.in..." strings,
    // indexed from 1, until no translation is found
    {
      int i = 1;
      String trans;
      // Reads units.in1, units.in2, and so on until the first missing key; the null fallback ends
      // the loop without printing a trace.
      while ((trans = Localization.translate("units.in" + String.valueOf(i++),
                                            null)) != null)
        addParseSuffix(trans);
    }
  }
}
