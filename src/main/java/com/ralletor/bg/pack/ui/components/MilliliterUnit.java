package com.ralletor.bg.pack.ui.components;

/** Compound SI units of milliliters. */

public class MilliliterUnit extends TranslatedDecimalUnit {
  public MilliliterUnit() {
    // Keys follow the "units." naming used with Localization.translate.
    super("units.milliliters", "units.ml");
  }
}
