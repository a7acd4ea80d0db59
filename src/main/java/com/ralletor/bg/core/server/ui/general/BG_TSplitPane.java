/*
 * Wraps JSplitPane so each side can be hidden and shown again without losing its component. The
 * caller's components and the configured divider size are kept in fields, and update() attaches or
 * detaches the real children and shrinks the divider to 0 while a side is hidden. Preferred side
 * sizes along the split axis (-1 meaning unset) come from setters, divider drags or the children's
 * preferred sizes. When divider preservation is on, layout() first recomputes the divider from
 * those sizes and the resize weight via updateDividerLocation, then places the children and
 * divider itself instead of using the UI's layout.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * A more flexible implementation of JSplitPane with cleaner support for
 * implementing show/hide behaviour of its components.
 */
public class BG_TSplitPane extends JSplitPane implements BG_IInsetable
{
  /**
   * When set, vertical layouts shift each child sideways so the margin insets that insetable
   * children report line up; layout() reads it only on the preserved-divider path.
   */
  private boolean     mLayoutOnInsetableMarginInsets  = false;
  /**
   * Switches layout() from the UI's layout to updateDividerLocation plus manual bounds, so the
   * recorded side sizes survive resizes and rebuilds.
   */
  private boolean     mPreserveDividerLocation        = false;
  /**
   * Pixel sizes along the split axis wanted for the left/top and right/bottom sides; -1 means
   * unset, and updateDividerLocation then derives them from the child's preferred size.
   */
  private int       mPreferredLeftComponentSize     = -1;
  private int       mPreferredRightComponentSize    = -1;
    
  /**
   * Divider size as configured, kept apart from the super value because update() sets the super
   * divider to 0 while a side is hidden and restores this one afterwards.
   */
  private int       mDividerSize;
  private Component   mDividerComponent;
  /**
   * Components as given by the caller; the pane holds them only while their side is visible, so
   * these fields are what brings them back after hiding.
   */
  private Component   mLeftComponent;
  private Component   mRightComponent;
  private boolean     mLeftComponentVisible   = true;
  private boolean     mRightComponentVisible  = true;
  /**
   * Becomes true after the first paint; before that, sizes derived from the children's preferred
   * sizes are used but not stored as hints, so an early layout does not fix them.
   */
  private boolean     mPainted                = false;


  public BG_TSplitPane()
  {
    initialize();
  }


