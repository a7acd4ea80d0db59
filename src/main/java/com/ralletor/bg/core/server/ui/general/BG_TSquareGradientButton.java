/*
 * Square icon button whose height and baseline match a text button of the same UI. The constructor
 * measures the preferred size and baseline with temporary text, then swaps in the icon and fixes
 * minimum, preferred and maximum size to a square, or to width height-2 under the WINDOWS_7 flag.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

public class BG_TSquareGradientButton extends JButton
{
  private int   mBaseline;


  public BG_TSquareGradientButton(Icon icon)
  {
    setFocusable(false);

    if (BG_TTheme.WINDOWS_7)
    {
      putClientProperty("JComponent.sizeVariant", "small");
      setUI(new BG_TSoftButtonUI());
    }
    else
    {
      setUI(BG_TTheme.createGradientButtonUI());
    }
    // The temporary text makes the measured height and baseline those of a text button; it is
    // removed once the size is fixed.
    setText("nop");

    Dimension size    = getPreferredSize();
    int       baseLine= super.getBaseline(size.width, size.height);

    if (BG_TTheme.WINDOWS_7)
    {
      size.width = size.height - 2;
    }
    else
    {
      size.width = size.height;
    }

    mBaseline = baseLine;
    setIcon(icon);
    setText(null);

    setMinimumSize(size);
    setPreferredSize(size);
    setMaximumSize(size);
  }

  public void updateUI()
  {
    if (BG_TTheme.WINDOWS_7)
    {
      putClientProperty("JComponent.sizeVariant", "small");
      setUI(new BG_TSoftButtonUI());
    }
    else
    {
      setUI(BG_TTheme.createGradientButtonUI());
    }
  }

  /** {@inheritDoc} */
  public int getBaseline(int width, int height)
  {
    // Always gives the baseline measured with text, whatever the size, so the icon button lines up
    // with text in baseline layouts.
    return mBaseline;
  }

}
