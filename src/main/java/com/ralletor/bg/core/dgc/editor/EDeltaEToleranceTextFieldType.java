package com.ralletor.bg.core.dgc.editor;

/**
 * The delta E tolerances of the solids that CDeltaEToleranceTextField edits: substrate, black,
 * the largest of cyan/magenta/yellow and the largest of red/green/blue.
 */
enum EDeltaEToleranceTextFieldType
{
    Substrate,
    K,
    MaxCMY,
    MaxRGB
}
