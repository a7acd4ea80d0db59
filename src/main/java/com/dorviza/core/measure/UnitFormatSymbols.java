/*
 * Maps units to the texts that write them, and texts back to units, in two shared tables built
 * lazily: UCUM symbols for storing units, and plain English symbols with UCUM aliases for reading
 * typed values. A Builder gathers entries with first-wins rules on both sides, and build() turns
 * them into an instance that does not change. getSymbol and findSymbol go from a unit to its first
 * symbol; getUnit and getParseTexts go from text to unit. Units can serve as hash keys because
 * Unit compares by dimension and exact scale, so a unit computed anew, such as mm times mm, finds
 * the entry of the square millimetre.
 */
package com.dorviza.core.measure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of unit symbols, names and plural names, used to write units (getSymbol) and to read them
 * back (UnitParser). Instances are made with the Builder and do not change afterwards.
 */
public final class UnitFormatSymbols
{
  /**
   * Each instance is built on the first call of its synchronized getter, under the class lock;
   * getDefaultInstance calls getUCUMInstance while holding that same lock.
   */
  private static UnitFormatSymbols sUCUMInstance;
  private static UnitFormatSymbols sDefaultInstance;

  /** Symbol, name and plural name of each unit. */
  private final Map<Unit, String[]> mTexts;
  /** Every symbol, name and plural name, pointing to its unit. */
  private final Map<String, Unit> mUnits;
  /** The keys of mUnits, longest first, for longest-match parsing. */
  private final List<String> mParseTexts;

  private UnitFormatSymbols(Builder builder)
  {
    // The builder's maps are copied, so adding to the builder after build() leaves this instance
    // unchanged.
    mTexts = new HashMap<Unit, String[]>(builder.mTexts);
    mUnits = new HashMap<String, Unit>(builder.mUnits);
    List<String> parseTexts = new ArrayList<String>(mUnits.keySet());
    // Sorts longest first, so "min" comes ahead of "m" and "mm2" ahead of "mm"; texts of equal
    // length keep the unspecified order of the hash map's keys.
    Collections.sort(parseTexts, (a, b) -> b.length() - a.length());
    mParseTexts = Collections.unmodifiableList(parseTexts);
  }

