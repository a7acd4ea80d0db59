package com.ralletor.bg.pack.ui.components;

/** Compound SI units of millimeters. */

public class MillimeterUnit extends TranslatedDecimalUnit {
  public MillimeterUnit() {
    // Keys follow the "units." naming used with Localization.translate.
    super("units.millimeters", "units.mm");
  }
}
