/*
 * A non-editable combo box of unit keys: before the items reach the base class, the constructor
 * lower-cases each key and checks it against UTL_TUnits. A wrapping renderer then shows each key
 * as its translated text, while the model keeps the raw key that setUnit and getUnit work with.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * TGC_TUnitsComboBox
 * 
 */
public class TGC_TUnitsComboBox extends BG_TComboBox<String>
{

  /**
   * Constructor. Accepts an array of unit keys to be displayed (e.g. [PA, mmHg]).
   * 
   * @param aUnits
   *          valid units
   */
  public TGC_TUnitsComboBox(final String[] aUnits)
  {
    // Validation runs before super, so an unknown unit fails construction with
    // IllegalArgumentException. The caller's array is rewritten in place, so "PA" also becomes
    // "pa" there.
    super(requireValidUnits(aUnits));

    setEditable(false);
    // Wrapping the current renderer keeps its look and only swaps the displayed text.
    setRenderer(new UnitsComboBoxRenderer(getRenderer()));

  }


  public void setUnit(final String aUnit)
  {
    // Items are stored lower-cased, so "PA" does not equal the stored "pa".
    setSelectedItem(aUnit);
  }


  public String getUnit()
  {
    return (String)getSelectedItem();
  }


  private static String[] requireValidUnits(final String[] aUnits)
  {
    for (int lIndex = 0; lIndex < aUnits.length; lIndex++)
    {
      final String lUnit = aUnits[lIndex].toLowerCase();
      if (!UTL_TUnits.isKnownUnit(lUnit))
      {
        throw new IllegalArgumentException("Unknown unit " + aUnits[lIndex]);
      }
      aUnits[lIndex] = lUnit;
    }
    return aUnits;
  }

  /**
   * Renderer which displays unit key string as the translated text.
   */
  private static class UnitsComboBoxRenderer implements ListCellRenderer<String>
  {
    private ListCellRenderer<? super String> mDelegate;


    public UnitsComboBoxRenderer(final ListCellRenderer<? super String> aDelegate)
    {
      mDelegate = aDelegate;
    }


    public Component getListCellRendererComponent(final JList<? extends String> aList, final String aValue,
                                                  final int aIndex, final boolean aSelected, final boolean aFocused)
    {
      // A null item renders empty; otherwise the key gets the prefix, e.g. "pa" becomes
      // "applications.unit.pa".
      final String lText = aValue == null ? "" : Loc.translate("applications.unit." + aValue.toString());
      return mDelegate.getListCellRendererComponent(aList, lText, aIndex, aSelected, aFocused);
    }
  }
}
