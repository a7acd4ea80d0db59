package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Generic class to add to a component the ability to collapse or expand
 */
abstract class ExpandableComponent extends JPanel implements Collapsible {

  private boolean mIsCollapsed; // collapsed flag
  /**
   * Stays null when collapse/expand is not supported; getCollapseButton then returns null.
   */
  private CollapseButton mCollapseBtn = null; // collapse button

  /** constructor. The collapse/expand button is only created if iSupportsCollapseExpand is true. */
  public ExpandableComponent(boolean iSupportsCollapseExpand, boolean iCollapsed) {
    mIsCollapsed = !iCollapsed;
    if (iSupportsCollapseExpand) {
      mCollapseBtn = new CollapseButton();
      // 0.5 centres the button vertically within a horizontal BoxLayout row.
      mCollapseBtn.setAlignmentY(0.5f);
    }
  }

  /**
   * Is collapsed ?
   *
   * @return true is panel is collapsed, false otherwise
   */
  public boolean isCollapsed() {
    return mIsCollapsed;
  }

  /**
   * Returns the collapse button
   *
   * @return the collapse button.
   */
  public JButton getCollapseButton() {
    return mCollapseBtn;
  }

  /**
   * Set the collapse button as reversed
   *
   * @param iReverse true to get a reverse button
   */
  public void setButtonReversed(boolean iReverse) {
    // Without a collapse button this is a no-op.
    if (mCollapseBtn != null) {
      mCollapseBtn.setReverse(iReverse);
    }
  }

  /**
   * Listener a collapse button
   */
  class CollapseButton extends JButton implements ActionListener {
    // concept of a reverse button: when it is 'true' then the icon is set the revere, i.e. if the
    // panel is expanded then a collapse icon is set and the collapse action is invoked.
    private boolean mReverseButton = false;

    public CollapseButton() {
      super();
      setRolloverEnabled(true);
      setFocusPainted(false);
      setDefaultCapable(false);
      // No border, content fill or focus ring, so only the icon is drawn.
      setBorderPainted(false);
      setContentAreaFilled(false);
      setBorder(null);
      setToolTipText(Loc.translate("dgceditor.prsync.TOOLTIP_COLLEXPPANEL"));
      addActionListener(this);
    }

    /**
     * Sets whether this button is reversed
     *
     * @param iReverse true to get a reverse button
     */
    public void setReverse(boolean iReverse) {
      mReverseButton = iReverse;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.AbstractButton#getIcon()
     */
    public Icon getIcon() {
      // The icon is computed from the state on every call, so no setIcon is needed on toggle. When
      // not reversed, collapsed shows kCollapseIcon and expanded shows kExpandIcon; when reversed,
      // the two are swapped.
      if (isCollapsed() != mReverseButton) {
        return PS_ManageCurveSetsPanel.kCollapseIcon;
      } else {
        return PS_ManageCurveSetsPanel.kExpandIcon;
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent iEvent) {
      // The flag is flipped before collapse() or expand() runs, so those methods already see the
      // new state.
      if (isCollapsed()) {
        mIsCollapsed = false;
        expand();
      } else {
        mIsCollapsed = true;
        collapse();
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ralletor.bg.core.dgc.editor.Collapsible#setCollapsed(boolean)
   */
  public void setCollapsed(boolean iCollapse) {
    // Always runs collapse() or expand(), even when the state is unchanged.
    mIsCollapsed = iCollapse;
    if (mIsCollapsed) {
      collapse();
    } else {
      expand();
    }
  }

}
