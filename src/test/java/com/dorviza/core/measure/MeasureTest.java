/*
 * Checks Measure conversion and the project's measure formats against fixed numbers: conversion
 * within one dimension, refusal across dimensions, a format pinned to a unit that converts before
 * it prints, a format without a unit that keeps each measure's own, and an adapter that keeps
 * values in millimetres but shows them in inches. Every expected text appends the symbol the
 * format's own UnitFormat gives, so the checks hold whatever symbols the localization supplies.
 */
package com.dorviza.core.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;

import org.junit.Test;

/**
 * Converts measures between units and formats them through the project's measure formats. The unit
 * symbols come from the "measure" localization database, so expectations take them from the
 * format's own UnitFormat.
 */
public class MeasureTest
{
  /**
   * Tolerance for double comparisons, since factors such as 300 / 2.54 are not exact in binary
   * floating point.
   */
  private static final double EPS = 1e-9;

  @Test
  public void convertsBetweenUnitsOfOneDimension()
  {
    // One inch is the reference here: 25.4 mm and 72 pt, so these assertions pin a point at a
    // seventy-second of an inch.
    Measure inch = new Measure(1, Unit.getInchUnit());
    assertEquals(25.4, inch.convert(Unit.getMillimeterUnit()).getValue(), EPS);
    assertEquals(72, inch.convert(Unit.getPointUnit()).getValue(), EPS);
    assertEquals(Unit.getPointUnit(), inch.convert(Unit.getPointUnit()).getUnit());
    assertEquals(1, new Measure(25.4, Unit.getMillimeterUnit()).convert(Unit.getInchUnit()).getValue(), EPS);
    // Resolution converts inversely to length: 300 per inch divided by 2.54 cm per inch gives
    // about 118.11 per centimetre, the figure the format test prints.
    assertEquals(300 / 2.54, new Measure(300, Unit.getPixelsPerInchUnit()).convert(Unit.getPixelsPerCentimeterUnit()).getValue(), EPS);
    // A kilobyte counts as 1024 bytes here, so 2 KB is 2048 and not 2000.
    assertEquals(2048, new Measure(2, Unit.getKilobyteUnit()).convert(Unit.getByteUnit()).getValue(), EPS);
    assertEquals(90, new Measure(1.5, Unit.getHourUnit()).convert(Unit.getMinuteUnit()).getValue(), EPS);
    // Area units scale by the square of the length factor: 1 cm² is 10 mm × 10 mm = 100 mm².
    assertEquals(100, new Measure(1, Unit.getSquareCentimeterUnit()).convert(Unit.getSquareMillimeterUnit()).getValue(), EPS);
  }

  /**
   * The test passes only if the last line throws; should either canConvert check fail first, its
   * AssertionError is not the expected exception and the test fails.
   */
  @Test(expected = IllegalArgumentException.class)
  public void refusesToConvertAcrossDimensions()
  {
    Measure mm = new Measure(1, Unit.getMillimeterUnit());
    assertFalse(mm.canConvert(Unit.getSecondUnit()));
    assertTrue(mm.canConvert(Unit.getPointUnit()));
    // Converting although canConvert is false must throw rather than return a value.
    mm.convert(Unit.getSecondUnit());
  }

  @Test
  public void measureFormatConvertsToItsUnitBeforeFormatting()
  {
    // The unit symbol is read back from the format so the expectations match the localized text.
    BG_TMeasureFormat format = BG_TMeasureFormat.getInstance(Unit.getMillimeterUnit());
    String mm = format.getUnitFormat().format(Unit.getMillimeterUnit());
    // 72 pt is one inch, so both measures print the same 25.4 mm.
    assertEquals("25.4 " + mm, format.format(new Measure(1, Unit.getInchUnit())));
    assertEquals("25.4 " + mm, format.format(new Measure(72, Unit.getPointUnit())));
    // A measure of another dimension gives no text.
    assertEquals("", format.format(new Measure(3, Unit.getSecondUnit())));

    BG_TMeasureFormat resolution = BG_TMeasureFormat.getInstance(Unit.getPixelsPerCentimeterUnit());
    // 300 px/in is 300 / 2.54 = 118.110… px/cm, printed as 118.11.
    assertEquals("118.11 " + resolution.getUnitFormat().format(Unit.getPixelsPerCentimeterUnit()),
        resolution.format(new Measure(300, Unit.getPixelsPerInchUnit())));
  }

  @Test
  public void measureFormatWithoutUnitKeepsTheMeasureUnit()
  {
    // A format made without a unit prints each measure in the measure's own unit.
    BG_TMeasureFormat format = BG_TMeasureFormat.getInstance();
    assertEquals("12 " + format.getUnitFormat().format(Unit.getPointUnit()),
        format.format(new Measure(12, Unit.getPointUnit())));
    // Percent and degree symbols follow the number directly; a scalar prints the number only.
    assertEquals("50" + format.getUnitFormat().format(Unit.getPercentageUnit()),
        format.format(new Measure(50, Unit.getPercentageUnit())));
    assertEquals("90" + format.getUnitFormat().format(Unit.getDegreeUnit()),
        format.format(new Measure(90, Unit.getDegreeUnit())));
    assertEquals("2.5", format.format(new Measure(2.5, null)));
  }

  @Test
  public void adapterFormatsAndParsesPlainNumbersOfItsInternalUnit() throws Exception
  {
    // The first argument is the unit values are kept in and the second the unit they are shown in,
    // as the next lines bear out: 25.4 formats as 1 inch.
    BG_TMeasureFormatAdapter adapter = new BG_TMeasureFormatAdapter("mm", "inch");
    String in = adapter.getUnitFormat().format(Unit.getInchUnit());
    assertEquals("1 " + in, adapter.format(25.4));
    // 210 mm / 25.4 = 8.2677… in, printed with three decimals as 8.268.
    assertEquals("8.268 " + in, adapter.format(210.0));
    // Round trip: 50.8 mm prints as 2 in and parses back to 50.8; the arithmetic line below also
    // sums to 2 in, since the bare 1 is read as inches.
    assertEquals(50.8, ((Number) adapter.parseObject(adapter.format(50.8))).doubleValue(), EPS);
    // Arithmetic input is on: a bare number counts in the shown unit.
    assertEquals(50.8, ((Number) adapter.parseObject("1 " + in + " + 1")).doubleValue(), EPS);
  }
}
