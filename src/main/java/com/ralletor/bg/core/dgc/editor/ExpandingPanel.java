/*
 * Wraps a content component under a header row that holds an optional collapse button, a title
 * label and an optional separator, and shows or hides the content below that header. The base
 * class's button and setCollapsed call collapse and expand. These rebuild the panel's children
 * each time instead of toggling the content's visibility. The header is built once in the
 * constructor and reused by every rebuild, so it must exist before the first collapse or expand.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is a panel that can be either expanded or collapsed
 */

public class ExpandingPanel extends ExpandableComponent {

  /**
   * Built by createHeader and added at BorderLayout.NORTH in both the collapsed and the expanded
   * state.
   */
  JPanel mHeader; // header
  private JLabel mCollapsePanelTitle; // collapse panel title
  private JComponent mContent; // content
  private boolean mHasSepLine;
  private boolean mHasCollapseButton;

  public ExpandingPanel(String iTitle, JComponent iContent, boolean iHasCollapseButton,
      boolean iIsCollapsed, boolean iHasSepLine) {
    super(iHasCollapseButton, iIsCollapsed);

    mContent = iContent; // component
    mHasSepLine = iHasSepLine;
    mHasCollapseButton = iHasCollapseButton;

    mContent.setAlignmentX(0f);
    mContent.setOpaque(false);

    // Must run before setCollapsed below, because collapse and expand both add mHeader.
    createHeader(iTitle);
    mHeader.setAlignmentX(0f);
    mHeader.setOpaque(false);

    // The 5-pixel vertical gap separates the header from the content when the panel is expanded.
    setLayout(new BorderLayout(0, 5));
    setOpaque(false);
    // The panel has no children until this call, which fills them through collapse or expand.
    setCollapsed(!iIsCollapsed);
  }

  /**
   * Content, header and title are set one by one, since enabling a Swing container does not change
   * the state of its children.
   */
  public void setEnabled(boolean iEnable) {
    super.setEnabled(iEnable);
    mContent.setEnabled(iEnable);
    mHeader.setEnabled(iEnable);
    if (mCollapsePanelTitle != null) {
      mCollapsePanelTitle.setEnabled(iEnable);
    }
  }

  public void setHeaderTitle(String iTitle) {
    if (mCollapsePanelTitle != null) {
      mCollapsePanelTitle.setText(iTitle);
    }
  }

  /**
   * creates the header
   *
   * @param iTitle the title
   */
  private void createHeader(String iTitle) {
    mHeader = new JPanel();

    mHeader.setLayout(new BoxLayout(mHeader, BoxLayout.LINE_AXIS));
    // The button comes from the base class, which only creates it when constructed with collapse
    // support, matching mHasCollapseButton.
    if (mHasCollapseButton) {
      mHeader.add(getCollapseButton());
      mHeader.add(Box.createHorizontalStrut(8));
    }
    mCollapsePanelTitle = new JLabel(iTitle);
    mHeader.add(mCollapsePanelTitle);
    if (mHasSepLine) {
      mHeader.add(Box.createHorizontalStrut(8));
      PS_TEntrySeparator lSeparator = new PS_TEntrySeparator();
      mHeader.add(lSeparator);
    }
  }

  /**
   * Extra processing for collapse
   */
  public void collapse() {
    // The panel is hidden while its children are replaced, then revalidated before being shown, so
    // the new child set is laid out before it is painted.
    setVisible(false);
    removeAll();
    add(mHeader, BorderLayout.NORTH);
    revalidate();
    setVisible(true);
  }

  /**
   * Extra processing for expand
   */
  public void expand() {
    setVisible(false);
    removeAll();
    add(mHeader, BorderLayout.NORTH);
    // Expanding differs from collapsing only by adding the content in CENTER.
    add(mContent, BorderLayout.CENTER);
    revalidate();
    setVisible(true);
  }
}
