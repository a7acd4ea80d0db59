/*
 * Formats numbers as text in a user's preferred unit. The constructor takes the unit set's name
 * and the preferred unit from TGC_NumericUnitEditField. It then builds a grouped DecimalFormat
 * pattern whose optional fraction digits come from the user's DIST_PREC preference, with the
 * translated unit label as a suffix. getString returns an empty string for anything that is not a
 * Number. Otherwise it multiplies the value by mMultiplier, converts it from mBaseUnit to the
 * preferred unit, and formats it. Subclasses change mMultiplier through setMultiplier.
 */
package com.ralletor.bg.core.server.ui.tgc.format;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;

import java.text.DecimalFormat;

/** Number formatter for NumericUnitEditFields.
 */
public class TGC_NumericUnitEditFieldFormatter implements BG_IFormatter
{
   private String mUnitSetName;
   private String mBaseUnit;
   private String mUnit;
   private DecimalFormat mFormat;
   private double mMultiplier = 1.;

   public TGC_NumericUnitEditFieldFormatter(String[] unitSet)
   {
      // The base unit defaults to the first entry, so an empty unitSet array throws here.
      this(unitSet, unitSet[0]);
   }

   public TGC_NumericUnitEditFieldFormatter(String[] unitSet, String baseUnit)
   {
      mUnitSetName = TGC_NumericUnitEditField.getUnitSetName(unitSet);
      mBaseUnit = baseUnit;

      PL_TPreferenceModel preferences = PL_TPreferenceModel.getInstance();
      mUnit = TGC_NumericUnitEditField.getPreferredUnit(mUnitSetName);
      int distFormat = (Integer) preferences.GetPreference(UserInfo.Who(), "DIST_PREC");

      StringBuffer format = new StringBuffer("###,###,###,##0.");
      // Each '#' allows one more optional fraction digit; with DIST_PREC 2 the pattern ends
      // "0.##", so 3.14159 prints as "3.14".
      for (int i = 0; i < distFormat; ++i)
         format.append("#");
      format.append(" " + Loc.translate("tgc.units." + mUnit));// appends the unit to the text
      // Automatically group numeric values by multiple of 3 (e.g. Thousand, Million...).

      mFormat = new DecimalFormat(format.toString());

      mFormat.setMultiplier(1);
   }

   @Override
   public String getString(Object value)
   {
      if (!(value instanceof Number))
         return "";

      // With a multiplier of 0.0001, a value of 25000 becomes 2.5 in the base unit before
      // conversion.
      double doubleValue = ((Number) value).doubleValue() * mMultiplier;
      double convertedValue = TGC_NumericUnitEditField.convertValue(mUnitSetName, doubleValue, mBaseUnit, mUnit);
      String text = mFormat.format(convertedValue);

      return text;
   }
   
   protected void setMultiplier(double multiplier)
   {
      mMultiplier = multiplier;
   }
}