  /**
   * The symbols of the Unified Code for Units of Measure: "mm", "[in_i]", "s", "deg", "KiBy", ...
   * These symbols do not depend on the language and are used to store units as text.
   */
  public static synchronized UnitFormatSymbols getUCUMInstance()
  {
    if (sUCUMInstance == null)
    {
      Builder builder = new Builder();
      // The scalar is entered with symbol "1", so getSymbol on this table writes the scalar as "1"
      // rather than "".
      builder.addUnit(new Unit(), "1", "1", "1");
      builder.addUnit(Unit.getMicrometerUnit(), "um", "micrometer", "micrometers");
      builder.addUnit(Unit.getMillimeterUnit(), "mm", "millimeter", "millimeters");
      builder.addUnit(Unit.getCentimeterUnit(), "cm", "centimeter", "centimeters");
      builder.addUnit(Unit.getDecimeterUnit(), "dm", "decimeter", "decimeters");
      builder.addUnit(Unit.getMeterUnit(), "m", "meter", "meters");
      builder.addUnit(Unit.getInchUnit(), "[in_i]", "inch", "inches");
      builder.addUnit(Unit.getPointUnit(), "[pnt]", "point", "points");
      builder.addUnit(Unit.getMilUnit(), "[mil_i]", "mil", "mils");
      builder.addUnit(Unit.getPicaPointUnit(), "[pnt_pr]", "printer's point", "printer's points");
      builder.addUnit(Unit.getPicaUnit(), "[pca]", "pica", "picas");
      builder.addUnit(Unit.getDidotPointUnit(), "[didot]", "didot", "didots");
      // Only Q is entered; the Bai unit equals Q, so it is written as "[Q]".
      builder.addUnit(Unit.getQUnit(), "[Q]", "Q", "Q");
      // Getters such as getSquareMillimeterUnit build a new unit on each call; later lookups still
      // match this entry because Unit equality is by value.
      builder.addUnit(Unit.getSquareMillimeterUnit(), "mm2", "square millimeter", "square millimeters");
      builder.addUnit(Unit.getSquareCentimeterUnit(), "cm2", "square centimeter", "square centimeters");
      builder.addUnit(Unit.getSquareMeterUnit(), "m2", "square meter", "square meters");
      builder.addUnit(Unit.getSquareInchUnit(), "[sin_i]", "square inch", "square inches");
      builder.addUnit(Unit.getMillisecondUnit(), "ms", "millisecond", "milliseconds");
      builder.addUnit(Unit.getSecondUnit(), "s", "second", "seconds");
      builder.addUnit(Unit.getMinuteUnit(), "min", "minute", "minutes");
      builder.addUnit(Unit.getHourUnit(), "h", "hour", "hours");
      builder.addUnit(Unit.getDayUnit(), "d", "day", "days");
      builder.addUnit(Unit.getWeekUnit(), "wk", "week", "weeks");
      builder.addUnit(Unit.getRadianUnit(), "rad", "radian", "radians");
      builder.addUnit(Unit.getDegreeUnit(), "deg", "degree", "degrees");
      builder.addUnit(Unit.getByteUnit(), "By", "byte", "bytes");
      builder.addUnit(Unit.getKilobyteUnit(), "KiBy", "kibibyte", "kibibytes");
      builder.addUnit(Unit.getMegabyteUnit(), "MiBy", "mebibyte", "mebibytes");
      builder.addUnit(Unit.getGigabyteUnit(), "GiBy", "gibibyte", "gibibytes");
      builder.addUnit(Unit.getTerabyteUnit(), "TiBy", "tebibyte", "tebibytes");
      builder.addUnit(Unit.getKilobytePerSecondUnit(), "KiBy/s", "kibibyte per second", "kibibytes per second");
      builder.addUnit(Unit.getPercentageUnit(), "%", "percent", "percent");
      builder.addUnit(Unit.getPixelUnit(), "{px}", "pixel", "pixels");
      builder.addUnit(Unit.getPixelsPerInchUnit(), "{px}/[in_i]", "pixel per inch", "pixels per inch");
      builder.addUnit(Unit.getPixelsPerMillimeterUnit(), "{px}/mm", "pixel per millimeter", "pixels per millimeter");
      builder.addUnit(Unit.getPixelsPerCentimeterUnit(), "{px}/cm", "pixel per centimeter", "pixels per centimeter");
      builder.addUnit(Unit.getLinesPerInchUnit(), "{line}/[in_i]", "line per inch", "lines per inch");
      builder.addUnit(Unit.getLinesPerMillimeterUnit(), "{line}/mm", "line per millimeter", "lines per millimeter");
      builder.addUnit(Unit.getLinesPerCentimeterUnit(), "{line}/cm", "line per centimeter", "lines per centimeter");
      builder.addUnit(Unit.getGramUnit(), "g", "gram", "grams");
      builder.addUnit(Unit.getJouleUnit(), "J", "joule", "joules");
      builder.addUnit(Unit.getWattUnit(), "W", "watt", "watts");
      builder.addUnit(Unit.getGramPerSquareMillimeterUnit(), "g/mm2", "gram per square millimeter",
          "grams per square millimeter");
      builder.addUnit(Unit.getGramPerSquareMeterUnit(), "g/m2", "gram per square meter", "grams per square meter");
      builder.addUnit(Unit.getJoulePerSquareCentimeterUnit(), "J/cm2", "joule per square centimeter",
          "joules per square centimeter");
      sUCUMInstance = builder.build();
    }
    return sUCUMInstance;
  }

