/*
 * Shows a 10x10 opaque square with a fill colour and a one-pixel border colour. Disabling it
 * paints both the fill and the border in one fixed neutral tone, and enabling it restores the
 * colours given to the constructor.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.border.LineBorder;

/**
 * A small colored square that shows a neutral color when disabled.
 */

class ICPro_TColorPatch extends JLabel {

  private Color iColor  = SystemColor.control;
  private Color iBorderColor = SystemColor.control;
  /**
   * Fill and border share this one tone when disabled, so the outline disappears.
   */
  private Color iDisabledColor = new Color(244, 240, 231);

  ICPro_TColorPatch(Color color, Color border) {
    super();
    setOpaque(true);
    setPreferredSize(new Dimension(10, 10));
    setMinimumSize(new Dimension(10, 10));
    iColor = color;
    iBorderColor = border;
    setBackground(iColor);
    setBorder(new LineBorder(iBorderColor));
  }

  /**
   * The constructor colours are kept in fields so that enabling the patch again can restore them.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    if (enabled) {
      setBackground(iColor);
      setBorder(new LineBorder(iBorderColor));
    } else {
      setBackground(iDisabledColor);
      setBorder(new LineBorder(iDisabledColor));
    }
  }


} //TColorPatch
