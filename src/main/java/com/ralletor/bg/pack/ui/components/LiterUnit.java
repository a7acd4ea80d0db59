package com.ralletor.bg.pack.ui.components;

/** Compound SI units of liters. */

public class LiterUnit extends TranslatedDecimalUnit {
  public LiterUnit() {
    // Keys follow the "units." naming used with Localization.translate.
    super("units.liters", "units.L");
  }
}