  /**
   * The usual English symbols ("mm", "in", "pt", "%", "\u00B0", "KB", "ppi", ...) with the UCUM
   * symbols as aliases, for reading values typed without a localized symbol table.
   */
  static synchronized UnitFormatSymbols getDefaultInstance()
  {
    if (sDefaultInstance == null)
    {
      Builder builder = new Builder();
      String[][] lengths = { { "um", "micrometer" }, { "mm", "millimeter" }, { "cm", "centimeter" },
          { "dm", "decimeter" }, { "m", "meter" }, { "in", "inch" }, { "pt", "point" }, { "mil", "mil" },
          { "picapt", "pica point" }, { "pica", "pica" }, { "didot", "didot" }, { "Q", "Q" }, { "Bai", "Bai" } };
      Unit[] lengthUnits = { Unit.getMicrometerUnit(), Unit.getMillimeterUnit(), Unit.getCentimeterUnit(),
          Unit.getDecimeterUnit(), Unit.getMeterUnit(), Unit.getInchUnit(), Unit.getPointUnit(), Unit.getMilUnit(),
          Unit.getPicaPointUnit(), Unit.getPicaUnit(), Unit.getDidotPointUnit(), Unit.getQUnit(), Unit.getBaiUnit() };
      for (int i = 0; i < lengths.length; ++i)
      {
        // Plurals are made by appending "s", so "mil" gives "mils" and "Q" gives "Qs". Bai equals
        // Q, so its row keeps Q's texts for writing and only adds "Bai" and "Bais" as texts to
        // read. For "mil", the name repeats the symbol and is skipped.
        builder.addUnit(lengthUnits[i], lengths[i][0], lengths[i][1], lengths[i][1] + "s");
      }
      for (int i = 0; i < lengths.length; ++i)
      {
        // Squares each length unit and appends a superscript two to its symbol, so "mm" gives
        // "mm²" for the unit of scale 1e-6 m². Q and Bai square to the same unit, so "Q²" is
        // written and "Bai²" is only read.
        builder.addUnit(lengthUnits[i].multiply(lengthUnits[i]), lengths[i][0] + "\u00B2", "square " + lengths[i][1],
            "square " + lengths[i][1] + "s");
      }
      builder.addUnit(Unit.getMillisecondUnit(), "ms", "millisecond", "milliseconds");
      builder.addUnit(Unit.getSecondUnit(), "s", "second", "seconds");
      builder.addUnit(Unit.getMinuteUnit(), "min", "minute", "minutes");
      builder.addUnit(Unit.getHourUnit(), "h", "hour", "hours");
      builder.addUnit(Unit.getDayUnit(), "d", "day", "days");
      builder.addUnit(Unit.getWeekUnit(), "wk", "week", "weeks");
      builder.addUnit(Unit.getRadianUnit(), "rad", "radian", "radians");
      // The degree is written as the degree sign here; the UCUM "deg" still reads through the
      // alias loop below.
      builder.addUnit(Unit.getDegreeUnit(), "\u00B0", "degree", "degrees");
      builder.addUnit(Unit.getByteUnit(), "B", "byte", "bytes");
      builder.addUnit(Unit.getKilobyteUnit(), "KB", "kilobyte", "kilobytes");
      builder.addUnit(Unit.getMegabyteUnit(), "MB", "megabyte", "megabytes");
      builder.addUnit(Unit.getGigabyteUnit(), "GB", "gigabyte", "gigabytes");
      builder.addUnit(Unit.getTerabyteUnit(), "TB", "terabyte", "terabytes");
      builder.addUnit(Unit.getKilobytePerSecondUnit(), "KB/s", "kilobyte per second", "kilobytes per second");
      builder.addUnit(Unit.getPercentageUnit(), "%", "percent", "percent");
      builder.addUnit(Unit.getPixelsPerInchUnit(), "ppi", "pixel per inch", "pixels per inch");
      builder.addUnit(Unit.getPixelsPerMillimeterUnit(), "ppmm", "pixel per millimeter", "pixels per millimeter");
      builder.addUnit(Unit.getPixelsPerCentimeterUnit(), "ppcm", "pixel per centimeter", "pixels per centimeter");
      builder.addUnit(Unit.getLinesPerInchUnit(), "lpi", "line per inch", "lines per inch");
      builder.addUnit(Unit.getLinesPerMillimeterUnit(), "lpmm", "line per millimeter", "lines per millimeter");
      builder.addUnit(Unit.getLinesPerCentimeterUnit(), "lpcm", "line per centimeter", "lines per centimeter");
      builder.addUnit(Unit.getPixelUnit(), "px", "pixel", "pixels");
      builder.addUnit(Unit.getGramUnit(), "g", "gram", "grams");
      builder.addUnit(Unit.getJouleUnit(), "J", "joule", "joules");
      builder.addUnit(Unit.getWattUnit(), "W", "watt", "watts");
      builder.addUnit(Unit.getGramPerSquareMillimeterUnit(), "g/mm\u00B2", "gram per square millimeter",
          "grams per square millimeter");
      builder.addUnit(Unit.getGramPerSquareMeterUnit(), "g/m\u00B2", "gram per square meter",
          "grams per square meter");
      builder.addUnit(Unit.getJoulePerSquareCentimeterUnit(), "J/cm\u00B2", "joule per square centimeter",
          "joules per square centimeter");
      // UCUM symbols are accepted too; units already named above keep their plain symbol.
      UnitFormatSymbols ucum = getUCUMInstance();
      // The UCUM map is a hash map, so its entries arrive in no set order. Order does not matter
      // here, because each UCUM text is either new or already taken by a plain entry above, which
      // keeps it. Texts such as "1" and "[in_i]" become readable, but mTexts is not touched, so
      // writing still uses the plain symbols and the scalar still writes as "".
      for (Map.Entry<String, Unit> e : ucum.mUnits.entrySet())
      {
        builder.addText(e.getKey(), e.getValue());
      }
      sDefaultInstance = builder.build();
    }
    return sDefaultInstance;
  }

