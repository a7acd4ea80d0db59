package com.ralletor.bg.core.server.ui.general;

import java.text.ParsePosition;

/**
 * TDecimalRangeFormat with overridden parse-Method. If parsing with the suffixes fails, the text is parsed again without them.
 */
public class BG_TUnitFormat extends BG_TDecimalRangeFormat {
  public BG_TUnitFormat() {
    super();
  }

  /**
   * Return a % Unit Format
   */
  public static BG_TUnitFormat getPercentFormat() {
    BG_TUnitFormat lResult = new BG_TUnitFormat();
    lResult.setPositiveSuffix("%");
    // Multiplier 100 means 0.25 is shown as "25%", and "25%" parses back to 0.25.
    lResult.setMultiplier(100);
    return lResult;
  }

  /**
   * Overwritten Parse-Method that also accepts text without the suffixes.
   */
  @Override
  public Number parse (String pText, ParsePosition pPos)  {
    Number lResult = super.parse (pText, pPos);
    if (lResult == null) {
      String originalPositivePostfix = getPositiveSuffix();
      String originalNegativePostfixpositivePostfix = getNegativeSuffix();
      setPositiveSuffix ("");
      setNegativeSuffix ("");
      // Retry without suffixes so plain "25" is accepted like "25%"; the original suffixes are put
      // back right after.
      lResult = super.parse (pText, pPos);
      setPositiveSuffix (originalPositivePostfix);
      setNegativeSuffix (originalNegativePostfixpositivePostfix);
    }
    return lResult;
  }
}
