/*
 * Formats distance values by scaling each by 0.0001 into millimetres, then showing them in the
 * preferred dimension unit.
 */
package com.ralletor.bg.core.server.ui.tgc.format;

import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;

public class TGC_TDistanceFormatter extends TGC_NumericUnitEditFieldFormatter
{
   /**
    * Constructor.
    */
   public TGC_TDistanceFormatter()
   {
      super(TGC_NumericUnitEditField.UNITSET_DIMENSION, "mm");

      setMultiplier(.0001);
   }
}