  /**
   * The symbol of the unit. A unit missing from the table gives "" when it is the scalar unit and
   * its toString() otherwise.
   */
  public String getSymbol(Unit unit)
  {
    String symbol = findSymbol(unit);
    if (symbol != null)
    {
      return symbol;
    }
    // Fallback for units the table lacks. Unit.toString tries the UCUM symbols and otherwise
    // writes scale and base units, so mm times mm times mm prints "1.0E-9*m3" with either table. A
    // null unit gives "".
    return unit == null || unit.isScalar() ? "" : unit.toString();
  }

  String findSymbol(Unit unit)
  {
    // HashMap accepts a null key, so a null unit simply finds nothing. Index 0 holds the symbol;
    // the name and plural are only used as texts to read.
    String[] texts = mTexts.get(unit);
    return texts != null ? texts[0] : null;
  }

  /**
   * The unit with this symbol, name or plural name, or null.
   */
  Unit getUnit(String text)
  {
    // The match is exact and case-sensitive, so "MM" or "mm " finds nothing; Unit.valueOf trims
    // before calling.
    return mUnits.get(text);
  }

  /**
   * All symbols, names and plural names, longest first.
   */
  List<String> getParseTexts()
  {
    // The list is unmodifiable, so callers share it without copying.
    return mParseTexts;
  }

  /**
   * Collects the texts of a symbol table. When a unit is added twice, the first symbol stays the one
   * written and the later texts are read as aliases.
   */
  public static class Builder
  {
    /**
     * Insertion order matters only while building, where the first entry decides; build() copies
     * the entries into hash maps.
     */
    private final Map<Unit, String[]> mTexts = new LinkedHashMap<Unit, String[]>();
    private final Map<String, Unit> mUnits = new LinkedHashMap<String, Unit>();

    public Builder addUnit(Unit unit, String symbol, String name, String pluralName)
    {
      // A repeated unit keeps the symbol, name and plural from its first call for writing, as Q
      // does when Bai is added.
      if (!mTexts.containsKey(unit))
      {
        mTexts.put(unit, new String[] { symbol, name, pluralName });
      }
      // Texts are still added for a repeated unit, so its later symbol, name and plural read as
      // aliases.
      addText(symbol, unit);
      addText(name, unit);
      addText(pluralName, unit);
      return this;
    }

    /**
     * Null and empty texts are skipped. A text already taken keeps its first unit, which is why
     * the UCUM aliases never replace a plain entry.
     */
    private void addText(String text, Unit unit)
    {
      // The first unit registered under a text keeps it.
      if (text != null && text.length() > 0 && !mUnits.containsKey(text))
      {
        mUnits.put(text, unit);
      }
    }

    public UnitFormatSymbols build()
    {
      // Each call makes a new instance from the builder's current entries.
      return new UnitFormatSymbols(this);
    }
  }
}