  public BG_TSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent, Component newRightComponent)
  {
    super(newOrientation, newContinuousLayout);

    // Set through super so the hidden-side check in the overrides is bypassed; initialize() then
    // copies these into mLeftComponent and mRightComponent.
    super.setLeftComponent(newLeftComponent);
    super.setRightComponent(newRightComponent);
    initialize();
  }


  public BG_TSplitPane(int newOrientation, boolean newContinuousLayout)
  {
    super(newOrientation, newContinuousLayout);
    initialize();
  }


  public BG_TSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent)
  {
    super(newOrientation);

    super.setLeftComponent(newLeftComponent);
    super.setRightComponent(newRightComponent);
    initialize();
  }


  public BG_TSplitPane(int newOrientation)
  {
    super(newOrientation);
    initialize();
  }

  /**
   * Set to true if split pane should take insets from both children into account
   * where getInset provides true.
   * @param layoutOnInsetableMarginInsets
   */
  public void setLayoutOnInsetableMarginInsets(boolean layoutOnInsetableMarginInsets)
  {
    mLayoutOnInsetableMarginInsets = layoutOnInsetableMarginInsets;
  }
  
  /**
   * Set to true if divider should not be reset when rebuilding.
   * @param preserveDividerLocation
   */
  public void setPreserveDividerLocation(boolean preserveDividerLocation)
  {
    mPreserveDividerLocation = preserveDividerLocation;
  }


  public boolean getPreserveDividerLocation()
  {
    return mPreserveDividerLocation;
  }


  /**
   * Turns an absolute divider position into a left/top size by removing the leading inset, e.g.
   * location 200 with a left inset of 5 stores 195; -1 clears the hint.
   */
  public void setPreferredDividerLocation(int dividerLocation)
  {
    Insets insets = getInsets();

    if (dividerLocation == -1)
    {
      setPreferredLeftComponentSize(-1);
    }
    else
    {
      if (JSplitPane.HORIZONTAL_SPLIT == getOrientation())
      {
        setPreferredLeftComponentSize(dividerLocation - insets.left);
      }
      else
      {
        setPreferredLeftComponentSize(dividerLocation - insets.top);
      }
    }
  }
  
  public int getPreferredDividerSize()
  {
    return mDividerSize;
  }

  /**
   * Inverse of setPreferredDividerLocation: adds the leading inset back, or gives -1 while no left
   * hint is set.
   */
  public int getPreferredDividerLocation()
  {
    Insets insets = getInsets();

    if (getPreferredLeftComponentSize() == -1)
    {
      return -1;
    }
    if (JSplitPane.HORIZONTAL_SPLIT == getOrientation())
    {
      return getPreferredLeftComponentSize() + insets.left;
    }
    else
    {
      return getPreferredLeftComponentSize() + insets.top;
    }
  }


  public void setPreferredLeftComponentSize(int size)
  {
    // A repeated value returns early; otherwise revalidate schedules a layout that picks up the
    // new hint.
    if (mPreferredLeftComponentSize == size)
    {
      return;
    }

    mPreferredLeftComponentSize = size;
    revalidate();
    repaint();
  }


  public int getPreferredLeftComponentSize()
  {
    return mPreferredLeftComponentSize;
  }


  public void setPreferredRightComponentSize(int size)
  {
    if (mPreferredRightComponentSize == size)
    {
      return;
    }

    mPreferredRightComponentSize = size;
    revalidate();
    repaint();
  }


  public int getPreferredRightComponentSize()
  {
    return mPreferredRightComponentSize;
  }


  /**
   * Top/bottom names map onto left/right, matching how JSplitPane stores the two children of a
   * vertical split.
   */
  public void setPreferredBottomComponentSize(int size)
  {
    setPreferredRightComponentSize(size);
  }


  public int getPreferredBottomComponentSize()
  {
    return getPreferredRightComponentSize();
  }


  public void setPreferredTopComponentSize(int size)
  {
    setPreferredLeftComponentSize(size);
  }


  public int getPreferredTopComponentSize()
  {
    return getPreferredLeftComponentSize();
  }


  public void setDividerSize(int dividerSize)
  {
    // Stored first so update() can restore this size after a hidden side is shown again.
    mDividerSize = dividerSize;
    super.setDividerSize(dividerSize);
  }


  public void setLeftComponent(Component comp)
  {
    mLeftComponent = comp;

    // While the left side is hidden the component is only remembered;
    // setLeftComponentVisible(true) later attaches it through update().
    if (!isLeftComponentVisible())
    {
      return;
    }
    super.setLeftComponent(comp);
  }


  public void setRightComponent(Component comp)
  {
    mRightComponent = comp;

    if (!isRightComponentVisible())
    {
      return;
    }
    super.setRightComponent(comp);
  }


  public boolean isLeftComponentVisible()
  {
    return mLeftComponentVisible;
  }


  public boolean isRightComponentVisible()
  {
    return mRightComponentVisible;
  }


  public boolean isTopComponentVisible()
  {
    return isLeftComponentVisible();
  }


  public boolean isBottomComponentVisible()
  {
    return isRightComponentVisible();
  }


  public void setLeftComponentVisible(boolean visible)
  {
    // Only a real change calls update(), which reattaches or detaches the child and resizes the
    // divider.
    if (visible == mLeftComponentVisible)
    {
      return;
    }
    mLeftComponentVisible = visible;
    update();
  }


  public void setRightComponentVisible(boolean visible)
  {
    if (visible == mRightComponentVisible)
    {
      return;
    }
    mRightComponentVisible = visible;
    update();
  }


  public void setTopComponentVisible(boolean visible)
  {
    setLeftComponentVisible(visible);
  }


  public void setBottomComponentVisible(boolean visible)
  {
    setRightComponentVisible(visible);
  }

  @Override
  /**
   * available for vertical splits that preserve the divider location and lay out
   * on insetable margin insets, if the top or bottom component is an insetable instance
   */
  public Insets getInsetableMarginInsets()
  {
    // Gives null unless margin layout is on, the divider is preserved and the split is vertical.
    if (!mLayoutOnInsetableMarginInsets)
    {
      return null;
    }
    
    if (!mPreserveDividerLocation)
    {
      return null;
    }

    if (JSplitPane.HORIZONTAL_SPLIT == getOrientation())
    {
      return null;
    }

    // Takes the largest left and right margin of either insetable child; top and bottom stay 0,
    // and the result stays null when neither child reports insets, e.g. margins 10/3 and 4/8 give
    // left 10, right 8.
    Component topComponent     = getTopComponent();
    Component bottomComponent  = getBottomComponent();

    Insets insets = null;
    
    Insets topInsets = null;
    if (topComponent instanceof BG_IInsetable)
    {
      topInsets = ((BG_IInsetable)topComponent).getInsetableMarginInsets();
      if (topInsets!=null)
      {
        if (insets == null) insets = new Insets(0,0,0,0);
        insets.left  = Math.max(insets.left , topInsets.left );
        insets.right = Math.max(insets.right, topInsets.right);
      }
    }

    Insets bottomInsets = null;
    if (bottomComponent instanceof BG_IInsetable)
    {
      bottomInsets = ((BG_IInsetable)bottomComponent).getInsetableMarginInsets();
      if (bottomInsets!=null)
      {
        if (insets == null) insets = new Insets(0,0,0,0);
        insets.left  = Math.max(insets.left , bottomInsets.left );
        insets.right = Math.max(insets.right, bottomInsets.right);
      }
    }

    return insets;
  }

  
  /** {@inheritDoc} */
  public void resetToPreferredSizes()
  {
    // Clearing both hints makes the next updateDividerLocation derive sizes again from the
    // children's preferred sizes.
    mPreferredLeftComponentSize   = -1;
    mPreferredRightComponentSize  = -1;
    super.resetToPreferredSizes();
  }

  @Override
  public void layout()
  {
    if (mPreserveDividerLocation)
    {
      // The divider is recomputed before it is read, so the bounds below use the adjusted
      // location.
      updateDividerLocation();

      int dividerLocation = getDividerLocation();
      int dividerSize     = getDividerSize();
      
      Insets insets = getInsets();
      
      int x = insets.left;
      int y = insets.top;
      
      int h = getHeight() - insets.top  - insets.bottom;
      int w = getWidth()  - insets.left - insets.right;

      if (JSplitPane.HORIZONTAL_SPLIT == getOrientation())
      {
        // The left side spans from the leading inset to the divider and the right side gets the
        // rest, e.g. inner width 500, no insets, divider at 200 of size 6 gives widths 200 and
        // 294.
        int c1w = dividerLocation - insets.left;
        int c2w = w - c1w - dividerSize;

        Component leftComponent  = getLeftComponent();
        Component rightComponent = getRightComponent();
        Component dividerComponent = getDividerComponent();
      
        if (leftComponent != null) leftComponent.setBounds(x, y, c1w, h);
        if (dividerComponent != null) dividerComponent.setBounds(dividerLocation, y, dividerSize, h);
        if (rightComponent != null) rightComponent.setBounds(dividerLocation+dividerSize, y, c2w, h);
      }
      else
      {
        int c1h = dividerLocation - insets.top;
        int c2h = h - c1h - dividerSize;

        Component topComponent    = getTopComponent();
        Component bottomComponent = getBottomComponent();
        Component dividerComponent= getDividerComponent();
        
        Insets topInsets    = null;
        Insets bottomInsets = null;
        Insets theInsets    = null;
        
        // Builds the merged margins exactly as getInsetableMarginInsets does, keeping each child's
        // own margins for the shift below.
        if (mLayoutOnInsetableMarginInsets)
        {
          // same combination as in getInsetableMarginInsets
          if (topComponent instanceof BG_IInsetable)
          {
            topInsets = ((BG_IInsetable)topComponent).getInsetableMarginInsets();
            if (topInsets!=null)
            {
              if (theInsets == null) theInsets = new Insets(0,0,0,0);
              theInsets.left  = Math.max(theInsets.left , topInsets.left );
              theInsets.right = Math.max(theInsets.right, topInsets.right);
            }
          }

  
          if (bottomComponent instanceof BG_IInsetable)
          {
            bottomInsets = ((BG_IInsetable)bottomComponent).getInsetableMarginInsets();
            if (bottomInsets!=null)
            {
              if (theInsets == null) theInsets = new Insets(0,0,0,0);
              theInsets.left  = Math.max(theInsets.left , bottomInsets.left );
              theInsets.right = Math.max(theInsets.right, bottomInsets.right);
            }
          }
        }
        
        if (topComponent != null)
        {
          int itemX = x;
          int itemW = w;
          
          // Each child is narrowed by the largest margins of both children, then widened back by
          // its own, so its content edge lines up with the other's; e.g. left margins 10 (top) and
          // 4 (bottom) keep the top at x and move the bottom right by 6.
          if (theInsets!=null)
          {
            itemX += theInsets.left;
            itemW -= theInsets.left + theInsets.right;
          }
          
          if (topInsets!=null)
          {
            itemX -= topInsets.left;
            itemW += topInsets.left + topInsets.right;
          }
          
          topComponent.setBounds(itemX, y, itemW, c1h);
        }
        // The divider spans the full inner width even when the children are shifted.
        if (dividerComponent != null) dividerComponent.setBounds(x, dividerLocation, w, dividerSize);
        if (bottomComponent != null)
        {
          int itemX = x;
          int itemW = w;
          
          if (theInsets!=null)
          {
            itemX += theInsets.left;
            itemW -= theInsets.left + theInsets.right;
          }
          
          if (bottomInsets!=null)
          {
            itemX -= bottomInsets.left;
            itemW += bottomInsets.left + bottomInsets.right;
          }
          
          bottomComponent.setBounds(itemX, dividerLocation+dividerSize, itemW, c2h);
        }
      }
    }
    else
    {
      // Without preservation the UI's own layout positions everything and the stored hints are not
      // applied.
      super.layout();
    }
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    // Marks that the pane has been shown, which lets updateDividerLocation start caching derived
    // sizes as hints.
    mPainted = true;
  }

  
  protected void addImpl(Component comp, Object constraints, int index)
  {
    // Keeps the divider the UI adds under the DIVIDER constraint, since the manual layout in
    // layout() must place it.
    if (JSplitPane.DIVIDER.equals(constraints))
    {
      mDividerComponent = comp;
    }
    super.addImpl(comp, constraints, index);
  }
  
  private Component getDividerComponent()
  {
    return mDividerComponent;
  }


  private void initialize()
  {
    // Reads back what the super constructor and super setters put in place so the fields match the
    // pane's actual state.
    mDividerSize   = getDividerSize();
    mLeftComponent = getLeftComponent();
    mRightComponent = getRightComponent();
    mLeftComponentVisible  = true;
    mRightComponentVisible = true;

    if (BG_TSystem.MAC_OS_X)
    {
      setUI(new BG_TThickSplitPaneUI());
    }
    else
    {
      setUI(new BG_TDefaultSplitPaneUI());
    }

    setContinuousLayout(true);

    // Keeps the size hints in step with user drags through DividerDraggedHandler.
    addPropertyChangeListener("dragDividerLocation", new DividerDraggedHandler());
  }


  private void updateDividerLocation()
  {
    Insets insets = getInsets();

    int minimum        = getMinimumDividerLocation();
    int maximum        = getMaximumDividerLocation();
    int currentDivider = getDividerLocation();

    double weight      = getResizeWeight();

    // A missing or hidden left side puts the divider at 0; a missing or hidden right side puts it
    // at the far edge minus the divider size, which update() has set to 0 while a side is hidden.
    if (mLeftComponent == null || !mLeftComponentVisible)
    {
      setDividerLocation(0);
    }
    else if (mRightComponent == null || !mRightComponentVisible)
    {
      setDividerLocation((JSplitPane.HORIZONTAL_SPLIT == getOrientation() ? getWidth():getHeight()) - getDividerSize());
    }
    else
    {
      // Weight 0 keeps the left side at its hint: divider at hint plus leading inset, clamped to
      // the minimum and maximum divider locations.
      if (weight == 0.0)
      {
        int hintSize = mPreferredLeftComponentSize;
        if (hintSize < 0)
        {
          hintSize = JSplitPane.HORIZONTAL_SPLIT == getOrientation() ? mLeftComponent.getPreferredSize().width:mLeftComponent.getPreferredSize().height;
          if (mPainted)
          {
            mPreferredLeftComponentSize = hintSize;
          }
        }
        if (hintSize >= 0)
        {
          int desired = Math.max(minimum, Math.min(maximum, hintSize + (JSplitPane.HORIZONTAL_SPLIT == getOrientation() ? insets.left:insets.top)));
          // Compared first so an unchanged location does not call setDividerLocation again during
          // layout.
          if (currentDivider != desired)
          {
            setDividerLocation(desired);
          }
        }
      }
      else if (weight == 1.0)
      {
        // Weight 1 keeps the right side at its hint, measured back from the trailing edge, e.g.
        // width 500, right inset 0, hint 150, divider 6 puts the divider at 344.
        int hintSize = mPreferredRightComponentSize;
        if (hintSize < 0)
        {
          hintSize = JSplitPane.HORIZONTAL_SPLIT == getOrientation() ? mRightComponent.getPreferredSize().width:mRightComponent.getPreferredSize().height;
          if (mPainted)
          {
            mPreferredRightComponentSize = hintSize;
          }
        }
        if (hintSize >= 0)
        {
          int adept = JSplitPane.HORIZONTAL_SPLIT == getOrientation() ? getWidth() - insets.right - hintSize - getDividerSize():getHeight() - insets.bottom - hintSize - getDividerSize();
          int desired = Math.max(minimum, Math.min(maximum, adept));
          if (currentDivider != desired)
          {
            setDividerLocation(desired);
          }
        }
      }
      else
      {
        // Other weights give both sides their hints and share the space left over by the weight;
        // e.g. width 500, no insets, divider 6, hints 100 and 200, weight 0.5: available 494,
        // extra 194, divider at 197; negative extra shrinks them the same way.
        int hint1 = mPreferredLeftComponentSize;
        int hint2 = mPreferredRightComponentSize;
        if (hint1 < 0)
        {
          hint1 = JSplitPane.HORIZONTAL_SPLIT == getOrientation() ? mLeftComponent.getPreferredSize().width:mLeftComponent.getPreferredSize().height;
          if (mPainted)
          {
            mPreferredLeftComponentSize = hint1;
          }
        }
        if (hint2 < 0 && mRightComponent != null)
        {
          hint2 = JSplitPane.HORIZONTAL_SPLIT == getOrientation() ? mRightComponent.getPreferredSize().width:mRightComponent.getPreferredSize().height;
          if (mPainted)
          {
            mPreferredRightComponentSize = hint2;
          }
        }
        if (hint1 >= 0 && hint2 >= 0)
        {
          int available;
          int total;

          if (JSplitPane.HORIZONTAL_SPLIT == getOrientation())
          {
            total     = hint1 + hint2;
            available = getWidth() - insets.left - getDividerSize() - insets.right;
          }
          else
          {
            total     = hint1 + hint2;
            available = getHeight() - insets.top - getDividerSize() - insets.bottom;
          }

          int extra = available - total;

          int desired;
          if (JSplitPane.HORIZONTAL_SPLIT == getOrientation())
          {
            desired = insets.left + hint1 + (int)(extra * weight);
          }
          else
          {
            desired = insets.top + hint1 + (int)(extra * weight);
          }

          desired = Math.max(minimum, Math.min(maximum, desired));
          if (currentDivider != desired)
          {
            setDividerLocation(desired);
          }
        }
      }
    }
  }


  private void update()
  {
    // The divider only shows when both sides are visible; each visible child is reattached only if
    // it differs from the one in place, and a hidden or null side is detached.
    if (isLeftComponentVisible() && isRightComponentVisible())
    {
      super.setDividerSize(mDividerSize);
    }
    else
    {
      super.setDividerSize(0);
    }
    if (isLeftComponentVisible() && mLeftComponent != null)
    {
      if (mLeftComponent != super.getLeftComponent())
      {
        super.setLeftComponent(mLeftComponent);
      }
    }
    else
    {
      super.setLeftComponent(null);
    }
    if (isRightComponentVisible() && mRightComponent != null)
    {
      if (mRightComponent != super.getRightComponent())
      {
        super.setRightComponent(mRightComponent);
      }
    }
    else
    {
      super.setRightComponent(null);
    }
  }


  /**
   * Stores the sizes of both sides straight into the hint fields without revalidating, e.g. width
   * 500, no insets, divider 6, dragged to 200 gives 200 and 294, which preserved-divider layouts
   * then keep.
   */
  private class DividerDraggedHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent event)
    {
      int dividerLocation = ((Number)event.getNewValue()).intValue();

      Insets insets = getInsets();

      if (JSplitPane.HORIZONTAL_SPLIT == getOrientation())
      {
        mPreferredLeftComponentSize     = dividerLocation - insets.left;
        mPreferredRightComponentSize    = getWidth() - dividerLocation - getDividerSize() - insets.right;
      }
      else
      {
        mPreferredLeftComponentSize     = dividerLocation - insets.top;
        mPreferredRightComponentSize    = getHeight() - dividerLocation - getDividerSize() - insets.bottom;
      }
    }
  }
}
