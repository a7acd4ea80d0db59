/*
 * Split pane UI delegate that chooses between two divider styles. If constructed with icons, the
 * divider stretches the gradient image over its area and centres the optional bullet; if
 * constructed with a border painter, the divider paints that border, or the rollover border while
 * hovered or dragged. Each divider sets the pane's divider size when created; on a BG_TSplitPane
 * this goes through its setDividerSize override, so it becomes the size restored after a side is
 * hidden.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class BG_TSplitPaneUI extends BG_TDefaultSplitPaneUI
{
  private ImageIcon   mGradient;
  private ImageIcon   mBullet;
  private Border      mPainter           = null;
  private Border      mRolloverPainter   = null;
  private int         mDividerSize;


  /**
   * The gradient must be non-null, since SplitPaneDivider reads its size and image.
   */
  public BG_TSplitPaneUI(ImageIcon gradient, ImageIcon bullet)
  {
    mGradient = gradient;
    mBullet   = bullet;
  }


  public BG_TSplitPaneUI(Border painter, int dividerSizeInPixels)
  {
    this(painter, null, dividerSizeInPixels);
  }


  public BG_TSplitPaneUI(Border painter, Border rolloverPainter, int dividerSizeInPixels)
  {
    mPainter = painter;
    mRolloverPainter = rolloverPainter;
    mDividerSize = dividerSizeInPixels;
  }


  /** {@inheritDoc} */
  public BasicSplitPaneDivider createDefaultDivider()
  {
    // A null painter, as left by the icon constructor, selects the image-based divider.
    if (mPainter == null)
    {
      return new SplitPaneDivider(this);
    }
    else
    {
      return new BorderBasedSplitPaneDivider(this);
    }
  }


  private class SplitPaneDivider extends BasicSplitPaneDivider
  {
    private static final long   serialVersionUID  = 1L;

    public SplitPaneDivider(BasicSplitPaneUI ui)
    {
      super(ui);

      // The divider takes the gradient's extent across the split: its height for vertical splits,
      // its width for horizontal ones.
      if (ui.getSplitPane().getOrientation() == JSplitPane.VERTICAL_SPLIT)
      {
        ui.getSplitPane().setDividerSize(mGradient.getIconHeight());
      }
      else
      {
        ui.getSplitPane().setDividerSize(mGradient.getIconWidth());
      }
    }


    /** {@inheritDoc} */
    public void paint(Graphics g)
    {
      g.drawImage(mGradient.getImage(), 0, 0, getWidth(), getHeight(), null);

      if (mBullet != null)
      {
        // Centres the bullet, e.g. a 30-pixel divider with a 10-pixel bullet draws it at offset
        // 10.
        g.drawImage(mBullet.getImage(), (getWidth() - mBullet.getIconWidth()) / 2, (getHeight() - mBullet.getIconHeight()) / 2, null);
      }
    }

  }

  private class BorderBasedSplitPaneDivider extends BasicSplitPaneDivider
  {
    private static final long   serialVersionUID  = 1L;

    private boolean             mDragging         = false;

    public BorderBasedSplitPaneDivider(BasicSplitPaneUI ui)
    {
      super(ui);

      ui.getSplitPane().setDividerSize(mDividerSize);
    }


    /** {@inheritDoc} */
    public void paint(Graphics g)
    {
      // The rollover border is used while the mouse is over the divider or a drag is in progress;
      // otherwise, or with no rollover painter, the plain painter is used.
      if (mRolloverPainter != null && (isMouseOver() || mDragging))
      {
        mRolloverPainter.paintBorder(this, g, 0, 0, getWidth(), getHeight());
      }
      else
      {
        mPainter.paintBorder(this, g, 0, 0, getWidth(), getHeight());
      }
    }


    protected void setMouseOver(boolean isMouseOver)
    {
      super.setMouseOver(isMouseOver);
      repaint();
    }


    /**
     * Drag start and end toggle mDragging and repaint, so the rollover look lasts for the whole
     * drag.
     */
    protected void prepareForDragging()
    {
      super.prepareForDragging();
      mDragging = true;
      repaint();
    }


    protected void finishDraggingTo(int location)
    {
      super.finishDraggingTo(location);
      mDragging = false;
      repaint();
    }

  }

}
