/*
 * Builds one shared table of localized symbols, singular names and plural names for measurement
 * units, and hands it out through getInstance. The first static block registers the measure
 * translation database. The last static block fills SYMBOLS by calling createInstance, which
 * passes each unit through addUnit or addSquareUnit into a builder. Both helpers look up three
 * translation keys per unit, and square units reuse the length keys with a superscript two
 * appended.
 */
package com.ralletor.bg.core.server.ui.general.measure;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormatSymbols;

public class BG_TUnitFormatSymbols
{
    static {
        // Static initializers run in textual order, so this registration happens before the block
        // at the end of the class calls createInstance and its Loc.translate lookups.
        Loc.addDatabase("measure");
    }

    /**
     * Assigned only once, by the last static block, so every caller of getInstance receives this
     * same built object.
     */
    private static final UnitFormatSymbols SYMBOLS;

    public static UnitFormatSymbols getInstance()
    {
        return SYMBOLS;
    }

    private BG_TUnitFormatSymbols()
    {
    }

    private static UnitFormatSymbols createInstance()
    {
        // createInstance is called only from the last static block, so every label is translated
        // once, while the class initializes.
        UnitFormatSymbols.Builder aBuilder = new UnitFormatSymbols.Builder();

        // Length
        addUnit(aBuilder, Unit.getMicrometerUnit(), "um");
        // Each call looks up measure.symbol., measure.name. and measure.plural. followed by the
        // given key; for example, mm reads measure.symbol.mm, measure.name.mm and
        // measure.plural.mm.
        addUnit(aBuilder, Unit.getMillimeterUnit(), "mm");
        addUnit(aBuilder, Unit.getCentimeterUnit(), "cm");
        addUnit(aBuilder, Unit.getDecimeterUnit(), "dm");
        addUnit(aBuilder, Unit.getMeterUnit(), "m");
        addUnit(aBuilder, Unit.getInchUnit(), "in");
        addUnit(aBuilder, Unit.getPointUnit(), "pt");
        addUnit(aBuilder, Unit.getMilUnit(), "mil");
        addUnit(aBuilder, Unit.getPicaPointUnit(), "picapt");
        addUnit(aBuilder, Unit.getPicaUnit(), "pica");
        addUnit(aBuilder, Unit.getDidotPointUnit(), "didot");
        addUnit(aBuilder, Unit.getQUnit(), "Q");
        addUnit(aBuilder, Unit.getBaiUnit(), "Bai");

        // Area
        addSquareUnit(aBuilder, Unit.getMicrometerUnit().multiply(Unit.getMicrometerUnit()), "um");
        // The unit is the length unit multiplied by itself, but the keys are the plain length
        // keys; addSquareUnit appends the superscript two, so mm yields the mm symbol followed by
        // ².
        addSquareUnit(aBuilder, Unit.getMillimeterUnit().multiply(Unit.getMillimeterUnit()), "mm");
        addSquareUnit(aBuilder, Unit.getCentimeterUnit().multiply(Unit.getCentimeterUnit()), "cm");
        addSquareUnit(aBuilder, Unit.getDecimeterUnit().multiply(Unit.getDecimeterUnit()), "dm");
        addSquareUnit(aBuilder, Unit.getMeterUnit().multiply(Unit.getMeterUnit()), "m");
        addSquareUnit(aBuilder, Unit.getInchUnit().multiply(Unit.getInchUnit()), "in");
        addSquareUnit(aBuilder, Unit.getPointUnit().multiply(Unit.getPointUnit()), "pt");
        addSquareUnit(aBuilder, Unit.getMilUnit().multiply(Unit.getMilUnit()), "mil");
        addSquareUnit(aBuilder, Unit.getPicaPointUnit().multiply(Unit.getPicaPointUnit()), "picapt");
        addSquareUnit(aBuilder, Unit.getPicaUnit().multiply(Unit.getPicaUnit()), "pica");
        addSquareUnit(aBuilder, Unit.getDidotPointUnit().multiply(Unit.getDidotPointUnit()), "didot");
        addSquareUnit(aBuilder, Unit.getQUnit().multiply(Unit.getQUnit()), "Q");
        addSquareUnit(aBuilder, Unit.getBaiUnit().multiply(Unit.getBaiUnit()), "Bai");

        // Time
        addUnit(aBuilder, Unit.getMillisecondUnit(), "ms");
        addUnit(aBuilder, Unit.getSecondUnit(), "s");
        addUnit(aBuilder, Unit.getMinuteUnit(), "min");
        addUnit(aBuilder, Unit.getHourUnit(), "h");
        addUnit(aBuilder, Unit.getDayUnit(), "d");
        addUnit(aBuilder, Unit.getWeekUnit(), "wk");

        // Angle
        addUnit(aBuilder, Unit.getRadianUnit(), "rad");
        // The key suffix is the degree sign itself, so the lookups are measure.symbol.° and the
        // matching name and plural keys.
        addUnit(aBuilder, Unit.getDegreeUnit(), "\u00B0");

        // Size
        addUnit(aBuilder, Unit.getByteUnit(), "B");
        addUnit(aBuilder, Unit.getKilobyteUnit(), "KB");
        addUnit(aBuilder, Unit.getMegabyteUnit(), "MB");
        addUnit(aBuilder, Unit.getGigabyteUnit(), "GB");
        addUnit(aBuilder, Unit.getTerabyteUnit(), "TB");
        // Kilobytes per second has no key of its own; each of the three forms joins the kilobyte
        // and second translations with a slash, for example the KB symbol, then /, then the s
        // symbol.
        aBuilder.addUnit(Unit.getKilobytePerSecondUnit(),
                Loc.translate("measure.symbol.KB") + "/" + Loc.translate("measure.symbol.s"),
                Loc.translate("measure.name.KB") + "/" + Loc.translate("measure.name.s"),
                Loc.translate("measure.plural.KB") + "/" + Loc.translate("measure.plural.s"));

        // Others
        addUnit(aBuilder, Unit.getPercentageUnit(), "%");
        addUnit(aBuilder, Unit.getPixelsPerInchUnit(), "ppi");
        addUnit(aBuilder, Unit.getPixelsPerMillimeterUnit(), "ppmm");
        addUnit(aBuilder, Unit.getPixelsPerCentimeterUnit(), "ppcm");
        addUnit(aBuilder, Unit.getLinesPerInchUnit(), "lpi");
        addUnit(aBuilder, Unit.getLinesPerMillimeterUnit(), "lpmm");
        addUnit(aBuilder, Unit.getLinesPerCentimeterUnit(), "lpcm");
        addUnit(aBuilder, Unit.getPixelUnit(), "px");

        // Weight
        addUnit(aBuilder, Unit.getGramUnit(), "g");

        // Energy
        addUnit(aBuilder, Unit.getJouleUnit(), "J");

        // Power
        addUnit(aBuilder, Unit.getWattUnit(), "W");

        // Composite
        aBuilder.addUnit(Unit.getGramPerSquareMillimeterUnit(),
                Loc.translate("measure.symbol.g") + "/" + Loc.translate("measure.symbol.mm") + "\u00B2",
                Loc.translate("measure.name.g") + "/" + Loc.translate("measure.name.mm") + "\u00B2",
                Loc.translate("measure.plural.g") + "/" + Loc.translate("measure.plural.mm") + "\u00B2");
        // As with the other composites, the superscript two follows only the denominator, so the
        // symbol reads as the g symbol, a slash, the m symbol and ².
        aBuilder.addUnit(Unit.getGramPerSquareMeterUnit(),
                Loc.translate("measure.symbol.g") + "/" + Loc.translate("measure.symbol.m") + "\u00B2",
                Loc.translate("measure.name.g") + "/" + Loc.translate("measure.name.m") + "\u00B2",
                Loc.translate("measure.plural.g") + "/" + Loc.translate("measure.plural.m") + "\u00B2");
        aBuilder.addUnit(Unit.getJoulePerSquareCentimeterUnit(),
                Loc.translate("measure.symbol.J") + "/" + Loc.translate("measure.symbol.cm") + "\u00B2",
                Loc.translate("measure.name.J") + "/" + Loc.translate("measure.name.cm") + "\u00B2",
                Loc.translate("measure.plural.J") + "/" + Loc.translate("measure.plural.cm") + "\u00B2");

        return aBuilder.build();
    }

    /**
     * Registers aUnit with the symbol, singular and plural forms looked up under the three measure
     * keys ending in aName.
     */
    private static void addUnit(UnitFormatSymbols.Builder aBuilder, Unit aUnit, String aName)
    {
        aBuilder.addUnit(aUnit, Loc.translate("measure.symbol." + aName), Loc.translate("measure.name." + aName),
                Loc.translate("measure.plural." + aName));
    }

    /**
     * Works like addUnit, except that aName names the length keys while aUnit is the matching
     * squared unit; ² is appended after each of the three translations.
     */
    private static void addSquareUnit(UnitFormatSymbols.Builder aBuilder, Unit aUnit, String aName)
    {
        aBuilder.addUnit(aUnit, Loc.translate("measure.symbol." + aName) + "\u00B2",
                Loc.translate("measure.name." + aName) + "\u00B2", Loc.translate("measure.plural." + aName) + "\u00B2");
    }

    static {
        // If createInstance throws here, class initialization fails and getInstance cannot be
        // reached.
        SYMBOLS = createInstance();
    }
}
